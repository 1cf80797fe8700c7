/*
 * When the gallery selects a new position, maps it to an item index around nativeIndex, posts
 * onMenuActive_ then onMenuSelect_ with that item's name, and asks for a repaint.
 */
package com.evnenex.mtk.control;

import android.view.View;
import android.widget.AdapterView;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;

final class MenuItemSelectListener
  implements AdapterView.OnItemSelectedListener
{
  final MenuHandler owner;
  
  MenuItemSelectListener(MenuHandler menuHandler)
  {
    this.owner = menuHandler;
  }
  
  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    int item;
    if (position < this.owner.owner.nativeIndex)
    {
      item = this.owner.owner.itemCount - Math.abs(position - this.owner.owner.nativeIndex) % this.owner.owner.itemCount;
      if (item == this.owner.owner.itemCount) {
        item = 0;
      }
    }
    else
    {
      item = Math.abs(position - this.owner.owner.nativeIndex) % this.owner.owner.itemCount;
    }
    // Storing the position makes a later tap on this same position count as a select in the click
    // listener.
    this.owner.owner.selectionOffset = position;
    MenuWheel.normalizeState(this.owner.owner.postEvent("onMenuActive_".concat(this.owner.owner.itemNames[item])));
    MenuWheel.normalizeState(this.owner.owner.postEvent("onMenuSelect_".concat(this.owner.owner.itemNames[item])));
    GameMidlet.getMainCanvas();
    MainCanvas.requestRepaint();
  }
  
  @Override
  public final void onNothingSelected(AdapterView<?> parent) {}
}
