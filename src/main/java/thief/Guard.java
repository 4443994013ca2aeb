/*
 * A guard that either stands and turns around every 20 updates, or walks back and forth between
 * position 0 and range, pausing FLIP_DELAY updates before each turn. Each update counts timer down
 * and acts only when it reaches 0. The static block completes the walk frame table and records
 * frame sizes once the images are loaded.
 */
package thief;

import javax.microedition.lcdui.Image;

class Guard extends MapObject
{

  public static final int STATE_IDLE = 0;
  public static final int STATE_MOVE = 1;
  public static final int OFFSET_X = 64;
  public static final int OFFSET_Y = 48;
  static final int PATROL_RANGE = 20;
  static final int STEP_SIZE = 4;
  static final int MODE_FLIP = 1;
  static final int FLIP_DELAY = 10;
  static Image frames[] =
  {
    GameUtil.loadImage("A23.png"), GameUtil.loadImage("A22.png")
  };
  static Image walkFrames[] =
  {
    GameUtil.loadImage("A24.png"), GameUtil.loadImage("A25.png"), GameUtil.loadImage("A26.png"), GameUtil.loadImage("A27.png"), null, null, GameUtil.loadImage("A28.png"), GameUtil.loadImage("A29.png")
  };
  static int frameWidth;
  static int frameHeight;
  static int walkWidth;
  static int walkHeight;
  int frame;
  int facing;
  int timer;
  boolean turning;
  static int frameSequence[];

  Guard()
  {
    frame = 0;
    facing = 1;
    timer = 0;
    turning = false;
  }

  void update()
  {
    if(--timer <= 0)
      if(type == MapLoader.TYPE_STANDING_GUARD)
      {
        facing = facing == 0 ? 1 : 0;
        timer = 20;
      }
      else
      if(turning)
      {
        facing = facing == 0 ? 1 : 0;
        turning = false;
      }
      else
      if(position <= 0 && facing == 0 || position >= range && facing == 1)
      {
        turning = true;
        frame = 0;
        timer = FLIP_DELAY;
      }
      else
      {
        position += facing != 0 ? STEP_SIZE : -STEP_SIZE;
        frame = (frame + 1) % 4;
        timer = 1;
      }
  }

  static 
  {
    // Slots 4 and 5 reuse the first two walk frames; a missing image here makes class
    // initialisation fail.
    walkFrames[4] = walkFrames[0];
    walkFrames[5] = walkFrames[1];
    frameWidth = frames[0].getWidth();
    frameHeight = frames[0].getHeight();
    walkWidth = walkFrames[0].getWidth();
    walkHeight = walkFrames[0].getHeight();
    frameSequence = (new int[] {
      0, 1, 0, 2
    });
  }
}
