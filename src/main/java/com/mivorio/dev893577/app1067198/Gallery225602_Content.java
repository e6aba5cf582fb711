/*
 * Shows a swipeable gallery of photos bundled as app assets, one page per entry in a string-array
 * resource, with caption toggling, sharing and setting the shown photo as wallpaper. The inner
 * pager adapter builds each page from parallel file, title and caption arrays. It keeps weak
 * references to live fragments so the activity can push the shared caption flag to them on scroll
 * or on a menu toggle. Wallpaper actions pass a storage-permission check, then either stream the
 * asset to WallpaperManager or copy it to public Pictures, register it with MediaStore and offer
 * an ATTACH_DATA chooser. Sharing copies the asset into private files and sends a content URI, and
 * a receiver paired with awaitingWallpaperResult confirms a completed wallpaper change.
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
import android.view.MenuInflater;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery225602_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    int selectedIndex = -1;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before a direct WallpaperManager write and reset to false if that write fails;
     * WallpaperReceiver shows its success toast only while this is true, then clears it.
     */
    private boolean awaitingWallpaperResult = false;
    /**
     * One caption state shared by every page. It is saved under "CaptionState" across recreation
     * and handed to each new fragment by getItem, so pages built later match the current toggle.
     */
    private boolean captionsVisible = true;
    private boolean captionsAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Computed once per instance from DeviceCapabilities. It gates the context menu entry, the
     * options menu item and both wallpaper paths, so every wallpaper route checks it again.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperRestricted();
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIntentIndex = true;
    private CaptionPreferences captionPreferences = null;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Created in the static initializer and shared by all instances; isParentReachable is its only
     * use here.
     */
    private static ParentActivityChecker parentChecker;
    /**
     * Set to 2 by setWallpaperWithPermission before the rationale dialog can read it;
     * onRequestPermissionsResult matches the literal 2, so both values must stay equal.
     */
    private int permissionRequestCode;

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Gallery225602_activity_title);
        // A saved flag takes precedence over captionsAllowed, so a user's toggle survives
        // rotation; a missing key defaults to visible.
        if(savedState != null) {
            this.captionsVisible = savedState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsAllowed;
        }

        this.captionPreferences = CaptionPreferences.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = this.findViewById(R.id.pager);
        // A 16 dp margin becomes 32 px at density 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        // The adapter is attached before setCurrentItem below, so the pager already knows the page
        // count when it jumps to the start index.
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            int startIndex = -1;
            if(extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }

            // A value of -1 means there were no extras or no key, and the pager stays on its
            // default first page.
            if(startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdBannerLoader.loadBanner(this, adLayout, AdPlacement.CONTENT);
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Uses the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    protected void onRestoreInstanceState(Bundle savedState) {
        if(savedState != null) {
            // Uses the same key and default as onCreate, and is read before super runs.
            this.captionsVisible = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }

    public final void onPageScrollStateChanged(int position) {
    }

    /**
     * During a swipe both the page at position and its right-hand neighbour are on screen, so both
     * receive the current caption state without animation. On the last page, position + 1 equals
     * the count and updateFragmentCaption drops it.
     */
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        this.updateFragmentCaption(position, this.captionsVisible, false);
        this.updateFragmentCaption(position + 1, this.captionsVisible, false);
    }

    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        this.updateFragmentCaption(position, this.captionsVisible, false);
    }

    /**
     * Positions outside 0 to count-1 are ignored; with 5 files, position 5 does nothing.
     * FragmentStatePagerAdapter.instantiateItem returns the existing fragment for the position or
     * creates one through getItem, and the override below also records it in fragmentRefs.
     */
    private void updateFragmentCaption(int position, boolean visible, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if(fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }

        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.set_as_wallpaper:
                this.setWallpaperWithPermission();
                result = true;
                break;
            case R.id.share:
                // The chooser is null when sharing is off or the copy failed, and then nothing is
                // started.
                Intent shareChooser = this.buildShareChooser(this.pager.getCurrentItem());
                if(shareChooser != null) {
                    this.startActivity(shareChooser);
                }
                result = true;
                break;
            case R.id.captions:
                // The current page animates its change, and the loop below snaps every other
                // still-referenced fragment to the new state.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                this.updateFragmentCaption(currentItem, this.captionsVisible, true);

                // Cached off-screen fragments would otherwise keep the old state. Example: with 4
                // pages and current item 1, page 1 animates and pages 0, 2 and 3 update only if
                // their weak references are still alive. Pages with no live fragment get the flag
                // from getItem when they are created.
                for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(index);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(index != currentItem && photoFragment != null) {
                        photoFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each entry is identified by its group id (1 for wallpaper, 3 for share), and every item id
     * is 0, so onContextItemSelected switches on getGroupId.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperAllowed) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.pager.getCurrentItem();
        boolean result;
        // When the current item is -1 there is no page, and handling passes to the base class.
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // The flag is checked again because the menu may have been built under
                    // different settings.
                    if(this.wallpaperAllowed) {
                        this.setWallpaperWithPermission();
                    }

                    result = true;
                    break;
                // onCreateContextMenu adds no item in group 2, and this case consumes the
                // selection with no action.
                case 2:
                    result = true;
                    break;
                case 3:
                    if(this.shareAllowed) {
                        Intent chooser = this.buildShareChooser(currentItem);
                        if(chooser != null) {
                            this.startActivity(chooser);
                        }
                    }

                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * There are three routes. If permission is already held, the wallpaper is applied now. If a
     * rationale is due, a dialog is shown whose OK button requests permission. Otherwise the
     * permission is requested at once. Each request uses code 2, which onRequestPermissionsResult
     * handles by applying the wallpaper for the page current at that moment.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        // When permission is already held, the wallpaper is applied without a request.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener is attached to both dialog buttons, so cancel falls
                        // through without requesting.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery225602_Content.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Gallery225602_Content.this.permissionRequestCode);
                        }
                    }
                };
                this.showRationaleDialog(this.getString(R.string.file_save_permission_request), listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.applyWallpaperForPosition(this.pager.getCurrentItem());
        }

    }

    private void applyWallpaperForPosition(int position) {
        if(this.wallpaperAllowed) {
            // Below Gingerbread, unless WallpaperFallback prefers a chooser, the asset is streamed
            // straight to WallpaperManager. Every other case goes through the ATTACH_DATA chooser
            // in launchSetAsWallpaper.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.prefersChooser()) {
                String assetPath = this.getAssetPath(position);
                // getAssetPath returns the empty literal for a bad position or a blank entry, and
                // then nothing happens.
                if(assetPath != "") {
                    try {
                        // The flag is raised before setStream, so the WALLPAPER_CHANGED broadcast
                        // triggered by the write finds it set.
                        this.awaitingWallpaperResult = true;
                        try (InputStream stream = this.getResources().getAssets().open(assetPath)) {
                            WallpaperManager.getInstance(this).setStream(stream);
                        }
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // The flag is reset on failure, so a later unrelated wallpaper change
                        // shows no success toast.
                        this.awaitingWallpaperResult = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                this.launchSetAsWallpaper(position);
            }
        }

    }

    /**
     * Copies the photo to public Pictures under the base name "wallpaper", resolves a MediaStore
     * content URI for the copy, and offers it in an ATTACH_DATA chooser. If no app handles the
     * chooser, it uses WallpaperFallback when available and otherwise writes the asset directly.
     */
    private void launchSetAsWallpaper(int position) {
        if(this.wallpaperAllowed) {
            String assetPath = this.getAssetPath(position);
            if(assetPath != "") {
                Uri fileUri = this.copyImageToPictures(position, this.wallpaperAllowed);
                Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                // The URI is null only when MediaStore has no row for the path and the file does
                // not exist, and then nothing is launched.
                if(mediaUri != null) {
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    attachIntent.setDataAndType(mediaUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The chosen app may read and write the media URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                    // Needed because the chooser is also started in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException notFound) {
                        if(WallpaperFallback.isAvailable()) {
                            WallpaperFallback.start(this);
                        } else {
                            // No app handles ATTACH_DATA, so set the wallpaper directly
                            try {
                                if(assetPath != "") {
                                    try {
                                        this.awaitingWallpaperResult = true;
                                        try (InputStream stream = this.getResources().getAssets().open(assetPath)) {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        this.awaitingWallpaperResult = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }
        }

    }

    private Uri copyImageToPictures(int position, boolean asWallpaper) {
        File targetFile = null;
        String assetPath = this.getAssetPath(position);
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String baseName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so "beach.png" gives ".png".
                String extension = baseName.substring(baseName.lastIndexOf("."));
                if(asWallpaper) {
                    if(baseName != null && !"".equals(baseName)) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if(baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                File picturesDir;
                // From Froyo on, the public Pictures directory comes from Environment; earlier
                // versions build the same path by hand under external storage. Both add the app's
                // subfolder.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fun race 3d 2");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fun race 3d 2");
                }

                if(!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String targetPath = picturesDir.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = uniqueFileUrl(targetPath, baseName, extension);
                }

                Uri targetUri;
                if(targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if(targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                } else {
                    targetUri = null;
                }

                if(targetFile != null) {
                    try {
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(descriptor, targetFile);
                        // Asks the media scanner to index the new file, so gallery apps and the
                        // MediaStore query can see it.
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri);
                        this.sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return targetUri;
            }
        }

        return null;
    }

    // Appends a counter to the base name until no file with that name exists in the directory
    private static String uniqueFileUrl(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File candidate = new File(directory, fileName);
        int counter = 0;

        for(; candidate.exists(); candidate = new File(directory, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * First looks for an existing MediaStore image row whose _data column equals the file's
     * absolute path and returns EXTERNAL_CONTENT_URI with that id appended. Failing that, if the
     * file exists, it inserts a row holding only _data and returns the inserted URI; otherwise it
     * returns null. The cursor is closed on every path.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{"_id"};
        String selection = "_data=? ";
        String[] selectionArgs = new String[]{absolutePath};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        Uri result;
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if(file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            result = null;
        }

        if(cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. The finally block closes
     * input, then output. Closing the buffered output flushes its last bytes, and any close
     * failure is rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

    }

    /**
     * Wraps the share intent in a chooser titled with share_using. It returns null when sharing is
     * disabled or the intent could not be built.
     */
    private Intent buildShareChooser(int position) {
        if(this.shareAllowed) {
            Intent shareIntent = this.buildShareIntent(position);
            if(shareIntent != null) {
                return Intent.createChooser(shareIntent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension, so each share writes a new file. The copy
     * is then exposed through a content URI in EXTRA_STREAM. Any exception during copy or URI
     * creation returns null, so the caller starts nothing.
     */
    private Intent buildShareIntent(int position) {
        if(this.shareAllowed) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getAssetPath(position);
            if(assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File shareFile = new File(this.getFilesDir(), fileName);

                try {
                    byte[] buffer = new byte[1024];
                    try(InputStream input = this.getAssets().open(assetPath); FileOutputStream output = new FileOutputStream(shareFile)) {
                        int read;
                        // Copies in 1024-byte chunks and stops when read returns 0 or -1.
                        while((read = input.read(buffer, 0, 1024)) > 0) {
                            output.write(buffer, 0, read);
                        }
                    }
                    // The authority is the package name plus ".provider", for example
                    // com.mivorio.dev893577.app1067198.provider.
                    Uri contentUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", shareFile);
                    // The receiving app may read the content URI in EXTRA_STREAM.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", contentUri);
                    return intent;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Maps a page position to its asset path under the fixed gallery folder. Example: position 0
     * with files[0] = "a.jpg" gives the folder prefix plus "a.jpg". Negative positions, positions
     * past the end and blank entries all return the empty literal, which callers test for.
     */
    private String getAssetPath(int position) {
        String[] files = this.getResources().getStringArray(R.array.Gallery225602_photo_files);
        String path = "";
        if(position >= 0) {
            if(position < files.length && !"".equals(files[position])) {
                path = "Gallery225602/gallery_1067198_893577_225602/" + files[position];
            }
        }

        return path;
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
        // The same listener serves OK and Cancel, so the listener must check which button was
        // pressed.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery225602_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned base styles for their pinned counterparts; any other style id is
     * returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared static checker created in the static
        // initializer.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // Items from the XML menu are removed when their feature is disabled, so
            // onOptionsItemSelected only sees enabled actions.
            if(!this.captionsAllowed) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareAllowed) {
            // The share item is added in code with id R.id.share, so onOptionsItemSelected routes
            // it to the share case.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Code 2 is the wallpaper request from setWallpaperWithPermission. An empty grant array or a
     * denial does nothing, and every other code goes to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applyWallpaperForPosition(this.pager.getCurrentItem());
        }

    }

    public void onDelayedAdLoad() {
        // Repeats the banner load from onCreate into the same layout.
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout, AdPlacement.CONTENT);
    }

    static {
        // Runs once when the class loads, before any instance calls isParentReachable.
        parentChecker = new ParentActivityChecker();
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby fragments alive. fragmentRefs maps each position
     * to a weak reference of its fragment, so the activity can reach live pages without keeping
     * destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The file, title and caption arrays are read in parallel by position, so titles and
         * captions need at least as many entries as files. The new fragment receives the current
         * captionsVisible and captionPreferences.
         */
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if(resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery225602_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery225602_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery225602_photo_captions);
                if(files != null && titles != null && captions != null) {
                    String path = "Gallery225602/gallery_1067198_893577_225602/" + files[position];
                    return PhotoViewerFragment.newInstance(path, titles[position], captions[position], captionsVisible, captionPreferences);
                }
            }

            return null;
        }

        public int getCount() {
            // The page count equals the number of file entries, which is the same array
            // getAssetPath indexes.
            return getResources().getStringArray(R.array.Gallery225602_photo_files).length;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                // Clears any earlier reference for this position before storing the new one, so
                // each position holds one reference.
                WeakReference<Fragment> oldReference = this.fragmentRefs.get(position);
                if(oldReference != null) {
                    oldReference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the referent but leaves the map entry in place. Later lookups get a reference
            // whose get() returns null, and the caption loop skips it.
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }
    }

    /**
     * A non-static inner class, so onReceive can read and clear the activity's
     * awaitingWallpaperResult. Its single instance is created with the activity, registered in
     * onCreate and unregistered in onDestroy.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // The toast appears only for the first WALLPAPER_CHANGED after this activity set a
            // wallpaper. Clearing the flag keeps later changes silent.
            if(awaitingWallpaperResult) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                awaitingWallpaperResult = false;
            }

        }
    }
}
