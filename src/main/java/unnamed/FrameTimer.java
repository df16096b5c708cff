package unnamed;

import FendaRio.EASports.MobileListener;

public interface FrameTimer extends MobileListener 
{
	int convertTime(long time);
	
	boolean isFinished();
}
