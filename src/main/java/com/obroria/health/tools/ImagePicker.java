/*
 * Runs a flow shared with the hosting activity. show stores the target path, size and callback,
 * then starts the gallery pick at once or first asks for READ_EXTERNAL_STORAGE. The activity must
 * pass its onRequestPermissionsResult and onActivityResult calls on to this object, so that a
 * grant leads to pick and a pick leads to the decode. The chosen image is subsampled by decode,
 * resized by scale, written as a JPEG at quality 90 to outputPath, and only then does the callback
 * get that path. A refused permission or an IOException ends the flow without a callback.
 */
package com.obroria.health.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a photo from the gallery, scales it to the size asked (height 0 keeps the aspect, both set
 * crops the centre to that size) and writes it as a JPEG to the output path. The activity forwards
 * its permission and activity results here.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";
    /**
     * These request codes let the forwarded results be told apart from the activity's own
     * requests, so the activity must not use 201 or 202 for anything else.
     */
    private static final int REQUEST_PERMISSION = 201;
    private static final int REQUEST_PICK = 202;

    public interface CallBack {
        void onFinished(String filePath);
    }

    private Activity activity;
    private String outputPath;
    private int width;
    private int height;
    private CallBack callBack;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call overwrites the stored target and callback, so only the latest show gets a result.
     */
    public void show(String outputPath, int width, int height, CallBack callBack) {
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.callBack = callBack;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            pick();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or the empty grant array that a cancelled request gives, simply stops; the
        // stored callback is kept but never called.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pick();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // callBack is null until show has run, so a pick result that arrives before show is
        // ignored.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || callBack == null) {
            return;
        }
        try {
            // decode may already shrink the image by a power of two; scale then brings it to the
            // exact size asked.
            Bitmap bitmap = scale(decode(data.getData()));
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // The stream is closed before the callback, so the file is complete when the
                // caller reads it.
                out.close();
            }
            callBack.onFinished(outputPath);
        } catch (IOException e) {
            Log.e(TAG, "onActivityResult: " + e);
        }
    }

    /**
     * Decodes the picked image, subsampled by powers of two while it stays at least the size asked.
     */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // Example: a 4000x3000 source asked for 800x600 doubles the sample size while a further
        // halving still meets the target. 2000x1500 passes, 1000x750 passes, 500x375 fails, so
        // inSampleSize is 4 and the decoded bitmap is 1000x750. With height 0 only the width
        // limits the loop, and with width 0 the sample size stays 1.
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = activity.getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // decodeStream returns null for data it cannot read; throwing IOException sends that
            // case to the log path in onActivityResult instead of passing null on to scale.
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    private Bitmap scale(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // A width of 0 or less returns the decoded bitmap unchanged, whatever height is.
        if (width <= 0) {
            return src;
        }
        if (height <= 0) {
            // Keeps the aspect: a 1000x750 bitmap at width 300 gets height round(750*300/1000) =
            // 225, and the max keeps a very wide source at least 1 pixel tall.
            int h = Math.max(1, Math.round((float) srcHeight * width / srcWidth));
            return Bitmap.createScaledBitmap(src, width, h, true);
        }
        // Centre crop: the largest part of the source with the aspect asked, then scaled to it.
        float ratio = Math.min((float) srcWidth / width, (float) srcHeight / height);
        // Example: 1000x750 into 300x300 gives ratio min(3.33, 2.5) = 2.5, so the crop is 750x750
        // from x 125, y 0, then scaled by 0.4 to 300x300. The min calls stop rounding from
        // reaching past the source edge.
        int cropWidth = Math.min(srcWidth, Math.round(width * ratio));
        int cropHeight = Math.min(srcHeight, Math.round(height * ratio));
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / cropWidth, (float) height / cropHeight);
        return Bitmap.createBitmap(src, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2,
                cropWidth, cropHeight, matrix, true);
    }
}
