package com.tornevex.ketoscanmini.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tornevex.ketoscanmini.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image loading (Glide) and the resize done before an upload.
 */
public class ImageUtil {

    // longest side of an image after resizing
    private static final int MAX_SIZE = 1280;
    private static final int JPEG_QUALITY = 85;

    /**
     * Loads a profile photo (address or file path) cropped to a circle. With no photo, or when it
     * fails to load, the default profile image is shown.
     */
    public static void showGlideProfileImg(ImageView imageView, String urlOrPath) {
        Glide.with(imageView.getContext())
                .load(urlOrPath)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile))
                .into(imageView);
    }

    /**
     * Loads a photo (address or file path). centerCrop fills the view (grid cells); otherwise the
     * whole photo is fitted in (pager). placeholderResId 0 means none.
     */
    public static void showGlideUriImg(ImageView imageView, String urlOrPath, boolean centerCrop, int placeholderResId) {
        RequestOptions options = centerCrop ? RequestOptions.centerCropTransform() : RequestOptions.fitCenterTransform();
        if (placeholderResId != 0) {
            options = options.placeholder(placeholderResId);
        }
        Glide.with(imageView.getContext()).load(urlOrPath).apply(options).into(imageView);
    }

    /**
     * Scales the image at path down so its longest side is at most MAX_SIZE, writes it as JPEG to
     * the cache folder under name + ".jpg" and returns that path.
     */
    public static String resizeAndCompressImageBeforeSend(Context context, String path, String name) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }

        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIZE) {
            float scale = (float) MAX_SIZE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }
}
