/*
 * Applies an image load result on the handler's looper: records how much the image grows its row,
 * marks layout dirty from that row, and puts the image into the span.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.BitmapImage;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;

final class SpanMeasureHandler
  extends Handler
{
  final RichTextView owner;
  
  SpanMeasureHandler(RichTextView richTextView, Looper looper)
  {
    super(looper);
    this.owner = richTextView;
  }
  
  @Override
  public final void handleMessage(Message message)
  {
    if (message.obj != null)
    {
      SpanJob job = (SpanJob)message.obj;
      // Extra height of the loaded image over the one shown before.
      int grow = job.layout.getHeight() - (job.span.tag != null ? ((BitmapImage)job.span.tag).getHeight() : 0);
      // A smaller image records 0; e.g. new 40 over old 30 gives 10.
      if (grow <= 0) {
        grow = 0;
      }
      if (this.owner.lineBounds[job.start][2] != grow)
      {
        // dirtyFromLine -1 means nothing is dirty; otherwise the lowest changed row is kept.
        this.owner.dirtyFromLine = this.owner.dirtyFromLine == -1 ? job.start : Math.min(this.owner.dirtyFromLine, job.start);
        this.owner.lineBounds[job.start][2] = grow;
      }
      job.span.tag = job.layout;
    }
    // Counted for every message, including ones without a job.
    this.owner.pendingImageLoads++;
    GameMidlet.getMainCanvas();
    MainCanvas.requestRepaint();
  }
}
