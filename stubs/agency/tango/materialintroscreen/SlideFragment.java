// Stand-in for the intro-screen library agency.tango.materialintroscreen (not served by any
// registry here): only the members the app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** One page of the intro. Subclasses give their view, colours and whether the user may go on. */
public class SlideFragment extends Fragment {
    int backgroundColor, buttonsColor, image;
    String title, description;

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "";
    }

    /** Colour resource id of the page's background. */
    public int backgroundColor() {
        return backgroundColor;
    }

    /** Colour resource id of the buttons' bar. */
    public int buttonsColor() {
        return buttonsColor;
    }

    /** The page built by SlideFragmentBuilder: image, title and description. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(48, 48, 48, 48);
        if (image != 0) {
            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setImageResource(image);
            page.addView(imageView);
        }
        String[] texts = {title, description};
        for (int i = 0; i < texts.length; i++) {
            TextView textView = new TextView(inflater.getContext());
            textView.setText(texts[i]);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(i == 0 ? 22 : 16);
            page.addView(textView);
        }
        return page;
    }
}
