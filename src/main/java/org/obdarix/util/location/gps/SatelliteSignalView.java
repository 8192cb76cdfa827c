/*
 * Draws a bar chart of signal strength for up to 15 satellites, one column each, with each bar
 * filled or outlined according to whether it is used in the fix. Each onDraw copies the
 * identifiers, SNRs and used-in-fix bitmask from the provider set through setDataProvider into
 * this view's own arrays, then paints the bars from those arrays. Until a provider is set,
 * satelliteCount keeps its initial zero, so only the background and baseline appear.
 */
package org.obdarix.util.location.gps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.GpsSatelliteListener;

/**
 * SatelliteSignalView graphically displays the SNRs for the satellites in
 * view for which we have locks.
 *
 */
public class SatelliteSignalView extends View 
{
    private GpsSatelliteListener dataProvider = null;
    private int satelliteCount = 0;
    private int[] prns = new int[15];
    private float[] snrs = new float[15];
    /**
     * One-element out parameter: the provider writes its bitmask into slot 0, and bit i marks
     * array entry i as used in the fix.
     */
    private int[] usedFlags = new int[1];
    private Paint linePaint = new Paint();
    private Paint usedPaint;
    private Paint unusedPaint;
    private Paint strokePaint;
    private Paint outlinePaint;
    private Paint textPaint;
    private Paint backgroundPaint;

    public SatelliteSignalView(Context context) {
        this(context, null);
    }

    public SatelliteSignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatelliteSignalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        linePaint.setColor(0xffdddddd);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);

        usedPaint = new Paint();
        usedPaint.setColor(0xff00bb00);
        usedPaint.setAntiAlias(true);
        usedPaint.setStyle(Paint.Style.FILL);
        usedPaint.setStrokeWidth(1);

        unusedPaint = new Paint(usedPaint);
        unusedPaint.setColor(0xffffcc33);

        strokePaint = new Paint(usedPaint);
        strokePaint.setStyle(Paint.Style.STROKE);

        outlinePaint = new Paint();
        outlinePaint.setColor(0xffffffff);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(15);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff222222);
    }
    
    void setDataProvider(GpsSatelliteListener provider) {
        dataProvider = provider;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int c = 15;                 // number of bar columns, all in one row
        int padding = 40;
        int bottom = getHeight() - 30;
        // Pixels per SNR unit, so a value of 100 fills the height less the padding; with a height
        // of 240, h is 2, bottom is 210, and an SNR of 40 gives a bar from y 130 to 210.
        float h = (getHeight() - padding) / 100.0f;
        // getWidth() / c is already integer division, so w is a whole pixel count; a 500-pixel
        // width gives w 33 and xstart (500 - 495) / 2 = 2.5, centring the 15 columns.
        float w = (float) Math.floor(getWidth() / c);

        float barwidth = w - 6f;
        float xstart = (getWidth() - c * w) / 2f;

        canvas.drawPaint(backgroundPaint);

        if (dataProvider != null) {
            satelliteCount = dataProvider.getSatelliteData(prns, snrs, null, null, 0, 0, usedFlags);
            // Without clamping, a negative value would put the bar's top below the baseline.
            for (int i = 0; i < satelliteCount; i++) {
                // Clamp negative SNR values to zero.
                if (snrs[i] < 0.0f) {
                    snrs[i] = 0.0f;
                }
            }
        }

        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);

        // j counts drawn bars apart from the array index, so entries with a non-positive
        // identifier are skipped without leaving an empty column.
        for (int prn = 0, j = 0; prn < satelliteCount; prn++) {
            if (prns[prn] > 0) {
                float x = j * w + xstart + 3f;
                // A zero mask means no satellite is in the fix, so every bar is outline-only;
                // otherwise the bit at the array index picks a green or a yellow fill.
                if (usedFlags[0] == 0) {
                    canvas.drawRect(x, bottom - snrs[prn] * h, x + barwidth, bottom, strokePaint);
                } else if ((usedFlags[0] & (1 << prn)) != 0) {
                    canvas.drawRect(x, bottom - snrs[prn] * h, x + barwidth, bottom, usedPaint);
                } else {
                    canvas.drawRect(x, bottom - snrs[prn] * h, x + barwidth, bottom, unusedPaint);
                }
                canvas.drawRect(x, bottom - snrs[prn] * h, x + barwidth, bottom, outlinePaint);
                canvas.drawText(new Integer(prns[prn]).toString(), x + barwidth / 2f, bottom + 15, textPaint);
                j++;
            }
        }
    }
}
