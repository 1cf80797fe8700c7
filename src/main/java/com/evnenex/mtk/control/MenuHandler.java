/*
 * Builds, detaches and reattaches the MenuWheel's cover-flow gallery as messages arrive, and moves
 * it vertically when an int value comes in. The wheel's container, nativeList, nativeIndex and
 * selectionOffset are written here and read by the click and selection listeners it installs,
 * which reach the wheel through this handler. Message 1 must come first: messages 2 and 3 and
 * onValue do nothing until its container exists.
 */
package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.browser.CoverFlowGallery;
import com.evnenex.mtk.control.browser.ReflectedImageAdapter;
import com.dalretra.android.GameActivity;
import com.dalretra.android.IntListener;

/**
 * Runs gallery view changes for a MenuWheel on the main thread, which owns the views; the wheel
 * is laid out on the engine thread.
 */
final class MenuHandler
  extends Handler
  implements IntListener
{
  final MenuWheel owner;
  
  MenuHandler(MenuWheel menuWheel)
  {
    super(Looper.getMainLooper());
    this.owner = menuWheel;
  }
  
  @Override
  public final void onValue(int offset)
  {
    if (this.owner.container != null) {
      // Keeps the left padding and shifts only the top, e.g. top 40 and offset -10 give 30.
      this.owner.container.setPadding(this.owner.visibleBounds[0], this.owner.visibleBounds[1] + offset, 0, 0);
    }
  }
  
  // 1 builds and shows the gallery, 2 removes its layout, 3 adds it again.
  @Override
  public final void handleMessage(Message message)
  {
    if (message.what == 1)
    {
      this.owner.nativeList = new CoverFlowGallery(GameActivity.activityContext);
      this.owner.nativeList.setCallbackDuringFling(false);
      this.owner.container = new RelativeLayout(GameActivity.activityContext);
      this.owner.container.setPadding(this.owner.visibleBounds[0], this.owner.visibleBounds[1], 0, 0);
      this.owner.nativeList.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
      ReflectedImageAdapter adapter = new ReflectedImageAdapter(GameActivity.activityContext, this.owner.activeIcons);
      // Each gallery item is remainderThreshold wide and the full visible height tall.
      adapter.setItemWidth(this.owner.remainderThreshold);
      adapter.setItemHeight(this.owner.visibleBounds[3]);
      adapter.buildReflections();
      this.owner.nativeList.setAdapter(adapter);
      // Starting far into the gallery lets it scroll both ways as if endless; nativeIndex maps to
      // item 0. For 5 items, positions start at 500000.
      this.owner.nativeIndex = this.owner.itemCount * 100000;
      // selectionOffset holds the gallery position of the current selection; the click listener
      // compares clicked positions with it.
      this.owner.selectionOffset = this.owner.nativeIndex + this.owner.selectedIndex;
      this.owner.nativeList.setSelection(this.owner.nativeIndex + this.owner.selectedIndex);
      this.owner.container.addView(this.owner.nativeList);
      // The container's padding already takes visibleBounds[0] and [1], so adding them to width
      // and height leaves the gallery exactly visibleBounds[2] by [3].
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.owner.visibleBounds[0] + this.owner.visibleBounds[2], this.owner.visibleBounds[1] + this.owner.visibleBounds[3]);
      this.owner.container.setLayoutParams(params);
      ((GameActivity)GameActivity.activityContext).getContentLayout().addView(this.owner.container);
      this.owner.nativeList.setOnItemClickListener(new MenuItemClickListener(this));
      this.owner.nativeList.setOnItemSelectedListener(new MenuItemSelectListener(this));
      // message.obj must be the UiComponent to check; anything else fails the cast.
      MenuWheel.hideIfAncestorHidden(this.owner, (UiComponent)message.obj);
    }
    else if (message.what == 2)
    {
      RelativeLayout layout = ((GameActivity)GameActivity.activityContext).getContentLayout();
      // Checking the parent first keeps repeated 2 or 3 messages harmless; adding a view that is
      // already attached would throw.
      if ((this.owner.container != null) && (layout.indexOfChild(this.owner.container) != -1)) {
        layout.removeView(this.owner.container);
      }
    }
    else if (message.what == 3)
    {
      RelativeLayout layout = ((GameActivity)GameActivity.activityContext).getContentLayout();
      if ((this.owner.container != null) && (layout.indexOfChild(this.owner.container) == -1)) {
        layout.addView(this.owner.container);
      }
    }
  }
}
