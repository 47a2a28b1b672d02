/*
 * Holds a date and time as separate fields plus a flags bit set that describes parse problems.
 * setCurrent and setValues fill the fields directly. parseFTSC splits text of the form day, month
 * name, year, then hours:minutes:seconds, checks each part, and sets FTSC_FLAWY for tolerated
 * deviations and FTSC_BROKEN for unusable values. toString prints the day, short month, year and
 * hours:minutes.
 */
package com.telvarix.aftershock;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Datime {
	int year;
	int month;
	int day;
	int hours;
	int minutes;
	int seconds;
	int flags;
	
	static public final int FTSC_FLAWY=1;
	static public final int FTSC_BROKEN=2;
	static public final int FTSC_SEADOG=16;
	static public final int FTSC_TS_BROKEN=128;
		
	public void setCurrent() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar months are 0-based, the same range that getMonth returns and toString indexes.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DATE);
		hours = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		seconds = c.get(Calendar.SECOND);
	}
	
	public void setValues(int y, int mon, int d, int h, int min, int s) {
		year = y;
		month = mon;
		day = d;
		hours = h;
		minutes = min;
		seconds = s;
	}
	
	@Override
	public String toString() {
		String[] lmonths = DateFormatSymbols.getInstance().getShortMonths();
		// The %12 keeps the array index in range. The year prints as the full year.
		return  String.format("%02d %s %02d %02d:%02d", day, lmonths[month%12], year, hours, minutes);
	}
	
	static public final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	/**
	 * Maps a month name to 0..11. An exact match is clean, a case-insensitive match such as "jan"
	 * is FLAWY, and a name that is not three letters long is also FLAWY.
	 */
	private int getMonth(String mnam) {
		int i;
		
		if (mnam.length() != 3) {
			flags |= FTSC_FLAWY;
		}
		for (i=0; i<12; i++) {
			if (months[i].equals(mnam)) {
				return i;
			}
		}
		for (i=0; i<12; i++) {
			if (months[i].equalsIgnoreCase(mnam)) {
				flags |= FTSC_FLAWY;
				return i;
			}
		}
		// mnam is not valid month name
		flags |= FTSC_BROKEN;
		return (0);
	}
	
	/**
	 * Like getMonth, a value that is not a number is BROKEN and yields 0.
	 */
	private int getNumber(String num) {
		try {
			return Integer.valueOf(num);
		} catch (NumberFormatException e) {
			flags |= FTSC_BROKEN;
			return (0);
		}
	}
	
	/**
	 * All fields are zeroed first, so any early return leaves zeros in the fields it did not
	 * reach. Day, month and year are separated by one or more spaces, while hours, minutes and
	 * seconds are separated by single colons with no space skipping. Any missing separator or
	 * empty remainder sets FTSC_BROKEN and returns.
	 */
	public void parseFTSC(StringBuilder sb) {
		String pDay, pMonth, pYear, pHour, pMinute, pSecond;
		int currTokenStart = 0; 
		int currTokenEnd;
		
		year=0;
		month=0;
		day=0;
		hours=0;
		minutes=0;
		seconds=0;
		
		while (currTokenStart < sb.length() && ' ' == sb.charAt(currTokenStart)) {
			currTokenStart++;
		}
		
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}

		currTokenEnd = sb.indexOf(" ", currTokenStart);
		if (-1 == currTokenEnd) {
			flags |= FTSC_BROKEN;
			return;
		}
		pDay = sb.substring(currTokenStart, currTokenEnd);
		currTokenStart = currTokenEnd;
		while (currTokenStart < sb.length() && ' ' == sb.charAt(currTokenStart)) {
			currTokenStart++;
		}
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}

		currTokenEnd = sb.indexOf(" ", currTokenStart);
		if (-1 == currTokenEnd) {
			flags |= FTSC_BROKEN;
			return;
		}
		pMonth = sb.substring(currTokenStart, currTokenEnd);
		currTokenStart = currTokenEnd;
		while (currTokenStart < sb.length() && ' ' == sb.charAt(currTokenStart)) {
			currTokenStart++;
		}
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}

		currTokenEnd = sb.indexOf(" ", currTokenStart);
		if (-1 == currTokenEnd) {
			flags |= FTSC_BROKEN;
			return;
		}
		pYear = sb.substring(currTokenStart, currTokenEnd);
		currTokenStart = currTokenEnd;
		while (currTokenStart < sb.length() && ' ' == sb.charAt(currTokenStart)) {
			currTokenStart++;
		}
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}

		currTokenEnd = sb.indexOf(":", currTokenStart);
		if (-1 == currTokenEnd) {
			flags |= FTSC_BROKEN;
			return;
		}
		pHour = sb.substring(currTokenStart, currTokenEnd);
		currTokenStart = currTokenEnd+1;
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}

		currTokenEnd = sb.indexOf(":", currTokenStart);
		if (-1 == currTokenEnd) {
			flags |= FTSC_BROKEN;
			return;
		}
		pMinute = sb.substring(currTokenStart, currTokenEnd);
		currTokenStart = currTokenEnd+1;
		if (currTokenStart >= sb.length()) {
			flags |= FTSC_BROKEN;
			return;
		}
		
		pSecond = sb.substring(currTokenStart);
		// A field with a non-digit, a trailing space included, is BROKEN and reads as 0.
		// One-digit seconds are FLAWY, and 0-5 are scaled, so "3" becomes 30.
		seconds = getNumber(pSecond);
		if (1 == pSecond.length()) {
			flags |= FTSC_FLAWY;
			if (seconds < 6) {
				seconds *= 10;
			}
		}
		
		// A broken seconds, minutes or hours value is reset to 0 and parsing continues, but an
		// invalid day returns at once and leaves month and year at 0.
		if (seconds < 0 || seconds > 59) {
			flags |= FTSC_BROKEN;
			seconds = 0;
		} 
		minutes = getNumber(pMinute);
		if (minutes < 0 || minutes > 59) {
			flags |= FTSC_BROKEN;
			minutes = 0;
		}
		
		hours = getNumber(pHour);
		if (hours < 0 || hours > 23) {
			flags |= FTSC_BROKEN;
			hours = 0;
		}
		
		day = getNumber(pDay);
		if (day < 1 || day > 31) { 
			flags |= FTSC_BROKEN;
			return;
		}
		
		month = getMonth(pMonth);
		
		// Two-digit years are the expected form; any other length is FLAWY.
		if (2 != pYear.length()) {
			flags |= FTSC_FLAWY;
		}
		
		// Digits are accumulated by hand and the loop stops at the first non-digit; stopping
		// before the end marks the year BROKEN, e.g. "9x".
		year = pYear.charAt(0)-'0';
		int i;
		for (i=1; i<pYear.length() && Character.isDigit(pYear.charAt(i)); i++) {
			year *= 10;
			year += pYear.charAt(i)-'0';
		}
		if (i != pYear.length()) {
			flags |= FTSC_BROKEN;
			return;
		}
		// A short year is moved up by centuries until it is within 50 years of the current one.
		// With a current year of 2030, 99 becomes 1999, 30 becomes 2030 and 79 becomes 2079.
		if (year < 100) {
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			while (currentYear-year > 50) {
				year += 100;
			}
			return;
		}
		
		// Longer years are FLAWY. Like the two-digit path and setCurrent, they are kept as full
		// years; one below 1900 is an offset from 1900, so 124 becomes 2024.
		flags |= FTSC_FLAWY;
		
		if (year < 1900) {
			year = year + 1900;
		}
	}
}
