// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * Shows a part of a larger content widget and scrolls it with scrollbars (shown when needed),
 * the mouse wheel and thumb drags. The content is clipped to the content area.
 */
public class ScrollPane extends Widget {

    /** HORIZONTAL: the content gets the pane's width and only scrolls vertically. */
    public enum Fixed {
        /**
         * Only HORIZONTAL exists here, and a null fixed field means nothing is fixed; TWL's
         * ScrollPane.Fixed also has NONE and VERTICAL.
         */
        HORIZONTAL
    }

    private final Scrollbar vScrollbar = new Scrollbar(Scrollbar.Orientation.VERTICAL);
    private final Scrollbar hScrollbar = new Scrollbar(Scrollbar.Orientation.HORIZONTAL);
    private Widget content;
    private Fixed fixed;
    private boolean expandContentSize;
    private int scrollX;
    private int scrollY;
    private int contentAreaWidth;
    private int contentAreaHeight;
    private boolean updating;

    public ScrollPane() {
        this(null);
    }

    public ScrollPane(Widget content) {
        setTheme("scrollpane");
        Runnable cb = new Runnable() {
            @Override
            public void run() {
                if (!updating) {
                    scrollX = hScrollbar.getValue();
                    scrollY = vScrollbar.getValue();
                    placeContent();
                }
            }
        };
        vScrollbar.setCallback(cb);
        hScrollbar.setCallback(cb);
        vScrollbar.setVisible(false);
        hScrollbar.setVisible(false);
        add(vScrollbar);
        add(hScrollbar);
        setContent(content);
    }

    public void setContent(Widget content) {
        if (this.content != null) {
            removeChild(this.content);
        }
        this.content = content;
        if (content != null) {
            insertChild(content, 0);
        }
    }

    public Widget getContent() {
        return content;
    }

    public void setFixed(Fixed fixed) {
        this.fixed = fixed;
        invalidateLayout();
    }

    /** Stretches the content to at least the content area. */
    public void setExpandContentSize(boolean expand) {
        this.expandContentSize = expand;
        invalidateLayout();
    }

    public Scrollbar getVerticalScrollbar() {
        return vScrollbar;
    }

    public Scrollbar getHorizontalScrollbar() {
        return hScrollbar;
    }

    /** Width of the visible part of the content (inner width minus a shown vertical scrollbar). */
    public int getContentAreaWidth() {
        return contentAreaWidth;
    }

    public int getContentAreaHeight() {
        return contentAreaHeight;
    }

    public int getScrollPositionX() {
        return scrollX;
    }

    public int getScrollPositionY() {
        return scrollY;
    }

    public int getMaxScrollPosY() {
        return vScrollbar.getMaxValue();
    }

    public void setScrollPositionY(int y) {
        vScrollbar.setValue(y);
        scrollY = vScrollbar.getValue();
        placeContent();
    }

    /**
     * Private in this stub, while TWL's ScrollPane offers setScrollPositionX publicly.
     */
    private void setScrollPositionX(int x) {
        hScrollbar.setValue(x);
        scrollX = hScrollbar.getValue();
        placeContent();
    }

    /** Scrolls so that content x range [start, start+size) is visible with extra room around it. */
    public void scrollToAreaX(int start, int size, int extra) {
        int from = start - extra;
        int to = start + size + extra;
        if (from < scrollX) {
            setScrollPositionX(from);
        } else if (to > scrollX + contentAreaWidth) {
            setScrollPositionX(Math.min(from, to - contentAreaWidth));
        }
    }

    /** Scrolls so that content y range [start, start+size) is visible with extra room around it. */
    public void scrollToAreaY(int start, int size, int extra) {
        int from = start - extra;
        int to = start + size + extra;
        if (from < scrollY) {
            setScrollPositionY(from);
        } else if (to > scrollY + contentAreaHeight) {
            setScrollPositionY(Math.min(from, to - contentAreaHeight));
        }
    }

    /** Sizes the content and the scrollbars now (instead of at the next layout). */
    public void updateScrollbarSizes() {
        if (content != null) {
            content.validateLayout();
        }
        layout();
    }

    @Override
    public int getPreferredInnerWidth() {
        if (content == null) {
            return 0;
        }
        return content.getPreferredWidth();
    }

