// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * A scrollbar for a value between 0 and a maximum: a track with a thumb sized by the visible
 * page. Dragging the thumb, clicking the track (a page) and the wheel change the value.
 */
public class Scrollbar extends Widget {

    enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private static final int MIN_THUMB = 12;
    private static final int STEP = 20;

    private final Orientation orientation;
    private int maxValue;
    private int value;
    private int pageSize = 1;
    private Runnable callback;
    private Color thumbColor = new Color((byte) 0x90, (byte) 0x98, (byte) 0xa8, (byte) 0xc0);

    private boolean dragging;
    private int dragStartMouse;
    private int dragStartValue;

    Scrollbar(Orientation orientation) {
        this.orientation = orientation;
        setTheme(orientation == Orientation.VERTICAL ? "vscrollbar" : "hscrollbar");
        setCanAcceptKeyboardFocus(false);
    }

    void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /** Sets the range and the visible page size (both in pixels of content). */
    void setRange(int maxValue, int pageSize) {
        this.maxValue = Math.max(0, maxValue);
        this.pageSize = Math.max(1, pageSize);
        setValue(value);
    }

    public int getMaxValue() {
        return maxValue;
    }

    int getValue() {
        return value;
    }

    public void setValue(int value) {
        int v = Math.max(0, Math.min(maxValue, value));
        if (v != this.value) {
            this.value = v;
            if (callback != null) {
                callback.run();
            }
        }
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        Color c = themeInfo.getParameterValue("thumbColor", false, Color.class);
        if (c != null) {
            thumbColor = c;
        }
    }

    @Override
    public int getPreferredInnerWidth() {
        return orientation == Orientation.VERTICAL ? 12 : 0;
    }

    @Override
    public int getPreferredInnerHeight() {
        return orientation == Orientation.HORIZONTAL ? 12 : 0;
    }

    private int trackLength() {
        return orientation == Orientation.VERTICAL ? getInnerHeight() : getInnerWidth();
    }

    private int thumbLength() {
        int track = trackLength();
        int len = (int) ((long) track * pageSize / (pageSize + maxValue));
        return Math.min(track, Math.max(MIN_THUMB, len));
    }

    private int thumbPos() {
        int free = trackLength() - thumbLength();
        return maxValue == 0 ? 0 : (int) ((long) free * value / maxValue);
    }

    /**
     * Unlike TWL's Scrollbar, which is built from child widgets (arrow buttons and a draggable
     * thumb button), this stub has no children and paints only the thumb, as a plain filled
     * rectangle.
     */
    @Override
    protected void paintWidget(GUI gui) {
        int pos = thumbPos();
        int len = thumbLength();
        if (orientation == Orientation.VERTICAL) {
            gui.getRenderer().fillRect(getInnerX(), getInnerY() + pos, getInnerWidth(), len, thumbColor);
        } else {
            gui.getRenderer().fillRect(getInnerX() + pos, getInnerY(), len, getInnerHeight(), thumbColor);
        }
    }

    /** Handles wheel, track clicks and thumb drags; public so panes can pass the wheel on. */
    @Override
    public boolean handleEvent(Event evt) {
        int mouse = orientation == Orientation.VERTICAL
                ? evt.getMouseY() - getInnerY() : evt.getMouseX() - getInnerX();
        switch (evt.getType()) {
        case MOUSE_WHEEL:
            setValue(value - evt.getMouseWheelDelta() * STEP);
            return true;
        case MOUSE_BTNDOWN:
            if (evt.getMouseButton() != Event.MOUSE_LBUTTON) {
                return true;
            }
            int pos = thumbPos();
            if (mouse < pos) {
                setValue(value - pageSize);
            } else if (mouse >= pos + thumbLength()) {
                setValue(value + pageSize);
            } else {
                dragging = true;
                dragStartMouse = mouse;
                dragStartValue = value;
            }
            return true;
        case MOUSE_DRAGGED:
            if (dragging) {
                int free = trackLength() - thumbLength();
                if (free > 0) {
                    setValue(dragStartValue + (int) ((long) (mouse - dragStartMouse) * maxValue / free));
                }
            }
            return true;
        case MOUSE_BTNUP:
            dragging = false;
            return true;
        case MOUSE_CLICKED:
            return true;
        default:
            return false;
        }
    }
}
