/*
 * A blinking light: each update counts down, and the light spends 10 updates off, then 5 on,
 * starting off.
 */
package thief;

import javax.microedition.lcdui.Image;

class Light extends MapObject
{

  static final int ON_TIME = 5;
  static final int OFF_TIME = 10;
  static Image litImage = GameUtil.loadImage("O9.png");
  static Image dimImage = GameUtil.loadImage("O8.png");
  int timer;
  boolean on;

  Light()
  {
    timer = OFF_TIME;
    on = false;
  }

  void update()
  {
    if(--timer <= 0)
    {
      on = !on;
      timer = on ? ON_TIME : OFF_TIME;
    }
  }

}
