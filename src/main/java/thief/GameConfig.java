/*
 * Build-wide constants: the target platform name, a demo flag, extra text, four option values, the
 * intro image name and a table of stop positions.
 */
package thief;

public class GameConfig
{

  public static final String PLATFORM = "Nokia";
  public static final boolean IS_DEMO = false;
  public static final String EXTRA_TEXT = null;
  public static final int OPTION_A = 0;
  public static final int OPTION_B = 0;
  public static final int OPTION_C = 0;
  public static final int OPTION_D = 0;
  public static final String INTRO_IMAGE = "I0.png";
  public static final int STOP_POSITIONS[] = {
      13, 44, 71, 100
    };

  public GameConfig()
  {
  }
}
