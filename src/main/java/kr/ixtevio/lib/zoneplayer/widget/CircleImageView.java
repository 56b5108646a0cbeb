package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Round thumbnail image; the served de.hdodenhof CircleImageView does the drawing. */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
