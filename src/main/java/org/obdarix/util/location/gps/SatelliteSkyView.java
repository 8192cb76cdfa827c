/*
 * Draws a sky plot: a shaded disc with range rings and spokes, plus one icon per satellite, placed
 * by azimuth and elevation and coloured by fix use and SNR. Each onDraw pulls identifiers, SNRs,
 * elevations, azimuths and the used-in-fix bitmask from the provider set by setDataProvider.
 * convertToPolar then rewrites them into a radius and a direction before the icons are placed. The
 * cos and sin caches are filled only by convertToPolar, so it must run after each fetch and before
 * the drawing loop.
 */
package org.obdarix.util.location.gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import com.zaldaro.R;

import unnamed.GpsSatelliteListener;

/**
 * SatelliteSkyView graphically displays the elevations and azimuths for the
 * satellites in view
 */
public class SatelliteSkyView extends View {

    private GpsSatelliteListener dataProvider = null;
    private int satelliteCount;
    private int[] prns = new int[15];
    private float[] elevations = new float[15];
    private float[] azimuths = new float[15];
    private float[] snrs = new float[15];
    private float[] cosAzimuths = new float[15];
    private float[] sinAzimuths = new float[15];
    private int[] usedFlags = new int[1];
    private Paint linePaint = new Paint();
    private Paint backgroundPaint;
    private Paint textPaint;
    private Bitmap greenBitmap;
    private Bitmap yellowBitmap;
    private Bitmap redBitmap;
    private ShapeDrawable skyDrawable;
    private float iconRadius;

    public SatelliteSkyView(Context context) {
        this(context, null);
    }

    public SatelliteSkyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatelliteSkyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setColor(0xffcccccc);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff42507c);
        backgroundPaint.setDither(true);

        textPaint = new Paint();
        textPaint.setColor(0xff777777);
        textPaint.setTextSize(15);
        textPaint.setTextAlign(Paint.Align.CENTER);

        greenBitmap = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.satgreen)).getBitmap();
        yellowBitmap = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.satyellow)).getBitmap();
        redBitmap = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.satred)).getBitmap();
        skyDrawable = new ShapeDrawable(new OvalShape());
        // Half the green icon's height, subtracted from both coordinates so that the icon's centre
        // lands on the computed point.
        iconRadius = greenBitmap.getHeight() / 2;
    }

    void setDataProvider(GpsSatelliteListener provider) {
        dataProvider = provider;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerY = getHeight() / 2;
        float centerX = getWidth() / 2;
        // Radius of the outer spokes; the rings sit at three quarters, half and a quarter of it,
        // and a satellite on the horizon lands at this radius.
        int vieww = getHeight() / 2 - 8;

        Paint line = linePaint;
        Paint text = textPaint;

        final int skywidth = getHeight() / 2 - 4;
        skyDrawable.getPaint().setShader(
                new RadialGradient(skywidth / 2, skywidth / 2, skywidth * 2 - skywidth / 2, 0xffffffff, 0xff86a2fb,
                        Shader.TileMode.CLAMP));

        canvas.drawPaint(backgroundPaint);
        skyDrawable.setBounds((int) centerX - skywidth, (int) centerY - skywidth, (int) centerX + skywidth, (int) centerY + skywidth);
        skyDrawable.draw(canvas);
        canvas.drawCircle(centerX, centerY, vieww * 3 / 4, line);
        canvas.drawCircle(centerX, centerY, vieww >> 1, line);
        canvas.drawCircle(centerX, centerY, vieww >> 2, line);
        canvas.drawLine(centerX, centerY - (vieww >> 2), centerX, centerY - vieww, line);
        canvas.drawLine(centerX, centerY + (vieww >> 2), centerX, centerY + vieww, line);
        canvas.drawLine(centerX - (vieww >> 2), centerY, centerX - vieww, centerY, line);
        canvas.drawLine(centerX + (vieww >> 2), centerY, centerX + vieww, centerY, line);

        // Pixels per degree of zenith angle, so 90 degrees reaches vieww.
        double pd = vieww / 90.0;

        if (dataProvider != null) {
            satelliteCount = dataProvider.getSatelliteData(prns, snrs, elevations, azimuths, 0, 0, usedFlags);
            convertToPolar();
        }

        for (int prn = 0; prn < satelliteCount; prn++) {
            // After convertToPolar, a value of 90 or more means the original elevation was zero or
            // below; satellites on or under the horizon, with a negative azimuth, or with a
            // non-positive identifier are not drawn.
            if (elevations[prn] >= 90f || azimuths[prn] < 0f || prns[prn] <= 0) {
                continue;
            }
            

            double r = elevations[prn] * pd;
            int px = (int) Math.round(centerX + cosAzimuths[prn] * r - iconRadius);
            int py = (int) Math.round(centerY + sinAzimuths[prn] * r - iconRadius);

            // Draw the icon color based on whether the SNR is valid and
            // on the fix status.
            if (usedFlags[0] == 0  ||  snrs[prn] <= 0.0f) {
                canvas.drawBitmap(redBitmap, px, py, line);
            } else if ((usedFlags[0] & (1 << prn)) != 0) {
                canvas.drawBitmap(greenBitmap, px, py, line);
            } else {
                canvas.drawBitmap(yellowBitmap, px, py, line);
            }
            
            // The label is anchored at the icon's top-left corner and centred horizontally there
            // by textPaint's alignment.
            canvas.drawText(new Integer(prns[prn]).toString(), px, py, text);
        }
    }

    /**
     * Converts the azimuth to the angle value required for cos/sin, as well as 
     * flipping the elevation value into a radius.
     */
    private void convertToPolar() {
        for (int prn = 0; prn < satelliteCount; prn++) {
            // Subtracting from 90 and negating turns a compass bearing into a math angle, so
            // cos(a) equals sin(azimuth) and the stored -sin(a) equals -cos(azimuth): azimuth 0
            // points up the screen and 90 points right, e.g. azimuth 90 gives a = 0, cos 1, sin 0.
            double a = -(azimuths[prn] - 90.0f) * Math.PI / 180.0;
            cosAzimuths[prn] = (float) Math.cos(a);
            sinAzimuths[prn] = -(float) Math.sin(a);
            // Flipping puts the zenith, elevation 90, at the centre with radius 0 and the horizon
            // at the outer edge; an elevation of 30 becomes 60, so r is 60 * pd.
            elevations[prn] = 90.0f - elevations[prn];
        }
    }
}
