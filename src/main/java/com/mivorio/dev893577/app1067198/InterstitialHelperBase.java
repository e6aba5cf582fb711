/*
 * Base class for interstitial-ad helpers: subclasses supply loading, readiness, display and a mode
 * from getState, and this class decides when the caller's follow-up action runs relative to the
 * ad. showInterstitial stores the action, then runs it at once, after a successful show or when
 * showing fails, depending on the mode; onShowFinished and onLoadFailed let subclasses trigger it
 * later. runPendingAction clears the action after running it, so later triggers find nothing to
 * run. Every path that runs it also notifies AdBannerLoader. Static fields hold one app-wide local
 * broadcast receiver that records audio state.
 */
package com.mivorio.dev893577.app1067198;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (intent != null) {
        if ("".equals(intent.getAction())) {
          final String stateAsString = intent.getStringExtra("");
          final AudioStateHolder.AudioState state = AudioStateHolder.AudioState.valueOf(stateAsString);
          switch (state) {
            case Paused:
              // Only the Paused state while audioPaused is set stores the item and clears the
              // flag; other states are ignored.
              if (audioPaused) {
                lastAudioItem = intent.getParcelableExtra("");
                audioPaused = false;
              }
              break;
            default:
              break;
          }
        }
      }
    }
  }

  static LocalBroadcastManager localBroadcastManager = null;
  static Context appContext = null;
  static AudioServiceReceiver audioServiceReceiver = null;
  static boolean audioPaused = false;
  static AudioItem lastAudioItem = null;

  boolean available = true;
  private Runnable pendingAction = null;

  /**
   * The first helper made registers the AudioServiceReceiver, once for the whole app.
   */
  protected InterstitialHelperBase(Context context) {
    // Storing the application context keeps the static field from holding on to an activity.
    if (localBroadcastManager == null) {
      appContext = context.getApplicationContext();
      localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, new IntentFilter(""));
    }
  }

  protected abstract boolean canShowFrom(Activity from);

  protected abstract boolean isReady();

  protected abstract void load();

  protected abstract boolean tryShow();

  protected void onAdClosed() {
    // Base method does nothing
  }

  protected final void onLoadFailed() {
    // A failed load runs the stored action only in the ON_LOAD_FAILED and ON_FINISHED modes.
    if ((getState() == PendingActionMode.ON_LOAD_FAILED) || (getState() == PendingActionMode.ON_FINISHED)) {
      runPendingAction();
    }
    AdBannerLoader.onInterstitialFinished();
  }

  protected final void onShowFinished() {
    if (getState() == PendingActionMode.ON_FINISHED) {
      runPendingAction();
    }
    AdBannerLoader.onInterstitialFinished();
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  protected abstract int getState();

  protected abstract boolean isLoading();

  public final boolean showInterstitial(Runnable onFinish) {

    pendingAction = onFinish;

    // In IMMEDIATE mode the action runs before the ad is even tried.
    if (getState() == PendingActionMode.IMMEDIATE) {
      runPendingAction();
      AdBannerLoader.onInterstitialFinished();
    }

    boolean shown = tryShow();

    if (shown) {
      if (getState() == PendingActionMode.AFTER_SHOW) {
        runPendingAction();
        AdBannerLoader.onInterstitialFinished();
      }
    } else {
      // When the ad cannot be shown, the action runs whatever the mode, so the caller's follow-up
      // is not lost.
      runPendingAction();
      AdBannerLoader.onInterstitialFinished();
    }

    return shown;
  }
}
