/*
 * Turns views into bitmaps and writes bitmaps into the device album. captureView draws a plain
 * view as it is laid out. For a RecyclerView with an adapter, it builds every row anew from the
 * adapter and stacks the rows in one tall bitmap. saveToAlbum hands the work to ImageUtils below
 * Android 10; from Android 10 on it inserts the picture through the media store itself.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pictures of views.
 */
public class BitmapUtil {

    /**
     * The view on a background of bgColor. A RecyclerView gives all its rows one under another,
     * also those scrolled out of sight.
     */
    public static Bitmap captureView(View view, int bgColor) {
        // Bitmap.createBitmap throws on a zero size, so a view not yet laid out still gives a
        // 1-pixel-wide picture.
        int width = Math.max(1, view.getWidth());
        RecyclerView.Adapter adapter = view instanceof RecyclerView ? ((RecyclerView) view).getAdapter() : null;
        // Covers a plain view, and also a RecyclerView with no adapter, drawn as it is on screen.
        if (adapter == null) {
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(bgColor);
            view.draw(canvas);
            return bitmap;
        }
        RecyclerView list = (RecyclerView) view;
        View[] rows = new View[adapter.getItemCount()];
        int height = 0;
        for (int i = 0; i < rows.length; i++) {
            // Rows come from the adapter, not from the list's children, so rows scrolled out of
            // sight are included; these holders are never attached to the list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows[i] = holder.itemView;
            // The width is exact and the height unspecified, so each row takes its natural height:
            // rows of 48, 60 and 48 px give a bitmap 156 px tall.
            rows[i].measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rows[i].layout(0, 0, width, rows[i].getMeasuredHeight());
            height += rows[i].getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        for (View row : rows) {
            row.draw(canvas);
            // Each row was laid out at the top, so it draws at the canvas origin; shifting the
            // canvas down by the row's height puts the next row below it.
            canvas.translate(0, row.getHeight());
        }
        return bitmap;
    }

    /**
     * Saves the picture in the album, in DCIM/dirName; the file it went to, or null when it could not be written.
     * From Android 10 the media store refuses the "image/*" type that ImageUtils.save2Album gives, so there the
     * picture goes in with its format's own type.
     */
    public static File saveToAlbum(Bitmap bitmap, String dirName, Bitmap.CompressFormat format) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ImageUtils.save2Album(bitmap, dirName, format);
        }
        // PNG gives "png", JPEG gives "jpeg" (with the file ending ".jpg"), and any other format
        // is treated as "webp". A PNG is named "<millis>.png" with type "image/png".
        String type = format == Bitmap.CompressFormat.JPEG ? "jpeg" : format == Bitmap.CompressFormat.PNG ? "png" : "webp";
        String name = System.currentTimeMillis() + "." + (format == Bitmap.CompressFormat.JPEG ? "jpg" : type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + dirName);
        ContentResolver resolver = Utils.getApp().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The media store refused the entry, so nothing was written.
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Quality 100; a missing stream or a failed compress both give null.
            if (out == null || !bitmap.compress(format, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // The returned file is built from the public DCIM folder and the chosen name, not read
        // back from the media store.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName + "/" + name);
    }
}
