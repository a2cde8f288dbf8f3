/*
 * Draws the main-menu panel as a vertical stack of full-width buttons. Each button forwards to the
 * owning MainMenuMode or opens a popup or a new mode. Which buttons exist depends on system
 * settings: the reference button appears only on screens at least 700 pixels tall, and the exit
 * button only when no applet canvas is set. layout() stacks the Button children top to bottom, in
 * the order they were added, with a fixed height and gap. getPreferredInnerHeight predicts the
 * height of that same stack from the child count.
 */
package com.torlelia.solarwar.gui.mainmenu;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gui.CreditsMode;
import com.torlelia.solarwar.gui.MainMenuMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.options.LoadPopup;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Widget;

public class ButtonBox extends ShadedPanel{
    private final ShadedButton newGameButton;
    private final ShadedButton newMissionButton;
    private final ShadedButton loadGameButton;
    private final ShadedButton optionsButton;
    private final ShadedButton exitButton;
    
    /**
     * Pixel margin used left and right of each button and above the first one; it is counted twice
     * in the preferred height.
     */
    private static final int sideSpace = 20;
    /**
     * Every button is forced to this height in layout, regardless of its own preferred size.
     */
    private static final int buttonHeight = 30;
    /**
     * Vertical pixels between one button's bottom and the next button's top.
     */
    private static final int buttonGap = 8;

    public ButtonBox(final MainMenuMode owner){
        setTheme("buttonbox");
        
        newGameButton = new ShadedButton("New game (Campaign)");
        newGameButton.setTheme("/button");
        newGameButton.addCallback(new Runnable(){
            @Override
            public void run(){
                owner.gameSetup();
            }
        });
        add(newGameButton);
        
        newMissionButton = new ShadedButton("New scenario");
        newMissionButton.setTheme("/button");
        newMissionButton.addCallback(new Runnable(){
            @Override
            public void run(){
                owner.scenarioSetup();
            }
        });
        add(newMissionButton);
        
        loadGameButton = new ShadedButton("Load game");
        loadGameButton.setTheme("/button");
        loadGameButton.addCallback(new Runnable(){
            @Override
            public void run(){
                // The popup receives this panel and the menu mode, then is opened at once.
                LoadPopup lp = new LoadPopup(ButtonBox.this, owner);
                lp.openPopup();
            }
        });
        add(loadGameButton);
        
        optionsButton = new ShadedButton("Options");
        optionsButton.setTheme("/button");
        optionsButton.addCallback(new Runnable(){
            @Override
            public void run(){
                owner.openOptions();
            }
        });
        add(optionsButton);
        // The reference button is only created on tall screens, so shorter screens get a shorter
        // stack.
        if(SystemSettings.getInstance().getScreenHeight() >= 700){
            ShadedButton referenceButton = new ShadedButton("Solarpedia");
            referenceButton.setTheme("/button");
            referenceButton.addCallback(new Runnable(){
                @Override
                public void run(){
                    owner.openReferencePopup();
                } 
            });
            add(referenceButton);
        }
        
        ShadedButton creditsButton = new ShadedButton("Credits");
        creditsButton.setTheme("/button");
        creditsButton.addCallback(new Runnable(){
            @Override
            public void run(){
                CreditsMode cm = new CreditsMode();
                // Credits replaces the main menu by switching the owner to a fresh CreditsMode.
                owner.setNewMode(cm);
            }
        });
        add(creditsButton);
        
        
        exitButton = new ShadedButton("Exit game");
        exitButton.setTheme("/button");
        exitButton.addCallback(new Runnable(){
            @Override
            public void run() {
              // Only clears the static Game.doRun flag; nothing else happens in this callback.
              Game.doRun = false;
            }
        });
        
        // Exit is allowed only when no applet canvas is set. Otherwise the button is disabled,
        // hidden and never added, so it takes no slot in layout or in the preferred height.
        boolean allowExit = SystemSettings.getInstance().getAppletCanvas() == null;
        exitButton.setEnabled(allowExit);
        exitButton.setVisible(allowExit);
        if(allowExit){
            add(exitButton);
        }
    }
    
    @Override
    protected void layout(){
        // The base layout runs first, and the button positions below then override whatever it
        // set.
        super.layout();
        int yPos = getInnerY() + sideSpace;
        for(int i = 0; i < getNumChildren(); i++){
            Widget w = getChild(i);
            // Children that are not Buttons are skipped and stay where the base layout put them.
            if(w instanceof Button){
                yPos = addButton((Button)w, yPos);
            }
        }
    }
    
    /**
     * Returns the y for the next button: this button's bottom plus the gap. For example, the first
     * button sits at innerY+20 and is 30 high, so the next starts at innerY+58.
     */
    private int addButton(Button button, int yPos){
        button.setPosition(getInnerX() + sideSpace, yPos);
        button.setSize(getInnerWidth() - 2 * sideSpace, buttonHeight);
        return button.getBottom() + buttonGap;
    }
    
    public int getPreferredInnerHeight(){        
        // Counts every child as one button. For example, seven children give 40 + 210 + 48 = 298
        // pixels.
        return sideSpace * 2 + getNumChildren() * buttonHeight
                + (getNumChildren() - 1) * buttonGap;
    }
}
