import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of MenuItems under header lines. GameController shows it as a menu or text page built
 * by getText from a menu definition; GameState uses it as the list and dialog widget of its own
 * screens and draws the frames around it.
 *
 * A definition is UTF-8 text. Its first line is "title back leftLabel rightLabel", then one line
 * "text action" per item: string ids (-1 for none) and actions "eN" (post event N), "mN" (open
 * menu N) or "-" (nothing).
 */
public final class MenuScreen extends AppScreen {

    public static GameController owner;

    // menu type for GameController.buildMenu and paintMenu: definition id - 35
    public int screenType;
    public int selectedIndex;
    // pixel scroll of the list, 0 .. content height - view height
    public int scrollOffset;

    private final Vector items = new Vector();
    private final Vector header = new Vector();
    // 7 header padding, 11 list top offset, 12 width, 13 box height, 14 gap between items
    private final int[] properties = new int[16];
    private boolean scrollable = true;
    private int contentHeight;
    private int viewHeight;
    private int backEvent = -1;
    private int backMenu = -1;
    // event bound to the left soft key by addEntry, -1 for none
    private int softEvent = -1;

    public MenuScreen() {
        properties[12] = 220;
        screenKind = 2;
    }

    /**
     * Builds a fresh menu from definition resource menuId, lets GameController adapt it to the
     * game's state, and lays it out.
     */
    public static MenuScreen getText(int menuId) {
        MenuScreen menu = new MenuScreen();
        menu.screenType = menuId - 35;
        try {
            String definition = new String((byte[]) ResourceLoader.getObject(menuId), "UTF-8");
            boolean first = true;
            int start = 0;
            while (start < definition.length()) {
                int end = definition.indexOf('\n', start);
                if (end < 0) {
                    end = definition.length();
                }
                String[] fields = split(definition.substring(start, end));
                start = end + 1;
                if (fields.length < 2) {
                    continue;
                }
                int textId = Integer.parseInt(fields[0]);
                int[] action = parseAction(fields[1]);
                if (first) {
                    first = false;
                    if (textId >= 0) {
                        menu.addLine(ResourceLoader.getString(textId), -1);
                    }
                    menu.backEvent = action[0];
                    menu.backMenu = action[1];
                    for (int i = 0; i < 2 && i + 2 < fields.length; i++) {
                        int label = Integer.parseInt(fields[i + 2]);
                        menu.titles[i] = label >= 0 ? ResourceLoader.getString(label) : null;
                    }
                } else {
                    MenuItem item = new MenuItem(ResourceLoader.getString(textId), -1, menu);
                    item.eventId = action[0];
                    item.targetMenu = action[1];
                    menu.addItem(item);
                }
            }
        } catch (Exception e) {
            DebugConsole.logError(e, "menu " + menuId);
        }
        GameController.buildMenu(menu, menu.screenType);
        menu.layout();
        return menu;
    }

