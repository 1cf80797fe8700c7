/*
 * Plays a frame-by-frame animation, drawing one cell per paint either from a sprite sheet cut into
 * equal cells (mode 0) or from separate rectangles of one image (mode 1). Setters fill the cell
 * sequences from text, and the frame sizes, bounds and offsets from flat x,y arrays. updateLayout
 * then sizes the control in frame mode or pre-scales the sheet into cells. Each paintForeground
 * call advances playback, pauses loopPauseMs between passes and posts onAnimateStop after
 * loopCount passes. setSequence resets playback for a new sequence.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import com.evnenex.config.PalmUtils;
import com.evnenex.mtk.UiComponent;

/**
 * 逐帧动画控件
 * 支持精灵表(图片拆分，按序列播放)和逐帧(分别播放指定区域帧图片)两种模式。
 */
public final class FrameAnimation extends UiComponent {
	public BitmapImage sourceImage = null; // 模拟资源图片
	public byte mode = 0; // 0:精灵表(默认); 1:逐帧
	/* 精灵表 */
	private BitmapImage[] cells = null; // 缩放后的图片
	public int cellWidth; // 帧方块宽度
	public int cellHeight; // 帧方块高度
	private int sequence = 0; // 播放序列, 对应 sequences[sequence]
	/**
	 * Cell numbers are 1-based: paintForeground subtracts 1 before indexing, so a 0 entry gives -1
	 * and nothing is drawn for that frame.
	 */
	public int[][] sequences; // [序列索引][帧索引]=帧标 编号方向为从上到下,从左到右
	/* 逐帧 */
	public int[][] frameSizes; // [帧索引][x,y]=帧尺寸
	public int[][] frameOffsets; // [帧索引][x,y]=帧偏移坐标
	public int[][] frameBounds; // [帧索引][x,y]=帧边界
	/* 通用 */
	public int ticksPerFrame = 1; // 动画帧步进间隔, 1代表1帧间隔
	/**
	 * 0 stops drawing entirely, a positive value finishes the animation after that many passes,
	 * and any negative value keeps looping.
	 */
	public int loopCount = -1; // 动画播放次数, -1无限重复
	public int loopPauseMs = 0; // 动画间暂停时间
	public boolean autoPlay = true; // 自动播放动画
	private int frameIndex = 0; // 播放帧索引, 对应 sequence[sequences[sequence][frameIndex]]
	private final int defaultScale = 1;
	private int tickCounter = 0; // 延迟计数器
	private long pauseStartTime = 0; // 暂停起始时间
	private int loopsDone = 0; // 已播放次数
	private boolean finished = false;
	private int currentCell = 0; // 当前绘制的图像索引，类似id
	private int lastCell = 0; // 上一次剧中的图像索引，用于暂停时显示

	public FrameAnimation(String name) {
		super(name);
	}

	@Override
	public final void updateLayout(boolean any) {
		super.updateLayout(any);

		// 逐帧模式自适应大小
		if (this.mode == 1) {
			boolean resize = false;

			if (this.width == 0) {
				// 使用最大帧宽
				int maxWidth = 0;
				// Frame mode sets each missing size to the farthest bound plus size over all
				// frames. For example, bounds (0,0),(10,4) with sizes (20,20),(16,30) give width
				// 26 and height 34. frameSizes needs an entry for every bound.
				for (int i = 0; i < frameBounds.length; i++) {
					int endX = frameBounds[i][0] + frameSizes[i][0];
					if (endX > maxWidth)
						maxWidth = endX;
				}
				this.width = maxWidth;
				resize = true;
			}
			if (this.height == 0) {
				// 使用最大帧高
				int maxHeight = 0;
				for (int i = 0; i < frameBounds.length; i++) {
					int endY = frameBounds[i][1] + frameSizes[i][1];
					if (endY > maxHeight)
						maxHeight = endY;
				}
				this.height = maxHeight;
				resize = true;
			}

			if (resize) // 大小变化，重新计算
				super.updateLayout(true);
		} else {
			// When cell size is assigned (and not equal to the current width/height), scale the source image.
			if (this.cellWidth != 0 && this.cellHeight != 0 && (this.cellWidth != this.width || this.cellHeight != this.height)) {
				if (this.sourceImage != null) {
					int imageW = this.sourceImage.getWidth();
					int imageH = this.sourceImage.getHeight();
					// Integer division drops partial cells: a 100x40 sheet cut into 32x20 cells
					// gives 3 columns and 2 rows, 6 cells.
					int cols = imageW / cellWidth;
					int rows = imageH / cellHeight;
					// Cells are stored row by row at index row * cols + col, each scaled from its
					// cellWidth x cellHeight area to the control's width and height.
					cells = new BitmapImage[cols * rows];
					for (int j = 0; j < rows; j++) {
						for (int i = 0; i < cols; i++) {
							int cellX = i * cellWidth;
							int cellY = j * cellHeight;
							cells[j * cols + i] = BitmapImage.scale(sourceImage, cellX, cellY, cellWidth, cellHeight, width, height, true);
						}
					}
					// With the source cleared, later layouts skip slicing and paintForeground
					// draws from cells.
					this.sourceImage = null;
				}
			}
		}
	}

	/**
	 * Packs a flat x0,y0,x1,y1,... array into pairs and replaces the previous bounds; it expects
	 * an even length, and null keeps the old bounds.
	 */
	public final void setFrameBounds(int[] bounds) {
		if (bounds == null) {
		} else {
			int[] strs = bounds;
			this.frameBounds = new int[bounds.length / 2][2];
			for (int i = 0; i < strs.length; i++)
				this.frameBounds[i / 2][i % 2] = strs[i];
		}
	}

