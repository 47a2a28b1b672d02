/*
 * Record for an echo area: message counters, limits and a set of frame positions, each kept in a
 * plain field with a getter and a setter. Nothing is computed or checked here, so every field
 * reads 0 until it is set. Consistency between the frame positions is up to the code that fills
 * them.
 */
package com.telvarix.aftershock;

public class EchoArea extends Area {
	private long highestMsgNumber; 
	private long skipMessagesNumber; 
	private int highWater;
	private long begFrame;
	private long lastFrame;
	private long firstFreeFrame;
	private long lastFreeFrame;
	private long framesEnd;
	private long maxMessages; 
	private int keepDays; 
	private int frameHeaderSize; 
	
	/**
	 * Name and path are handled by Area.
	 */
	EchoArea(String name, String path) {
		super(name, path);
	}
	
	public long getHighestMsgNumber() {
		return highestMsgNumber;
	}
	
	public long getSkipMessagesNumber() {
		return skipMessagesNumber;
	}
	
	public int getHighWater() {
		return highWater;
	}
	
	public long getBegFrame() {
		return begFrame;
	}
	
	public long getLastFrame() {
		return lastFrame;
	}
	
	public long getFirstFreeFrame() {
		return firstFreeFrame;
	}
	
	public long getLastFreeFrame() {
		return lastFreeFrame;
	}
	
	public long getFramesEnd() {
		return framesEnd;
	}
	
	public long getMaxMessages() {
		return maxMessages;
	}
	
	public int getKeepDays() {
		return keepDays;
	}
	
	public int getFrameHeaderSize() {
		return frameHeaderSize;
	}
	
	/**
	 * Setters store the value as given, including negative or out-of-order values.
	 */
	public void setHighestMsgNumber(long value) {
		highestMsgNumber = value;
	}
	
	public void setSkipMessagesNumber(long value) {
		skipMessagesNumber = value;
	}
	
	public void setHighWater(int value) {
		highWater = value;
	}
	
	public void setBegFrame(long value) {
		begFrame = value;
	}
	
	public void setLastFrame(long value) {
		lastFrame = value;
	}
	
	public void setFirstFreeFrame(long value) {
		firstFreeFrame = value;
	}
	
	public void setLastFreeFrame(long value) {
		lastFreeFrame = value;
	}
	
	public void setFramesEnd(long value) {
		framesEnd = value;
	}
	
	public void setMaxMessages(long value) {
		maxMessages = value;
	}
	
	public void setKeepDays(int value) {
		keepDays = value;
	}
	
	public void setFrameHeaderSize(int value) {
		frameHeaderSize = value;
	}
}
