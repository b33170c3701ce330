package com.seltavia.android.model;

import java.io.Serializable;

/**
 * An enclosure: a node (by its node name) over a named area
 */
public class AreaNode implements Serializable {

    String nodeName;
    String areaName;
    boolean verified;
    String group; // the list the node came in (AreaApi.parseAreas' type)

    public String getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getAreaName() {
        return this.areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
