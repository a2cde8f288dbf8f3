package com.torlelia.solarwar;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that copies log lines into the debug console buffer, where the console's command
 * results (reported through the logger) are shown. Registered in log4j.properties.
 */
public class DebugConsoleAppender extends AppenderSkeleton {

    @Override
    protected void append(LoggingEvent event) {
        String text = (layout != null) ? layout.format(event) : event.getRenderedMessage() + "\n";
        // The layout ends each line with a newline; the buffer adds its own.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        DebugConsoleBuffer.getInstance().appendText(text);
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return true;
    }
}
