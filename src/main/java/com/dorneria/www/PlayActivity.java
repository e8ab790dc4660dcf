/*
 * Runs live video in up to four play windows. Each window is a VideoSurfaceView held by
 * mDisplayManager, and a stream is started and stopped either through mNvrApplication's native
 * channel calls (pcdvr devices) or through an AVNetSDK real-play handle whose frames are passed
 * back to native code (dhipc devices). Other code posts Bundles to the static mPlayCtrlHandler,
 * which runs on the main looper and hands them to PlayVideo or doControlPTZ. A touch selects a
 * window. A double tap swaps between the grid and the single-window flipper, a fling in single
 * view steps through the device's channels, and a long press on a pcdvr window opens a preset
 * dialog. onCreate must run first because it registers the views, starts the draw thread, creates
 * the handler and fills the header and PTZ buffers; onDestroy stops every window and drops the
 * handler.
 */
package com.dorneria.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dorneria.display.DaHuaUserParam;
import com.dorneria.display.DevInfo;
import com.dorneria.display.VideoSurfaceView;
import com.dorneria.display.VideoSurfaceViewMgr;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered in onCreate as the touch listener of all four surface views, so onTouch sees every
 * touch on a window before the gesture detector does.
 */
public class PlayActivity extends ActivityBase implements View.OnTouchListener
{
	
	private static final String logtag = "PlayActivity";

	/**
	 * Bounds every per-window loop. Window indexes run from 0 to 3 and match the four surface
	 * views registered in onCreate.
	 */
	public static final int MAX_WND_NUM = 4;
	/**
	 * PLAY_STATUS_CHANGED is sent to DeviceListActivity.mUpdateDeviceHandler with arg1 1 after a
	 * start and 0 after a stop. DEVLIST_CTRL and PTZ_CTRL are the what values that CtrlHandler
	 * dispatches.
	 */
	private static final int PLAY_STATUS_CHANGED = 0;
	private static final int DEVLIST_CTRL = 1;
	private static final int PTZ_CTRL = 2;
	/**
	 * Passed as the last argument of native_D_dahuaStart for every dhipc stream.
	 */
	private static final int PLAY_STREAM = 4;
	/**
	 * Minimum horizontal distance, in pixels, between a fling's first and last points. For
	 * example, a fling from x=400 to x=250 covers 150, which is more than 120, so it counts as a
	 * left fling; a 100-pixel fling makes onFling return false.
	 */
	private static final int FLING_MIN_DISTANCE = 120;

	/**
	 * Null before onCreate and after onDestroy, so code that posts to it outside that span finds
	 * null.
	 */
	public static CtrlHandler mPlayCtrlHandler = null;

	/**
	 * Overwritten by onTouch and by PlayVideo, so it holds whichever device was looked up last,
	 * not necessarily the selected window's.
	 */
	private DevInfo devInfo = null;
	/**
	 * Taken from the last DEVLIST_CTRL bundle. It is also the sub-stream used later by channel
	 * changes, conflict restarts and DaHuaRealplay's nSubType.
	 */
	private int mSelectedStream;
	private int miSlectedChannelNo;

	/**
	 * Scratch slot for a handle while it is stopped. Each stop path sets it back to null, and the
	 * per-window handle lives in mDisplayManager.getDhRealplay.
	 */
	private AV_HANDLE realplay = null;
	/**
	 * One gate for the onData callbacks of every window. While it is true, incoming frames are
	 * dropped.
	 */
	private boolean isStopInputData = true;
	/**
	 * Created once in onCreate and reused by controlPTZ for every dhipc command. ptzOutParam only
	 * receives output and is never read here.
	 */
	private AV_IN_PTZ ptzInParam = null;
	private AV_OUT_PTZ ptzOutParam = null;
	/**
	 * The eight bytes are fixed in onCreate and sent unchanged as the first input of every new
	 * dhipc stream.
	 */
	private byte[] headerBuffer = new byte[8];

	private String mSlectedDevName = null;

