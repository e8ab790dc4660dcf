/*
 * Carries one frame's data between stages: a raw RGB buffer, a BMP-encoded buffer, the decoded
 * Bitmap, an int array of decode details, a window index and a buffer size. The references start
 * null and the two ints start at -1 until set; no method here checks or links them.
 */
package com.dorneria.display;

import android.graphics.Bitmap;

public class RGBInfo
{
	 private byte[] mRGBBuffer = null;
	 private byte[] mBMPBuffer = null;
	 private Bitmap mBmp = null;
	 private int[] mDecodeInfo = null;
	 private int mWndIndex = -1;
	 private int mBufferSize = -1;

	public Bitmap getBmp() {
		return mBmp;
	}
	public void setBmp(Bitmap mBmp) {
		this.mBmp = mBmp;
	}
	public byte[] getmRGBBuffer() {
		return mRGBBuffer;
	}
	public void setmRGBBuffer(byte[] mRGBBuffer) {
		this.mRGBBuffer = mRGBBuffer;
	}
	
	public byte[] getBMPBuffer() {
		return mBMPBuffer;
	}
	public void setBMPBuffer(byte[] mBmp) {
		this.mBMPBuffer = mBmp;
	}	
	public int[] getmDecodeInfo() {
		return mDecodeInfo;
	}
	public void setmDecodeInfo(int[] mDecodeInfo) {
		this.mDecodeInfo = mDecodeInfo;
	}
	public int getmWndIndex() {
		return mWndIndex;
	}
	public void setmWndIndex(int mWndIndex) {
		this.mWndIndex = mWndIndex;
	}
	public int getmBufferSize() {
		return mBufferSize;
	}
	public void setmBufferSize(int mBufferSize) {
		this.mBufferSize = mBufferSize;
	}		
}
