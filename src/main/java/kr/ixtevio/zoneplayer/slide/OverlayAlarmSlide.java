/*
 * Provides an intro slide for the materialintroscreen library. It inflates a shared slide layout,
 * fills in its image, title and description from resources, and supplies the slide's colours. A
 * separate check reports whether the app may draw over other apps.
 */
package kr.ixtevio.zoneplayer.slide;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kr.ixtevio.zoneplayer.R;

@SuppressWarnings("unused")
public class OverlayAlarmSlide extends SlideFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The image and the two texts are set by id, so the layout must contain image_slide,
        // txt_title_slide and txt_description_slide.
        View view = inflater.inflate(R.layout.slide_permission_alarm, container, false);

        ((ImageView)view.findViewById(R.id.image_slide)).setImageResource(R.drawable.img_notepad);
        ((TextView)view.findViewById(R.id.txt_title_slide)).setText(R.string.intro_1_title);
        ((TextView)view.findViewById(R.id.txt_description_slide)).setText(R.string.intro_1_description);
        return view;
    }

    @Override
    public boolean canMoveFurther()
    {
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage()
    {
        // This is the text the intro library can show when paging is refused. It reads resources
        // at call time, so the fragment must be attached.
        return getResources().getString(R.string.intro_1_button_message);
    }

    /**
     * From Android 6.0 (API 23) the user must grant the overlay permission, so
     * Settings.canDrawOverlays decides. On older versions it is granted at install, so the method
     * returns true.
     */
    public boolean checkOverlayPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.canDrawOverlays(getContext());
        }

        return true;
    }



    /**
     * Both colour methods return colour resource ids, not resolved colour values.
     */
    @Override
    public int backgroundColor()
    {
        return R.color.deep_purple_300;
    }

    @Override
    public int buttonsColor()
    {
        return R.color.deep_purple_500;
    }
}
