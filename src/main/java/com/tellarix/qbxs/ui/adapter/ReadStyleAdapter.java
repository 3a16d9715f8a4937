/*
 * Offers five reading background colours as circles and shows a check mark on the one at
 * selectedIndex. setSelectedIndex does not redraw the list, so the caller must call
 * notifyDataSetChanged for the mark to move.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.widget.CircleView;

public class ReadStyleAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds colour resource ids, not colour values. getCount is the length of this array, so each
	 * id added here adds one more circle.
	 */
	private int[] bgColors = new int[] {R.color.nb_read_bg_1, R.color.nb_read_bg_2, R.color.nb_read_bg_3, R.color.nb_read_bg_4, R.color.nb_read_bg_5};
	// 默认背景是第一个
	private int selectedIndex;
	
	public ReadStyleAdapter(Context context) {
		this.context = context;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	@Override
	public int getCount() {
		return bgColors.length;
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
		View view = View.inflate(context, R.layout.item_page_style, null);
		
		CircleView bgView = (CircleView)view.findViewById(R.id.bg_view);
		ImageView checkedImage = (ImageView)view.findViewById(R.id.iv_checked);
		
		// The resource id is turned into an actual colour value on every call, which the circle
		// needs before it can draw.
		bgView.setColor(context.getResources().getColor(bgColors[position]));
		
		if (selectedIndex == position) {
			checkedImage.setVisibility(View.VISIBLE);
		} else {
			checkedImage.setVisibility(View.GONE);
		}
		
		return view;
	}
}
