package com.evnenex.mtk.control;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.evnenex.widget.Audio;
import com.dalretra.android.GameActivity;

import java.io.File;
import java.io.OutputStream;

/**
 * SoundPlayer — writes its sound data to a file and plays it with its own
 * MediaPlayer.
 */
public final class SoundPlayer extends UiComponent implements MediaPlayer.OnCompletionListener {
    /** The media type: 1 MIDI, 2 MP3, 3 WAV */
    public int mediaType;
    /** The number of times to play the sound */
    public int loopCount;
    /** The audio data bytes */
    public byte[] soundFile;
    /** Whether to auto-play when loaded */
    public boolean startOnInit;
    /** The playback volume */
    public int volume;
    /** The underlying Android MediaPlayer instance */
    private MediaPlayer mediaPlayer;
    /** The file path where the sound data was written */
    private String filePath;
    /** Number of times the sound has been played so far */
    private int loopedTimes;

    public SoundPlayer(String name) {
        super(name);
        mediaType = 1;
        loopCount = 1;
        soundFile = null;
        startOnInit = false;
        volume = GameConfig.maxRecords;
        mediaPlayer = null;
        filePath = null;
        loopedTimes = 0;
    }

    /** Initialize the media player after layout is computed */
    @Override
    public final void updateLayout(boolean performLayout) {
        super.updateLayout(performLayout);
        try {
            Audio.register(this);
            String fileExtension = "";
            switch (mediaType) {
                case 1:
                    fileExtension = ".mid";
                    break;
                case 2:
                    fileExtension = ".mp3";
                    break;
                case 3:
                    fileExtension = ".wav";
                    break;
            }
            if (soundFile != null) {
                // The file name is the component name plus the extension, so two players with the
                // same name and type share one file and the later one overwrites it.
                filePath = GameActivity.activityContext.getFilesDir().toString() + "/" + name + fileExtension;
                File file = new File(filePath);
                // Any earlier file of the same name is removed before the new bytes are written.
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                // Mode 0 opens the file privately under getFilesDir(), the same directory that
                // filePath points into, so the MediaPlayer reads back exactly these bytes.
                OutputStream fileOut = GameActivity.activityContext.openFileOutput(name + fileExtension, 0);
                fileOut.write(soundFile);
                fileOut.close();
            } else {
                filePath = "/sdcard/test.mid";
            }
            // A new player is created on every layout pass; the one held before is released first.
            release2();
            mediaPlayer = new MediaPlayer();
            Uri uri = Uri.parse(filePath);
            mediaPlayer.setDataSource(GameActivity.activityContext, uri);
            // prepare() blocks until the file is readable; any failure here skips the listener,
            // stream type and auto-start below.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(this);
            // volume runs from 0 to 100 (the default); the player takes 0 to 1.
            float v = volume / 100f;
            mediaPlayer.setVolume(v, v);
            applyStreamType();
            if (startOnInit) {
                // Auto-start happens only after prepare() has succeeded.
                restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Start playback */
    public final void getText() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
                postEvent("onSoundStart");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Start playback again */
    public final void restart() {
        int l = loopCount;
        getText();
    }

    /** Stop playback */
    public final void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Release the media player resources */
    public final void release2() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Route playback to the music stream */
    public final void applyStreamType() {
        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /** Set the number of times to play */
    public final void setLoopCount(int count) {
        loopCount = count;
    }

    /**
     * Callback when playback completes. Restarts playback until the loop
     * count is reached, then fires "onSoundStop".
     */
    @Override
    public final void onCompletion(MediaPlayer player) {
        // loopedTimes is reset once the loop count is reached, so a later playback loops again.
        loopedTimes++;
        // With loopCount 3, the sound restarts after the first and second completions and stops
        // after the third; a loopCount of 0 or 1 plays it once.
        if (loopedTimes < loopCount) {
            restart();
            return;
        }
        loopedTimes = 0;
        postEvent("onSoundStop");
    }

    /** Release all resources and unregister the player. */
    @Override
    public final void release() {
        // The player is released before unregistering, so Audio never holds a released player.
        super.release();
        release2();
        Audio.unregister(this);
    }
}
