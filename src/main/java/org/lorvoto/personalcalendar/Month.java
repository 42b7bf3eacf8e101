package org.lorvoto.personalcalendar;

/**
 * The month class.
 * A Month is made of an integer year and a month index (from 0 to 11).
 * 
 */
public class Month {

	protected int year;
	/**
	 * month number:
	 * <dl>
	 * <dt>0</dt><dd>january</dd>
	 * <dt>1</dt><dd>february</dd>
	 * <dt>2</dt><dd>march</dd>
	 * <dt>3</dt><dd>april</dd>
	 * <dt>4</dt><dd>may</dd>
	 * <dt>5</dt><dd>june</dd>
	 * <dt>6</dt><dd>july</dd>
	 * <dt>7</dt><dd>august</dd>
	 * <dt>8</dt><dd>september</dd>
	 * <dt>9</dt><dd>october</dd>
	 * <dt>10</dt><dd>november</dd>
	 * <dt>11</dt><dd>december</dd>
     * </dl>
	 */
	protected int index;

	/**
	 * Create a Month instance. 
	 * @param year the year
	 * @param index the month number
	 */
	public Month(int year, int index) {
		this.year = year;
		this.index = index;
	}

	public String toString() {
		return format1();
	}

	/**
	 * Prints the zero-based index, so March 2024 reads as "2/2024", not "3/2024".
	 */
	public String format1() {
		return ""+index+"/"+year;
	}
	
	
	/**
	 * Add n to the Month and return the result.
	 * The original instance is not changed.
	 * @param n number of months to add
	 * @return the resulting month
	 */
	public Month add(int n) {
		// Normalizes any offset by looping one year per 12 months, e.g. index 10 plus 5 gives 15,
		// which becomes index 3 of the next year.
		int index1 = index + n;
		int year1 = year;
		if (n>=0) {
			while (index1 > 11) {
				year1++;
				index1-=12;
			}
		}
		else {
			// Negative offsets borrow years, e.g. index 1 minus 3 gives -2, which becomes index 10
			// of the previous year.
			while (index1 < 0) {
				year1--;
				index1+=12;
			}
		}
		return new Month(year1, index1);
	}
	
	public int getDaysInMonth() {
		switch (index) {
		case 8: case 3: case 5: case 10:
			return 30;
		case 1:
			// Gregorian leap rule, so 2000 has 29 days in February and 1900 has 28.
			if ((year%4==0 && year%100 != 0) || (year%400 == 0))
				return 29;
			else
				return 28;
		default:
			return 31;
		}
	}

	public boolean equals(Object o) {
		// Casts without a type check, so comparing with a non-Month throws ClassCastException and
		// null throws NullPointerException. hashCode is not overridden to match.
		Month m = (Month)o;
		if (year == m.year  &&  index == m.index) {
			return true;
		}
		else {
			return false;
		}
	}

	public Month cloneMonth() {
		return new Month(year, index);
	}
	
}
