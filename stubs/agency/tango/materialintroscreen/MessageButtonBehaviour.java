// Stand-in for the intro-screen library agency.tango.materialintroscreen (not served by any
// registry here): only the members the app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.view.View;

/** The message button of one slide: its text and what a tap does. */
public class MessageButtonBehaviour {
    final View.OnClickListener clickListener;
    final String messageButtonText;

    public MessageButtonBehaviour(View.OnClickListener clickListener, String messageButtonText) {
        this.clickListener = clickListener;
        this.messageButtonText = messageButtonText;
    }
}
