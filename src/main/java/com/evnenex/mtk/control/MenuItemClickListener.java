/*
 * Handles taps on the menu gallery by turning the tapped position back into an item index. A tap
 * on the position recorded as selected posts onMenuSelect_ with that item's name; any other tap
 * posts onMenuUnActive_ with the name of the item currently selected. A repaint is requested after
 * either event.
 */
package com.evnenex.mtk.control;

import android.view.View;
import android.widget.AdapterView;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;

final class MenuItemClickListener
  implements AdapterView.OnItemClickListener
{
  final MenuHandler owner;
  
  MenuItemClickListener(MenuHandler menuHandler)
  {
    this.owner = menuHandler;
  }
  
  /**
   * Maps a gallery position to an item index the same way as the click path, e.g. with 5 items
   * from 500000, 500007 gives 2 and 499995 gives 0, since a zero remainder is not flipped.
   */
  private int itemAt(int pos)
  {
    int item = Math.abs(pos - this.owner.owner.nativeIndex) % this.owner.owner.itemCount;
    if ((pos < this.owner.owner.nativeIndex) && (item != 0)) {
      item = this.owner.owner.itemCount - item;
    }
    return item;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    int clickedItem;
    int activeItem;
    // The gallery is virtually endless; positions are mapped back to item indices around nativeIndex.
    if (position < this.owner.owner.nativeIndex)
    {
      // Positions before nativeIndex count backwards, e.g. 5 items and position 500000 - 2 give
      // item 3; a result equal to itemCount wraps to 0.
      clickedItem = this.owner.owner.itemCount - Math.abs(position - this.owner.owner.nativeIndex) % this.owner.owner.itemCount;
      if (clickedItem == this.owner.owner.itemCount) {
        clickedItem = 0;
      }
      activeItem = itemAt(this.owner.owner.selectionOffset);
      if (activeItem == this.owner.owner.itemCount) {
        activeItem = 0;
      }
    }
    else
    {
      clickedItem = Math.abs(position - this.owner.owner.nativeIndex) % this.owner.owner.itemCount;
      activeItem = itemAt(this.owner.owner.selectionOffset);
    }
    if (position == this.owner.owner.selectionOffset) {
      MenuWheel.normalizeState(this.owner.owner.postEvent("onMenuSelect_".concat(this.owner.owner.itemNames[clickedItem])));
    } else {
      MenuWheel.normalizeState(this.owner.owner.postEvent("onMenuUnActive_".concat(this.owner.owner.itemNames[activeItem])));
    }
    GameMidlet.getMainCanvas();
    MainCanvas.requestRepaint();
  }
}
