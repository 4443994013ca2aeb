/*
 * Shared helpers: image loading from the resource folder, a rectangle overlap test, integer min,
 * max and abs, and random numbers from a time-seeded generator.
 */
package thief;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameUtil
{

  static final String RESOURCE_PATH = "/res/";
  public static final Random random = new Random(System.currentTimeMillis());

  public static final Image loadImage(String imageName)
  {
    // Logs and returns null when the image can't be read, so callers must cope with a null image.
    try
    {
      return Image.createImage((new StringBuffer()).append(RESOURCE_PATH).append(imageName).toString());
    }
    catch(IOException exception)
    {
      System.out.println((new StringBuffer()).append("Error loading image \"").append(imageName).append("\"").toString());
      return null;
    }
  }

  public static final boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2)
  {
    // Reads as (A ^ B) && (C ^ D); with positive sizes, each XOR is true only when the ranges
    // overlap on that axis, e.g. x 0, width 10 against x2 5, width 10 gives true ^ false.
    return x + width > x2 ^ x >= x2 + width2 && y + height > y2 ^ y >= y2 + height2;
  }

  public static final int min(int a, int b)
  {
    return a >= b ? b : a;
  }

  public static final int max(int a, int b)
  {
    return a <= b ? b : a;
  }

  public static final int abs(int value)
  {
    return value <= 0 ? -value : value;
  }

  public static final int randomRange(int min, int max)
  {
    if(min >= max)
    {
      int swap = min;
      min = max;
      max = swap;
    }
    int result = random.nextInt();
    // -(result + 1) maps negatives to 0 and up without overflowing on the minimum int.
    if(result < 0)
      result = -(result + 1);
    // Both ends are included: min 2 and max 5 give 2 plus 0 to 3.
    return min + result % (max + 1 - min);
  }
}
