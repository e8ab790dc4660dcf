/*
 * Base activity for screens that show up to four video windows. onCreate records the screen size,
 * registers the activity with the application and builds a VideoSurfaceViewMgr from it.
 * setCurSelWnd passes each new selection to that manager. The selected window's display state is
 * kept together with the state it held before the last change, which getCurSelWndOldShowState
 * returns. updateCurSelWnd turns a one-based window number into the zero-based index. When the
 * selection really changes, it reports whether that window is playing to the device list and marks
 * every window's background for redrawing.
 */
package com.dorneria.www;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorneria.display.VideoSurfaceViewMgr;

public class ActivityBase extends ActivityGroup {
	/**
	 * Command codes for subclasses; nothing in this class reads them.
	 */
	protected static final int PTZ_None = 0;
	protected static final int PTZ_FocusFar = 1;
	protected static final int PTZ_FocusNear = 2;
	protected static final int PTZ_IrisOpen = 3;
	protected static final int PTZ_IrisClose = 4;
	protected static final int PTZ_Up = 5;
	protected static final int PTZ_Down = 6;
	protected static final int PTZ_Right = 7;
	protected static final int PTZ_Left = 8;
	protected static final int PTZ_LeftUp = 9;
	protected static final int PTZ_RightUp = 10;
	protected static final int PTZ_LeftDown = 11;
	protected static final int PTZ_RightDown = 12;
	protected static final int PTZ_AutoOpen = 13;// 雨刷
	protected static final int PTZ_BlowOpen = 14;// 加热
	protected static final int PTZ_LightOpen = 15;// 灯光
	protected static final int PTZ_ZoomIn = 16;
	protected static final int PTZ_ZoomOut = 17;
	protected static final int PTZ_CameraSwitch = 18;
	protected static final int PTZ_NONE_DEFINE = 19;// 非法的命令
	protected static final int PTZ_CallPreset = 20;

	/**
	 * Read only once, in onCreate; nothing here rereads them after a rotation.
	 */
	protected int mScreenWidth = 0;
	protected int mScreenHeight = 0;
	// 窗口显示状态
	protected static final int SHOW_NORMAL = 0;
	protected static final int SHOW_MAX = 1;
	protected static final int SHOW_ALL_SCREEN = 2;

	// 当前的显示状态
	private int misCurSelWndShowState = SHOW_NORMAL;
	private int misCurSelWndShowStateOld = SHOW_NORMAL;

	private int miCurSelWnd = 0; // 当前选择的窗口；0,1,2,3

	/**
	 * Upper bound of the background-redraw loop in updateCurSelWnd, so indexes 0 to 3 are touched.
	 */
	protected static final int MAX_WND_NUM = 4;

	protected VideoSurfaceViewMgr mDisplayManager = null;
	protected NVRApplication mNvrApplication = null;
	private static final String logtag = "ActivityBase";
	/**
	 * Sent to DeviceListActivity's handler; arg1 is 1 when the newly selected window is playing
	 * and 0 otherwise.
	 */
	private static final int PLAY_STATUS_CHANGED = 0; // 播放状态改变

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// 得到屏幕的宽和高
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();

		// 高度和宽度会随着横屏和竖屏的改变改变
		mScreenHeight = display.getHeight();
		mScreenWidth = display.getWidth();

		// The cast only works if the manifest's application class is NVRApplication; otherwise it
		// throws ClassCastException.
		mNvrApplication = (NVRApplication) this.getApplication();
		mNvrApplication.addActivity(this);

		// Built after mNvrApplication is assigned because it takes the application. Until then
		// every method that uses mDisplayManager would throw NullPointerException.
		mDisplayManager = new VideoSurfaceViewMgr(mNvrApplication);
	}

	protected void showToast(CharSequence msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	// 得到当前选择的窗口
	protected int getCurSelWnd() {
		return miCurSelWnd;
	}

	// 设置选择当前窗口ID
	protected void setCurSelWnd(int iCurSelWnd) {

		// No range check: the index goes straight to the display manager, so callers must keep it
		// within 0 to MAX_WND_NUM - 1.
		miCurSelWnd = iCurSelWnd;

		mDisplayManager.setCurSelWndIndex(miCurSelWnd);
	}

	// 得到当前选则窗口的显示状态
	protected int getCurSelWndShowState() {
		return misCurSelWndShowState;
	}

	// 设置当前选则窗口的显示状态，正常、单屏、全屏
	protected void setCurSelWndShowState(int iCurSelWndShowState) {
		// The save must come before the overwrite. Going from SHOW_NORMAL to SHOW_MAX leaves old =
		// SHOW_NORMAL and current = SHOW_MAX. Setting the same value twice makes both equal.
		SaveCurSelWndOldShowState();
		misCurSelWndShowState = iCurSelWndShowState;
		Log.d(logtag, "setCurSelWndShowState() : " + this.misCurSelWndShowState);
	}

	// 保存当前的显示状态
	protected void SaveCurSelWndOldShowState() {
		misCurSelWndShowStateOld = misCurSelWndShowState;
		Log.d(logtag, "SaveCurSelWndOldShowState() : "
				+ this.misCurSelWndShowStateOld);
	}

	// 得到原来的显示状态
	protected int getCurSelWndOldShowState() {
		Log.d(logtag, "getCurSelWndOldShowState() : "
				+ this.misCurSelWndShowStateOld);
		return misCurSelWndShowStateOld;
	}

	/**
	 * Takes a one-based number. Passing 3 selects index 2, and nothing happens if index 2 is
	 * already selected, so no message is sent and nothing is redrawn.
	 */
	protected void updateCurSelWnd(int iCurSelWnd) {
		if (miCurSelWnd != iCurSelWnd - 1) {
			setCurSelWnd(iCurSelWnd - 1);
			// The notification is skipped while DeviceListActivity's static handler is null; the
			// selection change still takes effect.
			if (DeviceListActivity.mUpdateDeviceHandler != null) {
				Message message = new Message();
				message.what = PLAY_STATUS_CHANGED;
				// 如果正在播放
				if (mDisplayManager.isPlaying(iCurSelWnd - 1)) {
					message.arg1 = 1;
				} else {
					message.arg1 = 0;
				}
				DeviceListActivity.mUpdateDeviceHandler.sendMessage(message);
			}
			// Every window is marked, not only the old and new ones, so the selection highlight is
			// redrawn everywhere.
			for(int i=0; i<MAX_WND_NUM; i++){
				mDisplayManager.setDrawBK(i, true);
			}
		}
	}
}
