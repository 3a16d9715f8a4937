/*
 * Shows one row per map entry, with an image taken from the "img" key and a label taken from the
 * "name" key. A fresh item_sort row is inflated for each position.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellarix.qbxs.R;

import java.util.List;
import java.util.Map;

public class SortAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> sortItems;

	public SortAdapter(Context context, List<Map<String, Object>>sortItems) {
		this.context = context;
		this.sortItems = sortItems;
	}
	
	@Override
	public int getCount() {
		return sortItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.item_sort, null);
		
		// Each map must hold a Drawable under "img" and a String under "name". Any other type
		// throws ClassCastException at the casts below, and a missing key passes null on.
		Map<String, Object> item = sortItems.get(position);
		ImageView imgView = (ImageView)view.findViewById(R.id.image);
		TextView nameView = (TextView)view.findViewById(R.id.tv_name);
		
		imgView.setImageDrawable((Drawable) item.get("img"));
		nameView.setText((String) item.get("name"));
		
		return view;
	}
}
