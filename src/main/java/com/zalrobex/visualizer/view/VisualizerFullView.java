/*
 * Keeps the last FFT array it was given and redraws with it. On each size change it passes the
 * view's size and screen density to the drawer, so a draw before the first layout paints nothing.
 */
package com.zalrobex.visualizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the playing audio's spectrum, drawn by its TypeGraphBar from the FFT bytes it is given.
 */
public class VisualizerFullView extends View {
    public TypeGraphBar mViewType = new TypeGraphBar();
    private byte[] mFft;

    public VisualizerFullView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateVisualizerFFT(byte[] fft) {
        // The array is kept, not copied, so later writes to it show on the next draw.
        mFft = fft;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewType.onSizeChanged(w, h, getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewType.draw(canvas, mFft);
    }
}
