/*
 * Holds one entry with a kind code, a Product stored as its user, a body text, a timestamp and
 * several status and id strings, and passes it between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel handle the same nine values in the same order. The nested
 * Product goes through its own Parcelable code in the middle of that sequence.
 */
package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {
    public final static Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private int kind;
    private Product user;
    private String body;
    /**
     * Starts at 0 for objects built with the no-argument constructor; the Parcel constructor
     * always replaces it with the written value.
     */
    private long timestamp = 0;
    private String outgoing;

    private String sent;
    private String avatar;
    private String delivered;
    private String stanzaId;

    public Order() {

    }

    public Order(Parcel in) {
        kind = in.readInt();
        // Product's class loader lets the framework find the class named in the parcel; a null
        // user written by writeParcelable reads back as null.
        user = in.readParcelable(Product.class.getClassLoader());
        body = in.readString();

        timestamp = in.readLong();
        outgoing = in.readString();

        sent = in.readString();
        avatar = in.readString();
        delivered = in.readString();
        stanzaId = in.readString();
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(Product user) {
        this.user = user;
    }

    public void setOutgoing(String outgoing) {
        this.outgoing = outgoing;
    }

    public String getOutgoing() {
        return outgoing;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the held Product itself, so edits to it show through this object.
     */
    public Product getUser() {
        return user;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getBody() {
        return body;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDelivered(String delivered) {
        this.delivered = delivered;
    }

    public String getSent() {
        return sent;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDelivered() {
        return delivered;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are carried in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        // Writes the Product's class name and then its own fields, which is what readParcelable in
        // the constructor expects at this position.
        dest.writeParcelable(user, flags);
        dest.writeString(body);

        dest.writeLong(timestamp);
        dest.writeString(outgoing);

        dest.writeString(sent);
        dest.writeString(avatar);
        dest.writeString(delivered);
        dest.writeString(stanzaId);
    }
}
