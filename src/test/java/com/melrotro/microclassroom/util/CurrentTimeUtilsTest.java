/*
 * Pins the duration formats: getTimeStr and getTimeStrWithUnits take seconds and never roll
 * minutes into hours, getHMSStr takes milliseconds, and getIntervalTime accepts a gap only above
 * 1000.
 */
package com.melrotro.microclassroom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 考试计时器、成绩与排行榜的时长格式
public class CurrentTimeUtilsTest {

	@Test
	public void timerFormatsPadMinutesAndSeconds() {
		assertEquals("00:00", CurrentTimeUtils.getTimeStr(0));
		assertEquals("02:05", CurrentTimeUtils.getTimeStr(125));
		// 5400 s is 90 min, and it stays in the minute field as "90:00" rather than becoming an
		// hour.
		assertEquals("90:00", CurrentTimeUtils.getTimeStr(5400));
		assertEquals("01分00秒", CurrentTimeUtils.getTimeStrWithUnits(60));
		assertEquals("62分05秒", CurrentTimeUtils.getTimeStrWithUnits(3725));
	}

	@Test
	public void durationIsFormattedAsHoursIgnoringTimeZone() {
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s, with no time-zone offset added.
		assertEquals("01:02:05", CurrentTimeUtils.getHMSStr(3725000L));
	}

	@Test
	public void repeatedClickWithinOneSecondIsRefused() {
		// A gap of exactly 1000 is refused and 1001 is accepted.
		assertFalse(CurrentTimeUtils.getIntervalTime(2000, 1000));
		assertTrue(CurrentTimeUtils.getIntervalTime(2001, 1000));
	}
}
