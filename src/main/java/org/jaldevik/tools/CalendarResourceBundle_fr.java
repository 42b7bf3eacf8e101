/*
 * French calendar strings looked up by key through ListResourceBundle: month names keyed month1 to
 * month12, one-letter weekday labels keyed weekDay0 to weekDay6, and a first-day-of-week entry.
 */
package org.jaldevik.tools;

import java.util.ListResourceBundle;

public class CalendarResourceBundle_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Every value is a string, first-day-of-week included.
	 */
	private Object[][] contents = {
		{"month1", "janvier" },
		{"month2", "février" },
		{"month3", "mars" },
		{"month4", "avril" },
		{"month5", "mai" },
		{"month6", "juin" },
		{"month7", "juillet" },
		{"month8", "août" },
		{"month9", "septembre" },
		{"month10", "octobre" },
		{"month11", "novembre" },
		{"month12", "décembre" },
		{"first-day-of-week", "1" },
		{"weekDay0", "L" },
		{"weekDay1", "M" },
		{"weekDay2", "M" },
		{"weekDay3", "J" },
		{"weekDay4", "V" },
		{"weekDay5", "S" },
		{"weekDay6", "D" }
		};
}
