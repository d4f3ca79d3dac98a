/*
 * Date helpers that give each call its own Calendar in the default zone and locale: toCalendar
 * converts the input, one field is set or added, and a new Date is returned, leaving the input
 * unchanged. Methods that only set the day or month keep the original time of day. dateOf and
 * truncateToDay clear the calendar first, so their results fall at midnight.
 */
package app.helper;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	/**
	 * month is zero-based as in Calendar, so month 0 is January.
	 */
	public static Date dateOf(int year, int month, int day){
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		
		return c.getTime();
	}
	
	public static Date addMonths(Date date, int value){
		return addField(date, value, Calendar.MONTH);
	}
	
	public static Date addYears(Date date, int value){
		return addField(date, value, Calendar.YEAR);
	}
	
	public static Date endOfMonth(Date date){
		Calendar c = toCalendar(date);
		
		// getActualMaximum reads the calendar's current month and year, so a February date gets
		// day 28 or 29.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		return c.getTime();
	}
	
	public static Date endOfYear(Date date){
		Calendar c = toCalendar(date);
		
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		return c.getTime();
	}
	
	public static Date nextDay(Date date){
		Calendar c = toCalendar(date);
		
		c.add(Calendar.DAY_OF_MONTH, 1);
		
		return c.getTime();
	}
	
	public static Date addDays(Date date, int value){
		return addField(date, value, Calendar.DAY_OF_MONTH);
	}
	
	public static Date truncateToDay(Date date){
		Calendar c = toCalendar(date);
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		c.clear();
		
		c.set(year, month, day);
		
		return c.getTime();
	}
	
	public static Date startOfMonth(Date date){
		Calendar c = toCalendar(date);
		
		c.set(Calendar.DAY_OF_MONTH, 1);
		
		return c.getTime();
	}
	
	public static Date startOfYear(Date date){
		Calendar c = toCalendar(date);
		
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
		
		return c.getTime();
	}
	
	/**
	 * Calendar.add carries into larger fields and clamps the day, so adding one month to January
	 * 31 lands on the last day of February.
	 */
	public static Date addField(Date date, int value, int field){
		Calendar today = toCalendar(date);
		
		today.add(field, value);
		
		return today.getTime();
	}
	
	public static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		
		return calendar;
	}

	public static Date now() {
		return Calendar.getInstance().getTime();
	}
}
