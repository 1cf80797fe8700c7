/*
 * Keeps one static, process-wide list of SoundPlayer objects without duplicates, as judged by
 * equals.
 */
package com.evnenex.widget;

import com.evnenex.mtk.control.SoundPlayer;

import java.util.Vector;

/**
 * Registry of the sound players in use. A player registers when it is laid out and unregisters
 * when it is released, so each one is held once.
 */
public final class Audio {
    private static final Vector players = new Vector();

    public static void register(SoundPlayer player) {
        // The contains check keeps a second register of the same player from adding it twice.
        if (!players.contains(player)) {
            players.addElement(player);
        }
    }

    public static void unregister(SoundPlayer player) {
        // Removes the first equal entry and does nothing for a player that is not registered.
        players.removeElement(player);
    }
}
