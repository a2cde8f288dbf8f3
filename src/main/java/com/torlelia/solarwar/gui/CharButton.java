/*
 * A button for one officer slot, bound either to a ship or fleet or to a location, showing the
 * slot's portrait, occupant, rank and main skill. Clicking opens a CharSelector on this button.
 * Other code can then refresh it, along with any sibling buttons in its group, and run registered
 * selection callbacks. Every operation finds the slot's owner in the same order: location first,
 * then ship, then fleet. So when both location and ship are null, fleet must be set.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.CharComparator;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OfficerChar.Rank;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Ship.Slot;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CharButton extends ShadedButton {
	static final Logger log = Logger.getLogger(CharButton.class.getName());

	private static final int charSize = 50;
	private static final int bgSize = 56;
	private static final int spacing = 5;
	
	private final Widget owner;
	private GameMode mode;
	private Faction faction;
	private Fleet fleet;
	private Ship ship;
	private Ship.Slot slot;
	private Location location;
	
	private final GameMode gameMode;
	
	private CharButton[] buttonGroup = null;
	private List<Runnable> callbacks = null;
	
	public CharButton(GameMode mode, Widget owner, Faction faction, Fleet fleet, Ship ship, Slot slot) {
		this(mode, owner, faction, fleet, ship, slot, null);
	}
	
	public CharButton(GameMode mode, Widget owner, Faction faction, Location location, Slot slot) {
		this(mode, owner, faction, null, null, slot, location);
	}
	
	/**
	 * mode and gameMode both hold the same value passed in. The click callback uses gameMode when
	 * it opens the selector.
	 */
	private CharButton(GameMode mode, Widget owner, Faction faction, Fleet fleet, Ship ship, Slot slot, Location location) {
		this.mode = mode;
		this.owner = owner;
		this.faction = faction;
		this.fleet = fleet;
		this.ship = ship;
		this.slot = slot;
		this.location = location;
		gameMode = mode;
		
		setTheme("/charbutton");
		addCallback(new Runnable() {
			@Override
			public void run() {
				// Assigning an admiral in strategic mode first tells the tutorial helper, then
				// opens the selector as it would for any other slot.
				if (CharButton.this.slot == Slot.ADMIRAL && CharButton.this.mode instanceof StrategicMode) {
					((StrategicMode)CharButton.this.mode).getTutorialHelper().assignAdmiral();
				}
				
				CharSelector selector = new CharSelector(gameMode, CharButton.this);
				selector.openPopup();
			}
		});
		updateButton();
	}
	
	// Moves the button to a new position or fleet
	public void setData(Faction faction, Fleet fleet, Ship ship, Slot slot, Location location) {
		this.faction = faction;
		this.fleet = fleet;
		this.ship = ship;
		this.slot = slot;
		this.location = location;
		updateButton();
	}
	
	public OfficerChar getCurrentChar() {
		if (location != null) {
			return location.getCharacter(slot);
		} else if (ship != null) {
			return ship.getCharacter(slot);
		} else {
			return fleet.getCharacter(slot);
		}
	}
	
	/**
	 * The list is created on first use. Callbacks run only from updateButtonGroup(true), not on
	 * plain button updates.
	 */
	public void addCharSelectCallback(Runnable r) {
		if (callbacks == null) {
			callbacks = new LinkedList<Runnable>();
		}
		callbacks.add(r);
	}
	
	public void setButtonGroup(CharButton[] buttonGroup) {
		this.buttonGroup = buttonGroup;
	}
	
	/**
	 * Update all buttons in the group, or just this one if there is no group
	 */
	public void updateButtonGroup(boolean fullUpdate) {
		// When a group is set, only the group's buttons are refreshed, so the array has to include
		// this button for it to update too.
		if (buttonGroup == null) {
			updateButton();
		} else {
			for (CharButton cb : buttonGroup) {
				cb.updateButton();
			}
		}
		if (fullUpdate && callbacks != null) {
			for (Runnable r: callbacks) {
				r.run();
			}
		}
	}

	public void unassignChar() {
		if (location != null) {
			location.assignCharacter(slot, null);
		} else if (ship != null) {
			ship.assignCharacter(slot, null);
		} else {
			fleet.assignCharacter(slot, null);
		}
		updateButton();		
	}
	
	/**
	 * Clears the slot first, then picks the first character in the comparator-sorted unassigned
	 * list that has no disqualification reason for this ship and slot. If none qualifies, the slot
	 * is left empty. ship is null for location and fleet slots and is passed on as null.
	 */
	public void autoAssignChar() {
		// Unassign current character
		if (location != null) {
			location.assignCharacter(slot, null);
		} else if (ship != null) {
			ship.assignCharacter(slot, null);
		} else {
			fleet.assignCharacter(slot, null);
		}
		
		Comparator<OfficerChar> comp = new CharComparator(slot);
		List<OfficerChar> unassigned = faction.getSortedUnassignedCharacters(comp);
		
		OfficerChar bestChar = null;
		// Get best character
		for (OfficerChar oc : unassigned) {
			String dqReason = oc.getDisqualificationReason(ship, slot);
			if (dqReason == null) {
				bestChar = oc;
				break;
			}
		}
		
		if (bestChar != null) {
			if (location != null) {
				location.assignCharacter(slot, bestChar);
			} else if (ship != null) {
				ship.assignCharacter(slot, bestChar);
			} else {
				fleet.assignCharacter(slot, bestChar);
			}			
		}
		updateButton();		
	}
	
	/**
	 * A null faction hides and disables the button. Otherwise the button text has three lines: the
	 * slot label, then the occupant, then the main skill. The skill shows base and effective
	 * values when they differ, for example "Tactics: 7 -> 9".
	 */
	public void updateButton() {
		if (faction != null) {
			setVisible(true);
			setEnabled(true);
			StringBuilder sb = new StringBuilder();
			sb.append(slot.getLabel());
			if (getCurrentChar() != null) {
				sb.append("\n");
				sb.append(getCurrentChar().getLabel());
				sb.append("\n");
				sb.append(slot.getMainSkill().getLabel());
				sb.append(": ");
				int mySkill = getCurrentChar().getSkill(slot.getMainSkill());
				int myEffSkill = getCurrentChar().getEffectiveSkill(getShip(), slot.getMainSkill());
				sb.append(mySkill);
				if (mySkill != myEffSkill) {
					sb.append(" -> ");
					sb.append(myEffSkill);
				}
			} else {
				sb.append("\n");
				// An empty slot shows the lowest eligible rank instead of a name. For a captain it
				// depends on the ship type, so a captain slot needs a ship. An admiral needs
				// COMMODORE, and every other slot needs ENSIGN.
				Rank minRank = Rank.ENSIGN;
				if (slot == Slot.CAPTAIN) {
					minRank = faction.getMinimumCaptainRank(ship.getType());
				} else if (slot == Slot.ADMIRAL) {
					minRank = Rank.COMMODORE;
				}				
				sb.append(minRank.getShortLabel());
				sb.append(" ???\n");
				sb.append(slot.getMainSkill().getLabel());
				sb.append(": 0");
			}
			setTooltipContent(new CharTooltip(getCurrentChar(), fleet, ship, slot, location));
			setText(sb.toString());
			// The text can change size, so both this button and its parent lay out again.
			owner.invalidateLayout();
			invalidateLayout();
		} else {
			setVisible(false);
			setEnabled(false);
		}
	}

	@Override
	public int getPreferredInnerWidth() {
		// Ensures the button is at least as wide as the 56-pixel portrait background, even when
		// the text is narrower.
		return Math.max(bgSize, super.getPreferredInnerWidth());
	}

	@Override
	public int getPreferredInnerHeight() {
		// Reserves 61 pixels above the text: the 56-pixel portrait area plus 5 pixels of spacing.
		return super.getPreferredInnerHeight() + bgSize + spacing;
	}

	protected int computeTextY() {
		// Text starts below the portrait. The alignment gives 0, 1 or 2 for top, centre and
		// bottom, which sets the share of the leftover height to offset by. For example, with an
		// inner height of 120 and text 20 high, 39 pixels are left over, and centring adds 39*1/2
		// = 19.
		int y = getInnerY() + bgSize + spacing;		
		int pos = getAlignment().computePositionY(2, 0);
		if (pos > 0) {
			return y + ((getInnerHeight() - computeTextHeight()-bgSize-spacing) * pos / 2);
		}
		return y;
	}

	@Override
	protected void paintWidget(GUI gui) {
		super.paintWidget(gui);
		if (faction != null) {
			// Centres the 56-pixel portrait area horizontally. The sprites are drawn centred on
			// the middle of that area, with the 50-pixel portrait on top of the 56-pixel
			// background.
			int xPos = getInnerX() + ((getInnerWidth() - bgSize)/2);
			int yPos = getInnerY();
			OfficerChar myChar = getCurrentChar();
			// An empty slot draws the unknown-character sprite with no background.
			String spriteName = "char_unknown";
			String bgName = null;
			if (myChar != null) {
				spriteName = myChar.getEffectiveSpriteName();
				bgName = myChar.getEffectiveBGSpriteName();
			}
			if (bgName != null) {
				Sprite bgSprite = SpriteRegistry.get(bgName);
				bgSprite.draw(xPos + (bgSize / 2), yPos + (bgSize/2), 0, true, true, bgSize, bgSize);
			}
			Sprite charSprite = SpriteRegistry.get(spriteName);
			charSprite.draw(xPos + (bgSize / 2), yPos + (bgSize/2), 0, true, true, charSize, charSize);
		}
	}

	// Public getters for values
	public Faction getFaction() {
		return faction;
	}

	public Fleet getFleet() {
		return fleet;
	}

	public Ship getShip() {
		return ship;
	}

	public Slot getSlot() {
		return slot;
	}

	public Location getLocation() {
		return location;
	}
}
