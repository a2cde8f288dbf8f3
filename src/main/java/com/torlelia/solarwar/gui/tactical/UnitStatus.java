/*
 * A TWL widget that shows a stack of text lines about one selected unit: its label, shields,
 * armor, structure, heat, scan cost and missile target. setUnit stores the unit and calls
 * updateDisplay, which reads the unit's current values again on every call, so the owner calls it
 * again whenever those values may have changed. layout places the children top to bottom in the
 * order the constructor added them, so that order is the on-screen order.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Missile;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.TacticalMode;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Widget;

public class UnitStatus extends Widget {

    private final TacticalMode mode;
    /**
     * Kept in step with headerLabel by setHeader; the constructor builds the label from this
     * initial value.
     */
    private String header = "[no header]";
    private Unit unit;
    private final Label headerLabel;
    private final Label unitLabel;
    private final Label structureLabel;
    private final Label armorLabel;
    private final Label shieldLabel;
    private final Label heatLabel;
    private final Label scanLabel;
    private final Label targetLabel;

    public UnitStatus(TacticalMode mode) {
        this.mode = mode;

        // Children are added in display order, because layout stacks them by child index: header,
        // unit, shields, armor, structure, heat, scan, target.
        headerLabel = new Label(header);
        add(headerLabel);

        unitLabel = new Label("[no selection]");
        add(unitLabel);

        shieldLabel = new Label("");
        add(shieldLabel);

        armorLabel = new Label("");
        add(armorLabel);

        structureLabel = new Label("");
        add(structureLabel);

        heatLabel = new Label("");
        add(heatLabel);

        scanLabel = new Label("");
        add(scanLabel);

        targetLabel = new Label("");
        add(targetLabel);
    }

    public void setHeader(String header) {
        this.header = header;
        headerLabel.setText(header);
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
        updateDisplay();
    }

    /**
     * A destroyed or escaped unit is shown the same way as no selection; the header line is never
     * changed here.
     */
    public void updateDisplay() {
        if ((unit != null) &&
                !unit.isDestroyed() &&
                !unit.isEscaped()) {
            unitLabel.setText(unit.getLabel());

            // The shield chance is a fraction scaled to a percent, so 0.25 is shown as about 25%.
            if (unit.getShieldChance() > 0) {
                shieldLabel.setText("Shields: " +
                        Util.df2.format(unit.getShieldChance() * 100) + "%" +
                        " (beam refraction: " +
                        Util.df2.format(unit.getShieldRefractiveMitigation() * 100) +
                        "%)");
            } else {
                shieldLabel.setText("Shields: ---");
            }

            if (unit instanceof Ship) {
                Ship ship = (Ship)unit;
                // The percentage is current over max heat, so 30 of 120 gives 30*100/120 = 25%;
                // non-ships get a blank heat line.
                heatLabel.setText("Heat: " + Util.df0.format(ship.getCurrentHeat())
                        + " MMBTU (" +
                        Util.df0.format(ship.getCurrentHeat() * 100 / ship.getMaxHeat())
                        + "%)");
            } else {
                heatLabel.setText("");
            }

            // Armor and structure show current/max and the ratio as a percent, so 45 of 60 gives
            // 75%.
            armorLabel.setText("Armor: " +
                    Util.df0.format(unit.getCurrentArmor()) + "/" +
                    Util.df0.format(unit.getMaxArmor()) +
                    " (" +
                    Util.df0.format(unit.getCurrentArmor() * 100 / unit.getMaxArmor()) +
                    "%)");

            structureLabel.setText("Structure: " +
                    Util.df0.format(unit.getCurrentStructure()) + "/" +
                    Util.df0.format(unit.getMaxStructure()) +
                    " (" +
                    Util.df0.format(unit.getCurrentStructure() * 100 / unit.getMaxStructure()) +
                    "%)");

            // Units that the mode scans for free get no scan line; the others show the cost, plus
            // a note once the mode's scanned set contains them.
            if (mode.isFreeScan(unit)) {
                scanLabel.setText("");
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Scan cost: ");
                sb.append(Util.df0.format(unit.getTacticalScanCost()));
                if (mode.getScannedUnits().contains(unit)) {
                    sb.append(" (scan complete)");
                }
                scanLabel.setText(sb.toString());
            }

            // A missile's target is shown only while it exists and is neither destroyed nor
            // escaped, otherwise as ???; a target owned by an ally is marked as a redock.
            if (unit instanceof Missile) {
                StringBuilder sb = new StringBuilder();
                sb.append("Target: ");
                Unit target = ((Missile)unit).getTarget();
                if ((target != null) && !target.isDestroyed() && !target.isEscaped()) {
                    sb.append(target.getLabel());
                    if (unit.getOwner().isAlliedWith(target.getOwner())) {
                        sb.append(" (redock)");
                    }
                } else {
                    sb.append("???");
                }
                targetLabel.setText(sb.toString());
            } else {
                targetLabel.setText("");
            }
        } else {
            // The header is left as it is; every other line is blanked, and the unit line falls
            // back to its placeholder.
            unitLabel.setText("[no selection]");
            shieldLabel.setText("");
            armorLabel.setText("");
            structureLabel.setText("");
            heatLabel.setText("");
            scanLabel.setText("");
            targetLabel.setText("");
        }
    }

    @Override
    protected void layout() {
        super.layout();

        // Children start 3 px below the inner top, with 10 px between them; adjustSize runs before
        // positioning so that getBottom reflects each child's new height.
        int x = getInnerX();
        int y = getInnerY() + 3;

        for (int i = 0 ; i < getNumChildren() ; i++) {
            Widget child = getChild(i);
            child.adjustSize();
            child.setPosition(x, y);
            y = child.getBottom() + 10;
        }
    }

}
