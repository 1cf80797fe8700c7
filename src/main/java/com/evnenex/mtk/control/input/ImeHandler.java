/*
 * Runs InputHelper's deferred UI work on the main looper, chosen by message code: 0 tears down the
 * field, hides the keyboard and resets the canvas translate; 1 loads stored memory on first use,
 * then keeps a suggestion list under the field matched to its prefix; 2 reruns updateLayout. Case
 * 1 ends by posting a 2 through scheduleLayout whenever the list was built, changed or reattached.
 */
package com.evnenex.mtk.control.input;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evnenex.GameMidlet;
import com.evnenex.MainCanvas;
import com.dalretra.android.GameActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

final class ImeHandler extends Handler {
	final InputHelper inputHelper;

	ImeHandler(InputHelper inputHelper, Looper looper) {
		super(looper);
		this.inputHelper = inputHelper;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // hideIME
			// Teardown acts only while a helper is registered; instance is cleared before the
			// views go, so a later attach creates a fresh helper and key listener.
			if (InputHelper.instance != null) {
				InputHelper.logger.debug("hideIME be called");
				InputHelper inputHelper = InputHelper.instance;
				GameMidlet.getMainCanvas();
				MainCanvas.removeKeyListener(inputHelper);
				InputHelper.instance = null;
				try {
					// The keyboard is hidden through the reflected hideSoftInputFromWindow; hiding
					// lets SelfResultReceiver accept the hidden result, though imeVisible is
					// already cleared here.
					InputHelper.hideSoftInputMethod.invoke(InputHelper.imService, inputHelper.editText.getWindowToken(), 0,
							inputHelper.resultReceiver);
					inputHelper.hiding = true;
					InputHelper.imeVisible = false;
					this.inputHelper.releaseLayoutListeners();
					// Text is saved only while a sink is attached and memory is on; saveMemory
					// itself skips empty or already remembered text.
					if (inputHelper.callback != null) {
						String text = inputHelper.editText.getText().toString().trim();
						if (inputHelper.memoryEnabled)
							inputHelper.saveMemory(text);
					}
					((ViewGroup) inputHelper.container.getParent()).removeView(inputHelper.container);
					inputHelper.container.removeAllViews();
					inputHelper.container = null;
					inputHelper.editText = null;
					inputHelper.callback = null;
					inputHelper.handler.removeMessages(1);
					inputHelper.handler = null;
					this.inputHelper.resultReceiver = null;
					if (this.inputHelper.memoryItems != null) {
						this.inputHelper.memoryItems.clear();
						this.inputHelper.memoryItems = null;
					}
					if (this.inputHelper.itemList != null) {
						this.inputHelper.itemList.clear();
						this.inputHelper.itemList = null;
					}
					this.inputHelper.memoryList = null;
					this.inputHelper.lastDownTime = 0;
					this.inputHelper.showWatcher = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even if a teardown step throws, so the canvas translate returns to 0 in
					// every case.
					inputHelper.setTranslate(0);
				}
			}
			break;
		case 1:// 输入记忆: 首次加载, 之后显示匹配列表
			if (!inputHelper.memoryEnabled)
				break;
			// The first message of a session only loads stored texts and resends itself after 10
			// ms, so matching starts on the next pass.
			if (!inputHelper.inputStarted) {
				inputHelper.loadMemory();
				inputHelper.inputStarted = true;
				sendEmptyMessageDelayed(1, 10);
			} else {
				if (inputHelper.editText == null)
					break;
				inputHelper.lastEventTime = System.currentTimeMillis();
				String prefix = inputHelper.editText.getText().toString().trim();
				// An empty field or empty memory leaves the current list as it is and schedules no
				// layout.
				if (prefix == null || prefix.length() == 0 || inputHelper.memoryItems == null
						|| inputHelper.memoryItems.size() == 0)
					break;
				if (inputHelper.itemList == null)
					inputHelper.itemList = new ArrayList();
				InputHelper.logger.debug("Prepare showInputMemory of: \"" + prefix + "\"");
				boolean changed = false;
				// memoryItems maps each remembered text to whether it is now in itemList; a text
				// is added when it starts with the prefix, ignoring case, and is not listed yet,
				// and removed when it stops matching. Example: with memory Alice and bob, prefix
				// al adds Alice and flags it true; changing the prefix to b removes Alice and adds
				// bob.
				Enumeration enumeration = inputHelper.memoryItems.keys();
				while (enumeration.hasMoreElements()) {
					String k = (String) enumeration.nextElement();
					Boolean used = (Boolean) inputHelper.memoryItems.get(k);
					if (k.toLowerCase().startsWith(prefix.toLowerCase()) && !used.booleanValue()) {
						HashMap memoryItem = new HashMap();
						memoryItem.put(InputHelper.itemTextKey, k);
						inputHelper.itemList.add(memoryItem);
						inputHelper.memoryItems.put(k, true);
						changed = true;
					} else if (!k.toLowerCase().startsWith(prefix.toLowerCase()) && used.booleanValue()) {
						HashMap memoryItem = new HashMap();
						memoryItem.put(InputHelper.itemTextKey, k);
						// Removal works with a fresh map because HashMap equality compares
						// entries, so it matches the listed map holding the same text.
						inputHelper.itemList.remove(memoryItem);
						inputHelper.memoryItems.put(k, false);
						changed = true;
					}
				}
				if (inputHelper.memoryList == null) {
					ListView listView = new ListView(GameActivity.activityContext);
					inputHelper.memoryList = listView;
					listView.setHorizontalScrollBarEnabled(false);
					listView.setCacheColorHint(Color.TRANSPARENT);
					listView.setAdapter(new MemoryListAdapter(inputHelper, GameActivity.activityContext,
							inputHelper.itemList, GameActivity.getResourceIdentifier("simple_list_items", "layout"),
							new String[] { InputHelper.itemTextKey },
							new int[] { GameActivity.getResourceIdentifier(InputHelper.itemTextKey, "id") }));
					listView.setBackgroundColor(Color.WHITE);
					listView.setOnItemClickListener(new ItemClickHandler(inputHelper));
					// The height shows at most four rows: with inputHeight 40, six matches give
					// 160, two give 80 and none give 0.
					if (inputHelper.itemList.size() >= 4)
						inputHelper.listHeight = inputHelper.inputHeight * 4;
					else
						inputHelper.listHeight = inputHelper.inputHeight * inputHelper.itemList.size();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(inputHelper.inputWidth - 1,
							inputHelper.listHeight);
					inputHelper.container.addView(listView, lp);
				} else if (inputHelper.memoryList.getParent() != inputHelper.container || changed) {
					if (inputHelper.itemList.size() >= 4)
						inputHelper.listHeight = inputHelper.inputHeight * 4;
					else
						inputHelper.listHeight = inputHelper.inputHeight * inputHelper.itemList.size();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(inputHelper.inputWidth - 1,
							inputHelper.listHeight);
					inputHelper.memoryList.setLayoutParams(lp);
					if (inputHelper.memoryList.getParent() != inputHelper.container)
						inputHelper.container.addView(inputHelper.memoryList);
					((SimpleAdapter) inputHelper.memoryList.getAdapter()).notifyDataSetChanged();
				} else {
					break;
				}
				inputHelper.scheduleLayout();
				inputHelper.layoutDirty = true;
				break;
			}
			break;
		case 2:// adjustLayoutPosition
			inputHelper.updateLayout();
			break;
		}
	}
}
