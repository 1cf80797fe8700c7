package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.browser.CoverFlowGallery;
import com.evnenex.mtk.control.browser.ReflectedImageAdapter;
import com.dalretra.android.GameActivity;
import com.dalretra.android.IntListener;

/**
 * Runs gallery view changes for a MenuWheel on the thread that owns this handler.
 */
final class MenuHandler
  extends Handler
  implements IntListener
{
  final MenuWheel owner;
  
  MenuHandler(MenuWheel menuWheel)
  {
    super();
    this.owner = menuWheel;
  }
  
  @Override
  public final void onValue(int offset)
  {
    // Shifts the gallery down by offset from the wheel's visible top.
    if (this.owner.menuLayout != null) {
      this.owner.menuLayout.setPadding(this.owner.visibleBounds[0], this.owner.visibleBounds[1] + offset, 0, 0);
    }
  }
  
  // 1 builds and shows the gallery, 2 removes its layout, 3 adds it again.
  @Override
  public final void handleMessage(Message message)
  {
    if (message.what == 1)
    {
      this.owner.gallery = new CoverFlowGallery(GameActivity.activityContext);
      this.owner.gallery.setCallbackDuringFling(false);
      this.owner.menuLayout = new RelativeLayout(GameActivity.activityContext);
      this.owner.menuLayout.setPadding(this.owner.visibleBounds[0], this.owner.visibleBounds[1], 0, 0);
      this.owner.gallery.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
      ReflectedImageAdapter adapter = new ReflectedImageAdapter(GameActivity.activityContext, this.owner.itemImages);
      adapter.setItemWidth(this.owner.itemWidth);
      adapter.setItemHeight(this.owner.visibleBounds[3]);
      adapter.buildReflections();
      this.owner.gallery.setAdapter(adapter);
      // Starting far into the gallery lets it scroll both ways as if endless; pendingIndex maps to
      // item 0. For 5 items, positions start at 500000.
      this.owner.pendingIndex = this.owner.itemCount * 100000;
      this.owner.selectionOffset = this.owner.pendingIndex + this.owner.selectedIndex;
      this.owner.gallery.setSelection(this.owner.pendingIndex + this.owner.selectedIndex);
      this.owner.menuLayout.addView(this.owner.gallery);
      // Layout size covers the wheel's right and bottom edges, since the padding holds the left
      // and top offsets.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.owner.visibleBounds[0] + this.owner.visibleBounds[2], this.owner.visibleBounds[1] + this.owner.visibleBounds[3]);
      this.owner.menuLayout.setLayoutParams(params);
      ((GameActivity)GameActivity.activityContext).getContentLayout().addView(this.owner.menuLayout);
      this.owner.gallery.setOnItemClickListener(new MenuItemClickListener(this));
      this.owner.gallery.setOnItemSelectedListener(new MenuItemSelectListener(this));
      // message.obj must be a UiComponent.
      this.owner.attachGallery((UiComponent)message.obj);
    }
    else if (message.what == 2)
    {
      RelativeLayout layout = ((GameActivity)GameActivity.activityContext).getContentLayout();
      // Remove only when attached, and add only when detached, so repeated messages do nothing.
      if ((this.owner.menuLayout != null) && (layout.indexOfChild(this.owner.menuLayout) != -1)) {
        layout.removeView(this.owner.menuLayout);
      }
    }
    else if (message.what == 3)
    {
      RelativeLayout layout = ((GameActivity)GameActivity.activityContext).getContentLayout();
      if ((this.owner.menuLayout != null) && (layout.indexOfChild(this.owner.menuLayout) == -1)) {
        layout.addView(this.owner.menuLayout);
      }
    }
  }
}
