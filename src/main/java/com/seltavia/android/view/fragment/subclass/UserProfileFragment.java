/*
 * Shows the current user's own ChatInfo items as staggered cards, loaded from selfAllUrl with a
 * fixed node_name parameter. onCreateView sets the model class, FAB flag, adapter, URL and params
 * before calling super.onCreateView, then starts the first load with loadPage. Binding follows the
 * node feed: a header, a relative time, an optional image with gradient overlays and one of four
 * rating strips. This adapter also skips null items and toggles two extra icons, one for pinned
 * items and one for items whose thumbnail is "PRIVATE". Tapping a card opens DetailsActivity with
 * that item.
 */
package com.seltavia.android.view.fragment.subclass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.VolleyManager;
import com.seltavia.android.view.activity.DetailsActivity;
import com.seltavia.android.view.fragment.BaseStaggeredFragment;

import java.io.Serializable;
import java.util.HashMap;

public class UserProfileFragment extends BaseStaggeredFragment {

    /**
     * Empty override: no extra handling is done when a page of results arrives.
     */
    @Override
    public void onDataReceived(PagedResult pagedResult) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void updateEmptyView() {

    }

    /**
     * Tag string kept as a public field; nothing in this class logs with it.
     */
    public final String tag = "UserProfileFrag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Configuration is assigned before super.onCreateView near the end of this method, so it
        // is already set when the base fragment builds its view.
        modelClass = ChatInfo.class;
        showFab = false;
        adapter = new ItemListAdapter<ChatInfo>(getActivity(), new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent intent = new Intent(itemView.getContext(), DetailsActivity.class);
                Bundle bundle = new Bundle();
                // The tapped item is taken from the base fragment's items list and passed under
                // the "Campaign" key, which DetailsActivity must read.
                bundle.putSerializable("Campaign", (Serializable) items.get(position));
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
            }
        }) {
            @Override
            protected View createItemView(Context context, ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing the parent with attachToRoot false gives correct layout params without
                // adding the card to the parent here.
                return layoutInflater.inflate(R.layout.card_layout, parent, false);
            }

            @Override
            protected void bindItem(ChatInfo item, ItemViewHolder viewHolder) {


                // A null item leaves the recycled card exactly as it was last bound, because no
                // view is touched in that case.
                if (item != null) {

                    TextView tvHeader = (TextView) viewHolder.findView(R.id.txtHeader);
                    TextView tvDateTime = (TextView) viewHolder.findView(R.id.tv_dateTime);
                    FrameLayout recentPostColor = (FrameLayout) viewHolder.findView(R.id.rating_color_recent);
                    FrameLayout topPostColor = (FrameLayout) viewHolder.findView(R.id.rating_color_top_rated);
                    FrameLayout bottomPostColor = (FrameLayout) viewHolder.findView(R.id.rating_color_bottom_rated);
                    FrameLayout othersPostColor = (FrameLayout) viewHolder.findView(R.id.rating_color_other);
                    ImageView privateNode = (ImageView) viewHolder.findView(R.id.img_view_node);
                    ImageView blockedNode = (ImageView) viewHolder.findView(R.id.img_view_is_blocked);

                    tvHeader.setText(item.getJid());
                    tvDateTime.setText(AppUtils.formatTimeAgo(item.getUpdatedTime()));
                    NetworkImageView picture = (NetworkImageView) viewHolder.findView(R.id.network_img_view);

                    // A non-null description turns on image mode: gradients go behind the texts,
                    // the text turns white and a picture is loaded. The else branch resets all of
                    // these for recycled cards.
                    if (item.getDescription() != null) {
                        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                        // setBackgroundDrawable instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            tvHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_gradient_upward));
                        } else {
                            tvHeader.setBackground(getResources().getDrawable(R.drawable.image_gradient_upward));
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            tvDateTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_gradient_downward));
                        } else {
                            tvDateTime.setBackground(getResources().getDrawable(R.drawable.image_gradient_downward));
                        }


                        // The note is preferred as the image URL, and the description is used only
                        // when the note is null.
                        if (item.getNote() != null) {
                            picture.setImageUrl(item.getNote(), VolleyManager.getInstance().getImageLoader());
                        } else {
                            picture.setImageUrl(item.getDescription(), VolleyManager.getInstance().getImageLoader());
                        }

                        tvHeader.setTextColor(Color.WHITE);
                        tvDateTime.setTextColor(Color.WHITE);

                    } else {
                        tvHeader.setBackgroundResource(0);
                        tvDateTime.setBackgroundResource(0);
                        picture.setImageUrl(null, VolleyManager.getInstance().getImageLoader());
                        // A new TextView from the same context provides the theme's default text
                        // colors, which the time line then copies from the header.
                        tvHeader.setTextColor(new TextView(context).getTextColors());
                        tvDateTime.setTextColor(tvHeader.getTextColors());
                    }

                    // The pinned flag alone decides whether the blocked icon shows. Setting
                    // visibility in both branches clears the icon on reused cards.
                    if(item.isPinned()){
                        blockedNode.setVisibility(View.VISIBLE);
                    }else{
                        blockedNode.setVisibility(View.GONE);
                    }

                    // All four strips are hidden first, so exactly one becomes visible after the
                    // branch below.
                    recentPostColor.setVisibility(View.INVISIBLE);
                    topPostColor.setVisibility(View.INVISIBLE);
                    bottomPostColor.setVisibility(View.INVISIBLE);
                    othersPostColor.setVisibility(View.INVISIBLE);

                    // Top rated first, then posts from the last hour, then bottom rated, else the default color
                    if (item.getUnreadCount() > 3) {
                        topPostColor.setVisibility(View.VISIBLE);
                    } else {
                        // For example, an unread count of 4 shows the top strip. With an unread
                        // count of 1 and a diff of 600, the recent strip shows. With a count of -2
                        // and a diff of 5000, the bottom strip shows. With a count of 0 and a diff
                        // of 5000, the other strip shows.
                        long diff = AppUtils.nowInSeconds() - item.getUpdatedTime();

                        if (diff <= 3600) {
                            recentPostColor.setVisibility(View.VISIBLE);
                        } else {
                            if (item.getUnreadCount() < 0) {
                                bottomPostColor.setVisibility(View.VISIBLE);
                            } else {
                                othersPostColor.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The check for null comes first, so a missing thumbnail hides the private
                    // icon instead of throwing. The comparison ignores case, so "private" also
                    // matches.
                    if(item.getThumbnail() != null && item.getThumbnail().equalsIgnoreCase("PRIVATE")){
                        privateNode.setVisibility(View.VISIBLE);
                    }else{
                        privateNode.setVisibility(View.GONE);
                    }

                }
            }
        };
        baseUrl = ApiUrls.selfAllUrl;
        params = new HashMap<>();

        // The same fixed node_name is sent on every load of this fragment.
        String nodeName = "qwertyuiopasdfghjklzxcvbnmmkl";

        params.put("node_name", nodeName);

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The first page is requested only after the base view exists.
        loadPage(baseUrl);
        return v;
    }

}
