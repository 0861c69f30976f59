/*
 * Keeps its own TextViews in a horizontal LinearLayout that the caller places through getView. The
 * styling setters only store values that addItem reads, so they must be called before the items
 * they should affect. Selection is held in each view's selected state, which the item's
 * StateListDrawable shows as the selected colour. select clears every other item, so at most one
 * item is selected.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;

import java.util.ArrayList;

/**
 * A row of titles built in code, one of them selected (the upgrade screens' level list). Tapping a
 * title selects it and tells the listener its position.
 */
public class DynamicList
{
    public enum ListDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    public interface ListListener
    {
        void onItemSelected(DynamicList list, int selection);

        void onItemsSelected(DynamicList list, ArrayList<Integer> selections);
    }

    private final Context context;
    private final LinearLayout layout;
    /**
     * Same order as the layout's children; an item's index here is the position reported to the
     * listener.
     */
    private final ArrayList<TextView> items = new ArrayList<>();
    private String fontName;
    /**
     * 0 keeps TextView's default size.
     */
    private int textSize;
    private int textColor;
    /**
     * 0 until setGravity is called; addItem applies the value as it is.
     */
    private int gravity;
    /**
     * May be null; taps still change the selection.
     */
    private ListListener listener;

    public DynamicList(Context context)
    {
        this.context = context;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** 0: one item selected at a time, the only mode the screens use (and so the only one kept). */
    public void setSelectionMode(int mode)
    {
    }

    public void setDirection(ListDirection direction)
    {
        // RIGHT_TO_LEFT puts the first item at the right edge.
        layout.setLayoutDirection(direction == ListDirection.RIGHT_TO_LEFT ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    public void setFont(String fontName)
    {
        this.fontName = fontName;
    }

    public void setTextSize(int px)
    {
        textSize = px;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public void setListener(ListListener listener)
    {
        this.listener = listener;
    }

    /** Items take the font, size, colour and gravity set before they are added. */
    public void addItem(String title, boolean checked)
    {
        final TextView item = new TextView(context);
        item.setText(ViewUtils.toPersian(title));
        item.setGravity(gravity);
        item.setTextColor(textColor);
        if (textSize > 0)
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (fontName != null)
            ViewUtils.applyFont(context, item, fontName, Typeface.BOLD);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dynamic_list_item_padding);
        item.setPadding(padding, padding, padding, padding);
        StateListDrawable background = new StateListDrawable();
        // The selected state must be added first: a StateListDrawable uses the first matching
        // state, and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(ContextCompat.getColor(context, R.color.dynamic_list_item_selected)));
        background.addState(new int[]{}, new ColorDrawable(ContextCompat.getColor(context, R.color.dynamic_list_item)));
        item.setBackground(background);
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The index is looked up at tap time rather than captured, so it always matches
                // the item's place in the list.
                int position = items.indexOf(item);
                select(position);
                if (listener != null)
                    listener.onItemSelected(DynamicList.this, position);
            }
        });
        items.add(item);
        // Zero width with weight 1 gives every item an equal share of the row.
        layout.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (checked)
            select(items.size() - 1);
    }

    public View getView()
    {
        return layout;
    }

    private void select(int position)
    {
        // Only the item at position ends up selected; a position outside the list, such as -1,
        // clears them all.
        for (int i = 0; i < items.size(); i++)
            items.get(i).setSelected(i == position);
    }
}
