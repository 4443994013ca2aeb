/*
 * Shows a splash image and then an animated logo on a full-screen canvas driven by its own thread,
 * which the constructor starts. Each run tick repaints, sleeps 120 ms and increments timer; paint
 * reads timer to choose the phase and sets finished once the animation has played, which ends the
 * loop and sets done. Five ParallaxSprite layers are built in the constructor: one for the logo
 * and four bands cut from the title image, each moving a step every time it is painted. All state
 * is static, so every instance shares it, and the constructor does not reset timer, finished or
 * done.
 */
package game.render;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends Canvas implements Runnable
{
	public static void pause( int ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Sets finished so the run loop stops at its next check, then polls done every 50 ms, blocking
	 * the caller until run has returned.
	 */
	public void waitUntilDone()
	{
		finished = true;
		do
		{
			if( done )
				return;
			pause( 50 );
		}
		while( true );
	}

	/**
	 * Any key or tap skips the splash phase, or ends the animation if it is already playing.
	 */
	protected void keyPressed( int keyCode )
	{
		hideNotify();
	}

	protected void pointerPressed( int x, int y )
	{
		hideNotify();
	}

	public void paint( Graphics g )
	{
		// A negative timer is the splash phase before the animated logo
		if( timer < 0 )
		{
			// Only the first paint sees -2, because run increments the timer after it; if the
			// image can't be loaded, the splash phase is skipped.
			if( timer == -2 )
				try
				{
					g.drawImage( Image.createImage( "/pb.png" ), screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP );
				}
				catch( Exception e )
				{
					timer = 0;
				}
			else
			{
				// Here paint takes 3 and run adds 1, so the timer falls by 2 per tick: from -1 it
				// reads -27 thirteen ticks later, drops to -30 and is reset to 0, which ends the
				// splash.
				timer -= 3;
				if( timer < -28 )
					timer = 0;
			}
			return;
		}
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		if( timer > 10 )
		{
			g.setColor( 0 );
			// The top anchor at (height + bar height) / 2 puts the bar's top half a bar height
			// below the vertical centre.
			g.drawImage( barImage, screenWidth / 2, ( screenHeight + barImage.getHeight() ) / 2, Graphics.HCENTER | Graphics.TOP );
			// The optional blink image shows for 4 ticks out of every 8.
			if( variant != 0 && timer % 8 < 4 )
				g.drawImage( blinkImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
			if( timer > 30 )
				finished = true;
		}
		// Layers join in at ticks 0, 2, 5, 8 and 11; each paint call also advances that sprite's
		// motion, so a layer only starts moving once it is drawn.
		for( int i = 0; i < 5; i++ )
			if( timer >= frameStarts[ i ] )
				layers[ i ].paint( g );
	}

	public void run()
	{
		do
		{
			if( finished )
				break;
			repaint();
			serviceRepaints();
			pause( 60 << 1 );
			timer++;
		}
		while( true );
		done = true;
	}

	protected void hideNotify()
	{
		// The platform calls this when the canvas is hidden, and the key and pointer handlers call
		// it too.
		if( timer < 0 )
			timer = 0;
		else
			finished = true;
	}

	public LogoScreen( int mode )
	{
		int sliceHeights[] =
		{ 9, 12, 9, 9 };
		screenWidth = getWidth();
		screenHeight = getHeight();
		try
		{
			logoImage = Image.createImage( "/res/logo/m.png" );
			titleImage = Image.createImage( "/res/logo/agus.png" );
			barImage = Image.createImage( "/res/logo/t0.png" );
			if( mode != 0 )
			{
				variant = mode;
				blinkImage = Image.createImage( "/res/logo/t1.png" );
			}
		}
		catch( Exception e )
		{
		}
		int logoHeight = logoImage.getHeight();
		int titleWidth = titleImage.getWidth();
		// ParallaxSprite.setMotion reads stepY and stepX, so both must be set before the first
		// setMotion call; a 208-pixel screen and a 40-pixel logo give (104 - 40) / 3 = 21.
		stepY = ( screenHeight / 2 - logoHeight ) / 3;
		// Gap between title bands is the band width plus an eighth, plus 1; a 40-pixel width gives
		// 1 + 40 + 5 = 46.
		int spacing = 1 + titleWidth + ( titleWidth >> 3 );
		int titleY = ( screenHeight - logoHeight ) / 2 - ( titleImage.getHeight() >> 2 );
		int logoWidth = logoImage.getWidth();
		int startX = ( screenWidth - ( logoWidth + 4 * spacing ) ) / 2;
		// The logo starts half its height above the top edge and drops by stepY for 3 ticks.
		layers[ 0 ] = new ParallaxSprite( logoImage, startX, -( logoHeight >> 1 ) );
		int layerX = startX + ( logoWidth - titleWidth );
		// Each band starts (4 - layer) steps of stepX to the right of its rest place and moves
		// left one step per tick for that many ticks, so every band stops at its layerX.
		stepX = layerX / 4;
		layers[ 0 ].setFrame( 0, 0, logoWidth, logoHeight );
		layers[ 0 ].setMotion( xOffsets[ 0 ], yOffsets[ 0 ], motionTable[ 0 ] );
		int sliceTop = 0;
		for( int layer = 0; layer < 4; layer++ )
		{
			layerX += spacing;
			layers[ layer + 1 ] = new ParallaxSprite( titleImage, layerX + ( 5 - ( layer + 1 ) ) * stepX, titleY );
			// Each band shows the title image rows from sliceTop (0, 9, 21, 30) for its height,
			// all drawn at the same titleY, so the bands sit side by side.
			layers[ layer + 1 ].setFrame( 0, sliceTop, titleWidth, sliceHeights[ layer ] );
			layers[ layer + 1 ].setMotion( xOffsets[ layer + 1 ], yOffsets[ layer + 1 ], motionTable[ layer + 1 ] );
			sliceTop += sliceHeights[ layer ];
		}
		new Thread( this ).start();
	}

	private static Image titleImage = null;
	private static Image barImage = null;
	private static Image blinkImage = null;
	private static Image logoImage = null;
	private static ParallaxSprite layers[] = new ParallaxSprite[ 5 ];
	public static int stepX = 0;
	public static int stepY = 0;
	private static final int xOffsets[] =
	{ 0, -4, -3, -2, -1 };
	private static final int yOffsets[] =
	{ 3, 0, 0, 0, 0 };
	/**
	 * After its moving ticks, each band bobs by these y offsets, which sum to 0, so it is back on
	 * its rest row every 8 ticks.
	 */
	private static final int motionTable[][] =
	{ null,
	{ -1, -1, 1, 1, 1, 1, -1, -1 },
	{ -1, -1, 1, 1, 1, 1, -1, -1 },
	{ -1, -1, 1, 1, 1, 1, -1, -1 },
	{ -1, -1, 1, 1, 1, 1, -1, -1 } };
	private static final int frameStarts[] =
	{ 0, 2, 5, 8, 11 };
	private static int frameDelay = 50;
	private static int timer = -2;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static boolean finished = false;
	public static boolean done = false;
	private static int variant = 0;

}
