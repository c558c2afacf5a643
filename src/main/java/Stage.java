/*
 * Holds one stage read from a chapter map: its tile grid, NPCs, enemy groups, the condition,
 * command and event tables of its scripts, and one string holding all of its texts. load fills the
 * public arrays in file order and leaves cameraX and cameraY as they were. paint draws the map
 * around the camera and also draws the box of a dialog command when the running event's current
 * step is one. tileSheet must be set before paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/*
 * One stage of a chapter's map file /m<n>.png. The file: two bytes GameCanvas skips, the
 * stage count, each stage as below, then the hero's start x and y. A stage, every value a
 * signed byte unless said otherwise:
 *   rows, columns; the tiles, row by row (frame = tile & 7, 7 draws nothing; bit 3 blocks);
 *   backgroundId (frame of the chapter's tile sheet drawn behind battles);
 *   npcCount, and per NPC: x, y, frame, state (0 hidden);
 *   enemyGroupCount, and per group: enemy type, first frame in the enemy sheet;
 *   conditionCount, and per condition: type, x, y, maxX, maxY;
 *   commandCount, and per command: type, arg1, arg2, arg3, arg4;
 *   eventCount, and per event: state (>= 0 runs, 0 runs once), the count and indices of
 *     its conditions, the count and indices of its commands;
 *   textCount, and per text a UTF string (DataInput.readUTF); text i runs from
 *     textStart[i] to textEnd[i] (inclusive) in text.
 * Tiles are 16 pixels square; tile (cameraX, cameraY) sits at the centre of the screen.
 */
public class Stage {
    private static final int TILE = 16;
    /**
     * Shared by all stages for both tiles and NPC sprites.
     */
    public static SpriteSheet tileSheet;
    public byte cameraX;
    public byte cameraY;
    public byte rows;
    public byte columns;
    public byte[][] tileMap;
    public byte backgroundId;
    public byte npcCount;
    public byte[] npcX;
    public byte[] npcY;
    public byte[] npcSprites;
    public byte[] npcStates;
    public byte enemyGroupCount;
    public byte[] enemyTypes;
    public byte[] enemyFrames;
    public byte[] conditionTypes;
    public byte[] conditionX;
    public byte[] conditionY;
    public byte[] conditionMaxX;
    public byte[] conditionMaxY;
    public byte[] commandTypes;
    public byte[] commandArg1;
    public byte[] commandArg2;
    public byte[] commandArg3;
    public byte[] commandArg4;
    public byte eventCount;
    public byte[] eventStates;
    public byte[][] eventConditions;
    public byte[][] scripts;
    public String text;
    public int[] textStart;
    public int[] textEnd;

