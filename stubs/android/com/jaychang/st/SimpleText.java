// Stand-in for the SimpleText library (SimpleText), written from the app's callers. A piece of
// the text is picked with first(), then coloured with textColor() and made clickable with
// onClick(); linkify() makes web addresses in the text clickable as well.
package com.jaychang.st;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

public class SimpleText extends SpannableStringBuilder {

    private final Context context;
    private Range selected;

    private SimpleText(Context context, CharSequence text) {
        super(text);
        this.context = context;
    }

    public static SimpleText create(Context context, CharSequence text) {
        return new SimpleText(context, text);
    }

    /**
     * Picks the earliest occurrence of target; when there is none, nothing is picked and the
     * following calls change nothing.
     */
    public SimpleText first(String target) {
        int start = toString().indexOf(target);
        if (start == -1) {
            selected = null;
        } else {
            selected = new Range(start, start + target.length());
        }
        return this;
    }

    /**
     * colorRes is a colour resource id, e.g. R.color.blue.
     */
    public SimpleText textColor(int colorRes) {
        if (selected != null) {
            setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)),
                    selected.from, selected.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * The picked text keeps the colour given by textColor(); it is not drawn as a link.
     */
    public SimpleText onClick(TextView textView, final OnTextClickListener listener) {
        if (selected != null) {
            final Range range = selected;
            setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClicked(subSequence(range.from, range.to), range, null);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, range.from, range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }

    public SimpleText linkify(TextView textView) {
        Linkify.addLinks(this, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }
}
