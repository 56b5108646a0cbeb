package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * The bookmarks shown in a player's bookmark popup.
 */
public class BookmarkSimpleList {

	private final ArrayList<BookmarkData> list = new ArrayList<BookmarkData>();

	public int size() {
		return list.size();
	}

	public BookmarkData get(int index) {
		return list.get(index);
	}

	public ArrayList<BookmarkData> getArrayList() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	/**
	 * Adds the bookmark unless one at the same second is listed already (then false). A start time
	 * that is not a number throws NumberFormatException.
	 */
	public boolean add(BookmarkData data) {
		int startTime = Integer.parseInt(data.startTime);
		for (BookmarkData item : list) {
			if (Integer.parseInt(item.startTime) == startTime)
				return false;
		}
		return list.add(data);
	}

	public void remove(BookmarkData data) {
		list.remove(data);
	}
}
