/*
 * Records one event as a long time value and a flag saying whether it marks a start; both are
 * fixed at construction.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class Contraction implements Serializable {
	private static final long serialVersionUID = 6055376556250242229L;
	private boolean isStart;
	private long time;
	
	public Contraction(long time, boolean isStart) {
		this.time = time;
		this.isStart = isStart;
	}
	
	public boolean isStart() {
		return this.isStart;
	}
	
	public long getTime() {
		return this.time;
	}
}
