package link.systemlukas.arenanet.lobby.util;

/**
 * Pixel widths of Minecraft's default font, for padding scoreboard text.
 * Sidebar rows are rendered proportional, so labels are padded to a fixed pixel
 * width rather than counted in characters.
 * Characters outside the table count as full width.
 */
public final class TextWidth {

    private TextWidth() {
    }

    /** Pixel width of the text in the default font. */
    public static int px(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += px(text.charAt(i));
        }
        return total;
    }

    public static int px(char c) {
        return switch (c) {
            case ' ' -> 4;
            case '!', '|', ':', ';', ',', '.', 'i' -> 2;
            case '(', ')', '*', 'I', '[', ']', 't', '{', '}', '"' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            case '\'', 'l' -> 3;
            default -> 6;
        };
    }

    /** Pads on the right with spaces until the text reaches the target width. */
    public static String padRight(String text, int targetPx) {
        // A space is 4 px. A shortfall of 5 px adds 1 space and 6 px adds 2, so the result can
        // overshoot the target by up to 2 px.
        int missing = targetPx - px(text);
        // Text already at or past the target comes back unchanged, never truncated.
        if (missing <= 0) {
            return text;
        }
        // rounds to the nearest whole number of spaces
        return text + " ".repeat((missing + 2) / 4);
    }

    /** Pads on the left with spaces until the text reaches the target width. */
    public static String padLeft(String text, int targetPx) {
        int missing = targetPx - px(text);
        if (missing <= 0) {
            return text;
        }
        // Same rounding as padRight.
        return " ".repeat((missing + 2) / 4) + text;
    }
}
