/*
 * Keeps console output as a capped list of lines, each with a temporary flag, and numbers the
 * lines absolutely so they stay addressable as old ones are dropped. firstLineNum counts the lines
 * trimmed from the front, and getLine maps an absolute number back to a list index. updateId rises
 * on every change so a display can tell whether to repaint. lastDisplayedLine is stored here only
 * for callers to set and read.
 */
package com.torlelia.solarwar;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Command console output text buffer.
 */
public class MessageBuffer {

    static final Logger log = Logger.getLogger(MessageBuffer.class.getName());

    // Maximum number of lines kept; 0 or less means no limit.
    private int bufferLimit = 50;

    // Dirty flag used to trigger redisplay of content
    private boolean dirty = true;

    /**
     * Runs parallel to temporary; both lists are trimmed together, so index i describes the same
     * line in each.
     */
    private List<String> buffer;
    // Per-line flag marking each line as "temporary"
    private List<Boolean> temporary;
    private StringBuilder sb;

    /**
     * Absolute number of the first kept line.
     */
    private int firstLineNum = 0;

    // Update ID used for not repainting if not updated.
    private int updateId = 0;

    private int lastDisplayedLine = -1;    
    
    public MessageBuffer() {
        clearBuffer();
    }

    /**
     * firstLineNum is kept, so lines added after a clear are numbered from the old first line
     * number.
     */
    public void clearBuffer() {
        buffer = new LinkedList<>();
        temporary = new LinkedList<>();
        dirty = true;
        updateId++;
    }

    public void appendText(String text, boolean temporaryFlag) {
        String[] lines = text.split("\n");
        for (String line : lines) {
            buffer.add(line);
            temporary.add(temporaryFlag);
        }
        while ((bufferLimit > 0) && (buffer.size() > bufferLimit)) {
            buffer.remove(0);
            temporary.remove(0);
            firstLineNum++;
        }
        dirty = true;
        updateId++;
    }

    public void appendText(String text) {
        appendText(text, false);
    }

    public String getContent() {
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

    public int getFirstLineNum() {
        return firstLineNum;
    }

    public int getLastLineNum() {
        // An empty buffer yields firstLineNum minus one.
        return firstLineNum + buffer.size() - 1;
    }

    public String getLine(int num) {
        // num must lie between getFirstLineNum and getLastLineNum; in the example above,
        // getLine(52) reads index 49.
        return buffer.get(num - firstLineNum);
    }

    public void loadData(List<String> newBuffer) {
        // The given list is used directly rather than copied, and numbering restarts at 0.
        buffer = newBuffer;
        temporary = new LinkedList<>();
        for (int i = 0; i < buffer.size(); i++) {
            // New buffer has no "temporary" lines.
            temporary.add(false);
        }
        firstLineNum = 0;
        dirty = true;
        updateId++;
        // Sets the last displayed line to the final loaded line.
        lastDisplayedLine = getLastLineNum();
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getUpdateId() {
        return updateId;
    }

    public int getBufferLimit() {
        return bufferLimit;
    }

    public void setBufferLimit(int bufferLimit) {
        this.bufferLimit = bufferLimit;
    }

    public int getLastDisplayedLine() {
        return lastDisplayedLine;
    }

    public void setLastDisplayedLine(int lastDisplayedLine) {
        this.lastDisplayedLine = lastDisplayedLine;
    }

}
