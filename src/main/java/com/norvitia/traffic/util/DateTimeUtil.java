/*
 * Formats Date values into fixed patterns and compares two yyyyMMddHHmmss strings, building a new
 * SimpleDateFormat on each call. The format methods log any failure and return an empty string.
 */
package com.norvitia.traffic.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期、时间处理工具类，用于处理一些常用的日期时间格式
 */
public class DateTimeUtil
{

	/**
	 * 功能描述：比较两个时间（格式 yyyyMMddHHmmss）
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @return "1":第一个时间小于第二个时间 "2":第一个时间等于第二个时间 "3":第一个时间大于第二个时间
	 */
	public static String compareTime(String startTime, String endTime)
	{
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// Both calendars start at the current time; if parsing throws, a calendar not yet set
		// keeps that time, and a failure on startTime leaves endTime unparsed as well.
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try
		{
			c1.setTime(df.parse(startTime));
			c2.setTime(df.parse(endTime));
		} catch (ParseException e)
		{
			System.err.println("格式不正确");
		}
		// A negative result maps to "1", zero to "2" and a positive result to "3"; for example, a
		// start one hour before the end gives "1".
		int result = c1.compareTo(c2);
		if (result == 0)
			return "2";
		else if (result < 0)
			return "1";
		else
			return "3";
	}

	/**
	 * 功能描述：格式化日期 yyyy年MM月dd日
	 * @param date 日期
	 * @return 普通模式的时间
	 */
	public static String formateYyyyMMdd(Date date)
	{
		// Stays "" when format throws, for example on a null date.
		String dateString = "";

		try
		{
			SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日");
			dateString = sd.format(date);
		} catch (Exception e)
		{
			Log.e("DateTimeUtil", "---formateYyyyMMdd error---");
			e.printStackTrace();
		}

		return dateString;
	}

	/**
	 * 功能描述：格式化时间 HH时mm分
	 * @param date 时间
	 * @return 普通模式的时间
	 */
	public static String formateHHmm(Date date)
	{
		String dateString = "";

		try
		{
			// HH is the 24-hour clock, so 15:05 gives 15时05分.
			SimpleDateFormat sd = new SimpleDateFormat("HH时mm分");
			dateString = sd.format(date);
		} catch (Exception e)
		{
			Log.e("DateTimeUtil", "---formateHHmm error---");
			e.printStackTrace();
		}

		return dateString;
	}

	/**
	 * 功能描述：格式化时间 yyyyMMddHHmm
	 * @param date 时间
	 * @return 普通模式的时间
	 */
	public static String formateDateYyyyMMddHHmm(Date date)
	{
		String dateString = "";

		try
		{
			// There are no separators, so a time of 9:05 ends in 0905.
			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmm");
			dateString = sd.format(date);
		} catch (Exception e)
		{
			Log.e("DateTimeUtil", "---formateDateYyyyMMddHHmm error---");
			e.printStackTrace();
		}

		return dateString;
	}
}
