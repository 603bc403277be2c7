/*
 * Exercises three custom views, each alone in a bare activity and built from attribute sets as
 * layout inflation would build it. The tests cover SlidingPanel's timed fade and saved visibility,
 * TintableImageView's color filter following the tint state list, and AspectRatioImageView's
 * measuring from its drawable and a reference view. JUnit makes a new instance for each test, so
 * each test gets its own activity.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelFadesOutOverItsDurationAndKeepsItsVisibility() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fadeDuration, "250").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The panel needs an id, or saveHierarchyState records no state for it at all.
        panel.setId(R.id.recycler);
        activity.setContentView(panel);
        panel.setVisibility(View.GONE);
        panel.show();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // With the choreographer paused and a 10 ms frame delay, frames run only as the looper
        // clock is advanced, one for every 10 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        panel.hide();
        for (int frame = 1; frame <= 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // With a 250 ms fade, frames 1 to 24 (10 to 240 ms) still show the panel and frame 25,
            // at 250 ms, hides it. The 30 frames run on to 300 ms to prove that it stays gone.
            assertEquals(frame * 10 < 250 ? View.VISIBLE : View.GONE, panel.getVisibility());
        }
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        panel.show();
        // Restoring the state saved while the panel was gone undoes the show() in between.
        panel.restoreHierarchyState(saved);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewFollowsItsStateList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        ColorStateList list = activity.getResources().getColorStateList(android.R.color.primary_text_light, null);
        // The tint comes from the state list entry for the current drawable state. Disabling the
        // view changes that state, so the filter color must change with it.
        int enabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        assertEquals(list.getColorForState(view.getDrawableState(), 0), enabled);
        view.setEnabled(false);
        int disabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        assertEquals(list.getColorForState(view.getDrawableState(), 0), disabled);
        assertNotEquals(enabled, disabled);
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawableAndReference() {
        AspectRatioImageView byWidth = image(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build());
        // A 600 by 400 drawable measured at exactly 300 wide gives a height of 300 × 400 / 600 =
        // 200.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView capped = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(capped);
        // The reference is the parent, found by its id, and it is 400 wide. The asserted width
        // fits 400 × 0.5 = 200, and the height fits 200 × 400 / 600 = 133.3, cut to 133.
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(133, capped.getMeasuredHeight());
    }

    private AspectRatioImageView image(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        // Targeting the display density keeps the drawable's intrinsic size at 600 by 400, which
        // the ratios above rely on.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        return view;
    }
}
