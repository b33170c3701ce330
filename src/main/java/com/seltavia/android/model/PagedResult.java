package com.seltavia.android.model;

import java.util.ArrayList;

public class PagedResult<T> {

    boolean success;
    String message;
    String nextCursor;
    String cursor;
    ArrayList<T> items = new ArrayList<T>();
    String previousUrl;
    String nextUrl;

    public ArrayList<T> getItems() {
        return items;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setNextCursor(String nextCursor){
        this.nextCursor = nextCursor;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public void setPreviousUrl(String url) {
        this.previousUrl = url;
    }

    public String getPreviousUrl() {
        return this.previousUrl;
    }

    public void setNextUrl(String url) {
        this.nextUrl = url;
    }

    public String getNextUrl() {
        return this.nextUrl;
    }
}
