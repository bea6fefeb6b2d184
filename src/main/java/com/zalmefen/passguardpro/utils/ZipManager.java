package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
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
    public static java.io.File createZip(Context context, List<String> filePaths, String zipName) {
        // Lands in the cache directory, and an existing file of the same name is overwritten.
        java.io.File zipFile = new java.io.File(context.getCacheDir(), zipName + ".zip");
        
        try (ZipOutputStream zos = new ZipOutputStream(new java.io.FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            
            for (String path : filePaths) {
                java.io.File file = new java.io.File(path);
                // Missing paths are skipped silently, so the zip may hold fewer entries than paths
                // given.
                if (!file.exists()) continue;
                
                try (BufferedInputStream bis = new BufferedInputStream(new java.io.FileInputStream(file))) {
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
        } catch (java.io.IOException e) {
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
     * @throws java.io.IOException
     */
    public static void unzip(java.io.File zipFile, java.io.File targetDirectory) throws java.io.IOException {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        // Canonical form resolves ".." and links, so entry paths can be compared by prefix.
        String targetPath = targetDirectory.getCanonicalPath();
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new java.io.FileInputStream(zipFile)))) {
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                java.io.File file = new java.io.File(targetDirectory, ze.getName());
                // Reject entries that would resolve outside the target directory
                String filePath = file.getCanonicalPath();
                // The separator is appended so that a sibling such as "/dir2" doesn't pass as
                // inside "/dir".
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + java.io.File.separator)) {
                    throw new java.io.IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Create parent directories if they don't exist
                    java.io.File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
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
