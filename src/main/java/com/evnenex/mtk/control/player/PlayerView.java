/*
 * Plays a ';'-separated list of media urls into a surface by pairing a PlayerRenderer, which opens
 * the current url, with a PlayerController, which sends numbered status messages and keeps volume,
 * duration and time. playPlaylist splits the list and initWithUrl decodes one entry and tells live
 * from on-demand; for on-demand urls it checks a PlayerCache record of the last play before
 * createRenderer opens it. Renderer results come back through onPlayerEvent and setPlaying. The
 * boolean fields loading, active, reopenPending and playing are shared by these methods and decide
 * what each transition does; release ends the session and stores the volume.
 */
package com.evnenex.mtk.control.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.evnenex.cache.EvnenexCache;
import com.evnenex.config.Logger;
import com.evnenex.core.StringResources;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public final class PlayerView implements PlayerCallback {

    /**
     * Default renderMode; it matches the second row of deviceRenderTable, so createRenderer passes
     * that row's renderer type and pixel format.
     */
    private static final String DEVICE_TYPE_JAVA_RENDER = "JAVA_RENDER";
    /**
     * Filled with four model names by attachToLayout and cleared and nulled by release; being
     * static, it is shared by every instance.
     */
    public static Set unsupportedModels = null;
    // Each row: render mode, renderer type, pixel format
    public static final String[][] deviceRenderTable;
    /**
     * Package-visible so SurfaceOverlay can build its views with it.
     */
    Context context;
    /**
     * Receives events through dispatchEvent; release clears it after sending 1014.
     */
    private PlayerEventListener listener;
    /**
     * Set by setSurface or by SurfaceOverlay.attach, whichever ran last; createRenderer passes it
     * to renderer.open.
     */
    SurfaceHolder surfaceHolder;
    /**
     * Created in the constructor and never set to null in this class; it sends every status
     * message and holds volume, duration and current time.
     */
    private PlayerController engine;
    /**
     * Replaced by createRenderer and released by resetSession and by event 6, so it is null
     * between a completed play and the next open.
     */
    private PlayerRenderer renderer;
    private Logger logger;
    /**
     * Looked up once by paint on the class of the renderer's player and reused on later calls.
     */
    private Method paintMethod;
    /**
     * Url of the current entry with the TIVC: prefix removed, query included; the part before '?'
     * keys the history record.
     */
    private String currentUrl;
    private String playTitle;
    /**
     * Set by the first event 5 of a session and cleared when playback starts, stops, pauses or
     * completes; while it is set, setPlaying(false) returns false and resume does nothing.
     */
    private boolean loading;
    private boolean playing;
    /**
     * First decided from the url in initWithUrl, then overwritten at the first event 5: a positive
     * duration means on-demand, zero or less means live.
     */
    private boolean live;
    /**
     * Set when the media completes (event 6); the next setPlaying(false) then opens a new renderer
     * for the same url instead of restarting the old one.
     */
    private boolean reopenPending;
    /**
     * True once the renderer opens or starts; resume acts only while it is set, stopPlayback while
     * it or loading is set.
     */
    private boolean active;
    /**
     * When false, setPlaying(true) pauses right after playback starts.
     */
    private boolean autoResume;
    /**
     * Cleared by play; set by attachToLayout, release and onVisibilityChanged when gone. isStarted
     * reports its inverse.
     */
    private boolean stopped;
    private boolean fullscreen;
    /**
     * Reloaded for each on-demand url; its entry for the url keeps the saved position (ntime) and
     * whether the last play ended (abend).
     */
    private PlayerCache history;
    private CacheEntry currentEntry;
    /**
     * Entries of the last list given to playPlaylist; playlistIndex is a 0-based position in it.
     */
    private Vector playlist;
    /**
     * Opaque black in ARGB by default.
     */
    private int backgroundColor;
    private int bufferSize;
    /**
     * Once set, setStartPosition forces volume 0; setMuted(false) clears it but leaves the volume
     * unchanged.
     */
    private boolean muted;
    /**
     * Host, port and path are passed unchanged to renderer.open together with the package name.
     */
    private String serverHost;
    private int serverPort;
    private String serverPath;
    /**
     * Matched against the first column of deviceRenderTable.
     */
    private String renderMode;
    /**
     * Must be set before attachToLayout for the overlay surface to be built; each new renderer
     * also receives it.
     */
    private boolean useSurfaceOverlay;
    private SurfaceOverlay surfaceOverlay;
    /**
     * Width-by-height size taken from setSurface.
     */
    private Rect surfaceRect;

    /**
     * Display area in the parent's coordinates; null until setBounds or attachToLayout runs, and
     * handed to each new renderer.
     */
    private Rect viewRect;
    private int playlistIndex;
    // Where the next renderer starts, in ms; set by reopen and used once.
    private int resumePosition;

    /**
     * Builds the controller at once and registers this view as its listener, so volume and status
     * calls work before any url is played.
     */
    public PlayerView(Context context)
    {
        surfaceHolder = null;
        logger = Logger.forTag("CPlayerView");
        paintMethod = null;
        currentUrl = null;
        playTitle = null;
        loading = false;
        playing = false;
        live = false;
        reopenPending = false;
        active = false;
        autoResume = true;
        stopped = true;
        fullscreen = false;
        history = null;
        currentEntry = null;
        playlist = null;
        viewRect = null;
        surfaceRect = null;
        backgroundColor = 0xff000000;
        bufferSize = 20;
        muted = false;
        listener = null;
        engine = null;
        renderer = null;
        serverHost = null;
        serverPort = 0;
        serverPath = null;
        renderMode = DEVICE_TYPE_JAVA_RENDER;
        this.context = null;
        useSurfaceOverlay = false;
        surfaceOverlay = null;
        this.context = context;
        // engine was just set to null above, so this branch always runs here.
        if(engine == null)
        {
            engine = new PlayerController(this,context);
            engine.setListener(this);
        }
    }

    /**
     * Maps '0'..'9' to 0..9 and letters to 10 upward, case-insensitive, so 'F' and 'f' both give
     * 15; any other character gives 0.
     */
    private static int hexValue(char c)
    {
        int i = 0;
        if('0' <= c && c <= '9')
            i = c - '0';
        else
        if('a' <= c && c <= 'z')
            i = (c - 97) + 10;
        else
        if('A' <= c && c <= 'Z')
            i = (c - 65) + 10;
        return i;
    }

    private void initWithUrl(String url)
    {
        if(engine == null)
        {
            logger.debug("player has not initialized");
            return;
        }
        stopPlayback();
        // Saves the previous entry's position and releases its renderer before currentUrl and
        // history are replaced.
        resetSession();
        StringBuffer decoded = new StringBuffer();
        urlDecode(url, decoded);
        Log.i("MCM_Logger", (new StringBuilder("CPlayerView[Debug] initDataWithNewUrl : dataTmp = ")).append(decoded).toString());
        String data;
        String params;
        // Adding the prefix when it is missing lets both forms go through the same substring
        // below.
        if(decoded.indexOf("TIVC:") < 0)
            data = (new StringBuilder("TIVC:")).append(decoded.toString()).toString();
        else
            data = decoded.toString();
        if(data.length() > 4)
        {
            int prefixIndex = data.indexOf("TIVC:");
            // Skips the 5 characters of "TIVC:".
            if(prefixIndex != -1)
                params = data.substring(prefixIndex + 4 + 1);
            else
                params = data;
            currentUrl = params;
            live = false;
            int liveIndex = params.indexOf("isLive=");
            if(liveIndex == -1)
                liveIndex = params.indexOf("islive=");
            if(liveIndex > 0)
            {
                String liveValue;
                // Both spellings are 7 characters long, so the "islive=" length below fits either
                // one.
                int liveEnd = params.indexOf('&', liveIndex);
                if(liveEnd > 0)
                    liveValue = params.substring(liveIndex + "islive=".length(), liveEnd);
                else
                    liveValue = params.substring(liveIndex + "islive=".length());
                if(liveValue.length() > 0 && (liveValue.toLowerCase().equals("true") || liveValue.equals("1")))
                    live = true;
            } else
            if(params.toLowerCase().indexOf("tmss://") >= 0)
                live = true;
            int titleIndex = params.indexOf("playTitle=");
            if(titleIndex != -1)
            {
                String title;
                int titleEnd = params.indexOf('&', titleIndex);
                if(titleEnd > 0)
                    title = params.substring(titleIndex + "playTitle=".length(), titleEnd);
                else
                    title = params.substring(titleIndex + "playTitle=".length());
                playTitle = title;
                engine.sendStatusMessage(1018, title, 0L);
            }
            Log.i("MCM_Logger", (new StringBuilder("CPlayerView[Debug] Video type :")).append(live ? "Live" : "UnLive").toString());
        }
        if(data.length() > 4)
        {
            if(!live)
            {
                int playNow = 0;
                history = null;
                history = new PlayerCache();
                history.load();
                currentEntry = null;
                if(currentUrl.length() > 0)
                {
                    String key;
                    int queryIndex = currentUrl.indexOf('?');
                    if(queryIndex != -1)
                        key = currentUrl.substring(0, queryIndex);
                    else
                        key = currentUrl;
                    currentEntry = history.findOrAdd(key);
                    // setPlaying(true) sets abend to 1 and event 6 sets it back to 0, so a
                    // non-zero value means the last play started but did not complete.
                    if(currentEntry != null && currentEntry.abend != 0)
                        playNow = 0;
                    else
                        playNow = 1;
                    if(playNow == 0)
                    {
                        engine.sendStatusMessage(1013, null, 0L);
                    } else
                    {
                        if(engine != null)
                            engine.sendStatusMessage(1001, null, 0L);
                        createRenderer();
                        currentEntry = history.head;
                    }
                } else
                {
                    logger.debug((new StringBuilder("wrong play url:")).append(currentUrl).toString());
                }
            } else
            {
                if(engine != null)
                    engine.sendStatusMessage(1001, null, 0L);
                createRenderer();
            }
        }
    }

    /**
     * Clears out, then copies encoded into it, turning '+' into a space and each '%' plus the two
     * characters after it into one character, high digit first: "a%2Fb+c" gives "a/b c".
     */
    private static void urlDecode(String encoded, StringBuffer out)
    {
        out.replace(0, out.length(), "");
        for(int pos = 0; pos < encoded.length();)
        {
            int next = pos + 1;
            switch(encoded.charAt(pos))
            {
            default:
                out.append(encoded.charAt(next - 1));
                pos = next;
                break;

            case 37: // '%'
                int lowPos = next + 1;
                char high = encoded.charAt(next);
                int after = lowPos + 1;
                char low = encoded.charAt(lowPos);
                out.append((char)(hexValue(low) + (hexValue(high) << 4)));
                pos = after;
                break;

            case 43: // '+'
                out.append(' ');
                pos = next;
                break;
            }
        }

    }

    /**
     * Saves the current entry's position, releases the renderer, zeroes the controller time and
     * stops tracking, then forgets url, history and entry; playlist and the state flags are left
     * as they are.
     */
    private void resetSession()
    {
        if(history != null && currentEntry != null)
            savePlayingTime();
        if(renderer != null)
        {
            renderer.release();
            renderer = null;
        }
        if(engine != null)
        {
            engine.postSetTime(0);
            engine.stopTracking();
        }
        currentUrl = null;
        history = null;
        currentEntry = null;
    }

    /**
     * Opens a fresh renderer for currentUrl starting at resumePosition, which is then reset to 0,
     * so only the open right after reopen uses it. Render parameters come from the first
     * deviceRenderTable row whose first column equals renderMode; with the default JAVA_RENDER
     * this gives renderer type JAVA_RENDER and format PUSH_BUFFER. active becomes true only when
     * open succeeds.
     */
    private void createRenderer()
    {
        if(renderer != null)
        {
            renderer.release();
            renderer = null;
        }
        renderer = new PlayerRenderer(this, viewRect,context);
        renderer.setUseMediaPlayer(useSurfaceOverlay);
        if(renderMode != null && renderMode.length() > 0)
        {
            for(int i = 0; i < deviceRenderTable.length; i++)
            {
                if(!renderMode.equals(deviceRenderTable[i][0]))
                    continue;
                renderer.setRenderParams(renderMode, deviceRenderTable[i][1], deviceRenderTable[i][2]);
                break;
            }

        }
        if(currentUrl != null)
            renderer.setUrl(currentUrl);
        renderer.setStartPosition(resumePosition);
        resumePosition = 0;
        if(engine == null)
        {
            engine = new PlayerController(this,context);
            engine.setListener(this);
        } else
        {
            // Clears the duration and time left over from the previous renderer.
            engine.setDuration(0);
            engine.postSetTime(0);
        }
        engine.setLive(live);
        renderer.setShowRect(viewRect);
        if(renderer.open(surfaceHolder,context.getPackageName(), serverHost, serverPort, serverPath))
            active = true;
    }

    /**
     * Sends 1011 when the volume is 0 while the default is not, and 1017 when the volume is
     * non-zero while the default is 0; other combinations send nothing.
     */
    @Override
    public final void onVolumeChanged()
    {
        if(engine.getVolume() == 0 && engine.getDefaultVolume() != 0)
            engine.sendStatusMessage(1011, null, 0L);
        else
        if(engine.getVolume() != 0 && engine.getDefaultVolume() == 0)
            engine.sendStatusMessage(1017, null, 0L);
    }

    /**
     * Forwards a time from PlayerCallback to the renderer's seekTo; ignored when there is no
     * renderer.
     */
    @Override
    public final void onTimeChanged(int i)
    {
        if(renderer != null)
            renderer.seekTo(i);
    }

    /**
     * Builds a Rect with exclusive right and bottom: setBounds(10, 20, 300, 200) gives (10, 20,
     * 310, 220). It goes to the current renderer and overlay now, and to later renderers through
     * createRenderer.
     */
    public final void setBounds(int x, int y, int width, int height)
    {
        viewRect = new Rect(x, y, x + width, y + height);
        if(renderer != null)
            renderer.setShowRect(viewRect);
        if(surfaceOverlay != null)
            surfaceOverlay.updateBounds(viewRect);
    }

    /**
     * Resets the playback flags and playlist position, sets the view area, refills
     * unsupportedModels and, when the overlay is enabled, builds or repositions the SurfaceOverlay
     * in viewContainer. A running renderer is not stopped.
     */
    public final void attachToLayout(int x, int y, int width, int height, RelativeLayout viewContainer)
    {
        reopenPending = false;
        active = false;
        stopped = true;
        autoResume = true;
        loading = false;
        playing = false;
        playlistIndex = 0;
        viewRect = new Rect(x, y, x + width, y + height);
        history = null;
        unsupportedModels = new HashSet();
        unsupportedModels.add("HTC Desire");
        unsupportedModels.add("GT-I9000");
        unsupportedModels.add("OMS1_5");
        unsupportedModels.add("Nexus S");
        if(useSurfaceOverlay)
        {
            // With a null container on first attach surfaceOverlay stays null and is not attached.
            if(viewContainer != null && surfaceOverlay == null)
                surfaceOverlay = new SurfaceOverlay(this);
            if(surfaceOverlay != null)
                surfaceOverlay.attach(x, y, width, height, viewContainer);
        }
    }

    /**
     * Every event first stops the controller's time tracking, and only event 1 restarts it. Event
     * 1 starts playback through setPlaying(true). Event 5 fixes duration and liveness once and
     * forwards data as 1003. Event 6 releases the renderer and marks reopenPending. Event 7 stops
     * playback and sends a localized error text. Other events are ignored.
     */
    public final void onPlayerEvent(int event, int detail, Object data)
    {
        String errorKey = "unknown_error";
        if (this.engine != null)
            this.engine.stopTracking();
        switch(event)
        {
            case 1:
                if (this.engine != null)
                    this.engine.startTracking();
                setPlaying(true);
                break;
            case 5:
                if (!this.loading)
                {
                    this.loading = true;
                    // Only the first event 5 after loading was cleared reaches here; the measured
                    // duration overrides the isLive taken from the url.
                    int duration = this.renderer.getDuration();
                    if (duration > 0)
                    {
                        this.engine.setDuration(duration);
                        this.live = false;
                    }
                    else
                    {
                        this.engine.setDuration(0);
                        this.live = true;
                    }
                    this.engine.setLive(this.live);
                }
                if (this.engine != null)
                    this.engine.sendStatusMessage(1003, data, 0L);
                this.playing = false;
                break;
            case 6:
                if (this.renderer != null)
                {
                    this.renderer.release();
                    this.renderer = null;
                }
                // The next setPlaying(false) will reopen the same url.
                this.reopenPending = true;
                this.active = false;
                this.loading = false;
                this.engine.postSetTime(0);
                this.engine.setDuration(0);
                this.engine.stopTracking();
                this.playing = false;
                if ((this.history != null) && (this.currentEntry != null))
                {
                    // Marks the play as finished so the next open of this url skips the 1013
                    // prompt; the ntime saved earlier is kept.
                    this.currentEntry.abend = 0;
                    this.history.save();
                }
                this.engine.sendStatusMessage(1010, null, 0L);
                // Advances only when a later entry exists: with 3 entries, index 0 or 1 moves on
                // and index 2 stops, so completion never wraps to the start.
                if ((this.playlist != null) && (this.playlist.size() > 1) && (this.playlistIndex < -1 + this.playlist.size()))
                    playNext();
                break;
            case 7:
            {
                stopPlayback();
                // network related errors are reported with a different status
                boolean networkError;
                // Details 4, 5 and 6 count as network errors and are sent as 1002, all others as
                // 1005; detail 9 and any unlisted value keep "unknown_error".
                switch (detail)
                {
                    case 0:
                        errorKey = "memory_insufficient";
                        networkError = false;
                        break;
                    case 1:
                        errorKey = "equipment_error";
                        networkError = false;
                        break;
                    case 2:
                        errorKey = "file_not_exist";
                        networkError = false;
                        break;
                    case 3:
                        errorKey = "init_stream_error";
                        networkError = false;
                        break;
                    case 4:
                        errorKey = "network_error";
                        networkError = true;
                        break;
                    case 5:
                        errorKey = "reqire_authorized";
                        networkError = true;
                        break;
                    case 6:
                        errorKey = "network_timeout";
                        networkError = true;
                        break;
                    case 7:
                        errorKey = "format_error";
                        networkError = false;
                        break;
                    case 8:
                        errorKey = "format_unsupported";
                        networkError = false;
                        break;
                    case 9:
                        networkError = false;
                        break;
                    case 11:
                        errorKey = "invalid_addr";
                        networkError = false;
                        break;
                    default:
                        networkError = false;
                        break;
                }
                // Nothing is sent without a listener, even though the message goes through the
                // controller.
                if ((this.listener != null) && (this.engine != null))
                {
                    if (networkError)
                        this.engine.sendStatusMessage(1002, StringResources.getStringByKey(errorKey), 0L);
                    else
                        this.engine.sendStatusMessage(1005, StringResources.getStringByKey(errorKey), 0L);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void setEventListener(PlayerEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only a SurfaceHolder is taken and anything else is ignored; height comes before width in the
     * parameters, but surfaceRect is built width by height.
     */
    public final void setSurface(Object surface, int height, int width)
    {
        if((surface instanceof SurfaceHolder))
        {
            surfaceHolder = (SurfaceHolder)surface;
            surfaceRect =new Rect(0, 0, width, height);
        }
    }

    /**
     * A null url is only logged. Otherwise the view is marked started, 1000 is sent, and url and
     * the 1-based index go to playPlaylist.
     */
    public final void play(String url, int index)
    {
        if(url == null)
            logger.debug((new StringBuilder("empty play url : ")).append(url).toString());
        else
        {
            stopped = false;
            if(engine != null)
                engine.sendStatusMessage(1000, null, 0L);
            playPlaylist(url, index);
        }
    }

    public final void setServer(String host, int port, String path)
    {
        serverHost = host;
        serverPort = port;
        serverPath = path;
    }

    /**
     * Muting sets the controller volume to 0 at once; unmuting only clears the flag, and the
     * volume stays 0 until setStartPosition sets it.
     */
    public final void setMuted(boolean mute)
    {
        muted = mute;
        if(muted)
            engine.setVolume(0);
    }

    /**
     * Becoming invisible calls resume while a renderer is active or loading, and resume pauses
     * only when active and not loading; gone also marks the view stopped. Becoming visible again
     * does not restart playback.
     */
    public final void onVisibilityChanged(boolean visible, boolean gone)
    {
        if(gone)
            stopped = true;
        if(!visible && renderer != null && (active || loading))
            resume();
    }

    /**
     * Returns false without a listener, otherwise whatever the listener returns.
     */
    public final boolean dispatchEvent(int event, Object data)
    {
        boolean handled = false;
        if (this.listener != null)
            handled = this.listener.onEvent(event, data);
        return handled;
    }

    public final void setBackgroundColor(int color)
    {
        this.backgroundColor = color;
    }

    /**
     * Splits a ';'-separated list, after turning "&amp;" into '&' and removing one pair of
     * surrounding quotes. index is 1-based; -1 means the first entry, and any other out-of-range
     * value leaves the new list loaded but plays nothing.
     */
    public final void playPlaylist(String urls, int index)
    {
        if (playlist != null)
        {
            playlist.clear();
            playlist = null;
        }

        playlist = new Vector<Object>();

        String list;
        if (urls.indexOf("&amp;") != -1)
        {
            StringBuffer unescaped = new StringBuffer(urls);
            int ampIndex = unescaped.indexOf("&amp;");
            for (; ampIndex != -1; ampIndex = unescaped.indexOf("&amp;", ampIndex))
                unescaped.replace(ampIndex, ampIndex + 5, "&");

            list = unescaped.toString();
        }
        else
        {
            list = urls;
        }

        // Only a leading quote starts the removal; a trailing quote on its own is kept.
        if (list.indexOf("\"") == 0)
        {
            list = list.substring(1, list.length());
            if (list.endsWith("\""))
                list = list.substring(0, list.length() - 1);
        }

        // entries are separated by ';'
        int separator = list.indexOf(';');
        int start = 0;
        // For "u1;u2" the loop adds "u1" and leaves start at 3, and the check after the loop adds
        // "u2".
        while (separator != -1)
        {
            playlist.addElement(list.substring(start, separator));
            separator++;
            // The search runs on the rest of the string, so the found offset is relative and
            // separator is added back to make it absolute.
            int nextSeparator = list.substring(separator).indexOf(';');
            start = separator;
            if (nextSeparator == -1)
                separator = -1;
            else
                separator = nextSeparator + separator;
        }
        // Adds the text after the last ';' as the final entry; after a trailing ';' start equals
        // the length and nothing is added.
        if (start < list.length() - 1)
            playlist.addElement(list.substring(start));

        if (playlist != null && playlist.size() != 0)
        {
            if (index == -1)
            {
                playlistIndex = 0;
            }
            else
            {
                if (index <= 0 || index > playlist.size())
                    return;
                playlistIndex = index - 1;
            }
            initWithUrl((String) playlist.elementAt(playlistIndex));
        }
    }

    public final boolean isStarted()
    {
        return !stopped;
    }

    /**
     * index is 1-based and the playlist must already be loaded. The current entry is reopened only
     * when its renderer is missing or not playing, so asking for the entry that is playing does
     * nothing.
     */
    public final void playIndex(int index)
    {
        if ((index > 0) && (index <= this.playlist.size())
                && ((this.playlistIndex != index - 1) || (this.renderer != null ? !this.renderer.isPlaying() : true)))
        {
            this.playlistIndex = (index - 1);
            initWithUrl((String)this.playlist.elementAt(this.playlistIndex));
        }
    }

    /**
     * Answers the last-play prompt (status 1013, sent instead of opening when the url's last play
     * did not end cleanly): opens the url, from its saved position when resume is true, otherwise
     * from the start.
     */
    public final void reopen(boolean resume)
    {
        if(currentUrl == null || engine == null)
            return;
        // Reads the position saved by savePlayingTime; createRenderer consumes it once.
        resumePosition = (resume && currentEntry != null) ? currentEntry.ntime : 0;
        engine.sendStatusMessage(1001, null, 0L);
        createRenderer();
    }

    public final boolean isFullscreen()
    {
        return this.fullscreen;
    }

    /**
     * With true, it marks the entry as not yet completed (abend = 1), takes the duration for
     * on-demand media, sends 1004 and sets the playing flags. With false and not loading, it
     * reopens after a completion or restarts an inactive renderer, sending 1001 for live media and
     * otherwise 1004 plus the current position. Returns false only when false is passed while
     * loading; every other path clears reopenPending.
     */
    public final boolean setPlaying(boolean started)
    {
        if(started)
        {
            if(currentEntry != null)
                currentEntry.abend = 1;
            // Live media keeps the duration of 0 set at event 5.
            if(!live)
                engine.setDuration(renderer.getDuration());
            loading = false;
            playing = true;
            active = true;
            engine.sendStatusMessage(1004, null, 0L);
            if(!autoResume)
                resume();
        } else
        if(!loading)
        {
            if(reopenPending)
            {
                createRenderer();
                if(engine != null)
                    engine.sendStatusMessage(1001, null, 0L);
            } else
            if(!active && renderer != null)
            {
                active = true;
                if(renderer != null)
                    renderer.start3();
                if(live)
                {
                    engine.sendStatusMessage(1001, null, 0L);
                    playing = false;
                } else
                {
                    engine.sendStatusMessage(1004, null, 0L);
                    engine.postSetTime(renderer.getCurrentPosition());
                    playing = true;
                }
            }
        } else
        {
            return false;
        }
        reopenPending = false;
        return true;
    }

    /**
     * Ends the session, removes the overlay and drops the playlist, listener and server, sending
     * 1014 to the listener before it is cleared. The controller is kept, so its volume can still
     * be read and stored in the cache under "__player_volume_key__".
     */
    public final void release()
    {
        logger.debug("release CPlayerView start=========>>>>>>");
        resetSession();
        if(surfaceOverlay != null)
        {
            surfaceOverlay.detach();
            surfaceOverlay = null;
        }
        if(playlist != null)
        {
            playlist.clear();
            playlist = null;
        }
        if(unsupportedModels != null)
            unsupportedModels.clear();
        unsupportedModels = null;
        playing = false;
        loading = false;
        dispatchEvent(1014, null);
        listener = null;
        currentUrl = null;
        serverHost = null;
        serverPath = null;
        stopped = true;

        int volume = engine.getVolume();
        EvnenexCache cache = new EvnenexCache("__player_list__");
        cache.putInt("__player_volume_key__",volume);

        logger.debug("release CPlayerView end=========<<<<<<<<");
    }

    /**
     * Live media cannot seek: the 1015 message and scheduleIdleCheck run only when a listener is
     * set. On-demand seeks go through the controller, and only when a renderer exists.
     */
    public final void seek(int position)
    {
        if(live)
        {
            if(listener != null)
            {
                String message = StringResources.getStringByKey("nosupport_this_action");
                if(engine != null)
                {
                    engine.sendStatusMessage(1015, message, 0L);
                    engine.scheduleIdleCheck();
                }
            }
        } else
        if(engine != null && renderer != null)
            engine.seekTo(position);
    }

    public final void setAudioMuted(boolean mute)
    {
        if(engine != null)
            engine.setMuted(mute);
    }


    /**
     * Copies the controller's current time into the entry's ntime and saves the whole history;
     * callers must ensure history is non-null, as resetSession checks.
     */
    final void savePlayingTime()
    {
        if(currentEntry != null && engine != null)
        {
            currentEntry.ntime = engine.getCurrentTime();
            history.save();
            logger.debug((new StringBuilder("save playing time:")).append(currentEntry.ntime).toString());
        }
    }

    /**
     * Sets the controller volume to value, or to 0 while muted.
     */
    public final void setStartPosition(int value)
    {
        if(engine != null)
        {
            int effective = value;
            if(muted)
                effective = 0;
            engine.setVolume(effective);
        }
    }

    public final void setUseSurfaceOverlay(boolean enabled)
    {
        useSurfaceOverlay = enabled;
    }

    public final int getCurrentTime()
    {
        int time = 0;
        if(engine != null)
            time = engine.getCurrentTime();
        return time;
    }

    public final void setBufferSize(int size)
    {
        bufferSize = size;
    }

    public final int getDuration()
    {
        int duration = 0;
        if(engine != null)
            duration = engine.getDuration();
        return duration;
    }

    /**
     * Returns the controller volume.
     */
    public final int getEngineState()
    {
        return engine.getVolume();
    }

    public final PlayerRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * Pauses on-demand media (1006) or stops live media and zeroes the time (1009), then stops
     * time tracking; nothing happens unless active and not loading. Afterwards setPlaying(false)
     * with a renderer present can restart playback.
     */
    public final void resume()
    {
        if(active && !loading)
        {
            active = false;
            playing = false;
            loading = false;
            if(live)
            {
                renderer.stop();
                engine.postSetTime(0);
                engine.sendStatusMessage(1009, null, 0L);
            } else
            {
                renderer.pause();
                engine.sendStatusMessage(1006, null, 0L);
            }
            engine.stopTracking();
        }
    }

    /**
     * Unlike resume, this also runs while loading, always stops rather than pauses, zeroes the
     * time and sends 1009 for live and on-demand media alike; the renderer is kept until a later
     * release.
     */
    public final void stopPlayback()
    {
        if(active || loading)
        {
            active = false;
            playing = false;
            loading = false;
            if(renderer != null)
                renderer.stop();
            engine.postSetTime(0);
            engine.stopTracking();
            engine.sendStatusMessage(1009, null, 0L);
        }
    }

    /**
     * Needs at least two entries and wraps to the first: with 3 entries, index 2 becomes (2 + 1) %
     * 3 = 0.
     */
    public final void playNext()
    {
        if(playlist != null && playlist.size() > 1)
        {
            playlistIndex = 1 + playlistIndex;
            playlistIndex = playlistIndex % playlist.size();
            initWithUrl((String)playlist.elementAt(playlistIndex));
        }
    }

    public final void playPrevious()
    {
        if(playlist != null && playlist.size() > 1)
        {
            playlistIndex = playlistIndex - 1;
            // Adding the size before % keeps the result non-negative: index 0 of 3 gives (-1 + 3)
            // % 3 = 2.
            playlistIndex = (playlistIndex + playlist.size()) % playlist.size();
            initWithUrl((String)playlist.elementAt(playlistIndex));
        }
    }

    public final int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Flips the flag and sends 1007 when entering fullscreen and 1008 when leaving it; the
     * renderer is given the unchanged viewRect. It always returns true.
     */
    public final boolean toggleFullscreen()
    {
        fullscreen = !fullscreen;
        logger.debug((new StringBuilder("switch fullscreen: ")).append(fullscreen).toString());
        if(renderer != null)
            renderer.setShowRect(viewRect);
        if(fullscreen)
            engine.sendStatusMessage(1007, null, 0L);
        else
            engine.sendStatusMessage(1008, null, 0L);
        return true;
    }

    public final boolean isLive()
    {
        return live;
    }

    /**
     * Calls a public paint(Canvas) on the renderer's player through reflection, keeping the Method
     * after the first lookup; any exception from the lookup or the call is swallowed. Returns true
     * only when a player exists and the view is fullscreen or active.
     */
    public final boolean paint(Canvas canvas)
    {
        if(renderer != null && renderer.getPlayer() != null)
        {
            try
            {
                if(paintMethod == null)
                    paintMethod = renderer.getPlayer().getClass().getMethod("paint", new Class[] {
                        Canvas.class
                    });
                if(paintMethod != null)
                    paintMethod.invoke(renderer.getPlayer(), new Object[] {
                        canvas
                    });
            }
            catch(Exception exception) { }
            if(fullscreen || active)
                return true;
        }
        return false;
    }

    public final void notifyUnsupported()
    {
        if(engine != null)
            engine.sendStatusMessage(1015, null, 0L);
    }

    public final void scheduleAutoHide()
    {
        if(engine != null)
            engine.sendStatusMessage(1016, Boolean.valueOf(false), 5000L);
    }

    public final void refreshDisplay()
    {
        if(engine != null)
            engine.cancelPendingSync();
    }

    /**
     * True between the overlay surface's surfaceCreated and surfaceDestroyed.
     */
    public final boolean isOverlayActive()
    {
        boolean ready = false;
        if(surfaceOverlay != null)
            ready = surfaceOverlay.ready;
        return ready;
    }

    /**
     * createRenderer searches the rows in order, and the first row whose first column equals
     * renderMode supplies the other two columns.
     */
    static
    {
        deviceRenderTable = (new String[][] {
            new String[] {
                "PUSH_BUFFER", "PUSH_BUFFER", "DISPLAY_OUTSIDE(JAVA)"
            }, new String[] {
                "JAVA_RENDER", "JAVA_RENDER", "PUSH_BUFFER"
            }, new String[] {
                "SAMSUNG_I7680", "OVERLAY_OMAP3", "OVERLAY_FORMAT_YCbYCr_422_I"
            }, new String[] {
                "MOTO MT810", "OVERLAY_OMAP3", "OVERLAY_FORMAT_CbYCrY_422_I"
            }, new String[] {
                "LENOVO_O3", "OVERLAY_ANDROID", "PIXEL_FORMAT_YCBCR_420_SEMI_SP"
            }, new String[] {
                "ZTE_U900", "OVERLAY_PXA", "OVERLAY_FORMAT_YCbCr_420_SP"
            }, new String[] {
                "ASUS T10", "OVERLAY_PXA2", "OVERLAY_FORMAT_YCbCr_420_SP"
            }, new String[] {
                "DOPOD A8188", "OVERLAY_OMAP3", "OVERLAY_FORMAT_CBYCRY_420_I"
            }, new String[] {
                "Dopod 3380", "POSTBUFFER", "PIXEL_FORMAT_RGB_565"
            }
        });
    }


}
