package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.IndexData;

/**
 * A chapter (index) entry was chosen.
 */
public interface IndexSelectListener {
	void onSelectIndex(int position, IndexData item);
}
