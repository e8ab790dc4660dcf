/* Stand-in for the cameras' vendor SDK (see stubs/java/com/mm/android/avnetsdk/AVNetSDK.java), written for this app. */
package com.mm.android.avnetsdk.param;

public interface IAV_DataListener {
	int onData(AV_HANDLE handle, byte[] buffer, int bufferType, int bufferLength, AV_MediaInfo mediaInfo, Object userParam);
}