	@Override
	public final void onUpdate() {
	}

	@Override
	public final void paintForeground(Graphics pPainter) {
		// Nothing is advanced or drawn while sequences is unset, loopCount is 0 or the selected
		// sequence index is out of range.
		if (this.sequences != null && this.loopCount != 0 && this.sequence >= 0 && this.sequence < this.sequences.length) {
			// 暂停时间已到，结束暂停
			if (this.pauseStartTime > 0
					&& this.autoPlay
					&& System.currentTimeMillis() - this.pauseStartTime >= this.loopPauseMs)
				this.pauseStartTime = 0;

			// 更新动画
			// 处理暂停时显示最后一帧
			if (this.pauseStartTime == 0 && !this.finished)
				this.currentCell = this.sequences[this.sequence][this.frameIndex] - 1;
			else
				this.currentCell = this.lastCell;
			// One paint is one tick, so frameIndex moves on every ticksPerFrame paints; with 3,
			// each cell shows for three paints. Running off the end keeps the last cell for the
			// pause, rewinds to 0, counts a pass and starts the pause timer.
			if (this.autoPlay && this.pauseStartTime == 0 && !this.finished) {
				// 更新计数器
				this.tickCounter++;
				// 更新播放进度
				if (this.tickCounter >= this.ticksPerFrame) {
					this.tickCounter = 0;
					this.frameIndex++;
					// 更新序列帧索引条件
					if (this.frameIndex >= this.sequences[this.sequence].length) {
						// Set even when loopPauseMs is 0; the next paint then ends the pause at
						// once if autoPlay is on.
						this.pauseStartTime = System.currentTimeMillis();
						// frameIndex equals the sequence length here, so minus 1 is its last
						// entry.
						this.lastCell = this.sequences[this.sequence][this.frameIndex - 1] - 1;
						this.frameIndex = 0;
						this.loopsDone++;
						// 完成循环
						if (this.loopCount > 0 && this.loopsDone >= this.loopCount) {
							this.finished = true;
							this.postEvent("onAnimateStop");
							if (this.isDestroyed())
								return;
						}
					}
				}
			}
			markRepaintNeeded();

			// 绘制
			if (this.currentCell >= 0)
				if (this.mode == 0) {
					// 精灵表绘制
					pPainter.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
					// 有固定宽高需要缩放，否则使用原图
					if (this.cells != null && this.currentCell < this.cells.length)
						pPainter.drawImage(this.cells[this.currentCell], this.x + (this.width >> 1), this.y + (this.height >> 1), 3);
					else if (this.sourceImage != null)
						pPainter.drawImage(this.sourceImage, this.x - this.currentCell % (this.sourceImage.getWidth() / this.width) * this.width, this.y - this.currentCell
								/ (this.sourceImage.getWidth() / this.width) * this.height, 20);
				} else {
					// 逐帧绘制
					if (this.sourceImage != null && this.clipToIntersection(pPainter, this.clipBounds, this.x + this.frameBounds[this.currentCell][0], this.y
							+ this.frameBounds[this.currentCell][1], this.frameSizes[this.currentCell][0], this.frameSizes[this.currentCell][1]))
						pPainter.drawImage(this.sourceImage, this.x - this.frameOffsets[this.currentCell][0], this.y - this.frameOffsets[this.currentCell][1], 20);
				}
		}
	}

	public final void setFrameOffsets(int[] offsets) {
		if (offsets == null) {
		} else {
			int[] strs = offsets;
			this.frameOffsets = new int[offsets.length / 2][2];
			for (int i = 0; i < strs.length; i++) {
				this.frameOffsets[i / 2][i % 2] = strs[i];
			}
		}
	}

	public final void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public final void setFrameSizes(int[] sizes) {
		if (sizes == null) {
		} else {
			int[] strs = sizes;
			this.frameSizes = new int[sizes.length / 2][2];
			for (int i = 0; i < strs.length; i++)
				this.frameSizes[i / 2][i % 2] = strs[i];
		}
	}

	/**
	 * Splits the text on ';' into sequences and each of those on ',' into cell numbers, trimming
	 * spaces. A non-numeric entry throws NumberFormatException. Playback position is not reset
	 * here.
	 */
	public final void setSequences(String seqText) {
		if (seqText == null) {
		} else {
			seqText = seqText.trim();
			String[] seqs = PalmUtils.splitByChar(seqText, ';');
			if (seqs != null) {
				this.sequences = new int[seqs.length][];
				for (int i = 0; i < seqs.length; i++) {
					String seqStr = seqs[i].trim();
					String[] ids = PalmUtils.splitByChar(seqStr, ',');
					this.sequences[i] = new int[ids.length];
					for (int j = 0; j < ids.length; j++) {
						String idStr = ids[j].trim();
						this.sequences[i][j] = Integer.parseInt(idStr);
					}
				}
			}
		}
	}

	/**
	 * Resets every playback counter, clears finished and the pause, then selects index, so a
	 * finished animation plays again from its first frame. An out-of-range index only makes
	 * paintForeground draw nothing.
	 */
	public final void setSequence(int index) {
		markRepaintNeeded();
		this.finished = false;
		this.sequence = this.frameIndex = this.tickCounter = 0;
		this.pauseStartTime = 0;
		this.loopsDone = 0;
		this.currentCell = 0;
		this.lastCell = 0;
		this.sequence = index;
	}
}
