package com.admixer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The time at construction; toString gives yyyyMMddHHmmss. */
public class DLTime {

	final Date time = new Date();

	@Override
	public String toString() {
		// Locale.US keeps the digits ASCII. The device's time zone applies, so the result is
		// always 14 digits.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time);
	}
}
