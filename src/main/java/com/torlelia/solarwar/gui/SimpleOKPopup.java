package com.torlelia.solarwar.gui;

/**
 * Popup with a single 'OK' button.
 */
public class SimpleOKPopup extends MultipleChoicePopup
{
	public SimpleOKPopup(GameMode owner, String title, String text)
	{
		super(owner, title, text);
		ShadedButton b1 = new ShadedButton("OK");
		// The callback does nothing of its own.
		b1.addCallback(new Runnable(){
			public void run()
			{
				// nothing to do
			}
		});
		addButton(b1, true);
		// Escape also closes the popup.
		setCloseOnEscape(true);
	}
}
