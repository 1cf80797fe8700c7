/*
 * Draws a scrollbar thumb for a parent implementing ScrollAble and scrolls that parent when the
 * track is pressed or dragged. onUpdate calls getText, which reads the parent's range, visible
 * length and position and turns them into a thumb offset along the track. getText also sizes the
 * thumb in stretchable mode and shortens it while the parent is past either end. paintForeground
 * draws the thumb at that offset, either as one scaled image or as start and end images around a
 * tiled middle. With autoHide, updateLayout creates a ScrollBarHandler, and getText re-arms its
 * delayed hide message whenever the position moves.
 */
package com.evnenex.mtk.control;

import android.os.Looper;
import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.mtk.UiComponent;
import com.dalretra.android.TouchState;

/**
 * 滚动条
 * @remark 需要把它添加到可滚动的父控件(实现ScrollAble接口)中
 */
public final class ScrollBar extends UiComponent {
	public byte orientation = 0; // 方向(0:垂直; 1:水平)
	public BitmapImage thumbImage = null; // 图片
	public int barOffsetX, barOffsetY; // 滚动条绝对偏移量(相对父坐标)
	public boolean autoHide = false; // 自动隐藏
	/**
	 * Scaled by resolveCoord on each updateLayout. Presses outside this length along the bar are
	 * ignored.
	 */
	public int trackLength; // 滚动条跑道长度, 与图片尺寸无关
	/**
	 * Lower bound for thumbLength in stretchable mode, raised there to fit the end images.
	 */
	public int minThumbSize; // 最小滚动条长度(水平或垂直长度，具体情况参考滚动条模式thumbMode字段)
	// The following fields are only valid when single and middle bar been used (thumbMode == 1)
	public BitmapImage trackStartImage; // 跑道开始图片(上/左边)
	public BitmapImage trackEndImage; // 跑道结束图片(右/下边)
	public byte thumbMode = 0; // 0:单滚动条(默认); 1:多滚动条(可拉伸)
	/**
	 * In single mode this is the thumb image's length along the bar; in stretchable mode getText
	 * recomputes it from the visible share.
	 */
	private int thumbLength; // 滚动条长度
	private int thumbX, thumbY; // 滚动条绝对位置(相对屏幕)
	private int thumbWidth, thumbHeight; // 滚动条宽高(全局值)
	private int trackRange; // 跑道长度范围 trackLength - thumbLength
	private int scrollRange; // 滚动范围
	/**
	 * Thumb offset cached from getText by onUpdate; paintForeground draws from it.
	 */
	private int scrollOffset; // 滚动量, 偏移滚动条起点
	/**
	 * Pixels taken off the thumb's length while the parent is scrolled past either end; 0 within
	 * range.
	 */
	private int overscroll = 0; // 过范围滚动量, 缩小滚动条
	private int dragOffsetX, dragOffsetY; // 拖动位置
	/**
	 * MAX_VALUE until the first getText call, which arms the first hide message.
	 */
	private int lastPosition = Integer.MAX_VALUE; // 前一次位置
	public int messageDelay = 1000; // Delay in milliseconds before hiding scrollbar
	private ScrollBarHandler handler = null; // The trailing delay to hide scrollbar

	public ScrollBar(String name) {
		super(name);
		this.autoLayout = false; // Don't resize
		this.useParentVisibleBounds = false;
	}

