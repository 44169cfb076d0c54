/*
 * Clips the canvas to the oval that fits the view's bounds before ImageView draws, so the image is
 * cut to that oval.
 */
package com.mitatec.sdk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 椭圆形图片: an ImageView whose image is drawn inside the oval of its bounds
 */
public class OvalImageView extends ImageView {
    private final Path path = new Path();

    public OvalImageView(Context context) {
        super(context);
    }

    public OvalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw from the current width and height, so a resize reshapes the oval;
        // the single Path is reset and reused.
        path.reset();
        path.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
