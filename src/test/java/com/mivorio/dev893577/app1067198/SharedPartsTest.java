/*
 * Checks parts that several screens share. These are the content provider that serves bundled
 * assets under the .assets authority (its query row, MIME type and stream, and its error for a
 * missing asset), Glide's decode format for gallery photos, and DetachingRecyclerView dropping its
 * adapter when it leaves the window. GalleryTest's static read, page and photo helpers do the
 * stream reading and the waiting for Glide.
 */
package com.mivorio.dev893577.app1067198;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedPartsTest {

    private static final String PHOTO = "Gallery225600/gallery_1067198_893577_225600/photo_1.jpg";
    /**
     * The asset's path inside the assets folder is appended as the URI path.
     */
    private static final String AUTHORITY = "content://com.mivorio.dev893577.app1067198.assets/";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetProviderServesABundledPhoto() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(AUTHORITY + PHOTO);
        byte[] asset = GalleryTest.read(app.getAssets().open(PHOTO));

        // The query must yield one row: the display name is the last path segment, the size is the
        // asset's length in bytes, and the MIME type is image/jpeg.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
        cursor.close();
        assertEquals("image/jpeg", resolver.getType(uri));
        // The stream has to return exactly the asset's bytes.
        assertArrayEquals(asset, GalleryTest.read(resolver.openInputStream(uri)));
    }

    @Test
    public void missingAssetIsReportedWithItsUri() throws Exception {
        Uri uri = Uri.parse(AUTHORITY + "Gallery225600/missing.jpg");
        try {
            app.getContentResolver().openInputStream(uri);
            fail();
        } catch (FileNotFoundException e) {
            // The message has to be this text followed by the full URI.
            assertEquals("Unable to open file " + uri, e.getMessage());
        }
        // A missing asset still yields a cursor, but without a SIZE column, so getColumnIndex
        // gives -1.
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        cursor.close();
    }

    @Test
    public void glideDecodesGalleryPhotosAsArgb8888() throws Exception {
        // Without an index_position extra, the test expects page 0 to exist.
        Activity gallery = Robolectric.buildActivity(Gallery225602_Content.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap photo = GalleryTest.photo(GalleryTest.page(gallery, (PhotoViewPager) gallery.findViewById(R.id.pager), 0));
        // The photo must keep 32 bits a pixel rather than a lower-depth format.
        assertEquals(Bitmap.Config.ARGB_8888, photo.getConfig());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A plain Activity only supplies a window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three empty TextView rows give the list something to bind.
                return 3;
            }
        });
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // While attached and laid out, the list keeps its adapter.
        assertNotNull(list.getAdapter());

        root.removeView(list);
        // Removal alone, with no idle, must already have cleared the adapter.
        assertNull(list.getAdapter());
    }
}
