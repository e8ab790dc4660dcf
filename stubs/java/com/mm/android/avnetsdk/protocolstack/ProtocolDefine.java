/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;

import java.util.Calendar;

/** Converts between the SDK's calendar time (local time, 1-based month) and seconds since 1970. */
public class ProtocolDefine {
	public static long getSeconds(AV_Time time) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(time.nYear, time.nMonth - 1, time.nDay, time.nHour, time.nMinute, time.nSecond);
		return c.getTimeInMillis() / 1000;
	}

	public static AV_Time getAV_Time(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		return new AV_Time(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
	}
}
