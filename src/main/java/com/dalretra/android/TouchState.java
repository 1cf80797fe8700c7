/*
 * Mutable record of one touch or key interaction that the input code fills in place and hands to
 * the engine. Positions, times and pinch data are updated event by event. copyState takes a
 * stamped snapshot, so a reader can keep a copy without seeing later changes.
 */
package com.dalretra.android;

public final class TouchState {
   public int metaState;
   public boolean pressed;
   public long downTime;
   public int prevX;
   public int prevY;
   public int deltaX;
   public int deltaY;
   public int downX;
   public int downY;
   public int upX;
   public int upY;
   public int secondaryUpX;
   public int secondaryUpY;
   public int curX;
   public int curY;
   public long timestamp;
   public int startX;
   public int startY;
   public int velocityX;
   public int velocityY;
   public int keyCode;
   public long lastEventTime;
   public float spanStart;
   public long eventDelta;
   public float scale;
   public float focusX;
   public float focusY;
   /**
    * 1 for a single-pointer drag, 2 during a pinch, and 0 after an up; other classes in the
    * package can change it.
    */
   int pointerCount = 1;

   /**
    * Copies field by field, but pointerCount is not copied, so the copy keeps the default of 1.
    * timestamp is set to the current wall-clock time rather than copied.
    */
   public final TouchState copyState() {
      TouchState copy = new TouchState();
      copy.curX = this.curX;
      copy.curY = this.curY;
      copy.eventDelta = this.eventDelta;
      copy.lastEventTime = this.lastEventTime;
      copy.prevX = this.prevX;
      copy.prevY = this.prevY;
      copy.focusX = this.focusX;
      copy.focusY = this.focusY;
      copy.downTime = this.downTime;
      copy.startX = this.startX;
      copy.startY = this.startY;
      copy.downX = this.downX;
      copy.downY = this.downY;
      copy.upX = this.upX;
      copy.upY = this.upY;
      copy.secondaryUpX = this.secondaryUpX;
      copy.secondaryUpY = this.secondaryUpY;
      copy.scale = this.scale;
      copy.deltaX = this.deltaX;
      copy.deltaY = this.deltaY;
      copy.spanStart = this.spanStart;
      copy.velocityX = this.velocityX;
      copy.velocityY = this.velocityY;
      copy.pressed = this.pressed;
      copy.keyCode = this.keyCode;
      copy.metaState = this.metaState;
      copy.timestamp = System.currentTimeMillis();
      return copy;
   }

   @Override
   public final Object clone() {
      return this.copyState();
   }
}
