/*
 * Shows a titled single-choice list of city titles and reports the tapped row. ListDialogBuilder
 * fills a fresh PickerDialog: the title and the marked row go into the fragment's arguments, while
 * the FragmentManager, the listener and the titles are kept in plain fields. show() then adds the
 * dialog under the tag "picker", and onCreateDialog builds the AlertDialog from those values. A
 * tap calls the listener and then dismisses the dialog.
 */
package ir.galverex.bazarkhodro.userinterface.dialog.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.tools.ViewUtils;

import java.util.ArrayList;

/**
 * A single-choice list with one row marked, shown through the FragmentManager. Picking a row
 * tells the listener its position and closes the list. Built with ListDialogBuilder.
 */
public class PickerDialog extends DialogFragment
{
    private FragmentManager fragmentManager;
    private PickerListener listener;
    /**
     * Empty until setItems runs, so a dialog built without items shows only its title.
     */
    private String[] titles = new String[0];

    public static class ListDialogBuilder
    {
        private final PickerDialog dialog = new PickerDialog();

        public ListDialogBuilder(FragmentManager fragmentManager, String title)
        {
            dialog.fragmentManager = fragmentManager;
            Bundle args = new Bundle();
            args.putString("title", title);
            dialog.setArguments(args);
        }

        public ListDialogBuilder setListener(PickerListener listener)
        {
            dialog.listener = listener;
            return this;
        }

        /**
         * Relies on the arguments Bundle that the constructor set. When this is never called,
         * "selected" is missing, onCreateDialog reads -1, and no row is marked.
         */
        public ListDialogBuilder setSelectedIndex(int index)
        {
            dialog.getArguments().putInt("selected", index);
            return this;
        }

        /**
         * Each City's title goes through ViewUtils.toPersian. Row positions follow the list's
         * order, so the position given to the listener indexes items.
         */
        public ListDialogBuilder setItems(ArrayList<City> items)
        {
            dialog.titles = new String[items.size()];
            for (int i = 0; i < items.size(); i++)
                dialog.titles[i] = ViewUtils.toPersian(items.get(i).getTitle());
            return this;
        }

        public PickerDialog build()
        {
            return dialog;
        }
    }

    public void show()
    {
        show(fragmentManager, "picker");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setSingleChoiceItems(titles, getArguments().getInt("selected", -1), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Secondary is always -1 here. With no listener, a tap only closes the
                        // list.
                        if (listener != null)
                            listener.onPicked(which, -1);
                        dismiss();
                    }
                })
                .create();
    }
}
