/*
 * Opens the renderer's Android MediaPlayer backend on its own thread so the blocking prepare stays
 * off the caller's thread. Once the view's overlay is active, it frees any earlier MediaPlayer,
 * builds a new one wired to a shared listener and prepares it. Playback starts later, in that
 * listener's onPrepared.
 */
package com.evnenex.mtk.control.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

final class AsyncMediaPlayerOpener extends Thread {
	final PlayerRenderer player;
	final SurfaceHolder surfaceHolder;
	final String sockInterface;
	
	AsyncMediaPlayerOpener(PlayerRenderer cplayerplay, SurfaceHolder surfaceholder, String _sockInterface) {
        player = cplayerplay;
        surfaceHolder = surfaceholder;
        sockInterface = _sockInterface;
    }

    @Override
    public final void run() {
    	try{
    		// Polls every 30 ms with no time limit.
    		while(!player.listener.isOverlayActive()){
    			Thread.sleep(30);
    		}
    		if (player.mediaPlayer!=null){
    			try{
    				player.mediaPlayer.stop();
    			}catch(IllegalStateException ise){
    				// Not started or prepared; release below still frees it.
    			}
    			player.mediaPlayer.release();
    		}
    		// The listener is created once and reused by later opens, so it keeps the first
    		// surface holder.
    		if (player.mediaListener==null)
    			player.mediaListener = new MediaPlayerListener(player, player, surfaceHolder);
	      	player.mediaPlayer = new MediaPlayer();
	      	player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	      	if (sockInterface!=null)
	      		player.mediaPlayer.setDataSource(player.url+"?x-sock-interface="+sockInterface);
	      	else
	      		player.mediaPlayer.setDataSource(player.url);
      		player.mediaPlayer.setDisplay(surfaceHolder);
      		player.mediaPlayer.setOnBufferingUpdateListener(player.mediaListener);
      		player.mediaPlayer.setOnCompletionListener(player.mediaListener);
            player.mediaPlayer.setOnPreparedListener(player.mediaListener);
            player.mediaPlayer.setOnErrorListener(player.mediaListener);
            player.mediaPlayer.setOnVideoSizeChangedListener(player.mediaListener);
      		// Blocks until prepared, then MediaPlayer calls the listener's onPrepared.
      		player.mediaPlayer.prepare();
    	}catch(Exception e){
    		e.printStackTrace();
    		// Failures go out as MEDIA_ERROR_UNKNOWN, which the listener forwards to the renderer
    		// as error 9.
    		if (player.listener!=null && player.mediaListener!=null && player.mediaPlayer!=null)
    			player.mediaListener.onError(player.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    	}
    }
}
