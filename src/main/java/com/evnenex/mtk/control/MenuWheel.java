package com.evnenex.mtk.control;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.device.BitmapImage;
import app.device.Graphics;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.evnenex.config.PalmUtils;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.core2.TaggedBytes;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.browser.CoverFlowGallery;
import com.dalretra.android.TouchState;

public final class MenuWheel extends UiComponent {

	private final int kindOne = 1;
	private final int kindTwo = 2;
	private final int kindThree = 3;
	private int imageCursor = 0;
	private int lastRequested = -1;

	CoverFlowGallery nativeList = null;
	RelativeLayout container = null;
	private Handler handler = null;

	/** Selection of the native list, moved by {@link #moveSelection(int)}. */
	int selectionOffset;
	int nativeIndex;

    public MenuWheel(String id) {
        super(id);
    }

    /** Item names, used in the menu event names and as the tag of the selected item. */
    String[] itemNames = null;
    /** Image addresses requested one at a time through onRequestImage. */
    private String[] imageUrls = null;
    
    /** Radius of the arc (0 means a straight line). */
    public int radius = 0;
    
    /** 
     * Start and end points of the item track, each as {x, y}.
     */
    public int[][] itemBounds = { { 0, 0 }, { 0, 0 } };
    
    /** Fixed coordinate of the track (y when the layoutMode is 0, x when it is 3). */
    private int baseCoord = 0;
    
    /** Centre of the arc circle when the layoutMode is 1/2/4/5. */
    private int[] anchorPosition = { 0, 0 };
    
    
    /** Touch radius of an item when the layoutMode is 1/2/4/5. **/
    private int touchRadius = 0;

    
    /**
     * Curve of the track: 0 for a straight line, otherwise the sign chooses the side the arc bends to.
     */
    public int curveFactor = 0;
    
    /**
     * Layout of the track: 0 horizontal line, 1/2 horizontal arc, 3 vertical line, 4/5 vertical arc, 6 undecided.
     */
    private int layoutMode = 1;

    /** The span of layout; 0 or less gives a horizontal line. */
    public int layoutSpan = 0;

    /** Gap between items; a partly visible item counts once more than this much of it is visible. */
    public int remainderThreshold = -1;
    
    /** Arc length from the centre to the end of the track when the layoutMode is 1/2/4/5. */
    private int arcOffset = 0;
    
    /** Drag distance not yet turned into item moves. */
    private int dragAccumulator = 0;

    /**
     * Hides the wheel unless the given component and all its ancestors are visible.
     */
    static void hideIfAncestorHidden(MenuWheel wheel, UiComponent component) {
        for (UiComponent current = component; current.visible; current = current.parent) {
            if (current.parent == null) {
                return;
            }
        }
        wheel.hide();
    }

    /* (non-Javadoc)
     * @see com.evnenex.mtk.UiComponent#show2()
     */
    @Override
    public final void show2() {
        super.show2();
        this.visible = true;
        if (nativeList != null && handler != null) {
        	handler.sendMessage(Message.obtain(handler, kindThree));
        }
    }
    
    /* (non-Javadoc)
     * @see com.evnenex.mtk.UiComponent#hide()
     */
    @Override
    public final void hide() {
        super.hide();
        this.visible = false;
        if (nativeList != null && handler != null) {
        	handler.sendMessage(Message.obtain(handler, kindTwo));
        }
    }

    /* (non-Javadoc)
     * @see com.evnenex.mtk.UiComponent#destroy()
     */
    @Override
    public final void destroy() {
        super.destroy();
        if (handler != null) {
            GameMidlet.getMainCanvas();
            MainCanvas.removeHandler(handler);
            handler = null;
        }
        if (container != null && container.getParent() != null) {
			container.removeAllViews();
			((ViewGroup) container.getParent()).removeView(container);
			container = null;
			nativeList = null;
        }
        this.itemNames = null;
        this.imageUrls = null;
        this.itemOffsetY = null;
        this.itemOffsetX = null;
        this.itemSizes = null;
        this.normalIconPositions = null;
        this.activeIconPositions = null;
        this.normalBackgrounds = null;
        this.normalIcons = null;
        this.activeIcons = null;
        this.normalBackgroundBytes = null;
        this.normalIconBytes = null;
        this.activeIconBytes = null;
        this.normalIconY = null;
        this.activeIconY = null;
        this.normalIconX = null;
        this.activeIconX = null;
        this.rightMarks = null;
        this.leftMarks = null;
        this.leftLabels = null;
        this.rightLabels = null;
        this.leftLabelPosition = null;
        this.rightLabelPosition = null;
        this.leftMarkPosition = null;
        this.rightMarkPosition = null;
        this.overlay = null;
        this.visibleIndices = null;
        this.itemBounds = null;
    }
    
    /** Vertical offsets of the normal (0) and the active (1) item background. */
    public int[] itemOffsetY = { 0, 0 };
    /** Horizontal offsets of the normal (0) and the active (1) item background. */
    public int[] itemOffsetX = { 0, 0 };

    /** Sizes of the normal (0) and the active (1) item background. */
    private int[][] itemSizes = { { -1, -1 }, { -1, -1 } };

	/** Sizes of the normal icons, per item. */
	private int[][] normalIconPositions = null;
	/** Sizes of the active icons, per item. */
    private int[][] activeIconPositions = null;
	/** Normal (0) and active (1) item backgrounds. */
	private BitmapImage[] normalBackgrounds = new BitmapImage[2];
	/** Icons shown on the items that are not selected. */
	private BitmapImage[] normalIcons = null;
	/** Icons shown on the selected item. */
    BitmapImage[] activeIcons = null;
	/** Encoded item backgrounds, kept while animated. */
    private byte[][] normalBackgroundBytes = new byte[2][];
	/** Encoded normal icons, kept while animated. */
	private byte[][] normalIconBytes = null;
	/** Encoded active icons, kept while animated. */
	private byte[][] activeIconBytes = null;

	/** Vertical offsets of the normal icons. */
	public int[] normalIconY = null;
	/** Vertical offsets of the active icons. */
	public int[] activeIconY = null;
	/** Horizontal offsets of the normal icons. */
	public int[] normalIconX = null;
	/** Horizontal offsets of the active icons. */
	public int[] activeIconX = null;
    /** Container of the indicator images. */
    public BitmapImage[] rightMarks = null;
    /** Container of the indicator images. */
    public BitmapImage[] leftMarks = null;
    /** Left label images (normal, pressed). */
    public BitmapImage[] leftLabels = null;
    /** Right label images (normal, pressed). */
    public BitmapImage[] rightLabels = null;
    /** Position of the left label. */
    public int[] leftLabelPosition = null;
    /** Position of the right label. */
    public int[] rightLabelPosition = null;
    /** Position of the left mark. */
    public int[] leftMarkPosition = null;
    /** Position of the right mark. */
    public int[] rightMarkPosition = null;
    /** Image of overlay. */
    public BitmapImage overlay = null;
    /** Pixel offset to be moved once a frame. */
    public int slideStep = 2;
    /** Index of the selected item. */
    public int selectedIndex = 0;
    /** Offset of the center point. */
    public int centerShift = 0;
    public int marginOffset = 0;
	/** Count of (total) items */
    int itemCount;
    
