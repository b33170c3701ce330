/*
 * A popup, sized to 80% of the screen, for writing a comment on the chat passed in the "Campaign"
 * extra and mentioning contacts in it. insertMention puts a formatted mention at the cursor, and
 * the text watcher keeps spannedText as a copy of the edited text. On submit, buildCommentText
 * turns each mention span back into "@[[id][name]]" syntax in textBuffer, which CommentApi posts;
 * a JSON reply makes the comment fragment reload. Connection flags, updated by the service and
 * state callbacks, gate submission.
 */
package com.seltavia.android.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.seltavia.android.R;
import com.seltavia.android.connection.ConnectionStateListener;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.Contact;
import com.seltavia.android.network.api.comment.CommentApi;
import com.seltavia.android.service.AppService;
import com.seltavia.android.service.event.ServiceEvent;
import com.seltavia.android.util.MentionFormatter;
import com.seltavia.android.util.span.MentionSpan;
import com.seltavia.android.view.fragment.CommentLinearFragment;

import org.json.JSONObject;

/**
 * This activity is a popup activity to add comment or @mention others
 */
public class CommentPopupActivity extends BaseActivity {
    private final String tag = "CommentPopupActivity";
    ChatInfo campaign;
    EditText commentText;
    CommentLinearFragment commentFragment;
    /**
     * Copy of the edit text, refreshed on every change; buildCommentText reads it and then
     * replaces it with a reformatted version.
     */
    SpannableStringBuilder spannedText;
    /**
     * Holds the comment as sent: plain text with each mention written in the "@[[id][name]]"
     * syntax.
     */
    StringBuffer textBuffer = new StringBuffer();

    FloatingActionButton submitButton;
    Context context;
    /**
     * Both start true, so the first submit is allowed before any callback arrives.
     */
    boolean authenticated = true;
    boolean connected = true;

    @Override
    public void onStateChanged(ConnectionStateListener.ConnectionState state) {
        super.onStateChanged(state);
        // Every state other than NOT_CONNECTED counts as connected.
        if (state == ConnectionStateListener.ConnectionState.NOT_CONNECTED) {
            connected = false;
        } else {
            connected = true;
        }
    }

    /**
     * Works in two passes: it records where every mention span starts and ends, then replaces each
     * span's range with the mention's id-and-name syntax, shifting later offsets by the growth so
     * far.
     */
    private void buildCommentText() {

        //collect all spans
        MentionSpan[] targets = spannedText.getSpans(0, spannedText.length(), MentionSpan.class);
        //to send the text with all custom syntax, count the span transitions first
        int startTag = 0, endTag = 0;
        // nextSpanTransition returns the next offset after the given one where a mention span
        // starts or ends, or the text length when there is none. For "Hi Ann" with a mention over
        // "Ann" (3 to 6), the loop sees 3 and then 6, so endTag is 2.
        while (startTag < spannedText.length()) {
            startTag = spannedText.nextSpanTransition(startTag, spannedText.length(), MentionSpan.class);
            endTag++;
        }
        //final begin and end positions
        int[] finalLocations = new int[endTag + 2];
        int index;

        // Transitions are found strictly after the start offset, so the start of a mention that
        // opens the text would be missed. For "Ann hi" with a mention at 0 to 3, the slots become
        // 0, 3, 6.
        if (spannedText.getSpans(0, 0, MentionSpan.class).length > 0) {
            finalLocations[0] = 0; //a mention opens the text: the first location is the start of the text
            index = 1;
        } else {
            index = 0;
        }

        int position = 0;
        // Stores every transition in order, so mention i has its start in slot 2i and its end in
        // slot 2i+1.
        while (position < spannedText.length()) {
            position = spannedText.nextSpanTransition(position, spannedText.length(), MentionSpan.class);
            if ((endTag % 2) != 0 && index == 0)
                finalLocations[index] = position;
            else
                finalLocations[index] = position;
            ++index;
        }

        // The buffer is reused across submits, so it is emptied before the plain text is copied
        // in.
        textBuffer.setLength(0);
        textBuffer.append(spannedText.toString());
        int j = 0;
        String temp = "";

        // j is the total length added by earlier replacements. The syntax is the display name plus
        // the id plus seven fixed characters, so each replacement grows the text by that length
        // minus the name: "Ann" at 3 to 6 with id 7 becomes "@[[7][Ann]]", 11 characters, and j
        // grows by 8. The pairing requires each span to cover exactly its display name and the
        // targets to come in text order.
        for (int i = 0; i < targets.length; ++i) {
            temp = "@[[" + targets[i].getMention().getId() + "][" + targets[i].getMention().getDisplayName() + "]]";
            textBuffer = textBuffer.replace(finalLocations[i * 2] + j, finalLocations[i * 2 + 1] + j, temp);
            j += (temp.length() - targets[i].getMention().getDisplayName().length() >= 0) ? temp.length() - targets[i].getMention().getDisplayName().length() : targets[i].getMention().getDisplayName().length() - temp.length();
        }

        // spannedText is rebuilt from the rewritten text through MentionFormatter; the string that
        // is posted is textBuffer.
        spannedText = new MentionFormatter(this).format(new SpannableStringBuilder(textBuffer));
    }

