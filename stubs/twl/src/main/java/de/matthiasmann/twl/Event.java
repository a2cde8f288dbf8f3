// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import org.lwjgl.input.Keyboard;

/**
 * An input event. Key codes are LWJGL {@link Keyboard} codes, mouse buttons are LWJGL button
 * numbers (0 = left, 1 = right) and mouse positions are absolute screen pixels, y downwards.
 */
public class Event {

    public enum Type {
        MOUSE_ENTERED(true), MOUSE_MOVED(true), MOUSE_BTNDOWN(true), MOUSE_BTNUP(true),
        MOUSE_CLICKED(true), MOUSE_DRAGGED(true), MOUSE_EXITED(true), MOUSE_WHEEL(true),
        KEY_PRESSED(false), KEY_RELEASED(false);

        final boolean isMouseEvent;

        Type(boolean isMouseEvent) {
            this.isMouseEvent = isMouseEvent;
        }
    }

    public static final int MODIFIER_LSHIFT = 1;
    public static final int MODIFIER_RSHIFT = 2;
    public static final int MODIFIER_SHIFT = MODIFIER_LSHIFT | MODIFIER_RSHIFT;
    public static final int MODIFIER_LCTRL = 4;
    /** The project tests left and right Ctrl also as the literals 4 and 0x20. */
    public static final int MODIFIER_RCTRL = 0x20;
    public static final int MODIFIER_CTRL = MODIFIER_LCTRL | MODIFIER_RCTRL;

    public static final int MOUSE_LBUTTON = 0;

    public static final int KEY_ESCAPE = Keyboard.KEY_ESCAPE;
    public static final int KEY_0 = Keyboard.KEY_0;
    public static final int KEY_2 = Keyboard.KEY_2;
    public static final int KEY_3 = Keyboard.KEY_3;
    public static final int KEY_4 = Keyboard.KEY_4;
    public static final int KEY_5 = Keyboard.KEY_5;
    public static final int KEY_6 = Keyboard.KEY_6;
    public static final int KEY_7 = Keyboard.KEY_7;
    public static final int KEY_8 = Keyboard.KEY_8;
    public static final int KEY_C = Keyboard.KEY_C;
    public static final int KEY_RETURN = Keyboard.KEY_RETURN;
    public static final int KEY_SPACE = Keyboard.KEY_SPACE;
    public static final int KEY_GRAVE = Keyboard.KEY_GRAVE;
    public static final int KEY_F1 = Keyboard.KEY_F1;
    public static final int KEY_F2 = Keyboard.KEY_F2;
    public static final int KEY_F5 = Keyboard.KEY_F5;
    public static final int KEY_F6 = Keyboard.KEY_F6;
    public static final int KEY_F7 = Keyboard.KEY_F7;
    public static final int KEY_F8 = Keyboard.KEY_F8;
    public static final int KEY_PAUSE = Keyboard.KEY_PAUSE;
    public static final int KEY_HOME = Keyboard.KEY_HOME;
    public static final int KEY_UP = Keyboard.KEY_UP;
    public static final int KEY_PRIOR = Keyboard.KEY_PRIOR;
    public static final int KEY_LEFT = Keyboard.KEY_LEFT;
    public static final int KEY_RIGHT = Keyboard.KEY_RIGHT;
    public static final int KEY_DOWN = Keyboard.KEY_DOWN;
    public static final int KEY_NEXT = Keyboard.KEY_NEXT;
    public static final int KEY_DELETE = Keyboard.KEY_DELETE;

    private final Type type;
    private final int mouseX;
    private final int mouseY;
    private final int mouseButton;
    private final int wheelDelta;
    private final int clickCount;
    private final int keyCode;
    private final char keyChar;
    private final int modifiers;

    /** Set when the GUI delivers the event to one widget (capture, enter/exit): not forwarded to children. */
    boolean directed;
    /** The deepest widget that consumed the event during dispatch. */
    Widget consumer;
    /** The last widget the event was routed to. */
    Widget reached;

    Event(Type type, int mouseX, int mouseY, int mouseButton, int wheelDelta, int clickCount,
            int keyCode, char keyChar, int modifiers) {
        this.type = type;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.mouseButton = mouseButton;
        this.wheelDelta = wheelDelta;
        this.clickCount = clickCount;
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.modifiers = modifiers;
    }

    /** A copy of this event with another type, for the GUI's derived events. */
    Event withType(Type newType) {
        return new Event(newType, mouseX, mouseY, mouseButton, wheelDelta, clickCount, keyCode,
                keyChar, modifiers);
    }

    public Type getType() {
        return type;
    }

    public boolean isMouseEvent() {
        return type.isMouseEvent;
    }

    public boolean isKeyEvent() {
        return !type.isMouseEvent;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public int getMouseButton() {
        return mouseButton;
    }

    /** Positive when the wheel turns away from the user, in notches. */
    public int getMouseWheelDelta() {
        return wheelDelta;
    }

    /** 1 for a single click, 2 for a double click, and so on. */
    public int getMouseClickCount() {
        return clickCount;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** The typed character of a key event (Keyboard.CHAR_NONE when the key types none). */
    public char getKeyChar() {
        return keyChar;
    }

    public int getModifiers() {
        return modifiers;
    }
}