    /** Which label is shown pressed: 0 none, 1 while moving back, 2 while moving forward. */
    private int activeSide = 0;
    
    /** If the locked is true, no new movement is started. */
    private boolean locked2 = false;
    /** The current position. */
    private int[] currentPosition = null;
    /** x coordinate of the selected item. */
    private int centerX = 0;
    /** y coordinate of the selected item. */
    private int centerY = 0;

    /**
     * Computes the point of the track at the given distance from the selected item.
     * @param position distance along the track.
     */
    private int[] computePosition(float position) {
        if (currentPosition == null) {
            this.currentPosition = new int[]{0, 0};
        }
    	if (this.layoutMode == 0) {
    		this.currentPosition[0] = (int)(centerX - position);
    		this.currentPosition[1] = baseCoord;
    	} else if (this.layoutMode == 3) {
    		this.currentPosition[0] = baseCoord;
    		this.currentPosition[1] = (int)(centerY - position);
    	} else {
    		// angle of the point on the arc
    		float offsetRad = position / this.radius;
    		int verticalOffset;
			int horizontalOffset;
    		if (this.layoutMode == 1) {
    			verticalOffset = (int) (this.radius - this.radius * Math.cos(offsetRad));
                horizontalOffset = (int) (this.radius * Math.sin(offsetRad));
                currentPosition[0] = centerX - horizontalOffset;
                currentPosition[1] = verticalOffset + centerY;

    		} else if (this.layoutMode == 2) {
    			verticalOffset = (int) (this.radius - this.radius * Math.cos(offsetRad));
                horizontalOffset = (int) (this.radius * Math.sin(offsetRad));
                currentPosition[0] = centerX - horizontalOffset;
                currentPosition[1] = centerY - verticalOffset;

    		} else if (this.layoutMode == 4) {
    			verticalOffset = (int) (this.radius - this.radius * Math.cos(offsetRad));
                horizontalOffset = (int) (this.radius * Math.sin(offsetRad));
                currentPosition[0] = verticalOffset + centerX;
                currentPosition[1] = centerY - horizontalOffset;

    		} else if( this.layoutMode == 5) {
                verticalOffset = (int) (this.radius - this.radius * Math.cos(offsetRad));
                horizontalOffset = (int) (this.radius * Math.sin(offsetRad));
                currentPosition[0] = centerX - verticalOffset;
                currentPosition[1] = centerY - horizontalOffset;
    		}
    	}
        return currentPosition;
    }
    
	private void rebuildIcons() {
		if (this.normalIconPositions == null || this.normalIcons == null || this.activeIcons == null) {
			return;
		}
		for (int i = 0; i < this.itemCount; i++) {
			if (this.normalIcons[i] == null && this.activeIcons[i] != null) {
				this.normalIcons[i] = BitmapImage.scale(this.activeIcons[i], 0, 0, this.activeIcons[i].getWidth(), this.activeIcons[i].getHeight(), this.normalIconPositions[i][0], this.normalIconPositions[i][1], true);
			}
		}
	}

	// scale a int array
	private void remapValuesX(int[] x_cord, int layout_w) {
		if (x_cord == null) {
			return;
		}
		for (int i = 0; i < x_cord.length; i++) {
			x_cord[i] = scaleX(x_cord[i], layout_w + i);
		}
	}

	// scale a int array
	private void remapValuesY(int[] y_cord, int layout_h) {
		if (y_cord == null) {
			return;
		}
		for (int i = 0; i < y_cord.length; i++) {
			y_cord[i] = scaleY(y_cord[i], layout_h + i);
		}
	}

