/*
 * Imports photos and videos into app storage as encrypted files with encrypted JPEG thumbnails,
 * and decrypts them into the cache for viewing. Both import paths build an AES256-GCM MasterKey,
 * strip metadata (EXIF tags for images, a container remux for videos), stream the bytes through
 * EncryptedFile into the files directory under a random UUID name, then render a 200-pixel
 * thumbnail and encrypt it as "thumb_" plus that name. The methods are static and share no fields;
 * only the files and cache directories link them. Public methods that return a value report
 * failure as null rather than throwing.
 */
package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.UUID;

public class MediaManager {

    /**
     * Encrypts a media file (Photo/Video) and generates a thumbnail.
     * Returns a Pair<MainFilePath, ThumbPath>; the thumbnail path is null if no thumbnail could be made.
     */
    public static Pair<String, String> importMedia(Context context, Uri sourceUri, boolean isVideo) {
        // A null context or URI returns null before any key or file is made, so callers must read
        // null as "nothing imported".
        if (context == null || sourceUri == null) return null;

        // Both paths start null so the catch block can tell which encrypted files already exist
        // and must be removed.
        String mainFilePath = null;
        String thumbFilePath = null;

        try {
            // getDecryptedFile builds the key the same way, so files written here can be read back
            // there.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // 1. Encrypt Main File
            String uuid = UUID.randomUUID().toString();
            // Extension is forced to .mp4 or .jpg
            String ext = isVideo ? ".mp4" : ".jpg";
            // The extension follows only isVideo, so a PNG picked from a gallery is still stored
            // as uuid.jpg; the name does not describe the encrypted content.
            File mainFile = new File(context.getFilesDir(), uuid + ext);
            
            // encryptFile returns null only when the resolver gives no stream; that case is turned
            // into an exception here so the catch block handles it like any other failure.
            mainFilePath = encryptFile(context, masterKey, sourceUri, mainFile, isVideo);
            
            if (mainFilePath == null) {
                throw new IOException("Failed to encrypt main file.");
            }

            // 2. Generate & Encrypt Thumbnail
            Bitmap thumb = createThumbnail(context, sourceUri, isVideo);
            // A missing thumbnail is not an error: the import still succeeds with a null second
            // element.
            if (thumb != null) {
                // The thumbnail reuses uuid and ext, e.g. "thumb_<uuid>.mp4" for a video even
                // though it holds JPEG bytes, so it can be matched to its main file by name.
                File thumbFile = new File(context.getFilesDir(), "thumb_" + uuid + ext);
                thumbFilePath = encryptBitmap(context, masterKey, thumb, thumbFile);
            }

            return new Pair<>(mainFilePath, thumbFilePath);

        } catch (Throwable e) {
            // Throwable is caught, so errors raised while decoding a thumbnail, not only
            // IOExceptions, also end in a rollback and a null result.
            e.printStackTrace();
            // Deleting whatever finished before the failure keeps a half-done import from leaving
            // encrypted files that no item refers to.
            if (mainFilePath != null) deleteFile(mainFilePath);
            if (thumbFilePath != null) deleteFile(thumbFilePath);
            return null;
        }
    }

    public static Pair<String, String> importCapturedMedia(Context context, File sourceFile, boolean isVideo) {
        // The source is read directly as a File, not through a content resolver, so a path that
        // does not exist is rejected up front.
        if (context == null || sourceFile == null || !sourceFile.exists()) return null;
        
        String destPath = null;
        String thumbFilePath = null;
        
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Propagate Original Extension
            String ext = ".jpg";
            // Examples: "IMG_1.JPEG" lowercases to "img_1.jpeg" and maps to ".jpg"; "shot.heic"
            // keeps ".heic" through the last-dot branch; "capture" with no dot keeps the ".jpg"
            // default.
            if (isVideo) {
                ext = ".mp4";
            } else {
                // Try to determine extension from source file name
                String sourceName = sourceFile.getName().toLowerCase();
                if (sourceName.endsWith(".jpg") || sourceName.endsWith(".jpeg"))
                    ext = ".jpg";
                else if (sourceName.endsWith(".png"))
                    ext = ".png";
                else if (sourceName.endsWith(".webp"))
                    ext = ".webp";
                else if (sourceName.contains("."))
                    ext = sourceName.substring(sourceName.lastIndexOf("."));
            }

            String uuid = UUID.randomUUID().toString();
            String newName = uuid + ext;
            // destPath is set before anything is written so the catch block can delete a partly
            // written encrypted file.
            destPath = new File(context.getFilesDir(), newName).getAbsolutePath();
            File encryptedFile = new File(destPath);

            // Sanitize Metadata Before Encryption
            if (isVideo) {
                // sanitizeVideo rewrites sourceFile in place; unlike importMedia there is no
                // temporary copy, so the caller's file itself is changed.
                sanitizeVideo(sourceFile, context);
            } else {
                String name = sourceFile.getName().toLowerCase();
                // Only these four extensions go through ExifInterface; any other image type is
                // encrypted with its metadata unchanged.
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")) {
                    sanitizeImage(sourceFile);
                }
            }

