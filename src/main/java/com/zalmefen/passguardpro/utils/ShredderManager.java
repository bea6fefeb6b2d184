package com.zalmefen.passguardpro.utils;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;

/**
 * Overwrites content before deleting it, so a plain copy cannot be read back from the freed
 * storage. Files get three passes (zeros, ones, random); content URIs one random pass, where the
 * provider allows writing.
 */
public class ShredderManager {

    public static boolean shredFile(File file) {
        if (file == null || !file.isFile()) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            for (int pass = 0; pass < 3; pass++) {
                raf.seek(0);
                overwrite(raf.length(), pass, raf);
                raf.getFD().sync();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.delete();
    }

    /** Best effort: overwrites what the provider lets us write, then deletes the item. */
    public static void shredUri(Context context, Uri uri) {
        if (uri == null) return;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            shredFile(new File(uri.getPath()));
            return;
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            if (pfd != null && pfd.getStatSize() > 0) {
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pfd.getFileDescriptor()))) {
                    overwrite(pfd.getStatSize(), 2, out);
                    out.flush();
                    pfd.getFileDescriptor().sync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteDocument(context, uri);
    }

    /** The system "allow deletion" request for a MediaStore item (API 30+), or null. */
    public static PendingIntent createDeleteRequest(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || uri == null || !MediaStore.AUTHORITY.equals(uri.getAuthority())) return null;
        try {
            return MediaStore.createDeleteRequest(context.getContentResolver(), Collections.singletonList(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteDocument(Context context, Uri uri) {
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath()).delete();
            if (DocumentsContract.isDocumentUri(context, uri)) {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes length bytes in 8 KB blocks: pass 0 zeros, pass 1 ones, otherwise random. */
    private static void overwrite(long length, int pass, DataOutput out) throws IOException {
        byte[] block = new byte[8192];
        SecureRandom random = new SecureRandom();
        if (pass == 1) Arrays.fill(block, (byte) 0xFF);
        for (long done = 0; done < length; done += block.length) {
            if (pass == 2) random.nextBytes(block);
            out.write(block, 0, (int) Math.min(block.length, length - done));
        }
    }
}
