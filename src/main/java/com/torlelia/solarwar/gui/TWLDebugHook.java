package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.DebugHook;

import org.apache.log4j.Logger;

/**
 * Routes the GUI library's warnings (a theme or parameter the theme file lacks) to log4j.
 */
public class TWLDebugHook extends DebugHook
{
	private static final Logger log = Logger.getLogger(TWLDebugHook.class.getName());

	/**
	 * Installs the hook. Called again on every UI reset, which only replaces the hook.
	 */
	public static void installLog4j()
	{
		DebugHook.installHook(new TWLDebugHook());
	}

	@Override
	public void missingTheme(String themePath)
	{
		log.warn("Missing theme: " + themePath);
	}

	@Override
	public void missingParameter(String themePath, String paramName)
	{
		log.warn("Missing parameter " + paramName + " in theme " + themePath);
	}
}
