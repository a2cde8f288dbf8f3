// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import de.matthiasmann.twl.renderer.AnimationState.StateKey;
import de.matthiasmann.twl.renderer.MouseCursor;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.theme.ThemeManager;

/**
 * Base of all widgets: a rectangle in absolute screen pixels with children, a theme, an inner
 * area inside the theme's border, a layout that is run when it is invalidated, and event
 * handling that forwards to the child under the mouse (or the focused child for keys).
 */
public class Widget {

    /** On for the owner of an open popup. */
    public static final StateKey STATE_HAS_OPEN_POPUPS = StateKey.get("hasOpenPopups");
    static final StateKey STATE_DISABLED = StateKey.get("disabled");

    Widget parent;
    private final ArrayList<Widget> children = new ArrayList<Widget>();

    private int posX;
    private int posY;
    private int width;
    private int height;

    private int minWidth;
    private int minHeight;
    private int maxWidth = Short.MAX_VALUE;
    private int maxHeight = Short.MAX_VALUE;

    private String theme = "";
    /** Dotted theme path last resolved for this widget ("" when it has no theme). */
    String themePath = "";
    private Border border;
    private ThemeInfo themeInfo;
    private Color background;
    private final Map<StateKey, Color> stateBackgrounds = new HashMap<StateKey, Color>();

    private final AnimationState animState = new AnimationState();
    private Object tooltipContent;

    private boolean visible = true;
    private boolean enabled = true;
    private boolean clip;
    private boolean canAcceptKeyboardFocus = true;
    Widget focusChild;

    boolean layoutInvalid = true;

    public Widget() {
    }

