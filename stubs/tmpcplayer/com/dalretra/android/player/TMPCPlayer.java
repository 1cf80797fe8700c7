/*
 * Stand-in for com.dalretra.android.player.TMPCPlayer, the outside native streaming player library
 * (rtsp, tmss, http and file sources) that TMBPlayer and the page player's PlayerRenderer drive. It
 * is not the library: it plays through android.media.MediaPlayer and has only the members those
 * callers use. A source is opened on the first start; once it is open (its duration known) the
 * player reports buffering begun, starts, and reports buffering complete; a resume or a seek of an
 * open source buffers again and reports the same (a seek once it has landed). MediaPlayer has no
 * counterpart for the library's proxy, transport (SetInstantMode) and buffer-time settings, so
 * those are accepted and MediaPlayer connects by itself. The optional render calls the callers look
 * up by reflection (SetRenderParam, SetDisplayOutside, useOldModle, setShowRect) are absent.
 */
package com.dalretra.android.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class TMPCPlayer {

    public static boolean IS_DEBUG_MODE = false;
    public static int DEBUG_PRINT_INFO_DELAY = 0;

    public interface OnBufferingUpdateListener {
        void onBufferingBegin(TMPCPlayer mp);

        void onBufferingComplete(TMPCPlayer mp);

        void onBufferingUpdate(TMPCPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(TMPCPlayer mp);
    }

    /**
     * what: 2 source not found, 4 network error, 6 network timeout, 7 format error, 8 unsupported
     * format, 9 unknown error.
     */
    public interface OnErrorListener {
        boolean onError(TMPCPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(TMPCPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(TMPCPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(TMPCPlayer mp, int width, int height);
    }

    public static class OperationException extends Exception {
        public OperationException(String message) {
            super(message);
        }
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaEvents events = new MediaEvents();
    private SurfaceHolder display;
    private String dataSource;
    private boolean opening;
    private boolean prepared;
    private boolean released;
    private int startPosition;

    private OnBufferingUpdateListener bufferingListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeListener;

    private TMPCPlayer(SurfaceHolder holder) {
        display = holder;
        mediaPlayer.setOnPreparedListener(events);
        mediaPlayer.setOnCompletionListener(events);
        mediaPlayer.setOnErrorListener(events);
        mediaPlayer.setOnInfoListener(events);
        mediaPlayer.setOnSeekCompleteListener(events);
        mediaPlayer.setOnVideoSizeChangedListener(events);
    }

    /** A direct connection (linkMode 0). */
    public static TMPCPlayer createPlayer(String appName, String key, byte linkMode, String proxyHost,
            SurfaceHolder holder) {
        return new TMPCPlayer(holder);
    }

    /** A connection through proxyHost:proxyPort on the given network interface (linkMode 1). */
    public static TMPCPlayer createPlayer(String appName, String key, byte linkMode, String proxyHost,
            int proxyPort, String interfaceName, SurfaceHolder holder) {
        return new TMPCPlayer(holder);
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        mediaPlayer.setDisplay(holder);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void SetInstantMode(boolean instant, int transport) {
    }

    public void SetShouldBufferTime(int millis) {
    }

    /** Opens the source from the start, or resumes an open one where it stands. */
    public void start() throws OperationException {
        if (prepared) {
            play(mediaPlayer);
        } else {
            open(0);
        }
    }

    /** Opens the source at msec, or moves an open one to msec and plays. */
    public void start(int msec) throws OperationException {
        if (prepared) {
            seekTo(msec);
            mediaPlayer.start();
        } else {
            open(msec);
        }
    }

    /** Starts an open source, reporting the buffering before it as the library does. */
    private void play(MediaPlayer mp) {
        if (bufferingListener != null) {
            bufferingListener.onBufferingBegin(this);
        }
        mp.start();
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(this, 100);
            bufferingListener.onBufferingComplete(this);
        }
    }

    private void open(int msec) throws OperationException {
        if (released || dataSource == null) {
            throw new OperationException(released ? "player released" : "no data source");
        }
        startPosition = msec;
        if (opening) {
            return;
        }
        try {
            mediaPlayer.setDataSource(dataSource);
        } catch (java.io.IOException e) {
            mediaPlayer.reset();
            reportError(2, 0);
            return;
        } catch (Exception e) {
            mediaPlayer.reset();
            throw new OperationException("cannot open " + dataSource + ": " + e);
        }
        mediaPlayer.setDisplay(display);
        opening = true;
        mediaPlayer.prepareAsync();
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Closes the source; the next start opens it again. */
    public void stop() {
        if (!released && (prepared || opening)) {
            mediaPlayer.reset();
        }
        prepared = false;
        opening = false;
    }

    public void release() {
        released = true;
        prepared = false;
        opening = false;
        mediaPlayer.release();
    }

    public void seekTo(int msec) {
        if (prepared) {
            if (bufferingListener != null) {
                bufferingListener.onBufferingBegin(this);
            }
            mediaPlayer.seekTo(msec);
        } else {
            startPosition = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /** Only an open source with a known length (not a live stream) is seekable. */
    public boolean isSeekable() {
        return prepared && mediaPlayer.getDuration() > 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getVideoWidth() {
        return prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
    }

    private void reportError(int what, int extra) {
        if (errorListener != null) {
            errorListener.onError(this, what, extra);
        }
    }

    /** MediaPlayer's callbacks, turned into the library's. */
    private final class MediaEvents implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!opening) {
                return;
            }
            opening = false;
            prepared = true;
            if (preparedListener != null) {
                preparedListener.onPrepared(TMPCPlayer.this);
            }
            if (startPosition > 0) {
                seekTo(startPosition);
                mp.start();
            } else {
                play(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (completionListener != null) {
                completionListener.onCompletion(TMPCPlayer.this);
            }
        }

        /** Reported as the library's error codes; the source is closed and a start reopens it. */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            int code;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_IO) {
                code = 4;
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                code = 6;
            } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                code = 7;
            } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                code = 8;
            } else {
                code = 9;
            }
            stop();
            reportError(code, extra);
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (bufferingListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingListener.onBufferingBegin(TMPCPlayer.this);
            } else if (bufferingListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                bufferingListener.onBufferingComplete(TMPCPlayer.this);
            }
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(TMPCPlayer.this);
            }
            if (bufferingListener != null && prepared) {
                bufferingListener.onBufferingUpdate(TMPCPlayer.this, 100);
                bufferingListener.onBufferingComplete(TMPCPlayer.this);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(TMPCPlayer.this, width, height);
            }
        }
    }
}
