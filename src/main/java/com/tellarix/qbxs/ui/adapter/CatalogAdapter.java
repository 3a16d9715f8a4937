/*
 * Lists chapter titles and colours the chapter at selectedIndex green (#30C17C) and every other
 * chapter dark grey (#333333). getItem returns the ChapterInfo at that position and getItemId
 * returns the position.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.widget.page.ChapterInfo;

import java.util.List;

public class CatalogAdapter extends BaseAdapter {
	private Context context;
	private List<ChapterInfo> catalogItems;
	/**
	 * Starts at 0, so the first chapter is highlighted until setSelectedIndex is called. An index
	 * outside 0 to count minus 1 highlights no row.
	 */
	private int selectedIndex = 0;

	public CatalogAdapter(Context context, List<ChapterInfo> catalogItems) {
		this.context = context;
		this.catalogItems = catalogItems;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		// Redraws at once, so the highlight moves as soon as the index changes.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return catalogItems.size();
	}

	@Override
	public Object getItem(int position) {
		return catalogItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.item_catalog, null);
		ChapterInfo chapter = catalogItems.get(position);
		TextView name = (TextView)view.findViewById(R.id.tv_name);
		
		name.setText(chapter.getTitle());
		if (selectedIndex == position) {
			name.setTextColor(Color.parseColor("#30C17C"));
		} else {
			name.setTextColor(Color.parseColor("#333333"));
		}
		
		return view;
	}
}
