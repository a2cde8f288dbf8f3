// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.theme.ThemeManager;

/**
 * The top of the widget tree. Its children are the root pane (index 0) and then the open popups
 * in z-order. {@link #update()} is run once a frame: it polls LWJGL's Mouse and Keyboard into
 * {@link Event}s and dispatches them, runs pending layouts, shows tooltips and paints the tree.
 * It does not call Display.update().
 */
public class GUI extends Widget {

    private static final int DOUBLE_CLICK_MS = 500;
    private static final int DOUBLE_CLICK_SLACK = 4;

    private final LWJGLRenderer renderer;
    private ThemeManager themeManager;
    private Widget rootPane;
    private int tooltipDelay = 1000;

    private int mouseX;
    private int mouseY;
    private int buttonsDown;
    private int modifiers;
    private Widget captureWidget;
    private Widget pressWidget;
    private int pressButton = -1;
    private long lastClickTime;
    private int lastClickButton = -1;
    private int lastClickX;
    private int lastClickY;
    private int clickCount;
    private List<Widget> hoverChain = new ArrayList<Widget>();

    private final TooltipWindow tooltipWindow = new TooltipWindow();
    private final Label tooltipLabel = new Label();
    private Widget tooltipSource;
    private Object tooltipShown;
    private long tooltipHoverStart;
    private boolean tooltipSuppressed;

    public GUI(Widget rootPane, LWJGLRenderer renderer) {
        this.renderer = renderer;
        tooltipWindow.parent = this;
        tooltipWindow.setTheme("tooltipwindow");
        tooltipLabel.setTheme("label");
        if (Display.isCreated()) {
            setSize(Display.getWidth(), Display.getHeight());
        }
        setRootPane(rootPane);
    }

    public LWJGLRenderer getRenderer() {
        return renderer;
    }

    ThemeManager getThemeManager() {
        return themeManager;
    }

    /** Applies the theme to the whole tree (and to widgets added later). */
    public void applyTheme(ThemeManager themeManager) {
        this.themeManager = themeManager;
        applyThemeTree(themeManager);
        tooltipWindow.applyThemeTree(themeManager);
        tooltipLabel.applyThemeTree(themeManager);
    }

    void applyThemeTo(Widget w) {
        if (themeManager != null) {
            w.applyThemeTree(themeManager);
        }
    }

    /** Milliseconds the mouse has to rest on a widget before its tooltip shows. */
    public void setTooltipDelay(int delayMs) {
        this.tooltipDelay = delayMs;
    }

    /** Replaces the root pane (child 0); it fills the screen. */
    public void setRootPane(Widget pane) {
        if (rootPane != null && rootPane.parent == this) {
            removeChild(rootPane);
        }
        rootPane = pane;
        if (pane != null) {
            insertChild(pane, 0);
            pane.requestKeyboardFocus();
        }
        invalidateLayout();
    }

    @Override
    protected void layout() {
        if (Display.isCreated()) {
            setSize(Display.getWidth(), Display.getHeight());
        }
        if (rootPane != null) {
            rootPane.setPosition(0, 0);
            rootPane.setSize(getWidth(), getHeight());
        }
    }

    /** One frame: input, layout, tooltip, painting. */
    public void update() {
        // Unlike TWL's own update, this stub runs no timers or invokeLater tasks and sets no mouse
        // cursor.
        if (Display.isCreated()) {
            setSize(Display.getWidth(), Display.getHeight());
        }
        validateLayout();
        handleInput();
        validateLayout();
        updateHover();
        updateTooltip();
        validateLayout();
        renderer.startRendering();
        try {
            paint(this);
            if (tooltipWindow.isVisible() && tooltipShown != null) {
                tooltipWindow.validateLayout();
                tooltipWindow.paint(this);
            }
        } finally {
            renderer.endRendering();
        }
    }

    // ------------------------------------------------------------------ input

