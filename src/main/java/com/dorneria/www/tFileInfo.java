/*
 * Holds one recorded file's record mode, begin and end times, index and size, zeroed at
 * construction.
 */
package com.dorneria.www;

public class tFileInfo
{
	public int wRecMode;
	public SYSTEMTIME stBeginTime;
	public SYSTEMTIME stEndTime;
	public int wFileIndex;
	public int iFileSize;
	tFileInfo()
	{
		wRecMode = 0;
		stBeginTime = new SYSTEMTIME();
		stEndTime = new SYSTEMTIME();
		wFileIndex = 0;
		iFileSize = 0;
	}
}
