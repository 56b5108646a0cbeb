package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * BookmarkAdapter: the delete button of a bookmark row was tapped.
 */
public interface BookmarkDeleteListener {
	void onDeleteBookmark(int type, BookmarkData item, int position);
}
