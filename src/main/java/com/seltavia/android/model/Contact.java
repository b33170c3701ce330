package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Contact implements Parcelable, Serializable {

    String jid;

    long joinTime;
    String photoUrl;
    String userType;
    String role;
    String firstName;
    String lastName;
    int performanceIndex;

    boolean active;
    boolean blocked;

    public Contact() {

    }

    public String getJid() {

        return this.jid;
    }

    public void setPerformanceIndex(int rank) {
        this.performanceIndex = rank;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getJoinTime() {
        return this.joinTime;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return this.userType;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return this.role;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getFullName() {

        return ((this.firstName == null ? "" : this.firstName) + " " + (this.lastName == null ? "" : this.lastName)).trim();
    }

    public int getPerformanceIndex() {
        return this.performanceIndex;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.jid);
        dest.writeLong(this.joinTime);
        dest.writeString(this.photoUrl);
        dest.writeString(this.userType);
        dest.writeString(this.role);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeInt(this.performanceIndex);
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeByte((byte) (this.blocked ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact(Parcel in) {

        this.jid = in.readString();
        this.joinTime = in.readLong();
        this.photoUrl = in.readString();
        this.userType = in.readString();
        this.role = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.performanceIndex = in.readInt();
        this.active = in.readByte() != (byte) 0;
        this.blocked = in.readByte() != (byte) 0;
    }
}