    // ------------------------------------------------------------------ geometry

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return posX + width;
    }

    public int getBottom() {
        return posY + height;
    }

    public int getBorderLeft() {
        return border == null ? 0 : border.getBorderLeft();
    }

    public int getBorderTop() {
        return border == null ? 0 : border.getBorderTop();
    }

    public int getBorderRight() {
        return border == null ? 0 : border.getBorderRight();
    }

    public int getBorderBottom() {
        return border == null ? 0 : border.getBorderBottom();
    }

    /** Top plus bottom border. */
    public int getBorderVertical() {
        return getBorderTop() + getBorderBottom();
    }

    int getBorderHorizontal() {
        return getBorderLeft() + getBorderRight();
    }

    public int getInnerX() {
        return posX + getBorderLeft();
    }

    public int getInnerY() {
        return posY + getBorderTop();
    }

    public int getInnerWidth() {
        return Math.max(0, width - getBorderHorizontal());
    }

    public int getInnerHeight() {
        return Math.max(0, height - getBorderVertical());
    }

    public int getInnerBottom() {
        return getInnerY() + getInnerHeight();
    }

    /** Moves this widget, and with it all its children, to the given screen position. */
    public void setPosition(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        if (dx != 0 || dy != 0) {
            moveBy(dx, dy);
        }
    }

    private void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
        for (Widget child : children) {
            child.moveBy(dx, dy);
        }
    }

    public void setSize(int w, int h) {
        w = Math.max(0, w);
        h = Math.max(0, h);
        if (w != width || h != height) {
            width = w;
            height = h;
            sizeChanged();
        }
    }

    /** Called after the size changed; lays the children out again. */
    protected void sizeChanged() {
        invalidateLayoutLocally();
    }

    public void setMinSize(int w, int h) {
        minWidth = Math.max(0, w);
        minHeight = Math.max(0, h);
        invalidateLayout();
    }

    public void setMaxSize(int w, int h) {
        maxWidth = w;
        maxHeight = h;
        invalidateLayout();
    }

    public int getMinWidth() {
        return Math.max(minWidth, getBorderHorizontal());
    }

    public int getMinHeight() {
        return Math.max(minHeight, getBorderVertical());
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /** Preferred size of the inner area: by default the extent of the children. */
    public int getPreferredInnerWidth() {
        int right = 0;
        for (Widget child : children) {
            if (child.visible) {
                right = Math.max(right, child.getRight() - getInnerX());
            }
        }
        return right;
    }

    public int getPreferredInnerHeight() {
        int bottom = 0;
        for (Widget child : children) {
            if (child.visible) {
                bottom = Math.max(bottom, child.getBottom() - getInnerY());
            }
        }
        return bottom;
    }

    public int getPreferredWidth() {
        int w = Math.max(getMinWidth(), getPreferredInnerWidth() + getBorderHorizontal());
        return maxWidth > 0 ? Math.min(w, Math.max(maxWidth, getMinWidth())) : w;
    }

    public int getPreferredHeight() {
        int h = Math.max(getMinHeight(), getPreferredInnerHeight() + getBorderVertical());
        return maxHeight > 0 ? Math.min(h, Math.max(maxHeight, getMinHeight())) : h;
    }

    /** Sets the size to the preferred size. */
    public void adjustSize() {
        setSize(getPreferredWidth(), getPreferredHeight());
    }

    // ------------------------------------------------------------------ layout

    /** Places the children; run when the size or the children changed or the layout was invalidated. */
    protected void layout() {
    }

    /** Marks this widget and its ancestors for layout (this widget's preferred size may have changed). */
    public void invalidateLayout() {
        Widget w = this;
        while (w != null) {
            w.layoutInvalid = true;
            w = w.parent;
        }
    }

    /** Marks only this widget for layout. */
    public void invalidateLayoutLocally() {
        layoutInvalid = true;
    }

    /** Runs pending layouts of this widget and its children now. */
    public void validateLayout() {
        for (int round = 0; round < 5 && needsLayout(); round++) {
            validateOnce();
        }
    }

    private boolean needsLayout() {
        if (layoutInvalid) {
            return true;
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).needsLayout()) {
                return true;
            }
        }
        return false;
    }

    private void validateOnce() {
        if (layoutInvalid) {
            layoutInvalid = false;
            layout();
        }
        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (child.needsLayout()) {
                // Through validateLayout, so a widget that overrides it runs its step after layout.
                child.validateLayout();
            }
        }
    }

    // ------------------------------------------------------------------ children

    public void add(Widget child) {
        insertChild(child, children.size());
    }

    public void insertChild(Widget child, int index) {
        if (child == null) {
            throw new NullPointerException("child");
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("widget already has a parent");
        }
        children.add(index, child);
        child.parent = this;
        child.invalidateLayoutLocally();
        GUI gui = getGUI();
        if (gui != null) {
            gui.applyThemeTo(child);
        }
        invalidateLayout();
    }

    public void removeChild(Widget child) {
        int idx = children.indexOf(child);
        if (idx >= 0) {
            removeChildAt(idx);
        }
    }

    Widget removeChildAt(int idx) {
        Widget child = children.remove(idx);
        child.parent = null;
        if (focusChild == child) {
            focusChild = null;
        }
        invalidateLayout();
        return child;
    }

    public void removeAllChildren() {
        while (!children.isEmpty()) {
            removeChildAt(children.size() - 1);
        }
    }

    public int getNumChildren() {
        return children.size();
    }

    public Widget getChild(int index) {
        return children.get(index);
    }

    int getChildIndex(Widget child) {
        return children.indexOf(child);
    }

    /** The GUI this widget is attached to (directly or through its ancestors), or null. */
    public GUI getGUI() {
        Widget w = this;
        while (w.parent != null) {
            w = w.parent;
        }
        return (w instanceof GUI) ? (GUI) w : null;
    }

    // ------------------------------------------------------------------ state

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (!visible && parent != null && parent.focusChild == this) {
                parent.focusChild = null;
            }
            invalidateLayout();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        animState.setAnimationState(STATE_DISABLED, !enabled);
    }

    /** Clips the painting of this widget and its children to its bounds. */
    public void setClip(boolean clip) {
        this.clip = clip;
    }

    public void setCanAcceptKeyboardFocus(boolean canAccept) {
        this.canAcceptKeyboardFocus = canAccept;
    }

    boolean canAcceptKeyboardFocus() {
        return canAcceptKeyboardFocus;
    }

    /** Accepted for the callers; the stand-in has no Tab focus traversal. */
    public void setDepthFocusTraversal(boolean depthFocusTraversal) {
    }

    /** Gives this widget the keyboard focus: key events reach it first. */
    public void requestKeyboardFocus() {
        Widget w = this;
        while (w.parent != null) {
            w.parent.focusChild = w;
            w = w.parent;
        }
    }

    /** True if key events reach this widget (it is on the focus path). */
    boolean hasKeyboardFocus() {
        Widget w = this;
        while (w.parent != null && !(w.parent instanceof GUI)) {
            if (w.parent.focusChild != w) {
                return false;
            }
            w = w.parent;
        }
        return w.parent instanceof GUI;
    }

    public AnimationState getAnimationState() {
        return animState;
    }

    /** The cursor to show over this widget; null = the default cursor. */
    public MouseCursor getMouseCursor() {
        return null;
    }

    /** A String or a Widget to show as tooltip after the GUI's delay; null for none. */
    public void setTooltipContent(Object content) {
        this.tooltipContent = content;
    }

    public Object getTooltipContent() {
        return tooltipContent;
    }

    // ------------------------------------------------------------------ theme

    /**
     * Sets the theme name: "/name" is absolute, "name" is looked up inside the parent's theme
     * (falling back to the top-level theme of that name), "" means no theme.
     */
    public void setTheme(String theme) {
        this.theme = theme == null ? "" : theme;
        GUI gui = getGUI();
        if (gui != null) {
            gui.applyThemeTo(this);
        }
    }

    String getThemeName() {
        return theme;
    }

    /** The theme path of the nearest ancestor (or this) that has a theme, "" if none. */
    String getEffectiveThemePath() {
        Widget w = this;
        while (w != null) {
            if (w.themePath.length() > 0) {
                return w.themePath;
            }
            w = w.parent;
        }
        return "";
    }

    /** Resolves a theme name as a child theme of this widget's theme (e.g. for table cell renderers). */
    ThemeInfo getChildThemeInfo(String name) {
        GUI gui = getGUI();
        if (gui == null || gui.getThemeManager() == null || name == null) {
            return null;
        }
        return gui.getThemeManager().resolveWidgetTheme(childPath(getEffectiveThemePath(), name));
    }

    static String childPath(String parentPath, String name) {
        if (name.startsWith("/")) {
            return name.substring(1);
        }
        return parentPath.length() == 0 ? name : parentPath + "." + name;
    }

    /** Resolves and applies the themes of this widget and its subtree. */
    void applyThemeTree(ThemeManager tm) {
        if (theme.length() > 0) {
            String parentPath = parent == null ? "" : parent.getEffectiveThemePath();
            themePath = childPath(parentPath, theme);
            applyTheme(tm.resolveWidgetTheme(themePath));
        } else {
            themePath = "";
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).applyThemeTree(tm);
        }
        invalidateLayout();
    }

    /** Reads the look from the theme: "background" colour and "border". */
    protected void applyTheme(ThemeInfo themeInfo) {
        this.themeInfo = themeInfo;
        background = themeInfo.getParameterValue("background", false, Color.class);
        stateBackgrounds.clear();
        border = themeInfo.getParameterValue("border", false, Border.class);
    }

    private static int statePriority(StateKey key) {
        String n = key.toString();
        if (n.equals("disabled")) {
            return 6;
        } else if (n.equals("pressed")) {
            return 5;
        } else if (n.equals("armed")) {
            return 4;
        } else if (n.equals("selected")) {
            return 3;
        } else if (n.equals("hover")) {
            return 2;
        }
        return 1;
    }

    /**
     * The theme colour "prefix.state" of the highest-priority state that is on (disabled,
     * pressed, armed, selected, hover, then any other state), else the base colour.
     */
    Color stateColor(String prefix, Color base, Map<StateKey, Color> cache) {
        if (themeInfo == null) {
            return base;
        }
        Color best = base;
        int bestPriority = 0;
        for (StateKey key : animState.getActiveStates()) {
            Color c;
            if (cache.containsKey(key)) {
                c = cache.get(key);
            } else {
                c = themeInfo.getParameterValue(prefix + "." + key, false, Color.class);
                cache.put(key, c);
            }
            int p = statePriority(key);
            if (c != null && p > bestPriority) {
                best = c;
                bestPriority = p;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ painting

    /** Paints background, widget, children and overlay, clipped if setClip(true). */
    protected void paint(GUI gui) {
        LWJGLRenderer renderer = gui.getRenderer();
        if (clip) {
            renderer.clipEnter(posX, posY, width, height);
        }
        try {
            paintBackground(gui);
            paintWidget(gui);
            paintChildren(gui);
            paintOverlay(gui);
        } finally {
            if (clip) {
                renderer.clipLeave();
            }
        }
    }

    /** Fills the widget with the theme's background colour for its current state. */
    protected void paintBackground(GUI gui) {
        Color c = stateColor("background", background, stateBackgrounds);
        if (c != null && c.getAlphaFloat() > 0f) {
            gui.getRenderer().fillRect(posX, posY, width, height, c);
        }
    }

    protected void paintWidget(GUI gui) {
    }

    protected void paintChildren(GUI gui) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (child.visible) {
                paintChild(gui, child);
            }
        }
    }

    public void paintChild(GUI gui, Widget child) {
        child.paint(gui);
    }

    /** Painted after the children. */
    protected void paintOverlay(GUI gui) {
    }

    // ------------------------------------------------------------------ events

    /**
     * Handles an event; returns true if it was consumed. The default forwards mouse events to
     * the top-most visible, enabled child under the mouse and key events to the focused child.
     */
    protected boolean handleEvent(Event evt) {
        if (evt.directed) {
            return false;
        }
        if (evt.isMouseEvent()) {
            Widget child = getChildAt(evt.getMouseX(), evt.getMouseY());
            return child != null && child.routeEvent(evt);
        }
        Widget fc = focusChild;
        if (fc != null && fc.parent == this && fc.visible && fc.enabled) {
            return fc.routeEvent(evt);
        }
        return false;
    }

    /** Lets this widget handle the event and records it as the consumer if it is the deepest. */
    final boolean routeEvent(Event evt) {
        evt.reached = this;
        boolean consumed = handleEvent(evt);
        if (!consumed && !evt.directed && evt.isMouseEvent() && evt.reached == this) {
            // A widget whose handleEvent leaves the mouse event without passing it on still lets
            // its child under the mouse have it (e.g. a button on a passive overlay).
            Widget child = getChildAt(evt.getMouseX(), evt.getMouseY());
            consumed = child != null && child.routeEvent(evt);
        }
        if (consumed && evt.consumer == null) {
            evt.consumer = this;
        }
        return consumed;
    }

    /** Delivers an event to this widget only (not to its children). */
    final boolean deliverDirected(Event evt) {
        evt.directed = true;
        return routeEvent(evt);
    }

    /** True if the screen point lies within this widget. */
    public boolean isInside(int x, int y) {
        return x >= posX && y >= posY && x < posX + width && y < posY + height;
    }

    /** The top-most visible, enabled child containing the point, or null. */
    Widget getChildAt(int x, int y) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.visible && child.enabled && child.isInside(x, y)) {
                return child;
            }
        }
        return null;
    }

    /** The deepest visible, enabled widget under the point, starting at this one. */
    Widget getWidgetAt(int x, int y) {
        Widget w = this;
        Widget child;
        while ((child = w.getChildAt(x, y)) != null) {
            w = child;
        }
        return w;
    }
}
