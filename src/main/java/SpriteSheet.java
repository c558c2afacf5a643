/*
 * Loads a sheet of PNG frames from a stream and draws frames by index, mirrored or not. The
 * constructor reads every frame's bytes. draw goes through getImage, which decodes the frame on
 * first use through loadFrame, so a kind 0 sheet builds an image only when it is drawn, and
 * unloadFrame frees one to be rebuilt later. A kind 0 sheet also becomes the static
 * backgroundSheet and replaces any earlier one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A sheet file holds its frames as PNG images: one byte, the frame count, then for each
 * frame two bytes (big-endian) with its length and that many bytes of PNG. A frame of
 * length 0 has no image and draws nothing.
 * Kind 1 makes every frame's image at once; kind 0 (a chapter's tiles) keeps the bytes and
 * makes a frame's image on loadFrame or getImage, and drops it on unloadFrame.
 */
public class SpriteSheet {
    // Battle backgrounds, by Stage.backgroundId: the chapter's tile sheet.
    public static SpriteSheet backgroundSheet;
    private byte[][] frameData;
    private Image[] images;

    public SpriteSheet(int kind, InputStream stream, int width, int height) throws IOException {
        DataInputStream dis = new DataInputStream(stream);
        // An unsigned byte, so a sheet holds at most 255 frames.
        int count = dis.readUnsignedByte();
        frameData = new byte[count][];
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            frameData[i] = new byte[dis.readUnsignedShort()];
            dis.readFully(frameData[i]);
            if (kind == 1) {
                loadFrame(i);
            }
        }
        if (kind == 0) {
            backgroundSheet = this;
        }
    }

    public int getFrameCount() {
        return frameData.length;
    }

    public void loadFrame(int frame) {
        // Decodes at most once until unloadFrame. An empty frame always stays null, and draw
        // treats null as nothing to draw.
        if (images[frame] == null && frameData[frame].length > 0) {
            images[frame] = Image.createImage(frameData[frame], 0, frameData[frame].length);
        }
    }

    public void unloadFrame(int frame) {
        images[frame] = null;
    }

    public Image getImage(int frame) {
        loadFrame(frame);
        return images[frame];
    }

    public void draw(Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    public void draw(Graphics g, int frame, int x, int y, int anchor, boolean mirrored) {
        Image image = getImage(frame);
        if (image == null) {
            return;
        }
        if (mirrored) {
            // TRANS_MIRROR flips the whole image left to right, and the anchor then applies to the
            // flipped image.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }
}
