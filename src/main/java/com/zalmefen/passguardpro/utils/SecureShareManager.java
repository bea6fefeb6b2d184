package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Password-protected .pgp files for sharing between devices. The file holds BackupCrypto's Base64
 * text of the raw content, the same format as a shared secure note, so any .pgp this app writes
 * can be imported with decryptSharedFile.
 */
public class SecureShareManager {
    // Encrypted copies are shared from cache/secure_share through the FileProvider.
    private static final String SHARE_DIR = "secure_share";

    public static void encryptAndShare(Context context, String path, String password, String title) {
        encryptAndShareMultiple(context, Collections.singletonList(path), password, Collections.singletonList(title));
    }

    /**
     * Each plain file becomes <title>.pgp; a plain copy inside the cache directory is shredded once
     * encrypted. Earlier .pgp copies are removed first. One file goes out as SEND, several as
     * SEND_MULTIPLE.
     */
    public static void encryptAndShareMultiple(Context context, List<String> paths, String password, List<String> titles) {
        try {
            File dir = new File(context.getCacheDir(), SHARE_DIR);
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();
            dir.mkdirs();
            String cache = context.getCacheDir().getCanonicalPath() + File.separator;

            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                File plain = new File(paths.get(i));
                String name = titles.get(i).replaceAll("[^a-zA-Z0-9.-]", "_");
                File out = new File(dir, name + ".pgp");
                for (int n = 2; out.exists(); n++) out = new File(dir, name + "_" + n + ".pgp");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(BackupCrypto.seal(Files.readAllBytes(plain.toPath()), password));
                }
                if (plain.getCanonicalPath().startsWith(cache)) ShredderManager.shredFile(plain);
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", out));
            }

            Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/pgp");
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share Encrypted Files"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Secure share failed", Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns the decrypted content as a cache temp file the caller owns, or null (wrong password, bad file). */
    public static File decryptSharedFile(Context context, Uri uri, String password) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return writeTemp(context, BackupCrypto.open(readAll(in), password), "import_" + UUID.randomUUID());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For an encrypted archive stored in the vault: the stored file is first opened with the master
     * key (or read as is when that fails), then decrypted with the password to a temp .zip.
     */
    public static File decryptBinaryFile(Context context, File file, String password) {
        try {
            File inner = MediaManager.getDecryptedFile(context, file.getAbsolutePath());
            byte[] data = Files.readAllBytes((inner != null ? inner : file).toPath());
            if (inner != null) inner.delete();
            return writeTemp(context, BackupCrypto.open(data, password), "archive_" + UUID.randomUUID() + ".zip");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File writeTemp(Context context, byte[] data, String name) throws IOException {
        File out = new File(context.getCacheDir(), name);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data);
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new IOException("Cannot open stream");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) bos.write(buffer, 0, n);
        return bos.toByteArray();
    }
}
