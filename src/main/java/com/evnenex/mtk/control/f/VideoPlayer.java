/*
 * Embeds a native PlayerView in the game UI, drives it from scripts and input, and turns the
 * view's numbered callbacks into script events and into label, slider and visibility updates.
 * playUrl creates the view on first use, adds the player to the static list and sets up the server
 * and proxy. onEvent then records the playback state that markIdle and postStateEvent read.
 * Components to bind are given by name and stay pending until resolvePending finds them in the
 * canvas container; onUpdate retries this on every call. The static notifyVisibility and
 * dispatchToPlayers pass lifecycle changes and input to every listed player, and releasePlayer or
 * destroy tear the view down.
 */
package com.evnenex.mtk.control.f;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.player.MediaControl;
import com.evnenex.mtk.control.player.PlayerEventListener;
import com.evnenex.mtk.control.player.PlayerView;
import com.evnenex.mtk.control.player.SlideBar;
import com.evnenex.net.NetHandler;
import com.dalretra.android.GameActivity;
import com.dalretra.android.GameObject;
import com.dalretra.android.TouchState;
import app.device.Graphics;

import java.util.Vector;

/**
 * Wraps a PlayerView as a UI component and forwards its numbered events to script events and to
 * bound sliders and labels. Every instance that has created a view sits in the static players list
 * until releasePlayer removes it.
 */
public final class VideoPlayer extends UiComponent implements PlayerEventListener, MediaControl, GameObject {
    /**
     * Holds only players whose PlayerView exists: playUrl adds the player when it creates the view
     * and releasePlayer removes it, so the static dispatchers never reach a player that has no view.
     */
    private static Vector players = new Vector();
    /**
     * Null until playUrl creates it and null again after releasePlayer; almost every method checks
     * it first, so calls made before playback starts do nothing.
     */
    private PlayerView playerView;
    // 0 connecting, 1 connect error, 2 loading, 3 started, 4 failed, 5 paused, 6 stopped, 7 finished
    private int state;
    public boolean autoStart;
    public boolean muted;
    /**
     * Read by event 1000, which switches the view to fullscreen unless it is already fullscreen.
     */
    public boolean fullscreenOnStart;
    /**
     * Mode 1 puts the view on a surface overlay, and updateLayout then turns canvas rendering off
     * until destroy turns it back on; any other mode also gets the main server address in playUrl.
     */
    public int mode;
    public int volumeStep;
    public int timeout;
    /**
     * Step used by fastForward and rewind, and the cap on seeks made through setVolume;
     * setBrightness never lets it go below 30000.
     */
    public int seekLimit;
    /**
     * Last source stored; playUrl keeps it when it gets an empty source, so an empty source
     * replays it.
     */
    private String url;
    /**
     * Each pending name is cleared once resolvePending finds a component under it, even when that
     * component has the wrong type, so a wrong name is not looked up again.
     */
    private String pendingSlideName;
    private String pendingMuteName;
    private String pendingPathName;
    private String pendingTitleName;
    private String pendingStatusName;
    private String pendingHiddenName;
    private String pendingHintName;
    String extraTag;
    /**
     * MediaControl model handed to mute slide bars, kept apart from this player's own MediaControl
     * methods, which seek slide bars use.
     */
    private VideoPlayerControl listener;
    private Vector slides;
    private Vector muteSlides;
    private Vector pathLabels;
    private Vector titleLabels;
    private Vector statusLabels;
    private Vector hiddenComponents;
    private Vector hintLabels;
    private final String tag;
    /**
     * Becomes true only after a script handles an idle event; dispatchToPlayers sends input to an
     * idle player before the others.
     */
    private boolean idleActive;
    private MainCanvas mainCanvas;

