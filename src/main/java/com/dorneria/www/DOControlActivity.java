/*
 * Shows the digital outputs of online devices as a two-level list: one row per server, which
 * expands to show that server's outputs, each with a toggle. addDOInfo puts server rows in
 * mShownElements and each server's outputs, in reverse order, in mChildElements. A server row's
 * index is the offset of its outputs in mChildElements. Clicking a server row inserts or removes
 * its children, and pressing a toggle asks the native layer to switch that output.
 * doStatusChangedCallback posts to the handler, which runs freshDOTreeView to reread each server's
 * output states and update the stored elements in place.
 */
package com.dorneria.www;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorneria.display.DevInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DOControlActivity extends ListActivity {
	private NVRApplication mNvrApplication;
	/**
	 * Running total of outputs added so far; it becomes the index of the next server row and is
	 * reset by InitTreeViewControl.
	 */
	private int mTotalDOCount = 0;// 可以开关量的总个数
	/**
	 * Scratch value handed from one step of getView to a later step of the same call; it holds no
	 * state between rows.
	 */
	private boolean mDOStatus = false; // 开关量的状态
	/**
	 * This field and miPort are set on each toggle press from the pressed row, so they hold the
	 * last output sent to the native layer.
	 */
	private String mDOServerName = null; // 报警服务器名字
	private int miPort = -1;

	private ArrayList<TreeElement> mShownElements = new ArrayList<TreeElement>();// 显示的条目
	private ArrayList<TreeElement> mChildElements = new ArrayList<TreeElement>();// 所有开关量
	private TreeViewAdapter treeViewAdapter = null;

	/**
	 * mHandler belongs to this instance. The static mFreshHandler lets doStatusChangedCallback
	 * reach the newest instance without a reference to it.
	 */
	private FreshDOHandler mHandler = null;
	private static FreshDOHandler mFreshHandler = null;
	private static final String logtag = "DOControlActivity";

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logtag,
				"==========================onPause()==========================");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(logtag,
				"==========================onRestart()==========================");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate and onResume both rebuild the list, so on first launch it is built twice. The
		// clearing in InitTreeViewControl keeps rows from doubling, and every server row comes
		// back collapsed.
		InitTreeViewControl();// 再次显示主对话框，所以要更新显示一次
		queryAllDevInfoFromMap();
		Log.d(logtag,
				"==========================onResume()==========================");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logtag,
				"==========================onStart()==========================");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(logtag,
				"==========================onStop()==========================");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(logtag,
				"==========================onConfigurationChanged()==========================");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the static handler if it still points to this instance, so destroying an
		// older instance does not cut off a newer one.
		if (mFreshHandler == mHandler)
			mFreshHandler = null;

		Log.d(logtag,
				"==========================onDestroy()==========================");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logtag,
				"==========================onCreate()==========================");
		super.onCreate(savedInstanceState);
		System.gc();
		
		mNvrApplication = (NVRApplication) this.getApplication();
		mNvrApplication.addActivity(this);

		InitTreeViewControl();
		queryAllDevInfoFromMap();
		mHandler = new FreshDOHandler();
		mFreshHandler = mHandler;
	}

	private void InitTreeViewControl() {

		// Both lists and the count must restart together: server-row indexes are offsets into
		// mChildElements and would be wrong if either list kept old entries.
		mShownElements.clear();
		mChildElements.clear();
		mTotalDOCount = 0;
		// make the adapter
		treeViewAdapter = new TreeViewAdapter(this, R.layout.dooutline,
				mShownElements);

		// set the adapter
		setListAdapter(treeViewAdapter);

		// to add register context menu
		registerForContextMenu(getListView());
		ListView lv = getListView();
		lv.setCacheColorHint(0); // 防止在滚动时背景色为black
		lv.setItemsCanFocus(false);
	}

	/**
	 * Always returns true. Null map values are skipped, and addDOInfo decides which entries
	 * produce rows.
	 */
	public boolean queryAllDevInfoFromMap() {

		Iterator<Map.Entry<String, DevInfo>> iter = mNvrApplication.mMapDevInfoMgr
				.entrySet().iterator();
		while (iter.hasNext()) {

			Map.Entry<String, DevInfo> entry = iter.next();
			String strKey = entry.getKey();
			DevInfo devinfo = entry.getValue();
			if (devinfo != null) {
				addDOInfo(strKey, devinfo.getDevType(),
						devinfo.isR_OnlineStatus(),
						devinfo.getCameraDesList(), devinfo.getTotalCamNum());
			}
		}
		return true;
	}

	private void addDOInfo(String strSvrName, String devType,
			boolean bServerStatus, String[] strCameraList, int icameraNum) {
		TreeElement element;
		// Only online devices whose type matches the dev_type_pcdvr string get rows, so offline or
		// other servers are left out of the list.
		if (devType.equals(this.getString(R.string.dev_type_pcdvr))
				&& bServerStatus) {
			Log.d(logtag, "addDOInfo() server name : " + strSvrName
					+ "OnlineStatus : " + bServerStatus);
			tagDOInfo doInfo = mNvrApplication.native_R_getDoInformations(strSvrName);
			// A server row's index is mTotalDOCount before its own outputs are added. That makes
			// it the offset of its first output in mChildElements. With 3 outputs on the first
			// server and 2 on the second, the indexes are 0 and 3.
			element = new TreeElement(strSvrName, strSvrName, false,
					true, strSvrName, 0, mTotalDOCount, false, false, -1);
			element.setMbServerStatus(bServerStatus);
			mShownElements.add(element);
			if (doInfo != null && doInfo.iTotalDOCount > 0) {
				// Outputs are stored from last to first. With 3 outputs, mChildElements receives
				// outputs 2, 1, 0, and onListItemClick's insertion at position + 1 turns that back
				// into 0, 1, 2 on screen.
				for (int i = doInfo.iTotalDOCount - 1; i >= 0; i--) {
					// 0:关闭开关量，1:打开开关量
					element = new TreeElement(doInfo.szDOName[i],
							doInfo.szDOName[i], true, false, strSvrName, 1, 0,
							false, doInfo.iDOStatus[i] != 0, i);
					mChildElements.add(element);
				}
				mTotalDOCount = mTotalDOCount + doInfo.iTotalDOCount;
			}
			treeViewAdapter.notifyDataSetChanged();
		}
	}

	private void freshDOTreeView() {
		getListView().invalidate();
		// Rows are matched to servers by the string "Hybrid NDVR" here, not by the resource string
		// addDOInfo uses.
		int iFirstPos = 0;//开关量的第一个位置
		Iterator<Map.Entry<String, DevInfo>> iter = mNvrApplication.mMapDevInfoMgr
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DevInfo> entry = iter.next();
			String strKey = entry.getKey();
			DevInfo devinfo = entry.getValue();
			if (devinfo.getDevType().equals("Hybrid NDVR") && devinfo.isR_OnlineStatus()) {
				iFirstPos = 0;
				tagDOInfo doInfo = mNvrApplication.native_R_getDoInformations(strKey);
				// Takes the index of the first shown row whose parent equals the key as the start
				// of that server's outputs in mChildElements.
				for(TreeElement element : mShownElements){
					if(element.getParent().equals(strKey)){
						iFirstPos = element.getIndex();
						break;
					}
				}
				
				if (doInfo.iTotalDOCount > 0) {
					//数据源是从上往下取的， 所以下标从最大值往下取
					int j = doInfo.iTotalDOCount - 1;
					// Walks the server's slice of mChildElements while j counts down. Because
					// children are stored in reverse, offset iFirstPos + 0 gets iDOStatus[count -
					// 1], and the last offset gets iDOStatus[0].
					for (int i = iFirstPos; i < doInfo.iTotalDOCount + iFirstPos; i++) {
						TreeElement element = mChildElements.get(i);
						if (element.getParent().equals(strKey) && j>=0) {
							// 0:关闭开关量 ， 1：打开开关量
							element.setMbDOOpen(doInfo.iDOStatus[j] != 0);
							j--;
						}
					}
				}
			}
		}
		treeViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Output rows have no children, so clicks on them do nothing here; their toggles handle
		// themselves.
		if (mShownElements.get(position).isMhasChild()) {
			if (mShownElements.get(position).isExpanded()) {
				//点击展开状态，收拢 (两次点击)
				mShownElements.get(position).setExpanded(false);
				TreeElement element = mShownElements.get(position);
				ArrayList<TreeElement> temp = new ArrayList<TreeElement>();
				// Collapsing removes the rows that follow at a deeper level and stops at the first
				// row at the same or a higher level, which is the next server.
				for (int i = position + 1; i < mShownElements.size(); i++) {

					if (element.getLevel() < mShownElements.get(i).getLevel()){
						temp.add(mShownElements.get(i));
					}else{
						break;
					}
				}
				mShownElements.removeAll(temp);
				treeViewAdapter.notifyDataSetChanged();
			} else {
				//点击非展开状态，展开
				mShownElements.get(position).setExpanded(true);
				
				int level = mShownElements.get(position).getLevel();
				int nextLevel = level + 1;
				
				// Each matching child is inserted directly under the server row, so later children
				// push earlier ones down.
				for (TreeElement ti : mChildElements) {
					if (ti.getParent() == mShownElements.get(position)
							.getId()) {
						ti.setLevel(nextLevel);
						ti.setExpanded(false);
						// 每个子条目都插在父节点后面，子条目是倒序保存的
						mShownElements.add(position + 1, ti);
						// 条目展开父节点内容增加
					}
				}
				treeViewAdapter.notifyDataSetChanged();
			}
			return;
		}

	}

	private class TreeViewAdapter extends ArrayAdapter {
		private LayoutInflater mInflater;
		private Bitmap mIconServer;
		private Bitmap mIconServerOffline;
		private List<TreeElement> mfilelist;

		public TreeViewAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mfilelist = objects;

			// load server online and offline icons
			mIconServer = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.server);
			mIconServerOffline = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.serverdis);
		}

		@Override
		public int getCount() {
			return mfilelist.size();
		}

		/**
		 * Returns the position, not the element; code that needs the element reads mfilelist
		 * directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView icon;
			TextView text;
			ToggleButton btn;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final int index = position;
			
			// A new row is inflated on every call and convertView is ignored, so the holder is
			// rebuilt every time and the row always matches the current element.
			convertView = mInflater.inflate(R.layout.dooutline, null);
			ViewHolder holder = new ViewHolder();

			if (mfilelist.get(position).isMhasChild()) {
				holder.icon = (ImageView) convertView.findViewById(R.id.do_icon);
				holder.text = (TextView) convertView.findViewById(R.id.do_text);
				holder.btn = (ToggleButton) convertView.findViewById(R.id.do_btn);

				convertView.setTag(holder);
				int level = mfilelist.get(position).getLevel();
				holder.icon.setPadding((level + 1) * 10, holder.icon
						.getPaddingTop(), 0, holder.icon.getPaddingBottom());
				holder.text.setText(mfilelist.get(position).getOutlineTitle());
				holder.btn.setVisibility(View.INVISIBLE);
			}
			else if (mfilelist.get(position).isMhasChild() == false) {
				holder.text = (TextView) convertView.findViewById(R.id.do_text);
				holder.btn = (ToggleButton) convertView.findViewById(R.id.do_btn);

				convertView.setTag(holder);
				mDOStatus = mfilelist.get(index).isMbDOOpen();
				int level = mfilelist.get(position).getLevel();
				holder.text.setPadding((level+1)*10, holder.text.getPaddingTop(), 0, holder.text.getPaddingBottom());
				holder.text.setText(mfilelist.get(position).getOutlineTitle());

				// The press sends the parent server name and the row's port to the native layer.
				// The stored element is not changed here; freshDOTreeView changes it after a
				// status callback.
				holder.btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mDOServerName = mfilelist.get(index).getParent();
						miPort = mfilelist.get(index).getMiPort();
						mNvrApplication.native_R_controlDoStatus(mDOServerName, miPort);
					}
				});
			}
			if (mfilelist.get(position).isMhasChild()
					&& !mfilelist.get(position).isExpanded()) {
				
					// Both expanded and collapsed server rows use the same icon choice, which
					// depends only on the stored server status.
					holder.icon.setImageBitmap((mfilelist.get(position).isMbServerStatus())? mIconServer: mIconServerOffline);
			} else if (mfilelist.get(position).isMhasChild()
					&& mfilelist.get(position).isExpanded()) {

				holder.icon.setImageBitmap((mfilelist.get(position).isMbServerStatus())? mIconServer: mIconServerOffline);
			} else if (mfilelist.get(position).isMhasChild() == false) {
				// The checked state is reset from the element each time the row is drawn, so after
				// a redraw the toggle shows the last state read from the native layer.
				holder.btn.setChecked(mDOStatus);
				
			}

			return convertView;
		}
	}
	
	private class FreshDOHandler extends Handler {
		public FreshDOHandler() {

		}

		@Override
		public void handleMessage(Message msg) {

			// Only what == 1 does anything. An exception stops the refresh part way through and is
			// only printed, so rows already updated keep their new state.
			switch (msg.what) {
			case 1:
				try {
					freshDOTreeView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Posts what=1 to the handler of the most recently created instance. The handler is null until
	 * onCreate has run and again once that instance is destroyed. The handler was made on the main
	 * thread, so the refresh runs there.
	 */
	public static void doStatusChangedCallback() {
		Message message = new Message();
		message.what = 1;
		if (mFreshHandler != null)
			mFreshHandler.sendMessage(message);
	}
}
