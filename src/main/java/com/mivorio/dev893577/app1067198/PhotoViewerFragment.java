/*
 * newInstance stores the path, title, caption and caption flag in the arguments, and onCreateView
 * reads them back each time it builds the view, loading the photo from the app's assets with
 * Glide. setCaptionVisible writes the flag into the arguments before it touches the panel. A page
 * with no view yet, or one recreated later, therefore still shows the latest state. The panel
 * reference is held only between onCreateView and onDestroyView.
 */
package com.mivorio.dev893577.app1067198;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of a gallery: the asset photo with its title and caption. Everything it shows is kept
 * in its arguments, so a recreated page shows the same, caption state included.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private CaptionPreferences captionPreferences;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionsVisible, CaptionPreferences captionPreferences) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // Kept only on this instance and not in the arguments, so it is null after recreation and
        // onCreate fills it from the singleton.
        fragment.captionPreferences = captionPreferences;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (captionPreferences == null) {
            captionPreferences = CaptionPreferences.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ImageView photo = view.findViewById(R.id.photo);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + getArguments().getString(ARG_PATH))).into(photo);
        // A long press on the photo opens the screen's context menu.
        registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(getArguments().getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // A missing flag reads as false, so captions start hidden.
        captionPanel.setVisibility(getArguments().getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment holds no view after it is gone; setCaptionVisible then only
        // updates the arguments.
        captionPanel = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is true. A page without its
     * view yet takes the state when the view is made.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        // The existing Bundle is changed in place rather than replaced through setArguments, so
        // the new value is saved with the fragment's state.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // No view yet, or none any more: the stored flag is applied when the next view is made.
        if (captionPanel == null) {
            return;
        }
        if (animate) {
            // Alpha goes from 0 to 1 when showing and from 1 to 0 when hiding.
            AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            fade.setDuration(captionPreferences.getFadeDuration());
            captionPanel.startAnimation(fade);
        }
        // Visibility is set whether or not there is a fade.
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
