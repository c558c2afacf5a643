/*
 * Drives the game's battle, healing, reward, item, save and stage-drawing rules through
 * GameDriver's reflective get, set and call, and works out each expected number in its assertion
 * message. The stats array is shared by every test. The hero's entries start at 0, the partner's
 * at 10 and the enemy's at 20, and act names these three as 0, 1 and 2. startGame runs once to
 * start a game and fix its random source, and newGameStats resets stats, equipment and the enemy
 * before each test, so tests may change them freely. Tests that swap static drawing state put it
 * back in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's rules, on a running game with its dice fixed at 0 (no random part,
// a dodge whenever the target may dodge, a critical whenever the attacker may land one).
public class RulesTest {
    /**
     * The game's own stats array, fetched once: the tests set up fighters and read back results by
     * writing and reading it.
     */
    private static short[] stats;

    @BeforeClass
    public static void startGame() {
        GameDriver.newGame();
        // Only the no-argument nextInt is overridden, so rolls drawn through it are always 0;
        // other Random methods are left as they were.
        GameDriver.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        stats = (short[]) GameDriver.get("stats");
    }

    @Before
    public void newGameStats() {
        // Copies the starting bytes into the first initial.length entries only; entries past that
        // are not reset here.
        byte[] initial = (byte[]) GameDriver.get("initialStats");
        for (int i = 0; i < initial.length; i++) {
            stats[i] = initial[i];
        }
        // Empties every equipment slot, so effective stats equal base stats unless a test equips
        // something.
        Arrays.fill((byte[]) GameDriver.get("equipment"), (byte) 0);
        GameDriver.set("enemyType", Byte.valueOf((byte) 1));
        // The enemy's counterpart of entry 0, which the victory test sees rise on a level-up.
        stats[20] = 1;
    }

    /**
     * Runs one battle action by reflection: action 0 is the plain attack, positive values are
     * skills, and a negative value uses item number -action, as the -23 and -27 medicine steps
     * show.
     */
    private static void act(int attacker, int target, int action) {
        GameDriver.call("applyBattleAction", new Class[]{int.class, int.class, int.class},
                new Object[]{Integer.valueOf(attacker), Integer.valueOf(target), Integer.valueOf(action)});
    }

    private static short itemStat(int item, int stat) {
        // The arguments are boxed as byte and int so that reflection finds getItemStat(byte, int).
        return ((Short) GameDriver.call("getItemStat", new Class[]{byte.class, int.class},
                new Object[]{Byte.valueOf((byte) item), Integer.valueOf(stat)})).shortValue();
    }

    /**
     * Gives the base stat plus what the owner's equipped items add; itemStatsAndEquipment shows
     * how the slots are split between hero and partner.
     */
    private static short effective(int i) {
        return ((Short) GameDriver.call("getEffectiveStat", new Class[]{int.class}, new Object[]{Integer.valueOf(i)})).shortValue();
    }

    @Test
    public void physicalDamageDodgesCriticalsAndSkills() {
        // The enemy gets life 100 and defence 15 against the hero's attack of 25. With entry 29 at
        // 0 the enemy cannot dodge.
        stats[9] = 1;
        stats[22] = 100;
        stats[26] = 15;
        stats[29] = 0;
        // Damage is 10, doubled to 20 by the critical the fixed dice give, so life falls from 100
        // to 80.
        act(0, 2, 0);
        assertEquals("(2 + 1) x (25 - 15) / (1 + 2), doubled", 80, stats[22]);
        // Raising entry 29 to 10 against the hero's 1 makes the zero roll a dodge, and life stays
        // at 80.
        stats[29] = 10;
        act(0, 2, 0);
        assertEquals("dodged", 80, stats[22]);
        stats[29] = 0;
        // Attack 20 is close to defence 15, so the second formula applies: 400 / 45 = 8 in integer
        // division, doubled to 16, so life falls from 80 to 64.
        stats[5] = 20;
        act(0, 2, 0);
        assertEquals("close to the defence: 20 x 20 / (15 x 3), doubled", 64, stats[22]);
        stats[5] = 25;
        stats[4] = 30;
        // Skill 2 with attack 25 multiplies the plain damage of 10 by 8/5 to give 16, with no
        // doubling, so life falls from 64 to 48. Morale of 30 less the cost of 25 leaves 5.
        act(0, 2, 2);
        assertEquals("武仙劍: 8 / 5, no critical", 48, stats[22]);
        assertEquals("costs 25 morale", 5, stats[4]);
        // Defence 251 is past 250, where damage is only 1 whatever the attack.
        stats[26] = 251;
        act(0, 2, 0);
        assertEquals("past 250 defence only 1", 47, stats[22]);
    }

    @Test
    public void magicDamageCostsMoraleAndSplashes() {
        // Morale 50 pays for the casts; the enemy has life 200 and magic defence 10.
        stats[4] = 50;
        stats[22] = 200;
        stats[28] = 10;
        // Skill 4 deals 30 x 20 x 2 / 50 = 24, so life falls from 200 to 176, and it takes 5
        // morale.
        act(0, 2, 4);
        assertEquals("30 x (30 - 10) x 2 / (10 x 5)", 176, stats[22]);
        assertEquals(45, stats[4]);
        // Skill 6, at power 3 against the same defence, takes 96 more, so life falls from 176 to
        // 80.
        act(0, 2, 6);
        assertEquals("power 3", 80, stats[22]);
        // Magic defence 50 is close to the attack of 30, so the other formula gives 900 / 150 = 6
        // and life falls from 80 to 74.
        stats[28] = 50;
        act(0, 2, 4);
        assertEquals("close to the defence: 30 x 30 / (50 x 3)", 74, stats[22]);

        // The enemy casts skill 24 with morale 100 and entry 27 at 30. It hits both party members:
        // the hero for 24 and the partner (entry 12) for 6.
        stats[24] = 100;
        stats[27] = 30;
        stats[2] = 45;
        stats[12] = 42;
        act(2, 0, 24);
        assertEquals("金光刃 on the hero", 45 - 24, stats[2]);
        assertEquals("and on the partner", 42 - 6, stats[12]);
    }

    @Test
    public void healingSkillsAndMedicineStopAtTheMaximum() {
        // The game's live item counts, indexed by item number.
        byte[] items = (byte[]) GameDriver.get("itemCounts");
        // Maximum life is 100 and both members are down to 10.
        stats[1] = 100;
        stats[2] = 10;
        stats[12] = 10;
        // The partner casts skill 10 on the hero. A fifth of the maximum of 100 is 20, so life
        // rises from 10 to 30, and the partner's morale entry 14 pays 5.
        act(1, 0, 10);
        assertEquals("a fifth", 30, stats[2]);
        assertEquals(42 - 5, stats[14]);
        // Skill 11 on the partner would restore the whole maximum, but the result stops at the
        // partner's maximum of 42.
        act(1, 1, 11);
        assertEquals("all, no more", 42, stats[12]);
        // Skill 12 heals both members by 7/20 of each one's maximum: the hero goes from 30 to 30 +
        // 35 = 65, and the partner stays at its maximum.
        act(1, 0, 12);
        assertEquals("both seven twentieths", 65, stats[2]);
        assertEquals(42, stats[12]);
        // Using one of item 23 on the hero fills life to the maximum of 100 and drops the count to
        // 0.
        items[23] = 1;
        act(0, 0, -23);
        assertEquals("雪參 fills", 100, stats[2]);
        assertEquals(0, items[23]);
        // Item 27 fills morale from 1 to the maximum of 20.
        stats[4] = 1;
        items[27] = 1;
        act(0, 0, -27);
        assertEquals("藍聖水 fills morale", 20, stats[4]);
    }

    @Test
    public void victoryRewardsLevelsAndCaps() {
        byte[] items = (byte[]) GameDriver.get("itemCounts");
        items[20] = 0;
        // One active member lets the partner share the experience; gold starts one short of the
        // cap.
        GameDriver.set("activeMembers", Byte.valueOf((byte) 1));
        GameDriver.set("gold", Short.valueOf((short) 9998));
        stats[30] = 20;
        stats[31] = 120;
        // endBattle with 0 grants the rewards for enemy type 1, which the reward lines list as 4
        // experience, 2 gold and one item 20.
        GameDriver.call("endBattle", new Class[]{int.class}, new Object[]{Integer.valueOf(0)});
        // Experience of 20 + 4 reaches level 2. Maximum life grows to 45 + 390 / 40 = 54 and
        // current life is filled to it, while the partner's 120 + 4 brings it to level 4.
        assertEquals(2, stats[0]);
        assertEquals("45 + 30 x 13 / 40", 54, stats[1]);
        assertEquals(54, stats[2]);
        assertEquals(4, stats[10]);
        // 9998 + 2 would be 10000, so gold is held at 9999.
        assertEquals(9999, ((Short) GameDriver.get("gold")).shortValue());
        assertEquals(1, items[20]);
        // Only the first rewardLineCount entries belong to this battle, so the array is cut to
        // that length before comparing.
        String[] lines = (String[]) GameDriver.get("rewardLines");
        assertArrayEquals(new String[]{"獲得4點經驗值", "江隨雲升級", "吉魯升級", "獲得2金幣", "獲得檀香露"},
                Arrays.copyOf(lines, ((Byte) GameDriver.get("rewardLineCount")).byteValue()));

        // With no active partner, experience of 27998 + 4 is held at 28000 and the partner's entry
        // 31 stays at 0.
        GameDriver.set("activeMembers", Byte.valueOf((byte) 0));
        stats[30] = 27998;
        stats[31] = 0;
        GameDriver.call("endBattle", new Class[]{int.class}, new Object[]{Integer.valueOf(0)});
        assertEquals("experience stops at 28000", 28000, stats[30]);
        assertEquals("the partner gets none alone", 0, stats[31]);
    }

    @Test
    public void itemStatsAndEquipment() {
        assertEquals("生鐵劍 attack", 2, itemStat(1, 5));
        assertEquals("真武劍 attack", 30, itemStat(6, 5));
        // A negative entry lowers a stat, as this -3 agility shows.
        assertEquals("真武劍 agility", -3, itemStat(6, 9));
        assertEquals("神披風 defence", 25, itemStat(14, 6));
        assertEquals("神披風 magic defence", 15, itemStat(14, 8));
        assertEquals("神披風 agility", 10, itemStat(14, 9));
        assertEquals("神龍佩 magic attack", 10, itemStat(19, 7));
        assertEquals("雪參 full life", 300, itemStat(23, 1));
        assertEquals("聖芝 life", 30, itemStat(28, 1));
        assertEquals("聖芝 morale", 30, itemStat(28, 3));
        // Slots 0 to 2 belong to the hero and slots 3 to 5 to the partner, whose stats sit 10
        // entries on.
        byte[] equipment = (byte[]) GameDriver.get("equipment");
        equipment[0] = 3;
        equipment[2] = 15;
        equipment[3] = 6;
        // Each result is the hero's base attack, defence and agility (25, 30, 30) plus what items
        // 3 and 15 add between them.
        assertEquals(25 + 10, effective(5));
        assertEquals(30 + 2, effective(6));
        assertEquals(30 + 3, effective(9));
        // Item 6 in slot 3 gives the partner agility -3 and attack +30; the hero's slots do not
        // count here.
        assertEquals("the partner's own slots", 25 - 3, effective(19));
        assertEquals(42 + 30, effective(15));
    }

    @Test
    public void saveAndContinueRestoreTheWholeGame() {
        byte[] items = (byte[]) GameDriver.get("itemCounts");
        byte[] equipment = (byte[]) GameDriver.get("equipment");
        byte[] skills = (byte[]) GameDriver.get("learnedSkills");
        boolean[] flags = (boolean[]) GameDriver.get("flags");
        Stage village = ((Stage[]) GameDriver.get("stages"))[0];
        // The player position is read after idle, so the comparison after continue uses the
        // position the save holds.
        GameDriver.idle();
        int x = GameCanvas.instance.playerX;
        int y = GameCanvas.instance.playerY;
        for (int i = 0; i < 20; i++) {
            // Gives distinct values to the first 20 entries: 5 and 6 at the level entries 0 and
            // 10, and i x 37 + 5 elsewhere (42 at entry 1, 708 at entry 19), so any swapped or
            // dropped entry fails.
            stats[i] = (short) (i % 10 == 0 ? 5 + i / 10 : i * 37 + 5);
        }
        stats[30] = 27345;
        stats[31] = 62;
        items[0] = 5;
        for (int i = 1; i < 30; i++) {
            items[i] = (byte) i;
        }
        byte[] equipped = {1, 9, 15, 2, 10, 16};
        System.arraycopy(equipped, 0, equipment, 0, 6);
        skills[2] = 1;
        flags[5] = true;
        flags[40] = true;
        GameDriver.set("gold", Short.valueOf((short) 4321));
        GameDriver.set("questText", "出北門");
        // Changes to stage 0's gate tile, an NPC and an event state, which continue must bring
        // back.
        village.tileMap[2][7] = 1;
        village.npcStates[3] = 0;
        village.eventStates[1] = -1;
        // Opens the menu, moves down to save and confirms, which writes the save that continue
        // reads below.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Copies of the saved values are taken before the live arrays are overwritten with 1s and
        // 0s, so restored values cannot be leftovers.
        short[] saved = (short[]) stats.clone();
        byte[] savedItems = (byte[]) items.clone();
        Arrays.fill(stats, (short) 1);
        Arrays.fill(items, (byte) 0);
        Arrays.fill(equipment, (byte) 0);

        // Title entry 1 is continue.
        GameDriver.titleEntry(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertScreen(1);
        for (int i = 0; i < 20; i++) {
            assertEquals("stat " + i, saved[i], stats[i]);
        }
        assertEquals("experience past 12700", 27345, stats[30]);
        assertEquals("the partner's experience", 62, stats[31]);
        for (int i = 1; i < 30; i++) {
            assertEquals("item " + i, savedItems[i], items[i]);
        }
        assertArrayEquals(equipped, equipment);
        assertEquals(1, skills[2]);
        assertTrue(flags[5] && flags[40]);
        assertEquals(4321, ((Short) GameDriver.get("gold")).shortValue());
        assertEquals("出北門", GameDriver.get("questText"));
        assertEquals(x, GameCanvas.instance.playerX);
        assertEquals(y, GameCanvas.instance.playerY);
        // Fetches the stages again so the checks look at the stages array as it is after
        // continuing.
        village = ((Stage[]) GameDriver.get("stages"))[0];
        assertEquals(1, village.tileMap[2][7]);
        assertEquals(0, village.npcStates[3]);
        assertEquals(-1, village.eventStates[1]);

        // Slot 101 is the chapter 0 autosave. Continuing from it starts chapter 1 at its own start
        // position instead of the saved spot, and keeps only the lower flags.
        GameDriver.call("saveGame", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) 101)});
        GameDriver.titleEntry(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("an autosave starts the next chapter", 1, ((Byte) GameDriver.get("chapter")).byteValue());
        assertTrue(flags[5]);
        assertFalse("only the first flags carry over", flags[40]);
        assertEquals(1, GameCanvas.instance.playerX);
        assertEquals(10, GameCanvas.instance.playerY);
        assertEquals(4321, ((Short) GameDriver.get("gold")).shortValue());
    }

    @Test
    public void stageLoadsExactlyItsBytesKnowsWhereToWalkAndPaints() throws Exception {
        // The resource holds 2 bytes to skip, a stage count, each stage's data and then the start
        // position. The -1 after the start position shows that every load read exactly its own
        // bytes.
        InputStream in = GameCanvas.class.getResourceAsStream("/m0.png");
        in.skip(2);
        Stage[] stages = new Stage[in.read()];
        for (int i = 0; i < stages.length; i++) {
            stages[i] = new Stage();
            stages[i].load(in, i);
        }
        assertEquals("start x", 7, in.read());
        assertEquals("start y", 12, in.read());
        assertEquals(-1, in.read());
        Stage village = stages[0];
        assertEquals(16, village.rows);
        assertEquals(14, village.columns);
        // textStart and textEnd bound an event's text inclusively, hence the +1.
        assertEquals("去見村長", village.text.substring(village.textStart[1], village.textEnd[1] + 1));
        // isWalkable takes x then y, while tileMap is indexed by row then column, so [2][7] is the
        // gate at x 7, y 2.
        assertTrue(village.isWalkable(7, 12));
        assertFalse("left edge", village.isWalkable(-1, 6));
        assertFalse("right edge", village.isWalkable(14, 6));
        assertFalse("top edge", village.isWalkable(7, -1));
        assertFalse("bottom edge", village.isWalkable(7, 16));
        assertFalse("a tree", village.isWalkable(0, 6));
        assertFalse("the closed gate", village.isWalkable(7, 2));
        // Opening the gate tile, as the story does, makes it walkable.
        village.tileMap[2][7] = 1;
        assertTrue(village.isWalkable(7, 2));
        assertFalse("the elder", village.isWalkable(10, 8));

        // The static tile sheet and the last-player globals are swapped for this drawing and
        // restored in finally.
        SpriteSheet tiles = useChapterZeroTiles();
        Image image = Image.createImage(176, 220);
        byte lastX = GameCanvas.lastPlayerX;
        byte lastY = GameCanvas.lastPlayerY;
        // The camera and the last player position are both set to tile 9, 8.
        GameCanvas.lastPlayerX = 9;
        GameCanvas.lastPlayerY = 8;
        village.cameraX = 9;
        village.cameraY = 8;
        try {
            // On a 16-pixel grid centred in the 176 x 220 image, tile 9, 8 lands at 88, 110, the
            // elder's tile 10, 8 one tile to the right, and 9, 9 one tile below; the first pixel
            // of each expected sprite is compared.
            village.paint(image.getGraphics(), 4, 9, 8);
            assertEquals("the hero at the centre", pixel(GameCanvas.uiSprites.getImage(4), 0, 0), pixel(image, 88, 110));
            assertEquals("the elder beside him", pixel(Stage.tileSheet.getImage(7), 0, 0), pixel(image, 88 + 16, 110));
            assertEquals("grass below", pixel(Stage.tileSheet.getImage(0), 0, 0), pixel(image, 88, 110 + 16));
            // NPC state 0 hides the elder, so he neither blocks nor is drawn.
            village.npcStates[0] = 0;
            assertTrue("a hidden NPC does not block", village.isWalkable(10, 8));
            village.paint(image.getGraphics(), 4, 9, 8);
            assertEquals("nor shows", pixel(Stage.tileSheet.getImage(0), 0, 0), pixel(image, 88 + 16, 110));
        } finally {
            GameCanvas.lastPlayerX = lastX;
            GameCanvas.lastPlayerY = lastY;
            restoreTiles(tiles);
        }
    }

    private static int pixel(Image image, int x, int y) {
        // Reads one pixel as packed ARGB through a one-element buffer.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void speechPagesTwoLinesAtATime() throws Exception {
        InputStream in = GameCanvas.class.getResourceAsStream("/m0.png");
        // Skips the two header bytes and the stage count, so the load reads stage 0.
        in.skip(3);
        Stage village = new Stage();
        village.load(in, 0);
        GameDriver.idle();
        SpriteSheet tiles = useChapterZeroTiles();
        // Event 0 at step 1 makes paint draw the opening's speech box.
        GameCanvas.instance.activeEvent = 0;
        GameCanvas.eventStep = 1;
        try {
            // "江隨雲: " and the opening's text, two lines of charsPerLine a page.
            int length = 5 + village.textEnd[0] - village.textStart[0] + 1;
            int perLine = GameCanvas.charsPerLine;
            // A page holds perLine x 2 characters. For example, perLine 10 and length 45 give a
            // last page of 44 / 20 = 2.
            int lastPage = (length - 1) / (perLine * 2);
            assertTrue(lastPage > 0);
            // Checks only page 0 and the last page. The step is lastPage, which must be above 0
            // for the loop to advance, hence the assertion before it.
            for (int page = 0; page <= lastPage; page += lastPage) {
                GameCanvas.dialogPage = (byte) page;
                for (int line = 0; line < 2; line++) {
                    assertEquals("page " + page + " line " + line, (page * 2 + line) * perLine < length, inkOnLine(village, line) > 0);
                }
            }
        } finally {
            GameCanvas.instance.activeEvent = -1;
            restoreTiles(tiles);
        }
    }

    // Draws stages of chapter 0 whatever chapter the game is in; answers the game's own sheet.
    private static SpriteSheet useChapterZeroTiles() throws Exception {
        // Keeps the current sheet so restoreTiles can put it back.
        SpriteSheet tiles = Stage.tileSheet;
        Stage.tileSheet = new SpriteSheet(0, GameCanvas.class.getResourceAsStream("/p0.png"), 176, 220);
        return tiles;
    }

    private static void restoreTiles(SpriteSheet tiles) {
        Stage.tileSheet = tiles;
        // Both statics get the saved sheet back.
        SpriteSheet.backgroundSheet = tiles;
    }

    // Dark pixels on text line n of the speech box.
    private static int inkOnLine(Stage stage, int n) {
        Image image = Image.createImage(176, 220);
        // Paints with the player at the start position 7, 12.
        stage.paint(image.getGraphics(), 0, 7, 12);
        int lineHeight = GameCanvas.fontHeight + 2;
        // The speech box bottom of 212, less two lines, plus a 6-pixel inset, then n lines down.
        int top = 212 - lineHeight * 2 + 6 + n * lineHeight;
        int[] rgb = new int[160 * GameCanvas.fontHeight];
        // Scans a strip 160 pixels wide from x 9, one font height tall.
        image.getRGB(rgb, 0, 160, 9, top, 160, GameCanvas.fontHeight);
        int ink = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The low byte is the blue channel; a value under 128 counts as ink.
            if ((rgb[i] & 0xff) < 128) {
                ink++;
            }
        }
        return ink;
    }
}
