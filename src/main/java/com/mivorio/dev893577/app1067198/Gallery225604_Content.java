/*
 * Shows one gallery as swipeable pages, with each page's asset file, title and caption read by
 * position from three parallel string arrays. A state-saving pager adapter builds a viewer
 * fragment for each page and keeps weak references to live pages, so the caption toggle can reach
 * them. The shared captionState flag is reapplied as pages scroll and is kept across rotation.
 * Menus lead to sharing, which copies the asset to private storage behind a file provider. They
 * also lead to setting a wallpaper, which needs storage permission and then either streams the
 * asset to the wallpaper service or exports it for a "set as" chooser.
 */
package com.mivorio.dev893577.app1067198;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery225604_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int currentIndex = -1;
    /**
     * Stays true, so onCreate honours the start index passed in the launching intent.
     */
    private boolean restoreIndex = true;
    /**
     * Fixed when the activity is constructed. When false, the wallpaper entries are left out of
     * both menus, and setWallpaper and setAsWallpaperIntent return without doing anything.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    /**
     * Both flags stay true in this class. They gate the share entries and the captions menu item.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Raised just before a direct setStream call and lowered on failure or when the change
     * broadcast arrives. This ties the success toast to a direct set made here; the chooser path
     * never raises it.
     */
    private boolean wallpaperPending = false;

    /**
     * Caption visibility shared by every page. It starts from captionsEnabled, is replaced in
     * onCreate from saved state (default true) and is flipped by the captions menu item.
     */
    private boolean captionState = captionsEnabled;

    /**
     * Handles the system wallpaper-changed broadcast. Lowering the flag after one toast keeps
     * later changes silent until another direct set raises it again.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static, so all instances share one checker; it is used only by isParentReachable.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    private CaptionPreferences captionPreferences = null;

    /**
     * An adapter used with the ViewPager to allow swiping through photos
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to the fragment last created or fetched for it.
         * Destroyed pages have their reference cleared but keep their key, so a lookup can give a
         * missing entry or a reference whose get() is null. The caption loop in
         * onOptionsItemSelected skips both cases.
         */
        Map<Integer, WeakReference<Fragment>> pages = new HashMap<Integer, WeakReference<Fragment>>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads all three arrays on every call and indexes each by position, so titles and
         * captions need at least as many entries as the files array that getCount uses. For files
         * {a.jpg, b.jpg, c.jpg}, position 2 gives the asset folder path plus c.jpg. The current
         * captionState is passed into each new fragment, so a page created after a toggle starts
         * in the new state.
         */
        public final Fragment getItem(int position) {
            Resources resources = getResources();

            if (resources != null) {
                String[] photoFilenames = resources.getStringArray(R.array.Gallery225604_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery225604_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery225604_photo_captions);

                if (photoFilenames != null && photoTitles != null && photoCaptions != null) {
                    String fileName = "Gallery225604/gallery_1067198_893577_225604/" + photoFilenames[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];

                    return PhotoViewerFragment.newInstance(fileName, photoTitle, photoCaption, captionState, captionPreferences);
                }
            }

            return null;
        }

        /**
         * The page count comes from the files array alone; the titles and captions arrays are not
         * consulted.
         */
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery225604_photo_files).length;
        }

        /**
         * Returns the fragment the state adapter still holds for the position, or a new one from
         * getItem. Either way the map entry is replaced with a fresh weak reference, so
         * refreshFragment and the caption loop always see the current object.
         */
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            Object object = super.instantiateItem(viewGroup, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> weakRefCur = pages.get(position);
                if (weakRefCur != null)
                    weakRefCur.clear();
                pages.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        /**
         * Only clears the reference; the key remains, and a later instantiateItem for the same
         * position puts in a new reference.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRefOld = pages.get(position);
            if (weakRefOld != null)
                weakRefOld.clear();
        }
    }

    /**
     * Entry point for both wallpaper menu items. When write access to external storage is already
     * granted, it sets the wallpaper at once for the page showing now. Otherwise it asks for
     * access, through a rationale dialog first when the system says one should be shown. The
     * request's result is then finished in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        // Code 2 must match the literal that onRequestPermissionsResult tests; both the dialog
        // path and the direct request use this field.
        storageRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both dialog buttons. Only OK goes on to the system
                // prompt; Cancel just closes the dialog with nothing set.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery225604_Content.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    private int storageRequestCode;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 is handled here; other codes go to the base class. A denial, or an empty
        // results array from an interrupted request, does nothing. A grant sets the wallpaper for
        // whatever page is current when the result arrives.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Call our functionality.
                setWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a plain OK/Cancel dialog around the message and routes both buttons to the caller's
     * listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Copies the asset for a position into a fixed subfolder of the public Pictures folder, under
     * a name that clashes with no existing file. It then asks the media scanner to index the copy
     * and returns its file URI. With useForWallpaper the base name becomes "wallpaper" and the
     * asset's extension is kept, so sunset.png is saved as wallpaper.png, or as wallpaper1.png if
     * that exists. Otherwise the asset's own name is kept. An empty asset path returns null. A
     * failed copy deletes the partial file and shows a toast, but the URI is still returned.
     */
    private Uri exportImage(int position, boolean useForWallpaper) {
        Uri outUri = null;
        String photoPath = getPhotoPath(position);
        String baseFileName = "";
        String ext = "";

        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);
            if (assetUri != null) {
                String assetName = assetUri.getLastPathSegment();

                baseFileName = assetName;
                // The extension keeps its leading dot: "a.jpg" gives ".jpg", which uniqueFileUri
                // appends after any number it adds.
                ext = assetName.substring(assetName.lastIndexOf("."));

                if (useForWallpaper) {
                    //override the filename if we're using this for the wallpaper.
                    if (assetName != null && !"".equals(assetName)) {
                        baseFileName = "wallpaper";
                        ext = assetName.substring(assetName.lastIndexOf("."));
                    } else {
                        baseFileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    if (assetName == null || "".equals(assetName)) {
                        //fallback provided in case something went wrong and we don't have the right file extension.
                        baseFileName = "image";
                        ext = ".jpg";
                    }
                }

                File exportDir = null;
                // The public Pictures directory call exists only from API 8, so older devices
                // build the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fun race 3d 2");
                } else {
                    exportDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fun race 3d 2");
                }
                // mkdirs also creates the Pictures folder if it is missing.
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                String saveDir = exportDir.getAbsolutePath();

                if (saveDir != null) {
                    String path = uniqueFileUri(saveDir, baseFileName, ext);
                    if (path != null) {
                        outUri = Uri.parse(path);
                    }
                }

                File outFile = null;

                if (outUri != null) {
                    outFile = new File(outUri.getPath());
                }

                if (outFile != null) {
                    // Save the photo to a file
                    try {
                        // openFd works only for assets stored uncompressed in the package. A
                        // compressed asset raises an IOException, which lands in the catch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(afd, outFile);
                        // The scan lets the media store index the new file, which findMediaUri
                        // then looks up by path.
                        sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        outFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return outUri;
    }

    /**
     * Streams the asset into destFile, creating or truncating it, through buffered streams and an
     * 8 KB buffer. Read and write errors are printed and rethrown to the caller. Both streams are
     * closed in finally, input first, and close errors are also rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            int length = 0;
            // read returns -1 only at end of stream, and a short last chunk is written with its
            // true length. A 20,000-byte asset goes out as 8192 + 8192 + 3616 bytes.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }
    }

    private static String uniqueFileUri(String path, String fileName, String ext) {
        String fullName = fileName + ext;
        File testFile = new File(path, fullName);
        int fileNumber = 0;
        while (testFile.exists()) {
            fileNumber++;
            fullName = fileName + fileNumber + ext;
            testFile = new File(path, fullName);
        }
        return "file://" + path + File.separator + fullName;
    }

    /**
     * Looks up the media store row whose DATA column equals the file's absolute path and returns
     * its content URI; a row with id 42 gives the images URI with /42 appended. A null cursor
     * counts as no match. With no match but an existing file, a new row holding only the path is
     * inserted and its URI returned. With no match and no file, the result is null.
     */
    private static Uri findMediaUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return Uri.withAppendedPath(baseUri, String.valueOf(id));
            } else {
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        }
    }



    /**
     * Refresh a specific fragment's caption based on the state of the page.
     *
     * @param index The index of the fragment being refreshed.
     * @param isVisible The caption state.
     * @param animate Whether or not to animate the change.
     */
    private void refreshFragment(int index, boolean isVisible, boolean animate) {
        // Indexes outside 0..count-1 are ignored, so callers may pass position + 1 on the last
        // page. instantiateItem gives the fragment the adapter already holds or creates one, and
        // it also refreshes the weak reference in pages.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(isVisible, animate);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev893577.app1067198.MivorioActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev893577.app1067198.MivorioActivity#getDetailOverridesResId()
     */
    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles the base class may return for their pinned
        // counterparts, keeping the with-image or no-image choice. Any other style passes through
        // unchanged.
        int defaultId = super.getDetailOverridesResId();

        if (defaultId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            defaultId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (defaultId == R.style.DetailOverrides_UnpinnedNoImage) {
            defaultId = R.style.DetailOverrides_PinnedNoImage;
        }

        return defaultId;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery225604_activity_title);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries are told apart by group id, matching onCreateContextMenu: group 1 is
        // wallpaper and group 3 is share. Group 2 is consumed with no action. Any other group, or
        // a pager with no current item, goes to the base class.
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Goes through the permission step, so the wallpaper may only be set
                        // later, in onRequestPermissionsResult.
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Copies the asset into the app's private files folder under a name made of the current time
     * in milliseconds plus the asset's extension; a clock reading of 1234 and a .png asset give
     * 1234.png. It returns an ACTION_SEND intent carrying a file-provider content URI for that
     * copy, with read access granted. An empty path, or any exception while copying or building
     * the URI, gives null. Each call writes a new file.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String path = getPhotoPath(index);

            if (path != "") {
                //build a temp file.
                String ext = path.substring(path.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + ext;
                File outFile = new File(getFilesDir(), fileName);

                // Save the photo to a file
                try {
                    //Copy the file.
                    byte[] buffer = new byte[1024];
                    int read;
                    try (InputStream in = getAssets().open(path); FileOutputStream out = new FileOutputStream(outFile)) {
                        // The > 0 test stops at the -1 that marks end of stream. With the
                        // 1,024-byte buffer, a 3,000-byte asset is written as 1024 + 1024 + 952
                        // bytes.
                        while ((read = in.read(buffer, 0, 1024)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }

                    //return file.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outFile);
                    // The read grant lets the app chosen from the share sheet open the content
                    // URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser with a title from resources. The result is null
     * when sharing is off or the intent could not be built, so both callers check for null before
     * starting it.
     */
    private Intent createShareChooser(int index) {
        Intent chooserIntent = null;

        if (shareEnabled) {
            Intent intent = createShareIntent(index);
            if (intent != null) {
                String title = getString(R.string.share_using);
                chooserIntent = Intent.createChooser(intent, title);
            }
        }

        return chooserIntent;
    }

    /**
     * Returns the asset path for an index under the gallery's fixed asset folder; index 0 with
     * entry a.jpg gives the folder prefix plus a.jpg. An out-of-range index or a blank entry gives
     * an empty string, which callers test before touching assets. The prefix must stay equal to
     * the one built in getItem.
     */
    private String getPhotoPath(int index) {
        String fileName = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery225604_photo_files);

        if (index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            final String ASSET_ROOT = "Gallery225604/gallery_1067198_893577_225604/";
            fileName = ASSET_ROOT + photoFiles[index];
        }

        return fileName;
    }

    /**
     * Group ids 1 and 3 are what onContextItemSelected switches on. Every item id is 0, so the
     * group is the only thing that tells the entries apart.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Below API 9, unless WallpaperFallback prefers a chooser, the asset is streamed straight into
     * WallpaperManager. On other versions, and when a chooser is preferred, the export-and-chooser
     * path is taken instead. Nothing happens when wallpapers are disabled or the index has no
     * photo.
     */
    private void setWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {

                String photoPath = getPhotoPath(index);

                if (photoPath != "") {
                    // set the wallpaper directly from the asset
                    InputStream stream = null;
                    try {
                        // Raised before setStream so the change broadcast can find it set. An
                        // IOException lowers it again, and a failure toast replaces the success
                        // one.
                        wallpaperPending = true;
                        stream = getResources().getAssets().open(photoPath);
                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                        wpManager.setStream(stream);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        // The asset stream is closed on success and failure alike, and close
                        // errors are ignored.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } else {
                // offer a "set as" chooser
                setAsWallpaperIntent(index);
            }
        }
    }

    /**
     * Exports the asset, finds or creates its media store entry, and offers the system "set as"
     * chooser for that content URI with read and write grants. If no activity can take the
     * chooser, WallpaperFallback is started when available. Otherwise the asset is streamed into
     * WallpaperManager directly, as setWallpaper does on old versions. Nothing happens when no
     * media URI can be found or made.
     */
    private void setAsWallpaperIntent(int index) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(index);

            if (photoPath != "") {
                // wallpaperEnabled is true at this point, so the export always uses the
                // "wallpaper" base name.
                Uri exportedUri = exportImage(index, wallpaperEnabled);

                Uri mediaUri = findMediaUri(this, new File(exportedUri.getPath()));

                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String title = getString(R.string.set_as_chooser_title);
                    Intent chooser = Intent.createChooser(intent, title);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.start(this);
                        } else {
                            try {
                                // no chooser available, set the wallpaper directly
                                InputStream stream = null;
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        stream = getResources().getAssets().open(photoPath);
                                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                                        wpManager.setStream(stream);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        if (stream != null) {
                                            try {
                                                stream.close();
                                            } catch (IOException ex) {
                                            }
                                        }
                                    }
                                }
                            } catch (NullPointerException ex1) {
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Starts from the inflated menu and drops the captions and wallpaper items when their
        // flags are off. It then adds a share action shown in the toolbar at all times, under the
        // R.id.share id that onOptionsItemSelected matches.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag, animates the change on the visible page, then updates the
                // other pages still held in pages without animation. Pages created later pick up
                // the flag in getItem, and onPageScrolled reapplies it.
                captionState = !captionState;

                //refresh current page.
                int curIndex = pager.getCurrentItem();
                refreshFragment(curIndex, captionState, true);

                //refresh other pages.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment page = null;
                    WeakReference<Fragment> pageRef = pagerAdapter.pages.get(i);
                    if (pageRef != null) {
                        page = pageRef.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment)page;
                    if (i != curIndex && frag != null ) {
                        frag.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Takes the same permission step as the context menu's wallpaper entry.
                ensureStoragePermission();
                return true;
            case R.id.share:
                int pos = pager.getCurrentItem();
                Intent shareIntent = createShareChooser(pos);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores captionState under the CaptionState key, which onCreate and
        // onRestoreInstanceState both read back.
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Runs after onCreate, so captionState is set again from the same bundle before the base
        // class restores view state. A missing key gives true.
        if (savedState != null) {
            //restore previous caption state from before rotation.
            captionState = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery225604_activity_title);

        // A saved caption state wins, with true when the key is missing. A fresh start uses
        // captionsEnabled.
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabled;
        }

        // getItem hands captionPreferences to every new fragment and it is null until here, so keep
        // this before the adapter is attached.
        captionPreferences = CaptionPreferences.getInstance(this);

        // Registered before any wallpaper action can start, so a direct set's broadcast is always
        // heard while the activity lives.
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        //format the pager
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // The margin is 16 dp converted to pixels for this screen's density, for example 32 px at
        // a density of 2.0. It separates pages while swiping.
        pager.setPageMargin(margin);

        //assign the adapter to the pager.
        pager.setAdapter(pagerAdapter);

        //listen for page changes.
        pager.setOnPageChangeListener(this);

        //jump to the index passed in the launching intent.
        if (restoreIndex) {
            Bundle extras = getIntent().getExtras();
            int startIndex = -1;

            if (extras != null) {
                // The launching screen passes the page under index_position. A missing extra or -1
                // leaves the pager on page 0.
                startIndex = extras.getInt("index_position", -1);
            }

            if (startIndex != -1) {
                // false skips the scroll animation, so the chosen photo shows at once.
                pager.setCurrentItem(startIndex, false);
            }
        }

        // Fills the content ad slot; onDelayedAdLoad loads a banner into the same slot again.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    public final void onPageScrollStateChanged(int position) {
        //nothing
    }

    /**
     * During a swipe, position is the left page and position + 1 the page coming in, so both get
     * the current caption state without animation. On the last page, position + 1 is out of range
     * and refreshFragment ignores it.
     */
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Update the current page's caption state.
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }

    /**
     * Clears the pager's activeView before applying the caption state to the newly selected page.
     */
    public final void onPageSelected(int position) {
        pager.activeView = null;

        //apply the caption state to the selected page.
        refreshFragment(position, captionState, false);
    }

    /**
     * Lets the base class finish its delayed handling first, then loads the content banner into
     * the slot that onCreate also fills.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout, AdPlacement.CONTENT);
    }
}
