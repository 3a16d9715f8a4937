/*
 * Shows shelf books as rows holding a cover, an update marker, a status icon and a name. In edit
 * mode each row also shows a check icon, and its state is read from the fragment's checked list at
 * the same position. setEditMode switches the mode and redraws every row. setFragment must have
 * been called before edit mode is turned on, and the checked list must line up index by index with
 * collBooks.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.ui.fragment.BookSelfFragment;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BookSelfAdapter extends BaseAdapter {
	private Context context;
	private List<CollBookBean> collBooks;
	private BookSelfFragment fragment;
	/**
	 * When true, getView shows the check icon on each row. It changes only through setEditMode,
	 * which also redraws the list.
	 */
	private boolean editMode;

	public BookSelfAdapter(Context context, List<CollBookBean> collBooks) {
		this.context = context;
		this.collBooks = collBooks;
	}

	public void setEditMode(boolean mode) {
		editMode = mode;
		notifyDataSetChanged();
	}

	/**
	 * This fragment supplies the checked list that getView reads while edit mode is on, so it must
	 * be set before setEditMode(true).
	 */
	public void setFragment(BookSelfFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		return collBooks.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = View.inflate(context, R.layout.item_book_self, null);		
		CollBookBean collBook = collBooks.get(position);
		ImageView bookImg = (ImageView)view.findViewById(R.id.image);
		ImageView statusImg = (ImageView)view.findViewById(R.id.iv_status);
		View updateView = view.findViewById(R.id.v_update);
		TextView bookName = (TextView)view.findViewById(R.id.tv_book);
		ImageView checked = (ImageView)view.findViewById(R.id.iv_checked);
		
		ImageOptions imageOptions = new ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.FIT_XY)
				.setLoadingDrawableId(R.drawable.book_default)
				.setFailureDrawableId(R.drawable.book_default)
				.setUseMemCache(true)
				.build();
		if (collBook.getImage() != null)
			x.image().bind(bookImg, collBook.getImage(), imageOptions);

		// 如果是需要更新的
		if (collBook.isHasUpdate()) {
			updateView.setVisibility(View.VISIBLE);
		} else {
			updateView.setVisibility(View.GONE);
		}

		// 状态图片显示
		if ("1".equals(collBook.getStatus())) {
			statusImg.setImageResource(R.drawable.ic_wanjie);
		} else {
			// Any status other than "1", null included, shows the ic_lianzai icon.
			statusImg.setImageResource(R.drawable.ic_lianzai);
		}
		
		bookName.setText(collBook.getBook());
		
		if (editMode) {
			// The check state for this row is looked up by position, so the fragment's list needs
			// at least as many entries as collBooks.
			checked.setVisibility(View.VISIBLE);
			// 如果用户选中的
			if (fragment.getCheckedList().get(position)) {
				checked.setImageResource(R.drawable.ic_book_check);
			} else {
				checked.setImageResource(R.drawable.ic_book_normal);
			}
		} else {
			checked.setVisibility(View.GONE);
		}
		
		return view;
	}
}
