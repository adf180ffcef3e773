import javax.microedition.lcdui.Graphics;

/**
 * A row of glyph sprites for digits and a few signs: character i of the charset is drawn with
 * sprite glyphs[i] (ResourceLoader.drawSprite, anchored top left) every charW pixels.
 */
public final class NumberFont {

    // "0123456789:." race time
    public static final short[] timeGlyphs = {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107};
    // "0123456789:." best time, speed
    public static final short[] smallGlyphs = {142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
    // "0123456789$+" drift award
    public static final short[] moneyGlyphs = {154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165};
    // "1234" race position
    public static final short[] positionGlyphs = {180, 181, 182, 183};

    private final String charset;
    private final short[] glyphs;
    private final int charW;
    private final int charH;

    public NumberFont(String charset, short[] glyphs, int charW, int charH) {
        this.charset = charset;
        this.glyphs = glyphs;
        this.charW = charW;
        this.charH = charH;
    }

    /**
     * anchor: Graphics.LEFT, HCENTER or RIGHT, with TOP or BOTTOM. Characters outside the charset
     * leave a gap.
     */
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * charW;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= text.length() * charW / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charH;
        }
        for (int i = 0; i < text.length(); i++, x += charW) {
            int glyph = charset.indexOf(text.charAt(i));
            if (glyph >= 0) {
                ResourceLoader.drawSprite(x, y, glyphs[glyph], g);
            }
        }
    }
}
