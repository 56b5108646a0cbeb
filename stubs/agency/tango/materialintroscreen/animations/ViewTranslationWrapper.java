// Stand-in for the intro-screen library agency.tango.materialintroscreen (not served by any
// registry here): only the members the app calls, written from its callers.
package agency.tango.materialintroscreen.animations;

import android.view.View;

/** Holds the translation applied to one of the intro's buttons as the slides change. */
public class ViewTranslationWrapper {
    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    /** Applies the enter translation, if any, for the given percentage. */
    public void enterTranslate(float percentage) {
        if (enterTranslation != null) {
            enterTranslation.translate(view, percentage);
        }
    }
}
