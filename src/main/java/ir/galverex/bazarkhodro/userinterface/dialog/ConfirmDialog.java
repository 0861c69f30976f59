/*
 * Wraps an AlertDialog.Builder set up once in the constructor. Each show() builds and shows a
 * fresh dialog from it, and one of the listener's two methods runs per answer.
 */
package ir.galverex.bazarkhodro.userinterface.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ir.galverex.bazarkhodro.R;

/**
 * A question with yes and no; the listener hears which (backing out counts as no).
 */
public class ConfirmDialog
{
    public interface ConfirmListener
    {
        void onConfirm();

        void onCancel();
    }

    private final AlertDialog.Builder builder;

    public ConfirmDialog(Context context, String title, String body, final ConfirmListener listener)
    {
        builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.dialog_confirm_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A button dismisses the dialog rather than cancelling it, so onCancel
                        // runs once here and not again from the cancel listener.
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A back press or a touch outside cancels the dialog, which the caller
                        // hears as no.
                        listener.onCancel();
                    }
                });
    }

    public void show()
    {
        // Calling show() twice shows two dialogs, each reporting to the same listener.
        builder.show();
    }
}
