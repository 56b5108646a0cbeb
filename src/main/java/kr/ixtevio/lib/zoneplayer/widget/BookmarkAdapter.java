/*
 * Feeds a list view from a caller's ArrayList of BookmarkData, inflating or reusing one row layout
 * per position and rebinding the time, the title and both click handlers on each call. The list is
 * held by reference, so changes the caller makes to it show up here once the adapter is told to
 * redraw. The select and delete listeners are optional and are read at click time, so they may be
 * set after the rows exist.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

/**
 * Rows of the bookmark popup over the player's own list (start time in seconds, title, delete).
 * A tap on a row is told with its position, a tap on delete with the bookmark and its position.
 */
public class BookmarkAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<BookmarkData> mList;
	private BookmarkSelectListener mSelectListener;
	private BookmarkDeleteListener mDeleteListener;

	public BookmarkAdapter(Context context, ArrayList<BookmarkData> list) {
		mContext = context;
		mList = list;
	}

	public void setOnBookmarkSelectListener(BookmarkSelectListener listener) {
		mSelectListener = listener;
	}

	public void setOnBookmarkDeleteListener(BookmarkDeleteListener listener) {
		mDeleteListener = listener;
	}

	@Override
	public int getCount() {
		// A null list shows zero rows instead of throwing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public BookmarkData getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier bookmark is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row still carries the old text and listeners; everything below is set again
		// on each call, so a reused view never shows or acts on an earlier bookmark.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_player_bookmark, parent, false);
		}
		final BookmarkData item = getItem(position);
		String time;
		try {
			// startTime holds whole seconds as text; for example "75" becomes 75000 ms and shows
			// as "1:15".
			time = Lib.millisToString(Long.parseLong(item.startTime) * 1000);
		} catch (NumberFormatException e) {
			// A start time that is not a number is shown as it stands rather than dropping the
			// row; a null one shows "null".
			time = String.valueOf(item.startTime);
		}
		((TextView) convertView.findViewById(R.id.tv_bookmark_time)).setText(time);
		((TextView) convertView.findViewById(R.id.tv_bookmark_title)).setText(item.title);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectListener != null) {
					mSelectListener.onSelectedBookmark(position, item);
				}
			}
		});
		convertView.findViewById(R.id.btn_bookmark_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteListener != null) {
					// The first argument is always 0 here, and the bookmark's position in the list
					// comes last.
					mDeleteListener.onDeleteBookmark(0, item, position);
				}
			}
		});
		return convertView;
	}
}
