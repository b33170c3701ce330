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
    private Product detail;
    private String title;
    private long timestamp = 0;
    private String author;

    private String content;
    private String avatar;
    private String address;
    private String phone;

    public Order() {

    }

    public Order(Parcel in) {
        kind = in.readInt();
        detail = in.readParcelable(Product.class.getClassLoader());
        title = in.readString();

        timestamp = in.readLong();
        author = in.readString();

        content = in.readString();
        avatar = in.readString();
        address = in.readString();
        phone = in.readString();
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

    public void setDetail(Product detail) {
        this.detail = detail;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Product getDetail() {
        return detail;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContent() {
        return content;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        dest.writeParcelable(detail, flags);
        dest.writeString(title);

        dest.writeLong(timestamp);
        dest.writeString(author);

        dest.writeString(content);
        dest.writeString(avatar);
        dest.writeString(address);
        dest.writeString(phone);
    }
}
