/*
 * Runs the wallpaper's settings screen: a preference list with an "interval" choice, plus a cover
 * flow previewing three layer images. Tapping the selected preview opens an image picker, whose
 * result is sent to a crop activity, and the cropped file then replaces that layer. Deletion
 * through a confirm dialog works the same way, as does a reset button that restores the interval
 * and all bitmaps. Each of these tells the static listener, refreshes the preview adapter, and
 * rebuilds the cover flow on the UI thread. The selected position lives in static fields, so other
 * classes can read it, and it is saved on destroy so the next launch can restore it.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.quadetia.android.layerwallpaper.BitmapHelper;
import com.quadetia.android.layerwallpaper.GalleryWallpaper;
import com.quadetia.android.layerwallpaper.ImageList;
import com.quadetia.android.layerwallpaper.PreviewChangeListener;
import com.quadetia.android.layerwallpaper.R;
import com.quadetia.android.layerwallpaper.settings.coverflow.ReflectingImageAdapter;

import java.io.File;
import java.io.FileInputStream;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "GalleryEngine";
    /**
     * Set in onCreate and used by the dialog callbacks, the reset progress dialog and
     * onActivityResult to reach the running activity.
     */
    public static Settings _instance = null;
    /**
     * Assigned from outside; delete and replace notify it only when it is non-null.
     */
    public static PreviewChangeListener listener;
    private static CoverFlow _coverflow;
    private static LayerPreviewCoverFlowAdaper _layerPreviewCoverFlowAdapter;
    private static ReflectingImageAdapter _underlyingCoverFlowAdapter;
    private ListPreference listPreferenceCategory;
    private Dialog deleteDialog = null;

    /**
     * Both are written only by the cover flow's selection listener and read by the click handler,
     * the delete dialog, reset, and onDestroy.
     */
    private static View currentImageView = null;
    private static int currentImagePosition = 0;
    private String listSummary = null;
    private TextView pageView = null;
    private Button resetButton = null;
    private SharedPreferences prefs = null;

    /**
     * Set when a crop is started and read in onActivityResult to find the cropped output; cleared
     * after a successful replace.
     */
    private File cropImageFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        _instance = this;

        // Without mounted storage the activity only shows the message and finishes, so prefs stays
        // null and none of the views below are set up.
        if (!GalleryWallpaper.isMounted()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.sd_card_not_available)
            .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Settings._instance.finish();
                }}).create();
            dialog.show();
        } else {
            // This name must match the file opened with getSharedPreferences below and in the
            // reset handler, so the preference screen and this code read and write the same
            // values.
            getPreferenceManager().setSharedPreferencesName("com.quadetia.android.layerwallpaper");
            listSummary = getResources().getString(R.string.interval_summary);
            // A trailing space is appended after "for" so the interval id that follows is not
            // joined to the last word.
            if (listSummary.endsWith("for")) {
                listSummary = listSummary + " ";
            }
            prefs = getSharedPreferences("com.quadetia.android.layerwallpaper", MODE_PRIVATE);
            // Registered so that any preference change rebuilds the interval summary.
            prefs.registerOnSharedPreferenceChangeListener(this);

            addPreferencesFromResource(R.xml.settings);
            setContentView(R.layout.settings);

            listPreferenceCategory = (ListPreference)findPreference("interval");
            listPreferenceCategory.setSummary(listSummary + getSelectedId(prefs));

            // Any failure while building the cover flow is only printed, and the rest of the
            // screen still loads.
            try {
                _coverflow = (CoverFlow) findViewById(R.id.coverflowReflect);
                _layerPreviewCoverFlowAdapter = new LayerPreviewCoverFlowAdaper(this);
                // Restores the position saved by onDestroy, defaulting to 1.
                int currentPosition = prefs.getInt("currentposition", 1);
                setupCoverFlow(_layerPreviewCoverFlowAdapter, currentPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }

            deleteDialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getText(R.string.dialog_delete_image_title))
            .setMessage(getResources().getText(R.string.dialog_delete_image_message))
            .setNegativeButton(getResources().getText(R.string.dialog_delete_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }})
                .setPositiveButton(getResources().getText(R.string.dialog_delete_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes whichever item is selected when the button is pressed, not the
                        // item that was selected when the dialog opened.
                        deleteImage(getCurrentImagePosition());
                    }})
                    .create();

            pageView = (TextView)findViewById(R.id.page_text_view);
            resetButton = (Button)findViewById(R.id.reset_button);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //reset the refresh interval to default 5 seconds, then reset the images.
                    SharedPreferences prefs = getSharedPreferences("com.quadetia.android.layerwallpaper", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The interval is stored as a string, as a ListPreference does;
                    // setValueIndex(0) then makes the list show its first entry.
                    editor.putString("interval", "5000");
                    editor.commit();
                    listPreferenceCategory.setSummary(listSummary + getSelectedId(prefs));
                    listPreferenceCategory.setValueIndex(0);

                    // The non-cancelable progress dialog blocks input while resetImage runs on the
                    // worker thread; resetImage posts the cover flow rebuild back to the UI
                    // thread.
                    final ProgressDialog dialog = new ProgressDialog(Settings._instance);
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setMessage(getResources().getString(R.string.reset_in_progress));
                    dialog.show();
                    Thread r = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Settings.this.resetImage(getCurrentImagePosition());
                            dialog.dismiss();
                        }
                    });
                    r.start();
                }});
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (listPreferenceCategory != null) {
            String value = getSelectedId(prefs);
            listPreferenceCategory.setSummary(listSummary + value);
        }
    }

    /**
     * Maps the stored interval value to its display id through the two parallel resource arrays,
     * matching by index. A missing value is treated as values[0], and a value with no match
     * returns ids[1].
     */
    private String getSelectedId(SharedPreferences prefs) {
        String[] ids = getResources().getStringArray(R.array.interval_id);
        String[] values = getResources().getStringArray(R.array.interval_value);
        String selectedValue = prefs.getString("interval", values[0]);
        for (int i=0; i<values.length; i++) {
            if (selectedValue.equals(values[i])) {
                return ids[i];
            }
        }

        return ids[1];
    }

    public static View getCurrentImageView() {
        return Settings.currentImageView;
    }

    public static int getCurrentImagePosition() {
        return Settings.currentImagePosition;
    }

    public static LayerPreviewCoverFlowAdaper getLayerPreviewCoverFlowAdapter() {
        return _layerPreviewCoverFlowAdapter;
    }

    public static ReflectingImageAdapter getUnderlyingCoverFlowAdapter() {
        return _underlyingCoverFlowAdapter;
    }

    /**
     * Each call wraps the given adapter in a new ReflectingImageAdapter and replaces the click,
     * long-click and selection listeners. This is why delete, replace and reset can call it again
     * to redraw the changed images.
     */
    public void setupCoverFlow(LayerPreviewCoverFlowAdaper adapter, final int selection) {
        final CoverFlow mCoverFlow = _coverflow;
        _underlyingCoverFlowAdapter = new ReflectingImageAdapter(adapter);
        mCoverFlow.setAnimationCacheEnabled(true);
        mCoverFlow.setAdapter(_underlyingCoverFlowAdapter);
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the item that is already selected opens the picker.
                if (position == Settings.currentImagePosition) {
                    startSelectImageActivity(getCurrentImagePosition());
                }
            }
        });

        mCoverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on the selected item asks whether to delete it.
                if (position == Settings.currentImagePosition) {
                    showDeleteDialog();
                    return true;
                }
                return false;
            }
        });

        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                Settings.currentImageView = view;
                Settings.currentImagePosition = position;
                if (pageView != null) {
                        // The total is ImageList.TOTAL_IMAGS, so position 0 shows "1/3".
                        pageView.setText((position + 1) + "/" + ImageList.TOTAL_IMAGS);
                }
                Log.i(TAG, " currentImagePosition = " + Settings.currentImagePosition);
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
            }
        });

        final int delay = 30;
        // The selection is applied 30 ms later through the view's message queue rather than
        // immediately after setAdapter.
        mCoverFlow.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCoverFlow.setSelection(selection, true);
                }
        }, delay);
    }

    public void showDeleteDialog() {
        deleteDialog.show();
    }

    public void startSelectImageActivity(int currentPosition) {
        Intent intent = new Intent();
        intent.setType("image/*");
        // The request code is the cover position, which is always below 100, and onActivityResult
        // uses this to tell a picker result from a crop result.
        intent.setAction(Intent.ACTION_GET_CONTENT); //让选择的图片可以裁
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), currentPosition);
    }

    public void startCropImageActivity(int currentPosition, String imagePath) {
        File imageFile = new File(imagePath);
        final int mTargetWidth = BitmapHelper.IMAGE_MAX_WIDTH_SIZE;
        final int mTargetHeight = BitmapHelper.IMAGE_MAX_SIZE;

        //裁剪
        Intent intent = new Intent( "com.android.camera.action.CROP" ); //call android default crop activity
        // Asks the system crop activity to crop the picked file and write the result to a temp
        // file instead of returning it in the intent.
        intent.setDataAndType( Uri.fromFile(imageFile), "image/*" );
        intent.putExtra("crop", "true");
        intent.putExtra("isWallpaper",false);

        // Kept in a field because the crop result only signals completion; onActivityResult reads
        // the image back from this file.
        cropImageFile = BitmapHelper.getTempFile();
        intent.putExtra("output", Uri.fromFile( cropImageFile ) ); //save output image
        intent.putExtra("outputFormat", "JPEG");

        // The 9:8 aspect ratio matches the 1440×1280 output size, since 1440/1280 = 9/8.
        intent.putExtra("aspectX", 9);
        intent.putExtra("aspectY", 8);
        intent.putExtra("outputX", mTargetWidth);
        intent.putExtra("outputY", mTargetHeight);
        intent.putExtra("crop-size", mTargetWidth);
        intent.putExtra("crop-size-long", mTargetHeight);

        // Offsets the code by 100 so the result marks a crop; for example, position 2 gives
        // request 102, which later maps back to replaceImage(2).
        startActivityForResult( intent, currentPosition + 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.gc();
        try {
                Log.i(TAG, "onActivityResult requestCode: " + requestCode + ", data " + data);
                // A picker result must be resolved to a file path and sent to the crop step, while
                // a crop result replaces the image.
                if (requestCode < 100) {
                    if (data != null) {
                        Uri uri = data.getData();

                        // The content URI is queried for all columns, and the first row's data
                        // column holds the file path.
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                        if (cursor == null) {
                            Log.i(TAG, "onActivityResult cursor is null");
                            return;
                        }
                        cursor.moveToFirst();
                        String strPath = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); //图片文件路径

                        Log.i(TAG, "onActivityResult strPath: " + strPath);
                        // A bounds-only decode reads the image size without loading pixels, and it
                        // runs only when INFO logging is enabled for this tag.
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            FileInputStream fis = new FileInputStream(new File(strPath));
                            BitmapFactory.decodeStream(fis, null, o);
                            fis.close();
                            Log.i(TAG, "Cropped bitmap "+strPath+" width: "+o.outWidth +", height: "+o.outHeight);
                        }


                        cursor.close();

                        // Passes the position unchanged; startCropImageActivity adds the 100
                        // offset.
                        Settings._instance.startCropImageActivity(requestCode, strPath);
                    }
                } else {
                    // A cancelled or failed crop leaves the file missing, so nothing is replaced
                    // and the failure is only logged.
                    if (cropImageFile != null && cropImageFile.exists()) {
                        try {
                            Log.i(TAG, "onActivityResult cropFilePath: " + cropImageFile.getAbsolutePath() + ", currentPosition: " + requestCode);
                            replaceImage(requestCode - 100, cropImageFile.getAbsolutePath());
                            cropImageFile = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "Crop file: " + (cropImageFile == null ? null : cropImageFile.getAbsolutePath()) +" NOT exist.");
                    }
                }
                System.gc();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Settings.onDestroy");
        // prefs is null only when the storage check failed in onCreate; otherwise the selected
        // position is committed for the next launch.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("currentposition", getCurrentImagePosition());
            editor.commit();
            Log.i(TAG, "onDestroy set current position to " + getCurrentImagePosition());
        }

        if (_layerPreviewCoverFlowAdapter != null) {
            _layerPreviewCoverFlowAdapter.cleanup();
        }
    }

    /**
     * Notifies the listener before refreshing the adapter, so notifyUpdate sees the deletion; the
     * cover flow is then rebuilt at the same position.
     */
    public void deleteImage(final int position) {
        if (Settings.listener != null) {
            Settings.listener.onImageDelete(position);
        }
        _layerPreviewCoverFlowAdapter.notifyUpdate();
        // Posting to the view runs the rebuild on the UI thread whichever thread calls this
        // method.
        _coverflow.post(new Runnable() {
            @Override
            public void run() {
                Settings.this.setupCoverFlow(_layerPreviewCoverFlowAdapter, position);
            }
        });
    }

    /**
     * Follows the same order as deleteImage: notify the listener with the cropped file path,
     * refresh the adapter, then rebuild the cover flow on the UI thread.
     */
    public void replaceImage(final int position, String newurl) {
        if (Settings.listener != null) {
            Settings.listener.onImageReplace(position, newurl);
        }
        _layerPreviewCoverFlowAdapter.notifyUpdate();
        _coverflow.post(new Runnable() {
            @Override
            public void run() {
                Settings.this.setupCoverFlow(_layerPreviewCoverFlowAdapter, position);
            }
        });
    }

    /**
     * Called on the reset button's worker thread, so the bitmap reset and adapter refresh run off
     * the UI thread and only setupCoverFlow is posted to it.
     */
    public void resetImage(final int currentPosition) {
        GalleryWallpaper.getInstance().getImageList().resetAllBitmaps();
        _layerPreviewCoverFlowAdapter.notifyUpdate();
        _coverflow.post(new Runnable() {
            @Override
            public void run() {
                Settings.this.setupCoverFlow(_layerPreviewCoverFlowAdapter, currentPosition);
            }
        });
    }

}
