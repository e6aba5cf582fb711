package com.mivorio.dev893577.app1067198;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A simple content provider for providing content from the assets directory.
 * <p/>
 * It is intentionally kept simple and exhibits the following limitations:
 * - does not support content writes
 * - the mime type is assumed to be image/jpeg
 * <p/>
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate, which runs before any other call on this provider.
     */
    private AssetManager assetManager;

    private static String buildOpenErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Assets are served through openAssetFile instead.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        String filePath = uri.getPath();
        // The leading slash is dropped so the path is relative to the assets root; a URI path of
        // "/img/a.jpg" opens asset "img/a.jpg".
        filePath = filePath != null && !filePath.isEmpty() ? filePath.substring(1) : null;
        if (filePath != null) {
            try {
                return assetManager.openFd(filePath);
            } catch (IOException e) {
                // Every open failure is reported as FileNotFoundException, the type declared by
                // openAssetFile.
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        } else {
            // Asset could not be found.
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        }
    }

    /**
     * The MIME filter and options are ignored; this opens the asset exactly as openAssetFile does.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
                                                  Bundle opts) throws FileNotFoundException {
        String filePath = uri.getPath();
        filePath = filePath != null && !filePath.isEmpty() ? filePath.substring(1) : null;
        if (filePath != null) {
            try {
                return assetManager.openFd(filePath);
            } catch (IOException e) {
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        } else {
            // Asset could not be found.
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // if we know the length of the data, add the _size column
        long length = 0;

        String filePath = uri.getPath();
        filePath = filePath != null && !filePath.isEmpty() ? filePath.substring(1) : null;
        if (filePath != null) {
            // Any failure here leaves the size at 0 instead of failing the query.
            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filePath);
                if (assetFileDescriptor != null) {
                    length = assetFileDescriptor.getLength();
                    // Closed at once because only the length is needed.
                    assetFileDescriptor.close();
                }
            } catch (IOException ioe) {
            }
        }
        String[] columns;
        // A length of 0 counts as unknown, so the size column is left out; an empty asset looks
        // the same as one that failed to open.
        if (length == 0) {
            columns = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.DATA,
            };
        } else {
            columns = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.DATA,
            };
        }
        // build the cursor
        MatrixCursor cursor = new MatrixCursor(columns);
        // Row values must follow the column order chosen above; the display name and data both
        // hold the last path segment.
        cursor.addRow(length == 0 ? new Object[]{
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment(),
        } : new Object[]{
                uri.getLastPathSegment(),
                length,
                "image/jpeg",
                uri.getLastPathSegment(),
        });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the MIME data type of the URI.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This content provider does not support this method.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        // This content provider does not support this method.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection,
                      String[] selectionArgs) {
        // This content provider does not support updating assets.
        return 0;
    }
}
