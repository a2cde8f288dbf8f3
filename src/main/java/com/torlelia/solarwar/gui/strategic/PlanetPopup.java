/*
 * Builds every widget for one location in the constructor and only positions them in layout, so
 * the texts and icons show the location as it was when the popup was made. Opening adds a UI pause
 * on the strategic mode keyed by the popup itself, and closing removes that same key. layout
 * stacks the name, the info labels, an optional icon row and a heading from the top, then gives
 * the building list the height left above the close button.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.BuildingInfoTooltip;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;

import java.util.LinkedList;
import java.util.List;

/**
 * Details of a location, the counterpart of ScanPopup for a unit and FleetManager for a fleet:
 * owner, production, supply, the resources as in the left box and the static units, buildings
 * with their info tooltip. The strategic mode stays UI-paused while the popup is open.
 */
public class PlanetPopup extends ShadedPopupWindow {

    private final StrategicMode sm;

    private final Label nameLabel;
    private final Label ownerLabel;
    private final Label productionLabel;
    private final Label supplyLabel;
    /**
     * Kept apart from the other children so layout can line up just the icons; filled only in the
     * constructor.
     */
    private final List<LeftBox.ResourceIcon> resIcons = new LinkedList<LeftBox.ResourceIcon>();
    private final Label buildingsLabel;
    private final ScrollPane sp;
    private final BoxLayout buildingBox;
    private final Button closeButton;

    public PlanetPopup(StrategicMode owner, Location location) {
        super(owner);
        sm = owner;

        setTheme("/planetPopup");
        // A click outside leaves the popup open; Escape and the close button close it.
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);

        nameLabel = new Label(location.getLabel());
        nameLabel.setTheme("/titleLabel");
        add(nameLabel);

        Faction locOwner = location.getOwner();
        ownerLabel = new Label("Owner: " + (locOwner != null ? locOwner.getName() : "none"));
        add(ownerLabel);

        // Output is hourly; shown per day as in BuildingInfoTooltip.
        productionLabel = new Label("Production per day: "
                + Util.df2.format(location.getHourlyProductionOutput() * 24.0));
        add(productionLabel);

        supplyLabel = new Label("Resupply speed: " + Util.df1.format(location.getResupplyRate())
                + " - Repair speed: " + Util.df1.format(location.getRepairRate()));
        add(supplyLabel);

        // The resources the left box shows for this location.
        Faction playerFaction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
        for (Resource res : location.getResources()) {
            // Resources without a stockpile are always candidates; stockpiled ones only where this
            // location extracts them at a rate above 0.
            if (!res.getType().hasStockpile() || res.getExtractionRate() > 0) {
                boolean canSee = true;
                if (res.getType().hasStockpile()) {
                    // A stockpiled resource also needs the player's faction to extract that type,
                    // so a location rate of 2 with a faction rate of 0 stays hidden.
                    canSee = playerFaction.getExtractionRate(res.getType()) > 0.0;
                }
                // God mode shows every candidate regardless of the faction check.
                if (sm.getWorld().getGodMode()) {
                    canSee = true;
                }
                if (canSee) {
                    LeftBox.ResourceIcon ri = new LeftBox.ResourceIcon(res, playerFaction);
                    resIcons.add(ri);
                    add(ri);
                }
            }
        }

        buildingsLabel = new Label("Buildings:");
        buildingsLabel.setTheme("/titleLabel");
        add(buildingsLabel);

        buildingBox = new BoxLayout(BoxLayout.Direction.VERTICAL);
        buildingBox.setTheme("/boxlayout");
        // One label per static unit; only buildings get the info tooltip, and other units get a
        // plain label.
        for (Unit u : location.getStaticUnits()) {
            Label l = new Label(u.getLabel());
            l.setTheme("/label");
            if (u instanceof Building) {
                l.setTooltipContent(new BuildingInfoTooltip(u.getOwner(), location,
                        ((Building) u).getType()));
            }
            buildingBox.add(l);
        }
        sp = new ShadedScrollPane(buildingBox);
        sp.setTheme("/borderScrollpane");
        // Horizontal is fixed, so the list takes the pane's width and scrolls only vertically.
        sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        add(sp);

        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
    }

    @Override
    public boolean openPopup() {
        // Paired with removeUIPause in closePopup, which is also reached through Escape.
        sm.addUIPause(this);
        return super.openPopup();
    }

    @Override
    public void closePopup() {
        sm.removeUIPause(this);
        super.closePopup();
    }

    @Override
    protected void layout() {
        // Sized 460 x 420, cut to the screen if smaller; the first layout centres it on the
        // screen, and later ones keep the position and only pull it back onto the screen.
        placePopup(460, 420);
        final int xPos = getInnerX() + 10;
        int yPos = getInnerY() + 10;

        nameLabel.setPosition(xPos, yPos);
        nameLabel.adjustSize();
        yPos = nameLabel.getBottom() + 6;
        // The three info labels touch, each starting at the previous one's bottom.
        for (Label l : new Label[] {ownerLabel, productionLabel, supplyLabel}) {
            l.setPosition(xPos, yPos);
            l.adjustSize();
            yPos = l.getBottom();
        }
        yPos += 8;

        // One row of 24 px icons, 28 px apart as in the left box.
        if (!resIcons.isEmpty()) {
            // Three icons sit at offsets 0, 28 and 56, leaving 4 px between them; with no icons
            // the row takes no space.
            int x = xPos;
            for (LeftBox.ResourceIcon ri : resIcons) {
                ri.setPosition(x, yPos);
                ri.setSize(24, 24);
                x += 28;
            }
            yPos += 24 + 8;
        }

        buildingsLabel.setPosition(xPos, yPos);
        buildingsLabel.adjustSize();
        yPos = buildingsLabel.getBottom() + 4;

        // The list ends 48 px above the inner bottom, leaving room for the close button.
        sp.setPosition(xPos, yPos);
        // The height runs down to 48 px above the inner bottom: with inner top 0, inner height 400
        // and yPos 150 it is 202 px.
        sp.setSize(getInnerWidth() - 20, getInnerY() + getInnerHeight() - yPos - 48);
        // The minimum width is the pane's inner width so rows span it; the height is the preferred
        // height, so more buildings than fit make the pane scroll.
        buildingBox.setMinSize(sp.getInnerWidth(), buildingBox.getPreferredHeight());
        buildingBox.adjustSize();

        // Anchored 60 px left of the inner right edge and 36 px above the inner bottom, inside the
        // 48 px the list leaves free.
        closeButton.setPosition(getInnerX() + getInnerWidth() - 60,
                getInnerY() + getInnerHeight() - 36);
        closeButton.adjustSize();
    }
}
