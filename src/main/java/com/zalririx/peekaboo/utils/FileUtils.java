/*
 * Static file helpers for picked and recorded media: deleting a file, reading an extension,
 * turning a picker's file: or content: Uri into a path, telling local paths from schemed ones, and
 * copying a file into the external cache. The copy reaches the cache through the application
 * context that PeekabooApplication holds, so that application must already be created when
 * copyFileInCache is called.
 */
package com.zalririx.peekaboo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalririx.peekaboo.PeekabooApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Null, as a person without a recording has, deletes nothing.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            // The boolean result of delete is ignored, so a file that is already missing or can't
            // be removed passes silently.
            new File(path).delete();
        }
    }

    /**
     * The file name's extension without the dot: "/a/b.jpg" gives "jpg", a name without one "".
     */
    public static String getExtension(String fileName) {
        // Only the last path segment is searched, so a dot in a directory name never counts:
        // "/a.b/c" gives "".
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        // With several dots the last one wins, so "clip.tar.gz" gives "gz" and ".nomedia" gives
        // "nomedia".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The path behind a picker's Uri: a file: Uri's own path, or the DATA column of a content: Uri.
     * Null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        // A file: Uri already carries its path, so no content query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Asks the provider only for its DATA column, which is why the value can be read by index
        // 0.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            // An empty result leaves path null, so callers have to handle null as well as a path.
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * A plain file path is local; one with a scheme (http:, https:, content:) is not.
     */
    public static boolean isLocal(String path) {
        return Uri.parse(path).getScheme() == null;
    }

    /**
     * Copies the file into the external cache directory under newName. Null when the copy fails.
     */
    public static File copyFileInCache(String path, String newName) {
        // FileOutputStream truncates a file that is already there, so copying again under the same
        // newName overwrites the earlier copy.
        File copy = new File(PeekabooApplication.getContext().getExternalCacheDir(), newName);
        try (InputStream in = new FileInputStream(path);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            // The loop stops when read returns -1 at end of stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Logger.e(FileUtils.class, e);
            // Both streams are closed by the time the catch runs, so the partial copy can be
            // removed and no half-written file is left behind.
            copy.delete();
            return null;
        }
        return copy;
    }
}
