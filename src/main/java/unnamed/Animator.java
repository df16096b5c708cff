/*
 * Plays one named frame sequence of the owning sprite. It turns accumulated time into a frame
 * index and pushes each newly reached frame number to registered TextHandler listeners. play must
 * run before addListener, advance or reset: it creates the listener list, then loads the sequence
 * through setSequence, which resets the state. advance steps one frame at a time up to the frame
 * the elapsed time reaches. Once elapsed passes the full duration, advance clamps it, marks the
 * animation finished and sends the sequence's endFrame. paint draws the current frame through the
 * owner sprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>Animator</code> steps through the frames of a sprite
 * sequence and notifies registered listeners of frame changes.
 *
 * @see Sequence
 * @see Sprite
 */
public final class Animator
{ 
	private Sprite         owner;
	private Sequence       sequence;
	private int            elapsed;
	private short          frameIndex;
	/**
	 * Set to 1 once elapsed passes frameCount * frameTicks; advance then does nothing until reset
	 * clears it.
	 */
	private byte           finished; 
	private Vector         listeners; //Registered listeners
	
	public Animator(Sprite instance)
	{
		super();
		this.owner      = instance;
	}

	/**
	 * Creating a new list drops listeners from any earlier play. The method returns false, leaving
	 * the previous sequence field null, when the sprite has no sequence of that name.
	 */
	public final boolean play(String sequenceName)
	{
		this.listeners = new Vector(2);
		return this.setSequence(sequenceName);
	}

	public final void addListener(TextHandler listener)
	{
		this.listeners.addElement(listener);
		// A new listener is told the current frame at once, so it never waits for the next frame
		// change.
		listener.handleShort(this.sequence.frames[frameIndex]);
	}

	public final void advance(int delta)
	{
		int   target = 0;
		short frame  = 0;
		int   cycle  = 0;
		
		if (finished == 1)
		{
		    return;
		}
				
		this.elapsed += delta;
		
		cycle = this.sequence.frameCount - 1;
		
		//Frame reached by the elapsed time, capped at the last frame
        
		target = Math.min(this.elapsed / this.sequence.frameTicks, cycle);
		
		// Each frame between the current one and the target is reported. With frameTicks 4 and a
		// delta of 9 from frame 0, target is 2, so frames 1 and 2 are both sent in order.
		while (frameIndex < target)
		{
		    this.frameIndex = ((short)(frameIndex + 1));
		    frame     = this.sequence.frames[frameIndex];

		    //Notify listeners
		    
		    for (int index = 0; index < this.listeners.size(); ++index)
		    {
		        ((TextHandler)this.listeners.elementAt(index)).handleShort(frame);
		    }
		}

		int slack = 0;
		
		// Example: 3 frames of 4 ticks last 12 ticks. At elapsed 13, slack is 1, elapsed is pulled
		// back to 12 and endFrame is sent; at exactly 12 the animation is not yet finished.
		if ((slack = (this.elapsed - (this.sequence.frameCount * this.sequence.frameTicks))) > 0)
		{
	        this.elapsed = this.elapsed - slack;
		    this.finished = 1;

		    for (int index = 0; index < this.listeners.size(); ++index)
		    {
		        ((TextHandler)this.listeners.elementAt(index)).handleShort(this.sequence.endFrame);
		    }
		    
		    this.advance(slack);
		}
	}

	public final void paint(Graphics graphic, int x, int y)
	{
		short frame = this.sequence.frames[frameIndex];
		
		owner.drawFrame(graphic, x, y, frame);
	}
	
	public final void reset()
	{
		this.elapsed    = 0;
		this.frameIndex = 0;
		this.finished   = 0;

		short target = this.sequence.frames[frameIndex];
		
	    for (int index = 0; index < this.listeners.size(); ++index)
	    {
	        ((TextHandler)this.listeners.elementAt(index)).handleShort(target);
	    }
	}

	public final boolean setSequence(String sequenceName)
	{		
		this.sequence = this.owner.getSequence(sequenceName);
		
		if (null == this.sequence)
		{
			return false;
		}
		
		this.reset();

		return true;
	}
	
	public final int getDuration()
	{
		return this.sequence.frameCount * this.sequence.frameTicks;
	}
}
