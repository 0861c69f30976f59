/*
 * Shows a two-item list and starts the matching app for a result on the given activity. The result
 * comes back through that activity's onActivityResult with REQUEST_GALLERY or REQUEST_CAMERA as
 * the request code. The two constants must therefore stay distinct from each other and from the
 * activity's other request codes.
 */
package ir.galverex.bazarkhodro.userinterface.dialog.imagepicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import ir.galverex.bazarkhodro.R;

/**
 * Asks where an image comes from and starts that app for a result on the activity:
 * REQUEST_GALLERY returns the picked image's uri as the result's data; REQUEST_CAMERA returns the
 * photo as a Bitmap in the result's extra "data" (ImageField.handleResult reads both).
 */
public class ImagePickerDialog
{
    public static final int REQUEST_GALLERY = 301;
    public static final int REQUEST_CAMERA = 302;

    private final Activity activity;

    public ImagePickerDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void show()
    {
        String[] choices = {activity.getString(R.string.image_picker_gallery), activity.getString(R.string.image_picker_camera)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_picker_title)
                .setItems(choices, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which follows the order of choices: 0 is the gallery entry, and any
                        // other index is the camera.
                        if (which == 0)
                        {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, REQUEST_GALLERY);
                        }
                        else
                        {
                            // Without an output uri, the camera app returns only a small Bitmap in
                            // the "data" extra.
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        }
                    }
                })
                .show();
    }
}
