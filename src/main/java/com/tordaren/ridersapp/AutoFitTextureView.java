package com.tordaren.ridersapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that can be held to a fixed aspect ratio during measurement.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Creates a new {@link AutoFitTextureView}.
     */
    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(final int width, final int height)
    {
        // Zero is allowed and turns the ratio off. See onMeasure.
        if(width < 0 || height < 0)
        {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio set, the view takes the full size offered, and the divisions below never
        // see a zero.
        if(ratioWidth == 0 || ratioHeight == 0)
        {
            setMeasuredDimension(width, height);
        }
        else
        {
            // Fits the largest box of the ratio inside the offered size. For example, with
            // 1080x1920 offered and a 3:4 ratio, 1920*3/4 = 1440 > 1080, so the result is
            // 1080x1440. Integer division rounds down.
            if(width < height * ratioWidth / ratioHeight)
            {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            }
            else
            {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
