package com.torlelia.solarwar;

/**
 * Unchecked failure while loading game data, such as event scripts or a save game.
 */
public class LoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
