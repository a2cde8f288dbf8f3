/*
 * Holds debug console output as a capped list of lines, plus a separate capped list of entered
 * commands, shared through one lazily created instance. Output is appended line by line, and the
 * oldest lines are dropped once a limit is exceeded. getContent rebuilds its joined text only
 * after a change has marked the buffer dirty.
 */
package com.torlelia.solarwar;

import java.util.LinkedList;
import java.util.List;

/**
 * Debug console text buffer with a separate command history.
 */
public class DebugConsoleBuffer {

    /**
     * Created on the first getInstance call; the constructor is private, so every caller shares
     * this object.
     */
    private static DebugConsoleBuffer instance = null;

    private int bufferLimit = 300;
    private int historyLimit = 50;

    private boolean dirty = true;
    private List<String> buffer;
    private List<String> history;
    private StringBuilder sb;

    public static DebugConsoleBuffer getInstance() {
        if (instance == null) {
            instance = new DebugConsoleBuffer();
        }
        return instance;
    }

    private DebugConsoleBuffer() {
        clearBuffer();
    }

    /**
     * Empties the command history as well as the output.
     */
    public synchronized void clearBuffer() {
        buffer = new LinkedList<String>();
        history = new LinkedList<String>();
        dirty = true;
    }

    public synchronized void appendText(String text) {
        // String.split drops trailing empty pieces, so blank lines at the end of the text are
        // lost, while text with one inner newline adds two lines.
        String[] lines = text.split("\n");
        for (String line : lines) {
            buffer.add(line);
        }
        // A limit of zero or less disables trimming; otherwise the oldest lines go first, e.g. a
        // limit of 300 with 302 lines removes the first two.
        while ( (bufferLimit > 0) && (buffer.size() > bufferLimit) ) {
            buffer.remove(0);
        }
        dirty = true;
    }

    // Keep commands in the history, separate from the normal buffer.
    public synchronized void appendHistory(String text) {
        // Index 0 in getHistory is the oldest kept command; a changed historyLimit takes effect
        // only on the next append.
        history.add(text);
        while ( (historyLimit > 0) && (history.size() > historyLimit) ) {
            history.remove(0);
        }
    }

    public synchronized String getContent() {
        // The cached text stays valid until the next append or clear; every line, including the
        // last, ends with a newline.
        if (dirty) {
            sb = new StringBuilder();
            for (String line : buffer) {
                sb.append(line);
                sb.append("\n");
            }
            dirty = false;
        }
        return sb.toString();
    }

    public int getHistoryLength() {
        return history.size();
    }

    public String getHistory(int line) {
        return history.get(line);
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getBufferLimit() {
        return bufferLimit;
    }

    public void setBufferLimit(int bufferLimit) {
        this.bufferLimit = bufferLimit;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    public void setHistoryLimit(int historyLimit) {
        this.historyLimit = historyLimit;
    }

}