    /**
     * Only sets defaults: no view exists yet, so the new player is not in the static list until
     * playUrl runs.
     */
    public VideoPlayer(String name) {
        super(name);
        this.state = -1;
        this.autoStart = true;
        this.muted = false;
        this.fullscreenOnStart = false;
        this.mode = 0;
        this.volumeStep = 40;
        this.timeout = 1000;
        this.seekLimit = 30000;
        this.url = null;
        this.pendingSlideName = null;
        this.pendingMuteName = null;
        this.pendingPathName = null;
        this.pendingTitleName = null;
        this.pendingStatusName = null;
        this.pendingHiddenName = null;
        this.pendingHintName = null;
        this.extraTag = null;
        this.listener = null;
        this.slides = new Vector();
        this.muteSlides = new Vector();
        this.pathLabels = new Vector();
        this.titleLabels = new Vector();
        this.statusLabels = new Vector();
        this.hiddenComponents = new Vector();
        this.hintLabels = new Vector();
        this.tag = "";
        this.idleActive = false;
        this.mainCanvas = null;
        this.listener = new VideoPlayerControl(this);
        this.mainCanvas = GameMidlet.getMainCanvas();
    }

    /**
     * When hiding, a fullscreen player has its idle state cleared before the toggle, so clearIdle
     * still sees fullscreen and posts onPlayerFullActive; only then is the hide passed to the
     * view.
     */
    public static void notifyVisibility(boolean visible, boolean active) {
        if (players != null && players.size() > 0) {
            for(int index = 0; index < players.size(); ++index) {
                VideoPlayer player = (VideoPlayer)players.elementAt(index);
                if (!visible && player.isFullscreenActive()) {
                    player.clearIdle();
                    player.playerView.toggleFullscreen();
                }

                if (player.playerView != null) {
                    player.playerView.onVisibilityChanged(visible, active);
                }
            }

        }
    }

    /**
     * True while at least one player holds a view.
     */
    public static boolean hasPlayers() {
        return players != null && players.size() > 0;
    }

    // Binds the named components once they can be found in the container.
    private void resolvePending() {
        UiComponent component;
        if (this.pendingSlideName != null) {
            // A null lookup leaves the name pending, so the next onUpdate or playUrl tries it
            // again.
            component = this.mainCanvas.getContainer().findByName2(this.pendingSlideName);
            if (component != null) {
                if (component instanceof SlideBar && !this.slides.contains(component)) {
                    SlideBar slide = (SlideBar)component;
                    this.slides.add(slide);
                    // Seek slides use this player as their model, so they read the duration and
                    // current time and seek through it; each one starts hidden.
                    slide.setModel((MediaControl)this);
                    slide.visible = false;
                }

                this.pendingSlideName = null;
            }
        }

        if (this.pendingMuteName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingMuteName);
            if (component != null) {
                if (component instanceof SlideBar && !this.muteSlides.contains(component)) {
                    SlideBar muteSlide = (SlideBar)component;
                    this.muteSlides.add(muteSlide);
                    // Mute slides get the separate VideoPlayerControl model; when a view already
                    // exists, scripts learn the mute status at once, with engine state 0 reported
                    // as onPlayerMute.
                    muteSlide.setModel(this.listener);
                    if (this.playerView != null) {
                        if (this.playerView.getEngineState() == 0) {
                            this.postEvent("onPlayerMute");
                        } else {
                            this.postEvent("onPlayerNonMute");
                        }
                    }
                }

                this.pendingMuteName = null;
            }
        }

