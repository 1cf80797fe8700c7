/*
 * Collects messages with repeat counts and, on each flush, joins them into one script event handed
 * to the game canvas bridge; every flush uses up one repeat of each entry.
 */
package com.evnenex.core2;

import com.evnenex.GameMidlet;
import com.evnenex.mtk.GameBridge;

import java.util.ArrayList;

public final class LogBuffer extends ScriptEvent {
    private ArrayList entries = new ArrayList();

    public LogBuffer(String name) {
        super(name);
    }

    /**
     * Null messages and zero counts are ignored; a negative count is never decremented or removed,
     * so it is emitted on every flush.
     */
    public final void addEntry(String message, int count) {
        if (message != null && count != 0) {
            this.entries.add(new LogEntry(this, message, count));
        }
    }

    public final void dispose() {
        this.entries.clear();
        this.entries = null;
    }

    public final void flush() {
        if (this.entries.size() > 0) {
            ScriptEvent event = new ScriptEvent(this.eventName);
            String text = "";
            for (int i = 0; i < this.entries.size(); i++) {
                LogEntry entry = (LogEntry) this.entries.get(i);
                text = text + entry.message;
                if (entry.count > 1) {
                    entry.count--;
                } else if (entry.count == 1) {
                    // Removing at i shifts later entries down, so i steps back. Example: counts 2
                    // and 1 give text "AB" and leave one entry with count 1; the next flush gives
                    // "A" and empties the buffer.
                    this.entries.remove(i);
                    i--;
                }
            }
            event.loadScript(text);
            GameBridge bridge = GameMidlet.getMainCanvas().gameCanvas;
            if (bridge != null) {
                bridge.registerEvent(event);
            }
        }
    }
}
