/*
 * Animated game object that keeps its position, visibility and state in GameObject and leaves
 * frame selection, timing and drawing to an Animator. paint draws relative to the Camera and only
 * when isOnScreen passes, while drawAt and showFrame use raw coordinates. The bounds and collision
 * getters find the current frame's row through animator.data.frameMap[frame][1] and add its
 * offsets to the sprite position. loadFromData fills the sprite from a short record and then calls
 * onDataLoaded for subclasses.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends GameObject
{
	public Animator animator;
	
	public Sprite() 
	{
		animator = new Animator();
	}
	
	public final short getCurrentFrame()
	{
		return animator.getFrame();
	}
	
/**
 * Loads animation set animId, drawn flipped when mirror is true, and starts its action 0.
 */
	public final boolean advanceFrame(int animId,boolean mirror)
	{
		return animator.loadSet(animId,mirror);
	}
/**
 * Sets the animator's frame; the last flag is always passed on as true.
 */
	public final boolean setFrame(short action, byte loops,boolean restart)
	{
		return animator.setFrame(action,loops,true);
	}
	
	public final boolean updateAnimation()
	{
		// Hidden sprites do not advance and report false; tickAnimation advances regardless of
		// visibility.
		if (!visible) return false;		
		return animator.update();
	}
	
	public final boolean isPlaying()
	{
		return animator.isPlaying();
	}
/**
 * Paints the Sprite relative to the camera when it is on screen and visible.
 */
	public final void paint(Graphics g)
	{		
		if (isOnScreen() && this.visible)
			animator.draw(g,x-Camera.getInstance().scrollX+Camera.getInstance().offsetX,y-Camera.getInstance().scrollY+Camera.getInstance().offsetY,0);		
	}
	
	public final void showFrame(Graphics g, short frame,byte loops,int x,int y)
	{
		if (frame < 0) return;		
	
		
		// Changing the frame only when it differs keeps a running animation from restarting on
		// every call.
		if (animator.getFrame() != frame)
		{
			setFrame(frame,loops,true);
		}			
			
	
		
		if (getX() != x || getY() != y)
			setPosition(x,y);
				
		// Visibility is forced because drawAt skips hidden sprites; the position is used as screen
		// coordinates, with no camera shift.
		setVisible(true);
		drawAt(g,0,0);
	}

/**
 * Draws the Sprite at its own position, lift pixels higher, without the camera offset.
 */
	public final void drawAt(Graphics g, int unusedX,int lift)
	{
		if (this.visible)
			animator.draw(g,x,y-lift,0);
	}
	
	public void tickAnimation()
	{
		animator.update();
	}
	
	public final void setDepth(byte depth)
	{
		this.depth = depth;
	}
	
	public final void loadFromData(int id,short[] mapdata)
	{
		// Record layout: [0] kind, [2] starting frame played with loops -1, [3] and [4] position,
		// [5] visible only when 1, [6] flags; index 1 and id are not read here.
		this.kind = (byte)mapdata[0];
		
		this.setFrame(mapdata[2],(byte)-1,true);
		setPosition(mapdata[3],mapdata[4]);
		
		this.visible = (mapdata[5] == 1)?true:false;		
		this.flags = mapdata[6];
		
		onDataLoaded(mapdata);
	}
	
	/**
	 * Hook called with the full record after the base fields are set; it does nothing by default.
	 */
	public void onDataLoaded(short[] mapdata)
	{
		
	}
	
	public final short getFlags()
	{
		return flags;
	}	
		
	public int getBoundsX()
	{
		// A missing bounds table, or a missing row for the current frame, yields 0 even for the X
		// and Y getters, whereas the collision getters fall back to the sprite position.
		if (animator.data.bounds == null) return 0;
		if (animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]] == null) return 0;		
		
		// Each bounds row holds the x offset, y offset, width and height.
		return x + animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]][0];		
	}
	
	public int getBoundsY()
	{
		if (animator.data.bounds == null) return 0;
		if (animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]] == null) return 0;		
		
		return y + animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]][1];		
	}
	
	public int getBoundsWidth()
	{
		if (animator.data.bounds == null) return 0;
		if (animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]] == null) return 0;
		
		return animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]][2];
	}
	
	public int getBoundsHeight()
	{
		if (animator.data.bounds == null) return 0;
		if (animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]] == null) return 0;
		
		return animator.data.bounds[animator.data.frameMap[animator.getFrame()][1]][3];
	}
	
	public int getCollisionX()
	{		
		// Any exception during the lookup, such as an index past the end of a table, falls back to
		// the plain position.
		try
		{
			if (animator.data.collisions == null) return this.x;
			return x + animator.data.collisions[animator.data.frameMap[animator.getFrame()][1]][0];
		}
		catch(Exception e)
		{
			return this.x;
		}
	}
	
	public int getCollisionY()
	{
		try
		{
			if (animator.data.collisions == null) return this.y;			
			return y + animator.data.collisions[animator.data.frameMap[animator.getFrame()][1]][1];
		}
		catch(Exception e)
		{
			return this.y;
		}
	}
	
	public final int getCollisionWidth()
	{		
		try
		{
			if (animator.data.collisions == null) return 0;		
			return animator.data.collisions[animator.data.frameMap[animator.getFrame()][1]][2];
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public final int getCollisionHeight()
	{
		try
		{
			if (animator.data.collisions == null) return 0;		
			return animator.data.collisions[animator.data.frameMap[animator.getFrame()][1]][3];	
		}
		catch(Exception e)
		{
			return 0;
		}
	}
		

/**
 * Counts the calls made while the animation plays; true on every ticks-th of them.
 */
	public final boolean isTimerElapsed(int ticks)
	{
		// The count is compared on every call but grows only during playback, so pausing the
		// animation holds it at its current value.
		if (animator.isPlaying()) playTicks++;	
		if (playTicks == ticks)
		{
			playTicks = 0; return true;
		}
		else 
			return false;
	}	
	
	public final boolean isOnScreen() 
	{
		// States 6 and 2 count as on screen without any bounds test.
		if (getState() == 6 || getState() == 2) return true;
		
		// Otherwise the sprite must be active and its collision box must overlap the camera view
		// widened by 30 pixels on each side. With scrollX 100 and a screen width of 240, the box
		// must start at or before x 370 and end at or after x 70.
		if (!(isActive() && 
		   	 getCollisionX() <= Camera.getInstance().scrollX + BaseCanvas.getWidth() + 30 && getCollisionY() <= Camera.getInstance().scrollY + BaseCanvas.getHeight() + 30 &&
			 getCollisionX() + getCollisionWidth() >= Camera.getInstance().scrollX - 30 && getCollisionY() + getCollisionHeight() >= Camera.getInstance().scrollY - 30)) return false;
		
		else return true;
	}	
	
	/**
	 * Calls counted by isTimerElapsed since its last true result.
	 */
	private int playTicks = 0;
}
