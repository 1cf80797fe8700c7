/*
 * Holds one cover bitmap and a target box, and works out the largest size that fits the box at the
 * bitmap's aspect ratio. It then draws the bitmap centred in that box. draw uses the sizes stored
 * by the last setImage call, so setImage must run first.
 */
package com.evnenex.mtk.control.ebook;

import app.device.BitmapImage;
import app.device.Graphics;

final class CoverCell
{

    CoverCell(ListShelfView owner)
    {
        this.owner = owner;
    }

    // Fits the image into the given box, keeping its aspect ratio.
    void setImage(BitmapImage bitmap, int width, int height)
    {
        BitmapImage newImage = bitmap;
        int newWidth = width;
        int newHeight = height;
        // Sizes are recomputed only when the bitmap or the box changes, so calling this on every
        // paint is cheap.
        if(newImage != image || targetWidth != newWidth || targetHeight != newHeight)
        {
            image = newImage;
            targetWidth = newWidth;
            targetHeight = newHeight;
            drawWidth = width;
            drawHeight = height;
            // This is the width the full box height would need. For a 100x200 box and a 50x50
            // bitmap it is 200, which is too wide, so the height shrinks to 100*50/50 = 100 and
            // the cover is drawn 100x100.
            width = drawHeight * bitmap.getWidth() / bitmap.getHeight();
            if(width > drawWidth)
                drawHeight = drawWidth * bitmap.getHeight() / bitmap.getWidth();
            else
                drawWidth = width;
        }
    }

    void draw(Graphics g)
    {
        // The shift binds looser than the minus, so this is half the spare width, which centres
        // the image.
        int left = targetWidth - drawWidth >> 1;
        int top = targetHeight - drawHeight >> 1;
        g.drawImage(image, (float) left, (float) top, (float) drawWidth, (float) drawHeight);
    }

    BitmapImage image;
    int drawWidth;
    int drawHeight;
    int targetWidth;
    int targetHeight;
    final ListShelfView owner;
}
