/*
 * A plain mutable holder of date and time fields, each an int, with no range checks.
 */
package com.dorneria.www;

/**
 * A calendar time as the recorder's file search takes and returns it; the month is 1-based.
 */
public class SYSTEMTIME
{
	public int wYear;
	public int wMonth;
	public int wDayOfWeek;
	public int wDay;
	public int wHour;
	public int wMinute;
	public int wSecond;
	public int wMilliseconds;
}