	/** 根据滚动量计算滚动条位置 */
	private int getText() {
		// Get scrollable object
		if (this.parent == null || !(this.parent instanceof ScrollAble)) {
			this.logger.debug("ScrollBar(\"" + this.name + "\") 's parentUI is not ScrollAble!. parentUI: " + this.parent);
			return 0;
		}
		// Before returning the thumb offset from the track start, this also refreshes scrollRange,
		// overscroll, lastPosition and the hide timer, plus thumbLength and trackRange in
		// stretchable mode.
		ScrollAble scrollable = (ScrollAble) this.parent;

		// Get scroll range
		this.scrollRange = scrollable.getRange(this.orientation);

		// Get Visible range
		int viewSize = scrollable.getViewLength(this.orientation);
		if (viewSize <= 0) // 无可视区域
			return 0;

		// Calculate thumb length on multi-part thumb mode
		if (this.thumbMode == 1) {
			// The thumb gets the visible share of the track: track 200, view 100 and range 300
			// give 200*100/400 = 50, raised to minThumbSize if smaller, which leaves trackRange
			// 150.
			this.thumbLength = this.trackLength * viewSize / (this.scrollRange + viewSize);
			this.thumbLength = Math.max(this.thumbLength,  this.minThumbSize);
			this.trackRange = this.trackLength - this.thumbLength;
		}

		// 超出范围的滚动(作拉伸效果)
		int scrollValue = scrollable.getPosition(this.orientation);
		// The first call arms the hide message. Later calls re-arm it only when the position has
		// moved, and then also call finishEffect and set alpha back to 0xFF so the bar shows again
		// while scrolling.
		if (this.handler != null) {
			if (this.lastPosition == Integer.MAX_VALUE) {
				// Start to hide scrollbar
				this.handler.sendMessageDelayed(this.handler.obtainMessage(0), this.messageDelay);
			} else if (this.lastPosition != scrollValue) {
				this.handler.removeMessages(0);
				this.handler.sendMessageDelayed(this.handler.obtainMessage(0), this.messageDelay);
				this.finishEffect();
				this.setAlpha(0xFF);
			}
		}
		this.lastPosition = scrollValue;

		// Overscroll is in thumb pixels, in proportion to how far past the end the parent is:
		// position -20 with thumb 50 and view 100 gives 20*50/100 = 10.
		if (scrollValue < 0)
			this.overscroll = -scrollValue * this.thumbLength / viewSize;
		else if (scrollValue > this.scrollRange)
			this.overscroll = (scrollValue - this.scrollRange) * this.thumbLength / viewSize;
		else
			this.overscroll = 0;

		// 超出范围限制
		if (this.thumbImage != null && this.overscroll > 0) {
			// Doubled, then limited by the image length minus 10 (not below 0) in single mode, or
			// by the middle part's length in stretchable mode. For example, 10 doubles to 20, and
			// a 24 px thumb image caps it at 14.
			int stretch = this.overscroll << 1; // 超出量放大两倍
			int overscrollLimit;
			if (this.thumbMode == 0) { // Single mode
				if (this.orientation == 0)
					overscrollLimit = this.thumbImage.getHeight() - 10; // Limit by bitmap height
				else
					overscrollLimit = this.thumbImage.getWidth() - 10; // Limit by bitmap width
				if (overscrollLimit < 0)
					overscrollLimit = 0;
			} else {
				if (this.orientation == 0)
					overscrollLimit = this.thumbLength - this.trackStartImage.getHeight() - this.trackEndImage.getHeight();
				else
					overscrollLimit = this.thumbLength - this.trackStartImage.getWidth() - this.trackEndImage.getWidth();
			}
			if (stretch > overscrollLimit)
				stretch = overscrollLimit;
			this.overscroll = stretch;
		} else {
			this.overscroll = 0;
		}

		// 滚动范围为零
		if (this.scrollRange == 0)
			return 0;

		// 获取垂直偏移量;
		int thumbPosition = scrollValue * this.trackRange / this.scrollRange;
		// The offset is position * trackRange / scrollRange, so 150 of 300 with trackRange 150
		// gives 75. Before the start it becomes 0. Past trackRange it becomes trackRange +
		// overscroll, so the shortened thumb still ends at the track end.
		if (thumbPosition < 0)
			thumbPosition = 0;
		if (thumbPosition > this.trackRange)
			thumbPosition = this.trackRange + this.overscroll;

		return thumbPosition;
	}

	@Override
	public final void destroy() {
		super.destroy();
		if (this.handler != null) {
			this.handler.removeMessages(0);
			this.handler = null;
		}
	}

