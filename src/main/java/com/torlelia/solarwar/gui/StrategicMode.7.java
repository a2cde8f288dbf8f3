package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamestate.CrewPool;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import com.torlelia.solarwar.gui.strategic.MapMoveEffect;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.ThemeInfo;
import java.util.Map;
import org.lwjgl.input.Mouse;

/**
 * Strategic map screen: handles panning, zooming, selection, pause and speed keys, and ship
 * removal. Pan and zoom animate toward targets rather than jumping.
 */
public class StrategicMode extends GameMode {
    private static double wheelZoomSpeed;
    private final LeftBox            leftBox;
    private final BottomBox          bottomBox;
    private final QuickMessageBox    quickMessageBox;
    private final FullMessageBox     fullMessageBox;
    
    private int          mapWidth      = 1;
    private int          mapHeight     = 1;
    private double       homeMapX      = 0;
    private double       homeMapY      = 0;
    private double       homeMapZoom   = 120;
    /**
     * mapZoom is the displayed zoom in pixels per map unit. The wheel and map moves set only
     * mapZoomTarget.
     */
    private double       mapZoom       = homeMapZoom;
    private double       mapZoomTarget = homeMapZoom;
    private double       mapCenterMapX = 0;
    private double       mapCenterMapY = 0;
    
    private boolean      zoomFixPoint  = false;
    private double       zoomFixX      = 0;
    private double       zoomFixY      = 0;
    
    /**
     * The game starts manually paused.
     */
    private boolean      worldPausedManual = true;

    private boolean      keyLeft       = false;
    private boolean      keyRight      = false;
    private boolean      keyUp         = false;
    private boolean      keyDown       = false;
    private boolean      keyHome       = false;
    private boolean      keyPgUp       = false;
    private boolean      keyPgDown     = false;
    private boolean      keyPause      = false;
    private boolean      keySpace      = false;
    private boolean      keyF5         = false;
    private boolean      keyF6         = false;
    private boolean      keyF7         = false;
    private boolean      keyF8         = false;

    /**
     * -1 means no mouse button is currently being tracked.
     */
    private int          mouseDownButton = -1;
    private int          mouseX          = 0;
    private int          mouseY          = 0;
    private boolean      dragMap         = false;
    private boolean      mouseGrabbed    = false;
    private boolean      mouseReleasedThisFrame = false;
    
    private boolean      ignoreNextMouseMove = false;
    
    private int          totalDragAmount = 0;
    private int          preDragMouseX = 0;
    private int          preDragMouseY = 0;
    
    private boolean      fullMapToggle   = false;
    
    private Location     selectLocation  = null;
    private Location     mouseDownLocation   = null;
    private Fleet        selectedFleet   = null;
    private Unit         selectedUnit    = null;
    
    private EffectQueue  effectQueue;
    
    private ThemeInfo themeInfo;

    private boolean      drawGrid      = true;
    private boolean      drawOrbits    = true;
    private boolean      drawBG        = true;
    private boolean      drawLocations = true;
    
    /**
     * The values from getSpeed and getSteps are written to the world as a pair, and
     * toggleSpeedEvent compares both to detect which speed is active.
     */
    public static enum GameSpeed {
        SLOW, MEDIUM, FAST;
        
        public long getSpeed() {
            switch (this) {
            case SLOW:
                return 500;
            case MEDIUM:
                return 200;
            case FAST:
                return 80;
            default:
                throw new RuntimeException("Unsupported game speed");
            }        
        }
        
        public int getSteps() {
            switch (this) {
            case SLOW:
                return 1;
            case MEDIUM:
                return 3;
            case FAST:
                return 6;
            default:
                throw new RuntimeException("Unsupported game speed");
            }        
        }
    }
    
