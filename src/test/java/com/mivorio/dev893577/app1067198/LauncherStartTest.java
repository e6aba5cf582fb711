/*
 * Finds the app's single MAIN/LAUNCHER activity through the package manager and builds it with
 * that same intent. It then checks the action bar title, the URL the WebView loaded and the first
 * view of the banner layout. The WebView check reads the URL that Robolectric's shadow recorded,
 * so no page is rendered. Finally it draws the whole window into a bitmap and writes it as a PNG.
 */
package com.mivorio.dev893577.app1067198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: the manifest's MAIN/LAUNCHER activity opens with its toolbar title, its page and its
 * banner; a screenshot of it is saved to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {

    @Test
    public void launcherOpensWithTitlePageAndBanner() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher must exist; with several, which one runs would depend on query
        // order.
        assertEquals(1, launchers.size());
        // asSubclass throws ClassCastException if the manifest names something that is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Home", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage963356/index.html", shadowOf(webView).getLastLoadedUrl());
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        // The banner has to be the first child of the ad layout; here its text comes from
        // PlaceholderBannerView.
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());

        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after setup and idle; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File screenshot = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so Android ignores the quality value for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(screenshot.length() > 0);
        System.out.println("Screenshot of " + launcher.getSimpleName() + ": " + screenshot);
    }
}
