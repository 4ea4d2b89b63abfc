package com.tordeno.streaks.streaks_android_htn.models;

import org.joda.time.LocalDate;

/**
 * One calendar month, known by its first day.
 */
public class HTCalendarMonth {

    private final LocalDate firstDate;

    private HTCalendarMonth(LocalDate firstDate) {
        this.firstDate = firstDate;
    }

    public static HTCalendarMonth monthForLocalDate(LocalDate date) {
        return new HTCalendarMonth(date.withDayOfMonth(1));
    }

    public boolean containsDay(LocalDate date) {
        return date.getYear() == getYear() && date.getMonthOfYear() == getMonth();
    }

    /** True when the whole month lies before the date. */
    public boolean isBefore(LocalDate date) {
        return !date.isBefore(firstDate.plusMonths(1));
    }

    public HTCalendarMonth getNextMonth() {
        return new HTCalendarMonth(firstDate.plusMonths(1));
    }

    public int getYear() {
        return firstDate.getYear();
    }

    /** 1 for January to 12 for December. */
    public int getMonth() {
        return firstDate.getMonthOfYear();
    }

    public LocalDate getFirstDate() {
        return firstDate;
    }

    /** The month's name, such as "March". */
    public String getName() {
        return firstDate.monthOfYear().getAsText();
    }
}
