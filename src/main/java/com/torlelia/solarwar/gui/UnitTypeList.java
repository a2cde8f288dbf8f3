/*
 * Builds a vertical, themed list that summarises one side's forces: a header, then one row per
 * ship type with a count, then one row per non-ship combat unit. Ship counts are tallied in a
 * Valuator keyed by ship type. The type rows come out in the fixed typeOrder sequence, so the
 * order of the unit list does not matter. Each type row can show an icon tinted with the theme's
 * icon colour. Those icons are kept so that a later theme change can retint them.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ThemeInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UnitTypeList extends BoxLayout{
    static final Logger log = Logger.getLogger(UnitTypeList.class.getName());
    /**
     * Fixed display order for ship-type rows. A type missing from this array never gets a row,
     * even when ships of that type are present.
     */
    static final Ship.Type[] typeOrder = new Ship.Type[] {
        Ship.Type.BB, Ship.Type.BC, Ship.Type.CA, Ship.Type.CL, Ship.Type.DD, Ship.Type.FF,
        Ship.Type.B, Ship.Type.A, Ship.Type.K, Ship.Type.F};
    /**
     * Tint used until applyTheme supplies "typeiconcolor", so icons made before theming start out
     * black.
     */
    private Color typeIconColor = Color.BLACK;
    
    /**
     * Every icon handed to a row is kept here so applyTheme can retint icons that were already
     * added.
     */
    private List<Sprite> sprites;

    public UnitTypeList(){
        super(Direction.VERTICAL);
        setTheme("/unittypelist");
        sprites = new LinkedList<Sprite>();
    }
    
    /**
     * Builds the whole list at once; the units are filtered by the given factions inside
     * addUnitTypes.
     */
    public UnitTypeList(String headerText, List<Unit> units, Set<Faction> factions){
        this();
        addHeader(headerText);
        addUnitTypes(units, factions);
    }
    
    /**
     * Works in three passes: tally ships per type, emit type rows in typeOrder, then append
     * qualifying non-ship units one by one.
     */
    protected void addUnitTypes(List<Unit> units, Set<Faction> factions){
        Valuator<Ship.Type> val = new Valuator<Ship.Type>();
        for (Unit unit: units) {
            // Each owned ship adds 1.0, so a total is a ship count. For example, three owned CL
            // ships give a CL total of 3.0 and a row ending ": 3".
            if (factions.contains(unit.getOwner()) && unit instanceof Ship) {
                Ship ship = (Ship)unit;
                val.addValue(ship.getType(), 1.0);
            }
        }
        for (Ship.Type type: typeOrder) {
            if (val.containsKey(type)) {
                // The cast truncates, which is harmless because every addition is exactly 1.0.
                int result = (int)val.getTotalValue(type);
                addType(type, result);
            }
        }
        // Non-ship units are not grouped. Each unit that can fight and is not temporary gets its
        // own row with its label.
        for (Unit unit: units) {
            if (factions.contains(unit.getOwner()) &&
                !(unit instanceof Ship)
                && unit.canFight() && !unit.isTemporary()) {
                addUnit(unit);
            }
        }
    }
    
    protected void addSpacer(int vSize){
        Spacer w = new Spacer();
        w.setMinSize(2, vSize);
        add(w);
    }
    
    protected void addHeader(String text){
        Label header = new Label(text);
        header.setTheme("/titleLabel");
        add(header);
    }
    
    public void addUnit(Unit unit){
        MixedText mt = new MixedText();
        mt.setTheme("/label");
        mt.addText(unit.getLabel());
        add(mt);
    }
    
    @Override
    protected void applyTheme(ThemeInfo themeInfo){
        super.applyTheme(themeInfo);
        Color temp = themeInfo.getParameterValue("typeiconcolor", true, Color.class);
        // A missing parameter keeps the current colour and leaves existing icons untouched.
        if(temp != null){
            typeIconColor = temp;
            // Retints icons already created, because addType may have run before the theme was
            // applied.
            for(Sprite s: sprites){
                s.setColor(typeIconColor.getRedFloat(), typeIconColor.getGreenFloat(),
                        typeIconColor.getBlueFloat(), 1.0f);
            }
        }
    }
    
    protected void addType(Ship.Type type, int number) {
        // A zero or negative count adds no row at all.
        if(number > 0){
            MixedText mt = new MixedText();
            mt.setTheme("/label");
            String spriteName = "unit_" + type.toString();
            if(SpriteRegistry.exists(spriteName)) {
                // The tint is applied to the object returned by clone(), not to the registry entry
                // itself.
                Sprite s = SpriteRegistry.get(spriteName).clone();
                s.setColor(typeIconColor.getRedFloat(), typeIconColor.getGreenFloat(),
                        typeIconColor.getBlueFloat(), 1.0f);
                mt.addSprite(s);
                sprites.add(s);
                mt.addText(" ");
            } else{
                // Without a registered sprite, the type code is shown in parentheses instead, e.g.
                // "(CL) ".
                mt.addText("(" + type.toString() + ") ");
            }
            // The display name comes from the loaded ship-type definition, looked up by the type's
            // string form.
            String typeName = DefinitionLoader.getInstance().getShipType(type.toString()).getName();
            mt.addText(typeName +": " + String.valueOf(number));
            add(mt);
        }
    }
}
