/*
 * Shows the gallery's bundled asset photos in a swipeable pager and lets the user share the
 * current photo or set it as wallpaper. The adapter builds one PhotoViewerFragment per entry of
 * the photo-file string array and keeps weak references to them, so the caption toggle can reach
 * every live page, while page-change callbacks push the shared captionsVisible flag into pages as
 * they come into view. Wallpaper requests pass through the storage-permission check, then either
 * stream the asset straight to WallpaperManager or copy it into public Pictures storage, resolve a
 * media-store URI and offer an attach-data chooser. Sharing copies the asset into private files
 * and exposes it through a file provider, and wallpaperChangePending links a direct wallpaper
 * write to the WALLPAPER_CHANGED receiver that confirms it.
 */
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

public class Gallery225606_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

  private static MivorioActivity.ParentActivityChecker parentChecker = new ParentActivityChecker();

  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager photoPager;
  int selectedIndex = -1;
  /**
   * When true, onCreate opens the pager at the page given by the launching intent's index_position
   * extra.
   */
  private boolean restorePositionEnabled = true;
  /**
   * Read once per instance; it gates the wallpaper menu entries and both wallpaper paths.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the captions item, so captions cannot be toggled.
   */
  private boolean captionsAllowed = true;
  private final BroadcastReceiver wallpaperResultReceiver = new WallpaperResultReceiver();
  /**
   * Set just before a direct WallpaperManager write and cleared on IOException; the receiver shows
   * its success toast only while this is true and then clears it.
   */
  private boolean wallpaperChangePending = false;
  /**
   * Only a starting value; onCreate and onRestoreInstanceState overwrite it, and getItem passes
   * the current value to each new page.
   */
  private boolean captionsVisible = captionsAllowed;
  private CaptionPreferences captionPreferences = null;
  /**
   * Set to 2 in requestStoragePermission; onRequestPermissionsResult matches the literal 2, so the
   * two must stay equal.
   */
  private int storageRequestCode;

  /**
   * Saves the image to a public location and returns the resulting URI, if
   * any.
   *
   * @return The URI of the new image or possibly null.
   */
  private Uri exportImage(final int index, final boolean wallpaper) {
    // getPhotoAssetPath signals an index with no asset by returning the empty string it starts
    // from.
    final String inputUrl = this.getPhotoAssetPath(index);

    if (inputUrl != "") {

      Uri inputUri = Uri.parse(inputUrl);
      if (inputUri != null) {

        String inputFilename = inputUri.getLastPathSegment();

        // The extension keeps its dot and is taken from the last dot, so beach.png gives .png.
        String extension = inputFilename.substring(inputFilename.lastIndexOf("."));
        String prefix = inputFilename;

        // Wallpaper exports take the prefix wallpaper plus the asset's extension, so repeated
        // exports become wallpaper.png, wallpaper1.png and so on through buildUniqueFileUrl.
        if (wallpaper) {
          if (inputFilename != null && !"".equals(inputFilename)) {
            extension = inputFilename.substring(inputFilename.lastIndexOf("."));
            prefix = "wallpaper";
          } else {
            extension = ".jpg";
            prefix = "wallpaper";
          }
        } else {
          if (inputFilename == null || "".equals(inputFilename)) {
            extension = ".jpg";
            prefix = "image";
          }
        }

        File outputDirectory;
        // From FROYO on the public Pictures directory is asked for; older builds build the same
        // Pictures path by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          outputDirectory = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), File.separator + "Fun race 3d 2");
        } else {
          outputDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fun race 3d 2");
        }

        // Parent folders are created too; if creation fails, the FileOutputStream in
        // copyAssetToFile throws and the catch below handles it.
        if (!outputDirectory.exists()) {
          outputDirectory.mkdirs();
        }

        Uri outputUri = null;
        String outputPath = outputDirectory.getAbsolutePath();

        if (outputPath != null) {
          String outputUrl = buildUniqueFileUrl(outputPath, prefix, extension);
          if (outputUrl != null) {
            outputUri = Uri.parse(outputUrl);
          }
        }

        File outputFile = null;
        if (outputUri != null) {
          outputFile = new File(outputUri.getPath());
        }

        if (outputFile != null) {

          try {
            // openFd throws IOException for assets stored compressed in the APK; that is caught
            // below, the failure is shown and the URI is still returned.
            final AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(inputUrl);
            copyAssetToFile(fileDescriptor, outputFile);

            // Make media store library aware of the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
          } catch (IOException e) {
            e.printStackTrace();
            outputFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }

        }

        // The planned URI is returned even when the copy failed; the partial copy is deleted, so
        // findMediaStoreUri then finds no file.
        return outputUri;
      }

    }

    return null;

  }

  /**
   * Finds the media store URI of the given file, adding a new entry if the
   * file exists but is not known yet.
   */
  private static Uri findMediaStoreUri(Context context, File imageLocation) {
    String filePath = imageLocation.getAbsolutePath();
    Uri result = null;
    // Looks for an existing media-store row whose DATA column equals the absolute path; only the
    // _ID column is needed.
    Cursor mediaRow = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DATA + "=? ",
            new String[]{filePath}, null);
    // The first matching id is appended to the images content URI, so id 42 gives the images media
    // URI ending in /42.
    if (mediaRow != null && mediaRow.moveToFirst()) {
      int idColumnIndex = mediaRow.getColumnIndex(MediaStore.MediaColumns._ID);
      int id = mediaRow.getInt(idColumnIndex);
      result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else if (imageLocation.exists()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, filePath);
      result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    // The cursor is closed on both the found and the insert path before returning.
    if (mediaRow != null) {
      mediaRow.close();
    }

    return result;
  }

  /**
   * @return A URL which does not conflict with any existing file in the given
   * folder.
   */
  private static String buildUniqueFileUrl(String folderUrl, String prefix, String suffix) {
    // The bare name is tried first, then numbers from 1 are inserted before the suffix: if
    // wallpaper.jpg and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
    String fileName = prefix + suffix;
    int count = 0;
    File file = new File(folderUrl, fileName);
    while (file.exists()) {
      count++;
      fileName = prefix + count + suffix;
      file = new File(folderUrl, fileName);
    }
    // Only a name is chosen; the file itself is created later by the copy.
    return "file://" + folderUrl + File.separator + fileName;
  }

  /**
   * Every wallpaper action goes through here: with the permission already held setWallpaper runs
   * at once, otherwise it runs from onRequestPermissionsResult after a grant.
   */
  private void requestStoragePermission() {
    storageRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

      // When a rationale is due, the system request is made only after the user accepts the
      // dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both dialog buttons share this listener, so the button id tells accept from
                    // cancel; cancel does nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                      ActivityCompat.requestPermissions(Gallery225606_Content.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              storageRequestCode);
                    }
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2);
      }
    } else {
      setWallpaper(photoPager.getCurrentItem());
    }
  }

  private void updateFragmentState(final int i, final boolean visible, final boolean fromMenu) {
    // Out-of-range positions are ignored, which covers the position + 1 that onPageScrolled passes
    // while on the last page.
    if (i >= 0 && i < pagerAdapter.getCount()) {
      // instantiateItem returns the page's existing fragment or builds one through getItem, and it
      // refreshes the weak reference in fragmentRefs.
      PhotoViewerFragment f = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, i);
      if (f != null) {
        f.setCaptionVisible(visible, fromMenu);
      }
    }
  }

  /**
   * Saves the specified asset data to the given file.
   *
   * @throws IOException if reading or writing fails
   */
  private static void copyAssetToFile(final AssetFileDescriptor asset, final File file)
          throws IOException {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      // Copies in 8 KB chunks until read returns -1; createInputStream reads only this asset's
      // byte range.
      final byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(asset.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(file));
      int bytesRead;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Input is closed before output, and an IOException from closing is rethrown to exportImage
      // like a copy failure.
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

  private void showPermissionRationale(String rationale,
          DialogInterface.OnClickListener onClick) {
    // The same listener is passed for both buttons; it checks the button id itself.
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .create();
    dialog.show();
  }

  /**
   * @param index specifies which image should be shared
   * @return the newly created Intent or null
   */
  private Intent createShareIntent(final int index) {
    // This method returns an Intent for sharing the selected picture.
    if (shareEnabled) {
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("image/*");
      final String url = getPhotoAssetPath(index);
      if (url != "") {
        // The copy is named by the current time in milliseconds plus the asset's extension, such
        // as 123456789.jpg, so each share writes a new file in the app's private files directory.
        final String extension = url.substring(url.lastIndexOf("."));
        final String fileName = System.currentTimeMillis() + extension;
        final File outputFile = new File(getFilesDir(), fileName);

        try {
          final byte[] buffer = new byte[1024];
          try (final InputStream in = getAssets().open(url); final FileOutputStream out = new FileOutputStream(outputFile)) {
            int read;
            // Stops once read returns zero or less; -1 marks end of stream.
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
              out.write(buffer, 0, read);
            }
          }
          // The file provider authority is the package name plus .provider, and the read-grant
          // flag lets the receiving app open the private file through this URI.
          final Uri outputFileUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), //context
                  getPackageName() + ".provider",
                  outputFile);
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, outputFileUri);
        } catch (Exception ex) {
          shareIntent = null;
        }
        return shareIntent;
      }

      return null;
    }
    return null;
  }

  /**
   * @param index specifies which photo to share
   * @return the newly created share chooser or null
   */
  private Intent createShareChooser(int index) {
    // Returns null when sharing is off or the intent could not be built; both callers then skip
    // startActivity.
    if (shareEnabled) {
      final Intent shareIntent = createShareIntent(index);
      if (shareIntent != null) {
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    return null;
  }

  private String getPhotoAssetPath(int index) {
    String photoUrl = "";

    final String[] assets = getResources().getStringArray(R.array.Gallery225606_photo_files);
    // An index out of range or an empty array entry leaves the empty path.
    if (index >= 0 && index < assets.length && !"".equals(assets[index])) {
      // Builds a path relative to the assets root: an entry a.jpg gives
      // Gallery225606/gallery_1067198_893577_225606/a.jpg, the same path getItem passes to each
      // page.
      photoUrl = "Gallery225606" + File.separator
              + "gallery_1067198_893577_225606" + File.separator
              + assets[index];
    }

    return photoUrl;
  }

  private void setWallpaper(final int index) {
    if (wallpaperEnabled) {
      // Allow the fallback if the OS does not support it
      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperFallback.prefersChooser()) {
        final String photoUrl = getPhotoAssetPath(index);
        if (photoUrl != "") {
          try {
            // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast that follows
            // shows the success toast, and it is lowered on IOException so a later change from
            // elsewhere shows nothing.
            wallpaperChangePending = true;
            try (final InputStream asset = getResources().getAssets().open(photoUrl)) {
              WallpaperManager.getInstance(this).setStream(asset);
            }
            this.getActivityTitleForAnalytics();
          } catch (final IOException e) {
            wallpaperChangePending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                    Toast.LENGTH_LONG).show();
          }
        }
      } else {
        launchSetAsWallpaper(index);
      }
    }
  }

  /**
   * Exports a copy into public storage, looks up its media-store URI and asks the user to pick an
   * app through an ACTION_ATTACH_DATA chooser with read and write grants.
   */
  private void launchSetAsWallpaper(final int index) {
    if (wallpaperEnabled) {
      final String photoUrl = getPhotoAssetPath(index);
      if (photoUrl != "") {
        // wallpaperEnabled is true inside this branch, so the export is always named as a
        // wallpaper.
        final Uri outputUri = exportImage(index, wallpaperEnabled);
        File imageFile = new File(outputUri.getPath());
        final Uri intentUri = findMediaStoreUri(this, imageFile);
        // Without a media-store URI for the exported file nothing is launched and no message is
        // shown.
        if (intentUri != null) {
          final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(intentUri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                  | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent intentChooser = Intent.createChooser(
                  intent,
                  getString(R.string.set_as_chooser_title));
          // NEW_TASK lets the chosen app run in its own task.
          intentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.getActivityTitleForAnalytics();
          try {
            startActivity(intentChooser);
          } catch (ActivityNotFoundException e) {

            // When no app can handle the chooser, WallpaperFallback is started if available;
            // otherwise the asset is streamed to WallpaperManager as in setWallpaper.
            if (WallpaperFallback.isAvailable()) {
              WallpaperFallback.start(this);
            } else {
              try {
                if (photoUrl != "") {
                  try {
                    wallpaperChangePending = true;
                    try (final InputStream asset = getResources().getAssets().open(photoUrl)) {
                      WallpaperManager.getInstance(this).setStream(asset);
                    }
                    this.getActivityTitleForAnalytics();
                  } catch (final IOException ec) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                  }
                }
              } catch (final NullPointerException npe) {
              }
            }

          }
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery225606_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected int getDetailOverridesResId() {
    // Unpinned detail styles are swapped for their pinned counterparts; any other style passes
    // through unchanged.
    int style = super.getDetailOverridesResId();
    if (style == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      style = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (style == R.style.DetailOverrides_UnpinnedNoImage) {
      style = R.style.DetailOverrides_PinnedNoImage;
    }
    return style;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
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
  public boolean onContextItemSelected(final MenuItem item) {
    // Group ids match those added in onCreateContextMenu: 1 is wallpaper, 3 is share, 2 is
    // consumed with no action.
    final int index = photoPager.getCurrentItem();
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Set Wallpaper
          if (wallpaperEnabled) {
            requestStoragePermission();
          }
          break;
        case 2:
          break;
        case 3:
          // Share
          if (shareEnabled) {
            final Intent shareIntent = createShareChooser(index);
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery225606_activity_title);
    // A saved state wins and defaults to true when the key is missing; a fresh launch starts from
    // captionsAllowed.
    this.captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
    // Set before the adapter is created, because getItem hands it to every new page.
    this.captionPreferences = CaptionPreferences.getInstance(this);
    final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    registerReceiver(wallpaperResultReceiver, filter);
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    photoPager = findViewById(R.id.pager);
    // The 16 dp page gap is converted to pixels for the device, so a density of 2.0 gives 32 px.
    photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
    photoPager.setAdapter(pagerAdapter);
    photoPager.setOnPageChangeListener(this);

    if (restorePositionEnabled) {
      int position = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        position = extras.getInt("index_position", -1);
      }
      if (position != -1) {
        // Jumps without animation; a missing extra or -1 leaves the pager on its first page.
        photoPager.setCurrentItem(position, false);
      }
    }

    AdBannerLoader.loadBanner(
            this, findViewById(R.id.contentAdLayout),
            AdPlacement.CONTENT);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    // Group ids 1 and 3 are the values onContextItemSelected switches on.
    if (wallpaperEnabled) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!captionsAllowed) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    // Add the share option
    if (shareEnabled) {
      // Share is added in code rather than from the menu resource, and always shown as an action
      // with its icon.
      MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner into the same layout and placement that onCreate uses.
    AdBannerLoader.loadBanner(
            this, findViewById(R.id.contentAdLayout),
            AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperResultReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.share:
        final Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }
        return true;
      case R.id.set_as_wallpaper:
        // Set as Wallpaper
        requestStoragePermission();
        return true;
      case R.id.captions:
        // The flipped flag is applied to the current page with fromMenu true and to every other
        // live page with fromMenu false.
        this.captionsVisible = !this.captionsVisible;
        final int newPageIndex = photoPager.getCurrentItem();
        this.updateFragmentState(newPageIndex, this.captionsVisible, true);
        for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
          Fragment registered = null;
          // References cleared by destroyItem give null and are skipped, so only pages still held
          // by the adapter are updated.
          final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
          if (ref != null) {
            registered = ref.get();
          }
          final PhotoViewerFragment fragment = (PhotoViewerFragment) registered;
          if (i != newPageIndex && fragment != null) {
            fragment.setCaptionVisible(this.captionsVisible, false);
          }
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
  public void onRequestPermissionsResult(int requestCode,
          String[] permissions, int[] grantResults) {
    if (requestCode == 2) {
      // A denial does nothing; a grant sets the wallpaper for the page shown now, which may differ
      // from the page current at request time.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Only one permission requested so result should be the same.
        setWallpaper(photoPager.getCurrentItem());
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Uses the same key and default of true as onCreate.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
      // Stored under the key that onCreate and onRestoreInstanceState read back.
      savedInstanceState.putBoolean("CaptionState", captionsVisible);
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  public void onPageScrollStateChanged(final int position) {
  }

  @Override
  public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    // During a swipe the page at position and the one to its right are both partly visible, so
    // both receive the current caption state.
    updateFragmentState(position, this.captionsVisible, false);
    updateFragmentState(position + 1, this.captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    photoPager.activeView = null;
    updateFragmentState(position, this.captionsVisible, false);
  }

  /**
   * A FragmentStatePagerAdapter which keeps weak references to its pages
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps page position to a weak reference, so a page the state adapter has dropped can still be
     * collected; entries are cleared but never removed, leaving at most one per position.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Remove the cached reference when an item no longer requires its fragment.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      final WeakReference<Fragment> ref = this.fragmentRefs.get(position);
      if (ref != null) {
        ref.clear();
      }
    }

    @Override
    public int getCount() {
      // The count is the length of the photo-file array, read again on each call.
      return Gallery225606_Content.this.getResources().getStringArray(R.array.Gallery225606_photo_files).length;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;

      final Resources res = Gallery225606_Content.this.getResources();
      if (res != null) {
        final String[] fileNames = res.getStringArray(R.array.Gallery225606_photo_files);
        final String[] titles = res.getStringArray(R.array.Gallery225606_photo_titles);
        final String[] captions = res.getStringArray(R.array.Gallery225606_photo_captions);
        // titles and captions are indexed by the same position, so those arrays need at least as
        // many entries as the file array.
        if (fileNames != null && titles != null && captions != null) {
          fragment = PhotoViewerFragment.newInstance(
                  "Gallery225606"
                  + File.separator + "gallery_1067198_893577_225606"
                  + File.separator + fileNames[position],
                  titles[position], captions[position], captionsVisible, captionPreferences);
        }
      }
      return fragment;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

      // The superclass returns the page already held for this position or builds one through
      // getItem; the old reference is cleared and replaced by one to the returned fragment.
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        final PhotoViewerFragment fragment = (PhotoViewerFragment) object;

        WeakReference<Fragment> ref = this.fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
        }
        this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return object;
    }

  }

  /**
   * Shows a confirmation once a wallpaper set from this activity has been
   * applied.
   */
  final class WallpaperResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      // WALLPAPER_CHANGED arrives for changes from any source; the flag limits the toast to
      // changes after this activity's own write.
      if (wallpaperChangePending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperChangePending = false;
      }
    }
  }
}
