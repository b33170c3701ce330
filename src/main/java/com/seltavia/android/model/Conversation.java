package com.seltavia.android.model;

/**
 * A setting record: which entity it concerns, through entityType and entityValue, and a mute flag.
 */
public class Conversation {

    public enum MuteState {

        MUTE("mute"), UNMUTE("unmute");
        private String value;

        MuteState(String string) {
            this.value = string;
        }
    }

    public enum ConversationField {
        USERNAME("userName");
        private String key;

        ConversationField(String string) {
            this.key = string;
        }
    }

    private String entityValue;
    /**
     * 0 until setSettingId is called.
     */
    private int settingId;
    private String originatingClass;
    private String statusFlagValue;
    private ConversationField entityType;
    /**
     * statusFlagType and statusFlagValue are set separately. Nothing here keeps them in agreement.
     */
    private MuteState statusFlagType;

    public int getSettingId() {
        return settingId;
    }

    public void setOriginatingClass(String originatingClass) {
        this.originatingClass = originatingClass;
    }

    public void setEntityType(ConversationField entityType) {
        this.entityType = entityType;
    }

    public void setStatusFlagType(MuteState statusFlagType) {
        this.statusFlagType = statusFlagType;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    public String getOriginatingClass() {
        return this.originatingClass;
    }

    public void setEntityValue(String entityValue) {
        this.entityValue = entityValue;
    }

    public ConversationField getEntityType() {
        return this.entityType;
    }

    public void setStatusFlagValue(String statusFlagValue) {
        this.statusFlagValue = statusFlagValue;
    }

    public String getEntityValue() {
        return this.entityValue;
    }

    public MuteState getStatusFlagType() {
        return this.statusFlagType;
    }

    public String getStatusFlagValue() {
        return this.statusFlagValue;
    }

}
