/*
 * Backs a ViewPager with one ImageView per item. instantiateItem adds a blank, centre-cropped view
 * at once and starts a task that fetches the item's image through ImageLoader with the adapter's
 * source and decodes it. destroyItem removes the view when the pager drops the page. Items are
 * only appended, and each add refreshes the pager.
 */
package ir.galverex.bazarkhodro.userinterface.ad_details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.tools.ImageLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pages of the ad's slide show: one image per item, the item's image holding the url. Each page
 * loads and decodes its image off the main thread (ImageLoader) and shows it once it is there.
 */
public class SlideAdapter extends PagerAdapter {

    private final Context context;
    private final ImageLoader.ImageSource source;
    private final ArrayList<City> items = new ArrayList<>();

    public SlideAdapter(Context context, ImageLoader.ImageSource source) {
        this.context = context;
        this.source = source;
    }

    public void add(City item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(image);
        final String url = items.get(position).getImage();
        // THREAD_POOL_EXECUTOR lets the pages' images load in parallel instead of one after
        // another on the default serial executor.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                String path = ImageLoader.load(context, url, source, false);
                // An empty or null path from ImageLoader means no file, and the page stays blank.
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                try (InputStream in = new FileInputStream(path)) {
                    // decodeStream gives null for data it can't decode, which also leaves the page
                    // blank.
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
