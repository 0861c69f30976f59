/*
 * Builds the pager in code and swaps it into the container, filling it in both directions.
 */
package ir.galverex.bazarkhodro.userinterface.ad_details;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * A swipeable pager of the adapter's images, put into the given container in place of anything
 * shown there before, starting at startIndex.
 */
public class SlideShowView extends ViewPager {

    public SlideShowView(ViewGroup container, SlideAdapter adapter, int startIndex) {
        super(container.getContext());
        setAdapter(adapter);
        // Set after the adapter, because with no adapter or no pages the pager ignores the start
        // index.
        setCurrentItem(startIndex);
        container.removeAllViews();
        container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
