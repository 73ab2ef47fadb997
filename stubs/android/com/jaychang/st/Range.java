// Stand-in for the SimpleText library (Range), written from the app's callers: the start
// (inclusive) and end (exclusive) of a piece of the text.
package com.jaychang.st;

public class Range {

    public final int from;
    public final int to;

    Range(int from, int to) {
        this.from = from;
        this.to = to;
    }
}
