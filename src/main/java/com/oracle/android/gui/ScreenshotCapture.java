/*
 * Stamps a market symbol onto a chart image, writes the bitmap as a timestamped JPEG under
 * external storage, then registers it with the media scanner and opens a share chooser for it.
 * capture draws the label and builds the name, and saveToFile does the writing. saveToFile
 * recycles the bitmap on every path, and it calls addGalleryAndShare only after the compress and
 * flush finish without an exception.
 */
package com.oracle.android.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;

import com.oracle.android.R;
import com.oracle.android.util.Constants;
import com.oracle.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Taking screenshots of chart
 */

public class ScreenshotCapture {
    public static void capture(final Context context, final Bitmap bitmap, final Canvas canvas, final String sym) {
        // The padding of 14 dp and the text size of 24 dp are converted to pixels for the current
        // screen density.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#cccccc"));
        paint.setTextSize(textSize);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        // The baseline sits one text height below the padding, so the top of the label lies about
        // one padding from the top-left corner.
        canvas.drawText(sym, padding, padding + paint.getTextSize(), paint);

        final Format formatter = new SimpleDateFormat(Constants.SCREENSHOT_DATE_FORMAT);
        // A timestamp in the name keeps captures from overwriting each other, e.g.
        // BTC_USD_2020_01_31_23_59_59.jpg for BTC/USD: a slash would name a folder.
        String fileName = sym.replace('/', '_') + "_" + formatter.format(System.currentTimeMillis()) + ".jpg";

        saveToFile(context, bitmap, fileName);
    }

    private static void saveToFile(Context context, Bitmap bitmap, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory() + Constants.DIR_PIC);
        File file = new File(dir.getPath() + "/" + fileName);

        OutputStream outToGallery = null;
        try {
            // Missing directories are created first; createNewFile leaves an existing file of the
            // same name in place, and FileOutputStream then truncates it.
            if (!dir.exists()) dir.mkdirs();
            file.createNewFile();

            outToGallery = new BufferedOutputStream(new FileOutputStream(file));
            //save bitmap to file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outToGallery);

            // Buffered bytes go to the file before the media scan and the share read it.
            outToGallery.flush();
            addGalleryAndShare(context, file);
        } catch (FileNotFoundException e) {
            Logger.error("FileNotFoundException " + e);
        } catch (IOException e) {
            Logger.error("IOException " + e);
        } finally {
            try {
                if (outToGallery != null) outToGallery.close();
            } catch (IOException ignored) {
            }
            // The bitmap is recycled even when saving failed, so the caller must not draw on or
            // reuse it after capture returns.
            bitmap.recycle();
        }
    }

    private static void addGalleryAndShare(final Context context, final File file) {
        // The same file URI serves as the scan target and as the shared stream.
        Uri contentUri = Uri.fromFile(file);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

        final Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.setType("image/jpeg");
        // The read grant lets the receiving app open the image named in the stream extra.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_chart)));
    }
}
