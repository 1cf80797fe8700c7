/*
 * Runs a full-screen chat overlay with three child panels: a scrolling message list, a tool bar
 * and a one-line-style input panel that draws its own blinking caret. Messages passed to
 * queueMessage wait in a vector and are turned into list items one per painted frame. Typing goes
 * through the native InputHelper or a ChatInputActivity popup, and both hand the text back through
 * write(). Key and touch handlers share the mode and inputState values, the caret fields and the
 * quick-phrase grid that is drawn from faceImage. The children are configured only once
 * onChildAdded has seen all three panels, and the grid geometry is set only on the first
 * updateLayout.
 */
package com.evnenex.mtk.control.chat;

import app.device.BitmapImage;
import app.device.Graphics;
import app.device.TextMetrics;
import com.evnenex.GameMessageDispatcher;
import com.evnenex.config.Logger;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.core2.StateBag;
import com.evnenex.core2.StringValue;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.ScrollList;
import com.evnenex.mtk.control.ScrollableLayout;
import com.evnenex.mtk.control.input.InputHelper;
import com.evnenex.mtk.control.input.LogSink;
import com.evnenex.GameMidlet;
import com.evnenex.SceneManager;
import com.dalretra.android.TouchState;

import java.util.Vector;

public final class ChatPanel extends UiComponent implements LogSink {
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int lineHeight;
	public int inputTextWidth;
	/**
	 * Number of phrase columns and rows in faceImage, computed once in updateLayout from cellWidth
	 * and cellHeight.
	 */
	private int cellsPerRow;
	private int cellRows;
	private int faceX;
	private int faceY;
	private int faceWidth;
	private int faceHeight;
	/**
	 * Total vertical shift applied to the input item by keepCursorVisible; new input items are
	 * placed with this offset so scrolling survives a rebuild.
	 */
	private int scrollOffsetY;
	public int focusIndex;
	/**
	 * Caret position relative to the inner area of the input panel; paintContent adds the panel
	 * position and panelPadding when it draws the caret.
	 */
	private int cursorX;
	private int cursorY;
	private Logger log;
	public int maxMessages;
	public String inputHint;
	public int borderWidth2;
	public int textColor;
	public String inputText;
	public int backColor;
	public BitmapImage inputIcon;
	public TextMetrics font;
	public int itemSpacing;
	public int listPadRight;
	public int listPadBottom;
	public int listPadLeft;
	public int listPadTop;
	public ScrollList chatListPanel;
	public int panelColor;
	public int panelAlpha;
	public String chatListName;
	public int recipientCode;
	public int recipientFlag;
	public BitmapImage toolIcon;
	public ScrollBar scrollListItem;
	public int scrollItemHeight;
	private int highlightColor;
	public int focusLevel;
	public String scrollListName;
	private int bottomMargin;
	private final int stateIdle;
	private final int stateEdit;
	private final int stateMenu;
	private final int stateSend;
	/**
	 * 0 while the chat list has focus, 2 for normal input, 3 after choosing a message to reply to;
	 * mode 1 only scrolls the list.
	 */
	private int mode;
	private final int modeClosed;
	private final int modeOpen;
	private final int modeInsert;
	/**
	 * 0 while the caret is being moved in the input text, 2 while the quick-phrase grid is open;
	 * key handling treats 1 like 2 and resets it to 0.
	 */
	private int inputState;
	private final int stateFirst;
	private final int stateNone;
	/**
	 * Set to 1 together with inputState 2 so that handleKey reports every key as consumed while
	 * the grid is open.
	 */
	private int pendingFlag;
	public int bgColor;
	public BitmapImage faceImage;
	public int cellWidth;
	public int cellHeight;
	public String[] quickPhrases;
	private MessageItem chatItem;
	public String chatItemName;
	public ScrollableLayout inputPanel;
	public String inputPanelName;
	public int inputPanelHeight;
	public int panelPadding;
	public ScrollableLayout toolBarPanel;
	public String toolBarName;
	private int tickCounter;
	private int hintColor;
	private int sendColor;
	public int maxChars;
	private int charLimit;
	private String statementText;
	private final String itemPrefix;
	public String toolBarFaceName;
	private int selectedPhrase;
	private int cellPadding;
	private int borderColor;
	private int faceBorderColor;
	private int selectionBackColor;
	private int selectionColor;
	UiComponent toolBarFace;
	private int itemCounter;
	/**
	 * Index into the input item's layout lines of the segment holding the caret; textOffset is the
	 * caret's character offset inside that segment.
	 */
	private int selectedItemIndex;
	private int textOffset;
	private boolean initialized;
	/**
	 * Each entry is a String array read by paintContent as type, subType, sender, target, text,
	 * color, flag and time.
	 */
	private Vector pendingMessages;
	private String replyText;
	private String replyTarget;
	private int replyFlag;
	public int pendingRefresh;
	private String defaultHint;
	public String requestUrl;
	private ChatInputActivity popup;
	private boolean disabledFlag;
	
	public ChatPanel(final String name) {
		super(name);
		// Every field is given its starting value here, so a new panel begins in input mode with
		// no input item and no queued messages.
		this.log = Logger.forClass(this.getClass());
		this.maxMessages = 50;
		this.inputHint = "";
		this.borderWidth2 = 2;
		this.textColor = 16777215;
		this.inputText = "";
		this.backColor = 16775061;
		this.inputIcon = null;
		this.font = GameConfig.fontCache;
		this.itemSpacing = 2;
		this.listPadRight = 2;
		this.listPadBottom = 2;
		this.listPadLeft = 2;
		this.listPadTop = 2;
		this.chatListPanel = null;
		this.panelColor = 14874622;
		this.panelAlpha = 202;
		this.chatListName = "chatList";
		this.recipientCode = 2128565;
		this.recipientFlag = 0;
		this.toolIcon = null;
		this.scrollListItem = null;
		this.scrollItemHeight = 0;
		this.highlightColor = 10614783;
		this.focusLevel = 2;
		this.scrollListName = "chatListScroll";
		this.bottomMargin = 23;
		this.stateIdle = 0;
		this.stateEdit = 1;
		this.stateMenu = 2;
		this.stateSend = 3;
		this.mode = 2;
		this.modeClosed = 0;
		this.modeOpen = 1;
		this.modeInsert = 2;
		this.inputState = 0;
		this.stateFirst = 1;
		this.stateNone = 0;
		this.pendingFlag = 0;
		this.bgColor = 16580519;
		this.faceImage = null;
		this.cellWidth = 20;
		this.cellHeight = 20;
		this.quickPhrases = null;
		this.chatItem = null;
		this.chatItemName = "chatInput";
		this.inputPanel = null;
		this.inputPanelName = "chatInputPanel";
		this.inputPanelHeight = 50;
		this.panelPadding = 2;
		this.toolBarPanel = null;
		this.toolBarName = "toolBarPanel";
		this.tickCounter = 0;
		this.hintColor = 16777215;
		this.sendColor = 10348287;
		this.maxChars = 27826;
		this.charLimit = 70;
		this.statementText = null;
		this.itemPrefix = "CHATPANEL_ITEM_";
		this.toolBarFaceName = "toolBar_face";
		this.selectedPhrase = 0;
		this.cellPadding = 8;
		this.borderColor = 2986965;
		this.faceBorderColor = 8124415;
		this.selectionBackColor = 16777215;
		this.selectionColor = 3662316;
		this.toolBarFace = null;
		this.itemCounter = 0;
		this.selectedItemIndex = -1;
		this.textOffset = 0;
		this.initialized = false;
		this.pendingMessages = new Vector();
		this.replyText = null;
		this.replyTarget = null;
		this.replyFlag = 0;
		this.pendingRefresh = 0;
		this.defaultHint = "\u4f60\u7684\u53d1\u8a00";
		this.requestUrl = null;
		this.popup = null;
		this.disabledFlag = false;
		final String language = "zh_CN";
		if (language.startsWith("en")) {
			this.defaultHint = "Your message";
		}
	}
	
