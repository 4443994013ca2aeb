package thief;

import com.nokia.mid.ui.FullCanvas;

import game.render.LogoScreen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main game Canvas class; does all the work involved in rendering and animating
 * the game.
 */
class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  /** Debug logging switch. */
  private static final boolean DEBUG_LOG = false;

  /** Debug tracing switch. */
  private static final boolean DEBUG_TRACE = false;

  ///////////////////////////////////////////////////////////////////////////
  // Useful constants
  ///////////////////////////////////////////////////////////////////////////

  static final int SCREEN_MARGIN = 10;

  static final int SHAKE_MS = 100;

  static final int MODE_NONE = 0;

  /** The number of seconds in each level. */
  static final int LEVEL_SECONDS = 200;

  static final int MAX_HITS = 3;

  static final int MIN_SPEED = 2;

  static final int MAX_SPEED = 3;

  static final int JUMP_STEP = 5;

  /** The fall acceleration per tick. */
  static final int GRAVITY = 2;

  /** The standard height of a floor. */
  static final int FLOOR_HEIGHT_DEFAULT = 48;

  /** The number of pixels the player walks per tick. */
  static final int ANIM_STEP = 4;

  /** The number of ticks the lift waits at a floor. */
  static final int BRAKE_DELAY = 10;

  static final int FLASH_WIDTH = 12;

  /** The maximum power level. */
  static final int MAX_POWER = 120;

  /** The number of ticks a non-walking pose is shown. */
  static final int PAUSE_FRAMES = 3;

  static final int HOLD_FRAMES = 3;

  static final int FALL_LIMIT = 10;

  /** The number of ticks after which a switched-off floor is restored. */
  static final int CELL_TIMEOUT = 60;

  // States

  /** State: no state set (just after creation). */
  static final int STATE_NONE = 0;

  /** State: logo being displayed. */
  static final int STATE_LOGO = 1;

  /** State: game being exited. */
  static final int STATE_EXIT = 2;

  /** State: main menu being displayed. */
  static final int STATE_MENU = 3;

  /** State: a level was chosen from the main menu. */
  static final int STATE_RESUME = 10;

  /** State: the chosen level is about to be loaded. */
  static final int STATE_READY = 11;

  /** State: the level is up and running. */
  static final int STATE_PLAYING = 12;

  /** State: end-of-level picture. */
  static final int STATE_INTRO = 13;

  static final int STATE_OVER = 14;

  /** Player pose: walking while charging. */
  static final int POSE_CHARGE = 4;

  // Player poses

  /** Player pose: standing or walking. */
  static final int POSE_WALK = 0;

  /** Player pose: landing after a short drop. */
  static final int POSE_JUMP = 1;

  /** Player pose: landing after a long drop. */
  static final int POSE_FALL = 2;

  /** Player pose: crushed by the lift. */
  static final int POSE_HIT = 3;

  // Direction and state data

  /** Indicates that there is no pending direction change. */
  static final int NO_PENDING = -1;

  static final int DIR_NONE = 0;

  /** Pointer quadrant: left of the player. */
  static final int DIR_LEFT = 1;

  /** Pointer quadrant: right of the player. */
  static final int DIR_RIGHT = 2;

  /** Pointer quadrant: below the player. */
  static final int DIR_DOWN = 3;

  // Actions

  /** Action: no keys are pressed. */
  static final int ACT_NONE = 0;

  /** Action: player should move left. */
  static final int ACT_LEFT = 1;

  /** Action: player should move right. */
  static final int ACT_RIGHT = 2;

  /** Action: player should use stuff. */
  static final int ACT_USE = 3;

  /** Action: player should charge up. */
  static final int ACT_CHARGE = 4;

  static final int ACT_JUMP = 5;

  // Sprite constants

  static final int CLIP_WIDTH = 16;

  static final int CLIP_HEIGHT = 48;

  ///////////////////////////////////////////////////////////////////////////
  // Input-related items
  ///////////////////////////////////////////////////////////////////////////

  /** Action: player should move left. */
  public static final int KEY_LEFT = 1;

  /** Action: player should move right. */
  public static final int KEY_RIGHT = 2;

  /** Action: player should use stuff. */
  public static final int KEY_USE = 3;

  /** Action: player should charge up. */
  public static final int KEY_CHARGE = 4;

  /** Action: the player requested the pause menu. */
  public static final int KEY_PAUSE = 10;

  /**
   * Key sets: number keys and game actions; the column in each set selects the
   * entry of KEY_ACTIONS.
   */
  public static final int[][] KEY_CODES = { {Canvas.KEY_NUM4, Canvas.KEY_NUM6,
      Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_POUND},
      {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN,
      Canvas.FIRE}};

  /** The action for each column of KEY_CODES. */
  public static final int[] KEY_ACTIONS = {ACT_LEFT, ACT_RIGHT, ACT_CHARGE,
      ACT_USE, KEY_PAUSE};

  ///////////////////////////////////////////////////////////////////////////

  static final int CHAR_STAND = 1;

  static final int CHAR_WALK = 2;

  static final int CHAR_JUMP = 3;

  static final int CHAR_FALL = 4;

  /**
   * Lift speeds by remaining distance, so that the lift slows down when it
   * nears its target.
   */
  static final int[] SPEED_RAMP = {0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4};

  /** Buffer for the digits of a number being drawn. */
  private int[] digitBuffer = new int[6];

  /** True until the logo screen has been drawn once. */
  private boolean showLogo = true;

  /** The background tiles strip (B.png). */
  Image tileImage;

  /** Player frames, indexed by pose, animation frame and facing. */
  Image[][][] sprites;

  /** Bubble drawn beside guards until all levels were completed (I4.png). */
  Image bubbleImage;

  /** The lift image (O0.png). */
  Image platformImage;

  /** The lift shaft image (B8.png). */
  Image shaftImage;

  /** The lift rope image (O1.png). */
  Image ropeImage;

  /** The digits strip for the HUD numbers (I1.png). */
  Image digitFont;

  /** The HUD bar image (I0.png). */
  Image hudBar;

  /** The mark drawn over activated objects (I3.png). */
  Image lockIcon;

  ///////////////////////////////////////////////////////////////////////////
  // UI-related
  ///////////////////////////////////////////////////////////////////////////

  /** Picture drawn around the view on larger screens, or null. */
  Image backdrop;

  /** The file names of the end-of-level pictures. */
  String[] titleFiles;

  ///////////////////////////////////////////////////////////////////////////
  // Members
  ///////////////////////////////////////////////////////////////////////////

  /** The MIDlet that owns this canvas. */
  private Thief game;

  /** The display object. */
  private Display display;

  /** The main menu. */
  List mainMenu;

  /** The save question shown after a finished level. */
  List saveMenu;

  /** The pause menu. */
  List pauseMenu;

  /** The screen to go back to from the help forms. */
  Displayable returnTo;

  /** The width of the screen. */
  int screenWidth;

  /** The height of the screen. */
  int screenHeight;

  /** The horizontal offset of the view on the screen. */
  int offsetX;

  /** The vertical offset of the view on the screen. */
  int offsetY;

  /** The view width. */
  int viewWidth;

  /** The view height. */
  int viewHeight;

  /** The height of the play area (viewHeight - hudHeight). */
  int playHeight;

  /** The height of the HUD bar. */
  int hudHeight;

  /** The width of a background tile. */
  int blockSize = 16;

  /** The height of a floor. */
  int floorHeight = FLOOR_HEIGHT_DEFAULT;

  /** Not used by the canvas. */
  Image spareImage;

  /** The graphics object passed to paint(). */
  Graphics paintGraphics;

  /** The Image on which the background is drawn. */
  Image backBuffer;

  /** Flag set when the canvas was shown and its border needs a repaint. */
  boolean needsRepaint;

  /** The current state of the game (STATE_...). */
  int state = STATE_NONE;

  /** Not used by the canvas. */
  int pendingSlot;

  /** The current level index, 0-based. */
  int levelIndex;

  /** The saved sub-level value. */
  int subLevel;

  /** Indicates whether all levels were completed at least once. */
  boolean completedAll;

  /** Ticks since the last pose or direction change. */
  int animTick;

  /** True while the game is paused. */
  boolean paused = true;

  /** The time at which the level started, moved on by pauses. */
  long startTime;

  /** The time at which the game was paused. */
  long pausedAt;

  /** The map for this level. */
  MapData map;

  /** The x coordinate of the view in the map. */
  int cameraX;

  /** The y coordinate of the view in the map. */
  int cameraY;

  /** The map width, in pixels. */
  int mapWidth;

  /** The map height, in pixels. */
  int mapHeight;

  /** The index of the current column of the map. */
  int currentColumn = -1;

  /** The object the player can use right now, or null. */
  MapObject nearObject;

  /** Indicates that the level was finished. */
  boolean levelFinished;

  /** The y coordinate of the lift. */
  int platformY;

  /** The lift image width. */
  int platformWidth;

  /** The lift image height. */
  int platformHeight;

  /** True while the lift moves. */
  boolean platformMoving;

  /** The y coordinate the lift moves to. */
  int platformTargetY;

  /** The direction of the lift (-1 up, 1 down). */
  int platformDir;

  /** The current lift speed. */
  int platformSpeed;

  /** Ticks left before the lift moves again. */
  int platformWait;

  ///////////////////////////////////////////////////////////////////////////
  // Player state
  ///////////////////////////////////////////////////////////////////////////

  /** Lives left in the current level. */
  int lives;

  /** The width of the player's sprite. */
  int playerWidth = 16;

  /** The half-width of the player's sprite. */
  int halfWidth = playerWidth / 2;

  /** The height of the player's sprite. */
  int playerHeight = 24;

  /** The half-height of the player's sprite. */
  int halfHeight = playerHeight / 2;

  /** Flags that the player was caught. */
  boolean playerHit;

  /** True while the player walks. */
  boolean walkAnim;

  /** 1 = on the floors or falling, 2 = on top of the lift, 3 = inside it. */
  int moveState;

  /** The player's facing (0 = left, 1 = right). */
  int facing;

  /** True while the player hides in a door. */
  boolean inDoor;

  /** The player's pose (POSE_...). */
  int pose;

  /** The current animation frame. */
  int frameIndex;

  /** The player's x coordinate. */
  int playerX;

  /** The player's y coordinate. */
  int playerY;

  /** The x coordinate at which the player restarts. */
  int spawnX;

  /** The y coordinate at which the player restarts. */
  int spawnY;

  /** The player's falling speed. */
  int velocityY;

  /** The y coordinate at which the current fall started. */
  int fallStartY;

  /** True while the power refills. */
  boolean refilling;

  /** True while the player charges. */
  boolean charging;

  /** Set when the player stands at an exit. */
  boolean atExit;

  /** The player's power. */
  int power;

  /** The held direction, or NO_PENDING. */
  int pendingDir;

  /** True while the pointer is pressed. */
  boolean pointerHeld;

  /** The last pointer x coordinate. */
  int pointerX;

  /** The last pointer y coordinate. */
  int pointerY;

  /** If true, the player moves. */
  boolean updatesOn;

  /** If true, collisions are checked. */
  boolean collisionsOn;

  /**
   * Creates a new GameCanvas object.
   *
   * @param game the MIDlet parent of this canvas
   */
  public GameCanvas(Thief game) {
    this.game = game;
    display = Display.getDisplay(this.game);
    // The canvas size is the value passed along with each parameter name.
    screenWidth = game.getIntParameter("screen.width", getWidth());
    screenHeight = game.getIntParameter("screen.height", getHeight());
    System.out.println("m_wScreen = " + screenWidth + ", m_hScreen = " + screenHeight);
  }

  /** Performs initialization of the game class fields. */
  public void init() {
    // Set game parameters
    levelIndex = 0;
    subLevel = 0;
    completedAll = false;

    // The fields are set first so that, when no save exists, the newly created record holds level
    // 0.
    saveOrLoad(false);                                     // Check for a saved game

    // Cache some common images
    // --- HUD and view size
    hudBar = GameUtil.loadImage("I0.png");
    hudHeight = hudBar.getHeight();
    viewWidth = screenWidth;
    // The play area is limited to 144 pixels below the HUD, three floors of the default tile
    // height. For example, a 208-pixel screen with a 16-pixel HUD gives viewHeight 160 and offsetY
    // 24.
    viewHeight = GameUtil.min(screenHeight, 144 + hudHeight);
    playHeight = viewHeight - hudHeight;
    // Subtraction binds before the shift, so the view is centered. Because viewWidth equals
    // screenWidth, offsetX stays 0.
    offsetX = GameUtil.max(0, screenWidth - viewWidth >> 1);
    offsetY = GameUtil.max(0, screenHeight - viewHeight >> 1);

    // --- Player sprites
    Image[][] walkFrames = {
        {GameUtil.loadImage("A0.png"), GameUtil.loadImage("A1.png")},
        {GameUtil.loadImage("A2.png"), GameUtil.loadImage("A3.png")}, {null, null},
        {GameUtil.loadImage("A4.png"), GameUtil.loadImage("A5.png")}};
    // Frame 2 reuses frame 0, so the walk cycles through images 0, 1, 0, 3.
    walkFrames[2][0] = walkFrames[0][0];
    walkFrames[2][1] = walkFrames[0][1];

    Image[][] jumpFrames = {{GameUtil.loadImage("A6.png"), GameUtil.loadImage("A7.png")}};
    Image[][] fallFrames = {{GameUtil.loadImage("A9.png"), GameUtil.loadImage("A8.png")}};
    Image[][] hitFrames = {{GameUtil.loadImage("A10.png"), GameUtil.loadImage("A11.png")}};

    // The charge frames take the walk frameIndex directly. This set must therefore have at least
    // the four frames of walkFrames.
    Image[][] chargeFrames = {
        {GameUtil.loadImage("A12.png"), GameUtil.loadImage("A13.png")},
        {GameUtil.loadImage("A14.png"), GameUtil.loadImage("A15.png")}, {null, null},
        {null, null}};
    chargeFrames[2][0] = chargeFrames[0][0];
    chargeFrames[2][1] = chargeFrames[0][1];
    chargeFrames[3][0] = chargeFrames[1][0];
    chargeFrames[3][1] = chargeFrames[1][1];

    Image[][] beamFrames = {{GameUtil.loadImage("A16.png"), null}};
    beamFrames[0][1] = beamFrames[0][0];
    // Sprites are indexed by pose: walk, jump, fall, hit, charge, and the pose 5 used when a light
    // beam catches the player.
    sprites = new Image[][][] {walkFrames, jumpFrames, fallFrames, hitFrames,
        chargeFrames, beamFrames};

    // --- Lift and items
    tileImage = GameUtil.loadImage("B.png");
    titleFiles =
        new String[] {"T1.png", "T2.png", "T3.png", "T4.png", "T5.png", "T6.png"};
    bubbleImage = GameUtil.loadImage("I4.png");
    platformImage = GameUtil.loadImage("O0.png");
    platformWidth = platformImage.getWidth();
    platformHeight = platformImage.getHeight();
    shaftImage = GameUtil.loadImage("B8.png");
    ropeImage = GameUtil.loadImage("O1.png");

    digitFont = GameUtil.loadImage("I1.png");
    lockIcon = GameUtil.loadImage("I3.png");
    backdrop = (GameConfig.EXTRA_TEXT == null) ? null : GameUtil
        .loadImage(GameConfig.EXTRA_TEXT);

    // Set up the menus
    mainMenu = new List(Strings.GAME_TITLE, List.IMPLICIT, Strings.MAIN_MENU_ITEMS, null);
    // Index 1, Continue, starts selected.
    mainMenu.setSelectedIndex(1, true);
    saveMenu = new List(Strings.SAVE_PROMPT, List.IMPLICIT, Strings.YES_NO_ITEMS, null);
    pauseMenu = new List(Strings.GAME_TITLE, List.IMPLICIT, Strings.PAUSE_MENU_ITEMS, null);

    mainMenu.addCommand(Strings.SELECT_COMMAND);
    saveMenu.addCommand(Strings.SELECT_COMMAND);
    pauseMenu.addCommand(Strings.SELECT_COMMAND);
    Strings.HOW_TO_PLAY_FORM.addCommand(Strings.RETURN_COMMAND);
    Strings.ABOUT_FORM.addCommand(Strings.RETURN_COMMAND);
    Strings.DEMO_FORM.addCommand(Strings.RETURN_COMMAND);
    mainMenu.setCommandListener(this);
    saveMenu.setCommandListener(this);
    pauseMenu.setCommandListener(this);
    Strings.HOW_TO_PLAY_FORM.setCommandListener(this);
    Strings.ABOUT_FORM.setCommandListener(this);
    Strings.DEMO_FORM.setCommandListener(this);

    updatesOn = true;
    collisionsOn = true;

    // Done with initialization - some extra collection
    System.gc();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Game and level cycle methods
  ///////////////////////////////////////////////////////////////////////////

  /** Sets up the current level. */
  public void startLevel() throws IOException {
    // Load in the new level's map

    map = null;

    map = MapLoader.loadMap(levelIndex);
    mapWidth = map.width;
    // mapHeight must be set before setColumn, because buildBackground sizes the buffer from it.
    mapHeight = map.rows * floorHeight;

    // Each level starts with 3 lives, whatever happened in the previous one.
    lives = MAX_HITS;

    setColumn(0);
    setPose(POSE_WALK);
    spawnX = 20;
    // The spawn point stands on the bottom floor line, 5 above the map bottom.
    spawnY = map.rows * floorHeight - 5 - playerHeight;

    // Reset everything
    resetLevel();
    levelFinished = false;
  }

  /**
   * Resets the objects of the current column and the player. This can happen
   * more than once per level (i.e. if the player dies).
   */
  public void resetLevel() {
    MapCell[] acCells = map.columns[currentColumn].cells;
    for (int i = 0; i < acCells.length; i++) {
      MapCell cCell = acCells[i];
      // Every floor of the current column is switched back on, with its objects reset, before the
      // background is redrawn.
      cCell.solid = true;
      MapObject[] aoObjects = cCell.objects;
      for (int j = 0; j < aoObjects.length; j++) {
        MapObject o = aoObjects[j];
        if (o != null) {
          o.reset();
        }
      }
    }
    buildBackground();
    nearObject = null;
    animTick = 0;
    // -5 is the top floor line, so the lift starts at the top row.
    platformY = -5;
    platformMoving = false;
    platformWait = BRAKE_DELAY;
    platformDir = -1;
    platformSpeed = 0;
    moveState = 1;

    // Reset player stuff
    playerHit = false;
    walkAnim = false;
    inDoor = false;

    // Reset player sprite, facing right
    facing = 1;
    // setPose shifts playerY, so the spawn position is assigned after it.
    setPose(POSE_WALK);

    // Reset the player location
    playerX = spawnX;
    playerY = spawnY;
    fallStartY = playerY;
    velocityY = 0;

    // Start the game loop
    paused = false;
    refilling = false;
    charging = false;
    atExit = false;
    power = MAX_POWER;
    pendingDir = NO_PENDING;
    pointerHeld = false;
    pointerX = pointerY = -1;
    startTime = System.currentTimeMillis();
  }

  /**
   * Returns the number of seconds left in the level.
   *
   * @return the number of seconds left in this level
   */
  int timeLeft() {
    // The cast applies to the millisecond difference, and the division truncates. For example, 15
    // 500 ms elapsed leaves 200 - 15 = 185. While paused, pausedAt freezes the count.
    return LEVEL_SECONDS
        - (int) ((paused ? pausedAt : System.currentTimeMillis()) - startTime) / 1000;
  }

  /**
   * Returns true if the level is over.
   *
   * @return true if the level is over; false otherwise
   */
  boolean isLevelOver() {
    // Any pose other than walking or the short landing ends the level. This includes POSE_FALL,
    // POSE_HIT and pose 5. The level lasts until timeLeft drops below zero, so 0 is still
    // playable.
    return ((pose != POSE_WALK) && (pose != POSE_JUMP)) || playerHit
        || levelFinished || (timeLeft() < 0);
  }

  /**
   * Switches to the given player pose.
   *
   * @param newPose the pose to switch to
   */
  void setPose(int newPose) {
    // Setting the pose it already has keeps the running frame and animation tick.
    if (pose == newPose) {
      return;
    }
    pose = newPose;
    frameIndex = 0;
    animTick = 0;
    Image image = sprites[pose][frameIndex][facing];
    playerWidth = image.getWidth();
    halfWidth = playerWidth / 2;
    int newHeight = image.getHeight();
    // The new sprite is lined up at the feet. For example, changing from height 24 to 32 moves
    // playerY up by 8.
    playerY = playerY + (playerHeight - newHeight);
    playerHeight = newHeight;
    halfHeight = playerHeight / 2;
    resetAnim();
  }

  /**
   * Sets the held direction.
   *
   * @param dir the new direction (0 = left, 1 = right) or NO_PENDING
   */
  void setPendingDir(int dir) {
    pendingDir = dir;
    if (dir == NO_PENDING) {
      resetAnim();
    } else if ((pose == POSE_WALK) && !inDoor) {
      // On the first tick only the facing flips. pendingDir stays set, so update() calls this
      // again next tick and walking starts then.
      if ((facing != dir) && (frameIndex == 0)) {
        // Turn on the spot first
        facing = dir;
      } else {
        facing = dir;
        walkAnim = true;
        animTick = 0;
        refilling = false;
        atExit = false;
      }
    }
  }

  /** Stops the walking animation. */
  void resetAnim() {
    frameIndex = 0;
    walkAnim = false;
    animTick = 0;
  }

  /** Picks the landing pose from the height of the finished fall. */
  void landingCheck() {
    int drop = playerY - fallStartY;
    // A drop of GRAVITY pixels or less is a single tick of falling and changes no pose. A drop of
    // 48 or more ends the level through POSE_FALL.
    if (drop > GRAVITY) {
      if (drop >= 48) {
        setPose(POSE_FALL);
      } else if (!charging) {
        setPose(POSE_JUMP);
      }
    }
  }

  /** Does one frame's worth of processing. */
  void update() {
    MapCell[] cells = map.columns[currentColumn].cells;

    // Update map objects; guards only run on floors that are switched on
    for (int i = 0; i < cells.length; i++) {
      MapCell cCell = cells[i];
      MapObject[] aoObjects = cCell.objects;
      for (int j = 0; j < aoObjects.length; j++) {
        MapObject o = aoObjects[j];
        if (o == null) {
          continue;
        }
        // This reads as solid || (not a guard), so guards on a switched-off floor stand
        // still while other objects keep running.
        if (cCell.solid || (o.type != MapLoader.TYPE_WALKING_GUARD)
            && (o.type != MapLoader.TYPE_STANDING_GUARD)) {
          o.update();
        }
      }
    }
    // --- Update the lift
    int platformX = map.columns[currentColumn].x;
    if (platformMoving) {
      // Multiplying by the direction makes the remaining distance positive whichever way the lift
      // moves.
      int distance = (platformTargetY - platformY) * platformDir;
      if (distance == 0) {
        platformMoving = false;
        platformWait = BRAKE_DELAY;
        platformSpeed = 0;
      } else {
        // Every SPEED_RAMP[d] is at most d, so within 10 pixels the lift never passes its target.
        // Farther out the speed is at most 4, so it arrives with at least 7 pixels left. This is
        // what makes the distance == 0 test reachable.
        if (distance <= 10) {
          platformSpeed = SPEED_RAMP[distance];
        } else {
          platformSpeed = GameUtil.min(4, platformSpeed + 1);
        }
        platformY += (platformDir * platformSpeed);
      }
    } else {
      // The lift does not start while the player stands in its doorway
      if (--platformWait <= 0
          && ((moveState != 3)
          || ((playerX >= platformX) || (playerX + playerWidth <= platformX))
          && ((playerX >= platformX + platformWidth)
          || (playerX + playerWidth <= platformX + platformWidth)))) {
        platformMoving = true;
        // platformY + 5 is the floor line the lift stands on, so topY is its row. At the top or
        // bottom row the direction flips before the next one-floor move. For example, from
        // platformY = -5 going up, the lift turns and targets 43 when floorHeight is 48.
        int topY = (platformY + 5) / floorHeight;
        if ((topY == 0) || (topY == map.rows - 1)) {
          platformDir = -platformDir;
        }
        platformTargetY = platformY + (platformDir * floorHeight);
      }
    }

    if (updatesOn) {
      // Vertical movement
      boolean moved = false;
      switch (moveState) {
        case 1:
          // Inside the shaft: fall onto the lift or to the bottom
          if (platformX <= playerX
              && playerX <= platformX + platformWidth - playerWidth) {
            boolean above = playerY + playerHeight <= platformY;
            // The player falls when below the lift's top or wholly above it. Anything in between
            // is handled by the side checks further down.
            if ((playerY >= platformY) || above) {
              if (velocityY == 0) {
                fallStartY = playerY;
              }
              velocityY += GRAVITY;
              playerY += velocityY;

              if (above && (playerY + playerHeight >= platformY)) {
                playerY = platformY - playerHeight;
                velocityY = 0;
                moveState = 2;
                landingCheck();
              } else if (playerY + playerHeight >= mapHeight - 5) {
                playerY = mapHeight - 5 - playerHeight;
                velocityY = 0;
                landingCheck();
              } else {
                moved = true;
              }
            }
          } else {
            // Elsewhere: fall to the next floor below
            int newY = playerY + playerHeight;
            // This finds the next floor line at or below the feet, with floors at k * floorHeight -
            // 5. For example, with floorHeight 48, feet at 60 give 91 and the player falls, while
            // feet at 91 give 91 and the player stands.
            int desiredY =
                ((newY + 5 + floorHeight - 1) / floorHeight)
                    * floorHeight - 5;
            if (desiredY > newY) {
              if (velocityY == 0) {
                fallStartY = playerY;
              }
              velocityY += GRAVITY;
              newY += velocityY;
              playerY = GameUtil.min(newY, desiredY) - playerHeight;

              if (newY >= desiredY) {
                velocityY = 0;
                landingCheck();
              }
            }
            // While the player is still above the floor, moved is true and horizontal walking is
            // held back.
            moved = desiredY > newY;
          }
          break;

        case 2:
          // Ride on top of the lift
          playerY = platformY - playerHeight;
          break;

        case 3:
          // Ride inside the lift
          playerY = platformY + platformHeight - playerHeight - 5;
          break;
      }

      // Process any direction changes
      if (pendingDir != NO_PENDING) {
        setPendingDir(pendingDir);
      }
      // Allows holding the pointer to walk
      if (pointerHeld) {
        switch (pointerDirection(pointerX, pointerY)) {
          case DIR_LEFT:
            handleKey(KEY_LEFT, true);
            break;

          case DIR_RIGHT:
            handleKey(KEY_RIGHT, true);
            break;

          default:
            resetAnim();
        }
      }

      int newX = playerX;
      animTick++;

      if (pose == POSE_WALK) {
        if (walkAnim && !moved) {
          frameIndex = (frameIndex + 1) % sprites[pose].length;

          switch (facing) {
            // Walking left
            case 0:
              newX -= ANIM_STEP;
              if (newX < 0) {
                newX = 0;
              }
              break;

            // Walking right
            case 1:
              newX += ANIM_STEP;
              if (newX >= mapWidth - playerWidth) {
                newX = mapWidth - playerWidth;
              }
              break;
          }
        }
      } else {
        // Not walking - animate differently
        frameIndex = (frameIndex + 1) % sprites[pose].length;
        switch (pose) {
          case POSE_JUMP:
            if (animTick >= PAUSE_FRAMES) {
              setPose(POSE_WALK);
            }
            break;
        }
      }
      // Test new position's validity
      switch (moveState) {
        // On the floors; walking into the lift
        case 1:
          if (GameUtil.rectsOverlap(newX, playerY, playerWidth, playerHeight,
              platformX, platformY, platformWidth, platformHeight)) {
            if (platformMoving) {
              resetAnim();
              if (GameUtil
                  .rectsOverlap(playerX, playerY, playerWidth, playerHeight,
                      platformX, platformY, platformWidth, platformHeight)) {
                // The moving lift reached the player
                if (platformDir < 0) {
                  playerY = platformY - playerHeight;
                  velocityY = 0;
                  moveState = 2;
                } else {
                  setPose(POSE_HIT);
                }
              }
              // Returning here skips setting playerX, the floor timers and the collision checks
              // for this tick.
              return;
            } else {
              moveState = 3;
            }
          }
          break;

        // On top of the lift: check the ceiling and the floors beside it
        case 2: {
          if ((newX >= platformX)
              && (newX + playerWidth <= platformX + platformWidth)) {
            // While fully over the lift, the only danger is the 3-pixel strip at the top of the
            // map.
            if (GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                playerHeight, 0, 0, mapWidth, 3)) {
              setPose(POSE_HIT);
            }
            break;
          }
          for (int i = 0; i < map.rows; i++) {
            int y = floorHeight * i - 5;
            if (GameUtil.rectsOverlap(newX, playerY, playerWidth,
                playerHeight, 0, y, platformX, 8)
                || GameUtil.rectsOverlap(newX, playerY, playerWidth,
                playerHeight, platformX + platformWidth, y,
                mapWidth - platformX - platformWidth, 8)) {
              resetAnim();
              if (GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                  playerHeight, 0, y, platformX, 8)
                  || GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                  playerHeight, platformX + platformWidth, y, mapWidth
                  - platformX - platformWidth, 8)) {
                // A floor reached the player
                if (platformDir > 0) {
                  playerY = y - playerHeight;
                  velocityY = 0;
                  moveState = 1;
                } else {
                  setPose(POSE_HIT);
                }
              }
              // The early return also skips the floor timers and collision checks for this tick.
              return;
            }
          }
          if ((newX + playerWidth <= platformX)
              || (newX >= platformX + platformWidth)) {
            // Walked off the lift
            velocityY = 0;
            moveState = 1;
          }
        }
        break;

        // Inside the lift
        case 3:
          if (platformMoving) {
            // Moving - can't leave
            if ((newX < platformX)
                || (newX + playerWidth > platformX + platformWidth)) {
              resetAnim();
              // While the moving lift holds the player, the floor timers and collision checks are
              // skipped as well.
              return;
            }
          } else {
            if ((newX + playerWidth <= platformX)
                || (newX >= platformX + platformWidth)) {
              velocityY = 0;
              moveState = 1;
            }
          }
          break;
      }
      // If we've reached this point, the proposed new X is good
      playerX = newX;
    }

    // Run each cell's timers regardless of the update status
    int yCell = 0;
    for (int i = 0; i < cells.length; i++, yCell += floorHeight) {
      MapCell cCell = cells[i];
      // offTicks counts the ticks while a floor is switched off. After CELL_TIMEOUT ticks, 6
      // seconds at one tick per 100 ms, the floor comes back and the background is redrawn.
      if (!cCell.solid) {
        cCell.offTicks++;
        if (cCell.offTicks > CELL_TIMEOUT) {
          cCell.solid = true;
          buildBackground();
        }
      }
    }

    // Only process collisions when they're enabled
    if (collisionsOn) {
      // No power changes inside a door
      if (inDoor) {
        charging = false;
        refilling = false;
      } else {
        if (charging) {
          // At 3 per tick, a full MAX_POWER of 120 drains in 40 ticks. A refill takes the same
          // time.
          power = GameUtil.max(0, power - 3);
          if (power <= 0) {
            charging = false;
          }
        } else if (refilling || atExit && !walkAnim && animTick >= 10) {
          refilling = true;
          power = GameUtil.min(MAX_POWER, power + 3);
        }
        // The usable object is cleared each tick, so useObject only sees an object the player is
        // still next to.
        nearObject = null;
        int yCell2 = 0;
        for (int i = 0; i < cells.length; i++, yCell2 += floorHeight) {
          MapCell cCell = cells[i];
          // Only objects on the floors the player's rectangle overlaps vertically are tested.
          if ((playerY + playerHeight > yCell2)
              && (playerY < yCell2 + floorHeight)) {
            MapObject[] aoObjects = cCell.objects;
            for (int j = 0; j < aoObjects.length; j++) {
              MapObject obj = aoObjects[j];
              if (obj == null) {
                continue;
              }
              switch (obj.type) {
                // Patroller - catches the player unless charging
                case MapLoader.TYPE_PATROLLER: {
                  Patroller patroller = (Patroller) obj;
                  // Charging or a switched-off floor lets the player pass a patroller.
                  if (!charging
                      && cCell.solid
                      && GameUtil
                      .rectsOverlap(playerX, playerY, playerWidth,
                          playerHeight, patroller.x
                          + patroller.position, yCell2,
                          Patroller.sprite.getWidth(), floorHeight)) {
                    activate(patroller);
                  }
                  break;
                }
                // Light beam - catches the player
                case MapLoader.TYPE_LIGHT: {
                  Light light = (Light) obj;
                  if (light.on
                      && GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                      playerHeight, light.x + light.position + 2,
                      yCell2, 2, floorHeight)) {
                    setPose(5);
                    activate(light);
                  }
                  break;
                }
                // Guards - touching them, or being in their line of sight
                case MapLoader.TYPE_WALKING_GUARD:
                case MapLoader.TYPE_STANDING_GUARD: {
                  Guard guard = (Guard) obj;
                  int sightRange;
                  int sightHeight;
                  int spriteWidth;
                  if (obj.type == MapLoader.TYPE_STANDING_GUARD) {
                    sightRange = 64;
                    sightHeight = Guard.frameHeight >> 1;
                    spriteWidth = Guard.frameWidth;
                  } else {
                    sightRange = 48;
                    sightHeight = Guard.walkHeight >> 1;
                    spriteWidth = Guard.walkWidth;
                  }
                  // Touching a guard catches the player even while charging.
                  if (GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                      playerHeight, guard.x + guard.position, yCell2
                      + guard.counter + floorHeight - 5
                      - sightHeight, Guard.frameWidth,
                      Guard.frameHeight)) {
                    activate(guard);
                  }
                  // The area the guard sees, in the direction it faces
                  int sightX =
                      (guard.facing == 0) ? (guard.x + guard.position)
                          : (guard.x + guard.position + spriteWidth);
                  int sightY =
                      yCell2 + guard.counter + floorHeight - 5
                          - sightHeight;
                  int sightWidth = sightRange;
                  if (guard.facing == 0) {
                    sightWidth = -sightRange - playerWidth;
                  }
                  // Seen unless charging, inside the lift, or hidden behind it
                  if (!charging
                      && cCell.solid
                      && ((moveState != 3)
                      || (playerX < platformX)
                      || (playerX + playerWidth > platformX
                      + platformWidth))
                      && GameUtil.rectsOverlap(playerX, playerY,
                      playerWidth, playerHeight, sightX, sightY,
                      sightWidth, sightHeight)
                      && !GameUtil.rectsOverlap(platformX, platformY,
                      platformWidth, platformHeight, sightX, sightY,
                      playerX - sightX, sightHeight >> 1)) {
                    activate(guard);
                  }
                  break;
                }

                case MapLoader.TYPE_EXIT: {
                  Exit cExit = (Exit) obj;
                  if (cCell.solid
                      && GameUtil.rectsOverlap(playerX, playerY, playerWidth,
                      playerHeight, cExit.x + cExit.position, yCell2,
                      Exit.exitImage.getWidth(), floorHeight)) {
                    atExit = true;
                  }
                }
                break;

                // Objects the player can use when standing next to them
                default: {
                  Image image = null;
                  switch (obj.type) {
                    case MapLoader.TYPE_SENTRY:
                      image = Sentry.alertImage;
                      break;

                    case MapLoader.TYPE_RED_DOOR:
                    case MapLoader.TYPE_GRAY_DOOR:
                    case MapLoader.TYPE_PASSAGE: {
                      Door door = (Door) obj;
                      image =
                          (door.type == MapLoader.TYPE_GRAY_DOOR) ? Door.openImage
                              : (door.type == MapLoader.TYPE_RED_DOOR) ? Door.closedImage
                              : Door.lockedImage;
                    }
                    break;
                  }
                  // The player can use the object when the horizontal offset is under half the
                  // wider of the player and the object image.
                  if ((image != null)
                      && (GameUtil.abs(playerX - obj.x - obj.position) < (GameUtil
                      .max(playerWidth, image.getWidth()) >> 1))) {
                    nearObject = obj;
                  }
                }
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Marks the given object as having caught the player.
   *
   * @param o the object to activate
   */
  void activate(MapObject o) {
    // Bit 0 of state makes drawObject put lockIcon over the object.
    o.state |= MapObject.STATE_ACTIVE;
    playerHit = true;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Level management methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Switches to the given column and rebuilds the background.
   *
   * @param newColumn the column to switch to
   */
  void setColumn(int newColumn) {
    if (newColumn != currentColumn) {
      currentColumn = newColumn;
      buildBackground();
    }
  }

  /** Uses the nearest MapObject. */
  void useObject() {
    if (nearObject == null) {
      return;
    }
    switch (nearObject.type) {
      case MapLoader.TYPE_SENTRY: {
        // Switch off the player's floor for a while
        int nCell = playerY / floorHeight;
        MapCell cCell = map.columns[currentColumn].cells[nCell];
        if (cCell.solid) {
          cCell.solid = false;
          cCell.offTicks = 0;
          buildBackground();
          atExit = false;
          animTick = 0;
          refilling = false;
        }
      }
      break;

      case MapLoader.TYPE_RED_DOOR:
      case MapLoader.TYPE_GRAY_DOOR: {
        // Hide in or leave the door
        Door existingDoor = (Door) nearObject;
        existingDoor.open = !existingDoor.open;
        inDoor = existingDoor.open;
        // The first use of a red door counts it off in redDoors for good. The last column's
        // exit finishes the level only once that count is 0.
        if (existingDoor.type == MapLoader.TYPE_RED_DOOR) {
          map.redDoors--;
          existingDoor.type = MapLoader.TYPE_GRAY_DOOR;
        }
        animTick = 0;
      }
      break;
      case MapLoader.TYPE_PASSAGE: {
        // Go through to the next or previous column
        Door cDoor = (Door) nearObject;
        int nCell = playerY / floorHeight;
        // An exit on the top row leads to the next column, any other to the previous one. Going
        // before column 0 does nothing.
        int nNewColumn = currentColumn + ((nCell == 0) ? 1 : -1);

        if (nNewColumn < 0) {
          break;
        }
        if (nNewColumn >= map.columns.length) {
          if (map.redDoors == 0) {
            levelFinished = true;
          }
          break;
        }
        setColumn(nNewColumn);
        // The player arrives at the right edge when the door faces right, otherwise at the left
        // edge.
        playerX = (cDoor.facingRight) ? (mapWidth - playerWidth) : 0;
        // The player arrives standing on the bottom row of the next column or the top row of the
        // previous one. For example, with 3 rows, floorHeight 48 and height 24, moving to the next
        // column gives 3 * 48 - 5 - 24 = 115. The new spawn point makes a lost life restart here.
        playerY =
            (((nCell == 0) ? (map.rows - 1) : 0) + 1)
                * floorHeight - 5 - playerHeight;
        spawnX = playerX;
        spawnY = playerY;
        animTick = 0;
      }
      break;
    }
  }

  /** Builds the background image of the current column. */
  void buildBackground() {
    MapColumn column = map.columns[currentColumn];
    // The buffer is the view width rounded up to whole tiles, plus three tiles, so the shift
    // applied in paintWorld never exposes its edge. For example, a 176-pixel view with 16-pixel
    // tiles gives (11 + 3) * 16 = 224 pixels.
    int tilesAcross = ((viewWidth + blockSize - 1) / blockSize) + 3;

    int bufferWidth = tilesAcross * blockSize;
    // Only the height is checked, because the width depends only on viewWidth and blockSize, which
    // stay fixed after init.
    if ((backBuffer == null) || (backBuffer.getHeight() != mapHeight)) {
      backBuffer = Image.createImage(bufferWidth, mapHeight);
    }
    Graphics graphics = backBuffer.getGraphics();
    for (int y = 0, yCell = 0; y < mapHeight; y +=
        floorHeight, yCell++) {
      // Pick the tile: the bottom floor of the first column has its own,
      // switched-off floors use another
      boolean startFloor = ((currentColumn == 0 && yCell == map.rows - 1));
      // The offset selects a blockSize-wide column of the tile strip. Column 1 is a switched-on
      // floor, column 4 a switched-off floor and column 6 the bottom floor of the first column.
      int offset = startFloor ? (6 * blockSize) : (column.cells[yCell].solid ? 1
          : 4)
          * blockSize;
      for (int x = 0; x < bufferWidth; x += blockSize) {
        graphics.setClip(x, y, blockSize, floorHeight);
        graphics.drawImage(tileImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
      }
      if (!startFloor) {
        boolean noLeft = false;
        boolean noRight = false;
        // The top and bottom floors leave one side open, chosen by entryLeft or entryRight. Middle
        // floors get walls on both sides.
        if (yCell == 0) {
          noLeft = (column.entryLeft == 0);
          noRight = !noLeft;
        } else if (yCell == map.rows - 1) {
          noLeft = (column.entryRight == 0);
          noRight = !noLeft;
        }
        if (!noLeft) {
          // Draw the walls at the edges
          graphics.setClip(0, y, blockSize, floorHeight);
          // With the clip at x = 0, this shows the strip column just before the floor's column as
          // the left wall.
          graphics.drawImage(tileImage, 0 + blockSize - offset, y,
              Graphics.TOP | Graphics.LEFT);
        }
        if (!noRight) {
          // With the clip at the last tile, this shows the strip column just after the floor's
          // column as the right wall.
          graphics.setClip(bufferWidth - blockSize, y, blockSize, floorHeight);
          graphics.drawImage(tileImage, bufferWidth - blockSize
              - blockSize - offset, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /** Paints the HUD, the current column, its objects and the player. */
  void paintWorld(Graphics g) {
    MapColumn column = map.columns[currentColumn];
    int hudX = viewWidth - hudBar.getWidth() >> 1;

    // Fill beside the HUD bar when it is narrower than the view
    if (hudX > 0) {
      g.setColor(0, 41, 90);
      g.fillRect(0, 0, viewWidth, hudHeight);
    }
    g.drawImage(hudBar, hudX, 0, Graphics.TOP | Graphics.LEFT);

    // Level, lives, doors left and time left
    drawNumber(g, levelIndex + (completedAll ? MapLoader.MAP_FILES.length + 1 : 1), 2, hudX
        + GameConfig.STOP_POSITIONS[0], 3);
    drawNumber(g, lives, 1, hudX + GameConfig.STOP_POSITIONS[1], 3);
    drawNumber(g, map.redDoors, 1, hudX + GameConfig.STOP_POSITIONS[2], 3);
    // timeLeft can reach -1 before the level ends. It is clamped here because drawNumber's digit
    // lookup expects a non-negative number.
    drawNumber(g, GameUtil.max(0, timeLeft()), 3, hudX + GameConfig.STOP_POSITIONS[3],
        3);

    // Draw the play area below the HUD
    g.translate(0, hudHeight);
    g.setClip(0, 0, viewWidth, playHeight);

    // Center the view on the player, kept inside the map
    int halfViewWidth = viewWidth >> 1;
    int halfPlayHeight = playHeight >> 1;
    cameraX = playerX - (halfViewWidth - halfWidth);
    cameraY = playerY - (halfPlayHeight - halfHeight);
    int viewRight = cameraX + viewWidth;
    int viewBottom = cameraY + playHeight;
    // The right and bottom clamps run first. When the map is smaller than the view, the left and
    // top clamps that follow win.
    if (viewRight > mapWidth) {
      cameraX -= (viewRight - mapWidth);
      viewRight = mapWidth;
    }
    if (viewBottom > mapHeight) {
      cameraY -= (viewBottom - mapHeight);
      viewBottom = mapHeight;
    }
    if (cameraX < 0) {
      viewRight -= cameraX;
      cameraX = 0;
      if (viewRight > mapWidth) {
        viewRight = mapWidth;
      }
    }
    if (cameraY < 0) {
      viewBottom -= cameraY;
      cameraY = 0;
      if (viewBottom > mapHeight) {
        viewBottom = mapHeight;
      }
    }
    // Keep the whole player inside the view
    int xDraw = playerX + playerWidth - cameraX - viewWidth;
    if (xDraw > 0) {
      cameraX -= xDraw;
      viewRight -= xDraw;
    }
    int yDraw = playerY + playerHeight - cameraY - playHeight;
    if (yDraw > 0) {
      cameraY -= yDraw;
      viewBottom -= yDraw;
    }
    // The background is only a few tiles wider than the view
    int left;
    // Near the left map edge the buffer is shown from cameraX, so its left wall lines up with map
    // x = 0.
    if (cameraX < blockSize) {
      left = cameraX;
    } else {
      int bufferWidth = backBuffer.getWidth();
      int remainingRight = mapWidth - cameraX - viewWidth;
      // Near the right edge the buffer's right edge is aligned with the map's right edge, so its
      // right wall shows at map x = mapWidth. For example, with a 224-pixel buffer, a 176-pixel
      // view and 10 pixels left to scroll, left = 224 - 10 - 176 = 38.
      if (remainingRight <= blockSize) {
        left = bufferWidth - remainingRight - viewWidth;
      } else {
        // Because the background image is only a few tiles wider than the view, scrolling is
        // simulated. Shifting it by cameraX % blockSize looks right because the floor tiles repeat
        // every blockSize pixels. The extra blockSize keeps buffer column 0, which holds the left
        // wall, off screen.
        left = cameraX % blockSize + blockSize;
      }
    }
    g.drawImage(backBuffer, -left, -cameraY, Graphics.TOP | Graphics.LEFT);

    // Draw the objects over the background
    MapCell[] cells = column.cells;
    for (int i = 0, y = 0; i < cells.length; i++, y += floorHeight) {
      // Floors wholly outside the visible rows are skipped.
      if ((y >= viewBottom) || (y + floorHeight < cameraY)) {
        continue;
      }
      MapCell cCell = cells[i];
      MapObject[] aoObjects = cCell.objects;
      for (int j = 0; j < aoObjects.length; j++) {
        MapObject obj = aoObjects[j];
        if (obj != null) {
          drawObject(g, obj, obj.x - cameraX, y - cameraY, cCell);
        }
      }
    }
    // Draw the lift shaft, rope and lift
    int platformX = column.x - cameraX;
    if ((platformX < viewWidth) && (platformX + platformWidth >= 0)) {
      int shaftHeight = shaftImage.getHeight();
      int yMax = GameUtil.min(playHeight, mapHeight - cameraY - 5);
      for (int y = GameUtil.max(0, -cameraY + 3); y < yMax; y += shaftHeight) {
        // The last shaft tile is pulled up to end exactly at yMax instead of running past it.
        if (y + shaftHeight > yMax) {
          y = yMax - shaftHeight;
        }
        g.drawImage(shaftImage, platformX, y, Graphics.TOP | Graphics.LEFT);
      }
      // The rope hangs from the top down to the lift
      int platformTop = platformY - cameraY;
      int ropeX =
          platformX
              + (platformWidth - ropeImage.getWidth() >> 1);
      int ropeHeight = ropeImage.getHeight();
      // Bottom-anchored rope pieces are stacked upward from the lift's top until they reach the
      // view top.
      for (int y = platformTop; y > 0; y -= ropeHeight) {
        g.drawImage(ropeImage, ropeX, y, Graphics.BOTTOM | Graphics.LEFT);
      }
      g.drawImage(platformImage, platformX, platformTop, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the player if he's not in a door
    if (!inDoor) {
      // Charging only changes the drawn frames. pose stays POSE_WALK, so isLevelOver is not
      // triggered.
      int drawPose = (pose == POSE_WALK) && charging ? POSE_CHARGE : pose;
      g.drawImage(sprites[drawPose][frameIndex][facing], playerX
          - cameraX, playerY - cameraY, Graphics.TOP | Graphics.LEFT);
      if (refilling || charging) {
        // Power bar above the player
        g.setColor(0, 33, 0);
        g.drawRect(playerX - cameraX, playerY - cameraY - 7, 13, 3);
        g.setColor(0xff, 0xe7, 0x29);
        // The fill is at most 12 pixels, matching the inside of the 13-pixel frame. For example,
        // 120 gives 12, while 0 to 5 give 0.
        g.fillRect(playerX - cameraX + 1, playerY - cameraY - 6,
            (power + 4) / 10, 2);
      }
    }
    if (!updatesOn) {
      g.setColor(255, 255, 0);
      g.fillRect(0, playHeight - 10, 3, 3);
    }
    if (!collisionsOn) {
      g.setColor(255, 0, 0);
      g.fillRect(6, playHeight - 10, 3, 3);
    }
  }

  /**
   * Draws the given object.
   *
   * @param g     the graphics object on which to draw
   * @param o     the object to draw
   * @param x     the left coordinate of the object in the view
   * @param y     the top coordinate of the object's floor in the view
   * @param cCell the floor the object is on
   */
  void drawObject(Graphics g, MapObject o, int x, int y, MapCell cCell) {
    switch (o.type) {

      case MapLoader.TYPE_SENTRY: {
        Sentry cSentry = (Sentry) o;
        Image image =
            (cSentry.alerted) ? Sentry.alertImage : Sentry.idleImage;
        drawImageIfVisible(g, image, x + cSentry.position, y
            + cSentry.counter + floorHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;

      // Draw the door closed or open
      case MapLoader.TYPE_RED_DOOR:
      case MapLoader.TYPE_GRAY_DOOR: {
        Door existingDoor = (Door) o;
        Image image =
            (existingDoor.type == MapLoader.TYPE_RED_DOOR) ? Door.closedImage
                : Door.openImage;
        drawImageIfVisible(g, image, x + existingDoor.position, y
            + existingDoor.counter + floorHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        if (existingDoor.open) {
          // Centered above the door
          drawImageIfVisible(g, Door.handleImage, x
              + existingDoor.position
              + (image.getWidth() - Door.handleImage.getWidth() >> 1),
              y + existingDoor.counter + floorHeight - 5 - 20, Graphics.TOP
                  | Graphics.LEFT);
        }
      }
      break;

      case MapLoader.TYPE_PASSAGE: {
        Door existingDoor = (Door) o;
        Image image = existingDoor.facingRight ? Door.lockedImage : Door.hideImage;
        drawImageIfVisible(g, image, x + existingDoor.position, y
            + existingDoor.counter + floorHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;

      case MapLoader.TYPE_PATROLLER: {
        Patroller patroller = (Patroller) o;
        drawImageIfVisible(g, Patroller.sprite, x + patroller.position, y
            + patroller.counter, Graphics.TOP | Graphics.LEFT);
        if ((patroller.state & MapObject.STATE_ACTIVE) != 0) {
          drawImageIfVisible(g, lockIcon, x + patroller.position, y
              + patroller.counter + 6, Graphics.TOP | Graphics.LEFT);
        }
      }
      break;

      case MapLoader.TYPE_LIGHT: {
        Light light = (Light) o;
        if (light.on && !cCell.solid) {
          // Draw the light beam
          g.setColor(0xff, 0, 0);
          g.fillRect(x + light.position + 2, y + light.counter, 2,
              floorHeight);
        }
        drawImageIfVisible(g, Light.litImage, x + light.position, y
            + light.counter, Graphics.TOP | Graphics.LEFT);
        drawImageIfVisible(g, Light.dimImage, x + light.position, y
            + light.counter + floorHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;

      // Walking guard
      case MapLoader.TYPE_WALKING_GUARD: {
        Guard guard = (Guard) o;
        Image image =
            Guard.walkFrames[(guard.frame << 1) + guard.facing];
        drawImageIfVisible(g, image, x + guard.position, y
            + guard.counter + floorHeight - 5
            - image.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (!completedAll) {
          int bubbleWidth = bubbleImage.getWidth();
          drawImageIfVisible(g, bubbleImage, x + guard.position
              + ((guard.facing == 0) ? (-48 - 2) :
              (48 + image.getWidth() - bubbleWidth + 2)), y
              + guard.counter + floorHeight - 5
              - image.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if ((guard.state & MapObject.STATE_ACTIVE) != 0) {
          drawImageIfVisible(g, lockIcon, x + guard.position, y
              + guard.counter + floorHeight - 5
              - image.getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      break;

      // Standing guard
      case MapLoader.TYPE_STANDING_GUARD: {
        Guard guard = (Guard) o;
        Image image = Guard.frames[guard.facing];
        drawImageIfVisible(g, image, x + guard.position, y
            + guard.counter + floorHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        if (!completedAll) {
          int bubbleWidth = bubbleImage.getWidth();
          drawImageIfVisible(g, bubbleImage, x + guard.position
              + ((guard.facing == 0) ? (-64 - 2) :
              (64 + image.getWidth() - bubbleWidth + 2)), y
              + guard.counter + floorHeight - 5
              - image.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if ((guard.state & MapObject.STATE_ACTIVE) != 0) {
          drawImageIfVisible(g, lockIcon, x + guard.position, y
              + guard.counter + floorHeight - 5
              - image.getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      break;

      // Draw the light switch
      case MapLoader.TYPE_SWITCH_LOW:
      case MapLoader.TYPE_SWITCH_HIGH: {
        LightSwitch lightSwitch = (LightSwitch) o;
        Image image =
            (lightSwitch.type == MapLoader.TYPE_SWITCH_LOW) ?
                LightSwitch.switchImages[0] : LightSwitch.switchImages[1];
        drawImageIfVisible(g, image, x + lightSwitch.position, y
            + lightSwitch.counter + floorHeight
            - (o.type == MapLoader.TYPE_SWITCH_LOW ? 0 : 12)
            - 5, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;

      case MapLoader.TYPE_EXIT: {
        Exit cExit = (Exit) o;
        if (cCell.solid) {
          drawImageIfVisible(g, Exit.exitImage, x + cExit.position, y
              + cExit.counter, Graphics.TOP | Graphics.LEFT);
        }
      }
      break;
    }
  }

  /**
   * Draws the given image only if it is horizontally visible.
   *
   * @param graphics the graphics object on which to draw
   * @param image    the image to draw
   * @param x        the x coordinate of the image's anchor point
   * @param y        the y coordinate of the image's anchor point
   * @param nAnchor  the image anchor
   */
  final void drawImageIfVisible(Graphics graphics, Image image, int x,
      int y, int nAnchor) {
    if ((x < viewWidth) && (x + image.getWidth() >= 0)) {
      graphics.drawImage(image, x, y, nAnchor);
    }
  }

  /**
   * Draws the given number with at least the given number of digits, using the
   * digits strip, at the given coordinates.
   */
  void drawNumber(Graphics graphics, int number, int digits, int x, int y) {
    int i = 6;
    do {
      digitBuffer[--i] = number % 10;
      number /= 10;
    } while (--digits > 0 || number > 0);
    while (i < 6) {
      int n = digitBuffer[i++];
      // Each glyph is 7 pixels wide in the strip and drawn 8 apart. The clip stays set afterwards,
      // so callers set their own clip.
      graphics.setClip(x, y, 7, 11);
      graphics.drawImage(digitFont, x - n * 7, y, Graphics.TOP | Graphics.LEFT);
      x += 8;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Game UI methods
  ///////////////////////////////////////////////////////////////////////////

  /** Shows the credits, then exits the game. */
  public void showCredits() {
    // The credits run on the calling thread, and the MIDlet is only destroyed after they finish.
    CreditsCanvas credits = new CreditsCanvas();
    display.setCurrent(credits);
    credits.run();
    game.destroyApp(true);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Runnable methods
  ///////////////////////////////////////////////////////////////////////////

  /** Runs the menus and the main game loop. */
  public void run() {
    try {
      paused = true;
      // Show the logo screen until it is done, at most 3.5 seconds
      LogoScreen logoScreen = new LogoScreen(0);
      display.setCurrent(logoScreen);
      // The logo screen is polled for at most 7 half-second steps before waiting on it directly.
      for (int i = 0; i < 7 && !LogoScreen.done; i++) {
        Thread.sleep(500);
      }
      logoScreen.waitUntilDone();
      logoScreen = null;

      // The state is set before the canvas is shown, so paint draws the logo.
      state = STATE_LOGO;
      display.setCurrent(this);
      Thread.sleep(50);

      init();

      paused = false;
      state = STATE_MENU;
      levelLoop:
      while (true) {
        if (state == STATE_MENU) {
          display.setCurrent(mainMenu);
          while (state == STATE_MENU) {
            Thread.sleep(100);
          }
          if (state == STATE_EXIT) {
            break;
          }
          display.setCurrent(this);
        }
        if (state == STATE_RESUME) {
          state = STATE_READY;
        }
        // The loop waits here until the save menu sets STATE_READY.
        while (state != STATE_READY) {
          Thread.sleep(100);
        }
        // Load in the currently selected level
        repaint();
        serviceRepaints();
        startLevel();
        state = STATE_PLAYING;

        update();
        repaint();
        serviceRepaints();
        // Ticks to wait after a fatal pose before the level restarts
        int frames = 0;
        long timeNext = System.currentTimeMillis() + 100;
        // One tick every 100 ms
        while (true) {
          // State changes made by commandAction are picked up here at the start of each tick.
          if ((state == STATE_READY) || (state == STATE_MENU)) {
            continue levelLoop;
          }
          if (state == STATE_EXIT) {
            break;
          }
          long gameTime = timeNext - System.currentTimeMillis();
          // The loop always sleeps at least 10 ms, even when behind schedule.
          Thread.sleep((gameTime > 10) ? gameTime : 10);
          // When a tick runs late, the next target moves on by the delay, so missed ticks are not
          // replayed in a burst. For example, 30 ms late gives a target 130 ms after the old one.
          timeNext += 100 - ((gameTime < 0) ? gameTime : 0);
          if (paused) {
            Thread.sleep(300);
            continue;
          }
          tick: {
            if (isLevelOver()) {
              if (!levelFinished) {
                // A fatal pose stays on screen for PAUSE_FRAMES ticks before a life is lost.
                if ((pose != POSE_WALK) && (++frames <= PAUSE_FRAMES)) {
                  break tick;
                }
                Thread.sleep(1000);
                if (--lives > 0) {
                  frames = 0;
                  resetLevel();
                  break tick;
                }
              }
              state = STATE_INTRO;
              repaint();
              serviceRepaints();
              Thread.sleep(2000);
              while (paused) {
                Thread.sleep(300);
              }
              // A level that is not finished, or a state changed from the pause menu, leads back
              // to the main menu.
              if (levelFinished && state == STATE_INTRO) {
                levelIndex++;
                // Past the last map the game wraps to level 0 and marks all levels as completed.
                if (levelIndex >= MapLoader.MAP_FILES.length) {
                  completedAll = true;
                  levelIndex = 0;
                }
                display.setCurrent(saveMenu);
              } else {
                state = STATE_MENU;
              }
              // Wait for the save question to be answered
              while ((state == STATE_INTRO) || (state == STATE_OVER)) {
                Thread.sleep(100);
              }
              continue levelLoop;
            }
          }
          update();
          if (!paused) {
            repaint();
            serviceRepaints();
          }
        }
        break;
      }
      state = STATE_EXIT;
      showCredits();
    } catch (Exception e) {
      game.showError(e);
    }
  }

  /** Pauses the game clock and stops the player. */
  public void pauseGame() {
    if (!paused) {
      paused = true;
      pausedAt = System.currentTimeMillis();
      // The held pointer and direction are dropped, so the player does not walk on after resuming.
      pointerHeld = false;
      setPendingDir(NO_PENDING);
    }
  }

  /** Resumes the game clock. */
  public void resumeGame() {
    if (paused) {
      // Moving the start by the length of the pause keeps timeLeft where it was. For example, a
      // 5000 ms pause adds 5000 to startTime.
      startTime += (System.currentTimeMillis() - pausedAt);
      paused = false;
    }
  }

  /** Pauses the game and shows the pause menu. */
  void showPauseMenu() {
    pauseGame();
    try {
      Thread.sleep(200);
    } catch (Exception e) {
    }
    display.setCurrent(pauseMenu);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Save/Load methods
  ///////////////////////////////////////////////////////////////////////////

  /** Saves or loads the level information to the Record Management System. */
  void saveOrLoad(boolean save) {
    // Open or create the database
    RecordStore rs = null;
    try {
      String szName = "thief";
      byte[] saveData = new byte[2];
      // This is the encoding read back in the load branch. For example, with 6 map files, level
      // index 2 after completing all levels is stored as 8. It is stored as a byte, so the sum
      // must stay below 128.
      saveData[0] =
          (byte) (levelIndex + (completedAll ? MapLoader.MAP_FILES.length : 0));
      saveData[1] = (byte) subLevel;
      try {
        rs = RecordStore.openRecordStore(szName, false);
      } catch (RecordStoreNotFoundException notFound) {
        // A store created here immediately gets the current values as its first record, with id 1,
        // so a load right after creation reads them back.
        rs = RecordStore.openRecordStore(szName, true);
        rs.addRecord(saveData, 0, 2);
      } catch (RecordStoreFullException ignored) {
        return;
      }
      if (save) {
        rs.setRecord(1, saveData, 0, 2);
      } else {
        // Load the level and sub-level
        byte[] loadData = rs.getRecord(1);
        // Byte 0 holds the level plus MapLoader.MAP_FILES.length once all levels were completed.
        // It is split back into levelIndex and completedAll here.
        levelIndex = loadData[0];
        subLevel = loadData[1];
        if (levelIndex >= MapLoader.MAP_FILES.length) {
          completedAll = true;
          levelIndex -= MapLoader.MAP_FILES.length;
        } else {
          completedAll = false;
        }
      }
    } catch (RecordStoreException e) {
      game.showError(e);
    } finally {
      // The store is closed whether or not writing or reading it failed.
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
          game.showError(e);
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Canvas painting
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Draws the canvas for the current state.
   *
   * @param gOriginal the graphics object on which to draw
   */
  protected void paint(Graphics gOriginal) {
    try {
      if (state == STATE_NONE) {
        return;
      }

      if (state == STATE_LOGO) {
        // The logo screen is drawn only once
        if (showLogo) {
          // Clear the background
          gOriginal.setColor(0x000000);
          gOriginal.fillRect(0, 0, screenWidth, screenHeight);
          // Draw the logo
          Image image = GameUtil.loadImage("T0.png");
          int heightImage = image.getHeight();
          int heightText = gOriginal.getFont().getHeight();
          int gap = (screenHeight - heightImage - heightText * 2) / 3;

          gOriginal.drawImage(image, screenWidth >> 1, gap, Graphics.HCENTER | Graphics.TOP);
          // Draw some text
          gOriginal.setColor(0xc8, 0xcf, 0xf2);
          gOriginal.drawString(Strings.COPYRIGHT, screenWidth >> 1, gap + heightImage + gap, Graphics.HCENTER | Graphics.TOP);
          gOriginal.drawString("Example Games", screenWidth >> 1, gap + heightImage + gap + heightText, Graphics.HCENTER | Graphics.TOP);

          showLogo = false;
        }
        return;
      }

      // After the canvas was shown, repaint the border around the view
      if (needsRepaint && ((offsetX > 0) || (offsetY > 0))) {
        if (backdrop != null) {
          gOriginal.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          gOriginal.setColor(0x000000);
          gOriginal.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
      needsRepaint = false;
      // Move the origin to the view
      paintGraphics = gOriginal;
      // The translation is reset to the screen origin before the view offset is applied, so
      // leftovers from the previous paint do not add up.
      paintGraphics.translate(-paintGraphics.getTranslateX(),
          -paintGraphics.getTranslateY());
      gOriginal.translate(offsetX, offsetY);
      paintGraphics.setClip(0, 0, viewWidth, viewHeight);
      switch (state) {
        // --------------------------------------------------------------------
        // Level loading picture
        // --------------------------------------------------------------------
        case STATE_READY:
          // Clear the background
          paintGraphics.setColor(0x000000);
          paintGraphics.fillRect(0, 0, viewWidth, viewHeight);

          Image image = GameUtil.loadImage("T8.png");
          paintGraphics.drawImage(image, viewWidth - image.getWidth() >> 1, viewHeight - image.getHeight() >> 1,
              Graphics.TOP | Graphics.LEFT);
          break;

        // --------------------------------------------------------------------
        // The running level
        // --------------------------------------------------------------------
        case STATE_PLAYING:
          paintWorld(paintGraphics);
          if (isLevelOver() && (!levelFinished)) {
            // Failure picture, above or below the player
            Image image2 = GameUtil.loadImage("T7.png");
            paintGraphics.drawImage(image2, viewWidth - image2.getWidth() >> 1, (viewHeight - image2.getHeight() >> 1)
                - ((playerY + playerHeight - cameraY < (viewHeight >> 1))
                ? -10 : 30), Graphics.TOP | Graphics.LEFT);
          }
          break;
        // --------------------------------------------------------------------
        // End-of-level pictures
        // --------------------------------------------------------------------
        case STATE_INTRO:
          // Clear the background
          paintGraphics.setColor(0x000000);
          paintGraphics.fillRect(0, 0, viewWidth, viewHeight);

          // titleFiles[0] and [3] are shown after a finished level, [1] and [4] after a failed
          // one.
          int titleIndex = levelFinished ? 0 : 1;
          Image image3 = GameUtil.loadImage(titleFiles[titleIndex]);
          paintGraphics.drawImage(image3, viewWidth - image3.getWidth() >> 1, SCREEN_MARGIN + 15, Graphics.TOP | Graphics.LEFT);
          int titleHeight = image3.getHeight();
          Image image4 = GameUtil.loadImage(titleFiles[titleIndex + 3]);
          // The sum is halved as a whole, which places the second picture midway between the
          // title's bottom and the view bottom. For example, viewHeight 180, title 30 and picture
          // 40 give (180 + 15 + 10 + 30 + 40) >> 1 = 137.
          int bottomY = viewHeight + 15 + SCREEN_MARGIN + titleHeight + image4.getHeight() >> 1;
          paintGraphics.drawImage(image4, viewWidth - image4.getWidth() >> 1,
              bottomY, Graphics.BOTTOM | Graphics.LEFT);
          break;
      }
    } catch (Exception e) {
      game.showError(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // CommandListener methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Menu events come here.
   *
   * @param cCommand    the command picked
   * @param displayable the form that received the command
   */
  public void commandAction(Command cCommand, Displayable displayable) {
    if ((List.SELECT_COMMAND == cCommand)
        || (Strings.SELECT_COMMAND == cCommand)) {
      // --------------------- Main menu -------------------------------------
      if (displayable == mainMenu) {
        switch (mainMenu.getSelectedIndex()) {
          case 0: {
            // Start a new game from level 1
            levelIndex = 0;
            this.completedAll = false;
            state = STATE_RESUME;
          }
          break;
          case 1: {
            // Continue
            saveOrLoad(false);
            // Continue never goes past the last map, even when the saved index is higher.
            if (levelIndex >= MapLoader.MAP_FILES.length - 1) {
              levelIndex = MapLoader.MAP_FILES.length - 1;
            }
            state = STATE_RESUME;
          }
          break;
          case 2: {
            // How to play
            returnTo = display.getCurrent();
            display.setCurrent(Strings.HOW_TO_PLAY_FORM);
          }
          break;
          case 3: {
            // About
            returnTo = display.getCurrent();
            display.setCurrent(Strings.ABOUT_FORM);
          }
          break;
          case 4: {
            // Exit
            state = STATE_EXIT;
          }
          break;
        }
      } else
      // --------------------- Save menu -------------------------------------
      if (displayable == saveMenu) {
        switch (saveMenu.getSelectedIndex()) {
          case 0: {
            // Yes, then go on like No
            saveOrLoad(true);
          }
          case 1: {
            // No
            state = STATE_READY;
            display.setCurrent(this);
          }
          break;
        }
      } else
      // --------------------- Pause menu -------------------------------------
      if (displayable == pauseMenu) {
        switch (pauseMenu.getSelectedIndex()) {
          case 0: {
            // Continue
            resumeGame();
            display.setCurrent(this);
          }
          break;
          case 1: {
            // How to play
            returnTo = display.getCurrent();
            display.setCurrent(Strings.HOW_TO_PLAY_FORM);
          }
          break;
          case 2: {
            // Main menu
            state = STATE_MENU;
          }
          break;
        }
      }
    } else {
      if (displayable == Strings.DEMO_FORM) {
        // Return to the main menu
        state = STATE_MENU;
      } else {
        // Go back to the previous screen
        display.setCurrent(returnTo);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Input handling
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Handles the given action.
   *
   * @param action the pushed action
   * @param down   true to press, false to release
   */
  void handleKey(int action, boolean down) {
    try {
      if (down) {
        int dir = NO_PENDING;
        switch (action) {
          case KEY_LEFT:
            dir = 0;
            break;

          case KEY_RIGHT:
            dir = 1;
            break;

          case KEY_USE:
            useObject();
            return;
          case KEY_CHARGE:
            // Start charging if there is power left
            if (power > 0) {
              charging = true;
            }
            return;

          case KEY_PAUSE:
            // Pause is ignored while the end-of-level picture is shown.
            if (state == STATE_INTRO) {
              return;
            }
            showPauseMenu();
            return;
        }
        if (dir != NO_PENDING) {
          setPendingDir(dir);
        }
      } else {
        int dir = NO_PENDING;
        switch (action) {
          case KEY_LEFT:
            dir = 0;
            break;

          case KEY_RIGHT:
            dir = 1;
            break;
        }
        // If we've let go of the current key, unset it
        if ((dir != NO_PENDING) && (dir == pendingDir)) {
          setPendingDir(NO_PENDING);
        }
      }
    } catch (Exception e) {
      game.showError(e);
    }
  }

  /**
   * Called when the given key is pressed.
   *
   * @param c the key pressed
   */
  protected void keyPressed(int c) {
    handleKey(toAction(c), true);
  }

  /**
   * Called when the given key is released.
   *
   * @param c the key released
   */
  protected void keyReleased(int c) {
    handleKey(toAction(c), false);
  }

  /**
   * Returns the quadrant of the given point around the player.
   *
   * @param x the x coordinate to check
   * @param y the y coordinate to check
   * @return DIR_LEFT, DIR_RIGHT, DIR_DOWN or 4 for above
   */
  protected int pointerDirection(int x, int y) {
    // The player's center is converted from map to screen coordinates: view offset plus HUD plus
    // the position relative to the camera.
    int centerX = offsetX + (-cameraX + playerX + (playerWidth >> 1));
    int centerY = offsetY + hudHeight + (-cameraY + playerY + (playerHeight >> 1));
    int dx = x - centerX;
    int dy = y - centerY;

    // The two diagonals through the player's center split the screen into four parts. A click
    // below gives DIR_DOWN, one above gives 4, and the sides give left or right.
    return
        dy > dx
            ? dy > -dx ? DIR_DOWN : DIR_LEFT
            : dy > -dx ? DIR_RIGHT : 4;
  }

  /**
   * Called when the pointer is pressed.
   *
   * @param x the x coordinate at which the pointer was pressed
   * @param y the y coordinate at which the pointer was pressed
   */
  protected void pointerPressed(int x, int y) {
    // Use and charge act at once. Left and right are repeated each tick by update() while the
    // pointer is held.
    switch (pointerDirection(x, y)) {
      case DIR_DOWN:
        handleKey(KEY_USE, true);
        break;

      case 4:
        handleKey(KEY_CHARGE, true);
        break;
    }
    // Keep moving
    pointerDragged(x, y);
    pointerHeld = true;
  }

  /**
   * Called when the pointer is dragged.
   *
   * @param x the x coordinate of the drag location
   * @param y the y coordinate of the drag location
   */
  protected void pointerDragged(int x, int y) {
    pointerX = x;
    pointerY = y;
  }

  /**
   * Called when the pointer is released.
   *
   * @param x the x coordinate of the release location
   * @param y the y coordinate of the release location
   */
  protected void pointerReleased(int x, int y) {
    pointerHeld = false;
    // Stop moving
    setPendingDir(NO_PENDING);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Canvas methods
  ///////////////////////////////////////////////////////////////////////////

  /** Called when the canvas is shown. */
  protected void showNotify() {
    needsRepaint = true;
  }

  /** Called when the canvas is hidden; pauses a running level. */
  protected void hideNotify() {
    if (state == STATE_PLAYING) {
      // Changing the display in showPauseMenu hides the canvas again. The paused check keeps that
      // from opening the menu a second time.
      if (!paused) {
        showPauseMenu();
      }
    }
  }

  /**
   * Returns the action for the given key code, or the key code itself when no
   * action is mapped to it.
   *
   * @param keyCode the key code to convert
   * @return the corresponding action
   */
  public int toAction(int keyCode) {
    int code = keyCode;
    boolean firstPass = true;
    int action = getGameAction(code);

    // Negative (device specific) key codes use their game action, except FIRE
    if (code < 0 && action != 0 && action != Canvas.FIRE) {
      code = action;
    }

    // Try to find the key that maps to the code; for unmapped codes <= 0,
    // try again once with the game action
    while (true) {
      for (int i = 0; i < KEY_CODES.length; i++) {
        int[] anKeys = KEY_CODES[i];
        for (int j = 0; j < anKeys.length; j++) {
          if (anKeys[j] == code) {
            // KEY_ACTIONS holds ACT_ values, which handleKey tests against the KEY_ constants. The
            // two sets must keep equal values.
            return KEY_ACTIONS[j];
          }
        }
      }
      // Positive codes are tried once. An unmatched code of 0 or less is retried once with its
      // game action, if it has one.
      if (!firstPass || code > 0) {
        return code;
      }
      firstPass = false;
      if (action <= 0) {
        break;
      }
      code = action;
    }
    return code;
  }
}
