package com.seltavia.android.connection.network;

import com.seltavia.android.model.Catalog;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.model.NotificationRecipient;
import com.seltavia.android.model.PagedResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Json parser that helps with building data objects from the specified Json response
 *
 */
public class JsonParser {

    /**
     * A generic solution for parsing Json from the different endpoints used within this application
     * from a response and back into a specified data type
     *
     * @param responseClass - The response data class that is to receive the response
     * @param response - A JSON Object response retrieved from the back-end API
     * @param <T> - The response data type
     * @return - The specified response data, built from a JSON response, wrapped in the specified type
     */
    public static <T> PagedResult<T> parse(Class<T> responseClass, JSONObject response) {

        // Set the default response
        PagedResult pagedResult = null;

        // Is it a Campaign
        if(ChatInfo.class.isAssignableFrom(responseClass)) {
            pagedResult = parseCampaigns(response);
        } else if (Contact.class.isAssignableFrom(responseClass)) {
            pagedResult = parseComments(response);
        } else if (Catalog.class.isAssignableFrom(responseClass)) {
            pagedResult = parseNotifications(response);
        }

        // Return the parsed response (could be null or an actual object )
        return pagedResult;
    }

    private static PagedResult parseNotifications(JSONObject json) {
        PagedResult notificationResult = new PagedResult();
        ArrayList <Catalog> notifications = null;

        if (json != null) {
            if (json.length() > 0) {
                try {
                    if (json instanceof JSONObject) {

                        JSONArray jsonNotifications = null;

                        if ((json.has("notifications")) && ((jsonNotifications = json.getJSONArray("notifications")).length() != 0)) {

                            notifications = new ArrayList<>();
                            for (int i = 0; i < jsonNotifications.length(); i++) {
                                try {

                                List<NotificationRecipient> notificationRecipients = new ArrayList<>();

                                final JSONObject jsonNotification = jsonNotifications.getJSONObject(i);

                                final Catalog notification = new Catalog();
                                if (jsonNotification.has("notification_id")) {
                                    notification.setNotificationId(jsonNotification.getString("notification_id"));
                                }
                                if (jsonNotification.has("owner")) {
                                    notification.setOwner(jsonNotification.getString("owner"));
                                }
                                if (jsonNotification.has("owner_user_name")) {
                                    notification.setOwnerUserName(jsonNotification.getString("owner_user_name"));
                                }

                                if (jsonNotification.has("recipient_array")) {
                                    JSONArray jsonRecipients = jsonNotification.getJSONArray("recipient_array");
                                    for (int j = 0; j < jsonRecipients.length(); j++) {

                                        final NotificationRecipient recipient = new NotificationRecipient();
                                        if (jsonRecipients.getJSONObject(j).has("recipient"))
                                            recipient.setRecipient(jsonRecipients.getJSONObject(j).getString("recipient"));
                                        if (jsonRecipients.getJSONObject(j).has("recipient_user_name"))
                                            recipient.setRecipientUserName(jsonRecipients.getJSONObject(j).getString("recipient_user_name"));
                                        notificationRecipients.add(recipient);
                                    }
                                    notification.setRecipients(notificationRecipients);
                                }
                                if (jsonNotification.has("created_time_epoch")) {
                                    notification.setCreatedTime(jsonNotification.getLong("created_time_epoch"));
                                }
                                if (jsonNotification.has("type")) {
                                    notification.setType(jsonNotification.getString("type"));
                                }
                                if (jsonNotification.has("misc")) {
                                    notification.setMisc(jsonNotification.getString("misc"));
                                }
                                if (jsonNotification.has("slug_1")) {
                                    notification.setCampaignSlug(jsonNotification.getString("slug_1"));
                                }
                                if (jsonNotification.has("slug_2")) {
                                    notification.setCommentSlug(jsonNotification.getString("slug_2"));
                                }
                                if (jsonNotification.has("thread_owner")) {
                                    notification.setThreadOwner(jsonNotification.getString("thread_owner"));
                                }
                                if (jsonNotification.has("thread_owner_user_name")) {
                                    notification.setThreadOwnerUserName(jsonNotification.getString("thread_owner_user_name"));
                                }
                                notifications.add(notification);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if ((json.has("activities")) && ((jsonNotifications = json.getJSONArray("activities")) != null)) {
                            if (jsonNotifications.length() != 0) {

                                notifications = new ArrayList<>();
                                for (int i = 0; i < jsonNotifications.length(); i++) {
                                    try {

                                    List<NotificationRecipient> notificationRecipients = new ArrayList<>();

                                    final JSONObject jsonNotification = jsonNotifications.getJSONObject(i);

                                    final Catalog notification = new Catalog();
                                    if (jsonNotification.has("notification_id")) {
                                        notification.setNotificationId(jsonNotification.getString("notification_id"));
                                    }
                                    if (jsonNotification.has("owner")) {
                                        notification.setOwner(jsonNotification.getString("owner"));
                                    }
                                    if (jsonNotification.has("owner_user_name")) {
                                        notification.setOwnerUserName(jsonNotification.getString("owner_user_name"));
                                    }

                                    if (jsonNotification.has("recipient_array")) {
                                        JSONArray jsonRecipients = jsonNotification.getJSONArray("recipient_array");
                                        for (int j = 0; j < jsonRecipients.length(); j++) {

                                            final NotificationRecipient recipient = new NotificationRecipient();
                                            if (jsonRecipients.getJSONObject(j).has("recipient"))
                                                recipient.setRecipient(jsonRecipients.getJSONObject(j).getString("recipient"));
                                            if (jsonRecipients.getJSONObject(j).has("recipient_user_name"))
                                                recipient.setRecipientUserName(jsonRecipients.getJSONObject(j).getString("recipient_user_name"));
                                            notificationRecipients.add(recipient);
                                        }
                                        notification.setRecipients(notificationRecipients);
                                    }
                                    if (jsonNotification.has("created_time_epoch")) {
                                        notification.setCreatedTime(jsonNotification.getLong("created_time_epoch"));
                                    }
                                    if (jsonNotification.has("type")) {
                                        notification.setType(jsonNotification.getString("type"));
                                    }
                                    if (jsonNotification.has("misc")) {
                                        notification.setMisc(jsonNotification.getString("misc"));
                                    }
                                    if (jsonNotification.has("slug_1")) {
                                        notification.setCampaignSlug(jsonNotification.getString("slug_1"));
                                    }
                                    if (jsonNotification.has("slug_2")) {
                                        notification.setCommentSlug(jsonNotification.getString("slug_2"));
                                    }
                                    if (jsonNotification.has("thread_owner")) {
                                        notification.setThreadOwner(jsonNotification.getString("thread_owner"));
                                    }
                                    if (jsonNotification.has("thread_owner_user_name")) {
                                        notification.setThreadOwnerUserName(jsonNotification.getString("thread_owner_user_name"));
                                    }
                                    notifications.add(notification);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        final String previousUrl =json.isNull("prev")? null: json.getString("prev");
                        final String nextUrl =json.isNull("next")? null : json.getString("next");
                        final String message =!json.has("msg")? null : json.getString("msg");
                        final boolean success =!json.has("success")? true : json.getBoolean("success");
                        final String error =!json.has("err")? null : json.getString("err");
                        final String prompt =!json.has("prompt")? null : json.getString("prompt");

                        notificationResult.setItems(notifications);
                        notificationResult.setSuccess(success);
                        notificationResult.setMessage(message);
                        notificationResult.setError(error);
                        notificationResult.setPrompt(prompt);
                        notificationResult.setPreviousUrl(previousUrl);
                        notificationResult.setNextUrl(nextUrl);

                        // Return the notifications
                        return notificationResult;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return notificationResult;
    }

        private static PagedResult parseCampaigns (JSONObject json){

            PagedResult campaignResult = new PagedResult();
            ArrayList <ChatInfo> campaigns = null;

            // Json manual parse
            if (json != null) {
                if (json.length() > 0) {
                    try {
                        if (json instanceof JSONObject) {

                            JSONArray jsonCampaigns = null;
                            if ((json.has("campaigns")) && ((jsonCampaigns = json.getJSONArray("campaigns")) != null)) {

                                if (jsonCampaigns.length() != 0) {

                                    campaigns = new ArrayList<>();
                                    for (int i = 0; i < jsonCampaigns.length(); i++) {
                                        try {

                                        final JSONObject jsonCampaign = jsonCampaigns.getJSONObject(i);
                                        final ChatInfo chatInfo = new ChatInfo();

                                        chatInfo.setJid(jsonCampaign.getString("header"));
                                        chatInfo.setJoinTime(jsonCampaign.getLong("created_date_epoch"));
                                        chatInfo.setUpdatedTime(jsonCampaign.getLong("updated_date_epoch"));
                                        chatInfo.setChatId(jsonCampaign.getString("slug"));
                                        chatInfo.setUnreadCount(jsonCampaign.getInt("campaign_performance"));
                                        if (jsonCampaign.has("reach"))
                                            chatInfo.setThumbnail(jsonCampaign.getString("reach"));
                                        if (jsonCampaign.has("geohash"))
                                            chatInfo.setGroupName(jsonCampaign.getString("geohash"));
                                        if ((jsonCampaign.has("img_url")) && (!jsonCampaign.getString("img_url").equalsIgnoreCase("null")) && (!jsonCampaign.getString("img_url").equalsIgnoreCase("")))
                                            chatInfo.setDescription(jsonCampaign.getString("img_url"));
                                        if ((jsonCampaign.has("img_url_thumbnail")) && (!jsonCampaign.getString("img_url_thumbnail").equalsIgnoreCase("null")) && (!jsonCampaign.getString("img_url_thumbnail").equalsIgnoreCase("")))
                                            chatInfo.setNote(jsonCampaign.getString("img_url_thumbnail"));
                                        if ((jsonCampaign.has("unique_views")) && (!jsonCampaign.getString("unique_views").equalsIgnoreCase("null")) && (jsonCampaign.getInt("unique_views") != 0))
                                            chatInfo.setVersion(jsonCampaign.getInt("unique_views"));
                                        if ((jsonCampaign.has("is_admin_activity")) && (!jsonCampaign.getString("is_admin_activity").equalsIgnoreCase("null")) && (jsonCampaign.getInt("is_admin_activity") != 0))
                                            chatInfo.setMuted(true);
                                        if ((jsonCampaign.has("is_self_admin")) && (!jsonCampaign.getString("is_self_admin").equalsIgnoreCase("null")) && (jsonCampaign.getInt("is_self_admin") != 0))
                                            chatInfo.setArchived(true);
                                        if ((jsonCampaign.has("is_blocked")) && (!jsonCampaign.getString("is_blocked").equalsIgnoreCase("null")) && (jsonCampaign.getInt("is_blocked") != 0))
                                            chatInfo.setPinned(true);


                                        // Add the parsed item to the list of campaigns
                                        campaigns.add(chatInfo);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            final String previousUrl =json.isNull("prev")? null: json.getString("prev");
                            final String nextUrl =json.isNull("next")? null : json.getString("next");
                            final String message =!json.has("msg")? null : json.getString("msg");
                            final boolean success =!json.has("success")? true : json.getBoolean("success");
                            final String error =!json.has("err")? null : json.getString("err");
                            final String prompt =!json.has("prompt")? null : json.getString("prompt");

                            campaignResult.setItems(campaigns);
                            campaignResult.setSuccess(success);
                            campaignResult.setMessage(message);
                            campaignResult.setError(error);
                            campaignResult.setPrompt(prompt);
                            campaignResult.setPreviousUrl(previousUrl);
                            campaignResult.setNextUrl(nextUrl);

                            // Return the campaigns
                            return campaignResult;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return campaignResult;
        }

        private static PagedResult parseComments (JSONObject json){

            PagedResult commentResult = new PagedResult();
            ArrayList <Contact> comments = null;

            // Json manual parse
            if (json != null) {
                if (json.length() > 0) {
                    try {
                        if (json instanceof JSONObject) {

                            JSONArray jsonComments = null;
                            if ((json.has("comments")) && ((jsonComments = json.getJSONArray("comments")) != null)) {
                                if (jsonComments.length() != 0) {

                                    comments = new ArrayList<>();

                                    boolean isBlocked = ((json.has("is_self_admin")) && (!json.getString("is_self_admin").equalsIgnoreCase("null")) && (json.getInt("is_self_admin") != 0));

                                    for (int i = 0; i < jsonComments.length(); i++) {
                                        try {

                                        final JSONObject jsonComment = jsonComments.getJSONObject(i);
                                        final Contact contact = new Contact();

                                        contact.setOwner(jsonComment.getString("owner"));
                                        contact.setTimestamp(jsonComment.getLong("timestamp"));
                                        contact.setText(jsonComment.getString("comment"));
                                        contact.setCommentSlug(jsonComment.getString("cmt_slug"));
                                        contact.setFirstName(jsonComment.isNull("first_name") ? null : jsonComment.getString("first_name"));
                                        contact.setLastName(jsonComment.isNull("last_name") ? null : jsonComment.getString("last_name"));

                                        contact.setSelfAdmin(isBlocked);

                                        if (jsonComment.has("highlight"))
                                            contact.setHighlight(jsonComment.getInt("highlight"));
                                        if ((jsonComment.has("is_admin_activity")) && (!jsonComment.getString("is_admin_activity").equalsIgnoreCase("null")) && (jsonComment.getInt("is_admin_activity") != 0))
                                            contact.setAdminActivity(true);
                                        comments.add(contact);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            final String previousUrl =json.isNull("prev")? null: json.getString("prev");
                            final String nextUrl =json.isNull("next")? null : json.getString("next");
                            final String message =!json.has("msg")? null : json.getString("msg");
                            final boolean success =!json.has("success")? true : json.getBoolean("success");
                            final String error =!json.has("err")? null : json.getString("err");
                            final String prompt =!json.has("prompt")? null : json.getString("prompt");

                            commentResult.setItems(comments);
                            commentResult.setSuccess(success);
                            commentResult.setMessage(message);
                            commentResult.setError(error);
                            commentResult.setPrompt(prompt);
                            commentResult.setPreviousUrl(previousUrl);
                            commentResult.setNextUrl(nextUrl);

                            // Return the comments
                            return commentResult;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return commentResult;
        }
    }
