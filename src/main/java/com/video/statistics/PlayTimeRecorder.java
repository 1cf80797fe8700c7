/*
 * Adds up video play time per source and writes it to a statistics content provider. Each source
 * maps to a two-element list of PlayRecord, and every method here uses only the element at index
 * 1. startRecord and stopRecord count nested plays in refCount: the first start stamps startTime,
 * and the last stop adds the elapsed span to playTime. commitRecord, and a restart after a long
 * pause, insert the totals through saveRecord, which then zeroes the times and the play time. The
 * public methods are synchronized on the single instance.
 */
package com.video.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class PlayTimeRecorder {
	private static PlayTimeRecorder instance = null;
	/**
	 * A static map from source name to its two-record list. The constructor puts in one fixed
	 * source key.
	 */
	private static HashMap records = new HashMap();
	
	private PlayTimeRecorder() {
		final PlayRecord normal = new PlayRecord(this);
		final PlayRecord multi = new PlayRecord(this);
		
		ArrayList types = new ArrayList();
		types.add(normal);
		types.add(multi);
		PlayTimeRecorder.records.put("wasu", types);
	}
	
	public static PlayTimeRecorder getInstance() {
		if (instance == null) {
			instance = new PlayTimeRecorder();
		}
		
		return instance;
	}
	
	public synchronized void startRecord(Context context, String source) {
		ArrayList types = (ArrayList)PlayTimeRecorder.records.get(source);
		if (types == null) {
			types = new ArrayList();
			types.add(new PlayRecord(this));
			types.add(new PlayRecord(this));
		}
		
		PlayRecord record = (PlayRecord)types.get(1);
		// Only the first of several overlapping starts sets the start time, so nested starts share
		// one session.
		if (record.refCount == 0) {
			record.startTime = System.currentTimeMillis();
		}
		
		record.refCount++;
		Log.d("VideoICUtil", "Start record, Type: 1, Start time: " + record.startTime + ", Ref: " + record.refCount);
		
		// A restart at least ten minutes after the last stop counts as a new play
		if (record.endTime != 0 && (record.startTime - record.endTime) >= (10 * 60 * 1000)) {
			record.playCount++;
			// Saving zeroes startTime; the session that starts here keeps its own start.
			long start = record.startTime;
			// For example, a stop at 0 ms and a start at 600000 ms give a gap of exactly ten
			// minutes, so the count rises and the totals are saved.
			PlayTimeRecorder.saveRecord(context, source);
			record.startTime = start;
		}
	}
	
	public synchronized void stopRecord(String source) {
		ArrayList types = (ArrayList)PlayTimeRecorder.records.get(source);
		if (types == null) {
			Log.e("VideoICUtil", "Stop a inexistent record.");
			return;
		}
			
		PlayRecord record = (PlayRecord)types.get(1);
		// A stop with no open start changes nothing except the log line.
		if (record.refCount > 0) {
			record.refCount--;
			
			if (record.refCount == 0) {
				record.endTime = System.currentTimeMillis();
				// For example, a start at 5000 ms and a last stop at 65000 ms add 60000 ms.
				record.playTime += (record.endTime - record.startTime);
			}
		}
		
		Log.d("VideoICUtil", "Stop record, Type: 1, Stop time: " + record.endTime + ", Ref: " + record.refCount);
	}
	
	public synchronized void commitRecord(Context context, String source) {
		ArrayList types = (ArrayList)PlayTimeRecorder.records.get(source);
		if (types == null) {
			Log.e("VideoICUtil", "Commit a inexistent record.");
			return;
		}
			
		PlayRecord record = (PlayRecord)types.get(1);
		// While a play is still open, the time so far is added and the session restarts from now.
		// The same span is then not counted again at the next stop.
		if (record.refCount > 0) {
			record.endTime = System.currentTimeMillis();
			record.playTime += (record.endTime - record.startTime);
		}
		
		long start = record.endTime;
		PlayTimeRecorder.saveRecord(context, source);
		if (record.refCount > 0) {
			record.startTime = start;
		}
	}
	
	private static void saveRecord(Context context, String source) {
		ArrayList types = (ArrayList)PlayTimeRecorder.records.get(source);
		PlayRecord record = (PlayRecord)types.get(1);
		
		Log.i("VideoICUtil", "Insert record, Type: 1, Count: " + record.playCount + ", Time: " + record.playTime);
		
		ContentValues values = new ContentValues();
		// Both totals go into one inserted row at a URI ending in the source name.
		values.put("play_time", record.playTime);
		values.put("play_count", record.playCount);
		
		Uri uri = StatisticsUris.buildStatisticsUri(source);
		try {
			context.getContentResolver().insert(uri, values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// playCount is not reset, so each saved row carries the running count.
		record.startTime = 0;
		record.endTime = 0;
		record.playTime = 0;
	}
}
