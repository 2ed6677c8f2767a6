/*
 * Checks two widgets under Robolectric. The first is ColumnGridLayoutManager's span count once a
 * RecyclerView using it has been laid out, under tablet qualifiers and under the default screen.
 * The second is CustomCheckboxPreference removing the one-line limit on its title when bound.
 * laidOutSpanCount builds a new activity and grid on each call and keeps the RecyclerView in a
 * field, so a test can detach it and attach it again.
 */
package com.dralano.quranrawaeia.manshawi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Set by laidOutSpanCount, so a test can reach the same view again after the first layout.
     */
    private RecyclerView recyclerView;

    /** The span count of a 2000 pixel wide grid asked for 4 columns, once it is laid out */
    private int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        // 4 is the requested column count; what the manager makes of it depends on the screen
        // configuration.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The view gets fixed pixel dimensions, so only the configuration qualifiers vary between
        // the tests.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, 500));
        activity.setContentView(frame);
        // Idling runs the pending layout pass, and only after it is the span count read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    /** The comment's example: width 2000 and height 1200 give 7 columns */
    @Test
    @Config(qualifiers = "sw1200dp-w2000dp-h1200dp-land-mdpi")
    public void onATabletTheColumnsComeClosestToSquare() {
        assertEquals(7, laidOutSpanCount());

        // attached again, as when its fragment comes back from the back stack: still from 4 columns
        FrameLayout frame = (FrameLayout) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void onAPhoneTheRequestedColumnsStay() {
        // Without the qualifiers, the default screen keeps the requested 4.
        assertEquals(4, laidOutSpanCount());
    }

    @Test
    public void theCheckboxTitleWrapsOntoSeveralLines() {
        // PreferenceThemeOverlay supplies the theme attributes the support preference layout needs
        // to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the inflated title is limited to one line.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Binding sets maxLines to Integer.MAX_VALUE, which puts no limit on the title's lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // a layout without a title view is left alone
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
