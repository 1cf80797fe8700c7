/*
 * Shows a sequence of bitmap images in a padded box, one at a time, with key and touch scrolling,
 * pinch zoom, sprite-sheet cells and ten page-turn effects. Images arrive through addImage into a
 * ring of bufferSize slots. nextFrame and prevFrame move currentIndex through that ring, and at
 * either end they fetch the next image from the file cache or ask the script layer for it by
 * posting onImageBufferLoading with tag set to its number. showFrame picks an effect and
 * startEffect snapshots the old screen and starts a tween; onUpdate advances effects, flings,
 * snap-back, load progress and preloading each tick, and paintForeground draws whichever is
 * active. updateLayout has to run before onUpdate or painting in the loading states, since it
 * fetches the loader and glyph images those use and sets the anchors behind every draw.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.b.Tween;
import com.evnenex.net.NetHandler;
import com.dalretra.android.TouchState;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class ImageBrowser extends UiComponent
{

	public String sourceKey;
	public int contentWidth;
	public int contentHeight;
	/**
	 * Ring of bufferSize slots. A slot's image number is backCount plus its distance from
	 * backHead, counted forward modulo bufferSize.
	 */
	private BitmapImage[] images = null;
	private int zeroInset = 0;
	private final byte stateIdle = 0;
	private final byte stateLoading = 1;
	private final byte stateReady = 2;
	/**
	 * Painting and loading state: 0 before any request, 1 while waiting, 2 once an image has
	 * arrived or there is no source. The values match stateIdle, stateLoading and stateReady.
	 */
	private byte loadState = 0;
	/**
	 * Percentage shown by the placeholder while loadState is 1. onUpdate only raises it, and
	 * addImage sets it to 100.
	 */
	private int loadProgress;
	public int borderColor = 0xc9c9c9;
	public int backColor = 0xffffee;
	private boolean resourcesLoaded = false;
	private BitmapImage signImage = null;
	private BitmapImage numberImage = null;
	private NetHandler loader = null;
	private int numberX;
	private int numberY;
	private int currentDigit;
	private int digitPadding = 2;
	private int digitWidth = 3;
	private int digitHeight = 5;
	public boolean editing = false;
	public int editType = 0;
	public int editX = 0;
	public int editY = 0;
	public int editDeltaX = 0;
	public int editDeltaY = 0;
	public int editPadding = 2;
	public int editAngle = 0;
	/**
	 * The image applyEdit last produced for slot 0. updateLayout compares slot 0 against it so the
	 * edit and the size growth are not applied twice to the same image.
	 */
	private BitmapImage editedImage0 = null;
	public BitmapImage backgroundImage = null;
	/**
	 * Anchor point inside the content area, chosen by updateLayout from the alignment settings.
	 * Every frame is drawn at the anchor minus the offset.
	 */
	private int anchorX2 = 0;
	private int anchorY2 = 0;
	/**
	 * Scroll position: how far the frame is shifted left and up from its anchor. canScrollBy, the
	 * snap-back tweens and pinch scaling change it.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Offsets saved when a snap-back starts; onUpdate adds the tween values to these each tick.
	 */
	private int moveFromX = 0;
	private int moveFromY = 0;
	/**
	 * Anchor bits for drawing. The start value 20 is the 4 and 16 that updateLayout sets for left
	 * and top alignment.
	 */
	private int alignFlags = 20;
	/**
	 * Size of one frame. It is the whole image unless frameSizes gives a sprite-sheet cell size,
	 * and frameCol and frameRow pick the cell.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameCol = 0;
	private int frameRow = 0;
	/**
	 * Total number of images in the sequence; nextFrame posts onImageScanOver instead of going
	 * past it.
	 */
	public int maxImages = 1;
	/**
	 * How many held images onUpdate keeps after the current one before it asks for more; 0 turns
	 * preloading off.
	 */
	public int preloadAhead = 0;
	public int bufferSize = 1;
	public int effectDuration = 500;
	public int stripeCount = 6;
	public int gridRows = 10;
	public int gridCols = 10;
	public int rotateAngle = 360;
	public int spareCount = 2;
	public int shakeAmplitude = 5;
	public boolean cacheEnabled = false;
	public int dissolveCell = 10;
	public boolean elastic = false;
	public int verticalAlign2 = 4;
	public int horizontalAlign2 = 1;
	/**
	 * Number of images that have left the ring at the back. It is also the image number held in
	 * the backHead slot.
	 */
	private int backCount = 0;
	private int currentIndex = 0;
	/**
	 * backHead and frontHead are the slots of the oldest and newest held images. loadedCount
	 * counts filled slots and stops at bufferSize, so backCount plus loadedCount is the next image
	 * number to fetch.
	 */
	private int backHead = 0;
	private int frontHead = 0;
	private int loadedCount = 0;
	/**
	 * Set while a load requested through onImageBufferLoading is outstanding; addImage clears it.
	 */
	private boolean loadingImage = false;
	/**
	 * prevMode and nextMode mark which end of the ring the next addImage fills. The pending flags
	 * hold a request queued behind a load in the other direction, and addImage turns a pending
	 * flag into its mode once the current load lands.
	 */
	private boolean prevPending = false;
	private boolean prevMode = false;
	private boolean nextMode = false;
	private boolean nextPending = false;
	/**
	 * When set, an arriving image becomes current and is shown at once. nextFrame and prevFrame
	 * set it when they have to wait for a load.
	 */
	private boolean autoScan = true;
	/**
	 * Transition to play, 0 to 9; any other value plays none.
	 */
	private int effectType = -1;
	private int effectDirection = -1;
	private Random random = null;
	private boolean effectRunning = false;
	private BitmapImage screenSnapshot = null;
	private BitmapImage pageBuffer = null;
	private Tween effectAnim = null;
	private Tween moveXAnim = null;
	private Tween moveYAnim = null;
	private final int fixedSlots = 4;
	/**
	 * Either 1 or -1: the turn direction for effect 7 and the shake side for effect 8.
	 */
	private int effectSign = 1;
	private Hashtable randomEffects = null;
	/**
	 * Dissolve cell indices not yet switched and already switched. cellCount tracks the size of
	 * pendingCells.
	 */
	private Vector pendingCells;
	private Vector doneCells;
	private int cellCount;
	/**
	 * Fling speed in pixels per second and its change per second. onUpdate steps them using the
	 * time since lastFrameTime.
	 */
	private int flingX;
	private int flingY;
	private int accelX;
	private int accelY;
	private long lastFrameTime;
	private int scrollSpeed = 1;
	private Hashtable frameSizes = null;
	private Hashtable pageEffects = null;
	/**
	 * Set while dragging, or after a key press that starts a fling away from an edge. While it is
	 * set, canScrollBy allows no overhang past the edges.
	 */
	private boolean boundHit = false;
	private int[] pinchCenter = null;
	private float pinchScale = 1.0F;
	/**
	 * Zoom built up over all finished pinches. pinchScale is the live factor of the pinch in
	 * progress.
	 */
	private float imageScale = 1.0F;
	/**
	 * Per-slot scaled copies made when a pinch ends. Painting prefers them over the originals.
	 */
	private BitmapImage[] scaledImages = null;
	private boolean pinching = false;
	public boolean multiTouch = false;

	public ImageBrowser(String name) {
		super(name);
		multiTouch = false;
		pinchCenter = null;
		pinchScale = 1.0F;
		imageScale = 1.0F;
		scaledImages = null;
		pinching = false;
		// The content area starts with no padding on any side.
		paddingLeft = paddingRight = paddingTop = paddingBottom = zeroInset;
	}

	/**
	 * Prepares the image in currentIndex for display as image number imageNumber. Forward starts
	 * at the first sprite-sheet cell and backward at the last; without frameSizes only the frame
	 * size is reset. It then zeroes the scroll offsets, takes the effect from randomEffects or a
	 * random one from 0 to 9, and starts it.
	 */
	private void showFrame(int imageNumber, boolean forward) {
		int[] frameSize = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + imageNumber);
		if (forward) {
			this.frameCol = 0;
			this.frameRow = 0;
		} else if (frameSize != null) {
			// Example: a 256 by 128 image with 64 by 64 cells has 4 columns and 2 rows, so going
			// back starts at column 3, row 1. A cell larger than the image still counts as one.
			int cols = this.images[this.currentIndex].getWidth() / frameSize[0];
			int rows = this.images[this.currentIndex].getHeight() / frameSize[1];
			cols = cols <= 0 ? 1 : cols;
			rows = rows <= 0 ? 1 : rows;
			this.frameCol = (cols - 1);
			this.frameRow = (rows - 1);
		}
		if (frameSize != null) {
			this.frameWidth = frameSize[0];
			this.frameHeight = frameSize[1];
		} else {
			this.frameWidth = this.images[this.currentIndex].getWidth();
			this.frameHeight = this.images[this.currentIndex].getHeight();
		}
		this.offsetY = 0;
		this.offsetX = 0;
		Integer presetEffect = this.randomEffects == null ? null : (Integer)this.randomEffects.get("" + imageNumber);
		if (presetEffect == null) {
			if (this.random == null)
				this.random = new Random();
			this.effectType = this.random.nextInt(10);
		} else {
			this.effectType = presetEffect.intValue();
		}
		startEffect(imageNumber);
	}

	/**
	 * Draws one glyph of numberImage inside a digitWidth by digitHeight clip, then restores the
	 * caller's clip. With digitWidth 3, digit 7 places the strip 21 pixels to the left.
	 */
	private void drawDigit(Graphics g, int digit, int digitX, int digitY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(digitX, digitY, this.digitWidth, this.digitHeight);
		// the digit strip holds the glyphs side by side, so shift it left by the digit's index
		g.drawImage(numberImage, digitX - this.digitWidth * digit, digitY, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Captures the component's current screen area, still showing the old image, as the picture
	 * the effects fade or wipe away.
	 */
	private void createSnapshot() {
		screenSnapshot = GameMidlet.getMainCanvas().captureScreen(x, y, width, height);
	}

	/**
	 * Renders the current frame at the current offsets into pageBuffer, which is sized to the
	 * content area and reused while it exists. Effects 1, 5, 6 and 8 draw this buffer.
	 */
	private void createSceneBuffer() {
		if (pageBuffer == null)
			pageBuffer = GameMidlet.getMainCanvas().createImage(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
		if ((images != null) && (images[currentIndex] != null)) {
			pageBuffer.clear();
			pageBuffer.getPixelAccessor().drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, anchorX2 - offsetX, anchorY2 - offsetY, alignFlags);
		}
	}

	/**
	 * Only acts while pinching is set, and clears it, so one finished pinch turns its live
	 * pinchScale into a lasting zoom once.
	 */
	private void applyPinchScale() {
		if (pinching) {
			logger.debug("multi touch end, create scale image: " + pinchScale);
			pinching = false;
			// These lines scale the anchor about the pinch centre and shift the offsets so the
			// point under the fingers stays in place. For example, with anchor 0, centre 100 and
			// scale 2, scaledAnchorX becomes -100 and offsetX goes from 0 to 100, so the image is drawn at
			// -100.
			int scaledAnchorX = (int)((anchorX2 - pinchCenter[0]) * pinchScale + pinchCenter[0]);
			int scaledAnchorY = (int)((anchorY2 - pinchCenter[1]) * pinchScale + pinchCenter[1]);
			offsetX = (int)(offsetX * pinchScale);
			offsetY = (int)(offsetY * pinchScale);
			int scaledOffsetX = offsetX;
			offsetX = (scaledOffsetX + (anchorX2 - scaledAnchorX));
			offsetY += anchorY2 - scaledAnchorY;
			// The scaled copy is always made from the original image with the total imageScale, so
			// repeated pinches never resample a scaled copy. Pinches of 2 and then 0.5 give a copy
			// at the original size.
			BitmapImage sourceImage = images[currentIndex];
			imageScale *= pinchScale;
			if (scaledImages == null)
				scaledImages = new BitmapImage[images.length];
			scaledImages[currentIndex] = BitmapImage.scale(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), (int)(sourceImage.getWidth() * imageScale), (int)(sourceImage.getHeight() * imageScale), true);
			// The frame becomes the whole scaled image, so painting no longer treats it as a
			// sprite-sheet cell.
			frameWidth = scaledImages[currentIndex].getWidth();
			frameHeight = scaledImages[currentIndex].getHeight();
		}
	}

	// how far the frame reaches past the left, right, top and bottom edges of the content area
	private int[] computeBounds() {
		int[] bounds = new int[4];
		// Positive values are pixels of frame hidden past that edge; negative ones are a gap.
		// Example: a view 240 wide, a frame 480 wide, left-aligned at anchor 0 with offsetX 100,
		// gives left 100 and right 0 - 100 + 480 - 240 = 140.
		if ((alignFlags & 0x4) != 0) {
			bounds[0] = (-(anchorX2 - offsetX));
			bounds[1] = (anchorX2 - offsetX + frameWidth - (width - paddingRight - paddingLeft));
		} else if ((alignFlags & 0x8) != 0) {
			bounds[0] = (-(anchorX2 - offsetX - frameWidth));
			bounds[1] = (anchorX2 - offsetX - (width - paddingRight - paddingLeft));
		} else {
			// With neither bit set the frame is centred on the anchor, so half of it lies on each
			// side.
			bounds[0] = (-(anchorX2 - offsetX - (frameWidth >> 1)));
			bounds[1] = (anchorX2 - offsetX + (frameWidth >> 1) - (width - paddingRight - paddingLeft));
		}
		if ((alignFlags & 0x10) != 0) {
			bounds[2] = (-(anchorY2 - offsetY));
			bounds[3] = (anchorY2 - offsetY + frameHeight - (height - paddingBottom - paddingTop));
		} else if ((alignFlags & 0x20) != 0) {
			bounds[2] = (-(anchorY2 - offsetY - frameHeight));
			bounds[3] = (anchorY2 - offsetY - (height - paddingBottom - paddingTop));
		} else {
			bounds[2] = (-(anchorY2 - offsetY - (frameHeight >> 1)));
			bounds[3] = (anchorY2 - offsetY + (frameHeight >> 1) - (height - paddingBottom - paddingTop));
		}
		return bounds;
	}

	/**
	 * Starts tweens that move the frame back so no gap shows at an edge. A frame smaller than the
	 * view returns to offset 0, and a larger one moves by the gap on the side that has one.
	 */
	private void startSnapBack() {
		logger.debug("prepareMoveBack --:");
		int distanceX = 0;
		int distanceY = 0;
		int k;
		int m;
		if (frameWidth < width - paddingLeft - paddingRight) {
			distanceX = offsetX;
		} else {
			if ((alignFlags & 0x4) != 0) {
				k = -(anchorX2 - offsetX);
				m = anchorX2 - offsetX + frameWidth - (width - paddingRight - paddingLeft);
			} else if ((alignFlags & 0x8) != 0) {
				k = -(anchorX2 - offsetX - frameWidth);
				m = anchorX2 - offsetX - (width - paddingRight - paddingLeft);
			} else {
				k = -(anchorX2 - offsetX - (frameWidth >> 1));
				m = anchorX2 - offsetX + (frameWidth >> 1) - (width - paddingRight - paddingLeft);
			}
			// k is the left overhang and m the right one, as in computeBounds. A negative k is a
			// gap at the left, closed by moving k; otherwise a negative m is a gap at the right,
			// closed by moving -m. When both are negative this is only logged and that axis stays
			// put.
			if ((k < 0) && (m < 0)) {
				logger.debug("prepareMoveBack -->move state error!");
			} else {
				if (k >= 0) {
					if (m < 0)
						distanceX = -m;
					else
						distanceX = 0;
				} else {
					distanceX = k;
				}
			}
		}
		if (frameHeight < height - paddingTop - paddingBottom) {
			distanceY = offsetY;
		} else {
			if ((alignFlags & 0x10) != 0) {
				k = -(anchorY2 - offsetY);
				m = anchorY2 - offsetY + frameHeight - (height - paddingBottom - paddingTop);
			} else if ((alignFlags & 0x20) != 0) {
				k = -(anchorY2 - offsetY - frameHeight);
				m = anchorY2 - offsetY - (height - paddingBottom - paddingTop);
			} else {
				k = -(anchorY2 - offsetY - (frameHeight >> 1));
				m = anchorY2 - offsetY + (frameHeight >> 1) - (height - paddingBottom - paddingTop);
			}
			if ((k < 0) && (m < 0)) {
				logger.debug("prepareMoveBack -->move state error!");
			} else {
				if (k >= 0) {
					if (m < 0)
						distanceY = -m;
					else
						distanceY = 0;
				} else {
					distanceY = k;
				}
			}
		}
		if ((distanceX == 0) && (distanceY == 0))
			return;
		// The duration is four times the longer move, so distances 60 and -20 give 240. A zero
		// result starts no tween.
		if (distanceX != 0)
			if (distanceY == 0)
				k = Math.abs(distanceX);
			else
				k = Math.abs(distanceX) > Math.abs(distanceY) ? Math.abs(distanceX) : Math.abs(distanceY);
		else
			k = Math.abs(distanceY);
		m = k * 4;
		if (m == 0)
			return;
		// The tweens yield values from 0 toward -distanceX and -distanceY. onUpdate adds them to the offsets saved
		// in moveFromX and moveFromY.
		moveXAnim = Tween.linear(-distanceX, m);
		moveYAnim = Tween.linear(-distanceY, m);
		logger.debug("auto move dis:" + distanceX + "," + distanceY + "   duration:" + m);
		moveFromX = offsetX;
		moveFromY = offsetY;
		moveXAnim.setDelay(0L);
		moveYAnim.setDelay(0L);
		moveXAnim.begin();
		moveYAnim.begin();
	}

	/**
	 * Replaces the image in slot with the result of reflect using the edit settings, then grows
	 * the component by the added size. Types 1 and 2 widen it by editDeltaX plus editPadding, and
	 * other types make it taller by editDeltaY plus editPadding. Nothing happens when editing is
	 * off, editType is 0, the slot is out of range, or reflect returns null.
	 */
	private void applyEdit(int slot) {
		if ((editing) && (editType != 0) &&
				(images != null) && (slot >= 0) && (slot < images.length)) {
			BitmapImage reflected = images[slot].reflect(editType, editDeltaX, editDeltaY, editX, editY, editPadding, editAngle);
			if (reflected != null) {
				images[slot] = reflected;
				if (slot == 0)
					editedImage0 = reflected;
				if ((editType == 1) || (editType == 2)) {
					visibleBounds[2] += editDeltaX + editPadding;
					clipBounds[2] += editDeltaX + editPadding;
					width += editDeltaX + editPadding;
				} else {
					visibleBounds[3] += editDeltaY + editPadding;
					clipBounds[3] += editDeltaY + editPadding;
					height += editDeltaY + editPadding;
				}
				// Only the current slot's frame size follows the new image; other slots get theirs
				// in showFrame.
				if (currentIndex == slot) {
					frameWidth = reflected.getWidth();
					frameHeight = reflected.getHeight();
				}
			}
		}
	}

	/**
	 * Reports whether a cached file exists for the image number, trying the .jpg name before the
	 * .png one. It is always false while cacheEnabled is off.
	 */
	private boolean isCached(int imageNumber) {
		if (!cacheEnabled)
			return false;

		String key = cacheKey(imageNumber);
		File cacheFile = new File(GameConfig.storageRoot + key + ".jpg");
		if ((cacheFile.isFile()) && (cacheFile.exists()))
			return true;

		cacheFile = new File(GameConfig.storageRoot + key + ".png");
		return (cacheFile.isFile()) && (cacheFile.exists());
	}

	// cache file names keep at most the last 64 characters
	private String cacheKey(int imageNumber) {
		String key;
		// Without a source key, the component name keys the file, so the name gallery and image 3
		// give gallery@3. Truncating keeps the tail, which holds the image number.
		if ((sourceKey == null) || (sourceKey.length() == 0))
			key = name + "@" + imageNumber;
		else
			key = PalmUtils.urlEncode(sourceKey + "@" + imageNumber);
		if (key.length() > 64)
			key = key.substring(key.length() - 64, key.length());
		return key;
	}

	/**
	 * Replays the current effectType for a new sprite-sheet cell without touching the offsets or
	 * frame size.
	 */
	private void resetFrame(int imageNumber) {
		startEffect(imageNumber);
	}

	/**
	 * Moves the scroll offsets by a drag delta, clamped so each edge may pull away from the view
	 * by at most a quarter of the smaller of frame and view size. While boundHit is set, no
	 * pulling away is allowed. Returns false when nothing moves.
	 */
	private boolean canScrollBy(int deltaX, int deltaY)
	{
		if ((deltaX == 0) && (deltaY == 0))
			return false;

		int[] bounds = computeBounds();
		int maxOverhangX = frameWidth < width - paddingLeft - paddingRight ? frameWidth / 4 : (width - paddingLeft - paddingRight) / 4;
		int maxOverhangY = frameHeight < height - paddingTop - paddingBottom ? frameHeight / 4 : (height - paddingTop - paddingBottom) / 4;
		if (boundHit)
			maxOverhangY = maxOverhangX = 0;
		int left = bounds[0];
		int right = bounds[1];
		int top = bounds[2];
		int bottom = bounds[3];
		// When the frame would leave a gap on that side even at offset 0, as a small frame does,
		// the limit counts from that gap instead of from zero.
		int leftLimit = bounds[0] - offsetX < 0 ? bounds[0] - offsetX - maxOverhangX : -maxOverhangX;
		int rightLimit = bounds[1] + offsetX < 0 ? bounds[1] + offsetX - maxOverhangX : -maxOverhangX;
		int topLimit = bounds[2] - offsetY < 0 ? bounds[2] - offsetY - maxOverhangY : -maxOverhangY;
		int bottomLimit = bounds[3] + offsetY < 0 ? bounds[3] + offsetY - maxOverhangY : -maxOverhangY;
		// Example from the computeBounds case: left is 100 and leftLimit is -60, so a deltaX of
		// 200 is cut to 160. offsetX goes from 100 to -60, leaving a 60-pixel gap at the left.
		if (deltaX > 0) {
			if (left - deltaX < leftLimit)
				deltaX = left - leftLimit;
		}
		else if ((deltaX < 0) &&
				(right + deltaX < rightLimit))
			deltaX = rightLimit - right;

		if (deltaY > 0) {
			if (top - deltaY < topLimit)
				deltaY = top - topLimit;
		}
		else if ((deltaY < 0) &&
				(bottom + deltaY < bottomLimit))
			deltaY = bottomLimit - bottom;

		logger.debug(" scroll dis: x-->" + deltaX + " y-->" + deltaY);
		if ((deltaX == 0) && (deltaY == 0))
			return false;

		// A positive delta lowers the offset, which moves the frame right or down on screen.
		offsetX = (-deltaX + offsetX);
		offsetY = (-deltaY + offsetY);
		return true;
	}

	/**
	 * Stops any fling or snap-back and starts the transition in effectType for image number
	 * imageNumber. The motion is stopped and autoScan is cleared even when no effect plays.
	 */
	private void startEffect(int imageNumber) {
		moveXAnim = null;
		moveYAnim = null;
		flingX = 0;
		flingY = 0;
		accelX = 0;
		accelY = 0;
		autoScan = false;
		if (random == null)
			random = new Random();
		// Direction 0 to 3 picks the side or corner that effects 0, 3, 4, 5 and 8 work from when
		// they paint.
		effectDirection = random.nextInt(4);
		if ((effectType < 0) || (effectType > 9))
			return;

		if (imageNumber < 0)
			return;

		effectRunning = true;
		effectAnim = null;
		switch (effectType) {
		// Effect 0 wipes the snapshot away from one side; the tween gives the width or height of
		// the part still covered.
		case 0:
			createSnapshot();
			if (effectDirection == 0)
				effectAnim = Tween.create(width, 0, effectDuration);
			else if (effectDirection == 1)
				effectAnim = Tween.create(0, width, effectDuration);
			else if (effectDirection == 2)
				effectAnim = Tween.create(height, 0, effectDuration);
			else
				effectAnim = Tween.create(0, height, effectDuration);
			break;
		// Effect 1 renders pageBuffer and falls through to effect 2, so both take a snapshot and
		// an alpha tween from 256 down to 0. Effect 1 fades the buffer in, while effect 2 draws
		// the image directly.
		case 1:
			createSceneBuffer();
		case 2:
			createSnapshot();
			effectAnim = Tween.create(256, 0, effectDuration);
			break;
		case 3:
			createSnapshot();
			// A stripeCount of 0 or less is set back to 6 before the blinds effect divides by it.
			if (stripeCount <= 0) {
				stripeCount = 6;
			}
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 4:
			createSnapshot();
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 5:
			createSnapshot();
			createSceneBuffer();
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 6:
			createSnapshot();
			createSceneBuffer();
			effectDirection = random.nextInt(5);
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 7:
			createSnapshot();
			// Effect 7 renders only the visible part of the frame, at most the content area,
			// placed at the buffer's left, centre or right edge to match the alignment bits.
			if ((images != null) && (images[currentIndex] != null)) {
				int bufferWidth = width - paddingLeft - paddingRight;
				int bufferHeight = height - paddingTop - paddingBottom;
				int bufferAnchorX = 0;
				int bufferAnchorY = 0;
				if (frameWidth < bufferWidth) {
					bufferWidth = frameWidth;
					bufferAnchorX = 0;
				} else if ((alignFlags & 0x1) == 1) {
					bufferAnchorX = bufferWidth >> 1;
				} else if ((alignFlags & 0x8) == 8) {
					bufferAnchorX = bufferWidth;
				} else {
					bufferAnchorX = 0;
				}
				if (frameHeight < bufferHeight) {
					bufferHeight = frameHeight;
					bufferAnchorY = 0;
				} else if ((alignFlags & 0x2) == 2) {
					bufferAnchorY = bufferHeight >> 1;
				} else if ((alignFlags & 0x20) == 32) {
					bufferAnchorY = bufferHeight;
				} else {
					bufferAnchorY = 0;
				}
				// This buffer holds only the visible part of the frame and is created anew for
				// each rotate effect. It is dropped once the effect ends.
				pageBuffer = GameMidlet.getMainCanvas().createImage(bufferWidth, bufferHeight);
				pageBuffer.clear();
				pageBuffer.getPixelAccessor().drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, bufferAnchorX - offsetX, bufferAnchorY - offsetY, alignFlags);
			}
			effectSign = (random.nextInt(2) == 0 ? -1 : 1);
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 8:
			createSnapshot();
			createSceneBuffer();
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		case 9:
			createSnapshot();
			// Example: a 240 by 320 content area with dissolveCell 10 has 25 columns and 33 rows,
			// so 825 cells, numbered row by row.
			int cols = (width - paddingLeft - paddingRight) / dissolveCell + 1;
			int rows = (height - paddingTop - paddingBottom) / dissolveCell + 1;
			cellCount = (cols * rows);
			if (pendingCells == null)
				pendingCells = new Vector();
			if (doneCells == null)
				doneCells = new Vector();
			pendingCells.clear();
			doneCells.clear();
			for (int k = 0; k < rows; k++)
				for (int m = 0; m < cols; m++)
					pendingCells.addElement(new Short((short)(cols * k + m)));
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		default:
			effectRunning = false;
			return;
		}

		// onImageBufferAnimStart is posted and the tween begins only for a known effect; effect 8
		// also vibrates for 100.
		if (effectAnim != null) {
			logger.debug("start effect animation:" + effectType);
			postEvent("onImageBufferAnimStart");
			if (effectType == 8)
				GameMidlet.getEngine().vibrate(100);
			effectAnim.setDelay(0L);
			effectAnim.begin();
		}
	}

	/**
	 * Scrolls an image larger than the content area with key codes 1, 2, 4 and 8. Event type 21
	 * starts a fling of 500 times scrollSpeed, type 22 adds 200 of acceleration in the same
	 * direction, and type 23 sets 1000 of deceleration against it; onUpdate turns these into
	 * movement. Keys are ignored while an effect plays.
	 */
	@Override
	protected final byte handleKey(byte keyEventType, int keyCode)
	{
		if (effectRunning) {
			return 2;
		}

		byte result = super.handleKey(keyEventType, keyCode);
		if ((result == 1) || (result == 3)) {
			return result;
		}

		// There is nothing to scroll when there is no image or the frame fits the content area on
		// both axes.
		if ((images == null) || (images[currentIndex] == null) || ((frameWidth <= width - paddingLeft - paddingRight) && (frameHeight <= height - paddingTop - paddingBottom)))
		{
			return result;
		}
		if ((keyCode != 1) && (keyCode != 2) && (keyCode != 4) && (keyCode != 8))
		{
			return result;
		}
		if ((keyEventType != 21) && (keyEventType != 22)) {
			if (keyEventType == 23) {
				switch (keyCode) {
				case 1:
					accelY = (-scrollSpeed * 1000);
					break;
				case 2:
					accelY = (scrollSpeed * 1000);
					break;
				case 4:
					accelX = (-scrollSpeed * 1000);
					break;
				case 8:
					accelX = (scrollSpeed * 1000);
				}
			}
			return result;
		}

		int[] bounds = computeBounds();
		if (clipBounds == null) {
			return result;
		}

		int left = bounds[0];
		int right = bounds[1];
		int top = bounds[2];
		int bottom = bounds[3];
		boolean canMove = false;

		// Each key checks the edge it moves towards. At an edge, canMove stays false, and boundHit
		// is set only when the matching bound event posted on event 21 returns 1. Away from an
		// edge, event 21 sets boundHit so the fling cannot overhang. With GameConfig.hasPendingSms
		// set, each key checks the opposite edge, matching the negative scrollSpeed that
		// updateLayout sets.
		switch (keyCode)
		{
		case 1:
			if (!GameConfig.hasPendingSms)
				if (top <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferTopBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			else
				if (bottom <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferBottomBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			break;
		case 2:
			if (!GameConfig.hasPendingSms)
				if (bottom <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferBottomBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			else
				if (top <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferTopBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			break;
		case 4:
			if (!GameConfig.hasPendingSms)
				if (left <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferLeftBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			else
				if (right <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferRightBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			break;
		case 8:
			if (!GameConfig.hasPendingSms)
				if (right <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferRightBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			else
				if (left <= 0) {
					boundHit = false;
					if ((keyEventType == 21) && (postEvent("onImageBufferLeftBound") == 1)) {
						boundHit = true;
						canMove = false; break;
					}
				}
				else {
					if (keyEventType == 21)
						boundHit = true;
					canMove = true; break;
				}
			break;
		case 16:
			flingY = (flingX = accelX = accelY = 0);
			canMove = true;
		}

		// A fling already running keeps keys active, and elastic lets keys move even at an edge.
		if ((flingX != 0) || (flingY != 0)) {
			canMove = true;
		}
		if ((canMove) || (elastic)) {
			if (keyEventType == 21)
			{
				// Resetting lastFrameTime keeps the first fling step from counting time before the
				// key, and dropping the snap-back tweens hands the offsets to the fling.
				lastFrameTime = System.currentTimeMillis();
				moveXAnim = null;
				moveYAnim = null;
				switch (keyCode) {
				case 1:
					flingY = (scrollSpeed * 500);
					return 1;
				case 2:
					flingY = (-scrollSpeed * 500);
					return 1;
				case 4:
					flingX = (scrollSpeed * 500);
					return 1;
				case 8:
					flingX = (-scrollSpeed * 500);
					return 1;
				case 16:
					flingX = (accelX = flingY = accelY = 0);
				}

				return 1;
			}

			switch (keyCode) {
			case 1:
				accelY = (scrollSpeed * 200);
				return 1;
			case 2:
				accelY = (-scrollSpeed * 200);
				break;
			case 4:
				accelX = (scrollSpeed * 200);
				return 1;
			case 8:
				accelX = (-scrollSpeed * 200);
			}
			return 1;
		}

		return result;
	}

	public final void setBackgroundImage(BitmapImage image) {
		backgroundImage = image;
	}

	/**
	 * Takes an image for image number imageNumber, or -1 for the next one in order, and places it
	 * in the ring, making it current when autoScan allows. It then chains the next request when a
	 * direction mode is active, posts onImageLoadEnd, applies any edit and saves the image to the
	 * cache. A null image is ignored.
	 */
	public final void addImage(BitmapImage image, int imageNumber) {
		if (image == null) {
			return;
		}
		loadingImage = false;
		int editSlot = -1;

		// The first image creates the ring and resets all counters. It is shown without an effect.
		if (images == null)
		{
			backgroundImage = null;
			if (bufferSize <= 0)
				bufferSize = 1;
			images = new BitmapImage[bufferSize];
			images[0] = image;
			backCount = 0;
			currentIndex = 0;
			backHead = 0;
			frontHead = 0;
			loadedCount = 1;
			nextMode = (prevMode = false);
			int[] frameSize = this.frameSizes == null ? null : (int[])this.frameSizes.get("0");
			this.frameCol = 0;
			this.frameRow = 0;
			if (frameSize != null) {
				frameWidth = frameSize[0];
				frameHeight = frameSize[1];
				editSlot = 0;
			} else {
				frameWidth = images[currentIndex].getWidth();
				frameHeight = images[currentIndex].getHeight();
				editSlot = 0;
			}
		}
		else {
			// Loading both ways at once, or a mode together with a pending request in the same
			// direction, is an inconsistent state, and the image is dropped.
			if (((prevMode) && (nextMode)) || ((prevMode) && (prevPending)) || ((nextMode) && (nextPending)))
			{
				logger.debug("state error!");
				return;
			}

			if (prevMode) {
				prevMode = (prevPending = false);
				if (backCount <= 0) {
					return;
				}
				// Going back fills the slot before backHead. Example: with bufferSize 3, backHead
				// 1, frontHead 0 and backCount 1, the slot is 0, which is frontHead. The newest
				// image is dropped, frontHead moves to 2 and backCount becomes 0, the number of
				// the image now at backHead.
				int slot = (backHead - 1 + bufferSize) % bufferSize;
				if ((slot == currentIndex) && (!autoScan)) {
					return;
				}
				if (slot == frontHead) {
					frontHead = ((frontHead - 1 + bufferSize) % bufferSize);
					backCount -= 1;
				}
				backHead = slot;
				if (loadedCount < bufferSize)
					loadedCount += 1;
				images[backHead] = image;
				if ((autoScan) && (!nextPending)) {
					currentIndex = backHead;
					showFrame(backCount, false);
				}
				editSlot = backHead;
			} else {
				// A single-image browser replaces the current slot in place, with no effect and no
				// edit.
				if (maxImages == 1) {
					images[currentIndex] = image;
					editSlot = -1;
				} else {
					if (nextMode) {
						nextMode = (nextPending = false);
					}
					if (backCount + loadedCount >= maxImages) {
						return;
					}
					// Example: with bufferSize 3 and slots 0 to 2 holding images 0 to 2, image 3
					// goes into slot 0. That slot is backHead, so backHead moves to 1 and
					// backCount becomes 1, and backCount plus loadedCount is 4, the next image to
					// fetch.
					int slot = (frontHead + 1) % bufferSize;
					if ((slot == currentIndex) && (!autoScan)) {
						return;
					}
					if (slot == backHead) {
						backHead = ((backHead + 1) % bufferSize);
						backCount += 1;
					}
					frontHead = slot;
					if (loadedCount < bufferSize)
						loadedCount += 1;
					images[frontHead] = image;
					if ((autoScan) && (!prevPending)) {
						currentIndex = frontHead;
						if (imageNumber == -1)
							imageNumber = backCount + loadedCount - 1;
						if ((!isCached(imageNumber)) && (cacheEnabled)) {
							PalmUtils.saveBitmapToFile(image, cacheKey(imageNumber));
						}
						showFrame(backCount + loadedCount - 1, true);
					}
					editSlot = frontHead;
				}
			}
		}
		// Any accepted image makes the content ready, and a queued request in the other direction
		// now becomes the active mode.
		this.loadProgress = 100;
		this.loadState = 2;
		if (prevPending) {
			prevPending = false;
			prevMode = true;
		} else if (nextPending) {
			nextPending = false;
			nextMode = true;
		}
		// While a direction mode is active, the next image that way is requested at once. tag
		// carries its number, and a reply of 1 marks a load as outstanding.
		if (nextMode) {
			tag = new Integer(this.backCount + this.loadedCount);
			if (1 == postEvent("onImageBufferLoading")) {
				loadingImage = true;
			}
			if (autoScan) {
				if (postEvent("onImageBufferWaitLoading") != 1) {
					loadState = 1;
				}
				loadProgress = 0;
			}
		} else if (prevMode) {
			tag = new Integer(this.backCount - 1);
			if (1 == postEvent("onImageBufferLoading")) {
				loadingImage = true;
			}
			if (autoScan) {
				if (postEvent("onImageBufferWaitLoading") != 1) {
					loadState = 1;
				}
				loadProgress = 0;
			}
		} else {
			// With no mode active, autoScan is cleared so later arrivals do not change the view.
			autoScan = false;
		}
		postEvent("onImageLoadEnd");
		if ((parent != null) && ((parent instanceof PageListPanel))) {
			((PageListPanel)parent).requestInit();
		}
		// editSlot stays -1 when no edit applies, and applyEdit ignores that.
		applyEdit(editSlot);
		if (imageNumber == -1)
			imageNumber = backCount + loadedCount - 1;
		if ((!isCached(imageNumber)) && (cacheEnabled)) {
			String key = cacheKey(imageNumber);
			PalmUtils.saveBitmapToFile(image, key);
			logger.debug("save image " + key + " to cache");
		}
	}

	@Override
	public final void updateLayout(boolean parentChanged) {
		// A zero width or height is derived from contentWidth or contentHeight plus padding before
		// the superclass lays out.
		if (this.width == 0) {
			this.width = (this.contentWidth + this.paddingLeft + this.paddingRight);
		}
		if (this.height == 0) {
			this.height = (this.contentHeight + this.paddingTop + this.paddingBottom);
		}
		super.updateLayout(parentChanged);
		// The loader and glyph images are fetched once; onUpdate and the placeholder painting rely
		// on them.
		if (!this.resourcesLoaded)
		{
			this.loader = GameMidlet.getMainCanvas().getNetHandler();
			this.signImage = PalmUtils.loadImage("picsign.png");
			this.numberImage = PalmUtils.loadImage("num.png");
			this.resourcesLoaded = true;
		}
		if ((images != null) && (images[0] != editedImage0))
			applyEdit(0);

		// horizontalAlign2 values 1, 2 and anything else anchor at the left, centre and right of
		// the content area with bits 4, 1 and 8. verticalAlign2 values 4, 5 and anything else do
		// the same vertically with bits 16, 2 and 32.
		this.alignFlags = 0;
		if (horizontalAlign2 == 1)
		{
			anchorX2 = 0;
			alignFlags |= 4;
		} else if (horizontalAlign2 == 2) {
			anchorX2 = (width - paddingLeft - paddingRight >> 1);
			alignFlags |= 1;
		} else {
			anchorX2 = (width - paddingRight - paddingLeft);
			alignFlags |= 8;
		}
		if (verticalAlign2 == 4)
		{
			anchorY2 = 0;
			alignFlags |= 16;
		} else if (verticalAlign2 == 5) {
			anchorY2 = (height - paddingTop - paddingBottom >> 1);
			alignFlags |= 2;
		} else {
			anchorY2 = (height - paddingBottom - paddingTop);
			alignFlags |= 32;
		}
		// A pending SMS flag reverses key scrolling, and handleKey checks the opposite edges to
		// match.
		if (GameConfig.hasPendingSms)
			scrollSpeed = -1;
	}

	// pairs of image index and effect type
	public final void setRandomEffects(int[] pairs) {
		// Example: {0, 3, 2, 9} gives image 0 effect 3 and image 2 effect 9. A trailing odd value
		// and image numbers outside 0 to maxImages - 1 are skipped.
		if ((pairs == null) || (pairs.length == 0))
			return;
		if (randomEffects == null) {
			randomEffects = new Hashtable();
		}
		int length = pairs.length;
		for (int j = 0; j < length >> 1; j++) {
			int imageNumber = pairs[(j << 1)];
			int effect = pairs[((j << 1) + 1)];
			if ((imageNumber < 0) || (imageNumber >= maxImages)) {
				continue;
			}
			randomEffects.put("" + imageNumber, new Integer(effect));
		}
	}

	@Override
	public final void clearPointerSink()
	{
		// When the drag ends, the frame snaps back from any overhang.
		super.clearPointerSink();
		startSnapBack();
	}

	@Override
	public final void clearPointerRoot()
	{
		// When the root pointer is released, a pinch in progress is made lasting.
		super.clearPointerRoot();
		applyPinchScale();
	}

	public final boolean getText() {
		// True only once loadState is 2.
		return loadState == 2;
	}

	/**
	 * Starts loading the first image, from state 0 only. Image 0 comes from the cache when
	 * present; otherwise a script event submits sourceKey. Without a source key the browser goes
	 * straight to ready with nothing to show.
	 */
	public final void requestLoad() {
		if (loadState != 0) {
			return;
		}

		if ((images == null) && (isCached(0))) {
			addImage(PalmUtils.loadCachedImage(cacheKey(0)), 0);
		} else {
			if (sourceKey != null) {
				ScriptEvent requestEvent = new ScriptEvent("onRequestImage");
				// sourceKey is escaped before it goes inside the quoted script argument, so a
				// quote, backslash or line break in it stays part of the string.
				requestEvent.loadScript("system.submit(\"" + quoteScriptString(sourceKey) + "\",\"this\",\"uiSize\",true);");

				requestEvent.binding = this;
				setTag(name);

				GameMidlet.getMainCanvas().gameCanvas.registerEvent(requestEvent);
				loadProgress = 0;
				loadState = 1;

				postEvent("onImageLoadStart");
			} else {
				loadState = 2;
			}
		}
	}

	/**
	 * Escapes backslashes, double quotes and line breaks for a double-quoted script string; for
	 * example, a"b becomes a\"b.
	 */
	private static String quoteScriptString(String text) {
		StringBuffer quoted = new StringBuffer(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '"')
				quoted.append('\\').append(c);
			else if (c == '\n')
				quoted.append("\\n");
			else if (c == '\r')
				quoted.append("\\r");
			else
				quoted.append(c);
		}
		return quoted.toString();
	}

	/**
	 * Steps to the next sprite-sheet cell if the current image has one, otherwise to the next
	 * image. Returns true when something new is shown, and false when an effect is running, a load
	 * must be waited for, or the sequence is over.
	 */
	public final boolean nextFrame()
	{
		if (images == null) {
			return false;
		}
		if (effectRunning) {
			return false;
		}
		// position is the current image's position counted from backHead, so backCount + position is its image
		// number.
		int position = (currentIndex - backHead + bufferSize) % bufferSize;
		int[] frameSize = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + (backCount + position));
		boolean frameChanged = false;
		if (frameSize != null) {
			int cols = this.images[this.currentIndex].getWidth() / frameSize[0];
			int rows = this.images[this.currentIndex].getHeight() / frameSize[1];
			cols = cols <= 0 ? 1 : cols;
			rows = rows <= 0 ? 1 : rows;
			// Cells advance left to right, then row by row. The new cell's index, cols times row
			// plus column, looks up its effect in pageEffects, and -1 plays none; with 4 columns,
			// row 1, column 0 is index 4.
			if (this.frameCol < cols - 1) {
				this.frameCol += 1;
				frameChanged = true;
			}
			else if (this.frameRow < rows - 1) {
				this.frameRow += 1;
				this.frameCol = 0;
				frameChanged = true;
			}
			if (frameChanged) {
				int[] frameEffects = this.pageEffects == null ? null : (int[])this.pageEffects.get("" + (backCount + position));
				int frameNumber;
				if ((frameEffects != null) && ((frameNumber = cols * this.frameRow + this.frameCol) < frameEffects.length))
					this.effectType = frameEffects[frameNumber];
				else
					this.effectType = -1;
				resetFrame(backCount + position);
			}
		}
		if (frameChanged) {
			return true;
		}
		int nextPosition = (currentIndex - backHead + bufferSize) % bufferSize + 1;
		// Example: with maxImages 5, backCount 2 and the current image at position 2, that image
		// is number 4, the last, so position 3 would be 5 and the scan ends.
		if (backCount + nextPosition >= maxImages) {
			postEvent("onImageScanOver");
			return false;
		}

		// A queued backward request is dropped in favour of going forward.
		if ((loadingImage) && (prevPending)) {
			prevMode = (prevPending = false);
		}

		// The current image is the newest held, so the next one has to be fetched before moving.
		if ((frontHead - currentIndex + bufferSize) % bufferSize <= 0) {
			// Already loading forward: just wait. The wait is signalled once, and autoScan makes
			// the arrival show itself.
			if (nextMode) {
				if (!autoScan) {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 1;
					}
					autoScan = true;
				}
				return false;
			}

			if (nextPending) {
				return false;
			}
			loadProgress = 0;
			autoScan = true;

			// Another load is outstanding. Behind a backward load, the forward request is queued
			// as nextPending; otherwise the outstanding load becomes the forward one.
			if (loadingImage) {
				if (prevMode) {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 0;
					}
					nextPending = true;
					nextMode = false;
				} else {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 1;
					}
					nextMode = true;
				}
				return false;
			}

			if (postEvent("onImageBufferWaitLoading") != 1) {
				loadState = 1;
			}
			// If the image is not cached, the script is asked for it and autoScan shows it on
			// arrival. If it is cached, it is added synchronously with autoScan off, so it is
			// stored without being shown and the step below moves onto it.
			if (!isCached(backCount + loadedCount)) {
				tag = new Integer(backCount + loadedCount);
				if (1 == postEvent("onImageBufferLoading")) {
					loadingImage = true;
					nextMode = true;
					nextPending = (prevMode = prevPending = false);
				}
				return false;
			}

			loadingImage = true;
			nextMode = true;
			nextPending = (prevMode = prevPending = false);
			autoScan = false;

			addImage(PalmUtils.loadCachedImage(cacheKey(backCount + loadedCount)), backCount + loadedCount);
			// Recomputed because adding to a full ring moves backHead.
			nextPosition = (currentIndex - backHead + bufferSize) % bufferSize + 1;
		}
		loadState = 2;
		// autoScan still set here means a wait was in progress, so the end of loading is announced
		// before stepping.
		if (autoScan) {
			autoScan = false;
			postEvent("onImageLoadEnd");
		}
		currentIndex = ((currentIndex + 1) % bufferSize);
		showFrame(nextPosition + backCount, true);
		return true;
	}

	/**
	 * Mirror of nextFrame: steps back a sprite-sheet cell, then back an image, fetching image
	 * backCount - 1 when the current image is the oldest held.
	 */
	public final boolean prevFrame()
	{
		if (images == null) {
			return false;
		}
		if (effectRunning) {
			return false;
		}
		int position = (currentIndex - backHead + bufferSize) % bufferSize;
		int[] frameSize = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + (backCount + position));
		boolean frameChanged = false;
		if (frameSize != null) {
			int cols = this.images[this.currentIndex].getWidth() / frameSize[0];
			this.images[this.currentIndex].getHeight();
			cols = cols <= 0 ? 1 : cols;
			// Going back wraps from column 0 to the last column of the row above.
			if (this.frameCol > 0) {
				this.frameCol -= 1;
				frameChanged = true;
			}
			else if (this.frameRow > 0) {
				this.frameRow -= 1;
				this.frameCol = (cols - 1);
				frameChanged = true;
			}
			if (frameChanged) {
				int[] frameEffects = this.pageEffects == null ? null : (int[])this.pageEffects.get("" + (backCount + position));
				int frameNumber;
				if ((frameEffects != null) && ((frameNumber = cols * this.frameRow + this.frameCol) < frameEffects.length))
					this.effectType = frameEffects[frameNumber];
				else
					this.effectType = -1;
				resetFrame(backCount + position);
			}
		}
		if (frameChanged) {
			return true;
		}
		int currentPosition = (currentIndex - backHead + bufferSize) % bufferSize;

		// Already at image 0, the first of the sequence.
		if ((currentPosition == 0) && (backCount == 0)) {
			return false;
		}
		// A queued forward request is dropped in favour of going back.
		if (loadingImage) {
			if (nextPending) {
				nextMode = (nextPending = false);
			}
		}
		if (currentPosition <= 0) {
			if (prevMode) {
				if (!autoScan) {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 1;
					}
					autoScan = true;
				}
				return false;
			}

			if (prevPending) {
				return false;
			}
			loadProgress = 0;
			autoScan = true;

			if (loadingImage) {
				if (nextMode) {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 0;
					}
					prevPending = true;
					prevMode = false;
				} else {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						loadState = 1;
					}
					prevMode = true;
				}
				return false;
			}

			if (postEvent("onImageBufferWaitLoading") != 1) {
				loadState = 1;
			}
			if (!isCached(backCount - 1)) {
				tag = new Integer(backCount - 1);
				if (1 == postEvent("onImageBufferLoading")) {
					loadingImage = true;
					nextMode = false;
					prevMode = true;
					nextPending = (prevPending = false);
				}
				return false;
			}

			loadingImage = true;
			nextMode = false;
			nextPending = false;
			prevMode = true; prevPending = false;
			autoScan = false;

			addImage(PalmUtils.loadCachedImage(cacheKey(backCount - 1)), backCount - 1);
			currentPosition = (currentIndex - backHead + bufferSize) % bufferSize;
		}
		loadState = 2;
		if (autoScan) {
			autoScan = false;
			postEvent("onImageLoadEnd");
		}
		currentIndex = ((currentIndex - 1 + bufferSize) % bufferSize);
		// The new current slot holds image number backCount plus the old position minus 1, shown
		// from its last cell.
		showFrame(currentPosition + backCount - 1, false);
		return true;
	}

	public final String saveCurrentFrame() {
		// Saves the current image under the cache key of its image number and returns what
		// PalmUtils.saveBitmapToFile returns.
		return PalmUtils.saveBitmapToFile(images[currentIndex], cacheKey(backCount + (currentIndex - backHead + bufferSize) % bufferSize));
	}

	public final BitmapImage getCurrentImage() {
		return (images == null) || (images.length == 0) ? null : images[currentIndex];
	}

	public final int getCacheCount() {
		// Counts cached files whose names start with name@, the prefix cacheKey uses when there is
		// no source key.
		return PalmUtils.getCacheSizeFor(name + "@");
	}

	public final void clearCache() {
		// Deletes cached files with the name@ prefix; keys built from a source key are not matched
		// by it.
		PalmUtils.deleteCacheFiles(name + "@");
	}

	/**
	 * After the superclass, handles event 29, which carries drag deltas; event 31, which carries a
	 * focus point and scale; event 33, which ends a pinch; and event 50. Returns 2 for anything it
	 * does not take.
	 */
	@Override
	protected final byte dispatchPointer(byte eventType, TouchState pointer)
	{
		byte result = super.dispatchPointer(eventType, pointer);
		if (result == 1) {
			return result;
		}
		if (result == 3) {
			return result;
		}
		switch (eventType) {
		case 29:
			// The browser claims the drag when it already holds the sink, or holds more than one
			// slot, or multi-touch is on. boundHit forbids overhang while dragging, and a drag
			// that cannot move gives the sink back and returns 2.
			if ((rootEventSink) ||
					((images != null) && ((images.length > 1) || (multiTouch)))) {
				rootEventSink = true;
				boundHit = true;
				if (!canScrollBy(pointer.deltaX, pointer.deltaY))
				{
					rootEventSink = false;

					return 2;
				}
				return 1;
			}
			break;
		case 31:
			if (multiTouch) {
				if (images != null) {
					pointerRoot = true;
					pinching = true;
					if (pinchCenter == null)
						pinchCenter = new int[2];
					// The pinch centre is stored relative to the content area, the space that
					// applyPinchScale and the anchors use.
					pinchCenter[0] = ((int)pointer.focusX - x - paddingLeft);
					pinchCenter[1] = ((int)pointer.focusY - y - paddingTop);
					pinchScale = pointer.scale;
					return 1;
				}
			}
			break;
		case 33:
			applyPinchScale();
			return 1;
		case 50:
			// Event 50 stops any fling and clears boundHit.
			if ((flingX != 0) || (flingY != 0)) {
				flingY = (flingX = accelX = accelY = 0);
			}
			boundHit = false;
		}

		return 2;
	}

	/**
	 * Paints either the running transition or the state view: a placeholder for loadState 0 and 1,
	 * or the current frame for 2. Drawing starts clipped to visibleBounds.
	 */
	@Override
	public final void paintForeground(Graphics g)
	{
		if (visibleBounds == null) {
			return;
		}
		g.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);

		if ((effectRunning) && (effectAnim != null)) {
			// Most effects draw the new frame first and then the snapshot, or parts of it, on top.
			int tweenValue = effectAnim.value();
			switch (effectType) {
			case 0:
				if ((images != null) && (images[currentIndex] != null)) {
					g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				if (effectDirection == 0)
					g.setClip(x, y, tweenValue, height);
				else if (effectDirection == 1)
					g.setClip(x + tweenValue, y, width - tweenValue, height);
				else if (effectDirection == 2)
					g.setClip(x, y, width, tweenValue);
				else
					g.setClip(x, y + tweenValue, width, height - tweenValue);
				if (screenSnapshot != null)
					g.drawImage(screenSnapshot, x, y, 20);
				break;
			case 1:
				if (screenSnapshot != null)
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), tweenValue);
				if ((images != null) && (images[currentIndex] != null))
					g.drawImageAlpha(pageBuffer, x + paddingLeft + (width - paddingLeft - paddingRight >> 1), y + paddingTop + (height - paddingTop - paddingBottom >> 1), 256 - tweenValue);
				break;
			case 2:
				if ((images != null) && (images[currentIndex] != null)) {
					g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				if (screenSnapshot != null)
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), tweenValue);
				break;
			case 3: {
				if ((images != null) && (images[currentIndex] != null)) {
					g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				int stripeSize;
				switch (effectDirection) {
				case 0:
				case 1: {
					// Example: width 240 and 6 stripes give 40-pixel stripes. At tween 50 each
					// stripe of the snapshot is 20 pixels wide, shrinking from the side chosen by
					// the direction.
					stripeSize = width / stripeCount;
					if (stripeSize <= 0) {
						return;
					}
					int revealed = stripeSize * tweenValue / 100;
					for (int m = 0; m < stripeCount; m++) {
						if (effectDirection == 0)
							g.setClip(x + m * stripeSize, y, stripeSize - revealed, height);
						else {
							g.setClip(x + m * stripeSize + revealed, y, stripeSize - revealed, height);
						}
						g.drawImage(screenSnapshot, x, y, 20);
					}
					break;
				}
				default: {
					stripeSize = height / stripeCount;
					if (stripeSize <= 0) {
						return;
					}
					int revealed = stripeSize * tweenValue / 100;
					for (int m = 0; m < stripeCount; m++) {
						if (effectDirection == 2)
							g.setClip(x, y + m * stripeSize, width, stripeSize - revealed);
						else {
							g.setClip(x, y + m * stripeSize + revealed, width, stripeSize - revealed);
						}
						g.drawImage(screenSnapshot, x, y, 20);
					}
					break;
				}
				}
				break;
			}
			case 4: {
				if ((images != null) && (images[currentIndex] != null)) {
					g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				int cellWidth;
				int cellHeight;
				int revealed;
				switch (effectDirection) {
				case 0:
				case 1:
					// Odd rows are shifted half a cell left, so each row needs gridCols + 1 cells
					// to cover the width. The snapshot shows through each cell as it narrows.
					cellWidth = width / gridCols;
					cellHeight = height / gridRows;
					if ((cellWidth > 0) && (cellHeight > 0)) {
						revealed = cellWidth * tweenValue / 100;
						for (int n = 0; n < gridRows; n++)
						{
							for (int i1 = 0; i1 < gridCols + 1; i1++) {
								g.setClip(x + i1 * cellWidth - n % 2 * (cellWidth >> 1), y + n * cellHeight, cellWidth - revealed, cellHeight);
								g.drawImage(screenSnapshot, x, y, 20);
							}
						}
					}
					break;
				default:
					cellWidth = width / gridCols;
					cellHeight = height / gridRows;
					if ((cellWidth > 0) && (cellHeight > 0)) {
						revealed = cellHeight * tweenValue / 100;
						for (int n = 0; n < gridCols; n++) {
							for (int i1 = 0; i1 < gridRows + 1; i1++) {
								g.setClip(x + n * cellWidth, y + i1 * cellHeight - n % 2 * (cellHeight >> 1), cellWidth, cellHeight - revealed);
								g.drawImage(screenSnapshot, x, y, 20);
							}
						}
					}
				}
				break;
			}
			case 5: {
				if (screenSnapshot != null)
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (tweenValue * 256 / 100));
				if ((images != null) && (images[currentIndex] != null)) {
					int drawX;
					int drawY;
					if (effectDirection == 0) {
						// Example for direction 0: at tween 0 the buffer is drawn one full width
						// left of and one height above the content corner, and at tween 100
						// exactly on it.
						drawX = x + paddingLeft - this.width + this.width * tweenValue / 100;
						drawY = y + paddingTop - this.height + this.height * tweenValue / 100;
						g.drawImageScaled(pageBuffer, drawX, drawY, 20, tweenValue / 100.0F, (width >> 1) + drawX, drawY + (height >> 1));
					} else if (effectDirection == 1) {
						drawX = x + (width << 1) - paddingRight - width * tweenValue / 100;
						drawY = y + paddingTop - this.height + height * tweenValue / 100;
						g.drawImageScaled(pageBuffer, drawX, drawY, 24, tweenValue / 100.0F, drawX - (width >> 1), drawY + (height >> 1));
					} else if (effectDirection == 2) {
						drawX = x + paddingLeft - this.width + width * tweenValue / 100;
						drawY = y + (height << 1) - paddingBottom - height * tweenValue / 100;
						g.drawImageScaled(pageBuffer, drawX, drawY, 36, tweenValue / 100.0F, (width >> 1) + drawX, drawY - (height >> 1));
					} else {
						drawX = x + (width << 1) - paddingRight - width * tweenValue / 100;
						drawY = y + (height << 1) - paddingBottom - height * tweenValue / 100;
						g.drawImageScaled(pageBuffer, drawX, drawY, 40, tweenValue / 100.0F, drawX - (width >> 1), drawY - (height >> 1));
					}
				}
				break;
			}
			case 6:
				if (screenSnapshot != null) {
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (tweenValue * 256 / 100));
				}
				if ((images != null) && (images[currentIndex] != null))
				{
					// Effect 6 zooms pageBuffer about the component's centre; anchor 3 combines
					// the two centre bits.
					g.drawImageScaled(pageBuffer, x + (width >> 1), y + (height >> 1), 3, tweenValue / 100.0F, x + (width >> 1), y + (height >> 1));
				}
				break;
			case 7:
				if (screenSnapshot != null) {
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (tweenValue * 256 / 100));
				}

				if ((images != null) && (images[currentIndex] != null)) {
					// The angle is the tween times the absolute value of rotateAngle, divided by
					// 100, in effectSign's direction; with 360, halfway is 180.
					g.drawImageRotated(pageBuffer, x + paddingLeft + (pageBuffer.getWidth() >> 1), y + paddingTop + (pageBuffer.getHeight() >> 1), effectSign * tweenValue * Math.abs(rotateAngle) / 100, tweenValue);
				}

				break;
			case 8:
				if (screenSnapshot != null) {
					g.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (tweenValue * 256 / 100));
				}
				if ((images != null) && (images[currentIndex] != null)) {
					// effectSign flips on every paint, so the buffer jumps from side to side. The
					// amplitude falls from shakeAmplitude to 0, for example from 5 at the start to
					// 2 halfway.
					effectSign = (-effectSign);
					if (effectDirection % 2 == 0)
						g.drawImage(pageBuffer, x + paddingLeft + effectSign * (shakeAmplitude * (100 - tweenValue) / 100), y + paddingTop, 20);
					else {
						g.drawImage(pageBuffer, x + paddingLeft, y + paddingTop + effectSign * (shakeAmplitude * (100 - tweenValue) / 100), 20);
					}
				}

				break;
			case 9: {
				// Each paint moves cellCount times tween / 100, plus 1, random cells from pending
				// to done. cellCount shrinks with each pick, so it matches the size of
				// pendingCells and bounds the random index. In the first half the snapshot is the
				// background and the new frame shows through done cells; in the second half the
				// new frame is the background and the snapshot shows through the cells still
				// pending.
				long startTime = System.currentTimeMillis();
				int cols = (width - paddingLeft - paddingRight) / dissolveCell + 1;
				int cellsPerFrame = cellCount * tweenValue / 100 + 1;
				int j;
				int cell;
				int col;

				if (tweenValue < 50) {
					g.drawImage(screenSnapshot, x, y, 20);
					for (j = 0; (j < cellsPerFrame) && (cellCount > 0); j++) {
						short pick = (short)this.random.nextInt(cellCount--);
						doneCells.addElement(pendingCells.remove(pick));
					}
					for (j = 0; j < doneCells.size(); j++) {
						cell = ((Short)doneCells.elementAt(j)).intValue();
						col = cell % cols;
						int row = cell / cols;
						g.setClip(x + col * dissolveCell, y + row * dissolveCell, dissolveCell, dissolveCell);
						g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
				}
				else {
					if ((images != null) && (images[currentIndex] != null)) {
						g.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
					for (j = 0; (j < cellsPerFrame) && (cellCount > 0); j++) {
						short pick = (short)this.random.nextInt(cellCount--);
						doneCells.addElement(pendingCells.remove(pick));
					}
					for (j = 0; j < pendingCells.size(); j++) {
						cell = ((Short)pendingCells.elementAt(j)).intValue();
						col = cell % cols;
						int row = cell / cols;
						g.setClip(x + col * dissolveCell, y + row * dissolveCell, dissolveCell, dissolveCell);
						g.drawImage(screenSnapshot, x, y, 20);
					}
				}
				logger.debug("print MOVE_TYPE_DISSOLUTION effect,used time->" + (System.currentTimeMillis() - startTime));
			}
			}

			// Once effect 7 or 8 has ended, pageBuffer is dropped here as in onUpdate.
			if ((effectRunning) || ((effectType != 8) && (effectType != 7)))
				return;
			pageBuffer = null;
		}
		else
		{
			// Loading states show backgroundImage if set, stretched when scrollable. Otherwise
			// they show a filled box with a border, plus the sign glyph before loading or the
			// progress digits during it.
			switch (loadState) {
			case 0:
			case 1:
				if (backgroundImage != null) {
					if (scrollable) {
						g.drawImageStretched(backgroundImage, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					}
					else {
						g.drawImage(backgroundImage, x + paddingLeft, y + paddingTop, 20);
					}
					return;
				}
				g.setColor(backColor);
				g.fillRect(x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
				g.setColor(borderColor);
				g.drawRect(x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight - 1, height - paddingTop - paddingBottom - 1);

				if (loadState == 0) {
					g.drawImage(signImage, x + paddingLeft + digitPadding, y + paddingTop + digitPadding, 20);
				} else {
					// progress percentage, hundreds and tens shown only when needed
					numberX = (x + paddingLeft + digitPadding);
					numberY = (y + paddingTop + digitPadding);
					// Example: 57 skips the hundreds place, draws 5 and 7, and then the strip's
					// glyph at index 10 in a 5-pixel clip after the units.
					currentDigit = (loadProgress / 100);
					if (currentDigit > 0) {
						drawDigit(g, currentDigit, numberX, numberY);
					}
					numberX += digitWidth + 1;

					currentDigit = (loadProgress % 100 / 10);
					if (loadProgress >= 10) {
						drawDigit(g, currentDigit, numberX, numberY);
					}
					numberX += digitWidth + 1;

					currentDigit = (loadProgress % 10);
					drawDigit(g, currentDigit, numberX, numberY);
					numberX += digitWidth + 2;

					g.clipRect(numberX, numberY, 5.0F, digitHeight);
					g.drawImage(numberImage, numberX - digitWidth * 10, numberY, 20);
				}
				break;
			case 2:
				if ((images != null) && (images[currentIndex] != null)) {
					// A scaled copy from a finished pinch wins over the original.
					BitmapImage image = (scaledImages == null) || (scaledImages[currentIndex] == null) ? images[currentIndex] : scaledImages[currentIndex];
					// A frame size that differs from the image means a sprite-sheet cell, drawn as
					// a region. A single scrollable image is stretched to the content area, and
					// during a pinch the image is scaled live about the pinch centre.
					if ((frameWidth != image.getWidth()) || (frameHeight != image.getHeight()))
					{
						g.drawRegion(image, frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
					else if ((maxImages == 1) && (scrollable)) {
						g.drawImageStretched(image, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					}
					else if ((pinching) && (pinchCenter != null)) {
						g.drawImageScaled(image, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags, pinchScale, x + pinchCenter[0], y + pinchCenter[1]);
					}
					else
					{
						g.drawImage(image, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
				}
				else if (backgroundImage != null) {
					if (scrollable) {
						g.drawImageStretched(backgroundImage, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					} else {
						g.drawImage(backgroundImage, x + paddingLeft, y + paddingTop, 20);
					}
				}
			}
		}
	}

	// triples of image index, frame width and frame height
	public final void setFrameSizes(int[] sizes) {
		// Example: {1, 64, 48} makes image 1 a sheet of 64 by 48 cells. Entries outside 0 to
		// maxImages - 1 are skipped, and an entry whose number equals currentIndex resets the
		// frame at once.
		if ((sizes == null) || (sizes.length == 0)) {
			return;
		}
		int length = sizes.length;
		if (frameSizes == null)
			frameSizes = new Hashtable();
		for (int j = 0; j < length / 3; j++) {
			int imageNumber = sizes[(j * 3)];
			int entryWidth = sizes[(j * 3 + 1)];
			int entryHeight = sizes[(j * 3 + 2)];
			if ((imageNumber < 0) || (imageNumber >= maxImages))
				continue;
			frameSizes.put("" + imageNumber, new int[] { entryWidth, entryHeight });
			if (imageNumber == currentIndex) {
				this.frameCol = 0;
				this.frameRow = 0;
				frameWidth = entryWidth;
				frameHeight = entryHeight;
			}
		}
	}

	// records of image index, effect count and that many effect types
	public final void setPageEffects(int[] records)
	{
		// Example: {2, 3, 0, 4, 9} gives image 2 effects 0, 4 and 9 for its cells 0 to 2. A
		// negative number or a count of 0 stops parsing and keeps the records already stored; a
		// record cut short leaves its last effects at 0.
		if ((records == null) || (records.length == 0)) return;
		if (pageEffects == null) {
			pageEffects = new Hashtable();
		}
		int length = records.length;
		for (int j = 0; j < length; ) {
			int imageNumber = records[(j++)];
			int effectCount = records[(j++)];
			if ((imageNumber < 0) || (effectCount <= 0)) {
				logger.debug("page effect data error!");
				return;
			}
			int[] effects = new int[effectCount];
			for (int n = 0; (n < effectCount) && (j < length); n++) {
				effects[n] = records[(j++)];
			}
			pageEffects.put("" + imageNumber, effects);
		}
	}

	public final void setSourceKey(String key) {
		// A new key resets loadState to 0 so requestLoad runs again; null is ignored.
		if (key == null) {
			return;
		}
		this.loadState = 0;
		sourceKey = key;
		requestLoad();
	}

	/**
	 * Runs once per tick. It ends a finished effect with onImageBufferAnimEnd; otherwise it
	 * updates load progress or moves the frame by fling or snap-back. Then it preloads the next
	 * image while fewer than preloadAhead images are held ahead.
	 */
	@Override
	public final void onUpdate()
	{
		boolean shouldLoad = false;

		if ((effectRunning) && (effectAnim != null)) {
			if ((effectType < 0) || (effectType > 9) || (effectAnim == null))
			{
				effectRunning = false;
				return;
			}

			markRepaintNeeded();
			if (effectAnim.isFinished()) {
				if ((effectType == 8) || (effectType == 7))
					pageBuffer = null;
				effectRunning = false;
				effectAnim = null;
				postEvent("onImageBufferAnimEnd");
			}
		}
		else
		{
			int oldProgress;
			switch (loadState) {
			case 1: {
				oldProgress = loadProgress;
				int queueProgress;

				// Progress comes from the loader only when its queue size is 5. With 200 pending
				// and 50 buffered it reads (200 - 50) * 100 / 200 = 75, and taking the max keeps
				// the shown percentage from going back.
				if (loader.getQueueSize() == 5) {
					markRepaintNeeded();
					queueProgress = loader.getPendingCount();
					if (queueProgress == 0)
						queueProgress = 0;
					else {
						queueProgress = (queueProgress - loader.getBufferedCount()) * 100 / queueProgress;
					}

				}
				else {
					queueProgress = 0;
				}
				int newProgress = Math.max(oldProgress, queueProgress);

				if (newProgress != loadProgress) {
					loadProgress = newProgress;
				}
				break;
			}
			case 2:
				if ((flingX != 0) || (flingY != 0))
				{
					markRepaintNeeded();
					// Example: flingY 500 with accelY -1000 moves 500 * 0.1 - 1000 * 0.01 / 2 = 45
					// pixels over 0.1 s and slows to 400. After 0.5 s in all the speed reaches 0
					// and the fling stops.
					long elapsed = System.currentTimeMillis() - lastFrameTime;
					lastFrameTime = System.currentTimeMillis();
					float seconds = elapsed / 1000.0F;

					int startFlingY = flingY;
					int startFlingX = flingX;
					int distanceX = 0; int distanceY = 0;
					// distance from speed and deceleration; stop once the speed changes sign
					if (flingX != 0) {
						distanceX = (int)(flingX * seconds + accelX * seconds * seconds / 2.0F);
						flingX = (int)(flingX + accelX * seconds);
						if (startFlingX * flingX <= 0) {
							flingX = 0;
							accelX = 0;
						}
					}
					if (flingY != 0) {
						distanceY = (int)(flingY * seconds + accelY * seconds * seconds / 2.0F);
						flingY = (int)(flingY + accelY * seconds);
						if (flingY * startFlingY <= 0) {
							flingY = 0;
							accelY = 0;
						}
					}
					// When an edge stops the move or both speeds are spent, everything is zeroed
					// and a snap-back closes any overhang.
					if ((!canScrollBy(distanceX, distanceY)) || ((flingX == 0) && (flingY == 0)))
					{
						flingX = (flingY = accelX = accelY = 0);
						startSnapBack();
					}
				} else if ((moveXAnim != null) || (moveYAnim != null))
				{
					markRepaintNeeded();

					// Offsets are rebuilt from the saved start each tick rather than added up, so
					// the tween value is the total move so far.
					offsetX = moveFromX;
					offsetY = moveFromY;

					offsetX += moveXAnim.value();
					offsetY += moveYAnim.value();

					// Both tweens share one duration, so either one finishing ends the snap-back.
					if ((moveXAnim.isFinished()) || (moveYAnim.isFinished())) {
						moveXAnim = (moveYAnim = null);
					}
				}
			}
		}
		// Preloading needs no load outstanding, nothing animating, images left in the sequence,
		// and fewer than preloadAhead held images after the current one.
		shouldLoad = (!loadingImage) && (images != null) && (!effectRunning) && (moveXAnim == null) && (moveYAnim == null) && (backCount + loadedCount < maxImages) && ((frontHead - currentIndex + bufferSize) % bufferSize < preloadAhead);

		if (shouldLoad) {
			if (!isCached(backCount + loadedCount)) {
				shouldLoad = true;
			} else {
				// A cached next image is added at once; otherwise the script is asked for it
				// below.
				String key = cacheKey(backCount + loadedCount);
				addImage(PalmUtils.loadCachedImage(key), backCount + loadedCount);
				logger.debug("load image " + key + " from cache");
				shouldLoad = false;
			}
		}

		if (shouldLoad) {
			tag = new Integer(backCount + loadedCount);
			if (1 == postEvent("onImageBufferLoading")) {
				logger.debug("load image " + cacheKey(backCount + loadedCount) + " by asynchronized");
				loadingImage = true;
			}
		}
	}

	@Override
	public final void release()
	{
		// After the superclass release, drops the references to images, buffers, tweens and lookup
		// tables.
		super.release();
		images = null;
		random = null;
		screenSnapshot = null;
		pageBuffer = null;
		effectAnim = null;
		moveXAnim = (moveYAnim = null);
		if (randomEffects != null) {
			randomEffects.clear();
			randomEffects = null;
		}
		if (pendingCells != null) {
			pendingCells.clear();
			pendingCells = null;
		}
		if (doneCells != null) {
			doneCells.clear();
			doneCells = null;
		}
		if (frameSizes != null) {
			frameSizes.clear();
			frameSizes = null;
		}
		if (pageEffects != null) {
			pageEffects.clear();
			pageEffects = null;
		}
	}
}