            // The AES256_GCM_HKDF_4KB scheme encrypts in 4 KB segments, so the source is streamed
            // rather than held in memory.
            EncryptedFile encryptedDataFile = new EncryptedFile.Builder(
                    context, encryptedFile, masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            try (FileInputStream fis = new FileInputStream(sourceFile);
                    OutputStream os = encryptedDataFile.openFileOutput()) {
                // Plain 8 KB copy loop; read returns -1 at end of file and may return fewer bytes
                // than the buffer holds, hence the length argument to write.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            }
            
            // Generate & Encrypt Thumbnail from the (already sanitized) source file.
            // The source file itself is left in place.
            Bitmap thumb = createThumbnail(context, Uri.fromFile(sourceFile), isVideo);
            // The thumbnail comes from the sanitized source through a file URI, which sends images
            // to Glide rather than loadThumbnail.
            if (thumb != null) {
                File thumbFile = new File(context.getFilesDir(), "thumb_" + newName);
                thumbFilePath = encryptBitmap(context, masterKey, thumb, thumbFile);
            }
            
            return new Pair<>(destPath, thumbFilePath);

        } catch (Exception e) {
            // Only Exception is caught here, unlike importMedia, so an Error such as
            // OutOfMemoryError reaches the caller instead of producing null.
            e.printStackTrace();
            // No item will point at a file already encrypted here.
            deleteFile(destPath);
            // Null tells the caller the import failed; deleteFile tolerates a null destPath when
            // the failure came before it was set.
            return null;
        }
    }

