// Stand-in for the intro-screen library agency.tango.materialintroscreen (not served by any
// registry here): only the members the app calls, written from its callers.
package agency.tango.materialintroscreen.animations;

import android.view.View;

/** Moves or fades a view by how far its slide has come in (0 = away, 1 = fully shown). */
public interface IViewTranslation {
    void translate(View view, float percentage);
}