    private void handleInput() {
        if (Mouse.isCreated()) {
            while (Mouse.next()) {
                int x = Mouse.getEventX();
                int y = getHeight() - Mouse.getEventY();
                if (x != mouseX || y != mouseY) {
                    mouseMoved(x, y);
                }
                int button = Mouse.getEventButton();
                if (button >= 0 && button < 31) {
                    if (Mouse.getEventButtonState()) {
                        mouseButtonDown(button);
                    } else {
                        mouseButtonUp(button);
                    }
                }
                int wheel = Mouse.getEventDWheel();
                if (wheel != 0) {
                    int delta = Math.abs(wheel) >= 120 ? wheel / 120 : Integer.signum(wheel);
                    dispatchTopDown(new Event(Event.Type.MOUSE_WHEEL, mouseX, mouseY, -1, delta,
                            0, 0, (char) Keyboard.CHAR_NONE, modifiers));
                }
            }
        }
        if (Keyboard.isCreated()) {
            // Each queued LWJGL key event is passed on once; unlike TWL's GUI, this stub makes no
            // key-repeat events for a held key.
            while (Keyboard.next()) {
                int key = Keyboard.getEventKey();
                boolean down = Keyboard.getEventKeyState();
                updateModifiers(key, down);
                Event evt = new Event(down ? Event.Type.KEY_PRESSED : Event.Type.KEY_RELEASED,
                        mouseX, mouseY, -1, 0, 0, key, Keyboard.getEventCharacter(), modifiers);
                dispatchKey(evt);
            }
        }
        renderer.setMousePosition(mouseX, mouseY);
    }

    /**
     * Only the shift and control keys set modifier bits in this stub; TWL's GUI also tracks Alt
     * and Meta.
     */
    private void updateModifiers(int key, boolean down) {
        int bit;
        switch (key) {
        case Keyboard.KEY_LSHIFT:
            bit = Event.MODIFIER_LSHIFT;
            break;
        case Keyboard.KEY_RSHIFT:
            bit = Event.MODIFIER_RSHIFT;
            break;
        case Keyboard.KEY_LCONTROL:
            bit = Event.MODIFIER_LCTRL;
            break;
        case Keyboard.KEY_RCONTROL:
            bit = Event.MODIFIER_RCTRL;
            break;
        default:
            return;
        }
        modifiers = down ? (modifiers | bit) : (modifiers & ~bit);
    }

    private Event mouseEvent(Event.Type type, int button, int clicks) {
        return new Event(type, mouseX, mouseY, button, 0, clicks, 0, (char) Keyboard.CHAR_NONE, modifiers);
    }

    private void mouseMoved(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (buttonsDown != 0) {
            Event evt = mouseEvent(Event.Type.MOUSE_DRAGGED, pressButton, 0);
            if (isAttached(captureWidget)) {
                captureWidget.deliverDirected(evt);
            } else {
                dispatchTopDown(evt);
            }
        } else {
            dispatchTopDown(mouseEvent(Event.Type.MOUSE_MOVED, -1, 0));
        }
        updateHover();
    }

    private void mouseButtonDown(int button) {
        boolean first = buttonsDown == 0;
        buttonsDown |= 1 << button;
        tooltipSuppressed = true;
        Widget target = findWidgetAt(mouseX, mouseY);
        Event evt = mouseEvent(Event.Type.MOUSE_BTNDOWN, button, 0);
        if (first) {
            pressWidget = target;
            pressButton = button;
            dispatchTopDown(evt);
            captureWidget = evt.consumer;
            if (target != null && isAttached(target)) {
                focusOnClick(target);
            }
        } else if (isAttached(captureWidget)) {
            captureWidget.deliverDirected(evt);
        } else {
            dispatchTopDown(evt);
        }
    }

    private void mouseButtonUp(int button) {
        if ((buttonsDown & (1 << button)) == 0) {
            return;
        }
        buttonsDown &= ~(1 << button);
        Event evt = mouseEvent(Event.Type.MOUSE_BTNUP, button, 0);
        if (isAttached(captureWidget)) {
            captureWidget.deliverDirected(evt);
        } else {
            dispatchTopDown(evt);
        }
        if (button == pressButton) {
            Widget target = findWidgetAt(mouseX, mouseY);
            if (target != null && target == pressWidget) {
                long now = System.currentTimeMillis();
                if (button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MS
                        && Math.abs(mouseX - lastClickX) <= DOUBLE_CLICK_SLACK
                        && Math.abs(mouseY - lastClickY) <= DOUBLE_CLICK_SLACK) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = now;
                lastClickButton = button;
                lastClickX = mouseX;
                lastClickY = mouseY;
                dispatchTopDown(mouseEvent(Event.Type.MOUSE_CLICKED, button, clickCount));
            }
        }
        if (buttonsDown == 0) {
            captureWidget = null;
            pressWidget = null;
            pressButton = -1;
        }
    }

