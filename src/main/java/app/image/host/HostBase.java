/*
 * Base for touch and event handlers that also serve as a three-int listener and a Runnable, paired
 * with static helpers that forward to one shared GameSurfaceController. setHost stores that
 * controller; while it is unset, every forwarder, including the instance method handleCode, does
 * nothing or returns null or 0. Subclasses supply the touch callbacks, and accept ignores its
 * arguments.
 */
package app.image.host;

import app.device.BitmapImage;
import app.device.Graphics;

import com.dalretra.android.ThreeIntListener;
import com.dalretra.android.GameSurfaceController;
import com.dalretra.android.TouchState;

public abstract class HostBase implements ThreeIntListener, Runnable {
  /**
   * Shared by all subclasses and instances, and replaced on each setHost call.
   */
  private static GameSurfaceController host = null;
  
  public static boolean enabled = false;

  public abstract void handleEvent(TouchState touchstate, int i);

  public abstract boolean canProcess(Graphics graphics);

  public abstract boolean shouldHandle(TouchState touchstate);

  public abstract void onStateChanged(TouchState touchstate, int i);

  public abstract boolean isReady(TouchState touchstate);

  public abstract void onStart(TouchState touchstate);

  public abstract void onStop(TouchState touchstate);

  public abstract void onPause(TouchState touchstate);

  public abstract void onResume(TouchState touchstate);

  public abstract void onDestroy(TouchState touchstate);

  public static BitmapImage getCurrentImage() {
    if(host != null) {
      return host.getFrameBuffer();
    }
    return null;
  }
  
  public static GameSurfaceController getHost() {
    return host;
  }
  
  public static int getVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }
  
  public static Object getHostData() {
    if(host != null) {
      return host.getSurfaceHolder();
    }
    return null;
  }
  
  /**
   * This returns the controller's vertical offset, or 0 when no controller is set.
   */
  public static int getHostState() {
    if(host != null) {
      return host.getOffsetY();
    }
    return 0;
  }

  /**
   * Forwards the code to the controller as a rotation.
   */
  public void handleCode(int i) {
    if(host != null) {
      host.setRotation(i);
    }
  }

  /**
   * Pausing here only resets the controller's frame counter; resumeHost only requests a redraw.
   */
  public static void pauseHost() {
    if(host != null) {
      host.resetFrameCounter();
    }
  }

  public static void resumeHost() {
    if(host != null) {
      host.requestRedraw();
    }
  }

  public static void sendEvent(int i, Object obj) {
    if(host != null) {
      host.startTransition(i, obj);
    }
  }

  public static void setHost(GameSurfaceController view) {
    HostBase.host = view;
  }

  /**
   * Removes a touch listener; submit adds one, while notify adds and broadcast removes a size
   * listener.
   */
  public static void dispatch(Object listener) {
    if(host != null) {
      host.removeTouchListener(listener);
    }
  }

  public static void notify(Object listener) {
    if(host != null) {
      host.addSizeListener(listener);
    }
  }

  public static void setEngineHolder(Object eng) {
    if(host != null) {
      host.setEngineHolder(eng);
    }
  }

  public static void broadcast(Object listener) {
    if(host != null) {
      host.removeSizeListener(listener);
    }
  }

  /**
   * Subclasses that do not override this ignore the three values.
   */
  @Override
  public void accept(int i, int j, int k) {
    return;
  }
  
  /**
   * Forwards the flag to attachView with a null second argument.
   */
  public static void setFlag(boolean falg) {
    if(host != null) {
      host.attachView(falg, null);
    }
  }
  
  public static void submit(Object listener) {
    if(host != null) {
      host.addTouchListener(listener);
    }
  }
  
}
