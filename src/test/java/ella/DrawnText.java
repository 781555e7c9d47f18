package ella;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that keeps the strings and images drawn on it and draws nothing. */
class DrawnText extends Graphics {
    final List<String> strings = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    /**
     * Starts as the whole 176x208 game screen. setClip replaces it and the four getters read it
     * back, so drawImageRegion can save the clip and put it back as it would on a real screen.
     */
    private int[] clip = { 0, 0, 176, 208 };

    public void drawString(String text, int x, int y, int anchor) {
        strings.add(text);
    }

    public Font getFont() {
        return Font.getDefaultFont();
    }

    public void setClip(int x, int y, int width, int height) {
        clip = new int[] { x, y, width, height };
    }

    public int getClipX() {
        return clip[0];
    }

    public int getClipY() {
        return clip[1];
    }

    public int getClipWidth() {
        return clip[2];
    }

    public int getClipHeight() {
        return clip[3];
    }

    public void setColor(int rgb) {}

    public void setColor(int red, int green, int blue) {}

    public void fillRect(int x, int y, int width, int height) {}

    public void drawRect(int x, int y, int width, int height) {}

    public void drawLine(int x1, int y1, int x2, int y2) {}

    public void drawImage(Image image, int x, int y, int anchor) {
        images.add(image);
    }
}
