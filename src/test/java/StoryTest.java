/*
 * Plays the story through key presses and walks, checking the script commands, stage state and
 * saves each scene leaves behind. command tells which kind of script step the game stopped at, and
 * slot reads which save was written last. Methods run in name order and share the game and its
 * record store, and c_ starts a fresh game whose manual save overwrites the autosaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Chapter 0's story, the chapters after it and continuing saved games. b_ continues from
// the autosave that a_ makes at the end of chapter 0.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SOFT_LEFT = GameDriver.SOFT_LEFT;

    private static byte command() {
        Stage stage = GameDriver.stage();
        // Looks up the command type of the step the active event is on: the script gives the
        // command at eventStep, and commandTypes gives its type. With activeEvent at -1 the array
        // index throws, so call this only while an event runs.
        return stage.commandTypes[stage.scripts[GameCanvas.instance.activeEvent][GameCanvas.eventStep]];
    }

    private static byte chapter() {
        return ((Byte) GameDriver.get("chapter")).byteValue();
    }

    private static byte slot() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("YangJianRMS", false);
        // The first byte of record 1 is the last slot saved: 101 and 102 for the chapter autosaves
        // below.
        byte slot = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return slot;
    }

    private static void waitForEvent() {
        // Returns once an event starts or the map screen (1) is left, for example for a battle,
        // then lets the game settle.
        GameDriver.waitFor("an event", new GameDriver.Check() {
            public boolean ok() {
                return GameCanvas.instance.activeEvent >= 0 || GameDriver.screen() != 1;
            }
        }, 10000);
        GameDriver.idle();
    }

    @Test
    public void a_chapterZeroStoryRunsItsEvents() throws Exception {
        GameDriver.newGame();
        Stage stage = GameDriver.stage();
        short[] stats = (short[]) GameDriver.get("stats");
        // An event state of -1 marks an event that has already run.
        assertEquals("the opening ran once", -1, stage.eventStates[0]);

        assertTrue(GameDriver.walk(UP, 4));
        assertTrue(GameDriver.walk(RIGHT, 2));
        // From 9, 8 this step would enter the elder's tile 10, 8, which is not walkable, so it
        // only faces him and its result is not checked.
        GameDriver.walk(RIGHT, 1);
        GameDriver.press(FIRE);
        // Command type 7 is the elder's line; the next FIRE ends the event.
        assertEquals("the elder's line", 7, command());
        GameDriver.press(FIRE);
        assertEquals(-1, GameCanvas.instance.activeEvent);
        // The elder's event gives one item 21, 150 gold, skill 10 and flag 0, sets the quest text
        // and switches him to sprite 8.
        assertEquals(1, ((byte[]) GameDriver.get("itemCounts"))[21]);
        assertEquals(150, ((Short) GameDriver.get("gold")).shortValue());
        assertEquals(1, ((byte[]) GameDriver.get("learnedSkills"))[10]);
        assertTrue(((boolean[]) GameDriver.get("flags"))[0]);
        assertEquals("往北路去看看", GameDriver.get("questText"));
        assertEquals(8, stage.npcSprites[0]);

        assertTrue(GameDriver.walk(LEFT, 2));
        assertTrue(GameDriver.walk(UP, 1));
        // Triggers the foe's event, whose script walks the hero to y 4 and moves the camera to the
        // foe before the battle.
        GameDriver.stepOnto(UP, DOWN);
        waitForEvent();
        assertEquals("the foe speaks", 6, command());
        assertEquals("the hero walked up", 4, GameCanvas.instance.playerY);
        assertEquals("the camera is on the foe", 3, stage.cameraY);
        GameDriver.press(FIRE);
        GameDriver.assertScreen(2);
        assertEquals(2, ((Byte) GameDriver.get("enemyType")).byteValue());
        // Each round moves down one battle menu entry and confirms twice; four such casts beat
        // enemy type 2 and leave battleState at 4.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(DOWN);
            GameDriver.press(FIRE);
            GameDriver.press(FIRE);
        }
        assertEquals("four casts win", 4, ((Byte) GameDriver.get("battleState")).byteValue());
        // After the win the script resumes: the partner joins, making a party of 2, and a portrait
        // line of type 8 follows.
        GameDriver.press(FIRE);
        assertEquals("吉魯 speaks", 6, command());
        assertEquals(2, ((Byte) GameDriver.get("partySize")).byteValue());
        GameDriver.press(FIRE);
        assertEquals("a portrait line", 8, command());
        GameDriver.press(FIRE);
        assertEquals(-1, GameCanvas.instance.activeEvent);
        // The event hides the foe and opens the gate tile, the same tile RulesTest walks through.
        assertEquals("the foe is gone", 0, stage.npcStates[3]);
        assertEquals("the gate is open", 1, stage.tileMap[2][7]);
        assertEquals(6, GameCanvas.playerDirection);
        assertEquals(28, stats[5]);
        assertEquals("出北門", GameDriver.get("questText"));

        assertTrue(GameDriver.walk(UP, 2));
        GameDriver.stepOnto(UP, DOWN);
        waitForEvent();
        // The trigger past the gate shows a scene on stage 2 with no hero on the map.
        assertEquals("the scene", 2, ((Byte) GameDriver.get("currentStage")).byteValue());
        assertEquals("without the hero", -1, GameCanvas.instance.playerX);
        // FIRE ends the scene and puts the hero back at the gate, at y 2.
        GameDriver.press(FIRE);
        assertEquals("back at the gate", 0, ((Byte) GameDriver.get("currentStage")).byteValue());
        assertEquals(2, GameCanvas.instance.playerY);
        assertTrue(GameDriver.walk(UP, 1));
        assertEquals("the scene is over", -1, GameCanvas.instance.activeEvent);
        GameDriver.stepOnto(UP, DOWN);
        // The exit trigger ends chapter 0; the switch may take up to 20 seconds and writes
        // autosave 101.
        GameDriver.waitFor("chapter 1", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.screen() == 1 && chapter() == 1;
            }
        }, 20000);
        assertEquals("the autosave of chapter 0", 101, slot());
    }

    @Test
    public void b_autosavesContinueIntoTheNextChaptersAndTheLastEndsAtTheTitle() throws Exception {
        GameDriver.titleEntry(1);
        GameDriver.press(FIRE);
        assertEquals(1, chapter());
        // Chapters 1 and 2 are both left by the same path to the exit. Leaving chapter 1 writes
        // autosave 102, and leaving chapter 2, the last, returns to the title.
        for (int next = 2; next <= 3; next++) {
            GameDriver.idle();
            assertTrue(GameDriver.walk(UP, 5));
            assertTrue(GameDriver.walk(RIGHT, 9));
            assertTrue(GameDriver.walk(UP, 3));
            GameDriver.stepOnto(UP, DOWN);
            GameDriver.idle();
            if (next == 2) {
                assertEquals(2, chapter());
                GameDriver.assertScreen(1);
                assertEquals(102, slot());
            }
        }
        GameDriver.assertScreen(11);
    }

    @Test
    public void c_continueRestoresAManualSave() {
        // A new game replaces the one b_ ended, and the elder's event is repeated so there is
        // state to save.
        GameDriver.newGame();
        assertTrue(GameDriver.walk(UP, 4));
        assertTrue(GameDriver.walk(RIGHT, 2));
        GameDriver.walk(RIGHT, 1);
        GameDriver.press(FIRE);
        GameDriver.press(FIRE);
        // From the elder, down 2 and left 6 reach the house door.
        assertTrue(GameDriver.walk(DOWN, 2));
        assertTrue(GameDriver.walk(LEFT, 6));
        GameDriver.stepOnto(UP, DOWN);
        assertEquals("in the house", 1, ((Byte) GameDriver.get("currentStage")).byteValue());
        assertTrue(GameDriver.walk(UP, 1));
        // Saves from the menu inside the house, then walks out so that the live state differs from
        // the save.
        GameDriver.press(SOFT_LEFT);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.walk(DOWN, 2);
        assertEquals(0, ((Byte) GameDriver.get("currentStage")).byteValue());

        // Continue returns to the house at the saved spot 2, 3, with the village state the save
        // held.
        GameDriver.titleEntry(1);
        GameDriver.press(FIRE);
        GameDriver.assertScreen(1);
        assertEquals(1, ((Byte) GameDriver.get("currentStage")).byteValue());
        assertEquals(2, GameCanvas.instance.playerX);
        assertEquals(3, GameCanvas.instance.playerY);
        Stage village = ((Stage[]) GameDriver.get("stages"))[0];
        assertEquals("the elder's new frame", 8, village.npcSprites[0]);
        assertEquals("the elder's event ran", -1, village.eventStates[1]);
        assertTrue(((boolean[]) GameDriver.get("flags"))[0]);
        assertEquals(150, ((Short) GameDriver.get("gold")).shortValue());
        assertEquals("往北路去看看", GameDriver.get("questText"));
    }
}
