/*
 * Holds one notification-style record (owner names, an id, a recipient list, a creation time and
 * several slug and thread-owner strings) and moves it between Android components through a Parcel
 * or Java serialization. The Parcel constructor and writeToParcel work as a pair. They read and
 * write the same eleven values in the same order, so any field that is added or moved must change
 * in both.
 */
package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Catalog implements Parcelable, Serializable {
    /**
     * Factory the Android framework calls to rebuild instances from a Parcel; newArray only
     * allocates a typed array of the requested size with every slot null.
     */
    public final static Creator CREATOR = new Creator() {
        public Catalog createFromParcel(Parcel in) {
            return new Catalog(in);
        }

        public Catalog[] newArray(int size) {
            return new Catalog[size];
        }
    };

    /**
     * These fields have package access, so classes in this package can read or set them directly
     * without the accessors.
     */
    String ownerUserName;
    String owner;
    String notificationId;
    List<NotificationRecipient> recipients;
    long createdTime;
    String type;
    String misc;
    String campaignSlug;
    String commentSlug;
    String threadOwner;
    String threadOwnerUserName;

    public Catalog() {
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later read onto the wrong value.
     */
    public Catalog(Parcel in) {
        ownerUserName = in.readString();
        owner = in.readString();
        notificationId = in.readString();
        // readList appends into an existing list, so a fresh one is created first; a null list
        // written by writeList comes back here as an empty list, not null.
        recipients = new ArrayList<>();
        in.readList(recipients, NotificationRecipient.class.getClassLoader());
        createdTime = in.readLong();
        type = in.readString();
        misc = in.readString();
        campaignSlug = in.readString();
        commentSlug = in.readString();
        threadOwner = in.readString();
        threadOwnerUserName = in.readString();
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public void setOwnerUserName(String ownerUserName) {
        this.ownerUserName = ownerUserName;
    }

    public void setRecipients(List<NotificationRecipient> recipients) {
        this.recipients = recipients;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this object.
     */
    public List<NotificationRecipient> getRecipients() {
        return recipients;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCampaignSlug() {
        return campaignSlug;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    public String getCommentSlug() {
        return commentSlug;
    }

    public void setCampaignSlug(String campaignSlug) {
        this.campaignSlug = campaignSlug;
    }

    public String getThreadOwner() {
        return threadOwner;
    }

    public void setCommentSlug(String commentSlug) {
        this.commentSlug = commentSlug;
    }

    public String getThreadOwnerUserName() {
        return threadOwnerUserName;
    }

    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }

    public void setThreadOwnerUserName(String threadOwnerUserName) {
        this.threadOwnerUserName = threadOwnerUserName;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ownerUserName);
        dest.writeString(owner);
        dest.writeString(notificationId);

        // Writes the size and then each element with its class; the readList call in the
        // constructor resolves those classes through NotificationRecipient's class loader.
        dest.writeList(recipients);

        dest.writeLong(createdTime);
        dest.writeString(type);
        dest.writeString(misc);
        dest.writeString(campaignSlug);
        dest.writeString(commentSlug);
        dest.writeString(threadOwner);
        dest.writeString(threadOwnerUserName);
    }
}