    /**
     * Reads one stage from the stream's current position, so the caller must already have passed
     * the header and the earlier stages. Every count is a signed byte, so each table holds at most
     * 127 entries.
     */
    public void load(InputStream stream, int index) throws IOException {
        DataInputStream dis = new DataInputStream(stream);
        rows = dis.readByte();
        columns = dis.readByte();
        tileMap = new byte[rows][columns];
        for (int row = 0; row < rows; row++) {
            dis.readFully(tileMap[row]);
        }
        backgroundId = dis.readByte();
        npcCount = dis.readByte();
        npcX = new byte[npcCount];
        npcY = new byte[npcCount];
        npcSprites = new byte[npcCount];
        npcStates = new byte[npcCount];
        for (int i = 0; i < npcCount; i++) {
            npcX[i] = dis.readByte();
            npcY[i] = dis.readByte();
            npcSprites[i] = dis.readByte();
            npcStates[i] = dis.readByte();
        }
        enemyGroupCount = dis.readByte();
        enemyTypes = new byte[enemyGroupCount];
        enemyFrames = new byte[enemyGroupCount];
        for (int i = 0; i < enemyGroupCount; i++) {
            enemyTypes[i] = dis.readByte();
            enemyFrames[i] = dis.readByte();
        }
        int count = dis.readByte();
        conditionTypes = new byte[count];
        conditionX = new byte[count];
        conditionY = new byte[count];
        conditionMaxX = new byte[count];
        conditionMaxY = new byte[count];
        for (int i = 0; i < count; i++) {
            conditionTypes[i] = dis.readByte();
            conditionX[i] = dis.readByte();
            conditionY[i] = dis.readByte();
            conditionMaxX[i] = dis.readByte();
            conditionMaxY[i] = dis.readByte();
        }
        count = dis.readByte();
        commandTypes = new byte[count];
        commandArg1 = new byte[count];
        commandArg2 = new byte[count];
        commandArg3 = new byte[count];
        commandArg4 = new byte[count];
        for (int i = 0; i < count; i++) {
            commandTypes[i] = dis.readByte();
            commandArg1[i] = dis.readByte();
            commandArg2[i] = dis.readByte();
            commandArg3[i] = dis.readByte();
            commandArg4[i] = dis.readByte();
        }
        eventCount = dis.readByte();
        eventStates = new byte[eventCount];
        eventConditions = new byte[eventCount][];
        scripts = new byte[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            eventStates[i] = dis.readByte();
            eventConditions[i] = new byte[dis.readByte()];
            dis.readFully(eventConditions[i]);
            scripts[i] = new byte[dis.readByte()];
            dis.readFully(scripts[i]);
        }
        count = dis.readByte();
        textStart = new int[count];
        textEnd = new int[count];
        // All texts go into one buffer, and start and end mark each text's inclusive range. For
        // the texts "ab" and "cde", text is "abcde", text 0 spans 0..1 and text 1 spans 2..4. An
        // empty text gets end = start - 1, which substring(start, end + 1) turns back into an
        // empty string.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            textStart[i] = buffer.length();
            buffer.append(dis.readUTF());
            textEnd[i] = buffer.length() - 1;
        }
        text = buffer.toString();
    }

    /**
     * Off-map tiles and tiles with bit 3 set block. A visible NPC (state not 0) also blocks its
     * tile; hidden NPCs do not.
     */
    public boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= columns || y >= rows || (tileMap[y][x] & 8) != 0) {
            return false;
        }
        for (int i = 0; i < npcCount; i++) {
            if (npcStates[i] != 0 && npcX[i] == x && npcY[i] == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears a 176 by 220 screen to black, then draws tiles, visible NPCs, the hero and any dialog
     * in that order, so later layers cover earlier ones. An x below 0 leaves the hero out.
     */
    public void paint(Graphics g, int direction, int x, int y) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Centres tile cameraX on x = 88. With cameraX 7, left = 88 - 8 - 112 = -32, so tile 7 is
        // drawn at -32 + 112 = 80 and spans 80 to 95.
        int left = 88 - (TILE >> 1) - cameraX * TILE;
        int top = 110 - (TILE >> 1) - cameraY * TILE;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if ((tileMap[row][col] & 7) != 7) {
                    tileSheet.draw(g, tileMap[row][col] & 7, left + col * TILE, top + row * TILE);
                }
            }
        }
        for (int i = 0; i < npcCount; i++) {
            if (npcStates[i] != 0) {
                tileSheet.draw(g, npcSprites[i], left + npcX[i] * TILE, top + npcY[i] * TILE);
            }
        }
        // Draws the hero at the midpoint of its current and last tile. A step from x 7 to 6 puts
        // it at (6 + 7) * 16 / 2 = 104 past left, half a tile between the two tiles. With equal
        // positions it sits on its own tile. direction is used as the UI sprite frame.
        if (x >= 0) {
            // Half way through a step while the last position differs.
            GameCanvas.uiSprites.draw(g, direction, left + (x + GameCanvas.lastPlayerX) * TILE / 2,
                    top + (y + GameCanvas.lastPlayerY) * TILE / 2);
        }
        paintDialog(g);
    }

    // The text box of a speech (6), an NPC's line (7) or a portrait line (8) of the running event.
    private void paintDialog(Graphics g) {
        // Draws nothing unless an event is running and its step lies within its script. scripts
        // holds command indices into the stage's shared command table.
        int event = GameCanvas.instance.activeEvent;
        int step = GameCanvas.eventStep;
        if (event < 0 || event >= eventCount || step < 0 || step >= scripts[event].length) {
            return;
        }
        int command = scripts[event][step];
        int type = commandTypes[command];
        if (type < 6 || type > 8) {
            return;
        }
        String line = text.substring(textStart[commandArg2[command]], textEnd[commandArg2[command]] + 1);
        int lineHeight = GameCanvas.fontHeight + 2;
        // Leaves room for two text lines above y 212. For example, a font height of 14 gives
        // lineHeight 16 and a box top of 180.
        int boxTop = 212 - lineHeight * 2;
        int textX = 9;
        GameCanvas.drawPanel(g, 0, boxTop, 175, 219, true);
        if (type == 6) {
            // An arg1 of 1 or 2 prefixes a fixed speaker name; any other value shows the line
            // alone.
            if (commandArg1[command] == 1) {
                line = new StringBuffer().append("江隨雲: ").append(line).toString();
            }
            if (commandArg1[command] == 2) {
                line = new StringBuffer().append("吉魯: ").append(line).toString();
            }
        } else if (type == 7) {
            // Type 7 records the speaking NPC in GameCanvas and draws that NPC's sprite beside the
            // text, which moves the text one tile plus 2 pixels right. Type 8 does the same with a
            // UI-sprite portrait and a 34-pixel shift.
            GameCanvas.dialogNpc = commandArg1[command];
            tileSheet.draw(g, npcSprites[GameCanvas.dialogNpc], 6, boxTop + 6);
            textX += TILE + 2;
        } else {
            GameCanvas.dialogPortrait = commandArg1[command];
            GameCanvas.uiSprites.draw(g, GameCanvas.dialogPortrait, 5, boxTop + 4);
            textX += 34;
        }
        // Speech uses the canvas's characters per line. The other types fit as many full-width
        // characters as fit right of the picture: with textX 27 and a 12-pixel character, (170 -
        // 27) / 12 = 11.
        int perLine = type == 6 ? GameCanvas.charsPerLine : (170 - textX) / GameCanvas.FONT.charWidth('中');
        // Only speech pages. Page p shows chunks 2p and 2p + 1, so with 10 characters per line,
        // page 1 shows characters 20 to 39. A chunk past the end is skipped, and the last chunk is
        // cut at the line's end.
        int page = type == 6 ? GameCanvas.dialogPage : 0;
        g.setColor(0);
        for (int i = 0; i < 2; i++) {
            int from = (page * 2 + i) * perLine;
            if (from >= 0 && from < line.length()) {
                g.drawString(line.substring(from, Math.min(from + perLine, line.length())), textX,
                        boxTop + 6 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
