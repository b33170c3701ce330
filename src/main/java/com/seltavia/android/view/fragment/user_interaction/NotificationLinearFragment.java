/*
 * Lists the user's notifications as Catalog rows, each with a sentence and a relative creation
 * time. onCreateView reads the stored new-notification counter: a positive count sets refreshing
 * before the first load, and the counter is then removed. After super.onCreateView it reads the
 * current user name and starts loading with loadPage. bindItem builds each row's text with
 * describeNotification, which uses that user name. Taps on comment notifications open
 * DetailsActivity at the linked comment.
 */
package com.seltavia.android.view.fragment.user_interaction;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.view.activity.DetailsActivity;
import com.seltavia.android.view.fragment.BaseLinearFragment;

public class NotificationLinearFragment extends BaseLinearFragment<Catalog>{


    @Override
    public void onDataLoaded() {

    }

    /**
     * Builds the row text from the item's type, compared ignoring case. Types other than the two
     * handled here return null. For "comment_post_reply" with owner X, thread owner user name Y
     * and a thread owner other than the current user, the result is "X replied to your comment on
     * Y's post.". If the thread owner is the current user, the result ends "on your post.".
     */
    private String describeNotification(Catalog item){

        String notification = null;

        if(item.getType().equalsIgnoreCase("comment_post")){

            notification = item.getOwnerUserName()+" commented on your post.";

        }

        if(item.getType().equalsIgnoreCase("comment_post_reply")){

            notification = item.getOwnerUserName()+" replied to your comment";

            // The thread owner user name is checked against both null and the literal text "null".
            // Either one drops the " on ... post" part, leaving "X replied to your comment.".
            if(item.getThreadOwnerUserName() != null && !item.getThreadOwnerUserName().equalsIgnoreCase("null")){

                notification += " on "+(item.getThreadOwner().equalsIgnoreCase(currentUserName)? "your":item.getThreadOwnerUserName()+"'s") +
                        " post";

            }

            notification += ".";
        }

        return notification;

    }

    /**
     * Open a new activity on click
     */
    private void openDetails(Catalog item, View view, int position){

        // Only the two comment types open details. Taps on any other type do nothing.
        if(item.getType().equalsIgnoreCase("comment_post") || item.getType().equalsIgnoreCase("comment_post_reply")){

            ChatInfo chatInfo = new ChatInfo();
            Contact contact = new Contact();
            // A ChatInfo carrying only the campaign slug, and a Contact carrying only the comment
            // slug, are enough for DetailsActivity when load_comment is true.
            chatInfo.setChatId(item.getCampaignSlug());
            contact.setCommentSlug(item.getCommentSlug());

            Intent intent = new Intent(view.getContext(), DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Campaign", chatInfo);
            bundle.putSerializable("Comment", contact);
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

        // The message is shown while the list is null or empty and cleared once rows exist.
        if(items == null || items.size() == 0){
            emptyText.setText("You may not have any pending notifications.");
        }else{
            emptyText.setText("");
        }

    }

    /**
     * Set in onCreateView after super.onCreateView. describeNotification compares the thread owner
     * against it when rows are bound.
     */
    private String currentUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences preferences = ServiceApplication.getPreferences();

        modelClass = Catalog.class;
        // The loading flag and the fields below are set before super.onCreateView runs.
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

                tvInteractionDesc.setText(describeNotification(item));
                tvCreatedTime.setText(AppUtils.formatTimeAgo(item.getCreatedTime()));

            }
        };
        baseUrl = ApiUrls.marqueeUrl;
        // A positive stored counter marks the fragment as refreshing before the first loadPage. A
        // missing key reads as 0 and leaves it unchanged.
        if(preferences.getInt("new_notiication_counter", 0) > 0){
            this.refreshing = true;
        }

        // The counter is removed so the next opening does not refresh again. commit writes
        // synchronously before the view is built.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("new_notiication_counter");
        editor.commit();


        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to "test" when no "uname" preference is stored.
        currentUserName = ServiceApplication.getPreferences().getString("uname","test");
        loadPage(baseUrl);
        return v;
    }
}
