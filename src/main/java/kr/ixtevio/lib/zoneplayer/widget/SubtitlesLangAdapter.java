/*
 * Shows a list of subtitle language titles. setSubtitlesList copies the given titles into the
 * adapter's own list and redraws the rows. getView binds each row's text and click handler to its
 * position, so a tap reports that position and title to whichever listener is set at the time of
 * the tap.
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
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;

/**
 * Rows of the subtitle popup: one language title each; a tap tells its index and title.
 */
public class SubtitlesLangAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * The adapter's own list: changes a caller makes to its list afterwards do not reach the rows
	 * until setSubtitlesList is called again.
	 */
	private final ArrayList<String> mList = new ArrayList<>();
	private SubtitlesLangSelectListener mListener;

	public SubtitlesLangAdapter(Context context) {
		mContext = context;
	}

	public void setOnSubtitlesLangSelectListener(SubtitlesLangSelectListener listener) {
		mListener = listener;
	}

	public void setSubtitlesList(ArrayList<String> list) {
		mList.clear();
		// A null list just leaves the rows empty.
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_player_subtitles_lang, parent, false);
		}
		((TextView) convertView).setText(getItem(position));
		// The click handler is set again on each bind because a recycled view may have shown
		// another position before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read when the tap happens, so one set after binding still gets
				// it; with none, the tap does nothing.
				if (mListener != null) {
					mListener.onSelectSubtitlesLang(position, getItem(position));
				}
			}
		});
		return convertView;
	}
}
