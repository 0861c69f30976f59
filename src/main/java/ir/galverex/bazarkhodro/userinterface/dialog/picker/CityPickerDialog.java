/*
 * Keeps the list of items given by setItems and, on each show(), turns their titles into
 * Persian-digit strings for a new AlertDialog list. The tapped row's index is reported back, and
 * the caller maps it to its own list.
 */
package ir.galverex.bazarkhodro.userinterface.dialog.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.tools.ViewUtils;

import java.util.ArrayList;

/**
 * A list of item titles; tapping one tells the listener its position and closes the list.
 */
public class CityPickerDialog
{
    public interface ChoiceListener
    {
        void onChoice(int index);
    }

    private final Context context;
    private final String title;
    private final ChoiceListener listener;
    private ArrayList<City> items = new ArrayList<>();

    public CityPickerDialog(Context context, String title, ChoiceListener listener)
    {
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    public void setItems(ArrayList<City> items)
    {
        // The list is kept as given, not copied, so changes made to it before show() appear in the
        // dialog.
        this.items = items;
    }

    public void show()
    {
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ViewUtils.toPersian(items.get(i).getTitle());
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(titles, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the row's position in items as they stood when show() ran.
                        listener.onChoice(which);
                    }
                })
                .show();
    }
}
