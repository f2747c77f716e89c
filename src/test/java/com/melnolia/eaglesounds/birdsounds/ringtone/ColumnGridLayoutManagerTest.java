/*
 * Checks how ColumnGridLayoutManager adjusts the span count it is given. Each test puts the
 * manager in a RecyclerView of a set pixel width inside a Robolectric activity, with the screen
 * chosen by @Config qualifiers. On a 1200dp mdpi screen, a count of 3 stays 3 at 1000 px and
 * becomes 4 at 1600 px, whether the manager is set before or after the first layout. On a 360dp
 * screen, 3 stays 3 at 600 px.
 */
package com.melnolia.eaglesounds.birdsounds.ringtone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * @return the span count that a manager given 3 ends with in a RecyclerView of that width, set
     * on the view after its first layout or, with laidOutFirst false, before
     */
    private static int spanCountIn(int width, boolean laidOutFirst) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // Setting the manager before setContentView attaches it before any layout has given the
        // view a width.
        if (!laidOutFirst) {
            view.setLayoutManager(manager);
        }
        activity.setContentView(view,
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        TestHost.idle();
        // Otherwise the manager is set after the view has been laid out, and a second idle runs
        // the layout that applies it.
        if (laidOutFirst) {
            view.setLayoutManager(manager);
            TestHost.idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void onATabletColumnsKeepTheWidthOfTheGivenSpanOnTheScreen() {
        assertEquals(3, spanCountIn(1000, true));
        assertEquals(4, spanCountIn(1600, true));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aViewNotYetLaidOutGetsItsCountAfterTheFirstLayout() {
        assertEquals(4, spanCountIn(1600, false));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void onAPhoneTheGivenSpanCountStays() {
        assertEquals(3, spanCountIn(600, true));
    }
}
