/*
 * Drives the left side panel of the strategic map, which shows details and action buttons for
 * whatever location, fleet or unit is selected. updateSelection stores the selection, forwards it
 * to two FleetNavigator lists and calls updateDisplay. updateDisplay shows one of three button
 * boxes, refills the six labels, rebuilds the resource icons and invalidates the layout, so
 * layout() then re-centres the text and places the icons. Where several things are selected, a
 * unit takes precedence over a fleet, and a fleet over a location. The button boxes call back into
 * the panel's action methods, which open popups or act through StrategicMode.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.CharButton;
import com.torlelia.solarwar.gui.HighlightButton;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ScanPopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.renderer.AnimationState;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class LeftBox extends ShadedPanel {
   
   final static Logger log = Logger.getLogger(LeftBox.class.getName());
   /**
    * Error animation state set on infoLabel4 when the selected fleet cannot use FTL; updateDisplay
    * clears it on infoLabel3 and infoLabel4 each time before deciding again.
    */
   private static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");
   
   /**
    * Any combination of these three may be set at once; updateDisplay and scanButtonClicked both
    * check them in the order unit, fleet, location.
    */
   private Location selectLocation = null;
   private final World world;
   private Fleet selectedFleet = null;
   private Unit selectedUnit = null;
   private final Label locationLabel;
   private final Label infoLabel1;
   private final Label infoLabel2;
   private final Label infoLabel3;
   private final Label infoLabel4;
   private final Label infoLabel5;
   /**
    * Only matters when no location, fleet or unit is selected; it then makes the title read
    * "Fleets in Transit".
    */
   private boolean transitSelected = false;
   private final ShipButtonBox shipButtonBox;
   private final FleetButtonBox fleetButtonBox;
   private final LocationButtonBox locationButtonBox;
   private final CharButton admButton;
   private final FleetNavigator navigatorTransit;
   private final FleetNavigator navigatorMain;
   /**
    * Resolved once for the local player and used for every intel, supply, scan and extraction
    * check in the panel.
    */
   private final Faction playerFaction;
   private final StrategicMode mode;
   /**
    * Icons currently added as children for the selected location; updateDisplay removes them from
    * the panel and rebuilds the list on every call.
    */
   private List<ResourceIcon> resIcons;

   
   /**
    * Builds all child widgets with the button boxes hidden, then calls updateDisplay so the labels
    * and admiral button match the empty initial selection; that call must stay last because it
    * touches every widget field.
    */
   public LeftBox(StrategicMode strategicMode, World world) {
      this.world = world;
      mode = strategicMode;
      resIcons = new LinkedList<>();
      playerFaction = world.getPlayerFaction(TurnController.getLocalPlayer());
      
      setClip(true);
      locationLabel = new Label();
      add(locationLabel);
      infoLabel1 = new Label();
      add(infoLabel1);
      infoLabel2 = new Label();
      add(infoLabel2);
      infoLabel3 = new Label();
      add(infoLabel3);
      infoLabel4 = new Label();
      add(infoLabel4);
      infoLabel5 = new Label();
      add(infoLabel5);

                  
      shipButtonBox = new ShipButtonBox(this);
      shipButtonBox.setVisible(false);
      add(shipButtonBox);
      
      fleetButtonBox = new FleetButtonBox(this);
      fleetButtonBox.setVisible(false);
      add(fleetButtonBox);

      locationButtonBox = new LocationButtonBox(this, mode);
      locationButtonBox.setVisible(false);
      add(locationButtonBox);
      
      // Starts unbound; updateDisplay rebinds it with setData to the fleet's admiral slot, the
      // location's base commander slot, or nothing.
      admButton = new CharButton(strategicMode, this, null, null, null, 
            Ship.Slot.ADMIRAL);
      // Refreshes the panel after a character is chosen, so values that depend on the admiral,
      // such as the fleet command line, are recomputed.
      admButton.addCharSelectCallback(new Runnable() {
         @Override
         public void run() {
            updateDisplay();
         }
      });
      add(admButton);
      
      // Both navigators receive the same selection from updateSelection; layout places the transit
      // one above the main one.
      navigatorTransit = new FleetNavigator(world, strategicMode, false, true);
      add(navigatorTransit);
      navigatorMain = new FleetNavigator(world, strategicMode, true, false);
      add(navigatorMain);
      updateDisplay();
   }

   
   /**
    * Shared target of the detail button in all three button boxes, using the same precedence as
    * updateDisplay: a unit opens a ScanPopup whose control flags are true only when the owner is
    * locally controllable, a fleet opens FleetManager, a location opens PlanetPopup, and with
    * nothing selected the call does nothing.
    */
   public void scanButtonClicked() {
      if (selectedUnit != null) {
         boolean fullControl = selectedUnit.getOwner().isLocalControllable();
         ScanPopup popup = new ScanPopup(mode, selectedUnit, false, 
               fullControl, fullControl, true);
         popup.openPopupCentered();
      } else if (selectedFleet != null) {
         FleetManager fm = new FleetManager(mode, selectedFleet); 
         fm.openPopup();
      } else if (selectLocation != null) {
         PlanetPopup pp = new PlanetPopup(mode, selectLocation);
         pp.openPopup();
      }
      
   }
   
   
   @Override
   protected void layout() {
      super.layout();
      
      // Sizes are refreshed before the preferred widths are read, so centring uses the text just
      // set by updateDisplay.
      for (Label l : new Label[] {locationLabel, infoLabel1, infoLabel2, infoLabel3, infoLabel4, infoLabel5}) {
         l.adjustSize();
      }
      int textWidth = locationLabel.getPreferredWidth();
      // With an inner width of 300 and a text width of 120, the label starts at innerX + 150 - 60
      // = innerX + 90; each following label sits 10px below the one above.
      locationLabel.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, getInnerY() + 136);
      textWidth = infoLabel1.getPreferredWidth();
      infoLabel1.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, locationLabel.getBottom()+10);
      textWidth = infoLabel2.getPreferredWidth();
      infoLabel2.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, infoLabel1.getBottom()+10);
      textWidth = infoLabel3.getPreferredWidth();
      infoLabel3.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, infoLabel2.getBottom()+10);
      textWidth = infoLabel4.getPreferredWidth();
      infoLabel4.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, infoLabel3.getBottom()+10);
      textWidth = infoLabel5.getPreferredWidth();
      infoLabel5.setPosition(getInnerX() + getInnerWidth()/2 - textWidth/2, infoLabel4.getBottom()+10);

      // All three boxes share one spot, which works because updateDisplay makes at most one of
      // them visible.
      shipButtonBox.setPosition(getInnerX() + 10, infoLabel5.getBottom() + 12);
      shipButtonBox.adjustSize();
      fleetButtonBox.setPosition(getInnerX() + 10, infoLabel5.getBottom() + 12);
      fleetButtonBox.adjustSize();
      locationButtonBox.setPosition(getInnerX() + 10, infoLabel5.getBottom() + 12);
      locationButtonBox.adjustSize();
      admButton.setPosition(getInnerX() + getInnerWidth()/2 - admButton.getPreferredWidth()/2, getInnerY()+8);
      admButton.adjustSize();
      
      
      int yPos = shipButtonBox.getBottom() + 10;
      // The 50px subtraction keeps part of the remaining height out of the transit share; with an
      // inner height of 800 and yPos 300, totalHeight is 450.
      int totalHeight = getInnerHeight() - yPos - 50;
      // Transit list gets a third of the space, but at least 140 pixels
      int transitHeight = totalHeight / 3;
      // For example, totalHeight 450 gives 150 and is kept, while 300 gives 100 and is raised to
      // 140.
      if (transitHeight < 140) {
         transitHeight = 140;
      }
      
      navigatorTransit.setPosition(getInnerX(), yPos);
      navigatorTransit.setSize(getInnerWidth(), transitHeight);
      navigatorMain.setPosition(getInnerX(), navigatorTransit.getBottom() + 6);
      // The main list takes whatever height is left, ending 6px above the inner bottom.
      navigatorMain.setSize(getInnerWidth(), getInnerHeight() - navigatorMain.getY() - 6);
      
      
      // Resource icons go in two columns at the top left: stockpile types in the left column and
      // all others in a second column 28px to the right, each column stepping down 28px per icon.
      int iconSize = 24;
      int x1 = getInnerX() + 10;
      int y1 = getInnerY() + 10;
      int x2 = getInnerX() + 10 + iconSize + 4;
      int y2 = getInnerY() + 10;
      
      for (ResourceIcon ri : resIcons) {
         ri.setSize(iconSize, iconSize);
         if (ri.getType().hasStockpile()) {
            ri.setPosition(x1, y1);
            y1 += iconSize + 4;
         } else {
            ri.setPosition(x2, y2);
            y2 += iconSize + 4;
         }
      }
   }
   
   /**
    * Read by the button boxes for their fog and ownership checks.
    */
   public World getWorld() { 
      return world;
   }
   
   public Faction getPlayerFaction() {
      return playerFaction;
   }

   
   @Override
   protected void paintWidget(GUI gui) {
      if (selectedUnit != null) {
         String spriteName = selectedUnit.getTacticalSpriteName();
         if (spriteName != null) {
            Sprite shipSprite = SpriteRegistry.getClone(spriteName, "strategic-leftbox");
            shipSprite.setShader(null);
            Faction owner = selectedUnit.getOwner();
            shipSprite.setColor(owner.getRed(), owner.getGreen(), owner.getBlue(), 1.0f);
            shipSprite.draw(getInnerX()+getInnerWidth()/2, getInnerY()+55, 0, true, true, 110, 110);
         }
      } else if (selectedFleet == null){
         if (selectLocation != null) {
            Sprite locationSprite = SpriteRegistry.get(selectLocation.getMapSpriteName());
            locationSprite.setShader(null);
            if (selectLocation.isShowCommanderButton()) {
               locationSprite.draw(getInnerX()+getInnerWidth()-30, getInnerY()+30, 0, true, true, 46, 46);
            } else {
               locationSprite.draw(getInnerX()+getInnerWidth()/2, getInnerY()+55, 0, true, true, 110, 110);
            }
         }
      }
   }
   
   /**
    * The four fields are compared by reference only to decide on the selection sound. The
    * navigators and the display are refreshed on every call, so calling again with the same
    * objects still updates the shown values.
    */
   public void updateSelection(Location loc, Fleet fleet, Unit unit, 
            boolean forceNewRoot, boolean transit, boolean userCaused) {
      boolean changes = false;
      
      if (selectLocation != loc) {
         changes = true;
         selectLocation = loc;
      }
      if (selectedFleet != fleet) {
         changes = true;
         selectedFleet = fleet;
      }
      if (selectedUnit != unit) {
         changes = true;
         selectedUnit = unit;
      }
      if (transitSelected != transit) {
         changes = true;
         transitSelected = transit;
      }
      navigatorTransit.setSelection(loc, fleet, unit, forceNewRoot, transit, userCaused);
      navigatorMain.setSelection(loc, fleet, unit, forceNewRoot, transit, userCaused);
      updateDisplay();
      // The sound plays only when the user caused a real change, panned by the current mouse X.
      if (userCaused && changes) {
         SoundManager.play("mapselect", SoundManager.screenXToAudioX(mode.getMouseX()));
      }
   }
   
   /**
    * Rebuilds everything that depends on the selection, so it is also the refresh hook after
    * actions such as choosing an admiral or starting a rescue.
    */
   public void updateDisplay() {
      // Old icons are detached before the list is cleared; without this they would stay on the
      // panel as orphaned children.
      for (ResourceIcon ri : resIcons) {
         removeChild(ri);
      }
      resIcons.clear();
      
      // A selected unit that is not a Ship gets no button box at all.
      if (selectedUnit != null) {
         if (selectedUnit instanceof Ship) {
            shipButtonBox.updateButtons((Ship)selectedUnit);
            shipButtonBox.setVisible(true);
            fleetButtonBox.setVisible(false);
            locationButtonBox.setVisible(false);
         } else {
            shipButtonBox.setVisible(false);
            fleetButtonBox.setVisible(false);
            locationButtonBox.setVisible(false);
         }
      } else if (selectedFleet != null) {
         fleetButtonBox.updateButtons(selectedFleet);
         shipButtonBox.setVisible(false);
         fleetButtonBox.setVisible(true);
         locationButtonBox.setVisible(false);
      } else if (selectLocation != null) {
         locationButtonBox.updateButtons(selectLocation);
         shipButtonBox.setVisible(false);
         fleetButtonBox.setVisible(false);
         locationButtonBox.setVisible(true);
      } else {
         // Clear selection.
         shipButtonBox.setVisible(false);
         fleetButtonBox.setVisible(false);
         locationButtonBox.setVisible(false);
      }
      
      // Every label and error state is reset first, so text from a previous selection never
      // lingers in a line that the new selection leaves unset.
      locationLabel.setText("");
      infoLabel1.setText("");
      infoLabel2.setText("");
      infoLabel3.setText("");
      infoLabel4.setText("");
      infoLabel5.setText("");
      infoLabel3.getAnimationState().setAnimationState(STATE_ERROR, false);
      infoLabel4.getAnimationState().setAnimationState(STATE_ERROR, false);
      // This block does not depend on whether a unit is selected, so a ship selected inside a
      // fleet shows its own name and supply on the top lines and the fleet's lines further down.
      if (selectedFleet != null) {
         // Fleet command and warp figures need full intel on the owner or no fog; the supply line
         // below is shown in every case.
         if (   playerFaction.hasFullIntelOn(selectedFleet.getOwner())
             || world.getNoFog()) {
            double fcCurrent = selectedFleet.getCapshipEquivalents();
            double fcMax = selectedFleet.getAdmiralCommandLimit();
            // The efficiency is a fraction scaled to a percentage, so 0.8 is formatted as 80
            // followed by "%".
            double fcEff = selectedFleet.getAdmiralEfficiency();
            infoLabel3.setText("Fleet command: " + Util.df2.format(fcCurrent) + " / " 
                  + Util.df2.format(fcMax) + " (" + Util.df0.format(fcEff*100.0) + "%)");
            double warpCurrent = selectedFleet.getFleetMass();
            double warpMax = selectedFleet.getFleetFTLCapacity();
            infoLabel4.setText("Fleet warp capacity: " 
                  + Util.df1.format(warpCurrent) + "t / " + Util.df1.format(warpMax) + "t");
            if (!selectedFleet.isFTLCapable()) {
               infoLabel4.getAnimationState().setAnimationState(STATE_ERROR, true);
            }
         }
         StringBuilder sb = new StringBuilder();
         sb.append("Fleet supplied for: ");
         sb.append(Util.hoursToDurationString(selectedFleet.getRemainingSupplyHours()));
         infoLabel5.setText(sb.toString());
      }
      if (selectedUnit != null) {
         // A unit selection unbinds the admiral button.
         admButton.setData(null, null, null, null, null);
         locationLabel.setText(selectedUnit.getLabel());
         if (selectedUnit instanceof Ship) {
            Ship s = (Ship)selectedUnit;
            StringBuilder sb = new StringBuilder();
            sb.append("Unit supplied for: ");
            sb.append(Util.hoursToDurationString(s.getRemainingSupplyHours()));
            infoLabel2.setText(sb.toString());
         }
      } else if (selectedFleet != null) {
         locationLabel.setText(selectedFleet.getName());
         // The admiral can be changed only for a locally controllable fleet that is at a location,
         // not in transit; god mode overrides both conditions.
         admButton.setData(selectedFleet.getOwner(), selectedFleet, null, Ship.Slot.ADMIRAL, null);
         boolean canChangeAdmiral = selectedFleet.getOwner().isLocalControllable();
         Location l = world.getLocationForFleet(selectedFleet);
         if (l == null) canChangeAdmiral = false;
         if (world.getGodMode()) canChangeAdmiral = true;
         admButton.setEnabled(canChangeAdmiral);
         // With a duration of 40 hours, progress of 10 and a progress share of 0.25, this reads
         // 25% and arrives in 30 hours.
         Transit t = world.getTransitForFleet(selectedFleet);
         if (t != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(t.getOrigin().getLabel());
            sb.append(" -> ");
            sb.append(t.getDestination().getLabel());
            infoLabel1.setText(sb.toString());
            sb = new StringBuilder();
            sb.append(Util.df0.format(t.getProgressShare()*100.0));
            sb.append("% - Arrives in ");
            sb.append(Util.hoursToDurationString(t.getDuration()-t.getProgress()));
            infoLabel2.setText(sb.toString());
         }
      } else if (selectLocation != null) {
         // An unowned location leaves the commander button disabled, because ownership alone
         // decides whether it can be changed.
         if (selectLocation.isShowCommanderButton()) {
            admButton.setData(selectLocation.getOwner(), null, null, Ship.Slot.BASECOMMANDER, selectLocation);
            boolean canChangeCommander = false;
            if (selectLocation.getOwner() != null) {
               canChangeCommander = selectLocation.getOwner().isLocalControllable();
            }
            admButton.setEnabled(canChangeCommander);
         } else {
            admButton.setData(null, null, null, null, null);
         }
         locationLabel.setText(selectLocation.getLabel());
         // The production line appears only for locations producing something; without an owner or
         // intel, an empty builder is set, so the line stays blank.
         if (selectLocation.getHourlyProductionOutput() > 0.0) {
            StringBuilder sb = new StringBuilder();
            if (    selectLocation.getOwner() != null
                &&  (playerFaction.hasFullIntelOn(selectLocation.getOwner()) || world.getNoFog())) {
               Unit unit = selectLocation.getProductionUnit();
               if (unit == null) {
                  sb.append("(idle)");
               } else {
                  sb.append("Building ");
                  int amount = selectLocation.getProductionAmount();
                  if (amount > 1) {
                     sb.append(amount);
                     sb.append("x ");
                  }
                  if (unit instanceof Ship) {
                     Ship ship = (Ship)unit;
                     if (ship.isObsolete()) {
                        sb.append("(obsolete) ");
                     }
                     sb.append(ship.getType().getLabel());
                     sb.append(": ");
                     sb.append(ship.getName());
                  } else {
                     sb.append(unit.getLabel());
                  }
                  sb.append(" - ");
                  // The entry stored under the null key serves as the total cost that progress is
                  // measured against.
                  double baseCost = selectLocation.getProductionCost().get(null);
                  double progress = selectLocation.getProductionProgress();
                  // A progress of -1 is the value the code reports as "(no materials)".
                  if (progress == -1) {
                     sb.append(" (no materials)");
                  } else if (    selectLocation.getHourlyProductionOutput() <= 0.0
                              && progress < baseCost) {
                     sb.append(" (stopped)");
                  } else  {
                     // Remaining hours round up: a cost of 500, progress of 200 and output of 40
                     // give 300 / 40 = 7.5, shown as 8 hours.
                     int hoursRemaining = (int)Math.ceil((baseCost - progress) / selectLocation.getHourlyProductionOutput());
                     sb.append(Util.hoursToDurationString(hoursRemaining));
                  }
               }
            }
            infoLabel1.setText(sb.toString());
         }
         // The first Building whose type specials contain "maintype" supplies the colony size
         // line; if none matches, the line stays empty.
         Building main = null;
         for (Unit u : selectLocation.getStaticUnits()) {
            if (!(u instanceof Building)) continue;
            Building b = (Building)u;
            if (b.getType().getSpecials().contains("maintype")) {
               main = b;
               break;
            }
         }
         if (main != null) {
            infoLabel2.setText("Colony size: " + main.getLabel());
         }
         
         Faction f = world.getPlayerFaction(TurnController.getLocalPlayer());
         // An effect of 0.75 is shown as 75%; zero or less means the location is out of the
         // player's supply range.
         double effect = f.getTotalSupplyEffect(selectLocation);
         if (effect > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Our resupply efficiency: ");
            sb.append(Util.df1.format(effect * 100));
            sb.append("%");
            infoLabel3.setText(sb.toString());   
         } else {
            infoLabel3.setText("Out of supply range");
         }
         
         // Scan strength is a fraction scaled to a percentage in the same way.
         double scan = world.getTotalScanStrength(playerFaction, selectLocation);
         StringBuilder sb = new StringBuilder();
         sb.append("Our scan strength: ");
         sb.append(Util.df1.format(scan*100.0));
         sb.append("%");
         infoLabel4.setText(sb.toString());
         
         // Non-stockpile resources always get an icon. Stockpile resources need a positive
         // extraction rate at this location, and the player faction must itself extract that type;
         // god mode drops only the second condition. New icons are added as children and placed by
         // the next layout.
         for (Resource res : selectLocation.getResources()) {
            if (   !res.getType().hasStockpile() 
                || res.getExtractionRate() > 0) {
               boolean canSee = true;
               if (res.getType().hasStockpile()) {
                  canSee = playerFaction.getExtractionRate(res.getType()) > 0.0;
               }
               if (world.getGodMode()) {
                  canSee = true;
               }
               if (canSee) {               
                  ResourceIcon ri = new ResourceIcon(res, playerFaction);
                  resIcons.add(ri);
                  add(ri);
               }
            }
         }
      } else if (transitSelected) {
         admButton.setData(null, null, null, null, null);
         locationLabel.setText("Fleets in Transit");
      } else {
         admButton.setData(null, null, null, null, null);
         locationLabel.setText("");
      }
      
      // Text and icons have changed, so the layout must run again to re-centre the labels and
      // position the new icons.
      invalidateLayout();
   }
   
   /**
    * Renaming is handled by the main navigator, whichever of a ship or a fleet is selected.
    */
   public void startRename() {
      navigatorMain.startRename();
   }
   
   /**
    * Expects selectedUnit to be a non-null Ship, as the cast shows, and only reached from the ship
    * button box. It opens a confirmation only when the unit is at a location owned by its own
    * owner, and otherwise does nothing. A warning is appended when the location has no unit
    * recycler, or when it has one but no active production.
    */
   public void startScrap() {
      Location loc = world.getLocationForUnit(selectedUnit);
      if (    loc != null 
           && loc.getOwner() == selectedUnit.getOwner())
      {
         // Captured in a final local so the OK callback acts on this ship even if the selection
         // changes while the popup is open.
         final Ship selectedShip = (Ship)selectedUnit;
         StringBuilder sb = new StringBuilder();
         sb.append("Do you want to scrap ");
         sb.append(selectedUnit.getLabel());
         sb.append("?\n\nThis safely unassigns all officers and crew, and recovers part of the resources used in the ship. If scrapped at Earth, the active construction project there will receive a small boost from recovered components.");
         if (!loc.hasUnitRecycler()) {
            sb.append("\n\nWARNING: Unit is not at your homeworld. The construction boost would be wasted.");
         } else if (loc.getProductionUnit() == null) {
            sb.append("\n\nWARNING: No construction project in progress at this location. The construction boost would be wasted.");
         }
         MultipleChoicePopup mcp = new MultipleChoicePopup(mode, "Scrap this ship?",
               sb.toString());
         ShadedButton sb1 = new ShadedButton("OK");
         sb1.addCallback(new Runnable() {
            @Override
            public void run() {
               mode.destroySelectedUnit(selectedShip, true);               
            }
         });
         // Cancel is added without a callback, so choosing it runs no action.
         mcp.addButton(sb1, true);
         ShadedButton sb2 = new ShadedButton("Cancel");
         mcp.addButton(sb2, true);
         mcp.openPopup();
      }
   }
   
   /**
    * Refreshes after entering rescue mode so FleetButtonBox switches the rescue button to
    * highlighted and disabled.
    */
   public void startRescue() {
      if (selectedFleet != null) {
         selectedFleet.beginRescueMode(mode);
         updateDisplay();
      } 
   }
   
   /**
    * Label that paints a resource sprite to the left of its text and carries the resource's
    * details in its tooltip; the text itself is kept empty.
    */
   static class ResourceIcon extends Label {
      public static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");
      private static final int imageSize = 24;
      private static final int spacing = 5;
      private final Resource res;
      private final Resource.Type type;
      private final Sprite resSprite;
      private double value = 0;
      private final Faction faction;
      
      public ResourceIcon(Resource res, Faction faction) {
         this.res = res;
         type = res.getType();
         this.faction = faction;
         // The sprite is "res_" plus the type name, falling back to "res_hammer" when the type is
         // null or no sprite of that name is registered.
         String spriteName = "res_hammer";
         if (type != null) {
            spriteName = "res_" + type.toString();   
         }
         if (!SpriteRegistry.exists(spriteName)) {
            spriteName = "res_hammer";
         }
         resSprite = SpriteRegistry.get(spriteName);
         setTheme("resourceicon");
         update();
      }
      
      
      
      public Resource.Type getType() { return type; }

      public void setValue(double value) {
         this.value = value;
         update();
      }
      
      /**
       * Builds the tooltip: the type label, and for stockpile types the adjusted monthly
       * extraction rate, with the remaining amount or "(unlimited)" on a second line in god mode.
       */
      public void update() {
         setText("");
         StringBuilder sb = new StringBuilder();
         sb.append(type.getLabel());
         if (type.hasStockpile()) {
            sb.append(": ");
            sb.append(Util.df2.format(res.getAdjustedExtractionRate()));
            sb.append(" t/month");
            if (faction.getWorld().getGodMode()) {
               sb.append("\n");
               if (res.isUnlimited()) {
                  sb.append("(unlimited)");
               } else {
                  sb.append("(Remaining: ");
                  sb.append(Util.df2.format(res.getRemaining()));
                  sb.append("t)");
               }
            }
         }
         setTooltipContent(sb.toString());
         updateAnimationState();
      }
      
      
      public void updateAnimationState() {
      }
      
      /**
       * Moves the text start past the 24px image and 5px spacing. TWL's computePositionX(2, 0)
       * returns 0, 1 or 2 for left, centre or right alignment, so the free width is shifted by
       * none, half or all of it. With an inner width of 100 and a text width of 40, centred text
       * moves by (100 - 40 - 29) / 2 = 15px.
       */
      protected int computeTextX() {
         int x = getInnerX() + imageSize + spacing;
         int pos = getAlignment().computePositionX(2, 0);
         if (pos > 0) {
             return x + (getInnerWidth() - computeTextWidth() - imageSize - spacing) * pos / 2;
         } else {
             return x;
         }
      }
      
      @Override
      protected void paintWidget(GUI gui) {
         super.paintWidget(gui);
         // draw sprite
         int xPos = getInnerX();
         // The image is centred vertically; draw is given the image centre, hence the added half
         // size.
         int yPos = getInnerY() + (getInnerHeight() - imageSize)/2;
         resSprite.draw(xPos + imageSize/2, yPos + imageSize/2, 0, true, true, imageSize, imageSize);
      }
      
   }
   
   /**
    * Base for the three button boxes, keeping a back-reference so their buttons can call the
    * panel's actions and read its world and faction.
    */
   public static abstract class ButtonBox extends BoxLayout {
      protected final LeftBox leftBox;
      
      public ButtonBox(LeftBox leftBox) {
         this.leftBox = leftBox;
         setTheme("buttonbox");
      }
   }
   
   /**
    * Buttons for a selected ship; all start hidden and disabled until updateButtons sets them from
    * the ship's owner and location.
    */
   public static class ShipButtonBox extends ButtonBox {
      private final ShadedButton detailsButton;
      private final ShadedButton renameButton;
      private final ShadedButton scrapButton;
      
      public ShipButtonBox(final LeftBox leftBox) {
         super(leftBox);
         detailsButton = new ShadedButton("Ship Details");
         detailsButton.setTheme("/button");
         detailsButton.setEnabled(false);
         detailsButton.setVisible(false);
         detailsButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.scanButtonClicked();
            }
         });
         add(detailsButton);
         
         renameButton = new ShadedButton("Rename");
         renameButton.setTheme("/button"); 
         renameButton.setEnabled(false);
         renameButton.setVisible(false);
         renameButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.startRename();
            }
         });
         add(renameButton);
         
         scrapButton = new ShadedButton("Scrap ship");
         scrapButton.setTheme("/button");
         scrapButton.setEnabled(false);
         scrapButton.setVisible(false);
         scrapButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.startScrap();
            }
         });
         add(scrapButton);
      }
      
      /**
       * Details need full intel or no fog, and renaming needs local control. Scrapping needs a
       * locally controllable ship at a location owned by the ship's owner, and that location must
       * have access to the global crew pool. Each location or transit failure sets a tooltip
       * giving the reason, while a foreign ship just has its tooltip cleared.
       */
      public void updateButtons(Ship selectedUnit) {
         if (     leftBox.getPlayerFaction().hasFullIntelOn(selectedUnit.getOwner())
               || leftBox.getWorld().getNoFog()) {
            detailsButton.setEnabled(true);
         } else {
            detailsButton.setEnabled(false);
         }
         if (selectedUnit.getOwner().isLocalControllable()) {
            renameButton.setEnabled(true);
         } else {
            renameButton.setEnabled(false);
         }
         detailsButton.setVisible(true);
         renameButton.setVisible(true);
         scrapButton.setVisible(true);
         Location loc = leftBox.getWorld().getLocationForUnit(selectedUnit);
         if (selectedUnit.getOwner().isLocalControllable()) {
            if (loc != null) {
               if (loc.getOwner() != selectedUnit.getOwner()) {
                  scrapButton.setEnabled(false);
                  scrapButton.setTooltipContent("Can not scrap a unit at a hostile location.");
               } else {
                  if (!loc.hasGlobalCrewPool()) {
                     scrapButton.setEnabled(false);
                     scrapButton.setTooltipContent("Unit must be at a location with"
                           + " access to the global crew pool to scrap.");
                  } else {
                     scrapButton.setEnabled(true);
                     scrapButton.setTooltipContent(null);
                  }
               }   
            } else {
               scrapButton.setEnabled(false);
               scrapButton.setTooltipContent("Can not scrap a unit in transit.");
            }
         } else {
            scrapButton.setEnabled(false);
            scrapButton.setTooltipContent(null);
         }
      }
   }
   
   /**
    * Buttons for a selected fleet; the "Combat AI" button reaches FleetManager through
    * scanButtonClicked.
    */
   public static class FleetButtonBox extends ButtonBox {
      private final ShadedButton detailsButton;
      private final ShadedButton renameButton;
      private final HighlightButton rescueButton;
      
      public FleetButtonBox(final LeftBox leftBox) {
         super(leftBox);
         detailsButton = new ShadedButton("Combat AI");
         detailsButton.setTheme("/button");
         detailsButton.setEnabled(false);
         detailsButton.setVisible(false);
         detailsButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.scanButtonClicked();
            }
         });
         add(detailsButton);
         
         renameButton = new ShadedButton("Rename");
         renameButton.setTheme("/button"); 
         renameButton.setEnabled(false);
         renameButton.setVisible(false);
         renameButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.startRename();
            }
         });
         add(renameButton);
         
         rescueButton = new HighlightButton("Rescue operation");
         rescueButton.setTheme("/button");
         rescueButton.setEnabled(false);
         rescueButton.setVisible(false);
         rescueButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.startRescue();
            }
         });
         add(rescueButton);
      }
      
      /**
       * The tooltip is cleared first so fleets that are not locally controllable show none. A
       * fleet already in rescue mode gets a highlighted, disabled button; a controllable fleet can
       * start a rescue only when it is stranded.
       */
      public void updateButtons(Fleet selectedFleet) {
         rescueButton.setTooltipContent(null);
         if (selectedFleet.getOwner().isLocalControllable()) {
            detailsButton.setEnabled(true);
         } else {
            detailsButton.setEnabled(false);
         }
         detailsButton.setVisible(true);
         
         if (selectedFleet.getOwner().isLocalControllable()) {
            renameButton.setEnabled(true);
         } else {
            renameButton.setEnabled(false);
         }
         renameButton.setVisible(true);
         
         rescueButton.setVisible(true);
         if (selectedFleet.isRescueMode()) {
            rescueButton.setEnabled(false);
            rescueButton.setHighlight(true);
         } else {
            if (selectedFleet.getOwner().isLocalControllable()) {
               rescueButton.setHighlight(false);
               if (selectedFleet.isStranded()) {
                  rescueButton.setEnabled(true);
               } else {
                  rescueButton.setEnabled(false);
               }
               rescueButton.setTooltipContent("Use this to rescue a fleet that is stranded out of supply"
                     + " range.\nNote that is is very expensive!");
            } else {
               rescueButton.setHighlight(false);
               rescueButton.setEnabled(false);
            }
         }
      }
   }
   
   /**
    * Buttons for a selected location; unlike the other boxes, these start visible but disabled.
    */
   public static class LocationButtonBox extends ButtonBox {
      private final ShadedButton detailsButton;
      private final BuildManager.ChangeBuildButton changeBuildButton;
      
      public LocationButtonBox(final LeftBox leftBox, StrategicMode mode) {
         super(leftBox);
         detailsButton = new ShadedButton("Buildings");
         detailsButton.setTheme("/button");
         detailsButton.setEnabled(false);
         detailsButton.setVisible(true);
         detailsButton.addCallback(new Runnable() {
            @Override
            public void run() {
               leftBox.scanButtonClicked();
            }
         });
         add(detailsButton);
         
         // Created without a location and rebound to the selected one in updateButtons.
         changeBuildButton = new BuildManager.ChangeBuildButton(mode, null, leftBox.getPlayerFaction());
         changeBuildButton.setText("Change build order");
         changeBuildButton.setEnabled(false);
         changeBuildButton.setVisible(true);
         add(changeBuildButton);
      }
      
      public void updateButtons(Location selectLocation) {
         // Because && binds tighter than ||, no-fog alone enables the button even for unowned
         // locations or locations without static units.
         if ( selectLocation.getOwner() != null
               && !selectLocation.getStaticUnits().isEmpty()
               && leftBox.getPlayerFaction().hasFullIntelOn(selectLocation.getOwner())
               || leftBox.getWorld().getNoFog()) {
            detailsButton.setEnabled(true);
         } else {
            detailsButton.setEnabled(false);
         }
         if (   selectLocation.getOwner() != null 
             && selectLocation.getOwner().isLocalControllable()
             && selectLocation.showInBuildManager()) {
            // Rebinds the button to this location and its owner on every update; when disabled, it
            // keeps its previous binding.
            changeBuildButton.setLocation(selectLocation, 0);
            changeBuildButton.setFaction(selectLocation.getOwner());
            changeBuildButton.setEnabled(true);
         } else {
            changeBuildButton.setEnabled(false);
         }
      }
   }
   
}
