/*
 * Stand-in for com.edmodo.rangebar.RangeBar: the registry serves only com.edmodo:rangebar:1.0.0,
 * whose RangeBar has no getTickCount(), which VideoTrimDialog.checkRange calls, and throws on a
 * thumb index outside the ticks, which checkRange expects to snap back. A bar of ticks with a left
 * and a right thumb, with just the members that the app calls. Written for this project.
 */
package com.edmodo.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }

    private static final float THUMB_RADIUS = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeBarChangeListener listener;
    private int tickCount = 2;
    private int leftIndex = 0;
    private int rightIndex = 1;
    private boolean draggingLeft;

    public RangeBar(Context context, AttributeSet attrs) {
        // Custom XML attributes such as tick count are never read here, unlike the library, which
        // takes them from the layout.
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
        invalidate();
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /**
     * Moves both thumbs and tells the listener.
     */
    public void setThumbIndices(int leftThumbIndex, int rightThumbIndex) {
        // Indices are stored without the range check the library makes, so out-of-range values are
        // kept and drawn.
        leftIndex = leftThumbIndex;
        rightIndex = rightThumbIndex;
        invalidate();
        if (listener != null) {
            listener.onIndexChangeListener(this, leftIndex, rightIndex);
        }
    }

    /**
     * The thumb nearer the touch follows it from tick to tick, never past the other thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = Math.round((event.getX() - THUMB_RADIUS) * (tickCount - 1) / barWidth());
        index = Math.max(0, Math.min(tickCount - 1, index));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(index - leftIndex) <= Math.abs(index - rightIndex);
        } else if (draggingLeft && index != leftIndex && index <= rightIndex) {
            setThumbIndices(index, rightIndex);
        } else if (!draggingLeft && index != rightIndex && index >= leftIndex) {
            setThumbIndices(leftIndex, index);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float left = thumbX(leftIndex);
        float right = thumbX(rightIndex);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(THUMB_RADIUS, y, THUMB_RADIUS + barWidth(), y, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawLine(left, y, right, y, paint);
        canvas.drawCircle(left, y, THUMB_RADIUS, paint);
        canvas.drawCircle(right, y, THUMB_RADIUS, paint);
    }

    private float barWidth() {
        return Math.max(1, getWidth() - 2 * THUMB_RADIUS);
    }

    private float thumbX(int index) {
        return THUMB_RADIUS + barWidth() * index / Math.max(1, tickCount - 1);
    }
}