    protected boolean handleEvent(Event event) {
        boolean done = super.handleEvent(event);
        if (!done) {        

            if (event.getType() == Event.Type.MOUSE_BTNDOWN && !effectQueue.disableControls()) {
                // Only the first pressed button is tracked. Other buttons are ignored until that
                // one is released, and releases of any other button are skipped below.
                if (mouseDownButton == -1) {
                    mouseDownLocation = locationAtScreenXY(mouseX, mouseY);
                    mouseDownButton = event.getMouseButton();
                    dragMap = (isInMapArea(mouseX, mouseY) && mouseDownButton == 0);
                    totalDragAmount = 0;
                    if (dragMap) {
                        preDragMouseX = mouseX;
                        preDragMouseY = mouseY;
                    }
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_BTNUP && !effectQueue.disableControls()) {
                if (mouseDownButton == event.getMouseButton()) {
                    if (mouseDownButton == 0) {
                        if (dragMap) {
                            // During a drag, mouseX/mouseY hold the re-centred grab position.
                            // Restoring the press position makes the click hit-test below use the
                            // spot where the button went down.
                            mouseX = preDragMouseX;
                            mouseY = preDragMouseY;
                        }
                        // Click tolerance is measured in accumulated pixels of movement: under 4
                        // over empty space, under 8 over a location. A press that did not start a
                        // map drag always counts as a click.
                        if (!dragMap || ((mouseDownLocation == null) && (totalDragAmount < 4)) || ((mouseDownLocation != null) && (totalDragAmount < 8))) {
                            Location mouseUpLocation = locationAtScreenXY(mouseX, mouseY);
                            // Locations are compared by identity. Two nulls also match, so a click
                            // on empty space calls locationLeftClicked with null.
                            if (mouseUpLocation == mouseDownLocation) {
                                locationLeftClicked(mouseUpLocation);           
                            }
                        }
                        if (dragMap && mouseGrabbed) {
                            mouseGrabbed = false;
                            Mouse.setGrabbed(false);
                            // LWJGL counts cursor y from the bottom while these coordinates count
                            // from the top, hence getHeight() - y. The move event caused by this
                            // jump is swallowed through ignoreNextMouseMove so it doesn't
                            // overwrite mouseX/mouseY.
                            Mouse.setCursorPosition(preDragMouseX, getHeight() - preDragMouseY);
                            ignoreNextMouseMove = true;
                            mouseReleasedThisFrame = true;
                        }
                        dragMap = false;
                    } else if (mouseDownButton == 1) {
                        if (((mouseDownLocation == null) && (totalDragAmount < 4)) || ((mouseDownLocation != null) && (totalDragAmount < 8))) {
                            Location mouseUpLocation = locationAtScreenXY(mouseX, mouseY);
                            if (mouseUpLocation == mouseDownLocation) {
                                locationRightClicked(mouseUpLocation);           
                            }
                        }
                    }
                    mouseDownButton = -1;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_WHEEL && !effectQueue.disableControls()) {
                int delta = event.getMouseWheelDelta();
                // Each wheel notch changes the zoom by a fixed fraction of the current target, so
                // zooming feels the same at every scale. With a target of 120 the step is 12 *
                // wheelZoomSpeed per notch. The result is then clamped to the range 2 to 500.
                mapZoomTarget += (delta * wheelZoomSpeed * (mapZoomTarget / 10));
                if (mapZoomTarget < 2) {
                    mapZoomTarget = 2;
                }
                if (mapZoomTarget > 500) {
                    mapZoomTarget = 500;
                }
                // The fix point is stored in map coordinates, so the spot under the cursor can
                // stay put while the zoom animates. It is skipped during a drag because the cursor
                // is grabbed and keeps being re-centred.
                if (SystemSettings.getInstance().isZoomToCursor() && !dragMap) {
                    zoomFixPoint = true;
                    zoomFixX     = screenXToMapX(mouseX);
                    zoomFixY     = screenYToMapY(mouseY);
                } else {
                    zoomFixPoint = false;
                    zoomFixX     = 0;
                    zoomFixY     = 0;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_MOVED) {
                if (!ignoreNextMouseMove) {
                    mouseX = event.getMouseX();
                    mouseY = event.getMouseY();
                } else {
                    ignoreNextMouseMove = false;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_DRAGGED && !effectQueue.disableControls()) {
                if (mouseDownButton == 0) {
                    int dragX = event.getMouseX() - mouseX;
                    int dragY = event.getMouseY() - mouseY;
                    if (dragMap && !mouseGrabbed) {
                        Mouse.setGrabbed(true);
                        mouseGrabbed = true;
                    }
                    // Movement is summed as |dx| + |dy| whether or not the map is being dragged.
                    // It is capped at 1000, which is far above either click tolerance, so the sum
                    // cannot overflow.
                    totalDragAmount += Math.abs(dragX);
                    totalDragAmount += Math.abs(dragY);
                    if (totalDragAmount > 1000) {
                        totalDragAmount = 1000;
                    }
                    if (dragMap) {
                        // mapZoom is pixels per map unit, so dividing turns the pixel delta into
                        // map units. Subtracting makes the map follow the cursor. At zoom 120, a
                        // 60 px drag shifts the centre by 0.5.
                        mapCenterMapX -= (double) dragX / (double) mapZoom;
                        mapCenterMapY -= (double) dragY / (double) mapZoom;
                        mouseX = event.getMouseX();
                        mouseY = event.getMouseY();
                        // Once the grabbed cursor drifts more than 50 px from the map middle, it
                        // is put back there so it never reaches a screen edge. The next delta is
                        // then measured from the middle.
                        if ((Math.abs(mouseX - (mapWidth / 2)) > 50) || (Math.abs(mouseY - (mapHeight / 2)) > 50)) {
                            mouseX = mapWidth / 2;
                            mouseY = mapHeight / 2;
                            Mouse.setCursorPosition(mouseX, getHeight() - mouseY);
                        }
                    } else {
                        mouseX = event.getMouseX();
                        mouseY = event.getMouseY();
                    }
                }
                
                return true;
            } else if (event.getType() == Event.Type.KEY_PRESSED) {
                // Scroll left
                if (event.getKeyCode() == Event.KEY_LEFT) {
                    keyLeft = true;
                    return true;
                }
                
                // Scroll right
                if (event.getKeyCode() == Event.KEY_RIGHT) {
                    keyRight = true;
                    return true;
                }
                
                // Scroll up
                if (event.getKeyCode() == Event.KEY_UP) {
                    keyUp = true;
                    return true;
                }
                
                // Scroll down
                if (event.getKeyCode() == Event.KEY_DOWN) {
                    keyDown = true;
                    return true;
                }
                
                // Page down
                if (event.getKeyCode() == Event.KEY_NEXT) {
                    keyPgDown = true;
                    return true;
                }

                // Page up
                if (event.getKeyCode() == Event.KEY_PRIOR) {
                    keyPgUp = true;
                    return true;
                }

                // Home
                if (event.getKeyCode() == Event.KEY_HOME) {
                    // The toggle keys below use their flag to ignore key repeat: the action fires
                    // once per physical press. keyHome is set even when controls are disabled, so
                    // holding Home does not trigger a move once they come back.
                    if (!keyHome) {
                        if (!effectQueue.disableControls()) {
                            addMapMove(homeMapX, homeMapY, homeMapZoom);
                        }
                        keyHome = true;
                        return true;
                    }
                }
                
                // Pause
                if (event.getKeyCode() == Event.KEY_PAUSE) {
                    if (!keyPause) {
                        keyPause = true;
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // Space
                if (event.getKeyCode() == Event.KEY_SPACE) {
                    if (!keySpace) {
                        keySpace = true;
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // F5
                if (event.getKeyCode() == Event.KEY_F5) {
                    if (!keyF5) {
                        keyF5 = true;
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // F6
                if (event.getKeyCode() == Event.KEY_F6) {
                    if (!keyF6) {
                        keyF6 = true;
                        toggleSpeedEvent(GameSpeed.SLOW);
                        return true;
                    }
                }
                
                // F7
                if (event.getKeyCode() == Event.KEY_F7) {
                    if (!keyF7) {
                        keyF7 = true;
                        toggleSpeedEvent(GameSpeed.MEDIUM);
                        return true;
                    }
                }
                
                // F8
                if (event.getKeyCode() == Event.KEY_F8) {
                    if (!keyF8) {
                        keyF8 = true;
                        toggleSpeedEvent(GameSpeed.FAST);
                        return true;
                    }
                }
                
                // ESC
                if (event.getKeyCode() == Event.KEY_ESCAPE) {
                    openOptions();
                    return true;
                }
                
                // F2 => rename
                if (event.getKeyCode() == Event.KEY_F2) {
                    leftBox.startRename();
                    return true;
                }
                
                // Shift + delete
                if (world.getGodMode() && event.getKeyCode() == Event.KEY_DELETE && 
                        ((event.getModifiers() & Event.MODIFIER_SHIFT) != 0)) {
                    if (selectedUnit != null) {
                        MultipleChoicePopup mcp = new MultipleChoicePopup(this, "Destroy unit?", "(God mode) Destroy unit " + selectedUnit.getLabel() + "?\n\n(This safely unassigns all officers and crew, but does not recover any resources.)");
                        
                        ShadedButton sb1 = new ShadedButton("OK");
                        sb1.addCallback(new Runnable() {public void run() {destroySelectedUnit(null, false);}});
                        mcp.addButton(sb1, true);
                        ShadedButton sb2 = new ShadedButton("Cancel");
                        mcp.addButton(sb2, true);

                        mcp.openPopup();
                    }
                } else if (event.getKeyCode() == Event.KEY_0 && ((event.getModifiers() & Event.MODIFIER_LCTRL) != 0 || (event.getModifiers() & Event.MODIFIER_RCTRL) != 0)) {
                    // Ctrl + 0 toggles the full map view
                    if (fullMapToggle) {
                        quickMessageBox.getToggleButton().setVisible(true);
                        leftBox.setVisible(true);
                        bottomBox.setVisible(true);
                        quickMessageBox.getToggleButton().setEnabled(true);
                        leftBox.setEnabled(true);
                        bottomBox.setEnabled(true);
                        fullMapToggle = false;
                        invalidateLayoutLocally();
                    } else {
                        // Entering full-map view also hides the full message box. Leaving it
                        // restores only the toggle button and the two side boxes.
                        quickMessageBox.getToggleButton().setVisible(false);
                        fullMessageBox.setVisible(false);
                        leftBox.setVisible(false);
                        bottomBox.setVisible(false);
                        quickMessageBox.getToggleButton().setEnabled(false);
                        leftBox.setEnabled(false);
                        bottomBox.setEnabled(false);
                        fullMapToggle = true;
                        invalidateLayoutLocally();
                    }
                } else {
                    // Rendering toggles with Ctrl + 2..8 exist only in test or movie mode.
                    if (SystemSettings.isTestEnable() || SystemSettings.isMovieMode()) {
                        if ((event.getModifiers() & Event.MODIFIER_LCTRL) != 0 || (event.getModifiers() & Event.MODIFIER_RCTRL) != 0) {
                            if (event.getKeyCode() == Event.KEY_2) {
                                drawGrid = !drawGrid;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_3) {
                                drawOrbits = !drawOrbits;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_4) {
                                drawBG = !drawBG;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_5) {
                                SystemSettings.getInstance().setDetailButtonShader(!SystemSettings.getInstance().isDetailButtonShader());
                                SystemSettings.getInstance().setDetailPanelShader(!SystemSettings.getInstance().isDetailPanelShader());
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_6) {
                                drawLocations = !drawLocations;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_7) {
                                leftBox.setVisible(!leftBox.isVisible());
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_8) {
                                bottomBox.setVisible(!bottomBox.isVisible());
                                return true;
                            }
                        }
                    }
                }
            } else if (event.getType() == Event.Type.KEY_RELEASED) {
                if (event.getKeyCode() == Event.KEY_LEFT) {
                    keyLeft = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_RIGHT) {
                    keyRight = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_UP) {
                    keyUp = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_DOWN) {
                    keyDown = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_NEXT) {
                    keyPgDown = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_PRIOR) {
                    keyPgUp = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_HOME) {
                    keyHome = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_PAUSE) {
                    keyPause = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_SPACE) {
                    keySpace = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F5) {
                    keyF5 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F6) {
                    keyF6 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F7) {
                    keyF7 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F8) {
                    keyF8 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_ESCAPE) {
                    return true;
                }
 
            }

            // Any mouse event not handled above is still consumed.
            if (event.isMouseEvent()) {
                return true;
            }
        }
        return done;
    }

    /**
     * A null event means a plain toggle. If both Shift and Ctrl are held, Shift wins.
     */
    private void togglePauseEvent(Event event) {
        // Shift forces pause, Ctrl forces unpause, otherwise toggle
        if (event != null && (event.getModifiers() & Event.MODIFIER_SHIFT) != 0) {
            worldPausedManual = true;
        } else if (event != null && (event.getModifiers() & Event.MODIFIER_CTRL) != 0) {
            worldPausedManual = false;
        } else {
            worldPausedManual = !worldPausedManual;            
        }
        bottomBox.updateData();
    }

    private void toggleSpeedEvent(GameSpeed gameSpeed) {
        long speed = gameSpeed.getSpeed();
        int steps  = gameSpeed.getSteps();
        // Choosing the speed that is already active toggles pause instead. Choosing a different
        // speed also unpauses.
        if (world.getWorldSpeed() == speed && world.getWorldSpeedSteps() == steps) {
            togglePauseEvent(null);
        } else {
            world.setWorldSpeed(speed);
            world.setWorldSpeedSteps(steps);
            worldPausedManual = false;
            bottomBox.updateData();
        }
        
    }
 
    /**
     * pShip may be null: the selected unit is used then, but only if it is a Ship.
     */
    public void destroySelectedUnit(Ship pShip, boolean recoverResources) {
        Ship ship = pShip;
        if (ship == null && selectedUnit != null && selectedUnit instanceof Ship) {
            ship = (Ship) selectedUnit;
        }
        if (ship != null) {
            // Officers and crew are handed back before the ship leaves the world, while it can
            // still reach its owner's pool.
            for (Ship.Slot slot : ship.getType().getSlots()) {
                ship.assignCharacter(slot, null);
            }
            // Crew levels run 1 to 5. A pool reporting -1 for a level gets nothing back for that
            // level, yet the ship's crew is still cleared.
            for (int i = 1; i <= 5; i++) {
                int num = ship.getCrew().getAssignedCrew(i);
                CrewPool pool = ship.getOwner();
                ship.getCrew().setAssignedCrew(i, 0);
                if (pool.getUnassignedCrew(i) != -1) {
                    pool.setUnassignedCrew(i, pool.getUnassignedCrew(i) + num);
                }
            }
            Location loc = world.getLocationForUnit(ship);
            if (recoverResources && loc != null) {
                Map<Resource.Type, Double> buildCost = ship.getBuildCost();
                for (Resource.Type type : buildCost.keySet()) {
                    // A null key in the build cost stands for production cost. 10% of it flows
                    // back into production progress, but only when the location is producing
                    // something and has a unit recycler.
                    if (type == null) {
                        // production cost goes back into the location's production progress
                        if (loc.getProductionUnit() != null) {
                            if (loc.hasUnitRecycler()) {
                                double multiplier = 0.1;
                                double value = loc.getProductionProgress();
                                value += (buildCost.get(null) * multiplier);
                                loc.setProductionProgress(value);
                            }
                        }
                    } else {
                        // Other resources refund half to the owner's stockpile: a cost of 200
                        // returns 100.
                        double multiplier = 0.5;
                        double value = ship.getOwner().getStockpile(type);
                        value += buildCost.get(type) * multiplier;
                        ship.getOwner().setStockpile(type, value);
                    }
                }
            }
            // The location and fleet are looked up before removal, since afterwards the unit is no
            // longer in the world to look up.
            Location l = world.getLocationForUnit(ship);
            Fleet f = world.getFleetForUnit(ship);
            if (f != null) {
                f.removeUnit(ship);                
            }
            world.getUnits().remove(ship);
            world.purgeEmptyFleets(null);
            if (l != null) {
                l.invalidateUnitCache();
            }
            // If the fleet survived purgeEmptyFleets it stays selected. Otherwise the fleet
            // selection is cleared too.
            if (f != null && world.getFleets().contains(f)) {
                selectedUnit = null;
                leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, selectLocation != null, true);
            } else {
                selectedUnit  = null;
                selectedFleet = null;
                leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, selectLocation != null, true);
            }
            bottomBox.updateData();
        }
    }
    
    public void addMapMove(double targetMapX, double targetMapY, double targetZoom) {
        // Only one map move runs at a time, and a new one starts from the current centre. The zoom
        // is not part of the effect; it follows mapZoomTarget.
        effectQueue.wipeEffectByClass(MapMoveEffect.class);
        MapMoveEffect effect = new MapMoveEffect(this, mapCenterMapX, targetMapX, mapCenterMapY, targetMapY);
        effectQueue.addEffect(effect);
        mapZoomTarget = targetZoom;
        // Clearing the fix point stops the zoom from also pulling the view toward the cursor, and
        // ending the drag keeps mouse motion from fighting the move.
        zoomFixPoint = false;
        zoomFixX     = 0;
        zoomFixY     = 0;
        dragMap      = false;        
    }
    
    public void addMapMove(Location loc, boolean instant) {
        XYPair coords = loc.getMapXY();
        // Zoom is inversely tied to the location's distance: a distance of 1 gives 120, the home
        // zoom, and 30 gives 4, raised to the minimum of 5. Locations with an orbit are shown
        // slightly wider.
        double mapZoom = 120 / loc.getDistance();
        if (loc.getOrbit() != null) {
            mapZoom /= 1.15;
        }
        if (mapZoom > 250) {
            mapZoom = 250;
        } else if (mapZoom < 5) {
            mapZoom = 5;
        }
        // An instant move sets the zoom and its target together so no zoom animation follows.
        if (instant) {
            mapCenterMapX = coords.getX();
            mapCenterMapY = coords.getY();
            this.mapZoom = mapZoom;
            mapZoomTarget = mapZoom;
            zoomFixPoint = false;
            zoomFixX     = 0;
            zoomFixY     = 0;
        } else {
            addMapMove(coords.getX(), coords.getY(), mapZoom);
        }
    }

    /**
     * The theme is kept so getThemeInfo can hand it to others.
     */
    public void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        this.themeInfo = themeInfo;
    }

    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }
}
