/*
 * Builds the action bar contents once per window and only updates them on later calls. setup
 * inflates a custom title view and reuses it while its root id matches; setupToolbar adds a row of
 * buttons to the toolbar and afterwards only refreshes the notifications count. Both look up views
 * by id in layouts that must provide them, and both cast the activity to AppCompatActivity. The
 * notifications screen is opened by class name, so this class doesn't import it.
 */
package ir.galverex.bazarkhodro.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;

/**
 * Fills the screens' action bars. Both methods are called from onCreateOptionsMenu, which runs
 * only for a window with an action bar (AppTheme has one; MainActivity, with AppTheme.NoActionBar,
 * sets its own Toolbar with id toolbar, see layout/toolbar.xml), and may run many times.
 */
public class ActionBarHelper
{
    /**
     * Must match NotificationsActivity's full class name; if it doesn't, startActivity fails only
     * when the button is tapped.
     */
    private static final String NOTIFICATIONS_ACTIVITY = "ir.galverex.bazarkhodro.userinterface.notifications.NotificationsActivity";

    /** Title in the app's font and, unless noBack, a back button that acts as the back key. */
    public static void setup(final Activity activity, String title, boolean noBack)
    {
        // Every screen is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // With no action bar, for example under a NoActionBar theme without a set toolbar, there
        // is nothing to fill.
        if (actionBar == null)
            return;
        View view = actionBar.getCustomView();
        // A custom view from elsewhere, or no view at all, is replaced. This view is recognised by
        // its root id, so repeated calls only change the text and the back button's visibility.
        if (view == null || view.getId() != R.id.action_bar_title_root)
        {
            // Inflated with the bar's themed context so it takes the bar's styling; the parent is
            // null because setCustomView supplies its own params.
            view = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.action_bar_title, null);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            // The stock title is hidden so it doesn't show beside the custom one.
            actionBar.setDisplayShowTitleEnabled(false);
            view.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Goes through onBackPressed, so the activity's own back handling runs.
                    activity.onBackPressed();
                }
            });
            ViewUtils.applyFont(activity, (TextView) view.findViewById(R.id.action_bar_title), activity.getString(R.string.app_font_name), Typeface.BOLD);
        }
        ((TextView) view.findViewById(R.id.action_bar_title)).setText(title);
        view.findViewById(R.id.action_bar_back).setVisibility(noBack ? View.GONE : View.VISIBLE);
    }

    /**
     * MainActivity's toolbar: a button that opens the drawer (from the right) and a notifications
     * button with the number of stored notifications that opens NotificationsActivity, with the
     * activity's title between them (the row fills the toolbar, so it shows the title itself).
     */
    public static void setupToolbar(final Activity activity, final DrawerLayout drawer, int badgeCount)
    {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Screens without a view with the toolbar id are left untouched.
        if (toolbar == null)
            return;
        View actions = toolbar.findViewById(R.id.toolbar_main_actions);
        // The row is added only once; finding its id on the toolbar marks later calls as
        // refreshes.
        if (actions == null)
        {
            // Inflated against the toolbar for its layout params but not attached, because addView
            // attaches it with MATCH_PARENT params.
            actions = LayoutInflater.from(activity).inflate(R.layout.toolbar_main_actions, toolbar, false);
            toolbar.addView(actions, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView title = actions.findViewById(R.id.toolbar_title);
            // The title is read once, when the row is built, so a later title change doesn't show
            // here.
            title.setText(activity.getTitle());
            ViewUtils.applyFont(activity, title, activity.getString(R.string.app_font_name), Typeface.BOLD);
            actions.findViewById(R.id.toolbar_drawer_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The drawer must be laid out on the right; openDrawer throws if no drawer has
                    // that gravity.
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
            View.OnClickListener openNotifications = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.startActivity(new Intent().setClassName(activity, NOTIFICATIONS_ACTIVITY));
                }
            };
            actions.findViewById(R.id.toolbar_notifications_button).setOnClickListener(openNotifications);
            // The badge shares the listener, so tapping the number also opens the notifications.
            actions.findViewById(R.id.toolbar_notifications_count).setOnClickListener(openNotifications);
        }
        TextView count = actions.findViewById(R.id.toolbar_notifications_count);
        // Refreshed on every call, in Persian digits, and hidden when the count is 0 or less.
        count.setText(ViewUtils.toPersianNumber(badgeCount));
        count.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
    }
}