	@Override
	public final void updateLayout(boolean pAnyway) {
		super.updateLayout(pAnyway);

		// Created once, on the first layout with autoHide, on Android's main looper so hide
		// messages are handled on the main thread.
		if (this.autoHide && this.handler == null)
			this.handler = new ScrollBarHandler(this, Looper.getMainLooper());

		// 分辨率调整
		this.trackLength = this.resolveCoord(this.trackLength, 1404, this.orientation == 0 ? 1 : 0, false);
		// 偏移量分辨率调整
		this.barOffsetX = this.scaleX(this.barOffsetX, 1402);
		this.barOffsetY = this.scaleY(this.barOffsetY, 1403);

		// In single mode the along-bar size is the whole track and serves as the paint clip, and
		// the cross size is the image plus 1. trackRange = trackLength - thumbLength, for example
		// 200 - 24 = 176.
		if (this.thumbImage != null) {
			// 尺寸设置
			if (this.thumbMode == 0) { // Single bitmap
				if (this.orientation == 0) { //垂直滚动条
					this.thumbLength = this.thumbImage.getHeight();
					// left or right gap, align the middle of the thumb
					this.thumbWidth = this.thumbImage.getWidth() + 1;
					// mark as bar size, not thumb size
					this.thumbHeight = this.trackLength;
				} else { // 水平滚动条
					this.thumbLength = this.thumbImage.getWidth();
					// mark as bar size, not thumb size
					this.thumbWidth = trackLength;
					// align at the middle
					this.thumbHeight = this.thumbImage.getHeight() + 1;
				}
				// 计算滚动条跑道范围
				this.trackRange = this.trackLength - this.thumbLength;
			} else { // Multi-bitmaps
				// Limit minThumbSize to at least fit both ends images
				if (this.orientation == 0) {
					// In stretchable mode minThumbSize is raised to twice the start image's
					// length, and the cross size is the largest of the three images plus 1.
					// thumbLength and trackRange come later from getText.
					this.minThumbSize = Math.max(this.minThumbSize, this.trackStartImage.getHeight() + this.trackStartImage.getHeight());

					int startSize = 0;
					if (this.trackStartImage != null)
						startSize = this.trackStartImage.getWidth();

					int endSize = 0;
					if (this.trackEndImage != null)
						endSize = this.trackEndImage.getWidth();

					int thumbSize = 0;
					if (this.thumbImage != null)
						thumbSize = this.thumbImage.getWidth();

					int maxSize = 0;
					if (startSize > endSize) {
						if (startSize > thumbSize)
							maxSize = startSize;
						else
							maxSize = thumbSize;
					} else {
						if (endSize > thumbSize)
							maxSize = endSize;
						else
							maxSize = thumbSize;
					}

					// left or right gap, align the middle of the thumb
					maxSize += 1;
					this.thumbWidth = maxSize;
					this.thumbHeight = trackLength;
				} else {
					// Limit minThumbSize to at least fit both ends images
					this.minThumbSize = Math.max(this.minThumbSize, this.trackStartImage.getWidth() + this.trackStartImage.getWidth());

					int startSize = 0;
					if (this.trackStartImage != null)
						startSize = this.trackStartImage.getHeight();

					int endSize = 0;
					if (this.trackEndImage != null)
						endSize = this.trackEndImage.getHeight();

					int thumbSize = 0;
					if (this.thumbImage != null)
						thumbSize = this.thumbImage.getHeight();

					int maxSize = 0;
					if (startSize > endSize) {
						if (startSize > thumbSize)
							maxSize = startSize;
						else
							maxSize = thumbSize;
					} else {
						if (endSize > thumbSize)
							maxSize = endSize;
						else
							maxSize = thumbSize;
					}

					// mark as bar size, not thumb size
					this.thumbWidth = this.trackLength;
					// left or right gap, align the middle of the thumb
					maxSize += 1;
					this.thumbHeight = maxSize;
				}
			}
		}
	}

