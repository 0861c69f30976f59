/*
 * Runs MainActivity's whole start under Robolectric with native graphics, so the real layout
 * draws. It polls the main looper until ads appear and keeps polling a little longer. It then
 * binds every item into a fresh holder to read its four text fields. Finally it renders the decor
 * view into a bitmap and saves it as a PNG in the working directory.
 */
package ir.galverex.bazarkhodro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ir.galverex.bazarkhodro.userinterface.main.MainActivity;
import stub.StubServer;

/**
 * The app's start: `mvn -q test -Dtest=AppStart` starts the stand-in server (unless one serves
 * already), launches MainActivity, waits for the first page, prints the ads the list shows and
 * saves the screen to shot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.adsList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The loop stops after 10 seconds, or after 50 passes that found rows. At 10 ms per sleep,
        // that is about half a second of extra settling once the first page shows.
        for (long end = System.currentTimeMillis() + 10000, images = 0; System.currentTimeMillis() < end && images < 50; ) {
            Thread.sleep(10);
            // Background results are posted to the main looper, which Robolectric runs only when
            // idled. Without this call the adapter would never fill.
            shadowOf(Looper.getMainLooper()).idle();
            if (adapter.getItemCount() > 0) images++;   // then a moment more for the rows' images
        }
        assertTrue("no ads shown", adapter.getItemCount() > 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each item, so every item is printed, not only
            // the rows the RecyclerView laid out on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            StringBuilder line = new StringBuilder((i + 1) + ".");
            for (int id : new int[]{R.id.main_row_ad_title, R.id.main_row_ad_price, R.id.main_row_ad_city, R.id.main_row_ad_date})
                line.append(" | ").append(((TextView) row.itemView.findViewById(id)).getText());
            System.out.println(line);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw()
        // produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("shot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: shot.png");
    }
}
