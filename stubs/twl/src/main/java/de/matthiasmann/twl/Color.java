// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** An RGBA colour with 8 bits per channel. */
public class Color {

    public static final Color WHITE = new Color((byte) 255, (byte) 255, (byte) 255, (byte) 255);
    public static final Color BLACK = new Color((byte) 0, (byte) 0, (byte) 0, (byte) 255);

    private final byte r;
    private final byte g;
    private final byte b;
    private final byte a;

    public Color(byte r, byte g, byte b, byte a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public float getRedFloat() {
        return (r & 255) / 255f;
    }

    public float getGreenFloat() {
        return (g & 255) / 255f;
    }

    public float getBlueFloat() {
        return (b & 255) / 255f;
    }

    public float getAlphaFloat() {
        return (a & 255) / 255f;
    }

    /**
     * Parses "#rrggbb" or "#aarrggbb" (hex). Returns null for anything else.
     */
    public static Color parserColor(String value) {
        if (value == null) {
            return null;
        }
        String s = value.trim();
        if (!s.startsWith("#")) {
            return null;
        }
        s = s.substring(1);
        // Only the six- and eight-digit hex forms after # are read, and anything else gives null,
        // while TWL's parserColor also reads the short #rgb and #argb forms and colour names.
        if (s.length() != 6 && s.length() != 8) {
            return null;
        }
        long v;
        try {
            v = Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        int alpha = s.length() == 8 ? (int) (v >>> 24) & 255 : 255;
        return new Color((byte) (v >>> 16), (byte) (v >>> 8), (byte) v, (byte) alpha);
    }
}
