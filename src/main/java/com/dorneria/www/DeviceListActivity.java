/*
 * Runs as a tab inside PlayActivity. onCreate copies device names from the application's shared
 * map into the server list, and choosing a device fills the camera list from its DevInfo. The play
 * button sends the current choice in a Bundle to PlayActivity's static handler. PlayActivity
 * answers through this class's static mUpdateDeviceHandler, so the button can switch between its
 * play and stop images. The two static handlers are the only link between the tab and its parent,
 * and pressing play needs PlayActivity.mPlayCtrlHandler to be set.
 */
package com.dorneria.www;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dorneria.display.CameraListAdapter;
import com.dorneria.display.DevInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PlayActivity's device list tab: the devices of the application's map, the cameras of the chosen
 * online device, and the button that asks PlayActivity to play or stop the chosen camera in the
 * selected window.
 */
public class DeviceListActivity extends Activity
{
	private static final String logtag = "DeviceListActivity";
	/**
	 * Sent by PlayActivity and ActivityBase with arg1 1 when the selected window plays, else 0.
	 */
	private static final int PLAY_STATUS_CHANGED = 0;
	/**
	 * The message code PlayActivity's CtrlHandler takes for a play or stop request.
	 */
	private static final int DEVLIST_CTRL = 1;

	/**
	 * Static so PlayActivity can reach the newest list tab. Each onCreate replaces it, dropping
	 * the previous instance's handler.
	 */
	public static Handler mUpdateDeviceHandler = null;

	private NVRApplication mNvrApplication = null;
	/**
	 * Rows for the server list, each a map with the key server. They are filled once in onCreate,
	 * so a device added later appears only when the tab is created again.
	 */
	private List<Map<String, Object>> mServerData = new ArrayList<Map<String, Object>>();
	/**
	 * Rows for the camera list, keyed by camera and rebuilt by selectServer.
	 */
	private List<Map<String, Object>> mCameraData = new ArrayList<Map<String, Object>>();
	private CameraListAdapter mCameraListAdapter = null;
	private CheckBox mCheckSubStream = null;
	private Button mbtnVideoPlay = null;
	/**
	 * An empty name and -1 mean nothing is chosen, and they are sent as they are if play is
	 * pressed before a device is picked.
	 */
	private String mSelServerName = "";
	private int miSelCameraId = -1;
	/**
	 * Mirrors whether the selected window plays. It is set from PLAY_STATUS_CHANGED or from
	 * PlayActivity at creation, and its value tells PlayActivity whether the press means stop or
	 * play.
	 */
	private boolean mbPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		mNvrApplication = (NVRApplication) getApplication();
		mNvrApplication.addActivity(this);

		// Rows follow the map's key order, so their order is whatever the map gives.
		for (String strDevName : mNvrApplication.mMapDevInfoMgr.keySet())
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("server", strDevName);
			mServerData.add(map);
		}
		ListView serverList = (ListView) findViewById(R.id.server_list);
		serverList.setAdapter(new SimpleAdapter(this, mServerData, R.layout.app_server_list_item,
				new String[] { "server" }, new int[] { R.id.tv1 }));
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectServer((String) mServerData.get(position).get("server"));
			}
		});

		mCameraListAdapter = new CameraListAdapter(this, mCameraData);
		ListView cameraList = (ListView) findViewById(R.id.camera_list);
		cameraList.setAdapter(mCameraListAdapter);
		cameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position is the camera id sent to PlayActivity, with position 0 being
				// the first camera.
				miSelCameraId = position;
				mCameraListAdapter.setCurrentID(position);
				mCameraListAdapter.notifyDataSetChanged();
			}
		});

		mCheckSubStream = (CheckBox) findViewById(R.id.checkSubStream);
		mbtnVideoPlay = (Button) findViewById(R.id.VideoPlay);
		mbtnVideoPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Bundle bData = new Bundle();
				bData.putBoolean("isPlaying", mbPlaying);
				// StreamType is 1 when the sub stream box is checked, else 0.
				bData.putInt("StreamType", mCheckSubStream.isChecked() ? 1 : 0);
				bData.putString("serverName", mSelServerName);
				bData.putInt("cameraId", miSelCameraId);
				PlayActivity.mPlayCtrlHandler.sendMessage(PlayActivity.mPlayCtrlHandler.obtainMessage(DEVLIST_CTRL, bData));
			}
		});

		// Bound to the main looper, so the button is always updated on the UI thread whichever
		// thread sends.
		mUpdateDeviceHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg)
			{
				// Other message codes are ignored. An arg1 of 1 shows the stop image and any other
				// value shows the play image.
				if (msg.what == PLAY_STATUS_CHANGED)
				{
					mbPlaying = msg.arg1 == 1;
					mbtnVideoPlay.setBackgroundResource(mbPlaying ? R.drawable.video_stop : R.drawable.video_play);
				}
			}
		};
		// Each return to this tab creates a new list: it takes the selected window's state from PlayActivity.
		if (getParent() instanceof PlayActivity)
		{
			// Reached only inside PlayActivity. Elsewhere mbPlaying stays false and the button
			// keeps its layout background.
			PlayActivity playActivity = (PlayActivity) getParent();
			mbPlaying = playActivity.mDisplayManager.isPlaying(playActivity.getCurSelWnd());
			mbtnVideoPlay.setBackgroundResource(mbPlaying ? R.drawable.video_stop : R.drawable.video_play);
		}
	}

	/**
	 * An online device lists its cameras with the first one chosen; an offline one is refused.
	 */
	private void selectServer(String strDevName)
	{
		// A name no longer in the map gives null and is treated like an offline device.
		DevInfo devinfo = mNvrApplication.getDevInfoFromMap(strDevName);
		mCameraData.clear();
		// The previous choice is cleared first, so a refused device leaves nothing selected and an
		// empty camera list.
		mSelServerName = "";
		miSelCameraId = -1;
		if (devinfo == null || !devinfo.isR_OnlineStatus())
		{
			Toast.makeText(this, getString(R.string.playcontrol_login_tipinfo), Toast.LENGTH_LONG).show();
		}
		else
		{
			mSelServerName = strDevName;
			String[] strCameraDes = devinfo.getCameraDesList();
			// getTotalCamNum bounds the loop, so the description array must hold at least that
			// many entries. For example, four cameras give four rows and camera id 0.
			for (int i = 0; i < devinfo.getTotalCamNum(); i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("camera", strCameraDes[i]);
				mCameraData.add(map);
			}
			miSelCameraId = mCameraData.isEmpty() ? -1 : 0;
		}
		// The highlight goes to row 0 in both branches, which matches miSelCameraId 0 whenever
		// there are cameras.
		mCameraListAdapter.setCurrentID(0);
		mCameraListAdapter.notifyDataSetChanged();
		Log.d(logtag, "selectServer() " + strDevName + " cameras : " + mCameraData.size());
	}
}
