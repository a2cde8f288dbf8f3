/*
 * Lays out child widgets in a single row or column, like the box layout it extends, but lets
 * individual children be given a fixed width or height. Widths and heights are stored by child
 * index, which is taken when fixLastWidth or fixLastHeight is called right after adding a child.
 * Along the layout direction, a child without a fixed size gets at least an equal share of the
 * container's minimum inner size once fixed sizes and gaps are removed. Across that direction,
 * FILL stretches each child to the full inner size, and other alignments place it at the start,
 * middle or end. The sums of fixed sizes are cached and reset to -1 whenever the child list or the
 * fixed sizes change.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Alignment;
import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Widget;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FillBoxLayout extends BoxLayout
{
    /** Logger for debugging purposes. */
    static final Logger log = Logger.getLogger(FillBoxLayout.class.getName());
    /** 
     * Map of widget index to fixed width, if applicable.
     * 
     * <p>Sparse map.</p>
     */
    private Map<Integer, Integer> fixedWidth;
    
    /** 
     * Map of widget index to fixed height, if applicable.
     * 
     * <p>Sparse map.</p>
     */
    private Map<Integer, Integer> fixedHeight;

    /**
     * Return the column index that Alignment.XXX would have in a 3x3 matrix.
     * 
     * @param alignment The alignment in question.
     * @return Return index between 0 and 2.
     */
    private static int getHpos(Alignment alignment)
    {
        // The result is used as a multiplier of half the spare width: 0 puts a child at the left,
        // 1 centres it and 2 puts it at the right.
        switch(alignment)
        {
        case LEFT: return 0;
        case CENTER: return 1;
        case RIGHT: return 2;
        case TOP: return 1;
        case BOTTOM: return 1;
        case TOPLEFT: return 0;
        case TOPRIGHT: return 2;
        case BOTTOMLEFT: return 0;
        case BOTTOMRIGHT: return 2;
        case FILL: return 1;
        }
        return 0;
    }

    /**
     * Return the row index that Alignment.XXX would have in a 3x3 matrix.
     * 
     * @param alignment The alignment in question.
     * @return Return index between 0 and 2.
     */
    private static int getVpos(Alignment alignment)
    {
        switch(alignment)
        {
        case LEFT: return 1;
        case CENTER: return 1;
        case RIGHT: return 1;
        case TOP: return 0;
        case BOTTOM: return 2;
        case TOPLEFT: return 0;
        case TOPRIGHT: return 0;
        case BOTTOMLEFT: return 2;
        case BOTTOMRIGHT: return 2;
        case FILL: return 1;
        }
        return 0;
    }
    
    /**
     * Cached sums of all fixed widths and heights; -1 marks a sum that must be recomputed on the
     * next read.
     */
    private int fixedHSpace = -1;
    private int fixedVSpace = -1;
        
    public FillBoxLayout()
    {
        super();
        fixedWidth = new HashMap<Integer, Integer>();
        fixedHeight = new HashMap<Integer, Integer>();
    }
    
    @Override
    public void add(Widget w)
    {
        // The cached sums only count indices below the current child count, so any change in that
        // count must force a recount.
        super.add(w);
        // Invalidate the cached fixed space sums.
        fixedHSpace = -1;
        fixedVSpace = -1;
    }
    
    /**
     * Applies to the most recently added child, so call it straight after add; with no children
     * the key stored is -1.
     */
    public void fixLastWidth(int width)
    {
        int num = getNumChildren() - 1;
        fixedWidth.put(num, width);
        fixedHSpace = -1;
    }
    
    public void fixLastHeight(int height)
    {
        int num = getNumChildren() - 1;
        fixedHeight.put(num, height);
        fixedVSpace = -1;
    }

    @Override
    protected void layout()
    {
        // With no children there is nothing to place, so the layout is skipped.
        if(getNumChildren() > 0)
        {
            if (getDirection() == Direction.HORIZONTAL)
            {
                layoutHorizontal(this, getSpacing(), getAlignment(), isScroll());
            } else
            {
                layoutVertical(this, getSpacing(), getAlignment(), isScroll());
            }
        }
    }
    
    @Override
    public int getPreferredInnerHeight() {
        // Pending layout is run first, then the inherited preferred size is returned.
        validateLayout();
        return super.getPreferredInnerHeight();
    }
    
    @Override
    public int getPreferredInnerWidth() {
        validateLayout();
        return super.getPreferredInnerWidth();
    }
    
    /**
     * The container must be a FillBoxLayout, because the child-size helpers cast it to one to read
     * the fixed sizes.
     */
    public static void layoutHorizontal(Widget container, int spacing, Alignment alignment, boolean scroll)
    {
        int numChildren = container.getNumChildren();
        int height = container.getInnerHeight();
        int x = container.getInnerX();
        int y = container.getInnerY();
        if(scroll)
        {
            int width = computePreferredWidthHorizontal(container, spacing);
            // When the row is wider than the container, x moves left by the excess, so the row's
            // last child ends at the inner right edge.
            if(width > container.getInnerWidth())
            {
                // adjust so that width still fits inside of pane
                x -= width - container.getInnerWidth();
            }
        }
        for (int idx = 0; idx < numChildren; idx++)
        {
            Widget child = container.getChild(idx);
            int childWidth = getPrefChildWidth(container, child, alignment, Direction.HORIZONTAL, spacing, idx);
            int childHeight = alignment==Alignment.FILL ? height : getPrefChildHeight(container, child, alignment,
                    Direction.HORIZONTAL, spacing, idx);
            // For example, an inner height of 100, a child height of 40 and BOTTOM (row index 2)
            // give (100 - 40) * 2 / 2 = 60, so the child sits on the bottom edge.
            int yoff = (height - childHeight) * getVpos(alignment) / 2;
            child.setSize(childWidth, childHeight);
            child.setPosition(x, y + yoff);
            x += childWidth + spacing;
        }
    }

    public static void layoutVertical(Widget container, int spacing, Alignment alignment, boolean scroll)
    {
        int numChildren = container.getNumChildren();
        int width = container.getInnerWidth();
        int x = container.getInnerX();
        int y = container.getInnerY();
        if(scroll)
        {
            int height = computePreferredHeightVertical(container, spacing);
            if(height > container.getInnerHeight())
            {
                // adjust so that height still fits inside of pane
                y -= height - container.getInnerHeight();
            }
        }
        for (int idx = 0; idx < numChildren; idx++)
        {
            Widget child = container.getChild(idx);
            int childWidth = alignment==Alignment.FILL ? width : getPrefChildWidth(container, child, alignment,
                    Direction.VERTICAL, spacing, idx);
            int childHeight = getPrefChildHeight(container, child, alignment,
                    Direction.VERTICAL, spacing, idx);
            // The same start, middle or end rule as for rows, using the column index from getHpos.
            int xoff = (width - childWidth) * getHpos(alignment) / 2;
            child.setSize(childWidth, childHeight);
            child.setPosition(x + xoff, y);
            y += childHeight + spacing;
        }
    }
    
    private int getFixedHSpace()
    {
        if(fixedHSpace < 0)
        {
            int numChildren = getNumChildren();
            fixedHSpace = 0;
            for(int idx = 0; idx < numChildren; idx++)
                if(fixedWidth.containsKey(idx))
                    fixedHSpace += fixedWidth.get(idx);
        }
        return fixedHSpace;
    }
    
    private int getFixedVSpace()
    {
        if(fixedVSpace < 0)
        {
            int numChildren = getNumChildren();
            fixedVSpace = 0;
            for(int idx = 0; idx < numChildren; idx++)
                if(fixedHeight.containsKey(idx))
                    fixedVSpace += fixedHeight.get(idx);
        }
        return fixedVSpace;
    }
    
    public Map<Integer, Integer> getFixedWidths()
    {
        // The live map is returned, so changes made through it alter the layout but do not reset
        // the cached sum.
        return fixedWidth;
    }
    
    public Map<Integer, Integer> getFixedHeights()
    {
        return fixedHeight;
    }

    private static int getPrefChildWidth(Widget container, Widget child, Alignment alignment, Direction direction,
            int spacing, int index)
    {        
        int min;
        FillBoxLayout fbl = (FillBoxLayout)container;
        if(fbl.getFixedWidths().containsKey(index))
            min = fbl.getFixedWidths().get(index);
        else if(direction == Direction.HORIZONTAL)
        {
            // The share for a flexible child is the minimum inner width, less fixed widths and
            // gaps, divided by the number of children without a fixed width. For example, minimum
            // width 300, borders 5 and 5, fixed sum 50, three children and spacing 10 give (300 -
            // 10 - 50 - 2 * 10) / 2 = 110; a child whose own minimum is 120 keeps 120.
            int numVariable = container.getNumChildren() - fbl.getFixedWidths().size();
            min = container.getMinWidth() - container.getBorderLeft() - container.getBorderRight() - fbl.getFixedHSpace();
            min -= (container.getNumChildren() - 1) * spacing;
            min /= numVariable;
            if(child.getMinWidth() > min)
                min = child.getMinWidth();
        } else
            min = child.getMinWidth();
        // The chosen minimum is combined with the child's preferred and maximum width by
        // computeSize.
        return computeSize(min, child.getPreferredWidth(), child.getMaxWidth());
    }
    
    private static int getPrefChildHeight(Widget container, Widget child, Alignment alignment, Direction direction,
            int spacing, int index)
    {        
        int min;
        FillBoxLayout fbl = (FillBoxLayout)container;
        if(fbl.getFixedHeights().containsKey(index))
            min = fbl.getFixedHeights().get(index);
        else if(direction == Direction.VERTICAL)
        {
            int numVariable = container.getNumChildren() - fbl.getFixedHeights().size();
            // Heights follow the same rule as widths: the minimum inner height, less borders,
            // fixed heights and the gaps, is split among the children without a fixed height.
            min = container.getMinHeight() - container.getBorderTop() - container.getBorderBottom() - fbl.getFixedVSpace();
            min -= (container.getNumChildren() - 1) * spacing;
            min /= numVariable;
            if(child.getMinHeight() > min)
                min = child.getMinHeight();
        } else
            min = child.getMinHeight();
        return computeSize(min, child.getPreferredHeight(), child.getMaxHeight());
    }
}
