package ir.galverex.bazarkhodro.userinterface.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollAwareFABBehaviorTest {
    @Test
    public void fabHidesOnScrollDownAndShowsOnScrollUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FloatingActionButton fab = new FloatingActionButton(activity);
        parent.addView(fab);
        ScrollAwareFABBehavior behavior = new ScrollAwareFABBehavior(activity, null);

        assertEquals(true, behavior.onStartNestedScroll(parent, fab, parent, parent, ViewCompat.SCROLL_AXIS_VERTICAL, 0));
        behavior.onNestedScroll(parent, fab, parent, 0, 10, 0, 0, 0);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        behavior.onNestedScroll(parent, fab, parent, 0, -10, 0, 0, 0);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
