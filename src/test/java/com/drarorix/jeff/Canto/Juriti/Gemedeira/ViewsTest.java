/*
 * Checks layout and lifecycle behaviour of the app's custom views and the app's Glide setup.
 * AspectRatioImageView instances are built from attribute sets holding fit flags and an optional
 * anchored width ratio. Each holds a 200×100 drawable, so its 2:1 ratio drives every expected
 * size. The other tests cover adapter release on detach and Glide's decode format.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The first commit's views and Glide module, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A set-up activity supplies a themed context for building views and a window for attaching
     * them.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String fitMode, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioAnchor, "@android:id/content");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsFlagsRatiosAndAnchor() {
        AspectRatioImageView width = imageView("matchWidth", null);
        width.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        // A width of 300 at the drawable's 2:1 ratio gives a height of 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("matchHeight", null);
        height.measure(exactly(500), exactly(60));
        // With matchHeight, the exact height of 60 wins and the width follows as 120, ignoring the
        // offered 500.
        assertEquals(120, height.getMeasuredWidth());
        assertEquals(60, height.getMeasuredHeight());

        AspectRatioImageView both = imageView("matchWidth|matchHeight", null);
        both.setPadding(10, 10, 10, 10);
        both.measure(exactly(320), exactly(320));
        assertEquals(320, both.getMeasuredWidth());
        // Padding is taken out before scaling: (320 − 20) / 2 = 150, plus 20 of vertical padding,
        // gives 170.
        assertEquals(170, both.getMeasuredHeight());

        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(android.R.id.content);
        FrameLayout inner = new FrameLayout(activity);
        anchor.addView(inner, new ViewGroup.LayoutParams(400, 400));
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        AspectRatioImageView capped = imageView("matchWidth", "0.5");
        inner.addView(capped);
        capped.measure(exactly(300), exactly(300));
        // Without the ratio, a width of 300 would give 150. The asserted 100 matches a width
        // capped at 0.5 × 400 = 200 by the anchor's size, at 2:1.
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        // The root must be in the activity's window so that adding and removing the recycler
        // really attach and detach it.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // Removing the view from an attached parent detaches it, which must clear the adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideBuiltForTheAppDecodesAsArgb8888() throws Exception {
        // Reads Glide's private decodeFormat by reflection, since the singleton built for the
        // application exposes no getter for it.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
