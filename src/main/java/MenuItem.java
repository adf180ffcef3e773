import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of a MenuScreen: its wrapped text (one block per line when the lines are styled
 * separately), whether it can be chosen, and what choosing it does.
 */
public final class MenuItem {

    public MenuScreen parent;
    public WrappedText text;
    public boolean enabled = true;
    public int leftMargin;

    // what choosing the item does: post eventId, or else open menu targetMenu; -1 for none
    public int eventId = -1;
    public int targetMenu = -1;

    private WrappedText[] blocks;
    private int[] textColors;
    private int[] shadowColors;
    // set through property 12; -1 keeps the item's own colours
    private int color = -1;

    public MenuItem(String text, int imageId, MenuScreen parent) {
        this(text, imageId, parent, null, null, false, null, null, null, 2);
    }

    /**
     * With perLine set, each '\n' line gets its own block, styled by the same index of faces,
     * styles, sizes and the colour arrays.
     */
    public MenuItem(String text, int imageId, MenuScreen parent, int[] textColors, int[] shadowColors, boolean perLine,
            int[] faces, int[] styles, int[] sizes, int alignment) {
        this.parent = parent;
        this.textColors = textColors;
        this.shadowColors = shadowColors;
        if (!perLine) {
            this.text = new WrappedText(text, parent.getWidth(), alignment, imageId);
            blocks = new WrappedText[] { this.text };
            return;
        }
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        blocks = new WrappedText[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            blocks[i] = new WrappedText(text.substring(start, end), parent.getWidth(), alignment, i == 0 ? imageId : -1);
            if (faces != null) {
                blocks[i].font = Font.getFont(faces[i], styles[i], sizes[i]);
            }
            start = end + 1;
        }
        this.text = blocks[0];
    }

    public void setText(String text, int imageId) {
        this.text = new WrappedText(text, parent.getWidth(), this.text.alignment, imageId);
        blocks = new WrappedText[] { this.text };
    }

    /**
     * Key 12 is the text colour.
     */
    public void setProperty(int key, int value) {
        if (key == 12) {
            color = value;
        }
    }

    void resetColor() {
        color = -1;
    }

    public int getHeight() {
        int height = 0;
        for (int i = 0; i < blocks.length; i++) {
            height += blocks[i].totalHeight;
        }
        return height;
    }

    void draw(Graphics g, int x, int y) {
        for (int i = 0; i < blocks.length; i++) {
            int textColor = color != -1 ? color : textColors != null ? textColors[i] : enabled ? 0xFFFFFF : 0x808080;
            blocks[i].paint(g, x + leftMargin, y, textColor, shadowColors != null ? shadowColors[i] : 0);
            y += blocks[i].totalHeight;
        }
    }
}
