package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.options.OptionsPopup;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.FPSCounter;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.Widget;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for the different modes of the game.
 */
public class GameMode extends Widget
{
    /** Logger for debugging purposes. */
    private static final Logger log
            = Logger.getLogger(GameMode.class.getName());

    /** The FPS counter component. */
    protected final FPSCounter fpsCounter;

    /** The debug console. */
    protected DebugConsole debugConsole = null;

    /**
     * Pending mode switch; getNewMode hands it out once and clears it.
     */
    private GameMode newMode = null;
    
    /** This is a set of Widgets that, if they are visible, the Widget should,
     * officially, "pause" on. */
    protected Set<Widget> gamePausedUI;

    /**
     * The reference popup.
     *
     * <p>Null until it is first opened.</p>
     */
    protected ReferencePopup referencePopup = null;
        
    protected World world;
    
    /** A list of OverlayWidgets that need to be repainted, and in what
     * order. */
    protected List<OverlayWidget> overlayWidgets
            = new LinkedList<OverlayWidget>();

    public GameMode(World world)
    {
        this.world = world;
        gamePausedUI = new HashSet<Widget>();
        setSize(SystemSettings.getInstance().getScreenWidth(),
                SystemSettings.getInstance().getScreenHeight());
        fpsCounter = new FPSCounter();
        add(fpsCounter);
    }

    public World getWorld()
    {
        return world;
    }

    @Override
    protected void layout ()
    {
        super.layout();

        fpsCounter.adjustSize();
        // Keep the FPS counter in the bottom right corner.
        fpsCounter.setPosition(getInnerWidth () - fpsCounter.getWidth(),
                getInnerHeight() - fpsCounter.getHeight());
    }

    @Override
    protected void paintChildren(GUI gui)
    {
        // Record if we have fps, so it can be painted last, on top of the
        // other children.
        boolean hasFps = false;

        // Only paint children if visible.
        if(getNumChildren() > 0)
        {
            int n = getNumChildren();
            for(int i = 0; i < n; i++)
            {
                Widget child = getChild(i);
                if(child.isVisible())
                {
                    // The FPS counter is skipped here and painted after every other child, and
                    // only when settings show it and isDisableFps is false.
                    if(child == fpsCounter)
                        hasFps = true;
                    else
                        paintChild(gui, child);
                }
            }
        }
        if(hasFps && SystemSettings.getInstance().isShowFps() &&
                !isDisableFps())
            paintChild(gui, fpsCounter);
    }

    @Override
    public void paint(GUI gui)
    {
        // Overlays are painted after all children, in registration order.
        super.paint(gui);

        /* Paint any overlay widgets. */
        for (OverlayWidget ow: overlayWidgets)
            ow.paintGlobalOverlay(gui);
    }

    /** Subclasses override this function to process their control logic. */
    public void processFrame()
    {
        // By default, do nothing.
    }

    /**
     * Should we disable the FPS display here?
     * @return Default false.
     */
    protected boolean isDisableFps()
    {
        return false;
    }

    /** Queue a switch to another game mode; getNewMode() hands it out once. */
    public void setNewMode(GameMode newMode)
    {
        // A second request before the first is collected replaces it, with a warning.
        if(this.newMode != null)
            log.warn("Tried to switch game modes while a mode switch was "
                    + "already queued. Using newer mode now.");
        this.newMode = newMode;
    }

    /** Return the queued mode to switch to, if any, and clear it. */
    public GameMode getNewMode()
    {
        GameMode tempNewMode = newMode;
        // Cleared so a caller polling every frame switches only once.
        newMode = null;
        return tempNewMode;
    }

    private boolean handleReferenceKeyEvent(Event event)
    {
        // If we are to open a reference menu, do so.
        if(event.getType() == Event.Type.KEY_PRESSED &&
                ReferencePopup.isReferenceKeyEvent(event) &&
                ((referencePopup == null) || !referencePopup.isOpen()))
        {
            openReferencePopup();
            return true;
        }

        // By default, nothing takes place here.
        return false;
    }

