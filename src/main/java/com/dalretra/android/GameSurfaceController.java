/*
 * Hosts the game's drawing surface in a FrameLayout, using either a SurfaceView-based child or a
 * plain view child, and switches between them on request. Each frame it passes the pixel accessor
 * of an offscreen bitmap, sized to the canvas, to the engine, then draws that bitmap onto the real
 * canvas under a scroll offset and an animation matrix. Touch, gesture and key input is copied
 * into reusable TouchState objects and forwarded to the engine, with coordinates shifted into
 * canvas space. Screen, view and canvas sizes are static and shared, set by the first size pass,
 * by setViewSize and by rotation. The first onSizeChanged pass must complete before sizes are
 * valid, and release ends the controller's use.
 */
package com.dalretra.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.FloatMath;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.device.BitmapImage;
import app.device.Graphics;
import app.image.host.HostBase;
import app.core.render.RenderState;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.AnimationListener;
import com.evnenex.mtk.animation.ScaleRotateAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAnimation2;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Acts as its own gesture listener, as the listener for rotation animations, and as the renderer
 * that the attached child view calls for drawing, touch and size changes.
 */
public final class GameSurfaceController implements GestureDetector.OnGestureListener, AnimationListener, GameRenderer {
   FrameLayout rootLayout = null;
   private GameSurfaceView surfaceView = null;
   private GameView overlayView = null;
   /**
    * True while the SurfaceView child is attached; attachView and updateCanvasSize compare it with
    * the requested mode to detect a switch.
    */
   boolean useSurface = true;
   private Context context = null;
   private boolean attached = false;
   public HostBase engine = null;
   boolean paused = false;
   private boolean destroyed = false;
   private BitmapImage frameBuffer = null;
   private Graphics frameCache = null;
   private RenderState renderState = null;
   private GestureDetector gestureDetector = null;
   /**
    * Receives frame requests and numbered messages; release sets it to null, so requestRedraw and
    * draw must not run after release.
    */
   private GameHandler updateHandler = new GameHandler(this);
   /**
    * Stays 2 if neither version field can be read by reflection.
    */
   private int sdkVersion = 2;
   SurfaceHolder surfaceHolder = null;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   /**
    * Canvas size is the view size minus bottomOffset along the vertical axis, with the two axes
    * swapped while rotated.
    */
   private static int canvasWidth = 0;
   private static int canvasHeight = 0;
   private static int viewWidth = 0;
   private static int viewHeight = 0;
   private static int bottomOffset = 0;
   /**
    * Number of extra frames draw still schedules for itself; requestRedraw and resetFrameCounter
    * set it back to 3.
    */
   private int frameCounter = 3;
   int rotation = 0;
   private final long startTime = 300L;
   private Animation2 activeAnimation = null;
   private Transformation2 animState = null;
   private Matrix drawMatrix = new Matrix();
   private Vector touchListeners = null;
   private final int stateIdle = 3;
   private final int stateMoving = 4;
   private final int stateScaling = 5;
   GameObject engineHolder = null;
   /**
    * When true, the first size pass is ignored until the reported height equals the height of the
    * outermost view group.
    */
   private static boolean fullScreenFlag = true;
   private RenderCallback renderCallback = null;
   /**
    * The offsets translate the canvas in draw and are subtracted from touch coordinates in
    * onTouch, so the engine sees canvas-space positions.
    */
   private int offsetY = 0;
   private int offsetX = 0;
   private int savedOrientation = -1;
   /**
    * Multi-touch MotionEvent methods looked up by reflection; while they are null the helpers fall
    * back to one pointer and zero distance.
    */
   private Method getXMethod = null;
   private Method getYMethod = null;
   private Method getPointerCountMethod = null;
   private Method getPointerIndexMethod = null;
   private Vector sizeListeners = null;
   /**
    * Set on a primary down and cleared on up, so a repeated down without an up is ignored.
    */
   private boolean touchActive = false;
   private int primaryPointerId = 0;
   /**
    * One instance is reused for all touch events and another for all key events, so the engine
    * receives the same objects each time.
    */
   private TouchState touchInfo = null;
   private TouchState keyInfo = null;

