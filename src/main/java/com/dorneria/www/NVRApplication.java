/*
 * Keeps the process-wide state for a video-device client: a map of devices loaded from the SQLite
 * table dev_info, the AVNetSDK session, the native libraries and shared decode buffers. onCreate
 * starts the SDK, loads the libraries, fills the map and starts a connection pass. A main-thread
 * Handler then starts another pass every 10 seconds. Each pass runs on a ThreadConnection and
 * calls connectDev for every device not marked online, which logs in through the native calls or
 * through AVNetSDK depending on the device type. Results reach DeviceActivity's handler as
 * DEV_CONNECTED, and a changed camera count is saved by rewriting the whole table.
 */
package com.dorneria.www;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorneria.databaseaccess.MySQLiteHelper;
import com.dorneria.display.DevInfo;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NVRApplication extends Application {
	private static final String logtag = "NVRApplication";
	/**
	 * Keyed by device name. It is a ConcurrentHashMap because the connection thread, the SDK
	 * status listener and main-thread callers all read and change it, and its iterators don't
	 * throw when entries are put meanwhile.
	 */
	public Map<String, DevInfo> mMapDevInfoMgr = null;
	private MySQLiteHelper mySqliteHelper = null;
	private List<Activity> mActivityList = new ArrayList<Activity>();
	
	/**
	 * Written by the connection thread when a pass ends and read inside the synchronized
	 * connectAllDevWithThread, so it is volatile for that write to be seen there.
	 */
	private volatile boolean bConnecting = false;
	
	public KeyguardManager mKeyGuardManager = null;
	public KeyguardManager.KeyguardLock mLock = null;
	public PowerManager mPowerManager = null;
	
	/**
	 * The native get*RGBData methods take a buffer and its size as separate arguments, and this
	 * constant is the size that matches rgbBuffer.
	 */
	public final int DECODE_BUFFER_SIZE = 6220800;
    /**
     * Length of mdecodeInfo, the int array passed beside the RGB buffer to the native decode
     * calls.
     */
    public final int DECODE_INFO_SIZE = 4;
    
	public byte[] rgbBuffer = null ;
	public int  mdecodeInfo[] = null;
	public Bitmap mBitmapVideoBackground = null;
	
	private boolean netSDKIsInit = false;
	private boolean playSDKIsInit = false;
	private AV_IN_Login logInParam = null;
	private AV_OUT_Login logOutParam = null;
	private AV_HANDLE logHandle = null;
	private String strSerial = null;
	
	/**
	 * loadLibs loads these in array order. The first connection pass, which calls native methods,
	 * starts only after loading.
	 */
	public static final String[] LIBS = new String[] {
	    "stlport_shared",
	    "NETCommunation",
	    "SingleDecode",
	    "NETPlayer",
	    "ClientManager"
	};
	
	/**
	 * Sent to DeviceActivity's handler both when a device connects and when the SDK reports a
	 * device disconnected, so it means only that the device list changed.
	 */
	private static final int DEV_CONNECTED    = 0;	//连接到设备
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Log.d(logtag, "==========================onConfigurationChanged()==========================");
	}
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		Log.d(logtag, "==========================onLowMemory()==========================");
	}
	@Override
	public void onTerminate(){
		super.onTerminate();
		Log.d(logtag, "==========================onTerminate()==========================");
	}
	@Override
	public void onCreate(){
		Log.d(logtag, "==========================onCreate(应用程序的入口)!==========================");
		super.onCreate();
		
		// Kept in netSDKIsInit, and connectDev logs in through AVNetSDK only when this succeeded.
		netSDKIsInit = AVNetSDK.AV_Startup(getPackageName());
		
		// Must come before readAllDevInfoFromSqliteToMap, which starts the first connection pass.
		loadLibs();
		readAllDevInfoFromSqliteToMap();
		
		mKeyGuardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		//读出背景图，初始化decodeinfo
		mBitmapVideoBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.videobackground);
		// Allocated once here and shared through the public field by everything that decodes into
		// it.
		rgbBuffer = new byte[DECODE_BUFFER_SIZE];
		mdecodeInfo = new int[DECODE_INFO_SIZE];
		
		//尝试定时重新连接
		handlerReconnect = new Handler();
		// The first timed pass comes after 5 seconds. The runnable then reschedules itself every
		// 10 seconds until finishAllActivity removes it.
		handlerReconnect.postDelayed(runnableReconnect,5000);
	}
	private Handler handlerReconnect;
	/**
	 * Runs on the main thread because the Handler was created there, but the connecting itself
	 * happens on a ThreadConnection. If a pass is still running, the call returns without starting
	 * another.
	 */
	private Runnable runnableReconnect = new Runnable(){
		public void run(){
			// reconnect all device!
			connectAllDevWithThread();
			handlerReconnect.postDelayed(runnableReconnect,10000);
		}
	};
	
	private static boolean loadLibs() {
//		Preload the native shared libraries. A library that fails to load
//		raises UnsatisfiedLinkError, which is only logged.
		for (int i = 0; i < LIBS.length; i++) {
			try {
				System.loadLibrary(LIBS[i]);
			} catch (UnsatisfiedLinkError e) {
				Log.d(logtag, "Couldn't load lib: " + LIBS[i] + " - " + e.getMessage());
			}
		}
		// Reports success even when every load failed.
		return true;
	}
	public void addActivity(Activity act){
		mActivityList.add(act);
		Log.d(logtag, "addActivity() : " + act.getPackageName());
	}
	/**
	 * Order matters. The timer is removed first so no new pass starts while devices are logged
	 * out. Then every activity still alive is finished and the process exits. This needs onCreate
	 * to have run, since handlerReconnect is set there.
	 */
	public void finishAllActivity(){
		handlerReconnect.removeCallbacks(runnableReconnect);
		logoutAllDevice();
		
		for(int i=0;i<mActivityList.size();i++){
			Activity act = mActivityList.get(i);
			if(act != null && !act.isFinishing()){
				act.finish();
				Log.d(logtag, "==========================finishAllActivity()==========================");
			}
		}
		mActivityList.clear();
		System.exit(0);
	}
	
	/**
	 * Scans all entries comparing keys with TextUtils.equals. Map keys are unique, so at most one
	 * entry matches, and null is returned when none does.
	 */
	public DevInfo getDevInfoFromMap(String DevName){
		DevInfo devinfo = null;
		
		Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, DevInfo> entry = iter.next();
		    if(TextUtils.equals(entry.getKey(), DevName))
			devinfo = entry.getValue();
		}
		return devinfo;
	}
	/**
	 * Creates the map and helper on first use, then puts one DevInfo per row of dev_info in id
	 * order, keyed by device name, so a later row with the same name replaces an earlier one. An
	 * empty table still returns true and starts a pass; false comes only when the query gives no
	 * cursor. A repeat call adds to the existing map and keeps entries no longer in the table.
	 */
	public boolean readAllDevInfoFromSqliteToMap(){
		if(mMapDevInfoMgr == null){
			mMapDevInfoMgr = new ConcurrentHashMap<String, DevInfo>();
			mMapDevInfoMgr.clear();
		}
		if(mySqliteHelper == null)
			mySqliteHelper = new MySQLiteHelper(this,"ndvr.db",null,1);
		
		SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
		Cursor cursor = db.query("dev_info", null, null, null, null, null, "id asc");
		if(cursor!=null){
			int devtype = cursor.getColumnIndex("devtype");
			int devicenameindex = cursor.getColumnIndex("devicename");
			int ipaddressindex = cursor.getColumnIndex("ipaddress");
			int loginportindex = cursor.getColumnIndex("loginport");
			int usernameindex = cursor.getColumnIndex("username");
			int passwordindex = cursor.getColumnIndex("password");
			int channelNOindex = cursor.getColumnIndex("channelNO");
			
			// On an empty result moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				DevInfo devinfo = new DevInfo();
				
				devinfo.setDevType(cursor.getString(devtype));
				devinfo.setDeviceName(cursor.getString(devicenameindex));
				devinfo.setIpAddress(cursor.getString(ipaddressindex));
				devinfo.setLoginPort(cursor.getInt(loginportindex));
				devinfo.setUserName(cursor.getString(usernameindex));
				devinfo.setPassword(cursor.getString(passwordindex));
				devinfo.setTotalCamNum(cursor.getInt(channelNOindex));
				
				mMapDevInfoMgr.put(devinfo.getDeviceName(), devinfo);
				
				cursor.moveToNext();
			}
			cursor.close();
			// The database is closed before the pass starts. updateDevInfoMapToSqlite opens it
			// again through the same helper.
			db.close();
			connectAllDevWithThread(); // auto connect
			return true;
		}
		Log.d(logtag, "queryAllDataFromSqlitedatabase no record.");
		return false;
	}
	/**
	 * Replaces the table contents with the map: every row is deleted, then one row is inserted per
	 * entry. It needs mySqliteHelper, which readAllDevInfoFromSqliteToMap creates. The "id"
	 * argument names the column that gets a null only if the values were empty, which they never
	 * are here.
	 */
	public boolean updateDevInfoMapToSqlite(){
		SQLiteDatabase db = mySqliteHelper.getReadableDatabase();
		// clear first.
		db.execSQL("DELETE FROM dev_info");
		// update now.
		Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, DevInfo> entry = iter.next();
		    DevInfo devinfo = entry.getValue();
		    ContentValues values = new ContentValues();
		    values.put("devtype", devinfo.getDevType());
		    values.put("devicename", devinfo.getDeviceName());
		    values.put("ipaddress", devinfo.getIpAddress());
		    values.put("loginport", devinfo.getLoginPort());
		    values.put("username", devinfo.getUserName());
		    values.put("password", devinfo.getPassword());
		    values.put("channelNO", devinfo.getTotalCamNum());
		    db.insert("dev_info", "id", values);
		}
		db.close();
		return true;
	}
	//to login to business server!
	public boolean connectDev(DevInfo devinfo){
		// Returns true only when this call brought the device online. A pcdvr device already
		// marked online, and any device of another type, returns false. Runs on the connection
		// thread and may rewrite the database and post to DeviceActivity.
		boolean bres = false;
		if(devinfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr))){
			//test ip
			Log.e(logtag, "==============ip:" + devinfo.getIpAddress());
			// The device is registered with the native layer on every call, even when it is
			// already online.
			native_AddDevice(devinfo.getDeviceName(),devinfo.getIpAddress(),devinfo.getLoginPort(),devinfo.getUserName(),devinfo.getPassword());
			//now conn to remote media business server.
			if(!devinfo.isR_OnlineStatus()){		//real connection status?
				// A failure here is only logged. The online state depends on the server object and
				// its camera list below.
				if(!native_B_startSearchObj(devinfo.getDeviceName())){
					Log.e(logtag, "native_B_startSearchObj() fail! device name is :" + devinfo.getDeviceName());
				}
				bres = native_R_startServerObj(devinfo.getDeviceName());
					if(!bres){
					Log.e(logtag, "native_R_startServerObj() fail! device name is :" + devinfo.getDeviceName());
				}
				String[] CameraDesList = native_R_getServerObjCameraInfo(devinfo.getDeviceName());
				// Online needs both a successful start and at least one camera description: a
				// started object with an empty list gives false and leaves the status as it was.
				// For example, if the stored count is 4 and 8 descriptions come back, the count
				// becomes 8 and the whole table is rewritten.
				if(CameraDesList.length > 0){
					devinfo.setR_OnlineStatus(bres);		//real conn status.
					Log.e(logtag, "native_R_startServerObj() device name is : " + devinfo.getDeviceName() + "Online status :  " + bres);
					devinfo.setCameraDesList(CameraDesList);
					/*store the reported camera count*/
					if(devinfo.getTotalCamNum() != CameraDesList.length){
						devinfo.setTotalCamNum(CameraDesList.length);
						updateDevInfoMapToSqlite();
					}
				}else{	//not conn.
					bres = false;
				}	

				// Only a successful connect notifies the list. The handler is a static on
				// DeviceActivity and is checked because it may not be set.
				if(bres && DeviceActivity.mDevListUpdateHandler != null){
					Message message = DeviceActivity.mDevListUpdateHandler.obtainMessage(DEV_CONNECTED);
					DeviceActivity.mDevListUpdateHandler.sendMessage(message);
				}
			}
		}else if(devinfo.getDevType().equals(this.getString(R.string.dev_type_dhipc))){
			// A device that dropped still holds its old login, which keeps reconnecting, and its
			// decoder object: both are released before it logs in again.
			if(devinfo.getDh_log_handle() != null){
				native_D_dahuaDelDecObj(devinfo.getDeviceName());
				AVNetSDK.AV_Logout(devinfo.getDh_log_handle());
				devinfo.setDh_log_handle(null);
			}
			//login now!
			logInParam = new AV_IN_Login();
			logInParam.strDevIP = devinfo.getIpAddress();
			logInParam.nDevPort = devinfo.getLoginPort();
			logInParam.strUsername = devinfo.getUserName();
			logInParam.strPassword = devinfo.getPassword();
			// bReconnect asks the SDK to keep reconnecting after a drop. refUserParam carries the
			// device name to the listener.
			logInParam.bReconnect = true;
			logInParam.refUserParam = devinfo.getDeviceName();
			logInParam.connStatusListener = new ConnectStatusListener() {
				public int onConnectStatus(AV_HANDLE handle, boolean connected, String ip,
						int port, Object refUserParam) {
					// Only disconnects are handled. A reconnect is not reported through this path,
					// so the device stays offline here until a timed pass logs it in again.
					if(!connected){
						// The device at the reported address and port is marked offline;
						// devices may share an address.
						Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
						while (iter.hasNext()) {
						    Map.Entry<String, DevInfo> entry = iter.next();
						    String strKey = entry.getKey();
						    DevInfo devinfo = entry.getValue();
						    // Because of the break, only the first entry with that address and
						    // port is marked offline.
						    if(TextUtils.equals(devinfo.getIpAddress(), ip) && devinfo.getLoginPort() == port){
						    	setRealConState(strKey,connected);
							    break;
						    }
						}
						if(DeviceActivity.mDevListUpdateHandler != null){
							Message message = DeviceActivity.mDevListUpdateHandler.obtainMessage(DEV_CONNECTED);
							DeviceActivity.mDevListUpdateHandler.sendMessage(message);
						}
					}
					return 0;
				}
			};
			logOutParam = new AV_OUT_Login();
			
			if(netSDKIsInit)
				logHandle = AVNetSDK.AV_Login(logInParam, logOutParam);
			if(logHandle == null){
				devinfo.setR_OnlineStatus(false);
			}else{
				// The login is kept only if the serial number reported by the device starts with
				// "DH" or "DG". Otherwise the handle is logged out and the device's online status
				// is left as it was.
				AV_IN_SysInfo refInSysInfo = new AV_IN_SysInfo();
				refInSysInfo.nType = 7;	// serial number query
				AV_OUT_SysInfo refOutSysInfo = new AV_OUT_SysInfo();
				strSerial = null;
				if(AVNetSDK.AV_QuerrySystemInfo(logHandle, refInSysInfo, refOutSysInfo)){
					 strSerial = (String)refOutSysInfo.val;
				}
				if(strSerial != null && (strSerial.startsWith("DH") || strSerial.startsWith("DG"))){
					devinfo.setDh_log_handle(logHandle);
					devinfo.setR_OnlineStatus(true);
					native_D_dahuaAddDecObj(devinfo.getDeviceName(), logOutParam.nChannelCount);
					bres = true;
					
					// 64 bytes per channel; for 4 channels the buffer is 256 bytes.
					byte[] channelName = new byte[64 * logOutParam.nChannelCount];
					AV_IN_Config cfgInParam = new AV_IN_Config();
					cfgInParam.setBuffer = channelName;
					cfgInParam.type = E_ConfigType.CHANNEL_NAME;

					AV_OUT_Config cfgOutParam = new AV_OUT_Config();
					AVNetSDK.AV_GetDeviceConfig(logHandle, cfgInParam, cfgOutParam);
					// The result of AV_GetDeviceConfig isn't checked; only a null value selects
					// the default names. With 3 channels these are "Camera 01", "Camera 02" and
					// "Camera 03". With zero channels the list is empty and the camera list is
					// left unchanged.
					if(cfgOutParam.value == null){
						/*  No channel names from the device: use default camera names  */
						ArrayList<String> strList = new ArrayList<String>();	//create temp array string 
						for(int i = 0;i < logOutParam.nChannelCount;i++){
							String strCamera = "Camera "+String.format("%02d",(i+1));
							strList.add(strCamera);
						}
						if(strList.size() != 0){
							String[] CameraDesList = new String[strList.size()];
							strList.toArray(CameraDesList);
							devinfo.setCameraDesList(CameraDesList);
						}
					}else{
						devinfo.setCameraDesList((String[])cfgOutParam.value);
					}
					
					if(devinfo.getTotalCamNum() != logOutParam.nChannelCount){
						devinfo.setTotalCamNum(logOutParam.nChannelCount);
						updateDevInfoMapToSqlite();
					}
					//refresh device list.
					if(DeviceActivity.mDevListUpdateHandler != null){
						Message message = DeviceActivity.mDevListUpdateHandler.obtainMessage(DEV_CONNECTED);
						DeviceActivity.mDevListUpdateHandler.sendMessage(message);
					}
				}else{
					AVNetSDK.AV_Logout(logHandle);
					bres = false;
				}
			}
		}

		return bres;
	}
	/**
	 * Acts only when the business online flag is set. It releases the native or SDK objects for
	 * the device's type and clears that flag, but leaves the real online flag that connection
	 * passes check unchanged. Putting the same object back under its own name leaves the map entry
	 * as it was.
	 */
	public void logoutDevice(DevInfo devinfo){
		if(devinfo.isB_OnlineStatus()){			// business online status
			if(devinfo.getDevType().equals(this.getString(R.string.dev_type_pcdvr))){
				native_B_stopSearchObj(devinfo.getDeviceName());
				native_R_stopServerObj(devinfo.getDeviceName());	//release the handles by server.
				native_DelDevice(devinfo.getDeviceName());
			}else if(devinfo.getDevType().equals(this.getString(R.string.dev_type_dhipc))){
				native_D_dahuaDelDecObj(devinfo.getDeviceName());
				AVNetSDK.AV_Logout(devinfo.getDh_log_handle());
			}
			devinfo.setB_OnlineStatus(false);	//business online status
			mMapDevInfoMgr.put(devinfo.getDeviceName(), devinfo);
		}
	}
	/**
	 * Calls logoutDevice for every entry. finishAllActivity uses it before the process exits.
	 */
	public void logoutAllDevice(){
		Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, DevInfo> entry = iter.next();
		    DevInfo devinfo = entry.getValue();
		    logoutDevice(devinfo);
		}
	}
	
	/**
	 * Does the same loop as ThreadConnection.run, but on the caller's thread and without touching
	 * bConnecting.
	 */
	private void connectAllDevice(){
		Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, DevInfo> entry = iter.next();
		    DevInfo devinfo = entry.getValue();
		    if(!devinfo.isR_OnlineStatus()){
		    	connectDev(devinfo);
		    }
		}
	}
	public synchronized void connectAllDevWithThread(){
		// No new thread is started while a pass has bConnecting set. It is set here, before the
		// thread starts, so two calls close together can't both start a pass.
		if(!bConnecting){
			bConnecting = true;
			new ThreadConnection().start();
		}
	}
	
	/**
	 * Unknown names read as offline.
	 */
	public boolean isRealConState(String strDevName){		//real online status
		boolean bReal = false;
		DevInfo devinfo = mMapDevInfoMgr.get(strDevName);
		if(devinfo == null) return bReal;
		return devinfo.isR_OnlineStatus();
	}
	
	/**
	 * Unknown names are ignored. The SDK listener in connectDev uses this to mark a dropped device
	 * offline.
	 */
	public void setRealConState(String strDevName, boolean bConnectionState){
		DevInfo devinfo = mMapDevInfoMgr.get(strDevName);
		if(devinfo != null)
			devinfo.setR_OnlineStatus(bConnectionState);
	}
	
	/**
	 * One pass over the map. A device added during the pass may or may not be visited. Clearing
	 * bConnecting at the end lets the next timed call start a new pass.
	 */
	private class ThreadConnection extends Thread{
		public void run(){
			Iterator<Map.Entry<String, DevInfo>> iter = mMapDevInfoMgr.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry<String, DevInfo> entry = iter.next();
			    DevInfo devinfo = entry.getValue();
			    if(!devinfo.isR_OnlineStatus()){
			    	connectDev(devinfo);
			    }
			}
			bConnecting = false;
		}
	}
	// JNI
	public native int native_P_getRGBData(byte[] rgbData, int rgbSize,int[] decodeInfo,int iTimeout);	//playback
	public native boolean native_P_openFile(String filename);
	public native boolean native_P_play();
	public native boolean native_P_playStatus();
	public native boolean native_P_pause();
	public native boolean native_P_stop();
	public native int native_P_nextFrame();
	public native int native_P_upframe();
	public native boolean native_P_fast();
	public native boolean native_P_slow();
	public native long native_P_getCurrentFrameNum();
	public native long native_P_getTotalFileTime();
	public native long native_P_getPlayedTime();
	public native boolean native_P_setPlayedTime(long playtime);
	public native boolean native_P_isEnd();

	public native boolean native_D_dahuaStartSave(String strDevName,byte[] savepath,int channel);
	public native int native_D_dahuaStopSave();
	public native boolean native_D_dahuaSaveData(byte[] data,int length);
	
	public native int native_D_dahuaResetPlayer(String strDevName,int decode_index);
	public native long native_D_dahuaGetPlayedTime(String strDevName,int decode_index);
	public native int native_D_dahuaResetDHSyn(String strDevName,int decode_index);
	public native int native_D_dahuaResetPlayedTime(String strDevName,int decode_index);
	public native int native_D_dahuaClearBuffer(String strDevName,int decode_index);
	
	public native int native_D_dahuaGetDecData(String strDevName,int decode_index,byte[] rgbData, int rgbSize,int[] decodeInfo,int iTimeout);
	public native boolean native_D_dahuaInputData(String strDevName,int decode_index, byte[] mdData, int datalen , int frametype);
	public native boolean native_D_dahuaStart(String strDevName,int decode_index,int framestype);
	public native boolean native_D_dahuaStop(String strDevName,int decode_index);
	/**
	 * connectDev calls this with the login's channel count once a device is accepted.
	 * native_D_dahuaDelDecObj releases it before a re-login and on logout.
	 */
	public native boolean native_D_dahuaAddDecObj(String strDevName,int deviceTotalCameras);
	public native int native_D_dahuaDelDecObj(String strDevName);
	
	
	public native boolean native_B_startSearchObj(String strDevName);
	public native boolean native_B_stopSearchObj(String strDevName);
	
	public native int native_B_getCameraFileList(String strDevName,int channel_index, 
			SYSTEMTIME startTime,SYSTEMTIME endTime);
	public native int native_B_getFileNumber(String strDevName,int channel_index);
	public native tFileInfo native_B_findFileInfoViaIndex(String strDevName,int channel_index,int file_index);
	public native tFileInfo native_B_findFileInfoViaLocal(String strDevName,int channel_index,int file_index);

	public native boolean native_B_questPlayFile(String strDevName,int channel_index,int file_index,boolean playAheadSlice);
	public native boolean native_B_questStopFile(String strDevName,int channel_index,int file_index);
	
	public native boolean native_B_questStartSave(String strDevName,int channel_index,int file_index);
	public native boolean native_B_questStopSave(String strDevName,int channel_index,int file_index);
	//common block.
	public native int native_AddDevice(String strDevName,String ipAdd,int port, String uname, String password);
	public native int native_DelDevice(String strDevName);
	public native int native_B_getRGBData(String strDevName,int channel_index,int AheadSlices, byte[] rgbData, int rgbSize,int[] decodeInfo,int iTimeout);
	
	/**
	 * connectDev starts this and counts the device online only if native_R_getServerObjCameraInfo
	 * then returns at least one description. logoutDevice stops it.
	 */
	public native boolean native_R_startServerObj(String strDevName);
	public native boolean native_R_stopServerObj(String strDevName);
	
	public native String[] native_R_getServerObjCameraInfo(String strDevName);
	public native boolean native_R_startChannel(String strDevName,int channelIndex,int frameRate);
	public native boolean native_R_stopChannel(String strDevName,int channelIndex);
	public native tagPresetItem native_R_getChannelPresetInfo(String strDevName,int channelindex,int cmdLoop);
	public native boolean native_R_controlChannelPtzEx(String strDevName,int channelIndex,int command,int chindex);
	public native int native_R_getChannelPresetTotall(String strDevName,int channelIndex);
	/**
	 * Takes the same buffer, size and info-array arguments as the other get*RGBData methods, so
	 * rgbBuffer with DECODE_BUFFER_SIZE and mdecodeInfo fit each of them.
	 */
	public native int native_R_getRGBData(String strDevName,int channel_index, byte[] rgbData, int rgbSize,int[] decodeInfo,int iTimeout);
	public native int native_R_controlDoStatus(String strDevName,int doIndex);

	public native tagDOInfo native_R_getDoInformations(String strDevName);
}