    @Override
    protected boolean handleEvent(Event event)
    {
        // If we are to open a reference menu, do so.
        if(handleReferenceKeyEvent(event))
            return true;

        // The console key is checked only when no child has handled the event.
        boolean done = super.handleEvent(event);

        if (!done)
        {
            if (event.getType() == Event.Type.KEY_PRESSED
                    && DebugConsole.isConsoleKeyEvent(event))
            {
                // If we are to open a debug console, do so.
                return openConsole();
            }
        }

        return done;
    }

    protected boolean openConsole()
    {
        if (debugConsole == null)
        {
            // Created on first use and reused after that.
            debugConsole = new DebugConsole(this);
        }
        debugConsole.openPopup();
        return true;
    }

    /**
     * Force the debug console closed if it is open.
     */
    protected void closeConsole()
    {
        if (debugConsole != null)
            debugConsole.closePopup();
    }

    /**
     * Open the reference menu if it is not open.
     * @return True if the popup was opened.
     */
    public boolean openReferencePopup ()
    {
        if (referencePopup == null)
            referencePopup = new ReferencePopup(this);

        // If the reference popup is open, do nothing.
        if (!referencePopup.isOpen())
        {
            referencePopup.openPopup();
            return true;
        }
        else return false;
    }    
    
    /** Listener method that is called whenever characterData changes. */
    public void characterDataAltered()
    {
        // By default, do nothing.
    }

    /**
     * Process a command for the debug console.
     * @param args The command.
     * @return True if we took some action.
     */
    public boolean processCommand(String[] args)
    {
        return false;
    }
    
    /** Add a Widget to the "gamePausedUI" set, and return true if it
     * was not already there. False otherwise. */
    public boolean addUIPause(Widget widget)
    {
        // Returns false for a widget already in the set, so callers can tell whether they added
        // it.
        if(gamePausedUI.contains(widget))
            return false;
        gamePausedUI.add(widget);
        return true;
    }
    
    /** Remove a Widget from the "gamePausedUI" set, and return true if it
     * was there. False otherwise. */
    public boolean removeUIPause(Widget widget)
    {
        if(gamePausedUI.contains(widget))
        {
            gamePausedUI.remove(widget);
            return true;
        }
        return false;
    }

    /**
     * Return a boolean purely for the user's information, as to whether
     * anything says we are paused or not.
     * @return True if the pause set is not empty.
     */
    public boolean hasUIPauseInformative()
    {
        return gamePausedUI.size() > 0;
    }

    /** Return true if there is any reason to pause operations on a new
     * frame. */
    public boolean hasUIPause()
    {
        // Iterate over a copy, since entries may be removed below.
        Set<Widget> pauseCopy = new HashSet<Widget>(gamePausedUI);
        // Iterate a copy because closed popups are removed from gamePausedUI during the loop.
        Iterator<Widget> it = pauseCopy.iterator();
        while(it.hasNext())
        {
            Widget w = it.next();
            // Widgets that are not popups pause the game for as long as they are in the set,
            // whether visible or not.
            if(!(w instanceof PopupWindow))
                return true;
            else if(((PopupWindow)w).isOpen())
                return true;
            else
            {
                // A closed popup still in the set no longer pauses us:
                // close it fully and remove it.
                ((PopupWindow)w).closePopup();
                if(gamePausedUI.contains(w))
                    removeUIPause(w);
            }
        }

        return false;
    }

    /** Used to quit out of forced pause menus. */
    public void removeAllUIPause()
    {
        // The set is cleared before the locks are released.
        gamePausedUI.clear();
        /* However, if some concatenation of popups was holding a read or write
         * lock, these need to be unwound. */
        if(world != null)
        {
            // Hold counts are those of the calling thread, so this only releases holds taken on
            // this thread. Write holds go first, then read holds.
            while(world.getLock().getWriteHoldCount() > 0)
                world.getLock().writeLock().unlock();
            while(world.getLock().getReadHoldCount() > 0)
                world.getLock().readLock().unlock();
        }
    }