    /**
     * Chooses one of three thumbnail sources by platform version, media type and URI scheme, and
     * returns null instead of throwing on any failure.
     */
    private static Bitmap createThumbnail(Context context, Uri uri, boolean isVideo) {
        try {
            // High efficiency thumbnail generation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isVideo && "content".equals(uri.getScheme())) {
                 // On Android 10 and later, content URIs for images use
                 // ContentResolver.loadThumbnail with a 200x200 target and no cancellation signal.
                 return context.getContentResolver().loadThumbnail(uri, new Size(200, 200), null);
            } else {
                if (!isVideo) {
                    // Use Glide for images
                    return Glide.with(context).asBitmap().load(uri).override(200, 200).centerCrop().submit().get();
                } else {
                    // Retrieve a frame for video
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(context, uri);
                        // OPTION_CLOSEST_SYNC at 1 microsecond returns the sync frame nearest the
                        // start, in practice the first key frame; the result can be null if no
                        // frame decodes.
                        return retriever.getFrameAtTime(1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally {
                        // Release runs in finally and its own errors are ignored, so a failed
                        // release neither hides the frame nor replaces the original exception.
                        try { retriever.release(); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the URI content to a cache file, sanitizes that copy, encrypts it to destFile, and
     * always removes the copy; returns null only when the resolver opens no stream.
     */
    private static String encryptFile(Context context, MasterKey masterKey, Uri sourceUri, File destFile, boolean isVideo)
            throws IOException, GeneralSecurityException {

        // If destFile exists, delete it first
        if (destFile.exists()) {
            // EncryptedFile refuses to open output over an existing file, so any old file at this
            // path is removed first.
            destFile.delete();
        }

        // 1. Copy Source URI to Temp File (to perform sanitization)
        // We need a mutable file to modify metadata before encrypting.
        // We delete this temp file immediately after encryption.
        File tempSourceFile = new File(context.getCacheDir(), "temp_import_" + UUID.randomUUID());

        try {
            // The FileOutputStream creates the temp file before the null check runs, so the early
            // return below still leaves a file for the finally block to delete.
            try (InputStream is = context.getContentResolver().openInputStream(sourceUri);
                 FileOutputStream fos = new FileOutputStream(tempSourceFile)) {

                // openInputStream can return null; then nothing is encrypted.
                if (is == null) return null;

                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }

            // 2. Sanitize Temp File
            if (!isVideo) {
                // Sanitizing edits only the temp copy; the content behind the source URI is never
                // modified.
                sanitizeImage(tempSourceFile);
            } else {
                sanitizeVideo(tempSourceFile, context);
            }

            // 3. Encrypt Sanitized Temp File to Destination
            EncryptedFile encryptedFile = new EncryptedFile.Builder(
                    context, destFile, masterKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            try (FileInputStream fis = new FileInputStream(tempSourceFile);
                 OutputStream os = encryptedFile.openFileOutput()) {

                byte[] buffer = new byte[8192];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            }
        } finally {
            // 4. Cleanup Temp, also when copying, sanitizing or encrypting fails
            if (tempSourceFile.exists()) {
                tempSourceFile.delete();
            }
        }

        // The absolute path is what callers store and later pass to getDecryptedFile or
        // deleteFile.
        return destFile.getAbsolutePath();
    }

    /**
     * Removes EXIF metadata (GPS, etc) and sets a fixed garbage timestamp.
     */
    private static void sanitizeImage(File file) {
        // Any IOException, for example from a format ExifInterface cannot parse, is printed and
        // swallowed, and the caller then encrypts the file as it is.
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String[] tagsToRemove = {
                // GPS / Location
                ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
                ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
                ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_AREA_INFORMATION,
                "GPSInfo",
                
                // Device / Camera Info
                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_ARTIST,
                ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
                ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_APERTURE_VALUE,
                ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_EXPOSURE_PROGRAM,
                ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FLASH,
                ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL, ExifInterface.TAG_LENS_SPECIFICATION,
                
                // Timestamps / Offsets
                ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                
                // User Data / Descriptions
                ExifInterface.TAG_USER_COMMENT, ExifInterface.TAG_IMAGE_DESCRIPTION,
                ExifInterface.TAG_COPYRIGHT,
                ExifInterface.TAG_USER_COMMENT,
                
                // Other
                "OwnerName", "OriginalFileName", 
            };

            // Setting a tag to null removes it; the timestamp and GPS tags cleared here are
            // written back with fixed values below, so this loop must come first.
            for (String tag : tagsToRemove) {
                exif.setAttribute(tag, null);
            }
            
            // Set generic Fixed Timestamp (Jan 1 2000)
            String fixedTime = "2000:01:01 00:00:00";
            // All three EXIF date tags get the same fixed value, so the original capture time
            // cannot be recovered from them.
            exif.setAttribute(ExifInterface.TAG_DATETIME, fixedTime);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, fixedTime);
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, fixedTime);
            
            // GPS Timestamp
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, "2000:01:01");
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "00:00:00");

            // setLatLong writes latitude, longitude and their reference tags, so the file ends up
            // with an explicit 0,0 position rather than no GPS data.
            exif.setLatLong(0.0, 0.0); // Set explicit 0,0
            // saveAttributes rewrites the file in place; ExifInterface can write to JPEG, PNG and
            // WebP, which matches the extensions importCapturedMedia filters for.
            exif.saveAttributes();
            
            // Also update OS file last modified time
            //noinspection ResultOfMethodCallIgnored
            file.setLastModified(946684800000L); // Jan 1 2000 00:00:00 GMT
            
        } catch (IOException e) {
            // A failed save leaves the file as it was, and encryption still proceeds.
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the video container by remuxing, keeping only the samples and essential track formats.
     */
    private static void sanitizeVideo(File file, Context context) {
        // The output goes to a random name in the cache so concurrent imports do not collide; it
        // replaces the original only after a successful remux.
        File tempOutput = new File(context.getCacheDir(), "sanitized_" + UUID.randomUUID() + ".mp4");
        
        // Use MediaExtractor and MediaMuxer to REWRITE the container.
        
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean success = false;

        try {
            extractor.setDataSource(file.getAbsolutePath());
            muxer = new MediaMuxer(tempOutput.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // indexMap translates extractor track numbers to the numbers the muxer assigns, which
            // need not match.
            int trackCount = extractor.getTrackCount();
            int[] indexMap = new int[trackCount];
            // Example: tracks declaring max input sizes of 600000 and 2000000 give a 2000000-byte
            // buffer; if none exceeds 1048576 bytes or none declares a size, the 1 MB default
            // stays.
            int bufferSize = 1024 * 1024; // 1MB, or the largest sample a track declares
            
            // 1. Add Tracks
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Keep only essential format keys
                 MediaFormat cleanFormat = cleanVideoFormat(format);
                 
                 // addTrack throws for a format the muxer cannot take, which aborts the remux and
                 // leaves the original file in place.
                 indexMap[i] = muxer.addTrack(cleanFormat);
                 // Important: We must ensure the extractor selects this track
                 extractor.selectTrack(i);
                 // The buffer must hold the largest sample of any track, or readSampleData fails
                 // during copying.
                 if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                     bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                 }
            }
            
            // MediaMuxer accepts addTrack only before start, so every track is added before any
            // sample is written.
            muxer.start();

            // 2. Copy Samples
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            
            while (true) {
                // readSampleData returns a negative size once every selected track is exhausted,
                // which ends the loop.
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;
                
                info.presentationTimeUs = extractor.getSampleTime();
                // Only the sync-sample flag is carried over as key frame
                info.flags = extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME;
                 // Samples arrive interleaved across all selected tracks in file order, so each
                 // one is routed by its own track index.
                 int trackIndex = extractor.getSampleTrackIndex();
                 muxer.writeSampleData(indexMap[trackIndex], buffer, info);
                // advance moves to the next sample of any selected track; without it the same
                // sample would be read again forever.
                extractor.advance();
            }
            
            // stop finalizes the MP4 container; only after it succeeds is the output treated as
            // usable.
            muxer.stop();
            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // muxer is null if its constructor failed, so it is released only when created; the
            // extractor always exists and is always released.
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
            extractor.release();
            // On failure the partial output is removed and the original file remains unchanged.
            if (!success) {
                //noinspection ResultOfMethodCallIgnored
                tempOutput.delete();
                return; // Failed, keep original
            }
        }

        // 3. Replace Original with Sanitized
        if (tempOutput.exists() && tempOutput.length() > 0) {
             // Only a non-empty output replaces the original, at the same path, so callers then
             // read the remuxed file without knowing it changed.
             if (file.exists()) file.delete();
             //noinspection ResultOfMethodCallIgnored
             tempOutput.renameTo(file);
             //noinspection ResultOfMethodCallIgnored
             file.setLastModified(946684800000L); // Jan 1 2000
        }
    }

    /**
     * Builds a fresh MediaFormat holding only listed keys, dropping all other track metadata; a
     * key is copied only if it is both in keysToKeep and matched by a typed branch below.
     */
    private static MediaFormat cleanVideoFormat(MediaFormat format) {
        MediaFormat clean = new MediaFormat();
        // Copy basic video params
        String[] keysToKeep = {
            MediaFormat.KEY_MIME, MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT,
            MediaFormat.KEY_COLOR_FORMAT, MediaFormat.KEY_BIT_RATE,
            MediaFormat.KEY_FRAME_RATE, MediaFormat.KEY_I_FRAME_INTERVAL,
            MediaFormat.KEY_CHANNEL_COUNT, MediaFormat.KEY_SAMPLE_RATE,
            MediaFormat.KEY_DURATION, "csd-0", "csd-1", "rotation-degrees"
        };
        
        for (String key : keysToKeep) {
            if (format.containsKey(key)) {
                // Copy each known key with its specific type (int/long/float/string/ByteBuffer)
                 if (key.equals(MediaFormat.KEY_WIDTH) || key.equals(MediaFormat.KEY_HEIGHT) || 
                     key.equals(MediaFormat.KEY_CHANNEL_COUNT) || key.equals(MediaFormat.KEY_SAMPLE_RATE) ||
                     key.equals(MediaFormat.KEY_COLOR_FORMAT) || key.equals(MediaFormat.KEY_ROTATION) ||
                     key.equals(MediaFormat.KEY_BIT_RATE)) {
                     // getInteger throws if the value is stored under another type; that exception
                     // is not caught here and ends the remux, keeping the original file.
                     clean.setInteger(key, format.getInteger(key));
                 } else if (key.equals(MediaFormat.KEY_DURATION)) {
                     clean.setLong(key, format.getLong(key));
                 } else if (key.equals(MediaFormat.KEY_FRAME_RATE)) {
                     // Extractors may store frame rate as a float or as an int, so float is tried
                     // first and int is the fallback.
                     try { clean.setFloat(key, format.getFloat(key)); } catch (Exception e) { clean.setInteger(key, format.getInteger(key)); }
                 } else if (key.equals(MediaFormat.KEY_MIME)) {
                     clean.setString(key, format.getString(key));
                 } else if (key.startsWith("csd-")) {
                     // csd-0 and csd-1 carry codec-specific setup data that decoders need, so the
                     // muxed track stays playable.
                     clean.setByteBuffer(key, format.getByteBuffer(key));
                 }
            }
        }
        return clean;
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory, then streams those bytes into a new
     * EncryptedFile at destFile and returns its absolute path.
     */
    private static String encryptBitmap(Context context, MasterKey masterKey, Bitmap bitmap, File destFile)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());

        // EncryptedFile will not overwrite, so a stale thumbnail at this path is removed first.
        if (destFile.exists()) destFile.delete();

        EncryptedFile encryptedFile = new EncryptedFile.Builder(
                context, destFile, masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                .build();

        try (OutputStream out = encryptedFile.openFileOutput()) {
             byte[] buffer = new byte[8192];
             int len;
             while ((len = is.read(buffer)) != -1) {
                 out.write(buffer, 0, len);
             }
             out.flush();
        }
        
        // The byte-array stream holds no system resource, so closing it after the copy has no
        // lasting effect.
        is.close();
        return destFile.getAbsolutePath();
    }


    /**
     * Decrypts a file to a temporary location in the cache directory for viewing.
     * Returns the temporary file, or null on failure.
     */
    public static File getDecryptedFile(Context context, String encryptedPath) {
        // Null input, a missing file or any decryption error, including a key mismatch or a
        // tampered file, all return null.
        if (context == null || encryptedPath == null) return null;
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            File encryptedFile = new File(encryptedPath);
            if (!encryptedFile.exists()) return null;

            // Example: "/files/<uuid>.jpg" decrypts to "<cache>/temp_<uuid>.jpg"; repeated calls
            // for the same file overwrite one copy, and the plaintext stays in the cache until
            // something deletes it.
            File tempFile = new File(context.getCacheDir(), "temp_" + encryptedFile.getName());
            if (tempFile.exists()) tempFile.delete();

            EncryptedFile encryptedDataFile = new EncryptedFile.Builder(
                    context, encryptedFile, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                    .build();

            try (InputStream is = encryptedDataFile.openFileInput();
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }
            // The caller owns the returned plaintext file and is responsible for deleting it after
            // viewing.
            return tempFile;
        } catch (Throwable e) {
            // Throwable is caught, so even an Error during decryption ends in null rather than
            // propagating.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null path is ignored, and a failed delete is silent because File.delete reports failure by
     * returning false, which is not checked.
     */
    public static void deleteFile(String path) {
        if (path == null) return;
        try {
            new File(path).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes every file in the app's files directory: the encrypted media, whatever extension an
     * import kept, and their thumbnails. Folders such as the intruder photos stay.
     */
    public static void deleteAllMedia(Context context) {
         // listFiles returns null when the directory cannot be read, which is why the null check
         // is there; subdirectories and their contents are not entered.
         File filesDir = context.getFilesDir();
         File[] files = filesDir.listFiles();
         if (files != null) {
             for (File f : files) {
                 if (f.isFile()) {
                     f.delete();
                 }
             }
         }
    }
}
