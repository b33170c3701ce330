package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A Parcelable and Serializable record with owner, text, slugs, names and flags.
 */
public class Contact implements Parcelable, Serializable {

    String owner;

    long timestamp;
    String campaignSlug;
    String text;
    String commentSlug;
    String firstName;
    String lastName;
    int highlight;

    boolean adminActivity;
    boolean selfAdmin;

    public Contact() {

    }

    public String getOwner() {

        return this.owner;
    }

    public void setHighlight(int rank) {
        this.highlight = rank;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setAdminActivity(boolean adminActivity) {
        this.adminActivity = adminActivity;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setCampaignSlug(String campaignSlug) {
        this.campaignSlug = campaignSlug;
    }

    public void setSelfAdmin(boolean selfAdmin) {
        this.selfAdmin = selfAdmin;
    }

    public String getCampaignSlug() {
        return this.campaignSlug;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setCommentSlug(String commentSlug) {
        this.commentSlug = commentSlug;
    }

    public String getCommentSlug() {
        return this.commentSlug;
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

    /**
     * A null part becomes an empty string, and trim drops the space that is left over. Example:
     * "Ana" and null give "Ana"; both null give "".
     */
    public String getFullName() {

        return ((this.firstName == null ? "" : this.firstName) + " " + (this.lastName == null ? "" : this.lastName)).trim();
    }

    public int getHighlight() {
        return this.highlight;
    }

    public boolean isAdminActivity() {
        return this.adminActivity;
    }

    public boolean isSelfAdmin() {
        return this.selfAdmin;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format and must match Contact(Parcel) exactly. Booleans go out
     * as single bytes, 1 or 0.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.owner);
        dest.writeLong(this.timestamp);
        dest.writeString(this.campaignSlug);
        dest.writeString(this.text);
        dest.writeString(this.commentSlug);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeInt(this.highlight);
        dest.writeByte((byte) (this.adminActivity ? 1 : 0));
        dest.writeByte((byte) (this.selfAdmin ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Reads in writeToParcel order. Any nonzero byte becomes true.
     */
    public Contact(Parcel in) {

        this.owner = in.readString();
        this.timestamp = in.readLong();
        this.campaignSlug = in.readString();
        this.text = in.readString();
        this.commentSlug = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.highlight = in.readInt();
        this.adminActivity = in.readByte() != 0;
        this.selfAdmin = in.readByte() != 0;
    }
}
