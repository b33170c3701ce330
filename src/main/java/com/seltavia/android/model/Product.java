/*
 * Holds one record of identity and profile data (name and code, user type, image URL, first and
 * last names) along with long-valued times and counters such as quantity, sold, rating, views,
 * blocked and unread count. It travels between Android components as a Parcelable and can also go
 * through Java serialization. Callers either set fields one by one or refresh most of them at once
 * through update. The Parcel constructor and writeToParcel must keep their shared order of
 * seventeen values.
 */
package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Product implements Parcelable, Serializable {
    /**
     * Framework factory for rebuilding instances from a Parcel; newArray returns an array whose
     * slots are all null.
     */
    public static final Creator CREATOR = new Creator() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private int quantity;
    private String name; // the user's jid
    private String code;
    private long joinTime;
    private int performanceIndex;
    private String userType;
    private String imageUrl;
    private long updatedTime;

    private String username;
    private long cachedTime;

    private String firstName;

    private String lastName;
    /**
     * Kept as an int rather than a boolean, and nothing in this class limits it to 0 and 1.
     */
    private int blocked;
    private int unreadCount;

    private int sold;
    private int rating;
    private int views;

    public Product() {
    }

    /**
     * Reads seventeen values in the exact order writeToParcel writes them; ints, strings and longs
     * must line up one to one, or every later field takes the wrong bytes.
     */
    public Product(Parcel in) {
        quantity = in.readInt();
        name = in.readString();
        code = in.readString();
        joinTime = in.readLong();
        performanceIndex = in.readInt();
        userType = in.readString();
        imageUrl = in.readString();
        updatedTime = in.readLong();

        username = in.readString();
        cachedTime = in.readLong();

        firstName = in.readString();

        lastName = in.readString();
        blocked = in.readInt();
        unreadCount = in.readInt();
        sold = in.readInt();
        rating = in.readInt();
        views = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Overwrites thirteen fields in one call. blocked, unreadCount, rating and views are not
     * parameters, so they keep their earlier values; for example, an unread count of 5 is still 5
     * after an update.
     */
    public void update(int quantity, String name, String code, long joinTime, int performanceIndex,
                     String userType, String imageUrl, long updatedTime,
                     String username, long cachedTime, String firstName, String lastName, int sold) {
        // Each argument is stored as given with no checks, so null strings and negative counts are
        // kept unchanged.
        this.quantity = quantity;
        this.name = name;
        this.code = code;
        this.joinTime = joinTime;
        this.performanceIndex = performanceIndex;
        this.userType = userType;
        this.imageUrl = imageUrl;
        this.updatedTime = updatedTime;
        this.username = username;
        this.cachedTime = cachedTime;
        this.firstName = firstName;
        this.lastName = lastName;
        this.sold = sold;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPerformanceIndex(int performanceIndex) {
        this.performanceIndex = performanceIndex;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public void setCachedTime(long cachedTime) {
        this.cachedTime = cachedTime;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPerformanceIndex() {
        return performanceIndex;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return this.username;
    }

    public long getCachedTime() {
        return this.cachedTime;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getBlocked() {
        return blocked;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getSold() {
        return sold;
    }

    public int getRating() {
        return rating;
    }

    public int getViews() {
        return views;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; adding a field means adding a
        // write here and a read there at the same position.
        dest.writeInt(quantity);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeLong(joinTime);
        dest.writeInt(performanceIndex);
        dest.writeString(userType);
        dest.writeString(imageUrl);
        dest.writeLong(updatedTime);
        dest.writeString(username);
        dest.writeLong(cachedTime);
        dest.writeString(firstName);
        dest.writeString(lastName);

        // blocked and unreadCount sit between the names and sold, matching the reads in the
        // constructor.
        dest.writeInt(blocked);
        dest.writeInt(unreadCount);

        dest.writeInt(sold);
        dest.writeInt(rating);
        dest.writeInt(views);
    }
}
