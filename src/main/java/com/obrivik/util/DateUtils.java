/*
 * Formats dates relative to the current time. One method gives an English elapsed-time phrase; the
 * other gives a locale-formatted time prefixed with a today or yesterday label, or otherwise with
 * the date.
 */
package com.obrivik.util;

import com.obrivik.i18n.I18n;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public final static String getEllapsedTime(Date date) {
		StringBuffer sb = new StringBuffer();
		// Months count as 30 days and years as 12 such months, and each smaller unit is the
		// remainder. For 400 days, day = 10, month = 1 and year = 1, giving "a year and a month
		// ago".
		long msDiff = Calendar.getInstance().getTime().getTime() - date.getTime();

		long totalSec = msDiff / (1000);
		long sec = totalSec;
		if (sec >= 60) {
			sec = sec % 60;
		}

		long totalMin = totalSec / 60;
		long min = totalMin;
		if (min >= 60) {
			min = min % 60;
		}

		long totalHour = totalMin / 60;
		long hour = totalHour;
		if (hour >= 24) {
			hour = hour % 24;
		}

		long totalDay = totalHour / 24;
		long day = totalDay;
		if (day >= 30) {
			day = day % 30;
		}

		long totalMonth = totalDay / 30;
		long month = totalMonth;
		if (month >= 12) {
			month = month % 12;
		}

		long year = totalMonth / 12;

		// Only the largest non-zero unit is named, plus the next smaller one when the larger is
		// small enough. A future date gives a negative difference and ends in the last branch as
		// "about a second ago".
		if (year > 0) {
			if (year == 1)
				sb.append("a year");
			else
				sb.append(year + " years");

			if (year <= 6 && month > 0) {
				if (month == 1)
					sb.append(" and a month");
				else
					sb.append(" and " + month + " months");
			}
		} else if (month > 0) {
			if (month == 1)
				sb.append("a month");
			else
				sb.append(month + " months");

			if (month <= 6 && day > 0) {
				if (day == 1)
					sb.append(" and a day");
				else
					sb.append(" and " + day + " days");
			}
		} else if (day > 0) {
			if (day == 1)
				sb.append("a day");
			else
				sb.append(day + " days");

			if (day <= 3 && hour > 0) {
				if (hour == 1)
					sb.append(" and an hour");
				else
					sb.append(" and " + hour + " hours");
			}
		} else if (hour > 0) {
			if (hour == 1)
				sb.append("an hour");
			else
				sb.append(hour + " hours");

			// Leftover minutes are appended only when there are two or more.
			if (min > 1)
				sb.append(" and " + min + " minutes");
		} else if (min > 0) {
			if (min == 1)
				sb.append("a minute");
			else
				sb.append(min + " minutes");

			if (sec > 1)
				sb.append(" and " + sec + " seconds");
		} else {
			if (sec <= 1)
				sb.append("about a second");
			else
				sb.append("about " + sec + " seconds");
		}

		sb.append(" ago");

		return sb.toString();
	}

	public static String toStringRelative(Date date, I18n i18n) {
		return toStringRelative(date, DateFormat.MEDIUM, DateFormat.SHORT, i18n);
	}
	
	public static String toStringRelative(Date date, int dateStyle, int timeStyle, final I18n i18n)
    {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        // Yesterday is taken as now minus one calendar day, so its own year and day-of-year are
        // compared, which still holds across New Year.
        Calendar fYesterday = Calendar.getInstance();
        fYesterday.add(Calendar.DATE, -1);
        DateFormat tf = DateFormat.getTimeInstance(timeStyle, i18n.getLocale());
        String time = tf.format(date);
        String prefix = null;
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            prefix =  Messages.TODAY;
        }
        else if (then.get(Calendar.YEAR) == fYesterday.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == fYesterday.get(Calendar.DAY_OF_YEAR))
        {
            prefix =  Messages.YESTERDAY;
        }
        else
        {
            DateFormat myFormatter = DateFormat.getDateInstance(dateStyle, i18n.getLocale());
            prefix = myFormatter.format(date);
        }
        // The result is the prefix, a comma and space, then the formatted time.
        prefix += ", " + time;
        return prefix;
    }
}
