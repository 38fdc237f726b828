/*
 * Plays a chosen video on a loop and lets the user confirm it, returning its URI as the result.
 * The URI is read from the launching intent, a bitmap frame loaded by Glide covers the video until
 * the first frame renders, and the confirm button sends the same URI back with RESULT_OK before
 * finishing.
 */
package com.valdanor.merchant.image_select;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.valdanor.merchant.image_editor.ImageEditorResources;

public class VideoPreviewActivity extends BaseFragmentActivity {
    private ImageView coverView;
    private VideoView videoView;
    /**
     * Read once from the "VIDEO_SELECTED_URI" extra and sent back under the same key on confirm.
     */
    private Uri videoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ImageEditorResources.Layouts.activity_video_preview);
        setStatusBarColorRes(ImageEditorResources.Colors.video_status_bar, false);
        // The URI must be read before the views are set up, because both the cover and the video
        // view load from it.
        readVideoUri();
        setupVideoViews();
    }

    private void readVideoUri() {
        videoUri = getIntent().getParcelableExtra("VIDEO_SELECTED_URI");
    }

    /**
     * setup video view.
     */
    private void setupVideoViews() {
        titleBar = findViewById(ImageEditorResources.ImageEditorIds.title_bar);
        videoView = findViewById(ImageEditorResources.ImageEditorIds.video_view);
        coverView = findViewById(ImageEditorResources.ImageEditorIds.video_cover);
        // Glide loads the video URI as a bitmap so the cover shows a still frame while the player
        // prepares.
        Glide.with(this)
                .asBitmap()
                .load(videoUri)
                .into(coverView);
        titleView = findViewById(ImageEditorResources.ImageEditorIds.title_text);
        actionView = findViewById(ImageEditorResources.ImageEditorIds.action_button);
        actionView.setBackground(getResources().getDrawable(ImageEditorResources.Drawables.video_action_background));
        actionView.setText(ImageEditorResources.Strings.video_confirm);
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        videoView.setOnClickListener(this);

        titleView.setText(ImageEditorResources.Strings.video_preview_title);

        titleBar.setOnClickListener(this);
        actionView.setOnClickListener(this);

        // Playback starts as soon as the player is prepared and then repeats; the info listener is
        // attached here because it needs the prepared player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        // The first rendered frame hides the cover and consumes the event; every
                        // other code is left unhandled.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            coverView.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first, such as those on the title bar, before the
        // views of this screen are checked.
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == ImageEditorResources.ImageEditorIds.video_view) {

        } else if (viewId == ImageEditorResources.ImageEditorIds.action_button) {
            Intent ret = new Intent();
            ret.putExtra("VIDEO_SELECTED_URI", videoUri);
            setResult(RESULT_OK, ret);
            finish();
        }
    }
}