    private static String[] split(String line) {
        Vector fields = new Vector();
        int start = 0;
        line = line.trim();
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                fields.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    // {event, menu}: "eN" gives {N, -1}, "mN" gives {-1, N}, anything else {-1, -1}
    private static int[] parseAction(String token) {
        int[] action = { -1, -1 };
        if (token.charAt(0) == 'e') {
            action[0] = Integer.parseInt(token.substring(1));
        } else if (token.charAt(0) == 'm') {
            action[1] = Integer.parseInt(token.substring(1));
        }
        return action;
    }

    public void addLine(String text, int imageId) {
        header.addElement(new WrappedText(text, 230, 2, imageId));
    }

    /**
     * Binds soft key 0 (left) to post eventId.
     */
    public void addEntry(int key, String label, int eventId, int imageId, boolean enabled) {
        if (key == 0 && enabled) {
            softEvent = eventId;
        }
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public void insertItem(MenuItem item, int index) {
        items.insertElementAt(item, index);
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
    }

    public MenuItem getItem(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public MenuItem getSelectedItem() {
        return getItem(selectedIndex);
    }

    /**
     * Moves the focus to item index, which gets its own colour back, and scrolls it into view.
     */
    public void select(int index) {
        selectedIndex = index;
        getItem(index).resetColor();
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += getItem(i).getHeight() + properties[14];
        }
        if (top < scrollOffset) {
            scrollOffset = top;
        } else if (top + getItem(index).getHeight() > scrollOffset + viewHeight) {
            scrollOffset = top + getItem(index).getHeight() - viewHeight;
        }
        clampScroll();
    }

    public void clear() {
        items.removeAllElements();
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setProperty(int key, int value) {
        properties[key] = value;
    }

    public int getProperty(int key) {
        return properties[key];
    }

    public int getHeaderHeight() {
        int height = properties[7] << 1;
        for (int i = 0; i < header.size(); i++) {
            height += ((WrappedText) header.elementAt(i)).totalHeight;
        }
        return height;
    }

    public int getWidth() {
        return properties[12];
    }

    // box height: property 13, or the content when it is not set
    public int getHeight() {
        return properties[13] > 0 ? properties[13] : contentHeight;
    }

    public int getContentHeight() {
        int height = 0;
        for (int i = 0; i < items.size(); i++) {
            height += getItem(i).getHeight() + (i > 0 ? properties[14] : 0);
        }
        return height;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Measures content and view again after items or properties changed. The focus goes to the
     * first indented item (a dialog's first answer), else to the first item.
     */
    public void layout() {
        contentHeight = getContentHeight();
        viewHeight = Math.min(contentHeight, getHeight());
        selectedIndex = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (getItem(i).leftMargin > 0) {
                selectedIndex = i;
            }
        }
        clampScroll();
    }

    private void clampScroll() {
        if (scrollOffset > contentHeight - viewHeight) {
            scrollOffset = contentHeight - viewHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    // towards the top
    public void scrollForward() {
        scrollOffset -= WrappedText.smallFont.getHeight();
        clampScroll();
    }

    // towards the end
    public void scrollBack() {
        scrollOffset += WrappedText.smallFont.getHeight();
        clampScroll();
    }

    /**
     * Draws the item texts from (x, y), scrolled and clipped to the view.
     */
    public void draw(Graphics g, int x, int y) {
        int top = y + (getHeight() - viewHeight >> 1);
        g.setClip(0, top, 240, viewHeight);
        y = top - scrollOffset;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = getItem(i);
            item.draw(g, x, y);
            y += item.getHeight() + properties[14];
        }
        g.setClip(0, 0, 240, 320);
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GameController.paintMenu(g, this, getHeight());
        int y = properties[7];
        for (int i = 0; i < header.size(); i++) {
            WrappedText line = (WrappedText) header.elementAt(i);
            line.paint(g, 120 - (line.drawWidth >> 1), y, 0xFFFFFF, 0);
            y += line.totalHeight;
        }
        draw(g, 120 - (getWidth() >> 1), getHeaderHeight() + properties[11]);
    }

    public void pressKey(int code) {
        switch (code) {
            case 1:
            case 2:
                if (scrollable) {
                    if (code == 1) {
                        scrollForward();
                    } else {
                        scrollBack();
                    }
                } else if (items.size() > 0) {
                    select((selectedIndex + items.size() + (code == 1 ? -1 : 1)) % items.size());
                }
                return;
            case 5:
            case 7:
                if (softEvent >= 0) {
                    GameMidlet.enqueue(softEvent, this);
                } else if (items.size() > 0 && getSelectedItem().enabled) {
                    run(getSelectedItem().eventId, getSelectedItem().targetMenu, getSelectedItem());
                }
                return;
            case 6:
                run(backEvent, backMenu, this);
                return;
            default:
                return;
        }
    }

    private static void run(int eventId, int menuId, Object source) {
        if (eventId >= 0) {
            GameMidlet.enqueue(eventId, source);
        } else if (menuId >= 0) {
            GameMidlet.switchTo(getText(menuId), false);
        }
    }
}
