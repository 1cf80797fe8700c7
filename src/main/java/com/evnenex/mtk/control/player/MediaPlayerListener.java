/*
 * Translates Android MediaPlayer callbacks into the renderer's own player callbacks, passing null
 * wherever a player argument is expected. Preparation drives playback: once the video size is
 * known, it sizes the surface, reports buffering complete, applies the start position and starts
 * the MediaPlayer.
 */
package com.evnenex.mtk.control.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

final class MediaPlayerListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    final PlayerRenderer owner;

    private PlayerRenderer playerCallback;
    private SurfaceHolder surfaceHolder;
    private int videoWidth;
    private int videoHeight;

    /**
     * AsyncMediaPlayerOpener passes the same renderer as both owner and callback; the owner
     * supplies the logger and the start position.
     */
    public MediaPlayerListener(PlayerRenderer _owner, PlayerRenderer playerCallback, SurfaceHolder surfaceHolder) {
        owner = _owner;
        this.playerCallback = null;
        this.surfaceHolder = null;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.playerCallback = playerCallback;
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaplayer, int bufferrate) {
        
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer) {
        playerCallback.onCompletion(null);
    }

    @Override
    public final boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        boolean flag = false;
        // forward MediaPlayer error codes as player error codes 9 and 4
        switch (what) {
            case 1:
            case 200:
                // PlayerRenderer.onError always returns false, so flag stays false here and
                // MediaPlayer then goes on to call onCompletion.
                flag = playerCallback.onError(null, 9, extra);
                break;
            case 100:
                flag = playerCallback.onError(null, 4, extra);
                break;
            // Other codes are swallowed: nothing reaches the renderer and false is returned.
            default:
                break;
        }
        return flag;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaplayer) {
    	owner.logger.debug("MediaPlayer onPrepared!");
        videoWidth = mediaplayer.getVideoWidth();
        videoHeight = mediaplayer.getVideoHeight();
        // If either dimension is 0, nothing below runs, so no buffering-complete event is sent and
        // the player is not started here.
        if (videoWidth != 0 && videoHeight != 0) {
        	surfaceHolder.setFixedSize(videoWidth, videoHeight);
            playerCallback.onBufferingComplete(null);
            // The seek is issued and start follows at once, without waiting for onSeekComplete.
            if (owner.startPosition>0)
            	mediaplayer.seekTo(owner.startPosition);
            mediaplayer.start();
        }
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaplayer) {
    	owner.logger.debug("MediaPlayer onSeekComplete!");
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
    }
}
