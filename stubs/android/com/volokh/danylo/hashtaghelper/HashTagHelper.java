// Stand-in for the HashTagHelper library, written from the app's callers. It colours every
// #tag of a TextView as its text changes and makes each tag clickable.
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class HashTagHelper {

    public interface OnHashTagClickListener {
        /**
         * Receives the tag without its '#', e.g. "cat" for "#cat".
         */
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {

        private Creator() {
        }

        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color, listener);
        }
    }

    private final int color;
    private final OnHashTagClickListener listener;

    private HashTagHelper(int color, OnHashTagClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    /**
     * A view without a movement method of its own gets the link one, so taps reach the tags. An
     * EditText keeps its own so that the cursor can still be placed, and its tags are only
     * coloured.
     */
    public void handle(TextView textView) {
        if (!(textView.getText() instanceof Spannable)) {
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        }
        if (textView.getMovementMethod() == null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                colourTags(s);
            }
        });
        colourTags((Spannable) textView.getText());
    }

    /**
     * A tag is a '#' followed by one or more letters or digits.
     */
    private void colourTags(Spannable text) {
        TagSpan[] old = text.getSpans(0, text.length(), TagSpan.class);
        for (int i = 0; i < old.length; i++) {
            text.removeSpan(old[i]);
        }
        int index = 0;
        while (index < text.length()) {
            if (text.charAt(index) != '#') {
                index++;
                continue;
            }
            int end = index + 1;
            while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }
            if (end > index + 1) {
                text.setSpan(new TagSpan(text.subSequence(index + 1, end).toString()),
                        index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index = end;
        }
    }

    private class TagSpan extends ClickableSpan {

        private final String tag;

        TagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            listener.onHashTagClicked(tag);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }
    }
}
