/**
 * The player's name, typed on the 10-column character grid of key.png. The cursor wraps at the
 * grid's edges; '<' deletes the last character and '>' confirms a name that is not empty.
 */
public final class NameEntry {
    public static final String grid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .<>";
    public static final int columns = 10;
    public static final int rows = grid.length() / columns;
    public static final int maxLength = 8;
    public static String name = "";
    public static int cursorX;
    public static int cursorY;

    private NameEntry() { }

    /**
     * Moves the cursor or types the character under it. Returns true when the name is confirmed.
     */
    public static boolean handleKey(String key) {
        cursorX = (cursorX % columns + columns) % columns;
        cursorY = (cursorY % rows + rows) % rows;
        if (key.equals("left")) {
            cursorX = (cursorX + columns - 1) % columns;
        } else if (key.equals("right")) {
            cursorX = (cursorX + 1) % columns;
        } else if (key.equals("up")) {
            cursorY = (cursorY + rows - 1) % rows;
        } else if (key.equals("down")) {
            cursorY = (cursorY + 1) % rows;
        } else if (key.equals("select")) {
            char c = grid.charAt(cursorY * columns + cursorX);
            if (c == '>') {
                return name.length() > 0;
            } else if (c == '<') {
                if (name.length() > 0) name = name.substring(0, name.length() - 1);
            } else if (name.length() < maxLength) {
                name += c;
            }
        }
        return false;
    }
}
