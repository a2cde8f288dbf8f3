package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.Widget;

/**
 * Base of the game's popups: a PopupWindow with the shaded panel background, placement helpers
 * that keep it on the screen, and a game mode that gets the events the popup does not use and
 * the keyboard focus when it closes.
 */
public class ShadedPopupWindow extends PopupWindow
{
	/** Shade alpha of popups that are not set opaque. */
	private static final float TRANSLUCENT_ALPHA = 0.85f;

	private final GameMode mode;
	private boolean initialPlacement = true;
	private boolean opaque = false;

	public ShadedPopupWindow(GameMode mode)
	{
		this(mode, mode);
	}

	public ShadedPopupWindow(GameMode mode, Widget owner)
	{
		super(owner);
		this.mode = mode;
	}

	/**
	 * A popup that is not modal lets the clicks and keys it does not use reach the game.
	 */
	public ShadedPopupWindow(GameMode mode, boolean modal)
	{
		this(mode);
		setModal(modal);
	}

	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
	}

	/**
	 * True until the popup has been placed the first time (again after a resolution change).
	 */
	public boolean isInitialPlacement()
	{
		return initialPlacement;
	}

	/** Size w x h, centred on the screen on the initial placement. */
	public void placePopup(int width, int height)
	{
		placePopup(-1, -1, width, height, 0.0, 0.0);
	}

	/** Size w x h, centred on the point on the initial placement. */
	public void placePopup(int centerX, int centerY, int width, int height)
	{
		placePopup(centerX, centerY, width, height, 0.0, 0.0);
	}

	/** At least w x h, growing to the given shares of the screen; centred on the screen. */
	public void placePopup(int width, int height, double xGreed, double yGreed)
	{
		placePopup(-1, -1, width, height, xGreed, yGreed);
	}

	/**
	 * Sizes the popup to at least width x height, grown to xGreed/yGreed of the screen size
	 * (0.85 of 1000 px gives 850 px) and never larger than the screen. Only the initial placement
	 * positions it, centred on the point (-1 means the screen centre); later calls keep the
	 * position. moveSizedPopup() then gets the last word on the position.
	 */
	public void placePopup(int centerX, int centerY, int width, int height,
		double xGreed, double yGreed)
	{
		int screenWidth = SystemSettings.getInstance().getScreenWidth();
		int screenHeight = SystemSettings.getInstance().getScreenHeight();
		width = Math.max(width, (int) (screenWidth * xGreed));
		height = Math.max(height, (int) (screenHeight * yGreed));
		setSize(Math.min(width, screenWidth), Math.min(height, screenHeight));

		if (initialPlacement)
		{
			initialPlacement = false;
			if (centerX < 0)
			{
				centerX = screenWidth / 2;
			}
			if (centerY < 0)
			{
				centerY = screenHeight / 2;
			}
			setPosition(centerX - getWidth() / 2, centerY - getHeight() / 2);
		}
		moveSizedPopup();
	}

	/**
	 * Positions the popup after placePopup has sized it. By default it is moved back onto the
	 * screen where it sticks out.
	 */
	public void moveSizedPopup()
	{
		int screenWidth = SystemSettings.getInstance().getScreenWidth();
		int screenHeight = SystemSettings.getInstance().getScreenHeight();
		int x = Math.max(0, Math.min(getX(), screenWidth - getWidth()));
		int y = Math.max(0, Math.min(getY(), screenHeight - getHeight()));
		setPosition(x, y);
	}

	/**
	 * The next layout places the popup anew for the new screen size.
	 */
	public void screenResolutionChanged()
	{
		initialPlacement = true;
		invalidateLayout();
	}

	/**
	 * Events neither the popup nor its children use go to the game mode.
	 */
	protected boolean handleEventPopup(Event evt)
	{
		if (super.handleEventPopup(evt))
		{
			return true;
		}
		return mode.handleDelegatedPopupEvent(this, evt);
	}

	/**
	 * The keyboard focus goes to the pane beneath, which must be looked up while the popup is
	 * still open.
	 */
	public void closePopup()
	{
		Widget newTopPane = null;
		if (isOpen() && mode.getGUI() != null)
		{
			newTopPane = mode.getNewTopPane(this);
		}
		super.closePopup();
		if (newTopPane != null)
		{
			newTopPane.requestKeyboardFocus();
		}
	}

	protected void paintBackground(GUI gui)
	{
		// Shade goes first so the theme background draws over it.
		ShadedPanel.bgPaint(getX(), getY(), getWidth(), getHeight(),
			opaque ? 1.0f : TRANSLUCENT_ALPHA);

		super.paintBackground(gui);
	}
}
