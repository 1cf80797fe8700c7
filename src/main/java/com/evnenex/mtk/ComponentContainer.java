/*
 * Holds the top-level UI components as a list and manages focus, ordering, hit-testing, dragging,
 * named listeners, integer-keyed component groups and string system properties for the whole tree.
 * Components reach the tree through addSorted or addChild, which both order entries by priority,
 * then index, then name, and finish by calling refresh and create. Focus is one chain that starts
 * at focused and follows each activeChild: requestFocus rebuilds it through unfocusAncestors, and
 * refocus rebuilds it through focusNext. Both keep input on components marked lockedMode. System
 * properties are loaded once in the constructor, from a raw resource and then from a cache, and
 * saveSystemProperties writes them back and empties the table.
 */
package com.evnenex.mtk;

import app.device.Graphics;
import com.evnenex.GameMessageDispatcher;
import com.evnenex.GameMidlet;
import com.evnenex.cache.EvnenexCache;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.NodeList2;
import com.evnenex.core2.Property;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.control.AutoScrollPanel;
import com.evnenex.mtk.control.MenuWheel;
import com.evnenex.mtk.control.PageListPanel;
import com.evnenex.mtk.control.TextEditor;
import com.evnenex.mtk.control.browser.MapControl;
import com.dalretra.android.GameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ComponentContainer extends NodeList2 {
    /**
     * Tagged logger, used only for debug messages about removals and null slots.
     */
    private Logger log = Logger.forTag("Container");
    /**
     * Head of the current focus chain; the rest of the chain is reached through each component's
     * activeChild.
     */
    public UiComponent focused = null;
    /**
     * Used by focusNext when nothing is focused, as long as it is still active.
     */
    public UiComponent defaultFocus = null;
    /**
     * Maps a listener id to a Property; addListener notifies the old entry before replacing it.
     */
    private Hashtable listeners= new Hashtable();
    /**
     * Maps an int type (autoboxed to Integer) to a Vector of components, filled by registerGroup.
     */
    private Hashtable groupsByType= new Hashtable();
    /**
     * Maps a key to a mutable StringValue, so objects already returned by getProperty see later
     * updates.
     */
    private Hashtable systemProperties= new Hashtable();
    public UiComponent hovered = null;

    public ComponentContainer() {
        super((byte) 0);
        // Loads properties here so getProperty works as soon as the container exists.
        loadSystemProperties();

    }//ComponentContainer() end

    /**
     * Directions are 1 (up, smaller y), 2 (down), 4 (left) and 8 (right), and positions are
     * x+scrollX and y+scrollY. The first pass sets in_side if any candidate lies on the same axis
     * line in that direction. The second pass nulls out candidates behind the origin, and also
     * off-line ones when in_side is set. The caller's array is changed in place. Example: from
     * (10,50), dir 1, A (10,20) and B (30,40): A sets in_side, B is dropped, and A wins even
     * though B is nearer (500 vs 900).
     */
    public static UiComponent findNearestInDirection(int dir, UiComponent from, UiComponent[] arrComponents) {
        if ((from == null) || (arrComponents == null))
            return null;

        UiComponent result = null;
        int distance = -1;
        boolean in_side = false;

        for (int i = 0; i < arrComponents.length; i++) {
            if (arrComponents[i] != null)
                switch (dir) {
                    case 1:
                        if (((from.x + from.scrollX) == (arrComponents[i].x + arrComponents[i].scrollX)) && ((from.y + from.scrollY) > (arrComponents[i].y + arrComponents[i].scrollY))) {
                            in_side = true;
                            // Setting i to the array length ends the loop once one aligned
                            // candidate is found.
                            i = arrComponents.length;
                        }//if end
                        break;
                    case 2:
                        if (((from.x + from.scrollX) == (arrComponents[i].x + arrComponents[i].scrollX)) && ((from.y + from.scrollY) < (arrComponents[i].y + arrComponents[i].scrollY))) {
                            in_side = true;
                            i = arrComponents.length;
                        }//if end
                        break;
                    case 4:
                        if (((from.y + from.scrollY) == (arrComponents[i].y + arrComponents[i].scrollY)) && ((from.x + from.scrollX) > (arrComponents[i].x + arrComponents[i].scrollX))) {
                            in_side = true;
                            i = arrComponents.length;
                        }//if end
                        break;
                    case 8:
                        if (((from.y + from.scrollY) == (arrComponents[i].y + arrComponents[i].scrollY)) && ((from.x + from.scrollX) < (arrComponents[i].x + arrComponents[i].scrollX))) {
                            in_side = true;
                            i = arrComponents.length;
                        }//if end
                        break;
                }//switch end
        }//for end

        for (int i = 0; i < arrComponents.length; i++) {
            if (arrComponents[i] != null)
                switch (dir) {
                    case 1:
                        // The origin itself is removed by this test (y is not below itself), so it
                        // can never be returned.
                        if (in_side && !((from.x + from.scrollX) == (arrComponents[i].x + arrComponents[i].scrollX)))
                            arrComponents[i] = null;
                        else if ((from.y + from.scrollY) <= (arrComponents[i].y + arrComponents[i].scrollY))
                            arrComponents[i] = null;
                        break;
                    case 2:
                        if (in_side && !((from.x + from.scrollX) == (arrComponents[i].x + arrComponents[i].scrollX)))
                            arrComponents[i] = null;
                        else if ((from.y + from.scrollY) >= (arrComponents[i].y + arrComponents[i].scrollY))
                            arrComponents[i] = null;
                        break;
                    case 4:
                        if (in_side && !((from.y + from.scrollY) == (arrComponents[i].y + arrComponents[i].scrollY)))
                            arrComponents[i] = null;
                        else if ((from.x + from.scrollX) <= (arrComponents[i].x + arrComponents[i].scrollX))
                            arrComponents[i] = null;
                        break;
                    case 8:
                        if (in_side && !((from.y + from.scrollY) == (arrComponents[i].y + arrComponents[i].scrollY)))
                            arrComponents[i] = null;
                        else if ((from.x + from.scrollX) >= (arrComponents[i].x + arrComponents[i].scrollX))
                            arrComponents[i] = null;
                        break;
                }//Switch End
        }//for end

        // Smallest squared distance so far; -1 means no candidate yet, so the first surviving one
        // always wins. On a tie the earlier entry is kept.
        int err = -1;

        for (int i = 0; i < arrComponents.length; i++)
            if (arrComponents[i] != null) {
                // Squared Euclidean distance avoids a square root; only the ordering matters.
                distance = (from.x + from.scrollX - arrComponents[i].x - arrComponents[i].scrollX) * (from.x + from.scrollX - arrComponents[i].x - arrComponents[i].scrollX) + (from.y + from.scrollY - arrComponents[i].y - arrComponents[i].scrollY) * (from.y + from.scrollY - arrComponents[i].y - arrComponents[i].scrollY);

                if (err < 0) {
                    err = distance;

                    result = arrComponents[i];
                } else if (distance < err) {
                    result = arrComponents[i];
                    err = distance;
                }//if end
            }//if end

        return result;
    }

    /**
     * Searches depth-first from the last sibling to the first, so later entries win. A direct
     * match returns at once; otherwise the result of searching the subtree is used.
     */
    private UiComponent findByName(NodeList2 elements, String s) {
        UiComponent result = null;
        if (elements == null || elements.size() == 0) return null;
        for (int i = elements.size() - 1; i >= 0; i--) {
            UiComponent t = elements.get(i);
            if (t != null) {
                if (t.isSameAs((Object) s)) return t;
                if (t.children != null) {
                    t = findByName(t.children, s);
                    if (t != null && t.isSameAs((Object) s)) {
                        result = t;
                        break;
                    }
                }//if end
            }
        }
        return result;
    }

    public final UiComponent findByName2(String s) {
        // Searches the whole tree, starting from the top-level list.
        return findByName((NodeList2) this, s);
    }

    /**
     * Matches on the depth field equal to type. Each level is walked from last to first, and a
     * parent is added before its descendants.
     */
    private void collectByType(NodeList2 arrParent, int type, Vector collector) {
        if (arrParent == null || arrParent.size() == 0) return;
        for (int i = arrParent.size() - 1; i >= 0; i--) {
            UiComponent t = arrParent.get(i);
            if (t != null) {
                if (((UiComponent) t).depth==(type)) collector.addElement(t);
                if (((UiComponent) t).children!=null) collectByType(((UiComponent) t).children, type, collector);
            }
        }
    }

    public final Vector findByType(int type) {
        Vector collector = new Vector();
        collectByType(this, type, collector);
        // Returns null rather than an empty Vector when nothing matches, so callers must check for
        // null.
        return collector.size() == 0 ? null : collector;
    }

    /**
     * A null element means the whole container is searched. Otherwise the element itself is tested
     * first, and then its subtree.
     */
    public final UiComponent findByName(UiComponent element, String s) {
        return (element == null) ?
                findByName((NodeList2) this, s) :
                element.isSameAs((Object) s) ?
                        element :
                        element.children!=null ?
                                findByName(element.children, s) :
                                null;
    }

    /**
     * Finds the topmost active top-level component. If that one is locked and is not the focused
     * one, focus jumps to it. Otherwise the chain is rebuilt starting from focused. With nothing
     * focused, focusNext(null) picks defaultFocus or the topmost active entry. If no top-level
     * entry is active and something is focused, nothing changes.
     */
    public final void refocus() {
        if (focused != null) {

            UiComponent temp = null;
            for (int i = this.size() - 1; i >= 0; i--)
                if (isActive(get(i))) {
                    temp = get(i);
                    break;
                }//if end

            if (temp != null) {

                if (temp != focused && temp.lockedMode) {

                    focusNext(temp);
                    return;
                }//if end

                focusNext(focused);
            }//if end
        } else {

            focusNext(null);
        }
    }

    /**
     * Keeps children ordered by priority ascending, then index ascending. Insertion stops before
     * the first child with a higher priority, the same priority and a higher index, or the same
     * name. Example: priorities [1,3] and a new child of 2 give index 1, between them. Null slots
     * are skipped. The children list is created on the first add.
     */
    public static void addChild(UiComponent parent, UiComponent child) {
        if (parent.children!=null) {
            int index = 0;
                for (int i = 0; i < parent.children.size(); i++) {
                    UiComponent t = parent.children.get(i);
                    if (t != null) {
                        if ((t.priority <= child.priority) && (t.priority != child.priority || t.index <= child.index) && !t.name.equals(child.name)) {
                            index = i + 1;
                        } else {
                            index = i;
                            break;
                        }//if end
                    }//if end
                }

            if (index == parent.children.size()) parent.children.add(child);
            else parent.children.placeAt(child, index);
        } else {
            parent.children = new NodeList2((byte) 0);
            parent.children.add(child);
        }
        // The parent link is set before the coordinate shift, refresh, create and onChildAdded
        // calls run.
        child.parent = parent;
        if (child.relativeLayout) {

            // With relativeLayout the stored coordinates are turned from parent-relative into
            // absolute by adding the parent offsets once, so the same child must not be added
            // twice.
            child.x += child.getParentX();
            child.y += child.getParentY();
        }//if end

        child.refresh();
        if (parent instanceof AutoScrollPanel) ((AutoScrollPanel) parent).getText();
        else if (parent instanceof TextEditor) GameMessageDispatcher.queuePendingComponent(parent);

        child.create();
        parent.onChildAdded(child);
    }


    /**
     * flag true disables and false enables; nothing happens when the state already matches.
     */
    public static void setPaused(UiComponent element, boolean flag) {
        if (element != null && element.disabled != flag) {
            if (element.disabled) element.enable();
            else element.disable();
        }//if end
    }

    /**
     * flag true selects and false deselects. Disabled elements are left as they are.
     */
    public static void setHighlighted(UiComponent element, boolean flag) {
        if (element != null && !element.disabled && element.selected != flag) {
            if (element.selected) element.deselect();
            else element.select();
        }//if end
    }

    /**
     * flag true shows via show2 and false hides. Children are visited only when the visibility
     * actually changed.
     */
    public final void setRunning(UiComponent o, boolean flag) {

        if (o != null && o.visible != flag) {
            if (o.visible) ((UiComponent) o).hide();
            else ((UiComponent) o).show2();
            applyToChildren(o, flag);
        }//if end

    }

    /**
     * Only MapControl descendants, and MenuWheel descendants with useNativeList, get their
     * visibility switched. Other children are only recursed into, and the subtree below a
     * MenuWheel is never searched.
     */
    private void applyToChildren(UiComponent element, boolean flag) {
        if (element.children!=null) {
            for (int i = 0; i < ((NodeList2) element.children).size(); i++) {
                UiComponent t = ((NodeList2) element.children).get(i);
                if (t instanceof MapControl) setRunning(t, flag);
                if (t instanceof MenuWheel) {
                    if (((MenuWheel) t).useNativeList) setRunning(t, flag);
                } else applyToChildren(t, flag);
            }//for end
        }//if end
    }

    /**
     * Pre-order walk: a component is collected only if it is visible, enabled, pointer-enabled and
     * contains the point. Its children are checked only when it was hit itself.
     */
    private void collectHit(UiComponent m, Vector collector, int x, int y) {
        if (m == null || !m.visible || m.disabled || !m.enabledPointer) return;
        if (m.containsPoint(x, y)) {
            collector.addElement(m);
        } else {
            return;
        }//if else end

        if (m.children != null && (m.children).size() > 0) {
            for (int i = 0; i < (m.children).size(); i++) {
                collectHit((m.children).get(i), collector, x, y);
            }
        }//if end
    }

    private void collectHitAll(Vector collector, int x, int y) {
        if (this.items != null && this.size() > 0) {
            // Walks top-level items from first to last, so later items' hits end up later in the
            // collector.
            for (int i = 0; i < this.size(); i++) collectHit(this.items[i], collector, x, y);
        }
    }


    /**
     * Returns the last hit collected. Example: top-level A hit with child B hit, then top-level C
     * hit, gives C. With only A and B hit, the result is B.
     */
    public final UiComponent findComponentAt(UiComponent parent, int x, int y) {
        Vector foundHits = new Vector();
        if (parent == null) collectHitAll(foundHits, x, y);
        else collectHit(parent, foundHits, x, y);
        return ((foundHits.size() == 0) ? null : (UiComponent) foundHits.elementAt(foundHits.size() - 1));
    }

    public final void registerGroup(int componentType, Vector children) {
        // Replaces any group already registered under the same type.
        groupsByType.put(componentType, children);
    }

    /**
     * Paints top-level entries in list order, skipping those flagged registered, then paints the
     * current screen last so it sits over them.
     */
    public final void paintAll(Graphics g) {

        for (int i = 0; i < this.count; i++) {
            if (this.items[i]==null) log.debug("arrComponents  " + i + " is null");
            else if (!this.items[i].registered) {
                this.items[i].paintContent(g);
            }//if end
        }//for end

        if (GameMidlet.getMainCanvas().getCurrentScreen()!=null) {
                GameMidlet.getMainCanvas().getCurrentScreen().paintContent(g);
        }//if end
    }

    /**
     * A component can take focus only when it is visible, enabled and has autoLayout set.
     */
    private static boolean isActive(UiComponent element) {
        return (element != null && element.visible && !element.disabled && element.autoLayout);
    }

    /**
     * Identity lookup among top-level entries only; -1 for null or not found, which sorts before
     * every real position in the comparisons in requestFocus.
     */
    private int indexOfComponent(UiComponent c) {
        if (c != null) {

            for (int i = 0; i < this.count; i++) {
                if (c == this.items[i]) return i;
            }//for end
            return -1;
        }//if end
        return -1;
    }

    /**
     * Climbs from c to its root. Nodes already in the old focus chain (walkway) are removed and
     * not refocused. At the root the first remaining old node is unfocused, and then new nodes are
     * focused top-down as the recursion unwinds. Returns false with no change if any ancestor is
     * inactive. Example: chain [R,A,B], c=C under A: A and R are removed, B is unfocused, and only
     * C gets focus().
     */
    private boolean unfocusAncestors(UiComponent parent, UiComponent c, Vector walkway) {
        boolean flag = true;
        if (walkway.contains(c)) {

            flag = false;
            walkway.removeElement(c);
        }//if end

        if (parent != null) {
            if (isActive(parent)) {
                if (!unfocusAncestors(parent.parent, parent, walkway)) return false;
            } else {
                return false;
            }//if else end
        } else if (walkway.size() > 0) {

            ((UiComponent) walkway.elementAt(0)).unfocus();
        }//if end

        if (flag) c.focus();

        return true;
    }

    /**
     * c must be non-null, not busy and active. The loop climbs while each parent is active, and
     * the focus work happens only at the root; an inactive ancestor ends the loop with no change.
     */
    public final void requestFocus(UiComponent c) {
        if (c != null && !c.isBusy() && isActive(c)) {
            UiComponent p = c;
            do {
                if (p.parent == null) {
                    // With nothing focused, a locked topmost active entry acts as modal. c's root
                    // passes only if it is that entry, or is locked and not placed before it.
                    if (focused == null) {
                        if (this.count > 0) {
                            UiComponent modal = null;
                            for (int i = this.count - 1; i >= 0; i--)
                                if (isActive(items[i])) {
                                    modal = items[i];
                                    break;
                                }//if end

                            if (modal != null && modal.lockedMode) {
                                UiComponent root;
                                for (root = c; root.parent != null; root = root.parent) ;
                                if (modal != root && (!root.lockedMode || indexOfComponent(root) < indexOfComponent(modal)))
                                    return;
                            }//if end
                        }//if end
                    } else if ((focused.lockedMode) && (isActive(focused))) {
                        UiComponent root;
                        for (root = c; root.parent != null; root = root.parent) ;
                        if (!root.lockedMode || indexOfComponent(root) < indexOfComponent(focused))
                            return;
                    }//if end

                    // Snapshot of the current chain from focused down through each activeChild; if
                    // c is already on it, nothing changes.
                    Vector walkway = new Vector();
                    if (focused != null) {
                        walkway.addElement(focused);
                        for (UiComponent next = focused; next.activeChild != null; next = next.activeChild)
                            walkway.addElement(next.activeChild);
                    }//if end

                    if (!walkway.contains(c)) {

                        unfocusAncestors(c.parent, c, walkway);
                        walkway.removeAllElements();
                    }//if end
                    return;
                }//if end
                p = p.parent;
            } while (isActive(p));
        }//if end
    }

    /**
     * Locked components, or the first one added, are appended at the end. Others stop before the
     * first locked entry, so locked entries stay last. Otherwise the same priority/index/name rule
     * as addChild applies. refresh and create run only after insertion.
     */
    public final void addSorted(UiComponent value) {
        int index = 0;
        if (this.count == 0 || value.lockedMode) {
            this.add(value);
            value.refresh();
            value.create();
        } else {
            for (index = 0; index < this.count && !((get(index)).lockedMode) && ((get(index)).priority <= value.priority) && (((get(index)).priority != value.priority) || ((get(index)).index <= value.index)) && !((get(index)).name.equals(value.name)); index++) ;

            if (index == this.count) this.add(value);
            else this.placeAt(value, index);
            value.refresh();
            value.create();
        }//if end
    }

    /**
     * Returns the deepest active node on the focus chain rather than a first child; null when
     * nothing is focused.
     */
    public final UiComponent getFirstFocusable() {
        if (this.focused == null) return null;
        UiComponent current;
        for (current = this.focused; isActive(current.activeChild); current = current.activeChild) ;
        return current;
    }

    public final void addListener(String id, Property value) {
        Property instance = (Property) listeners.get(id);
        // The previous listener for this id is told about its replacement, with (new, old), before
        // it is overwritten.
        if (instance != null) instance.notifyChanged(value, instance);
        listeners.put(id, value);
    }

    public final void removeListener(String id) {
        listeners.remove(id);
    }


    public final Property getListener(String id) {
        return (Property) listeners.get(id);
    }

    public final void removeProperty(String name) {
        if (name != null) systemProperties.remove(name);
    }

    public final StringValue getProperty(String key) {
        return ((key != null) ?
                (StringValue) systemProperties.get(key) :
                null);
    }

    /**
     * Null keys or values are ignored. An existing entry is updated in place, so a later load
     * overrides an earlier one for the same key.
     */
    public final void putProperty(String key, String s) {
        if (key != null && s != null) {
            StringValue s_property = (StringValue) systemProperties.get(key);
            if (s_property != null) s_property.setText(s);
            else {
                StringValue created = new StringValue();
                created.setText(s);
                systemProperties.put(key, created);
            }
        }
    }

    /**
     * Removes only from the direct owner, either the container or the parent's children, with no
     * tree search. A TextEditor parent is queued again, as addChild does.
     */
    public final void removeComponent(UiComponent component) {

        if (component != null) {
            UiComponent parent;
            if (component.parent == null) {
                log.debug("remove " + component.name);
                this.removeObject(component);
            } else if ((parent = component.parent) != null && parent.children != null) {
                log.debug("remove " + component.name);
                parent.children.removeObject(component);
                if ((parent) instanceof TextEditor) GameMessageDispatcher.queuePendingComponent(parent);

            }
        }//if end
    }

    /**
     * For each prefix only the last top-level entry whose name starts with it is removed, because
     * of the break. Example: ["dlg"] on "dlgA","main","dlgB" removes only "dlgB".
     */
    public final void removeByNamePrefixes(String[] y) {
        if (y==null || y.length == 0) return;
        for (int i = 0; i < y.length; i++)
            for (int x = this.count - 1; x >= 0; x--)
                if (items[x] != null && items[x].name.startsWith(y[i])) {
                    this.removeAt(x);
                    break;
                }//if end
    }//removeByNamePrefixes() end

    /**
     * Keeps top-level entries that match any given value through isSameAs and removes all others.
     * Names are collected first so the index loop is not disturbed by the removals. A null or
     * empty array removes nothing.
     */
    public final void removeMatching(String[] y) {
        if (y==null || y.length == 0) return;
        Vector markers = new Vector();
        boolean found_match;
        for (int x = this.count - 1; x >= 0; x--) {
            if (items[x] != null) {
                found_match = false;
                for (int i = 0; i < y.length; i++)
                    if (items[x].isSameAs((Object) y[i])) {
                        found_match = true;
                        break;
                    }//if end

                if (!found_match) markers.addElement(items[x].name);
            }//if end
        }//for end

        for (int i = 0; i < markers.size(); i++) {
            this.removeLastByName((String) markers.elementAt(i));
        }
        markers.removeAllElements();
    }//removeMatching() end

    public final UiComponent getRoot(UiComponent root) {
        if (root.parent != null) return getRoot(root.parent);
        return root;
    }

    /**
     * Walks from the component along dropTarget links, clamping the delta on each axis. A range of
     * 0 locks the axis, a positive range clamps to [min, min+range], and a negative range does not
     * clamp. Example: x=40, minX=0, rangeX=50, i=20 gives min(60,50)=50, so i becomes 10. The
     * clamped delta carries on to the next dropTarget, and the loop stops once both deltas are 0.
     */
    public final void moveComponent(UiComponent component, int i, int j) {
        for (UiComponent parent = component; parent != null; parent = parent.dropTarget) {
            if (i != 0) {
                if (parent.rangeX == 0) i = 0;
                else if (parent.rangeX > 0) {
                    int min_x = (i < 0) ? Math.max(i + parent.x, parent.minX) : Math.min(i + parent.x, parent.minX + parent.rangeX);
                    if (parent.x != min_x) i = min_x - parent.x;
                    else i = 0;
                }
            }//if end
            if (j != 0) {
                if (parent.rangeY == 0) j = 0;
                else if (parent.rangeY > 0) {
                    int min_y = (j < 0) ? Math.max(j + parent.y, parent.minY) : Math.min(j + parent.y, parent.minY + parent.rangeY);
                    if (parent.y != min_y) j = min_y - parent.y;
                    else j = 0;
                }
            }//if end
            if (i == 0 && j == 0) break;
            UiComponent.markRepaintNeeded();
            // The previous position is kept in pendingDragX/Y before the move.
            parent.pendingDragX = parent.x;
            parent.x += i;
            parent.pendingDragY = parent.y;
            parent.y += j;
            parent.refreshVisibility();
            if (parent.children!=null) {
                for (int x = 0; x < parent.children.size(); x++) {
                    UiComponent child = parent.children.get(x);
                    // Children not flagged layoutDirty move by the same delta, under their own
                    // clamping. Locked ones also get their min bounds shifted so their allowed
                    // range follows the parent.
                    if (!child.layoutDirty) {
                        moveComponent(child, i, j);
                        if (child.locked) {
                            child.minX += i;
                            child.minY += j;
                        }
                    } else child.refreshVisibility();
                }
            }
        }
    }//moveComponent() end

    public final void moveTo(UiComponent component, int x, int y) {
        // Turns an absolute target into a delta, so clamping may leave the component short of (x,
        // y).
        moveComponent(component, x - component.x, y - component.y);
    }//moveTo() end

    /**
     * Recursive descent. A component not yet attached is focused, and a previously focused root is
     * unfocused only when c is itself a root. A PageListPanel ends the descent. The next node is
     * the activeChild, then previousActive, then the first active child. For null c, defaultFocus
     * or the topmost active top-level entry is used. Exceptions are printed and swallowed.
     */
    private void focusNext(UiComponent c) {
        NodeList2 nodes = null;
        UiComponent res = null;
        try {
            if (c != null) {
                if (!c.isAttached()) {
                    if (c.parent == null && focused != null && focused != c) focused.unfocus();
                    c.focus();
                }//if end

                if (c instanceof PageListPanel) return;
            }//if end
            else if (defaultFocus != null && isActive(defaultFocus)) {
                focusNext(defaultFocus);
                return;
            }//if end

            nodes = (c == null) ?
                    this :
                    c.children;
            if (nodes != null) {
                if (c == null) for (int i = nodes.size() - 1; i >= 0; i--) {
                    if (isActive(nodes.get(i))) {
                        res = (UiComponent) nodes.get(i);
                        break;
                    }//if end
                }
                else if (c.activeChild != null && isActive(c.activeChild)) res = c.activeChild;
                else if (c.previousActive != null && isActive(c.previousActive)) res = c.previousActive;
                else {
                    for (int i = 0; i < (nodes).size(); i++) {
                        if (isActive((UiComponent) (nodes).get(i))) {
                            res = (UiComponent) (nodes).get(i);
                            break;
                        }//if end
                    }//for end
                }//if else end
            }//if end

            if (res != null) focusNext(res);

        } catch (Exception ex_) {
            GameActivity.printException(ex_);
            ex_.printStackTrace();
        }
    }//focusNext() end

    /**
     * Updates only top-level entries; any child updates depend on each component's own update.
     */
    public final void updateAll() {
        for (int i = 0; i < this.count; i++) {
            if (this.items[i] != null) (this.items[i]).update();
        }
    }//updateAll() end

    /**
     * Returns the first visible top-level entry in list order.
     */
    public final UiComponent getRunningChild() {
        if (this.items != null) {
            for (int i = 0; i < this.count; i++) {
                if (this.items[i].visible) return this.items[i];
            }
        } else return null;
        return null;
    }

    /**
     * The array is sized to all children, with active ones packed at the front and the remaining
     * slots null. findNearestInDirection skips null slots. Returns null when no child is active.
     */
    public static UiComponent[] getActiveChildren(UiComponent element) {
        UiComponent[] res;
        if (element != null && element.children != null) {
            res = new UiComponent[element.children.size()];
            int c = 0;

            for (int i = 0; i < element.children.size(); i++) {
                if (isActive(element.children.get(i))) {
                    res[c] = (UiComponent) element.children.get(i);
                    c++;
                }//if end
            }//for end

            if (c == 0) res = null;
        } else res = null;
        return res;
    }//getActiveChildren() end

    /**
     * After removing a child whose removing flag is set, the index advances, so the element that
     * shifted into that slot stays. The list is set to null only when it ends up empty.
     */
    public final void removeAllChildren(UiComponent o) {
        if (o.children != null) {
            int index = 0;
                   while (o.children.size() > index) {
                       UiComponent t = o.children.get(index);
                       log.debug("remove " + t.name);
                       o.children.removeAt(index);
                   if (t.removing) index++;
               }
            if (o.children.size() == 0) o.children = null;
          }     //if end
     }

    public final void removeListenersNamed(String s) {
        // A null name clears every listener. Otherwise entries whose Property description equals s
        // are removed.
        if (s == null) {
            listeners.clear();
            return;
        }

        Enumeration en = listeners.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            Property pl = getListener(key);
            if (pl.description != null && pl.description.equals(s)) {
                removeListener(key);
            }//if end
        }//while end

    }

    public final boolean hasGroup(int type) {
        return (groupsByType.containsKey(type));
    }//hasGroup() end

    public final Vector getGroup(int type) {
        return (Vector) groupsByType.get(type);
    }//getGroup() end

    /**
     * Reads the raw resource system.properties as UTF-8. Lines are trimmed, and blank lines and
     * lines starting with // are skipped. Each line is split at the first '=', with a non-empty
     * key required. Spaces around '=' are kept, so "a = b" gives key "a " and value " b". Read
     * errors are printed, and the cached values are still applied afterwards.
     */
    private void loadSystemProperties(){
        InputStream in = null;

        BufferedReader reader = null;

        try {
            in = GameActivity.resources.openRawResource(
                    GameActivity.getResourceIdentifier("system.properties", "raw"));

            reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String prop_tmp = null;
            while ((prop_tmp = reader.readLine()) != null) {
                prop_tmp = prop_tmp.trim();
                if ((prop_tmp.length() > 0) && (!prop_tmp.startsWith("//"))) {
                    prop_tmp = prop_tmp.trim();
                    int k = prop_tmp.indexOf('=');
                    if (k > 0) {

                        String key = prop_tmp.substring(0, k);
                        String value = prop_tmp.substring(k + 1);
                        putProperty(key, value);
                    }
                }//if end
            }//while end
        } catch (Exception ex) {

            ex.printStackTrace();
        } finally {
            // Closing the reader also closes the underlying resource stream.
            if (reader != null) try {
                reader.close();

            } catch (IOException ex_io) {
                ex_io.printStackTrace();
            }
        }

        // Cached entries are applied after the resource, so saved values override the file. Here
        // an empty key is allowed, because only k != -1 is checked.
        EvnenexCache cache = new EvnenexCache("__SYS_PROPERTY__");
        String props = null;
        if ((props = cache.getString("system_property")) != null) {
            String[] properties = PalmUtils.splitByChar(props, '|');
            if (properties!=null && properties.length > 0) {
               for (int i = 0; i < properties.length; i++) {
                  int k = properties[i].indexOf('=');
                  if (k != -1) {
                        String key = properties[i].substring(0, k);
                        String v = properties[i].substring(k + 1);
                        putProperty(key, v);
                    }//if end
                }//for end
            }//if end
        }//if end
    }//loadSystemProperties() end

    /**
     * Writes key=value pairs joined by '|' and drops the trailing separator. A value containing
     * '|' would split into extra entries when loaded again. When the table is empty nothing is
     * written, so the old cached string stays.
     */
    public final void saveSystemProperties() {

        EvnenexCache cache = new EvnenexCache("__SYS_PROPERTY__");
        StringBuilder sb = new StringBuilder(1000);
        Enumeration en = systemProperties.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            sb.append(key + "=" + ((StringValue) systemProperties.get(key)).getText() + "|");
        }
        if (sb.length() > 0) cache.putString("system_property", sb.toString().substring(0, sb.length() - 1));

        // The table is emptied after saving, so getProperty returns null for every key until
        // properties are loaded again.
        systemProperties.clear();
    }

}//END
