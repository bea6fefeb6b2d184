package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hides text in a JPEG: the text follows the image's end, after a marker. Viewers stop at the end
 * of the image data, so the picture still shows as usual; extraction takes what follows the last
 * marker.
 */
public class StegoManager {
    private static final byte[] MARKER = "\n--PGSTEGO--\n".getBytes(StandardCharsets.US_ASCII);

    /** A JPEG cover is copied byte for byte; any other image is re-encoded as JPEG first. */
    public static void embedData(Context context, Uri coverUri, String text, OutputStream out) throws IOException {
        byte[] cover;
        try (InputStream in = context.getContentResolver().openInputStream(coverUri)) {
            cover = SecureShareManager.readAll(in);
        }
        if (cover.length > 1 && (cover[0] & 0xFF) == 0xFF && (cover[1] & 0xFF) == 0xD8) {
            out.write(cover);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
            if (bitmap == null) throw new IOException("Cover is not an image");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        out.write(MARKER);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Returns the hidden text, or null when the image holds none. */
    public static String extractData(Context context, Uri uri) throws IOException {
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            data = SecureShareManager.readAll(in);
        }
        for (int i = data.length - MARKER.length; i >= 0; i--) {
            int j = 0;
            while (j < MARKER.length && data[i + j] == MARKER[j]) j++;
            if (j == MARKER.length) {
                int start = i + MARKER.length;
                return start < data.length ? new String(data, start, data.length - start, StandardCharsets.UTF_8) : null;
            }
        }
        return null;
    }
}
