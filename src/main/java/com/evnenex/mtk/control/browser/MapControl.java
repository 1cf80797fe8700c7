/*
 * Drives a map page in the shared WebView held by GameConfig, which is wrapped in a frame inside
 * the game activity. handleCommand either loads a javascript: URL into that WebView or posts a
 * locate message to a main-looper handler. Location fixes come back through updateLocation, which
 * centers the map or appends a "lat,lng" string to GameConfig.pendingMessages, and the track
 * distance and speed are read from that list. updateLayout queues the reset message and showMap
 * prepares the page and shows it; release removes the views and deletes the WebView cache on the
 * UI thread.
 */
package com.evnenex.mtk.control.browser;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CacheManager;
import android.widget.FrameLayout;

import com.evnenex.core.GameConfig;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.GameActivity;

import app.device.Graphics;
import app.image.host.HostBase;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class MapControl extends UiComponent
{
  /**
   * Reused for each explicit position, from command 1 or from centerOnAddress; its coordinates
   * also become the tag and ControlRegistry.pendingTitle.
   */
  private final Location currentLocation = new Location("gps");
  /**
   * Last command given to handleCommand; updateLocation centers the map in mode 0 and draws a
   * track in mode 3, and the initial -1 matches neither.
   */
  public int mode = -1;
  public String homePage;
  public String address;
  public FrameLayout mapLayout;
  public boolean uploadEnabled;
  public int status;
  public int pageIndex;
  /**
   * Two decimals with ROOT symbols, so the text always uses '.' and Double.parseDouble can read it
   * back: 1234.567 gives "1234.57", and 0.5 gives ".50", which parses to 0.5.
   */
  DecimalFormat distanceFormat = new DecimalFormat("###.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

  /**
   * The literals sent to the handler elsewhere match these values: -1 from the constructor, -2
   * from updateLayout and 0 for locating.
   */
  private final int msgInit = -1;
  private final int msgReset = -2;
  private final int msgLocate = 0;
  private final int msgPosition = 1;
  private final int msgSearch = 2;
  private final int msgTrack = 3;
  private final int msgHistory = 4;

  private Location lastLocation = null;
  LocationManager locationManager = null;
  LocationListener locationListener = null;

  /**
   * Bound to the main looper, so its messages and posted runnables run on the UI thread, where
   * views may be touched.
   */
  Handler handler = new LocationSetupHandler(this, Looper.getMainLooper());
  private long startTime;

  public MapControl(String id)
  {
    super(id);
    this.handler.sendMessage(Message.obtain(this.handler, -1));
  }

  /**
   * When shown, the shared WebView is brought to the front; when hidden, the host's root view is
   * brought in front of it instead.
   */
  public static void setMapVisible(boolean isVisible)
  {
    if (isVisible) {
      if (GameConfig.webView != null) {
        GameConfig.webView.bringToFront();
      }
    } else
      HostBase.getHost().bringRootToFront();
  }

  private void sendLocateMessage()
  {
    this.handler.sendMessage(Message.obtain(this.handler, 0));
  }

  private void stopLocationUpdates() {
    if ((this.locationManager != null) && (this.locationListener != null))
      this.locationManager.removeUpdates(this.locationListener);
  }

  @Override
  public final void show2()
  {
    this.visible = true;
    if (GameConfig.webView != null)
      GameConfig.webView.setVisibility(View.VISIBLE);
  }

  @Override
  public final void hide()
  {
    this.visible = false;
    if (GameConfig.webView != null)
      GameConfig.webView.setVisibility(View.INVISIBLE);
  }

  /**
   * Needs showMap to have set mapLayout and placed it in a parent. The padding shifts the content,
   * so the layout spans width+left by height+top: with left 10 and width 300 it is 310 wide, and
   * the map fills the last 300.
   */
  public final void layoutMap(int left, int top, int width, int height)
  {
    ((ViewGroup)this.mapLayout.getParent()).removeView(this.mapLayout);
    this.mapLayout.setPadding(left, top, 0, 0);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width + left, height + top);
    this.mapLayout.setLayoutParams(layoutParams);
    ((GameActivity)GameActivity.activityContext).setCurrentShowView(this.mapLayout, 0);
  }

  public final void handleCommand(final int command, final String argument) {
    if (GameConfig.webView == null) {
      // the view is made on the UI thread (message -1, queued before this): the command runs there after it
      this.handler.post(new Runnable() {
        public void run() {
          handleCommand(command, argument);
        }
      });
      return;
    }
    // The mode is stored before the switch, so even an unknown command changes it and turns
    // updateLocation into a tag update only.
    this.mode = command;
    String script = "";
    switch (command) {
    case 0:
      sendLocateMessage();
      return;
    case 1:
      stopLocationUpdates();
      // The argument must be exactly two comma-separated numbers, as in "10.5,20.25"; null or
      // "1,2,3" falls back to the fixed defaults, and a part that is not a number throws
      // NumberFormatException.
      if ((argument != null) && (argument.split(",").length == 2)) {
        this.currentLocation.setLatitude(Double.parseDouble(argument.split(",")[0]));
        this.currentLocation.setLongitude(Double.parseDouble(argument.split(",")[1]));
      }
      else {
        this.currentLocation.setLatitude(39.92D);
        this.currentLocation.setLongitude(116.46D);
      }
      script = "javascript:centerAt(" + this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude() + ")";

      GameConfig.webView.loadUrl(script);
      setTag(this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude());
      // showMap re-centers on this value when it reuses an already loaded page.
      ControlRegistry.pendingTitle = (this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude());
      return;
    case 2:
      stopLocationUpdates();
      script = "javascript:searchMap(\"" + escapeScriptString(argument) + "\")";
      break;
      case 3:
      // Start of the span that getElapsedSeconds measures for the average speed.
      this.startTime = System.currentTimeMillis();
      sendLocateMessage();
      return;
    case 4:
      stopLocationUpdates();
      String historyScript = "javascript:showHistory(\"" + escapeScriptString(argument) + "\")";
      script = historyScript;
      break;
    default:
      return;
    }
    GameConfig.webView.loadUrl(script);
  }

  private static String escapeScriptString(String value)
  {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c == '\\') || (c == '"') || (c == '\'')) {
        sb.append('\\').append(c);
      } else if ((c < 0x20) || (c == '%') || (c == '<') || (c == '>') || (c == '\u2028') || (c == '\u2029')) {
        sb.append(String.format("\\u%04x", (int)c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * A null fix is ignored. Each other fix is kept and tagged; in mode 3 it is appended to the
   * shared list and the whole track is redrawn, so two fixes give drawTrack("1.0,2.0;1.5,2.5").
   */
  public final void updateLocation(Location location)
  {
    if (location != null) {
      this.lastLocation = location;
      setTag(location.getLatitude() + "," + location.getLongitude());
      String s = "";
      switch (this.mode) {
      case 0:
        s = "javascript:centerAt(" + location.getLatitude() + "," + location.getLongitude() + ")";

        GameConfig.webView.loadUrl(s);
        break;
      case 3:
        GameConfig.pendingMessages.add(location.getLatitude() + "," + location.getLongitude());
        String points = "";
        // Entries are joined with ';', and the last one has no trailing separator.
        for (int i = 0; i < GameConfig.pendingMessages.size(); i++) {
          if (i == GameConfig.pendingMessages.size() - 1) {
            points = points + GameConfig.pendingMessages.get(i);
          }
          else {
            points = points + (String)GameConfig.pendingMessages.get(i) + ";";
          }

        }

        s = "javascript:drawTrack(\"" + points + "\")";
        GameConfig.webView.loadUrl(s);
      }
    }
  }

  @Override
  public final void updateLayout(boolean parentChanged)
  {
    super.updateLayout(parentChanged);
    logger.debug("isUpload=" + this.uploadEnabled + ",address=" + this.address + ",homePage=" + this.homePage);
    if (this.homePage == null) {
      this.homePage = "http://gmaps-samples.googlecode.com/svn/trunk/articles-android-webmap/simple-android-map.html";
    }

    // Registers this control, then queues the reset message, which runs on the UI thread after any
    // earlier message.
    ControlRegistry.getInstance().setControl(this);
    this.handler.sendMessage(Message.obtain(this.handler, -2));
  }

  public final void showMap()
  {
    // More than one history entry means the WebView already showed pages: its caches, history and
    // child views are cleared, and inputVisible is reset so that the setup branch below runs.
    if ((GameConfig.webView != null) && (GameConfig.webView.copyBackForwardList() != null) && (GameConfig.webView.copyBackForwardList().getSize() > 1))
    {
      GameConfig.webView.clearCache(true);
      GameConfig.webView.destroyDrawingCache();
      GameConfig.webView.clearAnimation();
      GameConfig.webView.clearFormData();
      GameConfig.webView.clearMatches();
      GameConfig.webView.clearHistory();
      GameConfig.webView.clearView();
      GameConfig.webView.removeAllViews();
      GameConfig.webView.removeAllViewsInLayout();
      GameConfig.inputVisible = false;
    }

    // While inputVisible stays true, the loaded page is kept and only re-centered on the last
    // stored position.
    if (GameConfig.inputVisible)
    {
      ControlRegistry.getInstance().applyToControl();

      String address = "javascript:centerAt(" + ControlRegistry.pendingTitle + ")";

      GameConfig.webView.loadUrl(address);
    }

    // The page's script gets the ControlRegistry instance as "demo", and a blank homePage falls
    // back to the bundled asset page.
    if (!GameConfig.inputVisible) {
      GameConfig.webView.setVerticalScrollBarEnabled(false);
      GameConfig.webView.setHorizontalScrollBarEnabled(false);
      GameConfig.webView.setVerticalScrollbarOverlay(false);
      GameConfig.webView.setHorizontalScrollbarOverlay(false);
      GameConfig.webView.getSettings().setCacheMode(1);
      GameConfig.webView.getSettings().setJavaScriptEnabled(true);
      GameConfig.webView.addJavascriptInterface(ControlRegistry.getInstance(), "demo");

      if ((this.homePage == null) || (this.homePage.trim().equals("")))
        GameConfig.webView.loadUrl("file:///android_asset/google_map.html");
      else {
        GameConfig.webView.loadUrl(homePage);
      }
    }

    GameConfig.webView.setWebViewClient(new PageFinishedClient(this));

    // A view can have only one parent, and addView throws IllegalStateException otherwise, so the
    // WebView and any previous mapLayout are detached first.
    FrameLayout frameLayout = new FrameLayout((GameActivity)GameActivity.activityContext);
    if (GameConfig.webView.getParent() != null) {
      ViewGroup s = (ViewGroup)GameConfig.webView.getParent();
      if (s != null) {
        s.removeView(GameConfig.webView);
      }
    }
    if (mapLayout != null) {
      ViewGroup s = (ViewGroup)mapLayout.getParent();
      if (s != null) {
        s.removeView(mapLayout);
      }
    }
    frameLayout.addView(GameConfig.webView);
    // Same padding scheme as layoutMap, with visibleBounds read as left, top, width and height.
    frameLayout.setPadding(this.visibleBounds[0], this.visibleBounds[1], 0, 0);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(this.visibleBounds[0] + this.visibleBounds[2], this.visibleBounds[1] + this.visibleBounds[3]);
    frameLayout.setLayoutParams(layoutParams);
    this.mapLayout = frameLayout;
    ((GameActivity)GameActivity.activityContext).setCurrentShowView(frameLayout, 1001);

    hideIfAncestorHidden(this);
  }

  public final void centerOnAddress()//定位位置
  {
    stopLocationUpdates();
    if ((this.address != null) && (this.address.split(",").length == 2)) {
      this.currentLocation.setLatitude(Double.parseDouble(this.address.split(",")[0]));
      this.currentLocation.setLongitude(Double.parseDouble(this.address.split(",")[1]));
    }
    else {
      this.currentLocation.setLatitude(39.92D);
      this.currentLocation.setLongitude(116.46D);
    }

    String script = "javascript:centerAt(" + this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude() + ")";

    GameConfig.webView.loadUrl(script);
    setTag(this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude());
    ControlRegistry.pendingTitle = (this.currentLocation.getLatitude() + "," + this.currentLocation.getLongitude());
  }

  public final void stopTracking()
  {
    stopLocationUpdates();
  }

  /**
   * Whole seconds, rounded down, with 0 raised to 1 so getAverageSpeed never divides by zero: 1500
   * ms gives 1, and 2999 ms gives 2.
   */
  public final long getElapsedSeconds() {
    long s = (System.currentTimeMillis() - this.startTime) / 1000L;
    return s == 0L ? 1L : s;
    
  }

  /**
   * Adds the Location.distanceBetween results, in meters, between consecutive points: three points
   * give two legs, and fewer than two points give 0. The sum is then rounded through
   * distanceFormat.
   */
  public final double getTrackDistance()
  {
    double dd=0.0D;
    if (GameConfig.pendingMessages.size() > 1) {
      for (int i = 0; i < GameConfig.pendingMessages.size() - 1; i++) {
        float[] r=new float[2];
        String s1[]=((String)GameConfig.pendingMessages.get(i)).split(",");
        String s2[]=((String)GameConfig.pendingMessages.get(i+1)).split(",");
        Location.distanceBetween(Double.parseDouble(s1[0]), Double.parseDouble(s1[1]), Double.parseDouble(s2[0]), Double.parseDouble(s2[1]), r);
        dd += r[0];
      }
    }
    logger.debug("distance===============" + dd);

    return Double.parseDouble(distanceFormat.format(dd)); 
  }

  /**
   * Meters per second: 150.0 m over 60 s gives 2.5. Any exception, such as a malformed point in
   * the list, leaves the result at 0.
   */
  public final double getAverageSpeed() {
    double avg = 0.0D;
    try {
      double speed = getTrackDistance() / getElapsedSeconds();

      avg = Double.parseDouble(distanceFormat.format(speed)); } catch (Exception e) {
    }
    return avg;
  }

  @Override
  public final void paintForeground(Graphics g)
  {
  }

  @Override
  public final void release()
  {
    super.release();

    // the views are taken off on the UI thread, where they were put
    this.handler.post(new Runnable() {
      public void run() {
        if (GameConfig.webView.getParent() != null) {
          ViewGroup s = (ViewGroup)GameConfig.webView.getParent();
          if (s != null) {
            s.removeView(GameConfig.webView);
          }
        }
        if (mapLayout != null) {
          ViewGroup s = (ViewGroup)mapLayout.getParent();
          if (s != null) {
            s.removeView(mapLayout);
          }
        }

        stopLocationUpdates();
        // Deletes each entry directly inside the WebView cache directory, then the directory
        // itself.
        File cacheDir = CacheManager.getCacheFileBaseDir();
        if ((cacheDir != null) && (cacheDir.exists()) && (cacheDir.isDirectory())) {
          File[] cacheFiles = cacheDir.listFiles();
          int i = cacheFiles.length;
          for (int j = 0; j < i; j++)
            cacheFiles[j].delete();
          cacheDir.delete();
        }
      }
    });
  }

  // hides this control unless the component and all of its ancestors are visible
  private void hideIfAncestorHidden(UiComponent startComponent)
  {
    // Walks up the parent links while each component is visible and returns once a visible root is
    // reached. The first hidden component stops the loop and hides this control, so a hidden
    // grandparent hides the map even when its parent is visible.
    for (UiComponent component = startComponent; component.visible; component = component.parent) {
      if (component.parent == null)
        return;
    }
    hide();
  }
}
