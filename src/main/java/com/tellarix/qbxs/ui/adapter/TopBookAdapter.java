/*
 * Lists books with cover, title, intro, author, status label and first category. Row views are
 * reused: a ViewHolder holding the six child views is stored as the row's tag. Because rows are
 * reused, every field is set on every call, including fallback values, so nothing from a previous
 * book stays on screen.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.model.my.Book;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class TopBookAdapter extends BaseAdapter {
	private Context context;
	private List<Book> books;

	public TopBookAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means nothing can be reused, so the row is inflated and its holder is
		// attached. Otherwise the holder attached earlier is fetched from the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_top, null);
			viewHolder = new ViewHolder(convertView);
		
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Book book = books.get(position);
		
		ImageOptions imageOptions = new ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.FIT_XY)
				.setLoadingDrawableId(R.drawable.book_default)
				.setFailureDrawableId(R.drawable.book_default)
				.setUseMemCache(true)
				.build();
		// The else branch matters for reused rows: without it a book with no image would keep the
		// previous book's cover.
		if (book.getImage() != null)
			x.image().bind(viewHolder.cover, book.getImage(), imageOptions);
		else
			viewHolder.cover.setImageResource(R.drawable.book_default);
		viewHolder.titleView.setText(book.getBook());
		viewHolder.introView.setText(book.getIntro());
		viewHolder.authorView.setText(book.getAuthor());
		// Status "0" shows 连载 and "1" shows 完结. Other values show nothing.
		if ("0".equals(book.getStatus())) {
			viewHolder.statusView.setText("连载");
		} else if ("1".equals(book.getStatus())) {
			viewHolder.statusView.setText("完结");
		} else {
			// Clearing the text keeps a reused row from showing the previous book's status.
			viewHolder.statusView.setText("");
		}
		// Category holds comma-separated names and only the first one is shown. For example
		// "武侠,历史" shows "武侠", while a null or empty category shows 其它.
		if (TextUtils.isEmpty(book.getCategory())) {
			viewHolder.categoryView.setText("其它");
		} else {
			viewHolder.categoryView.setText(book.getCategory().split(",")[0]);
		}
		return convertView;
	}
	
	/**
	 * Holds the child views looked up once for each inflated row, so a reused row skips the six
	 * findViewById calls.
	 */
	class ViewHolder {
		ImageView cover;
		TextView titleView;
		TextView introView;
		TextView authorView;
		TextView statusView;
		TextView categoryView;
		
		public ViewHolder(View view) {
			// getView only calls this with a newly inflated view, so the lookups always run.
			if (view != null) {
				cover = (ImageView) view.findViewById(R.id.image);
				titleView = (TextView) view.findViewById(R.id.tv_book);
				introView = (TextView) view.findViewById(R.id.tv_intro);
				authorView = (TextView) view.findViewById(R.id.tv_author);
				statusView = (TextView) view.findViewById(R.id.tv_status);
				categoryView = (TextView) view.findViewById(R.id.tv_category);
			}
		}
	}
}
