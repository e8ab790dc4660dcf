/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public class AV_IN_PlayBackByTime {
	public int nChannelID;
	public int nRecordType;
	public int nSubType;
	public Object pUserParam;
	public AV_Time stuStartTime;
	public AV_Time stuEndTime;
	public IAV_DataListener dataListener;
	public IAV_NetWorkListener netWorkListener;
}
