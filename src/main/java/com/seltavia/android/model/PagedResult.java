package com.seltavia.android.model;

import java.util.ArrayList;

/**
 * One page of results with links to the neighbouring pages. previousUrl and nextUrl stay null
 * unless set.
 */
public class PagedResult<T> {

    boolean success;
    String message;
    String prompt;
    String error;
    /**
     * Starts empty, so getItems returns a list unless setItems(null) is called. setItems keeps the
     * caller's list itself and getItems hands out that same list.
     */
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

    public void setError(String error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setPrompt(String prompt){
        this.prompt = prompt;
    }

    public String getPrompt() {
        return this.prompt;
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
