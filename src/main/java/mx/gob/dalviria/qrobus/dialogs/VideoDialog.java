/*
 * Shows a video from a URL in an alert dialog with a transparent window background, using
 * ExoPlayer inside a StyledPlayerView.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import mx.gob.dalviria.qrobus.R;

/**
 * Plays videoUrl in an ExoPlayer. The player is created with the dialog, started on every resume,
 * paused on every pause, and released on destroy. The URL is kept when the dialog is recreated.
 */
public class VideoDialog extends DialogFragment {

    private StyledPlayerView playerView;
    private ExoPlayer exoPlayer;

    private String videoUrl;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_video, null);
        this.playerView = view.findViewById(R.id.playerView);

        // A new player is built each time the dialog is created and is bound to the view before
        // the media item is set.
        exoPlayer = new ExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(exoPlayer);
        // On recreation setVideoUrl is not called again, so the URL is read back from the
        // "videoUrl" key written in onSaveInstanceState. On first creation the value from
        // setVideoUrl is used, so that setter must be called before show().
        if (savedInstanceState != null)
            videoUrl = savedInstanceState.getString("videoUrl");
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(this.videoUrl));
        exoPlayer.setMediaItem(mediaItem);
        // prepare only loads the media; playback starts in onResume.
        exoPlayer.prepare();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        exoPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        exoPlayer.pause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoUrl", videoUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release comes last because a released player cannot be used again; onPause has already
        // paused it.
        exoPlayer.stop();
        exoPlayer.release();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
