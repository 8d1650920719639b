/*
 * Draws three five-pointed stars in a row, orange up to the current mark and gray after it, and
 * turns touches into a whole mark from 1 to 3. The mark starts at 3. setStarMark clamps and
 * redraws without calling the listener, while touches call the listener only when the mark
 * changes.
 */
package com.dalnovo.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three stars; a tap or drag sets the mark (1-3) from the x position.
 */
public class StarBar extends View {
    /**
     * Number of stars, and also the highest mark.
     */
    private static final int COUNT = 3;
    private static final int COLOR_ON = 0xFFFF8A00;
    private static final int COLOR_OFF = 0xFFD0D0D0;
    private float starMark = COUNT;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float starSize;
    private final float gap;
    private OnStarChangeListener onStarChangeListener;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 30dp star and 12dp gap in pixels; at density 2 that is 60px and 24px.
        starSize = 30 * density;
        gap = 12 * density;
    }

    public interface OnStarChangeListener {
        void onStarChange(float mark);
    }

    public void setOnStarChangeListener(OnStarChangeListener onStarChangeListener) {
        this.onStarChangeListener = onStarChangeListener;
    }

    public void setStarMark(float mark) {
        starMark = Math.max(1, Math.min(COUNT, mark));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three stars and two gaps plus padding, e.g. 3*60 + 2*24 = 228px wide at density
        // 2; resolveSize yields to an exact or smaller parent limit.
        int w = (int) (COUNT * starSize + (COUNT - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = starSize / 2;
        float cy = getPaddingTop() + r;
        for (int i = 0; i < COUNT; i++) {
            // Each star is centered one star width plus one gap to the right of the previous one.
            float cx = getPaddingLeft() + r + i * (starSize + gap);
            path.reset();
            for (int k = 0; k < 10; k++) {
                // Alternating outer and inner points of a five-pointed star.
                double a = Math.PI / 5 * k - Math.PI / 2;
                // Inner points lie at 45% of the outer radius; point 0, at -90 degrees, is the top
                // tip.
                float rad = k % 2 == 0 ? r : r * 0.45f;
                float x = (float) (cx + rad * Math.cos(a));
                float y = (float) (cy + rad * Math.sin(a));
                if (k == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            // Star i is filled when i is below the mark, so a mark of 2 fills stars 0 and 1.
            paint.setColor(i < starMark ? COLOR_ON : COLOR_OFF);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float x = event.getX() - getPaddingLeft();
            // Each star plus its gap is one slot: at density 2 a slot is 84px, so x=100 gives
            // 100/84 = 1, mark 2; x left of the padding gives 1 and x past the last star clamps to
            // 3.
            int mark = Math.max(1, Math.min(COUNT, (int) (x / (starSize + gap)) + 1));
            // Only a change is reported, so dragging within one star sends nothing.
            if (mark != starMark) {
                setStarMark(mark);
                if (onStarChangeListener != null) {
                    onStarChangeListener.onStarChange(mark);
                }
            }
            if (action == MotionEvent.ACTION_UP) {
                // Running performClick on release lets click listeners see the tap.
                performClick();
            }
        }
        // Returning true while enabled keeps the rest of the gesture coming to this view.
        return true;
    }
}
