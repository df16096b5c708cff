/*
 * Extends MobileListener with two loading callbacks: one takes a time value and returns an int,
 * one returns a boolean.
 */
package unnamed;

import FendaRio.EASports.MobileListener;

public interface FrameTimer extends MobileListener 
{
	int advanceLoading(long time);
	
	boolean cancelLoading();
}
