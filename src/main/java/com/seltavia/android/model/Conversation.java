package com.seltavia.android.model;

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

    private String lastMessage;
    private int priority;
    private String title;
    private String draft;
    private ConversationField field;
    private MuteState muteState;

    public int getPriority() {
        return priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setField(ConversationField field) {
        this.field = field;
    }

    public void setMuteState(MuteState muteState) {
        this.muteState = muteState;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return this.title;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ConversationField getField() {
        return this.field;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public MuteState getMuteState() {
        return this.muteState;
    }

    public String getDraft() {
        return this.draft;
    }

}
