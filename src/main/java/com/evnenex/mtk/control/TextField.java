/*
 * Implements a text input control that draws its current text or hint and, when tapped or
 * activated by key, opens an editor chosen by inputMode. Mode 10 opens a contact picker, mode 11 a
 * calendar popup, and other modes an inline InputHelper overlay or a ChatInputActivity. Editors
 * report back through write, onContactResult or onDateSelected, each of which passes through
 * setDisplayText or setTag to update tag and the shown text. updateLayout must run before painting
 * or opening an editor, since it loads the font used by layout, painting and the editors.
 */
package com.evnenex.mtk.control;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;

import com.evnenex.GameMidlet;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.calendar.CalendarPopup;
import com.evnenex.mtk.control.calendar.DateSelectListener;
import com.evnenex.mtk.control.chat.ChatInputActivity;
import com.evnenex.mtk.control.input.InputHelper;
import com.evnenex.mtk.control.input.LogSink;
import com.dalretra.android.GameActivity;
import com.dalretra.android.TouchState;
import com.dalretra.android.contacts.ContactListener;
import com.dalretra.android.contacts.ContactRequest;
import com.dalretra.android.contacts.ContactsPlugin;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public final class TextField extends UiComponent implements DateSelectListener, LogSink, ContactListener {
    
	public int tileWidth;
	
	public int tileHeight;
	
	   public String hintText;
	   /**
	    * Title passed to the calendar popup; set through setTitle.
	    */
	   private String title2;
	    /**
	     * True while the InputHelper overlay is showing; paintForeground draws nothing while it is
	     * set, and write clears it.
	     */
	    private boolean editing;
	/**
	 * Shared by every instance; '\0' means not yet resolved, so normally only the first
	 * constructed instance does the reflection lookup.
	 */
	private static char passwordMask;
    public TextMetrics font;
    public int fontStyle;
    public int fontSize;
    public String placeholder;
    public String extraText;
    public int lineCount;
    public int maxLength;
    public int inputMode;
    public int[] colors;
    public byte horizontalAlign3;
    public byte verticalAlign3;
    public int paddingLeft2;
    public int contentX;
    private int textAnchorX;
    private int textAnchorFlags;
    private int textY;
    private int textYFlags;
    public int gapX;
    public int gapY;
    public int borderWidth3;
    public int backgroundColor;
    public int borderStyle;
    public boolean passwordMode;
    private String displayText;
    public boolean tiled;
    public String prefix;
    public String suffix;
    public String tip;
    public String[] options;
    private BitmapImage pendingImage;
    private boolean imageSplit;
    private BitmapImage[] tiles;
    public String inputSwitch;
    /**
     * Key/value strings, created lazily in contact mode, forwarded to each ContactRequest and
     * refilled from its result.
     */
    private Hashtable extras;
    public TextField(String field) {
        super(field);
        font = null;
        fontStyle = GameConfig.tickCount;
        fontSize = GameConfig.loadProgress;
        placeholder = null;
        extraText = null;
        lineCount = 2;
        maxLength = 70;
        inputMode = 0;
        colors = new int[4];
        horizontalAlign3 = 1;
        verticalAlign3 = 5;
        paddingLeft2 = 0;
        contentX = 0;
        textAnchorX = 0;
        textAnchorFlags = 4;
        textY = 0;
        textYFlags = 16;
        gapX = 20;
        gapY = 12;
        borderWidth3 = 0;
        backgroundColor = 0x505050;
        borderStyle = 2;
        passwordMode = false;
        displayText = null;
        tiled = false;
        prefix = "";
        suffix = "";
        tip = "";
        options = null;
        pendingImage = null;
        imageSplit = false;
        tiles = null;
        inputSwitch = "off";
        extras = null;
        editorOpen = false;
        editor = null;
        // Resolves the platform's password dot character via reflection; on any failure the bullet
        // character is used instead.
        if(TextField.passwordMask == '\0') {
            try {
                Field field1 = Class.forName("android.text.method.PasswordTransformationMethod").getDeclaredField("DOT");
                field1.setAccessible(true);
                TextField.passwordMask = field1.getChar(null);
            }
            catch(Exception exception) {
                TextField.passwordMask = '\u2022';
                exception.printStackTrace();
            }
        }
    }

    private void layoutText() {
        // Alignment 5 is one-shot: it becomes 0, with contentX set to the offset that centres one
        // line. For example, height 40, paddings 4 and 4 and line height 16 give 4 + (32 - 16) / 2
        // = 12. font must already be loaded here.
        if(verticalAlign3 == 5) {
            verticalAlign3 = 0;
            contentX = paddingTop + ((height - paddingTop - paddingBottom) - font.getLineHeight()) / 2;
        }
        // Each branch pairs an x position with an anchor flag that paintForeground ORs with the
        // vertical flag; alignment 0 uses paddingLeft2 instead of paddingLeft.
        if(horizontalAlign3 == 0) {
            textAnchorX = x + paddingLeft2;
            textAnchorFlags = 4;
        } else
        if(horizontalAlign3 == 1) {
            textAnchorX = x + paddingLeft;
            textAnchorFlags = 4;
        } else
        if(horizontalAlign3 == 3) {
            textAnchorX = (x + width) - paddingRight;
            textAnchorFlags = 8;
        } else {
            textAnchorX = x + paddingLeft + (width - paddingLeft - paddingRight) / 2;
            textAnchorFlags = 1;
        }
        if(verticalAlign3 == 0) {
            textY = y + contentX;
            textYFlags = 16;
        } else
        if(verticalAlign3 == 4) {
            textY = y + paddingTop;
            textYFlags = 16;
        } else
        if(verticalAlign3 == 6) {
            textY = (y + height) - paddingBottom;
            textYFlags = 32;
        } else {
            textY = y + paddingTop + ((height - paddingTop - paddingBottom) / 2);
            textYFlags = 2;
        }
    }

    @Override
    protected final byte handleKey(byte byte0, int i) {
        // Results 1 and 3 from the superclass pass through unchanged. Otherwise only key 23
        // without any of the listed modifier values opens the editor and returns 1; anything else
        // returns 2.
        byte byte2 = super.handleKey(byte0, i);
        if(byte2 != 1 && byte2 != 3)
            if(byte0 == 23 && i != 0x40000 && i != 4 && i != 8 && i != 1 && i != 2) {
                openEditor();
                return 1;
            } else {
                return 2;
            }
        else
            return byte2;
    }

    @Override
    public final void onDateSelected(int i, int j, int k) {
        // Month j is 1-based, hence j - 1 for GregorianCalendar's zero-based months below.
        setDisplayText(i + "\u5E74" + j + "\u6708" + k + "\u65E5");
        // In date mode setTag only stores tag, so tag gets the picked day's milliseconds rather than
        // the date text.
        setTag((new StringBuilder()).append(new GregorianCalendar(i, j - 1, k).getTimeInMillis()).toString());
        GameMidlet.getMainCanvas().requestRepaint();
    }

    public final void addSprite(BitmapImage bitmapimage) {
        // Clearing imageSplit makes the next updateLayout slice this image into tiles when tiled
        // is set.
        pendingImage = bitmapimage;
        imageSplit = false;
    }

    @Override
    public final void onContactResult(ContactRequest d1) {
        if(!d1.isCancelled()) {
            // extras is filled in openEditor's contact branch before the picker starts.
            d1.readExtras(extras);
            String s = d1.getDisplayName();
            // Only a changed name replaces the text and image and triggers a repaint.
            if(displayText == null || !s.equals(displayText)) {
                setDisplayText(s);
                addSprite(d1.getImage());
                GameMidlet.getMainCanvas().requestRepaint();
            }
        }
    }

    @Override
    public final void setTag(String s) {
        // In contact and calendar modes the tag holds a value separate from the shown text; in
        // other modes the text serves as both, so it goes through setDisplayText.
        if(inputMode == 10 || inputMode == 11)
            tag = s;
        else
            setDisplayText(s);
    }

    @Override
    public final void updateLayout(boolean flag) {
        // laidOut is read before the superclass call so font and auto-size run only on the first
        // layout.
        boolean flag2 = laidOut;
        super.updateLayout(flag);
        // Auto-sizing happens only when text is already set. A zero width becomes the text width
        // plus side paddings, for example 50 + 6 + 6 = 62; a zero height becomes one line height
        // plus the vertical paddings.
        if(!flag2) {
            font = PalmUtils.getFont(fontSize, fontStyle);
            boolean flag1;
            if(displayText != null) {
                flag1 = false;
                if(width == 0) {
                    width = font.stringWidth(displayText) + paddingLeft + paddingRight;
                    flag1 = true;
                }
                if(height == 0) {
                    height = font.getLineHeight() + paddingTop + paddingBottom;
                    flag1 = true;
                }
            } else {
                flag1 = false;
            }
            if(flag1)
                super.updateLayout(true);
        }
        layoutText();
        // Slices pendingImage row by row into tileWidth by tileHeight pieces, and integer division
        // drops partial edge tiles. For example, a 100x40 image with 32x16 tiles gives 3 columns
        // and 2 rows, 6 tiles, with tile 4 cropped at (32, 16). tileWidth and tileHeight must be
        // nonzero.
        if(tiled && !imageSplit && pendingImage != null) {
            int i = (pendingImage.getWidth() / tileWidth) * (pendingImage.getHeight() / tileHeight);
            tiles = new BitmapImage[i];
            for(int j = 0; j < i; j++) {
                int k = (j % (pendingImage.getWidth() / tileWidth)) * tileWidth;
                int l = (j / (pendingImage.getWidth() / tileWidth)) * tileHeight;
                tiles[j] = BitmapImage.crop(pendingImage, k, l, tileWidth, tileHeight);
            }

            // The source is released and imageSplit set, so later layouts keep the same tiles
            // until addSprite supplies a new image.
            pendingImage = null;
            imageSplit = true;
        }
    }

    public final String getText() {
        // In calendar mode this is the selected day's milliseconds as text; in contact mode it is
        // whatever setTag stored.
        return (String)tag;
    }

    public final void openEditor() {
    	
    	// Contact mode first clears any globally focused edit text, negating a nonzero errorCount
    	// and setting isNetworkBusy.
    	if ( inputMode == 10 )
		{
			if ( GameConfig.editText != null )
			{
				GameConfig.editText.clearFocus();
				if ( GameConfig.errorCount != 0 )
				{
					GameConfig.errorCount = -GameConfig.errorCount;
					GameConfig.isNetworkBusy = true;
				}
				GameConfig.editText = null;
				GameConfig.autoRefresh = true;
			}
			if ( extras == null )
			{
				extras = new Hashtable();
			}
			if ( ContactsPlugin.isAvailable() )
			{
				ContactRequest request = new ContactRequest(this);
				// Every stored extra is copied into the request, so the picker receives the values
				// from the previous result.
				if ( extras.size() > 0 )
				{
					Enumeration enumeration = extras.keys();
					while ( enumeration.hasMoreElements() )
					{
						String key = (String) enumeration.nextElement();
						String stringValue = (String) extras.get(key);
						request.putExtra(key, stringValue);
					}
				}
				GameMidlet.getMainCanvas().startContactsPlugin(request);
			}
			else
			{
				// isFirstRun is forced true only around showTip and then restored to its prior
				// value.
				boolean indicator = GameConfig.isFirstRun;
				GameConfig.isFirstRun = true;
				((GameActivity) GameActivity.activityContext).showTip(StringResources.getStringByKey("contactsEmpty"));
				GameConfig.isFirstRun = indicator;
			}
		}
		else if ( inputMode == 11 )
		{
			// This field is the DateSelectListener, so the picked date returns through
			// onDateSelected.
			CalendarPopup.show(this, title2);
		}
		else
		{
			logger.debug("input text field " + name + " -->open edit box");
			// The inline InputHelper overlay is used only when no editor is open and
			// GameConfig.lastLevel exceeds 3; otherwise a ChatInputActivity is created.
			if ( !editorOpen && GameConfig.lastLevel > 3 )
			{
				// Skips reattaching when the helper is already bound to this field, so a repeated
				// tap does not restart input.
				if ( InputHelper.getInstance() == null || InputHelper.getInstance().getListener() != this )
				{
					int[] clip = new int[] 
					{
						visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]
					};
					InputHelper input = InputHelper.attach(this);
					input.setInputType(inputMode);
					input.setTextSize(font.getTextSize());
					input.setTextColor(colors[stateCode]);
					input.setMaxLength(maxLength);
					input.setMemoryEnabled(inputSwitch.equals("on"));
					input.setHint(hintText);
					input.showInput(clip[0], clip[1], clip[2],   clip[3], (String) tag);
					// Set so paintForeground stops drawing until write delivers the result.
					editing = true;
				}
			}
			else
			{
				// The chat editor receives the tile images, options and placeholder, plus the
				// current tag as its initial text.
				editor = new ChatInputActivity(tiled, tiles, options, -1, placeholder, (String) tag, this);
				editor.setInputType(inputMode);
				editor.showInput(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3],font.getTextSize(),
						maxLength, inputSwitch);
			}
		}
    }

    @Override
    protected final byte dispatchPointer(byte byte0, TouchState touchstate) {
        byte byte2 = super.dispatchPointer(byte0, touchstate);
        if(byte2 != 1 && byte2 != 3)
            if(byte0 == 27 && containsPoint(touchstate.upX, touchstate.upY)) {
                openEditor();
                return 1;
            } else {
                return 2;
            }
        else
            return byte2;
    }

    @Override
    protected final void paintForeground(Graphics graphics) {
        // Nothing is drawn before visibleBounds exist or while the inline editor covers the field.
        if(visibleBounds == null || editing)
            return;
        graphics.setClip(visibleBounds[0], visibleBounds[1], visibleBounds[2], visibleBounds[3]);
        if(displayText != null && displayText.length() != 0) {
            // colors is indexed by stateCode, so stateCode must be in 0..3 for the default
            // four-entry array.
            graphics.setColor(colors[stateCode]);
            graphics.setFont(font);
            graphics.drawString(displayText, textAnchorX, textY, textAnchorFlags | textYFlags);
        } else
        if(hintText != null) {
            // The hint uses a fixed gray, independent of colors.
            graphics.setColor(0xFF888888);
            graphics.setFont(font);
            graphics.drawString(hintText, textAnchorX, textY, textAnchorFlags | textYFlags);
        }
    }

    public final void setTitle(String s) {
        title2 = s;
    }

    @Override
    public final void refreshVisibility() {
        super.refreshVisibility();
        layoutText();
    }

    public final void setDisplayText(String s) {
        // Contact and calendar modes keep tag separate, so only other modes store the text as tag
        // here.
        if(inputMode != 10 && inputMode != 11)
            tag = s;
        // Password mode shows one mask character per input character, so 'abc' becomes three
        // masks; when tag is null, displayText is left as it was.
        if(passwordMode) {
            if(tag != null) {
                displayText = "";
                int i = 0;
                for(; i < s.length(); i++)
                    displayText += passwordMask;

            }
        } else {
            displayText = s;
        }
        UiComponent.markRepaintNeeded();
    }

    @Override
    public final void write(String s) {
    	// Called by the editors with the final text, or null on cancel; clearing editor and
    	// editing lets paintForeground draw again.
    	editor = null;
        editing = false;
        if(s != null) {
            // Password text is left out of the log.
            logger.debug((new StringBuilder()).append("input text field-->").append(name).append(" set text:").append(passwordMode ? "" : s).toString());
            setDisplayText(s);
            // In normal modes setTag repeats setDisplayText with the same value; in modes 10 and
            // 11 it stores s as the raw tag.
            setTag(s);
            postEvent("onInputOver");
        } else
        {
            postEvent("onInputCancel");
        }
    }

    public final void appendText(String s) {
        // Appends to the stored tag rather than the shown text, so password masking is rebuilt
        // from the full value.
        if(tag != null)
            setDisplayText((String)tag + s);
        else
            setDisplayText(s);
    }
    
    private boolean editorOpen;
    /**
     * The chat editor currently showing; write clears it once it returns.
     */
    public ChatInputActivity editor;

}