    @Override
    public int getPreferredInnerHeight() {
        if (content == null) {
            return 0;
        }
        return content.getPreferredHeight();
    }

    @Override
    protected void layout() {
        int aw = getInnerWidth();
        int ah = getInnerHeight();
        int sbw = vScrollbar.getPreferredWidth();
        int sbh = hScrollbar.getPreferredHeight();
        if (content == null) {
            contentAreaWidth = aw;
            contentAreaHeight = ah;
            vScrollbar.setVisible(false);
            hScrollbar.setVisible(false);
            return;
        }
        // The content's children are placed first, so their extent gives its preferred size.
        content.validateLayout();
        boolean needV = false;
        boolean needH = false;
        int cw = 0;
        int ch = 0;
        for (int pass = 0; pass < 3; pass++) {
            int viewW = aw - (needV ? sbw : 0);
            int viewH = ah - (needH ? sbh : 0);
            cw = fixed == Fixed.HORIZONTAL ? viewW : content.getPreferredWidth();
            if (expandContentSize) {
                cw = Math.max(cw, viewW);
            }
            if (content.getWidth() != cw) {
                content.setSize(cw, content.getHeight());
            }
            ch = content.getPreferredHeight();
            if (expandContentSize) {
                ch = Math.max(ch, viewH);
            }
            boolean v = ch > viewH;
            boolean h = fixed != Fixed.HORIZONTAL && cw > viewW;
            if (v == needV && h == needH) {
                break;
            }
            needV = v;
            needH = h;
        }
        contentAreaWidth = Math.max(0, aw - (needV ? sbw : 0));
        contentAreaHeight = Math.max(0, ah - (needH ? sbh : 0));
        if (expandContentSize) {
            cw = Math.max(cw, contentAreaWidth);
            ch = Math.max(ch, contentAreaHeight);
        }
        content.setSize(cw, ch);

        updating = true;
        try {
            vScrollbar.setVisible(needV);
            hScrollbar.setVisible(needH);
            vScrollbar.setPosition(getInnerX() + contentAreaWidth, getInnerY());
            vScrollbar.setSize(sbw, contentAreaHeight);
            hScrollbar.setPosition(getInnerX(), getInnerY() + contentAreaHeight);
            hScrollbar.setSize(contentAreaWidth, sbh);
            vScrollbar.setRange(Math.max(0, ch - contentAreaHeight), Math.max(1, contentAreaHeight));
            hScrollbar.setRange(Math.max(0, cw - contentAreaWidth), Math.max(1, contentAreaWidth));
            scrollX = hScrollbar.getValue();
            scrollY = vScrollbar.getValue();
        } finally {
            updating = false;
        }
        placeContent();
    }

    private void placeContent() {
        if (content != null) {
            content.setPosition(getInnerX() - scrollX, getInnerY() - scrollY);
        }
    }

    @Override
    protected void paintChildren(GUI gui) {
        if (content != null && content.isVisible()) {
            gui.getRenderer().clipEnter(getInnerX(), getInnerY(), contentAreaWidth, contentAreaHeight);
            try {
                paintChild(gui, content);
            } finally {
                gui.getRenderer().clipLeave();
            }
        }
        if (vScrollbar.isVisible()) {
            paintChild(gui, vScrollbar);
        }
        if (hScrollbar.isVisible()) {
            paintChild(gui, hScrollbar);
        }
    }

    @Override
    Widget getChildAt(int x, int y) {
        Widget w = super.getChildAt(x, y);
        if (w == content && (x >= getInnerX() + contentAreaWidth || y >= getInnerY() + contentAreaHeight
                || x < getInnerX() || y < getInnerY())) {
            return null;
        }
        return w;
    }

    /** Children first; then the wheel scrolls (vertically, else horizontally). */
    @Override
    protected boolean handleEvent(Event evt) {
        if (super.handleEvent(evt)) {
            return true;
        }
        if (evt.getType() == Event.Type.MOUSE_WHEEL) {
            if (vScrollbar.isVisible()) {
                return vScrollbar.handleEvent(evt);
            }
            if (hScrollbar.isVisible()) {
                return hScrollbar.handleEvent(evt);
            }
        }
        return false;
    }
}
