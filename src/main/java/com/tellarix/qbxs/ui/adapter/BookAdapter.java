/*
 * Shows a list of Book items as rows holding a cover and a book name. Each row comes from the
 * item_book layout, and its cover is loaded through the xUtils image loader, which shows
 * book_default while loading and when loading fails.
 */
package com.tellarix.qbxs.ui.adapter;

import android.content.Context;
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

public class BookAdapter extends BaseAdapter {
	private Context context;
	private List<Book> books;

	public BookAdapter(Context context, List<Book> books) {
		this.context = context;
		this.books = books;
	}
	
	@Override
	public int getCount() {
		return books.size();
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
		// Every call inflates a new row and does not reuse convertView, so no earlier row's cover
		// binding can carry over.
		View view = View.inflate(context, R.layout.item_book, null);
		Book book = books.get(position);
		ImageView bookImg = (ImageView)view.findViewById(R.id.image);
		TextView bookName = (TextView)view.findViewById(R.id.tv_book);
		
		ImageOptions imageOptions = new ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.FIT_XY)
				.setLoadingDrawableId(R.drawable.book_default)
				.setFailureDrawableId(R.drawable.book_default)
				.setUseMemCache(true)
				.build();
		// With no image URL the bind is skipped and the new image view keeps what the layout gives
		// it.
		if (book.getImage() != null){
			x.image().bind(bookImg, book.getImage(), imageOptions);
		}
		bookName.setText(book.getBook());
		
		return view;
	}
}
