/*
 * Breaks a chat message into TextLine segments that fit a given width and works out the height
 * they need. The constructor builds a source label from sender, target, mode and localised
 * patterns, lays it out in the border colour, then lays out the body in the content colour from
 * the y the first pass returned. Only the body is scanned for quick phrases, which become icon
 * segments. Both passes append to the same lines vector and advance the same row counter, so
 * getLineCount covers header and body rows.
 */
package com.evnenex.mtk.control.chat;

import com.evnenex.commons.Config;
import com.evnenex.core.StringResources;

import java.util.Vector;

public final class MessageLayout {

	//消息布局模式：2时来源与内容合为一段
	public byte mode = 0;

	//消息的绘制行
	public Vector lines = new Vector();

	//消息的绘制面板
	public ChatPanel owner = null;

	//消息的发送人
	public String sender = null;

	//消息的接收人
	public String target = null;

	//消息的内容
	public String text = null;

	//消息行的索引
	private int lineIndex = 0;

	//消息字符串的长度
	public String lengthLabel = null;

	//显示在来源行括号中的文字
	public String tag = "";

	//消息的宽度
	public int width;

	//消息的高度
	public int height;

	//说
	private String sayLabel = "";

	/**
	 * message must not be null, since its length is read at once. Mode 2 folds sender and message
	 * into a single label and leaves the body empty.
	 */
	public MessageLayout(ChatPanel parent, int width, int mode, String sender, String target, String message, int messageType, int borderColor, int contentColor, String color ) {
		this.width = width;
		owner = parent;
		this.sender = sender;
		this.target = target;
		this.mode = (byte) mode;
		text = message;
		lengthLabel = String.valueOf( text.length() );
		tag = color;
		sayLabel = StringResources.getStringByKey( "say" );
		String sourceLabel = null;
		String content = null;

		//根据消息的发送者和消息的类型来决定消息的具体内容
		if( sender != null )
			if( target == null ) {
				if( mode == 2 ) {
					sourceLabel = new StringBuffer().append( sender ).append( message ).toString();
					content = "";
				} else {
					sourceLabel = new StringBuffer().append( sender ).append( sayLabel ).append( " (" ).append( color ).append( "):\n" ).toString();
					content = message;
				}
			} else {
				String pattern = null;
				if( messageType == 0 )
					pattern = StringResources.getStringByKey( "sbSayToSbPublic" );
				else
					pattern = StringResources.getStringByKey( "sbSayToSbPrivate" );
				// A missing pattern leaves an empty buffer, so the label is only the colour in
				// brackets.
				StringBuffer messageSource = new StringBuffer( pattern==null ? "" : pattern );
				int senderIndex = messageSource.indexOf( "[sender]" );
				int targetIndex = messageSource.indexOf( "[target]" );
				// Index +7 is the closing bracket of the 8-character [sender] token; replacing it
				// with a bracket plus a verb keeps the token whole and puts " are" or " is" right
				// after it.
				if( Config.LANGUAGE.equals("_en") ) {
					if( sender.toLowerCase().startsWith("you") )
						messageSource.replace(senderIndex+7, senderIndex+8, "] are");
					else
						messageSource.replace(senderIndex+7, senderIndex+8, "] is");
				}
				if( senderIndex != -1 )
					messageSource.replace( senderIndex, senderIndex + 8, sender );
				// Searched again because the sender substitution shifted everything after it.
				targetIndex = messageSource.indexOf( "[target]" );
				if( targetIndex != -1 )
					messageSource.replace( targetIndex, targetIndex + 8, target );
				sourceLabel = new StringBuffer().append( messageSource.toString() ).append( "(" ).append( color ).append( ")" ).append( "\n" ).toString();
				content = message;
			}
		else if( mode == 2 ) {
			sourceLabel = message;
			content = "";
		} else {
			content = message;
		}

		//开始计算消息在绘制行中的布局
		this.lineIndex = 0;
		int rowY = 0;
		int row = rowY;
		// The header starts half an item spacing down; a label ending in a newline leaves the
		// returned y on a fresh row, so the body starts below it.
		if( sourceLabel != null )
			row = layoutText(sourceLabel, width, borderColor, owner.itemSpacing / 2, false);
		rowY = layoutText( content, width, contentColor, row, true );
		// The returned y is the top of the last row, so one line height and half a spacing are
		// added: with line height 16, spacing 4, a one-row header ending in a newline and a
		// one-row body, the body sits at 2+20 = 22 and the height is 22+16+2 = 40.
		this.height = rowY + this.owner.font.getLineHeight() + this.owner.itemSpacing / 2;
	}

