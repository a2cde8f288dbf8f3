// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

import de.matthiasmann.twl.renderer.Font;

/**
 * A text input field. With the keyboard focus it takes typed characters, Backspace, Delete,
 * Left, Right, Home and End. Return (single line) and Escape are passed to the callbacks with
 * their key code; with setForwardUnhandledKeysToCallback(true) other unhandled keys are too.
 */
public class EditField extends Widget {

    /** Told about Return, Escape (and forwarded keys) with the LWJGL key code. */
    public interface Callback {
        void callback(int key);
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final StringBuilder text = new StringBuilder();
    private int caret;
    private boolean multiLine;
    private boolean forwardUnhandledKeys;
    private int columns = 5;
    private Font font;
    private Color textColor;
    private Color caretColor = Color.WHITE;

    public EditField() {
        setTheme("editfield");
    }

    public void setText(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        caret = text.length();
    }

    public String getText() {
        return text.toString();
    }

    public void addCallback(Callback cb) {
        callbacks.add(cb);
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public void setForwardUnhandledKeysToCallback(boolean forward) {
        this.forwardUnhandledKeys = forward;
    }

    /** Sets the preferred width in characters. */
    public void setColumns(int columns) {
        // Negative counts are clamped to zero here, where TWL's EditField throws
        // IllegalArgumentException.
        this.columns = Math.max(0, columns);
        invalidateLayout();
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        font = themeInfo.getParameterValue("font", false, Font.class);
        textColor = themeInfo.getParameterValue("textColor", false, Color.class);
        Color c = themeInfo.getParameterValue("caretColor", false, Color.class);
        if (c != null) {
            caretColor = c;
        }
    }

    @Override
    public int getPreferredInnerWidth() {
        return font == null ? 0 : font.computeTextWidth("0") * columns;
    }

    @Override
    public int getPreferredInnerHeight() {
        if (font == null) {
            return 0;
        }
        int lines = 1;
        if (multiLine) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines++;
                }
            }
        }
        return lines * font.getLineHeight();
    }

    private void doCallback(int key) {
        for (Callback cb : new ArrayList<Callback>(callbacks)) {
            cb.callback(key);
        }
    }

    @Override
    protected boolean handleEvent(Event evt) {
        if (evt.isMouseEvent()) {
            // A left press only places the caret and there is no text selection, so dragging or
            // Shift with the arrow keys selects nothing, unlike TWL's EditField.
            if (evt.getType() == Event.Type.MOUSE_BTNDOWN && evt.getMouseButton() == Event.MOUSE_LBUTTON) {
                requestKeyboardFocus();
                caret = caretFromMouse(evt.getMouseX(), evt.getMouseY());
                return true;
            }
            return evt.getType() != Event.Type.MOUSE_WHEEL
                    && evt.getType() != Event.Type.MOUSE_ENTERED
                    && evt.getType() != Event.Type.MOUSE_EXITED;
        }
        if (evt.getType() != Event.Type.KEY_PRESSED) {
            return false;
        }
        int key = evt.getKeyCode();
        switch (key) {
        case Keyboard.KEY_RETURN:
        case Keyboard.KEY_NUMPADENTER:
            if (multiLine) {
                insert('\n');
            } else {
                doCallback(Event.KEY_RETURN);
            }
            return true;
        case Keyboard.KEY_ESCAPE:
            // The callbacks hear it, and it still reaches a popup that closes on Escape.
            doCallback(key);
            return false;
        case Keyboard.KEY_BACK:
            if (caret > 0) {
                text.deleteCharAt(--caret);
                invalidateLayout();
            }
            return true;
        case Keyboard.KEY_DELETE:
            if (caret < text.length()) {
                text.deleteCharAt(caret);
                invalidateLayout();
            }
            return true;
        case Keyboard.KEY_LEFT:
            caret = Math.max(0, caret - 1);
            return true;
        case Keyboard.KEY_RIGHT:
            caret = Math.min(text.length(), caret + 1);
            return true;
        case Keyboard.KEY_HOME:
            caret = 0;
            return true;
        case Keyboard.KEY_END:
            caret = text.length();
            return true;
        // Up and Down are not handled even in multi-line mode, where TWL's EditField moves the
        // caret between lines, so they go to the callbacks when forwarding is on and are otherwise
        // unhandled.
        default:
            break;
        }
        char ch = evt.getKeyChar();
        // Characters typed with Ctrl are not inserted, and there are no clipboard shortcuts, so
        // Ctrl+C, Ctrl+V and Ctrl+X, which TWL's EditField handles, go to the callbacks when
        // forwarding is on and are otherwise unhandled.
        if (ch >= 32 && ch != 127 && (evt.getModifiers() & Event.MODIFIER_CTRL) == 0) {
            insert(ch);
            return true;
        }
        if (forwardUnhandledKeys) {
            doCallback(key);
            return true;
        }
        return false;
    }

    private void insert(char ch) {
        text.insert(caret++, ch);
        if (ch == '\n') {
            invalidateLayout();
        }
    }

    private int caretFromMouse(int mx, int my) {
        if (font == null) {
            return text.length();
        }
        String[] lines = text.toString().split("\n", -1);
        int line = multiLine ? Math.max(0, Math.min(lines.length - 1, (my - getInnerY()) / font.getLineHeight())) : 0;
        int pos = 0;
        for (int i = 0; i < line; i++) {
            pos += lines[i].length() + 1;
        }
        String s = lines[line];
        int x = mx - getInnerX() + scrollOffset();
        int i = 0;
        while (i < s.length() && font.computeTextWidth(s.substring(0, i + 1)) <= x) {
            i++;
        }
        return pos + i;
    }

    /** How far the single-line text is shifted left so the caret stays visible. */
    private int scrollOffset() {
        if (font == null || multiLine) {
            return 0;
        }
        int caretX = font.computeTextWidth(text.substring(0, caret));
        return Math.max(0, caretX - Math.max(0, getInnerWidth() - 2));
    }

    @Override
    protected void paintWidget(GUI gui) {
        if (font == null) {
            return;
        }
        int offset = scrollOffset();
        gui.getRenderer().clipEnter(getInnerX(), getInnerY(), getInnerWidth(), getInnerHeight());
        try {
            if (textColor != null) {
                gui.getRenderer().pushGlobalTintColor(textColor.getRedFloat(),
                        textColor.getGreenFloat(), textColor.getBlueFloat(), textColor.getAlphaFloat());
            }
            String[] lines = text.toString().split("\n", -1);
            int y = getInnerY();
            int pos = 0;
            int caretX = getInnerX();
            int caretY = y;
            for (String line : lines) {
                font.drawText(getAnimationState(), getInnerX() - offset, y, line);
                if (caret >= pos && caret <= pos + line.length()) {
                    caretX = getInnerX() - offset + font.computeTextWidth(line.substring(0, caret - pos));
                    caretY = y;
                }
                pos += line.length() + 1;
                y += font.getLineHeight();
            }
            if (textColor != null) {
                gui.getRenderer().popGlobalTintColor();
            }
            if (hasKeyboardFocus()) {
                gui.getRenderer().fillRect(caretX, caretY, 1, font.getLineHeight(), caretColor);
            }
        } finally {
            gui.getRenderer().clipLeave();
        }
    }
}
