/*
 * Holds the local player's name, fixed and read-only.
 */
package com.torlelia.solarwar;

public class TurnController {

    private static String localPlayer = "Player 1";

    public static String getLocalPlayer() {
        return localPlayer;
    }
}
