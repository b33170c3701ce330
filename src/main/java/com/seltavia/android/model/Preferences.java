package com.seltavia.android.model;

/**
 * A plain value holder. The int fields are 0 and the Strings null until set, and no range is
 * checked here.
 */
public class Preferences {

    String name;
    String label;
    int width;
    int height;
    int quality;
    int depth;


    public String getName() {
        return this.name;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return this.label;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
