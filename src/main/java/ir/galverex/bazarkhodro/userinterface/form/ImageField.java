/*
 * A form row that shows a picked image and keeps the image file's path as its text. The screen
 * opens a picker on click and passes the result to handleResult. handleResult copies the image
 * into a cache file and sets that path with notify. setText then calls showText, which decodes the
 * file scaled to the row's image size.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ir.galverex.bazarkhodro.R;

/**
 * An image slot. Its text is the path of the image file (uploaded by the screen) and the image is
 * shown in the row. Tapping it calls the listener's onClick, which opens the image picker.
 */
public class ImageField extends FormField {

    /**
     * Empty by default, so slots that never get an index share one cache file name.
     */
    private String imageIndex = "";

    public ImageField(String name, String text) {
        super(name, text, FieldType.TEXT, true);
    }

    /** The slot's number, which names the slot's file in the cache. */
    public FormField setImageIndex(String imageIndex) {
        this.imageIndex = imageIndex;
        return this;
    }

    /**
     * Takes a picker's result: a gallery or camera Uri in data.getData(), else a camera thumbnail
     * in the extra "data". The image is copied into a file in the cache folder, whose path
     * becomes the text (and onChange is called). Any request code the screen hands over is taken
     * as a pick for this slot; a result without an image leaves the slot as it was.
     */
    public void handleResult(int requestCode, Intent data, Activity activity) {
        if (data == null) return;
        // The name depends only on the slot number, so a new pick for the same slot overwrites the
        // earlier file.
        File file = new File(activity.getCacheDir(), "form_image_" + imageIndex + ".jpg");
        try {
            if (data.getData() != null) {
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                // openInputStream may return null; the slot then stays unchanged.
                if (in == null) return;
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                out.close();
            } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                OutputStream out = new FileOutputStream(file);
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } else {
                return;
            }
        } catch (IOException e) {
            // A failed read or write returns without setting the text, so the old path stays
            // shown.
            return;
        }
        setText(file.getAbsolutePath(), true);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_image_field;
    }

    @Override
    protected void bind(View row) {
        valueView = row.findViewById(R.id.form_field_image);
        showText();
    }

    /** Shows the image file, scaled down to about the row's size. */
    @Override
    protected void showText() {
        ImageView image = (ImageView) valueView;
        if (TextUtils.isEmpty(text)) {
            image.setImageDrawable(null);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(text, options);
        int size = image.getResources().getDimensionPixelSize(R.dimen.form_image_size);
        options.inSampleSize = 1;
        // Doubles the sample size while both sides would still be at least size. E.g. 4000×3000
        // with size 200 stops at 8 (500×375), since 16 would give 250×187.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        image.setImageBitmap(BitmapFactory.decodeFile(text, options));
    }
}
