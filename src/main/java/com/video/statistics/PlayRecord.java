/*
 * Mutable play statistics for one source: session start and end in milliseconds, total play time,
 * play count and the number of open overlapping plays. PlayTimeRecorder reads and writes these
 * fields.
 */
package com.video.statistics;

final class PlayRecord {
	final PlayTimeRecorder owner;
	
	long startTime;
	long endTime;
	long playTime;
	int playCount;
	int refCount;
	
	public PlayRecord(PlayTimeRecorder outer) {
		owner = outer;
		
		startTime = 0;
		endTime = 0;
		playTime = 0;
		playCount = 0;
		refCount = 0;
	}
}
