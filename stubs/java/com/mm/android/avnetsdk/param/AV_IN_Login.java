/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
	public String strDevIP;
	public int nDevPort;
	public String strUsername;
	public String strPassword;
	public boolean bReconnect;
	public Object refUserParam;
	public ConnectStatusListener connStatusListener;
}
