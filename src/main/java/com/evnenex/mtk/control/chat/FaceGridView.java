/*
 * Draws emoji bitmaps in a centred grid and, when a touch is released on an icon, appends that
 * icon's code to the message editor and outlines the icon in red. onSizeChanged sets the cell
 * size, column and row counts and grid origin that onDraw and onTouchEvent both read, so
 * hit-testing only matches the drawing after a size change has run.
 */
package com.evnenex.mtk.control.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.device.BitmapImage;
import com.dalretra.android.GameActivity;

public final class FaceGridView extends View{

	//快捷短语的标识
	private String[] emojiCodes = null;

	//快捷短语的图标
	private BitmapImage[] bitmaps = null;

	//消息编辑框，点击图标时向其追加快捷短语
	private EditText editor = null;

	/**
	 * Grid position summed up through the parent chain, plus the centring offset and 20 pixels
	 * down.
	 */
	private int originX = 0;
	private int originY = 0;

	private int gridLeft = 0;
	private int gridTop = 0;

	private int cellWidth = 0;
	private int cellHeight = 0;

	private int columns = 0;
	private int rows = 0;

	//按钮索引
	private int selected = -1;

	private FaceGridView( Context context ) {
		super( context );
	}

	/**
	 * Codes and bitmaps are parallel: a tap on icon i appends unicodes[i], so there must be at
	 * least as many codes as bitmaps.
	 */
	public FaceGridView( String[] unicodes, BitmapImage[] bitmaps, EditText editor ) {
		this( GameActivity.activityContext );
		emojiCodes = unicodes;
		this.bitmaps = bitmaps;
		this.editor = editor;
	}

	@Override
	public final void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
		if( bitmaps != null ){
			int x = gridLeft;
			int y = gridTop;
			for( int i = 0; i < bitmaps.length; i++ ){
				canvas.drawBitmap( bitmaps[i].getBitmap(), x, y, new Paint() );
				if( selected == i ){
					Paint paint = new Paint();
					paint.setColor( Color.RED );
					paint.setStyle( Paint.Style.STROKE );
					// The box starts 3 pixels up and left of the icon and spans cellWidth+5, so an
					// icon at x=40 with width 24 is boxed from 37 to 66.
					int left = x-2-1;
					int top = y-2-1;
					canvas.drawRect( new Rect(left,top,left+cellWidth+5,top+cellHeight+5), paint );
				}
				x += cellWidth + 5;
				if( (i + 1)%columns == 0 ) {
					x = gridLeft;
					y += cellHeight + 5;
				}

			}
		}
	}

	@Override
	public final void onSizeChanged(int w,int h,int oldw,int oldh) {
		if( bitmaps != null ){
			cellWidth = bitmaps[0].getWidth();
			cellHeight = bitmaps[0].getHeight();
			// 40 pixels of margin are kept and cells of pitch cellWidth+5 are fitted: w=320 with
			// 24-pixel icons gives 9 columns, and with 30 icons the loop below falls to 6, the
			// largest divisor of 30 not above 9, giving 5 full rows.
			columns = (w-4*10)/(cellWidth+5);
			int num = bitmaps.length;
			if(num > columns){
				int c =columns;
				while(c>0){
					if(num%c == 0){
						columns = c;
						break;
					}
					c--;
				}
			}
			if(columns == 0){
				columns = 1;
			}
			if(num < columns){
				columns = num;
			}
			// Exact because columns divides num, or num fits in one row where columns equals num.
			rows = num/columns;
			// Half the unused width centres the grid: 320-(6*24+5*5) is 151, shifted to 75.
			int xOffset = (w-(cellWidth*columns+(columns-1)*5))>>1;
			originX = getLeft();
			originY = getTop();
			View pointer = (View)this.getParent();
			while( pointer != null ) {
				originX += pointer.getLeft();
				originY += pointer.getTop();
				if( pointer.getParent() instanceof View )
					pointer = (View)((View)pointer).getParent();
				else
					break;
			}
			originX += xOffset;
			originY += 20;
			gridLeft = xOffset;
			gridTop = 50;
			setFocusable( true );
			setFocusableInTouchMode( true );
			setClickable( true );
		}
	}

	@Override
	public final boolean onTouchEvent( MotionEvent event ) {
		float px = event.getX();
		float py = event.getY();
		if( event.getAction() == MotionEvent.ACTION_UP ){
			int index= -1;
			int x = (int)px;
			int y = (int)py;
			if( bitmaps == null )
				index = -1;
			else if( x < gridLeft || y < gridTop || x > gridLeft + columns*(cellWidth+5)-5 || y > gridTop + rows*(cellHeight+5)-5 )
				index = -1;
			else{
				int index1=(y-gridTop)/(cellHeight+5);
	            int index2=(x-gridLeft)/(cellWidth+5);
	            // Adding the 5-pixel gap moves to the next cell only when the point lies in a gap:
	            // with 24-pixel cells an offset of 23 gives 0 both ways and counts, while 26 gives
	            // 0 and 1 and is rejected.
	            int index3=(y-gridTop+5)/(cellHeight+5);
	            int index4=(x-gridLeft+5)/(cellWidth+5);
	            //点在图标之间的间隙时不选中
	            if( index1 == index3 && index2 == index4 )
	            	index = columns * index1 + index2;
	            else
	            	index = -1;
			}
			if( index != -1 ){
				selected = index;
				editor.append( (String)emojiCodes[index] );
				invalidate();
				return true;
			}
		}
		// Touches that pick no icon get the default handling, and focus is requested back for the
		// editor.
		boolean success = super.onTouchEvent( event );
		editor.requestFocus();
		return success;
	}
}
