/*
 * Base node of a tree of on-screen components. Each node holds raw anchor and size values and
 * resolves them, including percentage-encoded ones, into pixel geometry. From its parent it
 * derives clip and hit rectangles, then paints its background, border and sprite layers, followed
 * by its children. Layout flows downward: updateLayout resolves this node and, when its geometry
 * changed, each child, while updateGeometry and layout recompute the rectangles. Key events reach
 * the deepest focused child first and fall back to handleKey on the way up, and pointer events
 * bubble from a component to its parent. Both become named script events queued on the main
 * canvas, never posted before create() or after release(), and static state shared by all
 * instances tracks running transitions, animations and a global repaint flag.
 */
package com.evnenex.mtk;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;
import com.evnenex.GameMidlet;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.NodeList2;
import com.evnenex.core.StringResources;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.Property;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.animation.AlphaAnimation;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.AnimationListener;
import com.evnenex.mtk.animation.ScaleAlphaAnimation;
import com.evnenex.mtk.animation.Transformation2;
import com.evnenex.mtk.animation.TranslateAlphaAnimation;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.evnenex.mtk.control.AutoScrollPanel;
import com.evnenex.mtk.control.MenuWheel;
import com.evnenex.mtk.control.ScrollAble;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.ScrollableLayout;
import com.evnenex.mtk.control.TextEditor;
import com.evnenex.mtk.b.Effect;
import com.evnenex.mtk.b.SpriteEffect;
import com.evnenex.mtk.b.TimedEffect;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UiComponent implements AnimationListener {
	public static TextMetrics mainScreen = null;
	public static TextMetrics overlayScreen = null;
	public static TextMetrics currentScreen = null;
	/**
	 * Effects installed through setTransition; clearTransition and setTransition keep at most one
	 * entry per component here, and hasActiveEffects reports whether any remain.
	 */
	private static Vector activeTransitions = null;
	/**
	 * Animations started through startEffect or setCancelEffect, created lazily by
	 * registerAnimation and emptied by finishEffect, clearCancelEffect and resetStatics.
	 */
	private static Vector activeAnimations = null;

	/**
	 * Global dirty flag shared by every component; most visible state changes set it, and callers
	 * outside this class read and clear it through the static accessors.
	 */
	private static boolean repaintNeeded = true;
	/**
	 * Unresolved position as configured, possibly percentage-encoded (19000 and above) and
	 * relative to the parent; updateLayout resolves it into x and y.
	 */
	public int anchorX;
	public int anchorY;
	public int width;
	public int height;
	public int scrollX;
	public int scrollY;
	/**
	 * When positive, release asks the container to drop listeners registered under this
	 * component's name.
	 */
	public int cacheCount;
	public boolean modified;
	/**
	 * Offset of the pointer from the component origin at press time, so a drag keeps the grab
	 * point under the finger.
	 */
	private short dragStartX;
	private short dragStartY;
	public int x;
	public int y;
	protected Logger logger = Logger.forClass(this.getClass());
	/**
	 * Its cache table maps a coordinate type number to the percentage-encoded value last seen for
	 * it, letting resolveCoord resolve the same percentage again on later layouts.
	 */
	protected ArrayCache idOverrides = null;
	public String name = "";
	public String title = null;
	public int moveMode = 0;
	public Object tag = null;
	public String caption = null;
	public int priority = 0;
	public int index = -1;
	public int depth = 0;
	public boolean autoLayout = true;
	public boolean autoSize = true;
	public boolean autoPosition = true;
	protected boolean attached = false;
	private boolean consumed = false;
	public boolean visible = true;
	public boolean disabled = false;
	public boolean suspended = false;
	public boolean removing = false;
	/**
	 * Set by updateStateCode to 0 idle, 1 focused, 2 selected or 3 disabled, and to -1 by release;
	 * paintWithChildren uses it as the index into each sprite's indexMap.
	 */
	protected byte stateCode = 0;
	public boolean selected = false;
	public boolean layoutDirty = false;
	public boolean lockedMode = false;
	private boolean destroyNotify = true;
	public byte anchorModeX = 0;
	public byte anchorModeY = 0;
	/**
	 * Integer.MIN_VALUE means no pending drag on that axis; updateLayout only snaps to a scrolling
	 * parent while both axes hold it, and setPosition resets both.
	 */
	public int pendingDragX = Integer.MIN_VALUE;
	public int pendingDragY = Integer.MIN_VALUE;
	public boolean relativeLayout = true;
	public boolean clipToParent = true;
	public byte widthMode = 0;
	public byte heightMode = 0;
	protected byte hPolicy = 0;
	protected byte vPolicy = 0;
	public boolean draggable = false;
	/**
	 * Grid step used by arrow-key moves in handleKey and by snapTo; a step of 0 disables both on
	 * that axis.
	 */
	public int stepX = 0;
	public int stepY = 0;
	public int minX = 0;
	public int minY = 0;
	/**
	 * Width of the allowed drag range beyond minX in snapTo; a negative value means no upper
	 * limit.
	 */
	public int rangeX = -1;
	public int rangeY = -1;
	public boolean inheritsOrigin = false;
	public boolean locked = false;
	// A locked component's drag minimum after its last shift, and the parent origin that shift added.
	private int shiftedMinX, shiftedMinY, shiftOriginX, shiftOriginY;
	public int paddingLeft = 0;
	public int paddingRight = 0;
	public int paddingTop = 0;
	public int paddingBottom = 0;
	/**
	 * Content area {x, y, w, h} inside the padding, clipped to the parent; null when it has no
	 * area.
	 */
	public int[] visibleBounds = null;
	/**
	 * This component's rectangle clipped to the parent; null means nothing of it is on screen, and
	 * paintWithChildren then skips its own drawing.
	 */
	protected int[] clipBounds = null;
	/**
	 * Hit rectangle given relative to x and y; updateGeometry and layout turn it into hitBounds.
	 */
	public int[] hitInset = null;
	/**
	 * Absolute rectangle tested by containsPoint, with inclusive edges; null means the component
	 * takes no hits.
	 */
	protected int[] hitBounds = null;
	public byte verticalAlign = 0;
	public byte horizontalAlign = 0;
	public boolean useParentVisibleBounds = false;
	/**
	 * Only the first spriteCount slots are used, kept sorted by ascending anchorX by addSprite.
	 */
	protected TileLayer[] sprites = null;
	private int spriteCount = 0;
	private int spriteGrowth = 4;
	public byte layer = 0;
	public Vector events = null;
	/**
	 * Maps event names to ScriptEvent templates; stays null until createHandlers, and until then
	 * registerEvent ignores events and postEvent returns 0.
	 */
	public Hashtable eventHandlers = null;
	public boolean animated = false;
	/**
	 * When true, the active child is painted after its siblings so it ends up on top.
	 */
	public boolean drawsChildrenLast = true;
	public StringValue background = null;
	public int backgroundAlpha = 255;
	protected int alpha = 255;
	public StringValue border = null;
	public short borderWidth = 1;
	public boolean registered = false;
	public NodeList2 children = null;
	public UiComponent parent = null;
	public UiComponent activeChild = null;
	public UiComponent previousActive = null;
	public boolean pickable = false;
	/**
	 * Painted before this node by paintTree; release clears the back link held in the partner's
	 * dragSource.
	 */
	public UiComponent dropTarget = null;
	public UiComponent dragSource = null;
	public UiComponent pendingChild = null;
	/**
	 * Makes the next paint or show2 post onShow, and hide sets it again.
	 */
	boolean firstShow = true;
	/**
	 * Gate for all script events; create() sets it, and postEvent returns 0 until then.
	 */
	boolean created = false;
	/**
	 * The defaults here are replaced in the constructor by the "ok" and "cancel" resources.
	 */
	public String okLabel = "确定";
	public String cancelLabel = "取消";
	public String hint = null;
	public long timeout = 1500L;
	public int defaultColor = 16777185;
	public int marginLeft = 0;
	public int marginTop = 0;
	/**
	 * At most one effect per component, also listed in activeTransitions while set; isBusy is true
	 * until it reports done.
	 */
	protected Effect transition = null;
	/**
	 * Selects which effect focus() builds: 0 means none, and 1 to 10 map to the factories in
	 * focus().
	 */
	public byte transitionType = 0;
	public int transitionId = -1;
	public int transitionDuration = 500;
	public boolean transitionForward = true;
	public boolean transitionReverse = false;
	/**
	 * When non-null, focus() passes its value to the new effect's setFixed; otherwise a
	 * SpriteEffect runs its highlight check.
	 */
	public Boolean transitionResult = null;
	public boolean transitionAnimate = true;
	public byte screenMode = 0;
	/** The page operation that brought this component: 0 add, 1 remove, 2 update, 3 replace, 4 remove children. */
	public byte componentKind = 0;
	/**
	 * removeExpiredSprites expects Integer keys, with int[] values under keys from 20000 up.
	 */
	public Hashtable properties = new Hashtable();
	/**
	 * Marks a component whose transition must be built once focus reaches a leaf; cleared on the
	 * walk in focus() and by unfocus.
	 */
	private boolean focusPending = false;
	public boolean snapToParent = false;
	/**
	 * Bitmask of key codes pressed while focused, so repeats and releases are only acted on for
	 * keys that were pressed here.
	 */
	private int keyState = 0;
	protected boolean laidOut = false;
	public boolean focusLocked = false;
	/**
	 * Current animation driven by update(); further animations wait in its setNext chain and start
	 * when finishEffect runs.
	 */
	private Animation2 paintEffect = null;
	/**
	 * Reused between frames to receive the paint effect's transformation.
	 */
	private Transformation2 motionState = null;
	protected Animation2 cancelEffect = null;
	protected Transformation2 motion = null;
	/**
	 * One-frame flag: update sets it when the effect scales, and paintWithChildren transforms the
	 * canvas, then clears the flag and restores in its finally block.
	 */
	public boolean captureBuffer = false;
	public boolean scrollable = false;
	/**
	 * Marks the component holding the pointer chain; inPointerChain looks for it up the parent
	 * links, and clearPointerSink clears it upward.
	 */
	protected boolean rootEventSink = false;
	private boolean moving = false;
	protected boolean pointerRoot = false;
	public boolean enabledPointer = true;
	/** GML common properties 20, 40, 48, 49, 50 (GmlCodec.applyProperty); nothing reads them yet. */
	public boolean floating, inheritsSize, zoomEnabled, packEnabled, lockEnabled;

	/**
	 * True when either static list exists and holds at least one entry.
	 */
	public static boolean hasActiveEffects() {
	    return (activeTransitions != null && activeTransitions.size() > 0) ||
	           (activeAnimations != null && activeAnimations.size() > 0);
	}

	public static boolean isRepaintNeeded() {
		return repaintNeeded;
	}

	public static void markRepaintNeeded() {
		repaintNeeded = true;
	}

	public static void clearRepaintNeeded() {
		repaintNeeded = false;
	}

	/**
	 * The repaint flag is left as it is; both lists are emptied before being dropped, and
	 * registerAnimation or setTransition recreate them lazily.
	 */
	public static void resetStatics() {
		mainScreen = null;
		overlayScreen = null;
		currentScreen = null;
		if (activeTransitions != null) {
			activeTransitions.clear();
			activeTransitions = null;
		}
		if (activeAnimations != null) {
			activeAnimations.clear();
			activeAnimations = null;
		}
	}

	/**
	 * idOverrides must exist before any layout call, because resolveCoord dereferences it
	 * unconditionally.
	 */
	public UiComponent(String name) {
		this.name = name;
		this.okLabel = StringResources.getStringByKey("ok");
		this.cancelLabel = StringResources.getStringByKey("cancel");
		this.idOverrides = new ArrayCache(this);
	}

	/**
	 * Folds 0 into 1 and leaves every other value unchanged; for example 0 and 1 both give 1,
	 * while 3 gives 3.
	 */
	public static byte normalizeState(byte state) {
		return (state != 0 && state != 1) ? state : (byte) 1;
	}

	/**
	 * Builds the script event name from a prefix chosen by depth (1 own, 2 own transition, 3
	 * ancestor transition), the event type and the key bit; for example depth 2, type 21 and key
	 * 16 post "onTransKeyPressFire". An unknown type or key returns 0 without posting.
	 */
	private byte dispatchKey(byte keyEventType, int keyCode, int depth) {
		String eventName = null;
		switch (depth) {
		case 1:
			eventName = "onKey";
			break;
		case 2:
			eventName = "onTransKey";
			break;
		case 3:
			eventName = "onParentTransKey";
		}
		switch (keyEventType) {
		case 21:
			eventName = eventName.concat("Press");
			break;
		case 22:
			eventName = eventName.concat("Repeat");
			break;
		case 23:
			eventName = eventName.concat("Release");
			break;
		default:
			return 0;
		}
		switch (keyCode) {
		case 1:
			eventName = eventName.concat("Up");
			break;
		case 2:
			eventName = eventName.concat("Down");
			break;
		case 4:
			eventName = eventName.concat("Left");
			break;
		case 8:
			eventName = eventName.concat("Right");
			break;
		case 16:
			eventName = eventName.concat("Fire");
			break;
		case 32:
			eventName = eventName.concat("Num0");
			break;
		case 64:
			eventName = eventName.concat("Num1");
			break;
		case 128:
			eventName = eventName.concat("Num2");
			break;
		case 256:
			eventName = eventName.concat("Num3");
			break;
		case 512:
			eventName = eventName.concat("Num4");
			break;
		case 1024:
			eventName = eventName.concat("Num5");
			break;
		case 2048:
			eventName = eventName.concat("Num6");
			break;
		case 4096:
			eventName = eventName.concat("Num7");
			break;
		case 8192:
			eventName = eventName.concat("Num8");
			break;
		case 16384:
			eventName = eventName.concat("Num9");
			break;
		case 32768:
			eventName = eventName.concat("Star");
			break;
		case 65536:
			eventName = eventName.concat("Pound");
			break;
		case 131072:
			eventName = eventName.concat("Option");
			break;
		case 262144:
			eventName = eventName.concat("Exit");
			break;
		case 524288:
			eventName = eventName.concat("Shortcut");
			break;
		default:
			return 0;
		}
		byte state = postEvent(eventName);
		return state;
	}

	/**
	 * Names pointer events the same way as dispatchKey and posts the event coordinates as an
	 * int[2] payload; for example depth 1 with type 27 posts "onPointerRelease" with the up
	 * position.
	 */
	private byte dispatchPointerEvent(byte eventType, TouchState pointer,
			int depth) {
		String eventName = null;
		switch (depth) {
		case 1:
			eventName = "onPointer";
			break;
		case 2:
			eventName = "onTransPointer";
			break;
		case 3:
			eventName = "onParentTransPointer";
		}
		int x = 0;
		int y = 0;
		switch (eventType) {
		case 25:
			eventName = eventName.concat("Press");
			x = pointer.startX;
			y = pointer.startY;
			break;
		// Returns 2 at once so processing continues, without posting.
		case 26:
			// drag events are not forwarded to scripts
			eventName = eventName.concat("Drag");
			x = pointer.curX;
			y = pointer.curY;
			byte state = 2;
			return state;
		case 27:
			eventName = eventName.concat("Release");
			x = pointer.upX;
			y = pointer.upY;
			break;
		case 28:
			eventName = eventName.concat("LongPress");
			x = pointer.startX;
			y = pointer.startY;
			break;
		case 29:
			// The payload here is the scroll delta rather than a position.
			eventName = eventName.concat("Scroll");
			x = pointer.deltaX;
			y = pointer.deltaY;
			break;
		// These types are never posted and always let processing continue; any other unlisted type
		// posts the bare prefix, such as "onPointer", with coordinates 0, 0.
		case 31:
		case 32:
		case 33:
		case 50:
		case 51:
			state = 2;
			return state;
		default:
			break;
		}
		byte state = postEventWithData(eventName, new int[] { x, y });
		return state;
	}

	/**
	 * Same gates and results as postEvent, but it attaches the payload to the handler obtained
	 * from getEventHandler before queuing it.
	 */
	private byte postEventWithData(String eventName, Object data) {
		byte state = 0;
		if (!this.created) {
			state = 0;
		} else if (((this.disabled) || (this.suspended) || (this.stateCode == -1))
				&& (!eventName.equals("onCreate"))) {
			state = 3;
		} else {
			this.logger.debug(" Try to postEvent " + this.name + "." + eventName);
			if (this.eventHandlers == null) {
				state = 0;
			} else {
				ScriptEvent event = getEventHandler(eventName);
				if (event != null) {
					event.setPayload(data);
					event.binding = this;
					// The label is the name of this component's root in the container, so a queued
					// event can be traced back to its screen.
					event.label = GameMidlet.mainCanvas.getContainer()
							.getRoot(this).name;
					GameMidlet.mainCanvas.gameCanvas.registerEvent(event);
					this.logger.debug("PostEvent " + eventName + " success ! handle: "
							+ event.eventMode);
					state = event.eventMode;
				} else {
					state = 0;
				}
			}
		}
		return state;
	}

	public static ComponentContainer getViewManager() {
		return GameMidlet.mainCanvas.getContainer();
	}

	/**
	 * Follows the dropTarget links first, so a node's drop target, and that target's own drop
	 * target, are drawn beneath it.
	 */
	private void paintTree(Graphics g, UiComponent node, boolean forward) {
		if (node.dropTarget != null)
			paintTree(g, node.dropTarget, forward);
		node.paintSelf(g, forward);
	}

	/**
	 * Animates from the current resolved position to toX, toY; if another paint effect is running,
	 * startEffect queues this one behind it.
	 */
	public static void startScroll(UiComponent target, int toX, int toY,
			int duration) {
		Animation2 anim = new TranslateAnimation2(target.x, toX, target.y, toY);
		anim.setDuration(duration);
		target.startEffect(anim);
	}

	/**
	 * A fade-out is built only while the target is visible; otherwise nothing starts and no fade
	 * event follows.
	 */
	public static void startFade(UiComponent target, boolean fadeIn,
			int duration, boolean withScale) {
		Animation2 anim = null;

		if (withScale) {
			if (fadeIn)
				anim = new ScaleAlphaAnimation(0, 255, 0.0F, 1F);
			else if (target.visible) {
				anim = new ScaleAlphaAnimation(255, 0, 1F, 0.0F);
			}
		} else if (fadeIn)
			anim = new AlphaAnimation(0, 255);
		else if (target.visible) {
			anim = new AlphaAnimation(255, 0);
		}

		if (anim != null) {
			anim.setDuration(duration);
			target.startEffect(anim);
		}
	}

	/**
	 * Intersects bounds {x, y, w, h} with the given rectangle and clips to the overlap; for
	 * example bounds {0, 0, 100, 100} with 80, 80, 50, 50 clips to 80, 80, 20, 20. It returns
	 * false without clipping on null bounds or no overlap.
	 */
	protected static boolean clipToIntersection(Graphics g, int[] bounds, int x,
			int y, int w, int h) {
		if (bounds == null)
			return false;
		int left = Math.max(bounds[0], x);
		int top = Math.max(bounds[1], y);
		int right = Math.min(bounds[0] + bounds[2], x + w);
		int bottom = Math.min(bounds[1] + bounds[3], y + h);
		if ((left < right) && (top < bottom)) {
			g.clipRect(left, top, right - left, bottom - top);
			return true;
		}
		return false;
	}

	/**
	 * Same intersection as clipToIntersection but returns it; null bounds or no overlap give an
	 * empty array, which the sprite painter treats as "skip this layer".
	 */
	protected static int[] intersectRect(int[] bounds, int x, int y, int w, int h) {
		if (bounds == null)
			return new int[0];
		int left = Math.max(bounds[0], x);
		int top = Math.max(bounds[1], y);
		int right = Math.min(bounds[0] + bounds[2], x + w);
		int bottom = Math.min(bounds[1] + bounds[3], y + h);
		if ((left < right) && (top < bottom)) {
			return new int[] { left, top, right - left, bottom - top };
		}
		return new int[0];
	}

	/**
	 * True when any ancestor, but not this component, has a transition that is still running.
	 */
	private boolean getText() {
		boolean flag = false;
		
		for (UiComponent component=this.parent;component!=null;component=component.parent) {
			if (component.isBusy()) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * A destroyed or hidden component paints nothing. With forward set it paints normally, passing
	 * false down while busy. Without it a busy component lets its transition draw instead.
	 */
	private void paintSelf(Graphics g, boolean forward) {
		if (!this.visible)
			return;
		if (this.stateCode == -1)
			return;
		try {
				if (forward) {
					if (isBusy())
						this.paintWithChildren(g, false);
					else
						this.paintWithChildren(g, true);
				} else if (isBusy()) {
					// Priority 1 transitions wait to start and advance until no ancestor is busy,
					// so nested transitions run one after another; any other priority advances
					// every frame.
					if (this.transition.priority == 1) {
						if (!getText()) {
							if (!this.transition.started)
								this.transition.start();
							this.transition.update();
						}
						if (this.transition.started)
							this.transition.paint(g);
					} else {
						this.transition.update();
						this.transition.paint(g);
					}
					// A finished transition is dropped here; while it runs, the repaint flag keeps
					// frames coming.
					if (this.transition.isDone())
						clearTransition();
					repaintNeeded = true;
				} else {
					this.paintWithChildren(g, false);
				}
		} catch (Exception e) {
			this.logger.debug(this.name + " paint err : " + e.getMessage());
			e.printStackTrace();
			GameActivity.printException(e);
		}
	}

	/**
	 * Codes 1, 2, 4 and 8 are up, down, left and right in dispatchKey.
	 */
	protected static boolean isDirectionKey(int keyCode) {
		boolean dir = (keyCode == 1) || (keyCode == 2) || (keyCode == 4)
				|| (keyCode == 8);
		return dir;
	}

	/**
	 * The first four arguments are a rectangle's origin and size and the last two the point; edges
	 * are inclusive, so 0, 0, 10, 10 contains 10, 10.
	 */
	public static boolean isPointInside(int px, int py, int xx, int yy, int x, int y) {
		return (px <= x) && (py <= y) && (px + xx >= x) && (py + yy >= y);
	}

	/**
	 * Each node in the subtree checks its own animated flag, and only an animated node releases
	 * its layerKind 8 tiles and, as a MenuWheel, its images; hide() calls this on the subtree it
	 * hides.
	 */
	private void animateTree(UiComponent component) {
		if (this.animated) {
			if (sprites != null) {
				for (int i = 0; i < spriteCount; i++)
					if (sprites[i].layerKind == 8)
						sprites[i].releaseTile();
			}
			if ((this instanceof MenuWheel))
				((MenuWheel) this).releaseImages();
		}
		if ((component.children != null) && (component.children.size() > 0)) {
			for (int i = 0; i < component.children.size(); i++) {
				UiComponent child = component.children.get(i);
				child.animateTree(child);
			}
		}
	}

	/**
	 * The vector starts with capacity 5 and never holds the same animation twice.
	 */
	private static void registerAnimation(Animation2 a) {
		if (activeAnimations == null)
			activeAnimations = new Vector(5);
		if (!activeAnimations.contains(a))
			activeAnimations.add(a);
	}

	private static void unregisterAnimation(Animation2 a) {
		if ((activeAnimations != null) && (a != null))
			activeAnimations.remove(a);
	}

	/**
	 * With an effect already running, the new one is chained behind it and waits for finishEffect.
	 * Otherwise it becomes current at once: reset, listener set, rewound and registered, and a
	 * null argument simply leaves no effect.
	 */
	private void startEffect(Animation2 anim) {
		if (this.paintEffect != null) {
			this.paintEffect.setNext(anim);
		} else {
			this.paintEffect = anim;
			if (anim != null) {
				repaintNeeded = true;
				anim.reset();
				anim.setListener(this);
				anim.rewind();
				registerAnimation(anim);
			}
		}
	}

	/**
	 * Despite the name this resolves a value on the x axis as a percentage of the parent (or
	 * screen) width; scrollBy does the same on the y axis.
	 */
	private int canScrollBy(int dx, int coordType) {
		return resolveCoord(dx, coordType, 0, true);
	}

	private int scrollBy(int dy, int coordType) {
		return resolveCoord(dy, coordType, 1, true);
	}

	public final boolean isCreated() {
		return this.created;
	}

	/**
	 * Acts only on a change, and refreshes stateCode before posting so the handler already sees
	 * the selected state.
	 */
	public final void select() {
		if (!this.selected) {
			repaintNeeded = true;
			this.selected = true;
			updateStateCode();
			postEvent("onSelect");
		}
	}

	public final void deselect() {
		if (this.selected) {
			repaintNeeded = true;
			this.selected = false;
			updateStateCode();
			postEvent("onUnSelect");
		}
	}

	/**
	 * Posts onShow when hidden or on the first show, and then clears the first-show flag.
	 */
	public void show2() {
		if ((!this.visible) || (this.firstShow)) {
			this.visible = true;
			this.firstShow = false;
			postEvent("onShow");
		}
	}

	/**
	 * Setting firstShow again makes the next show or paint post onShow once more.
	 */
	public void hide() {
		if (this.visible) {
			this.visible = false;
			this.firstShow = true;
			animateTree(this);
			postEvent("onHide");
		}
	}

	public final void disable() {
		if (!this.disabled) {
			repaintNeeded = true;
			this.disabled = true;
			updateStateCode();
			postEvent("onDisable");
		}
	}

	public final void enable() {
		if (this.disabled) {
			repaintNeeded = true;
			this.disabled = false;
			updateStateCode();
			postEvent("onUnDisable");
		}
	}

	/**
	 * Ends the transition, the paint effect and the cancel effect before posting, unless
	 * disableDestroyNotify was called. The event name is posted exactly as spelled here.
	 */
	public void destroy() {
		clearTransition();
		finishEffect();
		clearCancelEffect();
		if (this.destroyNotify)
			postEvent("onDestory");
	}

	/**
	 * Does nothing if already focused. The parent's previous active child is unfocused first, and
	 * a component with a transition type is marked pending. Only a leaf, one with no children,
	 * then walks the focus chain to start transitions.
	 */
	public void focus() {
		if (this.attached) 
			return;
		repaintNeeded = true;
		if (this.parent == null)
			GameMidlet.mainCanvas.getContainer().focused = this;
		else
			this.parent.setActiveChild(this);
		if ((this.transitionType != 0) && (!this.attached)) {
			this.focusPending = true;
		} else
			this.focusPending = false;
		this.attached = true;
		updateStateCode();
		if (this.parent != null) {
			if ((this.parent instanceof TextEditor))
				((TextEditor) this.parent).openEditor();
			if ((this.parent instanceof ScrollableLayout))
				((ScrollableLayout) this.parent).focusSelect(this);
		}
		postEvent("onFocus");
		GameMidlet.mainCanvas.getContainer().hovered = this;
		if (hasChildren())
			return;
		// Walks from the container's focused root down the activeChild links. It clears every
		// pending flag met, but builds a transition only up to the first pending component whose
		// case counts as handled.
		UiComponent start = GameMidlet.mainCanvas.getContainer().focused;
		if (start == null)
			return;
		// walk the focus chain and start the transition of the first pending component
		int states = 0;
		for (UiComponent component = start; component != null; component = component.activeChild) {
			if (component.focusPending) {
				component.focusPending = false;
				if (states == 0) {
					boolean handled;
					resolve: {
						// Unless GameConfig.isLoading is set, types 4, 5, 7, 8 and 9 get no
						// effect: the transition is cleared and the walk treats it as handled.
						if (!GameConfig.isLoading) {
							switch (component.transitionType) {
							case 4:
							case 5:
							case 7:
							case 8:
							case 9:
								component.setTransition(null);
								handled = true;
								break resolve;
							default:
								break;
							}
						}
						if (component.transitionType != 0) {
							Effect effect;
							switch (component.transitionType) {
							case 1:
							case 2:
							case 10:
								effect = TimedEffect.create(
										component.transitionType,
										component.transitionReverse ? 1 : 0,
										component.transitionForward,
										component.transitionDuration,
										component.transitionAnimate);
								break;
							case 3:
								effect = TimedEffect
										.createSimple(component.transitionDuration);
								break;
							case 4:
							case 5:
							case 8:
								effect = SpriteEffect.create(
										component.transitionType,
										component.transitionDuration,
										component.transitionForward);
								break;
							case 6:
								effect = TimedEffect
										.createTimed(component.transitionDuration);
								break;
							case 7:
								effect = SpriteEffect.createFlagged(
										component.transitionDuration,
										component.transitionReverse,
										component.transitionForward);
								break;
							case 9:
								effect = SpriteEffect
										.createTimed(component.transitionDuration);
								break;
							// An unknown type leaves any existing transition in place and lets a
							// later pending component in the chain still get its effect.
							default:
								handled = false;
								break resolve;
							}
							// The effect is attached and started before setTransition installs it,
							// and setTransition first stops the previous one.
							effect.attach(component);
							if (component.transitionResult != null)
								effect.setFixed(component.transitionResult
										.booleanValue());
							else if ((effect instanceof SpriteEffect))
								((SpriteEffect) effect).checkHighlight();
							effect.start();
							component.setTransition(effect);
							handled = true;
						} else {
							component.setTransition(null);
							handled = false;
						}
					}
					if (handled)
						states = 1;
				}
			}
		}
	}

	public final Effect getTransition() {
		return this.transition;
	}

	/**
	 * setTransition creates activeTransitions whenever it installs an effect, so the list exists
	 * here while a transition is set.
	 */
	public final void clearTransition() {
		if (this.transition != null) {
			activeTransitions.remove(this.transition);
			this.transition.stop();
			this.transition = null;
		}
	}

	/**
	 * Does nothing unless focused. The focused descendant is unfocused first, so the unfocus
	 * events fire from the deepest component upward.
	 */
	public void unfocus() {
		if (!this.attached)
			return;
		repaintNeeded = true;
		this.attached = false;
		updateStateCode();
		this.focusPending = false;
		if (this.activeChild != null)
			this.activeChild.unfocus();
		// A root records itself as the container's default focus, while a child records itself as
		// its parent's previous active child.
		if (this.parent == null) {
			GameMidlet.mainCanvas.getContainer().defaultFocus = this;
			GameMidlet.mainCanvas.getContainer().focused = null;
		} else {
			this.parent.previousActive = this;
			this.parent.activeChild = null;
		}
		clearTransition();
		// Forgetting pressed keys makes a later release of one of them return 1 from handleKey
		// instead of being dispatched.
		this.keyState = 0;
		postEvent("onUnFocus");
	}

	public final void pickUp() {
		if (!this.pickable) 
			return;
		
		postEvent("onPick");
	}

	/**
	 * Posts onDrop only when a drag source was linked, and clears the link first.
	 */
	public final void clearDragTarget() {
		if (this.dragSource != null) {
			this.dragSource = null;
			postEvent("onDrop");
		}
	}

	public final void doPick() {
		postEvent("onDoPick");
	}

	/**
	 * Posts onDoDrop only when a drop target was linked, and clears the link first.
	 */
	public final void doDrop() {
		if (this.dropTarget == null) 
			return;
		this.dropTarget = null;
		postEvent("onDoDrop");
	}

	public final Animation2 getPaintEffect() {
		return this.paintEffect;
	}

	/**
	 * The current effect is cleared before startEffect, so the queued follower becomes current
	 * instead of being chained behind the finished one.
	 */
	protected final void finishEffect() {
		if (this.paintEffect != null) {
			unregisterAnimation(this.paintEffect);
			Animation2 next = this.paintEffect.getNext();
			this.paintEffect.end();
			this.paintEffect = null;
			startEffect(next);
		}
	}

	protected void clearCancelEffect() {
		if (this.cancelEffect != null) {
			unregisterAnimation(this.cancelEffect);
			this.cancelEffect.end();
			this.cancelEffect = null;
		}
	}

	protected void updateLogic() {
	}

	/**
	 * True when this component or any ancestor holds the pointer sink flag.
	 */
	public final boolean inPointerChain() {
		for (UiComponent current = this; !current.rootEventSink; current = current.parent) {
			if (current.parent == null)
				return false;
		}
		return true;
	}

	/**
	 * Result codes used by the dispatch methods are: 1 handled and stop, 3 stop without reporting
	 * handled, 2 continue, and 0 no script handler. A repeat for a key not pressed here returns 3,
	 * and such a release returns 1. For example pressing key 4 sets bit 4, and its release clears
	 * it again.
	 */
	protected byte handleKey(byte keyEventType, int keyCode) {
		switch (keyEventType) {
		case 21:
			this.keyState |= keyCode;
			break;
		case 22:
			if ((this.keyState & keyCode) == 0)
				return 3;
			break;
		case 23:
			if ((this.keyState & keyCode) == 0)
				return 1;
			// Since keyCode ^ 0xFFFFFFFF is the bitwise complement, only this key's bit is
			// cleared.
			this.keyState &= (keyCode ^ 0xFFFFFFFF);
			break;
		}
		byte s;
		// While an ancestor's transition runs, its parent-transition event is tried first; a
		// missing handler (0) becomes 3, so keys do not reach normal handling mid-transition.
		if (getText()) {
			s = dispatchKey(keyEventType, keyCode, 3);
			switch (s) {
			case 0:
				return 3;
			case 1:
			case 3:
				return s;
			}
		}
		// The same rule applies while this component's own transition runs.
		if (isBusy()) {
			s = dispatchKey(keyEventType, keyCode, 2);
			switch (s) {
			case 0:
				return 3;
			case 1:
			case 3:
				return s;
			}
		}
		s = dispatchKey(keyEventType, keyCode, 1);
		if ((s == 1) || (s == 3))
			return s;
		// A selected draggable component moves by its grid step on arrow presses and repeats. The
		// key counts as handled even when the step on that axis is 0 and nothing moves.
		if ((this.draggable) && (this.selected) && (isDirectionKey(keyCode))) {
			switch (keyEventType) {
			case 21:
			case 22:
				switch (keyCode) {
				case 1:
					if (this.stepY > 0)
						GameMidlet.mainCanvas.getContainer().moveComponent(
								this, 0, -this.stepY);
					return 1;
				case 2:
					if (this.stepY > 0)
						GameMidlet.mainCanvas.getContainer().moveComponent(
								this, 0, this.stepY);
					return 1;
				case 4:
					if (this.stepX > 0)
						GameMidlet.mainCanvas.getContainer().moveComponent(
								this, -this.stepX, 0);
					return 1;
				case 8:
					if (this.stepX > 0)
						GameMidlet.mainCanvas.getContainer().moveComponent(
								this, this.stepX, 0);
					return 1;
				}
			}
		}
		return 2;
	}

	/**
	 * Values from 19000 up are percentages offset by 20000, taken of the parent
	 * (or screen) size when isStatic is set, otherwise of this component's size.
	 * A positive type remembers the percentage so later calls can resolve it again.
	 */
	protected final int resolveCoord(int value, int type, int axis,
			boolean isStatic) {
		int n = value;
		// A percentage-encoded value is remembered under its type, and a pixel value with a
		// remembered type is replaced by that percentage. For example a width set to 20050
		// resolves to 120 in a 240-wide parent; the next layout passes 120, finds 20050 and gives
		// 150 if the parent is now 300 wide.
		if (type > 0) {
			if (value >= 19000) {
				if (this.idOverrides.cache == null)
					this.idOverrides.cache = new Hashtable();
				this.idOverrides.cache.put(type, value);
			} else if (this.idOverrides.cache != null) {
				Object cached = this.idOverrides.cache.get(type);
				if (cached != null) {
					if ((cached instanceof Integer)) {
						n = ((Integer) cached).intValue();
					}
				}
			}
			// A remembered Integer.MIN_VALUE is not used, and the passed value stands instead.
			if (n == -2147483648)
				n = value;
		}
		// 20000 is subtracted, so 20050 is 50 percent and 19900 is -100 percent; integer division
		// truncates, so 33 percent of 100 gives 33.
		if (n >= 19000) {
			n -= 20000;

			int pw = isStatic ? this.parent == null ? GameConfig.gameWidth : this.parent.width
					: this.width;
			int ph = isStatic ? this.parent == null ? GameConfig.gameHeight : this.parent.height
					: this.height;
			n = axis == 0 ? n * pw / 100 : n * ph / 100;
		}
		return n;
	}

	/**
	 * A pixel height drops any remembered percentage for type 2 so the next layout does not
	 * restore it; a full layout follows.
	 */
	public void setHeight(int height, byte policy) {
		this.heightMode = policy;
		this.height = height;
		clearCachedPercent(2, height);
		updateLayout(true);
	}

	/**
	 * Percentage-encoded values leave the cache untouched, because resolveCoord stores them again
	 * on the next layout.
	 */
	private void clearCachedPercent(int type, int value) {
		if ((value < 19000) && (this.idOverrides.cache != null))
			this.idOverrides.cache.remove(Integer.valueOf(type));
	}

	/**
	 * Like updateGeometry, but trims the clip by a shift. A positive delta pulls the right or
	 * bottom edge in by that amount, and a negative one pushes the left or top edge in. For a
	 * child at x 50, width 100, in a parent clip {0, 0, 200, 200}: deltaX 10 gives clip width 140,
	 * and deltaX -10 gives left 60 and width 140.
	 */
	public final void layout(int deltaX, int deltaY) {
		if (this.clipToParent) {
			this.visibleBounds = new int[] { this.x + this.paddingLeft,
					this.y + this.paddingTop,
					this.width - this.paddingLeft - this.paddingRight,
					this.height - this.paddingTop - this.paddingBottom };
			if ((this.visibleBounds[2] <= 0) || (this.visibleBounds[3] <= 0))
				this.visibleBounds = null;
		} else {
			this.visibleBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
		}
		// For a child, b1 is a copy of the parent's visible or clip rectangle, so trimming it
		// never changes the parent's arrays.
		int[] b1 = null;
		if (this.parent == null) {
			if (this.clipToParent) {
				this.clipBounds = new int[] { this.x, this.y, this.width,
						this.height };
				if (deltaX > 0) {
					this.clipBounds[2] -= deltaX;
					if (this.visibleBounds[0] + this.visibleBounds[2] > this.clipBounds[0]
							+ this.clipBounds[2])
						this.visibleBounds[2] = (this.clipBounds[0]
								+ this.clipBounds[2] - this.visibleBounds[0]);
				} else if (deltaX < 0) {
					this.clipBounds[0] -= deltaX;
					if (this.visibleBounds[0] < this.clipBounds[0])
						this.visibleBounds[0] = this.clipBounds[0];
				}
				if (deltaY > 0) {
					this.clipBounds[3] -= deltaY;
					if (this.visibleBounds[1] + this.visibleBounds[3] > this.clipBounds[1]
							+ this.clipBounds[3])
						this.visibleBounds[3] = (this.clipBounds[1]
								+ this.clipBounds[3] - this.visibleBounds[1]);
				} else if (deltaY < 0) {
					this.clipBounds[1] -= deltaY;
					if (this.visibleBounds[1] < this.clipBounds[1])
						this.visibleBounds[1] = this.clipBounds[1];
				}
				if ((this.clipBounds[2] <= 0) || (this.clipBounds[3] <= 0))
					this.clipBounds = null;
			} else {
				this.clipBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
			}
		} else {
			if (this.useParentVisibleBounds) {
				if (this.parent.visibleBounds == null)
					b1 = null;
				else {
					b1 = new int[4];
					System.arraycopy(this.parent.visibleBounds, 0, b1, 0,
							this.parent.visibleBounds.length);
				}
			} else if (this.parent.clipBounds == null)
				b1 = null;
			else {
				b1 = new int[4];
				System.arraycopy(this.parent.clipBounds, 0, b1, 0,
						this.parent.clipBounds.length);
			}
			if (b1 != null) {
				if (deltaX > 0) {
					b1[2] = (this.x + this.width - deltaX - b1[0]);
				} else if (deltaX < 0) {
					int l1 = Math.max(this.x - deltaX, b1[0]);
					b1[2] = (b1[0] + b1[2] - l1);
					b1[0] = l1;
				}
				if (deltaY > 0) {
					b1[3] = (this.y + this.height - deltaY - b1[1]);
				} else if (deltaY < 0) {
					int t = Math.max(this.y - deltaY, b1[1]);
					b1[3] = (b1[1] + b1[3] - t);
					b1[1] = t;
				}
				if ((b1[2] <= 0) || (b1[3] <= 0)) {
					b1 = null;
				}
				if (this.clipToParent) {
					this.visibleBounds = PalmUtils.intersectRects(
							this.visibleBounds, b1);
				} else {
					this.visibleBounds = b1;
				}
				if (this.clipToParent) {
					this.clipBounds = new int[] { this.x, this.y, this.width,
							this.height };
					this.clipBounds = PalmUtils.intersectRects(this.clipBounds,
							b1);
				} else
					this.clipBounds = b1;
			} else {
				this.visibleBounds = null;
				this.clipBounds = null;
			}
		}
		// Hit rectangles exist only for an unshifted layout; any nonzero delta leaves hitBounds
		// null, so the component takes no pointer hits until laid out again without a shift.
		if ((deltaX == 0) && (deltaY == 0)) {
			if (this.hitInset == null) {
				if (this.clipBounds != null) {
					this.hitBounds = new int[4];
					System.arraycopy(this.clipBounds, 0, this.hitBounds, 0, 4);
				} else {
					this.hitBounds = null;
				}
			} else if (this.clipBounds != null) {
				if (this.parent == null) {
					if (this.clipToParent) {
						this.hitBounds = new int[] { this.x + this.hitInset[0],
								this.y + this.hitInset[1], this.hitInset[2],
								this.hitInset[3] };
					} else {
						this.hitBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
					}
				} else if (this.clipToParent) {
					this.hitBounds = new int[] { this.x + this.hitInset[0],
							this.y + this.hitInset[1], this.hitInset[2],
							this.hitInset[3] };
					this.hitBounds = PalmUtils.intersectRects(this.hitBounds,
							b1);
				} else
					this.hitBounds = b1;
			} else
				this.hitBounds = null;
		} else {
			this.hitBounds = null;
		}
		// Sprite frame rectangles depend on the clip, so they are dropped and rebuilt on the next
		// paint.
		clearSpriteCaches();
		if (this.children != null) {
			for (int i = 0; i < this.children.size(); i++) {
				UiComponent child = this.children.get(i);
				// Children not flagged layoutDirty get the same unshifted layout recursively;
				// flagged ones only recompute their own rectangles against the new parent ones.
				if (!child.layoutDirty) {
					child.layout(0, 0);
				} else {
					child.updateGeometry();
					child.clearSpriteCaches();
				}
			}
		}
	}

	/**
	 * Passes both position modes and absolute flags as 0, so positions are stored relative to the
	 * parent when relativeLayout is on.
	 */
	public final void setBoundsRelative(int x, int y, int w, int widthMode,
			int h, int heightMode) {
		setBounds(x, 0, 0, y, 0, 0, w, widthMode, h, heightMode);
	}

	/**
	 * In mode 0 a position becomes relative to the parent unless the absolute flag is set. Any
	 * other mode marks it as a percentage by adding 20000 if not already encoded, so x 50 in mode
	 * 1 becomes 20050. Sizes with mode 1 are encoded the same way.
	 */
	public final void setBounds(int x, int xMode, int xAbsolute, int y,
			int yMode, int yAbsolute, int w, int widthMode, int h,
			int heightMode) {
		this.anchorX = x;
		this.anchorY = y;
		if (xMode == 0) {
			if ((xAbsolute == 0) && (this.relativeLayout)
					&& (this.parent != null))
				this.anchorX = (x - this.parent.x);
		} else if (this.anchorX < 19000) {
			this.anchorX += 20000;
		}
		if (yMode == 0) {
			if ((yAbsolute == 0) && (this.relativeLayout)
					&& (this.parent != null))
				this.anchorY = (y - this.parent.y);
		} else if (this.anchorY < 19000) {
			this.anchorY += 20000;
		}
		this.anchorModeX = (byte) xMode;
		this.anchorModeY = (byte) yMode;
		if ((widthMode == 1) && (w < 19000))
			this.width = (w + 20000);
		else {
			this.width = w;
		}
		if ((heightMode == 1) && (h < 19000))
			this.height = (h + 20000);
		else
			this.height = h;
		// Pixel sizes drop their remembered percentages so the new values win in the layout that
		// follows.
		clearCachedPercent(1, this.width);
		clearCachedPercent(2, this.height);
		updateLayout(true);
	}

	public void paintContent(Graphics g) {
		paintSelf(g, false);
	}

	/**
	 * Paints background, border and sprite layers, then foreground and children. Own drawing
	 * happens only while clipBounds is non-null, but children are painted either way. Errors are
	 * logged rather than thrown, and the finally block resets alpha to 255 for whatever paints
	 * next.
	 */
	public final void paintWithChildren(Graphics g, boolean forward) {
		try {
			g.setAlpha(this.alpha);
			
			// The canvas transform is applied around the component centre, using the scale value
			// of the current paint effect.
			if ((this.captureBuffer) && (this.motionState != null)) {
				g.rotate(this.motionState.getScaleX(), this.x + (this.width >> 1), this.y + (this.height >> 1));
			}
			g.setColor(0);
			if (this.clipBounds != null) {
				// The first paint with a visible clip posts onShow through show2.
				if (this.firstShow) {
					show2();
					this.firstShow = false;
				}
				if ((this.background != null) || (this.border != null)) {
					g.clipRect(this.clipBounds[0], this.clipBounds[1],
							this.clipBounds[2], this.clipBounds[3]);
					if (this.background != null) {
						// A partial background alpha is combined with the component alpha; for
						// example 128 * 200 / 255 gives 100. Values of 0 or 255 paint at the
						// component alpha.
						if ((this.backgroundAlpha < 255)
								&& (this.backgroundAlpha > 0)) {
							g.setAlpha(this.backgroundAlpha * this.alpha / 255);
						}
						g.setFillColor(this.background.getInt());
						g.fillRect(this.clipBounds[0], this.clipBounds[1],
								this.clipBounds[2], this.clipBounds[3]);
						g.setAlpha(this.alpha);
					}
					if ((this.border != null) && (this.borderWidth > 0)) {
						g.setFillColor(this.border.getInt());
						if (this.borderWidth == 1) {
							g.drawRect(this.x, this.y, this.width - 1,
									this.height - 1);
						} else {
							// Thicker borders are drawn as nested one-pixel rectangles, each inset
							// by one more pixel.
							for (int i = 0; i < this.borderWidth; i++)
								g.drawRect(this.x + i, this.y + i,
										this.width - (i << 1) - 1,
										this.height - (i << 1) - 1);
						}
					}
				}

				int state;
				if (this.sprites != null) {
					for (int layer = 0; layer < this.spriteCount; layer++) {
						TileLayer tile = this.sprites[layer];
						if (tile.indexMap == null) {
							continue;
						}

						// The state code selects this layer's entry; a negative entry hides the
						// layer in that state. paintSelf returns before this for destroyed
						// components, whose code is -1.
						byte mask = tile.indexMap[this.stateCode];
						if (mask < 0) {
							continue;
						}
						state = this.stateCode;
						if (!tile.isFrameVisible(mask)) {
							continue;
						}

						int fw = tile.getFrameWidth();
						int fh = tile.getFrameHeight();

						if (tile.layerKind < 8) {
							state = this.stateCode;
							int c = tile.getChildWidth(mask);
							if (c < 0) {
								continue;
							}

							// frameMap caches the layer's clip rectangle until clearSpriteCaches
							// runs on the next layout or visibility refresh.
							if (tile.frameMap == null)
								if (tile.layerKind == 0) {
									tile.frameMap = this.clipBounds;
								} else {
									int x0;
									int y0;
									if (tile.layerKind == 1) {
										x0 = 0;
										y0 = 0;
										// Text anchor bits: 1 centres and 8 right-aligns
										// horizontally, 32 bottom-aligns. Bit 2, vertical centre,
										// is replaced with bit 16 after shifting offsetY up by
										// half the height, so the shift happens only once; for
										// example fh 20 and offsetY 5 leave offsetY at -5.
										if ((tile.frameDelay & 0x1) == 1) {
											x0 = -fw >> 1;
										} else if ((tile.frameDelay & 0x8) == 8) {
											x0 = -fw;
										}
										if ((tile.frameDelay & 0x2) == 2) {
											tile.frameDelay = (tile.frameDelay
													& 0xFFFFFFFD | 0x10);
											tile.offsetY += (-fh >> 1);
										} else if ((tile.frameDelay & 0x20) == 32) {
											y0 = -fh;
										}
										tile.frameMap = intersectRect(
												this.clipBounds,
												x0 + (tile.offsetX + this.x),
												y0 + (tile.offsetY + this.y),
												fw, fh);
									} else if (tile.layerKind == 6) {
										x0 = 0;
										y0 = 0;
										if ((tile.frameDelay & 0x1) == 1) {
											x0 = -fw >> 1;
										} else if ((tile.frameDelay & 0x8) == 8) {
											x0 = -fw;
										}
										if ((tile.frameDelay & 0x2) == 2) {
											tile.frameDelay = (tile.frameDelay
													& 0xFFFFFFFD | 0x10);
											tile.offsetY += (-fh >> 1);
										} else if ((tile.frameDelay & 0x20) == 32) {
											y0 = -fh;
										}
										// Outlined text is drawn one pixel off in each direction,
										// so its clip is one pixel larger on every side.
										tile.frameMap = intersectRect(
												this.clipBounds,
												x0 + (tile.offsetX + this.x) - 1,
												y0 + (tile.offsetY + this.y) - 1,
												fw + 2, fh + 2);
									} else if ((tile.layerKind == 2)
											|| (tile.layerKind == 4))
										tile.frameMap = intersectRect(
												this.clipBounds,
												tile.offsetX + this.x,
												tile.offsetY + this.y,
												fw + 1, fh + 1);
									else {
										tile.frameMap = intersectRect(
												this.clipBounds,
												tile.offsetX + this.x,
												tile.offsetY + this.y,
												fw, fh);
									}
								}
							// An empty cached rectangle means the layer lies outside the visible
							// clip.
							if (tile.frameMap.length == 0)
								continue;
							g.clipRect(tile.frameMap[0], tile.frameMap[1],
									tile.frameMap[2], tile.frameMap[3]);
							if (tile.layerKind != 6)
								g.setFillColor(c);
						} else if (tile.layerKind == 8) {
							state = this.stateCode;
							if (tile.getFallbackId(mask) < 0) {
								continue;
							}
							if ((tile.frameMap != null)
									&& (tile.frameMap.length == 0))
								continue;
						}
						// A non-negative frame order value is used as the layer's colour.
						if (tile.getFrameOrderAt(mask) >= 0)
							g.setColor(tile.getFrameOrderAt(mask));
						switch (tile.layerKind) {
						case 0:
							g.clipRectF(tile.offsetX + this.x,
									tile.offsetY + this.y, this.x + fw, this.y
											+ fh);
							break;
						case 1:
							g.setFont(tile.getTileSet());
							g.drawString(tile.getAnimationName(), tile.offsetX
									+ this.x, tile.offsetY + this.y,
									tile.frameDelay);
							break;
						case 2:
							g.drawRect(tile.offsetX + this.x, tile.offsetY
									+ this.y, fw, fh);
							break;
						case 3:
							g.fillRect(tile.offsetX + this.x, tile.offsetY
									+ this.y, fw, fh);
							break;
						case 4:
							g.drawRoundRect(tile.offsetX + this.x, tile.offsetY
									+ this.y, fw, fh, tile.spanX,
									tile.spanY);
							break;
						case 5:
							g.fillRoundRect(tile.offsetX + this.x, tile.offsetY
									+ this.y, fw, fh, tile.spanX,
									tile.spanY);
							break;
						// Draws the text four times, shifted one pixel left, right, up and down,
						// in the outline colour, then once in place in the fill colour.
						case 6:
							g.setFont(tile.getTileSet());
							state = this.stateCode;
							int c = tile.getChildHeight(mask);
							if (c >= 0) {
								g.setFillColor(c);
								String text = tile.getAnimationName();
								g.drawString(text,
										tile.offsetX + this.x - 1,
										tile.offsetY + this.y, tile.frameDelay);
								g.drawString(text,
										tile.offsetX + this.x + 1,
										tile.offsetY + this.y, tile.frameDelay);
								g.drawString(text,
										tile.offsetX + this.x,
										tile.offsetY + this.y - 1,
										tile.frameDelay);
								g.drawString(text,
										tile.offsetX + this.x,
										tile.offsetY + this.y + 1,
										tile.frameDelay);
							}
							state = this.stateCode;
							g.setFillColor(tile.getChildWidth(mask));
							g.drawString(tile.getAnimationName(), tile.offsetX
									+ this.x, tile.offsetY + this.y,
									tile.frameDelay);
							break;
						case 8:
							// Image layers load on first paint, and the frame size is read again
							// because it is only known after loading.
							if (!tile.isLoaded) {
								tile.refresh(this.animated);
								fw = tile.getFrameWidth();
								fh = tile.getFrameHeight();
							}
							if ((fw == 0) || (fh == 0))
								continue;
							if (tile.frameMap == null) {
								tile.frameMap = this.clipBounds;
							}
							if (tile.frameMap.length == 0)
								continue;
							g.clipRect(tile.frameMap[0], tile.frameMap[1],
									tile.frameMap[2], tile.frameMap[3]);
							state = this.stateCode;
							// From here state holds the frame id chosen for this state, not the
							// state code.
							state = tile.getFallbackId(mask);

							if (state < 0) {
								continue;
							}
							int srcX = tile.getColumnX(state);
							int srcY = tile.getRowY(state);

							// Tiles the frame from offset 0 up to stepX and stepY inclusive; for
							// example stepX 40 with a 16-pixel frame draws columns at 0, 16 and
							// 32, and a step of 0 draws one copy.
							for (int ox = 0; ox <= tile.stepX; ox += fw) {
								for (int oy = 0; oy <= tile.stepY; oy += fh) {
									// Without a frame size of its own, a region of the shared
									// cached image is drawn; otherwise the layer supplies a tile
									// image, or draws itself when the tile cache is off.
									if ((tile.frameHeight <= 0)
											&& (tile.frameWidth <= 0)) {
										if (tile.cachedImage == null)
											continue;
										g.drawRegion(tile.cachedImage, srcX,
												srcY, fw, fh, tile.offsetX + this.x + ox,
												tile.offsetY + this.y + oy,
												tile.frameDelay);
									} else if (GameConfig.useTileCache) {
										BitmapImage im = tile.getTile(srcX,
												srcY, this.width, this.height,
												state, this.animated);
										if (im == null)
											continue;
										g.drawImage(im, tile.offsetX + this.x + ox,
												tile.offsetY + this.y + oy,
												tile.frameDelay);
									} else {
										tile.drawTo(g, srcX, srcY, tile.offsetX
												+ this.x + ox, tile.offsetY
												+ this.y + oy, this.width,
												this.height, tile.frameDelay);
									}
								}
							}

							break;
						case 9:
							if (!tile.isLoaded) {
								tile.refresh(this.animated);
								fw = tile.getFrameWidth();
								fh = tile.getFrameHeight();
							}
							if ((fw == 0) || (fh == 0))
								continue;
							if (tile.frameMap == null) {
								tile.frameMap = this.clipBounds;
							}
							if (tile.frameMap.length == 0)
								continue;
							g.clipRect(tile.frameMap[0], tile.frameMap[1],
									tile.frameMap[2], tile.frameMap[3]);
							state = this.stateCode;
							state = tile.getFallbackId(mask);

							if (state < 0)
								continue;
							// Same as layerKind 8, but the source position and cached image come
							// from the parent layer.
							srcX = tile.getColumnXFromParent(state);
							srcY = tile.getRowYFromParent(state);

							for (int ox = 0; ox <= tile.stepX; ox += fw) {
								for (int oy = 0; oy <= tile.stepY; oy += fh)
									if ((tile.frameHeight <= 0)
											&& (tile.frameWidth <= 0)) {
										if (tile.getParentLayer().cachedImage == null)
											continue;
										g.drawRegion(
												tile.getParentLayer().cachedImage,
												srcX, srcY, fw, fh, tile.offsetX
														+ this.x + ox,
												tile.offsetY + this.y + oy,
												tile.frameDelay);
									} else if (GameConfig.useTileCache) {
										BitmapImage im = tile.getTile(srcX,
												srcY, this.width, this.height, state, false);
										if (im == null)
											continue;
										g.drawImage(im, tile.offsetX + this.x + ox, tile.offsetY + this.y + oy, tile.frameDelay);
									} else {
										tile.drawTo(g, srcX, srcY, tile.offsetX
												+ this.x + ox, tile.offsetY
												+ this.y + oy, this.width,
												this.height, tile.frameDelay);
									}
							}

							break;
						default:
							break;
						}
					}
				}
				// Subclasses draw over the sprite layers here, before children are painted.
				paintForeground(g);
			}
			if (this.children != null) {
				for (int i = 0; i < this.children.size(); i++) {
					UiComponent node = this.children.get(i);
					// Skips the active child when it is drawn last, and skips pickable children
					// that are being dragged.
					if (((!this.drawsChildrenLast) || (this.activeChild != node))
							&& ((!node.pickable) || (node.dragSource == null))) {
						paintTree(g, node, forward);
					}
				}
				if ((this.drawsChildrenLast) && (this.activeChild != null))
					paintTree(g, this.activeChild, forward);
			}
		} catch (Exception e) {
			this.logger.debug(this.name + " paint err : " + e.getMessage());
			e.printStackTrace();
			GameActivity.printException(e);
		} finally {
			if (this.captureBuffer) {
				this.captureBuffer = false;
				g.restore();
			}
			g.setAlpha(255);
		}
	}

	/**
	 * Inserts after every sprite whose anchorX is less than or equal to the new one, so anchors
	 * [1, 5, 9] with a new 5 become [1, 5, 5, 9]. A full array grows by spriteGrowth slots,
	 * copying the parts before and after the insert position separately.
	 */
	public final void addSprite(TileLayer sprite) {
		if (sprite == null)
			return;
		int pos;
		if (this.sprites != null) {
			pos = this.spriteCount;
			for (int i = 0; i < this.spriteCount; i++) {
				if (sprite.anchorX < this.sprites[i].anchorX) {
					pos = i;
					break;
				}
			}
			if (this.spriteCount == this.sprites.length) {
				TileLayer[] old = this.sprites;
				this.sprites = new TileLayer[this.spriteCount + this.spriteGrowth];
				System.arraycopy(old, 0, this.sprites, 0, this.spriteCount);
				System.arraycopy(old, pos, this.sprites, pos + 1,
						this.spriteCount - pos);
			} else {
				System.arraycopy(this.sprites, pos, this.sprites, pos + 1,
						this.spriteCount - pos);
			}
		} else {
			this.sprites = new TileLayer[this.spriteGrowth];
			pos = 0;
		}

		this.sprites[pos] = sprite;

		this.spriteCount += 1;
	}

	/**
	 * Ignored until createHandlers has run; a later event with the same name replaces the earlier
	 * one.
	 */
	public final void registerEvent(ScriptEvent event) {
		if ((event == null) || (event.eventName == null)
				|| (this.eventHandlers == null))
			return;
		this.eventHandlers.put(event.eventName, event);
	}

	/**
	 * Translating animations post onScrollEnd. Fading ones post onFadeOut below alpha 127 and
	 * onFadeIn above it, and neither at exactly 127.
	 */
	@Override
	public final void onAnimationEnd(Animation2 a) {
		if ((a instanceof TranslateAnimation2)
				|| (a instanceof TranslateAlphaAnimation))
			postEvent("onScrollEnd");
		if (!(a instanceof AlphaAnimation)
				&& !(a instanceof TranslateAlphaAnimation)
				&& !(a instanceof ScaleAlphaAnimation))
			return;
		if (this.alpha < 127)
			postEvent("onFadeOut");
		else if (this.alpha > 127)
			postEvent("onFadeIn");
	}

	/**
	 * Unfocusing the old child first means it records itself as previousActive before the new
	 * child is stored.
	 */
	public final void setActiveChild(UiComponent child) {
		if (this.activeChild != null)
			this.activeChild.unfocus();
		this.activeChild = child;
	}

	/**
	 * Stops and unlists any previous transition, so each component keeps at most one entry in
	 * activeTransitions.
	 */
	public final void setTransition(Effect t) {
		clearTransition();
		this.transition = t;
		if (t != null) {
			repaintNeeded = true;
			if (activeTransitions == null)
				activeTransitions = new Vector();
			activeTransitions.add(t);
		}
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Removes each sprite's tileType from the given table, then drops all sprites.
	 */
	public final void removeSpriteIds(Hashtable ids) {
		if (this.sprites != null) {
			if (ids != null) {
				for (int i = 0; i < this.spriteCount; i++)
					ids.remove(Integer.valueOf(this.sprites[i].tileType));
			}
			this.sprites = null;
			this.spriteCount = 0;
		}
	}

	/**
	 * Removes only the first sprite with this tileType, shifting later ones down and clearing the
	 * freed slot.
	 */
	public final void removeSprite(short id) {
		if (this.sprites != null) {
			for (int i = 0; i < this.spriteCount; i++) {
				if (this.sprites[i].tileType != id)
					continue;
				System.arraycopy(this.sprites, i + 1, this.sprites, i,
						this.spriteCount - i - 1);
				this.sprites[(--this.spriteCount)] = null;

				break;
			}
		}
	}

	/**
	 * Forces a full relayout on the first call or when the parent changed, and also when the
	 * resolved size differs. Only then are children laid out again and sprites and alignment
	 * updated.
	 */
	public void updateLayout(boolean parentChanged) {
		repaintNeeded = true;

		boolean changed = (!this.laidOut) || (parentChanged);

		// Positions use type 0, so nothing is cached, and resolve against the parent size. Sizes
		// use types 1 and 2, so their percentages are remembered across layouts.
		this.x = canScrollBy(this.anchorX, 0);
		this.y = scrollBy(this.anchorY, 0);
		if ((this.parent != null) && (this.relativeLayout)) {
			this.x += this.parent.x;
			this.y += this.parent.y;
		}
		int w = canScrollBy(this.width, 1);
		if (this.width != w) {
			this.width = w;
			changed = true;
		}
		int h = scrollBy(this.height, 2);
		if (this.height != h) {
			this.height = h;
			changed = true;
		}
		// Padding, steps, drag limits and scroll offsets resolve as percentages of this
		// component's own size, already updated above; types 3 to 14 keep their percentages.
		this.paddingLeft = scaleX(this.paddingLeft, 3);
		this.paddingRight = scaleX(this.paddingRight, 4);
		this.paddingTop = scaleY(this.paddingTop, 5);
		this.paddingBottom = scaleY(this.paddingBottom, 6);
		this.stepX = scaleX(this.stepX, 7);
		this.stepY = scaleY(this.stepY, 8);
		// A minimum still as the last layout shifted it is first taken back by that origin, so each
		// layout adds the parent origin once.
		if (this.locked && this.minX == this.shiftedMinX)
			this.minX -= this.shiftOriginX;
		if (this.locked && this.minY == this.shiftedMinY)
			this.minY -= this.shiftOriginY;
		this.minX = canScrollBy(this.minX, 9);
		this.minY = scrollBy(this.minY, 10);
		this.rangeX = canScrollBy(this.rangeX, 11);
		this.rangeY = scrollBy(this.rangeY, 12);
		// Example: minX 10 under a parent at x 100 becomes 110 and records origin 100. The next
		// layout sees 110, takes the 100 back, and adds the parent's current x.
		if (this.locked) {
			this.minX = this.shiftedMinX = this.minX + (this.shiftOriginX = getParentX());
			this.minY = this.shiftedMinY = this.minY + (this.shiftOriginY = getParentY());
		}
		this.scrollX = scaleX(this.scrollX, 13);
		this.scrollY = scaleY(this.scrollY, 14);

		// Each hit inset value is resolved on its own axis against this component's size, even
		// indices on x and odd ones on y.
		this.hitInset = mapRect(this.hitInset, 15);
		if ((changed) && (this.sprites != null) && (this.sprites.length > 0)) {
			for (int t = 0; t < this.sprites.length; t++) {
				if (this.sprites[t] == null)
					continue;
				this.sprites[t].resetLayout(this.width, this.height);
			}
		}
		// Alignment overrides the anchor position only when geometry changed. Values 1 to 3 are
		// left, centre and right, measured inside the parent's padding. With a parent at x 0,
		// width 200, padding 10 on each side and a child width of 80, centre gives x = 10 + (200 -
		// 20 - 80) / 2 = 60.
		if ((changed) && (this.horizontalAlign != 0)) {
			if (this.parent == null) {
				if (this.horizontalAlign == 1)
					this.x = 0;
				else if (this.horizontalAlign == 2)
					this.x = ((GameConfig.gameWidth - this.width) / 2);
				else if (this.horizontalAlign == 3)
					this.x = (GameConfig.gameWidth - this.width);
			} else if (this.horizontalAlign == 1)
				this.x = (this.parent.x + this.parent.paddingLeft);
			else if (this.horizontalAlign == 2)
				this.x = (this.parent.x + this.parent.paddingLeft + (this.parent.width
						- this.parent.paddingLeft - this.parent.paddingRight - this.width) / 2);
			else if (this.horizontalAlign == 3) {
				this.x = (this.parent.x + this.parent.width
						- this.parent.paddingRight - this.width);
			}
		}
		if ((changed) && (this.verticalAlign != 0)) {
			if (this.parent == null) {
				if (this.verticalAlign == 4)
					this.y = 0;
				else if (this.verticalAlign == 5)
					this.y = ((GameConfig.gameHeight - this.height) / 2);
				else if (this.verticalAlign == 6)
					this.y = (GameConfig.gameHeight - this.height);
			} else if (this.verticalAlign == 4)
				this.y = (this.parent.y + this.parent.paddingTop);
			else if (this.verticalAlign == 5)
				this.y = (this.parent.y + this.parent.paddingTop + (this.parent.height
						- this.parent.paddingTop - this.parent.paddingBottom - this.height) / 2);
			else if (this.verticalAlign == 6) {
				this.y = (this.parent.y + this.parent.height
						- this.parent.paddingBottom - this.height);
			}
		}

		// Inside a scrolling parent, a component without a pending drag is moved back by the
		// parent's scroll offsets so it stays in step with the scrolled content.
		if ((this.snapToParent) && ((this.parent instanceof ScrollAble))) {
			int ox = ((ScrollAble) this.parent).getPosition(1);
			int oy = ((ScrollAble) this.parent).getPosition(0);
			if ((ox != 0) || (oy != 0)) {
				if ((this.pendingDragX == -2147483648) && (this.pendingDragY == -2147483648))
					GameMidlet.mainCanvas.getContainer().moveTo(this,this.x - ox, this.y - oy);
			}
		}
		// Rectangles are recomputed on every call, even when geometry did not change.
		updateGeometry();
		this.laidOut = true;
		if ((!changed) || (this.children == null) || (this.children.size() <= 0)) {
			return;
		}
		for (int c = 0; c < this.children.size(); c++) {
			UiComponent node = this.children.get(c);
			if (node == null) {
				continue;
			}
			node.updateLayout(true);
		}

		// A TextEditor that is not an AutoScrollPanel runs its getText pass after its children are
		// laid out.
		if (((this instanceof TextEditor))
				&& (!(this instanceof AutoScrollPanel)))
			((TextEditor) this).getText();
	}

	/**
	 * Only a focused, enabled and visible component takes keys. The focused child is asked first,
	 * so the deepest focused component handles a key before its ancestors, and only a result of 1
	 * counts as handled.
	 */
	public boolean handleKeyEvent(byte eventType, int keyCode, long timestamp) {
		if ((!this.attached) || (this.disabled) || (!this.visible))
			return false;
		boolean processed = false;
		if (this.activeChild != null) {
			processed = this.activeChild.handleKeyEvent(eventType, keyCode,
					timestamp);
		}
		if (!processed) {
			if (handleKey(eventType, keyCode) == 1)
				return true;
		}
		return processed;
	}

	/**
	 * A disabled or hidden component stops the bubble and reports false. Otherwise anything other
	 * than 1 passes the event to the parent, except from a ScrollBar.
	 */
	public boolean handlePointerEvent(byte eventType, TouchState pointer) {
		boolean processed = false;
		if ((this.disabled) || (!this.visible))
			processed = false;
		else {
			if (dispatchPointer(eventType, pointer) == 1) {
				return true;
			}
			if (((!(this instanceof ScrollBar)) && (this.parent != null))) {
				processed = this.parent.handlePointerEvent(eventType, pointer);
			}
		}
		return processed;
	}

	/**
	 * A string is matched against the name; a component matches by identity or by equal name.
	 */
	public final boolean isSameAs(Object other) {
		if (other != null) {
			if ((other instanceof String))
				return this.name.equals(other);
			if ((other instanceof UiComponent))
				return (other == this)
						|| ((this.name != null) && (this.name
								.equals(((UiComponent) other).name)));
		}
		return false;
	}

	/**
	 * The depth argument is the cache key for ArrayCache.cacheLargeArray, and each returned value
	 * is resolved against this component's size. If that call returns null, the input array comes
	 * back unchanged.
	 */
	public final int[] mapRect(int[] bounds, int depth) {
		if (depth > 0) {
			int[] rects = this.idOverrides.cacheLargeArray(depth, bounds);
			if (rects != null) {
				for (int i = 0; i < rects.length; i++) {
					if (i % 2 == 0)
						rects[i] = scaleX(rects[i], 0);
					else
						rects[i] = scaleY(rects[i], 0);
				}
				return rects;
			}
		}
		return bounds;
	}

	/**
	 * Same as mapRect for each row of a matrix, leaving null rows alone.
	 */
	public final int[][] mapRects(int[][] bounds, int depth) {
		if (depth > 0) {
			int[][] rects = this.idOverrides.cacheLargeMatrix(depth, bounds);
			if (rects != null) {
				for (int t = 0; t < rects.length; t++) {
					int[] rect = rects[t];
					if (rect != null) {
						for (int i = 0; i < rect.length; i++) {
							if (i % 2 == 0)
								rect[i] = scaleX(rect[i], 0);
							else
								rect[i] = scaleY(rect[i], 0);
						}
					}
				}
				return rects;
			}
		}
		return bounds;
	}

	/**
	 * True when this component or any ancestor holds the pointer root flag.
	 */
	public final boolean inPointerRoot() {
		for (UiComponent current = this; !current.pointerRoot; current = current.parent) {
			if (current.parent == null)
				return false;
		}
		return true;
	}

	/**
	 * True when this component or any ancestor has its modified flag set.
	 */
	public final boolean hasModifiedAncestor() {
		boolean modified = this.modified;
		for (UiComponent parent = this.parent; parent != null; parent = parent.parent)
			modified |= parent.modified;
		return modified;
	}

	/**
	 * Clears the flag up the parent chain, stopping at the root or at a ScrollBar after clearing
	 * that ScrollBar's own flag.
	 */
	public void clearPointerSink() {
		this.rootEventSink = false;
		if (((this instanceof ScrollBar)) || (this.parent == null))
			return;
		this.parent.clearPointerSink();
	}

	public void clearPointerRoot() {
		this.pointerRoot = false;
		if (this.parent == null)
			return;
		this.parent.clearPointerRoot();
	}

	/**
	 * Only draggable components start moving; the flag set here lets drag events move the
	 * component until release.
	 */
	public final void startMove2() {
		if (!this.draggable) return;

		this.moving = true;
		if ((this.parent instanceof ScrollableLayout))
			((ScrollableLayout) this.parent).beginDrag(this);
		postEvent("onMoveStart");
		GameMidlet.getEngine().vibrate(50);
	}

	/**
	 * Tries the ancestor-transition handler first, then the built-in press, drag and release
	 * handling, then the own-transition handler, and finally the plain pointer event. Returns 2
	 * when nothing stopped it.
	 */
	protected byte dispatchPointer(byte eventType, TouchState pointer) {
		byte state;
		if (getText()) {
			state = dispatchPointerEvent(eventType, pointer, 3);

			switch (state) {
			case 0:
				state = 3;
				return state;
			case 1:
			case 3:
				return state;
			case 2:
			}
		}
		switch (eventType) {
		case 25:
			// A press cancels any move left over and records the grab offset; only startMove2 sets
			// moving again.
			if (this.draggable) {
				this.moving = false;
				this.dragStartX = (short) (pointer.startX - this.x);
				this.dragStartY = (short) (pointer.startY - this.y);
			}
			break;
		case 26:
			if ((this.draggable) && (this.moving)) {
				// The move delta keeps the grab point under the pointer; for example x 100, grab
				// offset 10 and pointer at 130 give a delta of 20.
				int x = pointer.curX - this.x - this.dragStartX;
				int y = pointer.curY - this.y - this.dragStartY;
				GameMidlet.mainCanvas.getContainer().moveComponent(this, x, y);
				postEventWithData("onMoving", new int[] { x, y });
				state = 1;
				return state;
			}
			// A drag that leaves the hit rectangle posts onPointerDragOut and stops here.
			if (!containsPoint(pointer.curX, pointer.curY)) {
				postEvent("onPointerDragOut");
				state = 3;
				return state;
			}
			break;
		case 27:
			// Ending a move snaps the component to its grid and range and tells a scrolling parent
			// the drag is over.
			if ((this.draggable) && (this.moving)) {
				this.moving = false;
				snapTo(this.x, this.y);
				if ((this.parent instanceof ScrollableLayout))
					((ScrollableLayout) this.parent).endDrag();
				postEvent("onMoveEnd");
				state = 1;
				return state;
			}
			// Inside a pointer chain, the sink itself clears the chain and consumes the release,
			// while other members report a release outside.
			if (inPointerChain()) {
				if (this.rootEventSink) {
					clearPointerSink();
					state = 1;
				} else {
					postEvent("onPointerReleaseOut");
					state = 3;
				}
				return state;
			}
			if (inPointerRoot()) {
				if (this.pointerRoot) {
					clearPointerRoot();
					state = 1;
				} else {
					postEvent("onPointerReleaseOut");
					state = 3;
				}
				return state;
			}
			if (!containsPoint(pointer.upX, pointer.upY)) {
				postEvent("onPointerReleaseOut");
				state = 3;
				return state;
			}
			break;
		// Types 29 and 30 are consumed inside a pointer root; otherwise they fall through into the
		// chain check with type 31.
		case 29:
		case 30:
			if (inPointerRoot()) {
				state = 1;
				return state;
			}
		case 31:
			// In a pointer chain, type 31 is consumed, while 29 and 30 continue at the sink and
			// stop elsewhere.
			if (inPointerChain()) {
				if (eventType == 31)
					state = 1;
				else if (this.rootEventSink)
					state = 2;
				else
					state = 3;
				return state;
			}
			break;
		}
		if (isBusy()) {
			state = dispatchPointerEvent(eventType, pointer, 2);
			switch (state) {
			case 0:
				state = 3;
				return state;
			case 1:
			case 3:
				return state;
			case 2:
			}
		}
		state = dispatchPointerEvent(eventType, pointer, 1);
		if ((state == 1) || (state == 3)) {
			return state;
		}
		state = 2;
		return state;
	}

	/**
	 * Parses the template on first use and returns copy() of it only when it has commands, so
	 * handlers without commands behave as missing.
	 */
	public final ScriptEvent getEventHandler(String eventName) {
		if ((eventName == null) || (this.eventHandlers == null))
			return null;
		ScriptEvent event = (ScriptEvent) this.eventHandlers.get(eventName);
		if (event != null) {
			if (!event.parsed) {
				event.parse();
			}
			if (event.getCommandCount() > 0) {
				return event.copy();
			}
		}
		return null;
	}

	/**
	 * A pixel width drops any remembered percentage for type 1 before relaying out.
	 */
	public void setWidth(int width, byte policy) {
		this.widthMode = policy;
		this.width = width;
		clearCachedPercent(1, width);
		updateLayout(true);
	}

	/**
	 * Integer.MIN_VALUE leaves that axis unchanged. Percentage-mode coordinates are encoded by
	 * adding 20000.
	 */
	public final void setPosition(int x, int y) {
		if ((this.anchorModeX == 1) && (x < 19000)
				&& (x != -2147483648)) {
			x += 20000;
		}
		if ((this.anchorModeY == 1) && (y < 19000)
				&& (y != -2147483648)) {
			y += 20000;
		}
		// In move modes other than 0 and 3, the component moves at once by the difference between
		// the resolved new position and its current one, local when relative. For example, with
		// the parent at x 50, x at 80 and a new x of 40, the delta is 40 - 30 = 10.
		if ((this.moveMode != 0) && (this.moveMode != 3)) {
			int dx = 0;
			int dy = 0;
			if (x != -2147483648) {
				this.anchorX = x;
				int cx = canScrollBy(x, 0);
				dx = !this.relativeLayout ? cx - this.x : cx - getLocalX();
			}
			if (y != -2147483648) {
				this.anchorY = y;
				int cy = scrollBy(y, 0);
				dy = !this.relativeLayout ? cy - this.y : cy - getLocalY();
			}
			GameMidlet.mainCanvas.getContainer().moveComponent(this, dx, dy);
			this.pendingDragX = -2147483648;
			this.pendingDragY = -2147483648;
		} else {
			// In the other modes the anchor is only stored, with an unchanged axis keeping its
			// anchor, and nothing moves until the next layout.
			if (x == -2147483648)
				x = this.anchorX;
			if (y == -2147483648)
				y = this.anchorY;
			this.anchorX = x;
			this.anchorY = y;
		}
	}

	protected void paintForeground(Graphics g) {
	}

	@Override
	public final void onAnimationStart(Animation2 a) {
		if ((a instanceof TranslateAnimation2)
				|| (a instanceof TranslateAlphaAnimation))
			postEvent("onScrollStart");
	}

	protected void onChildAdded(UiComponent component) {
	}

	public final void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public final void disableDestroyNotify() {
		this.destroyNotify = false;
	}

	/**
	 * Returns 0 before create() or without handlers, and 3 while disabled, suspended or destroyed,
	 * except for onCreate. Otherwise it queues a copy of the handler on the game canvas and
	 * returns its eventMode.
	 */
	public final byte postEvent(String eventName) {
		byte state = 0;
		if (!this.created) {
			return 0;
		} else if (((this.disabled) || (this.suspended) || (this.stateCode == -1))
				&& (!eventName.equals("onCreate"))) {
			return 3;
		}
		this.logger.debug(" Try to postEvent " + this.name + "." + eventName);
		if (this.eventHandlers == null) {
			return 0;
		}
		ScriptEvent event = getEventHandler(eventName);
		if (event != null) {
			event.binding = this;
			event.label = GameMidlet.mainCanvas.getContainer().getRoot(this).name;

			GameMidlet.mainCanvas.gameCanvas.registerEvent(event);
			this.logger.debug("PostEvent " + eventName + " success ! handle: "
					+ event.eventMode);
			state = event.eventMode;
		} else {
			state = 0;
		}
		return (byte) state;
	}

	/**
	 * Creates the table only once, so a later call with another capacity keeps the existing
	 * handlers.
	 */
	public final void createHandlers(int capacity) {
		if (this.eventHandlers == null)
			this.eventHandlers = new Hashtable(capacity);
	}

	/**
	 * The position is clamped to min through min plus range, with no upper limit when the range is
	 * negative, and then rounded down to the grid.
	 * With minX 10, stepX 16 and x 45, the result is 45 - (35 % 16) = 42. A draggable component
	 * with a step of 0 is left where it is.
	 */
	public final void snapTo(int x, int y) {
		// Both steps must be positive; a zero step on either axis disables snapping on both.
		if ((!this.draggable) || (this.stepX <= 0) || (this.stepY <= 0))
			return;
		x = Math.max(x, this.minX);
		y = Math.max(y, this.minY);
		if (this.rangeX >= 0)
			x = Math.min(x, this.minX + this.rangeX);
		if (this.rangeY >= 0)
			y = Math.min(y, this.minY + this.rangeY);
		// The clamp above keeps x at or above minX, so the remainder is never negative.
		x -= ((x - this.minX) % this.stepX);
		y -= ((y - this.minY) % this.stepY);
		GameMidlet.mainCanvas.getContainer().moveTo(this, x, y);
	}

	/**
	 * Replaces and ends any previous cancel effect. Unlike startEffect, no listener is set, so
	 * scroll and fade events are not posted for it.
	 */
	protected final void setCancelEffect(Animation2 a) {
		if (a != null) {
			repaintNeeded = true;
			if (this.cancelEffect != null) {
				unregisterAnimation(this.cancelEffect);
				this.cancelEffect.end();
			}
			registerAnimation(a);
			this.cancelEffect = a;
			a.rewind();
		}
	}

	public final boolean hasChildren() {
		return (this.children != null) && (this.children.size() > 0);
	}

	/**
	 * Clamps to 0 through 255 and pushes the clamped value to every descendant, overwriting their
	 * own alpha.
	 */
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
		this.alpha = (this.alpha > 255 ? 255 : this.alpha);
		this.alpha = (this.alpha < 0 ? 0 : this.alpha);
		if ((this.children == null) || (this.children.size() <= 0))
			return;
		for (int c = 0; c < this.children.size(); c++)
			this.children.get(c).setAlpha(this.alpha);
	}

	/**
	 * Moves focus among children in the given direction from the active child. With no children it
	 * returns 2, and with no active child it refocuses the container and returns 1. If no child
	 * lies in that direction it returns 2 so an ancestor can try.
	 */
	public byte routeBack(int screen) {
		if ((this.children == null) || (this.children.size() <= 0))
			return 2;
		if (this.activeChild == null) {
			GameMidlet.mainCanvas.getContainer().refocus();
			return 1;
		}
		UiComponent dir = ComponentContainer.findNearestInDirection(screen, this.activeChild, ComponentContainer.getActiveChildren(this));
		if (dir != null) {
			GameMidlet.mainCanvas.getContainer().requestFocus(dir);
			// When the active child, read after the focus request, has children of its own, focus
			// is refreshed so it can descend into them.
			if (this.activeChild.hasChildren())
				GameMidlet.mainCanvas.getContainer().refocus();
			return 1;
		}
		return 2;
	}

	public final boolean hasClipBounds() {
		return this.clipBounds != null;
	}

	/**
	 * Edges are inclusive, and a null hit rectangle, as after a shifted layout, never contains a
	 * point.
	 */
	public final boolean containsPoint(int x, int y) {
		return (this.hitBounds == null ? false:
					(this.hitBounds[0] <= x) && (this.hitBounds[1] <= y)
						&& (this.hitBounds[0] + this.hitBounds[2] >= x)
						&& (this.hitBounds[1] + this.hitBounds[3] >= y)
				);
	}

	/**
	 * Returns the nearest ScrollAble ancestor that holds the pointer sink or can scroll by the
	 * given deltas, or null.
	 */
	protected final ScrollAble findPopupAt(int dx, int dy) {
		for (UiComponent parent = this.parent; parent != null; parent = parent.parent) {
			if ((parent instanceof ScrollAble)
					&& ((parent.rootEventSink) || (((ScrollAble) parent)
							.canScrollBy(dx, dy))))
				return (ScrollAble) parent;
		}
		return null;
	}

	/**
	 * Recomputes the rectangles and posts onMoveOut or onMoveIn when the component leaves or
	 * enters the visible area.
	 */
	public void refreshVisibility() {
		boolean inside = hasClipBounds();
		updateGeometry();
		clearSpriteCaches();
		if (inside && this.clipBounds == null)
			postEvent("onMoveOut");
		else if (!inside && this.clipBounds != null)
			postEvent("onMoveIn");
	}

	protected final int scaleX(int value, int type) {
		return resolveCoord(value, type, 0, false);
	}

	/**
	 * Same rectangles as layout(0, 0), but without recursing into children or clearing sprite
	 * caches. When not clipping, it stores the parent's arrays themselves rather than copies.
	 */
	public final void updateGeometry() {
		int[] pBounds = null;
		if (this.clipToParent) {
			this.visibleBounds = new int[] { this.x + this.paddingLeft,
					this.y + this.paddingTop,
					this.width - this.paddingLeft - this.paddingRight,
					this.height - this.paddingTop - this.paddingBottom };
			if ((this.visibleBounds[2] <= 0) || (this.visibleBounds[3] <= 0))
				this.visibleBounds = null;
		} else {
			this.visibleBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
		}

		if (this.parent == null) {
			if (this.clipToParent)
				this.clipBounds = new int[] { this.x, this.y, this.width,
						this.height };
			else {
				this.clipBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
			}
		} else {
			if (this.useParentVisibleBounds) {
				pBounds = this.parent.visibleBounds;
			} else {
				pBounds = this.parent.clipBounds;
			}
			if (this.clipToParent) {
				this.visibleBounds = PalmUtils.intersectRects(
						this.visibleBounds, pBounds);
			} else {
				this.visibleBounds = pBounds;
			}
			if (this.clipToParent) {
				this.clipBounds = new int[] { this.x, this.y, this.width,
						this.height };
				this.clipBounds = PalmUtils.intersectRects(this.clipBounds,
						pBounds);
			} else {
				this.clipBounds = pBounds;
			}
		}

		if (this.hitInset == null) {
			if (this.clipBounds != null) {
				this.hitBounds = new int[4];
				System.arraycopy(this.clipBounds, 0, this.hitBounds, 0, 4);
			} else {
				this.hitBounds = null;
			}
		} else if (this.clipBounds != null) {
			if (this.parent == null) {
				if (this.clipToParent) {
					this.hitBounds = new int[] { this.x + this.hitInset[0],
							this.y + this.hitInset[1], this.hitInset[2],
							this.hitInset[3] };
				} else {
					this.hitBounds = new int[] { 0, 0, GameConfig.gameWidth, GameConfig.gameHeight };
				}
			} else if (this.clipToParent) {
				this.hitBounds = new int[] { this.x + this.hitInset[0],
						this.y + this.hitInset[1], this.hitInset[2],
						this.hitInset[3] };
				this.hitBounds = PalmUtils.intersectRects(this.hitBounds,
						pBounds);
			} else {
				this.hitBounds = pBounds;
			}
		} else
			this.hitBounds = null;
	}

	protected final int scaleY(int value, int type) {
		return resolveCoord(value, type, 1, false);
	}

	/**
	 * Re-resolves without forcing, so children are laid out again only on the first layout or when
	 * this component's size changed.
	 */
	public final void refresh() {
		updateLayout(false);
	}

	protected void onUpdate() {
	}

	/**
	 * Called every frame. It advances the paint effect: alpha comes from a 0 to 1 value times 255,
	 * a position of Integer.MAX_VALUE keeps that axis, and scaling arms captureBuffer for the next
	 * paint. When the effect reports no further update, the next queued effect starts. Then the
	 * hooks run and the children update, parent first.
	 */
	public final void update() {
		if (this.paintEffect != null) {
			if (!this.paintEffect.isInitialized())
				this.paintEffect.initialize(this.width, this.height, this.parent == null ? 0
						: this.parent.width, this.parent == null ? 0 : this.parent.height);

			if (this.motionState == null) {
				this.motionState = new Transformation2();
			}
			boolean updated = this.paintEffect.getTransformation(this.motionState);

			int types = this.motionState.getTypes();
			if ((Transformation2.TYPE_ALPHA & types) == Transformation2.TYPE_ALPHA)
				setAlpha((int) (this.motionState.getAlpha() * 255.0F));
			if ((Transformation2.TYPE_POSITION & types) == Transformation2.TYPE_POSITION) {
				int x = (int) this.motionState.getPositionX();
				int y = (int) this.motionState.getPositionY();

				GameMidlet.mainCanvas.getContainer().moveTo(this,
						x == 2147483647 ? this.x : x, y == 2147483647 ? this.y : y);
			}
			if ((types & Transformation2.TYPE_SCALE) == Transformation2.TYPE_SCALE) {
				this.captureBuffer = true;
			}
			if (!updated) {
				finishEffect();
			}
			repaintNeeded = true;
		}

		updateLogic();
		onUpdate();
		if (this.children != null)
			for (int i = 0; i < this.children.size(); i++) {
				UiComponent child = this.children.get(i);
				if (child != null) {
					child.update();
				}
			}
	}

	/**
	 * Follows the active child chain, so the deepest focused component's tag is returned.
	 */
	public Object getTag() {
		if ((this.children != null) && (this.children.size() > 0)
				&& (this.activeChild != null))
			return this.activeChild.getTag();
		return this.tag;
	}

	public final boolean isAttached() {
		return this.attached;
	}

	public final boolean isConsumed() {
		return this.consumed;
	}

	public final void clearConsumed() {
		this.consumed = false;
	}

	public final UiComponent getRoot() {
		UiComponent result = this;
		while (result.parent != null)
			result = result.parent;
		return result;
	}

	public final int getParentX() {
		return this.parent == null ? 0 : this.parent.x;
	}

	public final int getParentY() {
		return this.parent == null ? 0 : this.parent.y;
	}

	public final int getLocalX() {
		return this.x - getParentX();
	}

	public final int getLocalY() {
		return this.y - getParentY();
	}

	/**
	 * Drops every property keyed 20000 or more whose int[] value does not start with -1, together
	 * with the sprite whose tileType is that key's short value.
	 */
	public final void removeExpiredSprites() {
		if (this.sprites != null) {
			Enumeration keys = this.properties.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				if (key.intValue() < 20000)
					continue;
				int[] types = (int[]) this.properties.get(key);
				if (types[0] == -1)
					continue;
				this.properties.remove(key);
				removeSprite(key.shortValue());
			}
		}
	}

	/**
	 * Clearing the cached frame rectangles makes the next paint rebuild them from the current
	 * clip.
	 */
	public final void clearSpriteCaches() {
		if (this.sprites != null)
			for (int i = 0; i < this.spriteCount; i++)
				this.sprites[i].frameMap = null;
	}

	/**
	 * Returns the deep-resolved first Property in events with state 5, or null if there is none.
	 */
	public final Object getDataItem() {
		Property data = null;
		int i = 0;
		while (i < this.events.size()) {
			Property candidate = (Property) this.events.elementAt(i);
			if (candidate.state != 5) {
				i++;
				continue;
			}
			data = candidate;

			break;
		}

		return data == null ? null : data.resolveDeep();
	}

	public final boolean isDestroyed() {
		return this.stateCode == -1;
	}

	/**
	 * A component marked for removal is only hidden. Otherwise destroy() runs while name and
	 * handlers still exist so onDestory can be posted. Then every focus, drag, cursor and
	 * registration link pointing at it is cleared, its sprites are released, and stateCode becomes
	 * -1, so later events and paints are refused.
	 */
	public void release() {
		if (this.removing) {
			this.visible = false;
		} else {
			destroy();
			if (this.parent != null) {
				if (this.parent.activeChild == this)
					this.parent.activeChild = null;
				if (this.parent.previousActive == this)
					this.parent.previousActive = null;
			} else {
				if (GameMidlet.mainCanvas.getContainer().focused == this)
					GameMidlet.mainCanvas.getContainer().focused = null;
				if (GameMidlet.mainCanvas.getContainer().defaultFocus == this)
					GameMidlet.mainCanvas.getContainer().defaultFocus = null;
			}
			// Drag links are cleared on both sides so the partner does not keep a reference to
			// this component.
			if (this.dropTarget != null) {
				this.dropTarget.dragSource = null;
				this.dropTarget = null;
			}
			if (this.dragSource != null) {
				this.dragSource.dropTarget = null;
				this.dragSource = null;
			}
			if (GameConfig.cursorItem == this)
				GameConfig.cursorItem = null;
			if (this.registered)
				GameMidlet.mainCanvas.unregister(this);
			if ((this.children != null) && (this.children.size() > 0))
				this.children.clear();
			if (this.cacheCount > 0)
				GameMidlet.mainCanvas.getContainer().removeListenersNamed(this.name);
			if (this.sprites != null) {
				for (int i = 0; i < this.spriteCount; i++)
					this.sprites[i].releaseAll();
				this.sprites = null;
			}
			this.name = null;
			this.children = null;
			this.parent = null;
			this.activeChild = null;
			this.previousActive = null;
			this.eventHandlers = null;
			if (this.idOverrides != null) {
				ArrayCache overrides = this.idOverrides;
				if (overrides.cache != null) {
					overrides.cache.clear();
					overrides.cache = null;
				}
				this.idOverrides = null;
			}
			this.stateCode = -1;
		}
	}

	/**
	 * True while a transition is installed and not yet done.
	 */
	public final boolean isBusy() {
		return (this.transition != null) && (!this.transition.isDone());
	}

	/**
	 * Disabled wins over selected, which wins over focused; a selected and disabled component gets
	 * 3.
	 */
	public final void updateStateCode() {
		if (this.disabled)
			this.stateCode = 3;
		else if (this.selected)
			this.stateCode = 2;
		else if (this.attached)
			this.stateCode = 1;
		else {
			this.stateCode = 0;
		}
	}

	/**
	 * created is set before posting so onCreate passes the gate, and registration with the canvas
	 * happens first.
	 */
	public void create() {
		this.created = true;
		if (this.registered)
			GameMidlet.mainCanvas.register(this);
		postEvent("onCreate");
	}
}
