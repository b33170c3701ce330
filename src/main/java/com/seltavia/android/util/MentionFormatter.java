package com.seltavia.android.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.seltavia.android.util.span.MentionSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each @[[id][Display Name]] in a text into the display name, marked with a MentionSpan
 */
public class MentionFormatter {

    private static final Pattern MENTION_PATTERN = Pattern.compile("@\\[\\[([^\\]]+)\\]\\[([^\\]]+)\\]\\]");

    private Context context;

    public MentionFormatter(Context context) {
        this.context = context;
    }

    public SpannableStringBuilder format(SpannableStringBuilder text) {
        Matcher matcher = MENTION_PATTERN.matcher(text);
        int position = 0;
        while (matcher.find(position)) {
            String id = matcher.group(1);
            String displayName = matcher.group(2);
            int start = matcher.start();
            text.replace(start, matcher.end(), displayName);
            position = start + displayName.length();
            text.setSpan(new MentionSpan(context, new MentionSpan.Mention(id, displayName)),
                    start, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
