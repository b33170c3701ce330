/*
 * Lists the comments of the chat passed in the activity's "Campaign" extra, using
 * BaseLinearFragment's paging. The chat id is sent as the "slug" parameter, and when a "Comment"
 * extra carries a slug, a "cmt_slug" query key is added as well. Each row shows either delete,
 * strike or report, depending on whether the signed-in user wrote the comment and on its admin
 * flags. Comments by others also get a reply button, which hands the comment to the hosting
 * CommentPopupActivity. Strike and report ask for confirmation while the activity's dim layer is
 * shown, then open ReportPopupActivity for a result; delete calls CommentApi and relaunches the
 * activity once it returns a JSON object.
 */
package com.seltavia.android.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.MentionFormatter;
import com.seltavia.android.view.activity.CommentPopupActivity;
import com.seltavia.android.view.activity.ReportPopupActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class CommentLinearFragment extends BaseLinearFragment<Contact> {

    String username;
    ChatInfo campaign;
    /**
     * Static, so one handler serves every instance; it posts the delayed clearing of row
     * highlights.
     */
    private static Handler refreshHandler = new Handler();
    /**
     * A highlighted row stays selected for 1000 ms, which is one second.
     */
    private static int refreshDelayMs = 1000;
    View fragmentView;
    /**
     * Assigned in onResume; the confirmation callbacks and onActivityResult use it, so they rely
     * on onResume having run first.
     */
    ConstraintLayout dimLayout;
    private final String logTag = "CommentFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The signed-in name from the "Creds" preferences, or "test" if none is stored. Rows
        // compare it to each comment's owner, ignoring case.
        username = getActivity().getSharedPreferences("Creds", Context.MODE_PRIVATE).getString("uname", "test");
        campaign = (ChatInfo) getActivity().getIntent().getSerializableExtra("Campaign");

        modelClass = Contact.class;
        // The adapter must exist before super.onCreateView, which attaches it to the RecyclerView.
        adapter = new ItemListAdapter<Contact>(getActivity()) {

            @Override
            protected View createItemView(Context ctx, ViewGroup group, int viewType) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return inflater.inflate(R.layout.campaign_comment_list_row, group, false);
            }

            @Override
            protected void bindItem(final Contact item, final ItemViewHolder holder) {
                if (item != null) {
                    TextView tvDesc = (TextView) holder.findView(R.id.tvComment);
                    TextView dateTime = (TextView) holder.findView(R.id.tvDateTime);
                    TextView tvName = (TextView) holder.findView(R.id.tvName);
                    ImageButton deleteButton = (ImageButton) holder.findView(R.id.imgBtnDeleteComment);
                    ImageButton strikeButton = (ImageButton) holder.findView(R.id.imgBtnStrikeComment);
                    ImageButton reportComment = (ImageButton) holder.findView(R.id.imgBtnReportComment);
                    ImageButton replyToComment = (ImageButton) holder.findView(R.id.imgBtnReplyComment);

                    // set delete and report buttons visible depending on whether the
                    // current user is the creator of this comment.
                    strikeButton.setVisibility(View.GONE);
                    // Rows are recycled, so each button's visibility is set explicitly on every
                    // bind. Strike and report start hidden, and at most one of them is shown
                    // again.
                    reportComment.setVisibility(View.GONE);
                    // For example: the user's own comment shows delete only; another user's
                    // comment with isSelfAdmin true and isAdminActivity false shows reply and
                    // strike; any other comment shows reply and report.
                    if ((item.getOwner() != null) && (username.equalsIgnoreCase(item.getOwner()))) {
                        deleteButton.setVisibility(View.VISIBLE);
                        replyToComment.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                        replyToComment.setVisibility(View.VISIBLE);
                        if (item.isSelfAdmin() && (!item.isAdminActivity())) {
                            strikeButton.setVisibility(View.VISIBLE);
                        } else {
                            reportComment.setVisibility(View.VISIBLE);
                        }
                    }

                    // A highlight value of 1 marks the row as selected, and refreshHandler clears
                    // the selection after refreshDelayMs.
                    if (item.getHighlight() == 1) {
                        holder.getRootView().setSelected(true);
                        refreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.getRootView().setSelected(false);
                            }
                        }, refreshDelayMs);
                    }

                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String slug = null, commentSlug = null;
                            if (campaign != null)
                                slug = campaign.getChatId();
                            if (item != null)
                                commentSlug = item.getCommentSlug();
                            // Both the chat id and the comment slug are needed to address the
                            // comment; if either is missing, the tap does nothing.
                            if (commentSlug != null && slug != null) {
                                CommentApi datasource = new CommentApi(CommentLinearFragment.this.getActivity());
                                datasource
                                        .deleteComment(slug, commentSlug,
                                                new UserCallback() {

                                                    @Override
                                                    public void onResult(String key,
                                                                         Object result) {
                                                        // Only a JSONObject result counts as success and
                                                        // reloads the comments by relaunching the activity;
                                                        // any other result is ignored.
                                                        if (result != null
                                                                && result instanceof JSONObject) {
                                                            restartActivity();
                                                        }
                                                    }
                                                });
                            }
                        }
                    });

                    strikeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog callback expects a Boolean. A refusal or any other value
                            // hides the dim layer, while a confirmation leaves it visible until
                            // onActivityResult runs.
                            AppUtils
                                    .showConfirmDialog(
                                            CommentLinearFragment.this.context,
                                            "As an admin, are you sure you want to strike this comment?",
                                            new UserCallback() {

                                                @Override
                                                public void onResult(String key,Object result) {
                                                    String commentSlug = null, slug = null;
                                                    if (result != null && result instanceof Boolean) {
                                                        boolean confirmed = (boolean) result;
                                                        if (confirmed) {
                                                            if (campaign != null){
                                                                slug = campaign.getChatId();
                                                            }
                                                            if (item != null){
                                                                commentSlug = item.getCommentSlug();
                                                            }
                                                            if (commentSlug != null
                                                                    && slug != null) {
                                                                // cont is the same object as item, so the chat id is
                                                                // also stored on the row's comment before it is
                                                                // passed as the "Comment" extra.
                                                                Contact cont = item;
                                                                cont.setCampaignSlug(slug);
                                                                Intent i = new Intent(CommentLinearFragment.this.context, ReportPopupActivity.class);
                                                                Bundle bnd = new Bundle();
                                                                bnd.putSerializable("Comment", cont);
                                                                // is_admin true marks this as an admin strike; the
                                                                // report path sends false to the same activity.
                                                                bnd.putBoolean("is_admin", true);
                                                                i.putExtras(bnd);
                                                                // Strike and report both use request code 2345.
                                                                startActivityForResult(i, 2345);
                                                            }
                                                        } else {
                                                            dimLayout.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        dimLayout.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                            // Runs right after the dialog is requested, so the dim layer is
                            // visible while the user decides.
                            dimLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    reportComment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils
                                    .showConfirmDialog(
                                            CommentLinearFragment.this.context,
                                            "Are you sure you want to report this comment?",
                                            new UserCallback() {

                                                @Override
                                                public void onResult(String key,Object result) {
                                                    String cmt = null, slug = null;
                                                    if (result != null && result instanceof Boolean) {
                                                        boolean confirmed = (boolean) result;
                                                        if (confirmed) {
                                                            if (campaign != null)
                                                                slug = campaign.getChatId();
                                                            if (item != null)
                                                                cmt = item.getCommentSlug();
                                                            // As with strike, both the chat id and the comment
                                                            // slug must be present before the report screen
                                                            // opens.
                                                            if (cmt != null && slug != null) {
                                                                Contact cont = item;
                                                                cont.setCampaignSlug(slug);
                                                                Intent i = new Intent(CommentLinearFragment.this.context, ReportPopupActivity.class);
                                                                Bundle bnd = new Bundle();
                                                                bnd.putSerializable("Comment", cont);
                                                                bnd.putBoolean("is_admin", false);
                                                                i.putExtras(bnd);
                                                                startActivityForResult(i, 2345);
                                                            }
                                                        } else {
                                                            dimLayout.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        dimLayout.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                            dimLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    // Reply inserts a mention for this comment
                    replyToComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CommentPopupActivity) CommentLinearFragment.this.getActivity()).insertMention(item);
                        }
                    });

                    // set the link activity
                    tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
                    // The raw text is set, copied into a SpannableStringBuilder and passed to
                    // MentionFormatter, whose result replaces it; the LinkMovementMethod set above
                    // lets any clickable spans respond to taps.
                    tvDesc.setText(item.getText());
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(new SpannableString(tvDesc.getText()));
                    tvDesc.setText(new MentionFormatter(CommentLinearFragment.this.getActivity()).format(sb));
                    // The timestamp is shown as a relative time through AppUtils.formatTimeAgo.
                    dateTime.setText(AppUtils.formatTimeAgo(item.getTimestamp()));
                    tvName.setText(item.getFullName());
                }
            }
        };

        baseUrl = ApiUrls.commentUrl;
        params = new HashMap<>();

        // Unlike the row handlers, this code needs the "Campaign" extra: if it is missing,
        // getChatId throws NullPointerException.
        ChatInfo cmp = (ChatInfo) getActivity().getIntent().getSerializableExtra("Campaign");
        Contact cmt = (Contact) getActivity().getIntent().getSerializableExtra("Comment");
        // params is merged into queryParams on every loadPage, and cmt_slug goes straight into
        // queryParams, so both stay on every page request.
        params.put("slug", cmp.getChatId());
        if (cmt != null) {
            if (cmt.getCommentSlug() != null)
                queryParams.put("cmt_slug", cmt.getCommentSlug());
        }
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // True unless the intent carries load_comment set to true. For example, if the extra is
        // absent or false, refreshing is set, so the request sends refresh=true and the list is
        // rebuilt when the response arrives.
        if ((!getActivity().getIntent().hasExtra("load_comment"))
                || (getActivity().getIntent().hasExtra("load_comment") && (!getActivity().getIntent()
                .getBooleanExtra("load_comment", false)))) {
            refreshing = true;
        }
        // The first load starts only after super.onCreateView has built the views that the
        // callback updates.
        loadPage(baseUrl);
        fragmentView = rootView;
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dim layer is hidden for any result, including a cancelled one.
        dimLayout.setVisibility(View.GONE);
        // The snackbar appears only when the returned resultCode is 2345 and data holds a
        // non-empty "msg" string.
        if ((resultCode == 2345) && (data != null) && (data.getStringExtra("msg") != null) && (!data.getStringExtra("msg").equalsIgnoreCase(""))) {
            // Present notification of the alert
            Snackbar.make(fragmentView, data.getStringExtra("msg"), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLayoutReady() {

    }

    @Override
    public void onDataLoaded() {

    }

    public void reload() {
        // Reloads the comments by relaunching the activity.
        restartActivity();
    }

    public void restartActivity() {
        Intent intent = getActivity().getIntent();
        // Removing load_comment makes the relaunched fragment start in refresh mode.
        intent.removeExtra("load_comment");
        AppUtils.relaunchActivity(getActivity(), intent);
    }

    @Override
    public void updateEmptyView() {
        // Shows a prompt when no comments are loaded and clears it otherwise.
        if (items == null || items.size() == 0)
            emptyText.setText("Be the first, to post a comment.");
        else
            emptyText.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up in the activity's layout, not the fragment's, on every resume.
        dimLayout = (ConstraintLayout) getActivity().findViewById(R.id.bac_dim_layout_comment_popup);

    }

}