    /** The clicked widget, or its nearest ancestor that accepts focus, gets the keyboard focus. */
    private void focusOnClick(Widget target) {
        for (Widget w = target; w != null && w != this; w = w.parent) {
            if (acceptsFocusPath(w)) {
                if (!w.hasKeyboardFocus() || w.focusChild != null) {
                    w.requestKeyboardFocus();
                    w.focusChild = null;
                }
                return;
            }
        }
    }

    private boolean acceptsFocusPath(Widget w) {
        for (Widget p = w; p != null && p != this; p = p.parent) {
            if (!p.canAcceptKeyboardFocus()) {
                return false;
            }
        }
        return true;
    }

    private boolean isAttached(Widget w) {
        return w != null && w.getGUI() == this;
    }

    /**
     * Sends a mouse event to the layers from the top: an open popup takes events inside it,
     * closes on a press outside if set to, and blocks the layers below unless it is non-modal.
     */
    private boolean dispatchTopDown(Event evt) {
        int x = evt.getMouseX();
        int y = evt.getMouseY();
        for (int i = getNumChildren() - 1; i >= 0; i--) {
            Widget w = getChild(i);
            if (!w.isVisible()) {
                continue;
            }
            if (w instanceof PopupWindow) {
                PopupWindow popup = (PopupWindow) w;
                if (w.isInside(x, y)) {
                    if (w.isEnabled()) {
                        w.routeEvent(evt);
                    }
                    if (evt.consumer == null) {
                        evt.consumer = w;
                    }
                    return true;
                }
                if (evt.getType() == Event.Type.MOUSE_BTNDOWN && popup.isCloseOnClickedOutside()) {
                    popup.closePopup();
                    evt.consumer = null;
                    return true;
                }
                if (popup.isModal()) {
                    return true;
                }
            } else {
                if (w.isEnabled() && w.isInside(x, y)) {
                    return w.routeEvent(evt);
                }
                return false;
            }
        }
        return false;
    }

    /** Key events go to the top-most popup first, then down the layers to the root pane. */
    private boolean dispatchKey(Event evt) {
        for (int i = getNumChildren() - 1; i >= 0; i--) {
            Widget w = getChild(i);
            if (!w.isVisible() || !w.isEnabled()) {
                continue;
            }
            if (w.routeEvent(evt)) {
                return true;
            }
            if (!(w instanceof PopupWindow)) {
                return false;
            }
        }
        return false;
    }

    /** The deepest widget under the point that can receive mouse events, or null. */
    private Widget findWidgetAt(int x, int y) {
        for (int i = getNumChildren() - 1; i >= 0; i--) {
            Widget w = getChild(i);
            if (!w.isVisible()) {
                continue;
            }
            boolean inside = w.isInside(x, y);
            if (w instanceof PopupWindow) {
                if (inside) {
                    return w.isEnabled() ? w.getWidgetAt(x, y) : w;
                }
                if (((PopupWindow) w).isModal()) {
                    return null;
                }
            } else {
                return inside && w.isEnabled() ? w.getWidgetAt(x, y) : null;
            }
        }
        return null;
    }

    /** Sends MOUSE_EXITED / MOUSE_ENTERED to the widgets the mouse left or entered. */
    private void updateHover() {
        List<Widget> newChain = new ArrayList<Widget>();
        for (Widget w = findWidgetAt(mouseX, mouseY); w != null && w != this; w = w.parent) {
            newChain.add(0, w);
        }
        List<Widget> oldChain = hoverChain;
        hoverChain = newChain;
        for (int i = oldChain.size() - 1; i >= 0; i--) {
            Widget w = oldChain.get(i);
            if (!newChain.contains(w)) {
                w.deliverDirected(mouseEvent(Event.Type.MOUSE_EXITED, -1, 0));
            }
        }
        for (Widget w : newChain) {
            if (!oldChain.contains(w)) {
                w.deliverDirected(mouseEvent(Event.Type.MOUSE_ENTERED, -1, 0));
            }
        }
    }

