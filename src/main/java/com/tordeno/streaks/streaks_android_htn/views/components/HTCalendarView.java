package com.tordeno.streaks.streaks_android_htn.views.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTCalendarMonth;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Calendar View for drawing dates
 */
public class HTCalendarView extends View {

    private ArrayList<HTCalendarViewDay> list;
    private Context mContext = null;
    Bitmap goalBitmap = null;
    Bitmap weekBitmap = null;

    // month/day  info
    private final String[] months = {"January", "February", "March", "April",
            "May", "June", "July", "August", "September",
            "October", "November", "December"
    };
    /**
     * Index 0 is January, matching GregorianCalendar month numbers. February holds 28; prepareList
     * adds one in leap years.
     */
    private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31};


    /**
     * Basic constructor
     * @param context
     *          Application context
     * @param attrs
     *          Parameter collection
     */
    public HTCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        Resources res = getResources();
        // Marker bitmaps are decoded once here and reused by every onDraw.
        goalBitmap = BitmapFactory.decodeResource(res, R.drawable.calendar_marker_goal);
        weekBitmap = BitmapFactory.decodeResource(res, R.drawable.calendar_marker_week);
    }

    /**
     * Basic constructor
     *
     * @param context
     *          Application context
     * @param attrs
     *          Parameter collection
     * @param defStyle
     *          Default style
     */
    public HTCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        Resources res = getResources();
        goalBitmap = BitmapFactory.decodeResource(res, R.drawable.calendar_marker_goal);
        weekBitmap = BitmapFactory.decodeResource(res, R.drawable.calendar_marker_week);
    }

    /**
     * Sets the gridCellAdapter to the calendar
     * @param calendarMonth
     *              Calendar Month Object containing the data necessary for the calendar
     * @param checkInDates
     *              ArrayList of Dates that the user has logged a check-in.
     * @param extrasDates
     *              Dates for extras that are posted for this client
     */
    public void setGridCellAdapterToCalendar(HTCalendarMonth calendarMonth, ArrayList<LocalDate> checkInDates, HashMap<String,LocalDate> extrasDates) {
        // onDraw reads list, which only prepareList assigns, so this must run before the view is
        // first drawn. invalidate schedules a redraw with the new data.
        prepareList(calendarMonth, checkInDates, extrasDates);
        invalidate();
    }

    /**
     * Lays cells out seven per row, left to right from the top-left; the row count follows the
     * list size.
     */
    @Override
    public void onDraw(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = metrics.density;

        float x = 0;
        float y = 0;
        float xD = ((float) getWidth() / 7);
        // Rows = ceil(cells / 7). Example: 3 leading blanks + 31 days = 34 cells, ceil(34/7) = 5
        // rows, so yD is a fifth of the height.
        float yD = ((float) getHeight() / (float) Math.ceil(((float) list.size() / 7)));
        // The tiny padding makes seven additions of xD reach at least the view's width despite
        // float rounding, so the row wrap below fires after the seventh cell.
        final float padding = 0.00001f;
        xD += padding;
        yD += padding;

        super.onDraw(canvas);

        // text defaults
        final float textSize = 16 * px;
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 0, 0);

        // fill objects
        Paint fillPaint = new Paint();
        fillPaint.setARGB(255, 162, 207, 44);
        fillPaint.setStyle(Paint.Style.FILL);

        // image paint
        Paint bitmapPaint = new Paint();

        HTCalendarViewDay prevDay = null;
        for(int i = 0; i < list.size(); i++) {
            HTCalendarViewDay day = list.get(i);

            // lookahead to next day
            HTCalendarViewDay nextDay = null;
            if(i+1 < list.size() ) {
                nextDay = list.get(i+1);
            }

            // if day is marked "empty", just increment the x/y coords
            if(day.empty) {
            } else {
                // Checked-in days draw a green bar through the cell centre. Neighbours are taken
                // by list position, so a run carries across a row break, and blank cells, never
                // checked in, end a run.
                if(day.checkedIn) {

                    // radius of the rounded end objects
                    final float diam = 14 * px;

                    // we need this shared between several objects
                    final float centerY = y + (yD/2);

                    // previous day also has a check-in
                    if(prevDay != null && prevDay.checkedIn) {
                        // The previous day continues the run, so the bar starts flush at the
                        // cell's left edge.
                        canvas.drawRect(x, centerY - diam, x+xD-diam, centerY + diam, fillPaint);

                    // previous day has no check-in
                    } else {
                        // The run starts here: a rounded cap whose left edge touches the cell's
                        // left edge.
                        canvas.drawCircle(x + diam, centerY, diam, fillPaint);
                        canvas.drawRect(x + diam, centerY - diam, x+xD-diam, centerY + diam, fillPaint);
                    }

                    // next day also has a check-in
                    if(nextDay != null && nextDay.checkedIn) {
                        // This joint straddles the cell boundary by diam on each side, so the bar
                        // meets the next cell's bar without a gap.
                        canvas.drawRect(x + xD - diam, centerY - diam, x + xD + diam, centerY + diam, fillPaint);

                        // next day has no check-in
                    } else {
                        // The run ends here: a rounded cap ending at the cell's right edge.
                        canvas.drawCircle((x + xD) - diam, centerY, diam, fillPaint);
                    }

                    // handle text color if user has a check in
                    paint.setARGB(200,255,255,255);
                } else if(day.past) {
                    paint.setARGB(255,150,150,150);
                } else {
                    paint.setARGB(255,50,50,50);
                }

                // Draw images
                if(day.marker != null) {
                    // A marker replaces the day number. Keys are upper-cased in prepareList; a
                    // marker matching none of these strings leaves the cell with no image and no
                    // number.
                    if(day.marker.equalsIgnoreCase("GOAL")) {
                        canvas.drawBitmap(goalBitmap, ((xD/2)+x)-(goalBitmap.getWidth()/2), ((yD/2)+y)-(goalBitmap.getHeight()/2), bitmapPaint);
                    } else if(day.marker.equalsIgnoreCase("WEEK1")) {
                        canvas.drawBitmap(weekBitmap, ((xD/2)+x)-(weekBitmap.getWidth()/2), ((yD/2)+y)-(weekBitmap.getHeight()/2), bitmapPaint);
                    } else if(day.marker.equalsIgnoreCase("WEEK2")) {
                        canvas.drawBitmap(weekBitmap, ((xD/2)+x)-(weekBitmap.getWidth()/2), ((yD/2)+y)-(weekBitmap.getHeight()/2), bitmapPaint);
                    } else if(day.marker.equalsIgnoreCase("WEEK3")) {
                        canvas.drawBitmap(weekBitmap, ((xD/2)+x)-(weekBitmap.getWidth()/2), ((yD/2)+y)-(weekBitmap.getHeight()/2), bitmapPaint);
                    } else if(day.marker.equalsIgnoreCase("WEEK4")) {
                        canvas.drawBitmap(weekBitmap, ((xD/2)+x)-(weekBitmap.getWidth()/2), ((yD/2)+y)-(weekBitmap.getHeight()/2), bitmapPaint);
                    }

                    // draw text
                } else {
                    // The baseline sits (yD - textSize)/1.8 above the cell bottom. Example: yD 100
                    // and textSize 32 put it 37.8 above the bottom, about y + 62.
                    canvas.drawText(day.day, (xD/2)+x, y+yD-((yD-textSize)/1.8f), paint);
                }
            }

            // increment x
            x += xD;

            // if the row is full, go to next line
            if (x >= getWidth()) {
                // The row is full after seven cells, so move to the start of the next row.
                x = 0;
                y += yD;
            }

            // set this day to the previous day index
            prevDay = day;
        }
    }

    /**
     * Method which compiles the view days
     */
    private void prepareList(HTCalendarMonth calendarMonth, ArrayList<LocalDate> checkInDates, HashMap<String,LocalDate> extrasDates) {
        // resets the list (this method can be called more than once!)
        list = new ArrayList<HTCalendarViewDay>();

        // get the current date
        LocalDate date = new LocalDate();

        // represent the dates as an integer
        double todayRep = (date.getYear() * 365) + date.getDayOfYear();
        // Year*365 plus day-of-year gives a day number that is only compared against todayRep, in
        // pastDate below.
        double firstDateRep = (calendarMonth.getYear() * 365) + calendarMonth.getFirstDate().dayOfYear().get();

        // get the number of days in the month
        final int n = calendarMonth.getMonth() - 1;
        int daysInMonth = getNumberOfDaysOfMonth(n);

        // Compute the month starting weekday.
        // Note: January is Month = 0.
        final GregorianCalendar gc = new GregorianCalendar(calendarMonth.getYear(), n, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; minus one gives the blank cells before
        // day 1 in a Sunday-first grid. Example: a month starting Wednesday (4) gets 3 blanks.
        int firstDay = gc.get(GregorianCalendar.DAY_OF_WEEK);  // Sunday == 1
        --firstDay;

        // Compute number of days in February.
        if (gc.isLeapYear(gc.get(GregorianCalendar.YEAR)) && (n == GregorianCalendar.FEBRUARY)) {
            ++daysInMonth;
        }

        for (int chk = 0; chk < firstDay; ++chk) {
            // Blank placeholder: empty, so onDraw draws nothing, and not checked in, so it ends
            // any bar.
            HTCalendarViewDay day = new HTCalendarViewDay("", null, false, false, true);
            list.add(day);
        }

        for (int chk = 1; chk <= daysInMonth; ++chk) {

            Boolean checkedIn = false;
            String marker = null;

            // Scans every check-in for each day, so the cost is days times check-ins.
            for(LocalDate d : checkInDates) {
                if((d.getYear() == calendarMonth.getYear()) && (d.getMonthOfYear() == calendarMonth.getMonth()) && (d.getDayOfMonth() == chk)) {
                    checkedIn = true;
                    break;
                }
            }

            // The first matching extra wins. HashMap order is unspecified, so with two extras on
            // one day the shown marker is not fixed.
            for (Map.Entry<String, LocalDate> extra : extrasDates.entrySet()) {
                LocalDate ld = extra.getValue();
                if((ld.getYear() == calendarMonth.getYear()) && (ld.getMonthOfYear() == calendarMonth.getMonth()) && (ld.getDayOfMonth() == chk)) {
                    marker = extra.getKey().toUpperCase();
                    break;
                }
            }

            // Example: with getFirstDate at day-of-year 32, chk 5 sums to Y*365 + 37, so the day
            // counts as past once today reaches day-of-year 37.
            Boolean pastDate = ((double)chk + firstDateRep) <= todayRep;

            HTCalendarViewDay day = new HTCalendarViewDay(String.valueOf(chk), marker, checkedIn, pastDate, false);
            list.add(day);
        }
    }

    /**
     * i is 0-based (0 = January); values outside 0 to 11 throw ArrayIndexOutOfBoundsException.
     */
    public String getMonthAsString(int i) {
        return months[i];
    }

    private int getNumberOfDaysOfMonth(int i) {
        return daysOfMonth[i];
    }


    // ##########
    //  INNER CLASS VIEW DAY
    // ##########

    /**
     * Basic View class containing information
     * about a day as it pertains to the calendar view
     */
    public class HTCalendarViewDay {
        /**
         * Immutable data for one grid cell. Blank cells have day "" and empty true; real days
         * carry the number as text and an upper-cased marker or null.
         */
        public final Boolean checkedIn;
        public final Boolean past;
        public final String day;
        public final String marker;
        public final Boolean empty;

        public HTCalendarViewDay(String day, String marker, Boolean checkedIn, Boolean pastDate, Boolean empty) {
            this.checkedIn = checkedIn;
            this.past = pastDate;
            this.day = day;
            this.marker = marker;
            this.empty = empty;
        }
    }

}
