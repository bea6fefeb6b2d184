package com.zalmefen.passguardpro.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalmefen.passguardpro.R;

public class ClipboardUtil {

    private static final String CLIP_LABEL = "PassGuardPro Password";
    private static int copies;

    public static void copyToClipboard(Context context, String text, boolean autoClear) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service, nothing is copied and no toast is shown.
        if (clipboard == null) return;

        ClipData clip = ClipData.newPlainText(CLIP_LABEL, text);
        clipboard.setPrimaryClip(clip);
        
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();

        if (autoClear) {
            // The callback is posted to the main looper, so it runs even when the copy happens off
            // the UI thread. The delay is in milliseconds, and the context is held until it fires.
            // Only the latest copy's timer clears; an earlier one would cut the newer clip short.
            int copy = ++copies;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (copy != copies) return;
                // In the background (Android 10+) the clip can't be read, so it is cleared unseen.
                if (clipboard.getPrimaryClipDescription() == null) clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                else clearIfOurs(context);
            }, 30000); // Clear after 30 seconds
        }
    }

    public static void clearIfOurs(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) return;

        ClipDescription description = clipboard.getPrimaryClipDescription();
        // The clip is cleared only while it still carries our label, so anything copied later is
        // left in place.
        if (description != null && CLIP_LABEL.equals(description.getLabel())) {
            try {
                // Clear by setting empty clip data
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
