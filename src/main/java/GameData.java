/**
 * The game's fixed tables: the player's and the enemies' animations and sprite measures, shots,
 * effects, objects and the per-level settings. Frame codes in an animation index the frame tables
 * of the same type; 99 and 100 take the frame from the facing direction, -99 draws nothing.
 * Enemy types: 0 aiming gunman, 1 shooter, 2 grenade lobber, 3 hostage, 4 gunman behind cover
 * (drawn from type 0's strip), 5 flamethrower, 6 keeps its distance, 7 big walker boss, 8 jetpack,
 * 9 vertical flyer, 10 drops shots down, 11 diagonal turret, 12 vehicle boss, 13 lift boss,
 * 14 final boss.
 */
public class GameData {

    // player, per action (0 walk, 1 stand, 2 shoot, 3 crouch, 4 crouch and shoot, 5 jump, 6 shoot up, 7 shoot up
    // diagonally, 8 shoot in a jump), per frame code: top frame, bottom frame, top x, top y, bottom x, bottom y
    public static final byte[][][] playerFrames = {
            {{0, 1, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
            {{0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
            {{1, 0, 0, 0, 0, 35}, {1, 0, 0, 0, 0, 35}, {1, 0, 0, 0, 0, 35}},
            {{0, 3, 0, 23, 0, 58}, {0, 3, 0, 23, 0, 58}, {0, 3, 0, 23, 0, 58}},
            {{1, 3, 0, 23, 0, 58}, {1, 3, 0, 23, 0, 58}, {1, 3, 0, 23, 0, 58}},
            {{0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}},
            {{2, 0, 0, 0, 0, 35}, {2, 0, 0, 0, 0, 35}, {2, 0, 0, 0, 0, 35}},
            {{3, 0, 0, 0, 0, 35}, {3, 0, 0, 0, 0, 35}, {3, 0, 0, 0, 0, 35}},
            {{1, 2, 0, 0, 0, 35}, {1, 2, 0, 0, 0, 35}, {1, 2, 0, 0, 0, 35}}};
    // the frame codes each player action steps through
    public static final byte[][] actionFrames = {
            {0, 2, 1, 2},
            {0},
            {0, 0, 0},
            {0},
            {0, 0, 0},
            {0},
            {0, 0, 0},
            {0, 0, 0},
            {0, 0, 0}};
    // player's upper body frames (59 wide): height, offset in the strip
    public static final byte[][] topFrames = {{35, 0}, {35, 35}, {35, 70}, {35, 105}};
    // player's legs frames (36 wide): height, offset
    public static final byte[][] bottomFrames = {{30, 0}, {30, 30}, {30, 60}, {7, 90}};
    // player's death: the frames shown, one a tick
    public static final byte[] deathAnimFrames = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3};
    // player's death frames (38 wide): height
    public static final byte[] deathAnimHeights = {65, 50, 35, 20};
    // player's death frames: offset in the strip
    public static final short[] deathAnimOffsets = {0, 65, 115, 150};
    // the crane arms on level index 7 (30 wide): frame heights
    public static final byte[] armFrameHeights = {20, 20};
    // menu cursor animation
    public static final byte[] badgeFrames = {0, 1, 2, 1};
    // enemies, per type, per state (0 idle or walk, 1 shoot, 2 die, 3 face the player, 5 second attack, 6 stand,
    // 8 walk forward, 9 walk back), the frame codes shown
    public static final byte[][][] enemyAnims = {
            {{100, 100}, {99, 99, 99, 99, 99, 99}, {0, 1, 2, 3, 4, 5}, {100, 100, 100, 100, 100, 100, 100, 100}},
            {{0, 1, 2, 3}, {4, 4, 4, 5, 5, 5, 5, 5, 6, 6}, {0, 1, 2, 3, 4, 5}},
            {{0, 1, 2, 3}, {4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7}, {0, 1, 2, 3, 4, 5}},
            {{0, 1}},
            {{100, 100}, {99, 99, 99}, {0, 1, 2, 3, 4, 5}, {100, 100, 100, 100, 100, 100, 100, 100}},
            {{0, 1, 2, 3}, {4, 5, 4, 5}},
            {{0, 1, 2, 3}, {4, 4, 5, 5, 4, 4, 5, 5, 4, 4}, {0, 1, 2, 3, 4, 5}, {0}, {0},
                    {6, 6, 7, 7, 6, 6, 7, 7, 6, 6}, {8, 8, 9, 9}},
            {{0, 1}, {2, 2, 2, 3, 3, 3, 2, 2, 2, 3, 3, 3, 2, 2, 2}, {0}, {0}, {0}, {0}, {0}, {0},
                    {4, 5, 6, 7}, {7, 6, 5, 4}},
            {{0, 1}, {2, 2, 3, 3}},
            {{0, 1}, {2, 3}},
            {{0, 1}, {2}},
            {{0, 1}, {2, 3, 2, 3, 2, 3}},
            {{0, 1, 0, 1}, {2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2}},
            {{0, 1}, {2, 2, 2, 3, 3, 3, 4, 4, 4, 5}, {0, 1, 2, 3, 4, 5}, {0}, {0}, {6, 6, 6, 7, 7, 7, 8}},
            {{0, 1, 2, 3}, {4, 4, 4, 5, 5, 5}, {0, 1, 2, 3, 4, 5}}};
    // shot kind per enemy type: 0 ammo, 1 grenade, 3 lift boss, 4 walker boss, 5 vehicle boss
    public static final byte[] enemyBulletType = {0, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 0, 5, 3, 0};
    // the order enemy sprites are loaded in
    public static final byte[] enemyLoadOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    // enemy types that may give themselves up
    public static final boolean[] canSurrender = {
            true, true, true, false, false, true, true, false, false, false, false, false, false, false, false};
    // enemy types that turn to aim at the player
    public static final boolean[] facesPlayer = {
            true, false, false, false, true, false, false, false, false, false, false, false, false, false, false};
    // sprite strips per enemy type (type 4 uses type 0's)
    public static final String[] enemySpriteNames = {
            "gunmans60", "shooters60", "lobbers60", "hostages60", null, "flamers60", "keepers60", "walkerbosss60",
            "jetpacks60", "flyers60", "droppers60", "turrets60", "vehiclebosss60", "liftbosss60", "finalbosss60"};
    // legs strips of the body and legs types
    public static final String[] legSpriteNames = {
            null, "shooterlegss60", "lobberlegss60", null, null, null, null, null, null, null, null, null, null,
            null, null};
    // death strips of the types that fall
    public static final String[] deathSpriteNames = {
            "gunmandeaths60", "shooterdeaths60", "lobberdeaths60", null, "peekerdeaths60", null, "keeperdeaths60",
            null, null, null, null, null, null, "liftbossdeaths60", "finalbossdeaths60"};
    // surrender pictures of the types that give up
    public static final String[] surrenderSpriteNames = {
            "gunmansurrenders60", "shootersurrenders60", "lobbersurrenders60", null, null, "flamersurrenders60",
            "keepersurrenders60", null, null, null, null, null, null, null, null};
    // objects: 0 breakable, 1 indestructible, 2 explosive
    public static final String[] objectSpriteNames = {"crates60", "steelblocks60", "barrels60"};
    // enemy width
    public static final short[] enemyWidth = {40, 40, 40, 30, 40, 40, 40, 70, 40, 30, 40, 30, 130, 40, 40};
    // enemy height
    public static final short[] enemyHeight = {70, 70, 56, 50, 35, 70, 70, 80, 50, 30, 24, 30, 72, 70, 70};
    // 1 one strip, 2 body and legs
    public static final byte[] enemySpriteMode = {1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // per type and frame code: height (of the body, for body and legs types)
    public static final short[][] enemyFrameHeights = {
            {70, 70, 70, 70, 70, 70, 70, 70, 70, 70},
            {40, 40, 40, 40, 40, 40, 40, 40, 40, 40},
            {32, 32, 32, 32, 32, 32, 32, 32, 32, 32},
            {50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
            {35, 35, 35, 35, 35, 35, 35, 35, 35, 35},
            {70, 70, 70, 70, 70, 70, 70, 70, 70, 70},
            {70, 70, 70, 70, 70, 70, 70, 70, 70, 70},
            {80, 80, 80, 80, 80, 80, 80, 80, 80, 80},
            {50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
            {30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
            {30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {72, 72, 72, 72, 72, 72, 72, 72, 72, 72},
            {70, 70, 70, 70, 70, 70, 70, 70, 70, 70},
            {70, 70, 70, 70, 70, 70, 70, 70, 70, 70}};
    // per type and frame code: offset in the strip
    public static final short[][] enemyFrameOffsets = {
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630},
            {0, 40, 80, 120, 160, 200, 240, 280, 320, 360},
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288},
            {0, 50, 100, 150, 200, 250, 300, 350, 400, 450},
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630},
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630},
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630},
            {0, 80, 160, 240, 320, 400, 480, 560, 640, 720},
            {0, 50, 100, 150, 200, 250, 300, 350, 400, 450},
            {0, 30, 60, 90, 120, 150, 180, 210, 240, 270},
            {0, 24, 48, 72, 96, 120, 144, 168, 192, 216},
            {0, 30, 60, 90, 120, 150, 180, 210, 240, 270},
            {0, 72, 144, 216, 288, 360, 432, 504, 576, 648},
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630},
            {0, 70, 140, 210, 280, 350, 420, 490, 560, 630}};
    // body and legs types, per frame code: body frame, legs frame, body x, body y, legs x, legs y; type 4 per frame
    // code and per direction: x, y
    public static final short[][][] enemyPartOffsets = {
            null,
            {{0, 0, -13, 0, 0, 40}, {1, 1, -13, 0, 0, 40}, {2, 2, -13, 0, 0, 40}, {3, 3, -13, 0, 0, 40},
                    {4, 0, -13, 0, 0, 40}, {5, 1, -13, 0, 0, 40}, {6, 2, -13, 0, 0, 40}, {7, 3, -13, 0, 0, 40},
                    {8, 0, -13, 0, 0, 40}, {9, 1, -13, 0, 0, 40}},
            {{0, 0, -13, 0, 0, 32}, {1, 1, -13, 0, 0, 32}, {2, 2, -13, 0, 0, 32}, {3, 3, -13, 0, 0, 32},
                    {4, 0, -13, 0, 0, 32}, {5, 1, -13, 0, 0, 32}, {6, 2, -13, 0, 0, 32}, {7, 3, -13, 0, 0, 32},
                    {8, 0, -13, 0, 0, 32}, {9, 1, -13, 0, 0, 32}},
            null,
            {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null};
    // legs strips: width
    public static final byte[] legWidth = {0, 13, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // legs strips: frame height
    public static final byte[][] legFrameHeights = {
            null,
            {30, 30, 30, 30},
            {24, 24, 24, 24},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null};
    // legs strips: frame offset
    public static final short[][] legFrameOffsets = {
            null,
            {0, 30, 60, 90},
            {0, 24, 48, 72},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null};
    // death strips: width
    public static final byte[] deathWidth = {40, 40, 40, 0, 40, 0, 40, 0, 0, 0, 0, 0, 0, 40, 40};
    // death strips: frame height
    public static final short[][] deathFrameHeights = {
            {70, 56, 42, 28, 21, 14},
            {70, 56, 42, 28, 21, 14},
            {56, 44, 33, 22, 16, 11},
            null,
            {35, 28, 21, 14, 10, 7},
            null,
            {70, 56, 42, 28, 21, 14},
            null,
            null,
            null,
            null,
            null,
            null,
            {70, 56, 42, 28, 21, 14},
            {70, 56, 42, 28, 21, 14}};
    // death strips: frame offset
    public static final short[][] deathFrameOffsets = {
            {0, 70, 126, 168, 196, 217},
            {0, 70, 126, 168, 196, 217},
            {0, 56, 100, 133, 155, 171},
            null,
            {0, 35, 63, 84, 98, 108},
            null,
            {0, 70, 126, 168, 196, 217},
            null,
            null,
            null,
            null,
            null,
            null,
            {0, 70, 126, 168, 196, 217},
            {0, 70, 126, 168, 196, 217}};
    // how far a falling enemy slides each frame
    public static final byte[] deathSlide = {2, 2, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 2, 2};
    // surrender pictures: width
    public static final byte[] surrenderWidth = {40, 40, 40, 0, 0, 40, 40, 0, 0, 0, 0, 0, 0, 0, 0};
    // surrender pictures: height
    public static final byte[] surrenderHeight = {50, 50, 50, 0, 0, 50, 50, 0, 0, 0, 0, 0, 0, 0, 0};
    // explosion (48 wide): the frames shown
    public static final byte[] explosionFrames = {0, 1, 2, 3, 4, 4};
    // explosion frames: height
    public static final byte[] explosionHeights = {24, 48, 48, 40, 32};
    // explosion frames: offset
    public static final short[] explosionOffsets = {0, 24, 72, 120, 160};
    // frames per shot kind: 0 ammo, 1 grenade, 2 laser, 3, 4 and 5 the bosses'
    public static final byte[] bulletFrameCount = {1, 4, 1, 1, 1, 1};
    // ammo (5 wide) per direction: height
    public static final byte[] ammoHeights = {5, 4, 2, 4, 5, 4, 2, 4};
    // ammo per direction: offset
    public static final byte[] ammoOffsets = {0, 5, 9, 11, 15, 20, 24, 26};
    // laser (12 wide), diagonal and straight: height
    public static final byte[] laserHeights = {12, 3};
    // laser frames: offset
    public static final byte[] laserOffsets = {0, 12};
    // jetpack flame (13 wide): height
    public static final byte[] jetFlameHeights = {10, 14};
    // jetpack flame frames: offset
    public static final byte[] jetFlameOffsets = {0, 10};
    // flamethrower flame (29 wide): height
    public static final byte[] flameHeights = {20, 20, 20};
    // flamethrower flame frames: offset
    public static final byte[] flameOffsets = {0, 20, 40};
    // flame y below the flamethrower, per its frame code
    public static final byte[] flameYOffsets = {25, 26, 25, 26, 24, 24, 24, 24, 24, 24};
    // objects: width
    public static final byte[] objectWidth = {24, 48, 24};
    // objects: height
    public static final byte[] objectHeight = {24, 24, 30};
    // per level: screen x the player rests at
    public static final short[] playerScreenX = {52, 52, 52, 52, 52, 130, 52, 52, 52, 52};
    // per level: hostages to rescue, -1 none
    public static final byte[] hostagesRequired = {2, -1, 3, -1, -1, -1, -1, -1, -1, -1};
    // per level: 0 street, 1 mill, 2 offices
    public static final byte[] levelStyle = {0, 0, 1, 2, 2, 1, 1, 1, 2, 2};
    // per level: every enemy must go
    public static final boolean[] clearAllToWin = {
            false, false, false, false, false, false, true, false, false, false};
    // per style: background picture
    public static final byte[] styleBackground = {0, 1, 1};
    // per style: tiles below this number are solid
    public static final byte[] solidTileCount = {10, 10, 10};
    // training: tile x where each hint shows
    public static final byte[] tutorialTriggers = {3, 9, 15, 21, 27, 33, 38, 47};
    // continues per difficulty
    public static final byte[] startContinues = {3, 2, 1};
}
