/*
 * Shows a swipeable gallery of photos bundled as assets, one page per entry of a string-array
 * resource, and lets the user toggle captions, share the current photo or set it as wallpaper.
 * PhotoPagerAdapter builds a PhotoViewerFragment per page from parallel file, title and caption
 * arrays and keeps weak references to live pages so a caption toggle reaches pages beside the
 * visible one. Sharing copies the asset into internal storage and exposes it through a file
 * provider URI. Setting wallpaper first passes a storage-permission check, then either streams the
 * asset into WallpaperManager or copies it into public Pictures, resolves its MediaStore row and
 * offers an ATTACH_DATA chooser. The captionsShown flag is shared by the adapter, page callbacks,
 * options menu and saved state, and wallpaperPending links a direct wallpaper write to the
 * WALLPAPER_CHANGED receiver registered in onCreate and unregistered in onDestroy.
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

public class Gallery225600_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One checker shared by every instance of this screen; isParentReachable consults it.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int lastPosition = -1;
    /**
     * When true, onCreate jumps to the page index passed in the launching intent.
     */
    private boolean restoreIndex = true;

    /**
     * Computed once when the activity is constructed; when false, wallpaper entries are dropped
     * from both menus and both wallpaper methods return early.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager write so the receiver knows the next change came
     * from this screen.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsEnabled, then onCreate and onRestoreInstanceState overwrite it from the
     * saved "CaptionState" value.
     */
    private boolean captionsShown = captionsEnabled;
    private CaptionPreferences captionPrefs = null;

    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast also arrives for wallpaper changes made elsewhere, so the toast
            // appears only after this screen set the flag, and clearing it stops a later unrelated
            // change from toasting again.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position and weak so the map never keeps a destroyed fragment alive;
         * onOptionsItemSelected walks it to update pages other than the current one.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentRefs = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class drops the page, its reference is cleared so get() returns null
            // and the caption loop skips it; the map entry itself stays.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public int getCount() {
            // The count comes from the file array alone, while getItem indexes titles and captions
            // with the same position, so those arrays need at least as many entries.
            return getResources().getStringArray(R.array.Gallery225600_photo_files).length;
        }

        @Override
        public Fragment getItem(int i) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery225600_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery225600_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery225600_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The folder prefix matches photoPath(). captionsShown and captionPrefs are
                    // read at creation time, so a page built after a toggle starts in the current
                    // state.
                    return PhotoViewerFragment.newInstance("Gallery225600/gallery_1067198_893577_225600/" + photoFiles[i],
                            photoTitles[i], photoCaptions[i], captionsShown, captionPrefs);
                }
            }
            // Reached only when resources or one of the arrays are unavailable.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the base class already holds a fragment for this position it returns that one
            // instead of calling getItem, which is why updateCaptionState can use this method to
            // fetch the live page.
            Object instantiatedItem = super.instantiateItem(container, position);
            if (instantiatedItem != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) instantiatedItem;
                // Any older reference for the position is cleared and replaced, so the map always
                // points at the latest instance.
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return instantiatedItem;
        }
    }

    private Uri copyPhotoToPictures(int currentItem, boolean isForSettingWallpaper) {
        Uri assetUri;
        File picturesDir;
        Uri uri = null;
        String photoPath = photoPath(currentItem);
        File targetFile = null;
        if (photoPath != "" && (assetUri = Uri.parse(photoPath)) != null) {
            String baseName = assetUri.getLastPathSegment();
            // The extension keeps its dot, e.g. ".png" from "beach.png".
            String extension = baseName.substring(baseName.lastIndexOf("."));
            if (isForSettingWallpaper) {
                if (baseName == null || "".equals(baseName)) {
                    baseName = "wallpaper";
                    extension = ".jpg";
                } else {
                    extension = baseName.substring(baseName.lastIndexOf("."));
                    baseName = "wallpaper";
                }
            } else if (baseName == null || "".equals(baseName)) {
                baseName = "image";
                extension = ".jpg";
            }
            // Newer platforms expose the public Pictures folder directly; older ones get the same
            // path built from the storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fun race 3d 2");
            } else {
                picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fun race 3d 2");
            }
            if (!picturesDir.exists()) {
                // mkdirs creates any missing parent folders as well.
                picturesDir.mkdirs();
            }
            String absolutePath = picturesDir.getAbsolutePath();
            if (absolutePath != null) {
                absolutePath = uniqueFileUri(absolutePath, baseName, extension);
            }
            uri = absolutePath != null ? Uri.parse(absolutePath) : null;
            if (uri != null) {
                targetFile = new File(uri.getPath());
            }
            if (targetFile != null) {
                try {
                    // openFd only works for assets stored uncompressed; a compressed asset throws
                    // FileNotFoundException, an IOException, which lands in the catch below.
                    copyStream(getResources().getAssets().openFd(photoPath), targetFile);
                    // The scan gives the copy a MediaStore row that findOrInsertMediaUri can later
                    // find by its path.
                    Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                    sendBroadcast(scanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removing the partial copy also frees its name for the next uniqueFileUri
                    // call.
                    targetFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        return uri;
    }

    /**
     * Looks up the MediaStore image whose _data column equals the file's absolute path and returns
     * its content URI. With no match and the file on disk, it inserts a row holding only that path
     * and returns the new URI; with the file missing it returns null. The cursor is closed by
     * try-with-resources on every path.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"},
                "_data=? ",
                new String[]{absolutePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // An _id of 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            }
        }

        if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        return null;
    }

    // Builds a file:// URI for a name not yet taken in the directory, adding a counter when needed.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        // The plain name is tried first, then a counter goes before the extension: wallpaper.jpg,
        // wallpaper1.jpg, wallpaper2.jpg, up to the first free one.
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        // The result is a string; copyPhotoToPictures parses it into a Uri.
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Request code for the rationale dialog's request; set to 2 on each check, the value
     * onRequestPermissionsResult matches.
     */
    private int permissionRequestCode;

    /**
     * With write-storage already granted the wallpaper is set at once for the current page;
     * otherwise permission is requested, through an explanation dialog when the system says one
     * should be shown. In both request cases this method returns and the wallpaper is set later
     * from onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSetWallpaper() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so only the positive one leads to
                        // a request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery225600_Content.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                        }
                    }
                });
                return;
            }
            // Same code 2 as the dialog path, so both requests are answered by the same branch.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        setWallpaperFromAssets(pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 belongs to this screen; any other code goes to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the page current when the result arrives, which is not always the page shown
            // when the request began.
            setWallpaperFromAssets(pager.getCurrentItem());
        }
    }

    private void updateCaptionState(int position, boolean visible, boolean animate) {
        // The range check keeps the adapter from being asked for positions past the end, such as
        // position + 1 on the last page.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe the page at position and the one after it are both on screen, so both get
        // the current caption state without animation.
        updateCaptionState(position, captionsShown, false);
        updateCaptionState(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // activeView is cleared before the newly selected page's caption is synced.
        pager.activeView = null;
        updateCaptionState(position, captionsShown, false);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts; any other style passes
        // through unchanged.
        int styleResId = super.getDetailOverridesResId();

        if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return styleResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery225600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed with no action, and any other group goes to the base class.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        checkStoragePermissionAndSetWallpaper();
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.shareEnabled) {
                        Intent createShareChooser = createShareChooser(currentItem);
                        if (createShareChooser != null) {
                            startActivity(createShareChooser);
                        }
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery225600_activity_title);

        // A saved bundle wins over the default, and the key's default of true applies when the
        // bundle lacks it.
        this.captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;

        // Set before the adapter exists, since getItem hands it to every page it creates.
        captionPrefs = CaptionPreferences.getInstance(this);

        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two must stay together.
        registerReceiver(wallpaperChangeReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // 16 dp converted to pixels, e.g. 32 px on a density 2.0 screen.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        int startIndex = -1;

        if (this.restoreIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 means no index was passed, and the pager then stays on page 0.
                startIndex = extras.getInt("index_position", -1);
            }

            if (startIndex != -1) {
                // false jumps straight to the page without a scroll animation.
                this.pager.setCurrentItem(startIndex, false);
            }
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Group 1 here must stay in step with the wallpaper case in onContextItemSelected.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            // Group 3 here must stay in step with the share case in onContextItemSelected.
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items from the menu resource are removed when their feature is off.
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareEnabled) {
            // Share is added in code rather than inflated, using R.id.share so
            // onOptionsItemSelected recognises it.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                // Keeps share in the toolbar rather than the overflow.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout slot used in onCreate.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.captions) {
            // The shared flag flips first so pages created later by getItem use the new state.
            this.captionsShown = !this.captionsShown;
            int currentItem = this.pager.getCurrentItem();
            // Only the current page animates; the loop below updates the rest instantly and skips
            // the current index so it is not set twice.
            updateCaptionState(currentItem, this.captionsShown, true);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PhotoViewerFragment fragment = null;
                // Only pages whose weak reference is still live are touched; destroyed pages pick
                // up captionsShown when getItem recreates them.
                WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                if (reference != null) {
                    fragment = (PhotoViewerFragment) reference.get();
                }
                if (i != currentItem && fragment != null) {
                    fragment.setCaptionVisible(this.captionsShown, false);
                }
            }
            return true;
        } else if (itemId == R.id.set_as_wallpaper) {
            checkStoragePermissionAndSetWallpaper();
            return true;
        } else if (itemId == R.id.share) {
            Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key onSaveInstanceState writes, defaulting to shown.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionsShown);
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
     * Copies the whole asset into the file through 8 KB buffered streams. On any failure the
     * streams opened so far are closed and the original throwable is rethrown, unless closing
     * throws an IOException, which is thrown instead. On success both streams are closed and a
     * close failure reaches the caller.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                // read returns -1 only at the end of the asset.
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            if (e instanceof IOException) {
                e.printStackTrace();
            }
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
            // Precise rethrow lets this compile under throws IOException, since the try body can
            // only throw IOException or unchecked throwables.
            throw e;
        }
        try {
            bufferedInputStream.close();
            bufferedOutputStream.close();
        } catch (IOException e3) {
            e3.printStackTrace();
            throw e3;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons; its which argument tells them apart.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's files folder under a millisecond timestamp plus the asset's
     * extension, e.g. a .png photo becomes "<millis>.png", and returns a SEND intent carrying a
     * file provider URI for it. Returns null when sharing is off, the item has no path or any step
     * fails. Each share writes a new file and nothing here deletes them.
     */
    private Intent shareIntent(int itemIdx) {
        if (!shareEnabled) {
            return null;
        }

        Intent intent = new Intent("android.intent.action.SEND");

        intent.setType("image/*");

        String photoPath = photoPath(itemIdx);
        if (photoPath == "") {
            return null;
        }

        // Despite its name, fileName first holds only the extension with its dot.
        String fileName = photoPath.substring(photoPath.lastIndexOf("."));
        fileName = System.currentTimeMillis() + fileName;

        File file = new File(getFilesDir(), fileName);

        try {
            byte[] buffer = new byte[1024];
            int readBytes = 0;
            try (InputStream is = getAssets().open(photoPath); FileOutputStream fos = new FileOutputStream(file)) {
                // The loop ends when read returns 0 or -1.
                while ((readBytes = is.read(buffer, 0, 1024)) > 0) {
                    fos.write(buffer, 0, readBytes);
                }
            }
            // The authority is the package name with ".provider" appended.
            Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
            // Lets the target app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.STREAM", shareUri);
        } catch (Exception e) {
            // Any failure, including the provider lookup, gives null, and callers then simply
            // start no activity.
            return null;
        }

        return intent;
    }

    private Intent createShareChooser(int itemIdx) {
        if (!shareEnabled) {
            return null;
        }

        Intent intent = shareIntent(itemIdx);
        if (intent != null) {
            // The SEND intent is wrapped in a chooser titled with share_using.
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Returns the asset-relative path under the gallery folder for an index in range whose file
     * name is non-empty, otherwise "", which every caller checks before going on.
     */
    private String photoPath(int itemIdx) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery225600_photo_files);
        if (itemIdx >= 0 && itemIdx < photoFiles.length && !"".equals(photoFiles[itemIdx])) {
            return "Gallery225600/gallery_1067198_893577_225600/" + photoFiles[itemIdx];
        } else {
            return "";
        }
    }

    /**
     * On Gingerbread and later, or when WallpaperFallback.prefersChooser() is true, the work goes
     * to setWallpaperViaIntent; only older devices without that preference stream the asset into
     * WallpaperManager here.
     */
    private void setWallpaperFromAssets(int itemIdx) {
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.prefersChooser()) {
            setWallpaperViaIntent(itemIdx);
            return;
        }

        String photoPath = photoPath(itemIdx);

        if (photoPath == "") {
            return;
        }

        try {
            // Set before the write so the receiver toasts when the change broadcast arrives, and
            // reset in the catch when the write fails.
            wallpaperPending = true;
            try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
                WallpaperManager.getInstance(this).setStream(inputStream);
            }
            getActivityTitleForAnalytics();
        } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the photo into Pictures, resolves its MediaStore content URI and offers an
     * ATTACH_DATA chooser with read and write grants. When no activity can handle it,
     * WallpaperFallback is started if available, otherwise the asset is streamed straight into
     * WallpaperManager.
     */
    private void setWallpaperViaIntent(int itemIdx) {
        if (!wallpaperEnabled) {
            return;
        }
        String photoPath = photoPath(itemIdx);
        if (photoPath == "") {
            return;
        }

        // wallpaperEnabled is true here after the check above, so the copy is named wallpaper with
        // the asset's extension.
        Uri copiedPhoto = copyPhotoToPictures(itemIdx, wallpaperEnabled);

        File wallpaperFile = new File(copiedPhoto.getPath());
        Uri localUri = findOrInsertMediaUri(this, wallpaperFile);

        // Null when the file has no MediaStore row and it is missing or the insert returned null.
        if (localUri == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
        intent.setDataAndType(localUri, "image/*");
        // The mime type is passed as an extra as well as through setDataAndType.
        intent.putExtra("mimeType", "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();
        try {
            startActivity(chooser);
            return;
        } catch (ActivityNotFoundException e) {
            // The fallback activity is preferred; the direct WallpaperManager write is the last
            // resort.
            if (WallpaperFallback.isAvailable()) {
                WallpaperFallback.start(this);
                return;
            }
            try {
                if (photoPath != "") {
                    try {
                        // As in setWallpaperFromAssets, the flag lets the receiver toast once the
                        // change is broadcast.
                        wallpaperPending = true;
                        try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (NullPointerException e3) {
                return;
            }
        }
    }
}
