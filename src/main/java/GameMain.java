/*
 * Runs the game on one canvas: a thread started in the constructor loops in run, stepping one
 * script line, handling the last queued key, updating or repainting by gameState and sleeping out
 * frameDelay. Play frames go through updateGame, updateInput, updateNpc, canMove and
 * updateBullets, and paint draws a wrapped tile cache, depth-sorted sprites, bullets, effects and
 * the HUD. Bullets and effects are static parallel arrays indexed by pool slot, and sprites sit in
 * npcs with the player in slot 0. scriptState 3 lets stepScript run a line, 4 holds the script
 * until a handler sets 3, and 5 marks it done.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布。
 * 负责主循环、按键、菜单、地图滚动、精灵与子弹的更新和绘制，
 * 同时执行关卡剧情脚本。
 */
public final class GameMain extends GameCanvas implements Runnable
{
    /*关于、帮助文字*/
    static final String[] storyTexts =
    {
        "\n[游戏关于]  \n\n" +
        "    ...2008年，有确切情报表明，世界和平破坏者--本.拉登正在组建更大规模的军事力量。准备对全世界进行报复。" +
        "为此，联合国派出最优秀的军人，驾驶着最先进的突击战车，对本.拉登的基地进行突袭。\n" +
        "最终目标：\n" +
        "1.营救人质\n" +
        "2.逮捕本.拉登\n\n" +
        "示例游戏工作室\n" +
        "www.game.example\n\n",
        "\n[游戏帮助]\n\n" +
        "按键说明：\n" +
        "移动：方向键 或 2,4,6,8；\n" +
        "左软键：游戏菜单；\n" +
        "右软键：系统菜单；\n" +
        "3键：普通武器攻击；\n" +
        "5键：副武器攻击；\n" +
        "游戏中可于购买菜单购买或更换副武器。\n\n" +
        "敌方兵种：\n" +
        "坦克：普通攻击只能使其静止不能摧毁；\n" +
        "地雷：不能摧毁，但激光可使其失效；\n" +
        "间隔火柱：不能摧毁，间隔喷火；\n" +
        "机关火柱：不能摧毁，机关控制喷火；\n" +
        "旋转火柱：不能摧毁，四方向旋转喷火。\n\n"
    };
    /*主菜单*/
    static final String[] menuItems =
    {
        "开始游戏",
        "音效：",
        "游戏帮助",
        "游戏关于",
        "玩家社区",
        "退出游戏"
    };
    /*关数string*/
    static final String[] numerals = { "一", "二", "三", "四", "五" };
    /*任务string*/
    static final String[] missionTexts =
    {
        "迅速到达指定地点",
        "搜寻并消灭敌方运输机",
        "拯救12名以上人质",
        "搜寻并摧毁敌人重工厂",
        "逮捕敌方头目，不能让他逃脱"
    };
    /*开、关  音效*/
    static final String[] onOffTexts = { "开", "关" };
    /*加载中...*/
    static final String[] loadingTexts = { "加载中...", "加载中..", "加载中." };
    /*暂停菜单的string*/
    static final String[] pauseMenuItems;
    /*游戏菜单*/
    static final String[] gameMenuItems;
    /*购买菜单*/
    static final String[] buyItems;
    /*副武器列表*/
    static final String[] weaponItems;
    /*复活菜单*/
    static final String[] reviveItems;

    /**
     * Current screen or mode, read by run, handleKey and paint: 100 logo, 101 main menu, 102 help,
     * 103 level select, 104 about, 11 play, 13 loading, 14 popup, 15 camera pan, 17 life lost, 18
     * pause, 21 mission complete, 22 timed play, 23 hidden, and 50 to 53 the in-game menus. A
     * negative value ends the run loop.
     */
    static byte gameState;
    /**
     * State that popups and the help screen go back to; showPopup and the menu openers store the
     * current state here before switching.
     */
    byte previousState;
    /**
     * State saved by hideNotify and restored by resumeAfterHide; a second hide while already
     * hidden leaves it alone.
     */
    byte stateBeforeHide;
    ListMenu pauseMenu;
    ListMenu popupMenu;
    ListMenu missionMenu;
    ListMenu gameMenu;
    ListMenu buyMenu;
    ListMenu weaponMenu;
    ListMenu reviveMenu;
    /**
     * Held-direction flags, set by handleKey on a press and all cleared by handleKeyRelease on any
     * release; updateInput reads them once per play frame.
     */
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    /**
     * While true, handleKey ignores every key, including keys sent by script command 'P'; loading
     * screens and camera pans set it.
     */
    boolean inputLocked;
    /**
     * Fire is held; fireMode decides whether fireWeapon shoots the primary weapon (0) or the
     * secondary weapon (1).
     */
    boolean fireHeld;
    /**
     * keyPressed stores the code here and run consumes it at the start of the next frame, so only
     * the latest press between two frames is handled.
     */
    public static boolean keyPending;
    public static int keyCode;
    /*字体*/
    static final Font font;
    /*顺时针排列的八个方向*/
    static byte[] directionOrder;
    /*激光颜色*/
    static int[] laserColors;

    private Thread gameThread;
    /**
     * Frame period in milliseconds; run sleeps out the rest of it and the popup timer gains it
     * each frame.
     */
    public static int frameDelay;
    /**
     * menuPack holds menu art and is dropped during play, commonPack is opened once at startup and
     * kept, and levelPack is replaced by startStage for each level.
     */
    static ResourceArchive menuPack;
    static ResourceArchive levelPack;
    static ResourceArchive commonPack;
    /**
     * Shared source for boss waypoint choice, sprite 16 reversals, enemy fire chances and turns
     * after a blocked move.
     */
    Random random;
    static Image logoImage;
    static Image menuBackground;
    static Image barImage;
    static Image lifeImage;
    static Image weaponImage;
    static Image cannonImage;
    static Image fontImage;
    static Image hostageImage;
    static Image loadingImage;
    static Image selectorImage;
    static Image helpImage;
    static Image arrowImage;
    static Image resultImage;
    static Image shotEffectImage;
    static Image bombImage1;
    static Image bombImage2;
    int menuSelection;
    ListMenu helpDialog;
    ListMenu aboutDialog;
    ListMenu mainMenuDialog;
    /**
     * Two persisted bytes: index 0 is the sound flag (1 on, 0 off) and index 1 the number of
     * levels offered in the level select list, raised through the script variable ms.
     */
    static byte[] saveData;
    /**
     * Timed play window: script 'R' sets timerLimit in milliseconds and timerStart, and run leaves
     * state 22 once the elapsed wall-clock time reaches the limit.
     */
    int timerLimit;
    long timerStart;
    /**
     * Guard that makes a nested updateInput call return at once.
     */
    boolean updating;
    public static Image helpSdImage;
    /**
     * Shared by every sprite 6: while true each one fires on its updates. Touching sprite 12
     * clears it, and a sprite 6 that then rests more than 25 updates sets it again for all.
     */
    static boolean cannonFire;
    /**
     * Set once sprite 12 is touched; sprite 15 only takes damage and only spawns reinforcements
     * while it is true.
     */
    static boolean alarmOn;
    /**
     * Exit tile shown by the HUD pointer, set by script command 'g'; (0, 0) hides the pointer.
     */
    int exitX;
    int exitY;
    byte[] pointerRingX;
    byte[] pointerRingY;
    /**
     * Shown on the HUD in mission 3; setVariable copies the script variable HT into it.
     */
    int hostageCount;
    /**
     * Indexes into npcs of the sprites on screen this frame, rebuilt by updateGame with the player
     * at entry 0; updateBullets and paint scan only these.
     */
    int[] visibleNpcIndex;
    int visibleNpcCount;
    /**
     * Pool slots of live homing shots (kind 3) found by updateBullets this frame, at most 10, with
     * homingCount as their number.
     */
    int[] bulletIndex;
    int homingCount;
    /**
     * Camera pan in progress: remaining pixel distances, the step per frame, and the tile that
     * script 'j' pans back to.
     */
    int actionDx;
    int actionDy;
    int actionSpeed;
    int cameraReturnX;
    int cameraReturnY;
    /**
     * Kind of running action; 50 is the camera pan and endAction sets -1.
     */
    static int actionType;
    int actionTicks;
    boolean actionRunning;
    /**
     * True from loadStage until initMenu.
     */
    boolean stageMode;
    /**
     * Raw map bytes: a 4-byte header, two bytes per tile whose signs mark walkability, then the
     * trigger list. mapReadPos is the cursor readByte uses while parsing.
     */
    byte[] mapData;
    /**
     * Tileset image; tile ids count from 1, left to right in rows of mapCountX 16-pixel tiles.
     */
    Image mapTiles;
    /**
     * Player sprite, also kept in npcs[0] so collision loops see it.
     */
    static Sprite player;
    /**
     * Sprite slots: a sprite's slot field equals its index here, slot 0 is the player, and
     * spawnNpc fills 1 to npcCount in order without reusing freed slots.
     */
    static Sprite[] npcs;
    static byte maxNpcs;
    static byte listSize;
    /**
     * Bytes per map cell in mapData, one per layer; clearBlockFlag walks this many.
     */
    byte cellBytes;
    /**
     * Scroll offsets in pixels, added to world coordinates to get screen coordinates; 0 shows the
     * top-left of the map and the values grow more negative as the view moves right or down.
     */
    static int mapOffsetX;
    static int mapOffsetY;
    /**
     * Trigger tile indexes and the script file each one runs, read from the end of the map data.
     */
    String[] triggerScripts;
    int[] triggerTiles;
    /**
     * Map size in tiles and tile size in pixels, from the first four bytes of the map data.
     */
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    /**
     * Number of used entries in the name-keyed image cache.
     */
    static byte imageCount;
    static byte imageCacheSize;
    static String[] imageNames;
    static Image[] imageCache;
    /**
     * Set by canMove only when a tile, not a sprite, stopped the probe; updateNpc turns a sprite
     * only in that case.
     */
    boolean blocked;
    int mapReadPos;
    /**
     * Incremented once per run pass; drives enemy fire timers, blinking and animation parity, and
     * several screens reset it.
     */
    int frameCount;
    /**
     * Frames fire has been held, reset on any key release; odd values allow primary and shotgun
     * shots.
     */
    int inputTicks;
    String levelName;
    /**
     * Tile index under the player on the last move, so a trigger runs once on entering its tile.
     */
    int lastNpcPos;
    /**
     * Highest npcs slot in use on this map.
     */
    int npcCount;
    int fireMode;
    /**
     * Shots in flight per weapon, raised by fireWeapon and lowered when a shot expires or hits;
     * each caps how many shots its weapon may have out.
     */
    int primaryShots;
    int shotgunShots;
    int flameShots;
    int laserShots;
    int lives;
    /**
     * Current mission number from the script variable ms, counting from 1; it picks the hint text
     * and whether the hostage counter shows.
     */
    int missionIndex;
    int selectedLevel;
    /**
     * Effect pool indexed by slot: active flag, world position, frame counter and type (0 shot
     * spark, 1 small blast, 2 large blast); paint advances and retires them.
     */
    static byte maxEffects;
    static boolean[] effectActive;
    static int[] effectX;
    static int[] effectY;
    static byte[] effectFrame;
    static byte[] effectType;
    /**
     * Background music player; closed and rebuilt when switching between the menu tune and the
     * level tune.
     */
    static SoundPlayer bgMusic;
    /**
     * Bullet pool: each array is indexed by the same slot. owner 0 is the player and 1 an enemy;
     * kind is the weapon index and selects movement, drawing and hit rules.
     */
    static byte maxBullets;
    static boolean[] bulletActive;
    static int[] bulletX;
    static int[] bulletY;
    static Image[] bulletImages;
    static byte[] bulletDir;
    static byte[] bulletSpeed;
    static byte[] bulletLife;
    static int[] bulletDamage;
    static byte[] bulletResId;
    static boolean[] bulletSpecial;
    static byte[] bulletOwner;
    static int[] bulletAge;
    static int[] bulletKind;
    static boolean[] bulletPrimary;
    /**
     * Weapon table loaded once by loadStage and indexed by weapon number. Kinds the code treats
     * specially: 1 primary, 3 homing, 4 stopped by walls, 5 dropped beam, 8 shotgun, 9 flame, 10
     * laser, 11 two-frame shot.
     */
    String[] weaponNames;
    String[] weaponImageNames;
    String[] weaponDescs;
    Image[] weaponImages;
    int[] weaponDamage;
    int[] weaponAltDamage;
    byte[] weaponTypes;
    byte[] weaponSpeed;
    byte[] weaponLife;
    byte[] weaponParam;
    byte[] weaponExplodes;
    byte[] itemOwned;
    /**
     * Sprite type table loaded once by loadStage, one row per type.
     */
    static String[] spriteNames;
    static String[] spriteFiles;
    static String[] spriteScripts;
    static int[] spriteIds;
    static byte[] spriteKinds;
    static int[] spriteWidths;
    static int[] spriteHeights;
    static int[] spriteBoxWidths;
    static int[] spriteBoxHeights;
    static byte[] spriteHealth;
    static byte[] spriteSpeeds;
    static byte[] spriteFrames;
    static byte[] spriteAttack;
    static byte[] spriteDamage;
    static byte[] spriteWeapons;
    static byte[] spriteFire;
    static byte[] spriteMove;
    static byte[] spriteHitX;
    static byte[] spriteHitY;
    /**
     * Sprite 10 waypoints and the action taken at each, filled by spawnNpc; bossXRange holds the
     * left and right x limits of sprite 16.
     */
    static int[] bossXs;
    static int[] bossYs;
    static int[] bossPatterns;
    /**
     * While chaseFlag is true sprite 10 is heading to waypoint chaseTarget.
     */
    public boolean chaseFlag;
    public int chaseTarget;
    static int[] bossXRange;
    /**
     * x where sprite 16 drops its shots and beam, refreshed on each sprite 16 update to its posX
     * plus 20.
     */
    int bulletDropX;
    byte[] escapeCols;
    byte[] escapeRows;
    int escapeStep;
    /**
     * Set when sprite 17 finishes its escape route; resumeFromPopup then ends the level.
     */
    boolean missionFailed;
    /**
     * Popup auto-close time and elapsed time in milliseconds; a timeout of 0 waits for key 7.
     */
    int popupTimeout;
    int popupTimer;
    static String[] popupLines;
    /**
     * Running script: scriptIndex is the next line of scriptLines to run, and variables holds the
     * named integers scripts read and write.
     */
    private static int scriptIndex;
    private static ObjectList scriptLines;
    public static ObjectList variables;
    public static int scriptState;
    String scriptName;
    /**
     * Off-screen tile cache one tile wider and taller than the view, used as a ring buffer;
     * mapCachedX/Y is the map tile its contents match.
     */
    Image mapImage;
    int mapCachedX;
    int mapCachedY;
    /**
     * Map tile at the top-left of the view, from the scroll offsets.
     */
    int mapStartX;
    int mapStartY;
    /**
     * Whole tiles across and down the game area.
     */
    int viewCols;
    int viewRows;
    int tileId;
    int loopCount;
    /**
     * Tiles per row in the tileset image.
     */
    int mapCountX;
    int scrollDx;
    int scrollDy;
    int drawOffsetX;
    int drawOffsetY;
    int wrapX;
    int wrapY;
    int splitX;
    int splitY;
    int cornerX;
    int cornerY;
    /**
     * Makes scrollMap rebuild the whole cache; set when a map loads.
     */
    public boolean needRebuild;
    /**
     * For each cache column or row slot, the view-relative column or row it holds; columnShift and
     * rowShift give the slot holding view column or row 0.
     */
    public int[] columnOrder;
    public int[] rowOrder;
    int columnShift;
    int rowShift;
    /**
     * Tile ids per layer indexed [x][y], 0 meaning empty; layer 2 is drawn over layer 1.
     */
    byte[][] mapLayer1;
    byte[][] mapLayer2;
    Graphics mapGraphics;
    int sortY;
    int sortIndex;
    int sortMinIndex;
    int bossIndex;
    int sortCount;
    /**
     * Scratch for paint's depth sort: foot y and position in visibleNpcIndex.
     */
    int[] sortKeyY;
    int[] sortKeyIndex;
    Sprite checkNpc;
    /**
     * npcs slot of sprite 17, 0 when absent.
     */
    int leaderIndex;
    int npcPos;
    int probeX;
    int probeY;
    int probeLeft;
    int probeTop;
    Sprite checkNpc2;
    Sprite hitNpc;
    int hitOffsetX;
    int hitOffsetY;
    int diffX;
    int diffY;
    int absDiffX;
    int absDiffY;
    int targetTileX;
    int targetTileY;
    int targetDx;
    int targetDy;
    int absTargetDx;
    int absTargetDy;
    int faceIndex;
    int dirIndex;
    int dirTarget;
    int clockwiseSteps;
    int dirStep;
    boolean counterClockwise;
    /**
     * HUD heal blink and its remaining paint count, started by addHealth.
     */
    boolean healFlash;
    int healFlashTimer;

