/*
 * Draws one image scaled to fit its container with its aspect ratio kept, centred horizontally and
 * resting on the bottom edge, with an optional dark overlay and border.
 */
package com.evnenex.mtk.control.ebook;

import app.device.BitmapImage;
import app.device.Graphics;

final class ImageSlot {
    BitmapImage image;
    int imageWidth;
    int imageHeight;
    int containerWidth;
    int containerHeight;
    /**
     * When true, draw adds the translucent overlay and the border.
     */
    boolean framed;

    final GridShelfView owner;

    ImageSlot(GridShelfView owner) {
        this(owner, (byte) 0);
    }

    private ImageSlot(GridShelfView owner, byte unused) {
        this.owner = owner;
    }

    // 图片水平居中、底部对齐；选中时加半透明遮罩和边框
    void draw(Graphics g) {
        // Example: container width 100 and image width 60 give x 20; y is the leftover height, so
        // the image sits on the bottom.
        int x = containerWidth - imageWidth >> 1;
        int y = containerHeight - imageHeight;
        g.drawImage(image, (float) x, (float) y, (float) imageWidth, (float) imageHeight);
        if (framed) {
            g.setColor(0);
            g.setAlpha(128);
            g.fillRect(x, y, imageWidth, imageHeight);
            g.setAlpha(255);
            g.setColor(-15941142);
            g.drawRect(x - 1, y - 1, imageWidth + 2, imageHeight + 2);
        }
    }

    // 按图片宽高比缩放到容器内
    void setImage(BitmapImage newImage, int width, int height) {
        // Recomputes only when the image or the container size changes.
        if (newImage != image || containerWidth != width || containerHeight != height) {
            image = newImage;
            containerWidth = width;
            containerHeight = height;
            imageWidth = width;
            imageHeight = height;
            // Fits to full height first and, if that is too wide, fits to width instead. Example:
            // a 200x300 container and a 400x200 image give scaled width 600, over 200, so the
            // height becomes 200*200/400 = 100.
            int scaledWidth = imageHeight * newImage.getWidth() / newImage.getHeight();
            if (scaledWidth > imageWidth) {
                imageHeight = imageWidth * newImage.getHeight() / newImage.getWidth();
            } else {
                imageWidth = scaledWidth;
            }
        }
    }
}
