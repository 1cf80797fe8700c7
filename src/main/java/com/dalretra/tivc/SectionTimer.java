/*
 * Records sections of playback as {start, end} pairs in the caller's units, and adds up the
 * elapsed time across them. start opens a new section only when none is running, and stop closes
 * the last one. With a negative end, the length is measured by the wall clock; otherwise it is the
 * caller's end minus the section start.
 */
package com.dalretra.tivc;

import java.util.Vector;

/**
 * the section timer class.
 */
public final class SectionTimer {
	private boolean running;
	private long startTime;
	/**
	 * Each element is a long[2]; the end is -1 while the section is open.
	 */
	private Vector sections;
	private long totalElapsed;

	/**
	 * While a section is running, the milliseconds since start() are added on top of the closed
	 * total.
	 */
	public final long getElapsed() {
		long elapsed = totalElapsed;
		if (running) {
			elapsed = totalElapsed + (System.currentTimeMillis() - startTime);
		}
		return elapsed;
	}

	public final void start(long start) {
		if (!running) {
			if (sections == null) {
				sections = new Vector();
			}
			startTime = System.currentTimeMillis();
			sections.add(new long[] { start, -1 });
			running = true;
			Logger.logDebug("start a time section on: " + start);
		}
	}

	public final void reset() {
		if (sections != null) {
			sections.clear();
			sections = null;
		}
		totalElapsed = 0;
		running = false;
	}

	/**
	 * Example: start(1000) then stop(4000) gives the section {1000, 4000} and adds 3000;
	 * start(1000) then stop(800) removes the section and adds nothing.
	 */
	public final void stop(long end) {
		if (running) {
			running = false;
			if (sections.size() > 0) {
				long section[] = (long[]) sections.lastElement();
				long duration = 0;
				if (end < 0) {
					duration = System.currentTimeMillis() - startTime;
					section[1] = section[0] + duration;
					totalElapsed += duration;
				} else {
					// remove the unused section
					if (end <= section[0]) {
						sections.remove(sections.size() - 1);
						return;
					}
					totalElapsed = totalElapsed + end - section[0];
					section[1] = end;
				}

				Logger.logDebug("end a time section on: " + section[1]);
			}
		}
	}
}
