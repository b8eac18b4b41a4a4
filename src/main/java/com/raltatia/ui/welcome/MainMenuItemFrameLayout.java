/*
 * A FrameLayout that replaces its parent's width spec with an exact width. That width is a share
 * of the offered width, reduced by padding between items, and it grows by a factor of 1.516393443
 * while the view is selected. init reads the share count and padding once from styled attributes.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltatia.ui.R;

public class MainMenuItemFrameLayout extends FrameLayout {

    private static final int DEFAULT_WIDTH_RATIO = 3;

    private int widthRatio = DEFAULT_WIDTH_RATIO;

    private float padding = 0;

    public MainMenuItemFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MainMenuItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MainMenuItemFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }

    /**
     * Reads index 0 as the share count (default 3) and index 1 as the padding (default 0); the
     * TypedArray is recycled even if a read throws.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MainMenuItemFrameLayout,
                0, 0);

        try {
            widthRatio = typedArray.getInt(0, DEFAULT_WIDTH_RATIO);
            padding = typedArray.getDimension(1, 0.0f);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shrink each item so that the enlarged selected item still fits in the row
        int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width = fullWidth - (widthRatio - 2) * 2 * (int) padding - (int) padding;

        // Example: 1000 px offered, ratio 3, padding 10. Width is 970 and allocatedWidth 323.
        // maxWidthAllowed is 490, and diff is 55, from integer division of 167 by 3. newWidth is
        // 268, so an item is 268 px wide, or 407 when selected. A ratio of 0 makes the divisions
        // throw.
        int allocatedWidth = (int) Math.floor(width / widthRatio);

        int maxWidthAllowed = (int) Math.ceil(allocatedWidth * 1.516393443f);

        int diff = (int) Math.ceil((maxWidthAllowed - allocatedWidth) / widthRatio);

        int newWidth = allocatedWidth - diff;

        maxWidthAllowed = (int) Math.ceil(newWidth * 1.516393443f);

        int targetWidth;
        if (isSelected()) {
            targetWidth = maxWidthAllowed;
        } else {
            targetWidth = newWidth;
        }

        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);

        // Only the width is forced; the parent's height spec passes through unchanged.
        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
    }

}
