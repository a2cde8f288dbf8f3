// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * Stacks its visible children horizontally or vertically with spacing, each at its preferred
 * size; on the other axis they are placed by the alignment (FILL stretches them). Its
 * preferred size is the sum along the direction and the largest child across it, hidden or not
 * (LeftBox places its navigators below a button box whose buttons are still hidden).
 */
public class BoxLayout extends Widget {

    public enum Direction {
        HORIZONTAL, VERTICAL
    }

    private Direction direction;
    private int spacing;
    private Alignment alignment = Alignment.TOP;
    private boolean scroll;

    public BoxLayout() {
        this(Direction.HORIZONTAL);
    }

    public BoxLayout(Direction direction) {
        this.direction = direction;
        setTheme("boxlayout");
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidateLayout();
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        invalidateLayout();
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /** Whether the children are shifted so the last ones stay visible when they overflow. */
    public boolean isScroll() {
        return scroll;
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        Integer s = themeInfo.getParameterValue("spacing", false, Integer.class);
        if (s != null) {
            spacing = s;
        }
        Alignment a = themeInfo.getParameterValue("alignment", false, Alignment.class);
        if (a != null) {
            alignment = a;
        }
        Boolean sc = themeInfo.getParameterValue("scroll", false, Boolean.class);
        if (sc != null) {
            scroll = sc;
        }
    }

    /** min if the preferred size is smaller, max (if > 0) if it is larger, else the preferred size. */
    public static int computeSize(int min, int preferred, int max) {
        if (max > 0) {
            preferred = Math.min(preferred, max);
        }
        return Math.max(min, preferred);
    }

    /** Sum of the visible children's preferred widths plus the spacing between them. */
    public static int computePreferredWidthHorizontal(Widget container, int spacing) {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < container.getNumChildren(); i++) {
            Widget child = container.getChild(i);
            if (child.isVisible()) {
                sum += computeSize(child.getMinWidth(), child.getPreferredWidth(), child.getMaxWidth());
                count++;
            }
        }
        return sum + Math.max(0, count - 1) * spacing;
    }

    /** Sum of the visible children's preferred heights plus the spacing between them. */
    public static int computePreferredHeightVertical(Widget container, int spacing) {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < container.getNumChildren(); i++) {
            Widget child = container.getChild(i);
            if (child.isVisible()) {
                sum += computeSize(child.getMinHeight(), child.getPreferredHeight(), child.getMaxHeight());
                count++;
            }
        }
        return sum + Math.max(0, count - 1) * spacing;
    }

    private int maxChildWidth() {
        int w = 0;
        for (int i = 0; i < getNumChildren(); i++) {
            Widget child = getChild(i);
            w = Math.max(w, computeSize(child.getMinWidth(), child.getPreferredWidth(), child.getMaxWidth()));
        }
        return w;
    }

    private int maxChildHeight() {
        int h = 0;
        for (int i = 0; i < getNumChildren(); i++) {
            Widget child = getChild(i);
            h = Math.max(h, computeSize(child.getMinHeight(), child.getPreferredHeight(), child.getMaxHeight()));
        }
        return h;
    }

    @Override
    public int getPreferredInnerWidth() {
        return direction == Direction.HORIZONTAL
                ? computePreferredWidthHorizontal(this, spacing) : maxChildWidth();
    }

    @Override
    public int getPreferredInnerHeight() {
        return direction == Direction.VERTICAL
                ? computePreferredHeightVertical(this, spacing) : maxChildHeight();
    }

    @Override
    protected void layout() {
        int x = getInnerX();
        int y = getInnerY();
        int w = getInnerWidth();
        int h = getInnerHeight();
        if (direction == Direction.HORIZONTAL) {
            if (scroll) {
                x -= Math.max(0, computePreferredWidthHorizontal(this, spacing) - w);
            }
            for (int i = 0; i < getNumChildren(); i++) {
                Widget child = getChild(i);
                if (!child.isVisible()) {
                    continue;
                }
                int cw = computeSize(child.getMinWidth(), child.getPreferredWidth(), child.getMaxWidth());
                int ch = alignment == Alignment.FILL ? h
                        : computeSize(child.getMinHeight(), child.getPreferredHeight(), child.getMaxHeight());
                child.setSize(cw, ch);
                child.setPosition(x, y + alignment.computePositionY(h, ch));
                x += cw + spacing;
            }
        } else {
            if (scroll) {
                y -= Math.max(0, computePreferredHeightVertical(this, spacing) - h);
            }
            for (int i = 0; i < getNumChildren(); i++) {
                Widget child = getChild(i);
                if (!child.isVisible()) {
                    continue;
                }
                int cw = alignment == Alignment.FILL ? w
                        : computeSize(child.getMinWidth(), child.getPreferredWidth(), child.getMaxWidth());
                int ch = computeSize(child.getMinHeight(), child.getPreferredHeight(), child.getMaxHeight());
                child.setSize(cw, ch);
                child.setPosition(x + alignment.computePositionX(w, cw), y);
                y += ch + spacing;
            }
        }
    }
}
