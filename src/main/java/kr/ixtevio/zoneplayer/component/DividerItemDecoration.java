package kr.ixtevio.zoneplayer.component;

import android.content.Context;

/** Divider line between the rows of a vertical list (the theme's list divider). */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
