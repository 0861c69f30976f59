/*
 * Wraps three implicit intents started from the given context: view a web address, send plain text
 * through a chooser, and open the dialer. Each method starts one activity and returns at once.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a link, a text or a phone number to the apps that take it.
 */
public class IntentHelper
{
    /** An address without a scheme ("www.example.com") gets http://. */
    public static void openUrl(Context context, String url)
    {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void share(Context context, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title means the chooser gets no heading from the app itself.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /** Opens the dialer with the number; the user places the call. */
    public static void dial(Context context, String number)
    {
        // The number goes into the tel: uri exactly as given; ViewUtils.toDialNumber gives the
        // digits-only form.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
