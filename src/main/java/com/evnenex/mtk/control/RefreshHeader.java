/*
 * Draws a pull-to-refresh strip inside a ScrollList, made of a status text, an update label and an
 * arrow or loading image. updateLayout keeps it first among the list's children when atTop and
 * last otherwise, and it builds the fonts, text height and image position that painting uses.
 * setState takes values 0 to 3; each change sets the image angle or starts a timed rotation, and
 * entering 3 marks the strip refreshing, notifies the owner and posts onRefreshLoad. onUpdate
 * turns the image from elapsed time and requests repaints while it rotates.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;
import com.evnenex.core.GameConfig;
import com.evnenex.core.NodeList2;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.UiComponent;

public final class RefreshHeader extends UiComponent {
	public String pullText = "下拉可以刷新"; // 下拉刷新
	public String releaseText = "松开可以刷新"; // 松开刷新
	public String loadingText = "正在刷新..."; // 正在加载
	public StringValue updateLabel = new StringValue("更新"); // 更新时间;
	private boolean refreshing; // 表示正在刷新中
	public BitmapImage arrowImage = null; // 下拉箭头图
	public BitmapImage loadingImage = null; // 刷新图
	/**
	 * Used as the size for both fonts built in updateLayout; MAX_VALUE means it is derived from
	 * the height there.
	 */
	public int offsetY = Integer.MAX_VALUE; // 字体大小
	/**
	 * Image x offset from the left padding. It stays MAX_VALUE when the text is wider than the
	 * content area, and then no image is drawn.
	 */
	public int textX = Integer.MAX_VALUE; // 图片横坐标
	public int textColor; // 文本颜色
	private TextMetrics textFont;
	private TextMetrics infoFont;
	private ScrollList owner;
	private int textHeight;
	/**
	 * Chooses which end of the list updateLayout moves this strip to, the resting arrow angle (0
	 * at the top, 180 otherwise) and whether the status text or the update label is drawn on top.
	 */
	public boolean atTop = true; // 刷新控件是否在顶部
	/* Animation */
	private byte state = 0; // 当前的状态
	private byte previousState = 0; // 之前的状态
	/**
	 * 0 is idle, 1 turns up to 180, 2 turns down to 0, and 3 turns with no end limit.
	 */
	private byte rotateState = 0; // 图片旋转状态
	private float startAngle; // 开始角度
	private float currentAngle; // 当前角度
	/**
	 * Degrees per millisecond, multiplied by the elapsed time in onUpdate.
	 */
	private float rotateSpeed; // 旋转速度
	private long animStart; // 动画的起始时间

	public RefreshHeader(String name) {
		super(name);
		this.autoLayout = false; // 不自动布局
		this.arrowImage = null;
		this.loadingImage = null;
		this.paddingBottom = 8;
		this.paddingTop = 8;
	}

	/** 停止旋转 **/
	private void stopRotation() {
		this.rotateState = 0;
		markRepaintNeeded();
	}

	/** 开启旋转 **/
	private void setRotateState(byte state) {
		// Timing restarts from the current angle only on a real change. For example, from 0 in
		// state 1 at speed 1.2 the arrow reaches 180 after 150 ms.
		if (state != this.rotateState) {
			this.animStart = System.currentTimeMillis();
			this.startAngle = this.currentAngle;
			switch (state) {
			case 1:
				this.rotateSpeed = 1.2f;// 顺时针旋转
				break;
			case 2:
				this.rotateSpeed = -1.2f;// 逆时针旋转
				break;
			case 3:
				this.rotateSpeed = 0.3f;// 顺时针旋转
				break;
			}
			this.rotateState = state;
		}
	}

	/** 是否正在刷新加载 **/
	private void setRefreshing(boolean set) {
		// The owner's getText is called only when the flag actually flips.
		if (set != this.refreshing) {
			this.refreshing = set;
			if (this.owner != null)
				this.owner.getText();
		}
	}

	public final void setOwner(ScrollList pScrollList) {
		this.owner = pScrollList;
	}

	@Override
	public final void updateLayout(boolean anyway) {
		super.updateLayout(anyway);

		// If this control is in upside, ensure it is added to the first.
		if (this.parent != null && this.parent instanceof ScrollList) {
			ScrollList scrollList = (ScrollList) this.parent;
			NodeList2 children = scrollList.children;
			int index = children.indexOf2(this);
			// The header is kept as the first child when atTop. Otherwise it is moved to the last
			// position, but only if it is not already last.
			if (this.atTop && index > 0)
				children.placeAt(this, 0);
			else if (!this.atTop && index >= 0 && index < children.size() - 1)
				children.placeAt(this, children.size() - 1);
		}

		// An unset font size is derived from the height. Height 100 with padding 8+8 leaves 84;
		// subtracting 84/10*3 = 24 gives 60, and halving gives 30. If 30 exceeds the cached line
		// height, the cached text size is used; otherwise -30 is stored.
		if (Integer.MAX_VALUE == this.offsetY) {
			// 根据两行文字和两个间距占布局高度的30%，决定字体大小
			int remainHeight = this.height - this.paddingTop - this.paddingBottom;
			remainHeight -= remainHeight / 10 * 3;
			remainHeight >>= 1;
			if (remainHeight > GameConfig.fontCache.getLineHeight()) {
				this.offsetY = GameConfig.fontCache.getTextSize();
			} else {
				this.offsetY = -remainHeight;
			}
		}

		// 创建文本字体
		this.textFont = TextMetrics.create(0, 1, this.offsetY);
		this.infoFont = TextMetrics.create(0, 0, this.offsetY);

		// 计算文字横坐标和图片横坐标
		if (Integer.MAX_VALUE == this.textX) {
			// Takes the widest of the update label and the three status texts, and half the spare
			// width goes on each side of it. If that half exceeds the widest image, the image is
			// centred in it: width 200, no padding, text 120 and image 20 give half 40 and textX
			// (40-20)>>1 = 10. Otherwise textX is the half minus half the image width.
			int maxWidth = 0;
			if (this.updateLabel != null && this.updateLabel.getString() != null)
				maxWidth = this.infoFont.stringWidth(this.updateLabel.getString());

			if (this.pullText != null && this.pullText.length() > 0)
				maxWidth = Math.max(maxWidth, this.textFont.stringWidth(this.pullText));

			if (this.releaseText != null && this.releaseText.length() > 0)
				maxWidth = Math.max(maxWidth, this.textFont.stringWidth(this.releaseText));

			if (this.loadingText != null && this.loadingText.length() > 0)
				maxWidth = Math.max(maxWidth, this.textFont.stringWidth(this.loadingText));

			int remainWidth = this.width - this.paddingLeft - this.paddingRight - maxWidth;
			remainWidth >>= 1;
			if (remainWidth >= 0) {
				// 取出图片宽度
				int bitmapWidth = 0;
				if (this.arrowImage != null)
					bitmapWidth = this.arrowImage.getWidth();

				if (this.loadingImage != null)
					bitmapWidth = Math.max(bitmapWidth, this.loadingImage.getWidth());

				if (remainWidth > bitmapWidth)
					this.textX = (remainWidth - bitmapWidth) >> 1;
				else
					this.textX = (remainWidth - (bitmapWidth >> 1));
			}
		}

		// 计算文字高度
		this.textHeight = this.textFont.getLineHeight() + this.infoFont.getLineHeight();
	}

	public final byte getText() {
		return this.state;
	}

	public final ScrollList getOwner() {
		return this.owner;
	}

	/** 设置控件状态 **/
	public final void setState(byte state) {
		// Acts only on a change and remembers previousState. Going from 1 to 2 turns the arrow
		// from 0 up to 180, and 2 to 1 turns it back; the directions are swapped when not atTop.
		// Leaving 3 for 1 or 2 snaps the angle and ends refreshing. Pairs not handled, such as 0
		// to 2, change only the text.
		if (state != this.state) {
			this.previousState = this.state;
			this.state = state;

			// 根据不同的状态来设置不同的状态
			switch (this.state) {
			case 0: // 默认状态, 下拉刷新
				if (this.atTop) // 在头部
					this.currentAngle = 0;
				else
					this.currentAngle = 180;
				this.stopRotation(); // 停止旋转
				this.setRefreshing(false); // 结束刷新
				break;
			case 1: // 松开刷新
				switch (this.previousState) {
				case 0:
					if (this.atTop) // 在头部
						this.currentAngle = 0;
					else
						// 在底部
						this.currentAngle = 180;
					break;
				case 2:
					if (this.atTop) // 在头部
						this.setRotateState((byte) 2);
					else
						this.setRotateState((byte) 1);
					break;
				case 3:
					if (this.atTop) // 在头部
						this.currentAngle = 0;
					else
						// 在底部
						this.currentAngle = 180;
					this.stopRotation();
					this.setRefreshing(false); // 结束刷新
					break;
				}
				break;

			case 2: // 释放更新
				switch (this.previousState) {
				case 1:
					if (this.atTop) // 在头部
						this.setRotateState((byte) 1);
					else
						// 在底部
						this.setRotateState((byte) 2);
					break;
				case 3:
					if (this.atTop) // 在头部
						this.currentAngle = 180;
					else
						// 在底部
						this.currentAngle = 0;
					this.stopRotation();
					this.setRefreshing(false); // 结束刷新
					break;
				}
				break;
			case 3: // 正在加载
				// 旋转正在加载图片
				if (this.atTop) // 在头部
					this.currentAngle = 0;
				else
					// 在底部
					this.currentAngle = 180;
				// onUpdate limits only rotation states 1 and 2, so in 3 the loading image keeps
				// turning at 0.3 degrees per millisecond.
				this.setRotateState((byte) 3);
				this.setRefreshing(true); // 正在刷新
				this.postEvent("onRefreshLoad");
				break;
			}
		}
	}

	@Override
	public final void paintForeground(Graphics pPainter) {
		if (this.visibleBounds != null) {
			pPainter.setClip(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3]);
			pPainter.setColor(this.textColor);

			// Horizontal centre of the padded area; both text lines are drawn at it.
			int textPosX = this.x + this.paddingLeft + ((this.width - this.paddingLeft - this.paddingRight) >> 1);
			// 画出加载状态及上一次的更新时间
			String loadText = null;

			switch (this.state) { // 根据不同的状态画出不同的值
			case 0: // 下拉刷新
			case 1: // 松开刷新
				loadText = this.pullText;
				break;

			case 2: // 释放更新
				loadText = this.releaseText;
				break;
			case 3: // 正在刷新加载
				loadText = this.loadingText;
				break;
			}
			// A third of the height left after padding and both text lines; each line sits this
			// far inside its padded edge.
			int interval = (this.height - this.paddingTop - this.paddingBottom - this.textHeight) / 3;

			// 画出状态文字;
			if (loadText != null) {
				pPainter.setFont(this.textFont);
				if (this.atTop)
					pPainter.drawString(loadText, textPosX, this.y + this.paddingTop + interval, 17);
				else
					pPainter.drawString(loadText, textPosX, this.y + this.height - this.paddingBottom - interval, 33);
			}

			// 画出最近一次的加载时间
			if (this.updateLabel != null) {
				pPainter.setFont(this.infoFont);
				if (this.atTop)
					pPainter.drawString(this.updateLabel.getString(), textPosX, this.y + this.height - this.paddingBottom - interval, 33);
				else
					pPainter.drawString(this.updateLabel.getString(), textPosX, this.y + this.paddingTop + interval, 17);
			}

			// 画出图片
			if (Integer.MAX_VALUE != this.textX) {
				// The loading state draws the loading image turned by currentAngle. Otherwise the
				// arrow is drawn plainly at exactly 0 degrees and turned at any other angle.
				if (this.state == 3) {
					if (this.loadingImage != null) {
						pPainter.drawRotated(this.loadingImage, this.x + this.paddingLeft + this.textX, this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) / 2), this.currentAngle);
					}
				} else {
					if (this.arrowImage != null) {
						if (this.currentAngle == 0)
							pPainter.drawImage(this.arrowImage, this.x + this.paddingLeft + this.textX, this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) / 2), 3);
						else
							pPainter.drawRotated(this.arrowImage, this.x + this.paddingLeft + this.textX, this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) / 2), this.currentAngle);
					}
				}
			}
		}
	}

	/** 设置更新文本 **/
	public final void setUpdateText(String str) {
		this.updateLabel.setText(str);
		markRepaintNeeded();
	}

	@Override
	public final void onUpdate() {
		if (this.rotateState != 0) {
			markRepaintNeeded();
			float pass = System.currentTimeMillis() - this.animStart;
			// For example, from 0 at speed 1.2, 100 ms gives 120 degrees; past 150 ms, state 1
			// clamps to 180 and stops.
			this.currentAngle = this.startAngle + this.rotateSpeed * pass;
			switch (this.rotateState) {
			case 1:
				if (this.currentAngle > 180) {
					this.currentAngle = 180;
					this.stopRotation(); // 停止旋转
				}
				break;

			case 2:
				if (this.currentAngle < 0) {
					this.currentAngle = 0;
					this.stopRotation(); // 停止旋转
				}
				break;
			}
		}
	}
}