	//计算快捷短句图片的列位置
	private int alignColumn( int index ) {
		// The face image holds width/cellWidth icons per row: image width 120 and cell 24 give 5,
		// so icon 7 sits in column 2 at x 48, and rowOffset puts it in row 1 at y cellHeight.
		return index % (this.owner.faceImage.getWidth()/this.owner.cellWidth )*this.owner.cellWidth;
	}

	//计算快捷短句图片的行位置
	private int rowOffset( int iconIndex ) {
		return iconIndex / (this.owner.faceImage.getWidth()/this.owner.cellWidth ) *this.owner.cellHeight;
	}

	//开始布局
	//返回最后一行的纵坐标
	private int layoutText(String text, int width, int color, int startY, boolean isContent ) {
		int columnX = 0;
		int iconIndex=0;
		//快捷短语的索引
		int phraseIndex = 0;
		int phraseStart = -1;
		//字符的起始位置
		int charStart = 0;
		Vector vecPhraseIndex = null;
		//下一次查找快捷短语的起始位置
		int newline = 0;
		if( isContent ){
		//检查消息内容是否存在快捷短句标识
			vecPhraseIndex = new Vector();
			// Each pass finds the earliest match of any phrase at or after newline, a tie keeping
			// the lower phrase index, records start, length and phrase index, then resumes after
			// the match, so entries come out sorted and never overlap.
			do{
				phraseIndex = 0;
				phraseStart = -1;
				for( int index= 0; index < this.owner.quickPhrases.length; index++ ){
					iconIndex = text.indexOf( this.owner.quickPhrases[index], newline );
					if( iconIndex >= 0 )
						if( phraseStart < 0 ) {
							phraseIndex = index;
							phraseStart = iconIndex;
						} else if( iconIndex < phraseStart ) {
							phraseIndex = index;
							phraseStart = iconIndex;
						}
					}
				if( phraseStart >= 0 ) {
					int[] array = new int[3];
					array[0] = phraseStart;
					array[1] = this.owner.quickPhrases[phraseIndex].length();
					array[2] = phraseIndex;
					vecPhraseIndex.addElement( array );
					newline = phraseStart + this.owner.quickPhrases[phraseIndex].length();
				}
			}while( phraseStart >= 0 && newline < text.length() );
		}

		//开始计算快捷短语、图片表情、换行符等存在的情况，并重新布局

		int totalWidth=0;
		char[] characters = text.toCharArray();
		for( int i = 0; i < characters.length; i++ ) {
			if( vecPhraseIndex != null && vecPhraseIndex.size() > 0 ){
				int[] phrase = (int[])vecPhraseIndex.elementAt( 0 );
				if( i == phrase[0] ){
					vecPhraseIndex.removeElementAt( 0 );
					iconIndex = phrase[2];
					if( i > charStart ){
						TextLine line = new TextLine();
						line.kind = 0;
						line.row = lineIndex;
						line.start = charStart;
						line.x = columnX;
						line.drawY = startY;
						line.rowY = startY;
						line.tag = color;
						line.text = new String(characters, charStart,i - charStart);
						line.length = line.text.length();
						line.width = this.owner.font.stringWidth( line.text );
						line.atLineStart = columnX == 0;
						lines.addElement( line );
						columnX += line.width;
					}
					// The icon stays on this row if it fits; otherwise the previous segment closes
					// the row and the icon opens the next one at x 0.
					if( columnX + this.owner.cellWidth <= width ){
						TextLine line = new TextLine();
						line.kind = 1;
						line.length = phrase[1];
						line.row = lineIndex;
						line.start = i;
						line.x = columnX;
						// Centres the icon in the text line: line height 16 and cell height 12
						// give an offset of 2.
						line.drawY = startY + (this.owner.font.getLineHeight()-this.owner.cellHeight)/ 2;
						line.rowY = startY;
						line.width = this.owner.cellWidth;
						line.iconX = alignColumn( iconIndex);
						line.iconY = rowOffset( iconIndex);
						line.atLineStart = columnX == 0;
						lines.addElement( line );
						columnX += line.width;
					}else{
						( (TextLine)lines.elementAt( lines.size()-1)).endOfLine = true;
						lineIndex++;
						startY += owner.font.getLineHeight() + owner.itemSpacing;

						TextLine line = new TextLine();
						line.kind = 1;
						line.length = phrase[1];
						line.row = lineIndex;
						line.start = i;
						line.x = 0;
						line.drawY = startY + (owner.font.getLineHeight()-this.owner.cellHeight)/ 2;
						line.rowY = startY;
						line.width = this.owner.cellWidth;
						line.iconX = alignColumn( iconIndex);
						line.iconY = rowOffset( iconIndex);
						line.atLineStart = true;
						lines.addElement( line );
						columnX = line.width;
					}
					// Skips the rest of the phrase; with the loop's increment, scanning resumes on
					// the first character after it.
					i += phrase[1] - 1;
					charStart = i + 1;
					totalWidth = 0;
					continue;
				}
			}

			char character = characters[i];
			// totalWidth measures the pending text from charStart through this character.
			totalWidth += this.owner.font.charWidth( character );

			//检查是否换行
			if( character =='\n' ){
				if( i > charStart ){
					TextLine line = new TextLine();
					line.kind = 0;
					line.row = lineIndex;
					line.x = columnX;
					line.drawY = startY;
					line.rowY = startY;
					line.tag = color;
					line.text = new String( characters, charStart, i - charStart );
					line.length = line.text.length();
					line.width = this.owner.font.stringWidth( line.text );
					line.start = charStart;
					line.atLineStart = columnX == 0;
					line.endOfLine = true;
					lines.addElement( line );
				}
				startY += owner.font.getLineHeight() + owner.itemSpacing;
				lineIndex++;
				columnX = 0;
				totalWidth = 0;
				charStart = i+1;
			}else if( columnX + totalWidth > width && i  > 0 ){
				if( i > charStart ){
					TextLine line = new TextLine();
					line.kind = 0;
					line.row = lineIndex;
					line.x = columnX;
					line.drawY = startY;
					line.rowY = startY;
					line.tag = color;
					line.text = new String( characters,charStart, i - charStart );
					line.length = line.text.length();
					line.width = this.owner.font.stringWidth( line.text );
					line.start = charStart;
					line.atLineStart = columnX == 0;
					line.endOfLine = true;
					lines.addElement( line );
				}
				startY += owner.font.getLineHeight() + owner.itemSpacing;
				lineIndex++;
				totalWidth = 0;
				charStart = i;
				i--;
				columnX = 0;
			}
		}
		if( characters.length > charStart ){
			TextLine line = new TextLine();
			line.kind=0;
			line.row = lineIndex;
			line.x = columnX;
			line.drawY = startY;
			line.rowY = startY;
			line.tag = color;
			line.text = new String( characters, charStart, characters.length - charStart );
			line.length = line.text.length();
			line.width = this.owner.font.stringWidth( line.text );
			line.start = charStart;
			line.atLineStart = columnX == 0;
			line.endOfLine = true;
			lines.addElement( line );
		}
		// The last segment, text or icon, always closes a row.
		if( lines.size() > 0 )
			( (TextLine)lines.elementAt( lines.size() - 1)).endOfLine = true;
		return startY;
	}

	//获得消息的行数
	public final int getLineCount() {
		// lineIndex counts row breaks from both passes, so one is added for the first row.
		return lineIndex + 1;
	}
}
