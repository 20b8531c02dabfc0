/*
 * Runs a side-scrolling platform shooter on a 208x208 canvas. One thread, started by start(), runs
 * init() to load images, sounds and the saved record, then calls tick() in an endless loop. Each
 * tick moves the player, lifts, bullets, enemies and pickups, then calls redraw(), which has
 * render() draw everything into mainBuffer and then has paint() copy it to the display. Key events
 * arrive on the event thread; they only set flags such as leftHeld and fireHeld or change menu
 * state, and tick() acts on those flags in the next frame. A game passes through menuState
 * screens, then the intro pages set by startLevel(), then resetLevel() and loadLevel(), which read
 * the map from maps.bin and fill four scroll buffers, and leaves through completeLevel(),
 * finishLevel() and checkHighScore(); progress and settings persist in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds all game state as flags and parallel arrays shared by the game thread and the key-event
 * thread. The key handlers, render() and paint() synchronize on this canvas; tick() itself does
 * not.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Visible height in pixels. tick() uses mapHeight * 24 - viewHeight as the largest scrollY, so
     * a 20-row map (480 px) can scroll down to 272.
     */
    public static int viewHeight;
    public static int playAreaHeight;
    public static int marginRight;
    public static int marginLeft;
    /**
     * Tiles drawn per buffer in each direction. Ten 24 px tiles cover 240 px, which fills a 208 px
     * buffer even when it starts 23 px into a tile. scroll() also uses viewTilesX to set the right
     * scroll limit.
     */
    public final int viewTilesX;
    public final int viewTilesY;
    private Thread thread;
    /**
     * Tick of the last call to scroll(). A second call in the same tick returns at once, so the
     * view moves at most one step per tick.
     */
    public long scrollTimer = 0L;
    /**
     * Amounts passed to scroll() on each tick that left or right is held.
     */
    public int scrollStepLeft = -6;
    public int scrollStepRight = 6;
    public int dpadScrollX = 115;
    public static int levelTrigger = -1;
    private static int loadScreenTime = 2000;
    private final int[] musicSegmentDurations = {1096, 1596, 1084, 3044};
    private final int[] musicSegmentOffsets = {553, 325, 439, 374};
    /**
     * render() points these at the two buffer images it repaints whenever the 2x2 buffer grid
     * shifts by one buffer.
     */
    public Graphics firstRefillGraphics;
    public Graphics secondRefillGraphics;
    /**
     * Map-pixel position of the top-left buffer in the grid. render() moves it in steps of 208 so
     * the view origin (scrollX, scrollY) stays inside the grid.
     */
    public int gridX = 0;
    public int gridY = 0;
    /**
     * Off-screen frame that render() draws into and paint() copies to the display.
     */
    private Image mainBuffer = Image.createImage(208, 208);
    /**
     * True while render() is filling mainBuffer; paint() yields until it is cleared.
     */
    private boolean isDrawing = false;
    public static String textInputString = null;
    /**
     * Which of the four bufferImages sits at each corner of the grid. When the grid shifts,
     * render() reassigns these indices instead of copying pixels.
     */
    private int topLeftBuffer = 0;
    private int topRightBuffer = 1;
    private int bottomLeftBuffer = 2;
    private int bottomRightBuffer = 3;
    /**
     * Map-pixel origin that each buffer was first painted from, set by initScrollBuffers().
     */
    private int[] bufferX = new int[4];
    private int[] bufferY = new int[4];
    /**
     * Guards initScrollBuffers() so the buffers are filled once per level load. resetLevel()
     * clears it before loadLevel() runs.
     */
    public boolean scrollInitialized = false;
    private Image[] bufferImages;
    public Graphics[] bufferImageGraphics;
    /**
     * Set when the last level is won. checkHighScore() then starts a fresh game through newGame()
     * and clears this flag.
     */
    private boolean gameCompleted = false;
    /**
     * Index into GameText.newsItems[level] while the intro pages show. Every key press advances
     * it, and tick() starts play once it runs past the end or reaches a page that begins with '%'.
     */
    private int newsPage = 0;
    /**
     * Tick of the last hit on an enemy of type 7, 12, 13 or 14. drawHealthBar() draws the bar red
     * during that same tick.
     */
    private long bossHitTime = 0L;
    /**
     * Set by completeLevel(). Once the current message has shown for 30 ticks, tick() calls
     * finishLevel(). hurtPlayer() ignores all damage while this is set.
     */
    private boolean levelComplete = false;
    /**
     * deadFlag starts the death animation. deathFrame indexes GameData.deathAnimFrames, and tick()
     * ends the game when it runs past the end of that table.
     */
    private boolean deadFlag = false;
    private int deathFrame = 0;
    /**
     * A single projectile launched by enemy type 7. It moves left 6 px per tick and steps 2 px per
     * tick toward rocketTargetY. lastRocketTime keeps launches at least 60 ticks apart.
     */
    private boolean rocketActive = false;
    private int rocketX = 0;
    private int rocketY = 0;
    private int rocketTargetY = 0;
    private long lastRocketTime = 0L;
    private int rocketFrame = 0;
    /**
     * Distance band that enemy type 7 keeps from the player. Closer than 72 px it moves right 4 px
     * per tick; farther than 96 px it moves left.
     */
    private int ed209NearDist = 72;
    private int ed209FarDist = 96;
    /**
     * Width in pixels of the green loading bar drawn by drawSplash(). setLoadProgress() caps it at
     * 206.
     */
    private int loadProgress = 0;
    /**
     * Index into GameData.badgeFrames, shared by the menu cursor and the pause cursor. Every draw
     * of either cursor advances it.
     */
    private int badgeFrame = 0;
    public int tickCount = 0;
    /**
     * Pause menu row: 0 resumes, 1 toggles sound, 2 asks to confirm exit. It wraps at
     * pauseMaxCursor.
     */
    private int pauseCursor = 0;
    private boolean confirmExit = false;
    public int pauseMaxCursor = 2;
    private boolean showLevelComplete = false;
    /**
     * Key sequence compared with the last four keys pressed during play. A match calls
     * completeLevel().
     */
    private final int[] cheatCode = {KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_NUM7};
    /**
     * Set after the level-complete screen is drawn, so later renders leave mainBuffer unchanged.
     */
    private boolean levelCompleteDrawn = false;
    /**
     * Indices of living enemies near the view, ended by -1 when there are fewer than 20. Rebuilt
     * by updateActiveEnemies(). The enemy loops in tick(), render(), the bullet code and the
     * explosion code all stop at the first -1.
     */
    private int[] activeEnemies = new int[20];
    private boolean playerRidingLift = false;
    /**
     * Set while enemy type 12 has run into the player; render() then draws two sparks at the
     * player's feet.
     */
    private boolean playerPushed = false;
    /**
     * Set by every key press. waitForKey() polls it so its wait can end early.
     */
    private boolean keyPressedFlag = false;
    /**
     * While true, lifts do not move. tick() skips updateLifts(), and updateLifts() checks the flag
     * again.
     */
    private boolean liftsFrozen = false;
    /**
     * Level 7 hazard: a carrier at (heliX, heliY) drifts or chases the player and releases an
     * object at (dropX, dropY) that falls 8 px per tick.
     */
    private int heliX = 0;
    private int heliY = 0;
    private int heliFrame = 0;
    private boolean heliChasing = false;
    private boolean dropFalling = false;
    private int dropX = 0;
    private int dropY = 0;
    /**
     * Even index into GameText.tutorialText. Each step shows two lines and advances by 2, up to
     * 14.
     */
    private int tutorialStep;
    private boolean surrenderHintShown;
    private Image splashImage;
    private Image publisherLogo;
    /**
     * Last four key codes pressed during play, oldest first.
     */
    private int[] cheatKeys = new int[4];
    /**
     * Hit spark drawn on the player until sparkUntil, displaced by a random -4 to 4 px in each
     * direction.
     */
    private boolean showPlayerSpark = false;
    private int sparkOffsetX = 0;
    private int sparkOffsetY = 0;
    /**
     * Vertical offset of the lift arrow. It moves 3 px per tick and turns around once it passes
     * ±3, so it swings 0, 3, 6, 3, 0, -3, -6, -3 and back to 0.
     */
    private int arrowBob = 0;
    private int arrowBobStep = 3;
    /**
     * Up to three centred message lines. tick() clears them 30 ticks after messageTime.
     */
    private String messageLine1 = null;
    private String messageLine2 = null;
    private String messageLine3 = null;
    private long messageTime = 0L;
    /**
     * Type-3 enemies freed on this level, compared with GameData.hostagesRequired[level].
     */
    private int hostagesFreed = 0;
    /**
     * Running sums of glyphWidths, built by buildGlyphOffsets() and restarting at index
     * fontSplitIndex.
     */
    private int[] glyphOffsets;
    private final int fontSplitIndex;
    /**
     * Six explosion slots. explosionFrame indexes GameData.explosionFrames, and a slot frees
     * itself near the end of that table.
     */
    private boolean[] explosionActive;
    private int[] explosionX;
    private int[] explosionY;
    private int[] explosionFrame;
    public Image logoImage;
    /**
     * -1 means no fade; any other value makes render() call drawFade() and return early. The pause
     * and exit overlays mask it with 0x64 and shift the result into the top byte of a colour.
     */
    private int fadeAlpha;
    /**
     * Set while the final-level win is being handled, so a further key press is not taken as
     * another level win.
     */
    private boolean finishingGame;
    /**
     * Value of onGround at the end of the previous tick.
     */
    private boolean wasOnGround;
    /**
     * Scenery objects from the map: position, type, whether destroyed, whether on screen this
     * tick, and hits left. A hit count of 999 means the object cannot be destroyed.
     */
    private int objectCount;
    private int[] objectX;
    private int[] objectY;
    private int[] objectType;
    private boolean[] objectAlive;
    private boolean[] objectVisible;
    private int[] objectHits;
    /**
     * Extra bytes read from the level record and kept here.
     */
    public byte[] mapExtraData;
    /**
     * Lift under the player's feet this tick, or -1. tick() fills it from findLift(false).
     */
    private int currentLift;
    /**
     * Set by hideNotify(). tick() turns it into a pause once more than three ticks have run.
     */
    private boolean pauseRequested;
    /**
     * Per-level values read from the map record.
     */
    private int[] levelParams;
    /**
     * Player height in pixels. Every floor and lift test uses it to find the feet.
     */
    private int playerHeight;
    /**
     * Moving platforms: x position, current top y, upper and lower travel limits, whether each one
     * is moving, and the direction of its current or next run.
     */
    public int liftCount;
    private Image[] liftImages;
    private int[] liftX;
    private int[] liftY;
    private int[] liftTopY;
    private int[] liftBottomY;
    private boolean[] liftActive;
    private boolean[] liftGoingDown;
    private Image clarenceBulletImage;
    private Image emilBulletImage;
    private Image ed209BulletImage;
    private Image rocketImage;
    private Image deathImage;
    private Image armsImage;
    private Image badgeImage;
    /**
     * Size of every enemy array, read from the level record.
     */
    private int enemyCount;
    /**
     * When true, resetLevel() keeps the current map instead of reloading it, then clears this
     * flag.
     */
    private boolean levelPreloaded;
    /**
     * Scroll offset, in lines, for text pages. It is 0 or negative, and drawTextPage() moves each
     * line up 12 px per step.
     */
    private int textScroll;
    /**
     * Set when the last level is beaten. tick() shows the closing message, waits, then goes to the
     * menu and the high-score check.
     */
    private boolean gameWon;
    /**
     * High-score name entry. letterIndex picks a character from "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-",
     * entryPos is the slot being edited (0 to 3), entryRank is the table row, and cursorBlink is a
     * 6-step blink counter.
     */
    private int letterIndex;
    private String[] entryLetters;
    private int entryPos;
    private int entryRank;
    private int cursorBlink;
    /**
     * The five best scores in descending order, with their three-letter names at the same indices.
     */
    public final int[] highScores;
    public final String[] highScoreNames;
    /**
     * Saved and loaded with the game record; nothing else in this class changes it.
     */
    public int savedFlags;
    /**
     * totalScore holds the banked points from finished levels. levelScore holds the current
     * level's points and is added to totalScore when the level is won or the game ends.
     */
    public int totalScore;
    public int levelScore;
    /**
     * Continues left, set from GameData.startContinues[difficulty] by newGame().
     */
    public int continuesLeft;
    public int difficulty;
    /**
     * Turns on the tutorial and surrender hints on level 0. Saved with the game record.
     */
    public boolean trainingText;
    /**
     * Wrapped lines of the current text page, with their y positions and heights, built by
     * setStoryText().
     */
    public int[] textLineHeights;
    public int[] textLineY;
    public String[] textLines;
    public GameMIDlet gameMidlet;
    public boolean isPaused;
    public Image splashScreenImage;
    public Image menuFont;
    public Image numericFont;
    public Image jetFlameImage;
    private boolean isGameRunning;
    private boolean isIntroScreen;
    /**
     * 2 shows the splash image, 3 shows the title with the loading bar, 0 shows neither. render()
     * draws the splash only while this is positive.
     */
    public int splashState;
    /**
     * Current menu screen, with 0 meaning gameplay. 1 is the main menu, 3 options, 4 the help
     * list, 5 high scores, 6 name entry, 7 to 12 help texts, 14 the about text, 15 exit
     * confirmation, 16 the play menu and 17 new-game confirmation.
     */
    public int menuState;
    /**
     * Highlighted menu row. handleMenuKey() wraps it between menuMin and menuMax.
     */
    public int menuCursor;
    public int menuMax;
    public int menuMin;
    private boolean levelWon;
    /**
     * Parallel enemy arrays, indexed by enemy number and sized by enemyCount. enemyState 2 is the
     * death animation. enemyFrame -1 means a state was just set; it becomes 0 on the next tick.
     * enemyParam holds per-type working data, such as the keep-away gap of type 6, the climb
     * direction of type 9 and the travel sign of type 12.
     */
    private boolean[] enemyAnimLoops;
    private boolean[] enemyAlive;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyType;
    private long[] enemyNextFire;
    private int[] enemyDir;
    private int[] enemyState;
    private int[] enemyFrame;
    private int[] enemyHealth;
    private long[] enemyHitUntil;
    private int[] enemyParam;
    private boolean[] enemySurrendered;
    private byte[] enemyVelX;
    private byte[] enemyVelY;
    /**
     * Tick until which the hit spark is drawn on the player.
     */
    private long sparkUntil;
    private boolean gameOver;
    /**
     * Twenty pickup slots. A pickup falls until pickupLanded is set, and a pickupExpire of -1
     * means it never expires.
     */
    private int[] pickupX;
    private int[] pickupY;
    private boolean[] pickupActive;
    private int[] pickupType;
    private boolean[] pickupLanded;
    private long[] pickupExpire;
    /**
     * Weapon 1 is the default, with unlimited shots. Weapons 2, 3 and 4 come from pickups and have
     * limited ammo.
     */
    private int maxHealth;
    private int health;
    private int weaponType;
    /**
     * Tick of the last accepted shot. fire() compares against it to enforce the weapon delay.
     */
    private long lastShotTime;
    /**
     * Twenty bullet slots. Positions and velocities are in hundredths of a pixel, so a velocity of
     * 1200 moves 12 px per tick. bulletOwner is -1 for the player's bullets and otherwise the
     * index of the enemy that fired.
     */
    private int[] bulletX;
    private int[] bulletY;
    private int[] bulletKind;
    private int[] bulletVelX;
    private int[] bulletVelY;
    private int[] bulletFrame;
    private int[] bulletOwner;
    private boolean[] bulletActive;
    /**
     * Shots left for weapons 2 to 4. tick() falls back to weapon 1 when this drops below zero.
     */
    private int ammo;
    /**
     * jumpTicks is ticks - jumpStart. jumpStart is set to the current tick when a jump starts, to
     * -20 when idle, and to ticks - 99 to end a jump, so a large jumpTicks means the player is not
     * rising.
     */
    private long jumpTicks;
    private long jumpStart;
    private boolean crouching;
    /**
     * Copies of input and lift state made every tick and drawn as text by render().
     */
    private boolean debugCrouch;
    private boolean debugRight;
    private boolean debugLeft;
    private boolean debugWasGround;
    private int debugLift;
    /**
     * Free-memory figures sampled every tick.
     */
    public long peakFreeMemory;
    public long lastFreeMemory;
    public long freeMemory;
    public String debugText;
    /**
     * Direction of the last walk key. Pressing that same direction while crouching stands the
     * player up.
     */
    public boolean lastMoveLeft;
    /**
     * Tile coordinates last tested by canMoveLeft() or canMoveRight().
     */
    public int wallTileY;
    public int wallTileX;
    public int wallTileAbove;
    /**
     * Map size in tiles and map height in pixels. map[x][y] holds the tile index from the file
     * minus one, so -1 is empty.
     */
    public int mapWidth;
    public int mapHeight;
    public int mapPixelHeight;
    private byte[][] map;
    /**
     * Shooting keys currently held. tick() fires on every tick one is held, subject to the weapon
     * delay.
     */
    private boolean fireHeld;
    private boolean shootUpLeftHeld;
    private boolean shootUpRightHeld;
    private boolean shootUpHeld;
    /**
     * Current level, 0 to 9. It is also the row used in every per-level GameData table.
     */
    public int level;
    /**
     * Look of the level: it picks the tileset, the number of solid tiles and the background image.
     */
    private int levelStyle;
    private int backgroundIndex;
    private boolean onGround;
    /**
     * Number of ticks run in the last second.
     */
    public long fps;
    public long lastFpsTime;
    public long lastFpsTick;
    /**
     * Shared random generator. nextInt() % n gives values from -(n-1) to n-1, which is why many
     * uses wrap it in Math.abs().
     */
    private static Random random = new Random();
    /**
     * Game clock in ticks. tick() adds one per frame, resetLevel() and returnToMenu() reset it,
     * and every timer field is compared with it.
     */
    private static long ticks = 0L;
    public boolean facingLeft;
    /**
     * Player animation. action indexes GameData.actionFrames, actionFrameIndex is the step within
     * it, and actionFrame is the resulting row of GameData.playerFrames. Action 0 is set while
     * walking, 1 while standing, 3 while crouching and 5 in the air; fire() sets 2, 4, 6, 7 and 8.
     */
    private boolean actionLoops;
    private int actionFrameIndex;
    private int action;
    private int actionFrame;
    private static Image robotTopsImage;
    private static Image robotBottomsImage;
    private static Image powerupsImage;
    private static Image ammoImage;
    private static Image laserImage;
    private static Image grenadeImage;
    private static Image arrowsImage;
    private static Image wheelsImage;
    private static Image[] backgroundImages;
    private static Image[] tilesetImages;
    private static Image infinityImage;
    private static Image weaponIconsImage;
    private static Image explosionImage;
    private static Image flamesImage;
    private static Image mediaBreakImage;
    private static Image bloodImage;
    private static Image sparkImage;
    private static Image[] enemyDeathImages = new Image[15];
    private static Image[] enemySurrenderImages = new Image[15];
    private static Image[] enemyImages = new Image[15];
    private static Image[] enemyLegImages = new Image[15];
    private static Image[] objectImages = new Image[15];
    /**
     * Anchor used for every image draw, so all coordinates are top-left corners.
     */
    public int anchor;
    /**
     * Player position on screen. playerX and playerY are these values plus scrollX and scrollY.
     */
    private static int playerScreenX;
    private static int playerScreenY;
    /**
     * Player position in map pixels, recomputed at the start of each tick from the scroll and
     * screen positions.
     */
    private int playerX;
    private int playerY;
    /**
     * Map-pixel position of the view's top-left corner.
     */
    private int scrollX;
    private int scrollY;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Width table read only by buildGlyphOffsets().
     */
    private final byte[] glyphWidths;

    /**
     * Sets defaults and the fixed 208x208 layout. Images, sounds and the saved record are loaded
     * later by init() on the game thread.
     */
    public GameCanvas(GameMIDlet gameMidlet) {
        fontSplitIndex = 29;
        explosionActive = new boolean[6];
        explosionX = new int[6];
        explosionY = new int[6];
        explosionFrame = new int[6];
        fadeAlpha = -1;
        finishingGame = false;
        wasOnGround = false;
        currentLift = -1;
        pauseRequested = false;
        playerHeight = 65;
        liftImages = new Image[3];
        levelPreloaded = false;
        textScroll = 0;
        gameWon = false;
        letterIndex = 1;
        entryLetters = new String[3];
        entryPos = 0;
        cursorBlink = 0;
        // Default score table, replaced by loadGame() when a saved record exists.
        highScores = new int[]{5000, 4000, 3000, 2000, 1000};
        highScoreNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA"};
        difficulty = 0;
        trainingText = true;
        isPaused = false;
        isGameRunning = false;
        isIntroScreen = false;
        splashState = 1;
        menuCursor = 0;
        menuMax = 5;
        menuMin = 0;
        levelWon = false;
        maxHealth = 100;
        lastShotTime = 0L;
        ammo = 0;
        // -20 puts jumpTicks well past every jump phase, so the player starts on the ground.
        jumpStart = -20L;
        crouching = false;
        peakFreeMemory = 0L;
        lastFreeMemory = 0L;
        freeMemory = 0L;
        debugText = null;
        lastMoveLeft = false;
        wallTileY = 0;
        wallTileX = 0;
        wallTileAbove = 0;
        fireHeld = false;
        shootUpLeftHeld = false;
        shootUpRightHeld = false;
        shootUpHeld = false;
        onGround = true;
        fps = 0L;
        lastFpsTime = 0L;
        lastFpsTick = 0L;
        facingLeft = false;
        actionLoops = false;
        actionFrame = 0;
        anchor = Graphics.TOP | Graphics.LEFT;
        leftHeld = false;
        rightHeld = false;
        glyphWidths = new byte[]{8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8,
                8, 8, 8, 8, 8, 8, 7, 7, 8, 8, 5, 6, 5, 8, 8, 4, 5, 8, 8, 8, 8, 8, 5, 4, 4, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 8, 8, 5, 6,
                5, 8, 8, 4, 5, 8, 8, 8, 8, 8, 5, 4, 4, 8, 8};
        setFullScreenMode(true);
        this.gameMidlet = gameMidlet;
        // These layout values are static, so every canvas shares them.
        viewHeight = 208;
        playAreaHeight = 178;
        viewTilesX = 10;
        viewTilesY = 10;
        marginRight = 156;
        marginLeft = 52;
    }

    /**
     * Clears every held direction and fire flag. It is called on level start, on death and from
     * hideNotify(), so a key released while the canvas was hidden does not stay held.
     */
    public final void releaseKeys() {
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        shootUpLeftHeld = false;
        shootUpRightHeld = false;
        shootUpHeld = false;
    }

    /**
     * Ends the held state of the released key: 4 and code -3 clear left, 6 and -4 clear right, 5
     * and -5 clear fire, and 1, 3 and 2 clear the upward shots. Synchronized with keyPressed() so
     * both update the flags under the same lock.
     */
    public final void keyReleased(int keyCode) {
        synchronized (this) {
            if (keyCode != KEY_NUM4 && keyCode != -3) {
                if (keyCode != -4 && keyCode != KEY_NUM6) {
                    if (keyCode != KEY_NUM5 && keyCode != -5) {
                        if (keyCode == KEY_NUM1) {
                            shootUpLeftHeld = false;
                        } else if (keyCode == KEY_NUM3) {
                            shootUpRightHeld = false;
                        } else if (keyCode == KEY_NUM2) {
                            shootUpHeld = false;
                        }
                    } else {
                        fireHeld = false;
                    }
                } else {
                    rightHeld = false;
                }
            } else {
                leftHeld = false;
            }
        }
    }

    /**
     * Key repeats are ignored; holding a key relies on the flags set in keyPressed() and cleared
     * in keyReleased().
     */
    public final void keyRepeated(int keyCode) {}

    // High score name entry: left/right cycle letters, fire confirms ("-" deletes, "_" is a blank)
    private final void handleNameEntryKey(int keyCode) {
        // Left steps letterIndex down and wraps from 0 to the last character, '-'. Right steps up
        // but wraps past '-' to 1, so wrapping rightward skips '_'. Fire stores the shown letter
        // and moves on, stores "_" for the blank, or, on '-', clears the slot and steps back one,
        // leaving '-' shown there. Pressing A, B and C in turn stores "ABC".
        if (keyCode != KEY_NUM4 && keyCode != -3) {
            if (keyCode != -4 && keyCode != KEY_NUM6) {
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    if (letterIndex == 0) {
                        entryLetters[entryPos] = "_";
                        entryPos++;
                        if (entryPos < 3) {
                            letterIndex = 1;
                            entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
                        }
                    } else if (letterIndex == "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1) {
                        if (entryPos > 0) {
                            entryLetters[entryPos] = "";
                            entryPos--;
                            entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
                        }
                    } else {
                        entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
                        entryPos++;
                        if (entryPos < 3) {
                            letterIndex = 1;
                            entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
                        }
                    }
                }
            } else {
                letterIndex++;
                if (letterIndex >= "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length()) {
                    letterIndex = 1;
                }
                entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
            }
        } else {
            letterIndex--;
            if (letterIndex < 0) {
                letterIndex = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1;
            }
            entryLetters[entryPos] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(letterIndex, letterIndex + 1);
        }
        // After the third slot, the name is stored at the new rank, the record is saved and the
        // score table is shown.
        if (entryPos >= 3) {
            highScoreNames[entryRank] = entryLetters[0] + entryLetters[1] + entryLetters[2];
            saveGame();
            menuState = 5;
        }
    }

    /**
     * Up and down move the pause cursor, wrapping between 0 and pauseMaxCursor. The select keys
     * act on the current row.
     */
    private final void handlePauseKey(int keyCode) {
        if (keyCode != -1 && keyCode != KEY_NUM2) {
            if (keyCode != -2 && keyCode != KEY_NUM8) {
                if (keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5) {
                    if (pauseCursor == 0) {
                        isPaused = false;
                        pauseRequested = false;
                    } else if (pauseCursor == 1) {
                        toggleSound();
                    } else if (pauseCursor == 2) {
                        confirmExit = true;
                    }
                }
            } else if (pauseCursor >= pauseMaxCursor) {
                pauseCursor = 0;
            } else {
                pauseCursor++;
            }
        } else if (pauseCursor <= 0) {
            pauseCursor = pauseMaxCursor;
        } else {
            pauseCursor--;
        }
    }

    /**
     * On the about text page (menuState 14), up and down scroll the text instead of moving the
     * cursor.
     */
    private final void handleMenuKey(int keyCode) {
        if (keyCode != -1 && keyCode != KEY_NUM2) {
            if (keyCode != -2 && keyCode != KEY_NUM8) {
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    selectMenuItem();
                } else if (keyCode == KEY_STAR) {
                    toggleSound();
                }
            } else if (menuState == 14) {
                textScroll--;
                // Scrolling stops when the last line is tenth from the top: with 15 lines the
                // lowest textScroll is -5.
                if (textScroll < -(textLines.length - 10)) {
                    textScroll = -(textLines.length - 10);
                }
            } else {
                menuCursor++;
                if (menuCursor > menuMax) {
                    menuCursor = menuMin;
                }
            }
        } else if (menuState == 14) {
            textScroll++;
            if (textScroll > 0) {
                textScroll = 0;
            }
        } else {
            menuCursor--;
            if (menuCursor < menuMin) {
                menuCursor = menuMax;
            }
        }
    }

    /**
     * findScoreRank() gives the first row the score beats. With the default table 5000 to 1000 and
     * a score of 3500, the rank is 2: rows 2 and 3 move down to 3 and 4, 1000 drops off, and row 2
     * takes 3500 while the name is entered on screen 6.
     */
    private final void checkHighScore() {
        entryRank = findScoreRank(totalScore);
        if (entryRank == -1) {
            menuState = 5;
        } else {
            for (int i = highScoreNames.length - 2; i >= entryRank; i--) {
                highScoreNames[i + 1] = highScoreNames[i];
                highScores[i + 1] = highScores[i];
            }
            highScores[entryRank] = totalScore;
            letterIndex = 1;
            entryLetters[0] = "A";
            entryLetters[1] = "";
            entryLetters[2] = "";
            entryPos = 0;
            cursorBlink = 0;
            menuState = 6;
        }
        // saveGame() runs before continuesLeft is zeroed, so the stored record keeps the continue
        // count that newGame() set.
        if (gameCompleted) {
            newGame();
            saveGame();
            continuesLeft = 0;
            gameCompleted = false;
        } else {
            saveGame();
        }
    }

    /**
     * Pressing 0 starts the lift under the player or reverses it. It does nothing in the tick a
     * jump starts, while a walk key is held, or unless the player stands well inside the lift:
     * with liftX 100, playerX must be between 96 and 125.
     */
    private final void useLift() {
        if (jumpStart >= ticks) {
            return;
        }
        if (!rightHeld && !leftHeld) {
            int lift = currentLift;
            if (lift != -1 && playerX + 5 > liftX[lift] && playerX + 36 + 10 < liftX[lift] + 72) {
                liftActive[lift] = true;
                playerRidingLift = true;
                jumpStart = -20L;
                if (liftGoingDown[lift]) {
                    liftGoingDown[lift] = false;
                } else {
                    liftGoingDown[lift] = true;
                }
            }
        }
    }

    /**
     * Finds a lift whose top is at the player's feet, or returns -1. Nothing is found in the first
     * 6 ticks of a jump, so the player can rise off a lift. With narrow set, the left margin is 19
     * instead of 35, which accepts more positions toward the lift's right end.
     */
    private final int findLift(boolean narrow) {
        if (action == 5 && jumpTicks < 6L) {
            return -1;
        }
        int leftEdge = 35;
        if (narrow) {
            leftEdge = 19;
        }
        for (int lift = 0; lift < liftCount; lift++) {
            if (playerX + 36 > liftX[lift] && playerX + leftEdge < liftX[lift] + 72) {
                int feet = playerY + playerHeight;
                // The feet must be at most a few pixels into the lift top, with depth counted from
                // 5 px above it. Standing on a lift puts the feet 4 px below liftY, so depth is 9,
                // which is inside the tolerance of 11 once jumpTicks reaches 6.
                int tolerance = 5;
                if (jumpTicks >= 6L) {
                    tolerance += 6;
                }
                int depth = feet - liftY[lift] + 5;
                if (depth > 0 && depth < tolerance) {
                    return lift;
                }
            }
        }
        return -1;
    }

    /**
     * Applies damage and decides what happens to the enemy. An enemy that can surrender does so on
     * a roll of 1 out of 0 to 4, even at zero health. Hitting an enemy that has already
     * surrendered kills it for no points, because its kill score is removed before killEnemy()
     * adds it back. Otherwise the enemy dies once its health reaches 0.
     */
    private final void damageEnemy(int enemy, int damage) {
        if (level == 4 && enemyType[enemy] == 14) {
            showMessage("Directive 4 - cannot", "arrest OCP managers", "");
            return;
        }
        int type = enemyType[enemy];
        if (type == 14 || type == 12 || type == 7 || type == 13) {
            bossHitTime = ticks;
        }
        enemyHealth[enemy] -= damage;
        // Gives two ticks of hit flash, drawn by render().
        enemyHitUntil[enemy] = ticks + 2L;
        int roll = Math.abs(random.nextInt() % 5);
        if (GameData.canSurrender[enemyType[enemy]] && roll == 1 && !enemySurrendered[enemy]) {
            enemySurrendered[enemy] = true;
            if (level == 0 && !surrenderHintShown && trainingText) {
                showMessage("Walk over an enemy ", "to arrest them");
                surrenderHintShown = true;
            }
        } else if (enemySurrendered[enemy]) {
            enemySurrendered[enemy] = false;
            levelScore -= SoundManager.killScore[enemyType[enemy]];
            killEnemy(enemy, false);
        } else if (enemyHealth[enemy] <= 0) {
            enemySurrendered[enemy] = false;
            killEnemy(enemy, true);
        }
    }

    /**
     * Runs each bullet through five stages in order: leaving the view or hitting walls, hitting
     * enemies, hitting the player, hitting objects, then moving. A bullet stopped in one stage
     * skips the later ones, because each stage checks bulletActive.
     */
    private final void updateBullets() {
        for (int bullet = 0; bullet < 20; bullet++) {
            // Stored positions are hundredths of a pixel, so 25000 is pixel 250, which is tile 10.
            int x = bulletX[bullet] / 100;
            int y = bulletY[bullet] / 100;
            int kind = bulletKind[bullet];
            if (bulletActive[bullet]) {
                int tileX = x / 24;
                int tileY = y / 24;
                // A bullet outside the view, allowing a 5 px margin at the sides, is dropped.
                if (x >= scrollX - 5 && x <= scrollX + 208 + 5 && y >= -208 && y <= scrollY + 208) {
                    // Grenades explode on any solid tile. Other bullets stop only when the tile
                    // above or below is also solid, so they fly through a ledge one tile tall.
                    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && isSolid(map[tileX][tileY])) {
                        if (kind == 1) {
                            bulletActive[bullet] = false;
                            spawnExplosion(x, y - 18, false);
                        }
                        int above = tileY - 1;
                        int below = tileY + 1;
                        if (above >= 0 && above < mapHeight && below >= 0 && below < mapHeight && tileX >= 0 && tileX < mapWidth) {
                            if (isSolid(map[tileX][above]) || isSolid(map[tileX][below])) {
                                bulletActive[bullet] = false;
                                if (kind == 1) {
                                    bulletActive[bullet] = false;
                                    spawnExplosion(x, y - 18, false);
                                }
                            }
                        }
                    }
                } else {
                    bulletActive[bullet] = false;
                }
            }
            // Only the player's bullets hit enemies, and never an enemy of type 3 or one that is
            // dying.
            for (int k = 0; k < 20; k++) {
                int enemy = activeEnemies[k];
                if (enemy == -1) {
                    break;
                }
                if (enemyAlive[enemy] && bulletActive[bullet] && bulletOwner[bullet] == -1 && enemyType[enemy] != 3
                        && enemyState[enemy] != 2) {
                    int frame = 0;
                    if (enemyFrame[enemy] != -1) {
                        frame = GameData.enemyAnims[enemyType[enemy]][enemyState[enemy]][enemyFrame[enemy]];
                    }
                    int spriteMode = GameData.enemySpriteMode[enemyType[enemy]];
                    int top = enemyY[enemy];
                    int topOffset = 0;
                    // Sprite mode 1 frames differ in height and are bottom-aligned, so the top of
                    // the hit box drops by the difference: a 70 px enemy showing a 50 px frame can
                    // only be hit from 20 px down.
                    if (spriteMode == 1) {
                        // Frames 99 and 100 depend on facing. Directions 5, 6 and 7 fold onto 3, 2
                        // and 1, and the folded direction is used as the frame.
                        if (frame == 99) {
                            int dir = enemyDir[enemy];
                            if (dir == 5) {
                                dir = 3;
                            } else if (dir == 6) {
                                dir = 2;
                            } else if (dir == 7) {
                                dir = 1;
                            }
                            frame = dir;
                        } else if (frame == 100) {
                            int dir = enemyDir[enemy];
                            if (dir == 5) {
                                dir = 3;
                            } else if (dir == 6) {
                                dir = 2;
                            } else if (dir == 7) {
                                dir = 1;
                            }
                            frame = dir;
                        }
                        topOffset = GameData.enemyHeight[enemyType[enemy]] - GameData.enemyFrameHeights[enemyType[enemy]][frame];
                    }
                    int hitTop = top + topOffset;
                    int left = enemyX[enemy];
                    int type = enemyType[enemy];
                    if (type == 4) {
                        left += GameData.enemyPartOffsets[type][enemyDir[enemy]][0];
                    }
                    // A surrendered type 1 enemy can be hit over its full height.
                    if (enemyType[enemy] == 1 && enemySurrendered[enemy]) {
                        hitTop = enemyY[enemy];
                    }
                    if (x > left + 2 && x < left + GameData.enemyWidth[enemyType[enemy]] && y + 4 > hitTop
                            && y < enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) {
                        // The first hit on a type 6 enemy that has no keep-away gap yet gives it a
                        // gap of 45 to 94 px and makes it attack at once.
                        if (enemyParam[enemy] == 0) {
                            if (enemyType[enemy] == 6) {
                                int distance = Math.abs(random.nextInt() % 50) + 45;
                                enemyParam[enemy] = distance;
                                enemyNextFire[enemy] = ticks;
                                enemyState[enemy] = 1;
                            }
                        }
                        // Types 7 and 12 take damage only in a zone near their top and away from
                        // their left edge. Hits elsewhere pass on with the bullet still active.
                        if (enemyType[enemy] == 7) {
                            if (y < enemyY[enemy] + 15 && x > enemyX[enemy] + 20) {
                                damageEnemy(enemy, 1);
                                bulletActive[bullet] = false;
                            }
                        } else if (enemyType[enemy] == 12) {
                            if (y < enemyY[enemy] + 20 && x > enemyX[enemy] + 15) {
                                damageEnemy(enemy, 1);
                                bulletActive[bullet] = false;
                            }
                        } else {
                            damageEnemy(enemy, 1);
                            bulletActive[bullet] = false;
                        }
                    }
                }
            }
            // Enemy bullets hit the player's 36 px wide body, whose top drops 23 px while
            // crouching. Damage depends on the type of the enemy that fired.
            if (bulletActive[bullet] && bulletOwner[bullet] != -1) {
                int crouchOffset = 0;
                if (crouching) {
                    crouchOffset = 23;
                }
                if (x > playerX && x < playerX + 36 && y > playerY + crouchOffset && y < playerY + playerHeight - 4) {
                    int type = enemyType[bulletOwner[bullet]];
                    hurtPlayer(SoundManager.contactDamage[type], true, true);
                    bulletActive[bullet] = false;
                    if (kind == 1) {
                        spawnExplosion(x, y, false);
                    }
                }
            }
            // Player bullets stop on the first visible object they meet. Objects with 999 hits
            // never break, and a broken type 2 object explodes and damages enemies.
            if (bulletActive[bullet] && bulletOwner[bullet] == -1) {
                for (int obj = 0; obj < objectCount; obj++) {
                    if (objectVisible[obj] && x > objectX[obj] && x < objectX[obj] + GameData.objectWidth[objectType[obj]]
                            && y + 4 > objectY[obj] && y < objectY[obj] + GameData.objectHeight[objectType[obj]]) {
                        bulletActive[bullet] = false;
                        if (objectHits[obj] != 999) {
                            objectHits[obj]--;
                            if (objectHits[obj] <= 0) {
                                objectAlive[obj] = false;
                                if (objectType[obj] == 2) {
                                    spawnExplosion(objectX[obj], objectY[obj] + 10, true);
                                }
                            }
                        }
                    }
                }
            }
            if (bulletActive[bullet]) {
                if (kind == 1) {
                    // grenades slow down horizontally and fall
                    if (Math.abs(bulletVelX[bullet]) < 2) {
                        // Grenade speed sideways: below 2 it stops, otherwise it shrinks by 16
                        // each tick.
                        bulletVelX[bullet] = 0;
                    } else if (bulletVelX[bullet] > 1) {
                        bulletVelX[bullet] -= 16;
                    } else if (bulletVelX[bullet] < -1) {
                        bulletVelX[bullet] += 16;
                    }
                    bulletFrame[bullet]++;
                    if (bulletFrame[bullet] >= GameData.bulletFrameCount[bulletKind[bullet]]) {
                        bulletFrame[bullet] = 0;
                    }
                    // Gravity adds 200 per tick until the vertical speed reaches 2100. A grenade
                    // thrown at -500 moves -300, then -100, and falls from the third tick on.
                    if (bulletVelY[bullet] < 2100) {
                        bulletVelY[bullet] += 200;
                    }
                }
                // Every active bullet moves by its velocity; grenades use the values just changed.
                bulletX[bullet] += bulletVelX[bullet];
                bulletY[bullet] += bulletVelY[bullet];
            }
        }
    }

    /**
     * Moves each running lift 5 px per tick. Outside level 7 it moves scrollY by the same amount,
     * so the rider stays fixed on screen. At an end stop the lift snaps to the limit and halts; on
     * level 7 it turns around instead, and it waits while enemy 0 is in state 1.
     */
    private final void updateLifts() {
        for (int lift = 0; lift < liftCount; lift++) {
            if (liftActive[lift] && !liftsFrozen && (level != 7 || enemyState[0] != 1)) {
                if (liftGoingDown[lift]) {
                    liftY[lift] += 5;
                    if (level != 7) {
                        scrollY += 5;
                    }
                    if (liftY[lift] > liftBottomY[lift]) {
                        // Taking the overshoot back from scrollY keeps the view matched to the
                        // clamped lift: reaching 303 with liftBottomY 300 pulls both back by 3.
                        int overshoot = Math.abs(liftY[lift] - liftBottomY[lift]);
                        scrollY -= overshoot;
                        liftY[lift] = liftBottomY[lift];
                        liftActive[lift] = false;
                        playerRidingLift = false;
                        if (level == 7) {
                            liftActive[lift] = true;
                            liftGoingDown[lift] = false;
                        }
                    }
                } else {
                    liftY[lift] -= 5;
                    if (level != 7) {
                        scrollY -= 5;
                    }
                    if (liftY[lift] < liftTopY[lift]) {
                        liftY[lift] = liftTopY[lift];
                        liftActive[lift] = false;
                        playerRidingLift = false;
                        if (level == 7) {
                            liftActive[lift] = true;
                            liftGoingDown[lift] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the event thread. Steps run in a fixed order: dismiss the level-complete screen,
     * drop keys during the death animation, check the key sequence, handle the lift key, then pass
     * the key to the handler for the current screen. The intro, exit confirmation, pause, name
     * entry and menus each consume the key before gameplay sees it.
     */
    public void keyPressed(int keyCode) {
        synchronized (this) {
            if (keyCode == -5) {
                textInputString = null;
            }
            keyPressedFlag = true;
            showLevelComplete = false;
            // During the death animation keys are dropped, unless the game is paused or play has
            // stopped.
            if (deadFlag && !isPaused && isGameRunning) {
                return;
            }
            if (isGameRunning) {
                // Shifts the stored keys left, appends this one, then compares all four with
                // cheatCode.
                for (int i = 1; i < cheatKeys.length; i++) {
                    cheatKeys[i - 1] = cheatKeys[i];
                }
                cheatKeys[cheatKeys.length - 1] = keyCode;
                boolean matched = true;
                for (int i = 0; i < cheatKeys.length; i++) {
                    if (cheatKeys[i] != cheatCode[i]) {
                        matched = false;
                    }
                }
                if (matched) {
                    completeLevel();
                }
            }
            if (keyCode == KEY_NUM0) {
                useLift();
            }
            if (keyCode == KEY_NUM1) {
                leftHeld = false;
                rightHeld = false;
            }
            // While up-left fire is held, walk keys are ignored.
            if ((keyCode == KEY_NUM4 || keyCode == -3 || keyCode == -4 || keyCode == KEY_NUM6) && shootUpLeftHeld) {
                return;
            }
            if (isIntroScreen) {
                newsPage++;
                return;
            }
            if (confirmExit) {
                if (keyCode == -7) {
                    confirmExit = false;
                } else if (keyCode == -6) {
                    returnToMenu();
                }
                return;
            }
            if (isPaused) {
                handlePauseKey(keyCode);
                return;
            }
            if (menuState == 6) {
                handleNameEntryKey(keyCode);
            } else if (menuState > 0) {
                handleMenuKey(keyCode);
            } else {
                // Any key on the level-complete screen banks levelScore. After level 9 the game
                // ends with gameWon; otherwise the next level is saved and its intro started.
                if (levelWon && !finishingGame) {
                    totalScore += levelScore;
                    if (level >= 9) {
                        isGameRunning = false;
                        finishingGame = true;
                        redraw();
                        gameWon = true;
                        gameCompleted = true;
                        continuesLeft = 0;
                        saveGame();
                        redraw();
                        return;
                    }
                    setLevel(level + 1);
                    isGameRunning = false;
                    saveGame();
                    redraw();
                    startLevel();
                    return;
                }
                if (gameOver && !finishingGame) {
                    return;
                }
                // Gameplay keys: 9, 7 and -1 jump; 8 and -2 crouch; 4 and -3 walk left; 6 and -4
                // walk right; 5 and -5 fire forward; 2, 3 and 1 shoot upward; -6 pauses; * toggles
                // sound. Each key sets its own flag and clears the flags it conflicts with.
                if (keyCode != KEY_NUM9 && keyCode != KEY_NUM7 && keyCode != -1) {
                    if (keyCode != KEY_NUM8 && keyCode != -2) {
                        if (keyCode != KEY_NUM4 && keyCode != -3) {
                            if (keyCode != -4 && keyCode != KEY_NUM6) {
                                if (keyCode != KEY_NUM5 && keyCode != -5) {
                                    if (keyCode == KEY_NUM2) {
                                        crouching = false;
                                        shootUpHeld = true;
                                        shootUpLeftHeld = false;
                                        shootUpRightHeld = false;
                                        fireHeld = false;
                                        leftHeld = false;
                                        rightHeld = false;
                                    } else if (keyCode == KEY_NUM3) {
                                        crouching = false;
                                        shootUpRightHeld = true;
                                        leftHeld = false;
                                        rightHeld = false;
                                    } else if (keyCode == KEY_NUM1) {
                                        crouching = false;
                                        shootUpLeftHeld = true;
                                        leftHeld = false;
                                        rightHeld = false;
                                    } else if (keyCode == -6) {
                                        if (!isPaused) {
                                            isPaused = true;
                                            pauseCursor = 0;
                                        } else {
                                            isPaused = false;
                                            pauseRequested = false;
                                        }
                                    } else if (keyCode == KEY_STAR && isGameRunning) {
                                        toggleSound();
                                    }
                                } else {
                                    fireHeld = true;
                                    leftHeld = false;
                                    shootUpLeftHeld = false;
                                    rightHeld = false;
                                    shootUpRightHeld = false;
                                }
                            } else {
                                if (crouching && !lastMoveLeft) {
                                    crouching = false;
                                }
                                rightHeld = true;
                                lastMoveLeft = false;
                                shootUpHeld = false;
                                shootUpLeftHeld = false;
                                shootUpRightHeld = false;
                                fireHeld = false;
                            }
                        } else if (ticks > 3L) {
                            if (crouching && lastMoveLeft) {
                                crouching = false;
                            }
                            leftHeld = true;
                            lastMoveLeft = true;
                            shootUpHeld = false;
                            shootUpLeftHeld = false;
                            shootUpRightHeld = false;
                            fireHeld = false;
                        }
                    } else if (onGround) {
                        if (crouching) {
                            setAction(1, true);
                            crouching = false;
                        } else {
                            setAction(3, true);
                            crouching = true;
                        }
                    }
                } else if (crouching) {
                    crouching = false;
                    setAction(1, true);
                } else if (!playerRidingLift && onGround && action == 1) {
                    int lift = findLift(false);
                    if (lift == -1 || lift != -1 && !liftActive[lift]) {
                        onGround = false;
                        jumpStart = ticks;
                        jumpTicks = 0L;
                        setAction(5, true);
                    }
                }
            }
        }
    }

    /**
     * Accepts a shot once the weapon delay has passed and sets the matching shooting animation;
     * playerShoot() spawns the bullets in the same tick. Delays are 8 ticks by default, 11 for
     * weapon 2, 4 for weapon 3 and 0 for weapon 4, so weapon 3 fires every 200 ms at 50 ms per
     * tick.
     */
    private final void fire(int keyCode) {
        int delay = 8;
        if (weaponType == 2) {
            delay = 11;
        } else if (weaponType == 3) {
            delay = 4;
        } else if (weaponType == 4) {
            delay = 0;
        }
        if (ticks - lastShotTime < delay) {
            return;
        }
        lastShotTime = ticks;
        if (keyCode == KEY_NUM1) {
            facingLeft = true;
            setAction(7, false);
        } else if (keyCode == KEY_NUM3) {
            facingLeft = false;
            setAction(7, false);
        } else if (keyCode == KEY_NUM2) {
            setAction(6, false);
        } else if (keyCode == KEY_NUM5 || keyCode == -5) {
            if (!onGround) {
                setAction(8, false);
            } else if (crouching) {
                setAction(4, false);
            } else {
                setAction(2, false);
            }
        }
    }

    /**
     * Spawns a bullet when the enemy's current animation frame is one of the firing frames for its
     * type, so the fire rate follows the animation. Dying or surrendered enemies never fire.
     * Directions below 5 count as facing left.
     */
    private final void enemyShoot(int enemy) {
        if (enemyState[enemy] != 2 && !enemySurrendered[enemy]) {
            boolean faceLeft = false;
            int x = enemyX[enemy];
            int y = enemyY[enemy];
            int dir = enemyDir[enemy];
            int type = enemyType[enemy];
            byte bulletType = GameData.enemyBulletType[type];
            if (dir < 5) {
                faceLeft = true;
            }
            // Type 1 fires on frame 8 of state 1, from 57 px ahead and 21 px down.
            if (type == 1 && enemyState[enemy] == 1 && enemyFrame[enemy] == 8) {
                if (faceLeft) {
                    dir = 6;
                    x -= 57;
                    y += 21;
                    spawnBullet(x + GameData.enemyWidth[type], y, -1050, 0, bulletType, enemy, dir);
                } else {
                    x += 57;
                    y += 21;
                    dir = 2;
                    spawnBullet(x, y, 1050, 0, bulletType, enemy, dir);
                }
            }
            if (type == 9) {
                if (enemyState[enemy] == 1 && enemyFrame[enemy] == 1) {
                    int shotY = y + GameData.enemyFrameHeights[type][0] / 2;
                    if (faceLeft) {
                        spawnBullet(x - GameData.enemyWidth[type], shotY, -1050, 0, bulletType, enemy, 2);
                    } else {
                        spawnBullet(x + GameData.enemyWidth[type], shotY, 1050, 0, bulletType, enemy, 6);
                    }
                }
            } else if (type == 11) {
                // Type 11 fires diagonally downward on frames 1, 3 and 5.
                if (enemyState[enemy] == 1 && (enemyFrame[enemy] == 1 || enemyFrame[enemy] == 3 || enemyFrame[enemy] == 5)) {
                    int shotX = x + GameData.enemyWidth[type] / 2;
                    int shotY = y + GameData.enemyFrameHeights[type][0] / 2;
                    if (faceLeft) {
                        spawnBullet(shotX, shotY, -1050, 1050, bulletType, enemy, 3);
                    } else {
                        spawnBullet(shotX, shotY, 1050, 1050, bulletType, enemy, 5);
                    }
                }
            } else if (type == 10) {
                // Type 10 drops a shot straight down on every frame of state 1.
                if (enemyState[enemy] == 1) {
                    spawnBullet(x + GameData.enemyWidth[type] / 2, y + GameData.enemyFrameHeights[type][0] / 2, 0, 1050,
                            bulletType, enemy, 4);
                }
            } else if (type == 13) {
                // Type 13 fires low and leftward on frames 6 and 9 of state 1, and throws a
                // grenade (kind 1) on frame 6 of state 5. nextInt() % 100 lies in -99 to 99, so
                // the gentler throw is chosen about 65% of the time.
                if (enemyState[enemy] == 1 && (enemyFrame[enemy] == 6 || enemyFrame[enemy] == 9)) {
                    int shotX = enemyX[enemy];
                    int shotY = enemyY[enemy] + GameData.enemyFrameHeights[type][0] / 3 * 2 + 15;
                    spawnBullet(shotX, shotY, -600, 500, bulletType, enemy, 3);
                } else if (enemyState[enemy] == 5 && enemyFrame[enemy] == 6) {
                    if (random.nextInt() % 100 < 30) {
                        spawnBullet(x, y, -1000, -500, 1, enemy, dir);
                    } else {
                        spawnBullet(x, y, -1200, -600, 1, enemy, dir);
                    }
                }
            } else if (type == 7) {
                // Type 7 fires three times per attack, on frames 2, 8 and 14.
                if (enemyState[enemy] == 1 && (enemyFrame[enemy] == 2 || enemyFrame[enemy] == 8 || enemyFrame[enemy] == 14)) {
                    spawnBullet(enemyX[enemy] - 11, enemyY[enemy] + GameData.enemyHeight[7] / 2 - 2, -600, 300, bulletType,
                            enemy, 2);
                }
            } else if (type == 12) {
                if (enemyFrame[enemy] == 4 || enemyFrame[enemy] == 6 || enemyFrame[enemy] == 8 || enemyFrame[enemy] == 10) {
                    spawnBullet(x - 2, y + 17, -500, 260, bulletType, enemy, 3);
                }
                // On frame 1 type 12 picks a travel direction. nextInt() % 2 is 0, 1 or -1, and
                // everything except 1 becomes -1, so it heads right about a quarter of the time.
                // Within 30 px of a map edge, the direction is forced to point back inward.
                if (enemyFrame[enemy] == 1) {
                    enemyParam[enemy] = random.nextInt() % 2;
                    if (enemyParam[enemy] != 1) {
                        enemyParam[enemy] = -1;
                    }
                    if (enemyX[enemy] + GameData.enemyWidth[12] > mapWidth * 24 - 30) {
                        enemyParam[enemy] = -1;
                    } else if (enemyX[enemy] < 30) {
                        enemyParam[enemy] = 1;
                    }
                }
            } else if (type == 6) {
                // && binds tighter than ||, so on level 9 frames 4 and 6 also fire, and on every
                // level frames 2 and 8 do.
                if (level == 9 && enemyState[enemy] == 1 && (enemyFrame[enemy] == 4 || enemyFrame[enemy] == 6)
                        || enemyState[enemy] == 1 && (enemyFrame[enemy] == 2 || enemyFrame[enemy] == 8)) {
                    if (faceLeft) {
                        spawnBullet(x, y + 3, -1050, 0, bulletType, enemy, 6);
                    } else {
                        spawnBullet(x + GameData.enemyWidth[type], y + 3, 1050, 0, bulletType, enemy, 2);
                    }
                } else if (level == 9 && enemyState[enemy] == 5 && (enemyFrame[enemy] == 4 || enemyFrame[enemy] == 6)
                        || enemyState[enemy] == 5 && (enemyFrame[enemy] == 2 || enemyFrame[enemy] == 8)) {
                    // Shots from state 5 leave 15 px lower.
                    y += 15;
                    if (faceLeft) {
                        spawnBullet(x, y + 3, -1050, 0, bulletType, enemy, 6);
                    } else {
                        spawnBullet(x + GameData.enemyWidth[type], y + 3, 1050, 0, bulletType, enemy, 2);
                    }
                }
            } else if (type == 14) {
                if (level == 9 && enemyState[enemy] == 1 && enemyFrame[enemy] == 4) {
                    if (enemyDir[enemy] == 2) {
                        spawnBullet(x - 12, y + 12, -1050, 0, bulletType, enemy, dir);
                    } else {
                        spawnBullet(x + 12, y + 12, 1050, 0, bulletType, enemy, dir);
                    }
                }
            } else if (type == 13) {
                if (enemyState[enemy] == 1) {
                    liftsFrozen = true;
                } else {
                    liftsFrozen = false;
                }
            } else if (type != 0 && type != 4) {
                // Types 2 and 8 lob their shots upward.
                if (type == 2) {
                    if (enemyState[enemy] == 1 && enemyFrame[enemy] == 10) {
                        x -= 15;
                        y -= 5;
                        if (faceLeft) {
                            spawnBullet(x, y, -900, -900, bulletType, enemy, dir);
                        } else {
                            spawnBullet(x + GameData.enemyWidth[type], y + 3, 900, -900, bulletType, enemy, dir);
                        }
                    }
                } else if (type == 8 && enemyState[enemy] == 1 && enemyFrame[enemy] == 3) {
                    x -= 15;
                    y -= 5;
                    spawnBullet(x, y, 0, -900, bulletType, enemy, dir);
                }
            } else if (enemyState[enemy] == 1
                    && (type == 4 && enemyFrame[enemy] == 1 || type == 0 && (enemyFrame[enemy] == 1 || enemyFrame[enemy] == 3 || enemyFrame[enemy] == 5))) {
                // aimed shot in one of eight directions
                int shotX = enemyX[enemy] - 20;
                // Aims in eight directions for types 0 and 4: 0 is up, 2 left, 4 down, 6 right,
                // and odd values are diagonals. Each case sets the velocity and a muzzle offset. A
                // diagonal of 750 on both axes gives about 1061, close to the straight speed of
                // 1050.
                int shotY = enemyY[enemy] + 38;
                int velX = 0;
                int velY = 0;
                int straight = 1050;
                int diagonal = 750;
                if (dir == 0) {
                    velX = 0;
                    velY = -straight;
                    shotX += 32;
                    shotY += 0;
                } else if (dir == 1) {
                    velX = -diagonal;
                    velY = -diagonal;
                    shotX += 5;
                    shotY += 0;
                } else if (dir == 2) {
                    velX = -straight;
                    velY = 0;
                    shotX += 0;
                    shotY += 18;
                } else if (dir == 3) {
                    velX = -diagonal;
                    velY = diagonal;
                    shotX += 10;
                    shotY += 47;
                } else if (dir == 4) {
                    velX = 0;
                    velY = straight;
                    shotX += 38;
                    shotY += 55;
                } else if (dir == 5) {
                    velX = diagonal;
                    velY = diagonal;
                    shotX += 54;
                    shotY += 47;
                } else if (dir == 6) {
                    velX = straight;
                    velY = 0;
                    shotX += 54;
                    shotY += 18;
                } else if (dir == 7) {
                    velX = diagonal;
                    velY = -diagonal;
                    shotX += 49;
                    shotY += 0;
                }
                // Extra muzzle corrections for each type's sprite.
                if (type == 4) {
                    if (dir != 3 && dir != 4) {
                        shotX += 12;
                    } else {
                        shotX -= 10;
                    }
                }
                if (type == 0) {
                    if (dir == 3) {
                        shotX -= 9;
                    } else if (dir == 4) {
                        shotX -= 14;
                    } else if (dir == 5) {
                        shotX += 9;
                    }
                }
                spawnBullet(shotX, shotY, velX, velY, bulletType, enemy, dir);
            }
        }
    }

    /**
     * Spawns the player's bullets on the first step of a shooting action. Weapon 4 fires bullet
     * kind 2 and the others fire kind 0. Weapon 2 fires three bullets and adds 2 ammo back, so
     * each spread costs 1 ammo, since spawnBullet() takes one per bullet.
     */
    private final void playerShoot() {
        if (actionFrameIndex == 0 && action != 1 && action != 0 && action != 3 && action != 5) {
            int bulletType;
            if (weaponType == 4) {
                bulletType = 2;
            } else {
                bulletType = 0;
            }
            if (action != 2 && action != 4 && action != 8) {
                // Action 6 shoots straight up at 12 px per tick.
                if (action == 6) {
                    int dir = 0;
                    int shotX;
                    int shotY;
                    int velX;
                    int velY;
                    if (!facingLeft) {
                        shotX = playerX + 25;
                        shotY = playerY - 4;
                        velX = 0;
                        velY = -1200;
                    } else {
                        shotX = playerX + 16;
                        shotY = playerY - 3;
                        velX = 0;
                        velY = -1200;
                    }
                    spawnBullet(shotX, shotY, velX, velY, bulletType, -1, dir);
                    if (weaponType == 2) {
                        ammo += 2;
                        spawnBullet(shotX + 1, shotY, velX + 300, velY, bulletType, -1, dir);
                        spawnBullet(shotX - 1, shotY, velX - 300, velY, bulletType, -1, dir);
                    }
                } else if (action == 7) {
                    // Action 7 shoots diagonally upward. 857 on each axis is about 12 px per tick
                    // along the diagonal.
                    if (!facingLeft) {
                        int dir = 7;
                        int shotX = playerX + 59 - 23;
                        int shotY = playerY + 9;
                        int velX = 857;
                        int velY = -857;
                        spawnBullet(shotX, shotY, velX, velY, bulletType, -1, dir);
                        if (weaponType == 2) {
                            ammo += 2;
                            spawnBullet(shotX + 1, shotY + 1, velX + 100, velY + 100, bulletType, -1, dir);
                            spawnBullet(shotX - 1, shotY - 1, velX - 100, velY - 100, bulletType, -1, dir);
                        }
                    } else {
                        int dir = 1;
                        int shotX = playerX - 1;
                        int shotY = playerY + 8;
                        int velX = -857;
                        int velY = -857;
                        spawnBullet(shotX, shotY, velX, velY, bulletType, -1, dir);
                        if (weaponType == 2) {
                            ammo += 2;
                            spawnBullet(shotX, shotY + 1, velX + 200, velY - 200, bulletType, -1, dir);
                            spawnBullet(shotX, shotY - 1, velX - 200, velY + 200, bulletType, -1, dir);
                        }
                    }
                }
            } else {
                // Forward shots (actions 2, 4 and 8) leave at chest height, 14 px lower when
                // crouching.
                int shotY = playerY + 24;
                if (action == 4) {
                    shotY += 14;
                }
                int shotX;
                int dir;
                if (!facingLeft) {
                    shotX = playerX + 59 - 12;
                    dir = 6;
                } else {
                    dir = 2;
                    shotX = playerX - 5;
                }
                if (actionFrameIndex == 0) {
                    int velX;
                    int velY;
                    if (!facingLeft) {
                        velX = 1200;
                        velY = 0;
                    } else {
                        velX = -1200;
                        velY = 0;
                    }
                    spawnBullet(shotX, shotY, velX, velY, bulletType, -1, dir);
                    if (weaponType == 2) {
                        ammo += 2;
                        spawnBullet(shotX, shotY + 1, velX, velY + 300, bulletType, -1, dir);
                        spawnBullet(shotX, shotY - 1, velX, velY - 300, bulletType, -1, dir);
                    }
                }
            }
        }
    }

    // Positions are stored multiplied by 100; owner -1 means the player
    private final void spawnBullet(int x, int y, int velX, int velY, int kind, int owner, int frame) {
        // Each player shot plays a sound and uses one ammo. With weapon 1, ammo dips to -1 and
        // tick() resets it to 0 in the same tick. Only the first free slot of the 20 is used;
        // setting slot to 20 ends the loop. When every slot is busy the bullet is dropped and no
        // ammo is taken.
        if (owner == -1) {
            if (weaponType == 4) {
                SoundManager.playSfx(1);
            } else if (weaponType == 3) {
                SoundManager.playSfx(2);
            } else if (weaponType == 2) {
                SoundManager.playSfx(2);
            } else {
                SoundManager.playSfx(2);
            }
        }
        for (int slot = 0; slot < 20; slot++) {
            if (!bulletActive[slot]) {
                if (owner == -1) {
                    ammo--;
                }
                bulletActive[slot] = true;
                bulletX[slot] = x * 100;
                bulletY[slot] = y * 100;
                bulletVelX[slot] = velX;
                bulletVelY[slot] = velY;
                bulletKind[slot] = kind;
                bulletOwner[slot] = owner;
                bulletFrame[slot] = frame;
                slot = 20;
            }
        }
    }

    /**
     * Draws a region from the top of the image, starting at offsetY, turned by rotation: 1 turns
     * 90 degrees, 2 turns 180, and any other non-zero value turns 270.
     */
    private void drawRegionTransformed(Graphics graphics, Image image, int x, int y, int frame, int width, int height,
            int rotation, int offsetY) {
        int transform = Sprite.TRANS_NONE;
        if (rotation != 0) {
            if (rotation == 1) {
                transform = Sprite.TRANS_ROT90;
            } else if (rotation == 2) {
                transform = Sprite.TRANS_ROT180;
            } else {
                transform = Sprite.TRANS_ROT270;
            }
        }
        graphics.drawRegion(image, 0, offsetY, width, height, transform, x, y, anchor);
    }

    // Draws one cell of a sprite sheet laid out in columns of frames
    private void drawTile(Graphics graphics, Image image, int x, int y, int frame, int width, int height, boolean flip) {
        // Frames run down each column first. rows is the sheet height divided by the cell height,
        // so frame 4 in a sheet three 18 px cells tall is column 1, row 1. The whole sheet is
        // drawn shifted by that cell's offset, and the clip leaves only the cell visible.
        int[] clip = saveClip(graphics);
        graphics.setClip(x, y, width, height);
        int rows = image.getHeight() / height;
        int column = frame / rows;
        int row = frame % rows;
        if (flip) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - column * width, y - row * height, anchor);
        } else {
            graphics.drawImage(image, x - column * width, y - row * height, anchor);
        }
        restoreClip(graphics, clip);
    }

    /**
     * Draws one frame of a single-column strip whose frames have different heights. The caller
     * passes the frame's top offset, and the clip limits drawing to width by height.
     */
    private final void drawStrip(Graphics graphics, Image image, int x, int y, int frame, int width, int height, boolean flip,
            int offsetY) {
        int[] clip = saveClip(graphics);
        graphics.setClip(x, y, width, height);
        if (flip) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y - offsetY, anchor);
        } else {
            graphics.drawImage(image, x, y - offsetY, anchor);
        }
        restoreClip(graphics, clip);
    }

    /**
     * The clip is saved and restored around each clipped draw, so nested draws do not leave a
     * smaller clip behind.
     */
    private static int[] saveClip(Graphics graphics) {
        int[] clip = new int[4];
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
        return clip;
    }

    private static void restoreClip(Graphics graphics, int[] clip) {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Splash state 2 centres the splash image on black. State 3 draws the title and a 5 px loading
     * bar loadProgress pixels wide.
     */
    private void drawSplash(Graphics graphics) {
        if (splashState == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            int x = (208 - splashScreenImage.getWidth()) / 2;
            int y = (208 - splashScreenImage.getHeight()) / 2;
            graphics.drawImage(splashScreenImage, x, y, anchor);
        } else if (splashState == 3) {
            drawTitleScreen(graphics, true);
            graphics.setColor(0, 255, 0);
            graphics.fillRect(17, 173, loadProgress, 5);
        }
    }

    /**
     * Draws the current menu screen. Item rows sit at y = 80 + 16 per row, matching
     * drawMenuCursor(), so menuCursor n points at item n.
     */
    private final void drawMenu(Graphics graphics) {
        if (menuState == 1) {
            drawMenuBackground(graphics);
            drawMenuCursor(graphics);
            drawMenuText(graphics, "PLAY", 30, 80);
            drawMenuText(graphics, "HIGH SCORE", 30, 96);
            drawMenuText(graphics, "HELP", 30, 112);
            drawMenuText(graphics, "OPTIONS", 30, 128);
            drawMenuText(graphics, "ABOUT", 30, 144);
            drawMenuText(graphics, "EXIT", 30, 160);
        } else if (menuState == 4) {
            drawMenuBackground(graphics);
            drawMenuCursor(graphics);
            drawMenuText(graphics, "Overview", 30, 80);
            drawMenuText(graphics, "Moving", 30, 96);
            drawMenuText(graphics, "Actions", 30, 112);
            drawMenuText(graphics, "Shooting", 30, 128);
            drawMenuText(graphics, "General", 30, 144);
            drawMenuText(graphics, "Back", 30, 160);
        } else if (menuState == 17) {
            drawMenuBackground(graphics);
            drawMenuCursor(graphics);
            drawMenuText(graphics, "Are you sure?", 30, 40);
            drawMenuText(graphics, "Yes", 30, 80);
            drawMenuText(graphics, "No", 30, 96);
        } else if (menuState == 15) {
            drawMenuBackground(graphics);
            drawMenuCursor(graphics);
            drawMenuText(graphics, "Are you sure?", 30, 40);
            drawMenuText(graphics, "Yes", 30, 80);
            drawMenuText(graphics, "No", 30, 96);
        } else if (menuState == 16) {
            // With continues left the play menu has three rows, otherwise two; selectMenuItem()
            // acts on the same rows.
            if (continuesLeft > 0) {
                drawMenuBackground(graphics);
                drawMenuCursor(graphics);
                drawMenuText(graphics, "CONTINUES: " + continuesLeft, 30, 50);
                drawMenuText(graphics, "New Game", 30, 80);
                drawMenuText(graphics, "Continue Game", 30, 96);
                drawMenuText(graphics, "Back", 30, 112);
            } else {
                drawMenuBackground(graphics);
                drawMenuCursor(graphics);
                drawMenuText(graphics, "New Game", 30, 80);
                drawMenuText(graphics, "Back", 30, 96);
            }
        } else if (menuState != 10 && menuState != 12 && menuState != 8 && menuState != 9 && menuState != 7 && menuState != 14) {
            if (menuState == 5) {
                drawMenuBackground(graphics);
                int x = 10;
                graphics.setColor(255, 255, 0);
                for (int i = 0; i < highScores.length; i++) {
                    int y = 65 + i * 22;
                    if (highScoreNames[i] == null) {
                        highScoreNames[i] = "AAA";
                    }
                    drawMenuText(graphics, highScoreNames[i], x, y);
                    // Scores are right-aligned to x 193 using textWidth().
                    drawMenuText(graphics, Integer.toString(highScores[i]), 193 - textWidth("" + highScores[i]), y);
                }
            } else if (menuState == 11) {
                drawTextPage(graphics);
            } else if (menuState == 6) {
                int x = 10;
                drawMenuBackground(graphics);
                graphics.setColor(255, 255, 0);
                for (int i = 0; i < highScores.length; i++) {
                    int y = 65 + i * 22;
                    if (i != entryRank) {
                        if (highScoreNames[i] == null) {
                            highScoreNames[i] = "AAA";
                        }
                        drawMenuText(graphics, highScoreNames[i], x, y);
                        drawMenuText(graphics, Integer.toString(highScores[i]), 193 - textWidth("" + highScores[i]), y);
                    }
                }
                int entryY = 65 + entryRank * 22;
                int letterX = x;
                for (int i = 0; i < 3; i++) {
                    if (i == entryPos) {
                        // the letter being edited blinks
                        if (cursorBlink < 3) {
                            // The letter being edited shows for 3 renders and is hidden for the
                            // next 3.
                            cursorBlink++;
                            drawMenuText(graphics, entryLetters[i], letterX, entryY);
                        } else {
                            cursorBlink++;
                            if (cursorBlink >= 6) {
                                cursorBlink = 0;
                            }
                        }
                    } else {
                        drawMenuText(graphics, entryLetters[i], letterX, entryY);
                    }
                    letterX += 10;
                }
                drawMenuText(graphics, Integer.toString(highScores[entryRank]), 193 - textWidth("" + highScores[entryRank]),
                        entryY);
            } else if (menuState == 3) {
                drawMenuBackground(graphics);
                drawMenuCursor(graphics);
                int y = 80;
                drawMenuText(graphics, "SOUND:", 17, y);
                if (SoundManager.isSfxEnabled()) {
                    drawMenuText(graphics, "ON", 208 - (textWidth("ON") + 5), y);
                } else {
                    drawMenuText(graphics, "OFF", 208 - (textWidth("OFF") + 5), y);
                }
                y += 16;
                drawMenuText(graphics, "Music:", 17, y);
                if (SoundManager.isAmbientEnabled()) {
                    drawMenuText(graphics, "ON", 208 - (textWidth("ON") + 5), y);
                } else {
                    drawMenuText(graphics, "OFF", 208 - (textWidth("OFF") + 5), y);
                }
                y += 16;
                drawMenuText(graphics, "Training Text:", 17, y);
                if (trainingText) {
                    drawMenuText(graphics, "ON", 208 - (textWidth("ON") + 5), y);
                } else {
                    drawMenuText(graphics, "OFF", 208 - (textWidth("OFF") + 5), y);
                }
                y += 16;
                drawMenuText(graphics, "Back", 17, y);
            }
        } else {
            // Screens 7 to 12 and 14 are wrapped text pages.
            drawMenuBackground(graphics);
            drawTextPage(graphics);
        }
    }

    private final void drawGameOver(Graphics graphics) {
        drawMessageBox(graphics, "Bad News! Robocop has been destroyed by Clarence's gang. ");
    }

    /**
     * Draws only once per level. Later calls return here, so mainBuffer keeps the finished screen.
     */
    private final void drawLevelComplete(Graphics graphics) {
        if (levelCompleteDrawn) {
            return;
        }
        levelCompleteDrawn = true;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawCentered(graphics, "Level Complete", 25);
        drawFont(graphics, "Level Score:", 10, 70);
        drawFont(graphics, "" + levelScore, 10, 90);
        drawFont(graphics, "Score:", 10, 120);
        drawFont(graphics, "" + (totalScore + levelScore), 10, 140);
    }

    /**
     * Shows the current intro page for this level; tick() ends the intro when newsPage runs out.
     */
    private final void drawNews(Graphics graphics) {
        if (newsPage < GameText.newsItems[level].length) {
            drawMessageBox(graphics, GameText.newsItems[level][newsPage]);
        }
    }

    /**
     * Without the frame image, the top and lower bands are blacked out instead. The text is
     * wrapped into textLines and drawn from y 109.
     */
    private final void drawMessageBox(Graphics graphics, String text) {
        if (mediaBreakImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            drawTile(graphics, mediaBreakImage, 16, 5, 0, 176, 104, false);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 73, 208, 208);
            graphics.fillRect(0, 0, 208, 10);
        }
        setStoryText(text);
        drawTextLines(graphics, 109);
    }

    private final void drawFade() {
        // no fade overlay is drawn
    }

    /**
     * Copies the finished frame. Synchronized with render(), so a half-drawn buffer is not shown.
     */
    public synchronized void paint(Graphics graphics) {
        while (isDrawing) {
            Thread.yield();
        }
        graphics.drawImage(mainBuffer, 0, 0, anchor);
    }

    /**
     * Draws one frame into mainBuffer. Screens are checked in priority order, and the first match
     * returns: fade, win message, splash, game over, level complete, menus, intro, then gameplay.
     * Gameplay is drawn back to front: map buffers, level 7 hazard, rocket, enemies, pickups,
     * player, lifts, bullets, lift arrow, objects, explosions, flames, HUD, then overlays.
     */
    public synchronized void render() {
        try {
            isDrawing = true;
            Graphics graphics = mainBuffer.getGraphics();
            if (!isGameRunning && fadeAlpha != -1) {
                drawFade();
                return;
            }
            if (gameWon) {
                drawMessageBox(graphics,
                        "Breaking News! Robocop has won his battle against crime. Order has been restored in the city.");
                return;
            }
            if (splashState > 0) {
                drawSplash(graphics);
                return;
            }
            if (gameOver) {
                drawGameOver(graphics);
                return;
            }
            if (showLevelComplete) {
                drawLevelComplete(graphics);
                return;
            }
            if (menuState > 0) {
                drawMenu(graphics);
                return;
            }
            if (isIntroScreen) {
                drawNews(graphics);
                return;
            }
            // During the first three ticks of a level mainBuffer keeps its previous contents.
            if (ticks < 3L) {
                return;
            }
            if (!isGameRunning) {
                return;
            }
            // the four 208x208 buffers form a 2x2 grid that is re-filled as the view scrolls
            if (gridX - scrollX < -208) {
                // The view has passed the right half of the grid. The grid moves 208 px right, the
                // left and right buffers swap places, and the two now on the right are repainted
                // for the next column. With gridX 0 and scrollX 210 the difference is -210, so
                // gridX becomes 208 and the right buffers show map x 416 to 624.
                gridX += 208;
                if (topLeftBuffer == 0) {
                    topLeftBuffer = 1;
                    topRightBuffer = 0;
                    bottomLeftBuffer = 3;
                    bottomRightBuffer = 2;
                } else if (topLeftBuffer == 1) {
                    topLeftBuffer = 0;
                    topRightBuffer = 1;
                    bottomLeftBuffer = 2;
                    bottomRightBuffer = 3;
                } else if (topLeftBuffer == 2) {
                    topLeftBuffer = 3;
                    topRightBuffer = 2;
                    bottomLeftBuffer = 1;
                    bottomRightBuffer = 0;
                } else if (topLeftBuffer == 3) {
                    topLeftBuffer = 2;
                    topRightBuffer = 3;
                    bottomLeftBuffer = 0;
                    bottomRightBuffer = 1;
                }
                firstRefillGraphics = bufferImages[topRightBuffer].getGraphics();
                secondRefillGraphics = bufferImages[bottomRightBuffer].getGraphics();
                // On style 0 the top buffer is sky. The bottom buffer gets the background image
                // only near the bottom of the map, when at most 308 px of map lie below the view's
                // top. With a 480 px map and scrollY 200 that is 280, so the background is drawn.
                int depth = mapPixelHeight - scrollY;
                if (levelStyle == 0) {
                    if (depth <= 308) {
                        fillSky(firstRefillGraphics);
                        secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    } else {
                        fillSky(firstRefillGraphics);
                        fillSky(secondRefillGraphics);
                    }
                } else {
                    firstRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                }
                drawMap(firstRefillGraphics, gridX + 208, gridY);
                drawMap(secondRefillGraphics, gridX + 208, gridY + 208);
            } else if (gridX - scrollX > 0) {
                gridX -= 208;
                if (topLeftBuffer == 0) {
                    topLeftBuffer = 1;
                    topRightBuffer = 0;
                    bottomLeftBuffer = 3;
                    bottomRightBuffer = 2;
                } else if (topLeftBuffer == 1) {
                    topLeftBuffer = 0;
                    topRightBuffer = 1;
                    bottomLeftBuffer = 2;
                    bottomRightBuffer = 3;
                } else if (topLeftBuffer == 2) {
                    topLeftBuffer = 3;
                    topRightBuffer = 2;
                    bottomLeftBuffer = 1;
                    bottomRightBuffer = 0;
                } else if (topLeftBuffer == 3) {
                    topLeftBuffer = 2;
                    topRightBuffer = 3;
                    bottomLeftBuffer = 0;
                    bottomRightBuffer = 1;
                }
                firstRefillGraphics = bufferImages[topLeftBuffer].getGraphics();
                secondRefillGraphics = bufferImages[bottomLeftBuffer].getGraphics();
                int depth = mapPixelHeight - scrollY;
                if (levelStyle == 0) {
                    if (depth <= 308) {
                        fillSky(firstRefillGraphics);
                        secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    } else {
                        fillSky(firstRefillGraphics);
                        fillSky(secondRefillGraphics);
                    }
                } else {
                    firstRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                }
                drawMap(firstRefillGraphics, gridX, gridY);
                drawMap(secondRefillGraphics, gridX, gridY + 208);
            } else if (gridY - scrollY > 0) {
                gridY -= 208;
                if (topLeftBuffer == 0) {
                    topLeftBuffer = 2;
                    topRightBuffer = 3;
                    bottomLeftBuffer = 0;
                    bottomRightBuffer = 1;
                } else if (topLeftBuffer == 1) {
                    topLeftBuffer = 3;
                    topRightBuffer = 2;
                    bottomLeftBuffer = 1;
                    bottomRightBuffer = 0;
                } else if (topLeftBuffer == 2) {
                    topLeftBuffer = 0;
                    topRightBuffer = 1;
                    bottomLeftBuffer = 2;
                    bottomRightBuffer = 3;
                } else if (topLeftBuffer == 3) {
                    topLeftBuffer = 1;
                    topRightBuffer = 0;
                    bottomLeftBuffer = 3;
                    bottomRightBuffer = 2;
                }
                firstRefillGraphics = bufferImages[topLeftBuffer].getGraphics();
                secondRefillGraphics = bufferImages[topRightBuffer].getGraphics();
                if (levelStyle == 0) {
                    fillSky(firstRefillGraphics);
                    fillSky(secondRefillGraphics);
                } else {
                    firstRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                }
                drawMap(firstRefillGraphics, gridX, gridY);
                drawMap(secondRefillGraphics, gridX + 208, gridY);
            } else if (gridY - scrollY < -208) {
                gridY += 208;
                if (topLeftBuffer == 0) {
                    topLeftBuffer = 2;
                    topRightBuffer = 3;
                    bottomLeftBuffer = 0;
                    bottomRightBuffer = 1;
                } else if (topLeftBuffer == 1) {
                    topLeftBuffer = 3;
                    topRightBuffer = 2;
                    bottomLeftBuffer = 1;
                    bottomRightBuffer = 0;
                } else if (topLeftBuffer == 2) {
                    topLeftBuffer = 0;
                    topRightBuffer = 1;
                    bottomLeftBuffer = 2;
                    bottomRightBuffer = 3;
                } else if (topLeftBuffer == 3) {
                    topLeftBuffer = 1;
                    topRightBuffer = 0;
                    bottomLeftBuffer = 3;
                    bottomRightBuffer = 2;
                }
                firstRefillGraphics = bufferImages[bottomLeftBuffer].getGraphics();
                secondRefillGraphics = bufferImages[bottomRightBuffer].getGraphics();
                int depth = mapPixelHeight - scrollY;
                if (levelStyle == 0) {
                    if (depth <= 308) {
                        fillSky(firstRefillGraphics);
                        secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    } else {
                        fillSky(firstRefillGraphics);
                        fillSky(secondRefillGraphics);
                    }
                } else {
                    firstRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                    secondRefillGraphics.drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                }
                drawMap(firstRefillGraphics, gridX, gridY + 208);
                drawMap(secondRefillGraphics, gridX + 208, gridY + 208);
            }
            // With at most one shift per frame, the offsets stay between -208 and 0, so the four
            // blits cover the whole 208x208 view.
            int offsetX = gridX - scrollX;
            int offsetY = gridY - scrollY;
            graphics.drawImage(bufferImages[topLeftBuffer], offsetX, offsetY, anchor);
            graphics.drawImage(bufferImages[topRightBuffer], offsetX + 208, offsetY, anchor);
            graphics.drawImage(bufferImages[bottomLeftBuffer], offsetX, offsetY + 208, anchor);
            graphics.drawImage(bufferImages[bottomRightBuffer], offsetX + 208, offsetY + 208, anchor);
            // Level 7 hazard: the falling object, which switches to frame 1 in the bottom three
            // rows, and a six-line rope from the top of the screen down to the carrier.
            if (level == 7) {
                int dropWidth = GameData.objectWidth[0];
                int dropHeight = GameData.objectHeight[0];
                if (dropY < (mapHeight - 3) * 24) {
                    drawTile(graphics, objectImages[0], dropX - scrollX, dropY - scrollY, 0, dropWidth, dropHeight, false);
                } else {
                    drawTile(graphics, objectImages[0], dropX - scrollX, dropY - scrollY, 1, dropWidth, dropHeight, false);
                }
                int ropeX = heliX - scrollX;
                graphics.setColor(240, 224, 64);
                graphics.drawLine(ropeX + 26, 0, ropeX + 26, heliY - scrollY);
                graphics.drawLine(ropeX + 33, 0, ropeX + 33, heliY - scrollY);
                graphics.setColor(224, 112, 0);
                graphics.drawLine(ropeX + 27, 0, ropeX + 27, heliY - scrollY);
                graphics.drawLine(ropeX + 32, 0, ropeX + 32, heliY - scrollY);
                graphics.setColor(80, 23, 23);
                graphics.drawLine(ropeX + 28, 0, ropeX + 28, heliY - scrollY);
                graphics.drawLine(ropeX + 31, 0, ropeX + 31, heliY - scrollY);
                drawStrip(graphics, armsImage, heliX - scrollX, heliY - scrollY, heliFrame, 30,
                        GameData.armFrameHeights[heliFrame], false, heliFrame * GameData.armFrameHeights[0]);
                drawStrip(graphics, armsImage, heliX - scrollX + 30, heliY - scrollY, heliFrame, 30,
                        GameData.armFrameHeights[heliFrame], true, heliFrame * GameData.armFrameHeights[0]);
            }
            if (rocketActive) {
                drawTile(graphics, rocketImage, rocketX - scrollX, rocketY - scrollY, rocketFrame, 35, 9, false);
            }
            // Enemies are drawn from the active list; a direction above 4 mirrors the sprite.
            for (int k = 0; k < 20; k++) {
                int enemy = activeEnemies[k];
                if (enemy == -1) {
                    break;
                }
                int type = enemyType[enemy];
                int screenX = enemyX[enemy] - scrollX;
                boolean flip = false;
                if (enemyDir[enemy] > 4) {
                    flip = true;
                }
                // A surrendered enemy shows a single surrender frame.
                if (enemySurrendered[enemy]) {
                    int screenY = enemyY[enemy] - scrollY;
                    drawStrip(graphics, enemySurrenderImages[type], screenX, screenY, 0, GameData.surrenderWidth[type],
                            GameData.surrenderHeight[type], flip, 0);
                } else if (enemyFrame[enemy] != -1) {
                    // The animation table gives the sprite frame; -99 draws nothing.
                    int frame = GameData.enemyAnims[type][enemyState[enemy]][enemyFrame[enemy]];
                    if (frame != -99) {
                        // 99 and 100 pick the frame from the facing direction
                        if (frame == 99) {
                            // Directions 5, 6 and 7 fold onto 3, 2 and 1. Frame 99 takes the odd
                            // frame and 100 the even one, so direction 6 gives frame 5 or 4.
                            int dir = enemyDir[enemy];
                            if (dir == 5) {
                                dir = 3;
                            } else if (dir == 6) {
                                dir = 2;
                            } else if (dir == 7) {
                                dir = 1;
                            }
                            frame = dir * 2 + 1;
                        } else if (frame == 100) {
                            int dir = enemyDir[enemy];
                            if (dir == 5) {
                                dir = 3;
                            } else if (dir == 6) {
                                dir = 2;
                            } else if (dir == 7) {
                                dir = 1;
                            }
                            frame = dir * 2;
                        }
                        int width = GameData.enemyWidth[type];
                        int frameHeight = GameData.enemyFrameHeights[type][frame];
                        // Frames are bottom-aligned to the enemy's full height.
                        int screenY = enemyY[enemy] - scrollY + (GameData.enemyHeight[type] - frameHeight);
                        int bodyX = 0;
                        int bodyY = 0;
                        int bodyFrame = 0;
                        int legFrame = 0;
                        int legX = 0;
                        int legY = 0;
                        int bodyWidth = 0;
                        int bodyHeight = 0;
                        int legWidth = 0;
                        int legHeight = 0;
                        // Sprite mode 2 draws legs and body separately, taking the part frames and
                        // offsets from GameData.enemyPartOffsets.
                        if (GameData.enemySpriteMode[type] == 2) {
                            bodyFrame = GameData.enemyPartOffsets[type][frame][0];
                            legFrame = GameData.enemyPartOffsets[type][frame][1];
                            bodyX = GameData.enemyPartOffsets[type][frame][2];
                            bodyY = GameData.enemyPartOffsets[type][frame][3];
                            legX = GameData.enemyPartOffsets[type][frame][4];
                            legY = GameData.enemyPartOffsets[type][frame][5];
                            bodyWidth = GameData.enemyWidth[type];
                            bodyHeight = GameData.enemyFrameHeights[type][bodyFrame];
                            legWidth = GameData.legWidth[type];
                            legHeight = GameData.legFrameHeights[type][legFrame];
                            screenY = enemyY[enemy] - scrollY + (GameData.enemyHeight[type] - (bodyHeight + legHeight));
                        }
                        // Only living enemies at least partly on screen are drawn.
                        if (enemyAlive[enemy] && screenX > -width && screenX < 208 && screenY > -GameData.enemyHeight[type]
                                && screenY < 208) {
                            // Death frames are bottom-aligned too. While frame 0 shows, each
                            // render slides the enemy by GameData.deathSlide away from the way it
                            // faces, and draws blood unless bloodMode is off or the type is 4.
                            if (enemyState[enemy] == 2) {
                                screenY = enemyY[enemy] - scrollY + (GameData.enemyHeight[type] - GameData.deathFrameHeights[type][frame]);
                                if (enemyType[enemy] == 4) {
                                    screenY += 21;
                                }
                                drawStrip(graphics, enemyDeathImages[type], screenX, screenY, frame, GameData.deathWidth[type],
                                        GameData.deathFrameHeights[type][frame], flip, GameData.deathFrameOffsets[type][frame]);
                                if (frame == 0) {
                                    int bloodY = screenY;
                                    int bloodX;
                                    if (flip) {
                                        bloodX = screenX - 10;
                                        enemyX[enemy] -= GameData.deathSlide[enemyType[enemy]];
                                    } else {
                                        enemyX[enemy] += GameData.deathSlide[enemyType[enemy]];
                                        bloodX = screenX + 31;
                                    }
                                    if (enemyType[enemy] != 4 && (gameMidlet.bloodMode == 1 || gameMidlet.bloodMode == 2)) {
                                        drawTile(graphics, bloodImage, bloodX, bloodY, 0, 21, 27, flip);
                                    }
                                }
                            } else if (GameData.enemySpriteMode[type] == 1) {
                                if (type == 4) {
                                    screenX += GameData.enemyPartOffsets[type][frame][0];
                                    if (flip) {
                                        screenX += 22;
                                    }
                                    screenY += GameData.enemyPartOffsets[type][frame][1];
                                    drawStrip(graphics, enemyImages[0], screenX, screenY, frame, width, frameHeight, flip,
                                            GameData.enemyFrameOffsets[type][frame]);
                                } else {
                                    drawStrip(graphics, enemyImages[type], screenX, screenY, frame, width, frameHeight, flip,
                                            GameData.enemyFrameOffsets[type][frame]);
                                }
                            } else if (GameData.enemySpriteMode[type] == 2) {
                                // When mirrored, the part offsets change sign and the body shifts
                                // 27 px to line up with the mirrored legs.
                                if (flip) {
                                    bodyX = -bodyX;
                                    legX = -legX;
                                    bodyX -= 27;
                                }
                                drawStrip(graphics, enemyLegImages[type], screenX + legX, screenY + legY, legFrame, legWidth,
                                        legHeight, flip, GameData.legFrameOffsets[type][legFrame]);
                                drawStrip(graphics, enemyImages[type], screenX + bodyX, screenY + bodyY, bodyFrame, bodyWidth,
                                        bodyHeight, flip, GameData.enemyFrameOffsets[type][bodyFrame]);
                            }
                            // Type 12's two wheels turn a quarter step per pixel of x position, so
                            // they cycle every 4 px.
                            if (type == 12) {
                                drawRegionTransformed(graphics, wheelsImage, screenX + 15, screenY + 54, 0, 24, 24,
                                        enemyX[enemy] % 4, 0);
                                drawRegionTransformed(graphics, wheelsImage, screenX + 98, screenY + 54, 0, 24, 24,
                                        enemyX[enemy] % 4, 0);
                            }
                            // During the two-tick hit flash, types 7, 9, 10 and 11 show a spark,
                            // and other types show blood when bloodMode allows.
                            if (enemyHitUntil[enemy] > ticks && enemyState[enemy] != 2 && enemyType[enemy] != 4) {
                                int hitX = screenX + 5;
                                int hitY = screenY + 10;
                                if (type == 12) {
                                    hitX += 25;
                                    hitY -= 5;
                                }
                                if (type != 11 && type != 9 && type != 10) {
                                    if (type == 7) {
                                        drawTile(graphics, sparkImage, hitX + 10, hitY, 0, 14, 15, false);
                                    } else if (gameMidlet.bloodMode == 1 || gameMidlet.bloodMode == 2) {
                                        drawTile(graphics, bloodImage, hitX, hitY, 0, 10, 10, flip);
                                    }
                                } else {
                                    drawTile(graphics, sparkImage, hitX, hitY, 0, 14, 15, false);
                                }
                            }
                            // Types 7, 12, 13 and 14 get a name label and a health bar above them.
                            graphics.setColor(-1);
                            int labelX = enemyX[enemy] - scrollX;
                            int labelY = enemyY[enemy] - scrollY - 6;
                            if (enemyType[enemy] == 12) {
                                drawFont(graphics, "EMIL", labelX, labelY - 18);
                                drawHealthBar(graphics, labelX, labelY, enemyHealth[enemy], SoundManager.enemyMaxHealth[enemyType[enemy]]);
                            } else if (enemyType[enemy] == 13) {
                                drawFont(graphics, "CLARENCE", labelX, labelY - 18);
                                drawHealthBar(graphics, labelX, labelY, enemyHealth[enemy], SoundManager.enemyMaxHealth[enemyType[enemy]]);
                            } else if (enemyType[enemy] == 14) {
                                drawFont(graphics, "JONES", labelX, labelY - 18);
                                drawHealthBar(graphics, labelX, labelY, enemyHealth[enemy], SoundManager.enemyMaxHealth[enemyType[enemy]]);
                            } else if (enemyType[enemy] == 7) {
                                drawFont(graphics, "ED209", labelX, labelY - 18);
                                drawHealthBar(graphics, labelX, labelY, enemyHealth[enemy], SoundManager.enemyMaxHealth[enemyType[enemy]]);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < 20; i++) {
                // pickups blink shortly before they expire
                if (pickupActive[i] && (pickupExpire[i] == -1L || ticks > pickupExpire[i] - 15L && ticks % 2L == 1L
                        || ticks < pickupExpire[i] - 15L)) {
                    drawTile(graphics, powerupsImage, pickupX[i] - scrollX, pickupY[i] - scrollY, pickupType[i], 18, 18, false);
                }
            }
            // The player is drawn as a top half and a bottom half from GameData.playerFrames.
            // Facing left mirrors both offsets and moves the top 14 px further left. An action of
            // -1 is drawn as action 0.
            int act = action;
            if (deadFlag) {
                leftHeld = false;
                rightHeld = false;
                // The death frame is bottom-aligned to the player's height.
                int yOffset = playerHeight - GameData.deathAnimHeights[GameData.deathAnimFrames[deathFrame]];
                drawStrip(graphics, deathImage, playerScreenX, playerScreenY + yOffset, GameData.deathAnimFrames[deathFrame], 38,
                        GameData.deathAnimHeights[GameData.deathAnimFrames[deathFrame]], facingLeft,
                        GameData.deathAnimOffsets[GameData.deathAnimFrames[deathFrame]]);
            } else {
                if (act == -1) {
                    act = 0;
                }
                byte topFrame = GameData.playerFrames[act][actionFrame][0];
                byte bottomFrame = GameData.playerFrames[act][actionFrame][1];
                int topX = GameData.playerFrames[act][actionFrame][2];
                byte topY = GameData.playerFrames[act][actionFrame][3];
                int bottomX = GameData.playerFrames[act][actionFrame][4];
                byte bottomY = GameData.playerFrames[act][actionFrame][5];
                if (facingLeft) {
                    topX = -topX;
                    bottomX = -bottomX;
                    topX -= 14;
                }
                bottomX += 5;
                drawStrip(graphics, robotTopsImage, playerScreenX + topX, playerScreenY + topY, topFrame, 59,
                        GameData.topFrames[topFrame][0], facingLeft, GameData.topFrames[topFrame][1]);
                drawStrip(graphics, robotBottomsImage, playerScreenX + bottomX, playerScreenY + bottomY, bottomFrame, 36,
                        GameData.bottomFrames[bottomFrame][0], facingLeft, GameData.bottomFrames[bottomFrame][1]);
            }
            if (showPlayerSpark && sparkUntil > ticks) {
                int sparkX = playerScreenX + 10 + sparkOffsetX;
                int sparkY = playerScreenY + 15 + sparkOffsetY;
                drawTile(graphics, sparkImage, sparkX, sparkY, 0, 14, 15, false);
            }
            // Sparks at the feet while the player is being pushed on the ground.
            if (playerPushed && onGround) {
                int sparkX = playerScreenX + 5;
                int sparkY = playerScreenY + playerHeight - 8;
                drawTile(graphics, sparkImage, sparkX, sparkY, 0, 14, 15, false);
                drawTile(graphics, sparkImage, sparkX + 13, sparkY, 0, 14, 15, false);
            }
            // Lifts in view: style 2 builds each lift from three 24 px pieces, and other styles
            // use one 72 px image. On level 0, two cables run from the lift down to map y 156.
            for (int lift = 0; lift < liftCount; lift++) {
                int x = liftX[lift];
                int y = liftY[lift] - 6;
                if (x + 72 > scrollX && x < scrollX + 208) {
                    if (levelStyle == 2) {
                        for (int part = 0; part < 3; part++) {
                            drawTile(graphics, liftImages[1], x - scrollX + part * 24, y - scrollY, 0, 24, 24, false);
                        }
                    } else {
                        drawTile(graphics, liftImages[0], x - scrollX, y - scrollY, 0, 72, 24, false);
                        if (level == 0) {
                            graphics.setColor(240, 224, 64);
                            int cableLeft = x - scrollX + 5;
                            int cableRight = cableLeft + 72 - 11;
                            int cableTop = y - scrollY;
                            int cableBottom = 168 - scrollY - 12;
                            graphics.drawLine(cableLeft, cableTop, cableLeft, cableBottom);
                            graphics.drawLine(cableRight, cableTop, cableRight, cableBottom);
                        }
                    }
                }
            }
            for (int i = 0; i < 20; i++) {
                if (bulletActive[i]) {
                    // Bullet kind selects the image: 1 is a grenade turned by its frame, 5, 3 and
                    // 4 are enemy shots, 2 is the laser oriented by direction, and anything else
                    // is the plain ammo strip.
                    if (bulletKind[i] == 1) {
                        drawRegionTransformed(graphics, grenadeImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY, 0,
                                9, 9, bulletFrame[i], 0);
                    } else if (bulletKind[i] == 5) {
                        drawTile(graphics, emilBulletImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY, 0, 5, 4,
                                false);
                    } else if (bulletKind[i] == 3) {
                        drawTile(graphics, clarenceBulletImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY, 0, 6,
                                7, false);
                    } else if (bulletKind[i] == 4) {
                        drawTile(graphics, ed209BulletImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY, 0, 11, 5,
                                false);
                    } else if (bulletKind[i] == 2) {
                        int dir = bulletFrame[i];
                        int frame;
                        int rotation;
                        // Laser orientation by direction: 0 and 4 use frame 1 rotated, 2 and 6 use
                        // frame 1 as is, 1 and 5 use frame 0 as is, and 3 and 7 use frame 0
                        // rotated.
                        if (dir != 0 && dir != 4) {
                            if (dir != 1 && dir != 5) {
                                if (dir != 2 && dir != 6) {
                                    frame = 0;
                                    rotation = 1;
                                } else {
                                    frame = 1;
                                    rotation = 0;
                                }
                            } else {
                                frame = 0;
                                rotation = 0;
                            }
                        } else {
                            frame = 1;
                            rotation = 1;
                        }
                        System.out.println("bDir: " + dir);
                        drawRegionTransformed(graphics, laserImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY,
                                frame, 12, GameData.laserHeights[frame], rotation, GameData.laserOffsets[frame]);
                    } else {
                        drawStrip(graphics, ammoImage, bulletX[i] / 100 - scrollX, bulletY[i] / 100 - scrollY, bulletFrame[i],
                                5, GameData.ammoHeights[bulletFrame[i]], false, GameData.ammoOffsets[bulletFrame[i]]);
                    }
                }
            }
            if (currentLift != -1) {
                int rotation = 0;
                // The lift arrow shows only beside a stopped lift the player stands well inside,
                // the same range useLift() accepts. It is turned 180 degrees when liftGoingDown is
                // false.
                if (!liftActive[currentLift] && playerX + 5 > liftX[currentLift]
                        && playerX + 36 + 10 < liftX[currentLift] + 72) {
                    if (!liftGoingDown[currentLift]) {
                        rotation = 2;
                    }
                    drawRegionTransformed(graphics, arrowsImage, playerScreenX + 59, playerScreenY + 25 + arrowBob, 0, 11, 21,
                            rotation, 0);
                }
            }
            for (int obj = 0; obj < objectCount; obj++) {
                int screenX = objectX[obj] - scrollX;
                int screenY = objectY[obj] - scrollY;
                int type = objectType[obj];
                int width = GameData.objectWidth[type];
                int height = GameData.objectHeight[type];
                if (objectVisible[obj]) {
                    // A type 0 object that has taken any hit shows its damaged frame.
                    if (type == 0 && objectHits[obj] < SoundManager.objectHitPoints[type]) {
                        drawTile(graphics, objectImages[type], screenX, screenY, 1, width, height, false);
                    } else {
                        drawTile(graphics, objectImages[type], screenX, screenY, 0, width, height, false);
                    }
                }
            }
            for (int i = 0; i < 6; i++) {
                if (explosionActive[i]) {
                    byte frame = GameData.explosionFrames[explosionFrame[i]];
                    int screenX = explosionX[i] - scrollX;
                    int screenY = explosionY[i] - scrollY;
                    int offset = GameData.explosionOffsets[frame];
                    drawStrip(graphics, explosionImage, screenX, screenY, frame, 48, GameData.explosionHeights[frame], false,
                            offset);
                }
            }
            // Flames for type 5 and jet exhaust for type 8 are drawn after the other sprites, so
            // they sit on top. Flame frames cycle every three ticks and jet frames every six.
            for (int k = 0; k < 20; k++) {
                int enemy = activeEnemies[k];
                if (enemy == -1) {
                    break;
                }
                if (enemyType[enemy] == 5) {
                    byte animFrame = GameData.enemyAnims[enemyType[enemy]][enemyState[enemy]][enemyFrame[enemy]];
                    int flameX = enemyX[enemy] - scrollX - 18;
                    int flameY = enemyY[enemy] - scrollY + GameData.flameYOffsets[animFrame];
                    boolean flip = false;
                    if (enemyDir[enemy] == 6) {
                        flip = true;
                        flameX += 75;
                    }
                    int flameFrame = 0;
                    if (ticks % 3L < 1L) {
                        flameFrame = 1;
                    } else if (ticks % 3L < 2L) {
                        flameFrame = 2;
                    }
                    int offset = GameData.flameOffsets[flameFrame];
                    drawStrip(graphics, flamesImage, flameX, flameY, flameFrame, 29, GameData.flameHeights[flameFrame], flip,
                            offset);
                }
                if (enemyType[enemy] == 8) {
                    int jetX = enemyX[enemy] - scrollX - 18 + 40;
                    int jetY = enemyY[enemy] - scrollY + 16;
                    boolean flip = false;
                    if (enemyDir[enemy] == 6) {
                        flip = true;
                        jetX -= 33;
                    }
                    int jetFrame = 0;
                    if (ticks % 6L < 3L) {
                        jetFrame = 1;
                    }
                    drawStrip(graphics, jetFlameImage, jetX, jetY, jetFrame, 13, GameData.jetFlameHeights[jetFrame], flip,
                            GameData.jetFlameOffsets[jetFrame]);
                }
            }
            // HUD: the weapon icon on a colour-coded box, the ammo count (or the infinity sign for
            // weapon 1), and the total score.
            int iconFrame = 0;
            if (weaponType != 1) {
                iconFrame = 1;
            }
            if (weaponType == 4) {
                graphics.setColor(255, 0, 0);
            } else if (weaponType == 3) {
                graphics.setColor(255, 255, 0);
            } else if (weaponType == 2) {
                graphics.setColor(0, 0, 255);
            } else if (weaponType == 1) {
                graphics.setColor(120, 120, 120);
            }
            graphics.fillRect(2, 1, 36, 20);
            drawTile(graphics, weaponIconsImage, 2, 1, iconFrame, 36, 20, false);
            if (weaponType == 1) {
                drawTile(graphics, infinityImage, 5, 25, 0, 24, 9, false);
            } else {
                drawDigits(graphics, Integer.toString(ammo), 5, 25);
            }
            String score = Integer.toString(levelScore + totalScore);
            // Digits advance 7 px each. The score's x is 208 minus 6 px per digit minus 6, so
            // "1500" starts at 178.
            drawDigits(graphics, score, 208 - 6 * score.length() - 6, 3);
            int barX = 48;
            // The health bar grows with health: 20 + health / 3 gives 53 px at full health. Below
            // 50 health it turns red for 4 of every 8 ticks. The alpha sits in the top 8 bits,
            // which setColor(int) ignores, so the bar is black or red.
            int barWidth = 20 + health / 3;
            int barY = 1;
            int alpha = 155;
            int red = 0;
            int green = 0;
            int blue = 0;
            if (health < 50 && ticks % 8L < 4L) {
                red = 255;
                blue = 0;
                green = 0;
            }
            graphics.setColor(((alpha & 0xff) << 24) + ((red & 0xff) << 16) + ((green & 0xff) << 8) + (blue & 0xff));
            graphics.fillRect(barX, barY, barWidth, 13);
            drawDigits(graphics, Integer.toString(health < 0 ? 0 : health) + "%", barX + 1, 3);
            // Exit confirmation overlay. The masked and shifted fadeAlpha only reaches the top
            // byte, which setColor(int) ignores, so the fill is black.
            if (confirmExit) {
                graphics.setColor((fadeAlpha & 0x64) << 24);
                graphics.fillRect(0, 0, 208, 208);
                graphics.setColor(-1);
                drawFont(graphics, "Are you sure?", 30, 40);
                drawFont(graphics, "Yes", 1, 195);
                drawFont(graphics, "No", 208 - "No".length() * 10, 195);
            } else if (isPaused) {
                // tick() adds one to ticks after every render, so subtracting one here keeps the
                // clock still while paused.
                ticks -= 1L;
                graphics.setColor((fadeAlpha & 0x64) << 24);
                graphics.setColor(-1);
                int textX = 37;
                int cursorY = 80 + pauseCursor * 16;
                drawTile(graphics, badgeImage, 4, cursorY, GameData.badgeFrames[badgeFrame], 12, 12, false);
                badgeFrame++;
                if (badgeFrame >= GameData.badgeFrames.length) {
                    badgeFrame = 0;
                }
                drawFont(graphics, "CONTINUE", textX, 80);
                String soundLabel;
                if (SoundManager.isSfxEnabled()) {
                    soundLabel = "SOUND ON";
                } else {
                    soundLabel = "SOUND OFF";
                }
                drawFont(graphics, soundLabel, textX, 96);
                drawFont(graphics, "EXIT", textX, 112);
                drawFont(graphics, "OK", 1, 194);
            }
            // Timed messages are hidden while the pause menu shows.
            if (messageLine1 != null && !isPaused) {
                drawCentered(graphics, messageLine1, 40);
                if (messageLine2 != null) {
                    drawCentered(graphics, messageLine2, 52);
                }
                if (messageLine3 != null) {
                    drawCentered(graphics, messageLine3, 64);
                }
            }
            // Text readouts of the values tick() copies into the debug fields each frame.
            graphics.setColor(255, 255, 0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawString("lp " + debugLeft + " rp " + debugRight + " C " + debugCrouch, getWidth(), 55, anchor);
            graphics.drawString("on " + debugLift + " lp " + debugWasGround, getWidth(), 70, anchor);
            if (-1 != debugLift) {
                graphics.drawString("e " + liftActive[debugLift], getWidth(), 85, anchor);
            }
            graphics.drawString("dpxl: " + GameData.playerScreenX[level], getWidth(), 100, anchor);
            if (isGameRunning && fadeAlpha != -1) {
                drawFade();
                return;
            }
            isDrawing = false;
        } finally {
            isDrawing = false;
        }
    }

    /**
     * Starts an explosion in the first free slot of six, or does nothing if all are busy. The
     * player takes 5 damage if within 5 px of its 48 px wide box; with hurtsEnemies set, each
     * living active enemy within 10 px also takes 5 damage.
     */
    private final void spawnExplosion(int x, int y, boolean hurtsEnemies) {
        for (int slot = 0; slot < 6; slot++) {
            if (explosionActive[slot]) {
                continue;
            }
            explosionX[slot] = x - 7;
            explosionY[slot] = y - 7;
            explosionActive[slot] = true;
            explosionFrame[slot] = 0;
            SoundManager.playSfx(3);
            if (playerX < explosionX[slot] + 48 + 5 && playerX + 59 > explosionX[slot] - 5
                    && playerY < explosionY[slot] + GameData.explosionHeights[1] + 5 && playerY + playerHeight > explosionY[slot] - 5) {
                hurtPlayer(5, true, false);
            }
            if (hurtsEnemies) {
                for (int k = 0; k < 20; k++) {
                    int enemy = activeEnemies[k];
                    if (enemy == -1) {
                        break;
                    }
                    int ex = enemyX[enemy];
                    int ey = enemyY[enemy];
                    int type = enemyType[enemy];
                    int width = GameData.enemyWidth[type];
                    int height = GameData.enemyHeight[type];
                    if (enemyAlive[enemy]) {
                        if (ex < explosionX[slot] + 48 + 10 && ex + width > explosionX[slot] - 10
                                && ey < explosionY[slot] + GameData.explosionHeights[1] + 10 && ey + height > explosionY[slot] - 10) {
                            damageEnemy(enemy, 5);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Starts an animation from its first step. The loop flag decides whether tick() repeats it or
     * calls resetAction() at the end.
     */
    private void setAction(int action, boolean actionLoops) {
        this.action = action;
        actionFrameIndex = 0;
        this.actionLoops = actionLoops;
    }

    // Moves the view, or the player on screen when the view is at a map edge or off its rest position
    private final void scroll(int amount) {
        if (scrollTimer == ticks) {
            return;
        }
        scrollTimer = ticks;
        // Example with a rest x of 60 and the player at screen x 48 walking right by 6: scrollX
        // rises by 6, but the player is 12 px left of rest, so the player moves 6 px on screen and
        // scrollX goes back by 6. On the next tick the distance is 6, so the player reaches 60 and
        // the view keeps its 6 px gain.
        int restX = GameData.playerScreenX[level];
        // Scroll limits run from 10 to (mapWidth - 10) * 24, so a 50-tile map stops at 960.
        int maxScrollX = (mapWidth - viewTilesX) * 24;
        int minScrollX = 10;
        int step = 6;
        int minScreenX = 10;
        int maxScreenX = 154;
        scrollX += amount;
        // Past the left limit, the view stops at 10 and the player moves on screen by the excess,
        // at most 6 px, down to screen x 10. From scrollX 12, a move of -6 gives 6, so the view
        // clamps at 10 and the player moves 4 px left.
        if (scrollX < minScrollX && amount < 0) {
            int excess = minScrollX - scrollX;
            if (Math.abs(excess) > step) {
                excess = step;
            }
            scrollX = minScrollX;
            playerScreenX -= excess;
            if (playerScreenX < minScreenX) {
                playerScreenX = minScreenX;
            }
        } else if (scrollX > maxScrollX && amount > 0) {
            // The same happens at the right limit, where the player stops at screen x 154.
            int excess = scrollX - maxScrollX;
            if (Math.abs(excess) > step) {
                excess = step;
            }
            scrollX = maxScrollX;
            playerScreenX += excess;
            if (playerScreenX > maxScreenX) {
                playerScreenX = maxScreenX;
            }
        } else if (playerScreenX < restX && amount > 0) {
            // Away from the limits, a player who is off the rest position walks back toward it on
            // screen while the view holds still.
            int distance = restX - playerScreenX;
            if (distance <= step) {
                playerScreenX += distance;
                scrollX -= step - distance;
            } else {
                playerScreenX += step;
                scrollX -= step;
            }
        } else if (playerScreenX > restX && amount < 0) {
            int distance = playerScreenX - restX;
            if (distance <= step) {
                playerScreenX -= distance;
                scrollX += step - distance;
            } else {
                playerScreenX -= step;
                scrollX += step;
            }
        }
    }

    /**
     * Runs one game frame on the loop thread. It first handles the screens that block; then,
     * during play, it updates the player's animation, shooting, ground contact, jump, walking and
     * camera, the lifts, bullets and messages, the level 7 hazard, every active enemy, the rocket
     * and falling pickups. Finally it renders, advances ticks and waits out the rest of 50 ms.
     */
    public final void tick() {
        tickCount++;
        // The level-complete screen only redraws: the clock does not advance and there is no frame
        // wait.
        if (showLevelComplete) {
            redraw();
            return;
        }
        freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory > lastFreeMemory) {
            peakFreeMemory = freeMemory;
        }
        lastFreeMemory = freeMemory;
        long frameStart = System.currentTimeMillis();
        // Play pauses while the canvas is not shown.
        if (!isShown() && isGameRunning) {
            isPaused = true;
        }
        // After the final win, the message shows for up to 5 s or until a key is pressed, then the
        // menu and the high-score check follow; checkHighScore() may switch the menu to name
        // entry.
        if (gameWon) {
            redraw();
            waitForKey(5000);
            gameWon = false;
            finishingGame = false;
            returnToMenu();
            continuesLeft = 0;
            checkHighScore();
        }
        // The intro ends past its last page or at a page that begins with '%'. resetLevel() then
        // loads the level, and play starts on the next tick.
        if (isIntroScreen && (newsPage >= GameText.newsItems[level].length || GameText.newsItems[level][newsPage].charAt(0) == '%')) {
            isIntroScreen = false;
            textLines = null;
            resetLevel();
            fadeAlpha = -1;
            releaseKeys();
            isGameRunning = true;
            return;
        }
        if (isIntroScreen && newsPage < GameText.newsItems[level].length) {
            redraw();
            return;
        }
        // Game over banks the level score and returns to the menu, offering name entry if the
        // total makes the table.
        if (gameOver) {
            isGameRunning = false;
            totalScore += levelScore;
            returnToMenu();
            if (findScoreRank(totalScore) != -1) {
                checkHighScore();
            }
        } else if (isGameRunning && !isPaused) {
            if (pauseRequested && ticks > 3L) {
                pauseRequested = false;
                isPaused = true;
            }
            // The world position is rebuilt from the scroll and screen positions, which later
            // steps change.
            playerX = scrollX + playerScreenX;
            playerY = scrollY + playerScreenY;
            // The death animation advances one frame per tick. At its end the game-over screen
            // shows and the thread waits up to 5 s for a key.
            if (deadFlag) {
                deathFrame++;
                if (deathFrame >= GameData.deathAnimFrames.length) {
                    gameOver = true;
                    isGameRunning = false;
                    deadFlag = false;
                    redraw();
                    waitForKey(5000);
                }
            }
            // A walking animation with no walk key held, or in the air, returns to rest.
            if (action == 0) {
                if (!onGround) {
                    resetAction();
                } else if (!leftHeld && !rightHeld) {
                    resetAction();
                }
            }
            // Steps the animation; a non-looping animation ends through resetAction().
            if (actionFrameIndex >= GameData.actionFrames[action].length) {
                if (actionLoops) {
                    actionFrameIndex = 0;
                } else {
                    resetAction();
                }
            } else {
                actionFrame = GameData.actionFrames[action][actionFrameIndex];
                actionFrameIndex++;
            }
            // Held shooting keys are tried in this order, and only one fires per tick.
            if (fireHeld) {
                fire(KEY_NUM5);
            } else if (shootUpHeld) {
                fire(KEY_NUM2);
            } else if (shootUpLeftHeld) {
                fire(KEY_NUM1);
            } else if (shootUpRightHeld) {
                fire(KEY_NUM3);
            }
            // Runs after fire(), so a newly set shooting action is still on its first step and
            // spawns its bullets this tick.
            playerShoot();
            for (int i = 0; i < 6; i++) {
                if (explosionActive[i]) {
                    explosionFrame[i]++;
                    if (explosionFrame[i] >= GameData.explosionFrames.length - 1) {
                        explosionActive[i] = false;
                    }
                }
            }
            // Marks which objects are on screen; collision code only tests visible objects.
            for (int obj = 0; obj < objectCount; obj++) {
                int screenX = objectX[obj] - scrollX;
                int screenY = objectY[obj] - scrollY;
                boolean alive = objectAlive[obj];
                int type = objectType[obj];
                int width = GameData.objectWidth[type];
                int height = GameData.objectHeight[type];
                if (alive && screenX > -width && screenX < 208 && screenY < 208 && screenY > -height) {
                    objectVisible[obj] = true;
                } else {
                    objectVisible[obj] = false;
                }
            }
            // Ground contact is worked out afresh each tick: lifts first, then tiles and objects
            // once the jump is past tick 6.
            onGround = false;
            // currentLift uses the wider left margin and onGround the narrower one, so the player
            // can stand at a lift's right end without it becoming currentLift.
            currentLift = findLift(false);
            if (findLift(true) != -1) {
                onGround = true;
            }
            jumpTicks = ticks - jumpStart;
            // On a lift the feet are held 4 px into the lift top and any jump ends: jumpStart =
            // ticks - 99 makes jumpTicks large.
            if (currentLift != -1) {
                if (!liftActive[currentLift]) {
                    // The arrow bobs only while the lift is stopped.
                    if (arrowBob > 3) {
                        arrowBobStep = -3;
                    } else if (arrowBob < -3) {
                        arrowBobStep = 3;
                    }
                    arrowBob += arrowBobStep;
                } else {
                    arrowBob = 0;
                    arrowBobStep = 3;
                }
                onGround = true;
                playerY = liftY[currentLift] + 4 - playerHeight;
                if (action == 5 || action == 8) {
                    resetAction();
                    jumpStart = ticks - 99L;
                }
            } else if (!onGround) {
                // Jump arc, counted in ticks since the jump began: ticks 0 to 5 rise 6 px each (36
                // px in all), ticks 6 to 8 hang, and from tick 9 the player falls 6 px per tick
                // until something is under the feet.
                if (jumpTicks < 6L) {
                    scrollY -= 6;
                } else if (jumpTicks >= 9L) {
                    scrollY += 6;
                }
            }
            // Landing is tested only after the rising phase. Two tiles on the feet row are
            // checked: the one under the back foot and its neighbour ahead.
            if (jumpTicks > 6L) {
                int footTile;
                int otherTile;
                int footRow;
                if (facingLeft) {
                    footTile = (playerScreenX + scrollX + 36 - 6) / 24;
                    otherTile = footTile - 1;
                    footRow = (playerScreenY + scrollY + playerHeight) / 24;
                } else {
                    footTile = (playerScreenX + scrollX + 6) / 24;
                    otherTile = footTile + 1;
                    footRow = (playerScreenY + scrollY + playerHeight) / 24;
                }
                if (footTile > 0 && otherTile < mapWidth && footRow > 0 && footRow < mapHeight) {
                    byte footTileValue = map[footTile][footRow];
                    byte otherTileValue = map[otherTile][footRow];
                    if (isSolid(footTileValue) || isSolid(otherTileValue)) {
                        onGround = true;
                        if (action == 5) {
                            resetAction();
                        }
                        // Pulls the player up so the feet rest 1 px into the tile row. Feet at 490
                        // give 490 % 24 = 10, so the view rises 9 and the feet end at 481; that
                        // gives 1, which causes no further change.
                        int sink = (scrollY + playerScreenY + playerHeight) % 24;
                        if (sink > 0) {
                            scrollY -= sink - 1;
                        }
                    }
                }
                // Standing on an object lifts the player by the overlap that findObjectFloor()
                // returns.
                int floor = findObjectFloor();
                if (floor != 999) {
                    onGround = true;
                    if (action == 5) {
                        resetAction();
                        jumpStart = ticks - 99L;
                    }
                    scrollY -= floor;
                }
            }
            debugLeft = leftHeld;
            debugRight = rightHeld;
            debugCrouch = crouching;
            debugLift = currentLift;
            debugWasGround = wasOnGround;
            // Walking checks the exit zones, and canMoveLeft() or canMoveRight() also handle
            // rescues, arrests and pickups, so those happen only while moving. Crouching or riding
            // a moving lift blocks the step.
            if (leftHeld) {
                checkExitZones();
                if (canMoveLeft()) {
                    facingLeft = true;
                    if (!crouching && (currentLift == -1 || !liftActive[currentLift])) {
                        if (!onGround && !wasOnGround) {
                            scroll(scrollStepLeft);
                        } else {
                            scroll(scrollStepLeft);
                            if (!crouching && action != 0) {
                                setAction(0, true);
                            }
                        }
                    }
                }
            } else if (rightHeld) {
                checkExitZones();
                if (canMoveRight()) {
                    showTutorial();
                    facingLeft = false;
                    if (!crouching && (currentLift == -1 || !liftActive[currentLift])) {
                        if (!onGround && !wasOnGround) {
                            scroll(scrollStepRight);
                        } else {
                            scroll(scrollStepRight);
                            if (action != 0) {
                                setAction(0, true);
                            }
                        }
                    }
                }
            }
            wasOnGround = onGround;
            // Vertical camera. The first step sets scrollY to its maximum, mapHeight * 24 -
            // viewHeight, while keeping the player's world y. The first loop then raises the view
            // until the player is at least 120 px down the screen, and the second keeps scrollY at
            // 0 or more. With a 480 px map and a world y of 300, the maximum is 272, and the
            // result is scrollY 180 with the player at screen y 120.
            int overshoot = scrollY - (mapHeight * 24 - viewHeight);
            playerScreenY += overshoot;
            scrollY -= overshoot;
            while (playerScreenY < 120) {
                playerScreenY++;
                scrollY--;
            }
            while (scrollY < 0) {
                scrollY++;
                playerScreenY--;
            }
            if (!liftsFrozen) {
                updateLifts();
            }
            updateBullets();
            // Messages last 30 ticks, which is 1.5 s at 50 ms per tick. A pending completion
            // finishes the level only after its message has shown.
            if (ticks > messageTime + 30L) {
                messageLine1 = null;
                messageLine2 = null;
                messageLine3 = null;
                if (levelComplete) {
                    levelComplete = false;
                    finishLevel();
                }
            }
            if (ammo < 0) {
                weaponType = 1;
                ammo = 0;
            }
            // The active-enemy list is rebuilt every fifth tick.
            if (ticks % 5L == 1L) {
                updateActiveEnemies();
            }
            // Level 7 hazard: the carrier drifts left until it is 90 px past the view's left edge,
            // then chases the player at 3 px per tick carrying the object. Once the player is
            // under it, the object falls 8 px per tick and explodes two rows above the map bottom.
            if (level == 7) {
                if (!heliChasing) {
                    if (!dropFalling) {
                        heliX -= 3;
                    }
                } else {
                    heliFrame = 1;
                    if (playerX >= heliX && playerX + 12 <= heliX + 30) {
                        heliChasing = false;
                        dropFalling = true;
                        heliFrame = 0;
                    }
                    if (!dropFalling) {
                        if (playerX > heliX) {
                            heliX += 3;
                        } else {
                            heliX -= 3;
                        }
                        dropX = heliX + 10;
                        dropY = heliY + 20;
                    }
                }
                if (dropFalling && dropY > (mapHeight - 2) * 24) {
                    spawnExplosion(dropX, dropY, false);
                    dropFalling = false;
                    dropX = -50;
                }
                if (heliX + 90 < scrollX) {
                    heliChasing = true;
                }
                if (dropFalling) {
                    dropY += 8;
                    if (dropY >= mapHeight * 24) {
                        dropFalling = false;
                    }
                }
            }
            // Updates each enemy on the active list: gravity, movement, firing schedule, facing
            // and animation, then shooting on the new frame.
            for (int k = 0; k < 20; k++) {
                int enemy = activeEnemies[k];
                if (enemy == -1) {
                    break;
                }
                int type = enemyType[enemy];
                int ex = enemyX[enemy];
                int ey = enemyY[enemy];
                int width = GameData.enemyWidth[type];
                int height = GameData.enemyHeight[type];
                if (enemySurrendered[enemy]) {
                    height = GameData.surrenderHeight[type];
                }
                int state = enemyState[enemy];
                boolean loops = enemyAnimLoops[enemy];
                long nextFire = enemyNextFire[enemy];
                byte fireDelay = SoundManager.fireDelay[type];
                // Walking types fall 6 px per tick unless a solid tile lies under them, and then
                // snap their feet to the top of that tile row. Types 4 and 7 to 12, and every
                // enemy on level 7, skip this.
                if (type != 4 && type != 7 && type != 8 && type != 10 && type != 11 && type != 9 && type != 12 && level != 7) {
                    boolean grounded = false;
                    int leftTile = (ex + width / 3) / 24;
                    int rightTile = leftTile + 1;
                    int row = (enemyY[enemy] + height) / 24;
                    if (leftTile > 0 && rightTile > 0 && leftTile < mapWidth && rightTile < mapWidth && row > 0 && row < mapHeight) {
                        byte leftTileValue = map[leftTile][row];
                        byte rightTileValue = map[rightTile][row];
                        if (isSolid(leftTileValue) || isSolid(rightTileValue)) {
                            grounded = true;
                            int sink = (ey + height) % 24;
                            if (sink > 0) {
                                enemyY[enemy] -= sink;
                            }
                        }
                    }
                    if (!grounded) {
                        enemyY[enemy] += 6;
                    }
                }
                if (level == 7 && type == 0) {
                    enemyY[enemy] = liftY[0] - GameData.enemyHeight[0] - 24;
                }
                // Type 9 moves up and down 3 px per tick between 5 and 37 px below the player's
                // top.
                if (type == 9) {
                    if (enemyParam[enemy] == 1) {
                        enemyY[enemy] += 3;
                        ey += 3;
                        if (ey > playerY + 37) {
                            enemyParam[enemy] = 0;
                        }
                    } else {
                        enemyY[enemy] -= 3;
                        ey -= 3;
                        if (ey < playerY + 5) {
                            enemyParam[enemy] = 1;
                        }
                    }
                }
                // Type 7 keeps a gap of 72 to 96 px, moving 4 px per tick using states 9 and 8,
                // and only while it is not attacking.
                if (type == 7) {
                    int distance = Math.abs(enemyX[enemy] - playerX);
                    if (distance < ed209NearDist && enemyState[enemy] != 1) {
                        enemyX[enemy] += 4;
                        if (enemyState[enemy] != 1 && enemyState[enemy] != 9) {
                            setEnemyState(enemy, 9, true);
                        }
                    } else if (distance > ed209FarDist && enemyState[enemy] != 1) {
                        enemyX[enemy] -= 4;
                        if (enemyState[enemy] != 1 && enemyState[enemy] != 8) {
                            setEnemyState(enemy, 8, true);
                        }
                    } else if (enemyState[enemy] != 1) {
                        setEnemyState(enemy, 0, true);
                    }
                }
                // Vertical gap between the enemy's feet and the player's feet; positive means the
                // enemy stands lower.
                int dy = ey + GameData.enemyHeight[type] - (playerY + playerHeight);
                boolean canFire = true;
                // When the fire time comes, the next shot is scheduled fireDelay plus -19 to 19
                // ticks later; a fireDelay of -1 means the type never fires. Type 1 holds fire if
                // the player is more than 40 px higher or lower, and type 6 holds until it has a
                // keep-away gap.
                if (fireDelay != -1 && ticks >= nextFire) {
                    enemyNextFire[enemy] = ticks + fireDelay + random.nextInt() % 20;
                    if (type == 1 && Math.abs(dy) > 40) {
                        canFire = false;
                    }
                    if (type == 6 && enemyParam[enemy] == 0) {
                        canFire = false;
                    }
                    if (canFire && enemyState[enemy] != 2 && !enemySurrendered[enemy]) {
                        // Type 6 picks the state 5 attack half the time. Type 14 never attacks on
                        // level 4. On level 7 only type 13 attacks, and it chooses its attack by
                        // its height.
                        if (type == 6 && Math.abs(random.nextInt() % 100) < 50) {
                            setEnemyState(enemy, 5, false);
                        } else if (level != 4 || enemyType[enemy] != 14) {
                            if (level != 7) {
                                setEnemyState(enemy, 1, false);
                            } else if (enemyType[enemy] == 13) {
                                int roll = random.nextInt() % 10;
                                if (enemyY[enemy] < 255 && roll > 4) {
                                    setEnemyState(enemy, 5, false);
                                } else if (enemyY[enemy] < 240) {
                                    setEnemyState(enemy, 1, false);
                                }
                            }
                        }
                        if (type == 8) {
                            enemyVelY[enemy] = (byte) (random.nextInt() % 3);
                        }
                    }
                }
                // Type 7 launches a rocket at most every 60 ticks while the player is more than 50
                // px away. nextInt() % 100 > 0 holds for about half of all values, aiming high;
                // otherwise the rocket aims at the legs.
                if (enemyType[enemy] == 7 && !rocketActive && ticks - lastRocketTime >= 60L
                        && Math.abs(playerX - enemyX[enemy]) > 50) {
                    rocketActive = true;
                    lastRocketTime = ticks;
                    rocketX = enemyX[enemy] + GameData.enemyWidth[7] / 3;
                    rocketY = enemyY[enemy] + GameData.enemyHeight[7] / 3;
                    if (random.nextInt() % 100 > 0) {
                        rocketTargetY = playerY + 5;
                    } else {
                        rocketTargetY = playerY + playerHeight - 18;
                    }
                }
                // Choose facing: types 7, 12 and 13 always face direction 2, leftward.
                int dir = 0;
                if (enemyType[enemy] == 7 || enemyType[enemy] == 12 || enemyType[enemy] == 13) {
                    enemyDir[enemy] = 2;
                    dir = 2;
                }
                // Type 5 turns only once the player is more than 64 px past it, so it overshoots
                // before turning.
                if (enemyType[enemy] == 5 && Math.abs(enemyX[enemy] - playerX) > 30) {
                    dir = 2;
                    int currentDir = enemyDir[enemy];
                    if (currentDir == 2) {
                        if (enemyX[enemy] - playerX < -64) {
                            dir = 6;
                        } else {
                            dir = 2;
                        }
                    } else if (currentDir == 6) {
                        if (enemyX[enemy] - playerX > 64) {
                            dir = 2;
                        } else {
                            dir = 6;
                        }
                    }
                } else if (enemyType[enemy] == 6) {
                    // Type 6 keeps its distance. It gets a random gap of 15 to 64 px when the
                    // player first comes within 75 px, then, while not attacking, faces so as to
                    // close or open the gap.
                    int distance = Math.abs(enemyX[enemy] + GameData.enemyWidth[6] / 2 - (playerX + 29));
                    if (enemyParam[enemy] == 0 && distance < 75) {
                        int keepDistance = Math.abs(random.nextInt() % 50) + 15;
                        enemyParam[enemy] = keepDistance;
                        enemyNextFire[enemy] = ticks;
                    }
                    if (enemyX[enemy] < playerX) {
                        if (distance <= enemyParam[enemy] + 3 && enemyState[enemy] != 1 && enemyState[enemy] != 5) {
                            if (distance < enemyParam[enemy] - 3) {
                                dir = 2;
                            }
                        } else {
                            dir = 6;
                        }
                    } else if (distance <= enemyParam[enemy] + 3 && enemyState[enemy] != 1 && enemyState[enemy] != 5) {
                        if (distance < enemyParam[enemy] - 3) {
                            dir = 6;
                        }
                    } else {
                        dir = 2;
                    }
                } else if (enemyType[enemy] == 8) {
                    // Type 8 flies inside the view, bouncing off its sides and between the view
                    // top and the player. nextInt() % 3 / 2 is -1, 0 or 1, so its speeds are 2 to
                    // 4 px per tick.
                    if (enemyVelX[enemy] < 0) {
                        dir = 2;
                    } else {
                        dir = 6;
                    }
                    if (enemyX[enemy] < scrollX) {
                        enemyVelX[enemy] = (byte) (3 + random.nextInt() % 3 / 2);
                    } else if (enemyX[enemy] + GameData.enemyWidth[0] > scrollX + 208) {
                        enemyVelX[enemy] = (byte) (-3 + random.nextInt() % 3 / 2);
                    }
                    if (enemyY[enemy] < scrollY) {
                        enemyVelY[enemy] = (byte) (3 + random.nextInt() % 3 / 2);
                    } else if (enemyY[enemy] + GameData.enemyFrameHeights[8][0] > playerY) {
                        enemyVelY[enemy] = (byte) (-3 + random.nextInt() % 3 / 2);
                    }
                    enemyX[enemy] += enemyVelX[enemy];
                    enemyY[enemy] += enemyVelY[enemy];
                } else if (Math.abs(playerX - ex) < 20 && dy >= 30) {
                    // Other types aim at the player in eight directions, with a 20 px horizontal
                    // dead zone and a 30 px vertical one.
                    dir = 0;
                } else if (Math.abs(playerX - ex) < 20 && dy <= -30) {
                    dir = 4;
                } else if (playerX < ex && dy >= 30) {
                    dir = 1;
                } else if (playerX < ex && Math.abs(dy) < 30) {
                    dir = 2;
                } else if (playerX < ex && dy <= -30) {
                    dir = 3;
                } else if (playerX > ex && dy <= -30) {
                    dir = 5;
                } else if (playerX > ex && Math.abs(dy) < 30) {
                    dir = 6;
                } else if (playerX > ex && dy >= 30) {
                    dir = 7;
                }
                // A dying enemy keeps its facing.
                if (enemyState[enemy] != 2) {
                    enemyDir[enemy] = dir;
                }
                // Advancing the frame turns the -1 set by setEnemyState() into 0.
                enemyFrame[enemy]++;
                // Lift 0 stops while type 13 is attacking.
                if (enemyType[enemy] == 13) {
                    if (enemyState[enemy] == 1) {
                        liftActive[0] = false;
                    } else {
                        liftActive[0] = true;
                    }
                }
                // At the end of an animation the enemy either loops, is removed if dying (followed
                // by a check for a cleared level), or returns to state 0.
                if (enemyFrame[enemy] >= GameData.enemyAnims[type][state].length) {
                    if (loops) {
                        enemyFrame[enemy] = 0;
                    } else if (enemyState[enemy] == 2) {
                        enemyAlive[enemy] = false;
                        checkAllEnemiesDead();
                        updateActiveEnemies();
                    } else {
                        enemyState[enemy] = 0;
                        enemyFrame[enemy] = 0;
                    }
                }
                // A type 6 enemy without a keep-away gap waits in state 6.
                if (type == 6 && enemyState[enemy] == 0 && enemyParam[enemy] == 0) {
                    enemyState[enemy] = 6;
                    enemyFrame[enemy] = 0;
                }
                // Type 5 hurts the player on every tick they overlap, walks 3 px per tick the way
                // it faces, and switches to its attack once within 30 px.
                if (enemyType[enemy] == 5) {
                    if (Math.abs(enemyX[enemy] - playerX) < 59 && Math.abs(enemyY[enemy] - playerY) < playerHeight) {
                        hurtPlayer(SoundManager.contactDamage[enemyType[enemy]], false, true);
                    }
                    if (Math.abs(enemyX[enemy] - playerX) > 30) {
                        if (enemyDir[enemy] == 2) {
                            enemyX[enemy] -= 3;
                        } else if (enemyDir[enemy] == 6) {
                            enemyX[enemy] += 3;
                        }
                    } else {
                        enemyState[enemy] = 1;
                        enemyFrame[enemy] = 1;
                        enemyAnimLoops[enemy] = false;
                    }
                }
                // Type 6, once it has a gap, walks 5 px per tick until it is within 3 px of that
                // gap, and stops at blocked tiles.
                if (enemyType[enemy] == 6 && enemyState[enemy] != 1 && enemyState[enemy] != 5 && enemyState[enemy] != 2
                        && enemyParam[enemy] != 0) {
                    int halfWidth = GameData.enemyWidth[enemyType[enemy]] / 2;
                    int offset = enemyX[enemy] + halfWidth - (playerX + 29);
                    if (Math.abs(offset) >= enemyParam[enemy] - 3 && Math.abs(offset) <= enemyParam[enemy] + 3) {
                        enemyState[enemy] = 6;
                        enemyFrame[enemy] = 0;
                    } else if (enemyDir[enemy] == 2) {
                        if (canEnemyMoveLeft(enemy)) {
                            enemyX[enemy] -= 5;
                        } else {
                            enemyState[enemy] = 6;
                            enemyFrame[enemy] = 0;
                        }
                    } else if (enemyDir[enemy] == 6) {
                        if (canEnemyMoveRight(enemy)) {
                            enemyX[enemy] += 5;
                        } else {
                            enemyState[enemy] = 6;
                            enemyFrame[enemy] = 0;
                        }
                    } else {
                        enemyState[enemy] = 6;
                        enemyFrame[enemy] = 0;
                    }
                }
                // A waiting type 6 turns to face the player.
                if (enemyType[enemy] == 6 && enemyState[enemy] == 6) {
                    if (enemyX[enemy] < playerX) {
                        enemyDir[enemy] = 6;
                    } else {
                        enemyDir[enemy] = 2;
                    }
                }
                // Cleared on every pass, so it reflects only the last enemy in the list.
                playerPushed = false;
                // Type 12 charges 7 px per tick in its chosen direction, stopping 50 px from
                // either map edge. Meeting the player while moving left marks the player pushed
                // and reverses the charge.
                if (enemyType[enemy] == 12 && enemyState[enemy] != 1
                        && (enemyX[enemy] + GameData.enemyWidth[12] < mapWidth * 24 - 50 || enemyParam[enemy] != 1)
                        && (enemyX[enemy] > 50 || enemyParam[enemy] != -1)) {
                    enemyX[enemy] += enemyParam[enemy] * 7;
                    if (enemyParam[enemy] < 0 && bossBlocks(true)) {
                        playerPushed = true;
                        enemyParam[enemy] = -enemyParam[enemy];
                    }
                }
                // Types that only turn toward the player use state 3, with the facing direction as
                // the frame.
                if (GameData.facesPlayer[type] && (enemyState[enemy] == 0 || enemyState[enemy] == 3)) {
                    enemyState[enemy] = 3;
                    enemyFrame[enemy] = enemyDir[enemy];
                }
                enemyX[enemy] += enemyVelX[enemy];
                enemyY[enemy] += enemyVelY[enemy];
                // Type 13 rides on lift 0.
                if (enemyType[enemy] == 13) {
                    enemyY[enemy] = liftY[0] - GameData.enemyHeight[13] - 5;
                }
                // Shooting runs last, so its frame checks see this tick's frame and state.
                enemyShoot(enemy);
            }
            // Rocket: moves 6 px left per tick and is dropped 100 px past the view's left edge. It
            // steers 2 px per tick toward its target height and alternates two frames; if its nose
            // hits the player, it explodes.
            if (rocketActive) {
                rocketX -= 6;
                if (rocketX < scrollX - 100) {
                    rocketActive = false;
                }
                if (rocketY < rocketTargetY) {
                    rocketY += 2;
                } else if (rocketY > rocketTargetY + 1) {
                    rocketY -= 2;
                }
                if (rocketFrame == 0) {
                    rocketFrame = 1;
                } else {
                    rocketFrame = 0;
                }
                int crouchOffset = 0;
                if (crouching) {
                    crouchOffset = 23;
                }
                int tipX = rocketX + 11;
                int tipY = rocketY + 4;
                if (tipX > playerX && tipX < playerX + 59 && tipY > playerY + crouchOffset && tipY < playerY + playerHeight) {
                    rocketActive = false;
                    spawnExplosion(tipX, tipY, false);
                }
            }
            // Pickups that have not landed fall 6 px per tick until a solid tile lies 2 px below
            // their 18 px box.
            for (int i = 0; i < 20; i++) {
                if (!pickupLanded[i]) {
                    int tileX = pickupX[i] / 24;
                    int tileY = (pickupY[i] + 18 + 2) / 24;
                    if (isSolid(map[tileX][tileY])) {
                        pickupLanded[i] = true;
                    } else {
                        pickupY[i] += 6;
                    }
                }
            }
        }
        // Each frame lasts at least 50 ms, so play runs at up to 20 ticks per second.
        redraw();
        ticks += 1L;
        while (System.currentTimeMillis() - frameStart < 50L) {
            Thread.yield();
        }
        // fps is recomputed once per second from the ticks elapsed.
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            lastFpsTime = System.currentTimeMillis();
            fps = ticks - lastFpsTick;
            lastFpsTick = ticks;
        }
    }

    /**
     * Sets a state with frame -1. render() skips an enemy whose frame is -1, and tick()'s
     * increment shows frame 0 next.
     */
    private final void setEnemyState(int enemy, int state, boolean loops) {
        enemyState[enemy] = state;
        enemyAnimLoops[enemy] = loops;
        enemyFrame[enemy] = -1;
    }

    /**
     * Ignored while a level completion is pending. Damage applies only while health is positive,
     * and health never goes below 0; reaching 0 starts the death animation and releases held keys.
     */
    private final void hurtPlayer(int damage, boolean showSpark, boolean fromEnemy) {
        if (levelComplete) {
            return;
        }
        sparkUntil = ticks + 3L;
        if (showSpark) {
            showPlayerSpark = true;
            // nextInt() % 5 gives -4 to 4, which scatters the spark.
            sparkOffsetX = random.nextInt() % 5;
            sparkOffsetY = random.nextInt() % 5;
        } else {
            showPlayerSpark = false;
        }
        if (health > 0) {
            health -= damage;
        }
        if (health <= 0) {
            if (health < 0) {
                health = 0;
            }
            deadFlag = true;
            releaseKeys();
            if (SoundManager.isSfxEnabled()) {
                SoundManager.playSound(5);
            }
        }
    }

    /**
     * Collects landed pickups that touch the player, only while on the ground. Types 2 and 3 give
     * 200 and 500 points, types 1 and 0 heal 100 and 20, and types 4, 5 and 6 switch to weapons 4,
     * 3 and 2 with 50, 60 and 20 ammo.
     */
    private final void collectPickups() {
        if (onGround) {
            for (int i = 0; i < 20; i++) {
                if (pickupActive[i] && pickupLanded[i]) {
                    int x = pickupX[i];
                    int y = pickupY[i];
                    int type = pickupType[i];
                    if (playerX + 36 > x && playerX < x + 18 && playerY <= y + 18 && playerY + playerHeight >= y) {
                        if (type == 2) {
                            levelScore += 200;
                        } else if (type == 3) {
                            levelScore += 500;
                        } else if (type == 1) {
                            heal(100);
                        } else if (type == 0) {
                            heal(20);
                        } else if (type == 4) {
                            weaponType = 4;
                            ammo = 50;
                        } else if (type == 5) {
                            weaponType = 3;
                            ammo = 60;
                        } else if (type == 6) {
                            weaponType = 2;
                            ammo = 20;
                        }
                        if (SoundManager.isSfxEnabled()) {
                            SoundManager.playSound(6);
                        }
                        showMessage(GameText.pickupMessages[type]);
                        pickupActive[i] = false;
                    }
                }
            }
        }
    }

    /**
     * Scores the kill, may drop a points pickup, then removes the enemy. Types 5, 8, 9, 10 and 11
     * explode once and vanish; types 7 and 12 explode four times and vanish; other types except 3
     * play the death animation. Types 12, 13 and 14 always complete the level, and type 7 does so
     * only on level 4.
     */
    private final void killEnemy(int enemy, boolean killed) {
        levelScore += SoundManager.killScore[enemyType[enemy]];
        int type = enemyType[enemy];
        // Non-boss types drop a pickup a quarter of the time, when |nextInt() % 100| < 25. A
        // negative nextInt(), about half the time, gives pickup 2; otherwise pickup 3.
        if (type != 11 && type != 10 && type != 9 && type != 7 && type != 12 && type != 13 && type != 14
                && Math.abs(random.nextInt() % 100) < 25) {
            int pickup;
            if (random.nextInt() < 0) {
                pickup = 2;
            } else {
                pickup = 3;
            }
            spawnPickup(pickup, enemyX[enemy] + 10, enemyY[enemy] - 5);
        }
        if (enemyType[enemy] != 5 && enemyType[enemy] != 8 && enemyType[enemy] != 11 && enemyType[enemy] != 10
                && enemyType[enemy] != 9) {
            if (enemyType[enemy] == 7) {
                enemyAlive[enemy] = false;
                spawnExplosion(enemyX[enemy], enemyY[enemy], false);
                spawnExplosion(enemyX[enemy] + 6, enemyY[enemy] + 15, false);
                spawnExplosion(enemyX[enemy] + 20, enemyY[enemy] + 20, false);
                spawnExplosion(enemyX[enemy] + 20, enemyY[enemy] + 8, false);
                if (level == 4) {
                    completeLevel();
                }
            } else if (enemyType[enemy] == 12) {
                enemyAlive[enemy] = false;
                spawnExplosion(enemyX[enemy], enemyY[enemy], false);
                spawnExplosion(enemyX[enemy] + 6, enemyY[enemy] + 15, false);
                spawnExplosion(enemyX[enemy] + 20, enemyY[enemy] + 25, false);
                spawnExplosion(enemyX[enemy] + 30, enemyY[enemy] + 8, false);
                playerPushed = false;
                completeLevel();
            } else if (enemyType[enemy] == 14) {
                setEnemyState(enemy, 2, false);
                completeLevel();
            } else if (enemyType[enemy] == 13) {
                setEnemyState(enemy, 2, false);
                completeLevel();
            } else if (enemyType[enemy] != 3 && enemyState[enemy] != 2) {
                setEnemyState(enemy, 2, false);
            }
        } else {
            enemyAlive[enemy] = false;
            spawnExplosion(enemyX[enemy] + 4, enemyY[enemy] + 4, false);
        }
        checkAllEnemiesDead();
    }

    /**
     * Fills the first free of 20 slots; with none free the pickup is lost. The pickup starts
     * unlanded and never expires.
     */
    private final void spawnPickup(int type, int x, int y) {
        for (int slot = 0; slot < 20; slot++) {
            if (pickupActive[slot]) {
                continue;
            }
            pickupActive[slot] = true;
            pickupX[slot] = x;
            pickupY[slot] = y;
            pickupType[slot] = type;
            pickupLanded[slot] = false;
            pickupExpire[slot] = -1L;
            break;
        }
    }

    /**
     * Allocates fresh pickup and bullet arrays for each level. loadLevel() spawns pickups, so this
     * must run first.
     */
    private final void allocateEntities() {
        pickupX = new int[20];
        pickupY = new int[20];
        pickupActive = new boolean[20];
        pickupType = new int[20];
        pickupLanded = new boolean[20];
        pickupExpire = new long[20];
        for (int i = 0; i < 20; i++) {
            pickupActive[i] = false;
            pickupLanded[i] = false;
        }
        bulletX = new int[20];
        bulletY = new int[20];
        bulletKind = new int[20];
        bulletVelX = new int[20];
        bulletVelY = new int[20];
        bulletFrame = new int[20];
        bulletActive = new boolean[20];
        bulletOwner = new int[20];
    }

    /**
     * Prepares a level for play, in a set order. The scroll buffer flags and levelStyle are set
     * and the entity arrays allocated before loadLevel(), because that method spawns pickups and
     * fills the buffers using the level's tileset. Player and combat state are reset after it.
     */
    private final void resetLevel() {
        ticks = 0L;
        scrollX = -1;
        scrollY = -1;
        topLeftBuffer = 0;
        topRightBuffer = 1;
        bottomLeftBuffer = 2;
        bottomRightBuffer = 3;
        levelTrigger = -1;
        scrollInitialized = false;
        gameCompleted = false;
        levelComplete = false;
        deadFlag = false;
        deathFrame = 0;
        playerRidingLift = false;
        lastRocketTime = 0L;
        messageLine1 = null;
        messageLine2 = null;
        messageLine3 = null;
        playerPushed = false;
        menuCursor = 0;
        menuMax = 5;
        menuMin = 0;
        rocketActive = false;
        dropX = -100;
        bossHitTime = 0L;
        levelStyle = GameData.levelStyle[level];
        backgroundIndex = GameData.styleBackground[levelStyle];
        textLines = null;
        textLineY = null;
        textLineHeights = null;
        allocateEntities();
        // A preloaded map is kept; the flag is cleared below either way.
        if (!levelPreloaded) {
            map = null;
            prepareLevel(level);
            loadLevel(level);
        }
        liftsFrozen = false;
        levelPreloaded = false;
        maxHealth = 100;
        levelScore = 0;
        actionFrame = 0;
        heliX = 100;
        heliY = 216;
        heliFrame = 0;
        heliChasing = false;
        dropFalling = false;
        // There are no active enemies until updateActiveEnemies() first runs, at tick 1.
        activeEnemies[0] = -1;
        currentLift = -1;
        weaponType = 1;
        ammo = 0;
        crouching = false;
        sparkUntil = -1L;
        hostagesFreed = 0;
        health = maxHealth;
        jumpStart = -20L;
        // Level 5 starts facing left.
        if (level == 5) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        gameOver = false;
        lastShotTime = 0L;
        levelCompleteDrawn = false;
        levelWon = false;
        // The screen x comes from the per-level rest position; the vertical camera in tick()
        // corrects playerScreenY on the first frame.
        playerScreenX = GameData.playerScreenX[level];
        playerScreenY = 50;
        actionLoops = false;
        tutorialStep = 0;
        surrenderHintShown = false;
        for (int i = 0; i < 20; i++) {
            bulletActive[i] = false;
        }
        setAction(1, true);
        SoundManager.stopSound(7);
        releaseKeys();
    }

    /**
     * Loads level and enemy images while advancing the loading bar. Only the blood image matching
     * bloodMode is loaded; other modes leave it null, and the draw code checks bloodMode before
     * drawing blood.
     */
    private final void loadImages() {
        if (gameMidlet.bloodMode == 1) {
            bloodImage = loadImage("/bloodreds60.png");
        } else if (gameMidlet.bloodMode == 2) {
            bloodImage = loadImage("/bloodwhites60.png");
        } else {
            bloodImage = null;
        }
        setLoadProgress(5);
        armsImage = loadImage("/arms60.png");
        badgeImage = loadImage("/badge.png");
        setLoadProgress(10);
        setLoadProgress(15);
        menuFont = loadImage("/menufont.png");
        setLoadProgress(20);
        mediaBreakImage = loadImage("/mediabreaks60.png");
        setLoadProgress(25);
        wheelsImage = loadImage("/wheels60.png");
        clarenceBulletImage = loadImage("/clarencebullet.png");
        emilBulletImage = loadImage("/emilbullet.png");
        ed209BulletImage = loadImage("/ed209bullet.png");
        rocketImage = loadImage("/rockets60.png");
        setLoadProgress(30);
        deathImage = loadImage("/robodeaths60.png");
        tilesetImages = new Image[3];
        setLoadProgress(35);
        for (int i = 0; i < 3; i++) {
            tilesetImages[i] = loadImage("/tilesetstyle" + i + "s60.png");
            setLoadProgress(35 + i * 5);
        }
        backgroundImages = new Image[2];
        backgroundImages[0] = loadImage("/style0bgs60.png");
        setLoadProgress(55);
        backgroundImages[1] = loadImage("/style1bgs60.png");
        setLoadProgress(60);
        robotBottomsImage = loadImage("/robobottoms60.png");
        robotTopsImage = loadImage("/robotops60.png");
        setLoadProgress(65);
        // Enemy images load in GameData.enemyLoadOrder. Type 4 has no main image and is drawn with
        // enemyImages[0]. Leg, death and surrender images load only for the types that use them.
        for (int i = 0; i < enemyImages.length; i++) {
            byte type = GameData.enemyLoadOrder[i];
            // The bar reaches 65 + 14 * 8 = 177 px for the last of the 15 types.
            setLoadProgress(65 + i * 8);
            if (type != 4) {
                enemyImages[type] = loadImage("/" + GameData.enemySpriteNames[type] + ".png");
            }
            if (type == 5) {
                flamesImage = loadImage("/flames60.png");
            }
            if (GameData.enemySpriteMode[type] > 1) {
                enemyLegImages[type] = loadImage("/" + GameData.legSpriteNames[type] + ".png");
            }
            if (GameData.deathSpriteNames[type] != null) {
                enemyDeathImages[type] = loadImage("/" + GameData.deathSpriteNames[type] + ".png");
            }
            if (GameData.canSurrender[type]) {
                enemySurrenderImages[type] = loadImage("/" + GameData.surrenderSpriteNames[type] + ".png");
            }
        }
        liftImages[1] = loadImage("/liftocps60.png");
        liftImages[0] = loadImage("/lifts60.png");
        numericFont = loadImage("/numericfont.png");
        for (int i = 0; i < 3; i++) {
            objectImages[i] = loadImage("/" + GameData.objectSpriteNames[i] + ".png");
        }
    }

    /**
     * Only refreshes the display before loadLevel() runs.
     */
    private final void prepareLevel(int levelNumber) {
        redraw();
    }

    /**
     * Loads images used on every level; init() calls it first.
     */
    public final void loadCommonImages() {
        powerupsImage = loadImage("/powerupss60.png");
        jetFlameImage = loadImage("/jetflamess60.png");
        weaponIconsImage = loadImage("/weaponsicons60.png");
        infinityImage = loadImage("/infinitys60.png");
        explosionImage = loadImage("/explosions60.png");
        grenadeImage = loadImage("/grenades60.png");
        ammoImage = loadImage("/ammo.png");
        laserImage = loadImage("/laser.png");
        arrowsImage = loadImage("/arrows60.png");
        sparkImage = loadImage("/spark.png");
    }

    /**
     * Caps the bar at 206 px and redraws at once, so the bar updates during loading.
     */
    private void setLoadProgress(int progress) {
        if (progress > 206) {
            progress = 206;
        }
        loadProgress = progress;
        redraw();
    }

    /**
     * Returns null when the resource cannot be read.
     */
    private final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Caught IOEXception loading image binFile = " + path + " exception = " + e);
        }
        return image;
    }

    // Returns how far the player's feet sink into a visible object, or 999 if none is underfoot
    private int findObjectFloor() {
        // Uses the middle of the player, x + 12 to x + 34, with the feet taken 3 px low. With the
        // feet at 400 over an object whose top is 400, the test point is 403 and the result is 6,
        // so the caller raises the player 6 px.
        for (int obj = 0; obj < objectCount; obj++) {
            if (objectVisible[obj]) {
                int left = playerX + 12;
                int right = left + 36 - 14;
                int type = objectType[obj];
                if (right > objectX[obj] && left < objectX[obj] + GameData.objectWidth[type]) {
                    int feet = playerY + playerHeight + 3;
                    if (feet >= objectY[obj] && feet <= objectY[obj] + GameData.objectHeight[type]) {
                        return feet - objectY[obj] + 3;
                    }
                }
            }
        }
        return 999;
    }

    /**
     * Walking into a type 3 enemy frees it, and walking into a surrendered enemy arrests it;
     * either is removed at once without a death animation. Freeing as many type 3 enemies as
     * GameData.hostagesRequired[level] completes the level. Otherwise a type 1 pickup appears,
     * plus a message with the count left when the level sets a requirement.
     */
    private final void rescueAndArrest() {
        if (!onGround) {
            return;
        }
        for (int k = 0; k < 20; k++) {
            int enemy = activeEnemies[k];
            if (enemy == -1) {
                break;
            }
            if ((enemyAlive[enemy] && enemyType[enemy] == 3 || enemySurrendered[enemy]) && playerX + 59 > enemyX[enemy]
                    && playerX < enemyX[enemy] + GameData.enemyWidth[enemyType[enemy]]
                    && playerY < enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]] && playerY + playerHeight > enemyY[enemy]) {
                enemyAlive[enemy] = false;
                if (enemyType[enemy] == 3) {
                    levelScore += 1000;
                    hostagesFreed++;
                    int required = GameData.hostagesRequired[level];
                    if (required != -1 && hostagesFreed >= required) {
                        completeLevel();
                    } else {
                        if (GameData.hostagesRequired[level] != -1) {
                            int left = GameData.hostagesRequired[level] - hostagesFreed;
                            showMessage("HOSTAGES", "LEFT: " + left);
                        }
                        spawnPickup(1, enemyX[enemy], enemyY[enemy]);
                        if (SoundManager.isSfxEnabled()) {
                            SoundManager.playSound(8);
                        }
                    }
                } else if (enemySurrendered[enemy]) {
                    levelScore += 500;
                    showMessage("Criminal arrested!");
                    enemySurrendered[enemy] = false;
                    if (SoundManager.isSfxEnabled()) {
                        SoundManager.playSound(9);
                    }
                }
            }
        }
    }

    /**
     * Also handles rescues, arrests and pickups, so those happen as a side effect of walking. The
     * move is blocked by a visible object 5 px ahead of the 36 px body (between 10 px below its
     * top and 5 px above its feet), by a blocking boss, or by a wall.
     */
    private final boolean canMoveRight() {
        rescueAndArrest();
        collectPickups();
        for (int obj = 0; obj < objectCount; obj++) {
            if (objectVisible[obj]) {
                int front = playerX + 36 + 5;
                int type = objectType[obj];
                if (front > objectX[obj] && front < objectX[obj] + GameData.objectWidth[type]) {
                    int top = playerY + 10;
                    int bottom = playerY + playerHeight - 5;
                    int objectTop = objectY[obj];
                    int objectBottom = objectTop + GameData.objectHeight[type];
                    if (bottom >= objectTop && top < objectBottom) {
                        return false;
                    }
                }
            }
        }
        if (bossBlocks(true)) {
            return false;
        }
        // The wall test looks at the tile 1 px ahead, 8 px above the feet, and the tile below it.
        // The step is refused only if both are solid.
        int tileX = (playerScreenX + scrollX + 1 + 36) / 24;
        int tileY = (playerScreenY + scrollY + playerHeight - 8) / 24;
        if (tileX > 0 && tileX < mapWidth && tileY > 0 && tileY < mapHeight) {
            wallTileX = tileX;
            wallTileY = tileY;
            wallTileAbove = tileY - 1;
            if (isSolid(map[wallTileX][wallTileY])) {
                if (isSolid(map[wallTileX][wallTileY + 1])) {
                    return false;
                }
            } else if (isSolid(map[tileX][wallTileAbove]) && isSolid(map[tileX][wallTileAbove + 1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of canMoveRight(): the probe is 4 px behind the player's left edge for objects and 1
     * px behind it for walls.
     */
    private final boolean canMoveLeft() {
        rescueAndArrest();
        collectPickups();
        for (int obj = 0; obj < objectCount; obj++) {
            if (objectVisible[obj]) {
                int front = playerX - 4;
                if (front > objectX[obj] && front < objectX[obj] + GameData.objectWidth[objectType[obj]]) {
                    int type = objectType[obj];
                    int top = playerY + 10;
                    int bottom = playerY + playerHeight - 5;
                    int objectTop = objectY[obj];
                    int objectBottom = objectTop + GameData.objectHeight[type];
                    if (bottom >= objectTop && top < objectBottom) {
                        return false;
                    }
                }
            }
        }
        if (bossBlocks(false)) {
            return false;
        }
        int tileX = (playerScreenX + scrollX - 1) / 24;
        int tileY = (playerScreenY + scrollY + playerHeight - 8) / 24;
        if (tileX > 0 && tileX < mapWidth && tileY > 0 && tileY < mapHeight) {
            wallTileX = tileX;
            wallTileY = tileY;
            wallTileAbove = tileY - 1;
            if (isSolid(map[wallTileX][wallTileY])) {
                if (isSolid(map[wallTileX][wallTileY + 1])) {
                    return false;
                }
            } else if (isSolid(map[tileX][wallTileAbove]) && isSolid(map[tileX][wallTileAbove + 1])) {
                return false;
            }
        }
        return true;
    }

    // ED209 and Emil block the player from walking through them
    private final boolean bossBlocks(boolean movingRight) {
        // front is the player's leading edge minus 10 px: playerX 200 moving right gives 249,
        // which is blocked by a type 7 enemy that starts left of that point and overlaps
        // vertically. Type 12 blocks from 5 px before its left edge.
        for (int k = 0; k < 20; k++) {
            int enemy = activeEnemies[k];
            if (enemy == -1) {
                break;
            }
            int front;
            if (movingRight) {
                front = playerX + 59 - 10;
            } else {
                front = playerX - 10;
            }
            if (enemyType[enemy] == 7) {
                if (front > enemyX[enemy] && playerY + playerHeight > enemyY[enemy]
                        && playerY < enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) {
                    return true;
                }
            } else if (enemyType[enemy] == 12 && front > enemyX[enemy] - 5 && playerY + playerHeight > enemyY[enemy]
                    && playerY < enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * On style 2, a tile with value 20 one row below the feet and one tile ahead stops the enemy.
     * On any style, a solid tile ahead, one row above the feet, stops it.
     */
    private final boolean canEnemyMoveRight(int enemy) {
        if (levelStyle == 2) {
            int tileX = (enemyX[enemy] + GameData.enemyWidth[enemyType[enemy]]) / 24 + 1;
            int tileY = (enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) / 24 + 1;
            if (tileX > -1 && tileY > -1 && tileX < mapWidth && tileY < mapHeight && map[tileX][tileY] == 20) {
                return false;
            }
        }
        int tileX = (enemyX[enemy] + GameData.enemyWidth[enemyType[enemy]]) / 24 + 1;
        int tileY = (enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) / 24 - 1;
        if (tileX > -1 && tileY > -1 && tileX < mapWidth && tileY < mapHeight && isSolid(map[tileX][tileY])) {
            return false;
        }
        return true;
    }

    /**
     * Mirror of canEnemyMoveRight(), one tile to the left.
     */
    private final boolean canEnemyMoveLeft(int enemy) {
        if (levelStyle == 2) {
            int tileX = enemyX[enemy] / 24 - 1;
            int tileY = (enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) / 24 + 1;
            if (tileX > -1 && tileY > -1 && tileX < mapWidth && tileY < mapHeight && map[tileX][tileY] == 20) {
                return false;
            }
        }
        int tileX = enemyX[enemy] / 24 - 1;
        int tileY = (enemyY[enemy] + GameData.enemyHeight[enemyType[enemy]]) / 24 - 1;
        if (tileX > -1 && tileY > -1 && tileX < mapWidth && tileY < mapHeight && isSolid(map[tileX][tileY])) {
            return false;
        }
        return true;
    }

    /**
     * Reads level levelNumber from maps.bin: a short level count, then for each level an int byte
     * size and its data; other levels are skipped by size. The data holds the map size, the tiles
     * row by row (each stored plus one), the start tile, pickups, enemies, level values, lifts,
     * extra bytes and objects; sizes and tile coordinates are signed bytes. Any exception is
     * logged and leaves the level partly loaded.
     */
    private final void loadLevel(int levelNumber) {
        try {
            map = null;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/maps.bin"));
            short levelTotal = stream.readShort();
            int index = 0;
            while (index < levelTotal) {
                int size = stream.readInt();
                if (index != levelNumber) {
                    stream.skipBytes(size);
                    index++;
                    continue;
                }
                mapWidth = stream.readByte();
                mapHeight = stream.readByte();
                mapPixelHeight = mapHeight * 24;
                map = new byte[mapWidth][mapHeight];
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        // Stored tiles are one higher, so 0 in the file becomes -1, which is drawn
                        // as empty and never solid.
                        map[x][y] = (byte) (stream.readByte() - 1);
                    }
                }
                // Converts the start tile to the camera: scrollX = x * 24 - 54 (plus 10 on level 0
                // and 60 on level 1), and scrollY = y * 24 - 83, so start row 10 gives 157.
                scrollX = stream.readByte() * 24 - 59 + 5;
                if (level == 0) {
                    scrollX += 10;
                } else if (level == 1) {
                    scrollX += 60;
                }
                scrollY = stream.readByte() * 24 - (50 + playerHeight) + 32;
                short pickupTotal = stream.readShort();
                for (int i = 0; i < pickupTotal; i++) {
                    // Pickup record: type, tile x, tile y, placed one row higher.
                    spawnPickup(stream.readByte(), stream.readByte() * 24, (stream.readByte() - 1) * 24);
                }
                enemyCount = stream.readShort();
                enemyAlive = new boolean[enemyCount];
                enemyX = new int[enemyCount];
                enemyY = new int[enemyCount];
                enemyType = new int[enemyCount];
                enemyAnimLoops = new boolean[enemyCount];
                enemyDir = new int[enemyCount];
                enemyState = new int[enemyCount];
                enemyFrame = new int[enemyCount];
                enemyHealth = new int[enemyCount];
                enemyHitUntil = new long[enemyCount];
                enemyNextFire = new long[enemyCount];
                enemyParam = new int[enemyCount];
                enemySurrendered = new boolean[enemyCount];
                enemyVelX = new byte[enemyCount];
                enemyVelY = new byte[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    enemyType[i] = stream.readByte();
                    // Enemies stand on their tile row: x = tile * 24 + 5 and y = row * 24 -
                    // height. Enemy index 21 sits 25 px further left.
                    if (i == 21) {
                        enemyX[i] = stream.readByte() * 24 - 20;
                    } else {
                        enemyX[i] = stream.readByte() * 24 + 5;
                    }
                    enemyY[i] = stream.readByte() * 24 - GameData.enemyHeight[enemyType[i]];
                    if (enemyType[i] == 4) {
                        enemyX[i] -= 15;
                        enemyY[i] += 35;
                    } else if (enemyType[i] == 8) {
                        enemyVelX[i] = (byte) (random.nextInt() % 3 / 2 + 3);
                    } else if (enemyType[i] == 12) {
                        enemyY[i] += 16;
                    } else if (enemyType[i] == 7) {
                        enemyY[i] += 29;
                    }
                    // The first shot comes after fireDelay plus -9 to 9 ticks, using the type as
                    // read from the file, before any swap below.
                    enemyNextFire[i] = ticks + SoundManager.fireDelay[enemyType[i]] + random.nextInt() % 10;
                    enemyAlive[i] = true;
                    enemySurrendered[i] = false;
                    setEnemyState(i, 0, true);
                    // some levels swap generic enemies for their bosses
                    if (level == 1 && enemyType[i] == 2) {
                        // Level 1 turns type 2 into 12, level 7 turns type 0 into 13, and levels 4
                        // and 9 turn type 6 into 14; on level 4, enemy 19 also becomes 14. Health
                        // comes from the final type.
                        enemyType[i] = 12;
                    } else if (level == 7 && enemyType[i] == 0) {
                        enemyType[i] = 13;
                    } else if (level != 4 && level != 9 || enemyType[i] != 6) {
                        if (level == 4 && i == 19) {
                            enemyType[i] = 14;
                        }
                    } else {
                        enemyType[i] = 14;
                    }
                    enemyHealth[i] = SoundManager.enemyMaxHealth[enemyType[i]];
                }
                levelParams = new int[stream.readByte()];
                for (int i = 0; i < levelParams.length; i++) {
                    levelParams[i] = stream.readByte();
                }
                liftCount = stream.readInt();
                liftX = new int[liftCount];
                liftY = new int[liftCount];
                liftTopY = new int[liftCount];
                liftBottomY = new int[liftCount];
                liftActive = new boolean[liftCount];
                liftGoingDown = new boolean[liftCount];
                int liftXOffset = -16;
                int liftYOffset = 4;
                for (int i = 0; i < liftCount; i++) {
                    // Lift values are scaled by 3/2, so 64 becomes 96. Top and bottom get 4 px
                    // added, and x is moved 23 px left. A non-zero direction field starts the lift
                    // at its bottom, going down. On level 7 all lifts start running upward.
                    liftX[i] = stream.readInt() * 3 / 2;
                    liftTopY[i] = stream.readInt() * 3 / 2 + liftYOffset;
                    liftBottomY[i] = stream.readInt() * 3 / 2 + liftYOffset;
                    if (stream.readInt() == 0) {
                        liftGoingDown[i] = false;
                        liftY[i] = liftTopY[i];
                    } else {
                        liftGoingDown[i] = true;
                        liftY[i] = liftBottomY[i];
                    }
                    liftActive[i] = false;
                    playerRidingLift = false;
                    if (level == 7) {
                        liftGoingDown[i] = false;
                        liftActive[i] = true;
                    }
                    liftX[i] += liftXOffset - 7;
                }
                byte extraLength = stream.readByte();
                mapExtraData = new byte[extraLength];
                for (int i = 0; i < extraLength; i++) {
                    mapExtraData[i] = stream.readByte();
                }
                objectCount = stream.readShort();
                objectX = new int[objectCount];
                objectY = new int[objectCount];
                objectType = new int[objectCount];
                objectAlive = new boolean[objectCount];
                objectVisible = new boolean[objectCount];
                objectHits = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    // Objects are right-aligned to their tile and stand on its bottom: a 48 px
                    // wide object in column 5 spans x 96 to 144, ending where tile 5 ends.
                    objectX[i] = stream.readByte() * 24;
                    objectY[i] = (stream.readByte() + 1) * 24;
                    objectType[i] = stream.readByte();
                    objectY[i] -= GameData.objectHeight[objectType[i]];
                    objectX[i] -= GameData.objectWidth[objectType[i]] - 24;
                    objectAlive[i] = true;
                    objectVisible[i] = false;
                    objectHits[i] = SoundManager.objectHitPoints[objectType[i]];
                }
                break;
            }
            // The buffers are filled only after a full read; levelStyle and scrollInitialized were
            // set earlier by resetLevel().
            stream.close();
            initScrollBuffers();
        } catch (Exception e) {
            System.out.println("error loading level data e = " + e);
        }
    }

    /**
     * Loads the splash image before the state changes, so the redraw can use it.
     */
    public final void setSplashState(int splashState) {
        loadSplash(splashState);
        this.splashState = splashState;
        redraw();
    }

    public final void setMenuState(int menuState) {
        this.menuState = menuState;
    }

    /**
     * Acts on the highlighted row of the current screen, moving between menus and starting play. A
     * new game asks for confirmation (screen 17) when continues remain.
     */
    private final void selectMenuItem() {
        if (menuState == 16) {
            if (menuCursor == 0) {
                if (continuesLeft > 0) {
                    menuCursor = 0;
                    menuMax = 1;
                    menuMin = 0;
                    menuState = 17;
                    return;
                }
                newGame();
                saveGame();
                startLevel();
            } else {
                // On the play menu, row 1 continues only when continues remain; every other row
                // returns to the main menu.
                if (continuesLeft <= 0 || menuCursor != 1) {
                    menuState = 1;
                    menuCursor = 0;
                    menuMax = 5;
                    menuMin = 0;
                    return;
                }
                // Continuing keeps the level but clears the total score and uses up one continue.
                totalScore = 0;
                if (continuesLeft <= 0) {
                    newGame();
                } else {
                    continuesLeft--;
                }
                saveGame();
                startLevel();
            }
        } else if (menuState == 1) {
            // Opening the play menu puts the cursor on Continue when a game is in progress.
            if (menuCursor == 0) {
                menuState = 16;
                menuCursor = 0;
                if (continuesLeft > 0 && level > 0) {
                    menuMax = 2;
                    menuCursor = 1;
                } else {
                    menuMax = 1;
                }
                menuMin = 0;
            } else if (menuCursor == 1) {
                menuState = 5;
                menuCursor = 0;
            } else if (menuCursor == 3) {
                menuCursor = 0;
                menuMax = 3;
                menuMin = 0;
                menuState = 3;
            } else if (menuCursor == 4) {
                // Shows the about text as a scrollable page (screen 14).
                setStoryText("Robocop v1.2.0 ROBOCOP(TM) & (C) 2004 Sample Film Studio. All Rights Reserved. Published by Example Games, a division of Sample Media Group. (C) 2004. Support contact: support@games.example. CREDITS: Code - Alex Doe. Design - Sam Roe. Production - Jamie Poe. Art - Chris Moe, Pat Loe.");
                menuState = 14;
            } else if (menuCursor == 2) {
                menuCursor = 0;
                menuMax = 5;
                menuMin = 0;
                menuState = 4;
            } else if (menuCursor == 5) {
                menuCursor = 0;
                menuMax = 1;
                menuMin = 0;
                loadProgress = 0;
                menuState = 15;
            }
        } else if (menuState == 17) {
            if (menuCursor == 0) {
                newGame();
                saveGame();
                startLevel();
            } else if (menuCursor == 1) {
                menuState = 16;
                menuCursor = 0;
                if (continuesLeft > 0 && level > 0) {
                    menuMax = 2;
                    menuCursor = 1;
                } else {
                    menuMax = 1;
                }
                menuMin = 0;
            }
        } else if (menuState == 15) {
            // Exit: shows the title screen, stops the music, waits up to 2 s for a key and ends
            // the application.
            if (menuCursor == 0) {
                setSplashState(3);
                SoundManager.stopSound(7);
                waitForKey(2000);
                gameMidlet.destroyApp(true);
            } else if (menuCursor == 1) {
                menuCursor = 0;
                menuMax = 5;
                menuMin = 0;
                menuState = 1;
            }
        } else if (menuState == 5) {
            menuState = 1;
        } else if (menuState == 4) {
            if (menuCursor == 0) {
                setStoryText("Your life as agent Murphy ended  when criminals shot you dead - OCP, a powerful corporation, used your undamaged brain to create a super cop, half man, half machine. the most powerful cop in town - ROBOCOP!");
                menuState = 7;
            } else if (menuCursor == 5) {
                menuCursor = 0;
                menuMax = 5;
                menuMin = 0;
                menuState = 1;
            } else if (menuCursor == 1) {
                setStoryText("Move Left - 4 or D-pad left. Move Right - 6 or D-pad right. Jump - 7, 9 or D-pad up. Crouch - 8 or D-pad down.");
                menuState = 8;
            } else if (menuCursor == 2) {
                setStoryText("Use the lift - 0. Set hostages free or arrest criminals - walk to them. Bad guys may surrender allowing you to arrest them.");
                menuState = 9;
            } else if (menuCursor == 3) {
                setStoryText("Shoot Up Left - 1. Shoot Up - 2. Shoot Up Right - 3. Shoot Forward - 5 or press D-pad.");
                menuState = 10;
            } else if (menuCursor == 4) {
                setStoryText("Toggle sound On or Off - Star Key. Pause - Left Soft Key. Menu Navigation: Move up - 2 or D-pad up. Move down - 8 or D-pad down. Select - 5 or press D-pad.");
                menuState = 12;
            }
        } else if (menuState != 8 && menuState != 10 && menuState != 9 && menuState != 7 && menuState != 12) {
            if (menuState == 14) {
                menuState = 1;
            } else if (menuState == 11) {
                menuState = 3;
            } else if (menuState == 3) {
                // Options rows: 0 sound effects, 1 music, 2 training text, 3 back. Each change is
                // saved at once.
                int soundItem = 0;
                int musicItem = 1;
                int trainingItem = 2;
                int backItem = 3;
                if (menuCursor == soundItem) {
                    toggleSound();
                } else if (menuCursor == musicItem) {
                    if (SoundManager.isAmbientEnabled()) {
                        SoundManager.setAmbientEnabled(false);
                        SoundManager.stopSound(7);
                    } else {
                        SoundManager.setAmbientEnabled(true);
                        SoundManager.playAmbient(7);
                    }
                    saveGame();
                } else if (menuCursor == backItem) {
                    menuMax = 5;
                    menuMin = 0;
                    menuState = 1;
                    menuCursor = 0;
                } else if (menuCursor == trainingItem) {
                    if (trainingText) {
                        trainingText = false;
                    } else {
                        trainingText = true;
                    }
                    saveGame();
                }
            }
        } else {
            // Any select on a help text page returns to the help list.
            menuState = 4;
        }
    }

    /**
     * Only state 2 has an image to load.
     */
    private final void loadSplash(int state) {
        if (state == 2) {
            try {
                splashScreenImage = Image.createImage("/mgms60.png");
            } catch (IOException e) {
                System.out.println("Caught IOException loading splash screen e = " + e);
            }
        }
    }

    public final void releaseSplash() {
        splashScreenImage = null;
    }

    /**
     * Leaves play for the main menu; on level 0 continues are cleared. The clock restarts and the
     * menu music plays.
     */
    private final void returnToMenu() {
        confirmExit = false;
        isPaused = false;
        isGameRunning = false;
        levelWon = false;
        gameOver = false;
        if (level == 0) {
            continuesLeft = 0;
        }
        menuState = 1;
        tickCount = 0;
        ticks = 0L;
        SoundManager.playAmbient(7);
    }

    /**
     * Starts the intro pages for the current level; tick() loads the level when they end.
     */
    private final void startLevel() {
        menuState = 0;
        levelWon = false;
        isPaused = false;
        isIntroScreen = true;
        newsPage = 0;
    }

    /**
     * Splits at every separator after trimming, adding a trailing separator so the last piece is
     * kept: "a b" gives ["a", "b"] and "a  b" gives ["a", "", "b"]. Null or empty text gives an
     * empty Vector.
     */
    public final Vector split(String text, char separator) {
        Vector parts = new Vector();
        if (text != null && text.length() != 0) {
            String trimmed = text.trim();
            if (!trimmed.endsWith(String.valueOf(separator))) {
                trimmed = trimmed + separator;
            }
            int start = 0;
            for (int end = trimmed.indexOf(separator, start); end >= 0; end = trimmed.indexOf(separator, start)) {
                parts.addElement(trimmed.substring(start, end));
                start = end + 1;
            }
            return parts;
        }
        return parts;
    }

    /**
     * Greedy word wrap: a word joins the current line while textWidth() of the result stays within
     * maxWidth; otherwise it starts a new line. With 8 px letters and 4 px spaces, a 204 px line
     * holds 25 letters.
     */
    public final Vector wrapText(int maxWidth, String text) {
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        if (text.trim().length() == 0) {
            lines.addElement("");
            return lines;
        }
        Vector words = split(text, ' ');
        StringBuffer buffer = new StringBuffer();
        buffer.append((String) words.elementAt(0));
        String previousWord = "";
        for (int i = 1; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            String lastChar = "";
            if (previousWord.length() > 0) {
                lastChar = previousWord.substring(previousWord.length() - 1, previousWord.length());
            }
            if (textWidth(buffer.toString() + " " + word) <= maxWidth && !lastChar.equals("\\n")) {
                buffer.append(" ");
            } else {
                lines.addElement(buffer.toString());
                buffer.setLength(0);
            }
            buffer.append(word);
            previousWord = word;
        }
        lines.addElement(buffer.toString());
        lines.trimToSize();
        return lines;
    }

    /**
     * Wraps the text to 204 px into textLines and resets the scroll.
     */
    private final void setStoryText(String text) {
        textScroll = 0;
        Vector lines = wrapText(204, text);
        int top = 12;
        int offset = 0;
        int size = lines.size();
        textLines = new String[size];
        textLineY = new int[size];
        textLineHeights = new int[size];
        for (int i = 0; i < size; i++) {
            textLines[i] = formatLine((String) lines.elementAt(i));
            textLineY[i] = top + offset;
            textLineHeights[i] = 12;
            offset += 11;
        }
    }

    /**
     * Shows underscores as periods.
     */
    private final String formatLine(String line) {
        return line.replace('_', '.');
    }

    /**
     * Uses the images that drawTitleScreen() loaded during the splash.
     */
    private final void drawMenuBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(logoImage, (208 - logoImage.getWidth()) / 2, 0, anchor);
        graphics.drawImage(splashImage, 0, logoImage.getHeight(), anchor);
        graphics.drawImage(publisherLogo, (208 - publisherLogo.getWidth()) / 2, 208 - publisherLogo.getHeight(), anchor);
    }

    /**
     * Loads its three images on first use, then draws them on black.
     */
    private final void drawTitleScreen(Graphics graphics, boolean loading) {
        if (splashImage == null) {
            splashImage = loadImage("/robosplashs60.png");
        }
        if (logoImage == null) {
            logoImage = loadImage("/logo.png");
        }
        if (publisherLogo == null) {
            publisherLogo = loadImage("/dbis60.png");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(logoImage, (208 - logoImage.getWidth()) / 2, 0, anchor);
        graphics.drawImage(splashImage, 0, logoImage.getHeight(), anchor);
        graphics.drawImage(publisherLogo, (208 - publisherLogo.getWidth()) / 2, 208 - publisherLogo.getHeight(), anchor);
    }

    /**
     * The cursor y matches the 16 px menu spacing; the badge animates one step per draw.
     */
    private final void drawMenuCursor(Graphics graphics) {
        int y = 80 + menuCursor * 16 + 1;
        drawTile(graphics, badgeImage, 4, y, GameData.badgeFrames[badgeFrame], 12, 12, false);
        badgeFrame++;
        if (badgeFrame >= GameData.badgeFrames.length) {
            badgeFrame = 0;
        }
    }

    /**
     * Starts from level 0 with scores reset and the difficulty's number of continues.
     */
    private final void newGame() {
        totalScore = 0;
        levelScore = 0;
        level = 0;
        continuesLeft = GameData.startContinues[difficulty];
        maxHealth = 100;
        health = maxHealth;
        gameWon = false;
    }

    private final void setLevel(int level) {
        this.level = level;
    }

    /**
     * A score must be strictly greater to qualify, so with the default table a score of 5000 ranks
     * 1, below the existing 5000.
     */
    private final int findScoreRank(int score) {
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Toggles sound effects, plays a sound when turning them on, and saves.
     */
    private final void toggleSound() {
        if (SoundManager.isSfxEnabled()) {
            SoundManager.setSfxEnabled(false);
        } else {
            SoundManager.setSfxEnabled(true);
            SoundManager.playSound(6);
        }
        saveGame();
    }

    /**
     * Centres the text on x 104 using textWidth().
     */
    private final void drawCentered(Graphics graphics, String text, int y) {
        drawFont(graphics, text, 104 - textWidth(text) / 2, y);
    }

    /**
     * Writes scores, progress and settings into one record. loadGame() reads the fields in the
     * same order, so any change must be made in both.
     */
    public final void saveGame() {
        ByteArrayOutputStream stream = null;
        DataOutputStream dataStream = null;
        try {
            stream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(stream);
            dataStream.writeInt(totalScore);
            dataStream.writeInt(savedFlags);
            dataStream.writeInt(level);
            dataStream.writeInt(continuesLeft);
            for (int i = 0; i < highScores.length; i++) {
                dataStream.writeInt(highScores[i]);
                dataStream.writeUTF(highScoreNames[i]);
            }
            dataStream.writeBoolean(SoundManager.isAmbientEnabled());
            dataStream.writeBoolean(SoundManager.isSfxEnabled());
            dataStream.writeBoolean(trainingText);
            dataStream.writeInt(difficulty);
            writeRecord(stream.toByteArray(), "store");
        } catch (IOException e) {
            System.out.println("Caught IOException saving game data e=" + e);
        } finally {
            try {
                stream.close();
                dataStream.close();
            } catch (IOException e) {
                System.out.println("Caught IOException saving game data e=" + e);
            }
        }
    }

    /**
     * Replaces the whole store: it is deleted and recreated, so the data is always record 1, which
     * readRecord() reads.
     */
    public static final void writeRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store != null) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                RecordStore freshStore = RecordStore.openRecordStore(name, true);
                freshStore.addRecord(data, 0, data.length);
                freshStore.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
            System.out.println("Caught RecordStoreNotOpenException saving game data e=" + e);
        } catch (RecordStoreException e) {
            System.out.println("Caught RecordStoreException saving game data e=" + e);
        }
    }

    /**
     * Returns null when no store exists or it cannot be read.
     */
    public final byte[] readRecord(String name) {
        try {
            if (RecordStore.listRecordStores() == null) {
                return null;
            }
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreNotOpenException e) {
            System.out.println("Caught RecordStoreNotOpenException saving game data e=" + e);
            return null;
        } catch (RecordStoreException e) {
            System.out.println("Caught RecordStoreException saving game data e=" + e);
            return null;
        }
    }

    /**
     * Reads the fields in saveGame()'s order. If the record ends early, the fields read before the
     * error keep their new values.
     */
    public final void loadGame() {
        byte[] data = readRecord("store");
        if (data == null) {
            return;
        }
        ByteArrayInputStream stream = null;
        DataInputStream dataStream = null;
        try {
            stream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(stream);
            totalScore = dataStream.readInt();
            savedFlags = dataStream.readInt();
            level = dataStream.readInt();
            continuesLeft = dataStream.readInt();
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dataStream.readInt();
                highScoreNames[i] = dataStream.readUTF();
            }
            SoundManager.setAmbientEnabled(dataStream.readBoolean());
            SoundManager.setSfxEnabled(dataStream.readBoolean());
            trainingText = dataStream.readBoolean();
            difficulty = dataStream.readInt();
        } catch (IOException e) {
            System.out.println("Caught IOException saving game data e=" + e);
        } finally {
            try {
                stream.close();
                dataStream.close();
            } catch (IOException e) {
                System.out.println("Caught IOException saving game data e=" + e);
            }
        }
    }

    /**
     * Lines are 12 px apart starting at y 4, shifted by textScroll lines.
     */
    private final void drawTextPage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(-1);
        for (int i = 0; i < textLines.length; i++) {
            drawFont(graphics, textLines[i], 3, i * 12 + 4 + textScroll * 12);
        }
    }

    private final void drawTextLines(Graphics graphics, int top) {
        for (int i = 0; i < textLines.length; i++) {
            drawFont(graphics, textLines[i], 3, top + (i * 12 + 4));
        }
    }

    /**
     * Starts the game thread only once; run() then loads everything and runs the loop.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Loading order: splash, common images, title with loading bar, level images, sounds, glyph
     * offsets, then the main menu and saved settings. The four scroll buffers are created last;
     * initScrollBuffers() draws into them when a level loads.
     */
    public void init() {
        setSplashState(2);
        loadCommonImages();
        setSplashState(3);
        releaseSplash();
        loadImages();
        SoundManager.loadSounds();
        buildGlyphOffsets();
        splashState = 0;
        setMenuState(1);
        loadGame();
        bufferImages = new Image[4];
        bufferImageGraphics = new Graphics[4];
        for (int i = 0; i < 4; i++) {
            bufferImages[i] = Image.createImage(208, 208);
            bufferImageGraphics[i] = bufferImages[i].getGraphics();
        }
        SoundManager.playAmbient(7);
    }

    /**
     * Busy-waits on the game thread until a key is pressed or the timeout passes. Keys arrive on
     * the event thread and set keyPressedFlag.
     */
    private final void waitForKey(int timeout) {
        keyPressedFlag = false;
        long start = System.currentTimeMillis();
        while (!keyPressedFlag && System.currentTimeMillis() < start + timeout) {
            Thread.yield();
        }
    }

    /**
     * When the canvas is hidden, held keys are released, the music stops, and a pause is requested
     * during play or the intro; tick() applies it.
     */
    public void hideNotify() {
        if (splashState > 0) {
            return;
        }
        releaseKeys();
        SoundManager.stopSound(7);
        if (isGameRunning || isIntroScreen) {
            pauseRequested = true;
        }
        redraw();
    }

    /**
     * Tiles from 0 up to the style's solid count are solid; -1 and higher indices are not.
     */
    private final boolean isSolid(int tile) {
        if (tile >= 0 && tile < GameData.solidTileCount[levelStyle]) {
            return true;
        }
        return false;
    }

    /**
     * Picks the rest animation: crouching after a crouching shot (action 4), standing when no walk
     * key is held, walking otherwise, or the in-air animation off the ground.
     */
    private final void resetAction() {
        actionFrameIndex = 0;
        actionFrame = 0;
        if (onGround) {
            if (action == 4) {
                setAction(3, true);
            } else if (!leftHeld && !rightHeld) {
                setAction(1, true);
            } else {
                setAction(0, true);
            }
        } else {
            setAction(5, true);
        }
    }

    /**
     * Draws digits from the 6x9 numeric font, 7 px apart. '%' is glyph 10 and '-' draws glyph 0.
     */
    private final void drawDigits(Graphics graphics, String text, int x, int y) {
        int drawX = x;
        int drawY = y;
        int width = 6;
        int height = 9;
        for (int i = 0; i < text.length(); i++) {
            int glyph = 0;
            if (text.charAt(i) == '%') {
                glyph = 10;
            } else if (text.charAt(i) != '-') {
                glyph = Integer.parseInt(text.substring(i, i + 1));
            }
            drawTile(graphics, numericFont, drawX, drawY, glyph, width, height, false);
            drawX += width + 1;
        }
    }

    /**
     * Draws text with the 10x12 menu font. A character's glyph is its position in the upper-case
     * lookup string, or failing that its position in the lower-case one. Glyphs advance 8 px and
     * spaces 4; a character found in neither string is skipped without advancing.
     */
    private final void drawFont(Graphics graphics, String text, int x, int y) {
        int drawX = x;
        int drawY = y;
        int width = 10;
        int height = 12;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                drawX += 4;
            } else {
                int glyph = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'#\u00cf\u00c2\u00c7\u00d4\u00c8\u00d1()?@.-\u00cc\u00c0\u00d9:,\u00bf\u00c9\u00da\u00d3\u00c1\u00cd!\u00a1\u00c4\u00dc\u00d6\u00d2\u00df\u00ca\u00db\u00ce&"
                        .indexOf(text.charAt(i));
                if (glyph != -1) {
                    drawTile(graphics, menuFont, drawX, drawY, glyph, width, height, false);
                    drawX += width - 2;
                } else {
                    int lowerGlyph = "0123456789abcdefghijklmnopqrstuvwxyz'#\u00ef\u00e2\u00e7\u00f4\u00e8\u00f1()?@.-\u00ec\u00e0\u00f9:,\u00bf\u00e9\u00fa\u00f3\u00e1\u00ed!\u00a1\u00e4\u00fc\u00f6\u00f2\u00df\u00ea\u00fb\u00ee&"
                            .indexOf(text.charAt(i));
                    if (lowerGlyph != -1) {
                        drawTile(graphics, menuFont, drawX, drawY, lowerGlyph, width, height, false);
                        drawX += width - 2;
                    }
                }
            }
        }
    }

    /**
     * Same as drawFont(), drawn on a grey box as wide as textWidth() plus 4 px.
     */
    private final void drawMenuText(Graphics graphics, String text, int x, int y) {
        int width = 10;
        int height = 12;
        graphics.setColor(70, 70, 70);
        graphics.fillRect(x, y, textWidth(text) + 4, height + 3);
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                drawX += 4;
            } else {
                int glyph = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'#\u00cf\u00c2\u00c7\u00d4\u00c8\u00d1()?@.-\u00cc\u00c0\u00d9:,\u00bf\u00c9\u00da\u00d3\u00c1\u00cd!\u00a1\u00c4\u00dc\u00d6\u00d2\u00df\u00ca\u00db\u00ce&"
                        .indexOf(text.charAt(i));
                if (glyph != -1) {
                    drawTile(graphics, menuFont, drawX, drawY, glyph, width, height, false);
                    drawX += width - 2;
                } else {
                    int lowerGlyph = "0123456789abcdefghijklmnopqrstuvwxyz'#\u00ef\u00e2\u00e7\u00f4\u00e8\u00f1()?@.-\u00ec\u00e0\u00f9:,\u00bf\u00e9\u00fa\u00f3\u00e1\u00ed!\u00a1\u00e4\u00fc\u00f6\u00f2\u00df\u00ea\u00fb\u00ee&"
                            .indexOf(text.charAt(i));
                    if (lowerGlyph != -1) {
                        drawTile(graphics, menuFont, drawX, drawY, lowerGlyph, width, height, false);
                        drawX += width - 2;
                    }
                }
            }
        }
    }

    /**
     * Estimates width as 8 px per character and 4 per space, matching the advances in drawFont():
     * "ON" is 16.
     */
    private final int textWidth(String text) {
        String upper = text.toUpperCase();
        int width = 0;
        for (int i = 0; i < upper.length(); i++) {
            width += charWidth(upper.charAt(i));
        }
        return width;
    }

    private final int charWidth(char c) {
        if (c == ' ') {
            return 4;
        }
        return 8;
    }

    /**
     * Each entry is the running sum of glyphWidths up to and including it. At fontSplitIndex the
     * sum restarts, so that entry is 0 and the next holds only its own width.
     */
    private final void buildGlyphOffsets() {
        int length = glyphWidths.length;
        glyphOffsets = new int[length];
        int offset = 0;
        for (int i = 0; i < length; i++) {
            offset += glyphWidths[i];
            if (i == fontSplitIndex) {
                offset = 0;
            }
            glyphOffsets[i] = offset;
        }
    }

    /**
     * Each overload replaces all three lines and restarts the 30-tick timer.
     */
    private final void showMessage(String messageLine1) {
        this.messageLine1 = messageLine1;
        messageLine2 = null;
        messageLine3 = null;
        messageTime = ticks;
    }

    private final void showMessage(String messageLine1, String messageLine2) {
        this.messageLine1 = messageLine1;
        this.messageLine2 = messageLine2;
        messageLine3 = null;
        messageTime = ticks;
    }

    private final void showMessage(String messageLine1, String messageLine2, String messageLine3) {
        this.messageLine1 = messageLine1;
        this.messageLine2 = messageLine2;
        this.messageLine3 = messageLine3;
        messageTime = ticks;
    }

    // Collects the living enemies near the view; the list ends with -1
    private final void updateActiveEnemies() {
        // The window reaches from 100 px left of the view to 70 px past its right edge, and from
        // 120 px above it to 70 px below it.
        int count = 0;
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            int screenX = enemyX[enemy] - scrollX;
            int screenY = enemyY[enemy] - scrollY;
            if (enemyAlive[enemy]) {
                if (screenX > -100 && screenX < 278 && screenY > -120 && screenY < 278) {
                    activeEnemies[count] = enemy;
                    count++;
                }
            }
        }
        if (count < activeEnemies.length) {
            activeEnemies[count] = -1;
        }
    }

    /**
     * Health never goes above maxHealth.
     */
    private final void heal(int amount) {
        health += amount;
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    /**
     * Draws the frame into mainBuffer, then requests a paint and waits for it to finish.
     */
    private final void redraw() {
        render();
        repaint();
        serviceRepaints();
    }

    /**
     * On levels that require every enemy gone, completes the level once no enemy is alive except
     * those of types 3, 9, 10 and 11.
     */
    private final void checkAllEnemiesDead() {
        if (!GameData.clearAllToWin[level]) {
            return;
        }
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            if (enemyAlive[enemy]) {
                int type = enemyType[enemy];
                if (type != 9 && type != 11 && type != 10 && type != 3) {
                    return;
                }
            }
        }
        completeLevel();
    }

    /**
     * Shows the level's end message; tick() calls finishLevel() after it has shown for 30 ticks.
     */
    private final void completeLevel() {
        showMessage(GameText.levelEndTitles[level], GameText.levelEndSubtitles[level]);
        levelComplete = true;
    }

    /**
     * Stops play and shows the level-complete screen; the next key press moves on.
     */
    private final void finishLevel() {
        if (SoundManager.isSfxEnabled()) {
            SoundManager.playSound(4);
        }
        levelWon = true;
        isGameRunning = false;
        showLevelComplete = true;
        redraw();
    }

    /**
     * Tutorial on level 0: step n shows lines n and n + 1 once playerX passes tile
     * GameData.tutorialTriggers[n / 2], eight steps in all, and the last step also needs scrollY
     * below 120. It is called only while walking right.
     */
    private final void showTutorial() {
        if (trainingText && level == 0 && tutorialStep >= 0 && tutorialStep <= 14
                && playerX > GameData.tutorialTriggers[tutorialStep / 2] * 24
                && (tutorialStep != 14 || tutorialStep == 14 && scrollY < 120)) {
            showMessage(GameText.tutorialText[tutorialStep], GameText.tutorialText[tutorialStep + 1]);
            tutorialStep += 2;
        }
    }

    /**
     * Draws 2 px per point of health inside an outline as wide as the maximum, so a maximum of 20
     * gives a 40 px outline.
     */
    private final void drawHealthBar(Graphics graphics, int x, int y, int value, int max) {
        y -= 5;
        if (value > 0) {
            if (bossHitTime == ticks) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0, 255, 0);
            }
            graphics.fillRect(x, y, value * 2, 5);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, max * 2, 5);
    }

    /**
     * Game thread: loads everything, then runs tick() forever. An exception is printed and the
     * loop carries on with the next tick.
     */
    public void run() {
        init();
        while (thread != null) {
            try {
                tick();
            } catch (Throwable e) {
                System.out.println("e = " + e);
            }
        }
    }

    /**
     * Exit zones in map pixels: on level 3, x between 1104 and 1152 (tiles 46 and 47) above y 168;
     * on level 5, left of x 192; on level 8, right of x 1608 above y 144.
     */
    private final void checkExitZones() {
        if (level == 3 && playerX < 1152 && playerX > 1104 && playerY < 168) {
            completeLevel();
        } else if (level == 5 && playerX < 192) {
            completeLevel();
        } else if (level == 8 && playerX > 1608 && playerY < 144) {
            completeLevel();
        }
    }

    /**
     * Paints the 10x10 tiles that cover a 208 px buffer whose top-left corner is at map pixel
     * (pixelX, pixelY). The first tile starts pixelX % 24 px left of the edge, and 23 + 208 = 231
     * px still fits in 240. Tiles outside the map and empty tiles are left unpainted.
     */
    private final void drawMap(Graphics graphics, int pixelX, int pixelY) {
        int firstTileX = pixelX / 24;
        int firstTileY = pixelY / 24;
        for (int column = 0; column < viewTilesX; column++) {
            for (int row = 0; row < viewTilesY; row++) {
                int tileX = firstTileX + column;
                int tileY = firstTileY + row;
                int drawX = -(pixelX % 24) + column * 24;
                int drawY = -(pixelY % 24) + row * 24;
                if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
                    byte tile = map[tileX][tileY];
                    if (tile >= 0) {
                        drawTile(graphics, tilesetImages[levelStyle], drawX, drawY, tile, 24, 24, false);
                    }
                }
            }
        }
    }

    /**
     * Fills all four buffers around the starting view, with the grid starting at the view's x and
     * 60 px above its y. The top buffers get the background image. On styles 0 and 2 the bottom
     * buffers get sky; other styles use the background there too.
     */
    private final void initScrollBuffers() {
        if (!scrollInitialized) {
            scrollInitialized = true;
            topLeftBuffer = 0;
            topRightBuffer = 1;
            bottomLeftBuffer = 2;
            bottomRightBuffer = 3;
            gridX = scrollX;
            gridY = scrollY - 60;
            bufferX[0] = gridX;
            bufferY[0] = gridY;
            bufferX[1] = gridX + 208;
            bufferY[1] = gridY;
            bufferX[2] = gridX;
            bufferY[2] = gridY + 208;
            bufferX[3] = gridX + 208;
            bufferY[3] = gridY + 208;
            for (int i = 0; i < 4; i++) {
                bufferImageGraphics[i] = bufferImages[i].getGraphics();
                if (levelStyle != 0 && levelStyle != 2 || i != 2 && i != 3) {
                    bufferImageGraphics[i].drawImage(backgroundImages[backgroundIndex], 0, 0, anchor);
                } else {
                    fillSky(bufferImageGraphics[i]);
                }
                drawMap(bufferImageGraphics[i], bufferX[i], bufferY[i]);
            }
        }
    }

    /**
     * Fills a whole buffer with the plain sky colour.
     */
    private final void fillSky(Graphics graphics) {
        graphics.setColor(136, 170, 204);
        graphics.fillRect(0, 0, 208, 208);
    }
}