	/** Percent-encodes the characters of an address that would end or break a script string literal. */
	private static String encodeUrlForScript(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c < 0x20 || c == 0x7f) {
				sb.append('%')
						.append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Starts a move in the given direction over the given number of items. */
	private void canScrollBy(int direction, int steps) {
		if (!locked2) {
			moving2 = true;
			moveDirection = direction;
			moveOffset = 0;
			dragSteps = steps;
			activeSide = direction == 1 ? 2 : 1;
		}
	}

    /* (non-Javadoc)
     * @see com.evnenex.mtk.UiComponent#handleKey(byte, int)
     */
    @Override
    protected final byte handleKey(byte event, int keyCode) {
        byte handled = super.handleKey(event, keyCode);
        if (handled == 1 || handled == 3) {
            return handled;
        }
        if ((event == 21 || event == 22) && isDirectionKey(keyCode)) {
        	if (keyCode == 4 || keyCode == 1) {
        		// get to next item
        		moveSelection(1);
                return 1;
        	} else if (keyCode == 8 || keyCode == 2) {
        		// get to previous item
            	moveSelection(-1);
                return 1;
        	}
        } else if (event == 23 && (keyCode == 4 || keyCode == 8)) {
        	return 1;
        } else if (event == 23 && (keyCode == 16 || keyCode == 131072)) {
        	return this.locked2? 1 : normalizeState(postEvent("onMenuSelect_".concat(itemNames[this.selectedIndex])));
        }
        return 2;
    }

    /**
     * Set a left label image.
     *
     * @param index Values from 0.
     * @param image Label image.
     */
    public final void setLeftLabel(int index, BitmapImage image) {
        if (leftLabels == null) {
            leftLabels = new BitmapImage[2];
        }
        leftLabels[index] = image;
    }

    /**
     * Set a mark image of the left side, drawn at leftMarkPosition.
     *
     * @param index Values from 0.
     * @param image Mark image.
     */
    public final void putLeftLabel(int index, BitmapImage image) {
        if (rightMarks == null) {
            rightMarks = new BitmapImage[2];
        }
        rightMarks[index] = image;
    }

    /**
     * Set a right label image.
     *
     * @param index Values from 0.
     * @param image Label image.
     */
    public final void setRightLabel(int index, BitmapImage image) {
        if (rightLabels == null) {
            rightLabels = new BitmapImage[2];
        }
        rightLabels[index] = image;
    }

    /**
     * Set a mark image of the right side, drawn at rightMarkPosition.
     *
     * @param index Values from 0.
     * @param image Mark image.
     */
    public final void putRightLabel(int index, BitmapImage image) {
        if (leftMarks == null) {
            leftMarks = new BitmapImage[2];
        }
        leftMarks[index] = image;
    }
    
    /* Set the normal icon of an item. If the animated is true, encoded data is kept and decoded when painted.
     */
	public final void setNormalIcon(int index, Object imageData) {
		if (normalIcons == null) {
			normalIcons = new BitmapImage[this.itemCount];
		}
		
		if (imageData instanceof TaggedBytes) {
			if (animated) {
				if (normalIconBytes == null) {
					normalIconBytes = new byte[this.itemCount][];
				}
				normalIconBytes[index] = ((TaggedBytes) imageData).data;
			} else {
				normalIcons[index] = PalmUtils.decodeBitmap(((TaggedBytes) imageData).data);
			}
		} else {
			normalIcons[index] = PalmUtils.toGraphicImage(imageData);
		}
	}

    /* Set the active icon of an item. If the animated is true, encoded data is kept and decoded when painted.
     */
	public final void setActiveIcon(int index, Object imageData) {
		if (activeIcons == null) {
			activeIcons = new BitmapImage[this.itemCount];
		}
		
		if (imageData instanceof TaggedBytes) {
			if (animated) {
				if (activeIconBytes == null) {
					activeIconBytes = new byte[this.itemCount][];
				}
				activeIconBytes[index] = ((TaggedBytes) imageData).data;
			} else {
				activeIcons[index] = PalmUtils.decodeBitmap(((TaggedBytes) imageData).data);
			}
		} else {
			activeIcons[index] = PalmUtils.toGraphicImage(imageData);
		}
	}
    
	/* (non-Javadoc)
	 * @see com.evnenex.mtk.UiComponent#updateLayout(boolean)
	 */
	@Override
	public final void updateLayout(boolean refreshSize) {
		boolean just_update_w_h = laidOut;
		super.updateLayout(refreshSize);
		
		this.leftLabelPosition = mapRect(this.leftLabelPosition, 100);
		this.rightLabelPosition = mapRect(this.rightLabelPosition, 101);
		this.leftMarkPosition = mapRect(this.leftMarkPosition, 102);
		this.rightMarkPosition = mapRect(this.rightMarkPosition, 103);
		this.normalIconPositions = mapRects(this.normalIconPositions, 104);
		this.activeIconPositions = mapRects(this.activeIconPositions, 105);
		this.itemSizes = mapRects(this.itemSizes, 111);
		this.itemBounds = mapRects(this.itemBounds, 106);
		
		remapValuesY(this.normalIconY , 112);
		remapValuesY(this.activeIconY , 162);
		remapValuesX(this.normalIconX , 212);
		remapValuesX(this.activeIconX , 262);
	    
	    remapValuesY(this.itemOffsetY , 312);
	    remapValuesX(this.itemOffsetX , 322);
		
		if (layoutSpan <= 0) {
			layoutMode = 0;
			layoutSpan = 0;
		} else if (curveFactor == 0) { 
			/**
			 * Calculate the layoutMode according to the set item bounds:
			 * equal x gives a column (3), equal y gives a row (0).
			 */
			if (itemBounds[0][0] == itemBounds[1][0]
					&& itemBounds[0][1] != itemBounds[1][1]) {
				layoutMode = 3;
			} else if (itemBounds[0][1] == itemBounds[1][1]
					&& itemBounds[0][0] != itemBounds[1][0]) {
				layoutMode = 0;
			}
		} else {
			// the initial value of the layoutMode.
			layoutMode = 6;
			// column: the sign of the curve chooses the side of the arc
			if (itemBounds[0][0] == itemBounds[1][0]
					&& itemBounds[0][1] != itemBounds[1][1]) {
				if (curveFactor < 0) {
					layoutMode = 4;
				} else if (curveFactor > 0) {
					layoutMode = 5;
				}
			}
			// row: the sign of the curve chooses the side of the arc
			if (itemBounds[0][1] == itemBounds[1][1]
					&& itemBounds[0][0] != itemBounds[1][0]) {
				if (curveFactor < 0) {
					layoutMode = 1;
				} else if (curveFactor > 0) {
					layoutMode = 2;
				}
			}
		}
		
		
		boolean nullArgument = false;
		if (layoutSpan > 0) {
			if (layoutMode < 0 || layoutMode > 2) {
				nullArgument = true;
			}
		}
		slideStep = resolveCoord(slideStep, 107, nullArgument ? 1 : 0, false);

		remainderThreshold = resolveCoord(remainderThreshold, 108, nullArgument ? 1 : 0, false);
		radius = resolveCoord(radius, 109, nullArgument ? 1 : 0, false);
		centerShift = resolveCoord(centerShift, 110, nullArgument ? 1 : 0, false);

		// ensures the icons of all the images are displayed.
		if (this.normalIcons == null) {
			this.normalIcons = new BitmapImage[this.itemCount];
		}
		if (!just_update_w_h) {
			rebuildIcons();
		}
		// compressed icon to the specified size.
		if (this.activeIconPositions != null && !just_update_w_h) {
			for (int i = 0; i < this.activeIconPositions.length; i++) {
				if (activeIcons[i] != null) {
					this.activeIcons[i] = BitmapImage.scale(this.activeIcons[i], 0, 0, this.activeIcons[i].getWidth(), this.activeIcons[i].getHeight(), this.activeIconPositions[i][0], this.activeIconPositions[i][1], true);
				}
			}
		}
		
		// centre of the content area.
		this.centerX = this.x + this.paddingLeft + ((this.width - this.paddingLeft - this.paddingRight) >> 1);
		this.centerX += this.centerShift;
		this.centerY = this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) >> 1);
		this.centerY += this.centerShift;

		// scale the item backgrounds to their configured sizes.
		if (this.normalBackgrounds[0] != null && !just_update_w_h) {
			// unset sizes take the image size.
			if (this.itemSizes[0][0] < 0) {
				this.itemSizes[0][0] = this.normalBackgrounds[0].getWidth();
			}
			if (this.itemSizes[0][1] < 0) {
				this.itemSizes[0][1] = this.normalBackgrounds[0].getHeight();
			}
			// zoom only if the size differs.
			if (this.itemSizes[0][0] != this.normalBackgrounds[0].getWidth()
					|| this.itemSizes[0][1] != this.normalBackgrounds[0].getHeight()) {
				this.normalBackgrounds[0] = BitmapImage.scale(this.normalBackgrounds[0], 0, 0, this.normalBackgrounds[0].getWidth(), this.normalBackgrounds[0].getHeight(), this.itemSizes[0][0], this.itemSizes[0][1], true);
			}
		}
		if (this.normalBackgrounds[1] != null && !just_update_w_h) {
			// unset sizes take the image size.
			if (this.itemSizes[1][0] < 0) {
				this.itemSizes[1][0] = this.normalBackgrounds[1].getWidth();
			}
			if (this.itemSizes[1][1] < 0) {
				this.itemSizes[1][1] = this.normalBackgrounds[1].getHeight();
			}
			
			// scale only if the size differs.
			if (this.itemSizes[1][0] != this.normalBackgrounds[1].getWidth()
					|| this.itemSizes[1][1] != this.normalBackgrounds[1].getHeight()) {
				this.normalBackgrounds[1] = BitmapImage.scale(this.normalBackgrounds[1], 0, 0, this.normalBackgrounds[1].getWidth(), this.normalBackgrounds[1].getHeight(), this.itemSizes[1][0], this.itemSizes[1][1], true);
			}
		}

		if (this.itemSizes[0][0] < 0 || this.itemSizes[0][1] < 0 || this.itemSizes[1][0] < 0 || this.itemSizes[1][1] < 0) {
			this.logger.debug("itemBgSize init failed ! value is -1.");
		}
		// distance between neighbouring items.
		this.itemStep = this.remainderThreshold + this.itemSizes[0][0];

