/*
 * Adds a checked state to a text button and draws a state image beside its label. updateLayout
 * fills missing images, measureSize sizes the button from the text and the first image found, and
 * layoutPosition places image and text by hAlign and vAlign. Presses and toggle go through
 * setChecked, which posts onBtnChecked or onBtnUnchecked and, in radio mode, unchecks sibling
 * radio buttons.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.SceneManager;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;

public final class ToggleButton
  extends TextButton
{
  private boolean checked = false;
  
  /**
   * 0 flips on each press; 1 acts as a radio button, where a press only checks; other values leave
   * the state alone.
   */
  public byte mode = 0;
  /**
   * Indexed by stateCode, then by checked (0 or 1) for rows 0 and 1; rows 2 and 3 hold one image
   * used either way.
   */
  public BitmapImage[][] buttons = { { null, null }, { null, null }, { null }, { null } };
  public int gap = 5;
  
  public int padLeft = 0;
  public int padTop = 0;
  
  private int contentX = 0;
  private int contentY = 0;
  
  public ToggleButton(String label)
  {
    super(label);
  }
  
  // Width and height of the first state image that is set.
  private int[] firstButtonBounds()
  {
    // Scans row by row, so row 0 images size the button when set; returns null when no image is
    // set.
    for (int i = 0; i < this.buttons.length; i++)
    {
      for (int j = 0; j < this.buttons[i].length; j++)
      {
        if (this.buttons[i][j] != null) {
          return new int[] { this.buttons[i][j].getWidth(), this.buttons[i][j].getHeight() };
        }
      }
    }
    return null;
  }
  
  @Override
  public final void updateLayout(boolean flag)
  {
    super.updateLayout(flag);
    this.paddingX = 0;
    // Checked states fall back to the unchecked images.
    if (this.buttons[1][0] == null) {
      // Example: with only buttons[0][0] and buttons[0][1] set, state 1 draws the same unchecked
      // and checked images as state 0.
      this.buttons[1][0] = this.buttons[0][0];
    }
    if (this.buttons[1][1] == null) {
      this.buttons[1][1] = this.buttons[0][1];
    }
  }
  
  @Override
  protected final boolean measureSize()
  {
    boolean changed;
    if ((this.text != null) && (this.font != null))
    {
      // Zero means size to content, e.g. text 60, paddings 4 and 4, image 20, gap 5 give width 93.
      if (this.width == 0)
      {
        this.width = (this.font.stringWidth(this.text) + this.paddingLeft + this.paddingRight);
        int[] bounds = firstButtonBounds();
        if (bounds != null) {
          this.width = (bounds[0] + this.gap + this.width);
        }
        changed = true;
      }
      else
      {
        changed = false;
      }
      if (this.height == 0)
      {
        this.height = (this.font.getLineHeight() + this.paddingTop + this.paddingBottom);
        int[] bounds = firstButtonBounds();
        if (bounds != null) {
          // Height is the taller of the text line and the image, each with vertical padding.
          this.height = Math.max(bounds[1] + this.paddingTop + this.paddingBottom, this.height);
        }
        changed = true;
      }
    }
    else
    {
      changed = false;
    }
    return changed;
  }
  
  @Override
  protected final void layoutPosition()
  {
    int[] bounds = firstButtonBounds();
    if (this.hAlign == 0)
    {
      this.contentX = (this.x + this.padLeft);
      this.textX = (this.x + this.paddingX);
      this.textAnchor = 4;
    }
    else if (this.hAlign == 1)
    {
      // The image follows the left padding and the label starts one gap past the image.
      this.contentX = (this.x + this.paddingLeft);
      this.textX = (this.contentX + (bounds != null ? bounds[0] : 0) + this.gap);
      this.textAnchor = 4;
    }
    else if (this.hAlign == 3)
    {
      // The label ends at the right padding and the image sits one gap plus the label width to its
      // left.
      this.textX = (this.x + this.width - this.paddingRight);
      this.contentX = this.textX;
      if ((this.text != null) && (this.font != null)) {
        this.contentX -= this.font.stringWidth(this.text) + this.gap;
      }
      this.textAnchor = 8;
    }
    else
    {
      int contentWidth;
      if (bounds != null) {
        contentWidth = bounds[0];
      } else {
        contentWidth = 0;
      }
      if ((this.text != null) && (this.font != null))
      {
        if (bounds != null) {
          contentWidth += this.gap;
        }
        contentWidth += this.font.stringWidth(this.text);
      }
      int left = this.x + this.paddingLeft;
      // Centers image, gap and label as one block, e.g. width 100, paddings 4 and 4, image 20, gap
      // 5, text 40: block 65, contentX x + 17, textX x + 42.
      this.contentX = ((this.width - this.paddingLeft - this.paddingRight - contentWidth >> 1) + left);
      if (bounds != null) {
        this.textX = (this.contentX + bounds[0] + this.gap);
      } else {
        this.textX = this.contentX;
      }
      this.textAnchor = 4;
    }
    if (this.vAlign == 0)
    {
      this.contentY = (this.y + this.padTop);
      this.textY = (this.y + this.paddingY);
    }
    else if (this.vAlign == 4)
    {
      this.contentY = (this.y + this.paddingTop);
      this.textY = this.contentY;
    }
    else
    {
      // Returns early with textYAnchor 32, so the 16 set below is skipped.
      if (this.vAlign == 6)
      {
        this.contentY = (this.y + this.height - this.paddingBottom);
        this.textY = this.contentY;
        this.textYAnchor = 32;
        return;
      }
      if (bounds != null)
      {
        int top = this.y + this.paddingTop;
        this.contentY = ((this.height - this.paddingTop - this.paddingBottom - bounds[1] >> 1) + top);
      }
      if (this.font != null) {
        this.textY = (this.y + this.paddingTop + (this.height - this.paddingTop - this.paddingBottom - this.font.getLineHeight() >> 1));
      }
    }
    this.textYAnchor = 16;
  }
  
  public final boolean isChecked()
  {
    return this.checked;
  }
  
  public final void toggle()
  {
    setChecked(!this.checked);
  }
  
  @Override
  protected final byte handleKeyAction(byte key, int eventType)
  {
    int result;
    // Returns 1 when it acts on the key and 2 otherwise.
    if (!this.autoSize)
    {
      result = 2;
    }
    else
    {
      if ((eventType == 16) || (eventType == 131072))
      {
        // Key 21 only highlights; key 23 clears the highlight when selected, then changes the
        // state by mode.
        if (key == 21)
        {
          SceneManager.getInstance();
          ComponentContainer.setHighlighted(this, true);
          return 1;
        }
        if (key == 23)
        {
          if (this.selected)
          {
            SceneManager.getInstance();
            ComponentContainer.setHighlighted(this, false);
          }
          switch (this.mode)
          {
          case 0: 
            toggle();
            break;
          case 1: 
            setChecked(true);
            break;
          default: 
            break;
          }
          return 1;
        }
      }
      result = 2;
    }
    return (byte) result;
  }
  
  @Override
  protected final void paintForeground(Graphics graphics)
  {
    super.paintForeground(graphics);
    if (this.visibleBounds != null)
    {
      graphics.clipRect(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3]);
      // Only the first two states have a separate checked image.
      if (this.buttons[this.stateCode][(this.stateCode < 2 ? (this.checked ? 1 : 0) : 0)] != null) {
        graphics.drawImage(this.buttons[this.stateCode][(this.stateCode < 2 ? (this.checked ? 1 : 0) : 0)], this.contentX, this.contentY, this.textAnchor | 0x10);
      }
    }
  }
  
  public final boolean setChecked(boolean checked)
  {
    boolean changed;
    // An unchanged value posts no event and returns false.
    if (this.checked != checked)
    {
      // Radio mode: unchecks the other radio buttons of the same parent.
      if ((this.mode == 1) && (checked) && (this.parent != null))
      {
        // Each sibling's setChecked(false) posts its own onBtnUnchecked before this button's
        // onBtnChecked.
        for (int i = 0; i < this.parent.children.size(); i++)
        {
          UiComponent component = this.parent.children.get(i);
          if (component instanceof ToggleButton)
          {
            ToggleButton other = (ToggleButton) component;
            if ((other.mode == 1) && (other != this) && (other.checked)) {
              other.setChecked(false);
            }
          }
        }
      }
      this.checked = checked;
      postEvent(this.checked ? "onBtnChecked" : "onBtnUnchecked");
      changed = true;
    }
    else
    {
      changed = false;
    }
    return changed;
  }
  
  @Override
  public final Object getTag()
  {
    // With children and an active child, the child's tag is returned; otherwise the checked state
    // as the string true or false.
    return (this.children != null) && (this.children.size() > 0) && (this.activeChild != null) ? this.activeChild.getTag() : this.checked ? "true" : "false";
  }
}
