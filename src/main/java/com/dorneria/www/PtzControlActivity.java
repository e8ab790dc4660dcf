/*
 * Turns touches on ten camera-control buttons into messages for PlayActivity's handler. onCreate
 * inflates the layout, publishes the activity through the static instance and binds every button
 * to one shared touch listener. Each touch event maps the touched button to a PTZ command constant
 * and posts it together with the raw touch action. The receiver therefore decides when a movement
 * starts and stops. PlayActivity.mPlayCtrlHandler must be set before the first touch, or
 * sendPTZCmd fails.
 */
package com.dorneria.www;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class PtzControlActivity extends ActivityBase 
{
	private static final String logtag = "PtzControlActivity";
	/**
	 * Set in onCreate and reset to null in onDestroy, so other code can reach the live activity
	 * through it.
	 */
	public static PtzControlActivity instance = null;
	
	private NVRApplication mNvrApplication;

	private Button mbtnGoUp = null;
	private Button mbtnGoDown = null;
	private Button mbtnGoLeft = null;
	private Button mbtnGoRight = null;
	private Button mbtnZoomIn = null;
	private Button mbtnZoomOut = null;
	private Button mbtnFocusAdd = null;
	private Button mbtnFocusReduce = null;
	private Button mbtnIrisOpen = null;
	private Button mbtnIrisClose = null;	
	
	/**
	 * Message code under which PlayActivity's handler receives a PTZ command bundle.
	 */
	private static final int PTZ_CTRL = 2;
	
	/**
	 * One listener serves all ten buttons; sendPTZCmd tells them apart by comparing the touched
	 * view with the button fields.
	 */
	class ButtonListener implements View.OnTouchListener 
    {
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			sendPTZCmd(v, event);
			// Returning false leaves the event unconsumed, so the Button's own touch handling,
			// such as its pressed state, still runs.
			return false;
		}		
	}
	
	protected void onPause()
	{
		super.onPause();
		
		Log.d(logtag, "==========================onPause()==========================");
	}
	
	protected void onRestart()
	{
		super.onRestart();
		
		Log.d(logtag, "==========================onRestart()==========================");
	}
	
	protected void onResume()
	{
		super.onResume();
		
		Log.d(logtag, "==========================onResume()==========================");
	}
	
	protected void onStart()
	{
		super.onStart();
		
		Log.d(logtag, "==========================onStart()==========================");
	}
	
	protected void onStop()
	{
		super.onStop();
		
		Log.d(logtag, "==========================onStop()==========================");
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
	
		}
		else
		{			
			int nDirection = getResources().getConfiguration().orientation;
			
			switch(nDirection)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					break;
				default:
					break;
			}
		}
		
		Log.d(logtag, "==========================onConfigurationChanged()==========================");
	}
	
	protected void onDestroy()
	{		
		System.gc();
		
		super.onDestroy();
		instance = null;
		
		Log.d(logtag, "==========================onDestroy()==========================");
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(logtag, "==========================onCreate()==========================");

		super.onCreate(savedInstanceState);        
        
        System.gc();
      	setContentView(R.layout.ptzctrl);      	      	
      	
        // Published before InitBtn so touches arriving after setup see a non-null instance.
        instance = this;
		mNvrApplication = (NVRApplication)getApplication();
		// Must run after setContentView, since findViewById only finds the buttons once the layout
		// is inflated.
		InitBtn();
	}
	
	private void InitBtn()
	{
		mbtnGoUp = (Button)findViewById(R.id.btn_goup);
		mbtnGoDown = (Button)findViewById(R.id.btn_godown);
		mbtnGoLeft = (Button)findViewById(R.id.btn_goleft);
		mbtnGoRight = (Button)findViewById(R.id.btn_goright);		
		mbtnZoomIn = (Button)findViewById(R.id.btn_zoomin);
		mbtnZoomOut = (Button)findViewById(R.id.btn_zoom_out);
		mbtnFocusAdd = (Button)findViewById(R.id.btn_focus_add);
		mbtnFocusReduce = (Button)findViewById(R.id.btn_focus_reduce);
		mbtnIrisOpen = (Button)findViewById(R.id.btn_iris_open);
		mbtnIrisClose = (Button)findViewById(R.id.btn_iris_close);
		
		ButtonListener btnListener = new ButtonListener();
		
		mbtnGoUp.setOnTouchListener(btnListener);
		mbtnGoDown.setOnTouchListener(btnListener);
		mbtnGoLeft.setOnTouchListener(btnListener);
		mbtnGoRight.setOnTouchListener(btnListener);		
		mbtnZoomIn.setOnTouchListener(btnListener);
		mbtnZoomOut.setOnTouchListener(btnListener);
		mbtnFocusAdd.setOnTouchListener(btnListener);
		mbtnFocusReduce.setOnTouchListener(btnListener);
		mbtnIrisOpen.setOnTouchListener(btnListener);
		mbtnIrisClose.setOnTouchListener(btnListener);
	}
	
	private void sendPTZCmd(View v, MotionEvent event)
	{
		// Stays -1 if the view matches none of the ten buttons, and is sent as -1 in that case.
		int ptzCmd = -1;
		
		// Every touch phase is forwarded, for example ACTION_DOWN (0) on press and ACTION_UP (1)
		// on release. Movement events are forwarded as well, so one press produces several
		// messages.
		int motionEvt = event.getAction();
		
		if(v == mbtnIrisOpen)
		{
			ptzCmd = PTZ_IrisOpen;
		}
		else if(v == mbtnIrisClose)
		{
			ptzCmd = PTZ_IrisClose;
		}
		else if(v == mbtnZoomIn)
		{
			ptzCmd = PTZ_ZoomIn;
		}
		else if(v == mbtnZoomOut)
		{
			ptzCmd = PTZ_ZoomOut;
		}
		else if(v == mbtnFocusAdd)
		{
			ptzCmd = PTZ_FocusFar;
		}
		else if(v == mbtnFocusReduce)
		{
			ptzCmd = PTZ_FocusNear;
		}
		else if(v == mbtnGoUp)
		{
			ptzCmd = PTZ_Up;
		}
		else if(v == mbtnGoDown)
		{
			ptzCmd = PTZ_Down;
		}
		else if(v == mbtnGoLeft)
		{
			ptzCmd = PTZ_Left;
		}
		else if(v == mbtnGoRight)
		{
			ptzCmd = PTZ_Right;
		}
		
		// The bundle travels as the message's obj, not through setData, so the handler must read
		// it from msg.obj.
		Bundle bData = new Bundle();
		
		bData.putInt("ptzCmd", ptzCmd);	
		bData.putInt("motionEvt", motionEvt);
		
		// obtainMessage takes a message from the handler's pool and sets its what to PTZ_CTRL and
		// its obj to the bundle.
		Message message = PlayActivity.mPlayCtrlHandler.obtainMessage(PTZ_CTRL, bData);
		
		PlayActivity.mPlayCtrlHandler.sendMessage(message);
	}
}
