// Stand-in for the SimpleText library (OnTextClickListener), written from the app's callers.
package com.jaychang.st;

public interface OnTextClickListener {
    /**
     * Receives the clicked piece of text, where it lies, and a tag, which is always null here.
     */
    void onClicked(CharSequence text, Range range, Object tag);
}