		if (this.normalIconY == null) {
			this.normalIconY = new int[this.itemCount];
		}
		if (this.activeIconY == null) {
			this.activeIconY = new int[this.itemCount];
		}
		if (this.normalIconX == null) {
			this.normalIconX = new int[this.itemCount];
		}
		if (this.activeIconX == null) {
			this.activeIconX = new int[this.itemCount];
		}
		
		if( this.layoutSpan <= 0){
			this.layoutMode = 0;
			this.layoutSpan = 0;
			this.centerX = this.x + this.paddingLeft + ((this.width - this.paddingLeft - this.paddingRight) >> 1);
			this.centerX += this.centerShift;
			this.baseCoord = this.centerY = this.y;
		} else if (curveFactor == 0) {
			/*
			 * Straight track: the fixed coordinate of the track is reset to the component's edge.
			 */
			if (this.itemBounds[0][0] == this.itemBounds[1][0]
					&& this.itemBounds[0][1] != this.itemBounds[1][1]) {
				this.layoutMode = 3;
				this.itemBounds[0][0] = this.itemBounds[1][0] = 0;
				// items follow each other down the track, a height apart.
				this.itemStep = this.remainderThreshold + this.itemSizes[0][1];
				this.baseCoord = this.centerX = this.x + this.itemBounds[0][0];
				this.centerY = this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) >> 1);
				this.centerY += this.centerShift;
			} else if (this.itemBounds[0][1] == this.itemBounds[1][1]
					&& this.itemBounds[0][0] != this.itemBounds[1][0]) {
				this.layoutMode = 0;
				this.itemBounds[0][1] = this.itemBounds[1][1] = 0;
				this.baseCoord = this.centerY = this.y + this.itemBounds[0][1];
				this.centerX = this.x + this.paddingLeft + ((this.width - this.paddingLeft - this.paddingRight) >> 1);
				this.centerX += this.centerShift;
			}
		} else {

			// the initial value of the layoutMode.
			this.layoutMode = 6;
			boolean plate_layout = false;
			boolean column_layout = false;
			int m_layout_span = 0;
			
			// column: the sign of the curve chooses the side of the arc
			if (this.itemBounds[0][0] == this.itemBounds[1][0]
					&& this.itemBounds[0][1] != this.itemBounds[1][1]) {
				if (curveFactor < 0) {
					this.layoutMode = 4;
				} else if (curveFactor > 0) {
					this.layoutMode = 5;
				}
			}
			// row: the sign of the curve chooses the side of the arc
			if (this.itemBounds[0][1] == this.itemBounds[1][1]
					&& this.itemBounds[0][0] != this.itemBounds[1][0]) {
				if (curveFactor < 0) {
					this.layoutMode = 1;
				} else if (curveFactor > 0) {
					this.layoutMode = 2;
				}
			}

			if (this.layoutMode == 1 || this.layoutMode == 2) {
				// limit the span to the content width.
				m_layout_span = Math.abs(this.itemBounds[0][0]
						- this.itemBounds[1][0]);
				if (m_layout_span > this.width - paddingLeft - paddingRight) {
					this.itemBounds[0][0] = paddingLeft;
					this.itemBounds[1][0] = this.width - paddingRight;
					m_layout_span = this.width - paddingLeft - paddingRight;
				}
				this.centerX = this.x + this.itemBounds[0][0] + (m_layout_span >> 1);
				this.baseCoord = this.y + this.itemBounds[0][1];
				plate_layout = true;
			} else if (this.layoutMode == 4 || this.layoutMode == 5) {
				// limit the span to the content height.
				m_layout_span = Math.abs(this.itemBounds[0][1]
						- this.itemBounds[1][1]);
				if (m_layout_span > this.height - paddingTop - paddingBottom) {
					this.itemBounds[0][1] = paddingTop;
					this.itemBounds[1][1] = this.height - paddingBottom;
					m_layout_span = this.height - paddingTop - paddingBottom;
				}
				this.centerY = this.y + this.itemBounds[0][1] + (m_layout_span >> 1);
				this.baseCoord = this.x + this.itemBounds[0][0];
				column_layout = true;
			} else {
				this.layoutMode = 0;
				this.radius = 0;
			}
			/**
			 * A span that does not fit in the circle, or no radius, falls back to a straight track.
			 */
			if (m_layout_span >= this.radius * 2 || this.radius == 0) {
				if ((this.layoutMode >= 0 && this.layoutMode <= 2)
						|| this.layoutMode == 6) {
					this.layoutMode = 0;
					this.centerX = this.x + this.paddingLeft + ((this.width - this.paddingLeft - this.paddingRight) >> 1);
					this.centerY = this.y;
					this.baseCoord = this.centerY;
				}
				if (this.layoutMode >= 3 && this.layoutMode <= 5) {
					this.layoutMode = 3;
					this.centerY = this.y + this.paddingTop + ((this.height - this.paddingTop - this.paddingBottom) >> 1);
					this.centerX = this.x;
					this.baseCoord = this.centerX;
				}
				plate_layout = false;
				column_layout = false;
				this.radius = 0;
			} else {
				this.centerShift = 0;
			}

			if ((this.layoutMode >= 0 && this.layoutMode <= 2)) {
				this.itemStep = this.remainderThreshold + this.itemSizes[0][0];
				this.centerX += this.centerShift;
			} else {
				this.itemStep = this.remainderThreshold + this.itemSizes[0][1];
				this.centerY += this.centerShift;
			}

			if (this.layoutMode != 3 && this.layoutMode != 0) {
				if (plate_layout) {
					// the distance between the chord and the arc's top is r-sqrt(r*r-w*w/4).
					this.centerY = (int) (this.radius - Math.sqrt(this.radius
								* this.radius - (m_layout_span * m_layout_span
								>> 2)))
								* (this.curveFactor > 0 ? 1 : -1) + this.baseCoord;
					this.anchorPosition[0] = this.centerX;
					this.anchorPosition[1] = this.centerY + (this.curveFactor > 0 ? -1 : 1) * this.radius;
				}
				// the same for a column.
				if (column_layout) {
					this.centerX = (int) (this.radius - Math.sqrt(this.radius * this.radius - (m_layout_span * m_layout_span >> 2))) * (this.curveFactor > 0 ? 1 : -1) + this.baseCoord;
					this.anchorPosition[1] = this.centerY;
					this.anchorPosition[0] = this.centerX + (this.curveFactor > 0 ? -1 : 1) * this.radius;
				}
				
				// calculate the radius of the touch response.
				this.touchRadius = itemSizes[0][0] > itemSizes[0][1] ? itemSizes[0][1] : itemSizes[0][0];
				this.arcOffset = (int)(Math.asin(1.0 * m_layout_span / (this.radius << 1)) * this.radius);
			}
		}

		this.selectItem(this.selectedIndex);
		// set the information for the nativemode.
		if (this.useNativeList && !just_update_w_h) {
			if (handler == null) {
				handler = new MenuHandler(this);
				GameMidlet.getMainCanvas();
				MainCanvas.addHandler(handler);
			}
			handler.sendMessage(Message.obtain(handler, 1, this));
		}
		
		if (imageUrls != null && imageCursor < itemCount
			&& imageCursor < imageUrls.length && lastRequested != imageCursor) {
		    ScriptEvent event = new ScriptEvent("onRequestImage");
		    event.loadScript("system.submit(\"" + encodeUrlForScript(imageUrls[imageCursor]) + "\");");
			GameMidlet.getMainCanvas().gameCanvas.registerEvent(event);
			lastRequested = imageCursor++;
		}
	}

	/**
	 * @param iconPos Normal icon sizes: one pair for all items or a pair per item.
	 */
	public final void setNormalIconPositions(int[] iconPos) {
		if (iconPos == null || iconPos.length < 2) {
			return;
		}
		
		if (this.normalIconPositions == null) {
			this.normalIconPositions = new int[this.itemCount][2];
		}
		
		if (iconPos.length== 2) {
			// equal sizes for all icons
			for (int i = 0; i < this.itemCount; i++) {
				this.normalIconPositions[i][0] = iconPos[0];
				this.normalIconPositions[i][1] = iconPos[1];
			}
		} else {
			// one pair per icon
			for (int i = 0; i < iconPos.length; i++) {
				this.normalIconPositions[i >> 1][i % 2] = iconPos[i];
			}
		}
	}

	/**
	 * Set image addresses.
	 * 
	 * @param urls Array of the image addresses.
	 */
	public final void setImageUrls(String[] urls) {
		if (urls != null) {
			imageUrls = urls;
		}
	}
	
	/**
	 * Set the item names.
	 * 
	 * @param names Array of the item names.
	 *            
	 */
	public final void setItemNames(String[] names) {
		this.itemNames = names;
		this.itemCount = this.itemNames.length;
	}
	
	public final void getText() {
		smoothScroll = false;
	}
	
    public final void releaseImages() {
		if (animated && imagesCached) {
			for (int i = 0; i < this.normalBackgroundBytes.length; i++) {
				if (this.normalBackgroundBytes[i] != null) {
					this.normalBackgrounds[i] = null;
				}
			}
			if (this.activeIconBytes != null) {
				for (int i = 0; i < this.itemCount; i++) {
					if (this.activeIconBytes[i] != null) {
						activeIcons[i] = null;
					}
				}
			}
			if (this.normalIconBytes != null || this.normalIconPositions != null) {
				for (int i = 0; i < this.itemCount; i++) {
					this.normalIcons[i] = null;
				}
			}
			imagesCached = false;
			PalmUtils.markReady();
	    }
    }

	/**
	 * Set the normal item background. If the animated is true, encoded data is kept and decoded when painted.
	 */
	public final void setNormalBackground(Object imageData) {
		if (imageData instanceof TaggedBytes) {
			if (animated) {
				normalBackgroundBytes[0] = ((TaggedBytes) imageData).data;
			} else {
				normalBackgrounds[0] = PalmUtils.decodeBitmap(((TaggedBytes) imageData).data);
			}
		} else {
			normalBackgrounds[0] = PalmUtils.toGraphicImage(imageData);
		}
	}
    
	/**
	 * Set the active icon sizes: one pair for all items or a pair per item.
	 * 
	 * @param iconPos
	 */
	public final void setActiveIconPositions(int[] iconPos) {
		if (iconPos == null || iconPos.length < 2) {
			return;
		}
		
		if (this.activeIconPositions == null) {
			this.activeIconPositions = new int[this.itemCount][2];
		}
		
		if (iconPos.length== 2) {
			// equal sizes for all icons
			for (int i = 0; i < this.itemCount; i++) {
				this.activeIconPositions[i][0] = iconPos[0];
				this.activeIconPositions[i][1] = iconPos[1];
			}
		} else {
			// one pair per icon
			for (int i = 0; i < iconPos.length; i++) {
				this.activeIconPositions[i >> 1][i % 2] = iconPos[i];
			}
		}
		
	}

	/**
	 * Set the active item background. If the animated is true, encoded data is kept and decoded when painted.
	 */
	public final void setActiveBackground(Object imageData) {
		// is it a bitmap image to be decoded?
		if (imageData instanceof TaggedBytes) {
			if (animated) {
				normalBackgroundBytes[1] = ((TaggedBytes) imageData).data;
			} else {
				normalBackgrounds[1] = PalmUtils.decodeBitmap(((TaggedBytes) imageData).data);
			}
		} else {
			normalBackgrounds[1] = PalmUtils.toGraphicImage(imageData);
		}
	}
	
	/**
	 * Set the size of the normal item.
	 * 
	 * @param size int[]
	 */
	public final void setNormalSize(int[] size) {
		if (size != null) {
			itemSizes[0][0] = size[0];
			itemSizes[0][1] = size[1];
		}
	}
	
	/**
	 * Set the size of the active item.
	 * 
	 * @param size int[]
	 */
	public final void setActiveSize(int[] size) {
		if (size != null) {
			itemSizes[1][0] = size[0];
			itemSizes[1][1] = size[1];
		}
	}
	
    /**
     * Set selected item.
     * 
     * @param index Selected item index (values from 0 to <code>itemCount - 1</code>).
     */
    public final void selectItem(final int index) {
    	if (index < 0
    			|| index > this.itemCount - 1) {
    		return;
    	}
    	selectedIndex = index;
    	moveOffset = 0;
    	moveDirection = 0;
    	activeSide = 0;
    	moving2 = false;
    	locked2 = false;
    	this.visibleIndices = null;
    }
    
    /**
     * Scroll the item.
     * 
     * @param changeStep 1 or -1.
     */
    public final void moveSelection(int changeStep) {
    	if (useNativeList) {
	      	nativeList.setSelection(selectionOffset + changeStep);
    	} else if (!this.locked2) {
            moving2 = true;
            locked2 = true;
            moveDirection = changeStep;
            moveOffset = 0;
            activeSide = changeStep == 1 ? 2 : 1;
    	}
    }

    /** True while a drag or fling is in progress. */
    private boolean dragging = false;
    /** The flag to indicate the animation process. */
    private boolean moving2 = false;
    /** The offset of the animation before moving a step. */
    private int moveOffset = 0;
    /** Offset of the directions. */
    private int moveDirection;
    
    /** 
     * Number of items a fling moves.
     */
    private int dragSteps = 0;
    /** Distance between neighbouring items. */
    private int itemStep;
    /** Number of the visible items. */
    private int visibleCount = 0;
    /** Item index of each visible slot. */
    private int[] visibleIndices = null;
    /** True while the encoded images are decoded. */
    private boolean imagesCached = false;
    /** Moves by slideStep per frame when true, else by half an item. */
    private boolean smoothScroll = true;
    /** Set when a drag moved items, so that the following release is ignored. */
    private boolean pendingSnap = false;
    /** Remaining frames of a decelerating fling. */
    private int decelSteps = 0;
    private int dragDirection = 0;
    private int scrollSpeed;
    public boolean useNativeList = false;

	/**
	 * Processes the pointer, mainly moves the items along the track.
	 */
	@Override
	protected final byte dispatchPointer(byte action, TouchState state) {
		// the native list handles its own touches.
		if (useNativeList) {
			return ((byte) 1);
		}
		
		byte handled = super.dispatchPointer(action, state);
		if (handled == 1 || handled == 3) {
			return handled;
		}
		
		if (this.locked2) {
			return 1;
		}
		
		if (action == 29) {
			// move along the track.
			int length = Integer.MAX_VALUE;
			switch (layoutMode) {
			case 0:
			case 1:
			case 2:
				dragAccumulator += state.deltaX;
				length = itemSizes[0][0];
				break;
			case 3:
			case 4:
			case 5:
				dragAccumulator += state.deltaY;
				length = itemSizes[0][1];
				break;
			}
			if (Math.abs(dragAccumulator) >= length) {
				int steps = Math.abs(dragAccumulator)/itemStep + (Math.abs(dragAccumulator)%itemStep > remainderThreshold ? 1 : 0);
				// Show the next ones.
				if (dragAccumulator > 0) {
					canScrollBy(1, steps);
				// show the previous ones.
				} else {
					canScrollBy(-1, steps);
				}
				// the remainder.
				if (dragAccumulator > 0) {
					dragAccumulator -= steps * itemStep;
				} else {
					dragAccumulator += steps * itemStep;
				}
				pendingSnap = true;
			}
			return 1;
		}
		
		if (action == 27) {
			if (pendingSnap || dragging) {
				pendingSnap = false;
				return 1;
			}
			// tap on the selected item.
			if (isPointInside(centerX - (itemSizes[1][0] >> 1) + itemOffsetX[1]
					, centerY - (layoutMode == 0 ? 0 : itemSizes[1][1] >> 1)+ itemOffsetY[1]
					, itemSizes[1][0], itemSizes[1][1], state.upX, state.upY)) {
				postEvent("onMenuSelect_".concat(itemNames[this.selectedIndex]));
				return 1;
			}

			int h = itemSizes[0][1];
			int halfW = itemSizes[0][0] >> 1;
			int halfH = itemSizes[0][1] >> 1;
			
			int[] origin = null;
			if (this.layoutMode == 0) {
				if (state.upY >= y + this.itemOffsetY[0]
						&& state.upY <= y + h + this.itemOffsetY[0]) {
					// click on the previous region.
					if (state.upX >= this.hitBounds[0]
							&& state.upX < this.centerX - halfW) {
						moveSelection(1);
						return 1;
					// click on the next region.
					} else if (state.upX > this.centerX + halfW
							&& state.upX < this.hitBounds[0] + this.hitBounds[2]) {
						moveSelection(-1);
						return 1;
					}
				}
			} else if (this.layoutMode == 3) {
				if (state.upX >= this.centerX - halfW + this.itemOffsetX[0] 
						&& state.upX <= this.centerX + halfW + this.itemOffsetX[0]) {
					// click on the top region.
					if (state.upY >= this.hitBounds[1]
							&& state.upY < this.centerY - halfH) {
						moveSelection(1);
						return 1;
					// click on the bottom region.
					} else if (state.upY > this.centerY + halfH
							&& state.upY < this.hitBounds[1] + this.hitBounds[3]) {
						moveSelection(-1);
						return 1;
					}
				}
			} else if (this.layoutMode == 1 || this.layoutMode == 2) {
				int angles = halfW;
				// click before the selected item.
				if (state.upX < this.centerX - halfW && state.upX > this.hitBounds[0]) {
					for (int i = centerIndex - 1; i >= 0; i--) {
						if ((centerIndex - i)*this.itemStep + angles > this.centerX - state.upX) {
							origin = computePosition((centerIndex - i)*this.itemStep);
							// if the point is in the circle.
							if ((state.upX - origin[0])*(state.upX - origin[0]) + (state.upY - origin[1])*(state.upY - origin[1]) < this.touchRadius*this.touchRadius) {
								moveSelection(1);
								return 1;
							}
						}
					}
				} else if (state.upX > this.centerX + halfW && state.upX < this.hitBounds[0] + this.hitBounds[2]) {
					// click after the selected item.
					for (int i = centerIndex + 1; i < visibleCount; i++) {
						if ((i - centerIndex)*this.itemStep + angles > state.upX - this.centerX) {
							origin = computePosition((centerIndex - i)*this.itemStep);
							// if the point is in the circle.
							if ((state.upX - origin[0])*(state.upX - origin[0]) + (state.upY - origin[1])*(state.upY - origin[1]) < this.touchRadius*this.touchRadius) {
								moveSelection(-1);
								return 1;
							}
						}
					}
				}
			} else if (this.layoutMode == 4 || this.layoutMode == 5) {
				int angles = halfH;
				// click on the top area.
				if (state.upY < this.centerY - halfH && state.upY > this.hitBounds[1]) {
					for (int i = centerIndex - 1; i >= 0; i--) {
						if ((centerIndex - i)*this.itemStep + angles > this.centerY - state.upY) {
							origin = computePosition((centerIndex - i)*this.itemStep);
							// if the point is in the circle.
							if ((state.upX - origin[0])*(state.upX - origin[0]) + (state.upY - origin[1])*(state.upY - origin[1]) < this.touchRadius*this.touchRadius) {
								moveSelection(1);
								return 1;
							}
						}
					}
				} else if (state.upY > this.centerY + halfH && state.upY < this.hitBounds[1] + this.hitBounds[3]) {
					// click on the bottom area.
					for (int i = centerIndex + 1; i < visibleCount; i++) {
						if ((i - centerIndex)*this.itemStep + angles > state.upY - this.centerY) {
							origin = computePosition((centerIndex - i)*this.itemStep);
							// if the point is in the circle.
							if ((state.upX - origin[0])*(state.upX - origin[0]) + (state.upY - origin[1])*(state.upY - origin[1]) < this.touchRadius*this.touchRadius) {
								moveSelection(-1);
								return 1;
							}
						}
					}
				}
			}
		} else if( action == 30){
			dragging = true;
			// number of items the fling moves.
			dragSteps= Math.max(Math.abs(state.velocityX), Math.abs(state.velocityY)) / itemStep;
			if (dragSteps == 0) {
				return 1;
			}
			if (this.layoutMode == 0) {
				if (state.velocityX > 0) {
					dragDirection = 1;
				} else {
					dragDirection = -1;
				}
			} else if (this.layoutMode == 3) {
				if (state.velocityY > 0) {
					dragDirection = 1;
				} else {
					dragDirection = -1;
				}
			} else if (this.layoutMode == 1
					|| this.layoutMode == 2) {
				if (state.velocityX > 0) {
					dragDirection = 1;
				} else {
					dragDirection = -1;
				}
			} else if (this.layoutMode == 4
					|| this.layoutMode == 5) {
				if (state.velocityY > 0) {
					dragDirection = 1;
				} else {
					dragDirection = -1;
				}
			}
			decelSteps = dragSteps; 
			return 1;
		} else if( action == 28){
			if (decelSteps > 0) {
				decelSteps = 0;
				dragging = false;
				dragSteps = 0;
				dragDirection = 0;
			}
			return 1;
		}

		return 2;
	}
    
    /* (non-Javadoc)
     * @see com.evnenex.mtk.UiComponent#onUpdate()
     */
    @Override
    public final void onUpdate() {
    	if (useNativeList) {
    		return;
    	}

    	if (decelSteps > 0) {
    		moving2 = true;
    		smoothScroll = true;
    		if (dragDirection != 0) {
    			moveDirection = dragDirection;
    		}
            dragging = true;
    		decelSteps--;
	        scrollSpeed = decelSteps * decelSteps << 1;
	        if (scrollSpeed < slideStep) {
	        	scrollSpeed = slideStep;
	        	decelSteps = 0;
	        }
    	}
    	// If there is any animation executed.
        if (moving2) {
        	markRepaintNeeded();
        	if (smoothScroll) {
        		if (decelSteps > 0) {
        			moveOffset += scrollSpeed;
        		} else {
        			moveOffset += slideStep;
        		}
        	} else {
        		moveOffset += itemStep >> 1;
        	}
            if (moveOffset >= itemStep) {
            	smoothScroll = true;
                int lastSelectedIndex = selectedIndex;
                if (moveDirection < 0) {
                	selectedIndex++;
                    if (selectedIndex >= this.itemCount) {
                    	selectedIndex = 0;
                    }
            	}
                else {
                	selectedIndex--;
                    if (selectedIndex < 0) {
                    	selectedIndex = this.itemCount - 1;
                    }
                }
                if (decelSteps == 0) {
                	dragDirection = 0;
                	dragging = false;
                }
                
                moveOffset = 0;
                moveDirection = 0;
                activeSide = 0;
                moving2 = false;
                locked2 = false;
				GameMidlet.getMainCanvas().touchActivity();
				postEvent("onMenuUnActive_".concat(itemNames[lastSelectedIndex]));
				postEvent("onMenuActive_".concat(itemNames[this.selectedIndex]));
            }
        }
    }
    
    /**
     * Visible slot of the selected item.
     */
    private int centerIndex;
    
	@Override
	public final void paintForeground(Graphics g) {
		if (useNativeList || visibleBounds == null) {
			return;   
		}
		g.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);
		// decode the images that are kept encoded while animated.
		if (animated && !imagesCached) {
			for (int i = 0; i < this.normalBackgroundBytes.length; i++) {
				if (this.normalBackgroundBytes[i] != null) {
					this.normalBackgrounds[i] = PalmUtils.decodeBitmap(this.normalBackgroundBytes[i]);
				}
			}
			if (this.activeIconBytes != null) {
				for (int i = 0; i < this.itemCount; i++) {
					if (this.activeIconBytes[i] != null) {
						this.activeIcons[i] = PalmUtils.decodeBitmap(this.activeIconBytes[i]);
						// scaled to the configured size, as at layout.
						if (this.activeIconPositions != null && this.activeIcons[i] != null) {
							this.activeIcons[i] = BitmapImage.scale(this.activeIcons[i], 0, 0, this.activeIcons[i].getWidth(), this.activeIcons[i].getHeight(), this.activeIconPositions[i][0], this.activeIconPositions[i][1], true);
						}
					}
				}
			}
			if (this.normalIconBytes != null) {
				for (int i = 0; i < this.itemCount; i++) {
					if (this.normalIconBytes[i] != null) {
						this.normalIcons[i] = PalmUtils.decodeBitmap(this.normalIconBytes[i]);
					}
				}
			}
			rebuildIcons();
			imagesCached = true;
		}
		// count the items visible before (front) and after (back) the selected one.
		int front = 0;
		int back = 0;
		if (layoutMode == 3) {
			front = (centerY - (itemSizes[0][1] >> 1)
					- (y + paddingTop) + moveDirection * moveOffset) / itemStep;
			front = front + ((centerY - (itemSizes[0][1] >> 1)
					- (y + paddingTop) + moveDirection * moveOffset) % itemStep > remainderThreshold ? 1 : 0);
			back = (y + height - paddingBottom - centerY
					- (itemSizes[0][1] >> 1) - moveDirection * moveOffset)
					/ itemStep + (((y + height - paddingBottom - centerY
					- (itemSizes[0][1] >> 1) - moveDirection * moveOffset) % itemStep) > remainderThreshold ? 1 : 0);
		} else if (layoutMode == 0) {
			front = (centerX - (itemSizes[0][0] >> 1)
					- (x + paddingLeft) + moveDirection * moveOffset) / itemStep;
			front = front + ((centerX - (itemSizes[0][0] >> 1)
					- (x + paddingLeft) + moveDirection * moveOffset) % itemStep > remainderThreshold ? 1 : 0);
			back = (x + width - paddingRight - centerX
					- (itemSizes[0][0] >> 1) - moveDirection * moveOffset)
					/ itemStep
					+ (((x + width - paddingRight - centerX
					- (itemSizes[0][0] >> 1) - moveDirection * moveOffset) % itemStep) > remainderThreshold ? 1 : 0);
		} else if (layoutMode == 1
				|| layoutMode == 2) {
			front = (this.arcOffset - (itemSizes[0][0] >> 1)
					+ moveDirection * moveOffset) / itemStep;
			front = front + ((this.arcOffset - (itemSizes[0][0] >> 1)
					+ moveDirection * moveOffset) % itemStep > remainderThreshold ? 1 : 0);
			back = (this.arcOffset - (itemSizes[0][0] >> 1)
					- moveDirection * moveOffset) / itemStep + (((this.arcOffset - (itemSizes[0][0] >> 1)
					- moveDirection * moveOffset) % itemStep) > remainderThreshold ? 1 : 0);
		} else if (layoutMode == 4 || layoutMode == 5) {
			front = (this.arcOffset - (itemSizes[0][1] >> 1)
					+ moveDirection * moveOffset) / itemStep;
			front = front + ((this.arcOffset - (itemSizes[0][1] >> 1)
					+ moveDirection * moveOffset) % itemStep > remainderThreshold ? 1 : 0);
			back = (this.arcOffset - (itemSizes[0][1] >> 1)
					- moveDirection * moveOffset)
					/ itemStep
					+ (((this.arcOffset - (itemSizes[0][1] >> 1)
					- moveDirection * moveOffset) % itemStep) > remainderThreshold ? 1 : 0);
		}
		centerIndex = front;
		
		// calculate the display items
		int count = front + back + 1;
		if (visibleCount < count || this.visibleIndices == null) {
			if (this.visibleIndices == null) {
				postEvent("onMenuActive_".concat(itemNames[this.selectedIndex]));
			}
			this.visibleIndices = new int[count];
		}
		visibleCount = count;
		int[] visible = this.visibleIndices;
		// value for current item
		visible[front] = this.selectedIndex;
		// values for the front item
		int index = this.selectedIndex;
		for (int i = front - 1; i >= 0; i--) {
			index--;
			if (index < 0) {
				index = this.itemCount - 1;
			}
			visible[i] = index;
		}
		// values for the back item
		index = this.selectedIndex;
		for (int i = front + 1; i < count; i++) {
			index++;
			if (index >= this.itemCount) {
				index = 0;
			}
			visible[i] = index;
		}
		
		
		int moveIndex = centerIndex - moveDirection;
		int origin;
		int[] position;
		int valignment = 3;
		int offset = 0;

		if (this.layoutMode == 0) {
			valignment = 17;
		} else if (this.layoutMode == 3) {
			valignment = 6;
		}
		
		offset = moveDirection * moveOffset;
		// Draw all the backgrounds of items	
		for (int i = 0; i < visibleCount; i++) {
			if (i == centerIndex || (i == moveIndex && moveOffset != 0)) {
				continue;
			}
			origin = centerIndex
					* itemStep;
			position = computePosition(origin - itemStep
					* i - offset);
			// draw the background.
			if (normalBackgrounds[0] != null) {
				g.drawImage(normalBackgrounds[0],
						position[0] + itemOffsetX[0], position[1] + itemOffsetY[0],
						valignment);
			}
			// draw the icon.
			if (normalIcons[visible[i]] != null) {
				g.drawImage(normalIcons[visible[i]], position[0]
						+ normalIconX[visible[i]], position[1]
						+ normalIconY[visible[i]], valignment);
			}
		}
		// draw the foreground.
		if (moveOffset == 0) {
			position = computePosition(-offset);
			// draw the background.
			if (normalBackgrounds[1] != null) {
				g.drawImage(normalBackgrounds[1], position[0]
						+ itemOffsetX[1], position[1] + itemOffsetY[1],
						valignment);
			}
			// draw the active icon.
			if (activeIcons != null && activeIcons[visible[centerIndex]] != null) {
				g.drawImage(activeIcons[visible[centerIndex]], position[0] + activeIconX[visible[centerIndex]], position[1] + activeIconY[visible[centerIndex]], valignment);
			} else {
				this.logger.debug("Active Icon is null, index of " + visible[centerIndex]);
			}
			// draw the overlay.
			if (overlay != null && isAttached()) {
				g.drawImage(overlay, position[0] + itemOffsetX[1], position[1]
						+ itemOffsetY[1]+(itemSizes[1][1]>>1), 3);
			}
		} else if (moveOffset <= itemStep >> 1) {	
			// less than half of the move done: the item leaving the centre is drawn first.
			origin = centerIndex
					* itemStep;
			position = computePosition(origin - itemStep
					* moveIndex - offset);
			if( moveIndex >= 0 && moveIndex < visibleCount){
				// draw the background.
				if (normalBackgrounds[0] != null) {
					g.drawImage(normalBackgrounds[0], position[0]
						+ itemOffsetX[0], position[1] + itemOffsetY[0],
						valignment);
				}
				// draw the icon.
				if (normalIcons[visible[moveIndex]] != null) {
					g.drawImage(normalIcons[visible[moveIndex]],
							position[0] + normalIconX[visible[moveIndex]], position[1]
									+ normalIconY[visible[moveIndex]],
							valignment);
				}
			}
			// draw the foreground.
			position = computePosition(-offset);
			// draw the background.
			if (normalBackgrounds[1] != null) {
				g.drawImage(normalBackgrounds[1], position[0]
						+ itemOffsetX[1], position[1] + itemOffsetY[1],
						valignment);
			}
			// draw the active icon.
			if (activeIcons != null && activeIcons[visible[centerIndex]] != null) {
				g.drawImage(activeIcons[visible[centerIndex]], position[0] + activeIconX[visible[centerIndex]], position[1] + activeIconY[visible[centerIndex]], valignment);
			} else {
				this.logger.debug("Active Icon is null, index of " + visible[centerIndex]);
			}
			// draw the overlay.
			if (overlay != null && isAttached()) {
				g.drawImage(overlay, position[0] + itemOffsetX[1], position[1]
						+ itemOffsetY[1]+(itemSizes[1][1]>>1), 3);
			}
		} else {
			// half of the move or more done.
			position = computePosition(-offset);
			// draw the background.
			if (normalBackgrounds[0] != null) {
				g.drawImage(normalBackgrounds[0], position[0]
						+ itemOffsetX[0], position[1] + itemOffsetY[0],
						valignment);
			}
			// draw the normal icon.
			if (normalIcons[visible[centerIndex]] != null) {
				g.drawImage(normalIcons[visible[centerIndex]],
						position[0] + normalIconX[visible[centerIndex]], position[1]
								+ normalIconY[visible[centerIndex]], valignment);
				
			}
			// draw the foreground.
			origin = centerIndex
					* itemStep;
			position = computePosition(origin - itemStep
					* moveIndex - offset);
			if(moveIndex >= 0 && moveIndex < visibleCount){
				// draw the background.
				if (normalBackgrounds[1] != null) {
					g.drawImage(normalBackgrounds[1], position[0]
							+ itemOffsetX[1], position[1] + itemOffsetY[1],
							valignment);
				}
				// draw the active icon.
				if (activeIcons != null && activeIcons[visible[moveIndex]] != null) {
					g.drawImage(activeIcons[visible[moveIndex]],
							position[0] + activeIconX[visible[moveIndex]], position[1]
									+ activeIconY[visible[moveIndex]],
							valignment);
				} else {
					this.logger.debug("Active Icon is null, index of " + visible[moveIndex]);
				}
				// draw the overlay.
				if (overlay != null && isAttached()) {
					g.drawImage(overlay, position[0] + itemOffsetX[1], position[1]
							+ itemOffsetY[1]+(itemSizes[1][1]>>1), 3);
				}
			}
		}

		
		// draw labels and marks.
		g.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
		if (leftLabels != null) {
			g.drawImage(leftLabels[activeSide==1 ? 1 : 0], x + leftLabelPosition[0], y + leftLabelPosition[1], 20);
		}
		if (rightLabels != null) {
			g.drawImage(rightLabels[activeSide==2 ? 1 : 0], x + rightLabelPosition[0], y + rightLabelPosition[1], 20);
		}
		if (rightMarks != null) {
			g.drawImage(rightMarks[activeSide==1 ? 1 : 0], x + leftMarkPosition[0], y + leftMarkPosition[1], 20);
		}
		if (leftMarks != null) {
			g.drawImage(leftMarks[activeSide==2 ? 1 : 0], x + rightMarkPosition[0], y + rightMarkPosition[1], 20);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evnenex.mtk.UiComponent#getTag()
	 */
	@Override
	public final Object getTag() {
		if (children != null && children.size() > 0
				&& activeChild != null) {
			return activeChild.getTag();
		}
		return isAttached() ? itemNames[this.selectedIndex] : tag;
	}
}