	/**
	 * -1 until the first tab click, then 0 for the device list, 1 for PTZ and 2 for the DO tab.
	 * The performClick in onCreate makes it 0.
	 */
	private int miSelectedTab = -1;
	/**
	 * Holds the decor view of one embedded sub-activity at a time, because each tab listener calls
	 * removeAllViews first.
	 */
	private LinearLayout mActContainer = null;
	private Button mbtnDeviceList = null;
	private Button mbtnPtzCtrl = null;
	private Button mbtnDOCtrl = null;
	/**
	 * Shows the device list tab by starting DeviceListActivity under the local id "DevList" and
	 * putting its decor view in mActContainer. A click while this tab is already selected does
	 * nothing.
	 */
	private View.OnClickListener mbtnDeviceListListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (miSelectedTab != 0)
			{					
				mActContainer.removeAllViews();
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				Intent DevIntent = new Intent(PlayActivity.this, DeviceListActivity.class);
				DevIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivityDev = PlayActivity.this.getLocalActivityManager().startActivity("DevList", DevIntent);
				mDevListView = subActivityDev.getDecorView();
				mDevListView.setLayoutParams(param);
				mActContainer.addView(mDevListView);

				// Returns the previously selected tab button to its normal background. -1, the
				// state before the first click, matches no case.
				switch (miSelectedTab)
				{
				case 1:
					mbtnPtzCtrl.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				case 2:
					mbtnDOCtrl.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				default:
					break;
				}
				miSelectedTab = 0;
				mbtnDeviceList.setBackgroundResource(R.drawable.tab_btn_pressed);
			}
		}
	};

	/**
	 * Same pattern as the device list tab, embedding PtzControlActivity under the id "PtzCtrl".
	 */
	private View.OnClickListener mbtnPtzCtrlListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (miSelectedTab != 1)
			{
				
				mActContainer.removeAllViews();
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				Intent PtzIntent = new Intent(PlayActivity.this, PtzControlActivity.class);
				PtzIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivityPtz = PlayActivity.this.getLocalActivityManager().startActivity("PtzCtrl", PtzIntent);
				mPtzCtrlView = subActivityPtz.getDecorView();
				mPtzCtrlView.setLayoutParams(param);
				mActContainer.addView(mPtzCtrlView);
				
				// Resets whichever other tab was pressed before.
				switch (miSelectedTab)
				{
				case 0:
					mbtnDeviceList.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				case 2:
					mbtnDOCtrl.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				default:
					break;
				}
				miSelectedTab = 1;
				mbtnPtzCtrl.setBackgroundResource(R.drawable.tab_btn_pressed);
			}
		}
	};

	/**
	 * Same pattern again, embedding DOControlActivity under the id "DOCtrl".
	 */
	private View.OnClickListener mbtnDOCtrlListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (miSelectedTab != 2)
			{				
				mActContainer.removeAllViews();
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				Intent DOIntent = new Intent(PlayActivity.this, DOControlActivity.class);
				DOIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivityDO = PlayActivity.this.getLocalActivityManager().startActivity("DOCtrl", DOIntent);
				mDOCtrlView = subActivityDO.getDecorView();
				mDOCtrlView.setLayoutParams(param);
				mActContainer.addView(mDOCtrlView);
				
				// Resets whichever other tab was pressed before.
				switch (miSelectedTab)
				{
				case 0:
					mbtnDeviceList.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				case 1:
					mbtnPtzCtrl.setBackgroundResource(R.drawable.tab_btn_normal);
					break;
				default:
					break;
				}
				miSelectedTab = 2;
				mbtnDOCtrl.setBackgroundResource(R.drawable.tab_btn_pressed);
			}
		}
	};

	/**
	 * Built in onCreate and fed every touch by onTouch.
	 */
	private GestureDetector mgd = null;
	private View mDevListView = null;
	private View mPtzCtrlView = null;
	private View mDOCtrlView = null;
	/**
	 * These fields are built once by createDialogPTZPresetInfo. mListPTZPresetInfo is the
	 * adapter's backing list, so checkPTZPresetInfo clears and refills it in place rather than
	 * replacing it.
	 */
	private Dialog mDlgPTZPresetInfo = null;
	private View mViewPTZPresetInfo = null;
	private ListView mListViewPTZPresetInfo = null;
	private List<String> mListPTZPresetInfo = null;
	/**
	 * Empty until a list item is clicked. It keeps the last clicked name across openings of the
	 * dialog and is used as the key into mMapTempPresetInfo.
	 */
	private String mSlectedPresetInfoName = null;
	private ArrayAdapter<String> mListViewAdapterPTZPresetInfo = null;
	private Button mbtnPTZPresetInfo_ok = null;
	private Button mbtnPTZPresetInfo_no = null;
	/**
	 * Maps preset name to item. If two presets share a name, the map keeps the later one while the
	 * list shows both entries.
	 */
	private Map<String, tagPresetItem> mMapTempPresetInfo = null;

	/**
	 * Shows the single window in the non-grid states. It always holds a second background image,
	 * so showNext has a child to animate to.
	 */
	private ViewFlipper mFlipper;

	private Activity mActivity = null;

	/**
	 * The window last moved into the flipper, and mLP below holds the layout params it had in the
	 * grid.
	 */
	private View mPlayWnd = null;

	/**
	 * Limits the channel change of a fling to one per animation; see the fling listeners.
	 */
	private boolean isAnimEnd = false;
	
	private ViewGroup.LayoutParams mLP = null;
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(logtag, "==========================onPause()==========================");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(logtag, "==========================onRestart()==========================");
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(logtag, "==========================onResume()==========================");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();    
		Log.d(logtag, "==========================onStart()==========================");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(logtag, "==========================onStop()==========================");
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(logtag, "==========================onConfigurationChanged()==========================");
	}

	@Override
	protected void onDestroy()
	{
		// Failures while stopping are swallowed so that the display manager cleanup and the
		// handler teardown below still run.
		try
		{
			stopAllPlay();
		}
		catch (Exception e)
		{}
		mDisplayManager.emptyElement();	
		mDisplayManager.cancelThread();
		super.onDestroy();
		// Drops any pending DEVLIST_CTRL or PTZ_CTRL message before the static field is cleared,
		// so none runs against a destroyed activity.
		mPlayCtrlHandler.removeCallbacksAndMessages(null);
		mPlayCtrlHandler = null;
		Log.d(logtag, "==========================onDestroy()==========================");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key stops all windows before the default key handling runs.
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
				stopAllPlay();
		}
		catch (Exception e)
		{}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops every playing window by device type and resets its state: name emptied, channel -1,
	 * not playing, background drawn. A window whose device is of neither type only gets the state
	 * reset.
	 */
	private void stopAllPlay()
	{
		for (int iWndIndex = 0; iWndIndex < MAX_WND_NUM; iWndIndex++)
		{
			if (mDisplayManager.isPlaying(iWndIndex))
			{		
				mDisplayManager.emptyQueue(iWndIndex);		
				DevInfo tDevInfo = mDisplayManager.getDevInfo(iWndIndex);
				// getDevInfo is expected to return a device for any window marked playing.
				if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
				{
					mNvrApplication.native_R_stopChannel(
							mDisplayManager.getStrDeviceName(iWndIndex),
							mDisplayManager.getiChannel(iWndIndex));
				}
				else if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
				{
					// For dhipc the AVNetSDK handle is stopped first, then the native side, and
					// only then is the window's stored handle cleared.
					realplay = mDisplayManager.getDhRealplay(iWndIndex);
					if (realplay != null)
					{
						AVNetSDK.AV_StopRealPlay(realplay);
						mNvrApplication.native_D_dahuaStop(
								mDisplayManager.getStrDeviceName(iWndIndex),
								mDisplayManager.getiChannel(iWndIndex));
						realplay = null;
						mDisplayManager.setDhRealplay(iWndIndex, null);
					}
				}
				mDisplayManager.emptyStrDeviceName(iWndIndex);
				mDisplayManager.setiChannel(iWndIndex, -1);
				mDisplayManager.setPlaying(iWndIndex, false);
				mDisplayManager.setDrawBK(iWndIndex, true);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(logtag, "==========================onCreate! ==========================");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playactivity);
		mActivity = this;

		// 显示界面后屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The keyguard lock is stored on the application object and disabled at once, so the lock
		// screen stays off while this activity is open.
		mNvrApplication.mLock = mNvrApplication.mKeyGuardManager.newKeyguardLock("FilePlayActivity");
		mNvrApplication.mLock.disableKeyguard();

		// 初始化SurfaceView
		mDisplayManager.setSurfaceView(0, (VideoSurfaceView) this.findViewById(R.id.playactivity_playwnd1));
		mDisplayManager.setSurfaceView(1, (VideoSurfaceView) this.findViewById(R.id.playactivity_playwnd2));
		mDisplayManager.setSurfaceView(2, (VideoSurfaceView) this.findViewById(R.id.playactivity_playwnd3));
		mDisplayManager.setSurfaceView(3, (VideoSurfaceView) this.findViewById(R.id.playactivity_playwnd4));
		// 设置SurfaceView触摸监听事件
		mDisplayManager.getSurfaceView(0).setOnTouchListener(this);
		mDisplayManager.getSurfaceView(1).setOnTouchListener(this);
		mDisplayManager.getSurfaceView(2).setOnTouchListener(this);
		mDisplayManager.getSurfaceView(3).setOnTouchListener(this);

		//初始化DisplayManager
		mDisplayManager.setmDisplayType(VideoSurfaceViewMgr.DISPLAY_TYPE_REALSTREAM);
		mDisplayManager.setMiMaxDisplayNum(MAX_WND_NUM);
		mDisplayManager.StartDrawVideoThread();
		
		mActContainer = (LinearLayout) this.findViewById(R.id.container_body);
		mbtnDeviceList = (Button) this.findViewById(R.id.btn_preview_device);
		mbtnPtzCtrl = (Button) this.findViewById(R.id.btn_preview_ptz);
		mbtnDOCtrl = (Button) this.findViewById(R.id.btn_preview_doctrl);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// The flipper starts with two background images and stays hidden in the grid;
		// ChangeCurSelWndShowState replaces its children later.
		mFlipper.removeAllViews();
		ImageView image1 = new ImageView(mActivity);
		image1.setBackgroundResource(R.drawable.videobackground);
		ImageView image2 = new ImageView(mActivity);
		image2.setBackgroundResource(R.drawable.videobackground);
		mFlipper.addView(image1);
		mFlipper.addView(image2);

		mbtnDeviceList.setOnClickListener(mbtnDeviceListListener);
		mbtnPtzCtrl.setOnClickListener(mbtnPtzCtrlListener);
		mbtnDOCtrl.setOnClickListener(mbtnDOCtrlListener);
		// Selects the device list tab, which embeds DeviceListActivity and sets miSelectedTab to
		// 0.
		mbtnDeviceList.performClick();
		mgd = new GestureDetector(this, new LearnGestureListener());

		// Built before any gesture can reach onLongPress, which relies on the dialog's views.
		createDialogPTZPresetInfo();
		// At start, the first window is shown alone when the stored show state is SHOW_NORMAL.
		if (getCurSelWndShowState() == SHOW_NORMAL)
		{
			if (ChangeCurSelWndShowState(mDisplayManager.getSurfaceView(0), SHOW_MAX, getCurSelWndOldShowState()) == true)
			{
				setCurSelWndShowState(SHOW_MAX);
			}
		}

		if (mMapTempPresetInfo == null)
		{
			mMapTempPresetInfo = new HashMap<String, tagPresetItem>();
			mMapTempPresetInfo.clear();
		}
		// The handler runs on the main looper, so PlayVideo and doControlPTZ always run on the UI
		// thread whatever thread posted the message. removeMessages(0) drops any pending what-0
		// message.
		Looper looper = Looper.getMainLooper();
		mPlayCtrlHandler = new CtrlHandler(looper);
		mPlayCtrlHandler.removeMessages(0);

		// The eight header bytes are fixed here and sent unchanged before the first frame of each
		// dhipc stream in onData.
		headerBuffer[0] = 0x44;
		headerBuffer[1] = 0x41;
		headerBuffer[2] = 0x48;
		headerBuffer[3] = 0x55;
		headerBuffer[4] = 0x41;
		headerBuffer[5] = 0x00;
		headerBuffer[6] = 0x00;
		headerBuffer[7] = 0x00;

		ptzInParam = new AV_IN_PTZ();
		ptzOutParam = new AV_OUT_PTZ();
	}
	
	/**
	 * Reads the bundle keys "isPlaying", "StreamType", "serverName" and "cameraId". With isPlaying
	 * true it stops the selected window; otherwise it starts serverName/cameraId there, first
	 * stopping whatever that window plays. Returns false when there is nothing to stop, the device
	 * is unknown or the start fails, and true otherwise, including when no device or channel was
	 * chosen.
	 */
	private boolean PlayVideo(Bundle bData)
	{
		boolean result = false;
		boolean bPlaying = bData.getBoolean("isPlaying");
		mSelectedStream = bData.getInt("StreamType");
		mSlectedDevName = bData.getString("serverName");
		miSlectedChannelNo = bData.getInt("cameraId");
		if (bPlaying == true)
		{
			// Stopping needs a selected window that is actually playing; otherwise nothing changes
			// and false is returned.
			int iWndIndex = getCurSelWnd();
			if (iWndIndex < 0 || !mDisplayManager.isPlaying(iWndIndex))
				return result;
			boolean bRes = false;
			mDisplayManager.emptyQueue(iWndIndex);
			devInfo = mDisplayManager.getDevInfo(getCurSelWnd());
			if (devInfo == null)
				return result;
 			// Exceptions from the stop calls are swallowed, so the window state below is reset
 			// even if the device call fails.
 			try
			{
	 			if (devInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
 				{
					bRes = mNvrApplication.native_R_stopChannel(
		 					mDisplayManager.getStrDeviceName(iWndIndex),
		 					mDisplayManager.getiChannel(iWndIndex));
	 			}
 				else if (devInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
 				{
 					realplay = mDisplayManager.getDhRealplay(iWndIndex);
					if (realplay != null)
					{
						bRes = AVNetSDK.AV_StopRealPlay(realplay);
						mNvrApplication.native_D_dahuaStop(
	 	 						mDisplayManager.getStrDeviceName(iWndIndex),
	 	 						mDisplayManager.getiChannel(iWndIndex));
						realplay = null;
						mDisplayManager.setDhRealplay(iWndIndex, null);
					}
	 			}
	 		}
 			catch (Exception e) {}
			mDisplayManager.emptyStrDeviceName(iWndIndex);
			mDisplayManager.setiChannel(iWndIndex, -1);
			mDisplayManager.setPlaying(iWndIndex, false);
			mDisplayManager.setDrawBK(iWndIndex, true);
  			// Tells the device list that playback stopped (arg1 0).
  			Message msg = new Message();
 			msg.what = PLAY_STATUS_CHANGED;
			msg.arg1 = 0;
			DeviceListActivity.mUpdateDeviceHandler.sendMessage(msg);
			Log.d(logtag, "native_Realstop  " + mSlectedDevName + "  Channel  " + miSlectedChannelNo + "  stop resulet  " + bRes);
		}
		else
		{
			// An empty name or a negative channel, for example cameraId -1, means nothing was
			// chosen. This returns true without touching any window.
			if (mSlectedDevName.compareTo("") == 0 || miSlectedChannelNo <= -1)
				return true;
			// The device is looked up by name in the application map; an unknown name returns
			// false before the current window is touched.
			devInfo = mNvrApplication.getDevInfoFromMap(mSlectedDevName);
			if (devInfo == null)
				return result;

			mDisplayManager.emptyQueue(getCurSelWnd());
			// A window that is already playing is stopped by its own device type, which may differ
			// from the new device's type.
			if (mDisplayManager.isPlaying(getCurSelWnd()))
			{				
				mDisplayManager.emptyQueue(getCurSelWnd());
				if (mDisplayManager.getSurfaceView(getCurSelWnd()).getDevInfo().getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
				{
					mNvrApplication.native_R_stopChannel(
							mDisplayManager.getStrDeviceName(getCurSelWnd()),
							mDisplayManager.getiChannel(getCurSelWnd()));
				}
				else if (mDisplayManager.getSurfaceView(getCurSelWnd()).getDevInfo().getDevType().equals(this.getString(R.string.dev_type_dhipc)))
				{
					realplay = mDisplayManager.getDhRealplay(getCurSelWnd());
					if (realplay != null)
					{
						Log.e(logtag, "release realplay handle!!!!!!!!!!!!");
						AVNetSDK.AV_StopRealPlay(realplay);
						mNvrApplication.native_D_dahuaStop(
								mDisplayManager.getStrDeviceName(getCurSelWnd()),
								mDisplayManager.getiChannel(getCurSelWnd()));
						realplay = null;
						mDisplayManager.setDhRealplay(getCurSelWnd(), null);
					}
				}
				mDisplayManager.setPlaying(getCurSelWnd(), false);
				mDisplayManager.setDrawBK(getCurSelWnd(), true);
			}
			// bPlay stays false for a device of neither type or if a start call throws, and that
			// leads to the failure dialog below.
			boolean bPlay = false;
			try
			{
				if (devInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
				{
					bPlay = mNvrApplication.native_R_startChannel(mSlectedDevName, miSlectedChannelNo, mSelectedStream);
				}
				else if (devInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
				{						
					bPlay = DaHuaRealplay(devInfo, miSlectedChannelNo, getCurSelWnd());
				}
			}
 			catch (Exception e) {}
			// On failure the user sees the alert, and the window is left not playing with no name
			// or channel recorded.
			if (!bPlay)
			{
				new AlertDialog.Builder(this).setMessage(getString(R.string.playcontrol_operator_tipinfo)).setPositiveButton("ok",
						null).show();
				return result;
			}
			// On success the device list is told (arg1 1), and the window records name, channel
			// and playing. Later stops and PTZ calls read these values.
			Message msg = new Message();
			msg.what = PLAY_STATUS_CHANGED;
			msg.arg1 = 1;
			DeviceListActivity.mUpdateDeviceHandler.sendMessage(msg);
			mDisplayManager.setStrDeviceName(getCurSelWnd(), mSlectedDevName);
			mDisplayManager.setiChannel(getCurSelWnd(), miSlectedChannelNo);
			mDisplayManager.setPlaying(getCurSelWnd(), bPlay);					
			Log.d(logtag, "native_Realplay  " + mSlectedDevName + "  Channel  " + miSlectedChannelNo + "  play resulet  " + bPlay);
		}
		return true;
	}

	/**
	 * Bundle keys "ptzCmd" and "motionEvt". ACTION_DOWN starts the movement (mode 1) and ACTION_UP
	 * stops it (mode 0); every other motion, such as ACTION_MOVE, is ignored. Nothing happens
	 * unless the selected window is playing.
	 */
	private void doControlPTZ(Bundle bData)
	{
		if (mDisplayManager.isPlaying(getCurSelWnd()))
		{
			int ptzCmd = bData.getInt("ptzCmd");
			int motionEvt = bData.getInt("motionEvt");
			switch (motionEvt)
			{
			case MotionEvent.ACTION_DOWN:
				controlPTZ(ptzCmd, 1);
				break;
			case MotionEvent.ACTION_UP:
				controlPTZ(ptzCmd, 0);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * For pcdvr the command and mode go straight to native code. For dhipc they are translated
	 * into ptzInParam and sent through AVNetSDK.
	 */
	private void controlPTZ(int lCommand, int lMode)
	{
		Log.e(logtag, "controlPTZ() ");
		int iWndIndex = getCurSelWnd();
		DevInfo tDevInfo = mDisplayManager.getDevInfo(iWndIndex);
		if (tDevInfo == null)
			return;
		if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
		{
			mNvrApplication.native_R_controlChannelPtzEx(
					mDisplayManager.getStrDeviceName(iWndIndex),
					mDisplayManager.getiChannel(iWndIndex),
					lCommand, lMode);
 		}
		else if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
		{
			// The channel comes from the selected window, so a command always acts on the channel
			// that window is playing.
			ptzInParam.nChannelID = mDisplayManager.getiChannel(getCurSelWnd());
			switch (lMode)
			{
			case 0: // stop
				// ptzInParam is reused across calls, and a stop changes only bStop. nType and
				// nParam2 keep the values of the last start, so the stop goes out with the same
				// movement type.
				ptzInParam.bStop = true;
				break;
			case 1: // start
				// Maps commands to an AVNetSDK type and parameter; for example, PTZ_ZoomIn sends
				// type 4 with parameter 2. An unlisted command keeps the previous nType and
				// nParam2.
				if (lCommand == PTZ_IrisOpen)
				{
					ptzInParam.nType = 9;
					ptzInParam.nParam2 = 1;
				}
				else if (lCommand == PTZ_IrisClose)
				{
					ptzInParam.nType = 10;
					ptzInParam.nParam2 = 1;
				}
				else if (lCommand == PTZ_ZoomIn)
				{
					ptzInParam.nType = 4;
					ptzInParam.nParam2 = 2;
				}
				else if (lCommand == PTZ_ZoomOut)
				{
					ptzInParam.nType = 5;
					ptzInParam.nParam2 = 2;
				}
				else if (lCommand == PTZ_FocusFar)
				{
					ptzInParam.nType = 7;
					ptzInParam.nParam2 = 1;
				}
				else if (lCommand == PTZ_FocusNear)
				{
					ptzInParam.nType = 8;
					ptzInParam.nParam2 = 1;
				}
				else if (lCommand == PTZ_Up)
				{
					ptzInParam.nType = 0;
					ptzInParam.nParam2 = 8;
				}
				else if (lCommand == PTZ_Down)
				{
					ptzInParam.nType = 1;
					ptzInParam.nParam2 = 8;
				}
				else if (lCommand == PTZ_Left)
				{
					ptzInParam.nType = 2;
					ptzInParam.nParam2 = 8;
				}
				else if (lCommand == PTZ_Right)
				{
					ptzInParam.nType = 3;
					ptzInParam.nParam2 = 8;
				}
				ptzInParam.bStop = false;
				break;
			default:
				break;
			}
			// Sent with the handle returned by the device's getDh_log_handle. The result is not
			// checked.
			AVNetSDK.AV_ControlPTZ(tDevInfo.getDh_log_handle(),
										  ptzInParam,
										  ptzOutParam);
		}
		return;
	}

	/**
	 * Stops any handle the window already has, then opens a new AVNetSDK real play whose frames go
	 * to native code through onData. native_D_dahuaStart and AV_RealPlay run only when the device
	 * has a getDh_log_handle value; otherwise realPlay stays null and the failure branch runs. On
	 * success the window records the handle and is marked playing, and true is returned.
	 */
	public boolean DaHuaRealplay(DevInfo oDevInfo, int iChannel, int iWndIndex)
	{
		boolean result = true;
		AV_HANDLE realPlay = mDisplayManager.getDhRealplay(iWndIndex);
		if (realPlay != null)
		{
			// Frames are gated off before the old handle is stopped, so no callback feeds the
			// native side while it is being torn down.
			isStopInputData = true;
			Log.e(logtag, "release realplay handle!!!!!!!!!!!!");
			AVNetSDK.AV_StopRealPlay(realPlay);
			mNvrApplication.native_D_dahuaStop(
 					mDisplayManager.getStrDeviceName(iWndIndex),
 					mDisplayManager.getiChannel(iWndIndex));
			realPlay = null;
			mDisplayManager.setDhRealplay(iWndIndex, null);
			mDisplayManager.setPlaying(iWndIndex, false);
			mDisplayManager.setDrawBK(iWndIndex, true);
		}
		Log.e(logtag, "==========begin realplay==========" + realPlay);
		final DaHuaUserParam userParam = new DaHuaUserParam();
		// userParam is the objUserParam handed to AV_RealPlay, and onData takes the device name
		// and channel from it, so they are set before the stream can call. bAddedHeader false
		// makes the first frame carry the header first.
		userParam.setDevName(oDevInfo.getDeviceName());
		userParam.setiChannelIndex(iChannel);
		userParam.setbAddedHeader(false);
		final AV_IN_RealPlay playINParam = new AV_IN_RealPlay();
		playINParam.nChannelID = iChannel;
		playINParam.nSubType = mSelectedStream;
		playINParam.objUserParam = userParam;
		// Runs on whatever thread AVNetSDK delivers data on. Returning 0 for every buffer ignores
		// bufferType and mediaInfo.
		playINParam.dataListener = new IAV_DataListener() {
			public int onData(AV_HANDLE handle, byte[] buffer, int bufferType, int bufferLength, AV_MediaInfo mediaInfo, Object userData)
			{
				// One flag serves every window. It is set true before an old handle is stopped and
				// false again once AV_RealPlay has returned, so callbacks are dropped while a
				// stream is being replaced.
				if (isStopInputData == false)
				{
					byte []pBuf = buffer;
					int nBufLen = bufferLength;
	 	 			// Locals, so the streams of other windows calling at the same time keep their own.
	 	 			DaHuaUserParam mUserParam = (DaHuaUserParam) userData;
	 	 			byte[] frameBuffer = new byte[nBufLen];
	 	 			// The first 32 bytes of each buffer are skipped. For example, a 1032-byte
	 	 			// buffer passes 1000 bytes on to native_D_dahuaInputData.
	 	 			System.arraycopy(pBuf, 32, frameBuffer, 0, nBufLen - 32);
	 	 			// The first callback of a stream sends headerBuffer with one type code and
	 	 			// then the frame with the other. Every later callback sends only the frame,
	 	 			// because the flag is now true.
	 	 			if (mUserParam.isbAddedHeader() == true)
	 	 			{
	 	 				mNvrApplication.native_D_dahuaInputData(
	 	 						mUserParam.getDevName(),
	 	 						mUserParam.getiChannelIndex(),
	 	 						frameBuffer, nBufLen - 32, 0x6b);
	 	 			}
	 	 			else
	 	 			{
	 	 				mNvrApplication.native_D_dahuaInputData(
	 	 						mUserParam.getDevName(),
	 	 						mUserParam.getiChannelIndex(),
	 	 						headerBuffer, 8, 0x6a);
	 	 				mNvrApplication.native_D_dahuaInputData(
	 	 						mUserParam.getDevName(),
	 	 						mUserParam.getiChannelIndex(),
	 	 						frameBuffer, nBufLen - 32, 0x6b);
	 					mUserParam.setbAddedHeader(true);
	 	 			}
			 	}
				return 0;
			}
		};
		// Connection status changes are ignored and the window is not updated on a disconnect.
		playINParam.netWorkListener = new IAV_NetWorkListener() {
			public int onConnectStatus(AV_HANDLE handle, boolean connected, AV_HANDLE deviceHandle, Object userData)
			{
				return 0;
			}
		};
		final AV_OUT_RealPlay playOutParam = new AV_OUT_RealPlay();
		if (oDevInfo.getDh_log_handle() != null)
		{
			// The native start runs first, so the native side for this device and channel is set
			// up before any onData call can feed it.
			mNvrApplication.native_D_dahuaStart(
					oDevInfo.getDeviceName(),
					iChannel,
					PLAY_STREAM);
			Log.e(logtag, "==============DaHua start end; begin AV_RealPlay==============" + oDevInfo.getDh_log_handle());
			realPlay = AVNetSDK
					.AV_RealPlay(oDevInfo.getDh_log_handle(), playINParam, playOutParam);
			Log.e(logtag, "==============AV_RealPlay end===============" + realPlay);
		}
		// Only a non-null handle counts as success. It reopens the shared gate and stores the
		// handle so later stops can find it.
		if (realPlay != null)
		{
			Log.e(logtag, "==========device name = " + oDevInfo.getDeviceName());
			isStopInputData = false;
			mDisplayManager.setDhRealplay(iWndIndex, realPlay);
			mDisplayManager.setPlaying(iWndIndex, true);
			Log.e(logtag, "==============RealPlay success, Set params end=================");
		}
		else
		{
			Log.e(logtag, "================RealPlay Failed; begin DaHua stop==================");
			mNvrApplication.native_D_dahuaStop(oDevInfo.getDeviceName(), iChannel);
			Log.e(logtag, "==================DaHua stop end===================");
			// The other windows' streams go on, so their frames are taken again.
			isStopInputData = false;
			result = false;
		}
		return result;
	}
	
	/**
	 * Maps the touched surface to its window, passes updateCurSelWnd the window number counting
	 * from 1 (window 0 is 1), and refreshes devInfo when the window has a device name. The
	 * detector's result is returned, and since onDown returns true the rest of the gesture keeps
	 * arriving.
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		if (view == mDisplayManager.getSurfaceView(0))
		{
			String devName = mDisplayManager.getStrDeviceName(0);
			if (devName != null)
				devInfo = mNvrApplication.getDevInfoFromMap(devName);
			updateCurSelWnd(1);
		}
		else if (view == mDisplayManager.getSurfaceView(1))
		{
			String devName = mDisplayManager.getStrDeviceName(1);
			if (devName != null)
				devInfo = mNvrApplication.getDevInfoFromMap(devName);
			updateCurSelWnd(2);
		}
		else if (view == mDisplayManager.getSurfaceView(2))
		{
			String devName = mDisplayManager.getStrDeviceName(2);
			if (devName != null)
				devInfo = mNvrApplication.getDevInfoFromMap(devName);
			updateCurSelWnd(3);
		}
		else if (view == mDisplayManager.getSurfaceView(3))
		{
			String devName = mDisplayManager.getStrDeviceName(3);
			if (devName != null)
				devInfo = mNvrApplication.getDevInfoFromMap(devName);
			updateCurSelWnd(4);
		}
		return mgd.onTouchEvent(event);
	}

	/**
	 * Moves the play windows between the four-window grid (SHOW_NORMAL) and the flipper showing one
	 * window (other states). Returns true only when the layout changed, and callers store the new
	 * show state only then.
	 */
	public boolean ChangeCurSelWndShowState(View PlayWnd, int iShowState, int iOldShowState)
	{
		// Returns false when there is no view to move, so callers keep their stored state.
		if (PlayWnd == null)
			return false;
		LinearLayout playlinelayoutmgr = null;
		LinearLayout playlinelayoutmgrOld = null;
		// SHOW_NORMAL and SHOW_MAX use the window-manager layout and SHOW_ALL_SCREEN the main
		// layout; any other value leaves it null.
		switch (iShowState)
		{
		case SHOW_NORMAL:
		 	playlinelayoutmgr = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutwndmgr);
			break;
		case SHOW_MAX:
		 	playlinelayoutmgr = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutwndmgr);
			break;
		case SHOW_ALL_SCREEN:
		 	playlinelayoutmgr = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutmainmgr);
			break;
		default:
			break;
		}

		// An old state of SHOW_NORMAL has no container here, since in that state the window sits
		// in the grid rows, which are cleared below.
		switch (iOldShowState)
		{
		case SHOW_MAX:
			playlinelayoutmgrOld = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutwndmgr);
			break;
		case SHOW_ALL_SCREEN:
			playlinelayoutmgrOld = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutmainmgr);
			break;
		default:
			break;
		}		
		if (playlinelayoutmgrOld != null)
		{
			playlinelayoutmgrOld.removeView(PlayWnd);
		}
		// The flipper and both grid rows are emptied before anything is added, because a view can
		// have only one parent and addView would fail while it is still attached elsewhere.
		mFlipper.removeAllViews();
		LinearLayout playlinelayout13 = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutwnd13);
		LinearLayout playlinelayout24 = (LinearLayout) this.findViewById(R.id.playactivity_lineLayoutwnd24);
		playlinelayout13.removeAllViews();
		playlinelayout24.removeAllViews();
		if (iShowState == SHOW_NORMAL)
		{
			mFlipper.setVisibility(View.GONE);
			View view1 = mDisplayManager.getSurfaceView(0);
			View view2 = mDisplayManager.getSurfaceView(1);
			View view3 = mDisplayManager.getSurfaceView(2);
			View view4 = mDisplayManager.getSurfaceView(3);
			
			// Only the selected window gets mLP back. SHOW_NORMAL assumes that this is the window
			// that was shown alone.
			switch (getCurSelWnd())
			{
			case 0:
				view1.setLayoutParams(mLP);
				mDisplayManager.setSurfaceView(0, (VideoSurfaceView) view1);
				break;
			case 1:
				view2.setLayoutParams(mLP);
				mDisplayManager.setSurfaceView(1, (VideoSurfaceView) view2);
				break;
			case 2:
				view3.setLayoutParams(mLP);
				mDisplayManager.setSurfaceView(2, (VideoSurfaceView) view3);
				break;
			case 3:
				view4.setLayoutParams(mLP);
				mDisplayManager.setSurfaceView(3, (VideoSurfaceView) view4);
				break;
			default:
				break;
			}
			// Rebuilds the grid as two rows: lineLayoutwnd13 holds windows 0 and 2, and
			// lineLayoutwnd24 holds windows 1 and 3.
			playlinelayout13.addView(view1);
			playlinelayout13.addView(view3);
			playlinelayout24.addView(view2);
			playlinelayout24.addView(view4);
			
			// Refills the hidden flipper with two background images, as onCreate does, so it is
			// ready for the next single view.
			ImageView image1 = new ImageView(mActivity);
			image1.setBackgroundResource(R.drawable.videobackground);
			ImageView image2 = new ImageView(mActivity);
			image2.setBackgroundResource(R.drawable.videobackground);
			mFlipper.addView(image1);
			mFlipper.addView(image2);
		}
	 	else if (PlayWnd.getParent() != playlinelayoutmgr)
		{
			mPlayWnd = PlayWnd;
			// The window's layout params are kept in mLP so that returning to SHOW_NORMAL can give
			// them back.
			mLP = mPlayWnd.getLayoutParams();
			mFlipper.setVisibility(View.VISIBLE);
			ImageView image1 = new ImageView(mActivity);
			image1.setBackgroundResource(R.drawable.videobackground);
			mFlipper.addView(mPlayWnd);
			mFlipper.addView(image1);
		}
		else	//在正确父控件拥有正确子控件的情况，无需改动
		{
			return false;
		}
		playlinelayoutmgr.invalidate();
		return true;
	}

	/**
	 * The dialog opens only if the preset list could be loaded for the selected window.
	 */
	private void openPTZPresetCall()
	{
		if (checkPTZPresetInfo())
			showDialogPTZPresetInfo();
	}
	
	/**
	 * Returns false if the selected window is not playing. Otherwise it asks native code for the
	 * preset count, fetches each index from 0 up, skips null items and returns true. A count of
	 * zero or less still returns true, and the dialog opens empty.
	 */
	private boolean checkPTZPresetInfo()
	{
		int iWndIndex = getCurSelWnd();
		if (iWndIndex < 0 || !mDisplayManager.isPlaying(iWndIndex))
			return false;
		
		mMapTempPresetInfo.clear();
		mListPTZPresetInfo.clear();
		mListViewAdapterPTZPresetInfo.notifyDataSetChanged();

		int itotalPresetNum = mNvrApplication.native_R_getChannelPresetTotall(
				mDisplayManager.getStrDeviceName(iWndIndex),
				mDisplayManager.getiChannel(iWndIndex));
		for (int i = 0; i < itotalPresetNum; i++)
		{
			tagPresetItem presetitem = mNvrApplication.native_R_getChannelPresetInfo(
					mDisplayManager.getStrDeviceName(iWndIndex),
					mDisplayManager.getiChannel(iWndIndex), i);
			if (presetitem != null)
			{
				mMapTempPresetInfo.put(presetitem.szPreName, presetitem);
				mListPTZPresetInfo.add(presetitem.szPreName);
			}
		}
		
		mListViewAdapterPTZPresetInfo.notifyDataSetChanged();
		mListViewPTZPresetInfo.invalidate();
		
		return true;
	}
	
	/**
	 * Creates the list and stores it in the field. createDialogPTZPresetInfo calls it once, so the
	 * adapter and the field share this one list.
	 */
	private List<String> getPTZPresetListData()
	{
		mListPTZPresetInfo = new ArrayList<String>();
		return mListPTZPresetInfo;
	}

	/**
	 * Stops every other window that plays the same device name and channel as the selected window.
	 * For example, if window 1 plays device A channel 2, window 3 also playing A channel 2 is
	 * stopped and reset, while window 0 playing A channel 3 is left alone.
	 */
	public void checkChannelConflict()
	{
		int iSelectedWnd = getCurSelWnd();
		int iCamIndex = mDisplayManager.getiChannel(iSelectedWnd);
		String chCurServerName = mDisplayManager.getStrDeviceName(iSelectedWnd);
		for (int i = 0; i < MAX_WND_NUM; i++)
		{
			if (iSelectedWnd != i)
			{
				if (chCurServerName.equals(mDisplayManager.getStrDeviceName(i))) // 判断是否为同一设备
				{
					if (iCamIndex == mDisplayManager.getiChannel(i) && mDisplayManager.isPlaying(i)) // 判断是否为同一通道
					{
						mDisplayManager.emptyQueue(i);
						DevInfo tDevInfo = mDisplayManager.getDevInfo(i);
						if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
						{
							mNvrApplication.native_R_stopChannel(
									mDisplayManager.getStrDeviceName(i),
									mDisplayManager.getiChannel(i));
						}
						else if (tDevInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
						{
							realplay = mDisplayManager.getDhRealplay(i);
							if (realplay != null)
							{
								AVNetSDK.AV_StopRealPlay(realplay);
								mNvrApplication.native_D_dahuaStop(
		 	 						mDisplayManager.getStrDeviceName(i),
		 	 						mDisplayManager.getiChannel(i));
								realplay = null;
								mDisplayManager.setDhRealplay(i, null);
							}
						}						
						mDisplayManager.emptyStrDeviceName(i);
						mDisplayManager.setiChannel(i, -1);
						mDisplayManager.setPlaying(i, false);
						mDisplayManager.setDrawBK(i, true);
					}
				}
			}
		}
	}

	/**
	 * On a new background thread, restarts each window flagged as conflicting: pcdvr by stopping
	 * and starting the channel with mSelectedStream, dhipc through DaHuaRealplay, which stops the
	 * old handle itself. The flag is cleared whether or not the restart succeeds; a flagged window
	 * without a device keeps its flag.
	 */
	public void resolveChannelConflict()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				for (int i = 0; i < MAX_WND_NUM; i++)
				{
					if (mDisplayManager.isConflict(i)) // 发生通道冲突
					{
						DevInfo devInfo = mDisplayManager.getDevInfo(i);
						if (devInfo != null)
						{
							mDisplayManager.emptyQueue(i);
							if (devInfo.getDevType().equals(PlayActivity.this.getString(R.string.dev_type_pcdvr)))
							{
								mNvrApplication.native_R_stopChannel(
		 								mDisplayManager.getStrDeviceName(i),
		 								mDisplayManager.getiChannel(i));
								mNvrApplication.native_R_startChannel(
		 								mDisplayManager.getStrDeviceName(i),
		 								mDisplayManager.getiChannel(i),
		 								mSelectedStream);
 							}
							else if (devInfo.getDevType().equals(PlayActivity.this.getString(R.string.dev_type_dhipc)))
							{							
								DaHuaRealplay(devInfo, mDisplayManager.getiChannel(i), i);
							}
							mDisplayManager.setConflict(i, false);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Moves the window one channel forward (left fling) or back, wrapping at both ends. With 4
	 * channels, channel 3 goes to 0 on a left fling and channel 0 goes to 3 on a right fling. A
	 * device with one channel or none is left untouched.
	 */
	public void changePlayingChannel(int iWndIndex, boolean isFlingLeft, int iWndState)
	{
		boolean bRes = false;
		DevInfo devInfo = mDisplayManager.getDevInfo(iWndIndex);
		if (devInfo == null)
			return;
		int iChannelCount = devInfo.getTotalCamNum();
		int iCurChannelIndex = mDisplayManager.getiChannel(iWndIndex);
		if (iChannelCount > 1)
		{
			// The window is marked not playing and draws its background during the switch, so no
			// stale frames from the old channel are shown.
			mDisplayManager.setPlaying(iWndIndex, false);
			mDisplayManager.setDrawBK(iWndIndex, true);
			if (isFlingLeft == true)
			{
				if (iCurChannelIndex < iChannelCount - 1)
				{
					iCurChannelIndex++;
				}
				else
				{
					iCurChannelIndex = 0;
				}
			}
			else
			{
				if (iCurChannelIndex > 0)
				{
					iCurChannelIndex--;
				}
				else
				{
					iCurChannelIndex = iChannelCount - 1;
				}
			}
			mDisplayManager.emptyQueue(iWndIndex);
			if (devInfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr)))
			{
				// Only iWndState SHOW_MAX stops the current pcdvr channel first. The dhipc path
				// stops its old handle inside DaHuaRealplay.
				if (iWndState == SHOW_MAX)
				{
					mNvrApplication.native_R_stopChannel(
	   	 	 						devInfo.getDeviceName(),
	   	 	 						mDisplayManager.getiChannel(iWndIndex));
				}
				bRes = mNvrApplication.native_R_startChannel(
 	 	 						devInfo.getDeviceName(),
 	 	 						iCurChannelIndex,
 	 	 						mSelectedStream);
			}
			else if (devInfo.getDevType().equals(this.getString(R.string.dev_type_dhipc)))
			{
				bRes = DaHuaRealplay(devInfo, iCurChannelIndex, iWndIndex);
			}
			// On success the window records the new channel. On failure it keeps the old channel
			// number but stays marked not playing.
			if (bRes)
			{
				mDisplayManager.setiChannel(iWndIndex, iCurChannelIndex);
				mDisplayManager.setPlaying(iWndIndex, true);
			}
			else
			{
				mDisplayManager.setPlaying(iWndIndex, false);
			}
		}
	}

	/**
	 * Inflates the preset layout into a plain Dialog and binds a single-choice adapter over the
	 * list from getPTZPresetListData. Item 0 is checked and the selected name starts empty.
	 */
	public void createDialogPTZPresetInfo()
	{
		mViewPTZPresetInfo = getLayoutInflater().inflate(R.layout.playactivityptzpreset, null);
		mDlgPTZPresetInfo = new Dialog(PlayActivity.this);
		mDlgPTZPresetInfo.setContentView(mViewPTZPresetInfo);
		mDlgPTZPresetInfo.setTitle(this.getString(R.string.playptzpreset_title));
		mListViewAdapterPTZPresetInfo = new ArrayAdapter<String>(PlayActivity.this,
				android.R.layout.simple_list_item_single_choice, getPTZPresetListData());
		mListViewPTZPresetInfo = (ListView) mViewPTZPresetInfo.findViewById(R.id.ptz_preset_list);
		mbtnPTZPresetInfo_ok = (Button) mViewPTZPresetInfo.findViewById(R.id.ptz_presetsel_ok);
		mbtnPTZPresetInfo_no = (Button) mViewPTZPresetInfo.findViewById(R.id.ptz_presetsel_no);
		mListViewPTZPresetInfo.setAdapter(mListViewAdapterPTZPresetInfo);
		mListViewPTZPresetInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListViewPTZPresetInfo.setItemChecked(0, true);
		mSlectedPresetInfoName = "";
	}

	/**
	 * Listeners are set again on each opening, replacing the previous ones. OK with a name not in
	 * the map only closes the dialog.
	 */
	public void showDialogPTZPresetInfo()
	{
		mListViewPTZPresetInfo.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mSlectedPresetInfoName = mListPTZPresetInfo.get(position);
			}
		});

		mbtnPTZPresetInfo_ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				tagPresetItem presetitem = mMapTempPresetInfo.get(mSlectedPresetInfoName);
				if (presetitem != null)
				{
					// Sends PTZ_CallPreset with the preset number. This is reached only for pcdvr
					// windows, because onLongPress opens the dialog only for that type.
					mNvrApplication.native_R_controlChannelPtzEx(
							mDisplayManager.getStrDeviceName(getCurSelWnd()),
							mDisplayManager.getiChannel(getCurSelWnd()),
							PTZ_CallPreset,
							presetitem.nPresetNO);
					Log.d(logtag, "preset name is :  " + presetitem.szPreName + "  preset no is  " + presetitem.nPresetNO);
				}
				mDlgPTZPresetInfo.dismiss();
			}
		});
		mbtnPTZPresetInfo_no.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mDlgPTZPresetInfo.dismiss();
			}
		});

		mDlgPTZPresetInfo.show();
	}

	/**
	 * onDown and onSingleTapUp return true so that the detector keeps tracking a gesture until it
	 * becomes a long press, fling or double tap.
	 */
	public class LearnGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public boolean onSingleTapUp(MotionEvent ev)
		{
			return true;
		}

		public void onShowPress(MotionEvent ev)
		{
		}

		/**
		 * Only pcdvr windows open the preset dialog; a long press on any other type or on an idle
		 * window does nothing.
		 */
		public void onLongPress(MotionEvent ev)
		{
			if (mDisplayManager.isPlaying(getCurSelWnd()))
			{
				if (mDisplayManager.getDevInfo(getCurSelWnd()).getDevType()
						.equals(PlayActivity.this.getString(R.string.dev_type_pcdvr)))
				{
					openPTZPresetCall();
				}
			}
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}

		public boolean onDown(MotionEvent ev)
		{
			return true;
		}

		/**
		 * In SHOW_MAX with a playing window, duplicates of its channel in other windows are
		 * stopped first, before the direction is checked, so even a short fling does this.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (getCurSelWndShowState() == SHOW_MAX)
			{
				if (mDisplayManager.isPlaying(getCurSelWnd()))
					checkChannelConflict();
			}
			
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE)
			{
				Log.e(logtag, "左滑");
				// In the grid (SHOW_NORMAL) a fling is consumed without changing any channel.
				if (getCurSelWndShowState() != SHOW_NORMAL)
				{
					isAnimEnd = false;
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_left_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_left_out));
					mFlipper.showNext();
	
					new Thread(new Runnable() {
						public void run()
						{
							// The channel change runs in onAnimationStart on the UI thread.
							// isAnimEnd, set false just before showNext, limits it to once per
							// fling. This runs on the UI thread too, right after showNext, so the
							// listener is in place before the animation starts.
							mFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation)
								{
									// The first end after a left fling puts child 0, the play
									// window, back in front, clears the animation and marks the
									// fling done.
									if (isAnimEnd == false)
									{
	 									if (getCurSelWndShowState() == SHOW_NORMAL)
	 									{
	 										mFlipper.setDisplayedChild(0);
	 									}
										else
											mFlipper.setDisplayedChild(0);
										mFlipper.clearAnimation();
										isAnimEnd = true;
									}
									else
									{
										if (getCurSelWndShowState() == SHOW_NORMAL)
											mFlipper.setVisibility(View.GONE);
									}
								}
								public void onAnimationRepeat(Animation animation)
								{
								}
								// Steps the selected window to the next channel once per fling,
								// only in SHOW_MAX and only while it plays.
								public void onAnimationStart(Animation animation)
								{
									if (isAnimEnd == false)
									{
										if (getCurSelWndShowState() == SHOW_MAX)
										{
											if (mDisplayManager.isPlaying(getCurSelWnd()))
												changePlayingChannel(getCurSelWnd(), true, SHOW_MAX);
										}
									}
								}
							});
						}
					}).run();
				}
		
				return true;
			}
			else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE)
			{
				Log.e(logtag, "右滑");
				if (getCurSelWndShowState() != SHOW_NORMAL)
				{
					isAnimEnd = false;
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_right_out));
					mFlipper.showNext();
	
					new Thread(new Runnable() {
						public void run()
						{
							// Same listener pattern for a right fling, except that clearAnimation
							// and isAnimEnd = true run on every end.
							mFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation)
								{
									if (isAnimEnd == false)
									{
										if (getCurSelWndShowState() == SHOW_NORMAL)
											mFlipper.setVisibility(View.GONE);
										else
											mFlipper.setDisplayedChild(0);
									}
									mFlipper.clearAnimation();
									isAnimEnd = true;
								}
		
								public void onAnimationRepeat(Animation animation)
								{
								}
		
								// Steps the selected window back one channel once per fling, under
								// the same conditions as the left fling.
								public void onAnimationStart(Animation animation)
								{
									if (isAnimEnd == false)
									{
										Log.e(logtag, "start change playing");
										if (getCurSelWndShowState() == SHOW_MAX)
										{
											if (mDisplayManager.isPlaying(getCurSelWnd()))
												changePlayingChannel(getCurSelWnd(), false, SHOW_MAX);
										}
									}
								}
							});
						}
					}).run();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			View curView = mDisplayManager.getSurfaceView(getCurSelWnd());
			// Toggles the selected window between the grid (SHOW_NORMAL) and being shown alone
			// (SHOW_MAX). The stored state changes only if the layout actually changed.
			if (getCurSelWndShowState() == SHOW_NORMAL)  //要全屏的窗口是非全屏状态
			{
				if (ChangeCurSelWndShowState(curView, SHOW_MAX, getCurSelWndOldShowState()) == true)
				{
					setCurSelWndShowState(SHOW_MAX);
				}
			}
			else if (getCurSelWndShowState() == SHOW_MAX)  //要全屏的窗口已经全屏
			{
				if (ChangeCurSelWndShowState(curView, SHOW_NORMAL, getCurSelWndShowState()) == true)
				{
					setCurSelWndShowState(SHOW_NORMAL);
				}
			}
			// Every window is told to draw its background after a double tap, since window sizes
			// and parents may have changed.
			for (int i = 0; i < MAX_WND_NUM; i++)
			{
				mDisplayManager.setDrawBK(i, true);
			}
			return true;
		}
	}

	/**
	 * Runs on the looper passed in, the main looper in onCreate. msg.obj must be a Bundle;
	 * exceptions, including a wrong obj type, are caught and ignored so the handler keeps serving
	 * later messages.
	 */
	public class CtrlHandler extends Handler
	{
		public CtrlHandler(Looper looper)
		{
			super(looper);
		}

		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
				case DEVLIST_CTRL:
					Bundle bPlayData = (Bundle) msg.obj;
					PlayVideo(bPlayData);
					break;
				case PTZ_CTRL:
					Bundle bPtzCmd = (Bundle) msg.obj;
					doControlPTZ(bPtzCmd);
					break;
				default:
					break;
				}
			}
			catch (Exception e) {}

			super.handleMessage(msg);
		}
	}

}
