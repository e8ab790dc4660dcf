/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public interface IAV_NetWorkListener {
	int onConnectStatus(AV_HANDLE handle, boolean connected, AV_HANDLE deviceHandle, Object userParam);
}
