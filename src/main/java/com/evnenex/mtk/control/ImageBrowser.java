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

/**
 * Image viewer that keeps the images in a ring of bufferSize slots, plays a transition effect when
 * the page changes, and scrolls, flings and pinch-scales an image that is larger than the content
 * area. The slot at backHead is the oldest kept image and frontHead the newest. backCount counts
 * the images dropped before backHead, so slot s shows image number backCount + (s - backHead +
 * bufferSize) % bufferSize.
 */
public final class ImageBrowser extends UiComponent
{

	public String sourceKey;
	public int contentWidth;
	public int contentHeight;
	private BitmapImage[] images = null;
	private int zeroInset = 0;
	private final byte stateIdle = 0;
	private final byte stateLoading = 1;
	private final byte stateReady = 2;
	private byte loadState = 0;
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
	private BitmapImage editedImage0 = null;
	public BitmapImage backgroundImage = null;
	private int anchorX2 = 0;
	private int anchorY2 = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int moveFromX = 0;
	private int moveFromY = 0;
	private int alignFlags = 20;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameCol = 0;
	private int frameRow = 0;
	public int maxImages = 1;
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
	private int backCount = 0;
	private int currentIndex = 0;
	private int backHead = 0;
	private int frontHead = 0;
	private int loadedCount = 0;
	private boolean loadingImage = false;
	private boolean prevPending = false;
	private boolean prevMode = false;
	private boolean nextMode = false;
	private boolean nextPending = false;
	private boolean autoScan = true;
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
	private int effectSign = 1;
	private Hashtable randomEffects = null;
	private Vector pendingCells;
	private Vector doneCells;
	private int cellCount;
	private int flingX;
	private int flingY;
	private int accelX;
	private int accelY;
	private long lastFrameTime;
	private int scrollSpeed = 1;
	private Hashtable frameSizes = null;
	private Hashtable pageEffects = null;
	private boolean boundHit = false;
	private int[] pinchCenter = null;
	private float pinchScale = 1.0F;
	private float imageScale = 1.0F;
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
		paddingLeft = paddingRight = paddingTop = paddingBottom = zeroInset;
	}

	private void showFrame(int paramInt, boolean paramBoolean) {
		// Frame sizes are keyed by the image number written as a decimal string. Without an entry,
		// the whole image is one frame.
		int[] arrayOfInt = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + paramInt);
		if (paramBoolean) {
			this.frameCol = 0;
			this.frameRow = 0;
		} else if (arrayOfInt != null) {
			// Moving backwards starts on the last frame of the sheet. For example, a 300x200 image
			// with 100x100 frames has 3 columns and 2 rows, so it opens at column 2, row 1.
			int i = this.images[this.currentIndex].getWidth() / arrayOfInt[0];
			int j = this.images[this.currentIndex].getHeight() / arrayOfInt[1];
			// A frame larger than its image would give zero columns or rows, so the count is
			// clamped to one.
			i = i <= 0 ? 1 : i;
			j = j <= 0 ? 1 : j;
			this.frameCol = (i - 1);
			this.frameRow = (j - 1);
		}
		if (arrayOfInt != null) {
			this.frameWidth = arrayOfInt[0];
			this.frameHeight = arrayOfInt[1];
		} else {
			this.frameWidth = this.images[this.currentIndex].getWidth();
			this.frameHeight = this.images[this.currentIndex].getHeight();
		}
		this.offsetY = 0;
		this.offsetX = 0;
		// An effect set with setRandomEffects for this image wins; otherwise one of the ten effect
		// types 0..9 is picked at random.
		Integer localInteger = this.randomEffects == null ? null : (Integer)this.randomEffects.get("" + paramInt);
		if (localInteger == null) {
			if (this.random == null)
				this.random = new Random();
			this.effectType = this.random.nextInt(10);
		} else {
			this.effectType = localInteger.intValue();
		}
		startEffect(paramInt);
	}

	private void drawDigit(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
		// The caller's clip is saved here and restored after the digit, so drawing a digit never
		// narrows later painting.
		int i = paramGraphics.getClipX();
		int j = paramGraphics.getClipY();
		int k = paramGraphics.getClipWidth();
		int l = paramGraphics.getClipHeight();
		paramGraphics.clipRect(paramInt2, paramInt3, this.digitWidth, this.digitHeight);
		// the digit strip holds the glyphs side by side, so shift it left by the digit's index
		paramGraphics.drawImage(numberImage, paramInt2 - this.digitWidth * paramInt1, paramInt3, 20);
		paramGraphics.setClip(i, j, k, l);
	}

	private void createSnapshot() {
		screenSnapshot = GameMidlet.getMainCanvas().captureScreen(x, y, width, height);
	}

	private void createSceneBuffer() {
		if (pageBuffer == null)
			pageBuffer = GameMidlet.getMainCanvas().createImage(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
		if ((images != null) && (images[currentIndex] != null)) {
			pageBuffer.clear();
			pageBuffer.getPixelAccessor().drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, anchorX2 - offsetX, anchorY2 - offsetY, alignFlags);
		}
	}

	private void applyPinchScale() {
		if (pinching) {
			logger.debug("multi touch end, create scale image: " + pinchScale);
			pinching = false;
			// These lines scale the anchor about the pinch centre and shift the offsets so the
			// point under the fingers stays in place. For example, with anchor 0, centre 100 and
			// scale 2, i becomes -100 and offsetX goes from 0 to 100, so the image is drawn at
			// -100.
			int i = (int)((anchorX2 - pinchCenter[0]) * pinchScale + pinchCenter[0]);
			int j = (int)((anchorY2 - pinchCenter[1]) * pinchScale + pinchCenter[1]);
			offsetX = (int)(offsetX * pinchScale);
			offsetY = (int)(offsetY * pinchScale);
			int k = offsetX;
			offsetX = (k + (anchorX2 - i));
			offsetY += anchorY2 - j;
			BitmapImage localBitmapImage = images[currentIndex];
			imageScale *= pinchScale;
			if (scaledImages == null)
				scaledImages = new BitmapImage[images.length];
			// The scaled copy is always made from the unscaled image, using the accumulated
			// imageScale, so repeated pinches do not scale an already scaled copy.
			scaledImages[currentIndex] = BitmapImage.scale(localBitmapImage, 0, 0, localBitmapImage.getWidth(), localBitmapImage.getHeight(), (int)(localBitmapImage.getWidth() * imageScale), (int)(localBitmapImage.getHeight() * imageScale), true);
			frameWidth = scaledImages[currentIndex].getWidth();
			frameHeight = scaledImages[currentIndex].getHeight();
		}
	}

	// how far the frame reaches past the left, right, top and bottom edges of the content area
	private int[] computeBounds() {
		int[] arrayOfInt = new int[4];
		// Flag 4 anchors the frame at the left, flag 8 at the right, and anything else centres it.
		// Flags 16, 32 and the rest do the same for the vertical edges.
		if ((alignFlags & 0x4) != 0) {
			arrayOfInt[0] = (-(anchorX2 - offsetX));
			arrayOfInt[1] = (anchorX2 - offsetX + frameWidth - (width - paddingRight - paddingLeft));
		} else if ((alignFlags & 0x8) != 0) {
			arrayOfInt[0] = (-(anchorX2 - offsetX - frameWidth));
			arrayOfInt[1] = (anchorX2 - offsetX - (width - paddingRight - paddingLeft));
		} else {
			arrayOfInt[0] = (-(anchorX2 - offsetX - (frameWidth >> 1)));
			arrayOfInt[1] = (anchorX2 - offsetX + (frameWidth >> 1) - (width - paddingRight - paddingLeft));
		}
		if ((alignFlags & 0x10) != 0) {
			arrayOfInt[2] = (-(anchorY2 - offsetY));
			arrayOfInt[3] = (anchorY2 - offsetY + frameHeight - (height - paddingBottom - paddingTop));
		} else if ((alignFlags & 0x20) != 0) {
			arrayOfInt[2] = (-(anchorY2 - offsetY - frameHeight));
			arrayOfInt[3] = (anchorY2 - offsetY - (height - paddingBottom - paddingTop));
		} else {
			arrayOfInt[2] = (-(anchorY2 - offsetY - (frameHeight >> 1)));
			arrayOfInt[3] = (anchorY2 - offsetY + (frameHeight >> 1) - (height - paddingBottom - paddingTop));
		}
		return arrayOfInt;
	}

	private void startSnapBack() {
		logger.debug("prepareMoveBack --:");
		int i = 0;
		int j = 0;
		int k;
		int m;
		// A frame narrower than the view slides back to offset 0, because the tween runs from 0 to
		// -offsetX.
		if (frameWidth < width - paddingLeft - paddingRight) {
			i = offsetX;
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
			// Both values negative means the frame sits inside both edges while being wider than
			// the view, which these rules cannot resolve, so that axis does not move.
			if ((k < 0) && (m < 0)) {
				logger.debug("prepareMoveBack -->move state error!");
			} else {
				// A gap at the right edge (m < 0) is closed by moving -m; a gap at the left edge
				// (k < 0) is closed by moving k.
				if (k >= 0) {
					if (m < 0)
						i = -m;
					else
						i = 0;
				} else {
					i = k;
				}
			}
		}
		if (frameHeight < height - paddingTop - paddingBottom) {
			j = offsetY;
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
						j = -m;
					else
						j = 0;
				} else {
					j = k;
				}
			}
		}
		if ((i == 0) && (j == 0))
			return;
		if (i != 0)
			if (j == 0)
				k = Math.abs(i);
			else
				k = Math.abs(i) > Math.abs(j) ? Math.abs(i) : Math.abs(j);
		else
			k = Math.abs(j);
		// The duration is 4 ms per pixel of the longer distance. For example, a 50 px snap takes
		// 200 ms.
		m = k * 4;
		if (m == 0)
			return;
		// The tweens yield values from 0 toward -i and -j. onUpdate adds them to the offsets saved
		// in moveFromX and moveFromY.
		moveXAnim = Tween.linear(-i, m);
		moveYAnim = Tween.linear(-j, m);
		logger.debug("auto move dis:" + i + "," + j + "   duration:" + m);
		moveFromX = offsetX;
		moveFromY = offsetY;
		moveXAnim.setDelay(0L);
		moveYAnim.setDelay(0L);
		moveXAnim.begin();
		moveYAnim.begin();
	}

	private void applyEdit(int paramInt) {
		if ((editing) && (editType != 0) &&
				(images != null) && (paramInt >= 0) && (paramInt < images.length)) {
			// A non-zero editType replaces the image with its reflected form. Types 1 and 2 widen
			// the component by editDeltaX + editPadding; the other types make it taller by
			// editDeltaY + editPadding.
			BitmapImage localBitmapImage = images[paramInt].reflect(editType, editDeltaX, editDeltaY, editX, editY, editPadding, editAngle);
			if (localBitmapImage != null) {
				images[paramInt] = localBitmapImage;
				if (paramInt == 0)
					editedImage0 = localBitmapImage;
				if ((editType == 1) || (editType == 2)) {
					visibleBounds[2] += editDeltaX + editPadding;
					clipBounds[2] += editDeltaX + editPadding;
					width += editDeltaX + editPadding;
				} else {
					visibleBounds[3] += editDeltaY + editPadding;
					clipBounds[3] += editDeltaY + editPadding;
					height += editDeltaY + editPadding;
				}
				if (currentIndex == paramInt) {
					frameWidth = localBitmapImage.getWidth();
					frameHeight = localBitmapImage.getHeight();
				}
			}
		}
	}

	private boolean isCached(int paramInt) {
		if (!cacheEnabled)
			return false;

		String str = cacheKey(paramInt);
		// A cached image may be stored as .jpg or .png. Both names are checked, and the .jpg is
		// checked first.
		File localFile = new File(GameConfig.storageRoot + str + ".jpg");
		if ((localFile.isFile()) && (localFile.exists()))
			return true;

		localFile = new File(GameConfig.storageRoot + str + ".png");
		return (localFile.isFile()) && (localFile.exists());
	}

	// cache file names keep at most the last 64 characters
	private String cacheKey(int paramInt) {
		String str;
		if ((sourceKey == null) || (sourceKey.length() == 0))
			str = name + "@" + paramInt;
		else
			str = PalmUtils.urlEncode(sourceKey + "@" + paramInt);
		// Only the tail is kept. For example, a 70-character key loses its first 6 characters.
		if (str.length() > 64)
			str = str.substring(str.length() - 64, str.length());
		return str;
	}

	private void resetFrame(int paramInt) {
		startEffect(paramInt);
	}

	/**
	 * Moves the offsets by the drag delta, clamped so the frame overhangs a view edge by at most a
	 * quarter of the smaller of the frame and the view. Returns false when nothing moved.
	 */
	private boolean canScrollBy(int paramInt1, int paramInt2)
	{
		if ((paramInt1 == 0) && (paramInt2 == 0))
			return false;

		int[] arrayOfInt = computeBounds();
		// For example, a 240 px wide view with a wider frame allows 60 px past the edge. While
		// boundHit is set, no overhang is allowed.
		int i = frameWidth < width - paddingLeft - paddingRight ? frameWidth / 4 : (width - paddingLeft - paddingRight) / 4;
		int j = frameHeight < height - paddingTop - paddingBottom ? frameHeight / 4 : (height - paddingTop - paddingBottom) / 4;
		if (boundHit)
			j = i = 0;
		int k = arrayOfInt[0];
		int m = arrayOfInt[1];
		int n = arrayOfInt[2];
		int i1 = arrayOfInt[3];
		int i2 = arrayOfInt[0] - offsetX < 0 ? arrayOfInt[0] - offsetX - i : -i;
		int i3 = arrayOfInt[1] + offsetX < 0 ? arrayOfInt[1] + offsetX - i : -i;
		int i4 = arrayOfInt[2] - offsetY < 0 ? arrayOfInt[2] - offsetY - j : -j;
		int i5 = arrayOfInt[3] + offsetY < 0 ? arrayOfInt[3] + offsetY - j : -j;
		if (paramInt1 > 0) {
			if (k - paramInt1 < i2)
				paramInt1 = k - i2;
		}
		else if ((paramInt1 < 0) &&
				(m + paramInt1 < i3))
			paramInt1 = i3 - m;

		if (paramInt2 > 0) {
			if (n - paramInt2 < i4)
				paramInt2 = n - i4;
		}
		else if ((paramInt2 < 0) &&
				(i1 + paramInt2 < i5))
			paramInt2 = i5 - i1;

		logger.debug(" scroll dis: x-->" + paramInt1 + " y-->" + paramInt2);
		if ((paramInt1 == 0) && (paramInt2 == 0))
			return false;

		// A positive delta lowers the offset, which moves the drawn frame the same way, because
		// the frame is drawn at anchor - offset.
		offsetX = (-paramInt1 + offsetX);
		offsetY = (-paramInt2 + offsetY);
		return true;
	}

	private void startEffect(int paramInt) {
		// Starting a page always cancels any running snap-back and fling and clears autoScan.
		moveXAnim = null;
		moveYAnim = null;
		flingX = 0;
		flingY = 0;
		accelX = 0;
		accelY = 0;
		autoScan = false;
		if (random == null)
			random = new Random();
		effectDirection = random.nextInt(4);
		// A type outside 0..9 means the page changes with no transition, although a random
		// direction is still drawn first.
		if ((effectType < 0) || (effectType > 9))
			return;

		if (paramInt < 0)
			return;

		effectRunning = true;
		effectAnim = null;
		switch (effectType) {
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
		// Case 1 falls through into case 2, so it also takes the snapshot and uses the alpha tween
		// from 256 to 0.
		case 1:
			createSceneBuffer();
		case 2:
			createSnapshot();
			effectAnim = Tween.create(256, 0, effectDuration);
			break;
		case 3:
			createSnapshot();
			// paint divides the width or height by stripeCount, so it must stay positive.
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
			if ((images != null) && (images[currentIndex] != null)) {
				int i = width - paddingLeft - paddingRight;
				int j = height - paddingTop - paddingBottom;
				int k = 0;
				int m = 0;
				if (frameWidth < i) {
					i = frameWidth;
					k = 0;
				} else if ((alignFlags & 0x1) == 1) {
					k = i >> 1;
				} else if ((alignFlags & 0x8) == 8) {
					k = i;
				} else {
					k = 0;
				}
				if (frameHeight < j) {
					j = frameHeight;
					m = 0;
				} else if ((alignFlags & 0x2) == 2) {
					m = j >> 1;
				} else if ((alignFlags & 0x20) == 32) {
					m = j;
				} else {
					m = 0;
				}
				// This buffer holds only the visible part of the frame and is created anew for
				// each rotate effect. It is dropped once the effect ends.
				pageBuffer = GameMidlet.getMainCanvas().createImage(i, j);
				pageBuffer.clear();
				pageBuffer.getPixelAccessor().drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, k - offsetX, m - offsetY, alignFlags);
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
			// The +1 covers a partial cell at the edge. For example, a 240 px width with 10 px
			// cells gives 25 columns.
			int i = (width - paddingLeft - paddingRight) / dissolveCell + 1;
			int j = (height - paddingTop - paddingBottom) / dissolveCell + 1;
			cellCount = (i * j);
			if (pendingCells == null)
				pendingCells = new Vector();
			if (doneCells == null)
				doneCells = new Vector();
			pendingCells.clear();
			doneCells.clear();
			for (int k = 0; k < j; k++)
				for (int m = 0; m < i; m++)
					pendingCells.addElement(new Short((short)(i * k + m)));
			effectAnim = Tween.create(0, 100, effectDuration);
			break;
		default:
			effectRunning = false;
			return;
		}

		if (effectAnim != null) {
			logger.debug("start effect animation:" + effectType);
			postEvent("onImageBufferAnimStart");
			if (effectType == 8)
				GameMidlet.getEngine().vibrate(100);
			effectAnim.setDelay(0L);
			effectAnim.begin();
		}
	}

	@Override
	protected final byte handleKey(byte paramByte, int paramInt)
	{
		// Keys are swallowed while a transition is playing.
		if (effectRunning) {
			return 2;
		}

		byte b = super.handleKey(paramByte, paramInt);
		if ((b == 1) || (b == 3)) {
			return b;
		}

		// Scroll keys act only when the frame is larger than the view on at least one axis.
		if ((images == null) || (images[currentIndex] == null) || ((frameWidth <= width - paddingLeft - paddingRight) && (frameHeight <= height - paddingTop - paddingBottom)))
		{
			return b;
		}
		if ((paramInt != 1) && (paramInt != 2) && (paramInt != 4) && (paramInt != 8))
		{
			return b;
		}
		// Key events 21 and 22 move the image. Event 23 only sets the acceleration that slows the
		// current fling.
		if ((paramByte != 21) && (paramByte != 22)) {
			if (paramByte == 23) {
				switch (paramInt) {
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
			return b;
		}

		int[] arrayOfInt = computeBounds();
		if (clipBounds == null) {
			return b;
		}

		int i = arrayOfInt[0];
		int j = arrayOfInt[1];
		int k = arrayOfInt[2];
		int m = arrayOfInt[3];
		boolean bool = false;

		switch (paramInt)
		{
		case 1:
			// When GameConfig.hasPendingSms is set, each direction checks the opposite bound,
			// which matches the reversed scrollSpeed set in updateLayout.
			if (!GameConfig.hasPendingSms)
				if (k <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferTopBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			else
				if (m <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferBottomBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			break;
		case 2:
			if (!GameConfig.hasPendingSms)
				if (m <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferBottomBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			else
				if (k <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferTopBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			break;
		case 4:
			if (!GameConfig.hasPendingSms)
				if (i <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferLeftBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			else
				if (j <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferRightBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			break;
		case 8:
			if (!GameConfig.hasPendingSms)
				if (j <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferRightBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			else
				if (i <= 0) {
					boundHit = false;
					if ((paramByte == 21) && (postEvent("onImageBufferLeftBound") == 1)) {
						boundHit = true;
						bool = false; break;
					}
				}
				else {
					if (paramByte == 21)
						boundHit = true;
					bool = true; break;
				}
			break;
		case 16:
			flingY = (flingX = accelX = accelY = 0);
			bool = true;
		}

		if ((flingX != 0) || (flingY != 0)) {
			bool = true;
		}
		// With elastic set, a fling starts even when the frame is already at the bound.
		if ((bool) || (elastic)) {
			if (paramByte == 21)
			{
				lastFrameTime = System.currentTimeMillis();
				moveXAnim = null;
				moveYAnim = null;
				switch (paramInt) {
				case 1:
					// The starting fling speed is 500 px per second times scrollSpeed.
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

			switch (paramInt) {
			case 1:
				// A repeat key in the direction of travel gives a gentler deceleration of 200 px
				// per second squared.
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

		return b;
	}

	public final void setBackgroundImage(BitmapImage paramBitmapImage) {
		backgroundImage = paramBitmapImage;
	}

	public final void addImage(BitmapImage paramBitmapImage, int paramInt) {
		if (paramBitmapImage == null) {
			return;
		}
		loadingImage = false;
		int i = -1;

		// The first image creates the ring and resets every head and counter, and it also drops
		// the placeholder background.
		if (images == null)
		{
			backgroundImage = null;
			if (bufferSize <= 0)
				bufferSize = 1;
			images = new BitmapImage[bufferSize];
			images[0] = paramBitmapImage;
			backCount = 0;
			currentIndex = 0;
			backHead = 0;
			frontHead = 0;
			loadedCount = 1;
			nextMode = (prevMode = false);
			int[] arrayOfInt = this.frameSizes == null ? null : (int[])this.frameSizes.get("0");
			this.frameCol = 0;
			this.frameRow = 0;
			if (arrayOfInt != null) {
				frameWidth = arrayOfInt[0];
				frameHeight = arrayOfInt[1];
				i = 0;
			} else {
				frameWidth = images[currentIndex].getWidth();
				frameHeight = images[currentIndex].getHeight();
				i = 0;
			}
		}
		else {
			// Loading backwards and forwards at once, or a load that is both active and pending,
			// is inconsistent, so the image is dropped.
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
				// An older image goes in the slot before backHead. If that slot is frontHead, the
				// ring is full, so the newest image is given up and backCount shrinks.
				int j = (backHead - 1 + bufferSize) % bufferSize;
				if ((j == currentIndex) && (!autoScan)) {
					return;
				}
				if (j == frontHead) {
					frontHead = ((frontHead - 1 + bufferSize) % bufferSize);
					backCount -= 1;
				}
				backHead = j;
				if (loadedCount < bufferSize)
					loadedCount += 1;
				images[backHead] = paramBitmapImage;
				if ((autoScan) && (!nextPending)) {
					currentIndex = backHead;
					showFrame(backCount, false);
				}
				i = backHead;
			} else {
				// A browser that holds only one image simply replaces it in place.
				if (maxImages == 1) {
					images[currentIndex] = paramBitmapImage;
					i = -1;
				} else {
					if (nextMode) {
						nextMode = (nextPending = false);
					}
					// Nothing is added once the known images reach maxImages.
					if (backCount + loadedCount >= maxImages) {
						return;
					}
					int j = (frontHead + 1) % bufferSize;
					if ((j == currentIndex) && (!autoScan)) {
						return;
					}
					// When the ring is full, the oldest slot is overwritten and counted into
					// backCount.
					if (j == backHead) {
						backHead = ((backHead + 1) % bufferSize);
						backCount += 1;
					}
					frontHead = j;
					if (loadedCount < bufferSize)
						loadedCount += 1;
					images[frontHead] = paramBitmapImage;
					if ((autoScan) && (!prevPending)) {
						currentIndex = frontHead;
						if (paramInt == -1)
							paramInt = backCount + loadedCount - 1;
						// A saved file makes isCached true, so the save further down does not
						// write it a second time.
						if ((!isCached(paramInt)) && (cacheEnabled)) {
							PalmUtils.saveBitmapToFile(paramBitmapImage, cacheKey(paramInt));
						}
						showFrame(backCount + loadedCount - 1, true);
					}
					i = frontHead;
				}
			}
		}
		this.loadProgress = 100;
		this.loadState = 2;
		// A pending direction becomes the active mode here, and the next image in that direction
		// is requested straight away.
		if (prevPending) {
			prevPending = false;
			prevMode = true;
		} else if (nextPending) {
			nextPending = false;
			nextMode = true;
		}
		if (nextMode) {
			// tag carries the number of the image being requested to the script handling
			// onImageBufferLoading.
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
			autoScan = false;
		}
		postEvent("onImageLoadEnd");
		if ((parent != null) && ((parent instanceof PageListPanel))) {
			((PageListPanel)parent).requestInit();
		}
		applyEdit(i);
		if (paramInt == -1)
			paramInt = backCount + loadedCount - 1;
		if ((!isCached(paramInt)) && (cacheEnabled)) {
			String str = cacheKey(paramInt);
			PalmUtils.saveBitmapToFile(paramBitmapImage, str);
			logger.debug("save image " + str + " to cache");
		}
	}

	@Override
	public final void updateLayout(boolean paramBoolean) {
		// A zero size is taken from the content size plus the padding.
		if (this.width == 0) {
			this.width = (this.contentWidth + this.paddingLeft + this.paddingRight);
		}
		if (this.height == 0) {
			this.height = (this.contentHeight + this.paddingTop + this.paddingBottom);
		}
		super.updateLayout(paramBoolean);
		if (!this.resourcesLoaded)
		{
			this.loader = GameMidlet.getMainCanvas().getNetHandler();
			this.signImage = PalmUtils.loadImage("picsign.png");
			this.numberImage = PalmUtils.loadImage("num.png");
			this.resourcesLoaded = true;
		}
		if ((images != null) && (images[0] != editedImage0))
			applyEdit(0);

		// alignFlags is rebuilt on every layout. It holds 4, 1 or 8 for the horizontal anchor and
		// 16, 2 or 32 for the vertical one, with anchorX2 and anchorY2 matching.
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
		if (GameConfig.hasPendingSms)
			scrollSpeed = -1;
	}

	// pairs of image index and effect type
	public final void setRandomEffects(int[] paramArrayOfInt) {
		if ((paramArrayOfInt == null) || (paramArrayOfInt.length == 0))
			return;
		if (randomEffects == null) {
			randomEffects = new Hashtable();
		}
		int i = paramArrayOfInt.length;
		// Entries are read in pairs, so an odd trailing value is ignored. Images outside
		// 0..maxImages-1 are skipped.
		for (int j = 0; j < i >> 1; j++) {
			int k = paramArrayOfInt[(j << 1)];
			int m = paramArrayOfInt[((j << 1) + 1)];
			if ((k < 0) || (k >= maxImages)) {
				continue;
			}
			randomEffects.put("" + k, new Integer(m));
		}
	}

	@Override
	public final void clearPointerSink()
	{
		super.clearPointerSink();
		startSnapBack();
	}

	@Override
	public final void clearPointerRoot()
	{
		super.clearPointerRoot();
		applyPinchScale();
	}

	public final boolean getText() {
		return loadState == 2;
	}

	public final void requestLoad() {
		// Only an idle browser starts a load. setSourceKey resets the state to idle first.
		if (loadState != 0) {
			return;
		}

		if ((images == null) && (isCached(0))) {
			addImage(PalmUtils.loadCachedImage(cacheKey(0)), 0);
		} else {
			if (sourceKey != null) {
				ScriptEvent localScriptEvent = new ScriptEvent("onRequestImage");
				// The key is escaped before it is placed inside a script string literal, so quotes
				// or newlines in it cannot end the literal.
				localScriptEvent.loadScript("system.submit(\"" + quoteScriptString(sourceKey) + "\",\"this\",\"uiSize\",true);");

				localScriptEvent.binding = this;
				setTag(name);

				GameMidlet.getMainCanvas().gameCanvas.registerEvent(localScriptEvent);
				loadProgress = 0;
				loadState = 1;

				postEvent("onImageLoadStart");
			} else {
				loadState = 2;
			}
		}
	}

	private static String quoteScriptString(String paramString) {
		StringBuffer localStringBuffer = new StringBuffer(paramString.length() + 8);
		for (int i = 0; i < paramString.length(); i++) {
			char c = paramString.charAt(i);
			if (c == '\\' || c == '"')
				localStringBuffer.append('\\').append(c);
			else if (c == '\n')
				localStringBuffer.append("\\n");
			else if (c == '\r')
				localStringBuffer.append("\\r");
			else
				localStringBuffer.append(c);
		}
		return localStringBuffer.toString();
	}

	public final boolean nextFrame()
	{
		if (images == null) {
			return false;
		}
		if (effectRunning) {
			return false;
		}
		// i is the current image's position counted from backHead, so backCount + i is its image
		// number.
		int i = (currentIndex - backHead + bufferSize) % bufferSize;
		int[] arrayOfInt = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + (backCount + i));
		boolean bool = false;
		if (arrayOfInt != null) {
			int j = this.images[this.currentIndex].getWidth() / arrayOfInt[0];
			int k = this.images[this.currentIndex].getHeight() / arrayOfInt[1];
			j = j <= 0 ? 1 : j;
			k = k <= 0 ? 1 : k;
			// Frames of a sheet advance row-major. The next image is reached only after the last
			// frame.
			if (this.frameCol < j - 1) {
				this.frameCol += 1;
				bool = true;
			}
			else if (this.frameRow < k - 1) {
				this.frameRow += 1;
				this.frameCol = 0;
				bool = true;
			}
			if (bool) {
				int[] arrayOfInt2 = this.pageEffects == null ? null : (int[])this.pageEffects.get("" + (backCount + i));
				int m;
				// The page effects of an image are indexed by frame number in row-major order. A
				// missing entry gives -1, which means no transition.
				if ((arrayOfInt2 != null) && ((m = j * this.frameRow + this.frameCol) < arrayOfInt2.length))
					this.effectType = arrayOfInt2[m];
				else
					this.effectType = -1;
				resetFrame(backCount + i);
			}
		}
		if (bool) {
			return true;
		}
		int k = (currentIndex - backHead + bufferSize) % bufferSize + 1;
		// The last image has been reached, so the listener is told and the view stays.
		if (backCount + k >= maxImages) {
			postEvent("onImageScanOver");
			return false;
		}

		if ((loadingImage) && (prevPending)) {
			prevMode = (prevPending = false);
		}

		// No newer image is buffered, so it is either waited for, loaded from the cache at once,
		// or requested through onImageBufferLoading.
		if ((frontHead - currentIndex + bufferSize) % bufferSize <= 0) {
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

			if (loadingImage) {
				if (prevMode) {
					if (postEvent("onImageBufferWaitLoading") != 1) {
						// While a backward load is still running, the forward request is only
						// queued as pending.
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
			k = (currentIndex - backHead + bufferSize) % bufferSize + 1;
		}
		loadState = 2;
		if (autoScan) {
			autoScan = false;
			postEvent("onImageLoadEnd");
		}
		currentIndex = ((currentIndex + 1) % bufferSize);
		showFrame(k + backCount, true);
		return true;
	}

	public final boolean prevFrame()
	{
		if (images == null) {
			return false;
		}
		if (effectRunning) {
			return false;
		}
		int i = (currentIndex - backHead + bufferSize) % bufferSize;
		int[] arrayOfInt = this.frameSizes == null ? null : (int[])this.frameSizes.get("" + (backCount + i));
		boolean bool = false;
		if (arrayOfInt != null) {
			int j = this.images[this.currentIndex].getWidth() / arrayOfInt[0];
			this.images[this.currentIndex].getHeight();
			j = j <= 0 ? 1 : j;
			if (this.frameCol > 0) {
				this.frameCol -= 1;
				bool = true;
			}
			else if (this.frameRow > 0) {
				this.frameRow -= 1;
				this.frameCol = (j - 1);
				bool = true;
			}
			if (bool) {
				int[] arrayOfInt2 = this.pageEffects == null ? null : (int[])this.pageEffects.get("" + (backCount + i));
				int m;
				if ((arrayOfInt2 != null) && ((m = j * this.frameRow + this.frameCol) < arrayOfInt2.length))
					this.effectType = arrayOfInt2[m];
				else
					this.effectType = -1;
				resetFrame(backCount + i);
			}
		}
		if (bool) {
			return true;
		}
		int j = (currentIndex - backHead + bufferSize) % bufferSize;

		// Position 0 with nothing dropped is the very first image, so there is no earlier one.
		if ((j == 0) && (backCount == 0)) {
			return false;
		}
		if (loadingImage) {
			if (nextPending) {
				nextMode = (nextPending = false);
			}
		}
		// The current image is the oldest kept, so the earlier one must be loaded first, mirroring
		// nextFrame.
		if (j <= 0) {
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
			j = (currentIndex - backHead + bufferSize) % bufferSize;
		}
		loadState = 2;
		if (autoScan) {
			autoScan = false;
			postEvent("onImageLoadEnd");
		}
		currentIndex = ((currentIndex - 1 + bufferSize) % bufferSize);
		showFrame(j + backCount - 1, false);
		return true;
	}

	public final String saveCurrentFrame() {
		return PalmUtils.saveBitmapToFile(images[currentIndex], cacheKey(backCount + (currentIndex - backHead + bufferSize) % bufferSize));
	}

	public final BitmapImage getCurrentImage() {
		return (images == null) || (images.length == 0) ? null : images[currentIndex];
	}

	public final int getCacheCount() {
		return PalmUtils.getCacheSizeFor(name + "@");
	}

	public final void clearCache() {
		PalmUtils.deleteCacheFiles(name + "@");
	}

	@Override
	protected final byte dispatchPointer(byte paramByte, TouchState paramTouchState)
	{
		byte b = super.dispatchPointer(paramByte, paramTouchState);
		if (b == 1) {
			return b;
		}
		if (b == 3) {
			return b;
		}
		switch (paramByte) {
		case 29:
			if ((rootEventSink) ||
					((images != null) && ((images.length > 1) || (multiTouch)))) {
				rootEventSink = true;
				boundHit = true;
				if (!canScrollBy(paramTouchState.deltaX, paramTouchState.deltaY))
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
					// The pinch centre is stored relative to the content area.
					pinchCenter[0] = ((int)paramTouchState.focusX - x - paddingLeft);
					pinchCenter[1] = ((int)paramTouchState.focusY - y - paddingTop);
					pinchScale = paramTouchState.scale;
					return 1;
				}
			}
			break;
		case 33:
			applyPinchScale();
			return 1;
		case 50:
			if ((flingX != 0) || (flingY != 0)) {
				flingY = (flingX = accelX = accelY = 0);
			}
			boundHit = false;
		}

		return 2;
	}

	@Override
	public final void paintForeground(Graphics paramGraphics)
	{
		if (visibleBounds == null) {
			return;
		}
		paramGraphics.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);

		if ((effectRunning) && (effectAnim != null)) {
			// The meaning of the tween value depends on the effect: a clip extent in pixels for
			// type 0, an alpha from 256 down to 0 for types 1 and 2, and a percentage from 0 to
			// 100 for the others.
			int i = effectAnim.value();
			switch (effectType) {
			case 0:
				if ((images != null) && (images[currentIndex] != null)) {
					paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				// The new frame is drawn first, and then the snapshot of the old screen is drawn
				// through a shrinking clip on top of it.
				if (effectDirection == 0)
					paramGraphics.setClip(x, y, i, height);
				else if (effectDirection == 1)
					paramGraphics.setClip(x + i, y, width - i, height);
				else if (effectDirection == 2)
					paramGraphics.setClip(x, y, width, i);
				else
					paramGraphics.setClip(x, y + i, width, height - i);
				if (screenSnapshot != null)
					paramGraphics.drawImage(screenSnapshot, x, y, 20);
				break;
			case 1:
				if (screenSnapshot != null)
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), i);
				if ((images != null) && (images[currentIndex] != null))
					paramGraphics.drawImageAlpha(pageBuffer, x + paddingLeft + (width - paddingLeft - paddingRight >> 1), y + paddingTop + (height - paddingTop - paddingBottom >> 1), 256 - i);
				break;
			case 2:
				if ((images != null) && (images[currentIndex] != null)) {
					paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				if (screenSnapshot != null)
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), i);
				break;
			case 3: {
				if ((images != null) && (images[currentIndex] != null)) {
					paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				int j;
				switch (effectDirection) {
				case 0:
				case 1: {
					j = width / stripeCount;
					if (j <= 0) {
						return;
					}
					// For example, a 240 px width with 6 stripes makes each stripe 40 px. At 50%,
					// the 20 px of each stripe that still shows the old screen is drawn from the
					// snapshot.
					int k = j * i / 100;
					for (int m = 0; m < stripeCount; m++) {
						if (effectDirection == 0)
							paramGraphics.setClip(x + m * j, y, j - k, height);
						else {
							paramGraphics.setClip(x + m * j + k, y, j - k, height);
						}
						paramGraphics.drawImage(screenSnapshot, x, y, 20);
					}
					break;
				}
				default: {
					j = height / stripeCount;
					if (j <= 0) {
						return;
					}
					int k = j * i / 100;
					for (int m = 0; m < stripeCount; m++) {
						if (effectDirection == 2)
							paramGraphics.setClip(x, y + m * j, width, j - k);
						else {
							paramGraphics.setClip(x, y + m * j + k, width, j - k);
						}
						paramGraphics.drawImage(screenSnapshot, x, y, 20);
					}
					break;
				}
				}
				break;
			}
			case 4: {
				if ((images != null) && (images[currentIndex] != null)) {
					paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
				}
				int j;
				int k;
				int m;
				switch (effectDirection) {
				case 0:
				case 1:
					j = width / gridCols;
					k = height / gridRows;
					if ((j > 0) && (k > 0)) {
						m = j * i / 100;
						for (int n = 0; n < gridRows; n++)
						{
							for (int i1 = 0; i1 < gridCols + 1; i1++) {
								// Odd rows are shifted by half a cell, so one extra column is
								// drawn to cover the right edge.
								paramGraphics.setClip(x + i1 * j - n % 2 * (j >> 1), y + n * k, j - m, k);
								paramGraphics.drawImage(screenSnapshot, x, y, 20);
							}
						}
					}
					break;
				default:
					j = width / gridCols;
					k = height / gridRows;
					if ((j > 0) && (k > 0)) {
						m = k * i / 100;
						for (int n = 0; n < gridCols; n++) {
							for (int i1 = 0; i1 < gridRows + 1; i1++) {
								paramGraphics.setClip(x + n * j, y + i1 * k - n % 2 * (k >> 1), j, k - m);
								paramGraphics.drawImage(screenSnapshot, x, y, 20);
							}
						}
					}
				}
				break;
			}
			case 5: {
				if (screenSnapshot != null)
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (i * 256 / 100));
				if ((images != null) && (images[currentIndex] != null)) {
					int j;
					int k;
					if (effectDirection == 0) {
						j = x + paddingLeft - this.width + this.width * i / 100;
						k = y + paddingTop - this.height + this.height * i / 100;
						paramGraphics.drawImageScaled(pageBuffer, j, k, 20, i / 100.0F, (width >> 1) + j, k + (height >> 1));
					} else if (effectDirection == 1) {
						j = x + (width << 1) - paddingRight - width * i / 100;
						k = y + paddingTop - this.height + height * i / 100;
						paramGraphics.drawImageScaled(pageBuffer, j, k, 24, i / 100.0F, j - (width >> 1), k + (height >> 1));
					} else if (effectDirection == 2) {
						j = x + paddingLeft - this.width + width * i / 100;
						k = y + (height << 1) - paddingBottom - height * i / 100;
						paramGraphics.drawImageScaled(pageBuffer, j, k, 36, i / 100.0F, (width >> 1) + j, k - (height >> 1));
					} else {
						j = x + (width << 1) - paddingRight - width * i / 100;
						k = y + (height << 1) - paddingBottom - height * i / 100;
						paramGraphics.drawImageScaled(pageBuffer, j, k, 40, i / 100.0F, j - (width >> 1), k - (height >> 1));
					}
				}
				break;
			}
			case 6:
				if (screenSnapshot != null) {
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (i * 256 / 100));
				}
				if ((images != null) && (images[currentIndex] != null))
				{
					paramGraphics.drawImageScaled(pageBuffer, x + (width >> 1), y + (height >> 1), 3, i / 100.0F, x + (width >> 1), y + (height >> 1));
				}
				break;
			case 7:
				if (screenSnapshot != null) {
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (i * 256 / 100));
				}

				if ((images != null) && (images[currentIndex] != null)) {
					paramGraphics.drawImageRotated(pageBuffer, x + paddingLeft + (pageBuffer.getWidth() >> 1), y + paddingTop + (pageBuffer.getHeight() >> 1), effectSign * i * Math.abs(rotateAngle) / 100, i);
				}

				break;
			case 8:
				if (screenSnapshot != null) {
					paramGraphics.drawImageAlpha(screenSnapshot, x + (width >> 1), y + (height >> 1), 256 - (i * 256 / 100));
				}
				if ((images != null) && (images[currentIndex] != null)) {
					effectSign = (-effectSign);
					if (effectDirection % 2 == 0)
						paramGraphics.drawImage(pageBuffer, x + paddingLeft + effectSign * (shakeAmplitude * (100 - i) / 100), y + paddingTop, 20);
					else {
						paramGraphics.drawImage(pageBuffer, x + paddingLeft, y + paddingTop + effectSign * (shakeAmplitude * (100 - i) / 100), 20);
					}
				}

				break;
			case 9: {
				long l = System.currentTimeMillis();
				int n = (width - paddingLeft - paddingRight) / dissolveCell + 1;
				// Each frame moves about that percentage of all the cells from pending to done,
				// plus one.
				int i1 = cellCount * i / 100 + 1;
				int j;
				int k;
				int m;

				// In the first half, the snapshot is drawn and the new frame shows through the
				// revealed cells. In the second half, the new frame is drawn and the snapshot
				// covers the cells still pending.
				if (i < 50) {
					paramGraphics.drawImage(screenSnapshot, x, y, 20);
					for (j = 0; (j < i1) && (cellCount > 0); j++) {
						short s = (short)this.random.nextInt(cellCount--);
						doneCells.addElement(pendingCells.remove(s));
					}
					for (j = 0; j < doneCells.size(); j++) {
						k = ((Short)doneCells.elementAt(j)).intValue();
						m = k % n;
						int i2 = k / n;
						paramGraphics.setClip(x + m * dissolveCell, y + i2 * dissolveCell, dissolveCell, dissolveCell);
						paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
				}
				else {
					if ((images != null) && (images[currentIndex] != null)) {
						paramGraphics.drawRegion(images[currentIndex], frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
					for (j = 0; (j < i1) && (cellCount > 0); j++) {
						short s = (short)this.random.nextInt(cellCount--);
						doneCells.addElement(pendingCells.remove(s));
					}
					for (j = 0; j < pendingCells.size(); j++) {
						k = ((Short)pendingCells.elementAt(j)).intValue();
						m = k % n;
						int i2 = k / n;
						paramGraphics.setClip(x + m * dissolveCell, y + i2 * dissolveCell, dissolveCell, dissolveCell);
						paramGraphics.drawImage(screenSnapshot, x, y, 20);
					}
				}
				logger.debug("print MOVE_TYPE_DISSOLUTION effect,used time->" + (System.currentTimeMillis() - l));
			}
			}

			// Rotate and shake build a buffer for each effect, so it is dropped when they end.
			if ((effectRunning) || ((effectType != 8) && (effectType != 7)))
				return;
			pageBuffer = null;
		}
		else
		{
			switch (loadState) {
			case 0:
			case 1:
				if (backgroundImage != null) {
					if (scrollable) {
						paramGraphics.drawImageStretched(backgroundImage, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					}
					else {
						paramGraphics.drawImage(backgroundImage, x + paddingLeft, y + paddingTop, 20);
					}
					return;
				}
				paramGraphics.setColor(backColor);
				paramGraphics.fillRect(x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
				paramGraphics.setColor(borderColor);
				paramGraphics.drawRect(x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight - 1, height - paddingTop - paddingBottom - 1);

				if (loadState == 0) {
					paramGraphics.drawImage(signImage, x + paddingLeft + digitPadding, y + paddingTop + digitPadding, 20);
				} else {
					// progress percentage, hundreds and tens shown only when needed
					numberX = (x + paddingLeft + digitPadding);
					numberY = (y + paddingTop + digitPadding);
					// For example, 45% skips the hundreds digit, draws 4 and 5, and then the glyph
					// at strip index 10 after them.
					currentDigit = (loadProgress / 100);
					if (currentDigit > 0) {
						drawDigit(paramGraphics, currentDigit, numberX, numberY);
					}
					numberX += digitWidth + 1;

					currentDigit = (loadProgress % 100 / 10);
					if (loadProgress >= 10) {
						drawDigit(paramGraphics, currentDigit, numberX, numberY);
					}
					numberX += digitWidth + 1;

					currentDigit = (loadProgress % 10);
					drawDigit(paramGraphics, currentDigit, numberX, numberY);
					numberX += digitWidth + 2;

					paramGraphics.clipRect(numberX, numberY, 5.0F, digitHeight);
					paramGraphics.drawImage(numberImage, numberX - digitWidth * 10, numberY, 20);
				}
				break;
			case 2:
				if ((images != null) && (images[currentIndex] != null)) {
					BitmapImage localBitmapImage = (scaledImages == null) || (scaledImages[currentIndex] == null) ? images[currentIndex] : scaledImages[currentIndex];
					// A sheet frame or a pinch-scaled image is drawn by region. A single image in
					// a scrollable browser is stretched to fill the view.
					if ((frameWidth != localBitmapImage.getWidth()) || (frameHeight != localBitmapImage.getHeight()))
					{
						paramGraphics.drawRegion(localBitmapImage, frameCol * frameWidth, frameRow * frameHeight, frameWidth, frameHeight, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
					else if ((maxImages == 1) && (scrollable)) {
						paramGraphics.drawImageStretched(localBitmapImage, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					}
					else if ((pinching) && (pinchCenter != null)) {
						paramGraphics.drawImageScaled(localBitmapImage, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags, pinchScale, x + pinchCenter[0], y + pinchCenter[1]);
					}
					else
					{
						paramGraphics.drawImage(localBitmapImage, x + paddingLeft + anchorX2 - offsetX, y + paddingTop + anchorY2 - offsetY, alignFlags);
					}
				}
				else if (backgroundImage != null) {
					if (scrollable) {
						paramGraphics.drawImageStretched(backgroundImage, x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
					} else {
						paramGraphics.drawImage(backgroundImage, x + paddingLeft, y + paddingTop, 20);
					}
				}
			}
		}
	}

	// triples of image index, frame width and frame height
	public final void setFrameSizes(int[] paramArrayOfInt) {
		if ((paramArrayOfInt == null) || (paramArrayOfInt.length == 0)) {
			return;
		}
		int i = paramArrayOfInt.length;
		if (frameSizes == null)
			frameSizes = new Hashtable();
		for (int j = 0; j < i / 3; j++) {
			int k = paramArrayOfInt[(j * 3)];
			int n = paramArrayOfInt[(j * 3 + 1)];
			int i2 = paramArrayOfInt[(j * 3 + 2)];
			if ((k < 0) || (k >= maxImages))
				continue;
			frameSizes.put("" + k, new int[] { n, i2 });
			if (k == currentIndex) {
				this.frameCol = 0;
				this.frameRow = 0;
				frameWidth = n;
				frameHeight = i2;
			}
		}
	}

	// records of image index, effect count and that many effect types
	public final void setPageEffects(int[] paramArrayOfInt)
	{
		if ((paramArrayOfInt == null) || (paramArrayOfInt.length == 0)) return;
		if (pageEffects == null) {
			pageEffects = new Hashtable();
		}
		int i = paramArrayOfInt.length;
		// Each record is an image number, a count, and then that many effect types. A bad number
		// or count stops the parse, and the records read before it stay in place.
		for (int j = 0; j < i; ) {
			int k = paramArrayOfInt[(j++)];
			int m = paramArrayOfInt[(j++)];
			if ((k < 0) || (m <= 0)) {
				logger.debug("page effect data error!");
				return;
			}
			int[] arrayOfInt = new int[m];
			for (int n = 0; (n < m) && (j < i); n++) {
				arrayOfInt[n] = paramArrayOfInt[(j++)];
			}
			pageEffects.put("" + k, arrayOfInt);
		}
	}

	public final void setSourceKey(String paramString) {
		if (paramString == null) {
			return;
		}
		this.loadState = 0;
		sourceKey = paramString;
		requestLoad();
	}

	@Override
	public final void onUpdate()
	{
		boolean bool = false;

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
			int i;
			switch (loadState) {
			case 1: {
				i = loadProgress;
				int j;

				// When the loader's queue size is 5, progress is the share of pending items
				// already buffered. For example, 4 pending with 1 buffered gives 75.
				if (loader.getQueueSize() == 5) {
					markRepaintNeeded();
					j = loader.getPendingCount();
					if (j == 0)
						j = 0;
					else {
						j = (j - loader.getBufferedCount()) * 100 / j;
					}

				}
				else {
					j = 0;
				}
				// The shown progress never goes down.
				int k = Math.max(i, j);

				if (k != loadProgress) {
					loadProgress = k;
				}
				break;
			}
			case 2:
				if ((flingX != 0) || (flingY != 0))
				{
					markRepaintNeeded();
					long l = System.currentTimeMillis() - lastFrameTime;
					lastFrameTime = System.currentTimeMillis();
					float f = l / 1000.0F;

					int j = flingY;
					int k = flingX;
					int m = 0; int n = 0;
					// distance from speed and deceleration; stop once the speed changes sign
					if (flingX != 0) {
						// For example, with flingX 500, accelX -1000 and 0.1 s elapsed, the image
						// moves 45 px and the speed drops to 400.
						m = (int)(flingX * f + accelX * f * f / 2.0F);
						flingX = (int)(flingX + accelX * f);
						if (k * flingX <= 0) {
							flingX = 0;
							accelX = 0;
						}
					}
					if (flingY != 0) {
						n = (int)(flingY * f + accelY * f * f / 2.0F);
						flingY = (int)(flingY + accelY * f);
						if (flingY * j <= 0) {
							flingY = 0;
							accelY = 0;
						}
					}
					// When the frame hits a bound or the fling stops, it snaps back inside the
					// view.
					if ((!canScrollBy(m, n)) || ((flingX == 0) && (flingY == 0)))
					{
						flingX = (flingY = accelX = accelY = 0);
						startSnapBack();
					}
				} else if ((moveXAnim != null) || (moveYAnim != null))
				{
					markRepaintNeeded();

					// The offsets are rebuilt from the start point each frame, because the tween
					// gives the total distance moved rather than a step.
					offsetX = moveFromX;
					offsetY = moveFromY;

					offsetX += moveXAnim.value();
					offsetY += moveYAnim.value();

					if ((moveXAnim.isFinished()) || (moveYAnim.isFinished())) {
						moveXAnim = (moveYAnim = null);
					}
				}
			}
		}
		// Another image is preloaded while fewer than preloadAhead images are buffered ahead of
		// the current one and nothing else is loading, moving or animating. A cached image is
		// added at once; otherwise it is requested.
		bool = (!loadingImage) && (images != null) && (!effectRunning) && (moveXAnim == null) && (moveYAnim == null) && (backCount + loadedCount < maxImages) && ((frontHead - currentIndex + bufferSize) % bufferSize < preloadAhead);

		if (bool) {
			if (!isCached(backCount + loadedCount)) {
				bool = true;
			} else {
				String k = cacheKey(backCount + loadedCount);
				addImage(PalmUtils.loadCachedImage(k), backCount + loadedCount);
				logger.debug("load image " + k + " from cache");
				bool = false;
			}
		}

		if (bool) {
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
