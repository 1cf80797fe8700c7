/*
 * Routes queued records into the scene. Pointer and key records go to the component under the
 * pointer or to the focused component. Type-40 records carry a page whose add, remove, update,
 * replace and child-removal items are applied to the shared scene container. Types 41 and 42
 * register an onNetBreak() script, and type 44 calls handleNetBreak. The controller and container
 * are static and also serve attachComponent and the pending-component queue, so the constructor
 * must run before any dispatch, and release clears them. A page whose request id was canceled is
 * dropped, and RequestCancelHandler forgets each canceled id 60000 ms later.
 */
package com.evnenex;

import android.os.Handler;
import android.os.Looper;

import com.evnenex.cache.UiCache;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.GmlCodec;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.core2.StateBag;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.AutoScrollPanel;
import com.evnenex.mtk.control.TextEditor;
import com.evnenex.mtk.control.f.VideoPlayer;
import com.evnenex.mtk.control.input.InputHelper;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameMessageDispatcher {

    /**
     * Delay before DelayedRefreshTask runs after a type-25 record lands on a child with a modified
     * ancestor.
     */
    private final int pressDelayMs = 70;
    private final int holdDelayMs = 150;
    private Logger logger = Logger.forTag("MsgProcessor");
    /**
     * Key-code-to-script maps for type-21 and type-23 key records; a disabled binding is kept
     * under the negated key code so enableKeyBinding can restore it.
     */
    private Hashtable leftKeyBindings = null;
    private Hashtable rightKeyBindings = null;
    /**
     * Ids whose pages processGml drops; cancelRequest adds them, RequestCancelHandler removes each
     * after the delay, and release removes all.
     */
    Vector canceledRequestIds = new Vector();
    /**
     * Set by registerRequest; cancelRequest moves it to the canceled list and clears it, so a
     * second cancel without a new register does nothing.
     */
    private Integer pendingRequestId = null;
    /**
     * Target chosen by the last type-25 record; other pointer types reuse it instead of
     * hit-testing again.
     */
    private UiComponent lastPressedComponent = null;
    /**
     * Pointer state saved while a delayed press is pending; a type-27 record arriving then is kept
     * in releaseEvent instead of being processed.
     */
    TouchState pressEvent = null;
    TouchState releaseEvent = null;
    Handler delayHandler = null;
    /**
     * Set when a second type-25 record comes during a pending press; every pressed pointer record
     * is then ignored until a type-27 record, which clears the flag and is itself dropped.
     */
    private boolean keyEventSuppressed = false;
    boolean pendingPress = false;
    private Handler cancelHandler = null;
    static MainCanvas controller = null;
    public static ComponentContainer sceneManager = null;
    /**
     * Static queue of TextEditor components touched while a page is applied;
     * flushPendingComponents walks it once all items are done.
     */
    private static Vector pendingComponents = null;
    private static boolean initialized = true;

    /**
     * Stores the controller and its container in the static fields the static helpers use, and
     * binds the cancel handler to the main looper so expiry messages are handled on the main
     * thread.
     */
    public GameMessageDispatcher(MainCanvas controller) {
        cancelHandler = new RequestCancelHandler(this, Looper.getMainLooper());
        GameMessageDispatcher.controller = controller;
        sceneManager = controller.getContainer();
    }

    /**
     * Calls getText on each queued TextEditor that is not an AutoScrollPanel, then empties the
     * queue; an absent or empty queue returns at once.
     */
    public static void flushPendingComponents() {
        if (pendingComponents == null || pendingComponents.size() == 0)
            return;
        for (int i = 0; i < pendingComponents.size(); i++) {
            UiComponent component = (UiComponent)pendingComponents.elementAt(i);
            if (component instanceof TextEditor && (!(component instanceof AutoScrollPanel)))
                ((TextEditor)component).getText();
        }
        pendingComponents.removeAllElements();
    }

    /**
     * Type 25 picks a target by hit-testing container entries from the last index down; every
     * other type reuses the last target. Exceptions are logged and swallowed, so a failure ends
     * only the current record.
     */
    void processPointer(byte msgType, TouchState ts) {
        UiComponent target;
        UiComponent child;
        
        try {
        	if(msgType == 25) {
                target = sceneManager.focused;
                // a press may move to the topmost visible component under the pointer
                for (int i = sceneManager.size() - 1; i >= 0; i--) {
                    UiComponent candidate = sceneManager.get(i);
                    if (candidate.visible) {
                        // Reaching the focused entry ends the scan and keeps it when the press is
                        // inside it, it has a pending child, or it is locked; e.g. with three
                        // entries and focus at index 1, a press inside index 2 picks index 2,
                        // while a press inside only index 0 with a locked focus keeps index 1.
                        if (target != null && candidate.equals(target)
                                && (candidate.containsPoint(ts.startX, ts.startY) || candidate.pendingChild != null || target.lockedMode))
                            break;
                        // Otherwise the first visible, unsuspended entry containing the start
                        // point wins; if none does, the focused component stays the target, which
                        // may be null.
                        if (candidate.containsPoint(ts.startX, ts.startY) && candidate.visible
                                && !candidate.suspended && !candidate.equals(target)) {
                            target = candidate;
                            break;
                        }
                    }
                }
                lastPressedComponent = target;
                GameConfig.cursorItem = null;
            } else {
                target = lastPressedComponent;
            }
        	
            if(target != null) {
                if (msgType == 25) {
                    lastPressedComponent = target;
                    GameConfig.cursorItem = null;
                    // A destroyed pending child is cleared so the press falls to the target
                    // itself; a live one receives the press in the target's place.
                    if (target.pendingChild != null && target.pendingChild.isDestroyed())
                        target.pendingChild = null;

                    if (target.pendingChild != null)
                        target = target.pendingChild;
                    // Outside the target's bounds the press only posts onPointerPressOut; inside,
                    // the component found at the point becomes cursorItem and receives the later
                    // pointer records.
                    if (target.containsPoint(ts.startX, ts.startY)) {
                        child = sceneManager.findComponentAt(target, ts.startX, ts.startY);
                        if (child != null) {
                            GameConfig.cursorItem = child;
                            // Under a modified ancestor the type-25 handling is deferred:
                            // pendingPress is set, the state saved, DelayedRefreshTask scheduled
                            // after pressDelayMs, and only type 50 is delivered now. Otherwise an
                            // autoLayout child takes focus and gets the original type followed by
                            // 50.
                            if (child.hasModifiedAncestor()) {
                                pendingPress = true;
                                pressEvent = ts;
                                if (delayHandler == null)
                                	delayHandler = new Handler(Looper.getMainLooper());
                                delayHandler.postDelayed(new DelayedRefreshTask(this), pressDelayMs);
                                child.handlePointerEvent((byte) 50, ts);
                            } else {
                                if (child.autoLayout) {
                                	sceneManager.requestFocus(child);
                                	sceneManager.refocus();
                                }
                                child.handlePointerEvent(msgType, ts);
                                child.handlePointerEvent((byte) 50, ts);
                            }                            
                        }
                    } else {
                        target.postEvent("onPointerPressOut");
                    }
                } else {
                    // For non-press types, a type 27 also asks InputHelper to hide; a set
                    // cursorItem receives the record, plus type 51 after a 27.
                    if (msgType == 27)
                        InputHelper.requestHide();
                    if (GameConfig.cursorItem != null) {
                        GameConfig.cursorItem.handlePointerEvent(msgType, ts);
                        if (msgType == 27)
                            GameConfig.cursorItem.handlePointerEvent((byte) 51, ts);
                    } else if (msgType == 30) {
                    	target.handlePointerEvent(msgType, ts);
                    } else if (msgType == 27) {
                        if (target.pendingChild != null) {
                            if (!target.pendingChild.containsPoint(ts.upX, ts.upY))
                                target.pendingChild.postEvent("onPointerReleaseOut");
                        } else if (!target.containsPoint(ts.upX, ts.upY)) {
                            target.postEvent("onPointerReleaseOut");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("processPointer exception : " + e.getMessage());
            GameActivity.printException(e);
        }
    }

    /**
     * A titled component is added under the container entry found by that title, and is not added
     * if none matches; an untitled one goes in through addSorted. A component reporting isConsumed
     * then takes focus and has the flag cleared.
     */
    public static void attachComponent(UiComponent component) {
        UiComponent target;
        if (component.title != null && component.title.length() > 0) {
            target = sceneManager.findByName2(component.title);
            if (target != null)
                ComponentContainer.addChild(target, component);
        } else {
            sceneManager.addSorted(component);
        }
        if (component.isConsumed()) {
            sceneManager.requestFocus(component);
            component.clearConsumed();
        }
    }

    /**
     * A duplicate is ignored, so flushPendingComponents visits each component at most once per
     * flush.
     */
    public static void queuePendingComponent(UiComponent component) {
        if (pendingComponents == null)
            pendingComponents = new Vector();
        if (!(pendingComponents.contains(component)))
            pendingComponents.addElement(component);
    }

    /**
     * Moves a binding from keyCode to -keyCode, so the positive lookup in dispatchMessage misses
     * it while the script is kept. Type 21 uses the left map and 23 the right; any other type, or
     * an absent map, does nothing.
     */
    public final void disableKeyBinding(int msgType, int keyCode) {
        Object obj;
        if (msgType == 21 && leftKeyBindings != null) {
            obj = leftKeyBindings.get(keyCode);
            if (obj != null) {
                leftKeyBindings.remove(keyCode);
                leftKeyBindings.put(-keyCode, obj);
            }
        } else if (msgType == 23 && rightKeyBindings != null) {
            obj = rightKeyBindings.get(keyCode);
            if (obj != null) {
                rightKeyBindings.remove(keyCode);
                rightKeyBindings.put(-keyCode, obj);
            }
        }
    }

    /**
     * A null script is ignored. Type 21 stores into the left map and every other type into the
     * right, creating the map on first use and replacing any script already bound to the key.
     */
    public final void putKeyBinding(int msgType, int keyCode, String script) {
        if (script == null)
            return;
        if (msgType == 21) {
            if (leftKeyBindings == null)
                leftKeyBindings = new Hashtable();
            leftKeyBindings.put(keyCode, script);
        } else {
            if (rightKeyBindings == null)
                rightKeyBindings = new Hashtable();
            rightKeyBindings.put(keyCode, script);
        }
    }

    /**
     * Drops the page when the big-endian int at byte offset 6 is a positive id in the canceled
     * list. Otherwise it decodes the page, applies its items in order, runs onLoad() and stores
     * onNetBreak(). When byte 4 equals 4, progress goes out through dispatchKeyAction: 30, then
     * per item, then 90 and 95, with dispatchKey 3 before and 4 after. The finally block calls
     * onNetOnline whether or not decoding or applying throws.
     */
    public final void processGml(StateBag record) {
    	logger.debug("===================  processGML start ===================");
    	GameMidlet.getMainCanvas().logRunningTime();
    	int reqId = PalmUtils.readBigEndianInt(record.data, 6);
    	if (reqId > 0 && canceledRequestIds.contains(reqId)) {
    		logger.debug("GML is canceled, reqId : " + reqId + ", dataSize: " + record.data.length);
    		return;
    	}
    	byte code = record.data[4];
    	if (record != null) {
    		try {
    			StateBag gmlParams = GmlCodec.decode(record.data);
    			controller.gameCanvas.recordPageEvents(gmlParams);
    			if(code == 4) {
    				controller.dispatchKey((byte)3);
    			}
    			if(code == 4) {
    				controller.dispatchKeyAction((byte)3, 30);
    			}
    			// A page named "*.ui" is kept in UiCache, where system.loadUI finds it.
    			if (gmlParams.name.endsWith(".ui"))
    				UiCache.getInstance().putAsync(gmlParams.name, GameConfig.appVersion, gmlParams.data, (int) (System.currentTimeMillis() / 1000));
    			if (gmlParams.items != null) {
    				UiComponent component, target = null;
    				int itemSize = gmlParams.items.size();
    				for(int op_index = 0; op_index < gmlParams.items.size(); op_index++) {
    					component = (UiComponent) gmlParams.items.elementAt(op_index);
    					// componentKind 0 attaches the new component and 1 removes the entry of
    					// the same name. 2 re-lays out the existing entry, 3 adds the new one
    					// under the existing entry's parent, and 4 removes listed children;
    					// unknown kinds are skipped.
    					switch(component.componentKind) {
    					case 0: 
    						logger.debug("add,name=" + component.name);
    						attachComponent(component); break;
    					case 1:
    						target = sceneManager.findByName2(component.name);
    						if (target != null)
    							sceneManager.removeComponent(target);
    						break;
    					case 2:
    						logger.debug("update,name=" + component.name);
    						target = sceneManager.findByName2(component.name);
    						if (target != null) {
    							target.updateLayout(true);
    							if (target.isConsumed()) {
    								sceneManager.requestFocus(target);
    								target.clearConsumed();
    							}
    							// An updated child of a TextEditor queues the editor for the flush
    							// after all items.
    							if (target.parent != null && (target.parent instanceof TextEditor))
    								queuePendingComponent(target.parent);
    						}
    						break;
    					case 3:
    						logger.debug("replace,name=" + component.name);
    						target = sceneManager.findByName2(component.name);
    						if(target != null) {
    							UiComponent p = target.parent;
    							// Focus moves to the replacement only when the old entry was
    							// attached; the replacement inherits cacheCount, and the old one's
    							// destroy notification is disabled.
    							boolean is_current = target.isAttached();
    							component.cacheCount = target.cacheCount;
    							target.disableDestroyNotify();
    							ComponentContainer.addChild(p, component);
    							if(is_current)
    								component.focus();
    						}
    						break;
    					case 4:
    						target = sceneManager.findByName2(component.name);
    						if(target != null) {
    							// The item's data is the array of child names to remove; a null
    							// array or a target without children leaves the target unchanged.
    							String[] children = ((String[])component.getDataItem());
    							if(children != null) {      								
    								if (target.children != null) {
    									target.children.removeByNames(children);
    									if(target instanceof TextEditor) {
    										queuePendingComponent(target);
    									}
    								}
    							}
    						}
    						break;
    					}
    					// Progress rises from 30 to 80 across the items by integer division; e.g.
    					// with 4 items it reports 42, 55, 67, 80.
    					if(code == 4) 
    						controller.dispatchKeyAction((byte)3, (op_index + 1) * 50 / itemSize + 30);
    				}
    				gmlParams.items.removeAllElements();
    				flushPendingComponents();
    				// Each integer attribute named after a container entry adds its value to that
    				// entry's cacheCount, e.g. 2 plus 3 gives 5; unmatched names are skipped and
    				// the map is then cleared.
    				if (gmlParams.intAttributes != null && gmlParams.intAttributes.size() > 0) {
    					Enumeration keys = gmlParams.intAttributes.keys();
    					while (keys.hasMoreElements()) {
    						String key = (String) keys.nextElement();
    						component = sceneManager.findByName2(key);
    						if (component != null)
    							component.cacheCount = component.cacheCount + gmlParams.getIntAttribute(key);
    					}
    					gmlParams.intAttributes.clear();
    				}
    				if(code == 4) 
    					controller.dispatchKeyAction((byte)3, 90);

    				// onLoad() runs only when the page has an items vector, after all items and
    				// attributes are applied.
    				String script = (String) gmlParams.getAttribute("onLoad()");
    				if (script != null)
    					controller.gameCanvas.runScript("onLoad()", script, gmlParams, false);
    			}
    			// onNetBreak() is stored even when the page has no items.
    			String script = (String) gmlParams.getAttribute("onNetBreak()");
    			if (script != null)
    				controller.setNetBreakScript(script);
    			if(code == 4) 
    				controller.dispatchKeyAction((byte)3, 95);
    			// Focus is recomputed once after all changes rather than after each item.
    			sceneManager.refocus();
    			if(code == 4) 
    				controller.dispatchKey((byte)4);
    	    } catch (Exception e) {
    			logger.debug("processGML exception : " + e.getMessage());
    			e.printStackTrace();
    			GameActivity.printException(e);
    		} finally {
    			controller.onNetOnline();
    		}
    	}
    	logger.debug("=================== processGML end =================== ");
    }

    /**
     * Types 21 to 23 and 25 to 33 carry a TouchState, handled as pointer input when pressed is set
     * and as a key otherwise. Type 40 carries a page for processGml, 41 and 42 a script registered
     * as an onNetBreak() event, and 44 triggers handleNetBreak. Other types are ignored.
     */
    public final void dispatchMessage(DataRecord di) {
    	logger.debug("onMessage " + di.type + " - " + di.index);
    	UiComponent component, next;
    	switch (di.type) {
    	case 21:
    	case 22:
    	case 23:
    	case 25:
    	case 26:
    	case 27:
    	case 28:
    	case 29:
    	case 30:
    	case 31:
    	case 32:
    	case 33: {
    		// A true return from the video players consumes the record before any other handling.
    		if(VideoPlayer.dispatchToPlayers(di.type, (TouchState)di.payload)) {
    			break;
    		}
    		TouchState ts = (TouchState)di.payload;
    		if(ts.pressed) {
    			if (this.keyEventSuppressed) {
    				if(di.type == 27) 
    					this.keyEventSuppressed = false;
    				break;
    			}
    			// While a delayed press is pending, another type 25 turns on suppression and a
    			// type 27 is parked in releaseEvent; other types still reach processPointer.
    			if (this.pendingPress) {
    				if (di.type == 25) {
    					this.keyEventSuppressed = true;
    					break;
    				} else if (di.type == 27 && 
    						this.pressEvent != null) {
    					// the release is replayed once the delayed press has been handled
    					this.releaseEvent = ts;
    					break;
    				}
    			}
    			processPointer(di.type, ts);
    		} else {
    			try {
    				// Key records carry the key code in metaState.
    				int keyCode = ts.metaState;
    				boolean handled = false;
    				// A bound script runs only when its flag is set, vibrationEnabled for type 21
    				// and wifiOnly for type 23; a script that runs replaces the focused
    				// component's handling.
    				if(di.type == 21) {
    					if(GameConfig.vibrationEnabled && (leftKeyBindings != null)) {
    						String script = (String)leftKeyBindings.get(keyCode);
    						if(script != null) {
    							controller.gameCanvas.runKeyScript("ON_BIND_KEY", script, true);
    							handled = true;
    						}
    					}									
    				} else if(di.type == 23) {
    					if(GameConfig.wifiOnly && (rightKeyBindings != null)) {
    						String script = (String)rightKeyBindings.get(keyCode);
    						if(script != null) {
    							controller.gameCanvas.runKeyScript("ON_BIND_KEY", script, true);
    							handled = true;
    						}
    					}
    				}
    				if(!handled) {
    					component = sceneManager.focused;
    					if(component != null) {
    						if(!component.handleKeyEvent(di.type, keyCode, ts.timestamp)) {
    							// An unhandled key with code 1, 2, 4 or 8 in a type 21 or 22
    							// record moves focus to the component findNearestInDirection picks
    							// from the code, the focused component's activeChild and its
    							// active children; no result leaves focus unchanged.
    							if(keyCode == 1 || 
    									keyCode == 2 || 
    									keyCode == 4 || 
    									keyCode == 8) {
    								if((di.type == 21) || (di.type == 22)) {
    									UiComponent focusable2 = component.activeChild;
    									next = ComponentContainer.findNearestInDirection(keyCode, 
    											focusable2, ComponentContainer.getActiveChildren(component));
    									if(next != null) {
    										sceneManager.requestFocus(next);
    										sceneManager.refocus();
    									}
    								}
    							}
    						}
    					}
    				}
    			} catch(Exception e) {
    				logger.debug("processKey exception : " + e.getMessage());
    				e.printStackTrace();    						
    			}
    		}
    		break;
    	}
    	case 40:
    		processGml((StateBag)di.payload);
    		break;
    	case 41:
    	case 42: {
    		ScriptEvent event = new ScriptEvent("onNetBreak()");
    		event.loadScript((String) di.payload);
    		controller.gameCanvas.registerEvent(event);
    		break;
    	}
    	case 44:
    		controller.handleNetBreak();
    		break;
    	default:
    		break;
    	}
    }

    /**
     * The id comes from GmlCodec.peekNextSeqNum when peek is true and from getSeqNum otherwise;
     * cancelRequest has nothing to cancel until this runs.
     */
    public final void registerRequest(boolean peek) {
        pendingRequestId = peek ? GmlCodec.peekNextSeqNum() : GmlCodec.getSeqNum();
        logger.debug("register request id : " + pendingRequestId);
    }

    /**
     * Schedules a message whose what is the id, 60000 ms later, for RequestCancelHandler to remove
     * it; a page with that id arriving within that window is dropped by processGml.
     */
    public final void cancelRequest() {
        if (pendingRequestId != null) {
            logger.debug("cancel request id : " + pendingRequestId);
            canceledRequestIds.addElement(pendingRequestId);
            cancelHandler.sendMessageDelayed(cancelHandler.obtainMessage(pendingRequestId.intValue()), 60000L);
            pendingRequestId = null;
        }
    }

    /**
     * Reverses disableKeyBinding by moving the script from -keyCode back to keyCode; a key that
     * was never disabled is left as is.
     */
    public final void enableKeyBinding(int msgType, int keyCode) {
        Object obj;
        if (msgType == 21 && leftKeyBindings != null) {
            obj = leftKeyBindings.get(-keyCode);
            if (obj != null) {
                leftKeyBindings.remove(-keyCode);
                leftKeyBindings.put(keyCode, obj);
            }
        } else if (msgType == 23 && rightKeyBindings != null) {
            obj = (String) rightKeyBindings.get(-keyCode);
            if (obj != null) {
                rightKeyBindings.remove(-keyCode);
                rightKeyBindings.put(keyCode, obj);
            }
        }
    }

    /**
     * Pending expiry messages are removed before the canceled list is nulled, so none is handled
     * against the nulled list. Clearing the static queue, controller and container leaves the
     * static helpers unusable until a new dispatcher is built.
     */
    public final void release() {
        if (canceledRequestIds != null) {
            for (int i = 0; i < canceledRequestIds.size(); i++)
                cancelHandler.removeMessages(((Integer) canceledRequestIds.get(i)).intValue());
            canceledRequestIds.clear();
            canceledRequestIds = null;
        }
        if (pendingComponents != null) {
            pendingComponents.clear();
            pendingComponents = null;
        }
        pendingRequestId = null;
        controller = null;
        sceneManager = null;
        lastPressedComponent = null;
        delayHandler = null;
        pressEvent = null;
        releaseEvent = null;
    }

    /**
     * Type 21 removes from the left map and any other type from the right; a map left empty
     * becomes null, so key lookups skip it.
     */
    public final void removeKeyBinding(int msgType, int keyCode) {
        if (msgType == 21) {
            leftKeyBindings.remove(keyCode);
            if (leftKeyBindings.size() == 0)
                leftKeyBindings = null;
        } else {
            rightKeyBindings.remove(keyCode);
            if (rightKeyBindings.size() == 0)
                rightKeyBindings = null;
        }
    }
}
