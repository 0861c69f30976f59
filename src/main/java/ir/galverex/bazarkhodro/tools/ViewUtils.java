/*
 * Static helpers the screens share. They cover a font cache applied to single TextViews or whole
 * view trees, and Latin-to-Persian digit conversion that the date and label formatters build on.
 * They also clean up phone numbers for the dialer, build colour and background lists keyed by view
 * state, and dismiss dialogs while tolerating an already closed window.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Small view and text helpers the screens share.
 */
public class ViewUtils
{
    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    /**
     * Maps an asset name to its loaded Typeface; the lock keeps two callers from loading the same
     * file twice.
     */
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /** The font is a file in assets, e.g. R.string.app_font_name; each file is loaded once. */
    public static void applyFont(Context context, TextView view, String fontName, int style)
    {
        Typeface typeface;
        synchronized (fonts)
        {
            typeface = fonts.get(fontName);
            if (typeface == null)
            {
                // A missing asset makes createFromAsset throw, and nothing is cached for that
                // name.
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                fonts.put(fontName, typeface);
            }
        }
        view.setTypeface(typeface, style);
    }

    /** Every TextView in the tree gets the font. */
    public static void applyFont(ViewGroup group, String fontName, int style)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            // Buttons and EditTexts are TextView subclasses, so they get the font too; other leaf
            // views are skipped.
            if (child instanceof TextView)
                applyFont(group.getContext(), (TextView) child, fontName, style);
            else if (child instanceof ViewGroup)
                applyFont((ViewGroup) child, fontName, style);
        }
    }

    /** "1397/5" -> "۱۳۹۷/۵"; null gives "". */
    public static String toPersian(String text)
    {
        if (text == null)
            return "";
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A Latin digit picks the Persian digit at the same index: '7' - '0' = 7, the eighth
            // character. Other characters pass through unchanged.
            result.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return result.toString();
    }

    public static String toPersianNumber(int number)
    {
        return toPersian(String.valueOf(number));
    }

    public static boolean isBlank(String text)
    {
        return text == null || text.trim().isEmpty();
    }

    /** A phone number as typed or shown ("۰۹۱۲ ۳۴۵-۶۷۸۹") -> what the dialer takes ("09123456789"). */
    public static String toDialNumber(String phone)
    {
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < phone.length(); i++)
        {
            char c = phone.charAt(i);
            int persian = PERSIAN_DIGITS.indexOf(c);
            // A Persian digit's index in PERSIAN_DIGITS is its value, so index 3 becomes '3'.
            if (persian >= 0)
                number.append((char) ('0' + persian));
            else if ((c >= '0' && c <= '9') || (c == '+' && number.length() == 0))
                number.append(c);
        }
        return number.toString();
    }

    /** Text colours: normal, and selected or pressed. */
    public static ColorStateList pickColor(int normal, int selected)
    {
        // The first state set the view matches wins, so the empty set must stay last as the
        // fallback. A view both selected and pressed takes the first entry.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}},
                new int[]{selected, selected, normal});
    }

    /** Latin-digit Persian text for a label: Persian digits, led by a right-to-left mark so that
     *  a trailing "(5)" stays at the end. */
    public static String reshape(String text)
    {
        return "\u200f" + toPersian(text);
    }

    /** Position of the item with that id, or -1. */
    public static int findCityIndex(ArrayList<City> cities, String id)
    {
        if (cities != null)
            for (int i = 0; i < cities.size(); i++)
                if (cities.get(i).getId().equals(id))
                    return i;
        return -1;
    }

    public static void setBackground(View view, Drawable drawable)
    {
        view.setBackground(drawable);
    }

    /** A background of one colour, another while pressed. */
    public static Drawable createSelector(int normal, int pressed)
    {
        StateListDrawable drawable = new StateListDrawable();
        // Same rule as pickColor: pressed is added before the empty catch-all, which would
        // otherwise match every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        drawable.addState(new int[]{}, new ColorDrawable(normal));
        return drawable;
    }

    /** The server's "1397-05-12 10:20:00" -> "۱۳۹۷/۰۵/۱۲": the date part, with slashes, in Persian digits. */
    public static String formatDate(String date)
    {
        if (date == null)
            return "";
        String day = date.trim();
        int space = day.indexOf(' ');
        // After trim a space can't be first, so any space ends the date. A string without one is
        // kept whole, e.g. "1397-05-12" -> "۱۳۹۷/۰۵/۱۲".
        if (space > 0)
            day = day.substring(0, space);
        return toPersian(day.replace('-', '/'));
    }

    /** Closes the dialog if it is still shown; null or an already closed one is fine. */
    public static void dismissDialog(LoadingDialog dialog)
    {
        try
        {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
        catch (Exception ignored)
        {
            // the window may already be gone with its activity
        }
    }
}
