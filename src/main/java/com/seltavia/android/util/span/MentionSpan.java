package com.seltavia.android.util.span;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.seltavia.android.view.activity.UserProfileActivity;

/**
 * Marks a mentioned user's display name in a text; a click opens the user's profile
 */
public class MentionSpan extends ClickableSpan {

    /**
     * A user mentioned as @[[id][Display Name]]
     */
    public static class Mention {
        private String id;
        private String displayName;

        public Mention(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private Context context;
    private Mention mention;

    public MentionSpan(Context context, Mention mention) {
        this.context = context;
        this.mention = mention;
    }

    public Mention getMention() {
        return mention;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("username", mention.getId());
        context.startActivity(intent);
    }
}