    // ------------------------------------------------------------------ tooltips

    /** The top-most visible child under the point if it is disabled, else null. */
    private static Widget disabledChildAt(Widget parent, int x, int y) {
        for (int i = parent.getNumChildren() - 1; i >= 0; i--) {
            Widget c = parent.getChild(i);
            if (c.isVisible() && c.isInside(x, y)) {
                return c.isEnabled() ? null : c;
            }
        }
        return null;
    }

    private void updateTooltip() {
        Widget source = null;
        Object content = null;
        // A disabled widget takes no mouse events, but its tooltip (often why it is disabled) shows.
        Widget disabled = hoverChain.isEmpty() ? null
                : disabledChildAt(hoverChain.get(hoverChain.size() - 1), mouseX, mouseY);
        if (disabled != null) {
            content = disabled.getTooltipContent();
            source = content != null ? disabled : null;
        }
        for (int i = hoverChain.size() - 1; i >= 0 && content == null; i--) {
            Widget w = hoverChain.get(i);
            content = w.getTooltipContent();
            if (content != null) {
                source = w;
            }
        }
        long now = System.currentTimeMillis();
        if (source != tooltipSource) {
            tooltipSource = source;
            tooltipHoverStart = now;
            tooltipSuppressed = false;
            hideTooltip();
        }
        if (source == null || tooltipSuppressed || buttonsDown != 0
                || now - tooltipHoverStart < tooltipDelay) {
            hideTooltip();
            return;
        }
        if (content != tooltipShown && !(content instanceof String && content.equals(tooltipShown))) {
            hideTooltip();
            Widget w;
            if (content instanceof Widget) {
                w = (Widget) content;
                if (w.parent != null) {
                    return;
                }
            } else {
                tooltipLabel.setText(String.valueOf(content));
                tooltipLabel.setSize(0, 0);
                w = tooltipLabel;
            }
            tooltipWindow.add(w);
            tooltipShown = content;
            tooltipWindow.setVisible(true);
        }
        tooltipWindow.sizeContent();
        tooltipWindow.adjustSize();
        tooltipWindow.validateLayout();
        int tx = Math.min(mouseX + 12, getWidth() - tooltipWindow.getWidth());
        int ty = mouseY + 20;
        if (ty + tooltipWindow.getHeight() > getHeight()) {
            ty = mouseY - 4 - tooltipWindow.getHeight();
        }
        tooltipWindow.setPosition(Math.max(0, tx), Math.max(0, ty));
    }

    private void hideTooltip() {
        tooltipWindow.removeAllChildren();
        tooltipWindow.setVisible(false);
        tooltipShown = null;
    }

    /**
     * Holds the tooltip content; not one of the GUI's listed children. Content that already has
     * a width keeps it (its height follows); other content gets its preferred width, at most
     * MAX_WIDTH.
     */
    private static final class TooltipWindow extends Widget {

        private static final int MAX_WIDTH = 400;

        @Override
        public int getPreferredInnerWidth() {
            int w = 0;
            for (int i = 0; i < getNumChildren(); i++) {
                w = Math.max(w, getChild(i).getWidth());
            }
            return w;
        }

        @Override
        public int getPreferredInnerHeight() {
            int h = 0;
            for (int i = 0; i < getNumChildren(); i++) {
                h = Math.max(h, getChild(i).getHeight());
            }
            return h;
        }

        /** Sizes the content; called before the window's own size is computed. */
        void sizeContent() {
            for (int i = 0; i < getNumChildren(); i++) {
                Widget c = getChild(i);
                int w = c.getWidth() > 0 ? c.getWidth() : Math.min(MAX_WIDTH, c.getPreferredWidth());
                c.setSize(w, Math.max(1, c.getHeight()));
                c.validateLayout();
                c.setSize(w, c.getPreferredHeight());
            }
        }

        @Override
        protected void layout() {
            for (int i = 0; i < getNumChildren(); i++) {
                getChild(i).setPosition(getInnerX(), getInnerY());
            }
        }
    }
}
