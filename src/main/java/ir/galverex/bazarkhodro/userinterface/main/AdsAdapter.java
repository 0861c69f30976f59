/*
 * Feeds a RecyclerView with ad rows kept in one list, deduplicated by ad id. setItems appends
 * fetched ads and mergePage inserts them, in both cases only those not already present, and
 * neither notifies the view. endUpdate does the notifying, so callers change the list first and
 * then call it. Binding fills the texts, attaches the click and starts an ImageTask, which loads
 * the first image in the background. The image is shown only while the row's tag still names it.
 */
package ir.galverex.bazarkhodro.userinterface.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.tools.ViewUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of ads (title, price, city, date and first image). setItems adds a page after the rows
 * already shown (MainActivity pages through the list; clear() empties it); beginUpdate starts a new
 * set of rows and endUpdate shows it. In user mode (the user's own ads) the date gives way to the
 * days the ad has left.
 */
public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.AdHolder>
{
    /**
     * Outcome of mergePage: every ad of the page was new, some were, or none were.
     */
    public enum MergeResult { ALL_NEW, SOME_NEW, NONE_NEW }

    public interface AdsAdapterListener
    {
        void onAdClicked(AdsAdapter sender, Ad ad);
    }

    private final Context context;
    private final AdsAdapterListener listener;
    private final ArrayList<Ad> items = new ArrayList<>();
    /**
     * Read while binding, so a change shows once rows are bound again, e.g. after endUpdate.
     */
    private boolean userMode;

    public AdsAdapter(Context context, AdsAdapterListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public void setUserMode(boolean userMode)
    {
        this.userMode = userMode;
    }

    public void setItems(ArrayList<Ad> ads)
    {
        // Holds the ids already in the list plus those added here, so duplicates inside ads are
        // dropped too; the first copy wins.
        HashSet<String> ids = shownIds();
        for (Ad ad : ads)
            if (ids.add(ad.getId()))
                items.add(ad);
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * Empties the list just as clear() does; the view only updates at endUpdate.
     */
    public void beginUpdate()
    {
        items.clear();
    }

    public void endUpdate()
    {
        notifyDataSetChanged();
    }

    /**
     * Puts the ads of a page fetched again at `offset` that are not shown yet at their place in it,
     * e.g. a refreshed first page [n1, n2, a1, ...] over [a1, a2, ...] gives [n1, n2, a1, a2, ...].
     */
    public MergeResult mergePage(ArrayList<Ad> page, int offset)
    {
        HashSet<String> ids = shownIds();
        int added = 0;
        for (int i = 0; i < page.size(); i++)
        {
            if (ids.add(page.get(i).getId()))
            {
                // Math.min caps the place at the list's end, so a page longer than the list
                // appends its rest, and each insert shifts later rows. E.g. over [a1, a2], the
                // page [n1, a1, n2] at offset 0 first gives [n1, a1, a2], then n2 goes in at 2 for
                // [n1, a1, n2, a2].
                items.add(Math.min(offset + i, items.size()), page.get(i));
                added++;
            }
        }
        // An empty page also counts as ALL_NEW, since 0 equals its size.
        if (added == page.size())
            return MergeResult.ALL_NEW;
        return added > 0 ? MergeResult.SOME_NEW : MergeResult.NONE_NEW;
    }

    private HashSet<String> shownIds()
    {
        HashSet<String> ids = new HashSet<>();
        for (Ad ad : items)
            ids.add(ad.getId());
        return ids;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public AdHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new AdHolder(LayoutInflater.from(context).inflate(R.layout.main_row_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(final AdHolder holder, int position)
    {
        final Ad ad = items.get(position);
        holder.title.setText(TextUtils.join(" ", new String[]{ad.getBrand(), ad.getModel(), ad.getYear()}));
        holder.price.setText(ad.getPrice());
        // The sub-city follows the city only when present, as "city - sub-city".
        holder.city.setText(TextUtils.isEmpty(ad.getSubCity()) ? ad.getCity() : ad.getCity() + " - " + ad.getSubCity());
        // In user mode, the remaining days are formatted into main_ad_remaining_days in place of
        // the date.
        holder.date.setText(userMode ? context.getString(R.string.main_ad_remaining_days, ad.getRemainingDays()) : ad.getDate());
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onAdClicked(AdsAdapter.this, ad);
            }
        });

        // The placeholder replaces any image left over from a recycled row. The tag records which
        // image this row now wants, so late results for other ads are ignored.
        holder.image.setImageResource(R.drawable.main_ad_placeholder);
        holder.image.setTag(ad.getImage());
        // Ads without an image keep the placeholder. Tasks run on the thread pool so that rows
        // load in parallel.
        if (!TextUtils.isEmpty(ad.getImage()))
            new ImageTask(holder.image, ad.getImage()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Downloads a row's image off the main thread and shows it if the row still shows that ad. */
    private class ImageTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final ImageView view;
        private final String url;

        ImageTask(ImageView view, String url)
        {
            this.view = view;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // The returned path is read as a local file, and the image is decoded at full size.
            String path = ImageLoader.load(context, url, ImageLoader.ImageSource.ADS, false);
            try (FileInputStream in = new FileInputStream(path))
            {
                return BitmapFactory.decodeStream(in);
            }
            catch (IOException e)
            {
                // An unreadable file yields null, and the row keeps the placeholder.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the main thread. A recycled row whose tag now names another image is left
            // alone.
            if (bitmap != null && url.equals(view.getTag()))
                view.setImageBitmap(bitmap);
        }
    }

    static class AdHolder extends RecyclerView.ViewHolder
    {
        final ImageView image;
        final TextView title, price, city, date;

        AdHolder(View view)
        {
            super(view);
            image = view.findViewById(R.id.main_row_ad_image);
            title = view.findViewById(R.id.main_row_ad_title);
            price = view.findViewById(R.id.main_row_ad_price);
            city = view.findViewById(R.id.main_row_ad_city);
            date = view.findViewById(R.id.main_row_ad_date);
            // Fonts are applied once per holder, not on every bind.
            String font = view.getContext().getString(R.string.app_font_name);
            ViewUtils.applyFont(view.getContext(), title, font, Typeface.BOLD);
            ViewUtils.applyFont(view.getContext(), price, font, Typeface.NORMAL);
            ViewUtils.applyFont(view.getContext(), city, font, Typeface.NORMAL);
            ViewUtils.applyFont(view.getContext(), date, font, Typeface.NORMAL);
        }
    }
}
