package com.evnenex.core;

import com.evnenex.config.PalmUtils;
import com.evnenex.mtk.UiComponent;

/**
 * Dynamic resizable list for UiComponent visual nodes.
 * Uses a simple array-based implementation with a fixed growth step.
 */
public class NodeList2 {

    protected int capacity = 6;
    protected int growStep = 6;
    protected UiComponent[] items = null;
    protected int count = 0;

    /**
     * The no-argument constructor is private, so every list is built through the byte overload,
     * which ignores its argument and starts with six empty slots.
     */
    private NodeList2() {
        this.growStep = 6;
        this.capacity = 6;
        this.items = new UiComponent[capacity];
    }

    public NodeList2(byte variant) {
        this();
    }

    /**
     * Inserts a node at a specific index, shifting elements as needed.
     */
    private void insertAt(UiComponent node, int index) {
        // A full array grows by growStep slots only. Elements before index are copied into the new
        // array and the tail is shifted one place right, leaving items[index] free.
        if (count == items.length) {
            UiComponent[] grown = new UiComponent[count + growStep];
            System.arraycopy(items, 0, grown, 0, count);
            System.arraycopy(items, index, grown, index + 1, count - index);
            items = grown;
        } else {
            // With spare room, the tail moves one slot right in place. arraycopy handles the
            // overlapping ranges correctly.
            System.arraycopy(items, index, items, index + 1, count - index);
        }
        items[index] = node;
        count++;
    }

    /**
     * An index outside 0..count-1 returns null instead of throwing.
     */
    public final UiComponent get(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        return items[index];
    }

    /**
     * Finds a node by name or ID using polymorphic isSameAs matching.
     */
    public final UiComponent findByName(String nameOrId) {
        for (int i = 0; i < count; i++) {
            if (items[i] != null && items[i].isSameAs((Object) nameOrId)) {
                return items[i];
            }
        }
        return null;
    }

    public final void add(UiComponent node) {
        // Adding the same reference twice does nothing, so the list never holds one reference in
        // two slots.
        for (int i = 0; i < count; i++) {
            if (items[i] == node) {
                return;
            }
        }
        // An item that matches by isSameAs but is a different reference is removed first. removeAt
        // calls release() on that old item before the new node is appended.
        removeObject(node);
        if (count == items.length) {
            UiComponent[] grown = new UiComponent[count + growStep];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = node;
        count++;
    }

    /**
     * A targetIndex of count is allowed and means the end of the list. Anything outside 0..count
     * is silently ignored.
     */
    public final void placeAt(UiComponent node, int targetIndex) {
        if (targetIndex < 0 || targetIndex > count) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (items[i] == node) {
                if (targetIndex == i) {
                    return;
                }
                if (targetIndex < i) {
                    // Moving toward the front shifts the nodes in between one slot back and drops
                    // the node into the gap, so count stays the same.
                    for (; i > targetIndex; i--) {
                        items[i] = items[i - 1];
                    }
                    items[targetIndex] = node;
                } else {
                    // Moving toward the back shifts the following nodes forward over the node's
                    // old slot, then drops the node into the slot freed at targetIndex (the last
                    // slot at most), so count stays the same.
                    int last = targetIndex < count ? targetIndex : count - 1;
                    for (; i < last; i++) {
                        items[i] = items[i + 1];
                    }
                    items[last] = node;
                }
                return;
            }
        }
        // A node not yet in the list replaces any isSameAs match, which is released, and is then
        // inserted at targetIndex, or at the end if the list has shrunk below it.
        removeObject(node);
        insertAt(node, Math.min(targetIndex, count));
    }

    /**
     * Removes all nodes matching any name/ID in the provided array.
     */
    public final void removeByNames(String[] namesOrIds) {
        if (namesOrIds == null || namesOrIds.length == 0) {
            return;
        }
        // Survivors go into a new array sized to the current count, so the spare capacity is
        // dropped. Matched nodes are released and left out.
        UiComponent[] filtered = new UiComponent[count];
        int out = 0;
        for (int i = 0; i < count; i++) {
            boolean matched = false;
            for (int j = 0; j < namesOrIds.length; j++) {
                if (items[i] != null && items[i].isSameAs((Object) namesOrIds[j])) {
                    try {
                        items[i].release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                filtered[out++] = items[i];
            }
        }
        items = filtered;
        count = out;
        // markReady runs even when nothing matched, because the array is always replaced.
        PalmUtils.markReady();
    }

    public final UiComponent[] toArray() {
        UiComponent[] copy = new UiComponent[count];
        System.arraycopy(items, 0, copy, 0, count);
        return copy;
    }

    public final int size() {
        return count;
    }

    /**
     * Finds the last node matching the given name/ID, removes it, and returns its index.
     */
    public final int removeLastByName(String nameOrId) {
        if (nameOrId == null) {
            return -1;
        }
        // The search runs backwards so that the last match is the one removed.
        for (int i = count - 1; i >= 0; i--) {
            if (items[i] != null && items[i].isSameAs((Object) nameOrId)) {
                removeAt(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of a node matching the specified node reference.
     */
    public final int indexOf2(UiComponent node) {
        for (int i = 0; i < count; i++) {
            if (items[i] != null && items[i].isSameAs((Object) node)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index is not range-checked. A null slot or an out-of-range index fails on the removing
     * check after the release error has been printed.
     */
    public final void removeAt(int index) {
        try {
            items[index].release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // release() may set removing. In that case the node stays in place and count is unchanged.
        if (!items[index].removing) {
            System.arraycopy(items, index + 1, items, index, count - index - 1);
            items[--count] = null;
            PalmUtils.markReady();
        }
    }

    /**
     * Removes the last node that matches the given node reference and returns its index.
     */
    public final int removeObject(UiComponent node) {
        if (node != null) {
            // Among duplicates, the last match wins.
            for (int i = count - 1; i >= 0; i--) {
                if (items[i] != null && items[i].isSameAs((Object) node)) {
                    removeAt(i);
                    return i;
                }
            }
        }
        return -1;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                try {
                    items[i].release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                items[i] = null;
            }
        }
        // The array keeps its current length. Use reset() to shrink back to capacity.
        count = 0;
    }

    public final void reset() {
        clear();
        items = new UiComponent[capacity];
    }
}
