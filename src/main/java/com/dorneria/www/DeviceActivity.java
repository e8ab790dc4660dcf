/*
 * Shows the devices held in the application's mMapDevInfoMgr as a two-level list, with device rows
 * that expand into their camera rows, and lets the user add or delete devices through one shared
 * dialog. The options menu opens the dialog in add mode and a long press on a device row opens it
 * read-only in delete mode; bAddDev and the button visibility tell the two apart. Adding inserts
 * into the map, connects, appends a tree row and saves to SQLite. Deleting removes the row and the
 * map entry, stops the native objects for the device type and saves. mShownElements is the
 * adapter's backing list and mChildElements caches camera rows, and a static handler on the main
 * looper rebuilds both when a DEV_CONNECTED message arrives.
 */
package com.dorneria.www;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneria.display.DevInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends ListActivity {
	private static final String logtag = "DeviceActivity";
	
	/**
	 * Item ids added in onCreateOptionsMenu and switched on in onOptionsItemSelected.
	 */
	public static final int MENU_ADD = 1;
	public static final int MENU_FRESH = 2;
	
	private ArrayAdapter<String> mDevTypeAdapter;
	
	private Spinner mDevType;
	private EditText mDeviceName;
	private EditText mIpAddress;
	private EditText mLoginPort;
	private EditText mUserName;
	private EditText mPassword;
	
	/**
	 * True only while the dialog is in add mode; the spinner listener clears the fields and fills
	 * a default port only when this is set.
	 */
	private boolean bAddDev = false;
	private Button mbtnAddDevice;
	private Button mbtnDelDevice;
	
	/**
	 * Built once in createDialogAdd and reused for both add and delete; its title and buttons are
	 * switched each time it is shown.
	 */
	private Dialog mDialogAdd;				//公共Dialog
	private View mViewAdd;					//公共View
	
	private NVRApplication mNvrApplication;
	
	/**
	 * Message code that UpdateDevList answers by rebuilding the whole tree.
	 */
	private static final int DEV_CONNECTED = 0;
	
	/**
	 * The same list object is passed to TreeViewAdapter, so every add or remove here must be
	 * followed by notifyDataSetChanged to reach the screen.
	 */
	private ArrayList<TreeElement> mShownElements = new ArrayList<TreeElement>();
	/**
	 * Camera rows for every device, kept even while their device is collapsed; onListItemClick
	 * copies matching ones into mShownElements on expand.
	 */
	private ArrayList<TreeElement> mChildElements = new ArrayList<TreeElement>();
	
	private TreeViewAdapter treeViewAdapter = null;
	
	//用来刷新设备的下的通道的Handler。
	public static UpdateDevList mDevListUpdateHandler = null;
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logtag, "==========================onPause()==========================");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(logtag, "==========================onRestart()==========================");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logtag, "==========================onResume()==========================");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logtag, "==========================onStart()==========================");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(logtag, "==========================onStop()==========================");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(logtag, "==========================onConfigurationChanged()==========================");
	}
	
	/**
	 * Dropping queued DEV_CONNECTED messages stops a rebuild from running against this activity
	 * after it is destroyed; this relies on onCreate having created the handler.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDevListUpdateHandler.removeMessages(DEV_CONNECTED);
		mDevListUpdateHandler = null;
		Log.d(logtag, "==========================onDestroy()==========================");
	}
	
	/**
	 * onCreate builds this on the main looper, so freshDeviceTreeView runs on the UI thread; any
	 * other message code is ignored.
	 */
	public class UpdateDevList extends Handler {
		public UpdateDevList(Looper looper) {
			super(looper);
		}
		
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case DEV_CONNECTED:
				{
					freshDeviceTreeView();
				}
					break;
				}
    		} catch (Exception e) {
    			Log.e(logtag, "freshDeviceTreeView() failed", e);
    		}    		
    		super.handleMessage(msg);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logtag, "==========================onCreate()==========================");
		super.onCreate(savedInstanceState);
		System.gc();
		// A window feature must be requested before the content view exists, and setListAdapter in
		// InitTreeViewControl creates it, so this call has to come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The cast only works if the manifest names NVRApplication as the application class.
		mNvrApplication = (NVRApplication)getApplication();
		mNvrApplication.addActivity(this);
		
		// The adapter must exist before queryAllDevInfoFromMap, because addDeviceServer calls
		// treeViewAdapter.notifyDataSetChanged for each device.
		InitTreeViewControl();
		
		createDialogAdd();
		queryAllDevInfoFromMap();
		
		Looper looper = Looper.getMainLooper();
		// Kept in a static field so code outside this activity can post DEV_CONNECTED to trigger a
		// rebuild.
		mDevListUpdateHandler = new UpdateDevList(looper);
		mDevListUpdateHandler.removeMessages(DEV_CONNECTED);
		
	}
	
	private void InitTreeViewControl() {
		//--------------------Initialize tree view control----------------------		
		treeViewAdapter = new TreeViewAdapter(this, R.layout.outline, mShownElements);
		setListAdapter(treeViewAdapter);                        
        registerForContextMenu(getListView());
        // Rows whose children cannot take focus let taps reach onListItemClick.
        getListView().setItemsCanFocus(false);
        
        getListView().setOnItemLongClickListener(mOnItemLongClickListener);
	}
	
	/**
	 * Only device rows open the dialog. Returning false for a camera row leaves the long press
	 * unconsumed, so the context menu registered on the list may still open.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			boolean bRes = true;
			if (!mShownElements.get(position).isMhasChild()) {
				Log.i(logtag, "onItemLongClick() position :" + position + " is a child node !");
				bRes = false;
			} else {
				String strDevName = mShownElements.get(position).getOutlineTitle();
				Log.i(logtag, "onItemLongClick() position :" + position + " is a parent node! name is: " + strDevName);
				mDialogAdd.setTitle(getString(R.string.dev_add_delete_title));
				mbtnAddDevice.setVisibility(View.INVISIBLE);
				mbtnDelDevice.setVisibility(View.VISIBLE);
				mbtnAddDevice.setEnabled(false);
				mbtnDelDevice.setEnabled(true);
				
				// This fills the fields and spinner from the map. bAddDev is cleared before the
				// dialog shows, so a selection callback from setSelection does not wipe the loaded
				// values.
				queryDevInfoFromMapByDevName(strDevName);
				bAddDev = false;
				
				mDialogAdd.show();
				// The fields are disabled after show, so the dialog is read-only and the delete
				// button reads the name loaded here.
				mDevType.setEnabled(false);
				mDeviceName.setEnabled(false);
				mIpAddress.setEnabled(false);
				mLoginPort.setEnabled(false);
				mUserName.setEnabled(false);
				mPassword.setEnabled(false);
			}
			return bRes;
		}
	};
	
    //mShownElements为当前需要显示的TreeElement，mChildElements为缓存，包括全部需要显示的Element。
    private void addDeviceServer(String strSvrName, String[] strCameraList, int icameraNum, boolean bServerStatus) {
		// Appends without checking for an existing row with the same name. The caller supplies the
		// camera count separately from the array.
		Log.d(logtag,"addDeviceServer() server name : " + strSvrName + "OnlineStatus : " + bServerStatus);
		// Devices are level-0 nodes shown at once. Their cameras are level-1 nodes that stay only
		// in mChildElements until the device row is expanded.
		TreeElement parentElement = new TreeElement(strSvrName, strSvrName, false, true, strSvrName, 0, 0, false, false, 0xffffffff);
		parentElement.setMbServerStatus(bServerStatus);
        mShownElements.add(parentElement);
        
        if (strCameraList != null) {
	        // Cameras are cached last-first because expanding inserts each child at position + 1.
	        // Cameras A, B, C are stored as C, B, A; inserting C, then B, then A directly after
	        // the device gives A, B, C on screen. An icameraNum larger than the array length
	        // throws ArrayIndexOutOfBoundsException.
	        for (int i = icameraNum - 1;i >= 0;i--) {
	        	TreeElement childElement = new TreeElement(strCameraList[i], strCameraList[i], true, false, strSvrName, 1, 0, false, false, 0xffffffff);
	        	mChildElements.add(childElement);
	        }	        
        }
        treeViewAdapter.notifyDataSetChanged();
	}
    
    /**
     * Removes the matching device row and any expanded camera rows after it, meaning the run of
     * following rows with a deeper level. The device's cached children stay in mChildElements
     * until freshDeviceTreeView clears it.
     */
    private void delDeviceServer(String strSvrName) {
		for (int i = 0;i < mShownElements.size();i++) {
			TreeElement element = mShownElements.get(i);
			if (element != null) {
				if (element.getLevel() == 0) {
					if (element.getOutlineTitle().compareTo(strSvrName) == 0) {						
						ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
						for (int j = i + 1;j  < mShownElements.size() && (element.getLevel() < mShownElements.get(j).getLevel());j++) {
							Log.d("TreeView", element.getId() + "   " + element.getLevel() + "   " + element.getOutlineTitle() + "   " + element.getParent());
							temp.add(mShownElements.get(j));
						}
						mShownElements.removeAll(temp);
						mShownElements.remove(i);
						treeViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
    /**
     * Appends one device row per map entry, in the map's iteration order, without clearing first,
     * so callers must empty the lists beforehand as freshDeviceTreeView does. An empty map only
     * shows a hint toast, and the result is always true.
     */
    public boolean queryAllDevInfoFromMap()
    {
    	Iterator<Map.Entry<String, DevInfo>> iter = mNvrApplication.mMapDevInfoMgr.entrySet().iterator();
    	if (iter.hasNext()) {
    		for (;iter.hasNext();) {
    			Map.Entry<String, DevInfo> entry = iter.next();
    			String strKey = entry.getKey();
    			DevInfo devinfo = entry.getValue();
    			addDeviceServer(strKey, devinfo.getCameraDesList(), devinfo.getTotalCamNum(), devinfo.isR_OnlineStatus());    			    			
    		}
    	} else {
    		Toast.makeText(DeviceActivity.this, getString(R.string.dev_add_tipinfo), Toast.LENGTH_LONG).show();
    	}
    	return true;
    }
    
    /**
     * Entries are keyed by device name. A duplicate name returns false and leaves the existing
     * entry unchanged.
     */
    public boolean insertDevInfoToMap(DevInfo devinfo)
    {
    	boolean bRes = false;
    	if (mNvrApplication.mMapDevInfoMgr.containsKey(devinfo.getDeviceName())) {    		
    		Log.d(logtag, "insertDataToSqlite" + devinfo.getDeviceName() + "exist in mMapDevInfoMgr.");
    	} else {
    		mNvrApplication.mMapDevInfoMgr.put(devinfo.getDeviceName(), devinfo);
    		bRes = true;
    	}
    	return bRes;
    }
    
    /**
     * Loads a stored device into the dialog. Positions 0 and 1 match the order the two type
     * strings are added in createDialogAdd. A type matching neither keeps the current selection,
     * and an unknown name returns false and leaves the fields as they were.
     */
    public boolean queryDevInfoFromMapByDevName(String devicename)
    {
    	boolean bRes = false;
    	DevInfo devinfo = mNvrApplication.mMapDevInfoMgr.get(devicename);
    	if (devinfo != null) {
    		//填充内容
    		if (devinfo.getDevType().equals(getString(R.string.dev_type_pcdvr))) {
				mDevType.setSelection(0);
			} else if (devinfo.getDevType().equals(getString(R.string.dev_type_dhipc))) {
				mDevType.setSelection(1);
			}
    		// Fields are cleared first, so a value not set below cannot carry over from the
    		// previous dialog.
    		EmptyControlContent();
    		mDeviceName.setText(devinfo.getDeviceName());
    		mIpAddress.setText(devinfo.getIpAddress());
    		
    		int iPort = devinfo.getLoginPort();
    		mLoginPort.setText(Integer.toString(iPort));
    		
    		mUserName.setText(devinfo.getUserName());
    		mPassword.setText(devinfo.getPassword());
    		bRes = true;
    	}
    	return bRes;
    }
    
    /**
     * Returns whether an entry was actually removed; the map is unchanged when the name is absent.
     */
    public boolean deleteDevInfoFromMapByDevName(String devicename)
    {
    	boolean bRes = false;
    	if (!mNvrApplication.mMapDevInfoMgr.containsKey(devicename)) {    		
    		Log.d(logtag, "deleteDevInfoByDevName" + devicename + "is not  in mMapDevInfoMgr.");
    		bRes = false;
    	} else {
    		mNvrApplication.mMapDevInfoMgr.remove(devicename);
    		bRes = true;
    	}
    	
    	return bRes;
    }
    
	/**
	 * Must run before the long-press listener or the add menu item, since both use the views and
	 * buttons looked up here.
	 */
	public void createDialogAdd() {
		mViewAdd = getLayoutInflater().inflate(R.layout.deviceactivity_info, null);
		mDialogAdd = new Dialog(this);					//初始化Dialog		
		mDialogAdd.setContentView(mViewAdd);			//载入可视化布局
		mDialogAdd.setTitle(getString(R.string.dev_add_title));
		mDialogAdd.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);	//设置Dialog的大小
		
		mDevType = (Spinner)mViewAdd.findViewById(R.id.add_device_type);
		mDeviceName = (EditText)mViewAdd.findViewById(R.id.add_device_name);
		mIpAddress = (EditText)mViewAdd.findViewById(R.id.add_ip_address);
		mLoginPort = (EditText)mViewAdd.findViewById(R.id.add_login_port);
		mUserName = (EditText)mViewAdd.findViewById(R.id.add_user_name);
		mPassword = (EditText)mViewAdd.findViewById(R.id.add_password);
		
		// The add order sets the spinner positions: the first type is 0 and the second is 1, which
		// setSelection calls elsewhere depend on.
		mDevTypeAdapter = new ArrayAdapter<String>(this, R.layout.deviceactivity_spinner);
		mDevTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDevTypeAdapter.add(getString(R.string.dev_type_pcdvr)); 
		mDevTypeAdapter.add(getString(R.string.dev_type_dhipc));
		mDevType.setAdapter(mDevTypeAdapter);
		mDevType.setPrompt(getString(R.string.dev_type_title));
		
		// In add mode, changing the type clears every field and fills that type's default port,
		// 5100 for the first and 37777 for the second. In delete mode nothing changes, so values
		// loaded from the map stay.
		mDevType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getSelectedItem().toString().equals(getString(R.string.dev_type_pcdvr))) {
					// did choose 1st position
					if (bAddDev) {
						mDeviceName.setText("");
						mIpAddress.setText("");
					    mLoginPort.setText("5100");
					    mUserName.setText("");
					    mPassword.setText("");
					}
				} else if (parent.getSelectedItem().toString().equals(getString(R.string.dev_type_dhipc))) {
					if (bAddDev) {						
						mDeviceName.setText("");
						mIpAddress.setText("");
					    mLoginPort.setText("37777");
					    mUserName.setText("");
					    mPassword.setText("");
					}
				}						
			}

			public void onNothingSelected(AdapterView<?> parent) {		
			}

		});
		
		mbtnAddDevice = (Button)mViewAdd.findViewById(R.id.btnadd);
		mbtnDelDevice = (Button)mViewAdd.findViewById(R.id.btndelete);
		
		// 添加动作
		mbtnAddDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Reads the dialog, validates it and registers the device. Name, address, port and
				// user are required; the password may be empty.
				boolean bRes = false;
				String	strDevType = mDevType.getSelectedItem().toString();
				String	strDeviceName = mDeviceName.getText().toString();
				String	strIPAddress = mIpAddress.getText().toString();
				String	strPort = mLoginPort.getText().toString();
				String	strUserName = mUserName.getText().toString();
				String	strPassword = mPassword.getText().toString();
				
				if (strDeviceName == null || strDeviceName.equals("") || strIPAddress == null || strIPAddress.equals("")
						|| strPort == null || strPort.equals("") || strUserName == null || strUserName.equals("")) {
					Toast.makeText(DeviceActivity.this, getString(R.string.dev_add_tipinfo_1), Toast.LENGTH_LONG).show();
				} else {
					//插入设备信息
					DevInfo devinfo = new DevInfo();
					devinfo.setDevType(strDevType);
					devinfo.setDeviceName(strDeviceName);
					devinfo.setIpAddress(strIPAddress);
					// Integer.parseInt throws NumberFormatException if the port text is not a
					// plain integer, for example "51a0".
					devinfo.setLoginPort(Integer.parseInt(strPort));
					devinfo.setUserName(strUserName);
					devinfo.setPassword(strPassword);
					
					//UI---------------------显示进度条-----------------------
					DeviceActivity.this.setProgressBarIndeterminateVisibility(true);
					
					// The duplicate check comes before connecting, so a rejected name never
					// reaches connectDev or the tree.
					bRes = insertDevInfoToMap(devinfo);
					if (bRes == true) {
						mNvrApplication.connectDev(devinfo);
						// The entry is read back after connectDev, so the new row uses the camera
						// list, count and online status held in the map at that moment.
						DevInfo devinfo1 = mNvrApplication.mMapDevInfoMgr.get(devinfo.getDeviceName());
						if (devinfo1 != null) {
							String[] strCameraDes = devinfo1.getCameraDesList();
							addDeviceServer(strDeviceName, strCameraDes, devinfo1.getTotalCamNum(), devinfo1.isR_OnlineStatus());
						}
						// Saved only after a successful insert; a rejected duplicate leaves the
						// stored data untouched.
						mNvrApplication.updateDevInfoMapToSqlite();
					} else {
						Toast.makeText(DeviceActivity.this, getString(R.string.dev_add_tipinfo_2), Toast.LENGTH_LONG).show();
					}
					
					//UI---------------------隐藏进度条---------------------					
					DeviceActivity.this.setProgressBarIndeterminateVisibility(false);
					
					// Only reached with complete input; a missing field keeps the dialog open so
					// the user can correct it.
					mDialogAdd.dismiss();	
				}							
			}
		});
		
		// 删除动作
		mbtnDelDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name comes from the disabled field filled by the long press. The row is
				// removed first, then the map entry, then the type-specific native objects, and
				// the reduced map is saved last.
				String strDevName = mDeviceName.getText().toString();
				String strDevType = mDevType.getSelectedItem().toString();
				if (strDevName != null && strDevType != null) {				
					delDeviceServer(strDevName);
					deleteDevInfoFromMapByDevName(strDevName);
					// The first type stops three native objects by name, while the second type
					// makes a single native call; a type matching neither skips the native step.
					if (strDevType.equals(getString(R.string.dev_type_pcdvr))) {
						mNvrApplication.native_R_stopServerObj(strDevName);
						mNvrApplication.native_B_stopSearchObj(strDevName);
						mNvrApplication.native_DelDevice(strDevName);
					} else if (strDevType.equals(getString(R.string.dev_type_dhipc))) {
						mNvrApplication.native_D_dahuaDelDecObj(strDevName);
					}
					mNvrApplication.updateDevInfoMapToSqlite();
					mDialogAdd.dismiss();
				}
			}
		});
	}
	
	/**
	 * Leaves the spinner selection alone; only the text fields are cleared.
	 */
	public void EmptyControlContent() {
		mDeviceName.setText("");
		mIpAddress.setText("");
		mLoginPort.setText("");
		mUserName.setText("");
		mPassword.setText("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_ADD, 0, getString(R.string.dev_menu_add));
		menu.add(0,MENU_FRESH, 0, getString(R.string.dev_menu_fresh));
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Switch on the ID of the item, to get what the user selected. */
        switch (item.getItemId()) {
	        case MENU_ADD:
	        	// Puts the shared dialog into add mode, the opposite of the long-press setup: the
	        	// add button is shown and every field is editable.
	        	mDialogAdd.setTitle(getString(R.string.dev_add_add_title));
	    		mbtnAddDevice.setVisibility(View.VISIBLE);
	    		mbtnDelDevice.setVisibility(View.INVISIBLE);
	    		mbtnAddDevice.setEnabled(true);
	    		mbtnDelDevice.setEnabled(false);
	    		bAddDev = true;
	    		
	    		mDialogAdd.show();
	    		mDevType.setEnabled(true);
	    		mDeviceName.setEnabled(true);
	    		mIpAddress.setEnabled(true);
	    		mLoginPort.setEnabled(true);
	    		mUserName.setEnabled(true);
	    		mPassword.setEnabled(true);
				// Selecting the first type with bAddDev set fills in that type's default port and
				// clears the other fields. When the first type is already shown, setSelection fires
				// no callback, so the listener is called here as well.
				mDevType.setSelection(0);
				mDevType.getOnItemSelectedListener().onItemSelected(mDevType, null, 0, 0);
				break;
	        case MENU_FRESH:
	        	// The tree is rebuilt from the map as it stands right after this call. A later
	        	// DEV_CONNECTED message rebuilds it again.
	        	mNvrApplication.connectAllDevWithThread();
	        	freshDeviceTreeView();
	        	break;
		}
		return false;
    }
	
	
	
	
	/**
	 * Throws away every row and cached camera and recreates them from the map, so status and
	 * camera changes in the map become visible. Expansion state is not carried over to the new
	 * rows.
	 */
	private void freshDeviceTreeView() {
		Log.d(logtag, "mShownElements.size() =  " + mShownElements.size());
    	
    	//清空列表后重新载入全部设备。
    	{
    		// Removing from the end avoids index shifts; the effect is the same as clearing the
    		// list.
    		for (int i = mShownElements.size() - 1;i >= 0;i--) { 		
    			mShownElements.remove(i);
    		}
    		
        	for (int i = mChildElements.size() - 1;i >= 0;i--) { 		
        		mChildElements.remove(i);
        	}        	
    		treeViewAdapter.notifyDataSetChanged();
    		getListView().invalidate();
    		queryAllDevInfoFromMap();
    	}	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// mShownElements是List中显示的数据
		super.onListItemClick(l, v, position, id);
		
		//第二级目录，显示名称。
		if (!mShownElements.get(position).isMhasChild()) {
			// Camera rows have no children, so a tap only shows the camera name.
			Toast.makeText(DeviceActivity.this, mShownElements.get(position).getOutlineTitle(), Toast.LENGTH_LONG).show();
		} else {
			if (mShownElements.get(position).isExpanded()) { // 如果目录开打，则关闭
				mShownElements.get(position).setExpanded(false);				
				TreeElement element = mShownElements.get(position); // 得到需要关闭目录项
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				// Collapsing removes the rows after this one that have a deeper level. The cached
				// children in mChildElements are kept for the next expand.
				for (int i = position + 1;i  < mShownElements.size() && (element.getLevel() < mShownElements.get(i).getLevel());i++) {
					temp.add(mShownElements.get(i));
				}
				mShownElements.removeAll(temp); // 删除所有该目录下所有的东西
				treeViewAdapter.notifyDataSetChanged();
			} else { // 如果不开打
				mShownElements.get(position).setExpanded(true);
				// Children shown under a row get one level more than it, so a device at level 0
				// shows cameras at level 1.
				int level = mShownElements.get(position).getLevel() + 1;
				// 子节点按倒序缓存，逐个插入到父节点之后即恢复原顺序
				for (TreeElement treeElement : mChildElements) {
					// Each cached camera whose parent matches the tapped device's id is inserted
					// directly after it.
					if (treeElement.getParent() == mShownElements.get(position).getId()) {
						treeElement.setLevel(level);
						// Each child is reset to collapsed as it is inserted.
						treeElement.setExpanded(false);
						mShownElements.add(position + 1, treeElement);
					}
				}
				treeViewAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * mfilelist is the same list object as mShownElements. Changes made in the activity appear
	 * after notifyDataSetChanged.
	 */
	private class TreeViewAdapter extends ArrayAdapter {
		private LayoutInflater mInflater;
		private List<TreeElement> mfilelist;

		private Bitmap mIconServer;
		private Bitmap mIconServerOffline;
		private Bitmap mIconCamera;

		public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mfilelist = objects;

			// The three icons are decoded once per adapter and shared by every row.
			mIconServer = BitmapFactory.decodeResource(context.getResources(), R.drawable.server);
			mIconServerOffline = BitmapFactory.decodeResource(context.getResources(), R.drawable.serverdis);
			mIconCamera = BitmapFactory.decodeResource(context.getResources(), R.drawable.ipcamera);
		}

		public int getCount() {
			return mfilelist.size();
		}

		/**
		 * This returns the position, not the TreeElement, so callers must index mShownElements
		 * themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}

		/**
		 * A fresh row view is inflated for every position, and the icon and text are set from the
		 * TreeElement at that index.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.outline, null);
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
			
			int level = mfilelist.get(position).getLevel();
			// The indent grows with depth: a level-0 device gets 10 pixels of left padding and a
			// level-1 camera gets 20.
			holder.icon.setPadding( (level + 1) * 10, holder.icon
					.getPaddingTop(), 0,
					holder.icon.getPaddingBottom());
			holder.text.setText((mfilelist.get(position)).getOutlineTitle());
			
			//文件夹
			if (mfilelist.get(position).isMhasChild() && !mfilelist.get(position).isExpanded()) {
				holder.icon.setImageBitmap(mfilelist.get(position).isMbServerStatus()?mIconServer:mIconServerOffline);
			} else if (mfilelist.get(position).isMhasChild() && mfilelist.get(position).isExpanded()) {
				holder.icon.setImageBitmap(mfilelist.get(position).isMbServerStatus()?mIconServer:mIconServerOffline);
			} else if (!mfilelist.get(position).isMhasChild()) {
				holder.icon.setImageBitmap(mIconCamera);
			}
			
			return convertView;
		}
	}
}
