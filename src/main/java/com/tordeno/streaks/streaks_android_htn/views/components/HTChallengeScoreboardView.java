/*
 * Renders one participant's progress row. setChallengeUser stores the user, day count and maximum,
 * recolours the paints by whether the status is accepted or invited, and invalidates. onDraw then
 * scales days to pixels across the width less a text margin, draws vertical day markers and a
 * pill-shaped bar up to the current day, and writes the count to its right. Paints are built by
 * init in every constructor, so setChallengeUser can recolour them at any time after construction.
 */
package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.tordeno.streaks.streaks_android_htn.models.HTChallengeUser;

/**
 * Draws a challenge user's progress as a rounded bar over day lines, with the day count beside it.
 */
public class HTChallengeScoreboardView extends View {

    /**
     * Text size is 16 density-independent units converted to pixels, 32px at density 2; fillPaint
     * starts as translucent white until setChallengeUser replaces its colour.
     */
    protected void init() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        float textSizePx = 16 * density;

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSizePx);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);

        fillPaint = new Paint();
        fillPaint.setARGB(216,255,255,255);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * private variables
     */

    private Paint linePaint;
    private Paint textPaint;
    private Paint fillPaint;
    private HTChallengeUser user;
    private int maxDays;
    private int currentDays;

    /**
     * initializers
     */
    private Context mContext;

    public HTChallengeScoreboardView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public HTChallengeScoreboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public HTChallengeScoreboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * actions
     */

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setChallengeUser must run before the first draw, because user is dereferenced below.

        if (maxDays == 0) {
            // Guards the division below: a maximum of 0 is treated as one day spanning the
            // drawable width.
            maxDays = 1;
        }

        // Pixels reserved on the right of the bar for the day count text.
        int textBuffer = 70;

        // Example: view width 370 and maxDays 30 give (370 - 70) / 30 = 10px per day.
        double pxPerDay = (getWidth() - textBuffer) / maxDays;

        int ii;

        // If the max days is 10 or fewer, draw all the lines. Otherwise, every 7 days
        int interval = 1;
        // With 10 days or fewer every day gets a marker, for 8 days at 1 to 7. Above 10 only
        // weekly ones are drawn, for 30 days at 7, 14, 21 and 28.
        if (maxDays > 10) {
            interval = 7;
        }

        Path linePath = new Path();
        // Starts at interval and stops below maxDays, so no marker is drawn at the left edge or at
        // the final day.
        for (ii = interval; ii < maxDays; ii += interval) {
            linePath.moveTo((float)(ii * pxPerDay), 0);
            linePath.lineTo((float)(ii * pxPerDay), getHeight());
        }

        canvas.drawPath(linePath, linePaint);

        float rectHeight = 10;
        // The bar is 2 × rectHeight = 20px tall and centred vertically: a 60px view gives rectY
        // 20, spanning 20 to 40.
        float rectY = (getHeight() - (2 * rectHeight)) / 2;
        float textY = (getHeight() / 2) + 12;
        // Offset by rectHeight so the bar starts inside the view; 0 days gives endX 10 and a 20px
        // dot, 5 days at 10px per day gives endX 60.
        float endX = (float)(rectHeight + (currentDays * pxPerDay));

        // Circles of radius rectHeight at both ends of the rectangle round it into a pill.
        canvas.drawCircle(rectHeight, rectY + rectHeight, rectHeight, fillPaint);
        canvas.drawRect(rectHeight, rectY, endX, rectY + (2 * rectHeight), fillPaint);
        canvas.drawCircle(endX, rectY + rectHeight, rectHeight, fillPaint);

        // Users in any other status get "0" as text while the bar is still drawn to currentDays.
        boolean isInChallenge = user.getStatus().equalsIgnoreCase("accepted") || user.getStatus().equalsIgnoreCase("invited");

        if (isInChallenge) {
            // The count starts 20px right of the bar's end, with its baseline 12px below the
            // vertical centre.
            canvas.drawText(String.valueOf(currentDays), endX + 20, textY, textPaint);
        } else {
            canvas.drawText("0", endX + 20, textY, textPaint);
        }

    }

    /** 
     * Sets the current user to display on the view. 
     * @param user the HTChallengeUser to display.
     */
    public void setChallengeUser(HTChallengeUser user, int days, int maxDays) {
        this.user = user;
        this.maxDays = maxDays;
        this.currentDays = days;

        // Accepted or invited users get green bar and text, everyone else grey; the marker lines
        // are the same grey in both cases.
        boolean isInChallenge = user.getStatus().equalsIgnoreCase("accepted") || user.getStatus().equalsIgnoreCase("invited");

        if (isInChallenge) {
            fillPaint.setARGB(255, 162, 207, 44);
            textPaint.setARGB(255, 162, 207, 44);
            linePaint.setARGB(255, 180, 180, 180);
        } else {
            fillPaint.setARGB(255, 200, 200, 200);
            textPaint.setARGB(255, 200, 200, 200);
            linePaint.setARGB(255, 180, 180, 180);
        }

        // Schedules onDraw so the new values and colours appear.
        invalidate();
    }
}
