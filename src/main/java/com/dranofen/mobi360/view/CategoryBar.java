package com.dranofen.mobi360.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar split into categories. Each category takes its share of the full value, left
 * to right in the order the categories were added, and is drawn with its own drawable.
 */
public class CategoryBar extends View {
    private long fullValue;
    private final List<Drawable> drawables = new ArrayList<>();
    private final List<Long> values = new ArrayList<>();

    public CategoryBar(Context context) {
        super(context);
    }

    public CategoryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFullValue(long value) {
        fullValue = value;
        invalidate();
    }

    /**
     * Adds a category drawn with the given drawable; its index is the number of categories added
     * before it. Its value starts at 0.
     */
    public void addCategory(int drawableId) {
        drawables.add(ContextCompat.getDrawable(getContext(), drawableId));
        values.add(0L);
        invalidate();
    }

    public void setCategoryValue(int index, long value) {
        values.set(index, value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fullValue <= 0) {
            return;
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int right = left + width;
        int x = left;
        for (int i = 0; i < drawables.size(); i++) {
            long value = values.get(i);
            if (value <= 0) {
                continue;
            }
            int segment = (int) (width * value / fullValue);
            int end = Math.min(x + segment, right);
            if (end > x) {
                Drawable drawable = drawables.get(i);
                drawable.setBounds(x, top, end, bottom);
                drawable.draw(canvas);
                x = end;
            }
        }
    }
}
