package com.pelnezo.ivms8700.live.talk;

/**
 * Where and what to talk to: the media gateway's talk address and port, the device's index code,
 * the talk channel and the platform session.
 */
public class VoiceTalkParams {
	public String address;
	public int port;
	public String indexCode;
	public int channelId;
	public String sessionId;
}
