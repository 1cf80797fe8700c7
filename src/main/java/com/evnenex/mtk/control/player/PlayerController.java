/*
 * Holds playback state for a PlayerView and drives it through a PlayerHandler on the main looper.
 * The public methods post messages whose handling changes playing and currentTime and calls back
 * into the player. It also maps a 0 to 100 volume onto the music stream, starting from a value
 * read from EvnenexCache. The handler reads and writes the package-private fields directly.
 */
package com.evnenex.mtk.control.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evnenex.cache.EvnenexCache;

import java.util.Vector;

public final class PlayerController {

    PlayerView player = null;
    PlayerCallback listener = null;
    
    // Controller core implementation
    private int volume = -1;
    private AudioManager audioManager = null;
    
    // Controller internal vars
    PlayerHandler handler = new PlayerHandler(this, Looper.getMainLooper());
    /**
     * Changed only while the handler processes the start and stop tracking messages.
     */
    boolean playing = false;
    /**
     * These ids 0 to 6 select handler branches, and any other id is forwarded to the player as an
     * event.
     */
    int MSG_TIME_TICK = 0;
    int MSG_STATE_CHECK = 1;
    int MSG_IDLE_CHECK = 2;
    int MSG_SET_TIME = 3;
    int MSG_START_TRACKING = 4;
    int MSG_STOP_TRACKING = 5;
    int MSG_NOTIFY_TIME = 6;
    String timeExtraKey = "_settime_";
    private String stateKey = "_state_id_";
    // Controller settings
    int timeUpdateInterval = 1000;
    int stateCheckInterval = 15000;
    private int idleDelay = 5000;
    private int maxVolume = 0;
    private boolean muted = false;
    private Vector pending = new Vector();
 
    // Playback information
    boolean seekable = false;
    int duration = 0;
    int currentTime = 0;
    private int defaultVolume = 0;

    PlayerController(PlayerView p, Context context) {
        player = p;
        muted = false;
        seekable = false;
        duration = 0;
        currentTime = 0;
        // inital values.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = new EvnenexCache("__player_list__").getInt("__player_volume_key__");
        // A stored -1 means the level is taken from the current music stream volume.
        if (volume == -1) {
        	// For example, stream level 9 of a maximum of 15 gives 60.
        	volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
        	// A silent or vibrate ringer forces volume 0 and also silences the music stream.
        	if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
        		volume = 0;
        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        	}
        }
        // This is the level setMuted(false) restores until setVolume replaces it.
        defaultVolume = 40;
    }
    
    public final int getVolume() {
        return volume;
    }

    public final void setVolume(int v) {
    	int old_value = volume;
    	
        if (v <= 0) {
            v = 0;
        }
        if (v > 100) {
            v = 100;
        }
        
        // With volume 60, setMuted(true) stores 60 here and sets 0. Then setMuted(false) restores
        // 60 and stores 0.
        if (old_value != v) {
        	muted = (v == 0);
        	// Converts percent to stream steps rounding up, e.g. 50 of max 15 gives 8 and 46 gives 7.
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (v * maxVolume + 99) / 100 , AudioManager.FLAG_PLAY_SOUND);
        	defaultVolume = old_value;
        	// The level is read back from the stream, so it reflects step rounding. For example,
        	// 50 becomes step 8 of 15, which reads back as 53.
        	volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume;
        	Log.i("MCM_Logger", "VideoPlayer setVolume level to: " + volume);
        }

        // The listener is notified even when the level did not change.
        if (listener != null) {
            listener.onVolumeChanged();
        }
    }

    public final void sendStatusMessage(int id, Object data, long delay) {
    	Log.i("MCM_Logger", "CPlayerController[Debug] sendPlayerStatusMessage ---> id:" + id + ", DATA:" + data);
    	
        // Any pending message with the same id is dropped, so only the latest delayed one is
        // delivered.
        handler.removeMessages(id);

        Message msg = new Message();
        msg.what = id;
        msg.obj= data;
        handler.sendMessageDelayed(msg, delay);
    }
    
    public final void setListener(PlayerCallback l) {
        listener = l;
    }    

    public final void setMuted(boolean flag) {
        if (flag) {
            setVolume(0);
        } else {
            setVolume(defaultVolume);
        }
    }
    
    public final int getDefaultVolume(){
    	return defaultVolume;
    }

    public final void postSetTime(int value) {
    	Message msg = new Message();
    	msg.what = MSG_SET_TIME;
        Bundle bundle = new Bundle();
        bundle.putInt(timeExtraKey, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
	}
 
    public final void setLive(boolean b) {
        // Live streams are never seekable, so seekTo does nothing for them.
        seekable = !b;
    }

    public final void startTracking() {
    	handler.sendEmptyMessage(MSG_START_TRACKING);
    }

    /**
     * Stops tracking before setting the time so ticks no longer overwrite it. Tracking is not
     * restarted here.
     */
    public final void seekTo(int value) {
        if (seekable) {
            stopTracking();
            int time = value < 0 ? 0 : value;
            if (time >= duration) {
                time = duration;
            }
            postSetTime(time);
            handler.removeMessages(MSG_NOTIFY_TIME);
            // The listener hears the new time 300 ms later, and repeated seeks replace the earlier
            // notification.
            handler.sendEmptyMessageDelayed(MSG_NOTIFY_TIME, 300);
        }
    }

    public final void stopTracking() {
        handler.sendEmptyMessage(MSG_STOP_TRACKING);
    }

    public final void setDuration(int dura) {
        duration = dura;
    }

    public final int getDuration() {
        return duration;
    }

    public final int getCurrentTime() {
        return currentTime;
    }

    /**
     * Restarts the delay, so notifyUnsupported only runs if this is not called again within
     * idleDelay.
     */
    public final void scheduleIdleCheck() {
        handler.removeMessages(MSG_IDLE_CHECK);
        handler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, idleDelay);
    }

    public final void cancelPendingSync() {
        // Message 1016 would otherwise reach the handler's fallback branch and be dispatched to
        // the player.
        handler.removeMessages(1016);
    }

}
