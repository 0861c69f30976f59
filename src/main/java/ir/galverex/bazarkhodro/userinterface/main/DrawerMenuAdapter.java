/*
 * Builds the navigation drawer's rows from the current login state and passes a tapped row's menu
 * id to the DrawerListener. reload() reads a fresh UserSession and rebuilds the list of {id,
 * title} pairs. It does not notify the view itself, so the drawer redraws only when the adapter's
 * observers are told. getView binds one pair to a TextView and attaches a click handler that
 * carries that pair's id.
 */
package ir.galverex.bazarkhodro.userinterface.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

import java.util.ArrayList;

/**
 * The drawer's menu: login (logged out) or profile and log out (logged in), and sell. reload()
 * reads the login state again; a tap hands the item's id (R.id.nav_*) to the listener.
 */
public class DrawerMenuAdapter extends BaseAdapter
{
    public interface DrawerListener
    {
        void onDrawerItemSelected(int id);
    }

    private final Context context;
    private final DrawerListener listener;
    /**
     * Index 0 of each pair is the menu view id, used by getItemId and the click. Index 1 is the
     * string resource shown as the row text.
     */
    private final ArrayList<int[]> items = new ArrayList<>();    // {id, title}

    public DrawerMenuAdapter(Context context, DrawerListener listener)
    {
        this.context = context;
        this.listener = listener;
        reload();
    }

    public void reload()
    {
        // A new session is loaded on each call, so a login or logout made elsewhere shows here
        // only after reload runs again.
        UserSession user = new UserSession(context);
        user.load();
        // Clearing first keeps the list at two rows when logged out (login, sell) and three when
        // logged in (profile, sell, exit), however often reload runs.
        items.clear();
        if (user.isLoggedIn())
            items.add(new int[]{R.id.nav_profile, R.string.main_nav_profile});
        else
            items.add(new int[]{R.id.nav_user, R.string.main_nav_user});
        items.add(new int[]{R.id.nav_sell, R.string.main_nav_sell});
        if (user.isLoggedIn())
            items.add(new int[]{R.id.nav_exit, R.string.main_nav_exit});
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the menu view id, not the position, so it stays the same as rows around it
        // come and go.
        return items.get(position)[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast assumes main_row_drawer's root is a TextView. A recycled row is reused without
        // inflating or applying the font again.
        TextView view = (TextView) convertView;
        if (view == null)
        {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.main_row_drawer, parent, false);
            ViewUtils.applyFont(context, view, context.getString(R.string.app_font_name), Typeface.NORMAL);
        }
        final int[] item = items.get(position);
        view.setText(item[1]);
        // The listener is set on every bind so a recycled row reports the id of its new position,
        // not the one it was first bound to.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onDrawerItemSelected(item[0]);
            }
        });
        return view;
    }
}
