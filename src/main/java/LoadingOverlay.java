import javax.microedition.lcdui.Graphics;

/**
 * Plain screen shown while work is done behind it: a background colour with a centred sprite or
 * text. With a time limit set it posts its stage event once the limit has run out.
 */
public final class LoadingOverlay extends AppScreen {

    // event posted when the time limit runs out, -1 for none
    public int stage = -1;

    private int background;
    private int spriteId = -1;
    private WrappedText text;
    private int progress;
    private int maxProgress;

    public static LoadingOverlay create(int spriteId) {
        return createLoader(spriteId, 0);
    }

    public static LoadingOverlay createLoader(int spriteId, int background) {
        LoadingOverlay overlay = new LoadingOverlay();
        overlay.spriteId = spriteId;
        overlay.background = background;
        return overlay;
    }

    public static LoadingOverlay createText(int stringId, int background) {
        LoadingOverlay overlay = createLoader(-1, background);
        overlay.text = new WrappedText(ResourceLoader.getString(stringId), 220, 2);
        return overlay;
    }

    public void setMaxProgress(int ms) {
        maxProgress = ms;
        progress = 0;
    }

    public void update(int delta) {
        if (maxProgress > 0 && progress < maxProgress) {
            progress += delta;
            if (progress >= maxProgress && stage >= 0) {
                GameMidlet.enqueue(stage, this);
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(background);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (spriteId >= 0) {
            ResourceLoader.drawSprite(screenWidth >> 1, (screenHeight - ResourceLoader.getSpriteProperty(spriteId, 1) >> 1)
                    + ResourceLoader.getSpriteProperty(spriteId, 3), spriteId, g);
        }
        if (text != null) {
            text.paint(g, screenWidth - text.drawWidth >> 1, screenHeight - text.totalHeight >> 1, 0xFFFFFF, 0);
        }
    }
}
