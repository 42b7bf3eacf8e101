package org.lorvoto.personalcalendar;

/**
 * The day class.
 * A Day is made of an integer year, a month index (from 0 to 11, as in Month)
 * and a day of month (from 1).
 */
public class Day {

	protected int year;
	/**
	 * The month counts from 0 (0 to 11), but the day below counts from 1.
	 */
	protected int index;
	protected int day;

	/**
	 * Create a Day instance.
	 * @param year the year
	 * @param index the month number
	 * @param day the day of month
	 */
	public Day(int year, int index, int day) {
		this.year = year;
		this.index = index;
		this.day = day;
	}
}
