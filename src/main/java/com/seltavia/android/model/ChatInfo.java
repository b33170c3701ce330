package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One chat list entry that can be passed as a Parcel or serialized. Equality and hash depend on
 * chatId alone, so entries with the same chatId collapse in sets and maps.
 */
public class ChatInfo implements Parcelable,Serializable {


    String jid = null;
    String displayName = null;
    String photoUrl = null;
    String status = null;
    String firstName = null;
    String lastName = null;
    String email = null;
    String phone = null;
    String address = null;
    long joinTime = 0;
    long updatedTime = 0;
    long lastSeen = 0;
    long lastMessageTime = 0;
    String chatId = null;
    int unreadCount = 0;
    long lastReadTime = 0;
    int performanceIndex = 0;
    int rating = 0;
    /**
     * -1 until a sort order is given through populate, setSortOrder or a Parcel.
     */
    int sortOrder = -1;
    String imageUrl = null;
    String thumbnail = null;
    String groupName = null;
    String description = null;
    String note = null;
    int version = 0;

    boolean muted = false;
    boolean archived = false;
    boolean pinned = false;
    /**
     * type has no setter and is assigned only by populate or the Parcel constructor. It is 0
     * otherwise.
     */
    int type;

    public ChatInfo() {
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getJid() {
        return this.jid;
    }

    public void setUnreadCount(int count){
        this.unreadCount = count;
    }

    /**
     * Arguments are positional, and many neighbouring Strings and longs mean a swap still
     * compiles. Mapping: urlStatus goes to status, rank to performanceIndex, priority to
     * sortOrder, memberList to groupName, info to description and stamp to version. muted,
     * archived and pinned are left unchanged.
     */
    public void populate(int chatType, String uid, String name,
                         String urlPhoto, String urlStatus,
                         String first, String last,
                         String userEmail, String userPhone,
                         String userAddress, long dateOfJoining,
                         long timeUpdated, long timeSeen,
                         long timeOfLastMessage, String conversationId,
                         int unreadMessages, long messageReadTime,
                         int rank, int userRating,
                         int priority, String imgUrl,
                         String imgThumbnail, String memberList,
                         String info, String personalNote,
                         int stamp){

        this.type = chatType;
        this.jid = uid;
        this.displayName = name;
        this.photoUrl = urlPhoto;
        this.status = urlStatus;
        this.firstName = first;
        this.lastName = last;
        this.email = userEmail;
        this.phone = userPhone;
        this.address = userAddress;
        this.joinTime = dateOfJoining;
        this.updatedTime = timeUpdated;
        this.lastSeen = timeSeen;
        this.lastMessageTime = timeOfLastMessage;
        this.chatId = conversationId;
        this.unreadCount = unreadMessages;
        this.lastReadTime = messageReadTime;
        this.performanceIndex = rank;
        this.rating = userRating;
        this.sortOrder = priority;
        this.imageUrl = imgUrl;
        this.thumbnail = imgThumbnail;
        this.groupName = memberList;
        this.description = info;
        this.note = personalNote;
        this.version = stamp;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setPerformanceIndex(int rank) {
        this.performanceIndex = rank;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public void setFirstName(String text) {
        this.firstName = text;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getStatus() {
        return this.status;
    }

    public void setLastName(String text) {
        this.lastName = text;
    }

    public void setSortOrder(int priority) {
        this.sortOrder = priority;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setEmail(String text) {
        this.email = text;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setPhone(String text) {
        this.phone = text;
    }

    public String getEmail() {
        return this.email;
    }

    public void setAddress(String text) {
        this.address = text;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setChatId(String chatId){
        this.chatId = chatId;
    }

    public String getAddress() {
        return this.address;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getJoinTime() {
        return this.joinTime;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getUpdatedTime() {
        return this.updatedTime;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLastMessageTime() {
        return this.lastMessageTime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getChatId() {
        return this.chatId;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public long getLastReadTime() {
        return this.lastReadTime;
    }

    public int getPerformanceIndex() {
        return this.performanceIndex;
    }

    public int getRating() {
        return this.rating;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getNote() {
        return this.note;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format. ChatInfo(Parcel) must read the same fields with the same
     * types in the same order, or every later field shifts.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.jid);
        dest.writeString(this.displayName);
        dest.writeString(this.photoUrl);
        dest.writeString(this.status);

        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.address);

        dest.writeLong(this.joinTime);
        dest.writeLong(this.updatedTime);
        dest.writeLong(this.lastSeen);
        dest.writeLong(this.lastMessageTime);
        dest.writeString(this.chatId);

        dest.writeInt(this.unreadCount);
        dest.writeLong(this.lastReadTime);
        dest.writeInt(this.performanceIndex);
        dest.writeInt(this.rating);
        dest.writeInt(this.sortOrder);

        dest.writeString(this.imageUrl);
        dest.writeString(this.thumbnail);
        dest.writeString(this.groupName);
        dest.writeString(this.description);
        dest.writeString(this.note);

        dest.writeInt(this.version);
        // Each boolean takes one byte, 1 or 0. Any nonzero byte reads back as true.
        dest.writeByte((byte) (this.muted ? 1 : 0));
        dest.writeByte((byte) (this.archived ? 1 : 0));
        dest.writeByte((byte) (this.pinned ? 1 : 0));
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public ChatInfo createFromParcel(Parcel in) {
            return new ChatInfo(in);
        }

        public ChatInfo[] newArray(int size) {
            return new ChatInfo[size];
        }
    };

    public int getVersion() {
        return this.version;
    }

    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Mirrors writeToParcel field by field. A new field has to be added to both methods at the
     * same position.
     */
    public ChatInfo(Parcel in) {

        this.type = in.readInt();
        this.jid = in.readString();
        this.displayName = in.readString();
        this.photoUrl = in.readString();
        this.status = in.readString();

        this.firstName = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.address = in.readString();

        this.joinTime = in.readLong();
        this.updatedTime = in.readLong();
        this.lastSeen = in.readLong();
        this.lastMessageTime = in.readLong();
        this.chatId = in.readString();

        this.unreadCount = in.readInt();
        this.lastReadTime = in.readLong();
        this.performanceIndex = in.readInt();
        this.rating = in.readInt();
        this.sortOrder = in.readInt();

        this.imageUrl = in.readString();
        this.thumbnail = in.readString();
        this.groupName = in.readString();
        this.description = in.readString();
        this.note = in.readString();

        this.version = in.readInt();
        this.muted = in.readByte() != 0;
        this.archived = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
    }

    /**
     * Only chatId is compared, so two entries whose chatId is null are equal. The instanceof check
     * also lets a subclass instance compare equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof ChatInfo)) {
            return false;
        }

        return ((ChatInfo)obj).chatId == null?this.chatId == null:((ChatInfo)obj).chatId.equals(this.chatId);
    }

    /**
     * Consistent with equals, since it uses only chatId. A null chatId gives 159. Example:
     * "abc".hashCode() is 96354, so the result is 96513. The sum wraps on int overflow.
     */
    @Override
    public int hashCode() {
        return (this.chatId != null?this.chatId.hashCode():0) + 159;
    }
}
