/*
 * Keeps the selected tab of a row of icon tabs as static state, moves it with LEFT and RIGHT, and
 * paints the row on a panel with the selected tab's label on the right. init must run before
 * handleKey or paint, because both index the labels array it stores. icons must be at least as
 * long as labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The tabs across the top of the item panel; GameCanvas has translated to the panel's corner.
public class Menu {
    public static int selected;
    private static String[] labels;
    private static int[] icons;
    private static int tabWidth;

    public static void init(int first, String[] tabLabels, int[] tabIcons, int width) {
        selected = first;
        labels = tabLabels;
        icons = tabIcons;
        tabWidth = width;
    }

    // LEFT and RIGHT move over the tabs, wrapping around; true when the tab changed.
    public static boolean handleKey(int gameAction) {
        if (gameAction == Canvas.LEFT) {
            // Adding length - 1 instead of subtracting 1 keeps the operand non-negative, so tab 0
            // wraps to the last one: with 4 tabs, (0 + 3) % 4 = 3.
            selected = (selected + labels.length - 1) % labels.length;
            return true;
        }
        if (gameAction == Canvas.RIGHT) {
            selected = (selected + 1) % labels.length;
            return true;
        }
        return false;
    }

    public static void paint(Graphics g, boolean addBg) {
        GameCanvas.drawPanel(g, 0, 0, GameCanvas.panelWidth, GameCanvas.panelHeight, addBg);
        for (int i = 0; i < labels.length; i++) {
            int x = 4 + i * tabWidth;
            if (i == selected) {
                g.setColor(10295192);
                g.fillRect(x, 4, tabWidth - 1, 24);
            }
            GameCanvas.uiSprites.draw(g, icons[i], x + (tabWidth >> 1), 16, Graphics.HCENTER | Graphics.VCENTER, false);
        }
        g.setColor(9800176);
        g.drawString(labels[selected], GameCanvas.panelWidth - 5, 10, Graphics.TOP | Graphics.RIGHT);
    }
}