   public GameSurfaceController(Context context) {
      this.context = context;
      this.touchInfo = new TouchState();
      this.touchInfo.pressed = true;
      this.keyInfo = new TouchState();
      this.keyInfo.pressed = false;
      // rootLayout is still null here, so this creates the layout and the SurfaceView child.
      this.attachView(true, context);

      try {
         // The version class is reached by reflection so that either SDK_INT or the older SDK
         // string field can be read.
         Class versionClass = Class.forName("android.os.Build$VERSION");

         try {
            this.sdkVersion = versionClass.getField("SDK_INT").getInt((Object)null);
         } catch (Exception e) {
            // older platforms only expose the version as a string
            this.sdkVersion = Integer.valueOf((String)versionClass.getField("SDK").get((Object)null)).intValue();
         }
      } catch (Exception e) {
         // keep the default version
      }

      try {
         // The detector calls back into this object's onScroll, onFling and onLongPress, which
         // onTouch relies on by feeding it every accepted event.
         this.gestureDetector = new GestureDetector(this);
      } catch (Exception e) {
         GameActivity.printException(e);
      }

      try {
         // If any lookup throws, the methods found before it stay set and the rest stay null.
         Class eventClass = Class.forName("android.view.MotionEvent");
         this.getXMethod = eventClass.getMethod("getX", Integer.TYPE);
         this.getYMethod = eventClass.getMethod("getY", Integer.TYPE);
         this.getPointerCountMethod = eventClass.getMethod("getPointerCount");
      } catch (Exception e) {
         GameActivity.printException(e);
      }

   }

   /**
    * Reallocates the frame buffer only when the surface mode flips, the size changes or no buffer
    * exists, and records the size in the static canvas fields. The surface path uses createEmpty
    * and the view path createOpaque. For example, a 480x800 view with bottomOffset 50 gives a
    * 480x750 buffer.
    */
   private void updateCanvasSize(int width, int height, boolean surface) {
      // The XOR is true when the requested mode differs from useSurface; attachView calls this
      // before updating useSurface, so a mode switch always reallocates.
      if(this.useSurface ^ surface || canvasWidth != width || canvasHeight != height || this.frameBuffer == null) {
         canvasWidth = width;
         canvasHeight = height;
         this.frameBuffer = null;
         this.frameCache = null;
         if(surface) {
            this.frameBuffer = BitmapImage.createEmpty(width, height);
         } else {
            this.frameBuffer = BitmapImage.createOpaque(width, height);
         }

         // The pixel accessor belongs to the new buffer, so it has to be refreshed whenever
         // frameBuffer is replaced.
         this.frameCache = this.frameBuffer.getPixelAccessor();
      }

   }

   public static void setFullScreen(boolean fullScreen) {
      fullScreenFlag = fullScreen;
   }

   /**
    * Returns 1 when the reflective method is missing or its call throws.
    */
   private final int getPointerCount(MotionEvent event) {
      int count;
      if(this.getPointerCountMethod == null) {
         count = 1;
      } else {
         count = 1;

         try {
            count = ((Integer)this.getPointerCountMethod.invoke(event, new Object[0])).intValue();
         } catch (Exception e) {
            // keep a single pointer
         }
      }

      return count;
   }

   /**
    * Returns 0 when the method is not set; otherwise it returns the reflective result, or 1 if the
    * call throws.
    */
   private final int getPointerIndex(MotionEvent event) {
      int index;
      if(this.getPointerIndexMethod == null) {
         index = 0;
      } else {
         index = 1;

         try {
            index = ((Integer)this.getPointerIndexMethod.invoke(event, new Object[0])).intValue();
         } catch (Exception e) {
            // keep the fallback index
         }
      }

      return index;
   }

