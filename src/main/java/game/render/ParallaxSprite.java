/*
 * Draws a rectangular slice of an image at a position that moves each time it is painted: first a
 * straight run of a set number of steps, then an endless cycle of vertical offsets. setFrame picks
 * the slice, and setMotion picks the movement. setMotion copies its step sizes from LogoScreen's
 * static stepX and stepY at the moment it is called.
 */
package game.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParallaxSprite
{

	public ParallaxSprite( Image sourceImage, int startX, int startY )
	{
		image = sourceImage;
		frameCounter = 0;
		frameCount = 0;
		offsetCount = 0;
		x = startX;
		y = startY;
	}

	// The sign of a count gives the direction, its magnitude the number of moving frames
	public void setMotion( int countX, int countY, int bounce[] )
	{
		// With countX -4 and stepX 10, the sprite moves by -10 for 4 ticks; when both counts are
		// nonzero, countX sets the tick count but both steps apply.
		stepX = LogoScreen.stepX;
		if( countX == 0 )
			stepX = 0;
		else if( countX < 0 )
		{
			countX = -countX;
			stepX = -stepX;
		}
		stepY = LogoScreen.stepY;
		if( countY == 0 )
			stepY = 0;
		else if( countY < 0 )
		{
			countY = -countY;
			stepY = -stepY;
		}
		offsets = bounce;
		if( countX != 0 )
			frameCount = countX;
		else if( countY != 0 )
			frameCount = countY;
		if( offsets != null )
			offsetCount = offsets.length;
	}

	public void setFrame( int left, int top, int width, int height )
	{
		anchorX = left;
		anchorY = top;
		clipWidth = width;
		clipHeight = height;
	}

	public void paint( Graphics g )
	{
		if( frameCounter < frameCount )
		{
			x += stepX;
			y += stepY;
		}
		else
		{
			// Index into the bounce table; past its end the counter wraps so the cycle repeats,
			// and with no table the sprite stays still.
			int i = frameCounter - frameCount;
			if( i >= offsetCount )
			{
				i = 0;
				frameCounter = frameCount;
			}
			if( offsets != null )
				y += offsets[ i ];
		}
		g.setClip( x, y, clipWidth, clipHeight );
		// The image is shifted by the slice's top-left so that only the slice shows inside the
		// clip.
		g.drawImage( image, x - anchorX, y - anchorY, Graphics.LEFT | Graphics.TOP );
		frameCounter++;
	}

	private Image image;
	private int stepX;
	private int stepY;
	private int offsets[];
	private int frameCounter;
	private int frameCount;
	private int offsetCount;
	private int x;
	private int y;
	private int clipWidth;
	private int clipHeight;
	private int anchorX;
	private int anchorY;
}