	/**
	 * Base results 1 and 3 pass straight through. Otherwise the method returns 1 when there is no
	 * parent, no thumb image or a scrollRange of 0 (which holds until the first getText), when a
	 * press misses the track, or when nothing would move; every other case returns 2.
	 */
	@Override
	protected final byte dispatchPointer(byte eventType, TouchState pEvent) {
		byte result = super.dispatchPointer(eventType, pEvent);
		if (result == 1 || result == 3)
			return result;

		// 不可滚动,不接受事件
		if (this.parent == null || this.thumbImage == null || this.scrollRange == 0)
			return 1;

		switch (eventType) {
		case 25: // Press down
		case 26: // Dragged
			ScrollAble scrollUI = (ScrollAble) this.parent;

			// A press uses where the touch started, and a drag uses where it is now.
			int mx = pEvent.curX, my = pEvent.curY;
			if (eventType == 25) {
				mx = pEvent.startX;
				my = pEvent.startY;
			}

			// Drags are clamped to the track, so a finger leaving it pins the thumb at an end
			// instead of being rejected like an off-track press.
			if (eventType == 25) {
				// 检查是否在滚动条区域内
				if (this.orientation == 0) {
					if (my < this.y + this.barOffsetY || my > this.y + this.barOffsetY + this.trackLength)
						return 1;
				} else {
					if (mx < this.x + this.barOffsetX || mx > this.x + this.barOffsetX + this.trackLength)
						return 1;
				}
			} else {
				// 强制拖动鼠标或移动手指，检查在滚动轨道位置中增量拖动位置
				if (this.orientation == 0)
					my = Math.min(Math.max(my, this.y + this.barOffsetY), this.y + this.barOffsetY + this.trackLength);
				else
					mx = Math.min(Math.max(mx, this.x + this.barOffsetX), this.x + this.barOffsetX + this.trackLength);
			}

			// 计算滚动量变化
			int scrollDeltaPos = 0;
			if (this.orientation == 0) {
				// 计算滚动条绝对坐标
				this.thumbY = this.y + this.barOffsetY + getText();
				// Pressing before the thumb moves its start to the press point, and pressing after
				// it moves its end there. Pressing on the thumb scrolls nothing but records the
				// grab offset, so later drags keep that point under the finger.
				if (eventType == 25) {
					// 在滚动条头部
					if (my < this.thumbY) {
						scrollDeltaPos = my - this.thumbY;
						this.dragOffsetY = 0;
					} else if (my > this.thumbY + this.thumbLength) {
						// 在滚动条尾部
						this.dragOffsetY = this.thumbLength;
						scrollDeltaPos = my - this.thumbY - this.dragOffsetY;
					} else {
						// 在滚动条之间
						scrollDeltaPos = 0;
						// 记录下鼠标与滚动条的距离，为的是后面拖拽时不偏移
						this.dragOffsetY = my - this.thumbY;
					}
				} else {
					scrollDeltaPos = my - (this.thumbY + this.dragOffsetY);
				}
			} else {
				// 计算滚动条绝对坐标
				this.thumbX = this.x + this.barOffsetX + getText();
				if (eventType == 25) {
					// 在滚动条头部
					if (mx < this.thumbX) {
						scrollDeltaPos = mx - this.thumbX;
						this.dragOffsetX = 0;
					} else if (mx > this.thumbX + this.thumbLength) {
						// 在滚动条尾部
						this.dragOffsetX = this.thumbLength;
						scrollDeltaPos = mx - this.thumbX - this.dragOffsetX;
					} else {
						// 在滚动条之间, 重叠不滚动
						scrollDeltaPos = 0;
						this.dragOffsetX = mx - this.thumbX;
					}
				} else {
					scrollDeltaPos = mx - (this.thumbX + this.dragOffsetX);
				}
			}

			// 滚动范围调整
			if (scrollDeltaPos == 0)
				return 1;

			// A thumb move at least the view's length in track pixels jumps to the start or end;
			// view 100, trackRange 150 and range 300 give 50. Smaller moves become content pixels
			// with the sign flipped, so a 10 px thumb move calls scrollBy(-20).
			int thumbRange = scrollUI.getViewLength(this.orientation) * this.trackRange / this.scrollRange;
			if (Math.abs(scrollDeltaPos) >= thumbRange) {
				if (scrollDeltaPos < 0)
					scrollUI.scrollToStart(this.orientation);
				else
					scrollUI.scrollToEnd(this.orientation);
			} else {
				int scrollDeltaValue = -scrollDeltaPos * this.scrollRange / this.trackRange;
				scrollUI.scrollBy(this.orientation, scrollDeltaValue);
			}
			break;
		case 27: // Release up
			this.dragOffsetX = this.dragOffsetY = 0;
			break;
		}

		return 2;
	}

