/*
 * Runs one MediaStore query for the IDs of external images, newest first, and turns each row into
 * a content URI in the background. publishProgress carries each URI to the main thread, where the
 * callback receives them one at a time in query order. A completed scan ends with a single
 * onWallpapersLoaded call.
 */
package util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Streams the device's images from MediaStore, newest first: one onWallpaperAdded per image, then
 * onWallpapersLoaded.
 */
public class WallpaperLoader extends AsyncTask<Void, Uri, Void> {

    public interface WallpaperLoadCallback {
        void onWallpaperAdded(Uri imageUri);

        void onWallpapersLoaded();
    }

    private final Context context;
    private final WallpaperLoadCallback callback;

    public WallpaperLoader(Context context, WallpaperLoadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Try-with-resources closes the cursor even when the loop stops early on cancellation, and
        // it skips the close for a null cursor.
        try (Cursor cursor = context.getContentResolver().query(images,
                new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The resolver returns null when the provider is unavailable.
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                // Column 0 is _ID, the only projected column; appending an ID of 42 gives the
                // images URI ending in /42.
                publishProgress(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Uri... uris) {
        callback.onWallpaperAdded(uris[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask skips onPostExecute for a cancelled task, so this runs only after the loop has
        // ended without cancellation.
        callback.onWallpapersLoaded();
    }
}
