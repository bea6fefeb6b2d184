package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private static final String TAG = "ZipManager";

    /**
     * Creates a ZIP file containing the provided file paths.
     * @param context To get cache directory
     * @param filePaths List of absolute paths to files
     * @param zipName Name of the zip file
     * @return The created zip file, or null if error
     */
    public static File createZip(Context context, List<String> filePaths, String zipName) {
        // Lands in the cache directory, and an existing file of the same name is overwritten.
        File zipFile = new File(context.getCacheDir(), zipName + ".zip");
        
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            
            for (String path : filePaths) {
                File file = new File(path);
                // Missing paths are skipped silently, so the zip may hold fewer entries than paths
                // given.
                if (!file.exists()) continue;
                
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                    // Only the bare file name is kept. Two paths sharing a name make putNextEntry
                    // throw a ZipException, which ends in a null return.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);
                    
                    int count;
                    while ((count = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                    zos.closeEntry();
                }
            }
            return zipFile;
        } catch (IOException e) {
            Log.e(TAG, "Zip creation failed: " + e.getMessage());
            // A partly written archive holds plaintext, so it goes too.
            zipFile.delete();
            return null;
        }
    }

    /**
     * Extracts a zip file to a target directory.
     * @param zipFile The zip file
     * @param targetDirectory Directory to extract to
     * @throws IOException
     */
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        // Canonical form resolves ".." and links, so entry paths can be compared by prefix.
        String targetPath = targetDirectory.getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // Reject entries that would resolve outside the target directory
                String filePath = file.getCanonicalPath();
                // The separator is appended so that a sibling such as "/dir2" doesn't pass as
                // inside "/dir".
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Create parent directories if they don't exist
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        int read;
                        // zis.read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((read = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }
}
