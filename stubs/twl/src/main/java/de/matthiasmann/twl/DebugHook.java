// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * Receives the stand-in's warnings about the theme file (a theme or parameter the widgets ask
 * for and the file lacks). The default writes them to System.err; the project installs its own
 * (gui.TWLDebugHook) with {@link #installHook(DebugHook)}.
 */
public class DebugHook {

    private static DebugHook hook = new DebugHook();

    /** Installs the given hook and returns the previous one. */
    public static synchronized DebugHook installHook(DebugHook newHook) {
        DebugHook old = hook;
        hook = newHook;
        return old;
    }

    public static synchronized DebugHook getDebugHook() {
        return hook;
    }

    /** A widget or the game asked for a theme path the theme file does not define. */
    public void missingTheme(String themePath) {
        System.err.println("TWL: missing theme: " + themePath);
    }

    /** A theme lacks a parameter (or font or cursor) that was asked for. */
    public void missingParameter(String themePath, String paramName) {
        System.err.println("TWL: missing parameter " + paramName + " in theme " + themePath);
    }
}
