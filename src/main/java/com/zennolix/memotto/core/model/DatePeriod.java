package com.zennolix.memotto.core.model;

import app.helper.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Splits a day-truncated start..end range into whole periods of periodType and maps dates to
 * period indexes and boundaries.
 */
public class DatePeriod {
    // 0: whole range, 1: yearly, 2: monthly, 3: daily; any other value is handled as monthly
    private int periodType = 2;
    private Date endDate;
    private Date startDate;
    private int count;

    public int getPeriodType() {
        return this.periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    /**
     * Returns the start of the period containing the date; daily returns the date unchanged, so
     * callers should pass a day-truncated date.
     */
    public Date getPeriodStart(Date date) {
        Date result = date;
        switch (this.periodType) {
            case 2 /* monthly */:
            default:
                result = DateUtils.startOfMonth(result);
                break;
            case 1 /* yearly */:
                result = DateUtils.startOfYear(result);
                break;
            case 0 /* whole range */:
                // Whole range starts at year 1, month 0 (January), day 1, so every stored date
                // falls after it.
                result = DateUtils.dateOf(1, 0, 1);
                break;
            case 3 /* daily */:
                break;
        }
        return result;
    }

    /**
     * Returns the exclusive end: the first day after the period containing the date.
     */
    public Date getPeriodEnd(Date date) {
        switch (this.periodType) {
            case 2 /* monthly */:
            default:
                return DateUtils.nextDay(DateUtils.endOfMonth(date));
            case 1 /* yearly */:
                return DateUtils.nextDay(DateUtils.endOfYear(date));
            case 0 /* whole range */:
                // Year 10000 acts as an open upper bound for the whole range.
                return DateUtils.dateOf(10000, 0, 1);
            case 3 /* daily */:
                return DateUtils.nextDay(date);
        }
    }

    public DatePeriod() {
        // Both dates start at the epoch, truncated to a day, so setRangeMillis has objects to
        // mutate.
        this.startDate = DateUtils.truncateToDay(new Date(0));
        this.endDate = DateUtils.truncateToDay(new Date(0));
        this.count = 0;
    }

    public void setRangeMillis(long start, long end) {
        // These mutate the current Date objects before setRange replaces them with truncated
        // values.
        this.startDate.setTime(start);
        this.endDate.setTime(end);
        setRange(this.startDate, this.endDate);
    }

    public void setRange(Date start, Date end) {
        this.startDate = DateUtils.truncateToDay(start);
        this.endDate = DateUtils.truncateToDay(end);
        recomputeCount();
    }

    /**
     * Count includes both ends; for example, Jan 2020 to Mar 2021 monthly gives 15.
     */
    private void recomputeCount() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(this.endDate);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        switch (this.periodType) {
            case 1 /* yearly */:
                this.count = (endYear - startYear) + 1;
                return;
            case 0 /* whole range */:
                this.count = 1;
                return;
            case 3 /* daily */:
                // Whole days between the truncated dates plus one; rounding keeps a DST day of 23
                // or 25 hours a whole day.
                this.count = ((int) Math.round((this.endDate.getTime() - this.startDate.getTime()) / 86400000.0)) + 1;
                return;
            default:
                this.count = ((endMonth + (endYear * 12)) + 1) - ((startYear * 12) + startMonth);
                return;
        }
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Returns the start of period number periods counted from startDate; whole range ignores the
     * argument.
     */
    public Date addPeriods(int periods) {
        switch (this.periodType) {
            case 1 /* yearly */:
                return DateUtils.addYears(this.startDate, periods);
            case 2 /* monthly */:
            default:
                return DateUtils.addMonths(this.startDate, periods);
            case 0 /* whole range */:
                return this.startDate;
            case 3 /* daily */:
                return DateUtils.addDays(this.startDate, periods);
        }
    }

    /**
     * Inverse of addPeriods: index 0 is the period holding startDate, and dates before it give
     * negative values.
     */
    public int periodIndexOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        calendar.setTime(this.startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        switch (this.periodType) {
            case 1 /* yearly */:
                return year - startYear;
            case 2 /* monthly */:
            default:
                return (year * 12) + month - ((startYear * 12) + startMonth);
            case 3 /* daily */:
                // The date is truncated to its day and the days rounded, so a time partway through
                // a day before startDate gives -1 and a DST day of 23 hours still counts whole.
                return (int) Math.round((DateUtils.truncateToDay(date).getTime() - this.startDate.getTime()) / 86400000.0);
            case 0 /* whole range */:
                return 0;
        }
    }
}
