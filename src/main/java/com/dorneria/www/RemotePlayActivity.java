/*
 * Plays back recorded video from remote devices in up to four windows and can save the played
 * stream to files. The user picks a device, camera, date and time range in a control dialog. For
 * dev_type_pcdvr devices the native_B_ calls list the files in that range and play the one chosen
 * from a second dialog. For dev_type_dhipc devices AVNetSDK streams the range by time, and an
 * IAV_DataListener passes each buffer to the native_D_ decoder and to the optional saver.
 * mDisplayManager holds per-window state (device name, channel, playing, saving, playback handle,
 * start and end time) that every handler reads through getCurSelWnd(), while two daemon timers
 * drive save-file rollover and seek-bar progress.
 */
package com.dorneria.www;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorneria.display.DaHuaUserParam;
import com.dorneria.display.DevInfo;
import com.dorneria.display.VideoSurfaceView;
import com.dorneria.display.VideoSurfaceViewMgr;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RemotePlayActivity extends ActivityBase  implements View.OnTouchListener
{
	/**
	 * Number of playback windows. onCreate binds exactly four surface views, and every per-window
	 * loop runs over indices 0 to 3.
	 */
	public static final int  MAX_WND_NUM = 4;
	
	private static final String logtag = "Playback-Activity";
	
	/**
	 * Passed as the last argument to native_D_dahuaStart when the decoder for a time-range stream
	 * is set up.
	 */
	private static final int PLAY_DHPLAYBACK = 5;
	
	/**
	 * Seconds of played time one save file covers before the data callback closes it and opens the
	 * next. It is measured against playedTime, which is the native played time plus skippedTime.
	 */
	private static final int ONE_FILE_TOTAL_TIME = 300;
	
	/**
	 * Opens the control dialog only when the selected window is idle, so a playing window must be
	 * stopped first. Any exception is swallowed and the screen stays as it was.
	 */
	private OnClickListener mbtnStartPlayListener = new OnClickListener() 
	{
		
		@Override
		public void onClick(View v) {
			if (!mDisplayManager.isPlaying(getCurSelWnd()))
			{
				try
				{
					showDialogPlayControl();
				}
				catch(Exception e)
				{
					
				}
			}
		}
	};
	
	/**
	 * Tears down the selected window. Saving is switched off and queued frames are dropped before
	 * the device-type-specific stop. The window's name, channel and playing flag are then reset
	 * and setDrawBK is raised.
	 */
	private OnClickListener mbtnStopPlayListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			int iWndIndex = getCurSelWnd();
			if (mDisplayManager.isPlaying(iWndIndex))
			{
				/*
					如果正在保存   先停止保存
				 */
				mDisplayManager.setSaving(iWndIndex, false);
				
				mDisplayManager.emptyQueue(iWndIndex);
				
				 
				Log.d(logtag,"stop remoteplay wnd index :"+iWndIndex + "server name  "+ mDisplayManager.getStrDeviceName(iWndIndex)
						+ "channel NO : " + mDisplayManager.getiChannel(iWndIndex) 
						+ "local Index :"+miSelFileLocalIndex);

				DevInfo devInfo = mDisplayManager.getDevInfo(iWndIndex);
				try
				{
					// A dev_type_pcdvr file is stopped by miSelFileLocalIndex, the position last
					// chosen in the file dialog.
					if(devInfo.getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr)))
					{
						Log.e(logtag, "start stopAllPlay");

						mNvrApplication.native_B_questStopFile(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex), miSelFileLocalIndex);
					}
					else if(devInfo.getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_dhipc)))
					{
						playback = mDisplayManager.getDhPlayback(iWndIndex);
						if(playback != null)
						{
							// isStopInputData is raised first so the data callback drops any
							// buffer that still arrives while the save, the stream and the decoder
							// are shut down in that order.
							isStopInputData = true;
							playbackSeeckbar.setVisibility(SeekBar.INVISIBLE);
							playbackSeeckbar.setProgress(0);
							
							mNvrApplication.native_D_dahuaStopSave();
							AVNetSDK.AV_StopPlayBack(playback);
							
							// Cleared so that progress and save-file times of the next playback
							// start from its own beginning rather than from an old seek offset.
							skippedTime = 0;
							
							mNvrApplication.native_D_dahuaStop(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex));
							playback = null;
							mDisplayManager.setDhPlayback(iWndIndex, null);
							
							// isSaving is activity-wide, so clearing it lets Start Save open a new
							// file later.
							isSaving = false;
						}
					}
				}
				catch(Exception e)
				{
					
				}
				
				mDisplayManager.emptyStrDeviceName(iWndIndex);
				mDisplayManager.setiChannel(iWndIndex, -1);
				mDisplayManager.setPlaying(iWndIndex, false);
				mDisplayManager.setDrawBK(iWndIndex, true);
			}
		}
	};
	
	private OnClickListener mbtnStartSaveListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// Starting a save needs a playing window that is not already saving; otherwise the
			// click does nothing.
			if (mDisplayManager.isPlaying(getCurSelWnd()) && (!mDisplayManager.isSaving(getCurSelWnd())))
			{
				try
				{
					if(mDisplayManager.getDevInfo(getCurSelWnd()).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr)))
					{
						mNvrApplication.native_B_questStartSave(mDisplayManager.getStrDeviceName(getCurSelWnd()), 
								mDisplayManager.getiChannel(getCurSelWnd()), miSelFileLocalIndex);
					}
					else if(mDisplayManager.getDevInfo(getCurSelWnd()).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_dhipc)))
					{
						// isSaving covers the whole activity, not one window, so only one
						// dev_type_dhipc save can run at a time and a second request gets this
						// toast instead.
						if(   !isSaving  ) 
						{
							
							// The position at which saving starts is the native played time plus
							// the seconds skipped by seeking. Example: 90 played plus 600 skipped
							// gives 690, which for a start of 10:00:00 names the file 10:11:30. It
							// is also the baseline the rollover check measures 300 seconds from.
							playedTime = mNvrApplication.native_D_dahuaGetPlayedTime(mDisplayManager.getStrDeviceName(getCurSelWnd()), 
									mDisplayManager.getiChannel(getCurSelWnd()));
							
							playedTime += skippedTime;
							
							// The init flag makes the next buffer in the data callback open the
							// file with native_D_dahuaStartSave before writing, so the file name
							// must exist before saving is switched on.
							mDisplayManager.setInitSave(getCurSelWnd(), true);
							createSaveFileName(getCurSelWnd(),playedTime);
							
							// Set last so the data callback never sees saving on without the init
							// flag and the file name already in place.
							mDisplayManager.setSaving(getCurSelWnd(), true);
						}
						else
						{
							Toast.makeText(RemotePlayActivity.this, RemotePlayActivity.this.getString(R.string.remoteplay_close_another_save), 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		
	};
	
	private OnClickListener mbtnStopSaveListener = new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			if (mDisplayManager.isPlaying(getCurSelWnd()))
			{
				// The window's saving flag is cleared before the native save is closed, so the
				// data callback stops writing first.
				mDisplayManager.setSaving(getCurSelWnd(), false);
				try
				{
					if(mDisplayManager.getDevInfo(getCurSelWnd()).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr)))
					{
						mNvrApplication.native_B_questStopSave(mDisplayManager.getStrDeviceName(getCurSelWnd()), 
								mDisplayManager.getiChannel(getCurSelWnd()), miSelFileLocalIndex);
					}
					else if(mDisplayManager.getDevInfo(getCurSelWnd()).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_dhipc)))
					{
						// Only the dev_type_dhipc branch clears isSaving; the dev_type_pcdvr save
						// is stopped entirely by the native call.
						mNvrApplication.native_D_dahuaStopSave();
						isSaving = false;
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		
	};
	
	/**
	 * Daemon timer for the save-rollover task. stopAllPlay cancels it, and a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	Timer timer = new Timer(true);
	/**
	 * Runs on the main thread and only raises isChangeSaveFile. The data callback reads that
	 * volatile flag on its own thread and decides there whether to change files.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case 1:
				isChangeSaveFile = true;
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Every TIMER_PERIOD while a save runs, posts message 1 to the handler, so the rollover check
	 * runs at most once per ten seconds rather than on every buffer.
	 */
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run() {
			if (isSaving)
			{
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
		
	};
	
	/**
	 * Daemon timer for progressTask. stopAllPlay cancels it together with the rollover timer.
	 */
	Timer progressTimer = new Timer(true);
	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case 1:
				try
				{
					long playedTime = mNvrApplication.native_D_dahuaGetPlayedTime(mDisplayManager.getStrDeviceName(getCurSelWnd()), 
											mDisplayManager.getiChannel(getCurSelWnd()));
					
					playedTime += skippedTime;
					playbackSeeckbar.setProgress((int)(playedTime * 100 / playbackTotalTime) );
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Posts a progress update each second, only while the selected window is enlarged (SHOW_MAX).
	 */
	private TimerTask progressTask = new TimerTask()
	{
		@Override
		public void run() {
			if (getCurSelWndShowState() == SHOW_MAX)
			{
				Message message = new Message();
				message.what = 1;
				progressHandler.sendMessage(message);
			}
		}
		
	};
	
	/**
	 * The device picked in the control dialog's device spinner. It stays set across dialog
	 * openings and chooses which branch the OK button takes.
	 */
	private DevInfo devInfo = null;
	
	/**
	 * Period of the save-rollover task in milliseconds, which is also its first delay.
	 */
	private static final long TIMER_PERIOD = 10*1000;  //ms
	
	/**
	 * 1 when the sub-stream box is checked and 0 otherwise. native_B_questPlayFile gets it as a
	 * boolean, and dhPlayback sends mSelectedStream + 1 as nSubType.
	 */
	private int mSelectedStream;
	
	/**
	 * Gesture detector fed by onTouch for all four windows; double taps on it switch the window
	 * layout.
	 */
	private GestureDetector mgd = null;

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
		// Streams are stopped while the window state still names them, and only then is that state
		// emptied and the draw thread cancelled. Exceptions are ignored so teardown still reaches
		// super.onDestroy.
		try
		{
			stopAllPlay();
		}
		catch(Exception e)
		{
			
		}

		mDisplayManager.emptyElement();
		mDisplayManager.cancelThread();
		super.onDestroy();
		Log.d(logtag, "==========================onDestroy()==========================");
	}
	
    /**
     * The back key stops all playback before normal key handling, so Back ends playback before
     * the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
				stopAllPlay();
		}
		catch(Exception e)
		{
			
		}
    	
        return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * Stops every playing window much as the stop button does. Each window's own stored file index
     * is used, and for dev_type_dhipc the native buffer is also cleared and the played time reset.
     * Both timers are cancelled at the end, so after a call no progress or rollover updates happen
     * for the rest of this activity. It may run twice (Back, then onDestroy), and a repeated
     * Timer.cancel has no further effect.
     */
    private void stopAllPlay()
    {
		for (int iWndIndex = 0; iWndIndex < MAX_WND_NUM; iWndIndex++)
		{
			if (mDisplayManager.isPlaying(iWndIndex))
			{
				mDisplayManager.emptyQueue(iWndIndex);
				
				/*
				 * 如果保存时主动关掉播放，停止保存
				 */
				mDisplayManager.setSaving(iWndIndex, false);

					try {
						if (mDisplayManager.getDevInfo(iWndIndex).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr))) {
							Log.e(logtag, "start stopAllPlay");

							mNvrApplication.native_B_questStopFile(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex), mDisplayManager.getMiFileLocalIndex(iWndIndex));

						} else if (mDisplayManager.getDevInfo(iWndIndex).getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_dhipc))) {
							playback = mDisplayManager.getDhPlayback(iWndIndex);
							if (playback != null) {
								isStopInputData = true;

								mNvrApplication.native_D_dahuaStopSave();
								AVNetSDK.AV_StopPlayBack(playback);

								mNvrApplication.native_D_dahuaClearBuffer(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex));
								mNvrApplication.native_D_dahuaResetPlayedTime(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex));

								skippedTime = 0;

								mNvrApplication.native_D_dahuaStop(mDisplayManager.getStrDeviceName(iWndIndex), mDisplayManager.getiChannel(iWndIndex));
								playback = null;
								mDisplayManager.setDhPlayback(iWndIndex, null);

								this.isSaving = false;
							}
						}
					} catch (Exception e) {

					}
				
				// Clearing the name and setting channel -1 marks the window as holding no stream.
				// setDrawBK is raised so the window is shown empty.
				mDisplayManager.setStrDeviceName(iWndIndex, null);
				mDisplayManager.setiChannel(iWndIndex, -1);
				mDisplayManager.setPlaying(iWndIndex, false);
				mDisplayManager.setDrawBK(iWndIndex, true);
			}
		}
		
		progressTimer.cancel();
		timer.cancel();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(logtag, "==========================onCreate! ==========================");
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below, which all read views from it.
		setContentView(R.layout.remoteplayactivity);

		// The screen stays on and the keyguard is disabled while this activity plays. The lock
		// object is kept on mNvrApplication.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		mNvrApplication.mLock = mNvrApplication.mKeyGuardManager.newKeyguardLock("FilePlayActivity");
		mNvrApplication.mLock.disableKeyguard();
		
		// The four surface views become windows 0 to 3. Each routes its touches to onTouch, which
		// selects the window.
		mDisplayManager.setSurfaceView(0, (VideoSurfaceView)findViewById(R.id.remoteplayactivity_playwnd1));
		mDisplayManager.setSurfaceView(1, (VideoSurfaceView)findViewById(R.id.remoteplayactivity_playwnd2));
        mDisplayManager.setSurfaceView(2, (VideoSurfaceView)findViewById(R.id.remoteplayactivity_playwnd3));
        mDisplayManager.setSurfaceView(3, (VideoSurfaceView)findViewById(R.id.remoteplayactivity_playwnd4));
        
        mDisplayManager.getSurfaceView(0).setOnTouchListener(this);
        mDisplayManager.getSurfaceView(1).setOnTouchListener(this);
        mDisplayManager.getSurfaceView(2).setOnTouchListener(this);
        mDisplayManager.getSurfaceView(3).setOnTouchListener(this);

		// Display type and window count are set before the draw thread starts, which onDestroy
		// later stops with cancelThread.
		mDisplayManager.setmDisplayType(VideoSurfaceViewMgr.DISPLAY_TYPE_FILESTREAM);
		mDisplayManager.setMiMaxDisplayNum(MAX_WND_NUM);
		
		mDisplayManager.StartDrawVideoThread();
        
		mbtnStartPlay = (Button)findViewById(R.id.remoteplayactivity_startplaybtn);
		mbtnStopPlay = (Button)findViewById(R.id.remoteplayactivity_stopplaybtn);
		mbtnStartPlay.setOnClickListener(mbtnStartPlayListener);
		mbtnStopPlay.setOnClickListener(mbtnStopPlayListener);
		
		mbtnStartSave = (Button)findViewById(R.id.remoteplayactivity_startsavebtn);
		mbtnStopSave = (Button)findViewById(R.id.remoteplayactivity_stopsavebtn);
		mbtnStartSave.setOnClickListener(this.mbtnStartSaveListener);
		mbtnStopSave.setOnClickListener(this.mbtnStopSaveListener);
		
		mgd = new GestureDetector(RemotePlayActivity.this, new LearnGestureListener());
		
		// Fixed 8-byte header filled once here. Its first 6 bytes start the decoder input of each
		// new stream, and all 8 head every save file.
		headerBuffer[0] = 0x44;
		headerBuffer[1] = 0x41;
		headerBuffer[2] = 0x48;
		headerBuffer[3] = 0x55;
		headerBuffer[4] = 0x41;
		headerBuffer[5] = 0x00;
		headerBuffer[6] = 0x00;
		headerBuffer[7] = 0x00;
		
		// Dialogs and the seek bar are built before the timers start, since progressHandler writes
		// to playbackSeeckbar.
		createDialogPlayControl();
		createDialogFileInfo();
		
		createSeekBar();
		if (progressTimer != null)
		{
			// The first progress update comes after one second and then every second. The rollover
			// task first runs after TIMER_PERIOD and then every TIMER_PERIOD.
			progressTimer.schedule(progressTask, 1000, 1000);
		}
		if (timer != null)
		{
			timer.schedule(task, TIMER_PERIOD,TIMER_PERIOD);
		}
		
		// When the base state is SHOW_NORMAL, window 0 is enlarged at start, so playback begins in
		// the single-window layout.
		if (getCurSelWndShowState() == SHOW_NORMAL)
		{
			if (this.ChangeCurSelWndShowState(mDisplayManager.getSurfaceView(0), SHOW_MAX,getCurSelWndOldShowState()))
				setCurSelWndShowState(SHOW_MAX);
		}
	}
	
	/*
	 *  touch下的手势功能
	 */
	@Override
	public boolean onTouch(View view,MotionEvent event)
	{
		// Maps the touched surface to updateCurSelWnd with index + 1. The event then goes to the
		// gesture detector, whose result decides whether this view keeps receiving the gesture.
		if(view == mDisplayManager.getSurfaceView(0))
		{
			updateCurSelWnd(0+1);
		}
		else if(view == mDisplayManager.getSurfaceView(1))
		{
			updateCurSelWnd(1+1);
		}
		else if(view == mDisplayManager.getSurfaceView(2))
		{
			updateCurSelWnd(2+1);
		}
		else if(view == mDisplayManager.getSurfaceView(3))
		{
			updateCurSelWnd(3+1);
		}
		return mgd.onTouchEvent(event);
	}

	
	/*
	 * 手势监听类
	 */
	public class LearnGestureListener extends SimpleOnGestureListener
	{

		/**
		 * Returning true makes onTouch consume ACTION_DOWN, so the view keeps getting the rest of
		 * the gesture and double taps can be detected.
		 */
		@Override
		public boolean onDown(MotionEvent ev)
		{
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev)
		{
			return true;
		}

		@Override
		public void onShowPress(MotionEvent ev)
		{
			
		}
		
		@Override
		public void onLongPress(MotionEvent ev)
		{
			// A long press only shows a toast; it changes no playback state.
			showToast("onLongPress");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return true; 
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			
			// Toggles the selected window between the grid and the enlarged layout. Going to
			// SHOW_MAX passes the stored old state, while going back passes SHOW_MAX so the view
			// is taken out of the enlarged container. Every window then gets setDrawBK after the
			// relayout.
			View curView = mDisplayManager.getSurfaceView( getCurSelWnd() );
			
			if (getCurSelWndShowState() == SHOW_NORMAL)
			{
				if (ChangeCurSelWndShowState(curView, SHOW_MAX,getCurSelWndOldShowState()))
				{
					setCurSelWndShowState(SHOW_MAX);
				}
			}
			else if (getCurSelWndShowState() == SHOW_MAX)
			{
				if (ChangeCurSelWndShowState(curView, SHOW_NORMAL,getCurSelWndShowState()))
				{
					setCurSelWndShowState(SHOW_NORMAL);
				}
			}
			
		    for(int i = 0;i<MAX_WND_NUM;i++)
			{
		    	mDisplayManager.setDrawBK(i, true);
			}
		    
			return true;
		}
	}
	
	//self::function: get all devname to dialog spiner
	public boolean getAllDevNameToSpinerAdapter()
	{
		// Rebuilds the device list from every key of mMapDevInfoMgr, in the map's iteration order.
		// It always returns true.
		mSpinerAdapterDevice.clear();
		mSpinerAdapterDevice.notifyDataSetChanged();
		
		String strKey = null;
		
		Iterator<Map.Entry<String, DevInfo>> iter = mNvrApplication.mMapDevInfoMgr.entrySet().iterator();  
		while (iter.hasNext()) 
		{ 
			Map.Entry<String, DevInfo> entry = iter.next(); 
			strKey = entry.getKey(); 
			
			mSpinerAdapterDevice.add(strKey);
		} 
		mSpinerAdapterDevice.notifyDataSetChanged();
		return true;
	}

	public void createSeekBar(){
		// Max 100 makes progress a percentage of the chosen time range, which both the timer and
		// the seek math rely on.
		playbackSeeckbar = (SeekBar)findViewById(R.id.playback_playseekbar);
		playbackSeeckbar.setMax(100);
		//開始時不顯示
		playbackSeeckbar.setVisibility(SeekBar.INVISIBLE);
		
		playbackSeeckbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
					// Only drags by the user seek. setProgress calls from progressHandler arrive
					// with fromUser false and do not trigger a seek.
					if(fromUser)
					{
						// Input is blocked first so buffers from the old position are dropped
						// while the seek runs.
						isStopInputData = true;
						
						// A running save is closed, because after a seek its file would jump in
						// time.
						if (mDisplayManager.isSaving(getCurSelWnd()))
						{
							mDisplayManager.setSaving(getCurSelWnd(), false);
							mNvrApplication.native_D_dahuaStopSave();
							
							isSaving = false;
						}
						
						AV_Time sTime = mDisplayManager.getSTime(getCurSelWnd());
						AV_Time eTime = mDisplayManager.getETime(getCurSelWnd());
						long nStartTime = ProtocolDefine.getSeconds(sTime);
						long nEndTime = ProtocolDefine.getSeconds(eTime);
						// The offset is the progress fraction of the range. Example: 10:00:00 to
						// 10:10:00 is 600 s, and progress 25 gives 150 s, so the seek goes to
						// 10:02:30 and skippedTime holds 150 for every later played-time reading.
						long nPassTime = (long)(progress*1.0/seekBar.getMax() * (nEndTime - nStartTime));
						long nCurTime = nStartTime + nPassTime;
						skippedTime = nPassTime;
						
						AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
						
						AV_IN_Seek rePram = new AV_IN_Seek();
						rePram.stuPlayPos = curTime;
						rePram.nSeekType= 0;
						
						// AV_SeekPlayBack is treated as successful only when it returns 0.
						int ret = AVNetSDK.AV_SeekPlayBack(mDisplayManager.getDhPlayback(getCurSelWnd()), rePram, null);
						if(ret == 0)
						{
							// The queue is emptied and the native player and sync state are reset
							// on a worker thread. isDragSeekBar is set before input is re-enabled,
							// so the first new buffer already sees it.
							new Thread(new Runnable(){

								@Override
								public void run() {
									mDisplayManager.emptyQueue(getCurSelWnd());
									mNvrApplication.native_D_dahuaResetPlayer(mDisplayManager.getStrDeviceName(getCurSelWnd()), mDisplayManager.getiChannel(getCurSelWnd()));
									mNvrApplication.native_D_dahuaResetDHSyn(mDisplayManager.getStrDeviceName(getCurSelWnd()), mDisplayManager.getiChannel(getCurSelWnd()));

									
									isDragSeekBar = true;
									isStopInputData = false;
								}
							}).start();
							Log.e(logtag, "成功");
						}
						else
						{
							// The seek failed, so playback goes on from where it was.
							isStopInputData = false;
						}
					}
			}
		});
	}
	
	//控制面板对象
	private Dialog mDlgRemotePlayControl = null;
	private View mViewRemotePlayControl = null;
	
	private Button mbtnStartPlay = null;
	private Button mbtnStopPlay = null;

	private Button mbtnStartSave = null;
	private Button mbtnStopSave = null;
	
	private Spinner mSpinerDevice = null;
	private ArrayList<String> mSpinListDevice = null;
	private ArrayAdapter<String> mSpinerAdapterDevice = null;
	
	private Spinner mSpinerCamera = null;
	private ArrayList<String> mSpinListCamera = null;
	private ArrayAdapter<String> mSpinerAdapterCamera = null;
	
	private DatePicker mDate_picker = null;
	private EditText mBegintime_h = null;
	private EditText mBegintime_m = null;
	private EditText mBegintime_s = null;
	private EditText mEndtime_h = null;
	private EditText mEndtime_m = null;
	private EditText mEndtime_s = null;
	private CheckBox mCheckSubStream = null;
	private Button mbtnRemotePlayControl_ok = null;
	private Button mbtnRemotePlayControl_no = null;
	
	//存储当前选定的设备名称，和设备当前选中摄像头通道号
	private String mSelDevName = null;
	/**
	 * Camera position in the camera spinner. It is -1 until a device with cameras is chosen, and
	 * checkRemoteFileInfo needs it to be 0 or more.
	 */
	private int miSelChannelNo = -1;
	/**
	 * Position of the chosen file in the file list. It is -1 until the file dialog has been shown.
	 */
	private int miSelFileLocalIndex = -1;
	
	//文件信息
	private Dialog mDlgRemoteFileInfo = null;
    private View mViewFileInfo = null;
    private ListView mListViewFileInfo = null;
    private List<String> mListFileInfo = null;
    private ArrayAdapter<String> mListViewAdapterFileInfo = null;
    private Button mbtnFileInfo_ok = null;
    private Button mbtnFileInfo_no = null;
    
    private SeekBar playbackSeeckbar = null;
    
    /**
     * Handle of the most recently opened AVNetSDK stream. Each window's own handle lives in
     * mDisplayManager, and the stop paths reload it from there.
     */
    private AV_HANDLE playback = null;
    
    private byte[] headerBuffer = new byte[8];
    /**
     * Position, in seconds, at which the current save file started. The rollover check compares
     * new readings against it.
     */
    private long playedTime = -1;
    /**
     * Length in seconds of the chosen dev_type_dhipc range. It is set by the OK button and stays
     * -1 before the first playback.
     */
    private long playbackTotalTime = -1;
    /**
     * Seconds jumped by the last seek. It is added to every native played-time reading and reset
     * to 0 when playback stops.
     */
    private long skippedTime = 0;
    /**
     * Set after a successful seek; the data callback clears it with the next buffer it passes on.
     */
    private volatile boolean isDragSeekBar = false;
    
    /**
     * Read on the SDK callback thread, hence volatile. While true, every incoming buffer is
     * ignored; it starts true and is cleared only when a stream opens or a seek completes.
     */
    private volatile boolean isStopInputData = true;
    /**
     * Activity-wide save state. The data callback sets it once a file has been opened, and the
     * stop paths clear it.
     */
    private boolean isSaving = false;
    /**
     * Raised by the timer's handler and cleared by the data callback after each rollover check.
     */
    private volatile boolean isChangeSaveFile = false;
    /**
     * Built by createSaveFileName and read by the data callback when it opens the next file.
     */
    private String mSaveFileName = null;
    
    /**
     * Builds the control dialog once, from onCreate. Its listeners are attached each time
     * showDialogPlayControl opens it. Default times are all "0", which pass validation because
     * equal start and end are allowed.
     */
    public void createDialogPlayControl()
    {
    	mViewRemotePlayControl = getLayoutInflater().inflate(R.layout.remoteplayactivity_playcontrol, null);
    	mDlgRemotePlayControl = new Dialog(this);
    	mDlgRemotePlayControl.setContentView(mViewRemotePlayControl);
    	mDlgRemotePlayControl.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	
    	mSpinerDevice = (Spinner)mViewRemotePlayControl.findViewById(R.id.spinner_remoteplaydevsvrname);
    	mSpinerCamera = (Spinner)mViewRemotePlayControl.findViewById(R.id.spinner_remoteplaycameralist);

        mDate_picker = (DatePicker)mViewRemotePlayControl.findViewById(R.id.datepiker_remoteplay);
        mBegintime_h = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_begintime_h);
        mBegintime_m = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_begintime_m);
        mBegintime_s = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_begintime_s);
        mEndtime_h = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_endtime_h);
        mEndtime_m = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_endtime_m);
        mEndtime_s = (EditText)mViewRemotePlayControl.findViewById(R.id.edittext_remoteplay_endtime_s);
        
        mCheckSubStream = (CheckBox)mViewRemotePlayControl.findViewById(R.id.remoteCheckSubStream);
    	
    	mbtnRemotePlayControl_ok = (Button)mViewRemotePlayControl.findViewById(R.id.remoteplaycontrol_ok);
    	mbtnRemotePlayControl_no = (Button)mViewRemotePlayControl.findViewById(R.id.remoteplaycontrol_no);
    	
    	// The listener is not attached yet, so mSelectedStream is set by hand to match the checked
    	// box.
    	mCheckSubStream.setChecked(true);
    	mSelectedStream = 1;
    	
    	mBegintime_h.setText("0");
    	mBegintime_m.setText("0");
    	mBegintime_s.setText("0");
        mEndtime_h.setText("0");
        mEndtime_m.setText("0");
        mEndtime_s.setText("0");
        
    	mSpinListDevice = new ArrayList<String>();
        mSpinerAdapterDevice = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mSpinListDevice);
        mSpinerAdapterDevice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.getAllDevNameToSpinerAdapter();
        mSpinerDevice.setAdapter(mSpinerAdapterDevice);
        mSpinerDevice.setPrompt(getString(R.string.remoteplaycontrol_server_spinner));

        mSpinListCamera = new ArrayList<String>();
        mSpinerAdapterCamera = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mSpinListCamera);
        mSpinerAdapterCamera.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.getAllDevNameToSpinerAdapter();
        mSpinerCamera.setAdapter(mSpinerAdapterCamera);
        mSpinerCamera.setPrompt(getString(R.string.remoteplaycontrol_camera_spinner));
        
        mDlgRemotePlayControl.setTitle(getString(R.string.remoteplaycontrol_title));

        // An empty name and channel -1 mean that nothing has been chosen yet in the dialog.
        mSelDevName = "";
        miSelChannelNo = -1;
    }
    
    //根据当前文件选择框中的内容，更新服务器下拉摄像头列表
    private void updateSpinerCameraInfo(String strDevName)
    {
    	//获取设备的摄像头列表，添加到监视摄像头列表中
    	if (mSpinListCamera != null)
    	{
    		// Rebuilds the camera list for the named device. It returns with the list left empty
    		// when the device has no description list or its first entry is null. The loop takes
    		// getTotalCamNum entries, so the array must hold at least that many.
    		mSpinerAdapterCamera.clear();
    		mSpinerAdapterCamera.notifyDataSetChanged();
    		
    		//根据设备名称，在map中查找到该设备，获取设备中摄像头通道描述信息添到到spinercameraname中
    		DevInfo devinfo = mNvrApplication.mMapDevInfoMgr.get(strDevName);
    		if (devinfo != null)
    		{
    			String[] strCameraDes = devinfo.getCameraDesList();
    			if (strCameraDes == null)
    			{
    				return;
    			}
  			
    			if (strCameraDes[0] == null)
    			{
    				return;
    			}
    			
    			// Channel 0 becomes the default so a channel is valid before the user touches the
    			// camera spinner.
    			if (devinfo.getTotalCamNum() > 0)
    				miSelChannelNo = 0;
    			
    			for(int i = 0; i < devinfo.getTotalCamNum(); i++)
    			{
    				mSpinListCamera.add(strCameraDes[i]);
    			}
    			mSpinerAdapterCamera.notifyDataSetChanged();
    		}
    	}
    }
    
    /*
	 * 功能：显示播放回放控制对话框
	 */
    public void showDialogPlayControl()
    {
    	// Listeners are set on every opening and replace the ones from earlier openings.
    	mSpinerDevice.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0)
    			{
					String strDevName = mSpinerAdapterDevice.getItem(position);
					if (strDevName != null)
					{
						mSelDevName = strDevName;
						//根据列表的选择获得服务器名称字符串，然后更新列表中的摄像头
						updateSpinerCameraInfo(mSelDevName);
						
						// Picking a device remembers its DevInfo and sets the sub-stream box:
						// unchecked for dev_type_pcdvr, checked for every other type.
						devInfo = mNvrApplication.getDevInfoFromMap(strDevName);
						if(devInfo.getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr)))
						{
							mCheckSubStream.setChecked(false);
						}
						else
						{
							mCheckSubStream.setChecked(true);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        mSpinerCamera.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0)
    			{
					// The spinner position is used directly as the channel number for both the
					// file query and the time-range stream.
					miSelChannelNo = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        if(devInfo != null && devInfo.getDevType().equals(getString(R.string.dev_type_pcdvr)))
        {
        	mCheckSubStream.setChecked(false);
        }
        else
        {
        	mCheckSubStream.setChecked(true);
        }
        
        mCheckSubStream.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mSelectedStream = 1;
				}
				else
				{
					mSelectedStream = 0;
				}
				
			}
		});
        
        mbtnRemotePlayControl_ok.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Hours must be 0-23 and minutes and seconds 0-59. Both times use the picker's
				// date, and the end may not be before the start; equal times pass.
				// An empty or non-numeric field gets the same tip as a value out of range.
				int wBHour, wBMinute, wBSecond, wEHour, wEMinute, wESecond;
				try
				{
					wBHour   = Integer.parseInt(mBegintime_h.getText().toString());
					wBMinute = Integer.parseInt(mBegintime_m.getText().toString());
					wBSecond = Integer.parseInt(mBegintime_s.getText().toString());
					wEHour   = Integer.parseInt(mEndtime_h.getText().toString());
					wEMinute = Integer.parseInt(mEndtime_m.getText().toString());
					wESecond = Integer.parseInt(mEndtime_s.getText().toString());
				}
				catch (NumberFormatException e)
				{
					showToast(getString(R.string.remoteplay_date_time_tipinfo));
					return;
				}
				       	
                //检验数据合法性，然后再进行时间获取
				if (   ((wBHour  < 0) || (wBHour   >= 24))
						|| ((wEHour  < 0) || (wEHour   >= 24))
						|| ((wBMinute< 0) || (wBMinute >= 60))
						|| ((wEMinute< 0) || (wEMinute >= 60))
						|| ((wBSecond< 0) || (wBSecond >= 60))
						|| ((wESecond< 0) || (wESecond >= 60))
						|| (wBHour > wEHour)
						|| ((wBHour == wEHour) && (wBMinute > wEMinute))
						|| ((wBHour == wEHour) && (wBMinute == wEMinute) && (wBSecond > wESecond))
				  )
				{
					showToast(getString(R.string.remoteplay_date_time_tipinfo));
				}
				else
				{
					// DatePicker months are 0-based, hence the + 1 for both times.
					AV_Time sTime = new AV_Time();
					AV_Time eTime = new AV_Time();
					
					sTime.nYear = mDate_picker.getYear();
					sTime.nMonth = mDate_picker.getMonth() + 1;
					sTime.nDay = mDate_picker.getDayOfMonth();
					sTime.nHour = wBHour;
					sTime.nMinute = wBMinute;
					sTime.nSecond = wBSecond;
					
					eTime.nYear = mDate_picker.getYear();
					eTime.nMonth = mDate_picker.getMonth() + 1;
					eTime.nDay = mDate_picker.getDayOfMonth();
					eTime.nHour = wEHour;
					eTime.nMinute = wEMinute;
					eTime.nSecond = wESecond;

					// Start and end are stored per window, because the seek bar and save-file
					// names of that window read them later.
					mDisplayManager.setSTime(getCurSelWnd(),sTime);
					mDisplayManager.setETime(getCurSelWnd(),eTime);
					
					mDlgRemotePlayControl.dismiss();
					
					// With no device chosen in the dialog, the device already held by the selected
					// window is used; if there is none, nothing plays.
					if (devInfo == null)
					{
						devInfo = mDisplayManager.getDevInfo(getCurSelWnd());
						
						if (devInfo == null)
						{
							return;
						}
					}
					
					//获取选定设备的摄像头列表中选定的摄像头文件相关信息，并放到文件列表对话框中
					try
					{
						// For dev_type_pcdvr, the file dialog appears only when the query found
						// files.
						if(devInfo.getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_pcdvr)))
						{
							if (checkRemoteFileInfo())
							{
								showDialogFileInfo();
							}
						}
						else if(devInfo.getDevType().equals(RemotePlayActivity.this.getString(R.string.dev_type_dhipc)))
						{
							//播放   大华
							mNvrApplication.native_D_dahuaClearBuffer(mDisplayManager.getStrDeviceName(getCurSelWnd()), mDisplayManager.getiChannel(getCurSelWnd()));
							mNvrApplication.native_D_dahuaResetPlayedTime(mDisplayManager.getStrDeviceName(getCurSelWnd()), mDisplayManager.getiChannel(getCurSelWnd()));
							dhPlayback(devInfo, miSelChannelNo, getCurSelWnd(), wBHour, wBMinute, wBSecond, wEHour, wEMinute, wESecond);
							// Differences per unit may be negative, since validation checks only
							// the whole order. Example: 10:05:30 to 11:00:00 gives 3600 - 300 - 30
							// = 3270 seconds.
							playbackTotalTime = (wEHour - wBHour)*3600+(wEMinute - wBMinute)*60+(wESecond - wBSecond);
							
							// The seek bar is shown only when the window is enlarged;
							// ChangeCurSelWndShowState hides it in the grid.
							if (getCurSelWndShowState() == SHOW_MAX){
								playbackSeeckbar.setProgress(0);
								playbackSeeckbar.setVisibility(SeekBar.VISIBLE);
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
        });
        
        mbtnRemotePlayControl_no.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				mDlgRemotePlayControl.dismiss();
			}
        });
        
        mDlgRemotePlayControl.show();
    }
    
    /**
     * Builds begin and end SYSTEMTIME values from the picker and the fields the OK button already
     * checked, then asks the native side for the file list. It returns true only when that call
     * returns more than 0 and the list has been rebuilt.
     */
    private boolean checkRemoteFileInfo()
    {
    	boolean result = false;
		
		if ("" != mSelDevName && miSelChannelNo >= 0)
		{
			//就是用户选择了要进行操作的设备名称
			SYSTEMTIME begintime = new SYSTEMTIME();
			begintime.wYear = mDate_picker.getYear();
			begintime.wMonth = mDate_picker.getMonth() + 1;
			begintime.wDayOfWeek = 0;
			begintime.wDay = mDate_picker.getDayOfMonth();
			begintime.wHour = Integer.parseInt(mBegintime_h.getText().toString());
			begintime.wMinute = Integer.parseInt(mBegintime_m.getText().toString());
			begintime.wSecond = Integer.parseInt(mBegintime_s.getText().toString());
			begintime.wMilliseconds = 0;
					
			SYSTEMTIME endtime = new SYSTEMTIME();
			endtime.wYear = mDate_picker.getYear();
			endtime.wMonth = mDate_picker.getMonth() + 1;
			endtime.wDayOfWeek = 0;
			endtime.wDay = mDate_picker.getDayOfMonth();
			endtime.wHour = Integer.parseInt(mEndtime_h.getText().toString());
			endtime.wMinute = Integer.parseInt(mEndtime_m.getText().toString());
			endtime.wSecond = Integer.parseInt(mEndtime_s.getText().toString());
			endtime.wMilliseconds = 0;
			
			int iReturnValue = mNvrApplication.native_B_getCameraFileList(mSelDevName, miSelChannelNo, begintime, endtime);
			if (iReturnValue > 0)
			{
				mListFileInfo.clear();
				mListViewAdapterFileInfo.notifyDataSetChanged();
	    		
	    		// The file count is read separately from the list call; each index below 0 to
	    		// count - 1 is then looked up by position.
	    		int iFileNum = mNvrApplication.native_B_getFileNumber(mSelDevName, miSelChannelNo);
	    		
	    		for(int i = 0; i < iFileNum ;i++)
	    		{
	    			tFileInfo fileinfo = mNvrApplication.native_B_findFileInfoViaLocal(mSelDevName, miSelChannelNo, i);
	    			// An entry whose info is null is listed without its times, so list positions
	    			// always equal i.
	    			String FileName = "file-" + (i+1) + "--";
	    			if (fileinfo != null)
	    			{
	    				// Times are not zero-padded. Example: file 3 running 9:05:00 to 9:10:00
	    				// shows as file-3--[9:5:0--9:10:0].
	    				FileName += "[" + fileinfo.stBeginTime.wHour +":"+ fileinfo.stBeginTime.wMinute + ":" +fileinfo.stBeginTime.wSecond;
	    				FileName += "--";
	    				FileName += fileinfo.stEndTime.wHour +":"+ fileinfo.stEndTime.wMinute + ":" +fileinfo.stEndTime.wSecond+"]";
	    			}
	    			mListFileInfo.add(FileName);
	    		}
	    		mListViewAdapterFileInfo.notifyDataSetChanged();
	    		mListViewFileInfo.invalidate();
	    		
	    		return true;
			}
			else
			{
				Log.d(logtag, "native_B_getCameraFileList() return value <=0 ");
			}
		}
		else
		{
			Log.d(logtag, "mSlectedDevName is blank or miSlectedChannelNo < 0");
		}
		
		return result;
    }
    
    /**
     * The new list becomes mListFileInfo, and the adapter in createDialogFileInfo is built over
     * this same list, so edits made in checkRemoteFileInfo show after notifyDataSetChanged.
     */
    private List<String> getFileInfoListData() 
    {
    	//文件信息列表
		mListFileInfo = new ArrayList<String>();
		
		return mListFileInfo;
    }
    
    public void createDialogFileInfo()
    {
    	mViewFileInfo = getLayoutInflater().inflate(R.layout.remoteplayactivity_fileinfo, null);
    	mDlgRemoteFileInfo = new Dialog(this);
    	mDlgRemoteFileInfo.setContentView(mViewFileInfo);
    	mDlgRemoteFileInfo.setTitle(getString(R.string.remoteplayfileinfo_title));
    	mDlgRemoteFileInfo.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	
    	mListViewAdapterFileInfo = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getFileInfoListData());
		mListViewFileInfo = (ListView)mViewFileInfo.findViewById(R.id.remoteplay_fileinfo_list);
		mbtnFileInfo_ok = (Button)mViewFileInfo.findViewById(R.id.remoteplay_fileinfosel_ok);
		mbtnFileInfo_no = (Button)mViewFileInfo.findViewById(R.id.remoteplay_fileinfosel_no);
		
		mListViewFileInfo.setAdapter(mListViewAdapterFileInfo);
		mListViewFileInfo.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// The file chosen last, kept in lastPosition, starts checked.
		mListViewFileInfo.setItemChecked(lastPosition, true);
		mListViewFileInfo.setCacheColorHint(Color.TRANSPARENT);
    }
    
    /**
     * Static, so the last file position survives across instances of this activity in the same
     * process.
     */
    private static int lastPosition = 0; 
    
    public void showDialogFileInfo()
    {
    	// Preset so that pressing OK without tapping a row plays the file at the last chosen
    	// position.
    	miSelFileLocalIndex = lastPosition;
    	mListViewFileInfo.setOnItemClickListener(new OnItemClickListener()
    	{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (position>= 0)
				{
					// The name is used only for the log line; playback goes by position.
					String strFileName = mListFileInfo.get(position);
					
					miSelFileLocalIndex = position;
					lastPosition = position;
					Log.d(logtag, "remoteplay file name is :" + strFileName +" local Index : "+miSelFileLocalIndex);
				}
			}
		});
    	
    	mbtnFileInfo_ok.setOnClickListener(new OnClickListener()
    	{

			@Override
			public void onClick(View v)
			{
				mDlgRemoteFileInfo.dismiss();

				if (miSelFileLocalIndex > -1)
				{
					// A file already playing in this window is stopped first, using the index
					// stored for that window rather than the new one.
					if (mDisplayManager.isPlaying(getCurSelWnd()))
					{
						Log.e(logtag, "start stopAllPlay");
						
						/*
						 * 如果当前窗口正在放，先停止
						 */
						mDisplayManager.emptyQueue(getCurSelWnd());
						mNvrApplication.native_B_questStopFile(mDisplayManager.getStrDeviceName(getCurSelWnd()), 
								mDisplayManager.getiChannel(getCurSelWnd()), mDisplayManager.getMiFileLocalIndex(getCurSelWnd()));
						mDisplayManager.setPlaying(getCurSelWnd(), false);
						mDisplayManager.setDrawBK(getCurSelWnd(), true);
					}
					
					boolean bPlay = false;
					try
					{
						// Only a failed sub-stream request shows the alert; a failed main-stream
						// request is just logged.
						if(mSelectedStream == 1)
						{
							bPlay = mNvrApplication.native_B_questPlayFile(mSelDevName, miSelChannelNo, miSelFileLocalIndex, true);
							
							if(!bPlay)
							{
								new AlertDialog.Builder(RemotePlayActivity.this).setMessage(getString(R.string.playcontrol_operator_tipinfo))
								.setPositiveButton("ok", null).show();
							}
						}
						else
							bPlay = mNvrApplication.native_B_questPlayFile(mSelDevName, miSelChannelNo, miSelFileLocalIndex, false);
					}
					catch(Exception e)
					{
						
					}
					
					Log.d(logtag, "native_B_questPlayFile  "+mSelDevName +"  "+  miSelChannelNo + "  "+  miSelFileLocalIndex  + "play result :" + bPlay );
					
					// The window records device, channel and file index even when play failed, and
					// its playing flag carries bPlay.
					mDisplayManager.setStrDeviceName(getCurSelWnd(), mSelDevName);
					mDisplayManager.setiChannel(getCurSelWnd(), miSelChannelNo);
					mDisplayManager.setMiFileLocalIndex(getCurSelWnd(), miSelFileLocalIndex);
					
					mDisplayManager.setPlaying(getCurSelWnd(), bPlay);
				}
			}
    	});
    	
    	mbtnFileInfo_no.setOnClickListener(new OnClickListener()
    	{

			@Override
			public void onClick(View v)
			{
				mDlgRemoteFileInfo.dismiss();
			}
    	});
    	
    	mDlgRemoteFileInfo.show();
    }
    
    //False mean failed,True mean success
  	public boolean ChangeCurSelWndShowState(View PlayWnd,int iShowState,int iOldShowState)
  	{
  		// Moves between the 2x2 grid (SHOW_NORMAL) and a single enlarged window (SHOW_MAX or
  		// SHOW_ALL_SCREEN). The view is first taken out of the old state's container, because a
  		// view that has a parent cannot be added elsewhere. Returns false for a null view or when
  		// the view already sits in the target container.
  		if (PlayWnd == null)
  		{
  			return false;
  		}
  		else
  		{
  			LinearLayout playlinelayoutmgr = null;
  			LinearLayout playlinelayoutmgrOld = null;
  			
  			switch(iShowState)
  			{
	  			// SHOW_NORMAL and SHOW_MAX both resolve to the same window container; only
	  			// SHOW_ALL_SCREEN uses the main container.
	  			case SHOW_NORMAL:
  				playlinelayoutmgr = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutwndmgr);
	  			break;
	  			case SHOW_MAX:
	  				playlinelayoutmgr = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutwndmgr);
	  				break;
	  			case SHOW_ALL_SCREEN:
	  				playlinelayoutmgr = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutmainmgr);
	  			break;
  			}
  			
  			switch(iOldShowState)
  			{
	  			case SHOW_NORMAL:
  				break;
	  			case SHOW_MAX:
	  				playlinelayoutmgrOld = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutwndmgr);
	  			break;
	  			case SHOW_ALL_SCREEN:
	  				playlinelayoutmgrOld = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutmainmgr);
	  			break;
  			}
  			
  			if (playlinelayoutmgrOld != null)
  				playlinelayoutmgrOld.removeView(PlayWnd);
  			
  			LinearLayout playlinelayout13= (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutwnd13);
        LinearLayout playlinelayout24 = (LinearLayout)findViewById(R.id.remoteplayactivity_lineLayoutwnd24);
  			// Both grid rows are emptied on every call. In normal mode windows 0 and 2 go back
  			// into one row and 1 and 3 into the other.
  			playlinelayout13.removeAllViews();
  			playlinelayout24.removeAllViews();
  			
  			if(iShowState == SHOW_NORMAL)
  			{
  				playlinelayout13.addView(mDisplayManager.getSurfaceView(0));
          playlinelayout13.addView(mDisplayManager.getSurfaceView(2));
          playlinelayout24.addView(mDisplayManager.getSurfaceView(1));
          playlinelayout24.addView(mDisplayManager.getSurfaceView(3));
          
          playbackSeeckbar.setVisibility(SeekBar.INVISIBLE);
  			}
  			else
  			{
  				if (PlayWnd.getParent() == playlinelayoutmgr)
  				{
  					return false;
  				}
  				playlinelayoutmgr.addView(PlayWnd);
  				
  				// The seek bar appears only when the selected window is playing a TYPE_DHIPC
  				// stream, since only that path can seek.
  				if (mDisplayManager.isPlaying(getCurSelWnd()) && mDisplayManager.getDeviceType(getCurSelWnd()) == VideoSurfaceViewMgr.TYPE_DHIPC)
  				{
  					playbackSeeckbar.setVisibility(SeekBar.VISIBLE);
  				}
  			}
  			playlinelayoutmgr.invalidate();

  		}
  		
  		return true;
  	}
  	
  	private boolean dhPlayback(DevInfo devinfo,int iChannel,int iWndIndex,int sHour,int sMinute,int sSecond,int eHour,int eMinute, int eSecond)
  	{
  		// Refuses to play a device name and channel that another playing window already shows, and
  		// returns false after a toast. Past this check it always returns true, whether or not the
  		// stream opens.
  		for (int i = 0;i<MAX_WND_NUM;i++)
		{
			//同一通道数据不能多屏显示
			if((i != iWndIndex))
			{
				if(mDisplayManager.isPlaying(i))
				{
					if(devInfo.getDeviceName().equals(mDisplayManager.getStrDeviceName(i)))
					{
						if(mDisplayManager.getiChannel(i) == iChannel)
						{
							Toast.makeText(RemotePlayActivity.this, getString(R.string.remoteplay_repeat_channel), Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
			}
		}
  		
  		//用户自定义变量
  		final DaHuaUserParam userParam = new DaHuaUserParam();
  		
		//播放  
		AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
		refInParam.nChannelID = iChannel;
		refInParam.nRecordType = 0;
		// Sends 2 when the sub-stream box is checked and 1 when it is not.
		refInParam.nSubType = mSelectedStream + 1;
		// The same object comes back as userParamObj in each callback. Its fields are filled in
		// only after the stream handle is returned.
		refInParam.pUserParam = userParam;
		
		refInParam.stuStartTime = new AV_Time(mDate_picker.getYear(),
				mDate_picker.getMonth() + 1,
				mDate_picker.getDayOfMonth(),
				sHour,
				sMinute,
				sSecond,
				0);
		refInParam.stuEndTime = new AV_Time(mDate_picker.getYear(),
				mDate_picker.getMonth() + 1,
				mDate_picker.getDayOfMonth(),
				eHour,
				eMinute,
				eSecond,
				0);
		
		//由SDK返回录像数据
		refInParam.dataListener = new IAV_DataListener(){
			
			@Override
			public int onData(AV_HANDLE handle, byte[] pBuf, int nIgnored, int nBufLen,
					AV_MediaInfo mediaInfo, Object userParamObj) {
				
				// Runs on the SDK's thread for each buffer and always returns 0.
				if (!isStopInputData)
				{
					// Locals, so the streams of other windows calling at the same time keep their
					// own.
					DaHuaUserParam mUserParam = (DaHuaUserParam)userParamObj;
					// Each buffer starts with a 32-byte header that is skipped, so nBufLen must be
					// at least 32. Example: a 1056-byte buffer yields 1024 bytes of payload.
					byte[] frameBuffer = new byte[nBufLen];
					//跳过32字节的头
					System.arraycopy(pBuf, 32, frameBuffer, 0, nBufLen - 32);
					
					//保存流程
					if(mDisplayManager.isSaving(mUserParam.getiWndIndex()))
					{
						//init
						boolean bRes = false;
						// The first buffer after the init flag opens the file with the 8-byte
						// header. If opening fails, the window's saving flag is cleared.
						if(mDisplayManager.isInitSave(mUserParam.getiWndIndex()))
						{
							bRes = mNvrApplication.native_D_dahuaStartSave(mSaveFileName, headerBuffer, 8);
							mDisplayManager.setInitSave(mUserParam.getiWndIndex(), false);
							if(!bRes)
								mDisplayManager.setSaving(mUserParam.getiWndIndex(), false);
							
							mNvrApplication.native_D_dahuaSaveData(frameBuffer, nBufLen-32);
							
							isSaving = true;
						}
						else
						{
							//save
							mNvrApplication.native_D_dahuaSaveData(frameBuffer, nBufLen-32);
							// Example: a save started at 600 s. A flag seen at 850 s gives a
							// difference of 250, so the file is kept and the next check waits for
							// the timer. At 910 s the difference is 310, so the file is closed, a
							// name from 910 is built and the next buffer opens it.
							if(isChangeSaveFile)
							{
								long tPlayedTime = mNvrApplication.native_D_dahuaGetPlayedTime(mUserParam.getDevName(), mUserParam.getiChannelIndex());
								
								tPlayedTime += skippedTime;
								
								//未达到单个文件时长则不切换文件
								if(Math.abs(tPlayedTime - playedTime) < ONE_FILE_TOTAL_TIME)
								{
									isChangeSaveFile = false;
								}
								else
								{
									playedTime = tPlayedTime;
									mNvrApplication.native_D_dahuaStopSave();
									
									createSaveFileName(mUserParam.getiWndIndex(),playedTime);
									mDisplayManager.setInitSave(mUserParam.getiWndIndex(), true);
									
									isChangeSaveFile = false;
								}
							}
						}
					}
					
					//显示流程
					if(mUserParam.isbAddedHeader())
					{
						//only data
						if(! isDragSeekBar)
						{
						    mNvrApplication.native_D_dahuaInputData(mUserParam.getDevName(), mUserParam.getiChannelIndex(), frameBuffer, nBufLen - 32, 108);
						}
						else
						{
							mNvrApplication.native_D_dahuaInputData(mUserParam.getDevName(), mUserParam.getiChannelIndex(), frameBuffer, nBufLen - 32, 108);
							
							isDragSeekBar = false;
						}
					}
					else
					{
						//begin
						mNvrApplication.native_D_dahuaInputData(mUserParam.getDevName(), mUserParam.getiChannelIndex(), headerBuffer, 6, 106);

						mNvrApplication.native_D_dahuaInputData(mUserParam.getDevName(), mUserParam.getiChannelIndex(), frameBuffer, nBufLen - 32, 107);
						mUserParam.setbAddedHeader(true);
					}
				}
				return 0;
			}
		};
		
		// Connection status changes are acknowledged and ignored.
		refInParam.netWorkListener = new IAV_NetWorkListener()
		{
			
			@Override
			public int onConnectStatus(AV_HANDLE handle, boolean isReconnected,
					AV_HANDLE handle2, Object userParam) {
				
				return 0;
			}
		};
		
		//初始化解码库
		mNvrApplication.native_D_dahuaStart(devinfo.getDeviceName(), iChannel, PLAY_DHPLAYBACK);
		
		// Cleared first, so a device without a login never keeps another window's handle.
		playback = null;
		if(devinfo.getDh_log_handle() != null)
		{
			// A stream is requested only when the device holds a login handle; otherwise playback
			// stays null and the failure path runs.
			playback = AVNetSDK.AV_PlayBackByTime(devinfo.getDh_log_handle(), refInParam, null);
		}
		
		if(playback == null)
		{
			//如果未成功 停止解码
			mNvrApplication.native_D_dahuaStop(devinfo.getDeviceName(), iChannel);
			
			new AlertDialog.Builder(RemotePlayActivity.this).setMessage(getString(R.string.playcontrol_operator_tipinfo))
			.setPositiveButton("ok", null).show();
		}
		else
		{
			// Clearing the block lets the data callback start passing buffers on.
			isStopInputData = false;
			
			userParam.setbAddedHeader(false);
			userParam.setDevName(devinfo.getDeviceName());
			userParam.setiChannelIndex(iChannel);
			userParam.setiWndIndex(iWndIndex);
			
			// The handle is stored per window so the stop, stopAllPlay and seek paths can find it.
			mDisplayManager.setDhPlayback(iWndIndex, this.playback);
			
			mDisplayManager.setStrDeviceName(iWndIndex, mSelDevName);
			mDisplayManager.setiChannel(iWndIndex, iChannel);
			mDisplayManager.setPlaying(iWndIndex, true);
		}
  		return true;
  	}
  	
  	private void createSaveFileName(int iWndIndex,long playedTime)
  	{
  		// Example: device cam, channel index 0 and time 3/7 10:11:30 give cam_CH01_0307-101130;
  		// the channel is shown 1-based.
  		AV_Time tTime = judgeCurTimePeriod(iWndIndex,playedTime);
  		mSaveFileName = String.format("%s_CH%02d_%02d%02d-%02d%02d%02d", mDisplayManager.getStrDeviceName(iWndIndex),
  				mDisplayManager.getiChannel(iWndIndex) + 1,tTime.nMonth,tTime.nDay,tTime.nHour,tTime.nMinute,tTime.nSecond);
  	}
  	
  	private AV_Time judgeCurTimePeriod(int iWndIndex,long playedTime)
	{
  		// Splits playedTime into hours, minutes and seconds and adds them to the window's start
  		// time, carrying at most 1 each step. Example: 10:59:50 plus 75 s gives seconds 65, so 5
  		// carry 1; minutes 59 + 1 + 1 = 61, so 1 carry 1; hour 11, giving 11:01:05.
  		int playedSec = (int) playedTime%60;
  		int playedMin = (int) (playedTime/60)%60;
  		int playedHour = (int) (playedTime/3600);
  		
		AV_Time beginTime = mDisplayManager.getSTime(iWndIndex);
		AV_Time curTime = new AV_Time();
		
		curTime.nYear = beginTime.nYear;
  	    curTime.nMonth = beginTime.nMonth;
  	    curTime.nDay = beginTime.nDay;
		
		curTime.nHour = 0;
		curTime.nMinute = 0;
		curTime.nSecond = 0;
		
		//秒
		int tSeconde = beginTime.nSecond+playedSec;
		if(tSeconde >= 60)
		{
			curTime.nSecond = tSeconde%60;
			curTime.nMinute = 1;
		}
		else
		{
			curTime.nSecond = tSeconde;
		}
		
		//分钟
		int tMinute = (beginTime.nMinute + playedMin + curTime.nMinute);
		if(tMinute >= 60)
		{
			curTime.nMinute = tMinute%60;
			curTime.nHour = 1;
		}
		else
		{
			curTime.nMinute = tMinute;
		}
		
		//小时
		int tHour = curTime.nHour + beginTime.nHour + playedHour;
		// An hour of 24 or more wraps by subtracting 24, and the day moves on by tHour / 24.
		if(tHour >= 24)
  	    {
			 curTime.nHour = tHour - 24;
  	         curTime.nDay += (tHour)/24;
  	    }
  	    else
  	    {
  	    	curTime.nHour = tHour;
  	    }
		  
		return curTime; 
	}
  	
  
}
