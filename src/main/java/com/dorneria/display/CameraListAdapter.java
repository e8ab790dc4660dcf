/*
 * Feeds a list of cameras shown as single-choice rows. Each row shows the map's "camera" value as
 * text and a radio image, which is checked only on the row whose position equals currentID.
 * Recycled row views carry a Holder tag, so their child views are found once and then reused.
 */
package com.dorneria.display;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneria.www.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraListAdapter extends BaseAdapter {

	List<Map<String, Object>> list;
	Context c;
	private LayoutInflater inflater;

	/**
	 * Position of the checked row. It starts at 0, so the first row shows as checked until
	 * setCurrentID is called.
	 */
	int currentID = 0;

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public CameraListAdapter(Context context, List<Map<String, Object>> cameraList) {
		inflater = LayoutInflater.from(context);
		c = context;
		list = cameraList;
	}

	/**
	 * Swaps the backing list without refreshing; call notifyDataSetChanged afterwards so the list
	 * redraws.
	 */
	public void setList(ArrayList<Map<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder myHolder;
		if (convertView == null) {
			myHolder = new Holder();
			convertView = inflater.inflate(R.layout.app_camera_list_item, null);
			myHolder.iv = (ImageView) convertView.findViewById(R.id.ratio_img);
			myHolder.tv1 = (TextView) convertView.findViewById(R.id.tv2);
			convertView.setTag(myHolder);
		} else {
			// A recycled row already carries the Holder set in the branch above, so the
			// findViewById lookups are skipped.
			myHolder = (Holder) convertView.getTag();
		}
		if (position == currentID) {
			myHolder.iv.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.radio_clk));
		} else {
			myHolder.iv.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.radio));
		}
		// Each map must hold a non-null "camera" entry, since toString is called on it.
		myHolder.tv1.setText(list.get(position).get("camera").toString());
		return convertView;
	}

	public void setCurrentID(int currentID) {
		this.currentID = currentID;
	}

	class Holder {
		ImageView iv;
		TextView tv1;
	}
}
