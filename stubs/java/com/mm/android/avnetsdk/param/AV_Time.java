/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public class AV_Time {
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;
	public int nMillisecond;

	public AV_Time() {
	}

	public AV_Time(int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond, int nMillisecond) {
		this.nYear = nYear;
		this.nMonth = nMonth;
		this.nDay = nDay;
		this.nHour = nHour;
		this.nMinute = nMinute;
		this.nSecond = nSecond;
		this.nMillisecond = nMillisecond;
	}
}
