/*
 * Wraps Snackbar so every screen shows its messages the same way. show colours the bar by type,
 * can lift it and add an OK button, and then shows it itself. makeRetrySnackbar instead returns an
 * unshown bar, so the caller can keep it and dismiss it once connected.
 */
package ir.galverex.bazarkhodro.tasks;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import ir.galverex.bazarkhodro.R;

/**
 * The screens' messages at the bottom of their CoordinatorLayout: green for good news, red for bad.
 */
public class SnackbarHelper
{
    public enum MessageType { GOOD, BAD }

    public static void show(CoordinatorLayout layout, String message, MessageType type, View.OnClickListener action)
    {
        // Offset 0 leaves the bar at its default position.
        show(layout, message, type, 0, action);
    }

    /** offset lifts the message by that many pixels; action, if given, is an "OK" button. */
    public static void show(CoordinatorLayout layout, String message, MessageType type, int offset, View.OnClickListener action)
    {
        Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(layout.getContext(),
                type == MessageType.GOOD ? R.color.snackbar_good : R.color.snackbar_bad));
        if (offset != 0)
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin += offset;
        if (action != null)
            snackbar.setAction(R.string.snackbar_ok, action);
        snackbar.show();
    }

    /** A lasting "not connected" message with a retry button; the caller shows it. */
    public static Snackbar makeRetrySnackbar(CoordinatorLayout layout, View.OnClickListener retry)
    {
        // LENGTH_INDEFINITE keeps the bar up until the retry action runs or the caller dismisses
        // it.
        return Snackbar.make(layout, R.string.snackbar_not_connected, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snackbar_retry, retry);
    }
}
