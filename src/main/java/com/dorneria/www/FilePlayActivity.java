/*
 * Plays recorded .mp4 files from a fixed folder through the native player on the application
 * object, drawing into slot 0 of the display manager. onCreate binds the play surface, starts the
 * display manager's file play thread and builds the file list dialog once. The Open button rescans
 * the folder and shows that dialog, and its OK button opens the chosen file natively and sizes the
 * seek bar to the file's total time. Play then starts native playback and a 500 ms timer whose
 * ticks reach mTimerHandler on the UI thread, which copies the played time into the seek bar;
 * releasing the seek bar seeks to its position. Stop and onDestroy both go through
 * stopAllFilePlay, which cancels the timer and resets slot 0.
 */
package com.dorneria.www;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorneria.display.VideoSurfaceView;
import com.dorneria.display.VideoSurfaceViewMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilePlayActivity extends ActivityBase implements
		SeekBar.OnSeekBarChangeListener
{
	private static final String logtag = "FilePlayActivity";
	/**
	 * Folder that checkLocalFileInfo scans; only entries directly inside it whose names end in
	 * .mp4 are listed.
	 */
	private static final String FILE_SAVE_PATH = "/sdcard/NVRClient/";
	/**
	 * Index of the last chosen row in the file list. It is static, so it outlives this activity
	 * instance and is reused when the dialog is built again. showDialogLocalFileInfo and the
	 * single delete handler pull it back to 0 when the list has shrunk below it.
	 */
	private static int selFilePos = 0;
	/**
	 * Its max is the file's total time, set on OK, and its progress is the played time copied in
	 * by mTimerHandler, so both use whatever units the native calls return.
	 */
	private SeekBar mFilePlaySeekBar;
	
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
		// Playback is stopped and the timer cancelled before the display manager is emptied and
		// its thread cancelled, and all of this runs before super.onDestroy while the views and
		// the native player are still in place.
		stopAllFilePlay();
		mDisplayManager.emptyElement();
		mDisplayManager.cancelThread();
		Log.d(logtag, "==========================onDestroy()==========================");
		super.onDestroy();
	}
	
	/**
	 * Moves PlayWnd into the container for iShowState (SHOW_MAX and SHOW_ALL_SCREEN name
	 * containers) after removing it from the container for iOldShowState. SHOW_NORMAL instead puts
	 * surface 0 into the window layout. Returns false when PlayWnd is null or already sits in the
	 * target container.
	 */
	public boolean ChangeCurSelWndShowState(View PlayWnd,final int iShowState,final int iOldShowState)
	{
		if(null == PlayWnd)
			return false;
		LinearLayout playlinelayoutmgr = null;
		LinearLayout playlinelayoutmgrOld = null;
		// SHOW_NORMAL and SHOW_MAX both resolve to the window manager container, and
		// SHOW_ALL_SCREEN resolves to the main one.
		switch (iShowState)
		{
		case SHOW_NORMAL:
			playlinelayoutmgr = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutwndmgr);
			break;
		case SHOW_MAX:
			playlinelayoutmgr = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutwndmgr);
			break;
		case SHOW_ALL_SCREEN:
			playlinelayoutmgr = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutmainmgr);
			break;
		default:
			break;
		}
		
		// Only the two states that hold PlayWnd in a manager container name one to remove it from,
		// so an old state of SHOW_NORMAL removes nothing here.
		switch (iOldShowState)
		{
		case SHOW_MAX:
			playlinelayoutmgrOld = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutwndmgr);
			break;
		case SHOW_ALL_SCREEN:
			playlinelayoutmgrOld = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutmainmgr);
			break;
		default:
			break;
		}
		
		if(playlinelayoutmgrOld != null)
			playlinelayoutmgrOld.removeView(PlayWnd);
		
		LinearLayout playlinelayout = (LinearLayout) findViewById(R.id.fileplayactivity_lineLayoutwnd);
		// Cleared on every call, so in SHOW_MAX and SHOW_ALL_SCREEN the window layout ends up
		// empty.
		playlinelayout.removeAllViews();
		if(iShowState == SHOW_NORMAL)
		{
			playlinelayout.addView(mDisplayManager.getSurfaceView(0));
		}
		else
		{
			// Removal from the old container runs first, so SHOW_MAX to SHOW_MAX takes the view
			// out, adds it back and returns true. False comes only when nothing was removed and
			// PlayWnd already has the target as parent, for example SHOW_NORMAL to SHOW_MAX while
			// it sits in the window manager container.
			if(PlayWnd.getParent() == playlinelayoutmgr)
				return false;
			playlinelayoutmgr.addView(PlayWnd);
		}
		playlinelayoutmgr.invalidate();					
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logtag, "==========================onCreate! ==========================");
		setContentView(R.layout.fileplayactivity);
		// Keeps the screen on while this window is showing, so it does not dim during playback.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The keyguard lock is created under this class's log tag, stored on the application
		// object and disabled at once.
		mNvrApplication.mLock = mNvrApplication.mKeyGuardManager
				.newKeyguardLock(logtag);
		mNvrApplication.mLock.disableKeyguard();
		
		// Slot 0 is bound to the play window, and the manager is set to local file display with
		// one slot before startFilePlayThread. This is the same slot 0 that stopAllFilePlay and
		// the Play button use.
		mDisplayManager.setSurfaceView(0, (VideoSurfaceView) findViewById(R.id.fileplayactivity_playwnd));
		mDisplayManager.setmDisplayType(VideoSurfaceViewMgr.DISPLAY_TYPE_LOCALFILE);
		mDisplayManager.setMiMaxDisplayNum(1);
		mDisplayManager.startFilePlayThread();
		
		mFilePlaySeekBar = (SeekBar)findViewById(R.id.fileplayactivity_playseekbar);
		mFilePlaySeekBar.setOnSeekBarChangeListener(this);
		
		mbtnOpen = (Button) findViewById(R.id.fileplayactivity_openbtn);
		mbtnPlay = (Button) findViewById(R.id.fileplayactivity_playbtn);
		mbtnStop = (Button) findViewById(R.id.fileplayactivity_stopbtn);
		mbtnPause = (Button) findViewById(R.id.fileplayactivity_pausebtn);
		mbtnSlow = (Button) findViewById(R.id.fileplayactivity_slowbtn);	
		mbtnFast = (Button) findViewById(R.id.fileplayactivity_fastbtn);
		mbtnUp = (Button) findViewById(R.id.fileplayactivity_upbtn);		
		mbtnNext = (Button) findViewById(R.id.fileplayactivity_nextbtn);
		
		mbtnOpen.setOnClickListener(mbtnPlayControlListener);
		mbtnPlay.setOnClickListener(mbtnPlayControlListener);
		mbtnStop.setOnClickListener(mbtnPlayControlListener);
		mbtnPause.setOnClickListener(mbtnPlayControlListener);
		mbtnSlow.setOnClickListener(mbtnPlayControlListener);
		mbtnFast.setOnClickListener(mbtnPlayControlListener);
		mbtnUp.setOnClickListener(mbtnPlayControlListener);
		mbtnNext.setOnClickListener(mbtnPlayControlListener);
		
		
		// This must run before any Open click, because it creates the list and adapter that
		// checkLocalFileInfo clears and fills.
		createDialogLocalFileInfo();// set up the local file info dialog
		
		setCurSelWndShowState(SHOW_MAX);
	}
	
	/**
	 * Returns the screen to idle. The timer is cancelled so no more progress ticks arrive, the
	 * native player is stopped and slot 0's queued frames are dropped. The seek bar then goes to
	 * 0, and slot 0 is marked not playing with its background drawn.
	 */
	private void stopAllFilePlay()
	{
		if(mTimer != null)
			mTimer.cancel();
		
		// A failure in native_P_stop is swallowed so the queue and UI reset below still run.
		try {
			mNvrApplication.native_P_stop();
		} catch (Exception e) {}
		
		mDisplayManager.emptyQueue(0);
		
		mFilePlaySeekBar.setProgress(0);
		mDisplayManager.setPlaying(0, false);
		mDisplayManager.setDrawBK(0, true);
	}
	
	/**
	 * Created during construction on the UI thread, so it handles messages there. Timer ticks post
	 * what=1 here because the Timer thread must not touch the seek bar.
	 */
	private final Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// The native played time becomes the seek bar progress, narrowed to int like the
				// max set from the total time on OK.
				long iProgress = mNvrApplication.native_P_getPlayedTime();
				mFilePlaySeekBar.setProgress((int)iProgress);
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * One listener serves all eight playback buttons and tells them apart by identity against the
	 * fields set in onCreate.
	 */
	private View.OnClickListener mbtnPlayControlListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button btn = (Button) v;
			if (btn == mbtnOpen) {
				Log.d(logtag, "onClick - mbtnOpen");
				// The dialog is shown only when the folder could be listed; an empty folder still
				// shows it, with no rows.
				if (checkLocalFileInfo()) {
					Log.d(logtag, "checkFileInfo - OK");
					try {
						showDialogLocalFileInfo();
					} catch (Exception e) {
						Log.e(logtag, "showDialogLocalFileInfo() failed", e);

					}

				}
			} else if (btn == mbtnPlay) {
				Log.d(logtag, "onClick - mbtnPlay");
				// Progress and slot 0's queue are reset before starting, so a position or frames
				// from an earlier run do not carry over.
				mFilePlaySeekBar.setProgress(0);
				mDisplayManager.emptyQueue(0);
				try {
					if (mNvrApplication.native_P_play()) {
						mDisplayManager.setPlaying(0, true);
						// Daemon timer, first tick after 500 ms, then every 500 ms. A timer from an
						// earlier Play is cancelled first.
						if(mTimer != null)
							mTimer.cancel();
						// A cancelled Timer cannot be scheduled again, so each successful Play
						// makes a new one.
						mTimer = new Timer(true);
						mTimer.schedule(new myTimerTask(), 500, 500);
						Log.d(logtag, "native_P_play() successfully !");

					} else
						Log.d(logtag, "native_P_play() fail !");

				} catch (Exception e) {

				}
			} else if (btn == mbtnStop) {
				Log.d(logtag, "onClick - mbtnStop");
				stopAllFilePlay();
			} else if (btn == mbtnPause) {
				Log.d(logtag, "onClick - mbtnPause");
				// Pause, slow, fast and the two frame steps go straight to the native player, and
				// no playback state is kept on this side.
				mNvrApplication.native_P_pause();
			} else if (btn == mbtnSlow) {
				Log.d(logtag, "onClick - mbtnSlow");
				mNvrApplication.native_P_slow();
			} else if (btn == mbtnFast) {
				Log.d(logtag, "onClick - mbtnFast");
				mNvrApplication.native_P_fast();
			} else if (btn == mbtnUp) {
				Log.d(logtag, "onClick - mbtnUp");
				mNvrApplication.native_P_upframe();
			} else if (btn == mbtnNext) {
				Log.d(logtag, "onClick - mbtnNext");
				mNvrApplication.native_P_nextFrame();
			}
		}
	};
	
	/**
	 * Set by Play and cancelled by stopAllFilePlay, by the next Play and on OK in the file dialog.
	 */
	private Timer mTimer = null;
	
	/**
	 * Runs on the Timer's own thread and only posts what=1 to mTimerHandler, which does the UI
	 * work.
	 */
	class myTimerTask extends TimerTask {

		public void run() {
			
			Message message = new Message();
			message.what = 1;
			mTimerHandler.sendMessage(message);
		}

	}

	private Button mbtnOpen = null;
	private Button mbtnPlay = null;
	private Button mbtnStop = null;
	private Button mbtnPause = null;
	private Button mbtnSlow = null;
	private Button mbtnFast = null;
	private Button mbtnUp = null;
	private Button mbtnNext = null;
	/**
	 * Holds the files from the last scan, in the same order as mListLocalFileInfo, so a list row
	 * position indexes the matching file here.
	 */
	private File[] mdataFiles = null;// 本地录象文件信息
	/**
	 * Full path picked in the dialog. It is set when the dialog shows and on each row click, read
	 * by OK and by the single delete, and cleared by OK.
	 */
	private String mstrLocalFileName = null;// 选择的录象文件名称
	private Dialog mDlgLocalFileInfo = null;// 本地录象查询结果列表dialog
	private View mViewLocalFileInfo = null;// 本地录象查询结果列表的view
	private ListView mListViewLocalFileInfo = null;
	private List<String> mListLocalFileInfo = null;// 本地录象文件信息list容器
	private ArrayAdapter<String> mListViewAdapterLocalFileInfo = null;
	private Button mbtnLocalFileInfo_ok = null;
	private Button mbtnLocalFileInfo_no = null;
	private Button mbtnLocalFileInfo_del = null;
	
	/**
	 * The match is a case-sensitive suffix test on the entry name alone, and the directory
	 * argument is ignored, so a name such as clip.MP4 is not listed.
	 */
	public FilenameFilter getFileExtensionFilter(String extension) {  
		final String _extension = extension;  
		return (new FilenameFilter() {  
		      public boolean accept(File file, String name) {  
		        return name.endsWith(_extension);  
		      }  
		    });  
	  }
	
	/**
	 * Rebuilds the rows from a fresh scan and returns false only when mdataFiles is null.
	 * File.listFiles gives null when the path is not a directory or cannot be read. The rows are
	 * emptied and the adapter notified first, so a failed scan leaves no old rows on screen.
	 */
	private boolean checkLocalFileInfo()
	{
		mListLocalFileInfo.clear();//清空文件列表数据
		mListViewAdapterLocalFileInfo.notifyDataSetChanged();
		
		try
		{
			File home = new File(FILE_SAVE_PATH);
			mdataFiles = home.listFiles(getFileExtensionFilter(".mp4"));
		}catch(Exception e){}
		
		if(mdataFiles != null)
		{
			for(int i = 0; i < mdataFiles.length; i++)
			{
				mListLocalFileInfo.add(mdataFiles[i].getName());
			}
			mListViewAdapterLocalFileInfo.notifyDataSetChanged();//刷新adapter里的数据
			mListViewLocalFileInfo.invalidate();//刷新listview
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private List<String> getFileInfoListData()
	{
		// The new list becomes both this field and the adapter's backing list, so clear and add in
		// checkLocalFileInfo change what the list view shows once notifyDataSetChanged runs.
		mListLocalFileInfo = new ArrayList<String>();
		return mListLocalFileInfo;
	}
	
	public void createDialogLocalFileInfo()
	{
		mViewLocalFileInfo = getLayoutInflater().inflate(
				R.layout.fileplayactivity_fileinfo, null);
		// The dialog is built once and reused; each Open only refills its list and shows it again.
		mDlgLocalFileInfo = new Dialog(FilePlayActivity.this);
		mDlgLocalFileInfo.setContentView(mViewLocalFileInfo);
		mDlgLocalFileInfo.setTitle(getString(R.string.fileplayinfo_title));
		mDlgLocalFileInfo.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		mListViewAdapterLocalFileInfo = new ArrayAdapter<String>(FilePlayActivity.this,
				android.R.layout.simple_list_item_single_choice,
				getFileInfoListData());
		mListViewLocalFileInfo = (ListView) mViewLocalFileInfo
				.findViewById(R.id.fileplay_fileinfo_list);
		mbtnLocalFileInfo_ok = (Button) mViewLocalFileInfo
				.findViewById(R.id.fileplay_fileinfosel_ok);
		mbtnLocalFileInfo_no = (Button) mViewLocalFileInfo
				.findViewById(R.id.fileplay_fileinfosel_no);
		mbtnLocalFileInfo_del = (Button) mViewLocalFileInfo
				.findViewById(R.id.fileplay_fileinfosel_delete);
		
		mListViewLocalFileInfo.setAdapter(mListViewAdapterLocalFileInfo);
		mListViewLocalFileInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The position chosen last, kept in selFilePos, starts checked.
		mListViewLocalFileInfo.setItemChecked(selFilePos, true); // 设置初始化选择的位置
		mListViewLocalFileInfo.setCacheColorHint(0);
	}
	
	public void showDialogLocalFileInfo()
	{
		if(mdataFiles != null && mdataFiles.length > 0) {
			// Files removed since the last choice can leave it past the end: the first is chosen then.
			if(selFilePos >= mdataFiles.length) {
				selFilePos = 0;
				mListViewLocalFileInfo.setItemChecked(0, true);
			}
			// The preselected row's path is taken up front so OK opens it even when no row is
			// clicked. For example, with 3 files and selFilePos 4, the index is reset to 0 and the
			// first file's path is taken.
			mstrLocalFileName = mdataFiles[selFilePos].getPath();
		}
		
		// The listeners are set again on every show, and each one replaces the one from the
		// previous show.
		mListViewLocalFileInfo
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0) {
					// The row position indexes mdataFiles directly because the rows were added in
					// array order.
					mstrLocalFileName = mdataFiles[position].getPath();
					selFilePos = position;
				}
			}
		});
		
		mbtnLocalFileInfo_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try
				{
					// On success the timer is cancelled and the seek bar max becomes the file's
					// total time; playback itself waits for Play.
					if(mNvrApplication.native_P_openFile(mstrLocalFileName))
					{
						if(mTimer != null)
							mTimer.cancel();
						
						int TotalFileTime = (int)mNvrApplication.native_P_getTotalFileTime();
						mFilePlaySeekBar.setMax(TotalFileTime);
						Log.d(logtag, "native_P_openFile() successfully !");
					}
					else
					{
						Log.d(logtag, "native_P_openFile() fail !");
					}
				} catch (Exception e) {}
				// The name is cleared and the dialog closed whether the open worked or not.
				mstrLocalFileName = null;// 关闭dlg时，stream name置空
				mDlgLocalFileInfo.dismiss();
			}
		});

		// A long press on Delete removes every listed file after confirmation, while a short press
		// removes only the chosen one.
		mbtnLocalFileInfo_del.setOnLongClickListener(new View.OnLongClickListener()
		{
		public boolean onLongClick(View v)
		{
		if (mdataFiles.length <= 0)
		{
		return false;
		}
		    new AlertDialog.Builder(FilePlayActivity.this)  
		     .setTitle(getString(R.string.fileplay_del_file_title))
		     .setMessage(getString(R.string.fileplay_del_all_file_tipinfo))
		     .setNegativeButton("No",new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		         }
		     })
		     .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 // Each listed file is deleted in turn, and then the folder is rescanned so
		        	 // the list shows what is left.
		        	 for (int i = 0; i < mdataFiles.length; i++)
		     		{
		     			File file = new File(mdataFiles[i].getPath());
		     			if (file != null && file.exists())
		     			{
		     				try
		     				{
		     					file.delete();
		     				} catch (Exception e)
		     				{
		     					e.printStackTrace();
		     				}
		     			}
		     		} 
		     		checkLocalFileInfo();
		         }
		     }).show();
		return true;
		}
		});
		
		
		mbtnLocalFileInfo_del.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mdataFiles.length <= 0)
				{
					return;
				}
				    new AlertDialog.Builder(FilePlayActivity.this)  
				     .setTitle(getString(R.string.fileplay_del_file_title))
				     .setMessage(getString(R.string.fileplay_del_file_tipinfo))
				     .setNegativeButton("No",new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				         }
				     })
				     .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int whichButton) {
				        	 // Only the file at mstrLocalFileName is deleted, and the list is
				        	 // rescanned only when delete returns true.
				        	 File file = new File(mstrLocalFileName);
				     			if (file != null && file.exists())
				     			{
				     				
				     				if(file.delete())
				     				{
				     					
				     					checkLocalFileInfo();
				     					if(mdataFiles.length <= 0)
				     					{
				     						mstrLocalFileName = null;
				     					}
				     					else
				     					{
				     						// For example, with two files and the second one
				     						// (selFilePos 1) deleted, one file is left. Since 1 >=
				     						// 1, the first row is checked and its path chosen.
				     						if(selFilePos >= mdataFiles.length)
				     						{
				     							mListViewLocalFileInfo.setItemChecked(0, true);
				     							selFilePos = 0;
				     						}
				     						mstrLocalFileName = mdataFiles[selFilePos].getPath();	
				     					}
									}
				     				
				     			}
				         }
				     }).show();
			}
		});
		
		//no
		mbtnLocalFileInfo_no.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Closes without opening anything; mstrLocalFileName keeps the chosen path.
				mDlgLocalFileInfo.dismiss();
			}
		});
		
		mDlgLocalFileInfo.show();
	}
	
	/**
	 * Both timer updates and drags land here, but nothing is done; seeking waits until the finger
	 * lifts.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar != null) {  
            int progress = seekBar.getProgress();  
            Log.d(logtag, "onStartTrackingTouch  : " + progress);
        } 
	}
	
	

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar != null) {  
            int progress = seekBar.getProgress();  
            Log.d(logtag, "onStopTrackingTouch  : " + progress);
            // The drag's final position goes to the native player as the new played time, in the
            // same units the seek bar max came from.
            mNvrApplication.native_P_setPlayedTime(progress);
            
        } 
		
	}
}
