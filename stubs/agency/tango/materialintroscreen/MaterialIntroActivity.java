// Stand-in for the intro-screen library agency.tango.materialintroscreen (not served by any
// registry here): only the members the app calls, written from its callers. Slides are shown one
// at a time with back and next buttons and a per-slide message button.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public class MaterialIntroActivity extends AppCompatActivity {
    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> behaviours = new ArrayList<>();
    private LinearLayout root, bar;
    private FrameLayout container;
    private Button backButton, messageButton, nextButton;
    private ViewTranslationWrapper backButtonTranslationWrapper;
    private boolean lastSlideAlphaExitTransition;
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        messageButton = new Button(this);
        messageButton.setVisibility(View.GONE);
        root.addView(messageButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> showSlide(position - 1));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> moveFurther());
        bar.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (Button button : new Button[]{backButton, messageButton, nextButton}) {
            button.setBackgroundColor(0x33000000);
            button.setTextColor(Color.WHITE);
        }
        setContentView(root);
        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    public void addSlide(SlideFragment slideFragment, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        behaviours.add(messageButtonBehaviour);
    }

    public void enableLastSlideAlphaExitTransition(boolean enable) {
        lastSlideAlphaExitTransition = enable;
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Called when next is pressed on the last slide, which may be passed. Closes the intro. */
    public void onFinish() {
        finish();
        if (lastSlideAlphaExitTransition) {
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    private void moveFurther() {
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        } else if (position == slides.size() - 1) {
            onFinish();
        } else {
            showSlide(position + 1);
        }
    }

    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        // Slides change here only through the buttons. The library's activity holds its slides in
        // a view pager, which can also be swiped.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slide).commitNow();
        if (slide.backgroundColor() != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        }
        if (slide.buttonsColor() != 0) {
            bar.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
            messageButton.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        }
        MessageButtonBehaviour behaviour = behaviours.get(index);
        messageButton.setVisibility(behaviour == null ? View.GONE : View.VISIBLE);
        if (behaviour != null) {
            messageButton.setText(behaviour.messageButtonText);
            messageButton.setOnClickListener(behaviour.clickListener);
        }
        backButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        backButtonTranslationWrapper.enterTranslate(index > 0 ? 1f : 0f);
        nextButton.setText(index == slides.size() - 1 ? "Done" : "Next");
    }
}