	/** Returns the number of leading characters whose rendered width equals the given width. */
	private int fitCharCount(final String text, final int width) {
		// Starts at one character and grows the prefix until its width matches exactly; for
		// example, with characters 6 px wide and width 12, it returns 2. If width is 0 it returns
		// 0. If no prefix matches, it returns the full length.
		int count = 1;
		if (width == 0) {
			return 0;
		}
		do {
			if (this.font.stringWidth(text.substring(0, count)) == width) {
				return count;
			}
			++count;
		} while (count <= text.length());
		return text.length();
	}
	
	/**
	 * Builds a MessageLayout as wide as the list minus its side padding, wraps it in a MessageItem
	 * and appends it to the chat list. It is called only from paintContent and is synchronized.
	 */
	private synchronized void addMessage(final int type, final int subType, final String sender, final String target, final String text, final int color, final int flag, final String time) {
		// Keeps the list at maxMessages items by removing the first visible item before the new
		// one is added.
		if (this.chatListPanel.getVisibleCount() >= this.maxMessages) {
			SceneManager.getContainer().removeComponent(this.chatListPanel.getFirstVisibleItem());
		}
		final MessageLayout messageLayout = new MessageLayout(this, this.chatListPanel.width - this.chatListPanel.paddingLeft - this.chatListPanel.paddingRight, type, sender, target, text, subType, color, flag, time);
		// Item names run CHATPANEL_ITEM_0, CHATPANEL_ITEM_1 and so on; the counter goes back to 0
		// when it reaches Integer.MAX_VALUE.
		final MessageItem messageItem = new MessageItem(String.valueOf(this.itemPrefix) + this.itemCounter++, messageLayout);
		messageItem.suspended = true;
		if (this.itemCounter == Integer.MAX_VALUE) {
			this.itemCounter = 0;
		}
		messageItem.useParentVisibleBounds = true;
		SceneManager.getContainer();
		ComponentContainer.addChild(this.chatListPanel, messageItem);
		SceneManager.getContainer().moveComponent(messageItem, this.chatListPanel.paddingLeft, 0);
		// The new item's height is read just below, after the pending components have been
		// flushed.
		GameMessageDispatcher.flushPendingComponents();
		// When the last item is not in view, the list is moved up by the new item's height plus
		// the list spacing.
		if (!this.chatListPanel.isLastItemInView()) {
			this.chatListPanel.scrollByOffset(-messageItem.height - this.chatListPanel.itemSpacing);
		}
	}
	
	/**
	 * Above level 3, and when not disabled, it uses the native InputHelper placed over the panel.
	 * Otherwise it opens a ChatInputActivity popup covering visibleBounds. Either one later
	 * delivers its text through write().
	 */
	private void openInputDialog(final String title, final String content) {
		if (!this.disabledFlag && GameConfig.lastLevel > 3) {
			// If the helper is already attached to this panel, nothing is done, so a second
			// request does not reopen it.
			if (InputHelper.getInstance() == null || InputHelper.getInstance().getListener() != this) {
				int[] intersectRect = null;
				// Each sprite layer of kind 2 or 4 that has a frame map is intersected with
				// visibleBounds. When several layers match, the last one sets the rectangle.
				if (this.sprites != null && this.sprites.length > 0) {
					intersectRect = null;
					for (int i = 0; i < this.sprites.length; ++i) {
						TileLayer layer = this.sprites[i];
						if (layer != null && layer.frameMap != null && layer.frameMap.length != 0) {
							if (layer.layerKind == 2 || layer.layerKind == 4) {
								intersectRect = intersectRect(this.visibleBounds, layer.frameMap[0], layer.frameMap[1], layer.frameMap[2], layer.frameMap[3]);
							}
						}
					}
				}
				if (intersectRect == null) {
					intersectRect = this.visibleBounds;
				}
				// The four values are copied into a new array before they are handed to the
				// helper.
				final int[] array = { intersectRect[0], intersectRect[1], intersectRect[2], intersectRect[3] };
				final InputHelper helper = InputHelper.attach(this);
				helper.setTextSize(this.font.getTextSize());
				helper.setTextColor(this.hintColor);
				helper.setMaxLength(this.charLimit);
				helper.setMultiline(false);
				helper.setInputRect(this.paddingLeft, this.paddingRight, this.paddingTop, this.paddingBottom);
				helper.showInput(array[0], array[1], array[2], array[3], content);
			}
		} else {
			this.popup = new ChatInputActivity(false, null, null, this.replyFlag, title, content, this);
			this.popup.showInput(this.visibleBounds[0], this.visibleBounds[1], this.visibleBounds[2], this.visibleBounds[3], this.font.getTextSize(), this.charLimit, "");
		}
	}
	
