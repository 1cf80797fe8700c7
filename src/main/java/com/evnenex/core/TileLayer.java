/*
 * Holds one layer of a tile sheet and cuts, scales and caches tiles from it for drawing. A layer
 * gets its sheet from its own bytes or image name (layerKind 8), from a parent layer (layerKind
 * 9), or from a fallback layer, and refresh loads that sheet on demand. initialize and resetLayout
 * set up positions and sizes, where values from 19000 up code a percentage. getTile cuts a
 * columnWidth×rowHeight cell, scales it to frameWidth×frameHeight and shares the result with its
 * source layer, while drawTo scales the cell at each draw. The per-slot setters are sized to
 * indexMap.
 */
package com.evnenex.core;

import app.device.Graphics;
import com.evnenex.config.PalmUtils;
import com.evnenex.core2.Property;
import com.evnenex.core2.StringValue;

import java.util.Hashtable;

public final class TileLayer implements com.evnenex.core2.PropertyListener {
    public short tileType;
    public byte layerKind;
    public int anchorX;
    public int offsetX;
    public int offsetY;
    public int spanX;
    public int spanY;
    /**
     * The source cell size in the sheet, set only through setFrameSize. frameWidth and frameHeight
     * are the scaled target size instead: -1 when that side follows the cell's aspect ratio, or a
     * percentage code when above 19000.
     */
    private int columnWidth;
    private int rowHeight;
    public int frameWidth;
    public int frameHeight;
    /**
     * The target size that drawTo stores after computing it once; -1 makes it compute again, and
     * resetLayout sets this.
     */
    private int cachedWidth;
    private int cachedHeight;
    private boolean[] frameVisible;
    private StringValue[] childLayers;
    private String animationName;
    private app.device.TextMetrics tileSet;
    public int frameDelay;
    private int[] frameOrder;
    public app.device.BitmapImage cachedImage;
    private Hashtable imageCache;
    private Hashtable boundsCache;
    public byte[] tileData;
    public String tileName;
    private int[] fallbackIds;
    public int firstTileId;
    private TileLayer parentLayer;
    private TileLayer fallbackLayer;
    public boolean isLoaded;
    public byte[] indexMap;
    public int[] frameMap;
    public int stepX;
    public int stepY;
    /**
     * Keeps the original percentage codes from scaleCoord under keys 20001 to 20008, so that a
     * later resetLayout can rescale from them.
     */
    private Hashtable scaledCache;
    private boolean isSetupDone;
    /**
     * True on a layer that another layer named as its parent through setParent, not on the child
     * itself.
     */
    private boolean isChild;
    private int childCount;

    public TileLayer() {
        frameWidth = -1;
        frameHeight = -1;
        cachedWidth = -1;
        cachedHeight = -1;
        frameVisible = null;
        childLayers = null;
        animationName = null;
        tileSet = null;
        frameDelay = -1;
        frameOrder = null;
        cachedImage = null;
        imageCache = null;
        boundsCache = null;
        tileData = null;
        tileName = null;
        fallbackIds = null;
        firstTileId = 1;
        parentLayer = null;
        fallbackLayer = null;
        isLoaded = false;
        indexMap = null;
        frameMap = null;
        stepX = 0;
        stepY = 0;
        scaledCache = null;
        isSetupDone = false;
        isChild = false;
        childCount = 0;
    }

    /**
     * Values from 19000 up are codes: the value minus 20000 is a percentage of scale, so 20050
     * with scale 480 gives 240, and values from 19000 to 19999 give negative results. With a key
     * above 20000 the code is stored under that key. A later call whose value is already in pixels
     * takes the stored code back, so a second resetLayout at scale 320 turns the 240 into 160.
     */
    private int scaleCoord(int value, int key, int scale) {
        if (key > 20000) {
            if (value >= 19000) {
                if (scaledCache == null) {
                    scaledCache = new Hashtable();
                }
                scaledCache.put(key, value);
            } else if (scaledCache != null) {
                Object defaultValue = scaledCache.get(key);
                if (defaultValue != null && (defaultValue instanceof Integer)) {
                    value = ((Integer) defaultValue).intValue();
                }
            }
        }
        if (value >= 19000) {
            value -= 0x4e20;
            value = value * scale / 100;
        }
        return value;
    }

