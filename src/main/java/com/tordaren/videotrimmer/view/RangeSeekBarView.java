/*
 * Draws a horizontal track with two rectangular thumbs and lets the user drag them to pick a
 * sub-range, held as fractions from 0 to 1. On ACTION_DOWN the touch code picks the nearer thumb.
 * On each ACTION_MOVE it turns the finger position into a fraction with the inverse of xOf, and
 * moveThumb then applies minRange and maxRange by shifting the other thumb. Drawing and touch math
 * share barLeft and barRight, so the track is inset by one thumb width on each side. The listener
 * hears the new start and end after every move.
 */
package com.tordaren.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that choose a range. Values are fractions of the bar, 0 to 1; the range
 * is kept between a minimum and a maximum length by pushing the other thumb.
 */
public class RangeSeekBarView extends View {

    /**
     * Called on every ACTION_MOVE of a grabbed thumb, even when the values did not change.
     */
    public interface OnRangeSeekBarListener {
        void onRangeChanged(RangeSeekBarView view, float start, float end);
    }

    /**
     * Which thumb the current gesture holds; it is set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_START = 1;
    private static final int THUMB_END = 2;

    private float start = 0f;
    private float end = 1f;
    /**
     * The range limits are fractions of the bar, like start and end; minRange and maxRange are
     * only applied by moveThumb, except that setMaxRange also trims end at once.
     */
    private float minRange = 0f;
    private float maxRange = 1f;
    private int draggedThumb = THUMB_NONE;
    private OnRangeSeekBarListener onRangeSeekBarListener;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private final float barHeight;
    private final int defaultHeight;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density, so at density 2 a thumb is 32 px wide and the default
        // height is 96 px.
        thumbWidth = 16 * density;
        barHeight = 6 * density;
        defaultHeight = (int) (48 * density);
        barPaint.setColor(Color.GRAY);
        rangePaint.setColor(Color.WHITE);
        thumbPaint.setColor(0xFF2196F3);
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        onRangeSeekBarListener = listener;
    }

    public void setRange(float start, float end) {
        // Stored as given, with no clamping to 0..1 or to the range limits.
        this.start = start;
        this.end = end;
        invalidate();
    }

    public void setMinRange(float minRange) {
        this.minRange = minRange;
    }

    public void setMaxRange(float maxRange) {
        this.maxRange = maxRange;
        // Shortens the range from the end side, so with start 0.2, end 0.9 and maxRange 0.5, end
        // becomes 0.7.
        if (end - start > maxRange) {
            end = start + maxRange;
        }
        invalidate();
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent's spec, while height falls back to 48 dp unless the spec is
        // EXACTLY or a smaller AT_MOST.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    // The thumbs sit outside the range: the start thumb left of its value, the end thumb right.
    private float barLeft() {
        return thumbWidth;
    }

    private float barRight() {
        return getWidth() - thumbWidth;
    }

    private float xOf(float value) {
        // Maps a fraction onto the inset track, so with width 400 and thumbWidth 16 the track runs
        // from 16 to 384 and xOf(0.5) = 16 + 0.5 * 368 = 200.
        return barLeft() + value * (barRight() - barLeft());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        canvas.drawRect(barLeft(), centerY - barHeight / 2, barRight(), centerY + barHeight / 2, barPaint);
        float startX = xOf(start);
        float endX = xOf(end);
        canvas.drawRect(startX, centerY - barHeight / 2, endX, centerY + barHeight / 2, rangePaint);
        // The thumbs span the full view height and sit just outside the selected segment, which
        // keeps the segment itself visible even when it is narrow.
        canvas.drawRect(startX - thumbWidth, 0, startX, getHeight(), thumbPaint);
        canvas.drawRect(endX, 0, endX + thumbWidth, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no track width left, the division by (barRight - barLeft) in ACTION_MOVE would be
        // zero or negative, so touches are refused.
        if (getWidth() <= 2 * thumbWidth) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distances are measured to each thumb's centre, half a thumb width outside its
                // value's x.
                float toStart = Math.abs(x - (xOf(start) - thumbWidth / 2));
                float toEnd = Math.abs(x - (xOf(end) + thumbWidth / 2));
                // A touch more than two thumb widths from both centres is not consumed, so the
                // parent can handle it.
                if (Math.min(toStart, toEnd) > 2 * thumbWidth) {
                    draggedThumb = THUMB_NONE;
                    return false;
                }
                // On a tie the start thumb wins.
                draggedThumb = toStart <= toEnd ? THUMB_START : THUMB_END;
                // Stops a scrolling parent from stealing the drag once a thumb is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == THUMB_NONE) {
                    return false;
                }
                // The half-thumb offset makes the thumb's centre, not its inner edge, follow the
                // finger; the result is clamped to 0..1 before moveThumb.
                float value = draggedThumb == THUMB_START
                        ? (x + thumbWidth / 2 - barLeft()) / (barRight() - barLeft())
                        : (x - thumbWidth / 2 - barLeft()) / (barRight() - barLeft());
                moveThumb(Math.max(0f, Math.min(1f, value)));
                invalidate();
                if (onRangeSeekBarListener != null) {
                    onRangeSeekBarListener.onRangeChanged(this, start, end);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = THUMB_NONE;
                return true;
        }
        return false;
    }

    private void moveThumb(float value) {
        if (draggedThumb == THUMB_START) {
            // The start is capped at 1 - minRange so the pushed end never passes 1, and the end
            // thumb is floored at minRange for the same reason. For example, with minRange 0.1 and
            // end 0.95, dragging start to 0.97 gives start 0.9 and end 1.0.
            start = Math.min(value, 1f - minRange);
            if (end - start < minRange) {
                end = start + minRange;
            }
            if (end - start > maxRange) {
                end = start + maxRange;
            }
        } else {
            end = Math.max(value, minRange);
            if (end - start < minRange) {
                start = end - minRange;
            }
            if (end - start > maxRange) {
                start = end - maxRange;
            }
        }
    }
}
