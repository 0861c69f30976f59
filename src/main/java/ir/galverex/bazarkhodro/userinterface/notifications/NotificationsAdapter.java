/*
 * Shows a list of NotificationItem in a RecyclerView, one row per item with title, formatted date
 * and an unread dot, and passes taps to an optional listener. The adapter works on the caller's
 * own list, and getItems hands that same list back, so changes made through it must be followed by
 * a notify call. Holder finds the row views and sets their fonts once per inflated row.
 * onBindViewHolder fills them for each position.
 */
package ir.galverex.bazarkhodro.userinterface.notifications;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tools.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/** Rows of notifications: title, date and a dot while unread; a tap goes to the click listener. */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.Holder>
{
    public interface NotificationClickListener
    {
        void onNotificationClick(int position, NotificationItem item);
    }

    private final ArrayList<NotificationItem> items;
    /**
     * May stay null; taps are then ignored.
     */
    private NotificationClickListener listener;

    public NotificationsAdapter(ArrayList<NotificationItem> items)
    {
        this.items = items;
    }

    public void setOnItemClickListener(NotificationClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the live backing list, so edits through it change what the adapter shows.
     */
    public List<NotificationItem> getItems()
    {
        return items;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position)
    {
        final NotificationItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.date.setText(ViewUtils.formatDate(item.getDate()));
        // INVISIBLE rather than GONE keeps the dot's space, so titles line up whether a row is
        // read or not.
        holder.unread.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);
        // getAdapterPosition is read at tap time, so the position follows later inserts and
        // removals. It can be RecyclerView.NO_POSITION (-1) for a row being removed, while item is
        // still the object bound earlier.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onNotificationClick(holder.getAdapterPosition(), item);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final TextView title, date;
        final View unread;

        Holder(View view)
        {
            super(view);
            title = view.findViewById(R.id.notifications_row_title);
            date = view.findViewById(R.id.notifications_row_date);
            unread = view.findViewById(R.id.notifications_row_unread);
            // Fonts are applied only when a row is created, not on each bind, because recycled
            // rows keep them.
            String font = view.getContext().getString(R.string.app_font_name);
            ViewUtils.applyFont(view.getContext(), title, font, Typeface.BOLD);
            ViewUtils.applyFont(view.getContext(), date, font, Typeface.NORMAL);
        }
    }
}