    /**
     * Replaces the current selection, or inserts at the cursor when nothing is selected, with a
     * space, the formatted mention and a trailing space; the leading space is left out when the
     * box is empty.
     */
    public void insertMention(Contact contact) {
        commentText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder stringBuilder, start, selection, mention, end;

        stringBuilder = new SpannableStringBuilder();

        //get spannable created by the user
        SpannableString mut = new SpannableString(commentText.getText());//get editable text as spannable
        stringBuilder.append(mut);

        start = new SpannableStringBuilder((commentText.getText().length() > 0) ? " " : "");
        //create spannables
        mention = new SpannableStringBuilder("@[[" + contact.getOwner() + "][" + contact.getFirstName() + " " + contact.getLastName() + "]]");

        //parse spannables
        MentionFormatter formatter = new MentionFormatter(this);
        mention = formatter.format(mention);

        end = new SpannableStringBuilder(" ");
        selection = new SpannableStringBuilder();
        selection.append(start);
        selection.append(mention);
        selection.append(end);


        //replace the text with the final spannable
        stringBuilder.replace(commentText.getSelectionStart(), commentText.getSelectionEnd(), selection);
        MentionFormatter textFormatter = new MentionFormatter(this);

        // Setting the text fires the text watcher, so spannedText follows the inserted mention.
        commentText.setText(textFormatter.format(stringBuilder));

        // The cursor moves to the very end of the text, not to just after the mention.
        commentText.setSelection(commentText.getText().length());
        commentText.setFocusableInTouchMode(true);

        //to enable the keyboard
        commentText.requestFocus();
        // Focus, the always-visible input mode and showSoftInput together bring up the keyboard
        // for further typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager lManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        lManager.showSoftInput(commentText, 0);

    }

    @Override
    public void onServiceEvent(ServiceEvent event) {
        super.onServiceEvent(event);
        // Unlike ChatActivity, every state other than AUTHENTICATED, including CONNECTED, clears
        // the flag.
        if (event.getPayload().getState() == AppService.ConnectionState.AUTHENTICATED) {
            authenticated = true;
        } else {
            authenticated = false;

        }
    }

    @Override
    public void onBackPressed() {
        // Result code 1888 is set before the superclass finishes the activity, so the caller
        // receives it on back.
        setResult(1888);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_popup);
        // Touching outside the popup window finishes it.
        setFinishOnTouchOutside(true);
        campaign = (ChatInfo) getIntent().getSerializableExtra("Campaign");
        commentText = (EditText) findViewById(R.id.etCommentText);
        submitButton = (FloatingActionButton) findViewById(R.id.fab);

        // The comment list fragment comes from the layout and is reloaded after each accepted
        // post.
        commentFragment = (CommentLinearFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);


        // A link movement method lets taps on clickable spans in the text work.
        commentText.setMovementMethod(LinkMovementMethod.getInstance());
        commentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Copies the whole text, spans included, on every change; buildCommentText reads
                // this copy.
                spannedText = new SpannableStringBuilder(commentText.getText());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes 80% of each screen dimension, truncated: 1080 by 1920 pixels gives 864
        // by 1536.
        getWindow().setLayout((int) (width * .8), (int) (height * .8));
        context = this;
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent while either connection flag is false.
                if (!authenticated || !connected) {
                    Snackbar.make(CommentPopupActivity.this.findViewById(android.R.id.content), "Please check your internet connection, and try again later.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                String comment = commentText.getText().toString().trim();
                String id = null;
                if (campaign != null)
                    id = campaign.getChatId();

                // Whitespace-only text or a missing chat id ends the click without a notice.
                if (comment.length() == 0 || id == null) return; //campaign and comment should be there

                buildCommentText();

                CommentApi api = new CommentApi(context);


                // The rewritten textBuffer is posted, not the raw text; a JSON object reply
                // reloads the comment list, any other reply changes nothing, and the text stays in
                // the box either way.
                api.addComment(id, textBuffer.toString(), new UserCallback() {
                    @Override
                    public void onResult(String key, Object response) {
                        if (response != null && response instanceof JSONObject) {
                            commentFragment.reload();
                        }
                    }
                });
            }
        });
    }

}
