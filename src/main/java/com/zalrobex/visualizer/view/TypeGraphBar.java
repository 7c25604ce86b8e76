package com.zalrobex.visualizer.view;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws an FFT as vertical bars across the size it was last given.
 */
public class TypeGraphBar {
    private static final int BARS = 32;

    public int mSCREEN_WIDTH;
    public int mSCREEN_HEIGHT;
    public float mSCREEN_DENSITY;
    private final Paint mPaint = new Paint();

    public TypeGraphBar() {
        mPaint.setColor(0xFFFF8C00);
    }

    public void onSizeChanged(int width, int height, float density) {
        mSCREEN_WIDTH = width;
        mSCREEN_HEIGHT = height;
        mSCREEN_DENSITY = density;
    }

    /**
     * fft holds the real and imaginary parts of each frequency band in turn, after the DC and
     * Nyquist values of bytes 0 and 1.
     */
    public void draw(Canvas canvas, byte[] fft) {
        if (fft == null || mSCREEN_WIDTH <= 0 || mSCREEN_HEIGHT <= 0) return;
        int bands = Math.min(BARS, fft.length / 2 - 1);
        if (bands <= 0) return;
        float barWidth = (float) mSCREEN_WIDTH / bands;
        for (int i = 0; i < bands; i++) {
            float re = fft[2 * i + 2];
            float im = fft[2 * i + 3];
            float magnitude = (float) Math.hypot(re, im) / 128f;
            float top = mSCREEN_HEIGHT * (1f - Math.min(1f, magnitude));
            canvas.drawRect(i * barWidth + mSCREEN_DENSITY, top, (i + 1) * barWidth - mSCREEN_DENSITY, mSCREEN_HEIGHT, mPaint);
        }
    }
}
