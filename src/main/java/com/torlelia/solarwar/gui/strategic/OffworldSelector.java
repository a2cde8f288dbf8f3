/*
 * Popup listing the locations where a faction may place a building type chosen in a BuildSelector.
 * createModel fills a one-column table with the qualifying locations when the popup is built, and
 * each row is drawn by OffworldSelectorCellRenderer as a LocationSelectorButton with the
 * location's sprite and a building tooltip. Pressing a button calls locationSelected, which passes
 * the building type, the location and the forceTopUnit flag back to the owning BuildSelector and
 * closes the popup. The list is not rebuilt later; refreshRow only redraws an existing row.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.BuildingInfoTooltip;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;

public class OffworldSelector extends ShadedPopupWindow {
    
    private final BuildSelector owner;
    private final GameMode gm;
    private final Faction faction;
    private final BuildingType bt;
    /**
     * Passed through unchanged to BuildSelector.selectionMade when a location is picked.
     */
    private final boolean forceTopUnit;
    
    private final ScrollPane sp;
    private final ShadedTable table;
    
    private final ShadedButton closeButton;
    
    public OffworldSelector(BuildSelector owner, Faction faction,
                             BuildingType bt, boolean forceTopUnit){
        super(owner.getGameMode(), owner);
        
        this.owner = owner;
        gm = owner.getGameMode();
        this.faction = faction;
        this.bt = bt;
        this.forceTopUnit = forceTopUnit;
        
        setTheme("/offworldSelector");
        setClip(true);
        setCloseOnClickedOutside(true);
        setCloseOnEscape(true);
        
        table = new ShadedTable();
        table.setTheme("/table");
        table.registerCellRenderer(Location.class, new OffworldSelectorCellRenderer(this));
        table.setVaribleRowHeight(true);
        table.setModel(createModel());
        
        sp = new ShadedScrollPane(table);
        sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        sp.setTheme("/borderScrollpane");
        
        add(sp);
        
        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback( new Runnable() {
            @Override
            public void run(){
                closePopup();
            }
        });
        
        add(closeButton);
    }
    
    public BuildSelector getBuildSelector(){ return owner; }
    public BuildingType getBuildingType(){ return bt; }
    
        // ==========================================================================
        // LAYOUT
        // ==========================================================================
    
    @Override
    protected void layout() {
        // On first placement only, the popup is placed from the centre of the owning BuildSelector
        // with a 280 by 380 size. Later layouts keep whatever position it has by then.
        if(isInitialPlacement()){
            int baseX = owner.getX() + (owner.getWidth()/2);
            int baseY = owner.getY() + (owner.getHeight()/2);
            
            placePopup(baseX, baseY, 280, 380);
        }
        
        sp.setPosition(getInnerX(), getInnerY());
        // The table pane fills the window except a 40 px strip at the bottom, where the close
        // button sits 8 px below the pane.
        sp.setSize(getInnerWidth(), getInnerHeight() - 40);
        
        // The single column is set to the pane's content width so each button spans the full row.
        table.setColumnWidth(0, sp.getContentAreaWidth());
        table.adjustSize();
        
        closeButton.setPosition(getInnerX() + 20, sp.getBottom() + 8);
        closeButton.adjustSize();
    }
    
    /**
     * A location gets a row only if the faction can reach it, it is unowned or owned by the
     * faction, and canBuild allows this building type from the owner's location. An empty result
     * gives an empty table and no error.
     */
    private TableModel createModel(){
        SimpleTableModel tm = new SimpleTableModel(new String[] { "Location" });
        
        for(Location loc : gm.getWorld().getLocations()){
            if(loc.isReachable(faction,null) &&
               (loc.getOwner() == faction || loc.getOwner() == null) &&
               loc.canBuild(faction, owner.getLocation(), bt, false)){
                
                tm.addRow(loc);
            }
        }
        
        return tm;
    }
    
    /**
     * Writing the cell's own value back through setCell lets the model report a change for that
     * row, so the table asks the renderer to update its button again.
     */
    public void refreshRow(int row){
        SimpleTableModel tm = (SimpleTableModel) table.getModel();
        tm.setCell(row, 0, tm.getCell(row,0));
    }
    
    public void locationSelected(Location location){
        owner.selectionMade(bt, location, forceTopUnit);
        closePopup();
    }
    
    @Override
    public void closePopup(){
        super.closePopup();
    }
    
    @Override
    public boolean openPopup(){
        if(super.openPopup()) return true;
        
        return false;
    }

    public Faction getFaction() { return faction; }

    public GameMode getGameMode() { return gm; }
    
    /**
     * Makes the widget for each Location cell of the table. setCellData stores the row, column and
     * location, and updateWidget then applies them to a new or reused button.
     */
    static class OffworldSelectorCellRenderer implements TableBase.CellWidgetCreator {
        private int editFieldHeight;
        private Location model;
        private final OffworldSelector os;
        
        private int row;
        private int column;
        
        public OffworldSelectorCellRenderer(OffworldSelector os){
            editFieldHeight = 10;
            model = null;
            this.os = os;
            
            row = 0;
            column = 0;
        }

        public void applyTheme(ThemeInfo tif) {
            // Row height comes from the theme parameter editFieldHeight and stays at 10 if the
            // theme does not set it.
            editFieldHeight = tif.getParameter("editFieldHeight", 10);
        }

        public String getTheme() {
            return "OffworldSelectorCellRenderer";
        }

        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            
            // Any non-Location cell value clears the model to null.
            if(data instanceof Location){
                model = (Location) data;
            }else{
                model = null;
            }
        }

        public int getColumnSpan() {
            return 1;
        }

        public int getPreferredHeight() {
            return editFieldHeight;
        }

            // Not used; cells are shown through the widget from updateWidget.
        public Widget getCellRenderWidget(int x, int y, int w, int h, boolean selected) {
            return null;
        }

            // Updates the given widget with the new values to be displayed.
        public Widget updateWidget(Widget existingWidget) {
            if (column == 0){
                // A button from an earlier row is reused and only rebound to the new location, so
                // all per-location state must be set here each time.
                LocationSelectorButton button = (LocationSelectorButton) existingWidget;
                if(button == null){
                    button = new LocationSelectorButton(os);
                    button.setClip(true);
                }
                button.setLocation(model);
                button.setTooltipContent(new BuildingInfoTooltip(os.getFaction(), model, os.getBuildingType()));
                // The button is disabled when the owner's location already has this building type
                // queued for that location, so the same order cannot be chosen twice.
                button.setEnabled(!os.getBuildSelector().getLocation().isInQueue(os.getBuildingType(), model));
                
                return button;
            }
            
            return null;
        }
        
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            widget.setPosition(x,y);
            // The row height is always editFieldHeight, whatever height the table passes in.
            widget.setSize(w, editFieldHeight);
        }
    }
    
    static class LocationSelectorButton extends ShadedButton {
        
        private Location location;
        private final OffworldSelector selector;
        
        /**
         * Width and height in pixels of the location sprite drawn at the left edge; spacing is the
         * gap between the sprite and the text.
         */
        private static final int imgSize = 50;
        private static final int spacing = 5;
        
        public LocationSelectorButton(OffworldSelector selector){
            location = null;
            
            this.selector = selector;
            
            setTheme("/locationselectorbutton");
            
            addCallback( new Runnable() {
                @Override
                public void run(){
                    pressed();
                }
            });
        }
        
        private void pressed(){
            selector.locationSelected(location);
        }
        
        /**
         * The label is read from the location, so it must not be null when this is called.
         */
        public void setLocation(Location location){
            this.location = location;
            setText(location.getLabel());
        }
        
        /**
         * The text starts after the sprite and gap. The alignment gives 0 for left, 1 for centre
         * and 2 for right, and the remaining space is shared out by that fraction over 2. For
         * example, with inner width 200 and text width 80, the free space is 200-80-55 = 65, so
         * centred text starts 32 px further right and right-aligned text starts 65 px further
         * right.
         */
        protected int computeTextX(){
            int x = getInnerX() + imgSize + spacing;
            int pos = getAlignment().computePositionX(2, 0);
            
            if(pos > 0){
                return x + (getInnerWidth() - computeTextWidth() - imgSize - spacing) * pos / 2;
            }else{
                return x;
            }
        }
        
        @Override
        protected void paintWidget(GUI gui){
            super.paintWidget(gui);
            
            if(location != null){
                int xPos = getInnerX();
                // Centres the 50 px sprite vertically; with inner height 60 it starts 5 px down.
                // The draw call takes the sprite's centre, so half the size is added to each
                // coordinate.
                int yPos = getInnerY() + ((getInnerHeight()-imgSize)/2);

                String spriteName = location.getMapSpriteName();
                // Locations without a map sprite name get no image, and the text keeps its offset.
                if(spriteName != null){
                    Sprite locSprite = SpriteRegistry.get(spriteName);
                    locSprite.draw(xPos + (imgSize/2), yPos + (imgSize/2), 0,
                                   true, true, imgSize, imgSize);
                }
            }
        }
    }
    
}
