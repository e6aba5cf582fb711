/*
 * Robolectric tests of the ad flow: banner placement, banners held back while an interstitial
 * shows, when each PendingActionMode runs its action, and how the audio receiver reacts.
 * Interstitials appear as AlertDialogs, and closing one clicks the positive button and idles the
 * main looper so posted callbacks run. Static state in AdBannerLoader and InterstitialHelperBase
 * lasts across screens, so the loops close each interstitial before their next case.
 */
package com.mivorio.dev893577.app1067198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Runs everything queued on the main looper, so callbacks posted by dialogs and helpers have
     * fired before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails if any child of the content ad layout isn't a TextView reading Ad, then returns how
     * many children there are.
     */
    private static int bannerCount(Activity screen) {
        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        for (int i = 0; i < ads.getChildCount(); i++) {
            assertEquals("Ad", ((TextView) ads.getChildAt(i)).getText().toString());
        }
        return ads.getChildCount();
    }

    /**
     * Takes the most recent dialog to be the interstitial, so no other dialog may have opened
     * since.
     */
    private static void closeInterstitial() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void galleryShowsTheBanner() {
        // setup runs create, start and resume, so the banner is in place by the time it is
        // counted.
        Activity gallery = Robolectric.buildActivity(Gallery225604_Content.class).setup().get();
        assertEquals(1, bannerCount(gallery));
    }

    @Test
    public void bannerAskedForDuringTheInterstitialAppearsWhenItCloses() {
        Activity page = Robolectric.buildActivity(Custompage963356.class).setup().get();
        // A null action: only the showing state matters here, and the dialog belongs to another
        // screen.
        new PlaceholderInterstitialHelper(page, PendingActionMode.ON_FINISHED).showInterstitial(null);
        Activity gallery = Robolectric.buildActivity(Gallery225606_Content.class).setup().get();
        // The gallery's request is refused while the other screen's interstitial is up, and the
        // gallery is remembered.
        assertEquals(0, bannerCount(gallery));

        closeInterstitial();
        // The count reaches 1 only if closing leads to the gallery's onDelayedAdLoad loading its
        // banner.
        assertEquals(1, bannerCount(gallery));
    }

    @Test
    public void pendingActionRunsOnceAtTheModesPoint() {
        Activity activity = Robolectric.buildActivity(Custompage963356.class).setup().get();
        // {mode, runs after show, runs after close}
        int[][] cases = {
                {PendingActionMode.IMMEDIATE, 1, 1},
                {PendingActionMode.AFTER_SHOW, 1, 1},
                {PendingActionMode.ON_FINISHED, 0, 1},
                {PendingActionMode.ON_LOAD_FAILED, 0, 0},
        };
        // IMMEDIATE and AFTER_SHOW both read 1 straight away because the dialog is already on
        // screen when showInterstitial returns; closing never adds a second run. ON_LOAD_FAILED
        // stays at 0 because the ad here never fails.
        for (int[] c : cases) {
            final int[] runs = {0};
            // True means the dialog could be shown.
            assertTrue(new PlaceholderInterstitialHelper(activity, c[0]).showInterstitial(new Runnable() {
                @Override
                public void run() {
                    runs[0]++;
                }
            }));
            // The mode number in the message names the failing row.
            assertEquals("mode " + c[0], c[1], runs[0]);
            closeInterstitial();
            assertEquals("mode " + c[0], c[2], runs[0]);
        }
    }

    @Test
    public void loadFailureReleasesTheActionForOnLoadFailedAndOnFinished() {
        Activity activity = Robolectric.buildActivity(Custompage963356.class).setup().get();
        // Each row holds a mode and the runs expected after two load failures.
        int[][] cases = {
                {PendingActionMode.ON_LOAD_FAILED, 1},
                {PendingActionMode.ON_FINISHED, 1},
                {PendingActionMode.AFTER_SHOW, 0},
        };
        for (int[] c : cases) {
            final int[] runs = {0};
            PlaceholderInterstitialHelper helper = new PlaceholderInterstitialHelper(activity, c[0]);
            helper.showInterstitial(new Runnable() {
                @Override
                public void run() {
                    runs[0]++;
                }
            });
            // Reset because AFTER_SHOW has already run once at show time; only runs caused by the
            // failures are counted.
            runs[0] = 0;
            helper.onLoadFailed();
            // Called twice to prove the action runs at most once: the expected count is 1, not 2.
            helper.onLoadFailed();
            assertEquals("mode " + c[0], c[1], runs[0]);
            // Closes the dialog so the next case starts with no interstitial showing.
            closeInterstitial();
        }
    }

    @Test
    public void actionRunsAtOnceWhenTheInterstitialCannotShow() {
        Activity activity = Robolectric.buildActivity(Custompage963356.class).setup().get();
        // A finishing activity can't show the dialog, so showInterstitial returns false and runs
        // the action at once, even in ON_LOAD_FAILED mode.
        activity.finish();
        final int[] runs = {0};
        assertFalse(new PlaceholderInterstitialHelper(activity, PendingActionMode.ON_LOAD_FAILED).showInterstitial(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        }));
        assertEquals(1, runs[0]);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Accepts either no dialog at all or one that isn't showing.
        assertTrue(shown == null || !shown.isShowing());
    }

    @Test
    public void audioServiceReceiverTakesTheItemOnlyWhilePaused() {
        Activity activity = Robolectric.buildActivity(Custompage963356.class).setup().get();
        // Built only so the helper's receiver is registered; the instance itself is never used.
        new PlaceholderInterstitialHelper(activity, PendingActionMode.IMMEDIATE);
        Intent paused = new Intent("").putExtra("", AudioStateHolder.AudioState.Paused.name());
        AudioItem kept = new AudioItem();

        // Not paused: the broadcast must leave lastAudioItem alone, which is checked by identity
        // with kept.
        InterstitialHelperBase.audioPaused = false;
        InterstitialHelperBase.lastAudioItem = kept;
        // sendBroadcastSync delivers to the receiver on this thread before it returns.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(paused);
        assertTrue(InterstitialHelperBase.lastAudioItem == kept);

        // Paused: the receiver must clear the flag and replace the item, so identity with kept no
        // longer holds.
        InterstitialHelperBase.audioPaused = true;
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(paused);
        assertFalse(InterstitialHelperBase.audioPaused);
        assertFalse(InterstitialHelperBase.lastAudioItem == kept);
    }
}
