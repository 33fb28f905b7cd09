/*
 * Draws a network-loaded image clipped to the largest circle centred in the view, and rebuilds
 * that clip from the current size on each draw.
 */
package com.talrivio.talrivio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView drawn as a circle.
 */
public class NetWorkImageCircleView extends NetworkImageView {

    private final Path mClip = new Path();

    public NetWorkImageCircleView(Context context) {
        super(context);
    }

    public NetWorkImageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The circle is centred in the view and its radius is half the shorter side, so a 200 by
        // 100 view is clipped to centre (100, 50) with radius 50.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
