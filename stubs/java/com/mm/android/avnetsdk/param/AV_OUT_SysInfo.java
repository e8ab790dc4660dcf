/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SysInfo {
	public Object val;
}
