/*
 * With the shared buffer capped at three lines, appending four lines "a" to "d" must leave
 * "b\nc\nd\n". The finally block restores the old limit and empties the buffer so other tests see
 * neither.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DebugConsoleBufferTest {

    @Test
    public void keepsNewestLinesUpToTheLimit() {
        DebugConsoleBuffer buffer = DebugConsoleBuffer.getInstance();
        buffer.clearBuffer();
        int oldLimit = buffer.getBufferLimit();
        buffer.setBufferLimit(3);
        try {
            buffer.appendText("a\nb");
            buffer.appendText("c\nd");
            assertEquals("b\nc\nd\n", buffer.getContent());
        } finally {
            buffer.setBufferLimit(oldLimit);
            buffer.clearBuffer();
        }
    }
}
