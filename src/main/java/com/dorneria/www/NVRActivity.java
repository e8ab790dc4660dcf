/*
 * Shows the app's main menu as a list of five rows, each with a name from the module_array string
 * resource and an icon, and starts the matching screen when a row is picked. The row order built
 * in getData must line up with the switch cases in onListItemClick. In onCreate the activity
 * registers itself with the application object, so the exit row and the back key can close every
 * registered activity through finishAllActivity.
 */
package com.dorneria.www;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NVRActivity extends ListActivity
{
	private static final String logtag = "NVRActivity";
	private String mmodule_names[];
	private NVRApplication mNvrApplication = null;
	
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(logtag, "==========================onDestroy()==========================");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(logtag, "==========================onCreate() ! ==========================");
		super.onCreate(savedInstanceState);
		System.gc();
		// In each row map, the module_name value fills the R.id.module_name view, and module_img,
		// a drawable resource id, fills R.id.module_img.
		SimpleAdapter adapter =new SimpleAdapter(this,getData(),
					R.layout.main,new String[]{"module_name","module_img"},
					new int[] {R.id.module_name,R.id.module_img  });
		 setListAdapter( adapter);
		 
		 mNvrApplication = (NVRApplication)getApplication();
		 // Registration lets finishAllActivity close this menu together with the screens it opens.
		 mNvrApplication.addActivity(this);
		 
	}
	
	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// SimpleAdapter uses the row position as its item id, so this switches on the position, 0
		// to 4 in getData order.
		switch((int)l.getItemIdAtPosition(position))
		{
			case 0:			//设备管理
				{
					Intent myIntent=new Intent(v.getContext(),DeviceActivity.class);
					startActivity(myIntent); 	
					break;
				}
			case 1:			//实时视频
				{
					Intent myIntent=new Intent(v.getContext(),PlayActivity.class);
					startActivity(myIntent); 
					break;
				}
			case 2:			//远程回放
				{
					Intent myIntent=new Intent(v.getContext(),RemotePlayActivity.class);
					startActivity(myIntent); 
					break;
				}
			case 3:			//文件回放
				{
					Intent myIntent=new Intent(v.getContext(),FilePlayActivity.class);
					startActivity(myIntent); 
					break;
				}
			case 4:			//退出
				// The exit row starts nothing; it finishes every activity registered with the
				// application.
				mNvrApplication.finishAllActivity();		
				break;
			default:
				break;				
		}
	}
	
	/**
	 * The back key finishes all registered activities before default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			mNvrApplication.finishAllActivity();
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Builds one map per menu row in a fixed order. module_array needs at least five entries, or
     * indexing it throws ArrayIndexOutOfBoundsException.
     */
    private List<Map<String,Object>> getData()
	{
      List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
      
  	  Map<String,Object> map =new HashMap<String,Object> ();
	  mmodule_names = getResources().getStringArray(R.array.module_array);	      
      map.put("module_name",mmodule_names[0]);
      map.put("module_img", R.drawable.devicemgr);
      list.add(map);
      
      // A fresh map is made for each row because the list keeps references, and reusing one map
      // would make every row show the last values.
      map = new HashMap<String,Object>();
      map.put("module_name", mmodule_names[1]);
      map.put("module_img",R.drawable.livestream);
      list.add(map);

      map = new HashMap<String,Object>();
      map.put("module_name", mmodule_names[2]);
      map.put("module_img",R.drawable.netsearch);
      list.add(map);
      
      map = new HashMap<String,Object>();
      map.put("module_name", mmodule_names[3]);
      map.put("module_img",R.drawable.fileplay);
      list.add(map);

      map = new HashMap<String,Object>();
      map.put("module_name", mmodule_names[4]);
      map.put("module_img",R.drawable.exit);
      list.add(map);
      
      return list;
	}
}
