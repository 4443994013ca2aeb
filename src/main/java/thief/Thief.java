/*
 * The MIDlet entry point: it creates the game canvas on first start, runs it on its own thread and
 * shows it, and reports any startup exception in an alert before closing. getIntParameter reads a
 * numeric application property with a fallback.
 */
package thief;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Thief extends MIDlet
{

  public static final String RESOURCE_PREFIX = "/res/";
  private GameCanvas game;

  public void showError(Exception exception)
  {
	exception.printStackTrace();
    Alert alert = new Alert("Exception", exception.toString(), null, AlertType.ERROR);
    Display.getDisplay(this).setCurrent(alert);
    try
    {
      // Blocks the calling thread for 7 s so the alert stays visible before the app closes.
      Thread.sleep(7000L);
    }
    catch(InterruptedException ignored) { }
    destroyApp(true);
  }


  public int getIntParameter(String parameter,int defaultValue)
  {
      int result = defaultValue;
      try
      {
          System.out.println("Getting parameter "+parameter);
          // A missing or non-numeric property makes parseInt throw, so the default is returned.
          result = Integer.parseInt(getAppProperty(parameter));
      }
      catch(Exception exception)
      {
        System.out.println("Exception encountered: "+exception);
      }
      return result;
  }


  protected void startApp()
  {
    try
    {
    	// startApp runs again after each resume, so the canvas is created only once.
    	if(game == null)
    	{
    	    game = new GameCanvas(this);
    	    new Thread(game).start();
    	    Display.getDisplay(this).setCurrent(game);
    	}
    }
    catch(Exception exception)
    {
      showError(exception);
    }
  }

  protected void pauseApp()
  {
    notifyPaused();
  }

  protected void destroyApp(boolean unconditional)
  {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
}
