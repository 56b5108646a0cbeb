/*
 * Second intro slide. It inflates the same slide layout with its own image and texts, and keeps
 * the user on this page until a permission check passes. canMoveFurther delegates to
 * checkPermission, which calls SplashActivity's static check with this fragment's context, so the
 * check runs again each time the library asks.
 */
package kr.ixtevio.zoneplayer.slide;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.SplashActivity;

@SuppressWarnings("unused")
public class PermissionAlarmSlide extends SlideFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.slide_permission_alarm, container, false);

        ((ImageView)view.findViewById(R.id.image_slide)).setImageResource(R.drawable.img_switch);
        ((TextView)view.findViewById(R.id.txt_title_slide)).setText(R.string.intro_2_title);
        ((TextView)view.findViewById(R.id.txt_description_slide)).setText(R.string.intro_2_description);
        return view;
    }

    @Override
    public boolean canMoveFurther()
    {
        // The library is refused the next page while this returns false, and it then uses
        // cantMoveFurtherErrorMessage.
        return checkPermission();
    }

    @Override
    public String cantMoveFurtherErrorMessage()
    {
        // The message is read from resources, so the fragment must be attached when the library
        // asks for it.
        return getResources().getString(R.string.intro_2_button_message);
    }

    public boolean checkPermission()
    {

        // getContext returns null when the fragment is detached, and the static check receives
        // whatever it returns.
        return SplashActivity.checkPermissionWES(getContext());
    }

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
