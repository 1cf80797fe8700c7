/*
 * Draws progress across five stages, either as a tiled fill sized by a percentage (mode 0) or as
 * one image per reached stage. Callers move stages with advanceStage and report in-stage progress
 * with setStageProgress. In mode 0, onUpdate also derives stage 1 progress from the main canvas's
 * network handler and maps stage plus progress onto stageThresholds to get displayPercent.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.mtk.UiComponent;

/**
 * 分阶段显示的进度条.
 */

public final class StageProgressBar extends UiComponent {

	/**
	 * Inner rectangle after padding, recomputed on layout and refreshVisibility.
	 */
	private int contentX, contentY, contentWidth, contentHeight;

	/**
	 * 阶段图片之间的水平间隔, 由内容宽度计算得到.
	 */
	private int segmentGap;

	public byte mode = 0;

	public BitmapImage fillTile = null;
	private BitmapImage[] stageImages = null;
	public byte stage = 0;
	/**
	 * Percent at the start of stages 0 to 4.
	 */
	private byte[] stageThresholds = { 0, 25, 50, 75, 100 };
	private int stageProgress = 0;
	private int displayPercent = 0;

	private MainCanvas host;

	public StageProgressBar(String xRes) {
		super(xRes);
		host = GameMidlet.getMainCanvas();
	}

	private void computeContentBounds() {
		contentX = x + paddingLeft;
		contentY = y + paddingTop;
		contentWidth = width - paddingLeft - paddingRight;
		contentHeight = height - paddingTop - paddingBottom;

		if (stageImages != null && stageImages.length > 0) {
			if (stageImages[0] != null) {
				// Spreads four images evenly: width 200 and 20-pixel images give (200 - 80) / 3 =
				// 40.
				segmentGap = (contentWidth - 4 * stageImages[0].getWidth()) / 3;
			}
		}
	}

	public final void setStageImage(int index, BitmapImage image) {
		if (image == null || stageImages == null || index >= stageImages.length) {
			return;
		}
		stageImages[index] = image;
	}

	/**
	 * @see UiComponent#updateLayout
	 */
	@Override
	public final void updateLayout(boolean changed) {
		super.updateLayout(changed);
		computeContentBounds();

		host.setMenuPanel(this);
	}

	/**
	 * Needs exactly five entries, since onUpdate reads stage and stage + 1.
	 */
	public final void setThresholds(byte[] thresholds) {
		if (thresholds == null || (thresholds.length != 5)) {
			return;
		}
		stageThresholds = thresholds;
	}

	/**
	 * Only the next stage is accepted; progress restarts at 0.
	 */
	public final void advanceStage(byte newStage) {
		if (newStage != stage + 1) {
			return;
		}
		stage = newStage;
		stageProgress = 0;
		markRepaintNeeded();
	}

	public final void setStageProgress(byte targetStage, int progress) {
		if (stage == targetStage) {
			// Progress never decreases and is capped at 100.
			if (progress > stageProgress) {
				stageProgress = progress;
				stageProgress = Math.min(stageProgress, 100);
				markRepaintNeeded();
			}
		}
	}

	/**
	 * @see UiComponent#paintForeground
	 */
	@Override
	public final void paintForeground(Graphics g) {
		if (mode == 0) {
			int width = contentWidth * displayPercent / 100;
			g.setClip(contentX, contentY, width, contentHeight);
			for (int x = contentX; x < contentX + width; x += fillTile.getWidth()) {
				g.drawImage(fillTile, x, contentY, 20);
			}
		} else {
			if (stageImages == null) {
				return;
			}
			g.setClip(contentX, contentY, contentWidth, contentHeight);

			// With four images each stage draws its own; otherwise image 0 repeats. Stage 4 draws
			// nothing here.
			if (stageImages.length == 4) {
				if (stage < 4) {
					int curX = contentX;
					for (int i = 0; i <= stage; i++) {
						if (stageImages[i] != null) {
							g.drawImage(stageImages[i], curX, contentY, 20);
							curX += stageImages[i].getWidth() + segmentGap;
						}
					}
				}
			} else {
				if (stage < 4) {
					int curX = contentX;
					for (int i = 0; i <= stage; i++) {
						if (stageImages[0] != null) {
							g.drawImage(stageImages[0], curX, contentY, 20);
							curX += stageImages[0].getWidth() + segmentGap;
						}
					}
				}
			}
		}
	}

	/**
	 * @see UiComponent#refreshVisibility
	 */
	@Override
	public final void refreshVisibility() {
		computeContentBounds();
		super.refreshVisibility();
	}

	public final void allocateStageImages(int stages) {
		stageImages = new BitmapImage[stages];
	}

	/**
	 * @see UiComponent#onUpdate
	 */
	@Override
	public final void onUpdate() {
		if (mode == 0) {
			if (stage == 1) {
				// Example: 8 pending and 2 buffered give 100 * 6 / 8 = 75.
				int unit = host.getNetHandler().getPendingCount();
				setStageProgress(
						(byte) 1,
						(unit == 0 ? 0 : 100 * (unit - host.getNetHandler()
								.getBufferedCount()) / unit));
				markRepaintNeeded();
			}
			displayPercent = stageThresholds[stage];
			if (stage < 4) {
				// Example: stage 1 with progress 75 gives 25 + 75 * 25 / 100 = 43.
				displayPercent += stageProgress
						* (stageThresholds[stage + 1] - stageThresholds[stage])
						/ 100;
			}
			displayPercent = Math.min(displayPercent, 100);
		}
	}

	/**
	 * @see UiComponent#release
	 */
	@Override
	public final void release() {

		this.host.clearKeyListener();
		super.release();
	}
}
