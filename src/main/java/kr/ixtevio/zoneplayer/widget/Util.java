/*
 * Static helpers that show Material Snackbars while this class tracks at most one at a time. Every
 * snack overload goes through getSnack. It dismisses the tracked snackbar if it is still visible,
 * creates a new one on the given view and stores it in the shared field. The action overloads then
 * attach the button to that stored instance before showing it. isSnack and dismissSnack query and
 * close the same field.
 */
package kr.ixtevio.zoneplayer.widget;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class Util
{
    /**
     * Holds the last snackbar created. It may still hold one that has timed out, and the next
     * getSnack replaces it.
     */
    private static Snackbar snackbar;

    /**
     * length is a Snackbar duration such as LENGTH_SHORT. A visible predecessor is dismissed
     * first, so messages shown through these helpers never stack.
     */
    private static Snackbar getSnack(View view, String message, int length)
    {
        if (snackbar != null && snackbar.isShown())
        {
            snackbar.dismiss();
            snackbar = null;
        }

        snackbar = Snackbar.make(view, message, length);

        return snackbar;
    }

    /**
     * Works like the String form, except that message is a string resource id that Snackbar.make
     * resolves.
     */
    private static Snackbar getSnack(View view, int message, int length)
    {
        if (snackbar != null && snackbar.isShown())
        {
            snackbar.dismiss();
            snackbar = null;
        }

        snackbar = Snackbar.make(view, message, length);

        return snackbar;
    }

    public static boolean isSnack()
    {
        return snackbar != null && snackbar.isShown();
    }

    public static void snack(View view, String message, int length)
    {
        getSnack(view, message, length).show();
    }

    public static void snack(View view, int message, int length)
    {
        getSnack(view, message, length).show();
    }

    public static void snack(View view, String message, int length, String action, View.OnClickListener listener)
    {
        // The return value is ignored because getSnack has already stored the new snackbar in the
        // field used on the next lines.
        getSnack(view, message, length);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    public static void snack(View view, int message, int length, String action, View.OnClickListener listener)
    {
        getSnack(view, message, length);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    /**
     * Here action is a string resource id used for the button label.
     */
    public static void snack(View view, String message, int length, int action, View.OnClickListener listener)
    {
        getSnack(view, message, length);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    public static void snack(View view, int message, int length, int action, View.OnClickListener listener)
    {
        getSnack(view, message, length);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    /**
     * Does nothing when no tracked snackbar is visible, and a hidden one stays in the field.
     */
    public static void dismissSnack()
    {
        if (snackbar != null && snackbar.isShown())
        {
            snackbar.dismiss();
            snackbar = null;
        }
    }
}