    public void addMessage(String message)
    {
        // Apply the date to the message, if necessary.
        if(getWorld() != null)
        {
            // Without a world there is no date prefix, and the message is only logged.
            message = getWorld().getWorldDateText() + ": " + message;
        }
        
        // Log the message and append it to the message buffer.
        log.info("Game message: " + message);
        if(getWorld() != null)
            getWorld().getBuffer().appendText(message);
    }
    
    /** By default, do nothing. */
    public void toggleFullMessageBox()
    {
        
    }

    public void cheatsToggled()
    {
        // By default, do nothing.
    }

    public boolean handleDelegatedPopupEvent(
            ShadedPopupWindow popup, Event event)
    {
        // Check for a reference key event.
        if (handleReferenceKeyEvent(event))
            return true;

        // Pass key released events on to handleEvent, so that popups can
        // offer behavior like "Press any key to continue."
        if (event.isKeyEvent() && event.getType() == Event.Type.KEY_RELEASED)
            handleEvent(event);

        // By default, we do not handle the event.
        return false;
    }
    
    public void exitToMainMenu()
    {
        MainMenuMode newMode = new MainMenuMode();
        // Clear the last active world before queuing the main menu mode.
        Game.setLastActiveWorld(null);
        setNewMode(newMode);
    }
    
    public void openOptions()
    {
        OptionsPopup op = new OptionsPopup(this);
        op.openPopup();
    }
    
    /** Close all SPWs that are currently open and closeable. Return true
     * if all are closed, false if any were left open. */
    public boolean closeAllPopups(boolean force)
    {
        // Walks the GUI's top-level children, so this mode must be attached to a GUI.
        int num = getGUI().getNumChildren();
        boolean allClosed = true;
        for(int i = 0; i < num; i++)
        {
            Widget w = getGUI().getChild(i);
            if(w instanceof ShadedPopupWindow)
            {
                // Popups that cannot be closed normally stay open unless forced.
                if(!((ShadedPopupWindow)w).isCloseOnClickedOutside()
                        && !((ShadedPopupWindow)w).isCloseOnEscape() && !force)
                {
                    // A popup that closes neither on outside click nor on Escape stays open unless
                    // forced, and makes the result false.
                    allClosed = false;
                    continue;
                }

                ((ShadedPopupWindow)w).closePopup();
                // The child list has shifted; re-check this index.
                i--;
                // Closing removes the popup from the GUI, so the count is refreshed along with the
                // index.
                num = getGUI().getNumChildren();
            }
        }

        return allClosed;
    }
    
    /** By default, does nothing. */
    public void modeActivated()
    {
        // By default, do nothing.
    }
    
    /** By default, does nothing. */
    public void modeDeactivated()
    {
        // By default, do nothing.
    }

    /**
     * By default, does nothing.
     *
     * If we do anything with graphics that change when we change resolution,
     * this should handle it all.
     */
    public void graphicsModeSwitched()
    {
        // By default, do nothing.
    }

    /**
     * Get the GUI element immediately beneath caller.
     * @param caller The ShadedPopupWindow to look beneath.
     * @return The widget beneath caller, or this mode if there is none.
     */
    public Widget getNewTopPane(ShadedPopupWindow caller)
    {
        // Find the index of caller.
        int num = getGUI().getNumChildren();
        // If caller appears more than once, the last index wins. Not found (-1) or index 0 falls
        // back to this mode.
        int callerIndex = -1;
        for(int i = 0; i < num; i++)
        {
            Widget w = getGUI().getChild(i);
            if(w == caller)
                callerIndex = i;
        }

        // If we have found our caller, return the Widget immediately beneath
        // it, otherwise return ourself.
        if(callerIndex > 0)
        {
            Widget w = getGUI().getChild(callerIndex - 1);
            return w;
        }
        else
        {
            return this;
        }
    }

    public void registerOverlayWidget(OverlayWidget widget)
    {
        overlayWidgets.add(widget);
    }
}
