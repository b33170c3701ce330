package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Catalog implements Parcelable, Serializable {
    public final static Creator CREATOR = new Creator() {
        public Catalog createFromParcel(Parcel in) {
            return new Catalog(in);
        }

        public Catalog[] newArray(int size) {
            return new Catalog[size];
        }
    };

    String category;
    String subtitle;
    String title; //标题
    List<NotificationRecipient> items; //项目集合
    long total; //总量
    String startTime;
    String endTime;
    String status;
    String summary;
    String note; //备注
    String tag;

    public Catalog() {
    }

    public Catalog(Parcel in) {
        category = in.readString();
        subtitle = in.readString();
        title = in.readString();
        items = new ArrayList<>();
        in.readList(items, NotificationRecipient.class.getClassLoader());
        total = in.readLong();
        startTime = in.readString();
        endTime = in.readString();
        status = in.readString();
        summary = in.readString();
        note = in.readString();
        tag = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setItems(List<NotificationRecipient> items) {
        this.items = items;
    }

    public List<NotificationRecipient> getItems() {
        return items;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getTotal() {
        return total;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTag() {
        return tag;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(subtitle);
        dest.writeString(title);

        dest.writeList(items);

        dest.writeLong(total);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(status);
        dest.writeString(summary);
        dest.writeString(note);
        dest.writeString(tag);
    }
}