	@Override
	protected final void paintForeground(Graphics pPainter) {
		// Ignore not ready, scroll range zero, no thumb, or invisible
		if (this.clipBounds == null || (this.scrollRange == 0 && this.autoHide) || this.thumbLength == 0 || this.alpha == 0 || this.thumbImage == null)
			return;

		// The clip covers the whole bar, centred across barOffsetX, and the thumb starts
		// scrollOffset (from the last onUpdate) past barOffsetY.
		if (this.orientation == 0) {
			// 绘制轨道设置
			pPainter.setClip(this.x + this.barOffsetX - (this.thumbWidth >> 1), this.y + this.barOffsetY, this.thumbWidth, this.thumbHeight);
			// 计算绘制位置
			this.thumbX = this.x + this.barOffsetX;
			this.thumbY = this.y + this.barOffsetY + this.scrollOffset;

			// Single mode scales the image down by overscroll along the bar.
			if (this.thumbMode == 0) {
				pPainter.drawScaled(this.thumbImage, (float) (this.thumbX - (this.thumbImage.getWidth() >> 1)), // thumbX is at view center
						(float) this.thumbY, (float) this.thumbImage.getWidth(), (float) (this.thumbImage.getHeight() - this.overscroll));
			} else {
				// scaling middle image to fill with thumbLength
				int middleHeight = this.thumbLength - this.trackStartImage.getHeight() - this.trackEndImage.getHeight();
				// The middle part fills what the end images leave of thumbLength, less overscroll
				// and not below 0.
				if (this.overscroll > 0) {
					middleHeight -= this.overscroll;
					if (middleHeight < 0)
						middleHeight = 0;
				}

				// Draw multi-scale bitmaps
				pPainter.drawImage(this.trackStartImage, this.thumbX, this.thumbY, 17);
				pPainter.drawImage(this.trackEndImage, this.thumbX, this.thumbY + this.trackStartImage.getHeight() + middleHeight + this.trackEndImage.getHeight(), 33);

				// 平铺中间图片
				if (middleHeight > 0) {
					// Scaling image
					this.thumbY += this.trackStartImage.getHeight();
					pPainter.setClip(this.thumbX - (this.thumbImage.getWidth() >> 1), this.thumbY, this.thumbImage.getWidth(), middleHeight);
					// The middle image repeats every image height, and the clip cuts the last copy
					// to middleHeight.
					for (int i = 0; i < middleHeight; i += this.thumbImage.getHeight()) {
						pPainter.drawImage(this.thumbImage, this.thumbX, this.thumbY + i, 17);
					}
				}
			}
		} else {
			// 绘制跑道设置
			pPainter.setClip(this.x + this.barOffsetX, this.y + this.barOffsetY - (this.thumbHeight >> 1), this.thumbWidth, this.thumbHeight);
			// 计算绘制位置
			this.thumbX = this.x + this.barOffsetX + this.scrollOffset;
			this.thumbY = this.y + this.barOffsetY;

			if (this.thumbMode == 0) {
				pPainter.drawScaled(this.thumbImage, (float) this.thumbX, (float) (this.thumbY - (this.thumbImage.getHeight() >> 1)), // thumbY is at view center
						(float) (this.thumbImage.getWidth() - this.overscroll), (float) this.thumbImage.getHeight());
			} else {
				// Horizontal counterpart of the vertical drawing, laid out along x.
				int middleWidth = this.thumbLength - this.trackStartImage.getWidth() - this.trackEndImage.getWidth();
				if (this.overscroll > 0) {
					middleWidth -= this.overscroll;
					if (middleWidth < 0)
						middleWidth = 0;
				}

				// Draw three bitmaps to render bar in different scaling level
				pPainter.drawImage(this.trackStartImage, this.thumbX, this.thumbY, 6);
				pPainter.drawImage(this.trackEndImage, this.thumbX + this.thumbLength, this.thumbY, 10);

				// 平铺中间图片
				if (middleWidth > 0) {
					// Scaling image
					this.thumbX += this.trackStartImage.getWidth();
					pPainter.setClip(this.thumbX, this.thumbY - (this.thumbImage.getHeight() >> 1), middleWidth, this.thumbImage.getHeight());

					for (int i = 0; i < middleWidth; i += this.thumbImage.getWidth()) {
						pPainter.drawImage(this.thumbImage, this.thumbX + i, this.thumbY, 6);
					}
				}
			}
		}
	}

	@Override
	public final void onUpdate() {
		// Recomputed only once clipBounds exist, which paintForeground also requires before
		// drawing.
		if (this.clipBounds != null) {
			this.scrollOffset = getText();
		}
	}
}
