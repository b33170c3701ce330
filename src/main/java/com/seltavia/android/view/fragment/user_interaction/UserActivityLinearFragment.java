/*
 * Lists the current user's own recent actions as Catalog rows, each with a sentence and a relative
 * creation time, loaded from userActivityUrl. onCreateView sets the model class, clears loading
 * and installs the adapter before calling super.onCreateView. It then reads the current user name
 * and starts loading with loadPage. bindItem builds each row's sentence with describeActivity,
 * which compares the thread owner with that user name. Taps on comment rows open DetailsActivity
 * at the linked comment.
 */
package com.seltavia.android.view.fragment.user_interaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.Catalog;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.model.NotificationRecipient;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.activity.DetailsActivity;
import com.seltavia.android.view.fragment.BaseLinearFragment;

public class UserActivityLinearFragment extends BaseLinearFragment<Catalog>{

    /**
     * Read from preferences in onCreateView, with "test" as the fallback. describeActivity uses it
     * to decide between "your" and another user's name.
     */
    private String currentUserName;

    @Override
    public void onDataLoaded() {

    }

    /**
     * Builds the sentence from the type, compared ignoring case. Any type other than
     * "comment_post" and "comment_post_reply" returns null. For "comment_post", a thread owner
     * user name Y gives "You commented on Y's post.". A null user name, or the text "null", gives
     * "You commented on a post.".
     */
    private String describeActivity(Catalog activity){

        String description = null;

        if(activity.getType().equalsIgnoreCase("comment_post")){

            description = "You commented on "+
                    (activity.getThreadOwnerUserName()!= null && !activity.getThreadOwnerUserName().equalsIgnoreCase("null") ?
                            activity.getThreadOwnerUserName()+"'s" :
                            "a") +
                    " post.";
        }

        if(activity.getType().equalsIgnoreCase("comment_post_reply")){

            description = "You replied to ";

            int count = 0;

            // Only the first participant is named, the rest are counted
            for(NotificationRecipient participant : activity.getRecipients()){

                // Each pass adds to count, but only the pass where count was 0 appends a name.
                // With recipients P, Q and R, the text becomes "You replied to P" and count ends
                // at 3.
                description += (count++ == 0?participant.getName():"");

            }

            if(count > 1) {

                // With a count of 2 this appends " and 1 other". With a count of 3 it appends "
                // and 2 others ". With no recipients nothing is named, and the text stays "You
                // replied to ".
                description += " and " + ((count == 2) ? "1 other" : ((count - 1) + " others "));

            }

            // The ending is " on your post." when the thread owner equals the current user name,
            // ignoring case, and " on Y's post." otherwise. When the thread owner user name is
            // null or "null", the ending is just ".".
            description +=(activity.getThreadOwnerUserName()!= null && !activity.getThreadOwnerUserName().equalsIgnoreCase("null") ?
                    " on "+(activity.getThreadOwner().equalsIgnoreCase(currentUserName)? "your":activity.getThreadOwnerUserName()+"'s") +
                            " post." :
                    ".");

        }

        return description;
    }

    private void openDetails(Catalog item, View view, int position){

        // Only the two comment types lead anywhere. Taps on other rows are ignored.
        if(item.getType().equalsIgnoreCase("comment_post") || item.getType().equalsIgnoreCase("comment_post_reply")){

            ChatInfo chatInfo = new ChatInfo();
            Contact contact = new Contact();
            chatInfo.setChatId(item.getCampaignSlug());
            contact.setCommentSlug(item.getCommentSlug());

            Intent intent = new Intent(view.getContext(), DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Campaign", chatInfo);
            bundle.putSerializable("Comment", contact);
            // The load_comment flag is set together with the Comment slug, so DetailsActivity
            // receives the comment to load next to the campaign.
            bundle.putBoolean("load_comment", true);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onLayoutReady() {

    }

    @Override
    public void updateEmptyView() {

        // The empty message shows while there are no rows and is cleared as soon as any exist.
        if(items == null || items.size() == 0){
            emptyText.setText("You may not have any recent activities.");
        }else{
            emptyText.setText("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater til, ViewGroup container, Bundle savedInstanceState) {
        // These fields are set before super.onCreateView is called, so the base fragment sees them
        // when it builds its view. Unlike the notification list, no request params are set here.
        modelClass = Catalog.class;
        loading = false;

        adapter = new ItemListAdapter<Catalog>(getActivity(), new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Catalog item = items.get(position);
                openDetails(item,itemView,position);
            }

            @Override
            public void onItemLongClick(View itemView, int position) {

            }
        }) {
            @Override
            protected View createItemView(Context context, ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return layoutInflater.inflate(R.layout.user_notification_list_row, parent, false);
            }

            @Override
            protected void bindItem(Catalog item, ItemViewHolder viewHolder) {

                TextView tvInteractionDesc = (TextView) viewHolder.findView(R.id.tvInteractionDescription);
                TextView tvCreatedTime = (TextView) viewHolder.findView(R.id.tvCreatedTime);

                tvInteractionDesc.setText(describeActivity(item));

                tvCreatedTime.setText(AppUtils.formatTimeAgo(item.getCreatedTime()));

            }
        };
        baseUrl = ApiUrls.userActivityUrl;

        View v = super.onCreateView(til, container, savedInstanceState);
        // The user name is read before loadPage, so it is already set when rows are bound and
        // described.
        currentUserName = ServiceApplication.getPreferences().getString("uname","test");
        loadPage(baseUrl);
        return v;
    }
}
