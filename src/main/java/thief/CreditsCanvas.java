/*
 * Scrolls the credits text up the screen, 3 pixels per run loop with a 5 ms sleep, until the last
 * line rises above the centre or a key or tap sets running to 0. paint both draws and detects the
 * end, setting running to -1 and a 3 s hold; run then waits out the hold and leaves running at 0
 * to mark completion.
 */
package thief;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CreditsCanvas
    extends Canvas
    implements Runnable
{

	  int running;
	  int endDelay;
	  int width;
	  int height;
	  int centerX;
	  int centerY;
	  int scrollY;


  protected void paint(Graphics g)
  {
    String lines[] = Strings.CREDITS_LINES;
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    g.setColor(0);

    int fontHeight = g.getFont().getHeight();
    int y = scrollY;

    int lineCount = lines.length;
    for(int i = 0; i < lineCount; i++)
    {
      y += fontHeight;
      // A leading space marks a heading, two mark the closing block
      if(lines[i].charAt(0) == ' ')
        if(lines[i].charAt(1) == ' ')
          y += height >> 1;
        else
          y += fontHeight;
      // Only lines between two font heights above the top and the bottom edge are drawn.
      if((y > -(fontHeight << 1)) & (y < height))
        g.drawString(lines[i], centerX, y, Graphics.HCENTER | Graphics.TOP);
      if(i == lineCount - 1 && y < centerY)
      {
        running = -1;
        endDelay = 3000;
      }
    }

    
  }

  protected void keyPressed(int keyCode)
  {
    running = 0;
  }

  protected void pointerPressed(int x, int y)
  {
    running = 0;
  }

  public void run()
  {
    endDelay = 0;
    while(running > 0)
    {
      scrollY -= 3;
      this.repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(5);
      }
      catch(Exception e) { }
    }
    if(endDelay > 0)
      try
      {
        Thread.sleep(endDelay);
      }
      catch(Exception e) { }
    running = 0;
  }

  public CreditsCanvas()
  {
    running = 1;
    endDelay = 0;
    width = getWidth();
    height = getHeight();
    centerX = width / 2;
    centerY = height / 2;
    scrollY = 50;
  }
}
