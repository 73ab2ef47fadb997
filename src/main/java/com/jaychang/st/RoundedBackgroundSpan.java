/*
 * Renders a text range over a rounded rectangle in its own colours. getSize reserves the text
 * width plus one radius per side, and draw fills that width before painting the text. A colour of
 * 0 skips its layer, so the two-argument constructor gives a background only.
 */
package com.jaychang.st;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

class RoundedBackgroundSpan extends ReplacementSpan {

  private int backgroundColor;
  private int textColor;
  private int radius = 0;

  RoundedBackgroundSpan(@ColorInt int backgroundColor, int radius) {
    super();
    this.backgroundColor = backgroundColor;
    this.radius = radius;
  }

  RoundedBackgroundSpan(@ColorInt int textColor, @ColorInt int backgroundColor, int radius) {
    super();
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;
    this.radius = radius;
  }

  @Override
  public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    // Width reported to layout is the text width plus the radius on each side, as draw pads it.
    return (int) paint.measureText(text.subSequence(start, end).toString()) + radius * 2;
  }

  @Override
  public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
    // A span starting at x 0 gets all its padding to the right of x, so its text is shifted right
    // by the radius. Otherwise the box extends one radius to each side of the text.
    boolean isFirstLine = x==0;

    if (backgroundColor!=0) {
      int dpValue = 1; // padding
      TextPaint textPaint = (TextPaint) paint;
      float scaledPadding = textPaint.density * dpValue;
      // One density-independent pixel in device pixels, rounded to nearest: density 2.75 gives
      // 3.25, which is cast to 3.
      int padd = (int) (scaledPadding + 0.5f);


      float textWidth = paint.measureText(text.subSequence(start, end).toString());


      // The box spans one font line up from bottom, lowered by two pads at the top and raised by
      // one pad at the bottom.
      int calcTop = (int) (bottom - paint.getFontSpacing() - paint.descent()) + padd * 2;
      int calcBottom = bottom - padd;

      int calcLeft = isFirstLine ? (int) x : (int) (x - radius);
      int calcRight = isFirstLine ? (int) (textWidth + x + radius * 2) : (int) (textWidth + x + radius);

      RectF rect = new RectF(calcLeft, calcTop, calcRight, calcBottom);
      paint.setColor(backgroundColor);
      canvas.drawRoundRect(rect, radius, radius, paint);
    }

    if (textColor!=0) {
      float newStart = isFirstLine ? radius + x : x;
      paint.setColor(textColor);
      canvas.drawText(text, start, end, newStart, y, paint);
    }
  }

}