    static {
        String[] yesNo = { "是  ", "否  " };
        pauseMenuItems = new String[] { "返回游戏", "音效：", "游戏帮助", "退出游戏" };
        gameMenuItems = new String[] { "购买菜单", "任务提示" };
        buyItems = new String[] { "购买满血值", "购买副武器" };
        weaponItems = new String[] { "暴烈霰弹", "烈焰喷枪", "毁灭光束" };
        reviveItems = new String[] { "购买复活", "退出游戏" };
        // Small plain system font for all text; wrapText measures with it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Direction codes in clockwise screen order from up: 3 up, 6 up-right, 4 right, 8
        // down-right, 1 down, 7 down-left, 2 left, 5 up-left, as the moves in canMove show.
        // Positions here drive turning, the shotgun spread and per-direction frames.
        directionOrder = new byte[] { 3, 6, 4, 8, 1, 7, 2, 5 };
        laserColors = new int[] { 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF0000 };
        // Replaced by the stored record in the constructor; zeros until then.
        saveData = new byte[2];
        cannonFire = true;
        alarmOn = false;
        // maxNpcs sizes npcs; listSize is the starting capacity of the variable and script line
        // lists.
        maxNpcs = 120;
        listSize = 100;
        // Name-keyed image cache shared by sprites; clearNpcImages empties it for each map.
        imageCacheSize = 30;
        imageNames = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize];
        maxEffects = 50;
        effectActive = new boolean[maxEffects];
        effectX = new int[maxEffects];
        effectY = new int[maxEffects];
        effectFrame = new byte[maxEffects];
        effectType = new byte[maxEffects];
        maxBullets = 50;
        bulletActive = new boolean[maxBullets];
        bulletX = new int[maxBullets];
        bulletY = new int[maxBullets];
        bulletImages = new Image[maxBullets];
        bulletDir = new byte[maxBullets];
        bulletSpeed = new byte[maxBullets];
        bulletLife = new byte[maxBullets];
        bulletDamage = new int[maxBullets];
        bulletResId = new byte[maxBullets];
        bulletSpecial = new boolean[maxBullets];
        bulletOwner = new byte[maxBullets];
        bulletAge = new int[maxBullets];
        bulletKind = new int[maxBullets];
        bulletPrimary = new boolean[maxBullets];
        // Seven waypoints for sprite 10, and two patrol limits for sprite 16.
        bossXs = new int[7];
        bossYs = new int[7];
        bossPatterns = new int[7];
        bossXRange = new int[2];
    }

    /*构造*/
    public GameMain()
    {
        random = new Random();

        // Sixteen points on a ring about 8 pixels out, counter-clockwise from the right, used to
        // place the exit pointer dot.
        pointerRingX = new byte[]
        {
            8, 7, 6, 3, 0, -3, -6, -7, -8, -7, -6, -3, 0, 3, 6, 7
        };

        pointerRingY = new byte[]
        {
            0, -3, -6, -7, -8, -7, -6, -3, 0, 3, 6, 7, 8, 7, 6, 3
        };

        updating = false;
        hostageCount = 0;
        // Room for up to 50 on-screen sprites per frame.
        visibleNpcIndex = new int[50];
        visibleNpcCount = 0;
        bulletIndex = new int[10];
        stageMode = false;
        cellBytes = 2;
        levelName = null;
        // itemOwned[0] is the primary weapon index and itemOwned[1] the secondary (8, 9 or 10), 0
        // meaning none bought.
        itemOwned = new byte[2];
        chaseFlag = false;
        chaseTarget = 0;
        bulletDropX = 0;
        // Escape waypoints for sprite 17, in tile columns and rows, visited in order.
        escapeCols = new byte[]
        {
            21, 11, 2, 0
        };

        escapeRows = new byte[]
        {
            16, 13, 7, 6
        };

        escapeStep = 0;
        // The first scrollMap after a map loads draws the whole cache.
        needRebuild = true;
        clockwiseSteps = 0;

        /*读取保存数据*/
        try {
            // Opens or creates the record store: a new one gets record 1 holding sound on and one
            // level unlocked, and an existing one has record 1 read back. A failure only prints,
            // leaving saveData as it was.
            RecordStore rs = RecordStore.openRecordStore("ST2", true);
            if (rs.getNumRecords() > 0) {
                saveData = rs.getRecord(1);
            } else {
                saveData[1] = 1;
                saveData[0] = 1;
                rs.addRecord(saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("db error ");
        }

        ListMenu.owner = this;

        /*加载菜单资源*/
        menuPack = new ResourceArchive("/ma.pak", true);

        /*创建背景音乐*/
        if (bgMusic == null) {
            bgMusic = new SoundPlayer("/bg.mid", "audio/midi", true);
        }
        logoImage = menuPack.loadImage("/HKN.png");
        // Start at the logo; on its second frame run opens commonPack and calls initMenu.
        gameState = 100;
        frameDelay = 80;

        Dialog.init();
        // The thread starts last, once every field run reads is set.
        gameThread = new Thread(this);
        /*开始刷新画面*/
        gameThread.start();
    }

    /*存储音效状态*/
    private static void setSoundOn(boolean isSoundOn) {
        // Only changes the byte in memory; saveOptions writes it out.
        if (isSoundOn) {
            saveData[0] = 1;
            return;
        }
        saveData[0] = 0;
    }

    /*保存选项状态*/
    private static void saveOptions() {
        try {
            // Overwrites record 1 with both bytes; errors are ignored.
            RecordStore rs = RecordStore.openRecordStore("ST2", true);
            rs.setRecord(1, saveData, 0, saveData.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /*进入主菜单*/
    private void initMenu()
    {
        // Called at startup and by resetGame; loads the menu art, builds the main menu and enters
        // state 101.
        stageMode = false;

        // loadStage drops menuPack, so it is reopened when coming back from a level.
        if (menuPack == null) {
            menuPack = new ResourceArchive("/ma.pak", true);
        }

        logoImage = null;
        System.gc();

        // Taller screens get the larger background image.
        if (screenHeight > 128) {
            menuBackground = menuPack.loadImage("/m160.png");
        } else {
            menuBackground = menuPack.loadImage("/m128.png");
        }

        arrowImage = menuPack.loadImage("/ad.png");
        // commonPack must already be open; run opens it just before the first call.
        loadingImage = commonPack.loadImage("/item.png");
        selectorImage = menuPack.loadImage("/ar.png");
        helpSdImage = commonPack.loadImage("/hlpSd.png");

        // The menu gets a copy of the labels because refreshMenuLabels writes the sound text into
        // its label 1, which keeps menuItems unchanged.
        String[] labels = new String[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            labels[i] = menuItems[i];
        }
        mainMenuDialog = new ListMenu(null, labels, 23, 85, menuItems.length, 1, font.stringWidth(menuItems[0]));
        refreshMenuLabels();
        mainMenuDialog.centerX();
        mainMenuDialog.show();
        mainMenuDialog.fontMode = 1;
        // ListMenu's cursor image is shared by every menu.
        ListMenu.cursorImage = loadingImage;
        menuSelection = 0;

        gameState = 101;

        // resetGame closes and drops the music, so it is rebuilt here.
        if (bgMusic == null) {
            bgMusic = new SoundPlayer("/bg.mid", "audio/midi", true);
        }
        bgMusic.play();
    }

    /*清空子弹*/
    private static void clearBullets()
    {
        // New zeroed arrays mark every slot inactive and clear all bullet data at once; loadMap
        // calls this together with zeroing the shot counters so the caps start fresh.
        bulletActive = new boolean[maxBullets];
        bulletX = new int[maxBullets];
        bulletY = new int[maxBullets];
        bulletImages = new Image[maxBullets];
        bulletDir = new byte[maxBullets];
        bulletSpeed = new byte[maxBullets];
        bulletLife = new byte[maxBullets];
        bulletDamage = new int[maxBullets];
        bulletResId = new byte[maxBullets];
        bulletSpecial = new boolean[maxBullets];
        bulletOwner = new byte[maxBullets];
        bulletAge = new int[maxBullets];
        bulletKind = new int[maxBullets];
    }

    /*子弹移动、命中和消亡*/
    private void updateBullets()
    {
        // Moves every live bullet, retires expired ones, steers lasers and homing shots, and
        // resolves hits. homingCount restarts at 0 because the homing slot list is rebuilt on each
        // call.
        homingCount = 0;
        hitOffsetX = 0;
        hitOffsetY = 0;
        for (int i = 0; i < maxBullets; i++)
        {
            if (!bulletActive[i])
            {
                continue;
            }
            // Frames are squares as wide as the image is tall, so half the height is the frame
            // centre on both axes; every hit test below uses this centre point.
            hitOffsetX = bulletImages[i].getHeight() / 2;
            hitOffsetY = bulletImages[i].getHeight() / 2;
            // Expired: the weapon's counter drops so fireWeapon may shoot again, and a weapon
            // whose explode byte is non-zero leaves a small blast centred on the shot, 12 being
            // about half the 24 by 23 blast frame.
            if (bulletAge[i] >= bulletLife[i])
            {
                bulletActive[i] = false;
                switch (bulletKind[i])
                {
                    case 1:
                        primaryShots--;
                        break;
                    case 8:
                        shotgunShots--;
                        break;
                    case 9:
                        flameShots--;
                        break;
                    case 10:
                        laserShots--;
                        break;
                    default:
                        break;
                }
                //特殊子弹爆炸
                if (weaponExplodes[bulletKind[i]] != 0)
                {
                    addEffect(bulletX[i] + hitOffsetX - 12, bulletY[i] + hitOffsetY - 12, 1);
                }
                continue;
            }
            // Homing shots are listed for the shot-versus-shot pass after this loop.
            if (bulletKind[i] == 3 && homingCount < 10)
            {
                bulletIndex[homingCount] = i;
                homingCount++;
            }
            bulletAge[i]++;
            // Straight moves go speed pixels; diagonals go speed minus 2 on each axis, so speed 6
            // gives 6 straight or 4 by 4 diagonally. Codes: 1 down, 2 left, 3 up, 4 right.
            switch (bulletDir[i])
            {
                case 1:
                    bulletY[i] += bulletSpeed[i];
                    break;
                case 2:
                    bulletX[i] -= bulletSpeed[i];
                    break;
                case 3:
                    bulletY[i] -= bulletSpeed[i];
                    break;
                case 4:
                    bulletX[i] += bulletSpeed[i];
                    break;
                case 5:
                    bulletY[i] -= bulletSpeed[i] - 2;
                    bulletX[i] -= bulletSpeed[i] - 2;
                    break;
                case 6:
                    bulletY[i] -= bulletSpeed[i] - 2;
                    bulletX[i] += bulletSpeed[i] - 2;
                    break;
                case 7:
                    bulletY[i] += bulletSpeed[i] - 2;
                    bulletX[i] -= bulletSpeed[i] - 2;
                    break;
                case 8:
                    bulletX[i] += bulletSpeed[i] - 2;
                    bulletY[i] += bulletSpeed[i] - 2;
                    break;
                default:
                    break;
            }
            // Lasers never travel: each frame both beams are put back at the player's muzzle and
            // take the player's facing, the second beam 15 pixels across or 10 down from the
            // first. A diagonal facing leaves them where they were.
            if (bulletKind[i] == 10)
            {
                //激光跟随玩家位置
                switch (player.direction)
                {
                    case 1:
                        if (bulletPrimary[i])
                        {
                            bulletX[i] = player.posX + 2;
                            bulletY[i] = player.posY + (player.tileHeight - weaponImages[10].getHeight()) / 2;
                        } else
                        {
                            bulletX[i] = player.posX + 2 + 15;
                            bulletY[i] = player.posY + (player.tileHeight - weaponImages[10].getHeight()) / 2;
                        }
                        bulletDir[i] = 1;
                        break;
                    case 2:
                        if (bulletPrimary[i])
                        {
                            bulletX[i] = player.posX + (player.tileWidth - weaponImages[9].getHeight()) / 2;
                            bulletY[i] = player.posY;
                        } else
                        {
                            bulletX[i] = player.posX + (player.tileWidth - weaponImages[9].getHeight()) / 2;
                            bulletY[i] = player.posY + 10;
                        }
                        bulletDir[i] = 2;
                        break;
                    case 3:
                        if (bulletPrimary[i])
                        {
                            bulletX[i] = player.posX + 1;
                            bulletY[i] = player.posY + (player.tileHeight - weaponImages[10].getHeight()) / 2;
                        } else
                        {
                            bulletX[i] = player.posX + 1 + 15;
                            bulletY[i] = player.posY + (player.tileHeight - weaponImages[10].getHeight()) / 2;
                        }
                        bulletDir[i] = 3;
                        break;
                    case 4:
                        if (bulletPrimary[i])
                        {
                            bulletX[i] = player.posX + (player.tileWidth - weaponImages[9].getHeight()) / 2;
                            bulletY[i] = player.posY;
                        } else
                        {
                            bulletX[i] = player.posX + (player.tileWidth - weaponImages[9].getHeight()) / 2;
                            bulletY[i] = player.posY + 10;
                        }
                        bulletDir[i] = 4;
                        break;
                    default:
                        break;
                }
            } else
            if (bulletKind[i] == 3 && bulletAge[i] % 3 == 0)
            {
                //追踪弹：根据与玩家的相对位置求出目标方向，每次只转一格
                int xOff = bulletX[i] - player.posX;
                int yOff = bulletY[i] - player.posY;
                int absX = Math.abs(xOff);
                int absY = Math.abs(yOff);
                int newDir;
                // One of eight directions toward the player: an axis wins when its distance is at
                // least three times the other, otherwise the diagonal. A shot 30 pixels right of
                // and 5 below the player has 30 >= 15, so it aims at 2, left.
                if (xOff >= 0)
                {
                    if (yOff >= 0)
                    {
                        if (absX >= absY * 3)
                        {
                            newDir = 2;
                        } else
                        if (absY >= absX * 3)
                        {
                            newDir = 3;
                        } else
                        {
                            newDir = 5;
                        }
                    } else
                    if (absX >= absY * 3)
                    {
                        newDir = 2;
                    } else
                    if (absY >= absX * 3)
                    {
                        newDir = 1;
                    } else
                    {
                        newDir = 7;
                    }
                } else
                if (yOff >= 0)
                {
                    if (absX >= absY * 3)
                    {
                        newDir = 4;
                    } else
                    if (absY >= absX * 3)
                    {
                        newDir = 3;
                    } else
                    {
                        newDir = 6;
                    }
                } else
                if (absX >= absY * 3)
                {
                    newDir = 4;
                } else
                if (absY >= absX * 3)
                {
                    newDir = 1;
                } else
                {
                    newDir = 8;
                }
                // Ring positions of the current and target directions, so the turn can be counted
                // round the ring.
                dirIndex = 0;
                dirTarget = 0;
                for (int k = 0; k < directionOrder.length; k++)
                {
                    if (directionOrder[k] == bulletDir[i])
                    {
                        dirIndex = k;
                    }
                    if (directionOrder[k] == newDir)
                    {
                        dirTarget = k;
                    }
                }
                counterClockwise = false;
                clockwiseSteps = 0;
                dirStep = dirIndex;
                while (dirStep != dirTarget)
                {
                    dirStep++;
                    if (dirStep >= directionOrder.length)
                    {
                        dirStep = 0;
                    }
                    clockwiseSteps++;
                }
                // clockwiseSteps is the distance round the ring. More than 4 turns one step
                // counter-clockwise, and 4 or fewer turns one step clockwise. From up (slot 0)
                // toward left (slot 6) the distance is 6, so the bullet turns to up-left (slot 7).
                if (clockwiseSteps > 4)
                {
                    counterClockwise = true;
                }
                if (counterClockwise)
                {
                    if (dirIndex > 0)
                    {
                        dirIndex--;
                    } else
                    {
                        dirIndex = directionOrder.length - 1;
                    }
                } else
                if (dirIndex + 1 < directionOrder.length)
                {
                    dirIndex++;
                } else
                {
                    dirIndex = 0;
                }
                bulletDir[i] = directionOrder[dirIndex];
            }
            // Kind 4 shots vanish on an unwalkable tile; the tile comes from the shot's top-left
            // pixel divided by 16.
            if (bulletKind[i] == 4 && !isWalkable((bulletX[i] >> 4) + (bulletY[i] >> 4) * mapWidth))
            {
                bulletActive[i] = false;
            }
            if (bulletOwner[i] == 0)
            {
                //玩家子弹打中敌人的检测
                if (visibleNpcCount > 1)
                {
                    checkNpc = null;
                    // Index 0 of visibleNpcIndex is the player, so the scan starts at 1. Hittable
                    // sprites can be hit; of the others, only sprite 5 reacts, and only to
                    // the laser.
                    for (int j = 1; j < visibleNpcCount; j++)
                    {
                        checkNpc = npcs[visibleNpcIndex[j]];
                        if (checkNpc == null)
                        {
                            continue;
                        }
                        if (checkNpc.hittable)
                        {
                            // Laser hits work by lane: a sprite is hit when its hit box spans the
                            // beam's centre line and lies ahead in the beam's direction, at any
                            // distance. The beam is not removed, so an overlapping sprite takes
                            // damage every frame, and sprite 15 only while alarmOn.
                            if (bulletKind[i] == 10)
                            {
                                switch (bulletDir[i])
                                {
                                    case 1:
                                        if (checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX && checkNpc.posX + checkNpc.hitX + checkNpc.hitWidth > bulletX[i] + hitOffsetX && checkNpc.posY + checkNpc.hitY > bulletY[i] + hitOffsetY)
                                        {
                                            if (checkNpc.spriteId == 15)
                                            {
                                                if (alarmOn)
                                                {
                                                    addEffect(bulletX[i], checkNpc.posY + checkNpc.hitY + (checkNpc.hitHeight >> 1), 1);
                                                    applyDamage(checkNpc, bulletDamage[i]);
                                                }
                                            } else
                                            {
                                                addEffect(bulletX[i], checkNpc.posY + checkNpc.hitY + (checkNpc.hitHeight >> 1), 0);
                                                applyDamage(checkNpc, bulletDamage[i]);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY && checkNpc.posY + checkNpc.hitY + checkNpc.hitHeight > bulletY[i] + hitOffsetY && checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX)
                                        {
                                            if (checkNpc.spriteId == 15)
                                            {
                                                if (alarmOn)
                                                {
                                                    addEffect(checkNpc.posX + checkNpc.hitX + (checkNpc.hitWidth >> 1), bulletY[i], 1);
                                                    applyDamage(checkNpc, bulletDamage[i]);
                                                }
                                            } else
                                            {
                                                addEffect(checkNpc.posX + checkNpc.hitX + (checkNpc.hitWidth >> 1), bulletY[i], 0);
                                                applyDamage(checkNpc, bulletDamage[i]);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX && checkNpc.posX + checkNpc.hitX + checkNpc.hitWidth > bulletX[i] + hitOffsetX && checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY)
                                        {
                                            if (checkNpc.spriteId == 15)
                                            {
                                                if (alarmOn)
                                                {
                                                    addEffect(bulletX[i], checkNpc.posY + checkNpc.hitY + (checkNpc.hitHeight >> 1), 1);
                                                    applyDamage(checkNpc, bulletDamage[i]);
                                                }
                                            } else
                                            {
                                                addEffect(bulletX[i], checkNpc.posY + checkNpc.hitY + (checkNpc.hitHeight >> 1), 0);
                                                applyDamage(checkNpc, bulletDamage[i]);
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY && checkNpc.posY + checkNpc.hitY + checkNpc.hitHeight > bulletY[i] + hitOffsetY && checkNpc.posX + checkNpc.hitX > bulletX[i] + hitOffsetX)
                                        {
                                            if (checkNpc.spriteId == 15)
                                            {
                                                if (alarmOn)
                                                {
                                                    addEffect(checkNpc.posX + checkNpc.hitX + (checkNpc.hitWidth >> 1), bulletY[i], 1);
                                                    applyDamage(checkNpc, bulletDamage[i]);
                                                }
                                            } else
                                            {
                                                addEffect(checkNpc.posX + checkNpc.hitX + (checkNpc.hitWidth >> 1), bulletY[i], 0);
                                                applyDamage(checkNpc, bulletDamage[i]);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else
                            if (bulletX[i] + hitOffsetX > checkNpc.posX + checkNpc.hitX && bulletX[i] + hitOffsetX < checkNpc.posX + checkNpc.hitX + checkNpc.hitWidth && bulletY[i] + hitOffsetY > checkNpc.posY + checkNpc.hitY && bulletY[i] + hitOffsetY < checkNpc.posY + checkNpc.hitY + checkNpc.hitHeight)
                            {
                                // Other shots hit when their centre is strictly inside the hit
                                // box. The shot is removed; a primary shot only freezes sprite 1
                                // by setting flashing, which stops its movement and fire.
                                bulletActive[i] = false;
                                if (bulletKind[i] == 1 && checkNpc.spriteId == 1)
                                {
                                    checkNpc.flashing = true;
                                } else
                                if (checkNpc.spriteId == 15)
                                {
                                    if (alarmOn)
                                    {
                                        applyDamage(checkNpc, bulletDamage[i]);
                                        addEffect(bulletX[i] - 7, bulletY[i] - 7, 1);
                                    }
                                } else
                                {
                                    applyDamage(checkNpc, bulletDamage[i]);
                                }
                                // After a hit the whole method returns, so bullets in later slots
                                // neither move nor collide until the next frame and the
                                // shot-versus-shot pass is skipped.
                                addEffect(bulletX[i], bulletY[i], 0);
                                switch (bulletKind[i])
                                {
                                    case 1:
                                        primaryShots--;
                                        return;
                                    case 8:
                                        shotgunShots--;
                                        return;
                                    case 9:
                                        flameShots--;
                                        return;
                                    case 10:
                                        laserShots--;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                        } else
                        if (checkNpc.spriteId == 5 && bulletKind[i] == 10)
                        {
                            //激光使地雷失效
                            switch (bulletDir[i])
                            {
                                case 1:
                                    if (checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX && checkNpc.posX + checkNpc.hitX + checkNpc.hitWidth > bulletX[i] + hitOffsetX && checkNpc.posY + checkNpc.hitY > bulletY[i] + hitOffsetY)
                                    {
                                        // flashing disables the mine, and canMove then lets the
                                        // player drive over it.
                                        checkNpc.flashing = true;
                                    }
                                    break;
                                case 2:
                                    if (checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY && checkNpc.posY + checkNpc.hitY + checkNpc.hitHeight > bulletY[i] + hitOffsetY && checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX)
                                    {
                                        checkNpc.flashing = true;
                                    }
                                    break;
                                case 3:
                                    if (checkNpc.posX + checkNpc.hitX < bulletX[i] + hitOffsetX && checkNpc.posX + checkNpc.hitX + checkNpc.hitWidth > bulletX[i] + hitOffsetX && checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY)
                                    {
                                        checkNpc.flashing = true;
                                    }
                                    break;
                                case 4:
                                    if (checkNpc.posY + checkNpc.hitY < bulletY[i] + hitOffsetY && checkNpc.posY + checkNpc.hitY + checkNpc.hitHeight > bulletY[i] + hitOffsetY && checkNpc.posX + checkNpc.hitX > bulletX[i] + hitOffsetX)
                                    {
                                        checkNpc.flashing = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        checkNpc = null;
                    }
                }
            } else
            if (bulletKind[i] == 5 && variableValue("tb") == 1)
            {
                // Enemy kind 5 while variable tb is 1 is a beam dropped at bulletDropX: from age 5
                // it hurts the player whenever the player's hit box spans that x and lies below
                // the shot. It is not removed, so it hurts on every frame.
                if (player.health > 0 && bulletAge[i] >= 5 && player.posX + player.hitX < bulletDropX + hitOffsetX && player.posX + player.hitX + player.hitWidth > bulletDropX + hitOffsetX && player.posY + player.hitY > bulletY[i] + hitOffsetY)
                {
                    addEffect(bulletDropX, player.posY + player.hitY, 0);
                    damagePlayer(bulletDamage[i]);
                }
            } else
            if (player.health > 0 && bulletX[i] + hitOffsetX > player.posX + player.hitX && bulletX[i] + hitOffsetX < player.posX + player.hitX + player.hitWidth && bulletY[i] + hitOffsetY > player.posY + player.hitY && bulletY[i] + hitOffsetY < player.posY + player.hitY + player.hitHeight)
            {
                // Other enemy shots hit when their centre is inside the player's hit box. During
                // respawn grace (drawTicks under 20) the shot survives and the whole update ends
                // for this frame; at exactly 20 the shot is removed but damagePlayer subtracts
                // nothing, as it needs more than 20.
                if (player.drawTicks < 20L)
                {
                    return;
                }
                addEffect(bulletX[i] + hitOffsetX - 12, bulletY[i] + hitOffsetY - 12, 0);
                bulletActive[i] = false;
                damagePlayer(bulletDamage[i]);
            }
        }
        //玩家子弹与追踪弹相撞
        for (int l = 0; l < maxBullets; l++)
        {
            if (!bulletActive[l])
            {
                continue;
            }
            hitOffsetX = bulletImages[l].getHeight() / 2;
            hitOffsetY = bulletImages[l].getHeight() / 2;
            // Second pass: only player shots are tested, and only against the homing shots listed
            // above, whose frames count as 13 pixels square.
            if (bulletOwner[l] != 0 || homingCount <= 0)
            {
                continue;
            }
            for (int m = 0; m < homingCount; m++)
            {
                if (!bulletActive[bulletIndex[m]])
                {
                    continue;
                }
                // A laser destroys every homing shot in its lane, tested like the sprite lanes,
                // and stays alive itself.
                if (bulletKind[l] == 10)
                {
                    switch (bulletDir[l])
                    {
                        case 1:
                            if (bulletX[bulletIndex[m]] < bulletX[l] + hitOffsetX && bulletX[bulletIndex[m]] + 13 > bulletX[l] + hitOffsetX && bulletY[bulletIndex[m]] > bulletY[l] + hitOffsetY)
                            {
                                addEffect(bulletX[l], bulletY[bulletIndex[m]] + 6, 0);
                                bulletActive[bulletIndex[m]] = false;
                            }
                            break;
                        case 2:
                            if (bulletY[bulletIndex[m]] < bulletY[l] + hitOffsetY && bulletY[bulletIndex[m]] + 13 > bulletY[l] + hitOffsetY && bulletX[bulletIndex[m]] < bulletX[l] + hitOffsetX)
                            {
                                addEffect(bulletX[bulletIndex[m]] + 6, bulletY[l], 0);
                                bulletActive[bulletIndex[m]] = false;
                            }
                            break;
                        case 3:
                            if (bulletX[bulletIndex[m]] < bulletX[l] + hitOffsetX && bulletX[bulletIndex[m]] + 13 > bulletX[l] + hitOffsetX && bulletY[bulletIndex[m]] < bulletY[l] + hitOffsetY)
                            {
                                addEffect(bulletX[l], bulletY[bulletIndex[m]] + 6, 0);
                                bulletActive[bulletIndex[m]] = false;
                            }
                            break;
                        case 4:
                            if (bulletY[bulletIndex[m]] < bulletY[l] + hitOffsetY && bulletY[bulletIndex[m]] + 13 > bulletY[l] + hitOffsetY && bulletX[bulletIndex[m]] > bulletX[l] + hitOffsetX)
                            {
                                addEffect(bulletX[bulletIndex[m]] + 6, bulletY[l], 0);
                                bulletActive[bulletIndex[m]] = false;
                            }
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // Any other player shot and the homing shot destroy each other, and the method
                // returns after the first such collision.
                if (bulletX[l] + hitOffsetX > bulletX[bulletIndex[m]] && bulletX[l] + hitOffsetX < bulletX[bulletIndex[m]] + 13 && bulletY[l] + hitOffsetY > bulletY[bulletIndex[m]] && bulletY[l] + hitOffsetY < bulletY[bulletIndex[m]] + 13)
                {
                    bulletActive[l] = false;
                    addEffect(bulletX[l], bulletY[l], 0);
                    bulletActive[bulletIndex[m]] = false;
                    switch (bulletKind[l])
                    {
                        case 1:
                            primaryShots--;
                            return;
                        case 8:
                            shotgunShots--;
                            return;
                        case 9:
                            flameShots--;
                            return;
                        case 10:
                            laserShots--;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * At zero health or below, the sprite is removed from npcs at index slot, so slot must equal
     * its place there. A death script named in deathScript runs instead of an explosion. A
     * one-character deathScript gives an explosion, large for sprites 11, 13 and 15, and a null
     * deathScript gives none.
     */
    private void applyDamage(Sprite npc, int damage)
    {
        npc.health -= damage;
        if (npc.health <= 0)
        {
            if (npc.deathScript != null)
            {
                // The text after the first dot must be exactly ".s": "boss.s" gives head "boss"
                // and extension ".s" and loads, while "boss.txt" does nothing. Loading replaces
                // whatever script was running and starts it from its first line.
                if (npc.deathScript.trim().length() > 1)
                {
                    String head = splitArg(npc.deathScript, 1, ".");
                    String ext = npc.deathScript.substring(head.length(), npc.deathScript.length());
                    if (ext.compareTo(".s") == 0)
                    {
                        loadScriptFile(levelPack, npc.deathScript);
                    }
                } else
                if (npc.spriteId != 11 && npc.spriteId != 13 && npc.spriteId != 15)
                {
                    addEffect(npc.posX, npc.posY, 1);
                } else
                {
                    addEffect(npc.posX, npc.posY, 2);
                }
            }
            // Sprite 11 leaves a sprite 4 one tile right of and three tiles below its own tile.
            if (npc.spriteId == 11)
            {
                spawnNpc(4, 1, (npc.posX >> 4) + 1, (npc.posY >> 4) + 3);
            }
            // Only the slot is cleared; npcCount does not shrink, so the slot stays empty for the
            // rest of the map.
            npcs[npc.slot] = null;
        }
    }

    private void damagePlayer(int num)
    {
        // Health drops only once drawTicks passes 20, so a freshly respawned player is immune. At
        // 0 or less the state becomes 17, which run turns into a lost life next frame, and
        // drawTicks restarts for the next grace period.
        if (player.drawTicks > 20L)
        {
            player.health -= num;
        }
        if (player.health <= 0)
        {
            gameState = 17;
            frameCount = 0;
            player.drawTicks = 0L;
        }
    }

    /**
     * Refills health to maxHealth and restarts the respawn grace period.
     */
    private static void resetPlayer()
    {
        player.drawTicks = 0L;
        player.health = player.maxHealth;
        // Play resumes; run calls this from state 17 and the revive purchase calls it too.
        gameState = 11;
    }

    /*游戏逻辑帧*/
    private void updateGame()
    {
        // In state 15, the camera pan, input, sprites and bullets are all frozen and only the pan
        // moves.
        if (gameState != 15)
        {
            updateInput();
            // Advances SoundPlayer's shared tick counter once per play frame.
            SoundPlayer.ticksSincePlay++;
            leaderIndex = 0;
            // The visible list is rebuilt each frame; entry 0 is always the player.
            visibleNpcCount = 1;
            visibleNpcIndex[0] = 0;
            checkNpc = null;
            //收集屏幕内的NPC并更新
            for (int i = 1; i < npcCount + 1; i++)
            {
                // Sprite 17 is noted wherever it is but updated only after this loop and only
                // while tb is 0; every other sprite updates only while on screen, so off-screen
                // enemies stand still.
                checkNpc = npcs[i];
                if (checkNpc != null)
                {
                    if (checkNpc.spriteId == 17)
                    {
                        leaderIndex = i;
                    }
                    if (isOnScreen(checkNpc))
                    {
                        visibleNpcIndex[visibleNpcCount] = i;
                        visibleNpcCount++;
                        if (checkNpc.spriteId != 17)
                        {
                            updateNpc(checkNpc);
                        }
                    }
                }
            }

            if (leaderIndex != 0 && variableValue("tb") == 0)
            {
                updateNpc(npcs[leaderIndex]);
            }
            // Bullets move after the sprites, so shots fired this frame move once before they are
            // drawn.
            updateBullets();
        }
        if (actionRunning && gameState != 13)
        {
            updateAction();
        }
        // updateAction repaints on its own, so the normal repaint is skipped while a pan runs.
        if (!actionRunning)
        {
            repaintCanvas();
        }
    }

    public final void run() {
        // Each pass runs one script line, then the queued key, then the current state's update, in
        // that order; a negative state ends the loop.
        while (gameState >= 0) {
            long now = System.currentTimeMillis();
            stepScript();
            frameCount++;
            // Keys are handled here on the game thread rather than inside keyPressed.
            if (keyPending) {
                handleKey(keyCode);
                keyPending = false;
            }
            switch (gameState) {
            case 11:
            case 15:
                updateGame();
                break;
            // With a timeout, the popup closes once popupTimer, which gains frameDelay each frame,
            // reaches it; a timeout of 0 keeps it open until key 7.
            case 14:
                popupTimer += frameDelay;
                if (popupMenu != null) {
                    popupMenu.scroll();
                }
                if (popupTimeout != 0 && popupTimer >= popupTimeout) {
                    resumeFromPopup();
                }
                repaintRegion(0, 0, screenWidth, gameAreaHeight);
                break;
            case 17://挂掉一条命
                // Runs once per death, as both branches leave state 17. With lives left the player
                // respawns at full health; otherwise the secondary weapon is lost and the revive
                // menu opens as state 53.
                lives--;
                if (lives > 0) {
                    resetPlayer();
                } else {
                    itemOwned[1] = 0;
                    reviveMenu = new ListMenu(null, reviveItems, 22, 12, reviveItems.length, 1, font.stringWidth(reviveItems[0]));
                    reviveMenu.centerY();
                    reviveMenu.centerX();
                    reviveMenu.show();
                    gameState = 53;
                }
                repaintRegion(0, 0, screenWidth, gameAreaHeight);
                break;
            // The mission complete screen stays 25 frames, about 2 seconds at 80 ms, then shows
            // loading and lets the script continue.
            case 21:
                if (frameCount > 25) {
                    resultImage = null;
                    gameState = 13;
                    scriptState = 3;
                }
                repaintCanvas();
                break;
            // Timed play runs normal frames until timerLimit milliseconds of wall-clock time pass,
            // then returns to play and resumes the script.
            case 22:
                updateGame();
                if (System.currentTimeMillis() - timerStart >= timerLimit) {
                    gameState = 11;
                    scriptState = 3;
                }
                break;
            // On the logo's second frame the common pack opens and initMenu switches to the main
            // menu.
            case 100:
                if (frameCount == 2) {
                    commonPack = new ResourceArchive("/co.pak", true);
                    initMenu();
                }
                repaint();
                break;
            case 101:
                if (mainMenuDialog != null) {
                    mainMenuDialog.show();
                }
                repaintCanvas();
                break;
            case 102:
                helpDialog.scroll();
                repaint();
                break;
            case 104:
                aboutDialog.scroll();
                repaint();
                break;
            default:
                repaintCanvas();
                break;
            }

            // Sleeps only the unused part of frameDelay; a slow frame is not made up.
            long dt = System.currentTimeMillis() - now;
            if (dt < frameDelay) {
                try {
                    Thread.sleep(frameDelay - dt);
                } catch (Exception ex) {
                }
            }
        }
    }

    /*绘制图片*/
    public static void drawImage(Graphics g, Image img, int x, int y) {
        // Null images are skipped, so art not yet loaded does not throw.
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /*描边绘制字符*/
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color1, int color2) {
        // color1 is drawn one pixel up-left and one down-right, then color2 on top, giving a
        // two-tone outline.
        g.setColor(color1);
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color2);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /*按宽度分行*/
    public static String[] wrapText(String s, int maxW) {
        // A line ends at a newline, which is dropped, or when the summed character widths reach
        // maxW, and then the character that reached it starts the next line. With 6-pixel
        // characters and maxW 20, "abcd" gives "abc" and "d". Empty lines are kept as blank rows.
        int strP = 0, oldstrP = 0, len = 0;
        ObjectList list = new ObjectList(50);
        // The added newline ends the last line the same way as the others.
        s += '\n';
        for (int i = 0; i < s.length(); i++) {
            len += font.charWidth(s.charAt(i));
            if (len >= maxW || s.charAt(i) == '\n') {
                list.add(new String(s.substring(strP, i)));
                strP = i;
                if (s.charAt(i) == '\n') {
                    strP++;
                }
                len = 0;
            }
        }
        String[] strs = new String[list.size];
        for (int i = 0; i < list.size; i++) {
            strs[i] = (String) list.get(i);
        }
        return strs;
    }

    /*从菜单进入关卡*/
    private void loadStage(String levelName) {
        // Starts a level from the level select: frees menu art, swaps music, loads the shared
        // tables once, then runs the variable script and the level script named levelName.
        bgMusic.close();
        bgMusic = null;
        stageMode = true;
        if (menuBackground != null) {
            menuBackground = null;
        }
        if (selectorImage != null) {
            selectorImage = null;
        }
        if (mainMenuDialog != null) {
            mainMenuDialog = null;
        }
        if (missionMenu != null) {
            missionMenu = null;
        }
        System.gc();
        showLoading("");
        bgMusic = new SoundPlayer("/gbg.mid", "audio/midi", true);
        // The tables load only for the first level; shotEffectImage stays set afterwards, so later
        // levels reuse them.
        if (shotEffectImage == null) {
            byte[] obj = commonPack.readBytes("/x.b1t");
            // Row count is a big-endian 16-bit value in the first two bytes: bytes 0 and 12 give
            // 12.
            int count = obj[0] << 8 | obj[1] & 0xFF;
            weaponNames = new String[count];
            weaponImageNames = new String[count];
            weaponDescs = new String[count];
            weaponImages = new Image[count];
            loadTripleTable("/x.b1s", count, weaponNames, weaponImageNames, weaponDescs);
            for (int j = 0; j < count; j++) {
                weaponImages[j] = loadImageCached(commonPack, "/" + weaponImageNames[j], 0, 0);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(obj);
            DataInputStream dis = new DataInputStream(bais);
            try {
                weaponDamage = new int[count];
                weaponAltDamage = new int[count];
                weaponTypes = new byte[count];
                weaponSpeed = new byte[count];
                weaponLife = new byte[count];
                weaponParam = new byte[count];
                weaponExplodes = new byte[count];
                // After the 2-byte count each weapon row is 29 bytes: a skipped short, damage and
                // alternate damage shorts, five bytes for type, speed, life, parameter and explode
                // flag, then 18 skipped bytes. DataInputStream reads big-endian, and a read error
                // leaves the remaining rows at zero.
                dis.readShort();
                for (int j = 0; j < count; j++) {
                    dis.readShort();
                    weaponDamage[j] = dis.readShort();
                    weaponAltDamage[j] = dis.readShort();
                    weaponTypes[j] = dis.readByte();
                    weaponSpeed[j] = dis.readByte();
                    weaponLife[j] = dis.readByte();
                    weaponParam[j] = dis.readByte();
                    weaponExplodes[j] = dis.readByte();
                    dis.read(new byte[18]);
                }
                bais.close();
                dis.close();
            } catch (Exception ex) {
            }
            // Sprite table: a 16-bit row count, then per row an id short, a kind byte, four size
            // shorts and ten bytes for health, speed, frames, attack, damage, weapon, fire, move
            // and the two hit offsets, 21 bytes in all.
            byte[] table = commonPack.readBytes("/x.s2r");
            int rows = table[0] << 8 | table[1] & 0xFF;
            spriteNames = new String[rows];
            spriteFiles = new String[rows];
            spriteScripts = new String[rows];
            loadTripleTable("/x.s2s", rows, spriteNames, spriteFiles, spriteScripts);
            spriteIds = new int[rows];
            spriteKinds = new byte[rows];
            spriteWidths = new int[rows];
            spriteHeights = new int[rows];
            spriteBoxWidths = new int[rows];
            spriteBoxHeights = new int[rows];
            spriteHealth = new byte[rows];
            spriteSpeeds = new byte[rows];
            spriteFrames = new byte[rows];
            spriteAttack = new byte[rows];
            spriteDamage = new byte[rows];
            spriteWeapons = new byte[rows];
            spriteFire = new byte[rows];
            spriteMove = new byte[rows];
            spriteHitX = new byte[rows];
            spriteHitY = new byte[rows];
            try {
                ByteArrayInputStream tableIn = new ByteArrayInputStream(table);
                DataInputStream tableData = new DataInputStream(tableIn);
                tableData.readShort();
                for (int j = 0; j < rows; j++) {
                    spriteIds[j] = tableData.readShort();
                    spriteKinds[j] = tableData.readByte();
                    spriteWidths[j] = tableData.readShort();
                    spriteHeights[j] = tableData.readShort();
                    spriteBoxWidths[j] = tableData.readShort();
                    spriteBoxHeights[j] = tableData.readShort();
                    spriteHealth[j] = tableData.readByte();
                    spriteSpeeds[j] = tableData.readByte();
                    spriteFrames[j] = tableData.readByte();
                    spriteAttack[j] = tableData.readByte();
                    spriteDamage[j] = tableData.readByte();
                    spriteWeapons[j] = tableData.readByte();
                    spriteFire[j] = tableData.readByte();
                    spriteMove[j] = tableData.readByte();
                    spriteHitX[j] = tableData.readByte();
                    spriteHitY[j] = tableData.readByte();
                }
                tableData.close();
                tableIn.close();
            } catch (Exception ex) {
            }
            shotEffectImage = commonPack.loadImage("/shtfr.png");
            bombImage1 = commonPack.loadImage("/bomb1.png");
            bombImage2 = commonPack.loadImage("/bomb2.png");
            barImage = commonPack.loadImage("/bar.png");
            lifeImage = commonPack.loadImage("/lifeb.png");
            weaponImage = commonPack.loadImage("/weapon.png");
            cannonImage = commonPack.loadImage("/cannon.png");
            fontImage = commonPack.loadImage("/font.png");
            hostageImage = commonPack.loadImage("/hostage.png");
            helpImage = commonPack.loadImage("/help.png");
        }
        // Menu art is not needed in play; initMenu reopens the pack later.
        menuPack = null;
        System.gc();
        // Fresh sprite slots; the player is type 0 in slot 0, and state 1 marks it as the player
        // in canMove.
        npcs = new Sprite[maxNpcs];
        player = new Sprite(0, 0);
        player.state = 1;
        // Every level starts with 3 lives, no secondary weapon and mission 0.
        lives = 3;
        itemOwned[0] = 0;
        itemOwned[1] = 0;
        missionIndex = 0;
        fireMode = 0;
        mapOffsetY = 0;
        mapOffsetX = 0;
        // Shows the loading screen, runs the variable definitions to completion, then loads the
        // level script, which run steps from the next frame.
        gameState = 13;
        repaintCanvas();
        loadVariables();
        loadScriptFile(commonPack, levelName);
        scriptState = 3;
        // Held-key flags are cleared so nothing carried over from the menu moves or fires.
        fireHeld = false;
        inputLocked = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
    }

    /*读取以 | 分隔、每三项一组的文字表*/
    private static void loadTripleTable(String path, int count, String[] names1, String[] names2, String[] names3) {
        // Field j goes to the j % 3 array at row j / 3, and reading stops after count rows.
        // "a|b|c|d|e|f|" with count 2 fills rows (a, b, c) and (d, e, f); text after the last bar
        // is ignored.
        String data = commonPack.readText(path);
        int j = 0;
        int curP = 0;

        for (int nextP = 0; nextP < data.length(); nextP++) {
            if (data.charAt(nextP) == '|') {
                if (j % 3 == 0) {
                    names1[j / 3] = new String(data.substring(curP, nextP));
                } else if (j % 3 == 1) {
                    names2[j / 3] = new String(data.substring(curP, nextP));
                } else if (j % 3 == 2) {
                    names3[j / 3] = new String(data.substring(curP, nextP));
                }
                j++;
                if (j / 3 >= count) {
                    return;
                }
                curP = nextP + 1;
            }
        }
    }

    private static void addEffect(int x, int y, int type) {
        // Takes the first free slot; when all 50 are busy the search leaves index 0, so slot 0 is
        // overwritten.
        int index = 0;
        for (int i = 0; i < maxEffects; i++) {
            if (!effectActive[i]) {
                index = i;
                break;
            }
        }
        effectX[index] = x;
        effectY[index] = y;
        effectFrame[index] = 0;
        effectActive[index] = true;
        effectType[index] = (byte) type;
    }

    private static void addBullet(int owner, int x, int y, Image img, int dir, int speed, int life, int damage, int resId, boolean special, int kind) {
        // Same slot rule as addEffect; the shot starts at age 0 and lives until its age reaches
        // life.
        int index = 0;
        for (int i = 0; i < maxBullets; i++) {
            if (!bulletActive[i]) {
                index = i;
                break;
            }
        }
        bulletActive[index] = true;
        bulletOwner[index] = (byte) owner;
        bulletX[index] = x;
        bulletY[index] = y;
        bulletImages[index] = img;
        bulletDir[index] = (byte) dir;
        bulletSpeed[index] = (byte) speed;
        bulletLife[index] = (byte) life;
        bulletDamage[index] = damage;
        bulletResId[index] = (byte) resId;
        bulletSpecial[index] = special;
        bulletAge[index] = 0;
        bulletKind[index] = kind;
    }

    private static void addBulletFlagged(int owner, int x, int y, Image img, int dir, int speed, int life, int damage, int resId, boolean special, int kind, boolean primary) {
        // Same as addBullet but also records the primary flag, which tells a laser's first beam
        // from its offset partner.
        int index = 0;
        for (int i = 0; i < maxBullets; i++) {
            if (!bulletActive[i]) {
                index = i;
                break;
            }
        }
        bulletActive[index] = true;
        bulletOwner[index] = (byte) owner;
        bulletX[index] = x;
        bulletY[index] = y;
        bulletImages[index] = img;
        bulletDir[index] = (byte) dir;
        bulletSpeed[index] = (byte) speed;
        bulletLife[index] = (byte) life;
        bulletDamage[index] = damage;
        bulletResId[index] = (byte) resId;
        bulletSpecial[index] = special;
        bulletAge[index] = 0;
        bulletKind[index] = kind;
        bulletPrimary[index] = primary;
    }

    /*敌方开火*/
    private void fireNpcWeapon(Sprite npc) {
        // Spawns the sprite's shots from the weapon index in its weapon field. The shot is
        // centred on the sprite using the weapon's frame size.
        int npcX = npc.posX + (npc.tileWidth - weaponImages[npc.weapon].getHeight()) / 2;
        int npcY = npc.posY + (npc.tileHeight - weaponImages[npc.weapon].getHeight()) / 2;

        // Sprite 10 fires a five-shot fan: left, down-left, down, down-right and right.
        if (npc.spriteId == 10) {
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], 2, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], 7, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], 1, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], 8, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], 4, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            return;
        }
        // Sprites 6, 7 and 8 are handled after this block; every other type fires one shot here.
        if (npc.spriteId != 6 && npc.spriteId != 7 && npc.spriteId != 8) {
            if (npc.spriteId == 2) {
                // Muzzle offsets per ring position for sprite 2; facing right, position 2, fires
                // from 35, 3 relative to its top-left.
                byte[] kx = { 8, 28, 35, 31, 8, -12, -14, -6 };
                byte[] ky = { -18, -13, 3, 23, 21, 23, 3, -13 };
                addBullet(1, npc.posX + kx[dirIndexOf(npc.direction)], npc.posY + ky[dirIndexOf(npc.direction)], weaponImages[npc.weapon], npc.direction, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
                return;
            }
            // Sprite 16 drops its shot straight down from bulletDropX.
            if (npc.spriteId == 16) {
                addBullet(1, bulletDropX, npc.posY + 17, weaponImages[npc.weapon], 1, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
                return;
            }
            addBullet(1, npcX, npcY, weaponImages[npc.weapon], npc.direction, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
            return;
        }
        // Sprites 6, 7 and 8 fire from the edge they face: left of their box, above it, past its
        // right edge, or 12 pixels lower when facing down.
        switch (npc.direction) {
        case 1:
            npcY += 12;
            break;
        case 2:
            npcX = npc.posX - weaponImages[npc.weapon].getHeight();
            break;
        case 3:
            npcY = npc.posY - weaponImages[npc.weapon].getHeight();
            break;
        case 4:
            npcX = npc.posX + npc.tileWidth;
            break;
        default:
            break;
        }
        addBullet(1, npcX, npcY, weaponImages[npc.weapon], npc.direction, weaponSpeed[npc.weapon], weaponLife[npc.weapon], weaponDamage[npc.weapon], 0, true, npc.weapon);
    }

    private static void clearNpcImages() {
        // Also clears npcs[0], so callers must put the player back; loadMap does so right after.
        for (int i = 0; i < maxNpcs; i++) {
            npcs[i] = null;
        }
        // Images already handed out, such as weaponImages, stay usable; only the name lookup is
        // lost.
        imageNames = null;
        imageCache = null;
        System.gc();
        imageNames = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize];
        imageCount = 0;
    }

    public static Image loadImageCached(ResourceArchive pack, String name, int width, int height) {
        // Linear search by exact name; a miss loads from pack and appends it at imageCount, so
        // every sprite using one file shares one Image until clearNpcImages.
        int index = -1;
        for (int i = 0; i < imageCount; i++) {
            if (name.compareTo(imageNames[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            imageNames[imageCount] = name;
            Image temp = pack.loadImage(name);
            if (width == 0) {
                temp.getHeight();
            }
            if (height == 0) {
                temp.getHeight();
            }
            imageCache[imageCount] = temp;
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return imageCache[index];
    }

    private void startStage(String fileName) {
        // Script command 'M': shows loading, frees the tileset and the previous level pack, and
        // opens the new pack that maps and triggers load from afterwards.
        gameState = 13;
        levelName = fileName;
        releaseMapImage();
        levelPack = null;
        System.gc();
        levelPack = new ResourceArchive(fileName, true);
    }

    private byte readByte() {
        // Sequential reader over mapData, advancing mapReadPos by one.
        byte b = mapData[mapReadPos];
        mapReadPos++;
        return b;
    }

    private boolean loadMap(String mapName, String imgName) {
        // Holds the script while the map loads; state 3 at the end lets it continue.
        scriptState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        needRebuild = true;
        triggerScripts = null;
        // Each map starts with only the player, an empty image cache, no bullets and zero shot
        // counters.
        clearNpcImages();
        System.gc();
        npcCount = 0;
        npcs[0] = player;
        player.reset();
        clearBullets();
        primaryShots = 0;
        shotgunShots = 0;
        flameShots = 0;
        laserShots = 0;
        mapReadPos = 0;
        mapData = levelPack.readBytes(mapName);
        // Header: width and height in tiles, then tile width and height in pixels, one signed byte
        // each.
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        mapLayer1 = new byte[mapWidth][mapHeight];
        mapLayer2 = new byte[mapWidth][mapHeight];
        // Cells are stored row by row, two bytes each, layer 1 then layer 2. The layers keep
        // absolute values as tile ids while the signs stay in mapData for isWalkable, so cell t
        // sits at bytes 4 + 2t and 5 + 2t.
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                mapLayer1[j][i] = (byte) Math.abs(mapData[mapReadPos]);
                mapReadPos++;
                mapLayer2[j][i] = (byte) Math.abs(mapData[mapReadPos]);
                mapReadPos++;
            }
        }
        // Trigger list: a count byte, then for each a 16-bit tile index, a length byte and that
        // many bytes of script file name.
        byte count = readByte();
        triggerScripts = new String[count];
        triggerTiles = new int[count];
        int k = 0;
        for (int i = 0; i < count; i++) {
            int id = readByte() << 8 | readByte() & 0xFF;
            byte len = readByte();
            triggerTiles[k] = id;
            String s = new String(mapData, mapReadPos, len);
            mapReadPos += len;
            triggerScripts[k] = s;
            k++;
        }
        // One byte after the triggers is skipped.
        readByte();
        loadMapTiles(imgName);
        System.gc();
        // A 176-pixel wide game area gives 11 columns, so the cache is 12 tiles, 192 pixels, wide,
        // leaving a spare column for partly visible tiles while scrolling.
        viewCols = screenWidth >> 4;
        viewRows = gameAreaHeight >> 4;
        mapImage = Image.createImage(viewCols + 1 << 4, viewRows + 1 << 4);
        mapGraphics = mapImage.getGraphics();
        mapGraphics.setColor(0);
        mapCountX = mapTiles.getWidth() >> 4;
        scriptState = 3;
        return true;
    }

    private void releaseMapImage() {
        mapTiles = null;
        System.gc();
    }

    /*加载地图图块，关卡包中没有时从公共包读取*/
    private void loadMapTiles(String name) {
        System.gc();
        releaseMapImage();
        // The tileset is looked up in the level pack first and in the common pack when that
        // returns null.
        Image img = levelPack.loadImage(name);
        if (img == null) {
            img = commonPack.loadImage(name);
        }
        mapTiles = img;
        System.gc();
    }

    /*查找触发点对应的脚本序号*/
    private int findTrigger(int tileId) {
        // First trigger on this tile that has a script; -1 when none.
        for (int i = 0; i < triggerTiles.length; i++) {
            if (tileId == triggerTiles[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isConfirmKey(int cmd) {
        // Codes 5, 6 and 53 confirm selections.
        if (cmd != 6 && cmd != 53 && cmd != 5) {
            return false;
        }
        return true;
    }

    private void handleKey(int key) {
        // While locked every key is dropped, including those sent by script 'P'.
        if (inputLocked) {
            return;
        }
        String[] items;
        switch (gameState) {
        // Play: codes 1 to 4 and 50, 56, 52, 54 set direction flags; 5, 8 and 53 fire the
        // secondary weapon; 6 opens the game menu; 7 the pause menu; 51 fires the primary.
        case 11:
            switch (key) {
            case 1:
            case 50:
                upHeld = true;
                break;
            case 2:
            case 56:
                downHeld = true;
                break;
            case 3:
            case 52:
                leftHeld = true;
                break;
            case 4:
            case 54:
                rightHeld = true;
                break;
            case 5:
            case 8:
            case 53:
                fireMode = 1;
                fireHeld = true;
                break;
            case 6:
                gameMenu = new ListMenu(null, gameMenuItems, 22, 12, gameMenuItems.length, 1, font.stringWidth(gameMenuItems[0]));
                gameMenu.centerY();
                gameMenu.centerX();
                gameMenu.show();
                previousState = gameState;
                gameState = 50;
                break;
            case 7:
                // The pause menu gets copied labels so refreshMenuLabels can write into its label
                // 1.
                items = new String[pauseMenuItems.length];
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    items[i] = pauseMenuItems[i];
                }
                pauseMenu = new ListMenu(null, items, 22, 12, pauseMenuItems.length, 1, font.stringWidth(pauseMenuItems[0]));
                refreshMenuLabels();
                pauseMenu.centerY();
                pauseMenu.centerX();
                pauseMenu.show();
                gameState = 18;
                break;
            case 42:
            case 49:
            case 55:
                break;
            // Primary fire also sets itemOwned[0] to 1, so primary shots are always weapon 1.
            case 51:
                fireMode = 0;
                fireHeld = true;
                itemOwned[0] = 1;
                return;
            default:
                return;
            }
            break;
        case 12:
            // State 12 resumes play and the script on any key.
            scriptState = 3;
            gameState = 11;
            return;
        case 14:
            // In a popup only key 7 acts, closing it at once.
            if (key == 7) {
                popupTimer = 0;
                resumeFromPopup();
                return;
            }
            break;
        case 18:
            // Key 7 resumes play directly; other pause choices arrive through onMenuAction.
            pauseMenu.handleKey(key);
            if (key == 7) {
                pauseMenu = null;
                gameState = 11;
                return;
            }
            break;
        case 23:// hideNotify
            // Only 5 or 53 leave the hidden screen.
            if (key != 5 && key != 53) {
                break;
            }
            resumeAfterHide();
            return;
        case 50:
            // Choice 0 opens the buy menu, renaming its second item when a secondary weapon is
            // owned; choice 1 shows the hint for missionIndex, which must be 1 to 5.
            if (gameMenu != null) {
                gameMenu.handleKey(key);
                switch (key) {
                case 5:
                case 53: {
                    int sel = gameMenu.getSelectedIndex();
                    if (sel == 0) {
                        items = new String[buyItems.length];
                        for (int i = 0; i < buyItems.length; i++) {
                            items[i] = buyItems[i];
                        }
                        if (itemOwned[1] != 0) {
                            items[1] = "更换副武器";
                        }
                        buyMenu = new ListMenu(null, items, 22, 12, items.length, 1, font.stringWidth(items[0]));
                        buyMenu.centerY();
                        buyMenu.centerX();
                        buyMenu.show();
                        previousState = gameState;
                        gameState = 51;
                        break;
                    }
                    if (sel == 1) {
                        showPopup("任务提示：\n" + missionTexts[missionIndex - 1], 0, false);
                    }
                    break;
                }
                case 7:
                    gameMenu = null;
                    gameState = 11;
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case 51:
            // Each purchase acts only when Dialog.purchase returns true; otherwise the menu stays
            // open.
            if (buyMenu != null) {
                buyMenu.handleKey(key);
                switch (key) {
                case 5:
                case 53: {
                    int sel = buyMenu.getSelectedIndex();
                    if (sel == 0) {
                        if (Dialog.purchase("成功购买满血值！")) {
                            addHealth(player.maxHealth);
                            buyMenu = null;
                            gameState = 50;
                        }
                        break;
                    }
                    if (sel == 1) {
                        weaponMenu = new ListMenu(null, weaponItems, 22, 12, weaponItems.length, 1, font.stringWidth(weaponItems[0]));
                        weaponMenu.centerY();
                        weaponMenu.centerX();
                        weaponMenu.show();
                        previousState = gameState;
                        gameState = 52;
                    }
                    break;
                }
                case 7:
                    buyMenu = null;
                    gameState = 50;
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case 52:
            if (weaponMenu != null) {
                weaponMenu.handleKey(key);
                switch (key) {
                case 5:
                case 53: {
                    int sel = weaponMenu.getSelectedIndex();
                    if (Dialog.purchase("成功购买/更换副武器！")) {
                        // Choice 0, 1 or 2 becomes weapon 8, 9 or 10, the shotgun, flame and laser
                        // branches of fireWeapon.
                        itemOwned[1] = (byte) (8 + sel);
                        weaponMenu = null;
                        gameState = 51;
                    }
                    break;
                }
                case 7:
                    weaponMenu = null;
                    gameState = 51;
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case 53:
            // Revive restores full health and 3 lives. Declining shows a popup with no timeout;
            // when key 7 closes it, resumeFromPopup finds no lives and returns to the main menu.
            if (reviveMenu != null) {
                reviveMenu.handleKey(key);
                switch (key) {
                case 5:
                case 53: {
                    int sel = reviveMenu.getSelectedIndex();
                    if (sel == 0) {
                        if (Dialog.purchase("成功购买复活！")) {
                            resetPlayer();
                            lives = 3;
                            reviveMenu = null;
                            gameState = 11;
                        }
                        break;
                    }
                    if (sel == 1) {
                        showPopup("任务失败！退出游戏。", 0, false);
                    }
                    break;
                }
                default:
                    break;
                }
                return;
            }
            break;
        case 101:// 主菜单
            // On the main menu codes 3 and 4 are turned into 1 and 2, so those keys move the
            // selection too.
            if (key == 3) {
                key = 1;
            }
            if (key == 4) {
                key = 2;
            }
            mainMenuDialog.handleKey(key);
            menuSelection = mainMenuDialog.getSelectedIndex();
            switch (key) {
            case 5:
            case 6:
            case 53:
                switch (menuSelection) {
                case 0:
                    // The level list has saveData[1] entries, one per unlocked level; the value
                    // must be 1 to 5 to match numerals.
                    items = new String[saveData[1]];
                    for (int i = 0; i < saveData[1]; i++) {
                        items[i] = "关卡" + numerals[i];
                    }
                    missionMenu = new ListMenu(null, items, 22, 12, items.length, 1, font.stringWidth(items[0]));
                    missionMenu.centerY();
                    missionMenu.centerX();
                    missionMenu.show();
                    gameState = 103;
                    break;
                case 1:
                    // Sound toggle: saveData[0] flips, the music is rewound when turning off and
                    // played when turning on; saveOptions stores it later.
                    if (saveData[0] == 1) {
                        setSoundOn(false);
                        bgMusic.rewind();
                    } else {
                        setSoundOn(true);
                        bgMusic.play();
                    }
                    refreshMenuLabels();
                    break;
                case 2: {
                    String[] strs = wrapText(storyTexts[1], screenWidth - 30);
                    helpDialog = new ListMenu(null, strs, -2, 5, 7, 1, screenWidth - 20);
                    helpDialog.enabled = false;
                    helpDialog.focusable = false;
                    helpDialog.scrollable = true;
                    // previousState 101 brings help back to the main menu; the pause menu sets 18
                    // instead.
                    previousState = 101;
                    gameState = 102;
                    break;
                }
                case 3: {
                    String[] strs = wrapText(storyTexts[0], screenWidth - 30);
                    aboutDialog = new ListMenu(null, strs, -2, 5, 7, 1, screenWidth - 20);
                    aboutDialog.enabled = false;
                    aboutDialog.focusable = false;
                    aboutDialog.scrollable = true;
                    gameState = 104;
                    break;
                }
                // Option 4 opens the community page through Platform.
                case 4:
                    Platform.instance.openUrl("http://www.game.example/wapbbs/wap_listb.asp?boardID=9");
                    break;
                case 5:
                    // A negative state ends run's loop before the platform exit.
                    gameState = -1;
                    if (bgMusic != null) {
                        bgMusic.rewind();
                    }
                    Platform.exit();
                    return;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            repaintCanvas();
            return;
        case 102:// 游戏帮助
            helpDialog.handleKey(key);
            if (key == 7) {
                helpDialog = null;
                gameState = previousState;
            }
            repaint();
            return;
        case 103:// 选关
            missionMenu.handleKey(key);
            // Confirm loads level script "/N.s" with N the selection plus 1, so the first entry
            // loads "/1.s"; key 7 returns to the main menu.
            selectedLevel = missionMenu.getSelectedIndex();
            if (key == 7) {
                missionMenu = null;
                gameState = 101;
            }
            if (isConfirmKey(key)) {
                loadStage("/" + (selectedLevel + 1) + ".s");
                return;
            }
            break;
        case 104:// 游戏关于
            aboutDialog.handleKey(key);
            if (key == 7) {
                aboutDialog = null;
                gameState = 101;
            }
            repaint();
            break;
        default:
            break;
        }
    }

    private void handleKeyRelease(int key) {
        // Any release clears every held flag, so letting go of one key stops all movement and
        // fire. inputTicks restarts, so the next fire press shoots on its first frame, when it
        // becomes 1.
        inputTicks = 0;
        fireHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;

        switch (key) {
        case 1:
        case 50:
            upHeld = false;
            return;
        case 2:
        case 56:
            downHeld = false;
            return;
        case 3:
        case 52:
            leftHeld = false;
            return;
        case 4:
        case 54:
            rightHeld = false;
            return;
        case 5:
        case 8:
        case 53:
            fireHeld = false;
            return;
        case 42:
            return;
        case 49:
            upHeld = false;
            leftHeld = false;
            return;
        case 51:
            upHeld = false;
            rightHeld = false;
            fireHeld = false;
            return;
        case 55:
            downHeld = false;
            leftHeld = false;
            return;
        case 57:
            downHeld = false;
            rightHeld = false;
            break;
        default:
            break;
        }
    }

    public final void keyPressed(int code) {
        // Math.abs folds negative key codes onto positive ones. The press is only queued for run
        // to handle next frame.
        int key = Math.abs(code);
        keyCode = key;
        keyPending = true;
    }

    protected final void keyReleased(int code) {
        // Releases are handled at once, unlike presses, so a press and release inside one frame
        // leaves the press's held flag set until the next release.
        handleKeyRelease(Math.abs(code));
    }

    public final void onMenuAction(Object source, int command) {
        // Pause menu commands: 0 resume, 1 sound toggle, 2 help that returns to the pause menu, 3
        // quit.
        if (source == pauseMenu) {
            switch (command) {
            case 0://返回游戏
                pauseMenu = null;
                gameState = 11;
                return;
            case 1://音效开关
                if (saveData[0] == 1) {
                    setSoundOn(false);
                    if (bgMusic != null) {
                        bgMusic.rewind();
                    }
                } else {
                    setSoundOn(true);
                    if (bgMusic != null) {
                        bgMusic.play();
                    }
                }
                refreshMenuLabels();
                return;
            case 2: {
                String[] strs = wrapText(storyTexts[1], screenWidth - 30);
                helpDialog = new ListMenu(null, strs, -2, 5, 7, 1, screenWidth - 20);
                helpDialog.enabled = false;
                helpDialog.focusable = false;
                helpDialog.scrollable = true;
                previousState = 18;
                gameState = 102;
                return;
            }
            case 3:
                // The quit popup is drawn once, then resetGame saves options and switches to the
                // main menu state, replacing it.
                showPopup(" 退出游戏 ", 5000, false);
                repaintCanvas();
                resetGame();
                break;
            default:
                break;
            }
        }
    }

    private void repaintCanvas() {
        // serviceRepaints makes the caller wait for the pending paint, keeping drawing in step
        // with updates; it is skipped once gameState is -1.
        repaint();
        if (gameState != -1) {
            serviceRepaints();
        }
    }

    private void repaintRegion(int x, int y, int width, int height) {
        // Like repaintCanvas but for one rectangle; the popup and death states repaint only the
        // game area.
        repaint(x, y, width, height);
        if (gameState != -1) {
            serviceRepaints();
        }
    }

    private void updateInput() {
        // Only one direction moves per frame, preferring down, then up, right and left. Codes
        // passed on are 1 up, 2 right, 3 down and 4 left, as scrollMapBy shows.
        if (updating) {
            return;
        }
        updating = true;
        if (downHeld) {
            applyMovement(3);
        } else if (upHeld) {
            applyMovement(1);
        } else if (rightHeld) {
            applyMovement(2);
        } else if (leftHeld) {
            applyMovement(4);
        }

        if (fireHeld) {
            fireWeapon();
        }
        updating = false;
    }

    private void fireWeapon() {
        // Counts every held frame; primary and shotgun fire only on odd counts.
        inputTicks++;
        // The primary weapon fires on every other held frame, with at most 3 shots in flight. A
        // primaryShots of 2 still fires and reaches 3; after that, shots wait for one to expire or
        // hit.
        if (fireMode == 0 && (inputTicks & 1) == 1) {
            if (primaryShots > 2) {
                return;
            }
            if (primaryShots < 0) {
                primaryShots = 0;
            }
            primaryShots++;
            addBullet(0, player.posX + (player.tileWidth - weaponImages[itemOwned[0]].getHeight() >> 1), player.posY + (player.tileHeight - weaponImages[itemOwned[0]].getHeight() >> 1), weaponImages[itemOwned[0]], player.direction, weaponSpeed[itemOwned[0]], weaponLife[itemOwned[0]], weaponDamage[itemOwned[0]], 0, true, itemOwned[0]);
        }
        if (fireMode == 1) {
            switch (itemOwned[1]) {
            case 8:
                if ((inputTicks & 1) == 1) {
                    // Each shotgun volley counts three shells at once. Volleys start at counts 0, 3
                    // and 6, so up to 9 shells can be flying.
                    if (shotgunShots > 6) {
                        return;
                    }
                    if (shotgunShots < 0) {
                        shotgunShots = 0;
                    }
                    shotgunShots += 3;
                    int sx = player.posX + (player.tileWidth - weaponImages[8].getHeight() >> 1);
                    int sy = player.posY + (player.tileHeight - weaponImages[8].getHeight() >> 1);
                    // Shotgun: the facing's ring position plus its two neighbours, wrapping round
                    // the ring; facing up, position 0, fires up-left, up and up-right.
                    int sd = 0;
                    for (int i = 0; i < directionOrder.length; i++) {
                        if (directionOrder[i] == player.direction) {
                            sd = i;
                        }
                    }
                    int ld;
                    if ((ld = sd - 1) < 0) {
                        ld += 8;
                    }
                    int rd;
                    if ((rd = sd + 1) > 7) {
                        rd &= 7;
                    }
                    addBullet(0, sx, sy, weaponImages[8], directionOrder[ld], weaponSpeed[8], weaponLife[8], weaponDamage[8], 0, true, 8);
                    addBullet(0, sx, sy, weaponImages[8], directionOrder[sd], weaponSpeed[8], weaponLife[8], weaponDamage[8], 0, true, 8);
                    addBullet(0, sx, sy, weaponImages[8], directionOrder[rd], weaponSpeed[8], weaponLife[8], weaponDamage[8], 0, true, 8);
                    return;
                }
                break;
            case 9:
                // Flame fires every held frame, two streams side by side, adding 2 per frame; it
                // stops while the count is over 10, so counts 0, 2 up to 10 each fire and up to 12
                // can be out. A diagonal facing fires nothing.
                if (flameShots > 10) {
                    return;
                }
                if (flameShots < 0) {
                    flameShots = 0;
                }
                switch (player.direction) {
                case 1: {
                    flameShots += 2;
                    int x = player.posX + 1;
                    int y = player.posY + (player.tileHeight - weaponImages[9].getHeight() >> 1);
                    addBullet(0, x, y, weaponImages[9], 1, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    addBullet(0, x + 13, y, weaponImages[9], 1, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    break;
                }
                case 2: {
                    flameShots += 2;
                    int x = player.posX + (player.tileWidth - weaponImages[9].getHeight() >> 1);
                    int y = player.posY;
                    addBullet(0, x, y, weaponImages[9], 2, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    addBullet(0, x, y + 11, weaponImages[9], 2, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    break;
                }
                case 3: {
                    flameShots += 2;
                    int x = player.posX;
                    int y = player.posY + (player.tileHeight - weaponImages[9].getHeight() >> 1);
                    addBullet(0, x, y, weaponImages[9], 3, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    addBullet(0, x + 13, y, weaponImages[9], 3, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    break;
                }
                case 4: {
                    flameShots += 2;
                    int x = player.posX + (player.tileWidth - weaponImages[9].getHeight() >> 1);
                    int y = player.posY;
                    addBullet(0, x, y, weaponImages[9], 4, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    addBullet(0, x, y + 11, weaponImages[9], 4, weaponSpeed[9], weaponLife[9], weaponDamage[9], 0, true, 9);
                    break;
                }
                default:
                    break;
                }
                return;
            case 10:
                // The laser fires only when no beam is out: each pair adds 2 and each beam removes
                // 1 on expiry, so a new pair waits for both to end.
                if (laserShots > 0) {
                    return;
                }
                if (laserShots < 0) {
                    laserShots = 0;
                }
                switch (player.direction) {
                case 1: {
                    laserShots += 2;
                    int x = player.posX + 2;
                    int y = player.posY + (player.tileHeight - weaponImages[10].getHeight() >> 1);
                    addBulletFlagged(0, x, y, weaponImages[10], 1, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, true);
                    addBulletFlagged(0, x + 15, y, weaponImages[10], 1, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, false);
                    return;
                }
                case 2: {
                    laserShots += 2;
                    int x = player.posX + (player.tileWidth - weaponImages[9].getHeight() >> 1);
                    int y = player.posY;
                    addBulletFlagged(0, x, y, weaponImages[10], 2, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, true);
                    addBulletFlagged(0, x, y + 10, weaponImages[10], 2, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, false);
                    break;
                }
                case 3: {
                    laserShots += 2;
                    int x = player.posX + 1;
                    int y = player.posY + (player.tileHeight - weaponImages[10].getHeight() >> 1);
                    addBulletFlagged(0, x, y, weaponImages[10], 3, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, true);
                    addBulletFlagged(0, x + 15, y, weaponImages[10], 3, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, false);
                    return;
                }
                case 4: {
                    laserShots += 2;
                    int x = player.posX + (player.tileWidth - weaponImages[9].getHeight() >> 1);
                    int y = player.posY;
                    addBulletFlagged(0, x, y, weaponImages[10], 4, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, true);
                    addBulletFlagged(0, x, y + 10, weaponImages[10], 4, weaponSpeed[10], weaponLife[10], weaponDamage[10], 0, true, 10, false);
                    return;
                }
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    private boolean updateNpc(Sprite npc) {
        if (npc.health > 0) {
            // Enemies act on even frames only, so their counters below advance at half the frame
            // rate. diffX and diffY are the sprite's offset from the player.
            if ((frameCount & 1) != 0) {
                return true;
            }
            diffX = npc.posX - player.posX;
            diffY = npc.posY - player.posY;
            absDiffX = Math.abs(diffX);
            absDiffY = Math.abs(diffY);
            switch (npc.spriteId) {
            case 6:
                // While the shared cannonFire holds, every visible sprite 6 fires each update.
                // After an alarm clears it, each sprite 6 counts rest updates and the first past
                // 25, about 4 seconds at 80 ms frames, turns firing back on for all.
                if (cannonFire) {
                    fireNpcWeapon(npc);
                    npc.restTicks = 0;
                    break;
                }
                npc.restTicks++;
                if (npc.restTicks > 25) {
                    cannonFire = true;
                }
                break;
            case 7:
                // Fires on 21 updates in a row, then waits 21 updates before burstCount is cleared
                // and firing starts again.
                if (npc.burstCount <= 20) {
                    fireNpcWeapon(npc);
                    npc.burstCount++;
                    npc.restTicks = 0;
                    break;
                }
                npc.restTicks++;
                if (npc.restTicks > 20) {
                    npc.burstCount = 0;
                }
                break;
            case 8:
                // Sprite 8 fires 11 times, then turns with turnRight and starts a new burst.
                if (npc.burstCount <= 10) {
                    fireNpcWeapon(npc);
                    npc.burstCount++;
                    break;
                }
                npc.turnRight(npc.direction);
                npc.burstCount = 0;
                break;
            case 10:
                //首领在七个预设点间随机移动
                if (!chaseFlag) {
                    // The absolute remainder gives a waypoint 0 to 6.
                    chaseTarget = Math.abs(random.nextInt() % 7);
                    chaseFlag = true;
                }
                // Arrival needs exact equality on both axes. Pattern 0 fires, 1 fires and spawns
                // three sprite 3 one column left at rows 1 to 3 below, and 2 spawns one sprite 4.
                if (bossXs[chaseTarget] == npc.posX && bossYs[chaseTarget] == npc.posY) {
                    chaseFlag = false;
                    int tx = npc.posX >> 4;
                    int ty = npc.posY >> 4;
                    switch (bossPatterns[chaseTarget]) {
                    case 0:
                        fireNpcWeapon(npc);
                        break;
                    case 1:
                        fireNpcWeapon(npc);
                        spawnNpc(3, 1, tx - 1, ty + 1);
                        spawnNpc(3, 1, tx - 1, ty + 2);
                        spawnNpc(3, 1, tx - 1, ty + 3);
                        break;
                    case 2:
                        spawnNpc(4, 1, tx - 1, ty + 3);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                if (bossXs[chaseTarget] == npc.posX && bossYs[chaseTarget] > npc.posY) {
                    npc.setDirection(1);
                } else if (bossXs[chaseTarget] == npc.posX && bossYs[chaseTarget] < npc.posY) {
                    npc.setDirection(3);
                } else if (bossXs[chaseTarget] > npc.posX && bossYs[chaseTarget] == npc.posY) {
                    npc.setDirection(4);
                } else if (bossXs[chaseTarget] < npc.posX && bossYs[chaseTarget] == npc.posY) {
                    npc.setDirection(2);
                } else if (bossXs[chaseTarget] > npc.posX && bossYs[chaseTarget] > npc.posY) {
                    npc.setDirection(8);
                } else if (bossXs[chaseTarget] > npc.posX && bossYs[chaseTarget] < npc.posY) {
                    npc.setDirection(6);
                } else if (bossXs[chaseTarget] < npc.posX && bossYs[chaseTarget] > npc.posY) {
                    npc.setDirection(7);
                } else if (bossXs[chaseTarget] < npc.posX && bossYs[chaseTarget] < npc.posY) {
                    npc.setDirection(5);
                }
                moveNpcByDir(npc);
                break;
            case 13:
                // Sprite 13 spawns a sprite 3 three tiles below itself every 32 frames, at most 5
                // times.
                if ((frameCount & 0x1F) == 0 && npc.spawnCount < 5) {
                    spawnNpc(3, 1, npc.posX >> 4, (npc.posY >> 4) + 3);
                    npc.spawnCount++;
                }
                break;
            case 15:
                // With the alarm on, sprite 15 spawns a sprite 1 three tiles below itself every 30
                // frames.
                if (alarmOn && frameCount % 30 == 0) {
                    spawnNpc(1, 1, npc.posX >> 4, (npc.posY >> 4) + 3);
                }
                break;
            case 16:
                // Sprite 16 patrols between the bossXRange limits and every 40 frames may reverse
                // with even chance. Every 32 frames it fires its dropped shot, and 16 frames later
                // two homing shots diagonally down from both sides.
                if (frameCount % 40 == 0 && (Math.abs(random.nextInt()) & 1) == 0) {
                    switch (npc.direction) {
                    case 2:
                        npc.setDirection(4);
                        break;
                    case 4:
                        npc.setDirection(2);
                        break;
                    default:
                        break;
                    }
                }
                if (npc.posX <= bossXRange[0]) {
                    npc.setDirection(4);
                } else if (npc.posX >= bossXRange[1]) {
                    npc.setDirection(2);
                }
                moveNpcByDir(npc);
                bulletDropX = npc.posX + 20;
                if ((frameCount & 0x1F) == 0) {
                    fireNpcWeapon(npc);
                }
                if ((frameCount & 0x1F) == 16) {
                    addBullet(1, npc.posX, npc.posY + 15, weaponImages[3], 7, weaponSpeed[3], weaponLife[3], weaponDamage[3], 0, true, 3);
                    addBullet(1, npc.posX + 45, npc.posY + 15, weaponImages[3], 8, weaponSpeed[3], weaponLife[3], weaponDamage[3], 0, true, 3);
                }
                break;
            case 17: {
                //首领沿逃跑路线移动
                int tx = npc.posX >> 4;
                int ty = npc.posY >> 4;
                // escapeStep indexes the next escape waypoint in escapeCols/escapeRows, in tiles.
                // The sprite only moves up-left or left toward it, and reaching the last waypoint
                // fails the mission.
                if (tx > escapeCols[escapeStep] && ty > escapeRows[escapeStep]) {
                    npc.setDirection(5);
                } else if (tx > escapeCols[escapeStep] && ty == escapeRows[escapeStep]) {
                    npc.setDirection(2);
                } else if (tx == escapeCols[escapeStep] && ty == escapeRows[escapeStep]) {
                    escapeStep++;
                    if (escapeStep >= escapeCols.length) {
                        showPopup("基地首领逃跑，任务失败", 0, false);
                        missionFailed = true;
                    }
                }
                moveNpcByDir(npc);
                break;
            }
            default:
                // Other sprites face the player: all but 1 and 9 take one of eight directions with
                // the same three-to-one rule as homing shots.
                if (npc.spriteId != 1 && npc.spriteId != 9) {
                    if (diffX >= 0) {
                        if (diffY >= 0) {
                            if (absDiffX >= absDiffY * 3) {
                                npc.setDirection(2);
                            } else if (absDiffY >= absDiffX * 3) {
                                npc.setDirection(3);
                            } else {
                                npc.setDirection(5);
                            }
                        } else if (absDiffX >= absDiffY * 3) {
                            npc.setDirection(2);
                        } else if (absDiffY >= absDiffX * 3) {
                            npc.setDirection(1);
                        } else {
                            npc.setDirection(7);
                        }
                    } else if (diffY >= 0) {
                        if (absDiffX >= absDiffY * 3) {
                            npc.setDirection(4);
                        } else if (absDiffY >= absDiffX * 3) {
                            npc.setDirection(3);
                        } else {
                            npc.setDirection(6);
                        }
                    } else if (absDiffX >= absDiffY * 3) {
                        npc.setDirection(4);
                    } else if (absDiffY >= absDiffX * 3) {
                        npc.setDirection(1);
                    } else {
                        npc.setDirection(8);
                    }
                } else if (!npc.flashing) {
                    // Sprites 1 and 9 turn only while not frozen and use four directions, closing
                    // a vertical gap of 20 or more first: 50 below and 100 right of the player
                    // gives 3, up.
                    if (absDiffY >= 20) {
                        if (diffY > 0) {
                            npc.setDirection(3);
                        } else {
                            npc.setDirection(1);
                        }
                    } else if (absDiffX >= 20) {
                        if (diffX > 0) {
                            npc.setDirection(2);
                        } else {
                            npc.setDirection(4);
                        }
                    }
                }
                // Every 16 frames a sprite with fires set may fire: sprites 1 and 2 with a 2/3
                // chance, others with 1/3. Frozen sprites never fire.
                if ((frameCount & 0xF) == 0 && npc.fires != 0 && !npc.flashing) {
                    if (npc.spriteId != 1 && npc.spriteId != 2) {
                        if (Math.abs(random.nextInt()) % 3 == 0) {
                            fireNpcWeapon(npc);
                        }
                    } else if (Math.abs(random.nextInt()) % 3 > 0) {
                        fireNpcWeapon(npc);
                    }
                }
                // Sprites with moves set step when canMove allows; sprite 3 halts within 32 pixels
                // of the player on both axes. A tile block makes the sprite turn once and retry,
                // while a sprite in the way just leaves it waiting.
                if (npc.moves != 0) {
                    if (canMove(npc)) {
                        if (npc.spriteId == 3) {
                            if (absDiffX < 32 && absDiffY < 32) {
                                break;
                            }
                            moveNpcByDir(npc);
                            break;
                        }
                        moveNpcByDir(npc);
                        break;
                    }
                    if (blocked) {
                        updateNpcDirection(npc, 1);
                        if (canMove(npc)) {
                            moveNpcByDir(npc);
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    private void resumeFromPopup() {
        // Returns to the state the popup interrupted, or to play when that was itself the popup
        // state, and lets the script continue; a failed mission or no lives left end the level
        // instead.
        popupTimer = 0;
        popupMenu = null;
        scriptState = 3;
        if (gameState == previousState) {
            gameState = 11;
        } else {
            gameState = previousState;
        }
        if (missionFailed) {
            resetGame();
        }
        if (lives <= 0) {
            resetGame();
        }
        repaintCanvas();
    }

    /*用数字图片绘制数字串*/
    private static void drawDigits(Graphics g, Image img, String s, int x, int y, int charWidth, int spacing) {
        // The strip holds digits 0 to 9 side by side, charWidth apart. A one-character string's
        // hashCode is its char value, so subtracting 48, the code of '0', gives the digit.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            int digit = ch.hashCode() - 48;
            // "12" at x 111 with width 7: the '2' cell is at 118 and the strip is drawn at 104, so
            // its third cell shows through the clip.
            int left = i * (charWidth + spacing) + x;
            int top = y;

            g.setClip(left, top, charWidth, img.getHeight());
            g.drawImage(img, left - digit * charWidth, top, Graphics.TOP | Graphics.LEFT);
        }
        // The caller's clip is restored.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /*绘制图片中的一个分块*/
    private static void drawFrameCell(Graphics g, Image img, int left, int top, int index, int cellWidth, int cellHeight) {
        // Frames are numbered row by row: a 60-pixel wide image with 15-pixel cells has 4 columns,
        // so frame 5 is column 1, row 1, drawn shifted 15 left and 15 up. The clip is left set, so
        // callers reset it.
        g.setClip(left, top, cellWidth, cellHeight);
        int columns = img.getWidth() / cellWidth;
        g.drawImage(img, left - index % columns * cellWidth, top - index / columns * cellHeight, Graphics.TOP | Graphics.LEFT);
    }

    /*重绘整个地图缓存*/
    private void rebuildMapCache() {
        // Redraws every cache cell for the view whose top-left tile is mapStartX, mapStartY; cells
        // outside the map stay black.
        Graphics g = mapImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        int w = viewCols + 1;
        int h = viewRows + 1;

        for (int col = 0; col < w; col++) {
            if (mapStartX + col < 0 || mapStartX + col >= mapWidth) {
                continue;
            }
            for (int row = 0; row < h; row++) {
                if (mapStartY + row < 0 || mapStartY + row >= mapHeight) {
                    continue;
                }
                // Tile id 13 with 10 tiles per row is index 12, column 2, row 1, so it is taken
                // from x 32, y 16 of the tileset.
                tileId = mapLayer1[mapStartX + col][mapStartY + row];
                if (tileId != 0) {
                    g.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, col << 4, row << 4, Graphics.TOP | Graphics.LEFT);
                }
                tileId = mapLayer2[mapStartX + col][mapStartY + row];
                if (tileId != 0) {
                    g.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, col << 4, row << 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        mapCachedX = mapStartX;
        mapCachedY = mapStartY;
    }

    /*地图缓存循环使用，滚动时只重绘新露出的行列*/
    private void scrollMap() {
        // mapOffsetX -40 gives tile column 40 >> 4 = 2.
        mapStartX = -mapOffsetX >> 4;
        mapStartY = -mapOffsetY >> 4;

        if (needRebuild) {
            columnOrder = new int[this.viewCols + 1];
            rowOrder = new int[this.viewRows + 1];
            loopCount = columnOrder.length;
            for (int i = 0; i < loopCount; i++) {
                columnOrder[i] = i;
            }
            loopCount = rowOrder.length;
            for (int i = 0; i < loopCount; i++) {
                rowOrder[i] = i;
            }
            rebuildMapCache();
            rowShift = (columnShift = 0);
            needRebuild = false;
            return;
        }
        // Whole tiles scrolled since the cache was last updated; motion inside a tile needs no
        // redraw.
        scrollDx = mapStartX - mapCachedX;
        scrollDy = mapStartY - mapCachedY;
        if (scrollDx == 0 && scrollDy == 0) {
            return;
        }
        int index = 0;
        // Scrolling right reuses the slots whose columns left on the left. With 12 slots and one
        // tile moved, the slot holding view column 0 gets map column mapStartX + viewCols, and
        // every label shifts down by one mod 12, so that slot now holds view column 11.
        if (scrollDx > 0) {
            loopCount = this.viewRows + 1;
            for (int i = 0; i < scrollDx; i++) {
                int slideX = columnIndexOf(scrollDx - 1 - i) << 4;
                int col = mapStartX + this.viewCols - index;
                // Each reused strip is cleared to black first so map edges stay empty.
                mapGraphics.fillRect(slideX, 0, tileWidth, mapImage.getHeight());
                if (col >= 0 && col < mapWidth) {
                    for (int r = 0; r < loopCount; r++) {
                        if (mapStartY + rowOrder[r] >= 0 && mapStartY + rowOrder[r] < mapHeight) {
                            tileId = mapLayer1[col][mapStartY + rowOrder[r]];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, slideX, r << 4, Graphics.TOP | Graphics.LEFT);
                            }
                            tileId = mapLayer2[col][mapStartY + rowOrder[r]];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, slideX, r << 4, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                index++;
            }
            loopCount = columnOrder.length;
            columnShift = (columnShift + 1) % loopCount;
            for (int i = 0; i < loopCount; i++) {
                columnOrder[i] = (columnOrder[i] + loopCount - scrollDx) % loopCount;
            }
            mapCachedX = mapStartX;
        } else if (scrollDx < 0) {
            // Scrolling left reuses the slots holding the rightmost view columns for the new
            // columns at the left, and labels shift up by the scrolled amount.
            loopCount = this.viewRows + 1;
            for (int c = this.viewCols; c > this.viewCols + scrollDx; c--) {
                int slideX = columnIndexOf(this.viewCols + scrollDx + 1 + index) << 4;
                int col = mapStartX + index;
                mapGraphics.fillRect(slideX, 0, tileWidth, mapImage.getHeight());
                if (col >= 0 && col < mapWidth) {
                    for (int r = 0; r < loopCount; r++) {
                        if (mapStartY + rowOrder[r] >= 0 && mapStartY + rowOrder[r] < mapHeight) {
                            tileId = mapLayer1[col][mapStartY + rowOrder[r]];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, slideX, r << 4, Graphics.TOP | Graphics.LEFT);
                            }
                            tileId = mapLayer2[col][mapStartY + rowOrder[r]];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, slideX, r << 4, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                index++;
            }
            loopCount = columnOrder.length;
            columnShift = (columnShift + loopCount - 1) % loopCount;
            for (int i = 0; i < loopCount; i++) {
                columnOrder[i] = (columnOrder[i] - scrollDx) % loopCount;
            }
            mapCachedX = mapStartX;
        }
        index = 0;
        // Rows reuse slots the same way, with columnOrder telling which map column each cache
        // column holds.
        if (scrollDy > 0) {
            loopCount = this.viewCols + 1;
            for (int i = 0; i < scrollDy; i++) {
                int slideY = rowIndexOf(scrollDy - 1 - i) << 4;
                int row = mapStartY + this.viewRows - index;
                mapGraphics.fillRect(0, slideY, mapImage.getWidth(), tileHeight);
                if (row >= 0 && row < mapHeight) {
                    for (int c = 0; c < loopCount; c++) {
                        if (mapStartX + columnOrder[c] >= 0 && mapStartX + columnOrder[c] < mapWidth) {
                            tileId = mapLayer1[mapStartX + columnOrder[c]][row];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, c << 4, slideY, Graphics.TOP | Graphics.LEFT);
                            }
                            tileId = mapLayer2[mapStartX + columnOrder[c]][row];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, c << 4, slideY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                index++;
            }
            loopCount = rowOrder.length;
            rowShift = (rowShift + 1) % loopCount;
            for (int i = 0; i < loopCount; i++) {
                rowOrder[i] = (rowOrder[i] + loopCount - scrollDy) % loopCount;
            }
            mapCachedY = mapStartY;
            return;
        }
        if (scrollDy < 0) {
            loopCount = this.viewCols + 1;
            for (int r = this.viewRows; r > this.viewRows + scrollDy; r--) {
                int slideY = rowIndexOf(this.viewRows + scrollDy + 1 + index) << 4;
                int row = mapStartY + index;
                mapGraphics.fillRect(0, slideY, mapImage.getWidth(), tileHeight);
                if (row >= 0 && row < mapHeight) {
                    for (int c = 0; c < loopCount; c++) {
                        if (mapStartX + columnOrder[c] >= 0 && mapStartX + columnOrder[c] < mapWidth) {
                            tileId = mapLayer1[mapStartX + columnOrder[c]][row];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, c << 4, slideY, Graphics.TOP | Graphics.LEFT);
                            }
                            tileId = mapLayer2[mapStartX + columnOrder[c]][row];
                            if (tileId != 0) {
                                mapGraphics.drawRegion(mapTiles, (tileId - 1) % mapCountX << 4, (tileId - 1) / mapCountX << 4, tileWidth, tileHeight, 0, c << 4, slideY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                index++;
            }
            loopCount = rowOrder.length;
            rowShift = (rowShift + loopCount - 1) % loopCount;
            for (int i = 0; i < loopCount; i++) {
                rowOrder[i] = (rowOrder[i] - scrollDy) % loopCount;
            }
            mapCachedY = mapStartY;
        }
    }

    private int columnIndexOf(int col) {
        for (int i = 0; i < columnOrder.length; i++) {
            if (columnOrder[i] == col) {
                return i;
            }
        }
        return -1;
    }

    private int rowIndexOf(int row) {
        for (int i = 0; i < rowOrder.length; i++) {
            if (rowOrder[i] == row) {
                return i;
            }
        }
        return -1;
    }

    /*把循环缓存的地图分块画到屏幕*/
    private void drawMap(Graphics g) {
        // Scroll offset within one tile, from -15 to 0: mapOffsetX -40 gives -40 + 32 = -8.
        drawOffsetX = mapOffsetX + (-mapOffsetX >> 4 << 4);
        drawOffsetY = mapOffsetY + (-mapOffsetY >> 4 << 4);
        wrapX = columnShift;
        wrapY = rowShift;

        // The ring cache is drawn in up to four clipped pieces so the slot holding view column 0
        // lands at the left. With 12 slots, wrapX 3 and drawOffsetX -8, the split is (12 - 3) * 16
        // - 8 = 136: slots 3 to 11 show from -8, slots 0 to 2 from 136.
        if (wrapX == 0 && wrapY == 0) {
            g.setClip(0, 0, screenWidth, gameAreaHeight);
            g.drawImage(mapImage, drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        } else if (wrapY == 0) {
            int split = (viewCols + 1 - wrapX << 4) + drawOffsetX;
            g.setClip(0, 0, split, gameAreaHeight);
            g.drawImage(mapImage, drawOffsetX - (wrapX << 4), drawOffsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(split, 0, screenWidth - split, gameAreaHeight);
            g.drawImage(mapImage, split, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        } else if (wrapX == 0) {
            int split = (viewRows + 1 - wrapY << 4) + drawOffsetY;
            g.setClip(0, 0, screenWidth, split);
            g.drawImage(mapImage, drawOffsetX, drawOffsetY - (wrapY << 4), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, split, screenWidth, gameAreaHeight - split);
            g.drawImage(mapImage, drawOffsetX, split, Graphics.TOP | Graphics.LEFT);
        } else {
            splitX = (viewCols + 1 - wrapX << 4) + drawOffsetX;
            splitY = (viewRows + 1 - wrapY << 4) + drawOffsetY;
            cornerX = drawOffsetX - (wrapX << 4);
            cornerY = drawOffsetY - (wrapY << 4);
            g.setClip(0, 0, splitX, splitY);
            g.drawImage(mapImage, cornerX, cornerY, Graphics.TOP | Graphics.LEFT);
            g.setClip(splitX, 0, screenWidth - splitX, splitY);
            g.drawImage(mapImage, splitX, cornerY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, splitY, splitX, gameAreaHeight - splitY);
            g.drawImage(mapImage, cornerX, splitY, Graphics.TOP | Graphics.LEFT);
            g.setClip(splitX, splitY, screenWidth - splitX, gameAreaHeight - splitY);
            g.drawImage(mapImage, splitX, splitY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, gameAreaHeight);
    }

    public final void paint(Graphics g) {
        // States 18 and 50 to 53 draw their menus over the same game view as play.
        g.setFont(font);
        switch (gameState) {
        case 11:
        case 15:
        case 17:
        case 18:
        case 22:
        case 50:
        case 51:
        case 52:
        case 53: {
            try {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, gameAreaHeight);
                // The cache is updated during painting, so it always matches the offsets being
                // drawn.
                scrollMap();
                drawMap(g);// 画背景图
                g.setClip(0, 0, screenWidth, screenHeight);

                sortY = 0;
                sortIndex = 0;
                sortMinIndex = 0;
                bossIndex = 0;
                sortCount = visibleNpcCount;
                checkNpc = null;

                sortKeyY = new int[sortCount];
                sortKeyIndex = new int[sortCount];

                //按脚下 y 坐标排序后绘制，y 大的在前面
                boolean firstPass = true;
                // Selection sort of the visible sprites by foot y, drawing each as its place is
                // fixed, so lower sprites are drawn later and cover higher ones. Keys fill in
                // during the first outer pass.
                sortKeyY[0] = player.posY + player.tileHeight;
                sortKeyIndex[0] = 0;
                for (int i = 0; i <= sortCount - 1; i++) {
                    if (i < sortCount - 1) {
                        sortY = sortKeyY[i];
                        sortMinIndex = sortKeyIndex[i];
                        sortIndex = i;
                        for (int m = i + 1; m < sortCount; m++) {
                            if (firstPass) {
                                checkNpc = npcs[visibleNpcIndex[m]];
                                if (checkNpc == null) {
                                    continue;
                                }
                                if (checkNpc.spriteId == 10) {
                                    bossIndex = m;
                                }
                                sortKeyY[m] = checkNpc.posY + checkNpc.tileHeight;
                                sortKeyIndex[m] = m;
                                // Sprites 12 and 5 sort with key 0, so they are drawn first, under
                                // everything.
                                if (checkNpc.spriteId == 12 || checkNpc.spriteId == 5) {
                                    sortKeyY[m] = 0;
                                }
                            }
                            if (sortKeyY[m] < sortY) {
                                sortY = sortKeyY[m];
                                sortMinIndex = sortKeyIndex[m];
                                sortIndex = m;
                            }
                        }
                        firstPass = false;
                        sortKeyY[sortIndex] = sortKeyY[i];
                        sortKeyY[i] = sortY;
                        sortKeyIndex[sortIndex] = sortKeyIndex[i];
                        sortKeyIndex[i] = sortMinIndex;
                    }
                    checkNpc = npcs[visibleNpcIndex[sortKeyIndex[i]]];
                    // Sprite 10 is drawn after the bullets and sprite 17 after the sorted sprites,
                    // so both stay on top.
                    if (checkNpc != null && checkNpc.spriteId != 10 && checkNpc.spriteId != 17) {
                        checkNpc.draw(g, mapOffsetX, mapOffsetY);
                    }
                }
                if (leaderIndex != 0 && variableValue("tb") == 0) {
                    npcs[leaderIndex].draw(g, mapOffsetX, mapOffsetY);
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                for (int i = 0; i < maxBullets; i++) {
                    // Shots past the right or bottom edge are skipped; shots off the left or top
                    // are still drawn and clipped.
                    if (!bulletActive[i] || bulletX[i] + mapOffsetX >= screenWidth || bulletY[i] + mapOffsetY >= gameAreaHeight) {
                        continue;
                    }
                    // Frames by kind: 1 and 8 flip two frames with age, 9 uses its ring position
                    // plus age parity, 10 cycles four frames and paints a 3-pixel beam to the
                    // screen edge in a laserColors colour, and 3 has two frames per ring position.
                    if (bulletKind[i] != 1 && bulletKind[i] != 8) {
                        if (bulletKind[i] == 9) {
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, dirIndexOf(bulletDir[i]) + (bulletAge[i] & 1), bulletImages[i].getHeight(), bulletImages[i].getHeight());
                        } else if (bulletKind[i] == 10) {
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, bulletAge[i] & 3, bulletImages[i].getHeight(), bulletImages[i].getHeight());
                            g.setColor(laserColors[bulletAge[i] & 3]);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            switch (bulletDir[i]) {
                            case 1:
                                g.fillRect(bulletX[i] + mapOffsetX + 2, bulletY[i] + mapOffsetY + 3, 3, gameAreaHeight);
                                break;
                            case 2:
                                g.fillRect(bulletX[i] + mapOffsetX + 3 - screenWidth, bulletY[i] + mapOffsetY + 2, screenWidth, 3);
                                break;
                            case 3:
                                g.fillRect(bulletX[i] + mapOffsetX + 2, bulletY[i] + mapOffsetY + 3 - gameAreaHeight, 3, gameAreaHeight);
                                break;
                            case 4:
                                g.fillRect(bulletX[i] + mapOffsetX + 3, bulletY[i] + mapOffsetY + 2, screenWidth, 3);
                                break;
                            default:
                                break;
                            }
                            g.setColor(0);
                        } else if (bulletKind[i] == 5 && variableValue("tb") == 1) {
                            // From age 5, sprite 16's dropped beam shows as five vertical stripes
                            // twice the game area tall, with colours alternating each frame.
                            drawFrameCell(g, bulletImages[i], bulletDropX + mapOffsetX, bulletY[i] + mapOffsetY, bulletAge[i] & 1, bulletImages[i].getHeight(), bulletImages[i].getHeight());
                            if (bulletAge[i] >= 5) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                if ((bulletAge[i] & 1) == 0) {
                                    g.setColor(16711680);
                                    g.fillRect(bulletDropX + mapOffsetX + 3, bulletY[i] + mapOffsetY + 8, 8, gameAreaHeight << 1);
                                    g.setColor(12387075);
                                    g.fillRect(bulletDropX + mapOffsetX + 1, bulletY[i] + mapOffsetY + 8, 2, gameAreaHeight << 1);
                                    g.fillRect(bulletDropX + mapOffsetX + 11, bulletY[i] + mapOffsetY + 8, 2, gameAreaHeight << 1);
                                    g.setColor(9044482);
                                    g.fillRect(bulletDropX + mapOffsetX, bulletY[i] + mapOffsetY + 8, 1, gameAreaHeight << 1);
                                    g.fillRect(bulletDropX + mapOffsetX + 13, bulletY[i] + mapOffsetY + 8, 1, gameAreaHeight << 1);
                                } else {
                                    g.setColor(65535);
                                    g.fillRect(bulletDropX + mapOffsetX + 3, bulletY[i] + mapOffsetY + 8, 8, gameAreaHeight << 1);
                                    g.setColor(244463);
                                    g.fillRect(bulletDropX + mapOffsetX + 1, bulletY[i] + mapOffsetY + 8, 2, gameAreaHeight << 1);
                                    g.fillRect(bulletDropX + mapOffsetX + 11, bulletY[i] + mapOffsetY + 8, 2, gameAreaHeight << 1);
                                    g.setColor(157066);
                                    g.fillRect(bulletDropX + mapOffsetX, bulletY[i] + mapOffsetY + 8, 1, gameAreaHeight << 1);
                                    g.fillRect(bulletDropX + mapOffsetX + 13, bulletY[i] + mapOffsetY + 8, 1, gameAreaHeight << 1);
                                }
                            }
                        } else if (bulletKind[i] == 11) {
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, bulletAge[i] & 1, bulletImages[i].getHeight(), bulletImages[i].getHeight());
                        } else if (bulletKind[i] == 3) { // 追踪
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, (dirIndexOf(bulletDir[i]) << 1) + (bulletAge[i] & 1), bulletImages[i].getHeight(), bulletImages[i].getHeight());
                        } else if (bulletImages[i].getWidth() != bulletImages[i].getHeight()) {
                            // Images wider than tall hold one frame per ring position; square ones
                            // hold a single frame.
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, dirIndexOf(bulletDir[i]), bulletImages[i].getHeight(), bulletImages[i].getHeight());
                        } else {
                            drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, 0, bulletImages[i].getHeight(), bulletImages[i].getHeight());
                        }
                    } else {
                        drawFrameCell(g, bulletImages[i], bulletX[i] + mapOffsetX, bulletY[i] + mapOffsetY, bulletAge[i] & 1, bulletImages[i].getHeight(), bulletImages[i].getHeight());
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                if (bossIndex != 0) {
                    checkNpc = npcs[visibleNpcIndex[bossIndex]];
                    if (checkNpc != null) {
                        checkNpc.draw(g, mapOffsetX, mapOffsetY);
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                // Effects advance one frame per paint and retire after 4 frames, or 5 for the
                // large blast.
                for (int i = 0; i < maxEffects; i++) {
                    if (!effectActive[i]) {
                        continue;
                    }
                    switch (effectType[i]) {
                    case 0:
                        drawFrameCell(g, shotEffectImage, effectX[i] + mapOffsetX, effectY[i] + mapOffsetY, effectFrame[i], 15, 15);
                        effectFrame[i]++;
                        if (effectFrame[i] >= 4) {
                            effectActive[i] = false;
                        }
                        break;
                    case 1:
                        drawFrameCell(g, bombImage1, effectX[i] + mapOffsetX, effectY[i] + mapOffsetY, effectFrame[i], 24, 23);
                        effectFrame[i]++;
                        if (effectFrame[i] >= 4) {
                            effectActive[i] = false;
                        }
                        break;
                    case 2:
                        drawFrameCell(g, bombImage2, effectX[i] + mapOffsetX, effectY[i] + mapOffsetY, effectFrame[i], 45, 52);
                        effectFrame[i]++;
                        if (effectFrame[i] >= 5) {
                            effectActive[i] = false;
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            g.setClip(0, 0, screenWidth, screenHeight);// 下面绘制人物显示界面
            g.drawImage(barImage, 0, screenHeight - barImage.getHeight(), Graphics.TOP | Graphics.LEFT);

            // One lifeImage is drawn for each life below three, from the right: lives 1 draws at x
            // 34 and 19. A count above 3 is treated as 0.
            int k = lives;
            if (k > 3) {
                k = 0;
            }
            if (k < 3) {
                for (int i = 3; i > k; i--) {
                    g.drawImage(lifeImage, 4 + 15 * (i - 1), screenHeight - 12, Graphics.TOP | Graphics.LEFT);
                }
            }

            // A recent heal blinks the first icon slot on even counts for 10 paints.
            if (healFlash) {
                healFlashTimer--;
                if (healFlashTimer < 0) {
                    healFlash = false;
                } else if ((healFlashTimer & 1) == 0) {
                    g.setClip(49, screenHeight - 18, 14, 11);
                    g.drawImage(weaponImage, 51, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (itemOwned[1] != 0) {
                // The 14-pixel clip picks one icon out of weaponImage. Weapon 8 shows at x 63, 9
                // at 77 and 10 at 91, while the heal flash uses the slot at 49.
                g.setClip(49 + 14 * (itemOwned[1] - 7), screenHeight - 18, 14, 11);
                g.drawImage(weaponImage, 51, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            if (gameState != 17) {
                // Health bar up to 40 pixels, scaled by health over maxHealth; in the first 10
                // ticks after a respawn it fills 4 pixels per tick instead.
                int w = player.health * 40 / player.maxHealth;
                g.setColor(16711680);
                if (player.drawTicks <= 10L) {
                    for (int i = 0; i < player.drawTicks * 2L; i++) {
                        g.fillRect(i * 2 + 6, screenHeight - 18, 2, 4);
                    }
                } else {
                    g.fillRect(6, screenHeight - 18, w, 4);
                }
            }

            //指向出口的方向点
            if (exitX != 0 || exitY != 0) {
                // exitX/exitY are tile coordinates set by script 'g', and (0, 0) means no pointer.
                // The direction to the exit picks one of 16 points on the 8 px ring in
                // pointerRingX/pointerRingY: index 0 is right, 4 up, 8 left and 12 down. Ratios
                // 12:5 and 1:1 split each quadrant. An exit 10 tiles right and 2 up gives 50 >= 24,
                // so index 1 and offset (7, -3).
                targetTileX = player.posX >> 4;
                targetTileY = player.posY >> 4;
                targetDx = exitX - targetTileX;
                targetDy = exitY - targetTileY;
                absTargetDx = Math.abs(targetDx);
                absTargetDy = Math.abs(targetDy);
                faceIndex = 0;
                if (targetDx >= 0 && targetDy < 0) {
                    if (absTargetDx * 5 >= absTargetDy * 12) {
                        faceIndex = 1;
                    } else if (absTargetDx >= absTargetDy) {
                        faceIndex = 2;
                    } else if (absTargetDx * 12 >= absTargetDy * 5) {
                        faceIndex = 3;
                    } else {
                        faceIndex = 4;
                    }
                } else if (targetDx < 0 && targetDy < 0) {
                    if (absTargetDx * 5 >= absTargetDy * 12) {
                        faceIndex = 7;
                    } else if (absTargetDx >= absTargetDy) {
                        faceIndex = 6;
                    } else if (absTargetDx * 12 >= absTargetDy * 5) {
                        faceIndex = 5;
                    } else {
                        faceIndex = 4;
                    }
                } else if (targetDx < 0 && targetDy >= 0) {
                    if (targetDy == 0) {
                        faceIndex = 8;
                    } else if (absTargetDx * 5 >= absTargetDy * 12) {
                        faceIndex = 9;
                    } else if (absTargetDx >= absTargetDy) {
                        faceIndex = 10;
                    } else if (absTargetDx * 12 >= absTargetDy * 5) {
                        faceIndex = 11;
                    } else {
                        faceIndex = 12;
                    }
                } else if (targetDx >= 0 && targetDy >= 0) {
                    if (targetDy == 0) {
                        faceIndex = 0;
                    } else if (absTargetDx * 5 >= absTargetDy * 12) {
                        faceIndex = 15;
                    } else if (absTargetDx >= absTargetDy) {
                        faceIndex = 14;
                    } else if (absTargetDx * 12 >= absTargetDy * 5) {
                        faceIndex = 13;
                    } else {
                        faceIndex = 12;
                    }
                }
                // The pointer dot blinks, drawn on even frames at its ring point around 114,
                // screenHeight - 12.
                if ((frameCount & 1) == 0) {
                    g.setColor(65535);
                    g.fillRect(114 + pointerRingX[faceIndex], screenHeight - 12 + pointerRingY[faceIndex], 3, 3);
                }
            }
            // Mission 3 shows the hostage count.
            if (missionIndex == 3) {
                g.drawImage(hostageImage, 92, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
                drawDigits(g, fontImage, hostageCount + "", 111, screenHeight - 37, 7, 0);
            }

            switch (gameState) {
            case 18:
                if (pauseMenu != null) {
                    pauseMenu.paint(g);
                }
                break;
            case 50:
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                break;
            case 51:
                if (buyMenu != null) {
                    buyMenu.paint(g);
                }
                break;
            case 52:
                if (weaponMenu != null) {
                    weaponMenu.paint(g);
                }
                break;
            case 53:
                if (reviveMenu != null) {
                    reviveMenu.paint(g);
                }
                break;
            default:
                break;
            }
            break;
        }
        case 13: {
            // Loading screen: green lines on every other row, the loading image centred, and text
            // cycling through three dot patterns.
            g.setColor(0, 255, 0);
            for (int i = 0; i < screenHeight / 2; i++) {
                g.drawLine(0, i * 2, screenWidth, i * 2);
            }
            g.setColor(0xFFFFFF);
            drawImage(g, loadingImage, (screenWidth - loadingImage.getWidth()) / 2, (screenHeight - loadingImage.getHeight()) / 2);
            int textWidth = font.stringWidth(loadingTexts[frameCount % 3]);
            g.drawString(loadingTexts[frameCount % 3], (screenWidth - textWidth) / 2, (screenHeight - 20) / 2, Graphics.TOP | Graphics.LEFT);
            break;
        }
        case 14://提示框
            // Popup: a black band behind the text and a bobbing arrow at its lower right.
            g.setColor(0);
            g.fillRect(0, popupMenu.originY - 5, screenWidth, popupMenu.contentHeight());
            if (popupMenu != null) {
                popupMenu.paint(g);
            }
            g.drawImage(arrowImage, screenWidth - 18, popupMenu.originY + popupMenu.contentHeight() - 17 + frameCount % 2, Graphics.TOP | Graphics.LEFT);
            break;
        case 21:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawOutlinedString(g, "任务完成", (screenWidth - font.stringWidth("任务完成")) / 2, 5, 0, 0xFFFF00);
            // missionIndex below 5 announces the next level; mission 5 announces that all are
            // done.
            if (missionIndex < 5) {
                drawOutlinedString(g, "准备下一关！", (screenWidth - font.stringWidth("准备下一关！")) / 2, 21, 0, 0xFFFF00);
            } else {
                drawOutlinedString(g, "任务全部完成！", (screenWidth - font.stringWidth("任务全部完成！")) / 2, 21, 0, 0xFFFF00);
            }
            g.drawImage(resultImage, screenWidth / 2, screenHeight - resultImage.getHeight() - 20, Graphics.HCENTER | Graphics.TOP);
            break;
        case 23: {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            String[] strs = wrapText("游戏暂停\n按确定键返回\n", screenWidth);
            for (int i = 0; i < strs.length; i++) {
                drawOutlinedString(g, strs[i], (screenWidth - font.stringWidth(strs[i])) / 2, (screenHeight - strs.length * 22) / 2 + i * 22, 0xFFFF00, 0);
            }
            break;
        }
        case 100:
            // Logo on white for the first 40 frames, on black after.
            if (frameCount < 40) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case 101:
        case 103: {
            // The main menu shows only the selected label near the bottom, flanked by animated 16
            // by 9 arrows, frames 0 and 1 on the left, 2 and 3 on the right. The level list is
            // drawn over green lines.
            g.setColor(255, 255, 255);
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            int y = screenHeight - 30;
            if (mainMenuDialog != null) {
                drawOutlinedString(g, mainMenuDialog.labels[mainMenuDialog.getSelectedIndex()], (screenWidth - font.stringWidth(mainMenuDialog.labels[mainMenuDialog.getSelectedIndex()])) / 2, y, 0, 0xFFFFFF);
            }
            drawFrameCell(g, selectorImage, (screenWidth - font.stringWidth(mainMenuDialog.labels[mainMenuDialog.getSelectedIndex()])) / 2 - 16 - 3, y + 4, frameCount % 2, 16, 9);
            drawFrameCell(g, selectorImage, (screenWidth + font.stringWidth(mainMenuDialog.labels[mainMenuDialog.getSelectedIndex()])) / 2 + 3, y + 4, 2 + frameCount % 2, 16, 9);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (missionMenu != null) {
                g.setColor(65280);
                for (int m = 0; m < screenHeight / 2; m++) {
                    g.drawLine(0, m * 2, screenWidth, m * 2);
                }
                missionMenu.paint(g);
            }
            break;
        }
        case 102:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            helpDialog.paint(g);
            break;
        case 104:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            aboutDialog.paint(g);
            break;
        default:
            break;
        }

        // The purchase menus get a black strip across the top with a one-line notice.
        if (gameState == 51 || gameState == 52 || gameState == 53) {
            g.setClip(0, 0, screenWidth, font.getHeight() + 4);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, font.getHeight() + 4);
            g.setColor(0xFFFFFF);
            g.drawString("短信1元/条", screenWidth - font.stringWidth("短信1元/条") >> 1, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int dirIndexOf(int dir) {
        // Ring position of a direction code; an unknown code counts as position 0, up.
        for (int i = 0; i < directionOrder.length; i++) {
            if (dir == directionOrder[i]) {
                return i;
            }
        }
        return 0;
    }

    /*玩家按方向键移动，车身每次转一格*/
    private void applyMovement(int direction) {
        // The facing turns one ring position per call toward Sprite.reverseDirection of the input
        // code, the short way round, with an exact half turn going clockwise: from position 0 to
        // position 2 takes two calls.
        int oldDirection = player.direction;
        player.setHeading(direction);
        player.pendingDirection = Sprite.reverseDirection(direction);
        // Tile index under the centre of the player's hit box.
        npcPos = (player.posY + player.hitY + (player.hitHeight >> 1) >> 4) * mapWidth + (player.posX + player.hitX + (player.hitWidth >> 1) >> 4);
        int trigger;
        // A trigger fires only on entering a different tile, and only while no script is running
        // (scriptState 5). lastNpcPos keeps a standing player from firing it again.
        if ((trigger = findTrigger(npcPos)) != -1 && lastNpcPos != npcPos && scriptState == 5) {
            loadScriptFile(levelPack, "/" + triggerScripts[trigger]);
            scriptState = 3;
        }
        lastNpcPos = npcPos;
        // Only codes 1 to 4 move the view or player; player.direction is restored afterwards, so
        // only the turn below changes the facing.
        if (direction <= 4) {
            player.moveDirection = direction;
            if (canMove(player)) {
                moveCamera(direction);
            }
        }
        player.direction = oldDirection;
        // Already facing the target: no turn.
        if (player.direction == Sprite.reverseDirection(direction)) {
            return;
        }
        dirIndex = 0;
        dirTarget = 0;
        for (int j = 0; j < directionOrder.length; j++) {
            if (directionOrder[j] == player.direction) {
                dirIndex = j;
            }
            if (directionOrder[j] == Sprite.reverseDirection(direction)) {
                dirTarget = j;
            }
        }
        counterClockwise = false;
        clockwiseSteps = 0;
        dirStep = dirIndex;
        while (dirStep != dirTarget) {
            dirStep++;
            if (dirStep >= directionOrder.length) {
                dirStep = 0;
            }
            clockwiseSteps++;
        }
        if (clockwiseSteps > 4) {
            counterClockwise = true;
        }
        if (counterClockwise) {
            if (dirIndex > 0) {
                dirIndex--;
            } else {
                dirIndex = directionOrder.length - 1;
            }
        } else if (dirIndex + 1 < directionOrder.length) {
            dirIndex++;
        } else {
            dirIndex = 0;
        }
        player.setDirection(directionOrder[dirIndex]);
    }

    /*检测精灵下一步能否移动，同时处理碰撞伤害*/
    private boolean canMove(Sprite sprite) {
        // Tests a step of speed pixels in the sprite's direction, using the hit box (probeX,
        // probeY) and the sprite box (probeLeft, probeTop) after the step. Contact with or by the
        // player also applies ramming damage, alarms and mines here.
        blocked = false;
        npcPos = 0;
        probeX = sprite.posX + sprite.hitX;
        probeY = sprite.posY + sprite.hitY;
        probeLeft = sprite.posX;
        probeTop = sprite.posY;
        switch (sprite.direction) {
        case 1:
            probeY += sprite.speed;
            probeTop += sprite.speed;
            break;
        case 2:
            probeX -= sprite.speed;
            probeLeft -= sprite.speed;
            break;
        case 3:
            probeY -= sprite.speed;
            probeTop -= sprite.speed;
            break;
        case 4:
            probeX += sprite.speed;
            probeLeft += sprite.speed;
            break;
        case 5:
            probeY -= sprite.speed;
            probeTop -= sprite.speed;
            probeX -= sprite.speed;
            probeLeft -= sprite.speed;
            break;
        case 6:
            probeY -= sprite.speed;
            probeTop -= sprite.speed;
            probeX += sprite.speed;
            probeLeft += sprite.speed;
            break;
        case 7:
            probeX -= sprite.speed;
            probeLeft -= sprite.speed;
            probeY += sprite.speed;
            probeTop += sprite.speed;
            break;
        case 8:
            probeX += sprite.speed;
            probeLeft += sprite.speed;
            probeY += sprite.speed;
            probeTop += sprite.speed;
            break;
        default:
            break;
        }

        // The whole sprite box must stay inside the map; failing this returns false without
        // setting blocked.
        if (probeLeft < 0 || probeTop < 0 || probeLeft + sprite.tileWidth >= mapWidth << 4 || probeTop + sprite.tileHeight >= mapHeight << 4) {
            return false;
        }
        // Sprite 10 ignores tiles and other sprites.
        if (sprite.spriteId == 10) {
            blocked = false;
            return true;
        }
        // Nine points of the hit box, corners, edge midpoints and centre, must sit on walkable
        // tiles; the first failure sets blocked.
        npcPos = tileIndexAt(probeX + (sprite.hitWidth >> 1), probeY);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX + (sprite.hitWidth >> 1), probeY + sprite.hitHeight);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX, probeY + (sprite.hitHeight >> 1));
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX + sprite.hitWidth, probeY + (sprite.hitHeight >> 1));
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX, probeY);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX + sprite.hitWidth, probeY);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX + sprite.hitWidth, probeY + sprite.hitHeight);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX, probeY + sprite.hitHeight);
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        npcPos = tileIndexAt(probeX + (sprite.hitWidth >> 1), probeY + (sprite.hitHeight >> 1));
        if (!isWalkable(npcPos)) {
            blocked = true;
            return false;
        }
        boolean clear = true;
        try {
            for (int i = 0; i < npcCount + 1; i++) {
                checkNpc2 = npcs[i];
                if (checkNpc2 == null) {
                    continue;
                }
                // Only sprites within 5 tiles across and 4 tiles down are checked. The moving
                // sprite itself is skipped by comparing slot.
                int dx = Math.abs(checkNpc2.posX - sprite.posX) >> 4;
                int dy = Math.abs(checkNpc2.posY - sprite.posY) >> 4;
                if (checkNpc2.slot == sprite.slot || dx >= 5 || dy >= 4) {
                    continue;
                }
                if (checkNpc2.hitTest(probeX, probeY)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + sprite.hitWidth, probeY)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX, probeY + sprite.hitHeight)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + sprite.hitWidth, probeY + sprite.hitHeight)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + (sprite.hitWidth >> 1), probeY + (sprite.hitHeight >> 1))) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + (sprite.hitWidth >> 1), probeY)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + (sprite.hitWidth >> 1), probeY + sprite.hitHeight)) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX, probeY + (sprite.hitHeight >> 1))) {
                    clear = false;
                } else if (checkNpc2.hitTest(probeX + sprite.hitWidth, probeY + (sprite.hitHeight >> 1))) {
                    clear = false;
                }
                // Sprite 16 is also tested at quarter points along its top and bottom edges.
                if (sprite.spriteId == 16) {
                    if (checkNpc2.hitTest(probeX + (sprite.hitWidth >> 2), probeY)) {
                        clear = false;
                    } else if (checkNpc2.hitTest(probeX + 3 * (sprite.hitWidth >> 2), probeY)) {
                        clear = false;
                    } else if (checkNpc2.hitTest(probeX + (sprite.hitWidth >> 2), probeY + sprite.hitHeight)) {
                        clear = false;
                    } else if (checkNpc2.hitTest(probeX + 3 * (sprite.hitWidth >> 2), probeY + sprite.hitHeight)) {
                        clear = false;
                    }
                }

                if (!clear) {
                    // This branch covers a sprite moving into the player in slot 0. A rammable
                    // sprite loses player.damage health and deals its own damage to the player.
                    // Sprite 12 raises the alarm and stops the cannons. A disabled mine (5) can be
                    // passed, while a live one both takes and deals damage.
                    if (sprite.state != 1 && i == 0 && sprite.health > 0) {
                        if (sprite.rammable) {
                            applyDamage(sprite, player.damage);
                            if (sprite.damage != 0) {
                                damagePlayer(sprite.damage);
                            }
                        } else {
                            if (sprite.spriteId == 12) {
                                sprite.flashing = true;
                                cannonFire = false;
                                alarmOn = true;
                                return true;
                            }
                            if (sprite.spriteId == 5) {
                                if (sprite.flashing) {
                                    return true;
                                }
                                applyDamage(sprite, player.damage);
                                damagePlayer(sprite.damage);
                            }
                        }
                    }
                    // When the player itself is moving, the sprite it runs into is handled the
                    // same way: ramming damage both ways, the alarm, or the mine, and a disabled
                    // mine lets the player through.
                    if (sprite.state == 1) {
                        hitNpc = npcs[i];
                        if (hitNpc != null) {
                            if (hitNpc.rammable) {
                                applyDamage(hitNpc, player.damage);
                                if (hitNpc.damage != 0) {
                                    damagePlayer(hitNpc.damage);
                                }
                            } else {
                                if (hitNpc.spriteId == 12) {
                                    hitNpc.flashing = true;
                                    cannonFire = false;
                                    alarmOn = true;
                                    return true;
                                }
                                if (hitNpc.spriteId == 5) {
                                    if (hitNpc.flashing) {
                                        return true;
                                    }
                                    applyDamage(hitNpc, player.damage);
                                    damagePlayer(hitNpc.damage);
                                }
                            }
                        }
                    }
                    // Two moving non-player sprites pass through each other; any other contact
                    // blocks the move.
                    if (sprite.state != 1 && sprite.moves == 1 && checkNpc2.state != 1 && checkNpc2.moves == 1) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            // Any exception while scanning allows the move.
            return true;
        }
    }

    /*刷新音效开关文字*/
    private void refreshMenuLabels() {
        // Writes the sound label with its on or off suffix, from saveData[0], into whichever of
        // the main and pause menus exist.
        String s = onOffTexts[0];
        if (saveData[0] == 0) {
            s = onOffTexts[1];
        }
        if (pauseMenu != null) {
            pauseMenu.labels[1] = pauseMenuItems[1] + s;
        }
        if (mainMenuDialog != null) {
            mainMenuDialog.labels[1] = menuItems[1] + s;
        }
    }

    /*被阻挡时随机转向*/
    private void updateNpcDirection(Sprite npc, int range) {
        // With range 1 the remainder is always 0, so turn is 0 or 1 at random. The new code is the
        // old plus 1 or 3, wrapped into 1 to 4: from 4, right, turn 0 gives 1, down, a clockwise
        // quarter turn; from 2, left, turn 1 gives 1, down, a counter-clockwise quarter turn.
        int turn = 0;
        if (random.nextInt() % range == 0) {
            turn = Math.abs(random.nextInt() & 1);
        }
        int dir;
        if ((dir = npc.direction + 2 * turn + 1) > 4) {
            dir = (dir - 1 & 3) + 1;
        }
        npc.setDirection(dir);
    }

    private static void moveNpcByDir(Sprite npc) {
        // Only sprites with moves 1 that are not frozen move, and the animation frame advances
        // with each step.
        if (npc.moves == 1 && !npc.flashing) {
            // Diagonal steps are speed minus 1 per axis, or speed plus 2 for sprite 10: speed 3
            // gives 2 and 2, or 5 and 5 for sprite 10.
            switch (npc.direction) {
            case 1:
                npc.posY += npc.speed;
                break;
            case 2:
                npc.posX -= npc.speed;
                break;
            case 3:
                npc.posY -= npc.speed;
                break;
            case 4:
                npc.posX += npc.speed;
                break;
            case 5:
                if (npc.spriteId == 10) {
                    npc.posX -= npc.speed + 2;
                    npc.posY -= npc.speed + 2;
                    break;
                }
                npc.posX -= npc.speed - 1;
                npc.posY -= npc.speed - 1;
                break;
            case 6:
                if (npc.spriteId == 10) {
                    npc.posX += npc.speed + 2;
                    npc.posY -= npc.speed + 2;
                    break;
                }
                npc.posX += npc.speed - 1;
                npc.posY -= npc.speed - 1;
                break;
            case 7:
                if (npc.spriteId == 10) {
                    npc.posX -= npc.speed + 2;
                    npc.posY += npc.speed + 2;
                    break;
                }
                npc.posX -= npc.speed - 1;
                npc.posY += npc.speed - 1;
                break;
            case 8:
                if (npc.spriteId == 10) {
                    npc.posX += npc.speed + 2;
                    npc.posY += npc.speed + 2;
                    break;
                }
                npc.posX += npc.speed - 1;
                npc.posY += npc.speed - 1;
                break;
            default:
                break;
            }
            // The animation step wraps at framesPerRow.
            if (++npc.animStep >= npc.framesPerRow) {
                npc.animStep = 0;
            }
        }
    }

    /*负值表示该图块不可通行*/
    private boolean isWalkable(int tile) {
        // Reads the two raw bytes of tile index tile after the 4-byte header. The first blocks
        // when zero or negative, the second only when negative; clearBlockFlag turns negative
        // bytes positive.
        if (mapData[tile * 2 + 4] <= 0) {
            return false;
        }
        if (mapData[tile * 2 + 5] < 0) {
            return false;
        }
        return true;
    }

    private int tileIndexAt(int x, int y) {
        // (40, 70) on a 30-wide map is row 4, column 2, index 122.
        return (y >> 4) * mapWidth + (x >> 4);
    }

    private static boolean isOnScreen(Sprite npc) {
        // Overlap of the sprite box with the view, whose world origin is -mapOffsetX, -mapOffsetY.
        if (npc.posX + npc.tileWidth > -mapOffsetX && npc.posY + npc.tileHeight > -mapOffsetY && npc.posX < -mapOffsetX + screenWidth && npc.posY < -mapOffsetY + gameAreaHeight) {
            return true;
        }
        return false;
    }

    /*玩家是否已越过屏幕中线，可以滚动地图*/
    private static boolean isPastCenter(int dir) {
        // Compares the player's centre, from viewX and viewY, with the middle of the game area:
        // for 2, right, true once the centre reaches the middle; for 4, left, while it is at or
        // left of it; likewise 3 and 1 vertically. Other codes count as past.
        int cx = player.viewX + (player.tileWidth >> 1);
        int cy = player.viewY + (player.tileHeight >> 1);
        int halfW = screenWidth >> 1;
        int halfH = gameAreaHeight >> 1;
        if (dir == 2) {
            if (cx < halfW) {
                return false;
            }
            return true;
        }
        if (dir == 4) {
            if (cx > halfW) {
                return false;
            }
            return true;
        }
        if (dir == 3) {
            if (cy < halfH) {
                return false;
            }
            return true;
        }
        if (dir == 1) {
            if (cy > halfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    private boolean scrollMapBy(int dir, int amount) {
        int step = amount;
        // A moveDirection above 4 halves only the vertical step.
        if (player.moveDirection > 4) {
            step = amount / 2;
        }
        // Offsets run from 0 down to screen size minus map size. Each case tests only whether the
        // edge is reached yet, then takes the whole step; the right test reduces to mapOffsetX >
        // screenWidth - mapWidth * 16. At an edge it returns false so moveCamera moves the player
        // instead.
        switch (dir) {
        case 1:
            if (mapOffsetY < 0) {
                mapOffsetY += step;
                return true;
            }
            return false;
        case 2:
            if (mapOffsetX - amount > screenWidth - (mapWidth << 4) - amount) {
                mapOffsetX -= amount;
                return true;
            }
            return false;
        case 3:
            if (mapOffsetY - step > gameAreaHeight - (mapHeight << 4) - step) {
                mapOffsetY -= step;
                return true;
            }
            return false;
        case 4:
            if (mapOffsetX < 0) {
                mapOffsetX += amount;
                return true;
            }
            return false;
        default:
            return true;
        }
    }

    /*滚动地图，地图到边时移动玩家*/
    private void moveCamera(int dir) {
        // Past the middle and with map left to reveal, the map scrolls and the player advances in
        // world space; otherwise steer moves the player inside the game area box.
        if (isPastCenter(dir) && scrollMapBy(dir, player.speed)) {
            player.advance(dir);
            return;
        }
        player.steer(dir, 0, 0, screenWidth, gameAreaHeight);
    }

    /**
     * Script '0' puts the view at the map origin and replays tilesX steps right and tilesY steps
     * down, one tile at a time. The player and view end where normal driving would put them. A
     * moveDirection of 1 keeps the vertical step whole.
     */
    private void panCameraTiles(int tilesX, int tilesY) {
        scriptState = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();
        player.moveDirection = 1;
        // Speed is set to one tile so each loop pass moves one tile: tilesX 5 with 16-pixel tiles
        // gives five calls. The old speed is put back after.
        int speed = player.speed;
        player.speed = tileWidth;
        for (int i = 0; i < tilesX << 4; i += player.speed) {
            moveCamera(2);
        }
        player.speed = tileHeight;
        for (int i = 0; i < tilesY << 4; i += player.speed) {
            moveCamera(3);
        }
        player.speed = speed;
        scriptState = 3;
    }

    private void showPopup(String text, int timeout, boolean padTop) {
        // Wrapped 40 pixels narrower than the screen; at most 5 rows show at once, and only padded
        // popups scroll.
        this.popupTimeout = timeout;
        if (padTop) {
            text = "\n\n" + text;
        }
        popupLines = wrapText(text, screenWidth - 40);
        int rows;
        if ((rows = popupLines.length) > 5) {
            rows = 5;
        }
        popupMenu = new ListMenu(null, popupLines, 0, 34, rows, 1, screenWidth - 26);
        popupMenu.enabled = false;
        popupMenu.scrollable = padTop;
        popupMenu.fontMode = 1;
        popupMenu.setVisible(true);
        popupMenu.centerY();
        // The script waits in state 4 until resumeFromPopup sets 3.
        previousState = gameState;
        gameState = 14;
        scriptState = 4;
    }

    /*结束关卡并回到主菜单*/
    private void resetGame() {
        // Ends a level: saves options, zeroes RZ and HT, drops map, sprites and script, closes the
        // music, then builds the main menu. Setting RZ to 0 heals nothing, as only non-zero values
        // do.
        saveOptions();
        setVariable("RZ", 0);
        setVariable("HT", 0);
        frameCount = 0;
        mapTiles = null;
        triggerScripts = null;
        clearNpcImages();
        mapData = null;
        pauseMenu = null;
        System.gc();
        scriptLines.clear();
        if (bgMusic != null) {
            bgMusic.close();
            bgMusic = null;
        }
        initMenu();
    }

    private Sprite spawnNpc(int type, int dir, int tileX, int tileY) {
        // Slots 1 to 119 are used in order and freed slots are not reused, so a map spawns at most
        // 119 sprites; the script is held while the sprite is built.
        if (npcCount >= maxNpcs - 1) {
            return null;
        }
        npcCount++;
        System.out.println("npcMax = " + npcCount);
        scriptState = 4;
        Sprite npc = new Sprite(type, npcCount);
        npc.setDirection(dir);
        npc.posX = tileX << 4;
        npc.posY = tileY << 4;
        // Waypoints around the spawn point: 0, 3 and 6 share its x, 1 and 2 are 60 left, 4 and 5
        // are 60 right; 0, 1 and 5 share its y, 2, 3 and 4 are 60 below, 6 is 120 below. Waypoints
        // 0, 2 and 4 only fire, 1, 3 and 5 fire and spawn, 6 spawns a sprite 4.
        if (npc.spriteId == 10) {
            bossXs[6] = bossXs[3] = bossXs[0] = npc.posX;
            bossXs[1] = bossXs[2] = npc.posX - 60;
            bossXs[4] = bossXs[5] = npc.posX + 60;
            bossYs[5] = bossYs[1] = bossYs[0] = npc.posY;
            bossYs[4] = bossYs[3] = bossYs[2] = npc.posY + 60;
            bossYs[6] = npc.posY + 120;
            bossPatterns[4] = bossPatterns[2] = bossPatterns[0] = 0;
            bossPatterns[5] = bossPatterns[3] = bossPatterns[1] = 1;
            bossPatterns[6] = 2;
        } else if (npc.spriteId == 16) {
            // Sprite 16 patrols from where it appears to 120 pixels right of it.
            bossXRange[0] = npc.posX;
            bossXRange[1] = npc.posX + 120;
        } else if (npc.spriteId == 17) {
            // Sprite 17 starts its escape route at the first waypoint.
            escapeStep = 0;
        }
        npcs[npcCount] = npc;
        scriptState = 3;
        return npc;
    }

    private static void removeNpc(int index) {
        // Script '@' passes a slot number.
        npcs[index] = null;
    }

    private void showLoading(String text) {
        // Music is rewound, the loading screen shows and input locks until endLoading;
        // missionFailed is cleared for the new map.
        if (bgMusic != null) {
            bgMusic.rewind();
        }
        frameCount = 0;
        gameState = 13;
        inputLocked = true;
        missionFailed = false;
        repaintCanvas();
    }

    private void endLoading() {
        // Back to play with input unlocked and the music playing.
        gameState = 11;
        inputLocked = false;
        if (bgMusic != null) {
            bgMusic.play();
        }
    }

    /*读取变量定义脚本*/
    private void loadVariables() {
        // Fresh lists drop every earlier variable. "/var.s" runs to the end right here, so it must
        // hold only commands that never set scriptState 4, since nothing in this loop would set 3
        // again.
        variables = new ObjectList(listSize);
        scriptLines = new ObjectList(listSize);
        loadScriptFile(commonPack, "/var.s");
        scriptState = 3;
        while (scriptState != 5) {
            stepScript();
        }
    }

    private boolean loadScriptFile(ResourceArchive pack, String fileName) {
        if (fileName == null) {
            return false;
        }
        fileName = fileName.trim();
        if (pack.indexOf(fileName) < 0) {
            pack = commonPack;
        }
        scriptState = 4;
        scriptName = fileName;

        // The appended '\r' ends the last line.
        String text = pack.readText(fileName) + '\r';
        int start = 0;
        scriptIndex = 0;
        scriptLines.clear();

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(start, i).trim());
                start = i;
                if (line.trim().length() > 0) {
                    scriptLines.add(line);
                }
            }
        }
        System.gc();
        scriptState = 3;
        return true;
    }

    private void callScript(String fileName) {
        scriptState = 5;
        loadScriptFile(levelPack, fileName);
        scriptIndex = -1;
    }

    private void setVariable(String name, int value) {
        ((Variable) variables.get(findVariable(name))).value = value;
        // The store above finds the first variable with this name, case-insensitively. Some names
        // also have side effects: a non-zero RZ adds 120 health, HT sets the hostage count, and ms
        // sets the mission and, when above saveData[1], raises and saves it, so ms 3 with 2
        // unlocked offers three levels.
        if (name.compareTo("RZ") == 0 && value != 0) {
            addHealth(120);
        }
        if (name.compareTo("HT") == 0) {
            hostageCount = value;
        }
        if (name.compareTo("ms") == 0) {
            missionIndex = value;
            if (missionIndex > saveData[1]) {
                saveData[1] = (byte) missionIndex;
                System.out.println("set optionData[1] = " + saveData[1]);
                saveOptions();
            }
        }
    }

    private void addHealth(int amount) {
        // Health is capped at maxHealth, and any gain starts a 10-paint flash of the HUD icon.
        player.health += amount;
        if (player.health >= player.maxHealth) {
            player.health = player.maxHealth;
        }
        if (amount > 0) {
            healFlash = true;
            healFlashTimer = 10;
        }
    }

    /*执行一行剧情脚本*/
    private boolean runCommand(String line) {
        // Lines ending in ':' are labels and do nothing. Otherwise the first character is the
        // command and the rest holds comma-separated arguments read by argText, argInt and
        // argBool.
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        System.out.println(line);

        Variable var = new Variable();
        switch (line.charAt(0)) {
        case '0':
            // '0' puts the view at a tile offset from the map origin.
            panCameraTiles(argInt(line, 1), argInt(line, 2));
            break;
        case '1':
            // '1' completes the mission: full health, the result image, 25 frames of state 21
            // while the script waits, and RZ and HT reset.
            frameCount = 0;
            player.health = player.maxHealth;
            resultImage = commonPack.loadImage("/ds.png");
            gameState = 21;
            scriptState = 4;
            setVariable("RZ", 0);
            setVariable("HT", 0);
            break;
        case '2':
            resetGame();
            break;
        case '3':
            // '3' takes the map file and the tileset image name.
            loadMap(argText(line, 1), argText(line, 2));
            break;
        case '4': {
            // '4' takes text, a timeout in milliseconds and a pad flag; a negative timeout becomes
            // 1000 and 0 waits for key 7.
            int t = argInt(line, 2);
            if (t < 0) {
                t = 1000;
            }
            showPopup(argText(line, 1), t, argBool(line, 3));
            break;
        }
        case '6':
            callScript(argText(line, 1));
            break;
        case '7': {
            // '7' adds a variable; a repeated name adds a second entry that lookups never reach,
            // since they return the first.
            String text = argText(line, 1);
            int value = argInt(line, 2);
            var.name = text;
            var.value = value;
            variables.add(var);
            break;
        }
        case '8': {
            // '8' assigns, as in "8x=a+b". The operator is the first of + - * / % found anywhere,
            // in that order; "8x=-3" finds '-' with an empty left side, which counts as 0, giving
            // -3. Operands are variable values, or literals when that value is 0. Dividing by zero
            // prints and stores 0; % by zero throws and stepScript skips the line.
            String[] cmdStrings = { "+", "-", "*", "/", "%" };
            String cmd = line.substring(1, line.length());
            Variable destVar = (Variable) variables.get(findVariable(splitArg(cmd, 1, "=").trim()));
            int assignIndex = cmd.indexOf('=');
            int opPos = 0;
            int opIndex = -1;
            for (int i = 0; i < cmdStrings.length; i++) {
                if ((opPos = cmd.indexOf(cmdStrings[i])) >= 0) {
                    opIndex = i;
                    break;
                }
            }
            if (opIndex >= 0) {
                String tempLeft = cmd.substring(assignIndex + 1, opPos).trim();
                String tempRight = cmd.substring(opPos + 1, cmd.length()).trim();
                int valueA = variableValue(tempLeft);
                if (valueA == 0) {
                    valueA = parseInt(tempLeft);
                }
                int valueB = variableValue(tempRight);
                if (valueB == 0) {
                    valueB = parseInt(tempRight);
                }
                int result = 0;
                switch (opIndex) {
                case 0:
                    result = valueA + valueB;
                    break;
                case 1:
                    result = valueA - valueB;
                    break;
                case 2:
                    result = valueA * valueB;
                    break;
                case 3:
                    if (valueB != 0) {
                        result = valueA / valueB;
                        break;
                    }
                    System.out.println("cmd error!");
                    break;
                case 4:
                    result = valueA % valueB;
                    break;
                default:
                    break;
                }
                setVariable(destVar.name, result);
                break;
            }
            // No operator: copies the named variable, or parses the text as a number, 0 if it is
            // not one.
            String value = cmd.substring(assignIndex + 1, cmd.length()).trim();
            if (findVariable(value) >= 0) {
                setVariable(destVar.name, variableValue(value));
                break;
            }
            setVariable(destVar.name, parseInt(value));
            break;
        }
        case '9':
            //条件不成立时跳到下一个 "a" 行
            if (!checkCondition(argText(line, 1))) {
                // The scan starts at the '9' line itself and stops on a line that is exactly "a";
                // stepScript's increment then continues after it. When the condition holds, the
                // "a" line is reached later and does nothing.
                for (int i = scriptIndex; i < scriptLines.size && ((String) scriptLines.get(i)).compareTo("a") != 0; i++) {
                    scriptIndex++;
                }
            }
            break;
        case ';':
            // ';' ends the script at once.
            scriptState = 5;
            scriptIndex = scriptLines.size;
            break;
        case '<':
            // '<' takes type, direction name, tile x and tile y.
            spawnNpc(argInt(line, 1), dirFromName(argText(line, 2).trim().toLowerCase()), argInt(line, 3), argInt(line, 4));
            break;
        case '=':
            // '=' pans by pixel dx and dy at a speed.
            startCameraAnim(argInt(line, 1), argInt(line, 2), argInt(line, 3));
            break;
        case '>':
            player.setDirection(dirFromName(argText(line, 1).toLowerCase()));
            // Sprite.draw turns the player to pendingDirection, so the facing is kept there too.
            player.pendingDirection = (byte) player.direction;
            break;
        case '@':
            removeNpc(argInt(line, 1));
            break;
        case 'H':
            // 'H' and 'I' show and hide the loading screen.
            showLoading(argText(line, 1));
            break;
        case 'I':
            endLoading();
            break;
        case 'M':
            startStage(argText(line, 1));
            break;
        case 'P':
            // 'P' and 'Q' feed key codes through the same handlers as real keys.
            handleKey(argInt(line, 1));
            break;
        case 'Q':
            handleKeyRelease(argInt(line, 1));
            break;
        case 'R':
            frameCount = 0;
            // 'R' starts timed play for the given milliseconds; the script waits until run returns
            // to play.
            timerLimit = argInt(line, 1);
            timerStart = System.currentTimeMillis();
            gameState = 22;
            scriptState = 4;
            break;
        case 'g':
            setExit(argInt(line, 1), argInt(line, 2));
            break;
        case 'h':
            // 'h' unblocks tile x, y.
            clearBlockFlag(argInt(line, 1), argInt(line, 2));
            break;
        case 'i':
            // 'i' pans to a tile and saves the return point for 'j'.
            startCameraMove(argInt(line, 1), argInt(line, 2), argInt(line, 3));
            break;
        case 'j':
            panBack();
            break;
        default:
            break;
        }
        return true;
    }

    private void setExit(int exitX, int exitY) {
        this.exitX = exitX;
        this.exitY = exitY;
        System.out.println("exitx exity = " + this.exitX + " " + this.exitY);
    }

    /*把图块的不可通行标记改为可通行*/
    private void clearBlockFlag(int x, int y) {
        // Tile (3, 2) on a 20-wide map is index 43, whose bytes are 90 and 91. Negative bytes
        // become positive; a zero first byte stays blocked.
        int startPos = x + y * mapWidth;
        for (int i = 0; i < cellBytes; i++) {
            if (mapData[startPos * 2 + i + 4] < 0) {
                mapData[startPos * 2 + i + 4] *= -1;
            }
        }
    }

    private void startCameraMove(int tileX, int tileY, int speed) {
        // Saves the current top-left tile in cameraReturnX/Y, then pans so that (tileX, tileY)
        // becomes the top-left tile.
        cameraReturnX = -mapOffsetX >> 4;
        cameraReturnY = -mapOffsetY >> 4;
        startCameraAnim((tileX << 4) - (cameraReturnX << 4), (tileY << 4) - (cameraReturnY << 4), speed);
    }

    private void panBack() {
        // 'j' pans back to the tile saved by the last move, at the same speed. The arguments are
        // read before startCameraMove overwrites cameraReturnX/Y.
        startCameraMove(cameraReturnX, cameraReturnY, actionSpeed);
    }

    private void startCameraAnim(int dx, int dy, int speed) {
        // State 15 freezes play while updateAction moves the view, and the script waits until
        // endAction. Distances end only when they are multiples of speed: 48 at speed 16 takes
        // three frames.
        actionDx = dx;
        actionDy = dy;
        actionSpeed = speed;
        gameState = 15;
        beginAction(50);
        scriptState = 4;
    }

    private void beginAction(int type) {
        // The repaint comes first so the last frame shows before the action starts; the pan locks
        // input.
        repaintCanvas();
        actionType = type;
        actionRunning = true;
        switch (type) {
        case 50:
            inputLocked = true;
            break;
        default:
            break;
        }
    }

    private void updateAction() {
        // Each axis moves speed pixels per frame toward zero remaining, and the offset moves the
        // opposite way, so a positive dx scrolls the view right.
        actionTicks++;
        switch (actionType) {
        case 50:
            if (actionDx > 0) {
                actionDx -= actionSpeed;
                mapOffsetX -= actionSpeed;
            }
            if (actionDx < 0) {
                actionDx += actionSpeed;
                mapOffsetX += actionSpeed;
            }
            if (actionDy > 0) {
                actionDy -= actionSpeed;
                mapOffsetY -= actionSpeed;
            }
            if (actionDy < 0) {
                actionDy += actionSpeed;
                mapOffsetY += actionSpeed;
            }
            if (actionDx == 0 && actionDy == 0) {
                endAction(50);
            }
            break;
        default:
            break;
        }
        repaintCanvas();
    }

    private void endAction(int type) {
        // Unlocks input, returns to play and lets the script continue.
        actionRunning = false;
        actionType = -1;
        switch (type) {
        case 50:
            inputLocked = false;
            gameState = 11;
            scriptState = 3;
            break;
        default:
            break;
        }
    }

    private static int dirFromName(String name) {
        // Only the first letter counts: "left" gives 2, "right" 4, "up" 3, anything else 1, down.
        char letter = name.charAt(0);
        if (letter == 'l') {
            return 2;
        }
        if (letter == 'r') {
            return 4;
        }
        if (letter == 'u') {
            return 3;
        }
        return 1;
    }

    private boolean checkCondition(String expr) {
        // Expressions look like "hp<10": the left side is a variable name, 0 if unknown, and the
        // right side only a literal number. Operators are tried in the order < = > !, and "!"
        // means not equal, so "x!3" holds when x is not 3.
        String[] cmdStrings = { "<", "=", ">", "!" };
        int opIndex = 0;
        int opPos = 0;
        for (int i = 0; i < cmdStrings.length; i++) {
            if ((opPos = expr.indexOf(cmdStrings[i])) >= 0) {
                opIndex = i;
                break;
            }
        }
        String tempLeft = expr.substring(0, opPos);
        int valueA = variableValue(tempLeft);
        int valueB = parseInt(expr.substring(opPos + 1, expr.length()));

        if (opPos < 0) {
            return false;
        }
        switch (opIndex) {
        case 0:
            if (valueA < valueB) {
                return true;
            }
            return false;
        case 1:
            if (valueA == valueB) {
                return true;
            }
            return false;
        case 2:
            if (valueA > valueB) {
                return true;
            }
            return false;
        case 3:
            if (valueA != valueB) {
                return true;
            }
            return false;
        default:
            return true;
        }
    }

    private static int findVariable(String name) {
        // Case-insensitive lookup of the first match; -1 when absent.
        for (int i = 0; i < variables.size; i++) {
            String str = ((Variable) variables.get(i)).name.toLowerCase();
            if (str.compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int variableValue(String name) {
        // Returns 0 for an unknown name, so callers cannot tell a missing variable from one
        // holding 0.
        for (int i = 0; i < variables.size; i++) {
            Variable var = (Variable) variables.get(i);
            String str = var.name.toLowerCase();
            if (str.compareTo(name.toLowerCase()) == 0) {
                return var.value;
            }
        }
        return 0;
    }

    private static String argText(String line, int index) {
        try {
            // Drops the command character, adds a trailing comma and returns the 1-based field: in
            // "<3,left,10,4" field 2 is "left". Errors give null.
            String temp = new String(line.substring(1, line.length()).trim());
            temp = temp + ",";
            return splitArg(temp, index, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean argBool(String line, int index) {
        try {
            // Only "true", in any case, counts as true; a missing argument is false.
            if (argText(line, index).trim().toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private int argInt(String line, int index) {
        try {
            // A variable name yields its value, otherwise the text is parsed as a number; any
            // failure gives 0.
            String str = argText(line, index).trim();
            if (findVariable(str) >= 0) {
                return variableValue(str);
            }
            return parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    private void stepScript() {
        // Runs one line per frame while scriptState is 3. A command that sets 4 pauses the script
        // until something sets 3 again. Running past the last line marks the script finished (5).
        // An exception from a line is swallowed and the line is skipped.
        if (scriptState == 3) {
            if (scriptIndex < scriptLines.size) {
                try {
                    runCommand((String) scriptLines.get(scriptIndex));
                } catch (Exception ex) {
                }
                scriptIndex++;
                return;
            }
            scriptState = 5;
            scriptLines.clear();
        }
    }

    private static String splitArg(String s, int index, String sep) {
        int p;
        // 1-based field between separators, null when there are fewer fields: splitArg("a,b,c", 2,
        // ",") starts at 2 and ends at 3, giving "b".
        if ((p = splitStart(s, index, sep)) == -1) {
            return null;
        }
        return new String(s.substring(p, splitEnd(s, index, sep)));
    }

    private static int splitStart(String s, int index, String sep) {
        // Position just after the (index - 1)th separator; field 1 starts at 0.
        if (index < 1) {
            return -1;
        }
        if (index == 1) {
            return 0;
        }
        int m = 0;
        int k = 1;
        do {
            int i = s.indexOf(sep, m);
            k++;
            if (i == -1) {
                return -1;
            }
            m = i + sep.length();
        } while (k != index);
        return m;
    }

    private static int splitEnd(String s, int index, String sep) {
        // Position of the index-th separator, or the string end when there are fewer.
        if (index < 1) {
            return -1;
        }
        int k = 0;
        int m = 0;
        while (true) {
            int i = s.indexOf(sep, m);
            k++;
            if (i == -1) {
                return s.length();
            }
            if (k == index) {
                return i;
            }
            m = i + sep.length();
        }
    }

    private static int parseInt(String s) {
        // Non-numeric text gives 0.
        try {
            return Integer.valueOf(s).intValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    protected final void hideNotify() {
        // Entered when the canvas is hidden. The old state is kept unless already hidden, so two
        // hides in a row still return to the real state; movement flags clear, the music goes to
        // volume 0 and is rewound, and state 23 waits for a confirm key.
        if (gameState != 23) {
            stateBeforeHide = gameState;
        }
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        gameState = 23;
        if (bgMusic != null) {
            bgMusic.setVolume(0);
            bgMusic.rewind();
        }
        repaint();
    }

    private void resumeAfterHide() {
        // Restores the saved state and restarts the music at volume 80.
        gameState = stateBeforeHide;
        if (bgMusic != null) {
            bgMusic.setVolume(80);
            bgMusic.play();
        }
        repaint();
    }
}
