/*
 * Draws a ring of daily check-in segments. It paints a translucent white disc and a white wedge
 * marking the start at the bottom. A green sector sweeps clockwise for completed days up to
 * daysTotal, and a blue one over it for days beyond the total. Spokes then divide the ring into
 * daysTotal segments, the centre is punched out, and a faint inner disc with a white border is
 * drawn. The setters only store counts and don't redraw. The view is square by its width and draws
 * in software on a transparent surface above the window. onDraw runs only after surfaceCreated
 * clears the will-not-draw flag.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Circular days-completion view, 35 days by default.
 */
public class HTCommitmentDaysCircleSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public int getDaysCompleted() {
        return daysCompleted;
    }

    /**
     * Stores the count only; callers must invalidate for the ring to change.
     */
    public void setDaysCompleted(int daysCompleted) {
        this.daysCompleted = daysCompleted;
    }

    public int getDaysTotal() {
        return daysTotal;
    }

    /**
     * daysTotal divides the green and blue sweeps and the spoke spacing in onDraw, so it sets both
     * the segment count and the fill rate.
     */
    public void setDaysTotal(int daysTotal) {
        this.daysTotal = daysTotal;
    }
    
    /**
     * private variables
     */
  
  private final double mScale = 1.0;
    /**
     * May exceed daysTotal; the overage is shown as the blue sector.
     */
    private int daysCompleted;
    // Total number of days to be checked in
    private int daysTotal = 35;


    /**
     * initializers
     */

    public HTCommitmentDaysCircleSurfaceView(Context context) {
        super(context);
        init(null, 0);
    }

    public HTCommitmentDaysCircleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HTCommitmentDaysCircleSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
        
    private void init(AttributeSet attrs, int defStyle) {
        // Registers this view for its own surface callbacks, which is how surfaceCreated turns on
        // drawing.
        getHolder().addCallback(this);

        // Make sure background is transparent
        this.setBackgroundColor(Color.TRANSPARENT);

        // Allow transparency
        this.setZOrderOnTop(true);
        // A transparent surface format lets pixels left undrawn, including the punched-out centre,
        // show whatever lies beneath the view.
        this.getHolder().setFormat(PixelFormat.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Draws through an offscreen software layer, so the DST_OUT punch-out in onDraw clears
            // only this view's own pixels.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * actions
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The height spec is ignored and the width is used for both sides: a 300px width measures
        // as 300 × 300.
        int size = MeasureSpec.getSize(widthMeasureSpec);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onDraw(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Get measurements
        float height = canvas.getHeight();
        float width = canvas.getWidth();
        float centerX = width / 2;
        float centerY = height / 2;
        // Inset by one density unit so the outer border stroke isn't clipped: 300px wide at
        // density 2 gives radius 148.
        float radius = (float)((Math.min(width, height) / 2.0) - (1.0 * density));

        float midCircleHeight = 10.0f * density;
        // The coloured ring is 10 density units thick; everything inside midCircleRadius is later
        // cleared and refilled.
        float midCircleRadius = radius - midCircleHeight;
        float lineWidth = 1.67f * density;


        Paint defaultPaint = new Paint();
        defaultPaint.setARGB(216,255,255,255);
        defaultPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius, defaultPaint);

        // Half-width in degrees of the start wedge centred on the bottom, since drawing angles run
        // clockwise from the right with 90° at the bottom. At density 2 it is 13.34°, so the wedge
        // spans 26.68° and the days share the remaining 333.32°.
        double doffset = 6.67f * density;
        // Degrees per day: 333.32 / 35 ≈ 9.52 at density 2.
        double dstep = ((360.0 - (2.0 * doffset)) / daysTotal);

        // Float casts avoid integer division, and the ratio is capped at 1 so green never passes
        // the wedge: 20 of 35 days gives 0.571, a sweep of about 190.4 degrees.
        double greenPercentComplete = Math.min(1, ((float)daysCompleted / (float)daysTotal));
        double greenRadians = greenPercentComplete * (360.0 - (2.0 * doffset));

        RectF rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Paint tempPaint = new Paint();
        tempPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        tempPaint.setStyle(Paint.Style.FILL);
        // useCenter true draws a pie slice from the centre, so the wedge fills out to the centre
        // before the punch-out trims it to the ring.
        canvas.drawArc(rect, (float)(90 - doffset), (float)(2.0 * doffset), true, tempPaint);

        tempPaint = new Paint();
        tempPaint.setARGB(0xFF, 0x91, 0xC8, 0x22);
        tempPaint.setStyle(Paint.Style.FILL);
        // Green starts at the wedge's clockwise edge and sweeps clockwise from there.
        canvas.drawArc(rect, (float)(90 + doffset), (float)greenRadians, true, tempPaint);
        
        // Draw an additional blue segment if user goes above required days.
      if(daysCompleted > daysTotal) {
          // Measured from the same start and drawn over the green, capped at a full ring: 40 of 35
          // days gives 5 / 35 ≈ 0.143, about 47.6 degrees of blue.
          double bluePercentComplete = Math.min(1, ((float)(daysCompleted-daysTotal) / (float)daysTotal));
            double blueRadians = bluePercentComplete * (360.0 - (2.0 * doffset));

            tempPaint = new Paint();
            tempPaint.setARGB(0xFF, 0x31, 0x5F, 0xAC);
            tempPaint.setStyle(Paint.Style.FILL);
            canvas.drawArc(rect, (float)(90 + doffset), (float)blueRadians, true, tempPaint);
      }
        
        Paint separatorPaint = new Paint();
        separatorPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        separatorPaint.setAntiAlias(true);
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(lineWidth);

        // Outer border stroke, drawn after the sectors so it lies on top of them.
        canvas.drawCircle(centerX, centerY, radius, separatorPaint);

        // Draw separator lines
        for (double d = 90 + doffset; d <= 450; d += dstep) {
            // Each spoke runs from the centre to the rim at angle d; the part inside the ring is
            // removed by the punch-out below.
            float nx = (float)(centerX + (Math.cos(Math.toRadians(d)) * radius));
            float ny = (float)(centerY + (Math.sin(Math.toRadians(d)) * radius));

            canvas.drawLine(centerX, centerY, nx, ny, separatorPaint);
        }

        // Draw the inside transparent gap
        tempPaint = new Paint();
        tempPaint.setColor(Color.WHITE);
        tempPaint.setStyle(Paint.Style.FILL);
        // DST_OUT clears existing pixels under the shape whatever its colour, turning the disc
        // into a ring 10 units thick.
        tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        
        canvas.drawCircle(centerX, centerY, midCircleRadius, tempPaint);

        // Draw the inner circle
        tempPaint = new Paint();
        // Alpha 0x66, about 40% white, fills the cleared centre faintly.
        tempPaint.setARGB(0x66, 0xFF, 0xFF, 0xFF);
        tempPaint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(centerX, centerY, midCircleRadius, tempPaint);

        // Draw the inner circle border
        separatorPaint = new Paint();
        separatorPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        separatorPaint.setAntiAlias(true);
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(lineWidth);

        canvas.drawCircle(centerX, centerY, midCircleRadius, separatorPaint);
    }

    /**
     * events
     */

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A SurfaceView skips onDraw by default; clearing the flag once the surface exists lets
        // onDraw draw the ring.
        this.setWillNotDraw(false);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
