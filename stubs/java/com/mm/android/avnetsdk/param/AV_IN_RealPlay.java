/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public class AV_IN_RealPlay {
	public int nChannelID;
	public int nSubType;
	public Object objUserParam;
	public IAV_DataListener dataListener;
	public IAV_NetWorkListener netWorkListener;
}
