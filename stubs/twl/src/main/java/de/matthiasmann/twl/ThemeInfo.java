// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.renderer.Font;
import de.matthiasmann.twl.renderer.MouseCursor;

/**
 * One named theme of the theme file: its parameters, fonts and cursors. Missing entries fall
 * back to the given default (or the default font / no cursor) and are reported to the
 * {@link DebugHook}.
 */
public interface ThemeInfo {

    /** A font parameter of this theme, else the file's font of that name, else the default font. */
    Font getFont(String name);

    int getParameter(String name, int defaultValue);

    /** A cursor parameter of this theme, else the file's cursor of that name, else null. */
    MouseCursor getMouseCursor(String name);

    <V> V getParameterValue(String name, boolean warnIfNotPresent, Class<V> type);

    <V> V getParameterValue(String name, boolean warnIfNotPresent, Class<V> type, V defaultValue);
}
