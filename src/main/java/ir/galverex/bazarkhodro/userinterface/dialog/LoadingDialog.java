/*
 * Builds a dialog with no title from the app's loading layout, setting the message and applying
 * the app font in the constructor.
 */
package ir.galverex.bazarkhodro.userinterface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tools.ViewUtils;

/**
 * A spinner with a message ("please wait" unless given) shown while a request runs.
 */
public class LoadingDialog extends Dialog
{
    public LoadingDialog(Context context)
    {
        this(context, context.getString(R.string.dialog_loading_message));
    }

    public LoadingDialog(Context context, String message)
    {
        super(context);
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        TextView text = findViewById(R.id.dialog_loading_message);
        text.setText(message);
        // The font goes through ViewUtils' cache, so repeated dialogs don't reload the asset.
        ViewUtils.applyFont(context, text, context.getString(R.string.app_font_name), Typeface.NORMAL);
    }
}
