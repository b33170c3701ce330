package com.seltavia.android.model;

import java.io.Serializable;

/**
 * One user a notification went to: the username (recipient) and the name shown (recipient_user_name)
 */
public class NotificationRecipient implements Serializable {

    String recipient;
    String recipientUserName;

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setRecipientUserName(String recipientUserName) {
        this.recipientUserName = recipientUserName;
    }

    // The name shown for the recipient
    public String getName() {
        return this.recipientUserName;
    }
}
