/*
 * Scales incoming pictures down to a mutable working copy, then writes results as JPEG at quality
 * 95. Results go either through a MediaStore insert into Pictures/folder or to a timestamped file
 * in a public or cache directory. Names take a "sketch_" or "temp_" prefix plus the current time
 * in milliseconds. Both save paths catch their failures and return null instead of throwing.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Prepares pictures for editing and saves them as JPEG: to MediaStore (Android Q and later) or to
 * files (below Q, and the temporary cache copies). Every save returns null on failure.
 */
public class ImageStorage {

    /**
     * The longer side of the working copy that the filters run on.
     */
    private static final int WORKING_SIZE = 1024;

    public static Bitmap prepareForEditing(Bitmap image) {
        // The scale is capped at 1 so small pictures are never enlarged. Example: 2048×1536 gives
        // 1024/2048 = 0.5, so the copy is 1024×768.
        float scale = Math.min(1f,
                (float) WORKING_SIZE / Math.max(image.getWidth(), image.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(image,
                Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        // createScaledBitmap may keep the source's config and mutability. The copy guarantees an
        // ARGB_8888 bitmap the filters can write to.
        return scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A new image in Pictures/folder.
     */
    public static Uri saveToMediaStore(Context context, Bitmap image, String folder) {
        return insertMediaStore(context, image, folder, "sketch_");
    }

    public static Uri saveTempMediaStore(Context context, Bitmap image, String folder) {
        return insertMediaStore(context, image, folder, "temp_");
    }

    /**
     * A file in the public Pictures/folder; with scan set the media scanner is told of it.
     */
    public static File saveToFile(Context context, Bitmap image, String folder, boolean scan) {
        // The directory is the shared Pictures folder, not app-private storage, so the result is
        // visible to other apps once scanned.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), folder);
        File file = writeFile(image, dir, "sketch_");
        if (file != null && scan) {
            // Scanning runs only after a successful write, so the scanner is never pointed at a
            // null result.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        }
        return file;
    }

    /**
     * A file in the app's cache folder.
     */
    public static File saveTempFile(Context context, Bitmap image, String folder) {
        return writeFile(image, new File(context.getCacheDir(), folder), "temp_");
    }

    private static Uri insertMediaStore(Context context, Bitmap image, String folder,
                                        String prefix) {
        ContentValues values = new ContentValues();
        // The millisecond timestamp keeps names distinct between saves made at different times.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, prefix + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH puts the image under Pictures/folder, for example "Pictures/Pencil
        // Sketch".
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + folder);
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The output stream is opened on the row just inserted. try-with-resources closes it
            // before the uri is returned.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (!image.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    // Turning a false return into an exception routes it to the catch below, so
                    // the half-written row is removed.
                    throw new IllegalStateException("compress failed");
                }
            }
            return uri;
        } catch (Exception e) {
            // uri stays null if insert itself failed, in which case there is nothing to delete.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            return null;
        }
    }

    private static File writeFile(Bitmap image, File dir, String prefix) {
        File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        // mkdirs runs before the stream opens, since FileOutputStream cannot create missing parent
        // directories.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A false from compress yields null, the same as an I/O exception.
            return image.compress(Bitmap.CompressFormat.JPEG, 95, out) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }
}
