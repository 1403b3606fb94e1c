package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the gallery: a photo from the app's assets, loaded with Glide, under a panel with
 * its title and caption that can be shown or hidden, with a fade when asked. A long press on the
 * photo opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTION_VISIBLE = "captionVisible";
    static final long CAPTION_FADE_MILLIS = 300;

    private boolean captionVisible;
    private View captionPanel;

    /**
     * The page for the photo at assetPath. The screen's adManager is shared by its pages; the
     * pages place no ads of their own, so it is not kept.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsShown, AdManager adManager) {
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTION_VISIBLE, captionsShown);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = (savedInstanceState != null) ? savedInstanceState : getArguments();
        captionVisible = state.getBoolean(CAPTION_VISIBLE, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        setCaptionVisible(captionVisible, false);
        ImageView photo = view.findViewById(R.id.photo);
        // A long press opens the screen's context menu for the photo.
        registerForContextMenu(photo);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ASSET_PATH))).into(photo);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionPanel = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CAPTION_VISIBLE, captionVisible);
    }

    /** Shows or hides the title and caption; animate fades them in or out. */
    public void setCaptionVisible(final boolean visible, boolean animate) {
        captionVisible = visible;
        final View panel = captionPanel;
        if (panel == null) {
            // Applied when the view is made.
            return;
        }
        panel.animate().cancel();
        if (animate) {
            if (visible && (panel.getVisibility() != View.VISIBLE)) {
                panel.setAlpha(0f);
                panel.setVisibility(View.VISIBLE);
            }
            panel.animate().alpha(visible ? 1f : 0f).setDuration(CAPTION_FADE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            panel.setAlpha(1f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