   /**
    * Straight-line distance between pointers 0 and 1; for (100,200) and (130,240), dx is -30 and
    * dy is -40, giving 50. It returns 0 on failure, which keeps callers below their 10 px pinch
    * threshold.
    */
   private float getPointerDistance(MotionEvent event) {
      try {
         if(this.getXMethod != null && this.getYMethod != null) {
            float dx = ((Float)this.getXMethod.invoke(event, new Object[]{Integer.valueOf(0)})).floatValue() - ((Float)this.getXMethod.invoke(event, new Object[]{Integer.valueOf(1)})).floatValue();
            float dy = ((Float)this.getYMethod.invoke(event, new Object[]{Integer.valueOf(0)})).floatValue() - ((Float)this.getYMethod.invoke(event, new Object[]{Integer.valueOf(1)})).floatValue();
            return FloatMath.sqrt(dy * dy + dx * dx);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return 0.0F;
   }

   /**
    * Stores the average of the two pointer positions as the focus point; (100,200) and (130,240)
    * give (115,220). Without the methods the previous focus is left unchanged.
    */
   private void computeMidpoint(MotionEvent event) {
      try {
         if(this.getXMethod == null || this.getYMethod == null) {
            return;
         }

         float sumX = ((Float)this.getXMethod.invoke(event, new Object[]{Integer.valueOf(0)})).floatValue() + ((Float)this.getXMethod.invoke(event, new Object[]{Integer.valueOf(1)})).floatValue();
         float firstY = ((Float)this.getYMethod.invoke(event, new Object[]{Integer.valueOf(0)})).floatValue();
         float sumY = ((Float)this.getYMethod.invoke(event, new Object[]{Integer.valueOf(1)})).floatValue() + firstY;
         this.touchInfo.focusX = sumX / 2.0F;
         this.touchInfo.focusY = sumY / 2.0F;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Locks the surface, draws, and posts the canvas from the finally block, so a canvas is still
    * posted when draw throws; a null canvas from lockCanvas is never posted.
    */
   static void drawFrame(GameSurfaceController controller) {
      Canvas canvas = null;

      try {
         canvas = controller.surfaceHolder.lockCanvas(null);
         controller.draw(canvas);
      } catch (Exception e) {
         GameActivity.printException(e);
      } finally {
         if(canvas != null) {
            controller.surfaceHolder.unlockCanvasAndPost(canvas);
         }
      }

   }

   public static int getCanvasWidth() {
      return canvasWidth;
   }

   public static int getCanvasHeight() {
      return canvasHeight;
   }

   public static int getBottomOffset() {
      return bottomOffset;
   }

   /**
    * A non-null activeAnimation makes draw keep redrawing and makes onTouch and the key handlers
    * ignore input, so it must be cleared when the animation ends.
    */
   private void stopActiveAnimation() {
      if(this.activeAnimation != null) {
         this.activeAnimation.end();
         this.activeAnimation = null;
      }

   }

   public final BitmapImage getFrameBuffer() {
      return this.frameBuffer;
   }

   /**
    * Accepts only 0 or 90 degrees and ignores the call when that rotation is already current or an
    * animation is running. On SDK 12 and later, or on one named device model, it records the
    * rotation and posts message 5 instead of animating. Otherwise it swaps the canvas axes, runs a
    * 300 ms scale-and-rotate animation from the old size to the new one, and reports the new
    * width, new height and old height to the engine. For example, a 480x800 view with bottomOffset
    * 50 rotated to 90 gives a 750x480 canvas.
    */
   public final void setRotation(int degrees) {
      if(degrees == 90 || degrees == 0) {
         if((this.rotation - degrees) % 360 != 0) {
            if(this.activeAnimation == null) {
               // Either 90 or -90, since both the old and new values are 0 or 90.
               int delta = degrees - this.rotation;
               this.rotation = degrees;
               if(this.sdkVersion >= 12 || Build.DEVICE != null && Build.DEVICE.equals("GT-N7000")) {
                  this.updateHandler.sendEmptyMessage(5);
                  return;
               }

               // The old size is captured before updateCanvasSize overwrites the static fields.
               int newWidth = canvasWidth;
               int newHeight = canvasHeight;
               int oldWidth = canvasWidth;
               int oldHeight = canvasHeight;
               if(delta % 180 != 0) {
                  if(degrees % 180 != 0) {
                     newWidth = viewHeight - bottomOffset;
                     newHeight = viewWidth;
                  } else {
                     newWidth = viewWidth;
                     newHeight = viewHeight - bottomOffset;
                  }

                  this.updateCanvasSize(newWidth, newHeight, this.useSurface);
               }

               ScaleRotateAnimation animation = new ScaleRotateAnimation(oldWidth, oldHeight, newWidth, newHeight, delta);
               animation.initialize(0, 0, 0, 0);
               animation.setDuration(300L);
               animation.rewind();
               this.activeAnimation = animation;
               animation.reset();
               // Registering this listener is what makes onAnimationEnd fire when the rotation
               // finishes.
               animation.setListener(this);
               this.updateHandler.sendEmptyMessage(3);
               if(this.engine != null) {
                  this.engine.accept(newWidth, newHeight, oldHeight);
               }
            }
         }
      }
   }

   /**
    * A value of -1 means use the screen size recorded by the first size pass; the canvas height
    * then drops bottomOffset, so onSizeChanged has to have run first.
    */
   public final void setViewSize(int width, int height) {
      int resolvedWidth;
      if(width == -1) {
         resolvedWidth = screenWidth;
      } else {
         resolvedWidth = width;
      }

      viewWidth = resolvedWidth;
      int resolvedHeight;
      if(height == -1) {
         resolvedHeight = screenHeight;
      } else {
         resolvedHeight = height;
      }

      viewHeight = resolvedHeight;
      this.updateCanvasSize(viewWidth, viewHeight - bottomOffset, this.useSurface);
   }

   /**
    * Registers the listener (only an IntListener is kept), cancels any running animation, and
    * animates the offset from its current value to (0, targetY). Moves under 10 px on both axes
    * take 200 ms, so going from offsetY 0 to 5 takes 200 ms and going to 300 takes 500 ms.
    */
   public final void startTransition(int targetY, Object listener) {
      this.addTouchListener(listener);
      this.stopActiveAnimation();
      this.activeAnimation = new TranslateAnimation2((float)this.offsetX, 0.0F, (float)this.offsetY, (float)targetY, 3);
      // short moves use a quicker animation
      if(Math.abs(this.offsetY - targetY) < 10 && Math.abs(this.offsetX - 0) < 10) {
         this.activeAnimation.setDuration(200L);
      } else {
         this.activeAnimation.setDuration(500L);
      }

      // Initialize and rewind prepare the animation before draw first samples it.
      this.activeAnimation.initialize(0, 0, 0, 0);
      this.activeAnimation.rewind();
   }

   @Override
   public final void draw(Canvas canvas) {
      try {
         if(!this.destroyed && this.engine != null) {
            if(!this.paused && canvas != null) {
               if(canvas != null) {
                  this.drawMatrix.reset();
                  if(this.activeAnimation != null) {
                     if(this.animState == null) {
                        this.animState = new Transformation2();
                     }

                     // Returns false once the animation has finished, but the final transformation
                     // is still applied to this frame.
                     boolean running = this.activeAnimation.getTransformation(this.animState);
                     int types = this.animState.getTypes();
                     if((Transformation2.TYPE_POSITION & types) == Transformation2.TYPE_POSITION) {
                        int positionX = (int)this.animState.getPositionX();
                        int positionY = (int)this.animState.getPositionY();
                        // MAX_VALUE marks an axis the animation leaves unchanged
                        this.offsetX = positionX == Integer.MAX_VALUE ? this.offsetX : positionX;
                        this.offsetY = positionY == Integer.MAX_VALUE ? this.offsetY : positionY;
                        if(this.touchListeners != null) {
                           for(int index = 0; index < this.touchListeners.size(); ++index) {
                              IntListener listener = (IntListener)this.touchListeners.get(index);
                              listener.onValue(this.offsetY);
                           }
                        }
                     }

                     if((Transformation2.TYPE_TRANSLATE & types) == Transformation2.TYPE_TRANSLATE) {
                        // Because each step pre-concatenates, points are scaled first, then
                        // rotated, then translated.
                        this.drawMatrix.preTranslate(this.animState.getTranslateX(), this.animState.getTranslateY());
                     }

                     if((Transformation2.TYPE_ROTATE & types) == Transformation2.TYPE_ROTATE) {
                        this.drawMatrix.preRotate(this.animState.getRotation(), this.animState.getPivotX(), this.animState.getPivotY());
                     }

                     if((Transformation2.TYPE_SCALE & types) == Transformation2.TYPE_SCALE) {
                        this.drawMatrix.preScale(this.animState.getScaleX(), this.animState.getScaleY(), this.animState.getPivotX(), this.animState.getPivotY());
                     }

                     if(!running) {
                        this.stopActiveAnimation();
                     }
                  }

                  // The cache size is set every frame because rotation and resizing change the
                  // static canvas size between frames.
                  this.frameCache.setSize(canvasWidth, canvasHeight);
                  this.engine.canProcess(this.frameCache);
                  canvas.translate((float)this.offsetX, (float)this.offsetY);
                  // The black fill covers the area the shifted or animating bitmap leaves
                  // uncovered, but only on the surface path.
                  if(this.useSurface && (this.offsetY != 0 || this.activeAnimation != null)) {
                     canvas.drawColor(Color.BLACK);
                  }

                  canvas.drawBitmap(this.frameBuffer.getBitmap(), this.drawMatrix, (Paint)null);
                  if(this.activeAnimation != null) {
                     this.requestRedraw();
                  }

                  // The post-decrement means a counter of 3 schedules three more frames (at 3, 2
                  // and 1) before it stops.
                  if(this.frameCounter-- > 0) {
                     this.updateHandler.scheduleFrame(0L);
                  }
               }
            } else {
               // Keeps the engine ticking with no target and polls every 100 ms until the pause is
               // lifted.
               this.engine.canProcess((Graphics)null);
               this.updateHandler.scheduleFrame(100L);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         GameActivity.printException(e);
      }
   }

   public final void setLayoutParams(ViewGroup.LayoutParams params) {
      this.rootLayout.setLayoutParams(params);
   }

   @Override
   public final void onAnimationEnd(Animation2 animation) {
      if(animation instanceof ScaleRotateAnimation) {
         this.updateHandler.removeMessages(4);
         this.updateHandler.sendEmptyMessage(4);
      }

   }

   public final void setRenderCallback(RenderCallback callback) {
      this.renderCallback = callback;
   }

   public final void removeSizeListener(Object listener) {
      if(this.sizeListeners != null && listener != null) {
         this.sizeListeners.remove(listener);
      }
   }

   /**
    * A null context falls back to the one stored by the constructor. After the first call, asking
    * for the mode already in use returns at once; otherwise the old child is removed and the new
    * one is built. The other view's renderer is set to null so that only one child drives this
    * controller. useSurface is updated last so updateCanvasSize still sees the old mode.
    */
   public final void attachView(boolean surface, Context context) {
      boolean firstCreate = true;
      Context viewContext;
      if(context == null && this.context != null) {
         viewContext = this.context;
      } else {
         viewContext = context;
      }

      if(this.rootLayout == null) {
         this.rootLayout = new FrameLayout(viewContext);
         this.rootLayout.setBackgroundColor(0);
      } else {
         if(!(this.useSurface ^ surface)) {
            return;
         }

         this.rootLayout.removeAllViews();
         firstCreate = false;
      }

      // -1 is MATCH_PARENT for both axes, so the child fills the layout.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
      if(surface) {
         this.surfaceView = new GameSurfaceView(this, viewContext);
         this.surfaceView.setRenderer(this);
         this.surfaceHolder = this.surfaceView.getHolder();
         this.rootLayout.addView(this.surfaceView, params);
         if(this.overlayView != null) {
            this.overlayView.setRenderer((GameRenderer)null);
         }
      } else {
         this.overlayView = new GameView(this, viewContext);
         this.overlayView.setRenderer(this);
         this.rootLayout.addView(this.overlayView, params);
         if(this.surfaceView != null) {
            this.surfaceView.setRenderer((GameRenderer)null);
         }
      }

      // On the first call buffer allocation is left to setViewSize and the size callbacks.
      if(!firstCreate) {
         this.updateCanvasSize(canvasWidth, canvasHeight, surface);
         this.requestRedraw();
      }

      this.rootLayout.requestFocus();
      this.useSurface = surface;
   }

   @Override
   public final boolean onTouch(MotionEvent event) {
      if(this.engine != null && this.activeAnimation == null) {
         int x = (int)event.getX() - this.offsetX;
         int y = (int)event.getY() - this.offsetY;
         this.gestureDetector.onTouchEvent(event);
         switch(event.getAction()) {
         case 0:
            if(this.touchActive) {
               break;
            }

            this.primaryPointerId = this.getPointerIndex(event);
            this.touchActive = true;
            this.touchInfo.pointerCount = 1;
            // Every field of the shared state is reset before the new gesture's start position and
            // time are stored.
            TouchState state = this.touchInfo;
            state.startY = 0;
            state.startX = 0;
            state.prevY = 0;
            state.prevX = 0;
            state.curY = 0;
            state.curX = 0;
            state.deltaY = 0;
            state.deltaX = 0;
            state.downTime = 0L;
            state.lastEventTime = 0L;
            state.eventDelta = 0L;
            state.velocityY = 0;
            state.velocityX = 0;
            state.upY = 0;
            state.upX = 0;
            state.scale = 1.0F;
            state.focusY = 0.0F;
            state.focusX = 0.0F;
            state.spanStart = 0.0F;
            state.velocityX = 0;
            state.velocityY = 0;
            state.keyCode = 0;
            state.metaState = 0;
            this.touchInfo.downTime = this.touchInfo.lastEventTime = event.getEventTime();
            this.touchInfo.curX = x;
            this.touchInfo.prevX = x;
            this.touchInfo.startX = x;
            this.touchInfo.curY = y;
            this.touchInfo.prevY = y;
            this.touchInfo.startY = y;
            this.engine.handleEvent(this.touchInfo, 0);
            // A pinch starts only when the two pointers are more than 10 px apart; the span at
            // that moment is the base for scale.
            if(this.getPointerCount(event) == 2) {
               float distance = this.getPointerDistance(event);
               if(distance > 10.0F) {
                  this.touchInfo.spanStart = distance;
                  this.computeMidpoint(event);
                  this.touchInfo.pointerCount = 2;
               }
            }
            break;
         case 1:
            this.touchInfo.pointerCount = 0;
            this.touchInfo.upX = x;
            this.touchInfo.upY = y;
            this.engine.onStateChanged(this.touchInfo, 0);
            this.touchActive = false;
            break;
         case 2:
            if(this.touchInfo.pointerCount == 1) {
               // Milliseconds since the previous move; events at 1000 and 1016 give 16.
               this.touchInfo.eventDelta = event.getEventTime() - this.touchInfo.lastEventTime;
               this.touchInfo.lastEventTime = event.getEventTime();
               this.touchInfo.prevX = this.touchInfo.curX;
               this.touchInfo.prevY = this.touchInfo.curY;
               this.touchInfo.curX = x;
               this.touchInfo.curY = y;
               // Single-pointer moves reach the engine only for the pointer recorded on the down
               // event.
               if(this.getPointerIndex(event) == this.primaryPointerId) {
                  this.engine.onStart(this.touchInfo);
               }
               break;
            }

            if(this.touchInfo.pointerCount == 2) {
               float distance = this.getPointerDistance(event);
               if(distance > 10.0F) {
                  // Current span over starting span; a span of 100 that grows to 150 gives a scale
                  // of 1.5.
                  this.touchInfo.scale = distance / this.touchInfo.spanStart;
                  this.engine.onDestroy(this.touchInfo);
               }
            }
            break;
         case 5:
         case 261:
            this.touchInfo.downX = x;
            this.touchInfo.downY = y;
            this.engine.handleEvent(this.touchInfo, 1);
            float distance = this.getPointerDistance(event);
            if(distance > 10.0F) {
               this.touchInfo.spanStart = distance;
               this.computeMidpoint(event);
               this.touchInfo.pointerCount = 2;
            }
            break;
         case 6:
         case 262:
            // With pointerCount at 0, later moves match neither branch until the next primary
            // down.
            this.touchInfo.pointerCount = 0;
            this.touchInfo.secondaryUpX = x;
            this.touchInfo.secondaryUpY = y;
            this.engine.onStateChanged(this.touchInfo, 1);
            break;
         default:
            break;
         }
      }

      return true;
   }

   public final void pause() {
      this.paused = true;
   }

   @Override
   public final void onSizeChanged(int width, int height) {
      int previousHeight = canvasHeight;
      if(!this.attached) {
         this.savedOrientation = ((Activity)this.rootLayout.getContext()).getRequestedOrientation();

         // walk up to the outermost view group
         ViewParent parent;
         ViewParent next;
         // Stops at the last ancestor whose own parent is missing or not a ViewGroup.
         for(parent = this.rootLayout.getParent(); parent != null; parent = next) {
            next = parent.getParent();
            if(next == null || !(next instanceof ViewGroup)) {
               break;
            }
         }

         ViewGroup group = (ViewGroup)parent;
         if(fullScreenFlag && height != group.getHeight()) {
            return;
         }

         this.attached = true;
         Display display = ((Activity)this.rootLayout.getContext()).getWindowManager().getDefaultDisplay();
         screenWidth = display.getWidth();
         screenHeight = display.getHeight();
         // For a 800 px screen and a reported height of 750, bottomOffset is 50.
         bottomOffset = screenHeight - height;
         if(this.renderCallback != null) {
            this.renderCallback.onScreenReady();
         }
      } else {
         int orientation = ((Activity)this.rootLayout.getContext()).getRequestedOrientation();
         if(this.savedOrientation != orientation) {
            this.savedOrientation = orientation;
            // Orientation 0 is landscape, so screenWidth is the vertical extent and the view axes
            // are swapped; 1 is portrait.
            if(orientation == 0) {
               bottomOffset = screenWidth - height;
               this.updateCanvasSize(viewHeight, viewWidth - bottomOffset, this.useSurface);
            } else if(orientation == 1) {
               bottomOffset = screenHeight - height;
               this.updateCanvasSize(viewWidth, viewHeight - bottomOffset, this.useSurface);
            }

            if(this.engine != null) {
               this.engine.accept(canvasWidth, canvasHeight, previousHeight);
            }
         }

         if(this.sizeListeners != null) {
            for(int index = 0; index < this.sizeListeners.size(); ++index) {
               ((ThreeIntListener)this.sizeListeners.get(index)).accept(width, height, previousHeight);
            }
         }
      }

      this.requestRedraw();
   }

   @Override
   public final void onAnimationStart(Animation2 animation) {
   }

   /**
    * Creates the list even when the listener is rejected; only ThreeIntListener instances that are
    * not already present are added.
    */
   public final void addSizeListener(Object listener) {
      if(this.sizeListeners == null) {
         this.sizeListeners = new Vector();
      }

      if(listener != null && listener instanceof ThreeIntListener && !this.sizeListeners.contains(listener)) {
         this.sizeListeners.addElement((ThreeIntListener)listener);
      }
   }

   /**
    * All keys are consumed while an animation runs, and HOME (3) is never forwarded. Otherwise the
    * result is the engine's shouldHandle answer, which requires a non-null engine.
    */
   public final boolean onKeyDown(int keyCode) {
      boolean handled;
      if(this.activeAnimation != null) {
         handled = true;
      } else {
         if(keyCode != 3) {
            // ENTER is reported to the engine as DPAD_CENTER
            this.keyInfo.keyCode = keyCode == 66 ? 23 : keyCode;
            if(this.engine.shouldHandle(this.keyInfo)) {
               return true;
            }
         }

         handled = false;
      }

      return handled;
   }

   public final void pauseDrawing() {
      this.paused = true;
   }

   public final void setEngineHolder(Object holder) {
      if(holder != null && holder instanceof GameObject) {
         this.engineHolder = (GameObject)holder;
      }
   }

   /**
    * Same filtering as onKeyDown, but the engine's isReady answer decides.
    */
   public final boolean onKeyUp(int keyCode) {
      boolean handled;
      if(this.activeAnimation != null) {
         handled = true;
      } else {
         if(keyCode != 3) {
            // ENTER is reported to the engine as DPAD_CENTER
            this.keyInfo.keyCode = keyCode == 66 ? 23 : keyCode;
            if(this.engine.isReady(this.keyInfo)) {
               return true;
            }
         }

         handled = false;
      }

      return handled;
   }

   /**
    * Clears destroyed as well as paused, so draw resumes if an engine is still set.
    */
   public final void resume() {
      this.paused = false;
      this.destroyed = false;
      this.requestRedraw();
   }

   public final void removeTouchListener(Object listener) {
      if(listener != null && this.touchListeners != null) {
         this.touchListeners.remove(listener);
      }
   }

   /**
    * Unregisters the host and drops the engine, buffers, detector, handler, listeners and views.
    */
   public final void release() {
      this.paused = true;
      this.destroyed = true;
      this.attached = false;
      HostBase.setHost((GameSurfaceController)null);
      this.engine = null;
      this.frameBuffer = null;
      this.frameCache = null;
      this.gestureDetector = null;
      this.updateHandler = null;
      if(this.sizeListeners != null) {
         this.sizeListeners.clear();
         this.sizeListeners = null;
      }

      if(this.touchListeners != null) {
         this.touchListeners.clear();
         this.touchListeners = null;
      }

      if(this.rootLayout != null) {
         this.rootLayout.removeAllViews();
         this.rootLayout = null;
      }

      this.surfaceView = null;
      this.overlayView = null;
   }

   /**
    * Only IntListener instances are kept, without duplicates; draw sends them offsetY during
    * position animations.
    */
   public final void addTouchListener(Object listener) {
      if(listener != null && listener instanceof IntListener) {
         if(this.touchListeners == null) {
            this.touchListeners = new Vector();
         }

         if(!this.touchListeners.contains(listener)) {
            this.touchListeners.addElement((IntListener)listener);
         }
      }
   }

   public final boolean isAttached() {
      return this.attached;
   }

   /**
    * Schedules a frame immediately and lets draw follow up with three more.
    */
   public final void requestRedraw() {
      this.updateHandler.scheduleFrame(0L);
      this.frameCounter = 3;
   }

   public final void resetFrameCounter() {
      this.frameCounter = 3;
   }

   public final boolean requestFocusView() {
      return this.rootLayout.requestFocus();
   }

   public final Object getSurfaceHolder() {
      return this.surfaceHolder;
   }

   public final FrameLayout getRootLayout() {
      return this.rootLayout;
   }

   public final void bringRootToFront() {
      this.rootLayout.bringToFront();
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   @Override
   public final boolean onDown(MotionEvent event) {
      return false;
   }

   @Override
   public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
      if(this.engine != null && this.getPointerIndex(end) == this.primaryPointerId) {
         this.touchInfo.velocityX = (int)velocityX;
         this.touchInfo.velocityY = (int)velocityY;
         this.engine.onStop(this.touchInfo);
      }

      return false;
   }

   @Override
   public final void onLongPress(MotionEvent event) {
      if(this.engine != null && this.getPointerIndex(event) == this.primaryPointerId) {
         this.engine.onPause(this.touchInfo);
      }
   }

   @Override
   public final boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
      if(this.engine != null && this.getPointerIndex(end) == this.primaryPointerId) {
         this.touchInfo.deltaX = -(int)distanceX;
         this.touchInfo.deltaY = -(int)distanceY;
         this.engine.onResume(this.touchInfo);
      }

      return false;
   }

   @Override
   public final void onShowPress(MotionEvent event) {
   }

   @Override
   public final boolean onSingleTapUp(MotionEvent event) {
      return false;
   }
}
