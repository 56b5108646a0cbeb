package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * BookmarkAdapter: a bookmark row was tapped; position is the row's index in the list.
 */
public interface BookmarkSelectListener {
	void onSelectedBookmark(int position, BookmarkData item);
}
