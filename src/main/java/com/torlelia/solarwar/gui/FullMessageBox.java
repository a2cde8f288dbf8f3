/*
 * Shows the whole content of a message buffer in a scrolling text area, with a small button at the
 * left that asks the owning game mode to toggle this box. update() rebuilds the text only when the
 * buffer's update id differs from the last one seen, so it can be called often at little cost. The
 * layout is done by hand: the button takes a 20 by 20 square at the top left and the scroll pane
 * fills the rest. When the box is shown again it lays itself out anew and jumps to the bottom so
 * the newest messages are visible.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.MessageBuffer;

import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import org.apache.log4j.Logger;

public class FullMessageBox extends ShadedPanel
{
    /** Logger for debugging purposes. */
    static final Logger log = Logger.getLogger(FullMessageBox.class.getName());

    private final GameMode owner;
    private final ScrollPane scrollPane;
    private final TextArea textArea;
    private final ShadedButton toggleButton;
    private final MessageBuffer buffer;
    /**
     * Update id of the text now shown; starting at -1 makes the constructor's first update load
     * the text unless the buffer itself reports -1.
     */
    private int updateId = -1;

    public FullMessageBox(GameMode owner, MessageBuffer buffer)
    {
        this.owner = owner;
        this.buffer = buffer;
        setTheme("/boxlayout");
        scrollPane = new ShadedScrollPane();
        scrollPane.setTheme("/scrollpane");
        scrollPane.setExpandContentSize(true);
        textArea = new TextArea();
        textArea.setDefaultStyleSheet();
        textArea.setTheme("/undecoratedTextarea");
        scrollPane.setContent(textArea);
        update();
        add(scrollPane);
        toggleButton = new ShadedButton(">");
        toggleButton.setTheme("/button");
        toggleButton.addCallback(new Runnable()
        {
            
            @Override
            public void run()
            {
                // Communicate with owner for the update.
                FullMessageBox.this.owner.toggleFullMessageBox();
            }
        });
        add(toggleButton);
    }

    public void update()
    {
        if(updateId != buffer.getUpdateId())
        {
            // update message text
            updateId = buffer.getUpdateId();
            String text = buffer.getContent();
            if(text.length() == 0)
                text = "(no messages)";
            // A fresh model is built and set rather than changing the old one, and an empty buffer
            // shows a placeholder instead of blank space.
            SimpleTextAreaModel tam = new SimpleTextAreaModel();
            tam.setText(text, false);
            textArea.setModel(tam);
        }
    }
    
    @Override
    public void layout()
    {
        toggleButton.setPosition(getInnerX(), getInnerY());
        toggleButton.setSize(20, 20);
        scrollPane.setPosition(getInnerX() + 20, getInnerY());
        scrollPane.setSize(getInnerWidth() - 20, getInnerHeight());
        // For example, an inner width of 300 leaves 280 for the scroll pane, and the text area is
        // then 30 narrower than whatever content width the pane reports.
        int textWidth = scrollPane.getContentAreaWidth() - 30; // TODO : don't hardcode this
        // The content area width can be too small, so never use a negative width.
        if(textWidth < 0)
            textWidth = 0;
        textArea.setSize(textWidth, 
                textArea.getPreferredHeight());
        // Fixing the maximum size to the same values keeps the text area from growing past the
        // computed width inside the scroll pane.
        textArea.setMaxSize(textWidth,
                textArea.getPreferredHeight());
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if(visible)
        {
            // Re-layout now that we are shown.
            invalidateLayoutLocally();
            // Make sure we scroll down to the latest message.
            scrollPane.setScrollPositionY(scrollPane.getMaxScrollPosY());
        }
    }
}
