package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.GUI;

/**
 * Widget components that a parent widget can expect to draw after everything else in the rendering process.
 */
public interface OverlayWidget {
	
	/**
	 * Called after the parent's normal painting, so whatever is drawn here appears on top.
	 */
	public void paintGlobalOverlay(GUI gui);
	
}
