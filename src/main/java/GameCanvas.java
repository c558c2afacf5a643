/*
 * Runs the whole game on one full-screen canvas: splash and title screens, tile maps driven by
 * per-stage event scripts, pop-up menus, shops, turn-based battles, saves and a paid-continue
 * prompt. One game thread polls the latest key code and dispatches it by the screen code to the
 * map, battle or title handler. It animates by calling frameDelay, which repaints synchronously
 * and then sleeps. Handlers and paint share mostly static state, chiefly the stats array,
 * inventory, flags and stages, and the screen, menuState and battleState codes decide which code
 * reads it. Map code needs loadChapter to have built the stages and sprite sheets first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Canvas and implements Runnable so the same object paints, receives key callbacks and
 * runs the loop; the constructor starts the first thread, loadChapter starts a loading-bar thread,
 * and run tells them apart by the started field.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * While set, from a new game until loadTitleAssets, every pass of the game loop adds one to
     * trialTicks, and when trialTicks reaches exactly 200 the loop switches to the pay prompt on
     * screen 127. Loop passes differ in length, so 200 passes is not a fixed time.
     */
    private boolean trialTimerActive = false;
    /**
     * Horizontal scroll of the notice on screen 127; the loop adds 5 per pass and wraps it to 0 at
     * 300, and paint draws the text at x = 120 - tickerOffset.
     */
    public int tickerOffset = 0;
    public int trialTicks = 0;
    /**
     * Page shown on the help screen; key -6 toggles it between 0 and 1, and it indexes helpTitles.
     */
    public int helpPage;
    /**
     * paid records a successful verification and is cleared each time the prompt appears; paying
     * is true only while Verifier.send runs, and handleBattleKey ignores keys while it is set.
     */
    public boolean paid = false;
    public boolean paying = false;
    public Verifier verifier;
    /**
     * Set by endBattle on defeat; paint then shows the defeat message while gameOverTimer counts
     * to 30 and loads the title, and any battle key jumps the timer straight to 30.
     */
    private boolean gameOver = false;
    private byte gameOverTimer = 0;
    /**
     * Set when a skill costs more morale than the actor has; the next battle key only dismisses
     * the message.
     */
    private boolean lowMoraleShown = false;
    /**
     * Characters per dialog line, derived in the constructor from one CJK glyph width; a dialog
     * page holds two such lines.
     */
    public static byte charsPerLine;
    private static String[] helpTitles = {"遊戲簡介", "按鍵說明", "關於"};
    /**
     * frameCounter limits the title arrows to every seventh paint; wipeProgress drives the wipe
     * transitions, and a wipe is finished once it passes 88.
     */
    private int frameCounter;
    private int wipeProgress;
    /**
     * Network error text, wrapped once in the constructor to 152 pixels.
     */
    private String[] networkErrorLines;
    /**
     * Title screen images; loadTitleAssets loads them, and titleImage also holds the splash logo
     * before that.
     */
    private Image titleImage;
    private Image splashImage;
    private Image arrowImage;
    private Image menuLabelsImage;
    private Image titleTextImage;
    private Image roleImage;
    /**
     * titleSlideX counts down from 176 to 27 and titleTextY up from -78 to 10, one step per title
     * paint.
     */
    private int titleSlideX;
    private int titleTextY;
    /**
     * All stages of the loaded chapter, built by loadChapter; currentStage picks the one walked
     * and drawn.
     */
    private static Stage[] stages;
    private static byte currentStage;
    /**
     * Shared sheet for characters, icons and effects; battle poses, portraits, the coin, the
     * target marker and the command icons are all frames of it.
     */
    public static SpriteSheet uiSprites;
    private static SpriteSheet enemySprites;
    /**
     * Player tile position on the current stage; lastPlayerX and lastPlayerY copy it after each
     * move, and checkConditions only lets events fire while both pairs agree.
     */
    public byte playerX;
    public byte playerY;
    public static byte lastPlayerX;
    public static byte lastPlayerY;
    /**
     * Facing and pose: 0 left, 2 up, 4 right and 6 down are standing frames, and the odd value
     * just above each is the mid-step frame shown for one frameDelay of a move.
     */
    public static byte playerDirection;
    private static byte stageCount;
    /**
     * facingX and facingY hold the tile in front of the player at the last fire key, and
     * lastDefeatedEnemy the type of the last won battle; condition types 3 and 5 read them, and
     * each event start resets them to -1, so one press or victory feeds at most one event.
     */
    private static byte facingX;
    private static byte facingY;
    private static byte lastDefeatedEnemy;
    /**
     * Quest text shown by the quest menu entry; script command 19 replaces it and saves keep it as
     * UTF in record 2.
     */
    private static String questText;
    public static byte dialogNpc;
    public static byte dialogPortrait;
    /**
     * Set to -1 whenever NPC sprites or states change and when a battle or chapter starts.
     */
    public static byte npcCacheIndex;
    /**
     * True right after a chapter load or stage change; it makes condition type 1 pass and lets
     * handleKeyEvent process the no-key value -1000, so entry events run without input.
     */
    private static boolean enteringMap;
    /**
     * Overlay on the map screen: 0 walking or script, 1 system menu, 2 main menu, 3 stats, 4
     * items, 5 use or equip, 6 skills, 7 heal target, 8 quest, 9 shop, 10 item detail, 11
     * equipment. handleGameKey and paintMap both switch on it.
     */
    private static byte menuState;
    /**
     * Index of the running script in the current stage; -1 means none, and only then do walking
     * and menu keys work. eventStep is the position inside that script.
     */
    public byte activeEvent;
    public static byte eventStep;
    private static byte partySize;
    /**
     * Page of the current dialog line; menuState 5 reuses it as the member (0 or 1) who receives
     * the item.
     */
    public static byte dialogPage;
    // Per member block of ten: level, max hp, hp, max morale, morale, attack, defence, magic attack, magic defence, agility.
    // 0-9 hero, 10-19 partner, 20-29 enemy, 30/31 experience of hero and partner.
    private static short[] stats = new short[32];
    /**
     * Steps since the last passed encounter check; set to -5 after each one and on stage moves, so
     * six steps must pass before the next battle can start.
     */
    private static byte stepCounter = 0;
    /**
     * The first 20 stats slots of a new game, hero then partner, in the layout noted above stats.
     */
    private static byte[] initialStats = {1, 45, 45, 20, 20, 25, 30, 30, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    /**
     * menuCursor is reused per menu state: menu row, member index in stats, equipment and skill
     * views, or shop index while shopping; -1 to -3 mark save progress and result in the system
     * menu. listCursor is the row in the item, skill or shop list.
     */
    private static byte menuCursor;
    private static byte listCursor;
    /**
     * Chapter loaded by loadChapter; chapters above 5 are downloaded, and chapter-start saves use
     * slot chapter + 101.
     */
    private static byte chapter;
    public static byte globalFlag = 0;
    /**
     * Item or skill id picked from a list; healTarget is 0 for the hero or 1 for the partner for
     * single-target heals outside battle.
     */
    private static byte selectedEntry;
    private static byte healTarget;
    /**
     * 1 only while script command 1 saves, so paintMap shows the autosave message.
     */
    private static byte autoSaving;
    /**
     * detailOrigin is 1 when the item detail was opened from a shop and 0 from the battle item
     * list, and decides where menuState 10 returns; detailItem is the item shown.
     */
    private static byte detailOrigin;
    private static byte detailItem;
    private static byte titleCursor;
    /**
     * 0 means no fade; 1 to 4 black out 2, 4, 6 or 8 of every 8 scan lines, drawn by paint over
     * any screen.
     */
    private static byte fadeLevel = 0;
    /**
     * Story flags set by script command 2 and tested by condition type 4; 0-9 survive chapter
     * changes and chapter-start saves, while loadChapter clears 10-63.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Owned count per item id, held at 99 or less by shops, scripts and drops; id 0 is the empty
     * entry.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Item id per slot: 0-2 weapon, body and accessory of the hero, 3-5 the same for the partner;
     * 0 means empty.
     */
    private static byte[] equipment = new byte[6];
    public static boolean optionFlag = true;
    /**
     * Shop sales and victories cap it at 9999, which fits the two base-100 bytes saveGame writes.
     */
    private static short gold;
    private static byte[] itemList;
    /**
     * 1 marks a learned skill: ids 1-6 form the hero's list and 7-13 the partner's.
     */
    private static byte[] learnedSkills = new byte[14];
    /**
     * levelUp scales growth by FIBONACCI[L-1] / FIBONACCI[L] for the new level L, which is at most
     * 20.
     */
    private static final short[] FIBONACCI = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
    /**
     * Item id range per tab or shop: the item tabs use first to last inclusive, while shop lists
     * in paintItemList stop at last - 1, so shop 0 offers ids 1 to 7 and shop 4 (selling) covers
     * owned ids 1 to 29.
     */
    private byte[] shopFirstItem = {1, 9, 15, 20, 1};
    private byte[] shopLastItem = {8, 14, 19, 29, 30};
    private String[] shopTitles = {"購買武器", "購買衣服", "購買飾品", "購買藥草", "出售物品"};
    private static String[] itemNames = {"空", "生鐵劍", "青銅劍", "玄龍劍", "龍泉劍", "駿劍", "真武劍", "朱雀刃", "驚天斧", "布衣", "藍浮甲", "鎖子甲", "百煉衣", "金縷衣", "神披風", "草環結", "清神環", "火雲靴", "神風符", "神龍佩", "檀香露", "紅花草", "靈芝粉", "雪參", "百仙草", "狼牙末", "豹肝", "藍聖水", "聖芝", "神水"};
    /**
     * Price per item id; selling pays half.
     */
    private static short[] itemPrices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // Packed item bonuses, unpacked by getItemStat.
    private static int[] itemStats = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760,
            -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728,
            1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    private static String[] itemDescriptions = {"",
            "\u751f\u9435\u6240\u9444\u4e4b\u528d\uff0c\u4e00\u822c\u70ba\u6253\u9435\u5b78\u5f92\u7df4\u7fd2\u6240\u9444\u3002\u653b\u64ca\u529b+2",
            "\u9752\u9285\u6253\u9020\uff0c\u5df2\u53ef\u7a31\u4e4b\u70ba\u528d\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u64ca\u529b+5",
            "\u528d\u8eab\u8f15\u76c8\u537b\u5177\u6709\u5f88\u5927\u6bba\u50b7\u529b\u3002\u653b\u64ca\u529b+10",
            "\u821e\u6b64\u528d\u6642\u6709\u9ad8\u5c71\u6d41\u6c34\u4e4b\u8072\uff0c\u5c0d\u6b66\u6797\u4eba\u58eb\u4f86\u8aaa\u5df2\u662f\u4e0a\u54c1\u3002\u653b\u64ca\u529b+15",
            "\u5c07\u9818\u6230\u5834\u4e0a\u6240\u7528\u4e4b\u528d\uff0c\u786c\u5ea6\u548c\u653b\u64ca\u529b\u4e0d\u540c\u4e00\u822c\u3002\u653b\u64ca\u529b+25",
            "\u51fa\u8272\u7375\u4eba\u624d\u914d\u64c1\u6709\u4e4b\u528d\u3002\u653b\u64ca\u529b+30\uff0c\u654f\u6377-3",
            "\u4ed9\u5883\u6731\u96c0\u795e\u6240\u8cdc\u3002\u653b\u64ca\u529b+20\uff0c\u654f\u6377+5",
            "\u7531\u795e\u5947\u7684\u9315\u9435\u51b6\u7149\u800c\u6210\u3002\u653b\u64ca\u529b+47",
            "\u4e00\u822c\u9ebb\u5e03\u6240\u5236\uff0c\u5be6\u7528\u548c\u7f8e\u89c0\u6027\u90fd\u4e00\u822c\u3002\u9632\u79a6\u529b+3",
            "\u76f8\u6bd4\u5176\u9632\u79a6\u6548\u679c\uff0c\u9632\u5bd2\u6548\u679c\u66f4\u4f73\u3002\u9632\u79a6\u529b+7",
            "\u5c07\u58eb\u51fa\u5f81\u6642\u6240\u7a7f\u4e4b\u8b77\u7532\uff0c\u9632\u79a6\u6548\u679c\u751a\u4f73\u3002\u9632\u79a6\u529b+13",
            "\u7f55\u898b\u91d1\u5c6c\u5343\u9318\u767e\u7149\u800c\u6210\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+22",
            "\u7687\u5ba4\u6240\u50b3\u4e4b\u9632\u8eab\u5bf6\u7532\uff0c\u4e00\u822c\u4eba\u898b\u90fd\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+30\uff0c\u9b54\u9632+5",
            "\u7528\u767d\u72d0\u76ae\u6240\u505a\u4e4b\u62ab\u98a8\u4eba\u9593\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
            "\u5927\u773e\u5316\u7684\u98fe\u54c1\uff0c\u50f9\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u79a6\u529b+2",
            "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u74b0\uff0c\u5e36\u4e0a\u4e4b\u5f8c\u795e\u6e05\u6c23\u723d\u3002\u654f\u6377+10",
            "\u7f55\u898b\u91d1\u5c6c\u935b\u9020\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+9\uff0c\u9b54\u9632+6",
            "\u50b3\u8aaa\u5e36\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98db\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
            "\u5bae\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5bf6\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
            "\u5c71\u4e2d\u751f\u9577\u7684\u91ce\u8349\uff0c\u7642\u50b7\u6548\u679c\u4e00\u822c\u3002\u55ae\u4eba\u751f\u547d\u503c+10",
            "\u4e0a\u7b49\u91ab\u7642\u8349\u85e5\uff0c\u6548\u679c\u4e0d\u932f\u3002\u55ae\u4eba\u751f\u547d+20",
            "\u7f55\u898b\u73cd\u7a00\u88dc\u85e5\u3002\u55ae\u4eba\u751f\u547d+50",
            "\u7531\u5317\u6975\u751f\u9577\u53c3\u63d0\u7149\u3002\u55ae\u4eba\u751f\u547d\u5168\u6eff",
            "\u4e00\u822c\u7531\u6751\u6c11\u91ce\u5916\u63a1\u96c6\u3002\u55ae\u4eba\u6cd5\u529b\u503c+10",
            "\u5c71\u4e2d\u72fc\u7cbe\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+20",
            "\u7531\u91ce\u5c71\u8c79\u809d\u7cbe\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+40",
            "\u7531\u91ce\u5730\u7b2c\u4e00\u6ef4\u8056\u6c34\u98a8\u4e7e\u3002\u55ae\u4eba\u6cd5\u529b\u503c\u5168\u6eff",
            "\u7531\u8056\u6c34\u548c\u9748\u829d\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u7981\u85e5\uff0c\u8acb\u5c11\u7528\u3002\u55ae\u4eba\u751f\u547d\u503c\u5168\u6eff\uff0c\u6cd5\u529b\u503c\u5168\u6eff"};
    /**
     * Loading bar value from 0 to 360; paintLoading draws loadProgress / 3 pixels of a 120-pixel
     * bar, so 360 fills it.
     */
    private int loadProgress;
    /**
     * Flipped on each title paint, each selected command icon draw and each loading-thread pass,
     * giving alternate-frame blinking.
     */
    private boolean blink;
    /**
     * When false, battle paint draws only the command panel; every handled key event sets it, and
     * the direction keys of command choice or an idle 300 ms clear it again.
     */
    private boolean showBattleScene = true;
    /**
     * Packed centres of the four command icons: x in the upper 16 bits, y in the lower 16;
     * painters raise y by 130.
     */
    private int[] battleIconPositions = {3276960, 3276986, 1704106, 4849834};
    private String[] battleCommandNames = {"攻擊", "法術", "物品", "逃跑"};
    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = FONT.getHeight();
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    public static boolean musicOn;
    public static Player musicPlayer;
    public static Image screenBuffer;
    public static Image backBuffer;
    private boolean started;
    private boolean exitRequested;
    public static GameCanvas instance;
    public Image backgroundImage;
    private byte[] skillList;
    private static String[] skillNames = {"", "旋風刺", "武仙劍", "伏魔劍", "天地無用", "地呼嘯", "乾坤一擊", "致命地裂",
            "輪回神氣", "飛玉漫天", "圓光附體", "強化", "金光護體", "玄天真氣", "無根水", "寒冰訣", "葉舞術", "日月無光",
            "水淹七軍", "三昧真火", "殘金碎玉", "鐵樹開花", "天地無用", "鐵樹開花", "金光刃", "三昧真火", "土靈爪", "狂浪襲",
            "魔焰氣"};
    /**
     * Multiplier of magic attack per skill id in the magic formula of applyBattleAction; physical
     * ids 0-3 and heals 10-13 do not read it.
     */
    private static final byte[] SKILL_POWER = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2,
            2, 3};
    /**
     * Morale cost per skill id, taken from the actor in battle and from the partner for heals
     * outside battle; lists draw unaffordable skills in a warning colour.
     */
    private static final byte[] SKILL_COST = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50,
            80, 90, 70, 40, 50, 40, 45, 100};
    /**
     * Skill an enemy type uses on half of its turns; 0 means a plain attack.
     */
    private static final byte[] ENEMY_SKILL = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Per enemy type, four bytes from the top: level, max HP, max morale and attack, unpacked by
     * startBattle into stats 20, 21, 23 and 25.
     */
    private static final int[] ENEMY_VITALS = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * Per enemy type, four bytes from the top: defence, magic attack, magic defence and agility,
     * unpacked into stats 26-29.
     */
    private static final int[] ENEMY_ATTRIBUTES = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
            1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience per enemy type, given to the hero and, when present in battle, to the partner.
     */
    private static final short[] ENEMY_EXP = {0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * Per enemy type: divided by 320 it gives the gold reward, and modulo 32 the drop item id, 0
     * meaning no drop.
     */
    private static final short[] ENEMY_REWARD = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
    /**
     * Total experience needed for each level; checkLevelUps compares against the entry for the
     * next level.
     */
    private static final short[] LEVEL_EXP = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    /**
     * enemyType indexes the enemy tables for the current battle; activeMembers is the last party
     * index in battle (0 alone, 1 with partner), recomputed from partySize on each battle paint;
     * enemyFrame is the enemy sprite frame.
     */
    private static byte enemyType;
    private static byte activeMembers;
    private static byte enemyFrame;
    /**
     * -1 while an action animates, 0 command choice, 1 skill list, 2 item list, 3 party target
     * choice, 4 result.
     */
    private static byte battleState;
    private static byte battleCommand;
    /**
     * Action id being played; above 0 its name is shown in a box at the top.
     */
    private static byte castingSkill;
    /**
     * -1 shows no number; otherwise the target times 3 plus 0 for damage, 1 for HP gain or 2 for
     * morale gain.
     */
    private static byte damageSlot;
    /**
     * Where the marker is drawn: 0 hero, 1 partner, anything else the enemy; during command choice
     * it marks the acting member, in state 3 the chosen target.
     */
    private static byte targetMarker;
    /**
     * A skill id, or an item id negated; paintBattle sets it from the list cursor.
     */
    private static byte selectedAction;
    /**
     * 0 hero, 1 partner, 2 enemy, which is also the actor's block of ten in stats.
     */
    private static byte actingMember;
    private static byte battleResult;
    /**
     * 1 shifts the enemy sprite toward the partner while it attacks the partner; reset to 0 after
     * each action.
     */
    private static byte enemyLunge;
    private static byte battleListCursor;
    private static byte actionTarget;
    /**
     * uiSprites frame of a spell effect drawn over the enemy, 0 for none.
     */
    private static byte effectFrame;
    /**
     * Pose offset per combatant (hero, partner, enemy): 0 idle, 1 attack, 2 cast; added to base
     * frames while battleState is below 0.
     */
    private static byte[] attackPose = {0, 0, 0};
    private static short damageValue;
    /**
     * Result lines shown after a victory; rewardLineCount of them are drawn.
     */
    private static String[] rewardLines;
    private static byte rewardLineCount;
    /**
     * Number colours indexed by damageSlot % 3.
     */
    private static final int[] DAMAGE_COLORS = {13369344, 52224, 204};
    /**
     * Member whose HP and morale the command panel shows.
     */
    private byte statusMember;
    /**
     * Set when the partner falls, so the party is restored when the result screen is closed.
     */
    private boolean partnerFainted;
    /**
     * Last key code from the key callbacks; -1000 means no key.
     */
    private static int pendingKey = -1000;
    /**
     * True once the key is released, or forced by handleKeyEvent so that a key counts once.
     */
    private static boolean keyUp;
    /**
     * Current screen code, switched on by paint and handleKeyEvent.
     */
    private static byte screen;
    /**
     * Splash progress in 100 ms ticks of the game thread.
     */
    private static byte splashTicks;
    private static Random random = new Random();

    /**
     * Sets up buffers, font metrics and the splash (screen 12), wraps the error text, reads the
     * saved music setting and starts the game thread, which runs run with started still false.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        musicOn = true;
        instance = this;
        titleSlideX = 176;
        titleTextY = -78;
        screenBuffer = Image.createImage(176, 220);
        backBuffer = Image.createImage(176, 220);
        // A zero glyph width would divide by zero, so 12 is used then; otherwise 146 pixels are
        // split, e.g. 12-pixel glyphs give 12 per line.
        if (FONT.charWidth('中') != 0) {
            charsPerLine = (byte) (146 / FONT.charWidth('中'));
        } else {
            charsPerLine = 12;
        }
        screen = 12;
        this.networkErrorLines = wrapText("本遊戲需要通過GPRS網路下載資源。如果資源下載失敗，則可能是由於您的網路忙造成的。您可以重新嘗試或在網路通暢時再試", 152, FONT, '\n');
        this.titleImage = loadImage("/net.png");
        try {
            // The sound store holds one record of one byte, 1 meaning on; a missing store throws
            // and music defaults to on.
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            musicOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            musicOn = true;
        }
        new Thread(this).start();
    }

    /**
     * Resets the party for a new game: hero alone, flags 0-9, items and equipment cleared, 100
     * gold and the starting stats; flags 10-63 are left to loadChapter. The partner's experience
     * of 62 equals LEVEL_EXP[3], matching its starting level 3 in initialStats, so its next level
     * needs LEVEL_EXP[4] = 124.
     */
    private void initNewGameState() {
        partySize = 1;
        for (int i = learnedSkills.length - 1; i >= 0; i--) {
            learnedSkills[i] = 0;
        }
        // buildSkillList reads entry 0 of the list it builds, so each member needs a learned
        // skill; ids 4 and 7 give the hero and partner one each.
        learnedSkills[4] = 1;
        learnedSkills[7] = 1;
        for (int i = 9; i >= 0; i--) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipment.length - 1; i >= 0; i--) {
            equipment[i] = 0;
        }
        gold = 100;
        for (int i = 19; i >= 0; i--) {
            stats[i] = (short) initialStats[i];
        }
        stats[30] = 0;
        stats[31] = 62;
    }

    /**
     * An IOException is swallowed and leaves uiSprites null, and every painter draws through it.
     */
    private void loadUiSprites() {
        try {
            uiSprites = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 176, 220);
        } catch (IOException e) {
        }
    }

    /**
     * Loads chapter index from m, p and 60b images, downloaded above chapter 5 and read from the
     * JAR otherwise. It switches to the loading screen and starts a second thread that repaints
     * while this thread reads, raising loadProgress between steps; that thread ends when screen
     * becomes 1 at the end. It resets map-side state for a start on stage 0 and throws IOException
     * when a download fails, leaving the caller to show screen 15.
     */
    private void loadChapter(byte index) throws IOException {
        chapter = index;
        Stage.tileSheet = null;
        screen = 14;
        loadProgress = 0;
        // repaint with serviceRepaints draws the loading screen before the blocking reads begin.
        repaint();
        serviceRepaints();
        // With started already true, run only repaints while screen stays 14.
        new Thread(this).start();
        autoSaving = 0;
        InputStream is;
        if (index > 5) {
            is = openRemoteStream(new StringBuffer().append("m").append(index).append(".png").toString());
        } else {
            is = getClass().getResourceAsStream(new StringBuffer().append("/m").append(index).append(".png").toString());
        }
        loadProgress = 40;
        try {
            // Stage data: two skipped bytes, a stage count, each stage read in order by
            // Stage.load, then the start x and y bytes.
            is.skip(2L);
            stageCount = (byte) is.read();
            loadProgress = 50;
            facingX = -1;
            facingY = -1;
            lastDefeatedEnemy = -1;
            questText = "回師傅秦寒幽處";
            stages = new Stage[stageCount];
            for (byte i = 0; i < stageCount; i++) {
                stages[i] = new Stage();
                stages[i].load(is, i);
            }
            loadProgress = 110;
            this.playerX = (byte) is.read();
            lastPlayerX = this.playerX;
            this.playerY = (byte) is.read();
            lastPlayerY = this.playerY;
            // Chapter 0 opens with the camera at tile 4, 13 instead of on the player.
            if (index == 0) {
                stages[0].cameraX = 4;
                stages[0].cameraY = 13;
            } else {
                stages[0].cameraX = this.playerX;
                stages[0].cameraY = this.playerY;
            }
            playerDirection = 0;
        } finally {
            is.close();
        }
        loadProgress = 120;
        InputStream tileStream;
        if (index > 5) {
            tileStream = openRemoteStream(new StringBuffer().append("p").append(index).append(".png").toString());
        } else {
            tileStream = getClass().getResourceAsStream(new StringBuffer().append("/p").append(index).append(".png").toString());
        }
        loadProgress = 160;
        try {
            currentStage = 0;
            Stage.tileSheet = new SpriteSheet(0, tileStream, 176, 220);
            // Flags 10-63 are per chapter; only 0-9 carry over.
            for (int i = 10; i < flags.length; i++) {
                flags[i] = false;
            }
        } finally {
            tileStream.close();
        }
        InputStream enemyStream = null;
        loadProgress = 260;
        if (index > 5) {
            enemyStream = openRemoteStream(new StringBuffer().append("60b").append(index).append(".png").toString());
        } else {
            // Chapters 3 to 5 share the enemy sheet of chapter 3.
            switch (index) {
                case 0:
                case 1:
                case 2:
                    enemyStream = getClass().getResourceAsStream(new StringBuffer().append("/60b").append(index).append(".png").toString());
                    break;
                case 3:
                case 4:
                case 5:
                    enemyStream = getClass().getResourceAsStream("/60b3.png");
                    break;
                default:
                    break;
            }
        }
        loadProgress = 300;
        try {
            enemySprites = new SpriteSheet(1, enemyStream, 176, 220);
        } finally {
            enemyStream.close();
        }
        loadProgress = 360;
        // prepareStage loads frames from the tile sheet, so it must follow the sheet's creation.
        prepareStage(0);
        screen = 1;
        menuCursor = 0;
        listCursor = 0;
        menuState = 0;
        this.activeEvent = -1;
        eventStep = -1;
        dialogPage = -1;
        dialogNpc = -1;
        dialogPortrait = -1;
        npcCacheIndex = -1;
        // From -1 the encounter check needs stepCounter 1, so at least two steps pass before the
        // first battle; enteringMap lets the next loop pass run entry triggers without a key.
        stepCounter = -1;
        enteringMap = true;
    }

    // Loads only the tile and NPC frames the stage uses.
    private void prepareStage(int index) {
        Stage stage = stages[index];
        int frameCount = Stage.tileSheet.getFrameCount();
        byte[] npcUse = new byte[frameCount];
        byte[] frameIds = new byte[frameCount];
        // Every frame is unloaded first, so a frame stays loaded only if this stage uses it.
        for (byte i = 0; i < npcUse.length; i++) {
            frameIds[i] = i;
            Stage.tileSheet.unloadFrame(i);
        }
        boolean[] usedTiles = new boolean[8];
        for (byte row = 0; row < stage.rows; row++) {
            for (byte col = 0; col < stage.columns; col++) {
                // Only the low three bits of a map cell choose its tile frame here.
                usedTiles[stage.tileMap[row][col] & 7] = true;
            }
        }
        // Tile frames 0 to 6 load on demand; this loop never loads frame 7 even when usedTiles[7]
        // is set.
        for (byte i = 0; i < 7; i++) {
            if (usedTiles[i]) {
                Stage.tileSheet.loadFrame(i);
            }
        }
        for (byte i = 0; i < stage.npcCount; i++) {
            // NPC sprite ids at or past the frame count are skipped rather than indexed.
            if (stage.npcSprites[i] < npcUse.length) {
                npcUse[stage.npcSprites[i]]++;
            }
        }
        for (byte i = 0; i < npcUse.length; i++) {
            if (npcUse[i] > 0) {
                Stage.tileSheet.loadFrame(frameIds[i]);
            }
        }
        // backgroundImage is drawn behind battles started on this stage.
        this.backgroundImage = SpriteSheet.backgroundSheet.getImage(stages[index].backgroundId);
    }

    /**
     * Handles one action on the map screen according to menuState. Actions are MIDP game actions
     * (1 up, 2 left, 5 right, 6 down, 8 fire) or the raw key codes -6 and -7. Walking and menus
     * change state directly, while a running script only advances through runEvent when it waits
     * on input. Several branches call frameDelay, so they block the game thread while the pose and
     * camera animate.
     */
    private void handleGameKey(int action) {
        switch (menuState) {
            case 0:
                if (this.activeEvent < 0) {
                    int moved = 0;
                    switch (action) {
                        case -7:
                            menuState = 2;
                            menuCursor = 0;
                            break;
                        case -6:
                            menuState = 1;
                            menuCursor = 0;
                            break;
                        case 1:
                            // The move is tried, then the mid-step pose shows for one frame and
                            // the standing pose returns; the camera follows even if the tile is
                            // blocked, so a blocked key only turns the player.
                            if (stages[currentStage].isWalkable(this.playerX, this.playerY - 1)) {
                                this.playerY--;
                                stepCounter++;
                                moved = 1;
                            }
                            playerDirection = 3;
                            stages[currentStage].cameraX = this.playerX;
                            stages[currentStage].cameraY = this.playerY;
                            frameDelay(200);
                            playerDirection = 2;
                            lastPlayerY = this.playerY;
                            break;
                        case 2:
                            if (stages[currentStage].isWalkable(this.playerX - 1, this.playerY)) {
                                this.playerX--;
                                stepCounter++;
                                moved = 1;
                            }
                            playerDirection = 1;
                            stages[currentStage].cameraX = this.playerX;
                            stages[currentStage].cameraY = this.playerY;
                            frameDelay(200);
                            playerDirection = 0;
                            lastPlayerX = this.playerX;
                            break;
                        case 5:
                            if (stages[currentStage].isWalkable(this.playerX + 1, this.playerY)) {
                                this.playerX++;
                                stepCounter++;
                                moved = 1;
                            }
                            playerDirection = 5;
                            stages[currentStage].cameraX = this.playerX;
                            stages[currentStage].cameraY = this.playerY;
                            frameDelay(200);
                            playerDirection = 4;
                            lastPlayerX = this.playerX;
                            break;
                        case 6:
                            if (stages[currentStage].isWalkable(this.playerX, this.playerY + 1)) {
                                this.playerY++;
                                stepCounter++;
                                moved = 1;
                            }
                            playerDirection = 7;
                            stages[currentStage].cameraX = this.playerX;
                            stages[currentStage].cameraY = this.playerY;
                            frameDelay(200);
                            playerDirection = 6;
                            lastPlayerY = this.playerY;
                            break;
                        case 8:
                            // Fire stores the tile in front of the standing player for condition
                            // type 3: direction 0 or 4 adds -1 or +1 to x, 2 or 6 adds -1 or +1 to
                            // y.
                            facingX = (byte) (this.playerX + (playerDirection == 0 ? -1 : 0) + (playerDirection == 4 ? 1 : 0));
                            facingY = (byte) (this.playerY + (playerDirection == 2 ? -1 : 0) + (playerDirection == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Encounter check after a real step: randomInt(6) gives 0-5, so stepCounter 1
                    // gives a 1 in 6 chance and 6 or more makes a battle certain. Resetting to -5
                    // happens even on stages without enemy groups.
                    if (randomInt(6) < stepCounter && moved != 0) {
                        stepCounter = -5;
                        if (stages[currentStage].enemyGroupCount > 0) {
                            int ran = randomInt(stages[currentStage].enemyGroupCount);
                            startBattle(stages[currentStage].enemyTypes[ran], stages[currentStage].enemyFrames[ran]);
                            return;
                        }
                    }
                    // Both branches scan triggers; the first pass after arrival, often with no
                    // key, runs it while enteringMap is true so entry conditions pass, then the
                    // flag clears.
                    if (enteringMap) {
                        updateWalkTriggers();
                        enteringMap = false;
                        break;
                    }
                    updateWalkTriggers();
                    break;
                }
                // Types 6, 7 and 8 are the commands runEvent stops on; fire or -6 continues the
                // script past them.
                switch (stages[currentStage].commandTypes[stages[currentStage].scripts[this.activeEvent][eventStep]]) {
                    case 6: {
                        if (action != 8 && action != -6) {
                            break;
                        }
                        // Dialog text is the stage text from textStart to textEnd inclusive; arg1
                        // 1 or 2 prefixes the hero's or the partner's name.
                        byte textIndex = stages[currentStage].commandArg2[stages[currentStage].scripts[this.activeEvent][eventStep]];
                        String line = stages[currentStage].text.substring(stages[currentStage].textStart[textIndex], stages[currentStage].textEnd[textIndex] + 1);
                        if (stages[currentStage].commandArg1[stages[currentStage].scripts[this.activeEvent][eventStep]] == 1) {
                            line = new StringBuffer().append("江隨雲: ").append(line).toString();
                        }
                        if (stages[currentStage].commandArg1[stages[currentStage].scripts[this.activeEvent][eventStep]] == 2) {
                            line = new StringBuffer().append("吉魯: ").append(line).toString();
                        }
                        // A page is two lines of charsPerLine characters, name prefix included;
                        // with 12 per line a 30-character line gives lastPage (30 - 1) / 24 = 1,
                        // so the first confirm shows page 1 and the second runs the script on.
                        byte lastPage = (byte) ((line.length() - 1) / (charsPerLine << 1));
                        if (dialogPage < lastPage) {
                            dialogPage++;
                            break;
                        }
                        runEvent(currentStage, true);
                        break;
                    }
                    case 7:
                        if (action != 8 && action != -6) {
                            break;
                        }
                        runEvent(currentStage, true);
                        break;
                    case 8:
                        if (action != 8 && action != -6) {
                            break;
                        }
                        runEvent(currentStage, true);
                        break;
                    default:
                        break;
                }
                break;
            // System menu: continue, save, music toggle, return to title; the cursor wraps over
            // 0-3.
            case 1:
                switch (action) {
                    case -7:
                        if (menuCursor >= 0) {
                            menuState = 0;
                        }
                        break;
                    case -6:
                    case 8:
                        if (menuCursor == 0) {
                            menuState = 0;
                            break;
                        }
                        if (menuCursor == 1) {
                            // -1 shows the saving message while saveGame runs, then -2 or -3 shows
                            // the result for 200 ms before the menu closes.
                            menuCursor = -1;
                            frameDelay(100);
                            menuCursor = saveGame(chapter) ? (byte) -2 : (byte) -3;
                            frameDelay(200);
                            menuState = 0;
                            break;
                        }
                        if (menuCursor == 2) {
                            // The sound store is deleted and rebuilt with one byte, so record 1
                            // holds the new setting; then the player is recreated from 1.mid,
                            // looping forever, or closed.
                            musicOn = !musicOn;
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException e) {
                            }
                            try {
                                RecordStore rs = RecordStore.openRecordStore("sound", true);
                                byte[] bit = new byte[1];
                                bit[0] = (byte) (musicOn ? 1 : 0);
                                rs.addRecord(bit, 0, bit.length);
                                rs.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            try {
                                if (musicOn) {
                                    InputStream playerIs = getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (musicPlayer != null) {
                                            musicPlayer.close();
                                            musicPlayer = null;
                                        }
                                        musicPlayer = Manager.createPlayer(playerIs, "audio/midi");
                                        musicPlayer.setLoopCount(-1);
                                        musicPlayer.start();
                                    } catch (Exception e) {
                                    }
                                } else if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                    System.gc();
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                        if (menuCursor == 3) {
                            loadTitleAssets();
                        }
                        break;
                    case 1:
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        break;
                    case 6:
                        menuCursor++;
                        if (menuCursor == 4) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Main menu: 0 stats, 1 items, 2 equipment, 3 skills, 4 quest; the cursor wraps over
            // 0-4.
            case 2:
                switch (action) {
                    case -7:
                        menuState = 0;
                        break;
                    case -6:
                    case 8:
                        if (menuCursor == 0) {
                            menuState = 3;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 3) {
                            menuState = 6;
                            menuCursor = 0;
                            buildSkillList();
                            break;
                        }
                        if (menuCursor == 1) {
                            openItemMenu(0);
                            break;
                        }
                        if (menuCursor == 2) {
                            menuState = 11;
                            menuCursor = 0;
                            break;
                        }
                        if (menuCursor == 4) {
                            menuState = 8;
                        }
                        break;
                    case 1:
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 4;
                        }
                        break;
                    case 6:
                        menuCursor++;
                        if (menuCursor == 5) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 11:
                switch (action) {
                    case -7:
                        // Back puts the main menu cursor on the entry that opened this view: 0 for
                        // stats, 2 for equipment.
                        menuCursor = menuState == 3 ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case 1:
                        menuCursor = 0;
                        break;
                    case 6:
                        // The partner row exists only in a two-member party.
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Inventory by tab; other keys go to Menu, and a tab change rebuilds itemList from
            // that tab's inclusive id range.
            case 4:
                switch (action) {
                    case -7:
                        menuState = 2;
                        menuCursor = 1;
                        break;
                    case -6:
                    case 8:
                        if (itemList.length > 0) {
                            menuState = 5;
                            dialogPage = 0;
                            // dialogPage starts at 0 here, making the hero the receiving member.
                            selectedEntry = itemList[listCursor];
                        }
                        break;
                    case 1:
                        if (listCursor > 0) {
                            listCursor--;
                        }
                        break;
                    case 6:
                        if (listCursor < itemList.length - 1) {
                            listCursor++;
                        }
                        break;
                    default:
                        if (Menu.handleKey(action)) {
                            listCursor = 0;
                            itemList = collectItems(shopFirstItem[Menu.selected], shopLastItem[Menu.selected], false);
                        }
                        break;
                }
                break;
            case 5:
                switch (action) {
                    case -7:
                        menuState = 4;
                        break;
                    case -6:
                    case 8:
                        // Tab 3 is medicine: HP and morale rise by the item's bonuses and are
                        // clamped to their maxima, so items whose bonus unpacks to 300 simply
                        // refill.
                        if (Menu.selected == 3) {
                            stats[2 + 10 * dialogPage] += getItemStat(selectedEntry, 1);
                            stats[4 + 10 * dialogPage] += getItemStat(selectedEntry, 3);
                            if (stats[2 + 10 * dialogPage] > stats[1 + 10 * dialogPage]) {
                                stats[2 + 10 * dialogPage] = stats[1 + 10 * dialogPage];
                            }
                            if (stats[4 + 10 * dialogPage] > stats[3 + 10 * dialogPage]) {
                                stats[4 + 10 * dialogPage] = stats[3 + 10 * dialogPage];
                            }
                        } else {
                            // slot is the tab plus 3 per member, e.g. the partner's body slot is 1
                            // + 3 = 4. The old item returns to the inventory first; an empty slot
                            // holds id 0, whose count then rises.
                            byte slot = (byte) (Menu.selected + 3 * dialogPage);
                            itemCounts[equipment[slot]]++;
                            equipment[slot] = selectedEntry;
                        }
                        // When the last copy is used, openItemMenu rebuilds the list and returns
                        // to menuState 4 on the same tab; otherwise the detail view stays.
                        itemCounts[selectedEntry]--;
                        if (itemCounts[selectedEntry] == 0) {
                            openItemMenu(Menu.selected);
                        }
                        break;
                    case 1:
                        dialogPage = 0;
                        break;
                    case 6:
                        if (partySize == 2) {
                            dialogPage = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Skill list: menuCursor is the member here (0 hero skills 1-6, 1 partner skills
            // 7-13), and left or right rebuild the list for the other member.
            case 6:
                switch (action) {
                    case -7:
                        menuState = 2;
                        menuCursor = 3;
                        break;
                    case 1:
                        if (listCursor > 0) {
                            listCursor--;
                            selectedEntry = skillList[listCursor];
                        }
                        break;
                    case 2:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            buildSkillList();
                        }
                        break;
                    case 5:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            buildSkillList();
                        }
                        break;
                    case 6:
                        if (listCursor < skillList.length - 1) {
                            listCursor++;
                            selectedEntry = skillList[listCursor];
                        }
                        break;
                    case 8:
                        // Only heal skills 10-13 can be used outside battle, and only with enough
                        // morale.
                        if (selectedEntry >= 10 && selectedEntry <= 13 && SKILL_COST[selectedEntry] <= stats[4 + menuCursor * 10]) {
                            menuState = 7;
                            healTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (action) {
                    case -7:
                        menuState = 6;
                        break;
                    case 1:
                        healTarget = 0;
                        break;
                    case 6:
                        healTarget = 1;
                        break;
                    // percent is in twentieths of max HP: 4, 16, 7 and 12 give 20%, 80%, 35% and
                    // 60%. A hero with 20 of 45 HP and skill 10 goes to 20 + 45 * 4 / 20 = 29.
                    // Skills 10 and 11 heal the chosen member, 12 and 13 both; paintSkillDetail
                    // repeats this table for its preview.
                    case 8: {
                        int percent = 0;
                        if (selectedEntry == 10) {
                            percent = 4;
                        }
                        if (selectedEntry == 11) {
                            percent = 16;
                        }
                        if (selectedEntry == 12) {
                            percent = 7;
                        }
                        if (selectedEntry == 13) {
                            percent = 12;
                        }
                        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
                        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
                        if (heroHp > stats[1]) {
                            heroHp = stats[1];
                        }
                        if (partnerHp > stats[11]) {
                            partnerHp = stats[11];
                        }
                        if (selectedEntry <= 11) {
                            if (healTarget == 0) {
                                stats[2] = heroHp;
                            } else {
                                stats[12] = partnerHp;
                            }
                        } else {
                            stats[2] = heroHp;
                            stats[12] = partnerHp;
                        }
                        // The cost comes from the partner's morale: heal ids 10-13 are listed only
                        // when menuCursor is 1.
                        stats[14] -= SKILL_COST[selectedEntry];
                        menuState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                switch (action) {
                    case -7:
                    case 8:
                        menuState = 2;
                        menuCursor = 4;
                        break;
                    default:
                        break;
                }
                break;
            // Shop opened by script command 14, with menuCursor as the shop index; leaving resumes
            // the script after that command.
            case 9:
                switch (action) {
                    case -7:
                        menuState = 0;
                        runEvent(currentStage, true);
                        break;
                    case -6:
                    case 8:
                        if (itemList.length == 0) {
                            break;
                        }
                        selectedEntry = itemList[listCursor];
                        // Shop 4 sells at half price with gold capped at 9999. paintItemList
                        // rebuilds itemList on every paint, so when the last row's count hits 0
                        // the cursor steps up to stay inside the shorter list.
                        if (menuCursor == 4) {
                            gold += itemPrices[selectedEntry] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            itemCounts[selectedEntry]--;
                            if (itemCounts[selectedEntry] == 0 && listCursor > 0 && listCursor == itemList.length - 1) {
                                listCursor--;
                            }
                            break;
                        }
                        // Buying needs enough gold and fewer than 99 owned.
                        if (itemPrices[selectedEntry] <= gold && itemCounts[selectedEntry] < 99) {
                            gold -= itemPrices[selectedEntry];
                            itemCounts[selectedEntry]++;
                        }
                        break;
                    case 1:
                        if (listCursor > 0) {
                            listCursor--;
                        }
                        break;
                    case 5:
                        if (itemList.length > 0) {
                            menuState = 10;
                            detailOrigin = 1;
                            detailItem = itemList[listCursor];
                        }
                        break;
                    case 6:
                        if (listCursor < itemList.length - 1) {
                            listCursor++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // From a shop the detail returns to the shop; from the battle item list it returns to
            // the battle screen.
            case 10:
                switch (action) {
                    case -7:
                    case -6:
                    case 8:
                        if (detailOrigin == 1) {
                            menuState = 9;
                            break;
                        }
                        screen = 2;
                        menuState = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds skillList from the learned skills of the member in menuCursor, counting first so the
     * array fits exactly, then selects entry 0, which needs at least one learned skill in that
     * range.
     */
    private void buildSkillList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; i++) {
                if (learnedSkills[i] == 1) {
                    count++;
                }
            }
            this.skillList = new byte[count];
            byte n = 0;
            for (byte i = 1; i <= 6; i++) {
                if (learnedSkills[i] == 1) {
                    this.skillList[n] = i;
                    n++;
                }
            }
        } else {
            for (byte i = 7; i <= 13; i++) {
                if (learnedSkills[i] == 1) {
                    count++;
                }
            }
            this.skillList = new byte[count];
            byte n = 0;
            for (byte i = 7; i <= 13; i++) {
                if (learnedSkills[i] == 1) {
                    this.skillList[n] = i;
                    n++;
                }
            }
        }
        listCursor = 0;
        selectedEntry = this.skillList[listCursor];
    }

    /**
     * Opens the inventory on tab: Menu gets the four tab labels, icon frames 22-25 and a tab width
     * of panelWidth / 5 (30 by default), then itemList lists owned ids in that tab's inclusive
     * range.
     */
    private void openItemMenu(int tab) {
        menuState = 4;
        listCursor = 0;
        Menu.init(0, new String[]{"武器", "身體", "飾品", "藥品"}, new int[]{22, 23, 24, 25}, panelWidth / 5);
        Menu.selected = tab;
        itemList = collectItems(shopFirstItem[Menu.selected], shopLastItem[Menu.selected], false);
    }

    /**
     * Raises member 0 or 1 one level, up to 20, scaling growth by FIBONACCI[L-1] / (FIBONACCI[L] *
     * L) for the new level L. Max HP and morale grow first and are refilled, then attack and
     * defence use the new max HP, so the order matters. Hero from initialStats to level 2: max HP
     * 45 + 1*30*13/40 = 54, max morale 20 + 90/8 = 31, attack and defence + 216/12 = 18, magic
     * stats + 31/2 = 15, agility + 2.
     */
    private void levelUp(byte member) {
        if (stats[member * 10] >= 20) {
            return;
        }
        stats[member * 10]++;
        // Hero HP grows with the larger of attack and defence times 13/10 and the partner's times
        // 3/2; morale grows with the larger magic stat times 3/2 for the hero and 6/5 for the
        // partner.
        if (member == 0) {
            stats[member * 10 + 1] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 13
                    / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 10);
            stats[member * 10 + 3] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3
                    / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 2);
        } else {
            stats[member * 10 + 1] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3
                    / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 2);
            stats[member * 10 + 3] += FIBONACCI[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6
                    / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 5);
        }
        stats[member * 10 + 2] = stats[member * 10 + 1];
        stats[member * 10 + 4] = stats[member * 10 + 3];
        stats[member * 10 + 5] += stats[member * 10 + 1] * FIBONACCI[stats[member * 10] - 1] * 4 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 6] += stats[member * 10 + 1] * FIBONACCI[stats[member * 10] - 1] * 4 / (FIBONACCI[stats[member * 10]] * stats[member * 10] * 3);
        stats[member * 10 + 7] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 8] += stats[member * 10 + 3] / stats[member * 10];
        stats[member * 10 + 9] += stats[member * 10];
    }

    // Lists item ids first..last, either all of them or only those owned.
    private byte[] collectItems(int first, int last, boolean all) {
        byte[] items;
        if (all) {
            items = new byte[last - first + 1];
            for (int i = items.length - 1; i >= 0; i--) {
                items[i] = (byte) (i + first);
            }
        } else {
            // Owned mode counts first and fills second, so the array has no empty tail; ids come
            // out in ascending order.
            byte count = 0;
            for (int i = first; i <= last; i++) {
                if (itemCounts[i] > 0) {
                    count++;
                }
            }
            items = new byte[count];
            byte n = 0;
            for (int i = first; i <= last; i++) {
                if (itemCounts[i] > 0) {
                    items[n] = (byte) i;
                    n++;
                }
            }
        }
        return items;
    }

    /**
     * Unpacks one bonus of an item by stat offset within a member block: HP for 1 and 2 from bits
     * 6-11, morale for 3 and 4 from bits 0-5, attack from bits 26-31, defence from bits 21-25,
     * magic attack 6 if bit 20 is set plus 4 for item 19, magic defence from bits 16-19, agility
     * from bits 12-15. A 6-bit 63 means 300 and agility 1 means -3; other offsets give 0. A packed
     * (10 << 26) | (3 << 21) gives attack 10 and defence 3.
     */
    private short getItemStat(byte item, int statIndex) {
        short stat = 0;
        switch (statIndex) {
            case 1:
            case 2:
                stat = (short) (itemStats[item] >> 6 & 0x3f);
                if (stat == 63) {
                    stat = 300;
                }
                break;
            case 3:
            case 4:
                stat = (short) (itemStats[item] & 0x3f);
                if (stat == 63) {
                    stat = 300;
                }
                break;
            case 5:
                // The mask after the shift drops the sign bits, so packed values with the top bit
                // set still give 0-63.
                stat = (short) (itemStats[item] >> 26 & 0x3f);
                break;
            case 6:
                stat = (short) (itemStats[item] >> 21 & 0x1f);
                break;
            case 7:
                stat = (short) ((itemStats[item] >> 20 & 1) * 6 + (item == 19 ? 4 : 0));
                break;
            case 8:
                stat = (short) (itemStats[item] >> 16 & 0xf);
                break;
            case 9:
                stat = (short) (itemStats[item] >> 12 & 0xf);
                if (stat == 1) {
                    stat = -3;
                }
                break;
            default:
                break;
        }
        return stat;
    }

    /**
     * Returns stat i with equipment: enemy slots 20 and up come back as stored, while members add
     * the bonuses of their three slots at offset i % 10; e.g. i = 15 adds the attack bonuses of
     * slots 3-5 to stats[15].
     */
    private short getEffectiveStat(int i) {
        if (i > 19) {
            return stats[i];
        }
        return (short) (stats[i] + getItemStat(equipment[0 + (i >= 10 ? 3 : 0)], i % 10) + getItemStat(equipment[1 + (i >= 10 ? 3 : 0)], i % 10)
                + getItemStat(equipment[2 + (i >= 10 ? 3 : 0)], i % 10));
    }

    /**
     * Draws the stage, then the overlay chosen by menuState, using the same codes as
     * handleGameKey.
     */
    private void paintMap(Graphics g) {
        stages[currentStage].paint(g, playerDirection, this.playerX, this.playerY);
        switch (menuState) {
            case 0:
                if (autoSaving == 1) {
                    drawCenteredMessage(g, "自動存檔中...");
                }
                break;
            case 1:
                if (menuCursor == -1) {
                    drawCenteredMessage(g, "存檔中請稍候");
                    break;
                }
                if (menuCursor == -2) {
                    drawCenteredMessage(g, "存檔完畢");
                    break;
                }
                if (menuCursor == -3) {
                    drawCenteredMessage(g, "存檔失敗");
                    break;
                }
                drawMenu(g, new String[]{"繼續遊戲", "保存進度", musicOn ? "關閉音樂" : "開啟音樂", "返回主菜單"}, menuCursor, 88, 110, true);
                break;
            case 2: {
                drawMenu(g, new String[]{"屬性", "物品", "裝備", "法術", "任務"}, menuCursor, 88, 110, true);
                String goldText = Integer.toString(gold);
                // Gold is right-aligned using the width of '0' per digit, with the coin icon to
                // its left, and drawn four times one pixel off as an outline before the final
                // pass.
                int goldX = 176 - goldText.length() * FONT.charWidth('0');
                uiSprites.draw(g, 21, goldX - 18, 23);
                g.setColor(192, 192, 192);
                g.drawString(goldText, goldX - 1 - 5, 2, 20);
                g.drawString(goldText, goldX + 1 - 5, 2, 20);
                g.drawString(goldText, goldX - 5, 1, 20);
                g.drawString(goldText, goldX - 5, 3, 20);
                g.setColor(16777215);
                g.drawString(goldText, goldX - 5, 2, 20);
                break;
            }
            case 3:
                paintCharStats(g, menuCursor);
                break;
            case 4:
                paintItemList(g, -1);
                break;
            case 5:
                paintItemDetail(g, true, selectedEntry, Menu.selected);
                break;
            case 6:
                paintSkillList(g);
                break;
            case 7:
                paintSkillDetail(g);
                break;
            case 8:
                drawCenteredMessage(g, questText);
                break;
            case 9:
                stages[currentStage].paint(g, playerDirection, this.playerX, this.playerY);
                paintItemList(g, menuCursor);
                break;
            case 10:
                paintItemDetail(g, false, detailItem, (byte) (detailOrigin == 1 ? -1 : 3));
                break;
            case 11:
                paintEquipment(g, menuCursor);
                break;
            default:
                break;
        }
    }

    /**
     * Levels each member at most once per call when its experience reaches LEVEL_EXP for the next
     * level, and returns 1 for the hero plus 2 for the partner, so 3 means both. A hero at level 1
     * with 25 experience passes LEVEL_EXP[2] = 21; extra experience waits for a later call. Skills
     * unlock by new level: hero 1 at 4 and 2 at 11; partner 8 at 8, 9 at 15 and 13 at 16.
     */
    private byte checkLevelUps() {
        byte levelUps = 0;
        if (stats[30] >= LEVEL_EXP[stats[0] + 1]) {
            levelUp((byte) 0);
            levelUps++;
            if (stats[0] >= 4) {
                learnedSkills[1] = 1;
            }
            if (stats[0] >= 11) {
                learnedSkills[2] = 1;
            }
        }
        if (stats[31] >= LEVEL_EXP[stats[10] + 1]) {
            levelUp((byte) 1);
            levelUps += 2;
            if (stats[10] >= 8) {
                learnedSkills[8] = 1;
            }
            if (stats[10] >= 15) {
                learnedSkills[9] = 1;
            }
            if (stats[10] >= 16) {
                learnedSkills[13] = 1;
            }
        }
        return levelUps;
    }

    /**
     * Fades out in four 100 ms steps, loads enemy type enemy into stats 20-29 with HP and morale
     * full, shows the battle screen and starts the round with the hero choosing a command; frame
     * is the enemy sprite frame.
     */
    private void startBattle(byte enemy, byte frame) {
        fadeLevel = 1;
        while (fadeLevel <= 4) {
            frameDelay(100);
            fadeLevel++;
        }
        fadeLevel = 0;
        activeMembers = (byte) (partySize - 1);
        enemyType = enemy;
        enemyFrame = frame;
        // Each unpacked field is one byte, so enemy values range from 0 to 255.
        stats[20] = (short) (ENEMY_VITALS[enemy] >> 24 & 0xff);
        stats[21] = (short) (ENEMY_VITALS[enemy] >> 16 & 0xff);
        stats[22] = stats[21];
        stats[23] = (short) (ENEMY_VITALS[enemy] >> 8 & 0xff);
        stats[24] = stats[23];
        stats[25] = (short) (ENEMY_VITALS[enemy] & 0xff);
        stats[26] = (short) (ENEMY_ATTRIBUTES[enemy] >> 24 & 0xff);
        stats[27] = (short) (ENEMY_ATTRIBUTES[enemy] >> 16 & 0xff);
        stats[28] = (short) (ENEMY_ATTRIBUTES[enemy] >> 8 & 0xff);
        stats[29] = (short) (ENEMY_ATTRIBUTES[enemy] & 0xff);
        npcCacheIndex = -1;
        screen = 2;
        battleState = 0;
        battleCommand = 0;
        effectFrame = 0;
        actingMember = 0;
        targetMarker = 0;
        System.gc();
    }

    /**
     * Draws the battle: background, enemy, spell effect, party sprites, then either the result
     * banner in state 4 or the command panel with any skill or item list. While battleState is
     * below 0 an action animates, so poses from attackPose, the action name and damage numbers
     * replace the command choice.
     */
    private void paintBattle(Graphics g) {
        activeMembers = (byte) (partySize - 1);
        int enemyX = 19;
        int enemyY = 177;
        // enemyLunge 1, set when the partner is the target, moves the enemy sprite 12 right and 98
        // up toward the partner.
        if (enemyLunge == 1) {
            enemyX += 12;
            enemyY -= 98;
        }
        int frame = enemyFrame;
        if (battleState < 0) {
            frame += attackPose[2];
        }
        g.drawImage(this.backgroundImage, 0, 0, 20);
        // The enemy is drawn before the party normally and after it while its own attack pose is
        // set, so an attacking enemy appears in front.
        if (stats[22] > 0 && attackPose[2] == 0) {
            enemySprites.draw(g, frame, enemyX, enemyY);
        }
        if (effectFrame > 0) {
            uiSprites.draw(g, effectFrame, 19, 177);
        }
        if (activeMembers == 1) {
            uiSprites.draw(g, (battleState >= 0 ? (byte) 0 : attackPose[1]) + 12, 144, 87);
        }
        uiSprites.draw(g, (battleState >= 0 ? (byte) 0 : attackPose[0]) + 9, 132, 185);
        if (stats[22] > 0 && attackPose[2] > 0) {
            enemySprites.draw(g, frame, enemyX, enemyY);
        }
        if (battleState == 4) {
            g.setColor(16777215);
            g.fillRect(0, 220 - FONT.getHeight() - 6, 176, FONT.getHeight() + 6);
            g.setColor(5767168);
            g.drawLine(0, 220 - FONT.getHeight() - 6, 175, 220 - FONT.getHeight() - 6);
            g.drawLine(175, 219, 175, 220 - FONT.getHeight() - 6);
            g.drawLine(0, 220 - FONT.getHeight() - 6, 0, 219);
            g.drawLine(0, 219, 175, 219);
            g.setColor(9800176);
            g.drawString(battleResult == 0 ? "戰鬥勝利" : battleResult == 1 ? "戰鬥失敗" : "離開戰鬥", 88, 220 - FONT.getHeight() - 3, 17);
            if (battleResult == 0) {
                // rewardLineCount lines, each fontHeight + 2 high, are centred around y 110 in a
                // panel.
                drawPanel(g, 24, 110 - (FONT.getHeight() + 2) * rewardLineCount / 2 - 10, 152,
                        110 + (FONT.getHeight() + 2) * rewardLineCount / 2 + 10, true);
                g.setColor(0);
                for (byte i = 0; i < rewardLineCount; i++) {
                    g.drawString(rewardLines[i], 88,
                            110 - (FONT.getHeight() + 2) * rewardLineCount / 2 - 10 + i * (FONT.getHeight() + 2) + 13, 17);
                }
            }
            return;
        }
        if (battleState < 0) {
            if (actionTarget < 2) {
                paintCommandPanel(g, actionTarget, -1);
            } else {
                paintCommandPanel(g, actingMember, -1);
            }
            if (castingSkill > 0) {
                drawPanel(g, 82 - skillNames[castingSkill].length() * (FONT.charWidth('中') >> 1), 4,
                        94 + skillNames[castingSkill].length() * (FONT.charWidth('中') >> 1), 4 + FONT.getHeight() + 6, true);
                g.setColor(0);
                g.drawString(skillNames[castingSkill], 88, 7, 17);
            }
            if (damageSlot >= 0) {
                int textX;
                int textY;
                // damageSlot / 3 picks the spot (hero, partner, enemy) and damageSlot % 3 the
                // colour; slot 4 is a partner HP gain. A 0 in a damage slot shows the dodge text.
                if (damageSlot < 3) {
                    textX = 146;
                    textY = 180;
                } else if (damageSlot < 6) {
                    textX = 158;
                    textY = 82;
                } else {
                    textX = 33;
                    textY = 172;
                }
                g.setColor(255, 255, 255);
                String s;
                if (damageValue == 0 && damageSlot % 3 == 0) {
                    s = "躲閃";
                } else {
                    s = String.valueOf(damageValue);
                }
                g.drawString(s, textX - 1, textY, 17);
                g.drawString(s, textX, textY - 1, 17);
                g.drawString(s, textX + 1, textY, 17);
                g.drawString(s, textX, textY + 1, 17);
                g.setColor(DAMAGE_COLORS[damageSlot % 3]);
                g.drawString(s, textX, textY, 17);
            }
        } else {
            if (targetMarker == 0) {
                uiSprites.draw(g, 26, 154, 167);
            } else if (targetMarker == 1) {
                uiSprites.draw(g, 26, 166, 79);
            } else {
                uiSprites.draw(g, 26, 41, 169);
            }
            paintCommandPanel(g, actingMember, battleCommand);
            if (battleState == 1 || battleState == 2) {
                byte count = 0;
                byte[] entries;
                byte size;
                String[] labels;
                byte[] values;
                // The lists are rebuilt from learnedSkills or the inventory each paint; values are
                // morale costs for skills and owned counts for medicine items 20-29.
                if (battleState == 1) {
                    if (actingMember == 0) {
                        for (byte bb = 1; bb <= 6; bb++) {
                            if (learnedSkills[bb] == 1) {
                                count++;
                            }
                        }
                        entries = new byte[count];
                        size = 0;
                        for (byte bb = 1; bb <= 6; bb++) {
                            if (learnedSkills[bb] == 1) {
                                entries[size] = bb;
                                size++;
                            }
                        }
                    } else {
                        for (byte bb = 7; bb <= 13; bb++) {
                            if (learnedSkills[bb] == 1) {
                                count++;
                            }
                        }
                        entries = new byte[count];
                        size = 0;
                        for (byte bb = 7; bb <= 13; bb++) {
                            if (learnedSkills[bb] == 1) {
                                entries[size] = bb;
                                size++;
                            }
                        }
                    }
                    labels = new String[size];
                    values = new byte[size];
                    for (byte i = 0; i < size; i++) {
                        labels[i] = skillNames[entries[i]];
                        values[i] = SKILL_COST[entries[i]];
                    }
                } else {
                    entries = collectItems(20, 29, false);
                    size = (byte) entries.length;
                    labels = new String[size];
                    values = new byte[size];
                    for (byte i = 0; i < size; i++) {
                        labels[i] = itemNames[entries[i]];
                        values[i] = itemCounts[entries[i]];
                    }
                }
                drawPanel(g, 176 - panelWidth >> 1, 220 - panelHeight >> 1, (176 - panelWidth >> 1) + panelWidth, (220 - panelHeight >> 1) + panelHeight, true);
                if (size == 0) {
                    g.setColor(0);
                    g.drawString("空", (176 - panelWidth >> 1) + (panelWidth >> 1), (220 - panelHeight >> 1) + (panelHeight >> 1), 17);
                } else {
                    // battleListCursor is clamped here rather than in handleBattleKey, and
                    // selectedAction is set here from it, so the key handler relies on a paint
                    // having run. Items are stored negated so applyBattleAction can tell them from
                    // skills.
                    if (battleListCursor < 0) {
                        battleListCursor = 0;
                    }
                    if (battleListCursor >= size) {
                        battleListCursor = (byte) (size - 1);
                    }
                    selectedAction = entries[battleListCursor];
                    if (battleState == 2) {
                        selectedAction = (byte) -selectedAction;
                    }
                    // Rows that fit: (150 - 8) / (14 + 2) = 8 with a 14-pixel font; the window
                    // starts one row above the cursor and is clamped to the list.
                    int visible = (panelHeight - 8) / (FONT.getHeight() + 2);
                    byte first = (byte) (battleListCursor - 1);
                    if (first > size - visible) {
                        first = (byte) (size - visible);
                    }
                    if (first < 0) {
                        first = 0;
                    }
                    fillBox(g, (176 - panelWidth >> 1) + 5, (battleListCursor - first) * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + 6,
                            (176 - panelWidth >> 1) + panelWidth - 10,
                            (battleListCursor - first) * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + 4 + FONT.getHeight());
                    for (byte row = 0; row < visible && first + row < size; row++) {
                        g.setColor(first + row == battleListCursor ? 9800176 : 0);
                        if (battleState == 1 && SKILL_COST[entries[first + row]] > stats[4 + actingMember * 10]) {
                            g.setColor(16275456);
                        }
                        g.drawString(labels[first + row], (176 - panelWidth >> 1) + 9,
                                row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + 7, 20);
                        g.drawString(String.valueOf(values[first + row]), (176 - panelWidth >> 1) + panelWidth - 20,
                                row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + 7, 24);
                        if (battleState == 2 && first + row == battleListCursor) {
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 50,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 4,
                                    (176 - panelWidth >> 1) + panelWidth - 50,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 8);
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 49,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 5,
                                    (176 - panelWidth >> 1) + panelWidth - 49,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 7);
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 48,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 6,
                                    (176 - panelWidth >> 1) + panelWidth - 48,
                                    row * (FONT.getHeight() + 2) + (220 - panelHeight >> 1) + (FONT.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    if (size > visible) {
                        drawScrollBar(g, (176 - panelWidth >> 1) + panelWidth - 10, 34, 3, (FONT.getHeight() + 2) * visible, first, size - first - visible,
                                visible);
                    }
                }
            }
        }
        if (this.lowMoraleShown) {
            drawCenteredMessage(g, "士氣不足");
        }
        System.gc();
    }

    /**
     * Routes battle keys by battleState: 0 picks a command with the direction keys (up attack,
     * down magic, left item, right flee) and acts on fire; 1 and 2 browse the skill and item
     * lists; 3 chooses a party target; 4 closes the result. Acting calls takeTurn, which plays the
     * whole round with animations before returning.
     */
    private void handleBattleKey(int action) {
        if (this.paying) {
            return;
        }
        if (this.gameOver) {
            // During the defeat message any key jumps the countdown to its end, so the next paint
            // returns to the title.
            this.gameOverTimer = 30;
            repaint();
        }
        if (this.lowMoraleShown) {
            this.lowMoraleShown = false;
            return;
        }
        switch (battleState) {
            case 0:
                switch (action) {
                    case -6:
                    case 8:
                        switch (battleCommand) {
                            case 0:
                                takeTurn(actingMember, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleState = 1;
                                battleListCursor = 0;
                                break;
                            case 2:
                                battleState = 2;
                                battleListCursor = 0;
                                break;
                            case 3:
                                endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        battleCommand = 0;
                        // Hiding the scene makes paint redraw only the command panel while
                        // choosing.
                        showBattleScene = false;
                        break;
                    case 2:
                        battleCommand = 2;
                        showBattleScene = false;
                        break;
                    case 5:
                        battleCommand = 3;
                        showBattleScene = false;
                        break;
                    case 6:
                        battleCommand = 1;
                        showBattleScene = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (action) {
                    case -7:
                        battleState = 0;
                        break;
                    case -6:
                    case 8:
                        // Cost is checked against current morale; heal skills go to target choice,
                        // other skills hit the enemy, target 2.
                        if (SKILL_COST[selectedAction] > stats[4 + actingMember * 10]) {
                            this.lowMoraleShown = true;
                            break;
                        }
                        if (selectedAction >= 10 && selectedAction <= 13) {
                            battleState = 3;
                            targetMarker = 0;
                            break;
                        }
                        takeTurn(actingMember, (byte) 2, selectedAction);
                        break;
                    case 1:
                        battleListCursor--;
                        break;
                    case 6:
                        battleListCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case -7:
                        battleState = 0;
                        break;
                    case -6:
                    case 8:
                        if (collectItems(20, 29, false).length == 0) {
                            break;
                        }
                        // With a partner the item needs a target; alone it goes to the hero.
                        if (activeMembers == 1) {
                            battleState = 3;
                            targetMarker = 0;
                            break;
                        }
                        takeTurn(actingMember, (byte) 0, selectedAction);
                        break;
                    case 1:
                        battleListCursor--;
                        break;
                    // Shows the selected item's detail through the map screen's menuState 10;
                    // detailOrigin 0 sends the next key back to the battle.
                    case 5:
                        if (collectItems(20, 29, false).length > 0) {
                            screen = 1;
                            menuState = 10;
                            detailOrigin = 0;
                            detailItem = (byte) -selectedAction;
                        }
                        break;
                    case 6:
                        battleListCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (action) {
                    case -7:
                        // A positive selectedAction is a skill and a negative one an item, so back
                        // returns to the matching list.
                        if (selectedAction > 0) {
                            battleState = 1;
                            break;
                        }
                        battleState = 2;
                        break;
                    case -6:
                    case 8:
                        takeTurn(actingMember, targetMarker, selectedAction);
                        break;
                    case 1:
                    case 5:
                        if (activeMembers == 1) {
                            targetMarker = 1;
                            this.statusMember = 1;
                        }
                        break;
                    case 2:
                    case 6:
                        targetMarker = 0;
                        this.statusMember = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (action != 8 && action != -6) {
                    break;
                }
                // A partner who fell in this battle rejoins with at least 1 HP once the result is
                // closed.
                if (this.partnerFainted) {
                    this.partnerFainted = false;
                    partySize = 2;
                    if (stats[12] == 0) {
                        stats[12] = 1;
                    }
                }
                screen = 1;
                // Recording the enemy type lets condition type 5 start post-battle events in the
                // scan that follows.
                lastDefeatedEnemy = enemyType;
                updateWalkTriggers();
                frameDelay(200);
                break;
            default:
                break;
        }
    }

    /**
     * Plays one member's action and, after the last member, the enemy's reply. With a partner: the
     * hero acts and actingMember becomes 1; the partner acts, actingMember passes activeMembers
     * and becomes 2, the enemy attacks a random member, and the turn returns to the hero.
     * battleState stays -1 throughout, so paint shows the animation.
     */
    private void takeTurn(byte attacker, byte target, byte action) {
        battleState = -1;
        applyBattleAction(attacker, target, action);
        battleCommand = 0;
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            actingMember++;
            if (actingMember > activeMembers) {
                actingMember = 2;
            } else {
                targetMarker = actingMember;
            }
            if (actingMember == 2) {
                // The enemy uses its type's skill on a coin flip and a plain attack otherwise;
                // randomInt(activeMembers + 1) picks hero or partner.
                applyBattleAction(2, randomInt(activeMembers + 1), randomInt(2) == 0 ? ENEMY_SKILL[enemyType] : 0);
                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                // A fallen partner leaves the party for the rest of the battle, since paintBattle
                // recomputes activeMembers from partySize.
                if (stats[12] <= 0) {
                    partySize = 1;
                    this.partnerFainted = true;
                }
                actingMember = 0;
                targetMarker = 0;
                this.statusMember = 0;
            }
            battleState = 0;
        }
    }

    // Negative actions are items, 0-3 physical attacks, 10-13 heals, the rest magic.
    private void applyBattleAction(int attacker, int target, int action) {
        actionTarget = (byte) target;
        castingSkill = (byte) action;
        enemyLunge = 0;
        damageSlot = -1;
        // Actions 0 and up cost SKILL_COST morale from the attacker; plain attack 0 costs nothing.
        if (action >= 0) {
            stats[4 + attacker * 10] -= SKILL_COST[action];
        }
        // Items add their HP and morale bonuses clamped to the target's maxima, and each real gain
        // shows for 500 ms in its colour.
        if (action < 0) {
            attackPose[attacker] = 0;
            itemCounts[-action]--;
            short oldHp = stats[2 + target * 10];
            short oldMorale = stats[4 + target * 10];
            stats[2 + 10 * target] += getItemStat((byte) -action, 1);
            stats[4 + 10 * target] += getItemStat((byte) -action, 3);
            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }
            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }
            short hpGain = (short) (stats[2 + 10 * target] - oldHp);
            short moraleGain = (short) (stats[4 + 10 * target] - oldMorale);
            if (hpGain > 0) {
                damageValue = hpGain;
                damageSlot = (byte) (1 + target * 3);
                frameDelay(500);
            }
            if (moraleGain > 0) {
                damageValue = moraleGain;
                damageSlot = (byte) (2 + target * 3);
                frameDelay(500);
            }
        } else if (action <= 3) {
            if (target == 0) {
                enemyLunge = -1;
            }
            if (target == 1) {
                enemyLunge = 1;
            }
            attackPose[attacker] = 1;
            frameDelay(500);
            damageSlot = (byte) (target * 3);
            int damage;
            // Miss when randomInt(attacker agility * (attacker level + 1) / target level) is below
            // target agility / (attacker level + 1). Agility 30 at level 1 against agility 20 at
            // level 1 gives randomInt(60) < 10, a 1 in 6 miss.
            if (randomInt(getEffectiveStat(9 + attacker * 10) * (stats[attacker * 10] + 1) / stats[target * 10]) < getEffectiveStat(9 + target * 10) / (stats[attacker * 10] + 1)) {
                damage = 0;
            } else {
                // A gap under 10 uses attack squared over three times defence, a larger one scales
                // the gap by the level ratio; both add randomInt(2 * level). Attack 43 at level 2
                // against defence 30 at level 1: gap 13, so (2 + 2) * 13 / (1 + 2) = 17, plus 0-3.
                if (getEffectiveStat(5 + attacker * 10) - getEffectiveStat(6 + target * 10) < 10) {
                    damage = getEffectiveStat(5 + attacker * 10) * getEffectiveStat(5 + attacker * 10) / (getEffectiveStat(6 + target * 10) * 3) + randomInt(stats[attacker * 10] * 2);
                } else {
                    damage = (stats[attacker * 10] + 2) * (getEffectiveStat(5 + attacker * 10) - getEffectiveStat(6 + target * 10)) / (stats[target * 10] + 2)
                            + randomInt(stats[attacker * 10] * 2);
                }
                // Physical skills 1-3 multiply by 4/3, 8/5 and 23/10; a plain attack doubles when
                // randomInt(999) is below the attacker's agility.
                if (action == 1) {
                    damage = damage * 4 / 3;
                }
                if (action == 2) {
                    damage = damage * 8 / 5;
                }
                if (action == 3) {
                    damage = damage * 23 / 10;
                }
                if (action == 0 && randomInt(999) < getEffectiveStat(9 + attacker * 10)) {
                    damage *= 2;
                }
                // The floor of 1 comes before the other rules: defence above 250 forces 1, and
                // enemy types above 26 divide every hit in that battle by 3, in both directions.
                if (damage < 1) {
                    damage = 1;
                }
                if (getEffectiveStat(6 + target * 10) > 250) {
                    damage = 1;
                }
                if (enemyType > 26) {
                    damage /= 3;
                }
            }
            damageValue = (short) damage;
            frameDelay(500);
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
        } else if (action > 9 && action <= 13) {
            attackPose[attacker] = 2;
            frameDelay(500);
            short oldHeroHp = stats[2];
            short oldPartnerHp = stats[12];
            // Skills 10 and 11 heal one target by 1/5 or 5/5 of max HP, 12 and 13 both members by
            // 7/20 or 12/20; skill 12 on a hero with 45 max HP adds 45 * 7 / 20 = 15.
            if (action <= 11) {
                stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
            }
            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }
            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }
            short heroGain = (short) (stats[2] - oldHeroHp);
            short partnerGain = (short) (stats[12] - oldPartnerHp);
            if (heroGain > 0) {
                damageValue = heroGain;
                damageSlot = 1;
                frameDelay(500);
            }
            if (partnerGain > 0) {
                damageValue = partnerGain;
                damageSlot = 4;
                frameDelay(500);
            }
        } else {
            if (action > 13) {
                enemyLunge = 0;
            }
            // Effect frames play for magic ids 4-9; other ids, including enemy skills above 13,
            // show none.
            if (action <= 13) {
                switch (action) {
                    case 4:
                        effectFrame = 15;
                        break;
                    case 5:
                        effectFrame = 16;
                        break;
                    case 6:
                    case 7:
                        effectFrame = 17;
                        break;
                    case 8:
                        effectFrame = 18;
                        break;
                    case 9:
                        effectFrame = 19;
                        break;
                    default:
                        break;
                }
            }
            attackPose[attacker] = 2;
            frameDelay(500);
            effectFrame = 0;
            int damage;
            // Magic uses magic attack times SKILL_POWER against magic defence: magic attack 45,
            // power 1 and magic defence 20 give a gap of 25, so 45 * 25 * 2 / (20 * 5) = 22 plus
            // randomInt(2 * level). A gap under 10 uses the squared form; enemy type 30 divides by
            // 3.
            if (getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] - getEffectiveStat(8 + target * 10) < 10) {
                damage = getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] * getEffectiveStat(7 + attacker * 10) / (getEffectiveStat(8 + target * 10) * 3)
                        + randomInt(stats[attacker * 10] * 2);
            } else {
                damage = getEffectiveStat(7 + attacker * 10) * (getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] - getEffectiveStat(8 + target * 10)) * 2
                        / (getEffectiveStat(8 + target * 10) * 5) + randomInt(stats[attacker * 10] * 2);
            }
            if (enemyType == 30) {
                damage /= 3;
            }
            damageValue = (short) damage;
            damageSlot = (byte) (target * 3);
            frameDelay(500);
            stats[2 + 10 * target] -= damageValue;
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
            if (action > 22) {
                // These skills also hit the other party member.
                damageSlot = (byte) ((1 - target) * 3);
                // The second hit repeats the magic formula against the other member's magic
                // defence and is shown at that member's spot.
                int splash;
                if (getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] - getEffectiveStat(8 + (1 - target) * 10) < 10) {
                    splash = getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] * getEffectiveStat(7 + attacker * 10)
                            / (getEffectiveStat(8 + (1 - target) * 10) * 3) + randomInt(stats[attacker * 10] * 2);
                } else {
                    splash = getEffectiveStat(7 + attacker * 10) * (getEffectiveStat(7 + attacker * 10) * SKILL_POWER[action] - getEffectiveStat(8 + (1 - target) * 10)) * 2
                            / (getEffectiveStat(8 + (1 - target) * 10) * 5) + randomInt(stats[attacker * 10] * 2);
                }
                if (enemyType == 30) {
                    splash /= 3;
                }
                damageValue = (short) splash;
                frameDelay(500);
                stats[2 + 10 * (1 - target)] -= damageValue;
                if (stats[2 + 10 * (1 - target)] < 0) {
                    stats[2 + 10 * (1 - target)] = 0;
                }
            }
        }
        // Visual state clears and one more 500 ms frame shows, so the result rests before the next
        // actor.
        attackPose[attacker] = 0;
        enemyLunge = 0;
        damageSlot = -1;
        castingSkill = 0;
        frameDelay(500);
    }

    /**
     * Ends a battle with outcome 0 victory, 1 defeat or 2 escape; -1 also sets partySize to 2.
     * Escape returns straight to the map with both members at 1 HP or more; defeat starts the
     * countdown in paint; victory fills rewardLines and leaves battleState 4 for the result
     * screen.
     */
    private void endBattle(int outcome) {
        if (outcome == -1) {
            partySize = 2;
        }
        battleResult = (byte) outcome;
        battleState = 4;
        if (outcome == 2) {
            frameDelay(500);
            screen = 1;
            if (stats[2] == 0) {
                stats[2] = 1;
            }
            if (stats[12] == 0) {
                stats[12] = 1;
            }
            frameDelay(200);
        } else if (outcome == 1) {
            this.gameOver = true;
            repaint();
        } else {
            actingMember = 0;
            targetMarker = 0;
            this.statusMember = 0;
            rewardLines = new String[10];
            rewardLineCount = 0;
            // rewardLines[0] is the experience line and each later line follows an increment of
            // rewardLineCount; the last increment turns the final index into a count, so
            // experience and gold alone give 2.
            rewardLines[0] = new StringBuffer().append("獲得").append(ENEMY_EXP[enemyType]).append("點經驗值").toString();
            stats[30] += ENEMY_EXP[enemyType];
            if (stats[30] > 28000) {
                stats[30] = 28000;
            }
            if (activeMembers == 1) {
                stats[31] += ENEMY_EXP[enemyType];
            }
            if (stats[31] > 28000) {
                stats[31] = 28000;
            }
            byte levelUps = checkLevelUps();
            if (levelUps % 2 == 1) {
                rewardLineCount++;
                rewardLines[rewardLineCount] = "江隨雲升級";
            }
            if (levelUps >= 2) {
                rewardLineCount++;
                rewardLines[rewardLineCount] = "吉魯升級";
            }
            gold += ENEMY_REWARD[enemyType] / 320;
            if (gold > 9999) {
                gold = 9999;
            }
            rewardLineCount++;
            rewardLines[rewardLineCount] = new StringBuffer().append("獲得").append(ENEMY_REWARD[enemyType] / 320).append("金幣").toString();
            // A reward value of 1000 would give 1000 / 320 = 3 gold and drop id 1000 % 32 = 8. Id
            // 0 means no drop; types above 18 always drop, others 40% of the time.
            int drop = ENEMY_REWARD[enemyType] % itemCounts.length;
            if (drop > 0 && (enemyType > 18 || randomInt(10) < 4)) {
                itemCounts[drop]++;
                if (itemCounts[drop] > 99) {
                    itemCounts[drop] = 99;
                }
                rewardLineCount++;
                rewardLines[rewardLineCount] = new StringBuffer().append("獲得").append(itemNames[drop]).toString();
            }
            rewardLineCount++;
        }
    }

    /**
     * Draws a track line and a thumb sized visible / (above + below + visible) of h, offset by the
     * share of rows above. With h 90, 6 visible of 12 and 3 above: thumb 45, offset (90 - 45) * 3
     * / 6 = 22.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int w, int h, int above, int below, int visible) {
        int thumb = h * visible / (above + below + visible);
        g.setColor(10608633);
        g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
        int offset = (h - thumb) * above / (above + below);
        g.setColor(5767168);
        g.fillRect(x, y + offset, w, thumb);
    }

    /**
     * Draws the framed panel used by menus from (sX, sY) to (dX, dY): border fill, inner fill 3
     * pixels in, outlines, and corner squares of 6 then 4 pixels. addBg first fills behind it one
     * pixel wider.
     */
    public static void drawPanel(Graphics g, int sX, int sY, int dX, int dY, boolean addBg) {
        if (addBg) {
            g.setColor(0);
            g.fillRect(sX, sY, dX - sX + 1, dY - sY);
        }
        g.setColor(5767168);
        g.fillRect(sX, sY, dX - sX, dY - sY);
        g.setColor(16777215);
        g.fillRect(sX + 3, sY + 3, dX - sX - 6, dY - sY - 6);
        g.setColor(7406351);
        g.drawRect(sX, sY, dX - sX, dY - sY);
        g.drawRect(sX + 3, sY + 3, dX - sX - 6, dY - sY - 6);
        g.fillRect(sX - 1, sY - 1, 6, 6);
        g.fillRect(dX - 4, sY - 1, 6, 6);
        g.fillRect(sX - 1, dY - 4, 6, 6);
        g.fillRect(dX - 4, dY - 4, 6, 6);
        g.setColor(5767168);
        g.fillRect(sX, sY, 4, 4);
        g.fillRect(dX - 3, sY, 4, 4);
        g.fillRect(sX, dY - 3, 4, 4);
        g.fillRect(dX - 3, dY - 3, 4, 4);
    }

    /**
     * Fills the highlight bar behind a selected row.
     */
    private static void fillBox(Graphics g, int sX, int sY, int dX, int dY) {
        g.setColor(10295192);
        g.fillRect(sX, sY, dX - sX, dY - sY);
    }

    /**
     * Draws a vertical menu centred on (x, y): width is the longest label length times one CJK
     * glyph, rows are fontHeight + 4 high, and the selected row gets a highlight bar with its
     * label one pixel up and left in the highlight colour. back adds the panel around it.
     */
    public static void drawMenu(Graphics g, String[] labels, int selected, int x, int y, boolean back) {
        int rowHeight = fontHeight + 4;
        int maxWidth = 0;
        for (byte k = 0; k < labels.length; k++) {
            if (labels[k].length() > maxWidth) {
                maxWidth = labels[k].length();
            }
        }
        maxWidth *= FONT.charWidth('勇');
        if (back) {
            drawPanel(g, x - (maxWidth >> 1) - 11, y - (rowHeight * labels.length >> 1) - 10, x + (maxWidth >> 1) + 10,
                    y + (rowHeight * labels.length >> 1) + 10, false);
        }
        int highlightY = y - (rowHeight * labels.length >> 1) - 10 + selected * rowHeight + 10;
        fillBox(g, x - (maxWidth >> 1) - 6, highlightY, x + (maxWidth >> 1) + 5, highlightY + rowHeight + 1);
        for (byte k = 0; k < labels.length; k++) {
            int rowY = y - (rowHeight * labels.length >> 1) - 10 + k * rowHeight + 13;
            if (k == selected) {
                g.setColor(9800176);
                g.drawString(labels[k], x - 1, rowY - 1, 17);
            } else {
                g.setColor(0);
                g.drawString(labels[k], x, rowY, 17);
            }
        }
    }

    /**
     * Draws the skill list of the member in menuCursor in a centred panel with portrait and
     * current and max morale; skills costing more than current morale use the warning colour.
     */
    private void paintSkillList(Graphics g) {
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);
        uiSprites.draw(g, 20, -12, 57);
        if (partySize == 2) {
            uiSprites.draw(g, 8, 39, 4);
        }
        g.setColor(0);
        g.drawString(new StringBuffer("士氣:").append(stats[menuCursor * 10 + 4]).append('/')
                .append(stats[menuCursor * 10 + 3]).toString(), 82, 26, 20);
        g.setColor(9800176);
        g.drawString(menuCursor == 0 ? "江隨雲" : "吉魯", 82, 6, 20);
        int length = skillList.length;
        int first = listCursor - 1;
        // Rows are listHeight / fontHeight, one fewer on an exact fit, spread evenly: a 90-pixel
        // list gives 6 rows of 15 with a 14-pixel font, or 5 rows of 18 with a 15-pixel font.
        int listHeight = panelHeight - 60;
        int visible = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            visible--;
        }
        int rowHeight = listHeight / visible;
        if (first > length - visible) {
            first = length - visible;
        }
        if (first < 0) {
            first = 0;
        }
        int highlightY = (listCursor - first) * rowHeight + 53;
        fillBox(g, 10, highlightY, panelWidth - 14, highlightY + rowHeight + 1);
        for (byte row = 0; row < visible && first + row < length; row++) {
            if (SKILL_COST[skillList[first + row]] > stats[4 + menuCursor * 10]) {
                g.setColor(16275456);
            } else if (first + row == listCursor) {
                g.setColor(9800176);
            } else {
                g.setColor(0);
            }
            g.drawString(skillNames[skillList[first + row]], 14, row * rowHeight + 56, 20);
            g.drawString(Integer.toString(SKILL_COST[skillList[first + row]]), panelWidth - 20, row * rowHeight + 56, 24);
        }
        if (length > visible) {
            drawScrollBar(g, panelWidth - 10, 54, 3, listHeight, listCursor, length - first - visible, visible);
        }
    }

    /**
     * Draws the top battle panel: HP and morale of statusMember, the four command icons at their
     * packed positions, and, for selected 0-3, the highlighted icon and command name. Icons are
     * drawn last to first, skipping the selected one, which drawSelectedCommand draws.
     */
    private void paintCommandPanel(Graphics g, int active, int selected) {
        int y = 0;
        int shift = 90;
        drawPanel(g, 0, y, 174, 56, true);
        g.setColor(9800176);
        g.drawString("命:", 98, y + 2 + (220 - y - 2 - (FONT.getHeight() << 1) - 2 >> 1) - shift + 14, 20);
        g.drawString("氣:", 98,
                y + 2 + (220 - y - 2 - (FONT.getHeight() << 1) - 2 >> 1) - shift + 14 + FONT.getHeight() + 2, 20);
        g.setColor(16275456);
        g.drawString(new StringBuffer().append(Integer.toString(stats[this.statusMember * 10 + 2])).append('/')
                .append(Integer.toString(stats[this.statusMember * 10 + 1])).toString(), 118,
                y + 2 + (220 - y - 2 - (FONT.getHeight() << 1) - 2 >> 1) - shift + 10, 20);
        g.drawString(new StringBuffer().append(Integer.toString(stats[this.statusMember * 10 + 4])).append('/')
                .append(Integer.toString(stats[this.statusMember * 10 + 3])).toString(), 118,
                y + 2 + (220 - y - 2 - (FONT.getHeight() << 1) - 2 >> 1) + FONT.getHeight() + 2 - shift + 10, 20);
        for (int i = 3; i >= 0; i--) {
            if (i != selected) {
                uiSprites.draw(g, i + 27, battleIconPositions[i] >> 16, (battleIconPositions[i] & 0xffff) - 130, 3, false);
            }
        }
        if (selected >= 0) {
            drawSelectedCommand(g, selected);
            g.drawString(battleCommandNames[selected], 3, 3, 20);
        }
    }

    // Draws the highlighted battle command icon with a blinking frame.
    private void drawSelectedCommand(Graphics g, int command) {
        int frame = 27 + command;
        int lift = 130;
        uiSprites.draw(g, frame, battleIconPositions[command] >> 16, (battleIconPositions[command] & 0xffff) - lift, 3, false);
        if (blink) {
            g.setColor(5767168);
            g.drawRect((battleIconPositions[command] >> 16) - 12, (battleIconPositions[command] & 0xffff) - 12 - lift, 23, 23);
            g.drawRect((battleIconPositions[command] >> 16) - 11, (battleIconPositions[command] & 0xffff) - 11 - lift, 21, 21);
        }
        // blink flips on every call, so the frame shows on alternate paints.
        blink = !blink;
    }

    /**
     * Previews a heal outside battle: current and resulting HP per member with the same twentieths
     * table as menuState 7 in handleGameKey, one highlighted row for skills 10 and 11 and both
     * rows for 12 and 13.
     */
    private void paintSkillDetail(Graphics g) {
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
        g.setColor(0);
        g.drawString("法術", 15, 40, 20);
        g.setColor(9800176);
        g.drawString(skillNames[selectedEntry], 60, 40, 20);
        int percent = 0;
        if (selectedEntry == 10) {
            percent = 4;
        }
        if (selectedEntry == 11) {
            percent = 16;
        }
        if (selectedEntry == 12) {
            percent = 7;
        }
        if (selectedEntry == 13) {
            percent = 12;
        }
        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
        if (heroHp > stats[1]) {
            heroHp = stats[1];
        }
        if (partnerHp > stats[11]) {
            partnerHp = stats[11];
        }
        int rowHeight = fontHeight + 4;
        if (selectedEntry <= 11) {
            int highlightY = 57 + healTarget * rowHeight;
            fillBox(g, -2, highlightY, panelWidth + 2, highlightY + fontHeight + 5);
            g.setColor(healTarget == 0 ? 9800176 : 0);
            g.drawString(new StringBuffer().append("江隨雲 命: ").append(stats[2]).append("->")
                    .append(heroHp).toString(), 2, 60, 20);
            g.setColor(healTarget == 1 ? 9800176 : 0);
            g.drawString(new StringBuffer().append("吉魯 命: ").append(stats[12]).append("->")
                    .append(partnerHp).toString(), 2, 60 + rowHeight, 20);
        } else {
            fillBox(g, -2, 57, panelWidth + 2, 72 + rowHeight);
            g.setColor(9800176);
            g.drawString(new StringBuffer().append("江隨雲 命:").append(stats[2]).append("->")
                    .append(heroHp).toString(), 2, 60, 20);
            g.drawString(new StringBuffer().append("哮天犬 命:").append(stats[12]).append("->")
                    .append(partnerHp).toString(), 2, 60 + rowHeight, 20);
        }
    }

    /**
     * Shows the pre-wrapped network error text in a full-screen panel with a back label.
     */
    private void paintNetworkError(Graphics g) {
        drawPanel(g, 0, 0, 174, 218, true);
        g.setColor(0);
        g.drawString("出錯了", 88, 9, 17);
        for (int i = 0; i < networkErrorLines.length; i++) {
            g.drawString(networkErrorLines[i], 9, 26 + i * fontHeight, 20);
        }
        g.setColor(9800176);
        g.drawString("返回", 173, 217, 40);
    }

    /**
     * Blacks out the first 2 * fadeLevel lines of each 8-line band across 28 bands (224 lines,
     * covering all 220): level 1 darkens 2 of 8, level 4 all of them.
     */
    private void paintFade(Graphics g) {
        g.setColor(0);
        for (byte row = 0; row < 28; row++) {
            for (byte line = 0; line <= (fadeLevel << 1) - 1; line++) {
                int y = (row << 3) + line;
                g.drawLine(0, y, 176, y);
            }
        }
    }

    /**
     * Shows the chapter number, chapter + 1, and a bar of loadProgress / 3 pixels out of 120.
     */
    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("第").append(chapter + 1).append("章節").toString(), 88,
                55, 17);
        g.drawString("請稍等...", 88, 110, 17);
        g.setColor(16777215);
        g.fillRect(28, 180, 120, 7);
        g.setColor(5767168);
        g.fillRect(28, 180, loadProgress / 3, 7);
    }

    /**
     * Centres a one-line panel 12 pixels wider than the text: text width 60 gives x from (176 -
     * 72) / 2 = 52 to (176 + 72) / 2 = 124.
     */
    public static void drawCenteredMessage(Graphics g, String text) {
        drawPanel(g, 176 - FONT.stringWidth(text) - 12 >> 1, 220 - fontHeight - 10 >> 1, 176 + FONT.stringWidth(text) + 12 >> 1,
                220 + fontHeight + 10 >> 1, false);
        g.setColor(0);
        g.drawString(text, 88, 220 - fontHeight >> 1, 17);
    }

    /**
     * Shows the names of member's three equipped items, slots 3 * member plus 0, 1 and 2, under
     * the party header.
     */
    private void paintEquipment(Graphics g, int member) {
        paintPartyHeader(g, member);
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        int left = 15;
        int top = 20;
        uiSprites.draw(g, 27, left, top + 55);
        uiSprites.draw(g, 23, left - 5, top + 48 + 38 + 10);
        uiSprites.draw(g, 24, left - 5, top + 48 + 59 + 17);
        g.setColor(0);
        g.drawString("武器：", left + 20, top + 9, 20);
        g.drawString("身體：", left + 20, top + 35, 20);
        g.drawString("飾品：", left + 20, top + 60, 20);
        g.setColor(9800176);
        int labelWidth = FONT.stringWidth("武器：") + 3;
        g.drawString(itemNames[equipment[0 + member * 3]], left + 9 + labelWidth, top + 9, 20);
        g.drawString(itemNames[equipment[1 + member * 3]], left + 9 + labelWidth, top + 35, 20);
        g.drawString(itemNames[equipment[2 + member * 3]], left + 9 + labelWidth, top + 60, 20);
    }

    /**
     * Draws the centred panel with a portrait and the name and level of each member, highlighting
     * member.
     */
    private void paintPartyHeader(Graphics g, int member) {
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth, panelHeight, true);
        uiSprites.draw(g, member == 0 ? 20 : 8, 5, 8, 20, false);
        g.setColor(member == 0 ? 9800176 : 0);
        g.drawString("江隨雲", 50, 5, 20);
        g.drawString(new StringBuffer().append(stats[0]).append("級").toString(), panelWidth - 12, 5, 24);
        if (partySize == 2) {
            g.setColor(member == 1 ? 9800176 : 0);
            g.drawString("吉魯", 50, 5 + fontHeight + 1, 20);
            g.drawString(new StringBuffer().append(stats[10]).append("級").toString(), panelWidth - 12, 5 + fontHeight + 1,
                    24);
        }
    }

    /**
     * Lists member's HP and morale as stored, and attack to agility including equipment through
     * getEffectiveStat.
     */
    private void paintCharStats(Graphics g, int member) {
        paintPartyHeader(g, member);
        int leftX = 7;
        int rightX = 82;
        int top = 42;
        int lineHeight = 19;
        g.setColor(0);
        StringBuffer buffer = new StringBuffer();
        g.drawString(buffer.append("生命: ").append(stats[member * 10 + 2]).append('/').append(stats[member * 10 + 1])
                .toString(), leftX, top + lineHeight, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("士氣: ").append(stats[member * 10 + 4]).append('/').append(stats[member * 10 + 3])
                .toString(), leftX, top + lineHeight * 2, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("攻擊: ").append(getEffectiveStat(member * 10 + 5)).toString(), leftX, top + lineHeight * 3, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("防禦: ").append(getEffectiveStat(member * 10 + 6)).toString(), leftX, top + lineHeight * 4, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("魔攻: ").append(getEffectiveStat(member * 10 + 7)).toString(), rightX, top + lineHeight, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("魔防: ").append(getEffectiveStat(member * 10 + 8)).toString(), rightX, top + lineHeight * 2, 20);
        buffer.setLength(0);
        g.drawString(buffer.append("敏捷: ").append(getEffectiveStat(member * 10 + 9)).toString(), rightX, top + lineHeight * 3, 20);
    }

    /**
     * Shows an item's name, count, price and wrapped description. tab -1 derives the tab from the
     * id: below 9 weapons, below 15 body, below 20 accessories, else medicine. showActions adds
     * the action box, labelled use for tab 3 and equip otherwise, and shorter field labels.
     */
    private void paintItemDetail(Graphics g, boolean showActions, byte item, int tab) {
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        if (tab == -1) {
            if (item < 9) {
                tab = 0;
            } else if (item < 15) {
                tab = 1;
            } else if (item < 20) {
                tab = 2;
            } else {
                tab = 3;
            }
        }
        drawPanel(g, 0, 0, panelWidth, panelHeight, false);
        int lineHeight = fontHeight + 1;
        int charWidth = FONT.charWidth('勇');
        int boxX = 74;
        int boxY = 6;
        int boxWidth = charWidth * 3 + 10;
        if (showActions) {
            g.setColor(5767168);
            g.drawRect(boxX, boxY, boxWidth, (fontHeight << 1) + 7);
            g.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
            g.drawString(tab == 3 ? "使 用" : "裝 備", boxX + (boxWidth >> 1), 8, 17);
            int rowY = boxY + fontHeight + 3;
            fillBox(g, boxX + 2, rowY, boxX + boxWidth - 3, rowY + fontHeight + 1);
            g.setColor(9800176);
            g.drawString("江隨雲", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
        }
        int nameY = 5;
        g.setColor(9800176);
        if (charWidth < 14) {
            g.drawString(itemNames[item], 30, nameY, 20);
        } else {
            g.drawString(itemNames[item], 15, nameY, 20);
        }
        g.setColor(0);
        g.drawString(new StringBuffer().append(showActions ? "數量:" : "擁有數量:")
                .append(String.valueOf(itemCounts[item])).toString(), 5, nameY + lineHeight + 10, 20);
        g.drawString(new StringBuffer().append(showActions ? "價格:" : "購買價格:")
                .append(String.valueOf(itemPrices[item])).toString(), 5, nameY + (lineHeight << 1) + 10, 20);
        String[] lines = wrapText(itemDescriptions[item], panelWidth - 8, FONT, '\n');
        for (int k = 0; k < lines.length; k++) {
            g.drawString(lines[k], 4, k * fontHeight + 70, 20);
        }
    }

    /**
     * Draws help page helpPage, 0 story and 1 controls, with soft key labels; the wipe overlay
     * runs until wipeProgress passes 88, and repaint keeps the screen animating.
     */
    private void paintHelp(Graphics g) {
        int y = 5;
        int lineHeight = fontHeight + 3;
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        g.setColor(5767168);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString(helpTitles[helpPage], 88, y, 17);
        if (helpPage == 0) {
            g.drawString("隋末唐初,少林13棍僧介", 88, y + lineHeight, 17);
            g.drawString("入天下爭霸,勇救唐王,", 88, y + lineHeight * 2, 17);
            g.drawString("少林成為武林魁首,與", 88, y + lineHeight * 3, 17);
            g.drawString("少林抗衡勢力惟天山", 88, y + lineHeight * 4, 17);
            g.drawString("派,大弟子夏侯鋒武藝", 88, y + lineHeight * 5, 17);
            g.drawString("遠超同門，但江隨雲", 88, y + lineHeight * 6, 17);
            g.drawString("天資聰慧,隱隱有與", 88, y + lineHeight * 7, 17);
            g.drawString("夏侯鋒並駕齊驅之勢", 88, y + lineHeight * 8, 17);
        } else if (helpPage == 1) {
            g.drawString("不同視角控制移動方向", 88, y + lineHeight, 17);
            g.drawString("1,4鍵作用相同", 88, y + lineHeight * 2, 17);
            g.drawString("2,3鍵作用相同", 88, y + lineHeight * 3, 17);
            g.drawString("6,9鍵作用相同", 88, y + lineHeight * 4, 17);
            g.drawString("7,8鍵作用相同", 88, y + lineHeight * 5, 17);
            g.drawString("確認鍵：觸發劇情", 88, y + lineHeight * 6, 17);
            g.drawString("左軟鍵：調出菜單", 88, y + lineHeight * 7, 17);
            g.drawString("右軟鍵：調出劇情", 88, y + lineHeight * 8, 17);
        }
        g.drawString("翻頁", 5, 220 - lineHeight - 3, 0);
        g.drawString("返回", 141, 220 - lineHeight - 3, 0);
        if (this.wipeProgress <= 88) {
            wipeOut(g);
        }
        repaint();
    }

    /**
     * Draws the inventory when shop is below 0, with Menu tabs, otherwise that shop. For a shop it
     * rebuilds itemList on every paint, all ids for shops 0-3 and owned ids for shop 4, over first
     * to last - 1, so purchases and sales show at once. Unaffordable items use the warning colour,
     * and shop 4 shows half prices.
     */
    private void paintItemList(Graphics g, int shop) {
        g.translate(176 - panelWidth >> 1, 220 - panelHeight >> 1);
        if (shop < 0) {
            Menu.paint(g, false);
        } else {
            itemList = collectItems(shopFirstItem[shop], shopLastItem[shop] - 1, shop < 4);
            drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(5767168);
            g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            g.setColor(0);
            g.drawString(shopTitles[shop], 3, 6, 20);
            String goldText = Integer.toString(gold);
            int goldWidth = FONT.stringWidth(goldText);
            uiSprites.draw(g, 21, panelWidth - goldWidth - 20, 6, 20, false);
            g.drawString(goldText, panelWidth - goldWidth - 5, 6, 20);
        }
        int first = listCursor - 1;
        int listHeight = panelHeight - 38;
        int visible = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            visible--;
        }
        int rowHeight = listHeight / visible;
        if (itemList.length != 0) {
            // The window starts one row above the cursor and is clamped so it never runs past the
            // end.
            if (first + visible > itemList.length) {
                first = itemList.length - visible;
            }
            if (first < 0) {
                first = 0;
            }
            for (int k = 0; k < visible; k++) {
                int rowY = 32 + k * rowHeight;
                if (first + k >= itemList.length) {
                    break;
                }
                if (first + k == listCursor) {
                    fillBox(g, 7, 29 + k * rowHeight, panelWidth - 5, 29 + k * rowHeight + fontHeight + 5);
                }
                g.setColor(first + k == listCursor ? 9800176 : 0);
                if (first + k == listCursor && shop >= 0) {
                    g.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    g.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    g.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                if (shop >= 0 && shop < 4 && itemPrices[itemList[first + k]] > gold) {
                    g.setColor(16275456);
                }
                if (shop < 0) {
                    g.drawString(itemNames[itemList[first + k]], 8, rowY, 20);
                    g.drawString(Integer.toString(itemCounts[itemList[first + k]]), panelWidth - 22, rowY, 20);
                } else {
                    g.drawString(new StringBuffer().append(itemNames[itemList[first + k]]).append(" (")
                            .append(itemCounts[itemList[first + k]]).append(")").toString(), 8, rowY, 20);
                    g.drawString(Integer.toString(shop == 4 ? itemPrices[itemList[first + k]] >> 1 : itemPrices[itemList[first + k]]),
                            panelWidth - 22, rowY, 24);
                }
            }
        } else {
            g.setColor(0);
            g.drawString("空", panelWidth >> 1, 50, 17);
        }
        if (itemList.length > visible) {
            drawScrollBar(g, panelWidth - 7, 32, 3, listHeight, first, itemList.length - first - 5, 5);
        }
    }

    /**
     * Animates the title: the role image on alternate paints, the title text sliding down to y 10,
     * arrows beside the menu label every seventh paint, and repaint to keep it running.
     */
    private void paintTitle(Graphics g) {
        g.drawImage(titleImage, 0, 0, 0);
        if (blink) {
            g.drawImage(roleImage, 0, 0, 0);
        }
        blink = !blink;
        g.drawImage(titleTextImage, 88, titleTextY, 17);
        if (titleTextY < 10) {
            titleTextY++;
        }
        if (titleSlideX > 27) {
            titleSlideX--;
        }
        frameCounter++;
        if (frameCounter % 7 == 0) {
            g.drawImage(arrowImage, (176 - menuLabelsImage.getWidth()) / 2 - menuLabelsImage.getHeight() / 6, 186, 20);
            drawMirrored(g, arrowImage, (176 - menuLabelsImage.getWidth()) / 2 + menuLabelsImage.getWidth() + 3, 186, 20);
        }
        // The label strip holds six entries; clip to the selected one.
        g.setClip((176 - menuLabelsImage.getWidth()) / 2, 186, menuLabelsImage.getWidth(), menuLabelsImage.getHeight() / 6);
        // Shifting the strip up by titleCursor sixths of its height brings that label into the
        // clip.
        g.drawImage(menuLabelsImage, (176 - menuLabelsImage.getWidth()) / 2, 186 - titleCursor * menuLabelsImage.getHeight() / 6, 20);
        g.setClip(0, 0, 176, 220);
        repaint();
    }

    /**
     * Draws the about screen with the same wipe overlay and repaint loop as paintHelp.
     */
    private void paintAbout(Graphics g) {
        int y = 10;
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        g.setColor(5767168);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString("關於", 88, y, 17);
        g.drawString("代理商:示範遊戲發", 88, y + fontHeight, 17);
        g.drawString("行商", 88, y + fontHeight * 2, 17);
        g.drawString("客服電話:", 88, y + fontHeight * 3, 17);
        g.drawString("(00)12345678", 88, y + fontHeight * 4, 17);
        g.drawString("客服油箱:", 88, y + fontHeight * 5, 17);
        g.drawString("service@mail.example", 88, y + fontHeight * 6, 17);
        g.drawString("公司網址:", 88, y + fontHeight * 7, 17);
        g.drawString("www.game.example", 88, y + fontHeight * 8, 17);
        g.drawString("返回", 141, 220 - fontHeight - 4, 0);
        if (this.wipeProgress <= 88) {
            wipeOut(g);
        }
        repaint();
    }

    /**
     * Draws image flipped left to right.
     */
    private void drawMirrored(Graphics g, Image image, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /**
     * Grows white bars from both edges one pixel per call; paint switches to the title once
     * wipeProgress passes 88.
     */
    public void wipeIn(Graphics g) {
        this.wipeProgress++;
        g.setColor(16777215);
        g.fillRect(0, 0, this.wipeProgress, 176);
        g.fillRect(176 - this.wipeProgress, 0, 176, 220);
    }

    /**
     * Shrinks white bars outward from the centre one pixel per call, revealing the screen over 89
     * calls.
     */
    public void wipeOut(Graphics g) {
        this.wipeProgress++;
        g.setColor(16777215);
        g.fillRect(0, 0, 88 - this.wipeProgress, 220);
        g.fillRect(88 + this.wipeProgress, 0, 176, 220);
    }

    /**
     * Scans the current stage's events in order and starts each active one (state 0 or more) whose
     * conditions hold. A script that finishes lets the scan go on to later events, while one that
     * waits for input stops it. Facing and last defeated enemy reset at each event start, so later
     * events in the scan no longer see them.
     */
    private void updateWalkTriggers() {
        if (this.activeEvent >= 0) {
            return;
        }
        byte stageIndex = currentStage;
        byte count = stages[stageIndex].eventCount;
        for (byte i = 0; i < count; i++) {
            if (stages[stageIndex].eventStates[i] >= 0 && checkConditions(stageIndex, i)) {
                this.activeEvent = i;
                eventStep = 0;
                facingX = -1;
                facingY = -1;
                lastDefeatedEnemy = -1;
                if (!runEvent(stageIndex, false)) {
                    return;
                }
            }
        }
    }

    /**
     * True when every condition of event holds, an empty list included, and only while the last
     * recorded position equals the current one. Types: 1 entering the map, 2 player inside an
     * inclusive rectangle, 3 fire-key facing tile equals conditionX and conditionY, 4 flag
     * conditionX equals conditionY > 0, 5 last defeated enemy equals conditionX; other types pass.
     */
    private boolean checkConditions(int stageIndex, byte event) {
        if (lastPlayerX == this.playerX && lastPlayerY == this.playerY) {
            for (byte i = 0; i < stages[stageIndex].eventConditions[event].length; i++) {
                byte condition = stages[stageIndex].eventConditions[event][i];
                switch (stages[stageIndex].conditionTypes[condition]) {
                    case 1:
                        if (!enteringMap) {
                            return false;
                        }
                        break;
                    case 2:
                        if (this.playerX <= stages[stageIndex].conditionMaxX[condition] && this.playerX >= stages[stageIndex].conditionX[condition]
                                && this.playerY <= stages[stageIndex].conditionMaxY[condition] && this.playerY >= stages[stageIndex].conditionY[condition]) {
                            break;
                        }
                        return false;
                    case 3:
                        if (facingX != stages[stageIndex].conditionX[condition]) {
                            return false;
                        }
                        if (facingY != stages[stageIndex].conditionY[condition]) {
                            return false;
                        }
                        break;
                    case 4:
                        if (flags[stages[stageIndex].conditionX[condition]] != stages[stageIndex].conditionY[condition] > 0) {
                            return false;
                        }
                        break;
                    case 5:
                        if (lastDefeatedEnemy != stages[stageIndex].conditionX[condition]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    // Runs script commands of the active event; false means it waits for input.
    private boolean runEvent(int stageIndex, boolean advance) {
        if (advance) {
            // advance steps past the command that was waiting for input.
            eventStep++;
        }
        while (eventStep < stages[stageIndex].scripts[this.activeEvent].length) {
            byte command = stages[stageIndex].scripts[this.activeEvent][eventStep];
            dialogPage = 0;
            switch (stages[stageIndex].commandTypes[command]) {
                // Type 1 ends the chapter: in chapter 2 it returns to the title; otherwise it
                // autosaves in slot chapter + 101, fades out, loads the next chapter and shows
                // screen 15 on failure. loadGame restarts such a save at slot % 100, so 101
                // restarts chapter 1 without map state.
                case 1:
                    if (chapter == 2) {
                        loadTitleAssets();
                        return false;
                    }
                    stepCounter = -5;
                    autoSaving = 1;
                    frameDelay(300);
                    saveGame((byte) (chapter + 101));
                    autoSaving = 0;
                    fadeLevel = 1;
                    while (fadeLevel <= 4) {
                        frameDelay(100);
                        fadeLevel++;
                    }
                    fadeLevel = 0;
                    screen = 14;
                    Stage.tileSheet = null;
                    fadeLevel = 4;
                    while (fadeLevel >= 0) {
                        frameDelay(100);
                        fadeLevel--;
                    }
                    try {
                        loadChapter((byte) (chapter + 1));
                    } catch (IOException e) {
                        screen = 15;
                    }
                    repaint();
                    return false;
                case 2:
                    flags[stages[stageIndex].commandArg1[command]] = stages[stageIndex].commandArg2[command] != 0;
                    break;
                // Type 3 moves the player to stage arg1 at arg2, arg3 facing arg4 and ends the
                // event, dropping later commands. A negative x puts the camera on fixed tiles for
                // stages 1 and 2. Entry triggers run only when the stage changed.
                case 3: {
                    stepCounter = -5;
                    byte previousStage = currentStage;
                    currentStage = stages[previousStage].commandArg1[command];
                    this.playerX = stages[previousStage].commandArg2[command];
                    this.playerY = stages[previousStage].commandArg3[command];
                    lastPlayerX = this.playerX;
                    lastPlayerY = this.playerY;
                    playerDirection = stages[previousStage].commandArg4[command];
                    enteringMap = true;
                    prepareStage(currentStage);
                    if (this.playerX >= 0) {
                        stages[currentStage].cameraX = this.playerX;
                        stages[currentStage].cameraY = this.playerY;
                    } else if (currentStage == 1) {
                        stages[1].cameraX = 3;
                        stages[1].cameraY = 4;
                    } else if (currentStage == 2) {
                        stages[2].cameraY = 5;
                        stages[2].cameraX = 5;
                    }
                    this.activeEvent = -1;
                    if (previousStage != currentStage) {
                        updateWalkTriggers();
                    }
                    frameDelay(200);
                    enteringMap = false;
                    return true;
                }
                // Type 4 walks the player to arg1, arg2 one tile at a time, x first and then y;
                // each tile shows the mid-step and standing poses, 400 ms per tile.
                case 4: {
                    byte targetX = stages[stageIndex].commandArg1[command];
                    byte targetY = stages[stageIndex].commandArg2[command];
                    frameDelay(200);
                    while (this.playerX != targetX) {
                        playerDirection = (byte) (this.playerX > targetX ? 1 : 5);
                        this.playerX += (targetX - this.playerX) / Math.abs(targetX - this.playerX);
                        stages[stageIndex].cameraX = this.playerX;
                        stages[stageIndex].cameraY = this.playerY;
                        frameDelay(200);
                        playerDirection = (byte) (playerDirection == 1 ? 0 : 4);
                        lastPlayerX = this.playerX;
                        frameDelay(200);
                    }
                    while (this.playerY != targetY) {
                        playerDirection = (byte) (this.playerY > targetY ? 3 : 7);
                        this.playerY += (targetY - this.playerY) / Math.abs(targetY - this.playerY);
                        stages[stageIndex].cameraX = this.playerX;
                        stages[stageIndex].cameraY = this.playerY;
                        frameDelay(200);
                        playerDirection = (byte) (playerDirection == 3 ? 2 : 6);
                        lastPlayerY = this.playerY;
                        frameDelay(200);
                    }
                    break;
                }
                // Type 5 pans the camera one tile per 200 ms: to arg1, arg2, or with arg1 -1 to
                // NPC arg2, or with both -1 to the player.
                case 5: {
                    byte targetX = stages[stageIndex].commandArg1[command];
                    byte targetY = stages[stageIndex].commandArg2[command];
                    if (targetX == -1) {
                        if (targetY != -1) {
                            targetX = stages[stageIndex].npcX[targetY];
                            targetY = stages[stageIndex].npcY[targetY];
                        } else {
                            targetX = this.playerX;
                            targetY = this.playerY;
                        }
                    }
                    while (stages[stageIndex].cameraX > targetX) {
                        stages[stageIndex].cameraX--;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].cameraX < targetX) {
                        stages[stageIndex].cameraX++;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].cameraY > targetY) {
                        stages[stageIndex].cameraY--;
                        frameDelay(200);
                    }
                    while (stages[stageIndex].cameraY < targetY) {
                        stages[stageIndex].cameraY++;
                        frameDelay(200);
                    }
                    break;
                }
                // Types 6-8 wait; handleGameKey resumes with advance set on fire or -6.
                case 6:
                    dialogPage = 0;
                    frameDelay(200);
                    return false;
                case 7:
                    dialogPage = 0;
                    frameDelay(200);
                    return false;
                case 8:
                    dialogPage = 0;
                    frameDelay(200);
                    return false;
                // Types 9-11 change a map cell or an NPC's sprite or state.
                case 9:
                    stages[stageIndex].tileMap[stages[stageIndex].commandArg1[command]][stages[stageIndex].commandArg2[command]] = stages[stageIndex].commandArg3[command];
                    frameDelay(200);
                    break;
                case 10:
                    stages[stageIndex].npcSprites[stages[stageIndex].commandArg1[command]] = stages[stageIndex].commandArg2[command];
                    npcCacheIndex = -1;
                    frameDelay(200);
                    break;
                case 11:
                    stages[stageIndex].npcStates[stages[stageIndex].commandArg1[command]] = stages[stageIndex].commandArg2[command];
                    npcCacheIndex = -1;
                    frameDelay(200);
                    break;
                // Type 12 gives gold when arg1 is 40 or more, (arg1 - 40) * 10, so 45 gives 50;
                // otherwise one of item arg1, up to 99.
                case 12:
                    if (stages[stageIndex].commandArg1[command] >= 40) {
                        gold += (stages[stageIndex].commandArg1[command] - 40) * 10;
                        break;
                    }
                    if (itemCounts[stages[stageIndex].commandArg1[command]] < 99) {
                        itemCounts[stages[stageIndex].commandArg1[command]]++;
                    }
                    break;
                // Type 13 starts a battle, but the loop carries on with the following commands at
                // once.
                case 13:
                    startBattle(stages[stageIndex].commandArg1[command], stages[stageIndex].commandArg2[command]);
                    break;
                // Type 14 opens shop arg1 and waits; type 15 waits until something else advances
                // the script.
                case 14:
                    menuState = 9;
                    menuCursor = stages[stageIndex].commandArg1[command];
                    listCursor = 0;
                    return false;
                case 15:
                    return false;
                // Type 17 with arg1 99 levels the partner up to the hero's level and sets its
                // experience to that level's threshold; otherwise it adds arg2 to stats[arg1].
                case 17:
                    if (stages[stageIndex].commandArg1[command] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUp((byte) 1);
                        }
                        stats[31] = LEVEL_EXP[stats[10]];
                        break;
                    }
                    stats[stages[stageIndex].commandArg1[command]] += stages[stageIndex].commandArg2[command];
                    break;
                case 18:
                    playerDirection = stages[stageIndex].commandArg1[command];
                    break;
                case 19:
                    questText = stages[stageIndex].text.substring(stages[stageIndex].textStart[stages[stageIndex].commandArg1[command]],
                            stages[stageIndex].textEnd[stages[stageIndex].commandArg1[command]] + 1);
                    break;
                case 20:
                    learnedSkills[stages[stageIndex].commandArg1[command]] = 1;
                    break;
                case 21:
                    partySize = stages[stageIndex].commandArg1[command];
                    break;
                default:
                    break;
            }
            eventStep++;
        }
        // Events in state 0 run once and become -1; other states stay active for later scans.
        if (stages[stageIndex].eventStates[this.activeEvent] == 0) {
            stages[stageIndex].eventStates[this.activeEvent] = -1;
        }
        this.activeEvent = -1;
        return true;
    }

    // Record 1: fixed 176 byte state, record 2: quest text, record 3: map state (only below 100).
    private boolean saveGame(byte slot) {
        try {
            // Deleting the store first makes the records added below ids 1, 2 and 3.
            RecordStore.deleteRecordStore("YangJianRMS");
        } catch (RecordStoreException e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("YangJianRMS", true);
            byte[] bytedata = new byte[176];
            bytedata[0] = slot;
            bytedata[1] = currentStage;
            bytedata[2] = this.playerX;
            bytedata[3] = this.playerY;
            bytedata[4] = partySize;
            bytedata[5] = (byte) questText.getBytes().length;
            // Values are stored as two base-100 bytes, hundreds then remainder: 1234 gives 12 and
            // 34. The first byte fits while the value is below 12800.
            bytedata[6] = (byte) (gold / 100);
            bytedata[7] = (byte) (gold % 100);
            for (int i = 0; i < 20; i++) {
                bytedata[8 + i * 2] = (byte) (stats[i] / 100);
                bytedata[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
            // Experience is stored as high and low bytes instead.
            bytedata[48] = (byte) (stats[30] >> 8);
            bytedata[49] = (byte) stats[30];
            bytedata[50] = (byte) (stats[31] >> 8);
            bytedata[51] = (byte) stats[31];
            // Counts of item ids 1-31 go to bytes 52-82.
            for (int i = 1; i < 32; i++) {
                bytedata[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                bytedata[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                bytedata[89 + i] = learnedSkills[i];
            }
            for (int i = 0; i < 64; i++) {
                bytedata[103 + i] = (byte) (flags[i] ? 1 : 0);
            }
            // Current HP and morale of both members are also stored here, and loadGame applies
            // these after the block at byte 8.
            bytedata[167] = (byte) (stats[2] / 100);
            bytedata[168] = (byte) (stats[2] % 100);
            bytedata[169] = (byte) (stats[4] / 100);
            bytedata[170] = (byte) (stats[4] % 100);
            bytedata[171] = (byte) (stats[12] / 100);
            bytedata[172] = (byte) (stats[12] % 100);
            bytedata[173] = (byte) (stats[14] / 100);
            bytedata[174] = (byte) (stats[14] % 100);
            bytedata[175] = playerDirection;
            rs.addRecord(bytedata, 0, bytedata.length);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(questText);
            byte[] textData = bos.toByteArray();
            rs.addRecord(textData, 0, textData.length);
            // Map state is kept for manual saves only: per stage, cells row by row, then the NPC
            // sprite, NPC state and event state arrays.
            if (slot < 100) {
                bos.reset();
                for (int i = 0; i < stageCount; i++) {
                    for (byte row = 0; row < stages[i].rows; row++) {
                        for (byte col = 0; col < stages[i].columns; col++) {
                            dos.writeByte(stages[i].tileMap[row][col]);
                        }
                    }
                    dos.write(stages[i].npcSprites);
                    dos.write(stages[i].npcStates);
                    dos.write(stages[i].eventStates);
                }
                byte[] mapData = bos.toByteArray();
                rs.addRecord(mapData, 0, mapData.length);
            }
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return true;
    }

    /**
     * Restores the save if its store exists, then re-reads the music setting and restarts or stops
     * the player. loadChapter runs first because it resets stages, position and flags 10-63, and
     * the saved values are written over that. Chapter-start slots of 100 and up keep only flags
     * 0-9 and the chapter's starting position and map.
     */
    private void loadGame() {
        if (saveExists("YangJianRMS")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("YangJianRMS", false);
                byte[] record = rs.getRecord(1);
                loadChapter((byte) (record[0] % 100));
                if (record[0] < 100) {
                    currentStage = record[1];
                    this.playerX = record[2];
                    this.playerY = record[3];
                    for (int i = 0; i < 64; i++) {
                        flags[i] = record[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        flags[i] = record[103 + i] == 1;
                    }
                }
                partySize = record[4];
                gold = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // The low byte is masked because Java bytes are signed: 200 is saved as 0 and -56,
                // and -56 & 0xff gives back 200. The base-100 pairs need no mask since each part
                // is at most 99.
                stats[30] = (short) (record[48] << 8 | record[49] & 0xff);
                stats[31] = (short) (record[50] << 8 | record[51] & 0xff);
                stats[2] = (short) (record[167] * 100 + record[168]);
                stats[4] = (short) (record[169] * 100 + record[170]);
                stats[12] = (short) (record[171] * 100 + record[172]);
                stats[14] = (short) (record[173] * 100 + record[174]);
                playerDirection = record[175];
                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = record[51 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipment[i] = record[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    learnedSkills[i] = record[89 + i];
                }
                byte[] textRecord = rs.getRecord(2);
                questText = new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();
                if (record[0] < 100) {
                    byte[] mapRecord = rs.getRecord(3);
                    ByteArrayInputStream bis = new ByteArrayInputStream(mapRecord);
                    DataInputStream dis = new DataInputStream(bis);
                    for (int i = 0; i < stageCount; i++) {
                        for (byte row = 0; row < stages[i].rows; row++) {
                            for (byte col = 0; col < stages[i].columns; col++) {
                                stages[i].tileMap[row][col] = dis.readByte();
                            }
                        }
                        dis.read(stages[i].npcSprites);
                        dis.read(stages[i].npcStates);
                        dis.read(stages[i].eventStates);
                    }
                }
                lastPlayerX = this.playerX;
                lastPlayerY = this.playerY;
                stages[currentStage].cameraX = this.playerX;
                stages[currentStage].cameraY = this.playerY;
                prepareStage(currentStage);
            } catch (IOException e) {
                // A failed download shows the network error screen and drops a released key.
                screen = 15;
                repaint();
                if (keyUp) {
                    pendingKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            musicOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            musicOn = true;
        }
        try {
            // musicPlayer may be null here; the resulting exception is caught.
            if (musicOn) {
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            } else {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens name on the download server over HTTP and returns its input stream, closing the
     * connection object at once and keeping only the stream, which callers close. An IOException,
     * a SecurityException or a missing stream all become a plain IOException.
     */
    private static InputStream openRemoteStream(String name) throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://wap.game.example/rpg/")
                    .append(name).toString());
            stream = connection.openInputStream();
        } catch (IOException e) {
        } catch (SecurityException e) {
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }

    /**
     * Paints by screen code: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 network
     * error, 16 music setting, 17 about, 18 and 19 wipes, 127 the pay prompt over the map. The
     * fade overlay is drawn last, over any screen.
     */
    protected void paint(Graphics g) {
        g.setFont(FONT);
        switch (screen) {
            case 1:
                paintMap(g);
                break;
            case 2:
                if (showBattleScene) {
                    paintBattle(g);
                } else {
                    paintCommandPanel(g, actingMember, battleCommand);
                }
                // The defeat message shows for 30 paints, then the title loads; repaint keeps the
                // count going without input.
                if (this.gameOver) {
                    if (this.gameOverTimer < 30) {
                        this.gameOverTimer++;
                        drawCenteredMessage(g, "你掛了");
                    }
                    if (this.gameOverTimer == 30) {
                        this.gameOver = false;
                        this.gameOverTimer = 0;
                        loadTitleAssets();
                    }
                    repaint();
                }
                break;
            case 11:
                paintTitle(g);
                break;
            case 12:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 176, 220);
                // Splash by splashTicks from the game thread: the logo until 10, the splash image
                // until 29, after which the splash image is released.
                if (splashTicks < 10) {
                    g.drawImage(titleImage, 88, 110, 3);
                    break;
                }
                if (splashTicks < 29) {
                    if (splashImage != null) {
                        g.drawImage(splashImage, 88, 110, 3);
                    }
                    break;
                }
                splashImage = null;
                System.gc();
                break;
            case 13:
                paintHelp(g);
                break;
            case 14:
                paintLoading(g);
                break;
            case 15:
                paintNetworkError(g);
                break;
            case 16:
                paintSoundMenu(g);
                break;
            case 17:
                paintAbout(g);
                break;
            case 18:
                // Screen 18 wipes in and then shows the title; 19 wipes out and stays.
                if (this.wipeProgress <= 88) {
                    wipeIn(g);
                    break;
                }
                this.wipeProgress = 0;
                screen = 11;
                break;
            case 19:
                if (this.wipeProgress <= 88) {
                    wipeOut(g);
                    break;
                }
                this.wipeProgress = 0;
                break;
            // Pay prompt: the map with a black strip whose charge notice scrolls by tickerOffset
            // inside a 106-pixel clip, with soft key labels at both ends.
            case 127:
                paintMap(g);
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 195, 176, 25);
                g.setColor(16777215);
                g.setClip(30, 195, 106, 25);
                g.drawString("本次操作发送短信收费人民币2元.！", 120 - tickerOffset, 198, 0);
                g.setClip(0, 0, 176, 220);
                g.drawString("操作", 0, 198, 0);
                g.drawString("取消", 146, 198, 0);
                break;
            default:
                break;
        }
        if (fadeLevel > 0) {
            paintFade(g);
        }
        g.setColor(255, 255, 255);
    }

    /**
     * Shows the music setting screen with the wipe overlay and repaint loop.
     */
    private void paintSoundMenu(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        g.setColor(5767168);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("音樂:    ").append(musicOn ? "開" : "關").toString(), 88, 100, 17);
        g.drawString("設置", 5, 220 - fontHeight - 4, 0);
        g.drawString("返回", 140, 220 - fontHeight - 4, 0);
        if (this.wipeProgress <= 88) {
            wipeOut(g);
        }
        repaint();
    }

    /**
     * Only the latest key code is kept; the game thread reads pendingKey on its next pass.
     */
    protected void keyRepeated(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * keyUp tells handleKeyEvent to clear pendingKey after handling, so a released key is not
     * handled again.
     */
    protected void keyReleased(int keyCode) {
        keyUp = true;
    }

    /**
     * Handles pendingKey once on the game thread and returns false when there was nothing to do;
     * -1000 means no key but still runs while enteringMap, so entry triggers fire. Keys -6 and -7
     * pass unchanged; others become game actions, with digit keys 3, 1, 9 and 7 also mapped to up,
     * left, right and down as the help page lists. After dispatching it waits 200 ms.
     */
    private boolean handleKeyEvent(int keyCode) {
        if (keyCode == -1000 && !enteringMap) {
            return false;
        }
        showBattleScene = true;
        int action = 0;
        if (keyCode != -1000 && keyCode != -6 && keyCode != -7) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (keyCode == 51) {
                action = 1;
            } else if (keyCode == 49) {
                action = 2;
            } else if (keyCode == 57) {
                action = 5;
            } else if (keyCode == 55) {
                action = 6;
            }
        } else {
            action = keyCode;
        }
        // Only a walking key on the plain map keeps keyUp as the callbacks set it, so holding it
        // repeats steps each pass; every other key counts once.
        if (screen != 1 || menuState != 0 || action != 2 && action != 5 && action != 1 && action != 6) {
            keyUp = true;
        }
        switch (screen) {
            case 1:
                handleGameKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case -6:
                    case 8:
                        switch (titleCursor) {
                            case 0:
                                this.titleImage = null;
                                System.gc();
                                // A new game restarts the trial counter.
                                startNewGame();
                                this.trialTicks = 0;
                                this.trialTimerActive = true;
                                break;
                            case 1:
                                this.titleImage = null;
                                System.gc();
                                loadGame();
                                break;
                            case 2:
                                screen = 16;
                                break;
                            case 3:
                                screen = 13;
                                this.helpPage = 0;
                                break;
                            case 4:
                                screen = 17;
                                break;
                            case 5:
                                this.exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // The cursor wraps over 0-5 and skips continue (1) without a save: right
                        // from 0 then goes to 2.
                        titleCursor--;
                        if (titleCursor == 1 && !saveExists("YangJianRMS")) {
                            titleCursor--;
                        }
                        if (titleCursor == -1) {
                            titleCursor = 5;
                        }
                        break;
                    case 5:
                        titleCursor++;
                        if (titleCursor == 1 && !saveExists("YangJianRMS")) {
                            titleCursor++;
                        }
                        if (titleCursor == 6) {
                            titleCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                loadTitleAssets();
                break;
            case 13:
                switch (action) {
                    case -7:
                        screen = 11;
                        this.wipeProgress = 0;
                        break;
                    case -6:
                        this.helpPage = 1 - this.helpPage;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (action == -7) {
                    loadTitleAssets();
                }
                break;
            case 16:
                switch (action) {
                    case -7:
                        screen = 11;
                        this.wipeProgress = 0;
                        break;
                    case -6:
                    case 8:
                        musicOn = !musicOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException e) {
                        }
                        try {
                            RecordStore rs = RecordStore.openRecordStore("sound", true);
                            byte[] bit = new byte[1];
                            bit[0] = (byte) (musicOn ? 1 : 0);
                            rs.addRecord(bit, 0, bit.length);
                            rs.closeRecordStore();
                        } catch (RecordStoreException e) {
                        }
                        try {
                            if (musicOn) {
                                InputStream playerIs = getClass().getResourceAsStream("1.mid");
                                try {
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                        musicPlayer = null;
                                    }
                                    musicPlayer = Manager.createPlayer(playerIs, "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    musicPlayer.start();
                                } catch (Exception e) {
                                }
                            } else if (musicPlayer != null) {
                                musicPlayer.close();
                                musicPlayer = null;
                                System.gc();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (action == -7) {
                    this.wipeProgress = 0;
                    screen = 11;
                }
                break;
            case 127:
                switch (action) {
                    case -7:
                        loadTitleAssets();
                        this.wipeProgress = 0;
                        repaint();
                        break;
                    case -6:
                    case 8: {
                        String smsNumber = "0000000";
                        String smsContent = "BILLING_CODE_PLACEHOLDER";
                        // Sends once through Verifier unless already paid, with paying set
                        // meanwhile; success resumes the map, otherwise the prompt stays and the
                        // Verifier is released.
                        if (!this.paid) {
                            this.paying = true;
                            this.verifier = Verifier.getInstance();
                            this.verifier.send(smsNumber, smsContent);
                            this.paid = this.verifier.isSuccess();
                            this.paying = false;
                        }
                        if (this.paid) {
                            screen = 1;
                            repaint();
                            break;
                        }
                        this.verifier = null;
                        System.gc();
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        frameDelay(200);
        // pendingKey clears only after release, which is what lets held walking keys repeat.
        if (keyUp) {
            pendingKey = -1000;
        }
        return true;
    }

    /**
     * Stops the trial counter, loads the title images and shows the title with the cursor on the
     * first entry.
     */
    private void loadTitleAssets() {
        this.trialTimerActive = false;
        this.titleTextImage = loadImage("/chinese.png");
        this.roleImage = loadImage("/role.png");
        this.titleImage = loadImage("/title.png");
        this.arrowImage = loadImage("/arrow.png");
        this.menuLabelsImage = loadImage("/font.png");
        screen = 11;
        titleCursor = 0;
    }

    /**
     * Resets the party and loads chapter 0; a failed load shows the network error screen.
     */
    private void startNewGame() {
        initNewGameState();
        try {
            loadChapter((byte) 0);
        } catch (IOException e) {
            screen = 15;
            repaint();
        }
    }

    /**
     * The first thread to call this becomes the game loop; any later call, from loadChapter, only
     * animates the loading screen until screen leaves 14.
     */
    public void run() {
        try {
            if (this.started) {
                // Second thread: animates the loading screen while a chapter loads.
                while (screen == 14) {
                    repaint();
                    blink = !blink;
                    Thread.sleep(100L);
                }
            } else {
                this.started = true;
                loadUiSprites();
                // Splash ticks every 100 ms until a key arrives or 22 ticks pass; at tick 20 it
                // sets key code 53, and any key on screen 12 loads the title, so the splash
                // advances by itself.
                while (pendingKey == -1000 && splashTicks < 22) {
                    splashTicks++;
                    if (splashTicks > 10) {
                        titleImage = loadImage("/net.png");
                    }
                    if (splashTicks == 11 && splashImage == null) {
                        splashImage = loadImage("/sp.png");
                    }
                    repaint();
                    Thread.sleep(100L);
                    if (splashTicks == 20) {
                        pendingKey = 53;
                    }
                }
                if (musicOn) {
                    InputStream playerIs = getClass().getResourceAsStream("1.mid");
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                        musicPlayer = Manager.createPlayer(playerIs, "audio/midi");
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                    } catch (Exception e) {
                    }
                }
                // Main loop until exit: handle a key or idle, count trial ticks, and at exactly
                // 200 open the pay prompt with paid cleared.
                while (!this.exitRequested) {
                    if (screen == 127) {
                        if (tickerOffset < 300) {
                            tickerOffset += 5;
                        }
                        if (tickerOffset >= 300) {
                            tickerOffset = 0;
                        }
                        repaint();
                    }
                    if (!handleKeyEvent(pendingKey)) {
                        // While idle in command choice, the battle scene is hidden after 300 ms so
                        // paint draws only the command panel.
                        if (screen == 2 && battleState == 0) {
                            frameDelay(300);
                            showBattleScene = false;
                        } else {
                            Thread.sleep(100L);
                        }
                    }
                    if (this.trialTimerActive) {
                        this.trialTicks++;
                    }
                    if (this.trialTicks == 200) {
                        tickerOffset = 0;
                        screen = 127;
                        this.paid = false;
                        repaint();
                    }
                }
                if (musicOn) {
                    try {
                        musicPlayer.stop();
                    } catch (Exception e) {
                    }
                    musicPlayer = null;
                    System.gc();
                }
                // Ends the application through the MIDlet once the loop exits.
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Paints now and blocks until the paint is done, then sleeps the rest of maxDelta, so each
     * call lasts at least maxDelta ms: a 30 ms paint with maxDelta 200 sleeps 170. Game logic uses
     * it as its animation clock on the calling thread.
     */
    private void frameDelay(int maxDelta) {
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime < maxDelta) {
            try {
                Thread.sleep(maxDelta - costTime);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns 0 to x - 1: >>> 1 clears the sign bit, so the remainder is never negative. x must be
     * positive; 0 throws ArithmeticException.
     */
    private static int randomInt(int x) {
        return (random.nextInt() >>> 1) % x;
    }

    /**
     * True when a record store of exactly this name exists; listRecordStores returns null when
     * there are none.
     */
    private static boolean saveExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte k = 0; k < names.length; k++) {
                if (names[k].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Splits text into lines at separator and wherever one more character would pass maxWidth
     * pixels. Each line keeps at least one character, so an over-wide glyph still moves on, and a
     * separator at a line start gives an empty line. With room for three characters, "abcdef"
     * becomes "abc" and "def".
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
                continue;
            }
            boolean wrapped = false;
            for (int count = 1; start + count < length; count++) {
                if (text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    start += count + 1;
                    wrapped = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    start += count;
                    wrapped = true;
                    break;
                }
            }
            if (!wrapped) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Closes the player while hidden and marks keys released so a held key does not keep acting.
     */
    protected void hideNotify() {
        if (musicPlayer != null && musicOn) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
        keyUp = true;
    }

    /**
     * Restarts music when shown again, except during the splash, by recreating the player from
     * 1.mid; then forces the full battle scene and a repaint.
     */
    protected void showNotify() {
        if (screen != 12) {
            if (musicPlayer != null && musicOn) {
                try {
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.start();
                } catch (Exception e) {
                }
            }
            if (musicOn) {
                InputStream playerIs = getClass().getResourceAsStream("1.mid");
                try {
                    if (musicPlayer != null) {
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    musicPlayer = Manager.createPlayer(playerIs, "audio/midi");
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                } catch (Exception e) {
                }
            }
        }
        showBattleScene = true;
        repaint();
    }
}
