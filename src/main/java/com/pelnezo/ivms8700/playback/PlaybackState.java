/*
 * Static fields shared across playback screens; PlayBaseAcitvity resets them on create, and
 * PlaybackSearchActivity reads the record type and time.
 */
package com.pelnezo.ivms8700.playback;

/**
 * 回放状态
 */
public class PlaybackState
{

	public static int recordType = 1;	//Record Pos  选中的 position
	public static int medium = 0;
	public static String[] recordPositions = null;  //录像的位置的数组
	public static long timeMillis = 0;
	
	public static void reset() {
		recordType = 1;
		medium = 0;
		recordPositions = null;
		timeMillis = 0;
	}
}
