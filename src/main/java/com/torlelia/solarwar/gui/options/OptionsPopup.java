/*
 * Builds the game menu, whose buttons open the save, load, graphics, audio and gameplay popups,
 * return to the main menu or close the menu. Each child popup is created anew on every click, with
 * this menu as its owner. The constructor derives two flags from the GameMode. A null world means
 * no game is running, and saving is allowed only when a world exists and the mode is a
 * StrategicMode. openPopup and closePopup register and remove this popup as a UI pause on the
 * mode, so the two calls must stay paired. layout stacks the option buttons from the top with
 * addButton and anchors the leave buttons to the bottom.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Label;

public class OptionsPopup extends ShadedPopupWindow {
	/**
	 * These three constants drive addButton: the margin on each side, the fixed button height and
	 * the vertical gap between buttons.
	 */
	private final static int sideSpace = 20;
	private final static int buttonHeight = 30;
	private final static int buttonGap = 8;
	private final GameMode mode;

	private final Label titleLabel;	
	private final ShadedButton saveGameButton;
	private final ShadedButton loadGameButton;
	private final ShadedButton displayOptionsButton;
	private final ShadedButton soundOptionsButton;
	private final ShadedButton gameOptionsButton;
	private final ShadedButton mainMenuButton;
	private final ShadedButton exitButton;
	private final Label versionLabel;
	/**
	 * Set once in the constructor and read again in layout, so the main-menu button is both added
	 * and positioned only when a world exists.
	 */
	private boolean gameRunning;
	private boolean canSave;

	public OptionsPopup(GameMode owner){
		super(owner);
		mode = owner;
		if(owner.getWorld() == null){
			gameRunning = false;
			canSave = false;
		}else{
			gameRunning = true;
			if (owner instanceof StrategicMode) {
				canSave = true;
			} else {
				canSave = false;
			}
		}
		setTheme("/optionsPopup");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		titleLabel = new Label("Game Menu");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);

		// Create buttons.
		saveGameButton = new ShadedButton("Save game");
		saveGameButton.setTheme("/button");
		// Without a saveable game the button is still shown, just disabled.
		saveGameButton.setEnabled(canSave);
		saveGameButton.addCallback(new Runnable() {
			@Override public void run(){
				SavePopup sp = new SavePopup(OptionsPopup.this, mode);
				sp.openPopup();
			}
		});
		add(saveGameButton);
		loadGameButton = new ShadedButton("Load game");
		loadGameButton.setTheme("/button");
		loadGameButton.addCallback(new Runnable() {
			@Override public void run(){
				LoadPopup lp = new LoadPopup(OptionsPopup.this, mode);
				lp.openPopup();
			}
		});
		add(loadGameButton);
		displayOptionsButton = new ShadedButton("Graphics options");
		displayOptionsButton.setTheme("/button");
		displayOptionsButton.addCallback(new Runnable() {
			@Override public void run(){
				GraphicsPopup gp = new GraphicsPopup(OptionsPopup.this, mode);
				gp.openPopup();
			}
		});
		// Graphics options are disabled in safe mode or when the settings report an applet canvas.
		displayOptionsButton.setEnabled(!SystemSettings.getInstance().getSafeMode()
				&& SystemSettings.getInstance().getAppletCanvas() == null);
		add(displayOptionsButton);
		soundOptionsButton = new ShadedButton("Audio options");
		soundOptionsButton.setTheme("/button");
		soundOptionsButton.addCallback(new Runnable() {
			@Override public void run(){
				AudioPopup ap = new AudioPopup(OptionsPopup.this, mode);
				ap.openPopup();
			}
		});
		add(soundOptionsButton);
		gameOptionsButton = new ShadedButton("Gameplay options");
		gameOptionsButton.setTheme("/button");
		gameOptionsButton.addCallback(new Runnable() {
			@Override public void run(){
				GameplayPopup gp = new GameplayPopup(OptionsPopup.this, mode);
				gp.openPopup();
			}
		});
		add(gameOptionsButton);
		mainMenuButton = new ShadedButton("Exit to main menu");
		// With no game running the button is created but never added, and layout skips it under
		// the same flag.
		if(gameRunning){
			mainMenuButton.setTheme("/button");
			mainMenuButton.addCallback(new Runnable() {
				@Override public void run(){
					mode.exitToMainMenu();
				}
			});
			add(mainMenuButton);
		}
		exitButton = new ShadedButton("Return to game");
		exitButton.setTheme("/button");
		exitButton.addCallback(new Runnable() {
			@Override public void run(){
				closePopup();
			}
		});
		add(exitButton);

		versionLabel = new Label("Version "+SystemSettings.getVersion());
		versionLabel.setTheme("/label");
		// The version label is added and positioned in layout but stays hidden.
		versionLabel.setVisible(false);
		add(versionLabel);
	}

	public void closePopup(){
		// Removes the pause that openPopup added before the base class closes the window.
		mode.removeUIPause(this);
		super.closePopup();
	}

	public boolean openPopup(){
		mode.addUIPause(this);
		// The pause is registered before the base open runs; the base result is returned
		// unchanged.
		return super.openPopup();
	}

	protected void layout() {
		placePopup(280, 380);
		int yPos = getInnerY()+14; 
		titleLabel.setPosition(getInnerX() + (getInnerWidth() - titleLabel.getPreferredWidth()) / 2, yPos);
		titleLabel.adjustSize();
		yPos = titleLabel.getBottom() + 14;
		// The load button is placed above save, the reverse of the order they were created in.
		yPos = addButton(loadGameButton, yPos);
		yPos = addButton(saveGameButton, yPos);
		yPos = addButton(displayOptionsButton, yPos);
		yPos = addButton(soundOptionsButton, yPos);
		yPos = addButton(gameOptionsButton, yPos);
		if(gameRunning){
			// The leave buttons are anchored to the outer bottom: the main-menu button spans
			// bottom-90 to bottom-60, and the exit button then starts at bottom-52 (30 height plus
			// 8 gap). Without a game the exit button starts directly at bottom-52, so it lands in
			// the same spot.
			yPos = getBottom() - 90;
			yPos = addButton(mainMenuButton, yPos);
			yPos = addButton(exitButton, yPos);
		}else{
			yPos = getBottom() - 52;
			yPos = addButton(exitButton, yPos);
		}
		// Right-aligned 2 pixels from the inner edge and 19 pixels above the inner bottom, using
		// the preferred width because adjustSize runs afterwards.
		versionLabel.setPosition(
				getInnerX()+getInnerWidth()-versionLabel.getPreferredWidth()-2, 
				getInnerY()+getInnerHeight()-19);
		versionLabel.adjustSize();
	}

	/**
	 * Stretches the button across the inner width minus 20 on each side at a height of 30 and
	 * returns the next free y, so y = 50 gives a button spanning 50 to 80 and returns 88.
	 */
	private int addButton(ShadedButton button, int yPos){
		button.setPosition(getInnerX()+sideSpace, yPos);
		button.setSize(getInnerWidth()-sideSpace*2, buttonHeight);
		return button.getBottom() + buttonGap;
	}
}