        if (this.pendingPathName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingPathName);
            if (component != null) {
                if (component instanceof ScrollLabel && !this.pathLabels.contains(component)) {
                    this.pathLabels.add((ScrollLabel)component);
                }

                this.pendingPathName = null;
            }
        }

        if (this.pendingTitleName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingTitleName);
            if (component != null) {
                if (component instanceof ScrollLabel && !this.titleLabels.contains(component)) {
                    this.titleLabels.add((ScrollLabel)component);
                }

                this.pendingTitleName = null;
            }
        }

        if (this.pendingStatusName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingStatusName);
            if (component != null) {
                if (component instanceof ScrollLabel && !this.statusLabels.contains(component)) {
                    this.statusLabels.add((ScrollLabel)component);
                }

                this.pendingStatusName = null;
            }
        }

        if (this.pendingHiddenName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingHiddenName);
            if (component != null) {
                // Hidden components can be of any UiComponent type, unlike the labels and slides,
                // which are type checked.
                if (!this.hiddenComponents.contains(component)) {
                    this.hiddenComponents.add(component);
                }

                this.pendingHiddenName = null;
            }
        }

        if (this.pendingHintName != null) {
            component = this.mainCanvas.getContainer().findByName2(this.pendingHintName);
            if (component != null) {
                if (component instanceof ScrollLabel && !this.hintLabels.contains(component)) {
                    this.hintLabels.add((ScrollLabel)component);
                }

                this.pendingHintName = null;
            }
        }

    }

    /**
     * Run when playback starts: for a live stream the hidden components are paused and the seek
     * slides stopped, and otherwise both are resumed; the live check is made again for each item.
     */
    private void applyComponentState() {
        if (this.hiddenComponents.size() > 0) {
            for(int index = 0; index < this.hiddenComponents.size(); ++index) {
                if (this.playerView != null && this.playerView.isLive()) {
                    this.mainCanvas.getContainer();
                    ComponentContainer.setPaused((UiComponent)this.hiddenComponents.get(index), true);
                } else {
                    this.mainCanvas.getContainer();
                    ComponentContainer.setPaused((UiComponent)this.hiddenComponents.get(index), false);
                }
            }
        }

        if (this.slides != null) {
            for(int index = 0; index < this.slides.size(); ++index) {
                if (this.playerView != null && this.playerView.isLive()) {
                    this.mainCanvas.getContainer().setRunning((UiComponent)this.slides.get(index), false);
                } else {
                    this.mainCanvas.getContainer().setRunning((UiComponent)this.slides.get(index), true);
                }
            }
        }

    }

    private boolean isFullscreenActive() {
        return this.playerView != null ? this.playerView.isFullscreen() : false;
    }

    private void scheduleAutoHideIfSet() {
        if (this.playerView != null) {
            this.playerView.scheduleAutoHide();
        }

    }

    /**
     * Leaves idle only when a script handles onPlayerActive or onPlayerFullActive (postEvent
     * returns nonzero); with no handler the player stays idle. On success the auto-hide timer
     * restarts.
     */
    private void clearIdle() {
        if (this.idleActive) {
            int result = !this.isFullscreenActive() ? this.postEvent("onPlayerActive") : this.postEvent("onPlayerFullActive");
            if (result != 0) {
                this.idleActive = false;
                if (this.playerView != null) {
                    this.playerView.scheduleAutoHide();
                }

                return;
            }
        }

    }

    /**
     * Idling is allowed only in states -1, 3 and 4, and every other state returns at once. As in
     * clearIdle, the flag changes only when a script handles the event, and the display is then
     * refreshed.
     */
    private void markIdle() {
        if (this.state != 2 && this.state != 0 && this.state != 1 && this.state != 5 && this.state != 6 && this.state != 7) {
            if (!this.idleActive) {
                int result = !this.isFullscreenActive() ? this.postEvent("onPlayerIdle") : this.postEvent("onPlayerFullIdle");
                if (result != 0) {
                    this.idleActive = true;
                    if (this.playerView != null) {
                        this.playerView.refreshDisplay();
                    }

                    return;
                }
            }

        }
    }

    private void setPathText(String current, String total) {
        // With no title labels, a nonempty total is joined to the path text, e.g. current "01:02"
        // and total "10:00" show "01:02/10:00"; with title labels, the total goes there and the
        // path shows "01:02" alone.
        boolean combined = total != null && total.length() != 0;
        int index;
        if (total != null && this.titleLabels != null && this.titleLabels.size() > 0) {
            for(index = 0; index < this.titleLabels.size(); ++index) {
                ((ScrollLabel)this.titleLabels.get(index)).setTextAndRelayout(total);
            }

            combined = false;
        }

        if (current != null && this.pathLabels != null && this.pathLabels.size() > 0) {
            index = 0;

            while(index < this.pathLabels.size()) {
                ((ScrollLabel)this.pathLabels.get(index)).setTextAndRelayout(combined ? current + "/" + total : current);
                ++index;
            }
        }

    }

    /**
     * Each player visited gets its auto-hide timer restarted. The first player that is idle takes
     * the event, and so does the first player at all when it is a release carrying one of the two
     * key codes that handleKey steps on. Presses go to dispatchPointer and other events to
     * handleKey, and code 262144 clears idle when handleKey does not return 1. Returns false when
     * no player took the event.
     */
    public static boolean dispatchToPlayers(byte action, TouchState touch) {
        if (players != null && players.size() > 0) {
            boolean volumeKey = !touch.pressed && (touch.metaState == 1048576 || touch.metaState == 2097152);
            int index = 0;

            while(index < players.size()) {
                VideoPlayer player = (VideoPlayer)players.elementAt(index);
                player.scheduleAutoHideIfSet();
                if (!player.idleActive && !volumeKey) {
                    ++index;
                } else {
                    if (touch.pressed) {
                        player.dispatchPointer(action, touch);
                    } else if (player.handleKey(action, touch.metaState) != 1 && touch.metaState == 262144) {
                        player.clearIdle();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void seekTo(int position) {
        if (this.playerView != null) {
            this.playerView.seek(position);
        }

    }

    /**
     * Also makes every status label visible, so setting any text, even an empty one, shows the
     * labels.
     */
    private void setStatusText(String text) {
        if (this.statusLabels != null && this.statusLabels.size() > 0) {
            for(int index = 0; index < this.statusLabels.size(); ++index) {
                ((ScrollLabel)this.statusLabels.get(index)).visible = true;
                ((ScrollLabel)this.statusLabels.get(index)).setTextAndRelayout(text);
            }
        }

    }

    private void setHintText(String text) {
        if (this.hintLabels != null && this.hintLabels.size() > 0) {
            for(int index = 0; index < this.hintLabels.size(); ++index) {
                ((ScrollLabel)this.hintLabels.get(index)).setTextAndRelayout(text);
            }
        }

    }

    /**
     * Slide bars are detached from their models before the lists are dropped, so they stop calling
     * into this player; in mode 1, canvas rendering, which updateLayout turned off, is turned back
     * on.
     */
    @Override
    public final void destroy() {
        super.destroy();
        this.listener = null;
        int index;
        if (this.muteSlides != null && this.muteSlides.size() > 0) {
            for(index = 0; index < this.muteSlides.size(); ++index) {
                ((SlideBar)this.muteSlides.get(index)).setModel((MediaControl)null);
            }

            this.muteSlides.clear();
            this.muteSlides = null;
        }

        if (this.slides != null && this.slides.size() > 0) {
            for(index = 0; index < this.slides.size(); ++index) {
                ((SlideBar)this.slides.get(index)).setModel((MediaControl)null);
            }

            this.slides.clear();
            this.slides = null;
        }

        if (this.statusLabels != null) {
            this.statusLabels.clear();
            this.statusLabels = null;
        }

        if (this.pathLabels != null) {
            this.pathLabels.clear();
            this.pathLabels = null;
        }

        if (this.titleLabels != null) {
            this.titleLabels.clear();
            this.titleLabels = null;
        }

        if (this.hiddenComponents != null) {
            this.hiddenComponents.clear();
            this.hiddenComponents = null;
        }

        if (this.hintLabels != null) {
            this.hintLabels.clear();
            this.hintLabels = null;
        }

        if (this.playerView != null) {
            // releasePlayer also removes this player from the static list.
            this.releasePlayer();
        }

        if (this.mode == 1) {
            GameMidlet.getMainCanvas();
            MainCanvas.setRenderEnabled(true);
        }

    }

    @Override
    protected final byte handleKey(byte action, int keyCode) {
        // The two step key codes return 1 for any action but move only on action 21; every other
        // code is left to the superclass.
        byte result = 1;
        switch(keyCode) {
        case 1048576:
            if (action == 21) {
                this.stepForward();
            }
            break;
        case 2097152:
            if (action == 21) {
                this.stepBackward();
            }
            break;
        default:
            result = super.handleKey(action, keyCode);
        }

        return result;
    }

    /**
     * As a MediaControl, seeks to an absolute position.
     */
    @Override
    public final void setDisplayMode(int position) {
        if (this.playerView != null) {
            this.playerView.seek(position);
        }

    }

    /**
     * Kinds 1 to 7 set the path, title, seek slide, mute slide, status, hidden and hint names; any
     * other kind sets nothing but still retries the bindings that are pending.
     */
    public final void setSource(String name, int kind) {
        switch(kind) {
        case 1:
            this.pendingPathName = name;
            break;
        case 2:
            this.pendingTitleName = name;
            break;
        case 3:
            this.pendingSlideName = name;
            break;
        case 4:
            this.pendingMuteName = name;
            break;
        case 5:
            this.pendingStatusName = name;
            break;
        case 6:
            this.pendingHiddenName = name;
            break;
        case 7:
            this.pendingHintName = name;
        }

        this.resolvePending();
    }

    /**
     * Does not bind at once; the names are resolved on the next onUpdate or playUrl.
     */
    public final void setPendingPathAndTitle(String pathName, String titleName) {
        this.pendingPathName = pathName;
        this.pendingTitleName = titleName;
    }

    @Override
    public final void updateLayout(boolean changed) {
        super.updateLayout(changed);
        if (this.playerView != null) {
            // Keeps the native view lined up with this component's bounds after each layout.
            this.playerView.setBounds(this.x, this.y, this.width, this.height);
        }

        if (this.mode == 1) {
            GameMidlet.getMainCanvas();
            MainCanvas.setRenderEnabled(false);
        } else {
            GameMidlet.getMainCanvas();
            MainCanvas.setRenderEnabled(true);
        }

    }

    @Override
    public final boolean onEvent(int event, Object data) {
        PlayerView view = this.playerView;
        boolean handled = true;
        String currentText = null;
        int value;
        switch(event) {
        case 1000:
            this.getClass();
            this.getClass();
            this.setPathText("", "");
            if (this.fullscreenOnStart && !this.isFullscreenActive()) {
                view.toggleFullscreen();
            }
            break;
        case 1001:
            this.state = 0;
            this.postEvent("onPlayerConnecting");
            this.clearIdle();
            this.getClass();
            this.getClass();
            this.setPathText("", "");
            this.setStatusText(StringResources.getStringByKey("net_connecting"));
            break;
        case 1002:
            this.state = 1;
            this.postEvent("onPlayerConnectError");
            this.getClass();
            this.getClass();
            this.setPathText("", "");
            if (data != null && data instanceof String) {
                this.setStatusText((String)data);
            }

            this.clearIdle();
            break;
        case 1003:
            this.state = 2;
            if (data == null) {
                return false;
            }

            // The payload is an Integer percentage, e.g. 42 shows "42%" in the status labels.
            value = (Integer)data;
            this.postEvent("onPlayerLoading");
            this.setStatusText(value + "%");
            this.clearIdle();
            logger.debug("Player is buffering:" + value);
            break;
        case 1004:
            this.state = 3;
            this.postEvent("onPlayerStart");
            this.applyComponentState();
            this.scheduleAutoHideIfSet();
            break;
        case 1005:
            this.state = 4;
            if (data != null && data instanceof String) {
                this.setStatusText((String)data);
            }

            this.postEvent("onPlayerFailed");
            this.clearIdle();
            break;
        case 1006:
            this.state = 5;
            this.postEvent("onPlayerPause");
            this.clearIdle();
            break;
        case 1007:
            this.postEvent("onPlayerFullScreenOn");
            // After a fullscreen change, a script event is queued that calls postStateEvent, so
            // scripts receive the current playback state again in the new layout.
            ScriptEvent fullOnEvent = new ScriptEvent("afterFullon");
            fullOnEvent.binding = this;
            fullOnEvent.scriptText = "this.postStateEvent();";
            this.mainCanvas.gameCanvas.registerEvent(fullOnEvent);
            break;
        case 1008:
            this.postEvent("onPlayerFullScreenOff");
            ScriptEvent fullOffEvent = new ScriptEvent("afterFulloff");
            fullOffEvent.binding = this;
            fullOffEvent.scriptText = "this.postStateEvent();";
            this.mainCanvas.gameCanvas.registerEvent(fullOffEvent);
            break;
        case 1009:
            this.state = 6;
            this.postEvent("onPlayerStop");
            this.clearIdle();
            break;
        case 1010:
            this.state = 7;
            this.getClass();
            this.getClass();
            this.setPathText("", "");
            this.postEvent("onPlayerFinish");
            this.clearIdle();
            break;
        case 1011:
            this.postEvent("onPlayerMute");
            break;
        case 1012:
            // Time update: the path shows the formatted current time, and shows the total only
            // when the stream is not live, so a live stream shows the current time alone.
            if (this.playerView != null) {
                if (this.playerView == null) {
                    currentText = null;
                } else {
                    currentText = PalmUtils.formatDuration(this.playerView.getCurrentTime());
                }

                String durationText;
                if (this.playerView == null) {
                    durationText = null;
                } else if (!this.playerView.isLive()) {
                    durationText = PalmUtils.formatDuration(this.playerView.getDuration());
                } else {
                    durationText = null;
                }

                this.setPathText(currentText, durationText);
            }
            break;
        case 1013:
            value = this.postEvent("onPlayerLastPlay");
            // Reports the event as not handled when no script takes onPlayerLastPlay.
            if (value == 0) {
                return false;
            }
            break;
        case 1014:
            if (this.playerView != null) {
                // From here on the view no longer reports events to this player.
                view.setEventListener((PlayerEventListener)null);
            }

            this.getClass();
            this.getClass();
            this.setPathText("", "");
            this.postEvent("onPlayerExit");
            break;
        case 1015:
            // A null payload clears the status text; a payload of any other non-String type leaves
            // it as it is.
            if (data != null && data instanceof String) {
                this.setStatusText((String)data);
            } else if (data == null) {
                this.setStatusText("");
            }
            break;
        case 1016:
            // Only Boolean true counts as active; anything else, null included, asks markIdle to
            // idle.
            value = data != null && data instanceof Boolean && (Boolean)data ? 1 : 0;
            if (value != 0) {
                this.clearIdle();
            } else {
                this.markIdle();
            }
            break;
        case 1017:
            this.postEvent("onPlayerNonMute");
            break;
        case 1018:
            this.setHintText((String)data);
        }

        return handled;
    }

    @Override
    public final int getVolume() {
        // As a MediaControl, reports the view's duration as the range, or 0 when there is no view.
        return this.playerView != null ? this.playerView.getDuration() : 0;
    }

    @Override
    public final void setVolume(int percent) {
        // Seeks from the current time by a percentage of the duration, capped at seekLimit: a
        // duration of 600000 at 10 percent gives 60000, which is capped to 30000 with the default
        // limit. A percent of 0 does nothing.
        if (this.playerView != null && percent != 0) {
            int offset = this.getVolume();
            offset = offset * percent / 100;
            if (Math.abs(offset) > this.seekLimit) {
                offset = offset > 0 ? this.seekLimit : -this.seekLimit;
            }

            logger.debug("EVideoPlayer[Debug] -- seek forward:" + offset);
            this.playerView.seek(offset + this.getBrightness());
        }
    }

    /**
     * A second call finds no view and does nothing.
     */
    public final void releasePlayer() {
        if (this.playerView != null) {
            players.remove(this);
            this.playerView.release();
            this.playerView = null;
        }

    }

    public final void resumePlayback() {
        if (this.playerView != null) {
            this.playerView.resume();
        }

    }

    public final void stopPlayback() {
        if (this.playerView != null) {
            this.playerView.stopPlayback();
        }

    }

    public final void playNext() {
        if (this.playerView != null) {
            this.playerView.playNext();
        }

    }

    public final void playPrevious() {
        if (this.playerView != null) {
            this.playerView.playPrevious();
        }

    }

    public final void fastForward() {
        if (this.playerView != null) {
            logger.debug("EVideoPlayer[Debug] -- forward:" + this.seekLimit);
            // Jumps by seekLimit from the current time, e.g. 45000 plus the default 30000 gives
            // 75000; rewind subtracts in the same way.
            this.seekTo(this.playerView.getCurrentTime() + this.seekLimit);
        }

    }

    public final void rewind() {
        if (this.playerView != null) {
            logger.debug("EVideoPlayer[Debug] -- backward:" + this.seekLimit);
            this.seekTo(this.playerView.getCurrentTime() - this.seekLimit);
        }

    }

    public final void stepForward() {
        if (this.playerView != null) {
            // Moves the start position one buffer size away from the engine state value, e.g. 5
            // plus a buffer size of 2 gives 7; stepBackward subtracts.
            this.setStartPosition(this.playerView.getEngineState() + this.playerView.getBufferSize());
        }

    }

    public final void stepBackward() {
        if (this.playerView != null) {
            this.setStartPosition(this.playerView.getEngineState() - this.playerView.getBufferSize());
        }

    }

    /**
     * Read by VideoPlayerControl as the mute slide's position; 0 when there is no view.
     */
    public final int getEngineStateValue() {
        return this.playerView != null ? this.playerView.getEngineState() : 0;
    }

    /**
     * Re-posts the event that matches the recorded state; the afterFullon and afterFulloff script
     * events call it. State -1 posts onPlayerFinish. The auto-hide timer restarts afterwards.
     */
    public final void postStateEvent() {
        if (this.state == 0) {
            this.postEvent("onPlayerConnecting");
        } else if (this.state == 1) {
            this.postEvent("onPlayerConnectError");
        } else if (this.state == 2) {
            this.postEvent("onPlayerLoading");
        } else if (this.state == 3) {
            this.postEvent("onPlayerStart");
        } else if (this.state == 4) {
            this.postEvent("onPlayerFailed");
        } else if (this.state == 5) {
            this.postEvent("onPlayerPause");
        } else if (this.state == 6) {
            this.postEvent("onPlayerStop");
        } else if (this.state == 7) {
            this.postEvent("onPlayerFinish");
        } else {
            this.postEvent("onPlayerFinish");
        }

        this.scheduleAutoHideIfSet();
    }

    @Override
    protected final byte dispatchPointer(byte action, TouchState touch) {
        // Results 1 and 3 from the superclass pass through unchanged; any other result becomes 2
        // after the idle toggle.
        byte result = super.dispatchPointer(action, touch);
        if (result != 1 && result != 3) {
            // a tap on the player toggles between idle and active
            if (this.playerView != null && action == 27) {
                if (this.idleActive) {
                    this.clearIdle();
                    this.scheduleAutoHideIfSet();
                } else {
                    this.markIdle();
                }
            }

            result = 2;
        }

        return result;
    }

    @Override
    public final int getBrightness() {
        // As a MediaControl, reports the current playback time; setVolume adds its offset to this
        // value.
        return this.playerView != null ? this.playerView.getCurrentTime() : 0;
    }

    @Override
    public final void paintForeground(Graphics graphics) {
        if (this.playerView != null) {
            // The view paints onto the platform canvas that backs the Graphics wrapper.
            this.playerView.paint(graphics.getCanvas());
        }

    }

    /**
     * With a started view: a new nonempty source is played, otherwise a given index is played,
     * otherwise setPlaying(false) is called. Without one: the view is created if needed and the
     * stored url is played. Returns false only for a null source or when no url is stored.
     */
    public final boolean playUrl(String source, int index) {
        if (source == null) {
            return false;
        } else if (this.playerView != null && this.playerView.isStarted()) {
            if (source.length() != 0 && !source.equals(this.url)) {
                this.url = source;
                this.playerView.play(this.url, index);
            } else if (index != -1) {
                this.playerView.playIndex(index);
            } else {
                this.playerView.setPlaying(false);
            }

            return true;
        } else {
            NetHandler netHandler;
            // An empty source reuses the url stored earlier, e.g. by setUrl.
            if (source.length() != 0) {
                this.url = source;
            }

            if (this.url == null || this.url.length() == 0) {
                return false;
            } else {
                // Bindings are retried here, so labels and slides named before playback are
                // attached before the view sends events.
                this.resolvePending();
                if (this.playerView == null) {
                    this.playerView = new PlayerView(GameActivity.activityContext);
                    // Added to the list as soon as the view exists, so the static dispatchers
                    // reach it.
                    players.add(this);
                    this.playerView.setUseSurfaceOverlay(this.mode == 1);
                    if (this.background != null) {
                        this.playerView.setBackgroundColor(this.background.getInt());
                    }

                    this.playerView.setMuted(this.muted);
                    this.playerView.setEventListener(this);
                    if (this.playerView != null) {
                        netHandler = this.mainCanvas.getNetHandler();
                        // The proxy is used only while online over connection type 2 with
                        // httpByProxy on. The address must be "host:port", split at ':' (58).
                        if (netHandler != null && this.mainCanvas.netOnline && netHandler.getConnectType() == 2 && GameConfig.httpByProxy) {
                            String proxy = GameConfig.proxyAddress;
                            int colon = proxy.indexOf(58);
                            if (colon != -1) {
                                int port = Integer.valueOf(proxy.substring(colon + 1));
                                this.playerView.setServer(proxy.substring(0, colon), port, GameConfig.smsPort);
                            } else {
                                logger.debug("Fatal Error!!! Wrong Proxy Arress:" + proxy);
                            }
                        } else {
                            this.playerView.setServer((String)null, 0, (String)null);
                        }
                    }

                    // Outside mode 1, setServer is called again with the main server address and
                    // port after any proxy setup.
                    if (this.mode != 1) {
                        PlayerView view = this.playerView;
                        String address = MainCanvas.getServerAddress();
                        view.setServer(address, GameConfig.serverPort, GameConfig.smsPort);
                    }

                    MainCanvas.registerComponent(this);
                    // Tells scripts the starting mute status; engine state 0 posts onPlayerMute.
                    if (this.playerView.getEngineState() == 0) {
                        this.postEvent("onPlayerMute");
                    } else {
                        this.postEvent("onPlayerNonMute");
                    }

                    // Puts the native view into the activity's content layout at this component's
                    // current bounds.
                    this.playerView.attachToLayout(this.x, this.y, this.width, this.height, ((GameActivity)GameActivity.activityContext).getContentLayout());
                }

                // Playlist indices handed to play start at 1.
                this.playerView.play(this.url, index == -1 ? 1 : index);
                return true;
            }
        }
    }

    @Override
    public final void setBrightness(int value) {
        // Sets the seek step with a floor of 30000: 10000 becomes 30000, while 45000 stays 45000.
        if (value < 30000) {
            this.seekLimit = 30000;
        } else {
            this.seekLimit = value;
        }

    }

    public final void setFullscreen(boolean fullscreen) {
        // Toggles only when the requested mode differs from the current one, so a repeat call with
        // the same value does nothing.
        if (this.playerView != null && (fullscreen && !this.playerView.isFullscreen() || !fullscreen && this.playerView.isFullscreen())) {
            this.playerView.toggleFullscreen();
        }

    }

    /**
     * Binding waits for the next onUpdate or playUrl, as with the other pending setters.
     */
    public final void setPendingSlide(String name) {
        this.pendingSlideName = name;
    }

    public final void reopen(boolean flag) {
        if (this.playerView != null) {
            this.playerView.reopen(flag);
        }

    }

    public final void setStartPosition(int position) {
        if (this.playerView != null) {
            this.playerView.setStartPosition(position);
        }

    }

    public final void setPendingMute(String name) {
        this.pendingMuteName = name;
    }

    public final void setAudioMuted(boolean audioMuted) {
        if (this.playerView != null) {
            this.playerView.setAudioMuted(audioMuted);
        }

    }

    public final void setBufferSize(int size) {
        if (this.playerView != null) {
            this.playerView.setBufferSize(size);
        }

    }

    public final void setPendingStatus(String name) {
        this.pendingStatusName = name;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    @Override
    public final void onUpdate() {
        // Refreshes first, then retries any bindings whose components were not yet in the
        // container.
        this.refresh();
        this.resolvePending();
    }

    /**
     * Same effect as setPendingSlide; the name binds on the next resolvePending.
     */
    public final void assignPendingSlide(String name) {
        this.pendingSlideName = name;
    }

    public final void assignPendingMute(String name) {
        this.pendingMuteName = name;
    }

    public final void assignPendingPath(String name) {
        this.pendingPathName = name;
    }

    public final void assignPendingStatus(String name) {
        this.pendingStatusName = name;
    }
}