    /**
     * Counts cells per row of the sheet, at least 1. With no image, or with no positive
     * columnWidth, the count is 1, so every tile id then falls in the first column.
     */
    private int calcFrameCount(app.device.BitmapImage image) {
        int count = 1;
        if (image != null && columnWidth > 0) {
            count = Math.max(image.getWidth() / columnWidth, count);
        }
        return count;
    }

    /**
     * After storing the tile, a layer that is no one's parent frees its whole sheet once every id
     * in fallbackIds other than -1 has a cached tile. A layer that is a parent calls releaseTile
     * instead, which frees the sheet only when it can be rebuilt.
     */
    private void cacheTile(int key, app.device.BitmapImage image) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        imageCache.put(key, image);
        if (!isChild && fallbackIds != null) {
            boolean allCached = true;
            for (int i = 0; i < fallbackIds.length; i++) {
                if (fallbackIds[i] != -1 && !imageCache.containsKey(fallbackIds[i])) {
                    allCached = false;
                }
            }
            if (allCached) {
                cachedImage = null;
            }
        } else if (isChild) {
            releaseTile();
        }
    }

    /**
     * Returns the cached tile for key, or cuts a new one. The cell at destX, destY is clipped to
     * the sheet, scaled, then cached both here and in the source layer. Returns null when there is
     * no sheet, the origin lies outside the sheet, or the cell size is not positive.
     */
    public final app.device.BitmapImage getTile(int destX, int destY, int borderX, int borderY, int key, boolean forceLoad) {
        boolean align = true;
        if (imageCache == null || !imageCache.containsKey(key)) {
            if (!isLoaded) {
                refresh(forceLoad);
            }
            TileLayer srcLayer = null;
            app.device.BitmapImage cached = cachedImage;
            // A layerKind 9 layer always cuts from its parent; the fallback layer is used only
            // when this layer has no sheet of its own.
            if (layerKind == 9 && parentLayer != null) {
                srcLayer = parentLayer;
            }
            if (cached == null && srcLayer == null && fallbackLayer != null) {
                srcLayer = fallbackLayer;
            }
            if (srcLayer != null) {
                if (srcLayer.imageCache != null && srcLayer.imageCache.containsKey(key)) {
                    // boundsCache may lack an entry for a key in imageCache, for example after
                    // resetLayout or when the source layer cut the tile itself.
                    LayerBounds prevBounds = srcLayer.boundsCache != null ? (LayerBounds) srcLayer.boundsCache.get(key) : null;
                    int frameW = frameWidth;
                    int frameH = frameHeight;
                    // The source layer's tile is reused only if it was cut within 4 pixels of the
                    // same origin and for the same target size. Otherwise the tile is cut again
                    // and overwrites the source layer's entry.
                    boolean boundsMatch = prevBounds != null && Math.abs(prevBounds.originX - destX) < 5 && Math.abs(prevBounds.originY - destY) < 5 && prevBounds.frameWidth == frameW && prevBounds.frameHeight == frameH;
                    if (boundsMatch) {
                        app.device.BitmapImage tile = (app.device.BitmapImage) srcLayer.imageCache.get(key);
                        cacheTile(key, tile);
                        return tile;
                    }
                }
                if (!srcLayer.isLoaded) {
                    srcLayer.refresh(false);
                }
                cached = srcLayer.cachedImage;
            }
            if (cached != null && destX >= 0 && destY >= 0 && destX < cached.getWidth() && destY < cached.getHeight() && columnWidth > 0 && rowHeight > 0) {
                int destW = columnWidth;
                int destH = rowHeight;
                // Clips a cell at the right or bottom edge of the sheet to what remains: destX 90
                // in a 100-wide sheet with columnWidth 24 gives destW 10.
                if (destX + destW > cached.getWidth()) {
                    destW = cached.getWidth() - destX;
                }
                if (destY + destH > cached.getHeight()) {
                    destH = cached.getHeight() - destY;
                }
                int targetW = frameWidth;
                int targetH = frameHeight;
                // True when both target sizes are set or both are -1. Each side is then scaled on
                // its own, with codes taken as percentages of borderX or borderY, and clamped to
                // at least 1, so two -1 sizes give a 1×1 tile.
                if ((targetW != -1 || targetH == -1) && (targetW == -1 || targetH != -1)) {
                    targetW = Math.max(targetW > 19000 ? (targetW - 20000) * borderX / 100 : targetW, 1);
                    targetH = Math.max(targetH > 19000 ? (targetH - 20000) * borderY / 100 : targetH, 1);
                    align = false;
                } else if (targetW != -1) {
                    if (targetW > 19000) {
                        targetW = (targetW - 20000) * borderX / 100;
                        targetH = destH * targetW / destW;
                    } else {
                        targetH = destH * targetW / destW;
                    }
                } else if (targetH > 19000) {
                    targetH = (targetH - 20000) * borderY / 100;
                    targetW = destW * targetH / destH;
                } else {
                    targetW = destW * targetH / destH;
                }
                app.device.BitmapImage tile = app.device.BitmapImage.scale(cached, destX, destY, destW, destH, targetW, targetH, align);
                if (srcLayer != null) {
                    if (srcLayer.boundsCache == null) {
                        srcLayer.boundsCache = new Hashtable();
                    }
                    // Records the origin and target size so that other layers sharing this source
                    // can run the match test above before reusing the tile.
                    srcLayer.boundsCache.put(key, new LayerBounds(srcLayer, destX, destY, frameWidth, frameHeight));
                    srcLayer.cacheTile(key, tile);
                }
                cacheTile(key, tile);
                return tile;
            }
        }
        return imageCache != null ? (app.device.BitmapImage) imageCache.get(key) : null;
    }

    /**
     * layerKind 9 reads parentLayer here, so setParent must come first. The parent's delay is
     * defaulted to 20 and then inherited when this layer has none.
     */
    public final void initialize() {
        if (layerKind == 9) {
            if (parentLayer.frameDelay == -1) {
                parentLayer.frameDelay = 20;
            }
            if (frameDelay == -1) {
                frameDelay = parentLayer.frameDelay;
            }
        } else if (frameDelay == -1) {
            frameDelay = 20;
        }
        // indexMap entries name slots 0 to 3, and the loop below inverts them so map[slot] holds
        // each entry's position; an entry outside 0 to 3 throws. Empty slots are then filled: slot
        // 0 from the first set slot, 1 from 0, 2 from 1, 3 from 0. So indexMap {1, 3} becomes {0,
        // 0, 0, 1}, and an empty indexMap leaves all four slots at -1.
        byte[] map = new byte[]{-1, -1, -1, -1};
        if (indexMap != null) {
            for (int vIndex = 0; vIndex < indexMap.length; vIndex++) {
                map[indexMap[vIndex]] = (byte) vIndex;
            }
            int i;
            if (map[0] < 0) {
                for (i = 1; i < map.length; i++) {
                    if (map[i] >= 0) {
                        map[0] = map[i];
                        break;
                    }
                }
            }
            if (map[1] < 0) {
                map[1] = map[0];
            }
            if (map[2] < 0) {
                map[2] = map[1];
            }
            if (map[3] < 0) {
                map[3] = map[0];
            }
        } else if (layerKind == 8 || layerKind == 9) {
            map = new byte[]{0, 0, 0, 0};
            fallbackIds = new int[]{firstTileId};
        }
        indexMap = map;
        if (fallbackIds == null && (layerKind == 8 || layerKind == 9)) {
            fallbackIds = new int[map.length];
            for (int k = 0; k < fallbackIds.length; k++) {
                fallbackIds[k] = firstTileId;
            }
        }
        if (layerKind == 1 || layerKind == 6) {
            if (tileSet == null) {
                tileSet = GameConfig.fontCache;
            }
            if (animationName == null) {
                setFrameSize(0, 0);
            } else {
                setFrameSize(tileSet.stringWidth(animationName), tileSet.getLineHeight());
            }
        }
    }

    /**
     * Rescales coded positions and sizes against a new width and height, then drops the cut tiles
     * and the stored target size, so the next getTile and drawTo rebuild them at the new scale.
     */
    public final void resetLayout(int width, int height) {
        offsetX = scaleCoord(offsetX, 20001, width);
        offsetY = scaleCoord(offsetY, 20002, height);
        spanX = scaleCoord(spanX, 20005, width);
        spanY = scaleCoord(spanY, 20006, height);
        stepX = scaleCoord(stepX, 20007, width);
        stepY = scaleCoord(stepY, 20008, height);
        setFrameSize(scaleCoord(columnWidth, 20003, width), scaleCoord(rowHeight, 20004, height));
        if (layerKind == 1 || layerKind == 6) {
            if (tileSet == null) {
                tileSet = GameConfig.fontCache;
            }
            if (animationName == null) {
                setFrameSize(0, 0);
            } else {
                setFrameSize(tileSet.stringWidth(animationName), tileSet.getLineHeight());
            }
        }
        if (layerKind == 2 || layerKind == 4) {
            // 0x4e23 and 0x4e24 equal the keys 20003 and 20004 used for the cell size above.
            // Layers of kind 2 and 4 lose one pixel on the first call, and again on a later call
            // only when the size is coded, since scaleCoord has just rebuilt it. A plain size is
            // therefore trimmed once in total.
            if (!isSetupDone || (scaledCache != null && scaledCache.containsKey(0x4e23))) {
                setFrameSize(columnWidth - 1, rowHeight);
            }
            if (!isSetupDone || (scaledCache != null && scaledCache.containsKey(0x4e24))) {
                setFrameSize(columnWidth, rowHeight - 1);
            }
        }
        // Cut tiles are dropped only when the layer has some source to cut them from again, and
        // clearing isLoaded makes getTile reload that source first.
        if (imageCache != null && (fallbackLayer != null || parentLayer != null || cachedImage != null || tileData != null || tileName != null)) {
            imageCache.clear();
            imageCache = null;
            isLoaded = false;
        }
        if (boundsCache != null) {
            boundsCache.clear();
            boundsCache = null;
        }
        frameMap = null;
        cachedWidth = -1;
        cachedHeight = -1;
        isSetupDone = true;
    }

    public final void setTileSet(app.device.TextMetrics tileSet) {
        this.tileSet = tileSet;
    }

    /**
     * Scales the cell at sx, sy at each draw, from the same source getTile would use, without
     * caching a tile. The target size follows getTile's rules but uses the unclipped cell. It is
     * computed on the first draw only, so borderX and borderY are ignored after that until
     * resetLayout. Nothing is drawn when there is no sheet.
     */
    public final void drawTo(Graphics g, int sx, int sy, int dx, int dy, int borderX, int borderY, int anchor) {
        TileLayer srcLayer = null;
        app.device.BitmapImage image = cachedImage;
        if (layerKind == 9 && parentLayer != null) {
            srcLayer = parentLayer;
        }
        if (image == null && srcLayer == null && fallbackLayer != null) {
            srcLayer = fallbackLayer;
        }
        if (srcLayer != null) {
            image = srcLayer.cachedImage;
        }
        if (image != null) {
            if (cachedWidth == -1 || cachedHeight == -1) {
                int colW = columnWidth;
                int rowH = rowHeight;
                int targetW = frameWidth;
                int targetH = frameHeight;
                if ((targetW != -1 || targetH == -1) && (targetW == -1 || targetH != -1)) {
                    targetW = Math.max(targetW > 19000 ? (targetW - 20000) * borderX / 100 : targetW, 1);
                    targetH = Math.max(targetH > 19000 ? (targetH - 20000) * borderY / 100 : targetH, 1);
                } else if (targetW != -1) {
                    if (targetW > 19000) {
                        targetW = (targetW - 20000) * borderX / 100;
                        targetH = rowH * targetW / colW;
                    } else {
                        targetH = rowH * targetW / colW;
                    }
                } else if (targetH > 19000) {
                    targetH = (targetH - 20000) * borderY / 100;
                    targetW = colW * targetH / rowH;
                } else {
                    targetW = colW * targetH / rowH;
                }
                cachedWidth = targetW;
                cachedHeight = targetH;
            }
            g.drawRegion(image, sx, sy, columnWidth, rowHeight, dx, dy, cachedWidth, cachedHeight, anchor);
        }
    }

    /**
     * Marks the parent as having children, which changes how its cacheTile frees the sheet.
     * childCount only grows here, so setting the same parent twice counts it twice.
     */
    public final void setParent(TileLayer parent) {
        parentLayer = parent;
        if (parent != null) {
            parent.isChild = true;
            parent.childCount++;
        }
    }

    @Override
    public final void onChanged(Property field, Property change) {
        Object resolved = field.resolveDeep();
        Object newVal = change.resolveDeep();
        if (parentLayer != null && newVal != null && (newVal instanceof TileLayer) && newVal == parentLayer && resolved != null && (resolved instanceof TileLayer)) {
            parentLayer = (TileLayer) resolved;
            isLoaded = false;
        }
    }

    public final void setAnimationName(String name) {
        animationName = name;
    }

    public final void refresh(boolean forceRefresh) {
        if (layerKind == 8) {
            // Without any image source the current image and load state stay unchanged
            if (tileData != null || tileName != null || fallbackLayer != null) {
                app.device.BitmapImage image = null;
                if (tileData != null) {
                    image = PalmUtils.decodeBitmap(tileData);
                } else if (tileName != null) {
                    image = PalmUtils.loadImage(tileName);
                } else {
                    // Walks from the fallback layer up through parent links, loading each unloaded
                    // layer with its bytes kept, and takes the sheet of the first layer that is
                    // not layerKind 9. A chain made only of such layers yields null.
                    for (TileLayer root = fallbackLayer; root != null; root = root.parentLayer) {
                        if (!root.isLoaded) {
                            root.refresh(true);
                            root.isLoaded = true;
                        }
                        if (root.layerKind != 9) {
                            image = root.cachedImage;
                            break;
                        }
                    }
                }
                cachedImage = image;
                isLoaded = true;
            }
            // A zero cell size means the whole sheet, so cachedImage must be set whenever either
            // size is 0.
            setFrameSize(columnWidth == 0 ? cachedImage.getWidth() : columnWidth, rowHeight == 0 ? cachedImage.getHeight() : rowHeight);
            // The raw bytes are kept only when forceRefresh is true and there is no tileName, so
            // releaseTile can free the sheet and have it rebuilt later.
            if (!forceRefresh || tileName != null) {
                tileData = null;
            }
        } else if (layerKind == 9) {
            // isLoaded is set only when this call loaded the parent; a zero cell size is taken
            // from the parent's cell.
            if (!parentLayer.isLoaded) {
                parentLayer.refresh(false);
                isLoaded = true;
            }
            setFrameSize(columnWidth == 0 ? parentLayer.columnWidth : columnWidth, rowHeight == 0 ? parentLayer.rowHeight : rowHeight);
        }
    }

    /**
     * This setter, setChildLayers, setFrameVisible and setFallbackIds are all sized to indexMap.
     * Extra entries are dropped, missing ones are padded, and the call does nothing until indexMap
     * is set, which initialize always does.
     */
    public final void setFrameOrder(int[] order) {
        if (indexMap != null && order != null) {
            frameOrder = new int[indexMap.length];
            for (int k = 0; k < frameOrder.length; k++) {
                frameOrder[k] = 0;
            }
            System.arraycopy(order, 0, frameOrder, 0, Math.min(order.length, frameOrder.length));
        }
    }

    public final void setChildLayers(StringValue[] properties) {
        if (indexMap != null && properties != null) {
            childLayers = new StringValue[indexMap.length];
            for (int k = 0; k < childLayers.length; k++) {
                childLayers[k] = null;
            }
            System.arraycopy(properties, 0, childLayers, 0, Math.min(properties.length, childLayers.length));
        }
    }

    public final void setFrameVisible(boolean[] editable) {
        if (indexMap != null && editable != null) {
            frameVisible = new boolean[indexMap.length];
            for (int k = 0; k < frameVisible.length; k++) {
                frameVisible[k] = true;
            }
            System.arraycopy(editable, 0, frameVisible, 0, Math.min(frameVisible.length, editable.length));
        }
    }

    public final boolean isFrameVisible(int index) {
        return frameVisible == null || frameVisible[index];
    }

    public final int getFallbackId(int origin) {
        return fallbackIds == null ? -1 : fallbackIds[origin];
    }

    public final app.device.TextMetrics getTileSet() {
        return tileSet;
    }

    public final void setFrameSize(int width, int height) {
        columnWidth = width;
        rowHeight = height;
    }

    public final void setFallbackLayer(TileLayer disabledLayer) {
        fallbackLayer = disabledLayer;
    }

    public final void setFallbackIds(int[] ids) {
        if (indexMap != null && ids != null) {
            fallbackIds = new int[indexMap.length];
            for (int k = 0; k < fallbackIds.length; k++) {
                fallbackIds[k] = -1;
            }
            System.arraycopy(ids, 0, fallbackIds, 0, Math.min(ids.length, fallbackIds.length));
        }
    }

    /**
     * Doubles the array: the first half keeps the widths read by getChildWidth, and the second
     * half takes up to that many descriptors, read by getChildHeight at length / 2 + index.
     */
    public final void appendChildLayers(StringValue[] descriptors) {
        if (childLayers != null) {
            StringValue[] flagged = new StringValue[childLayers.length * 2];
            for (int k = 0; k < flagged.length; k++) {
                flagged[k] = null;
            }
            System.arraycopy(childLayers, 0, flagged, 0, childLayers.length);
            System.arraycopy(descriptors, 0, flagged, childLayers.length, Math.min(descriptors.length, childLayers.length));
            childLayers = flagged;
        }
    }

    public final int getChildWidth(int index) {
        return childLayers == null ? -1 : childLayers[index] == null ? 0 : childLayers[index].getInt();
    }

    public final String getAnimationName() {
        return animationName;
    }

    public final int getFrameWidth() {
        return columnWidth;
    }

    public final int getChildHeight(int index) {
        return childLayers == null ? -1 : childLayers[childLayers.length / 2 + index] == null ? 0 : childLayers[childLayers.length / 2 + index].getInt();
    }

    public final int getFrameHeight() {
        return rowHeight;
    }

    public final int getFrameOrderAt(int slot) {
        return frameOrder == null ? -1 : frameOrder[slot];
    }

    /**
     * The tile's position counts from firstTileId and wraps at the number of cells per row. With
     * firstTileId 1, a 96-wide sheet and columnWidth 24 there are 4 cells per row, so tile 6 has
     * index 5 and x 24, and getRowY puts it in row 1.
     */
    public final int getColumnX(int tileId) {
        return (tileId - firstTileId) % calcFrameCount(cachedImage) * columnWidth;
    }

    public final TileLayer getParentLayer() {
        return parentLayer;
    }

    public final int getRowY(int tileId) {
        return (tileId - firstTileId) / calcFrameCount(cachedImage) * rowHeight;
    }

    /**
     * Only a sheet that can be rebuilt from tileData or tileName is freed; clearing isLoaded makes
     * the next getTile reload it.
     */
    public final void releaseTile() {
        if (isLoaded && (tileData != null || tileName != null)) {
            cachedImage = null;
            isLoaded = false;
        }
    }

    public final int getColumnXFromParent(int tileId) {
        return (tileId - firstTileId) % calcFrameCount(parentLayer.cachedImage) * columnWidth;
    }

    public final void releaseAll() {
        if (layerKind == 8) {
            cachedImage = null;
            tileData = null;
        }
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
        if (boundsCache != null) {
            boundsCache.clear();
            boundsCache = null;
        }
    }

    public final int getRowYFromParent(int tileId) {
        return (tileId - firstTileId) / calcFrameCount(parentLayer.cachedImage) * rowHeight;
    }
}
