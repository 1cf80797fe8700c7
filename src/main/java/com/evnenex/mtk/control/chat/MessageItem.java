/*
 * Paints one laid-out chat message: an optional highlight fill, then each TextLine either as
 * coloured text or as one cell cut from the owning panel's shared face image. Its size is copied
 * from the layout once, at construction.
 */
package com.evnenex.mtk.control.chat;

import app.device.Graphics;
import com.evnenex.mtk.UiComponent;

public final class MessageItem extends UiComponent{

	//消息布局信息
	public MessageLayout layout = null;

	//高亮显示的标志
	public boolean highlighted = true;

	public MessageItem( String name, MessageLayout layout ) {
		super( name );
		this.layout = layout;
		width = layout.width;
		height = layout.height;
	}

	@Override
	public final void focus() {
		super.focus();
	}

	@Override
	protected final void paintForeground( Graphics g ){
		if( visibleBounds == null || layout == null )
			return;

		g.setClip( visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3] );
		if( highlighted && isAttached() ) {
			g.setColor( layout.owner.bgColor );
			g.fillRect( x, y, width, height );
		}

		g.setFont( layout.owner.font );

		TextLine line=null;
		for( int i = 0; i < layout.lines.size(); i++ ) {
			line = (TextLine) layout.lines.elementAt( i );
			// Kind 0 is text whose tag holds its colour; any other kind is an icon.
			if( line.kind == 0 ) {
				g.setColor( line.tag );
				g.drawString( line.text, x + line.x, y + line.drawY, 20 );
			} else//绘制图标
				if( clipToIntersection( g, visibleBounds, x + line.x, y
						+ line.drawY, layout.owner.cellWidth,
						layout.owner.cellHeight ) ) {
					// The whole face image is drawn shifted by iconX and iconY so only the wanted
					// cell falls inside the clip, which is then widened back to the visible
					// bounds.
					g.drawImage( layout.owner.faceImage,x+line.x-line.iconX, y
							+ line.drawY - line.iconY, 20 );
					g.setClip( visibleBounds[0], visibleBounds[1],
							visibleBounds[2], visibleBounds[3] );
				}
		}
	}
}
