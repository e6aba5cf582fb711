/*
 * Robolectric tests of the Gallery225600_Content screen. setUp builds each test's activity at
 * index_position 1. Each test then drives it through the toolbar menu, the photo's long-press
 * menu, permission results or wallpaper broadcasts. It checks what was started, using the shadow
 * application's queue of started intents, and which dialogs, toasts and files appeared. The main
 * looper has to be idled after each action so that work the activity posts has run before anything
 * is asserted. page, photo and read are static so that SharedPartsTest can reuse them on galleries
 * it builds itself.
 */
package com.mivorio.dev893577.app1067198;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * What a gallery does, checked on Gallery225600_Content; the other four galleries share its
 * behaviour, so for them only their start on their own photos is checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * The permission the wallpaper path needs: tests either grant it on the shadow application or
     * leave it ungranted to watch the request and rationale flow.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    /**
     * Kept so a test can recreate the activity; after recreate the activity field has to be read
     * again from it.
     */
    private ActivityController<Gallery225600_Content> controller;
    /**
     * Replaced whenever a test recreates or builds a fresh gallery, so the private helpers always
     * act on the screen under test.
     */
    private Gallery225600_Content activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // index_position 1 makes the pager open on the second photo; setup() runs create, start,
        // resume and makes the window visible.
        controller = Robolectric.buildActivity(Gallery225600_Content.class,
                new Intent(app, Gallery225600_Content.class).putExtra("index_position", 1)).setup();
        activity = controller.get();
        // Runs work the activity posted during startup, such as the pager's fragment transactions;
        // without it the pages may not exist yet.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far, including callbacks that background
        // threads posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the view of the page at position by finding the fragment that is hosted directly in
     * pager and whose title equals titleAt(position); null when no such page has been created.
     * Matching by title makes the result independent of the order of the fragment manager's list.
     */
    static View page(Activity activity, PhotoViewPager pager, int position) {
        // The cast requires a support FragmentActivity; any other activity throws
        // ClassCastException here.
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().getParent() == pager
                    && ((TextView) fragment.getView().findViewById(R.id.title)).getText().equals(titleAt(activity, position))) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static CharSequence titleAt(Activity activity, int position) {
        // The array name comes from the class name: Gallery225600_Content gives Gallery225600,
        // then Gallery225600_photo_titles. A missing array gives id 0, so getStringArray throws,
        // and a position past the end throws ArrayIndexOutOfBoundsException.
        String name = activity.getClass().getSimpleName().replace("_Content", "");
        int id = activity.getResources().getIdentifier(name + "_photo_titles", "array", activity.getPackageName());
        return activity.getResources().getStringArray(id)[position];
    }

    /** Waits for Glide to put the photo in place (it decodes on its own threads) and returns it. */
    static Bitmap photo(View page) throws InterruptedException {
        ImageView image = (ImageView) page.findViewById(R.id.photo);
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, and idles the looper each
        // time so Glide's result, delivered on the main thread, can be set on the view.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Drawable drawable = image.getDrawable();
        // Glide may set its own GlideBitmapDrawable or a plain BitmapDrawable; any other drawable
        // fails the cast.
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : ((BitmapDrawable) drawable).getBitmap();
    }

    private View page(int position) {
        return page(activity, activity.pager, position);
    }

    private static boolean captionShown(View page) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return page.findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    private Menu toolbarMenu() {
        // The menu items live on the Toolbar view, so actions are performed through its Menu
        // rather than through the activity's options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private Intent nextStarted() {
        // Removes and returns the oldest started intent not yet taken, or null when there is none;
        // each call consumes one, so the order of calls matters.
        return shadowOf(app).getNextStartedActivity();
    }

    private void longPressAndChoose(String label) {
        // Long-presses the photo on the current page; the menu it opens must be a framework
        // android.app.AlertDialog, or the cast below fails.
        View photo = page(activity.pager.getCurrentItem()).findViewById(R.id.photo);
        assertTrue(photo.performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their label text; the looper is idled after the click so that
            // the chosen action has run before returning.
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached only when no item's label matches.
        throw new AssertionError("no context menu item " + label);
    }

    private File picture(String name) {
        // The wallpaper copies are expected in this fixed subfolder of the public Pictures
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fun race 3d 2/" + name);
    }

    @Test
    public void pagesThroughPhotosFromTheIndexPosition() throws Exception {
        assertEquals(1, activity.pager.getCurrentItem());
        View second = page(1);
        assertEquals("A green photo.", ((TextView) second.findViewById(R.id.caption)).getText().toString());
        Bitmap green = photo(second);
        // The second photo is solid green; a pixel near the corner is compared within JPEG
        // tolerance.
        assertColorNear(0xFF388E3C, green.getPixel(10, 10));

        activity.pager.setCurrentItem(2);
        idle();
        View third = page(2);
        assertEquals("A blue photo.", ((TextView) third.findViewById(R.id.caption)).getText().toString());
        // Only checks that the third photo differs from the second at the same pixel, so a page
        // that kept the old bitmap fails.
        assertTrue(photo(third).getPixel(10, 10) != green.getPixel(10, 10));
    }

    /** JPEG keeps a solid colour to within a few steps a channel. */
    private static void assertColorNear(int expected, int color) {
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is skipped. For example,
        // 0x3A8C3E against the expected 0x388E3C differs by 2 in each channel and passes, while a
        // difference of 9 in any channel fails. The failure message is the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(color), Math.abs(((expected >> shift) & 0xFF) - ((color >> shift) & 0xFF)) <= 8);
        }
    }

    @Test
    public void captionsToggleOnLivePagesAndSurviveRecreation() {
        assertTrue(captionShown(page(1)));
        // The captions action hides the caption on the current page.
        assertTrue(toolbarMenu().performIdentifierAction(R.id.captions, 0));
        assertFalse(captionShown(page(1)));
        // Pages 0 and 2 are the pager's live neighbours, and they must follow the toggle too.
        assertFalse(captionShown(page(0)));
        assertFalse(captionShown(page(2)));

        // After recreation the captions stay hidden, so the setting has to be saved with the
        // activity's state and applied to the new pages.
        controller.recreate();
        activity = controller.get();
        idle();
        assertFalse(captionShown(page(1)));
        assertFalse(captionShown(page(0)));

        toolbarMenu().performIdentifierAction(R.id.captions, 0);
        assertTrue(captionShown(page(1)));
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() throws Exception {
        // At index_position 1 the shared photo is photo_2.jpg, because the asset names count from
        // 1.
        assertTrue(toolbarMenu().performIdentifierAction(R.id.share, 0));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream has to go through the app's FileProvider authority rather than the .assets
        // provider, and its bytes must equal the asset's bytes.
        assertEquals("com.mivorio.dev893577.app1067198.provider", stream.getAuthority());
        assertArrayEquals(read(app.getAssets().open("Gallery225600/gallery_1067198_893577_225600/photo_2.jpg")),
                read(app.getContentResolver().openInputStream(stream)));

        // The long-press Share item must start the same kind of chooser around ACTION_SEND.
        longPressAndChoose("Share");
        assertEquals(Intent.ACTION_SEND, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void shareThatCannotCopyThePhotoStartsNothing() throws Exception {
        // Each gallery's files directory is swapped for a plain file, so copying the photo there
        // cannot succeed.
        Class<?>[] galleries = {Gallery225602_Content.class, Gallery225604_Content.class, Gallery225605_Content.class};
        for (Class<?> gallery : galleries) {
            Activity screen = Robolectric.buildActivity(gallery.asSubclass(Activity.class)).setup().get();
            idle();
            File files = screen.getFilesDir();
            // The directory is emptied first because File.delete fails on a non-empty directory.
            for (File copy : files.listFiles()) {
                copy.delete();
            }
            // Leaves an empty regular file where the files directory was.
            assertTrue(files.delete() && files.createNewFile());
            // The action must still report itself handled while starting nothing; the gallery name
            // is the failure message.
            assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0));
            assertNull(gallery.getName(), nextStarted());
            // Removes the placeholder file so the next gallery, and later tests, get a usable
            // directory again.
            assertTrue(files.delete());
        }
    }

    static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4096-byte chunks until read stops returning bytes, then closes it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersIt() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        assertTrue(toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent must point at a MediaStore images row: the regex strips a trailing
        // /id, so for example /images/media/17 compares equal to the base URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), attach.getData().toString().replaceFirst("/\\d+$", ""));
        // The copy written to the Pictures folder must equal the shown asset byte for byte.
        assertArrayEquals(read(app.getAssets().open("Gallery225600/gallery_1067198_893577_225600/photo_2.jpg")),
                read(new java.io.FileInputStream(picture("wallpaper.jpg"))));

        longPressAndChoose("Set as wallpaper");
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // A second request writes wallpaper1.jpg rather than reusing wallpaper.jpg.
        assertTrue(picture("wallpaper1.jpg").exists());
    }

    @Test
    public void existingMediaStoreRowIsReused() {
        shadowOf(app).grantPermissions(STORAGE);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(java.util.Arrays.asList("_id"));
        // A fake images table that holds one row with _id 42.
        row.setResults(new Object[][]{{42}});
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        Intent attach = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Because the query finds a row, its _id is used for the URI: 42 gives
        // EXTERNAL_CONTENT_URI/42.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), attach.getData());
    }

    @Test
    public void storagePermissionIsAskedForWithRationaleWhenNeeded() {
        // Without the permission, the first attempt requests it with code 2 and shows no dialog.
        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());

        // Once a rationale is due, the rationale dialog shows instead of the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Comparing by reference proves that the negative button recorded no new request.
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());

        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button makes a new request, again with code 2.
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionResultSetsWallpaperOnlyWhenGranted() {
        // A denial, or an empty result array as delivered when the request is interrupted, must
        // start nothing.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted());
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[0]);
        assertNull(nextStarted());

        // The permission is granted on the application before the granted result is delivered.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void withNoAppForThePhotoItIsSetDirectlyAndToasted() {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, intents that no registered activity handles are not started,
        // so nothing can take the photo and the gallery sets the bitmap itself.
        shadowOf(app).checkActivities(true);
        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The success toast has to wait for the system's WALLPAPER_CHANGED broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A second broadcast after the first gives no toast, so the gallery reacts only to the
        // first change after it set the wallpaper.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoAppForThePhotoTheSystemPickerOpensWhenThere() {
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).checkActivities(true);
        // Registers a fake system picker for ACTION_SET_WALLPAPER with the DEFAULT category, so
        // that intent resolves.
        ComponentName picker = new ComponentName("system.wallpaper", "system.wallpaper.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);

        toolbarMenu().performIdentifierAction(R.id.set_as_wallpaper, 0);
        Intent started = nextStarted();
        // Chooser intents logged before the picker is opened are skipped.
        while (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = nextStarted();
        }
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        // When the picker opens, the gallery must not set the bitmap itself.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void wallpaperItemsAreHiddenOnARestrictedDevice() {
        // The restriction is set before a fresh activity is built, because the activity from setUp
        // already made its menu.
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        activity = Robolectric.buildActivity(Gallery225600_Content.class).setup().get();
        idle();
        assertNull(toolbarMenu().findItem(R.id.set_as_wallpaper));
        assertNotNull(toolbarMenu().findItem(R.id.captions));
    }

    @Test
    public void upGoesBackToTheCustomPage() {
        assertTrue(activity.getSupportActionBar() != null
                && (activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up must start Custompage963356 with CLEAR_TOP and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = nextStarted();
        assertEquals(Custompage963356.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyGalleryStartsOnItsOwnPhotos() throws Exception {
        Class<?>[] galleries = {Gallery225602_Content.class, Gallery225604_Content.class,
                Gallery225605_Content.class, Gallery225606_Content.class};
        // The expected caption of the second photo of each gallery, in the same order as
        // galleries.
        String[] captions = {"A purple photo.", "A yellow photo.", "A brown photo.", "An olive photo."};
        for (int i = 0; i < galleries.length; i++) {
            Activity gallery = Robolectric.buildActivity(galleries[i].asSubclass(Activity.class),
                    new Intent(app, galleries[i]).putExtra("index_position", 1)).setup().get();
            idle();
            PhotoViewPager pager = (PhotoViewPager) gallery.findViewById(R.id.pager);
            assertEquals(1, pager.getCurrentItem());
            View page = page(gallery, pager, 1);
            assertEquals(captions[i], ((TextView) page.findViewById(R.id.caption)).getText().toString());
            // Waits for each gallery's second photo to decode.
            assertNotNull(photo(page));
        }
    }
}