	/** Scrolls the input text so that the cursor line stays inside the input panel. */
	private void keepCursorVisible() {
		// The free space is the inner panel height minus the caret's top and one line. For
		// example, with height 50, padding 2, lineHeight 16 and cursorY 40, that is 50-4-40-16 =
		// -10. The item then moves up 10, cursorY becomes 30 and scrollOffsetY goes down by 10.
		final int overflow = this.inputPanel.height - this.panelPadding * 2 - this.cursorY - this.lineHeight;
		if (overflow < 0) {
			SceneManager.getContainer().moveComponent(this.chatItem, 0, overflow);
			this.cursorY += overflow;
			this.scrollOffsetY = overflow + this.scrollOffsetY;
		} else {
			// When the caret is above the top (cursorY -5, for example), the item and the caret
			// move down by the same 5 pixels.
			final int underflow = -this.cursorY;
			if (underflow > 0) {
				SceneManager.getContainer().moveComponent(this.chatItem, 0, underflow);
				this.cursorY += underflow;
				this.scrollOffsetY = underflow + this.scrollOffsetY;
			}
		}
	}
	
	/**
	 * Sets enabledPointer (takes touches) on every child except the input panel. It is set to false
	 * while the phrase grid is open and back to true when a phrase is inserted.
	 */
	private void setOtherPanelsVisible(final boolean visible) {
		// Works on an array copy of the children, so changing enabledPointer does not affect the
		// iteration.
		final UiComponent[] array = this.children.toArray();
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i] != null && !array[i].name.equals(this.inputPanelName)) {
					array[i].enabledPointer = visible;
				}
			}
		}
	}
	
	/**
	 * Does nothing when requestUrl is null. The part before '?' becomes requestPath and each
	 * key=value pair in the query becomes an attribute. For example, "chat/send?room=1" gives
	 * requestPath "chat/send" and room "1". Pairs that split into fewer than two parts are
	 * skipped.
	 */
	private void postMessage(final String message) {
		if (this.requestUrl != null) {
			final StateBag stateBag = new StateBag();
			final String[] splitByChar = PalmUtils.splitByChar(this.requestUrl, '?');
			stateBag.setAttribute("requestPath", splitByChar[0]);
			if (splitByChar.length > 1) {
				final String[] params = PalmUtils.splitString(splitByChar[1], "&");
				for (int i = 0; i < params.length; ++i) {
					final String[] keyValue = PalmUtils.splitString(params[i], "=");
					if (keyValue.length > 1) {
						stateBag.setAttribute(keyValue[0], keyValue[1]);
					}
				}
			}
			// These fixed fields are set after the query pairs, so they replace query keys with
			// the same names.
			stateBag.setAttribute("receiver", "");
			stateBag.setAttribute("chatMsg", message);
			stateBag.setAttribute("chatType", String.valueOf(0));
			stateBag.setAttribute("action", "message");
			SceneManager.sendRequest(stateBag);
		}
	}
	
	/** Moves the cursor to the nearest character position on the given row. */
	private void locateCursorInItem(final int row) {
		int bestOffset = 0;
		// Scans every segment on the row. The first one whose horizontal span covers cursorX takes
		// the caret.
		for (int i = 0; i < this.chatItem.layout.lines.size(); ++i) {
			final TextLine textLine = (TextLine) this.chatItem.layout.lines.elementAt(i);
			if (textLine.row == row) {
				if (textLine.x <= this.cursorX && textLine.x + textLine.width >= this.cursorX) {
					this.selectedItemIndex = i;
					// Text segments snap to the nearest character boundary. For example, with x 10
					// and two 6 px characters, the boundaries are 10, 16 and 22. A cursorX of 18
					// gives distances 8, 2 and 4, so the caret goes to 16 with textOffset 1. On a
					// tie the earlier boundary is kept.
					if (textLine.kind == 0) {
						final char[] charArray = textLine.text.toCharArray();
						int bestIndex = 0;
						int offset = 0;
						int bestDistance = -1;
						for (int j = 0; j <= charArray.length; ++j) {
							final int abs = Math.abs(textLine.x + offset - this.cursorX);
							if (bestDistance < 0 || abs < bestDistance) {
								bestIndex = j;
								bestOffset = offset;
								bestDistance = abs;
							}
							if (j < charArray.length) {
								offset += this.font.charWidth(charArray[j]);
							}
						}
						this.cursorX = textLine.x + bestOffset;
						this.textOffset = bestIndex;
					} else if (Math.abs(textLine.x - this.cursorX) < Math.abs(textLine.x + textLine.width - this.cursorX)) {
						this.cursorX = textLine.x;
						this.textOffset = 0;
					} else {
						this.cursorX = textLine.x + textLine.width;
						this.textOffset = textLine.length;
					}
					return;
				}
				// A touch or move past the end of a row lands on the end of that row's last
				// segment. If no segment matches, the caret state stays as it was.
				if (textLine.endOfLine && textLine.x + textLine.width < this.cursorX) {
					this.selectedItemIndex = i;
					this.cursorX = textLine.x + textLine.width;
					this.textOffset = textLine.length;
					return;
				}
			}
		}
	}
	
	/**
	 * Splices the phrase into the input text at the caret, which is the segment start plus
	 * textOffset. It then rebuilds the input item and places the caret after the inserted part.
	 * Pointer input for the other panels is turned back on first, even if the insert is then
	 * refused.
	 */
	private void insertPhrase(final int phraseIndex) {
		this.setOtherPanelsVisible(true);
		int line = this.selectedItemIndex;
		String s = this.quickPhrases[phraseIndex];
		int row;
		if (this.chatItem != null) {
			final TextLine textLine = (TextLine) this.chatItem.layout.lines.elementAt(this.selectedItemIndex);
			row = textLine.row;
			s = this.chatItem.layout.text.substring(0, textLine.start + this.textOffset).concat(s).concat(this.chatItem.layout.text.substring(textLine.start + this.textOffset));
			// A result longer than charLimit is logged and dropped, and the old input item is
			// kept.
			if (s.length() > this.charLimit) {
				this.log.debug("Warning : MSG overlen");
				return;
			}
			SceneManager.getContainer().removeComponent(this.chatItem);
		} else {
			// With no input item, the phrase becomes the whole text and the caret search starts at
			// segment 0 on row 0.
			row = 0;
			line = -1;
		}
		final MessageLayout messageLayout = new MessageLayout(this, this.inputPanel.width - this.panelPadding * 2, 0, null, null, s, 0, 0, this.maxChars, PalmUtils.currentTimestamp());
		this.chatItem = new MessageItem(this.chatItemName, messageLayout);
		this.chatItem.suspended = true;
		this.chatItem.highlighted = false;
		SceneManager.getContainer();
		ComponentContainer.addChild(this.inputPanel, this.chatItem);
		// The new item is placed at the current scrollOffsetY, so the visible scroll position
		// matches the old item.
		SceneManager.getContainer().moveComponent(this.chatItem, this.panelPadding, this.panelPadding + this.scrollOffsetY);
		this.inputPanel.activeChild = this.chatItem;
		// When the caret was inside a segment, the inserted text begins a new segment after it, so
		// the caret starts at the end of the next segment. When it was at offset 0, the same index
		// is used. locateCursorInItem then snaps the caret, moving down a row when that segment
		// starts a row.
		final int lineIndex = (line == -1) ? 0 : ((this.textOffset == 0) ? line : (line + 1));
		final TextLine textLine2 = (TextLine) this.chatItem.layout.lines.elementAt(lineIndex);
		this.cursorX = textLine2.x + textLine2.width;
		this.cursorY = textLine2.rowY + this.scrollOffsetY;
		this.locateCursorInItem((line == -1) ? 0 : (textLine2.atLineStart ? (row + 1) : row));
		this.keepCursorVisible();
	}
	
	/**
	 * Handles the panel's keys after the base class. A result of 1 means the key was consumed,
	 * which handleKeyEvent checks for. Mode decides whether keys scroll the list, act on the
	 * focused message or edit the input text.
	 */
	@Override
	protected final byte handleKey(final byte keyType, final int keyCode) {
		byte result = super.handleKey(keyType, keyCode);
		if (result != 1 && result != 3) {
			int handled;
			if (this.mode == 1) {
				if (keyType != 21 && keyType != 22) {
					// In mode 1, only keyCode 262144 posts onChatExit; every other key of this
					// type is just marked as seen.
					if (keyType == 23 && keyCode != 16 && keyCode != 131072 && keyCode == 262144) {
						this.postEvent("onChatExit");
						handled = 2;
					} else {
						handled = 2;
					}
				} else if (keyCode == 1) {
					// Keys 1 and 2 scroll the list by one line plus spacing, in opposite
					// directions.
					this.chatListPanel.scrollByOffset(this.itemSpacing + this.lineHeight);
					handled = 2;
				} else if (keyCode == 2) {
					this.chatListPanel.scrollByOffset(-this.itemSpacing - this.lineHeight);
					handled = 1;
				} else {
					handled = 2;
				}
			} else if (this.mode == 0 && keyType == 23) {
				// In list mode, keyCode 262144 gives focus back to the input panel and clears the
				// list's active item.
				if (keyCode != 16 && keyCode != 131072) {
					if (keyCode == 262144) {
						this.mode = 0;
						this.chatListPanel.unfocus();
						this.chatListPanel.autoLayout = false;
						this.chatListPanel.setActiveChild((UiComponent) null);
						this.setActiveChild((UiComponent) null);
						SceneManager.getContainer().requestFocus(this.inputPanel);
					}
					handled = 2;
				} else if (this.chatListPanel.activeChild != null && this.focusIndex >= 0) {
					final MessageItem messageItem = (MessageItem) this.chatListPanel.activeChild;
					// What happens depends on the focused message's layout mode: mode 0 starts a
					// reply, mode 1 runs target as a scene script, and mode 3 runs target under
					// CHAT_EVENT_NAME_SCRIPT.
					switch (messageItem.layout.mode) {
					case 0: {
						this.replyTarget = messageItem.layout.sender;
						// Replying to another player sets replyText to the reply string, the name
						// and the limit note with "[count]" replaced by charLimit. Replying to the
						// player's own save name or to the "you" string falls back to defaultHint
						// and clears the target.
						if (!GameConfig.saveName.equals(this.replyTarget) && !this.replyTarget.equals(StringResources.getStringByKey("you"))) {
							final String stringByKey = StringResources.getStringByKey("limitCharCount");
							if (stringByKey != null) {
								final StringBuffer sb = new StringBuffer(stringByKey);
								final int index = sb.indexOf("[count]");
								if (index != -1) {
									// Seven is the length of "[count]", so only that token is
									// replaced; for example, "max [count]" with a limit of 70
									// becomes "max 70".
									sb.replace(index, index + 7, String.valueOf(this.charLimit));
								}
								this.replyText = String.valueOf(StringResources.getStringByKey("reply")) + this.replyTarget + "(" + sb.toString() + ")";
							} else {
								this.replyText = String.valueOf(StringResources.getStringByKey("reply")) + this.replyTarget;
							}
						} else {
							this.replyText = this.defaultHint;
							this.replyTarget = null;
						}
						this.mode = 3;
						this.inputState = 0;
						this.replyFlag = 0;
						this.chatListPanel.unfocus();
						this.chatListPanel.autoLayout = false;
						this.chatListPanel.setActiveChild((UiComponent) null);
						this.setActiveChild((UiComponent) null);
						SceneManager.getContainer().requestFocus(this.inputPanel);
						handled = 2;
						break;
					}
					case 1: {
						if (messageItem.layout.target != null) {
							SceneManager.runScript(messageItem.layout.target);
						}
						handled = 2;
						break;
					}
					case 3: {
						if (messageItem.layout.target != null) {
							GameMidlet.getMainCanvas().gameCanvas.runScript("CHAT_EVENT_NAME_SCRIPT", messageItem.layout.target, true);
						}
						handled = 2;
						break;
					}
					default: {
						handled = 2;
						break;
					}
					}
				} else {
					handled = 2;
				}
			} else {
				handled = 2;
			}
			if (this.mode == 2 || this.mode == 3) {
				// While the tool bar's face button is focused, keyCode 16 opens the phrase grid
				// and turns off pointer input for the other panels.
				if (this.toolBarPanel.isAttached() && this.toolBarPanel.activeChild != null && this.toolBarPanel.activeChild.name.equals(this.toolBarFaceName) && keyType == 23 && keyCode == 16 && this.inputState != 2) {
					this.inputState = 2;
					this.pendingFlag = 1;
					this.setOtherPanelsVisible(false);
					return 1;
				}
				if (keyType != 21 && keyType != 22) {
					if (keyType == 23) {
						if (keyCode != 131072 && keyCode != 16) {
							if (keyCode == 262144) {
								// keyCode 262144 closes the grid or leaves state 1 and goes back
								// to caret editing.
								if (this.inputState == 1) {
									this.inputState = 0;
								} else if (this.inputState == 2) {
									this.inputState = 0;
								}
							} else if (!isDirectionKey(keyCode) && this.inputPanel.isAttached()) {
								this.openInputDialog(this.defaultHint, (this.chatItem == null) ? null : this.chatItem.layout.text);
							}
						} else {
							if (keyCode == 131072) {
								this.inputState = 0;
								// Sending needs a non-empty input item. The message is queued for
								// local display as sent by the player's own save name, posted to
								// requestUrl, and then the input item, caret and panel contents
								// are cleared.
								if (this.chatItem != null && this.chatItem.layout != null & this.chatItem.layout.text.length() > 0) {
									this.queueMessage(new String[] { String.valueOf(0), String.valueOf(0), GameConfig.saveName, null,
											this.chatItem.layout.text, String.valueOf(this.recipientCode), String.valueOf(this.recipientFlag), PalmUtils.currentTimestamp() });
									this.postMessage(this.chatItem.layout.text);
									SceneManager.getContainer().removeComponent(this.chatItem);
									this.chatItem = null;
									SceneManager.getContainer().removeAllChildren(this.inputPanel);
									SceneManager.getContainer().requestFocus(this.inputPanel);
									this.cursorX = 0;
									this.cursorY = 0;
								}
							} else if (keyCode == 16 && this.inputPanel.isAttached()) {
								this.openInputDialog(this.defaultHint, (this.chatItem == null) ? null : this.chatItem.layout.text);
							}
							// A confirm key while the grid is open inserts the selected phrase and
							// returns focus to the input panel.
							if (this.inputState == 2) {
								this.inputState = 0;
								this.pendingFlag = 0;
								this.insertPhrase(this.selectedPhrase);
								SceneManager.getContainer().requestFocus(this.inputPanel);
							}
						}
					}
				} else if (isDirectionKey(keyCode)) {
					switch (this.inputState) {
					case 0: {
						// Caret movement needs an input item and a caret segment;
						// selectedItemIndex is -1 until one has been set.
						if (this.chatItem != null && this.inputPanel.isAttached() && this.chatItem != null && this.selectedItemIndex >= 0) {
							final TextLine textLine = (TextLine) this.chatItem.layout.lines.elementAt(this.selectedItemIndex);
							// keyCode 4 moves one character left. At the start of a segment it
							// moves into the end of the previous segment, unless that segment
							// starts the row.
							if (keyCode == 4) {
								if (textLine.x == this.cursorX) {
									if (!textLine.atLineStart) {
										--this.selectedItemIndex;
										final TextLine textLine2 = (TextLine) this.chatItem.layout.lines.elementAt(this.selectedItemIndex);
										if (textLine2.kind == 0) {
											this.cursorX -= this.font.charWidth(textLine2.text.charAt(textLine2.text.length() - 1));
											this.textOffset = textLine2.length - 1;
										} else {
											this.cursorX -= textLine2.width;
											this.textOffset = 0;
										}
									}
								} else if (textLine.kind == 0) {
									// fitCharCount finds how many characters lie left of the
									// caret, and the width of the last of them is taken away.
									final int fitCharCount = this.fitCharCount(textLine.text, this.cursorX - textLine.x);
									this.cursorX -= this.font.charWidth(textLine.text.charAt(fitCharCount - 1));
									--this.textOffset;
								} else {
									this.cursorX -= textLine.width;
									this.textOffset = 0;
								}
							} else if (keyCode == 8) {
								if (textLine.x + textLine.width == this.cursorX) {
									if (!textLine.endOfLine) {
										++this.selectedItemIndex;
										final TextLine textLine3 = (TextLine) this.chatItem.layout.lines.elementAt(this.selectedItemIndex);
										if (textLine3.kind == 0) {
											this.cursorX += this.font.charWidth(textLine3.text.charAt(0));
											this.textOffset = 1;
										} else {
											this.cursorX += textLine3.width;
											this.textOffset = textLine3.length;
										}
									}
								} else if (textLine.kind == 0) {
									final int fitCharCount2 = this.fitCharCount(textLine.text, this.cursorX - textLine.x);
									this.cursorX += this.font.charWidth(textLine.text.charAt(fitCharCount2));
									++this.textOffset;
								} else {
									this.cursorX += textLine.width;
									this.textOffset = textLine.length;
								}
							} else if (keyCode == 1) {
								// Up and down move cursorY one line plus spacing, snap to the
								// nearest position on that row and then scroll the caret into
								// view; the first and last rows stop the move.
								if (textLine.row != 0) {
									this.cursorY -= this.font.getLineHeight() + this.itemSpacing;
									this.locateCursorInItem(textLine.row - 1);
									this.keepCursorVisible();
								}
							} else if (keyCode == 2 && textLine.row != this.chatItem.layout.getLineCount() - 1) {
								this.cursorY += this.font.getLineHeight() + this.itemSpacing;
								this.locateCursorInItem(textLine.row + 1);
								this.keepCursorVisible();
							}
						}
						break;
					}
					// Grid navigation stays inside the grid's rows and columns and is then limited
					// to the last phrase. For example, with 12 phrases, 5 per row and 3 rows,
					// moving down from 9 gives 14, which is limited to 11.
					case 2: {
						if (keyCode == 4) {
							if (this.selectedPhrase % this.cellsPerRow > 0) {
								--this.selectedPhrase;
							}
						} else if (keyCode == 8) {
							if (this.selectedPhrase % this.cellsPerRow < this.cellsPerRow - 1) {
								++this.selectedPhrase;
							}
						} else if (keyCode == 1) {
							if (this.selectedPhrase / this.cellsPerRow > 0) {
								this.selectedPhrase -= this.cellsPerRow;
							}
						} else if (keyCode == 2 && this.selectedPhrase / this.cellsPerRow < this.cellRows - 1) {
							this.selectedPhrase += this.cellsPerRow;
						}
						this.selectedPhrase = Math.min(this.selectedPhrase, this.quickPhrases.length - 1);
						break;
					}
					default: {
						break;
					}
					}
				}
			}
			// While the grid is open, the key is reported as consumed whatever the branches above
			// decided.
			if (this.pendingFlag == 1 && this.inputState == 2) {
				result = 1;
			} else {
				result = (byte) handled;
			}
		}
		return result;
	}
	
	/**
	 * Each visible frame moves at most one queued message into the list, draws the panel
	 * backgrounds and children, then draws the length label and either the caret or the phrase
	 * grid.
	 */
	@Override
	public final void paintContent(final Graphics graphics) {
		if (this.visible && this.stateCode != -1) {
			if (this.pendingMessages.size() > 0) {
				final String[] array = (String[]) this.pendingMessages.elementAt(0);
				this.pendingMessages.removeElementAt(0);
				// Entries 5 and 6 fall back to recipientCode and recipientFlag when they are null
				// or cannot be parsed as integers.
				this.addMessage(Integer.parseInt(array[0]), Integer.parseInt(array[1]), array[2], array[3], array[4], (array[5] == null) ? this.recipientCode : PalmUtils.toIntOr(array[5], this.recipientCode), (array[6] == null) ? this.recipientFlag : PalmUtils.toIntOr(array[6], this.recipientFlag), array[7]);
			}
			graphics.setFont(this.font);
			graphics.setClip(0, 0, GameConfig.gameWidth, GameConfig.gameHeight);
			if (this.panelColor >= 0 && this.chatListPanel != null) {
				graphics.setColor(this.panelColor);
				graphics.fillRect(this.chatListPanel.x, this.chatListPanel.y, this.chatListPanel.width, this.chatListPanel.height);
			}
			if (this.toolIcon != null) {
				graphics.drawImage(this.toolIcon, this.chatListPanel.x, this.chatListPanel.y, 20);
			}
			if (this.highlightColor >= 0) {
				graphics.setColor(this.highlightColor);
				graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			}
			super.paintContent(graphics);
			graphics.setClip(0, 0, GameConfig.gameWidth, GameConfig.gameHeight);
			graphics.setColor(this.hintColor);
			if (this.chatItem != null) {
				graphics.drawString(this.chatItem.layout.lengthLabel, GameConfig.gameWidth - 2, this.inputPanel.y - 11 - this.font.getLineHeight() / 2, 24);
			}
			if (this.inputState == 0 && this.inputPanel != null && this.inputPanel.isAttached()) {
				graphics.resetStroke();
				// blinking text cursor
				if (this.tickCounter % 20 > 10) {
					graphics.drawLine((float) (this.inputPanel.x + this.panelPadding + this.cursorX), (float) (this.inputPanel.y + this.panelPadding + this.cursorY + 2), (float) (this.inputPanel.x + this.panelPadding + this.cursorX), (float) (this.inputPanel.y + this.panelPadding + this.cursorY + this.lineHeight - 2));
					graphics.drawLine((float) (this.inputPanel.x + this.panelPadding + this.cursorX + 1), (float) (this.inputPanel.y + this.panelPadding + this.cursorY + 2), (float) (this.inputPanel.x + this.panelPadding + this.cursorX + 1), (float) (this.inputPanel.y + this.panelPadding + this.cursorY + this.lineHeight - 2));
				}
				++this.tickCounter;
			} else if (this.inputState == 2) {
				graphics.setColor(this.selectionBackColor);
				graphics.fillRoundRect(this.faceX, this.faceY, this.faceWidth, this.faceHeight, 5.0f, 5.0f);
				graphics.setColor(this.faceBorderColor);
				graphics.drawRoundRect(this.faceX + 1, this.faceY + 1, this.faceWidth - 3, this.faceHeight - 3, 5.0f, 5.0f);
				graphics.setColor(this.borderColor);
				graphics.drawRoundRect(this.faceX, this.faceY, this.faceWidth - 1, this.faceHeight - 1, 5.0f, 5.0f);
				graphics.setColor(this.selectionColor);
				// The selected cell comes from the phrase index. For example, index 7 with 5 per
				// row is column 2, row 1, so the highlight is placed 40 px right and 20 px down of
				// the grid origin with 20 px cells.
				graphics.fillRoundRect(this.faceX + this.cellPadding + this.selectedPhrase % this.cellsPerRow * this.cellWidth, this.faceY + this.cellPadding + this.selectedPhrase / this.cellsPerRow * this.cellHeight, this.cellWidth, this.cellHeight, 5.0f, 5.0f);
				graphics.drawImage(this.faceImage, GameConfig.gameWidth / 2, GameConfig.gameHeight - this.bottomMargin - this.cellPadding, 33);
			}
		}
	}
	
	/**
	 * Always covers the whole game screen. The first call also builds the statement text if needed
	 * and sets up the phrase grid geometry, so faceImage must be set by then.
	 */
	@Override
	public final void updateLayout(final boolean force) {
		this.x = 0;
		this.y = 0;
		this.width = GameConfig.gameWidth;
		this.height = GameConfig.gameHeight;
		if (this.font == null) {
			this.font = GameConfig.fontCache;
		}
		super.updateLayout(true);
		if (!this.initialized) {
			if (this.statementText == null) {
				this.setCharLimit(this.charLimit);
			}
			this.lineHeight = this.font.getLineHeight();
			// Spacing is raised so that a line plus spacing is at least one cell high. For
			// example, lineHeight 16 with cellHeight 20 gives max(2, 4) = 4.
			this.itemSpacing = Math.max(this.itemSpacing, this.cellHeight - this.lineHeight);
			// The grid box is centred horizontally above bottomMargin. For a 100x60 image with 20
			// px cells and padding 8, the box is 116x76 and holds 5 columns and 3 rows.
			this.faceX = (GameConfig.gameWidth - this.faceImage.getWidth()) / 2 - this.cellPadding;
			this.faceY = GameConfig.gameHeight - this.bottomMargin - this.cellPadding * 2 - this.faceImage.getHeight();
			this.faceWidth = this.cellPadding * 2 + this.faceImage.getWidth();
			this.faceHeight = this.cellPadding * 2 + this.faceImage.getHeight();
			this.cellsPerRow = this.faceImage.getWidth() / this.cellWidth;
			this.cellRows = this.faceImage.getHeight() / this.cellHeight;
			this.initialized = true;
			this.mode = 2;
			this.inputState = 0;
			this.replyTarget = null;
			this.replyFlag = 0;
		}
	}
	
	/**
	 * Arrays with fewer than seven entries, and null, are ignored; accepted ones are shown later
	 * by paintContent.
	 */
	public final void queueMessage(final String[] array) {
		if (array != null && array.length >= 7) {
			this.pendingMessages.addElement(array);
		}
	}
	
	/**
	 * Offers the key to the active child first, unless the phrase grid is open. It then tries
	 * handleKey, and finally moves focus from the tool bar to the chat list on an unhandled
	 * vertical key.
	 */
	@Override
	public final boolean handleKeyEvent(final byte keyType, final int keyCode, final long time) {
		boolean handled;
		if (this.inputState != 2) {
			handled = this.activeChild.handleKeyEvent(keyType, keyCode, time);
		} else {
			handled = false;
		}
		if (!handled) {
			handled = this.handleKey(keyType, keyCode) == 1;
		}
		if (!handled && this.activeChild.name.equals(this.toolBarName) && (keyType == 21 || keyType == 22) && (keyCode == 1 || keyCode == 2) && this.mode != 0) {
			SceneManager.getContainer();
			final UiComponent current = this.activeChild;
			SceneManager.getContainer();
			final UiComponent findNearestInDirection = ComponentContainer.findNearestInDirection(keyCode, current, ComponentContainer.getActiveChildren(this));
			if (findNearestInDirection != null && findNearestInDirection.name.equals(this.chatListName)) {
				this.mode = 0;
				UiComponent uiComponent = null;
				if (this.chatListPanel.children != null) {
					// Scans the list from the bottom for the first child that animates and lies
					// fully inside the padded viewport. If none fits, the loop ends holding the
					// child at index 0, so getLastVisibleItem is used only when the list has no
					// children.
					for (int i = this.chatListPanel.children.size() - 1; i >= 0; --i) {
						uiComponent = this.chatListPanel.children.get(i);
						if (ScrollList.animateTree(uiComponent) && uiComponent.y >= this.chatListPanel.y + this.chatListPanel.paddingTop && uiComponent.y + uiComponent.height <= this.chatListPanel.y + this.chatListPanel.height - this.chatListPanel.paddingBottom) {
							break;
						}
					}
				}
				if (uiComponent != null) {
					SceneManager.getContainer().requestFocus(uiComponent);
				} else {
					SceneManager.getContainer().requestFocus(this.chatListPanel.getLastVisibleItem());
				}
				return true;
			}
		}
		// Any active child other than the chat list puts the panel back in input mode.
		if (!this.activeChild.name.equals(this.chatListName)) {
			this.mode = 2;
		}
		return handled;
	}
	
	@Override
	public final boolean handlePointerEvent(final byte eventType, final TouchState touchState) {
		return !super.disabled && super.visible && this.dispatchPointer(eventType, touchState) == 1;
	}
	
	/**
	 * Handles presses (eventType 25, start coordinates) and releases (eventType 27, up
	 * coordinates) in input and reply modes. It returns 1 whenever the base class has not already
	 * returned 1 or 3, so touches stop here.
	 */
	@Override
	protected final byte dispatchPointer(final byte eventType, final TouchState touchState) {
		byte result = super.dispatchPointer(eventType, touchState);
		if (result != 1 && result != 3) {
			if (this.mode == 2 || this.mode == 3) {
				if (eventType == 25) {
					this.toolBarFace = SceneManager.getContainer().findByName(this.toolBarPanel, this.toolBarFaceName);
					// A press on the tool bar's face button opens the phrase grid, in the same way
					// as the key path in handleKey.
					if (this.toolBarFace != null && this.toolBarFace.containsPoint(touchState.startX, touchState.startY) && this.inputState != 2) {
						this.inputState = 2;
						this.pendingFlag = 1;
						this.setOtherPanelsVisible(false);
						SceneManager.getContainer().requestFocus(this.toolBarFace);
						return 1;
					}
					if (this.inputState != 2 && this.inputPanel.containsPoint(touchState.startX, touchState.startY)) {
						this.inputState = 0;
					}
					switch (this.inputState) {
					case 0: {
						if (this.chatItem != null) {
							final int touchX = touchState.startX;
							int touchY = touchState.startY - this.chatItem.y;
							int row = -1;
							for (int i = 0; i < this.chatItem.layout.lines.size(); ++i) {
								final TextLine textLine = (TextLine) this.chatItem.layout.lines.elementAt(i);
								// The touch is matched to the first segment whose band, from rowY
								// to one line plus spacing below it, holds the Y offset inside the
								// input item. cursorY is then set to that row's top.
								if (textLine.rowY <= touchY && textLine.rowY + this.font.getLineHeight() + this.itemSpacing >= touchY) {
									touchY = textLine.rowY;
									row = textLine.row;
									break;
								}
							}
							if (row >= 0) {
								this.cursorX = touchX - this.inputPanel.x - this.panelPadding;
								this.cursorY = this.chatItem.y + touchY - this.inputPanel.y - this.panelPadding;
								this.locateCursorInItem(row);
								this.keepCursorVisible();
							}
						}
						break;
					}
					case 2: {
						if (isPointInside(this.faceX + this.cellPadding, this.faceY + this.cellPadding, this.faceImage.getWidth(), this.faceImage.getHeight(), touchState.startX, touchState.startY)) {
							// The cell index is row times cellsPerRow plus column, with the column
							// capped at the last column and the index limited to the last phrase.
							// For example, 45 px right and 25 px down of the grid origin, with 20
							// px cells and 5 per row, gives 5 + 2 = 7.
							this.selectedPhrase = (touchState.startY - this.faceY - this.cellPadding) / this.cellHeight * this.cellsPerRow;
							this.selectedPhrase += Math.min((touchState.startX - this.faceX - this.cellPadding) / this.cellWidth, this.cellsPerRow - 1);
							this.selectedPhrase = Math.min(this.selectedPhrase, this.quickPhrases.length - 1);
						}
						break;
					}
					default: {
						break;
					}
					}
				} else if (eventType == 27) {
					switch (this.inputState) {
					case 0: {
						if (this.inputPanel.containsPoint(touchState.upX, touchState.upY)) {
							if (!this.inputPanel.isAttached()) {
								SceneManager.getContainer().requestFocus(this.inputPanel);
							}
							if (this.mode == 2) {
								this.openInputDialog(this.defaultHint, (this.chatItem == null) ? null : this.chatItem.layout.text);
							}
						}
						break;
					}
					case 2: {
						if (isPointInside(this.faceX + this.cellPadding, this.faceY + this.cellPadding, this.faceImage.getWidth(), this.faceImage.getHeight(), touchState.upX, touchState.upY)) {
							final int cell = (touchState.upY - this.faceY - this.cellPadding) / this.cellHeight * this.cellsPerRow + Math.min((touchState.upX - this.faceX - this.cellPadding) / this.cellWidth, this.cellsPerRow - 1);
							// A phrase is inserted only when the release lands on the same cell
							// that the press selected.
							if (this.selectedPhrase == cell) {
								this.inputState = 0;
								this.pendingFlag = 0;
								this.insertPhrase(this.selectedPhrase);
								SceneManager.getContainer().requestFocus(this.inputPanel);
							}
						}
						break;
					}
					default: {
						break;
					}
					}
				}
			}
			result = 1;
		}
		return result;
	}
	
	@Override
	public final void onChildAdded(final UiComponent uiComponent) {
		if (uiComponent.name.equals(this.chatListName)) {
			++this.pendingRefresh;
		}
		if (uiComponent.name.equals(this.toolBarName)) {
			++this.pendingRefresh;
		}
		if (uiComponent.name.equals(this.inputPanelName)) {
			++this.pendingRefresh;
		}
		// set up once the list, the tool bar and the input panel are all present
		if (this.pendingRefresh >= 3) {
			final UiComponent[] array = super.children.toArray();
			for (int i = 0; i < array.length; ++i) {
				if (array[i].name.equals(this.chatListName)) {
					(this.chatListPanel = (ScrollList) array[i]).paddingTop = this.listPadRight;
					this.chatListPanel.paddingBottom = this.listPadBottom;
					this.chatListPanel.paddingLeft = this.listPadLeft;
					this.chatListPanel.keepSelection = true;
					this.chatListPanel.itemSpacing = this.itemSpacing;
					// When the list is scrolled to its end, the tool bar gets focus through the
					// onListScrollEOF script.
					final ScriptEvent scriptEvent = new ScriptEvent("onListScrollEOF");
					scriptEvent.loadScript(this.toolBarName + ".setFocus();");
					this.chatListPanel.createHandlers(1);
					this.chatListPanel.registerEvent(scriptEvent);
					this.scrollListItem = (ScrollBar) this.chatListPanel.children.findByName(this.scrollListName);
					if (this.scrollListItem != null) {
						this.scrollListItem.thumbMode = 1;
						this.scrollItemHeight = this.scrollListItem.width;
						// When the scroll bar child exists, its width is added to the list's right
						// padding.
						this.chatListPanel.paddingRight = this.listPadTop + this.scrollItemHeight;
						this.scrollListItem.autoHide = true;
					}
				}
				if (array[i].name.equals(this.toolBarName)) {
					(this.toolBarPanel = (ScrollableLayout) array[i]).layout = 0;
					this.toolBarFace = this.toolBarPanel.children.findByName(this.toolBarFaceName);
					this.toolBarFace.enabledPointer = false;
					this.cursorX = 0;
					this.cursorY = 0;
				}
				if (array[i].name.equals(this.inputPanelName)) {
					this.inputPanel = (ScrollableLayout) array[i];
					if (this.inputPanel != null) {
						this.inputPanel.paddingTop = this.panelPadding;
						this.inputPanel.paddingBottom = this.panelPadding;
						this.inputPanel.paddingLeft = this.panelPadding;
						this.inputPanel.paddingRight = this.panelPadding;
						// The input panel is given a fixed height and a background layer the size
						// of the panel, whose single child value carries sendColor as decimal
						// text.
						this.inputPanel.height = this.inputPanelHeight;
						this.inputPanel.enabledPointer = false;
						final TileLayer tileLayer = new TileLayer();
						tileLayer.tileType = 20000;
						tileLayer.layerKind = 3;
						tileLayer.offsetX = 0;
						tileLayer.offsetY = 0;
						tileLayer.setFrameSize(this.inputPanel.width, this.inputPanel.height);
						tileLayer.indexMap = new byte[] { 0 };
						final StringValue stringValue = new StringValue();
						stringValue.setText("" + this.sendColor);
						tileLayer.setChildLayers(new StringValue[] { stringValue });
						tileLayer.initialize();
						this.inputPanel.addSprite(tileLayer);
						SceneManager.getContainer().requestFocus(this.inputPanel);
						this.cursorX = 0;
						this.cursorY = 0;
					}
				}
			}
			this.pendingRefresh = 0;
		}
	}
	
	public final void setInputText(final String text) {
		// String.valueOf turns null into the text "null" before its width is measured.
		this.inputText = String.valueOf(text);
		this.inputTextWidth = this.font.stringWidth(this.inputText);
	}
	
	/**
	 * Stores the limit and rebuilds statementText as the statement string followed by the limit
	 * note in parentheses, with "[count]" replaced by the limit.
	 */
	public final void setCharLimit(final int charLimit) {
		this.charLimit = charLimit;
		final String stringByKey = StringResources.getStringByKey("limitCharCount");
		if (stringByKey != null) {
			final StringBuffer sb = new StringBuffer(stringByKey);
			final int index = sb.indexOf("[count]");
			if (index != -1) {
				sb.replace(index, index + 7, String.valueOf(charLimit));
			}
			this.statementText = String.valueOf(StringResources.getStringByKey("statement")) + "(" + sb.toString() + ")";
		} else {
			this.statementText = StringResources.getStringByKey("statement");
		}
	}
	
	/**
	 * Receives the text from the input helper or the popup and replaces the input item with it. An
	 * empty string clears the caret. The popup reference and inputState are cleared even when text
	 * is null.
	 */
	@Override
	public final void write(final String text) {
		if (text != null) {
			if (this.chatItem != null) {
				SceneManager.getContainer().removeComponent(this.chatItem);
				this.chatItem = null;
			}
			if (text.equals("")) {
				this.cursorX = 0;
				this.cursorY = 0;
				this.selectedItemIndex = 0;
				this.textOffset = 0;
			} else {
				final MessageLayout messageLayout = new MessageLayout(this, this.inputPanel.width - this.panelPadding * 2, 0, null, null, text, 0, 0, this.maxChars, PalmUtils.currentTimestamp());
				this.chatItem = new MessageItem(this.chatItemName, messageLayout);
				this.chatItem.suspended = true;
				this.chatItem.highlighted = false;
				this.inputPanel.activeChild = this.chatItem;
				SceneManager.getContainer();
				ComponentContainer.addChild(this.inputPanel, this.chatItem);
				SceneManager.getContainer().moveComponent(this.chatItem, this.panelPadding, this.panelPadding);
				this.scrollOffsetY = 0;
				// The caret goes to the end of the last segment, with textOffset set to that
				// segment's length, and is then scrolled into view.
				final TextLine textLine = (TextLine) messageLayout.lines.elementAt(messageLayout.lines.size() - 1);
				this.cursorX = textLine.x + textLine.width;
				this.cursorY = textLine.rowY;
				this.selectedItemIndex = messageLayout.lines.size() - 1;
				this.textOffset = ((TextLine) messageLayout.lines.elementAt(this.selectedItemIndex)).length;
				this.keepCursorVisible();
			}
		}
		this.popup = null;
		this.inputState = 0;
		this.popup = null;
	}
}
