/*
 * Writes a Base64 attachment from the web layer into the app cache and opens it in another app.
 * present checks the MIME type and size, decodes the bytes, and prunes day-old cache folders. It
 * writes the file into a fresh folder and turns it into a FileProvider content URI. showAttachment
 * then starts a viewer or the share sheet on the UI thread. Each path either resolves or rejects
 * the PluginCall, and a failed write removes its folder.
 */
package com.velvivan.merchant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "MerchantAttachments")
public class MerchantAttachmentsPlugin extends Plugin {

    /**
     * Limit on decoded bytes, 5 × 1024 × 1024 = 5,242,880.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * 24 h in milliseconds, 86,400,000; older cache folders are deleted by pruneCache.
     */
    private static final long CACHE_LIFETIME = 24L * 60L * 60L * 1000L;

    @PluginMethod
    public void present(PluginCall call) {
        String mime = call.getString("mime", "");
        String extension;
        // Only these three MIME types are accepted; an empty extension marks any other type as
        // unsupported.
        switch (mime) {
            case "image/jpeg": extension = ".jpg"; break;
            case "image/png": extension = ".png"; break;
            case "application/pdf": extension = ".pdf"; break;
            default: extension = "";
        }
        String encoded = call.getString("base64", "");
        // 6,990,508 is 4 × ceil(5,242,880 / 3), the Base64 length of exactly MAX_BYTES, so
        // oversized input is rejected before it is decoded.
        if (extension.isEmpty() || encoded.length() > 6_990_508) {
            call.reject("附件格式不受支持，或超过 5 MB。");
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            call.reject("暂时无法打开附件，请稍后重试。");
            return;
        }

        // Each call gets its own UUID folder, so equal file names never collide and one folder can
        // be deleted as a unit.
        File root = new File(getContext().getCacheDir(), "merchant-feedback");
        File folder = new File(root, UUID.randomUUID().toString());
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > MAX_BYTES) {
                call.reject("附件内容为空，或超过 5 MB。");
                return;
            }
            pruneCache(root);
            if (!folder.mkdirs()) throw new IOException("Could not create attachment cache directory");

            String name = fileName(call.getString("name", ""), extension);
            File file = new File(folder, name);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
            }
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; the catch then deletes the new folder.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );

            boolean share = Boolean.TRUE.equals(call.getBoolean("share"));
            // Starting activities happens on the UI thread, and showAttachment settles the call
            // there.
            activity.runOnUiThread(() -> showAttachment(activity, call, mime, uri, name, share));
        } catch (IOException | IllegalArgumentException ignored) {
            removeFolder(folder);
            call.reject("暂时无法打开附件，请稍后重试。");
        }
    }

    private void showAttachment(
        Activity activity,
        PluginCall call,
        String mime,
        Uri uri,
        String name,
        boolean share
    ) {
        // Viewing is tried first; without a viewer it falls through to the share chooser, while a
        // SecurityException rejects at once.
        if (!share) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime);
            grantAttachment(intent, uri, name);
            try {
                activity.startActivity(intent);
                call.resolve();
                return;
            } catch (ActivityNotFoundException ignored) {
                // No viewer found; fall back to the share sheet.
            } catch (SecurityException ignored) {
                call.reject("系统无法打开此附件。");
                return;
            }
        }

        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri);
        grantAttachment(send, uri, name);
        try {
            activity.startActivity(Intent.createChooser(send, null));
            call.resolve();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            call.reject("系统无法分享此附件。");
        }
    }

    private void grantAttachment(Intent intent, Uri uri, String name) {
        // The ClipData plus the read flag grant the receiving app temporary read access to the
        // content URI, including through the chooser.
        ClipData clip = ClipData.newUri(getContext().getContentResolver(), name, uri);
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Example: "../report.final.pdf" becomes ".._report.final.pdf", then ".._report.final" after
     * the last dot, then "_report.final" after leading dots, plus the chosen extension. The name
     * is cut to 60 code points so surrogate pairs stay whole.
     */
    private static String fileName(String requested, String extension) {
        String value = requested
            .replace('/', '_')
            .replace('\\', '_')
            .replaceAll("\\p{C}", "_")
            .trim();
        int dot = value.lastIndexOf('.');
        if (dot > 0) value = value.substring(0, dot);
        value = value.replaceFirst("^\\.+", "");
        if (value.isEmpty()) value = "附件";
        int points = value.codePointCount(0, value.length());
        int end = value.offsetByCodePoints(0, Math.min(points, 60));
        return value.substring(0, end) + extension;
    }

    private static void pruneCache(File root) {
        long cutoff = System.currentTimeMillis() - CACHE_LIFETIME;
        // listFiles returns null when the root does not exist yet, such as on the first
        // attachment.
        File[] folders = root.listFiles(file -> file.isDirectory() && file.lastModified() < cutoff);
        if (folders == null) return;
        for (File folder : folders) removeFolder(folder);
    }

    private static void removeFolder(File folder) {
        // Only direct children are deleted, which is enough because folders made by present hold
        // one file and no subfolders.
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) child.delete();
        folder.delete();
    }
}
