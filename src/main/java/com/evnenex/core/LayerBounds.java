/*
 * Records the sheet origin and the target frame size that a TileLayer used to cut a cached tile,
 * so that getTile can reuse the tile later.
 */
package com.evnenex.core;

final class LayerBounds {
    final TileLayer owner;
    int originX;
    int originY;
    int frameWidth;
    int frameHeight;

    LayerBounds(TileLayer parent, int x, int y, int fw, int fh) {
        this(parent, x, y, fw, fh, (byte) 0);
    }

    private LayerBounds(TileLayer parent, int x, int y, int fw, int fh, byte internal) {
        owner = parent;
        originX = x;
        originY = y;
        frameWidth = fw;
        frameHeight = fh;
    }
}
