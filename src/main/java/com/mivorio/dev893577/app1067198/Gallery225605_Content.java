package com.mivorio.dev893577.app1067198;

import android.Manifest;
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
import android.content.res.AssetManager;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Pages through the gallery's asset photos, starting at the EXTRA_INDEX page. Captions can be
 * toggled, and a photo can be shared or set as wallpaper.
 */
public class Gallery225605_Content extends MivorioActivity
        implements ViewPager.OnPageChangeListener {
    /** An adapter that provides fragments to display the photos in a ViewPager. */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps pager position to its fragment. References are weak so this map never keeps a
         * fragment alive after FragmentStatePagerAdapter drops it. The caption toggle walks this
         * map to reach pages that exist but are not current.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
            new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only the reference is cleared; the map entry stays, so later lookups get a reference
         * whose get() returns null.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clear the weak reference in our map.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count comes from photo_files alone. The titles and captions arrays must be
            // at least as long, or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery225605_photo_files).length;
        }

        @Override
        public Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                String[] fileNames = resources.getStringArray(R.array.Gallery225605_photo_files);
                String[] titleStrings = resources.getStringArray(R.array.Gallery225605_photo_titles);
                String[] descriptionStrings = resources.getStringArray(
                    R.array.Gallery225605_photo_captions);
                if (fileNames != null && titleStrings != null && descriptionStrings != null) {
                    // The asset directory prefix must match the one in getPhotoAssetPath, or
                    // paging and share/wallpaper would point at different files.
                    String fullPath = "Gallery225605/gallery_1067198_893577_225605"
                            + "/"
                            + fileNames[i];
                    return PhotoViewerFragment.newInstance(fullPath, titleStrings[i],
                        descriptionStrings[i], imageCaptionsVisible, photoSettings);
                }
            }
            return null;
        }

        /**
         * Super returns the fragment already held for this position, or builds one through
         * getItem. Every call replaces the map entry, so the map always points at the instance the
         * pager uses. The cast requires every page to be a PhotoViewerFragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)result;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }
    }

    /**
     * Fires for every wallpaper change on the device, so wallpaperPending limits the toast to
     * changes this activity started. It is then reset, giving one toast per request. The chooser
     * route never sets the flag, so it shows no toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                    .show();
                wallpaperPending = false;
            }
        }
    }

    private static final String EXTRA_INDEX = "index_position";
    private static final String PREF_CAPTION_STATE = "CaptionState";
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_TO_WALLPAPER = 2;

    int currentIndex = -1;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /** Whether to use the passed-in index from the EXTRA_INDEX extra. */
    private boolean readIndexFromIntent = true;

    /** Whether or not to allow the wallpaper setter functionality. */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();

    /** Whether or not to allow the share photo functionality. */
    private boolean shareEnabled = true;

    /** Whether or not to allow the image caption setting in the options menu. */
    private boolean imageCaptionsEnabled = true;

    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Always holds PERMISSION_REQUEST_EXTERNAL_STORAGE_TO_WALLPAPER by the time the rationale
     * dialog uses it.
     */
    private int permissionRequestCode;

    /** If true, show the image caption on all PhotoFragments. */
    private boolean imageCaptionsVisible = imageCaptionsEnabled;

    private CaptionPreferences photoSettings = null;

    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Exports an internal asset image to the public Pictures dir so it can be used as a wallpaper.
     * @param index An index into the values in the photo_files string array.
     * @return Uri pointing at the copied file or null.
     */
    private Uri exportImageToPictures(int index, boolean forWallpaper) {
        String assetPath = getPhotoAssetPath(index);
        Uri photoUri = null;
        File file = null;
        if (assetPath != "") {
            photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String imageFileName = photoUri.getLastPathSegment();
                // Asset file names must contain a dot. The extension is taken from the last one,
                // so "a.b.png" gives ".png".
                String imageFileExtension =
                    imageFileName.substring(imageFileName.lastIndexOf("."));
                String saveName = "image";
                String extension = ".jpg";
                // Wallpaper exports are always named "wallpaper" with the asset's extension. Other
                // exports keep the full asset file name as the base.
                if (forWallpaper) {
                    saveName = "wallpaper";
                    if (imageFileName != null && !"".equals(imageFileName)) {
                        saveName = "wallpaper";
                        extension = imageFileName.substring(imageFileName.lastIndexOf("."));
                    }
                } else {
                    // extract name and extension from photo_file resource value
                    if (imageFileName != null && !"".equals(imageFileName)) {
                        saveName = imageFileName;
                        // this will read "extension" from the full filename
                        // string "filename.extension"
                        extension = imageFileName.substring(imageFileName.lastIndexOf("."));
                    }
                }
                File exportDir;

                // getExternalStoragePublicDirectory exists only from API 8, so older versions
                // build the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Fun race 3d 2");
                } else {
                    exportDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Fun race 3d 2");
                }
                // The result of mkdirs is ignored. If the directory cannot be made, opening the
                // output file throws and the copy is skipped.
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                String uriString = exportDir.getAbsolutePath();
                if (uriString != null) {
                    uriString = uniqueFileUri(uriString, saveName, extension);
                }

                if (uriString != null) {
                    photoUri = Uri.parse(uriString);
                    if (photoUri != null) {
                        file = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }

                // If the copy throws, the partial file is deleted, the failure is shown and photoUri
                // is still returned. getMediaStoreUri then finds no file and returns null.
                if (file != null) {
                    AssetFileDescriptor pictureFd = null;
                    try {
                        AssetManager assetManager = getResources().getAssets();
                        pictureFd = assetManager.openFd(assetPath);
                        copyAssetToFile(pictureFd, file);
                        // Request a media scan of the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // Return the uri pointing at the exported file or null.
        return photoUri;
    }

    /**
     * Best-effort approach to get the MediaStore entry for a file.
     * @param context the Context to use for ContentResolver resolution
     * @param requestFile the File whose URI we want in the MediaStore
     * @return a Uri pointing at the MediaStore entry for this file or null if the file is not in
     *         the MediaStore or does not exist
     */
    private static Uri getMediaStoreUri(Context context, File requestFile) {
        Uri result = null;

        // Search the MediaStore for this entry.
        String filePath = requestFile.getAbsolutePath();
        // Looks the file up by its absolute path in the DATA column. The "?" argument binds the
        // path, so spaces or quotes in it need no escaping.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else if (requestFile.exists()) {
            // If the file exists and wasn't found, insert it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            result = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Retrieves a unique filename in the given directory. Tests to see if the entry
     *   "filename + extension" exists. If so, it names the file "filename#".
     *   Repeatedly checks, incrementing the number, until it finds a name that's
     *   unique. Returns a file URI built from "directory + filename + extension."
     *
     * @param directory a directory in which to search for a unique name
     * @param filename a name preference for the file
     * @param extension an extension for the file
     * @return a file:// URI string named from "directory + filename + extension."
     */
    private static String uniqueFileUri(String directory, String filename, String extension) {
        String filenameWithExtension = filename + extension;

        File testFile = new File(directory, filenameWithExtension);
        int fileIndex = 0;
        // Numbering starts at 1 and the extension stays last. For example, if "wallpaper.png" and
        // "wallpaper1.png" exist, this returns ".../wallpaper2.png".
        while (testFile.exists()) {
            filenameWithExtension = filename + (++fileIndex) + extension;
            testFile = new File(directory, filenameWithExtension);
        }
        return "file://" + directory + File.separator + filenameWithExtension;
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed because the chooser route writes into the public Pictures
     * directory. When the permission is requested, the result arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSetWallpaper() {
        permissionRequestCode = PERMISSION_REQUEST_EXTERNAL_STORAGE_TO_WALLPAPER;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both buttons; only the positive button goes on to
                // request the permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery225605_Content.this,
                                            new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_REQUEST_EXTERNAL_STORAGE_TO_WALLPAPER);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Updates the caption visibility of the fragment at the specified position.
     * @param position The fragment's position in the view
     * @param captionsDesired Whether the captions should be visible
     * @param animate Whether the caption fades in or out
     */
    private void updatePageFragment(int position, boolean captionsDesired,
            boolean animate) {
        // The range check is needed because the scroll callback passes position + 1, which equals
        // getCount() while on the last page.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // fragment's position in the view
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsDesired, animate);
            }
        }
    }

    private static void copyAssetToFile(AssetFileDescriptor assetFd, File file)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] data = new byte[8192];
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int size = 0;
            while ((size = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, size);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the BufferedOutputStream flushes its last bytes, so close errors are
            // rethrown like copy errors rather than being swallowed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog =
                builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener).create();
        dialog.show();
    }

    /**
     * Given an asset index, return a share intent for the requested file.
     *
     * @param index of the resource to be shared
     * @return A share intent for the specified asset, or null
     */
    private Intent buildShareIntent(int index) {
        // if this is called when share is disabled, don't attempt to retrieve assets
        if (!shareEnabled) {
            return null;
        }

        Intent shareContentintent = new Intent(Intent.ACTION_SEND);
        shareContentintent.setType("image/*");

        String assetPath = getPhotoAssetPath(index);

        // Assets cannot be handed out by URI, so the image is first copied into the app's files
        // directory under a millisecond-timestamp name, for example "<millis>.png". A new copy is
        // left there on every share.
        if (assetPath != "") {
            String fileExtension = assetPath.substring(assetPath.lastIndexOf("."));
            String filePath = System.currentTimeMillis() + fileExtension;
            File fileToBeShared = new File(this.getFilesDir(), filePath);
            try {
                AssetManager assets = getAssets();
                byte[] buffer = new byte[1024];
                int length = 0;
                try (InputStream assetFileReader = assets.open(assetPath);
                        FileOutputStream outputStream = new FileOutputStream(fileToBeShared)) {
                    while ((length = assetFileReader.read(buffer, 0, 1024)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                // The authority must be the package name plus ".provider", matching the provider
                // declared for this app.
                Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", fileToBeShared);
                shareContentintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareContentintent.putExtra(Intent.EXTRA_STREAM, contentUri);
                return shareContentintent;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Given an asset index, return an intent share chooser for the requested file.
     *
     * @param index of the resource to be shared
     * @return An intent share chooser to share the specified asset
     */
    private Intent createShareChooser(int index) {
        // if this is called when share is disabled, don't attempt to retrieve assets
        if (!shareEnabled) {
            return null;
        }
        Intent shareContentintent = buildShareIntent(index);
        if (shareContentintent != null) {
            return Intent.createChooser(shareContentintent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns "" when the index is outside the photo_files array.
     */
    private String getPhotoAssetPath(int index) {
        // Attempt to get a filename, return "" if not found
        String assetPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery225605_photo_files);
        if (index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            assetPath = "Gallery225605/gallery_1067198_893577_225605"
                    + "/" + photoFiles[index];
        }
        return assetPath;
    }

    /**
     * Sets the photo at the given index as the wallpaper, directly or through a chooser.
     * @param index An index into the values in the photo_files string array.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // Below API 9 (GINGERBREAD), and unless WallpaperFallback prefers a chooser, the
            // wallpaper is set directly from the asset stream. Otherwise the image is exported and
            // offered to other apps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperFallback.prefersChooser()) {
                String assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    try {
                        AssetManager assetManager = getResources().getAssets();
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it true.
                        wallpaperPending = true;
                        try (InputStream inputStream = assetManager.open(assetPath)) {
                            WallpaperManager wallpaperManager =
                                    WallpaperManager.getInstance(Gallery225605_Content.this);
                            wallpaperManager.setStream(inputStream);
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery225605_Content.this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                setAsWallpaperWithChooser(index);
            }
        }
    }

    /**
     * Pass the wallpaper image to another activity to set it.
     */
    private void setAsWallpaperWithChooser(int index) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                // wallpaperEnabled is always true here, so the export is named as a wallpaper
                // file.
                Uri exportedUri = exportImageToPictures(index, wallpaperEnabled);
                Uri mediaStoreUri = getMediaStoreUri(this, new File(exportedUri.getPath()));
                if (mediaStoreUri != null) {
                    // ACTION_ATTACH_DATA with a MediaStore content URI asks other apps to use the
                    // image, for example as wallpaper.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaStoreUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the chooser, WallpaperFallback is tried. When it is
                        // unavailable, the code falls through to setting the wallpaper directly.
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.start(this);
                            return;
                        }
                    }

                    try {
                        if (assetPath != "") {
                            try {
                                AssetManager assetManager = getResources().getAssets();
                                wallpaperPending = true;
                                try (InputStream inputStream = assetManager.open(assetPath)) {
                                    WallpaperManager wallpaperManager =
                                            WallpaperManager.getInstance(Gallery225605_Content.this);
                                    wallpaperManager.setStream(inputStream);
                                }
                                getActivityTitleForAnalytics();
                            } catch (IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(Gallery225605_Content.this,
                                        R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Page scrolling fires for the next two as you "leave" one for the other.
        updatePageFragment(position, imageCaptionsVisible, false);
        updatePageFragment(position + 1, imageCaptionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updatePageFragment(position, imageCaptionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Report activity type for analytics tracking.
     * @return activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery225605_activity_title);
    }

    /** Returns true if this activity supports the Toolbar. */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int overridesStyle = super.getDetailOverridesResId();
        // Unpinned detail styles become their pinned counterparts; any other style passes through
        // unchanged.
        if (overridesStyle == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesStyle = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesStyle == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesStyle = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesStyle;
    }

    /** Returns true if this activity wants to handle the custom window color. */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Returns the names of the activities that are parents of the current activity. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Marks this activity as a detail activity. */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /** Returns true if this activity can navigate to its parent activity. */
    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the current theme matches "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the context menu, used to set the photo as a wallpaper or to share it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        Intent shareIntent;
        if (currentItem != -1) {
            // Group ids must match those used in onCreateContextMenu: 1 is wallpaper, 3 is share.
            // Every item id there is 0, so only the group tells the items apart. Group 2 is
            // consumed with no action.
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }
                    return true;
                }
                case 2: {
                    return true;
                }
                case 3: {
                    if (shareEnabled) {
                        shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is starting. Sets up the photo pager and the
     * wallpaper receiver, and reads the initial index from the intent extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery225605_activity_title);
        // Read before the adapter is set, because getItem passes imageCaptionsVisible to each new
        // fragment. Saved state without the key defaults to visible.
        imageCaptionsVisible = savedInstanceState != null
                ? savedInstanceState.getBoolean(PREF_CAPTION_STATE, true) : imageCaptionsEnabled;

        photoSettings = CaptionPreferences.getInstance(this);
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws, so keep the two together.
        registerReceiver(wallpaperReceiver, receiverFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // A margin of 16 dp, converted to pixels for this screen; at density 2.0 that is
        // 32 px.
        pager.setPageMargin(
            (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // An extra of -1, or none at all, leaves the pager on its first page. false jumps straight
        // to the page without the scroll animation.
        if (readIndexFromIntent) {
            Bundle extras = getIntent().getExtras();
            int initialIndex = -1;
            if (extras != null) {
                initialIndex = extras.getInt(EXTRA_INDEX, -1);
            }
            if (initialIndex != -1) {
                pager.setCurrentItem(initialIndex, false);
            }
        }
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    /**
     * Creates a context menu for setting the currently selected photo as a wallpaper, sharing the photo, etc.
     */
    @Override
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
     * Creates an options menu for toggling captions, setting the photo as a wallpaper and sharing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!imageCaptionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Added at run time rather than inflated, so it exists only when sharing is enabled;
            // onOptionsItemSelected handles it through R.id.share.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                // Keeps share on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called to give the current activity a chance to load delayed ads.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout),
                AdPlacement.CONTENT);
    }

    /** Called when the activity is destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Handles the options menu: sets the current image as wallpaper, toggles
     * captions or shares the current image.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            checkPermissionAndSetWallpaper();
            return true;
        case R.id.captions:
            imageCaptionsVisible = !imageCaptionsVisible;
            int currentItem = pager.getCurrentItem();
            updatePageFragment(currentItem, imageCaptionsVisible, true);
            // Other pages are updated through the weak references only, so only fragments still
            // alive get the new state. Destroyed pages pick it up from imageCaptionsVisible when
            // getItem rebuilds them.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment cachedFragment = null;
                WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                if (fragmentRef != null) {
                    cachedFragment = fragmentRef.get();
                }
                PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                if (i != currentItem && fragment != null) {
                    fragment.setCaptionVisible(imageCaptionsVisible, false);
                }
            }
            return true;
        case R.id.share:
            shareIntent = createShareChooser(pager.getCurrentItem());
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_TO_WALLPAPER: {
                // The result arrays are empty when the request is interrupted. The wallpaper uses
                // the page that is current when the result arrives.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key and default as in onCreate.
            imageCaptionsVisible = savedInstanceState.getBoolean(PREF_CAPTION_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean(PREF_CAPTION_STATE, imageCaptionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the content view of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
}
