package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.audio.SoundManager;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

import java.util.LinkedList;
import java.util.List;

/**
 * Embedded ticker form of the message box.
 */
public class QuickMessageBox extends Widget
{
    private static final AnimationState.StateKey STATE_ERROR =
        AnimationState.StateKey.get("error");
	
	/** Speed of flashing for errors */
	private static final long FLASH_SPEED = 400;
	
	/**
	 * Reference to top-level owning gamemode
	 */
	private final GameMode owner;
	
	/**
	 * TextArea displaying quick messages
	 */
	private final TextArea textArea;
	
	/**
	 * Button to toggle mode
	 */
	private final ShadedButton toggleButton;

	/**
	 * Reference to message buffer
	 */
	private final MessageBuffer buffer;
	
	/**
	 * List of lines we are currently displaying
	 */
	private List<String> lines;
	
	/**
	 * List of times lines in list will timeout
	 */
	private List<Long> expireTimes;

	/**
	 * Maximum number of lines to display
	 */
	private int maxNumLines = 5;
	
	/**
	 * Length of time to display for message before it times out.
	 */
	private long messageTimeout = SystemSettings.getInstance()
		.getMaxMessageDuration();
	
	/**
	 * Does the message box use the error display for new messages?
	 */
	private boolean errorFlash = false;

	/**
	 * Update id of the message buffer this message box is
	 * displaying. Changes when messages are added.
	 */
	private int updateId = -1;
	
	private boolean lastFlashstate = false;
	
	public QuickMessageBox(GameMode owner, MessageBuffer buffer,
		boolean addToggle)
	{
		this.owner = owner;
		this.buffer = buffer;
	
		setTheme("/undecoratedboxlayout");
		
		lines = new LinkedList<String>();
		expireTimes = new LinkedList<Long>();
		textArea = new PassiveTextArea();
		textArea.setTheme("/mapoverlayTextarea");
		textArea.setClip(true);
		textArea.setDefaultStyleSheet();
		add(textArea);
		
		if (addToggle)
		{
			toggleButton = new ShadedButton(">");
			toggleButton.setTheme("/button");
			toggleButton.setFakePanel(true);
			toggleButton.addCallback(new Runnable()
				{
					public void run()
					{
						QuickMessageBox.this.owner.toggleFullMessageBox();
					}
				});
			add(toggleButton);
		}
		else
		{
			toggleButton = null;
		}
	}

	public ShadedButton getToggleButton()
	{
		return toggleButton;
	}
	
	public void layout()
	{
		if (toggleButton != null)
		{
			toggleButton.setPosition(getInnerX(), getInnerY());
			toggleButton.setSize(20,20);
		}
		// The text area is always offset 20 px, leaving the toggle slot empty even when no button
		// was added.
		textArea.setPosition(getInnerX() + 20, getInnerY());
		textArea.setSize(getInnerWidth() - 20, getInnerHeight());
	}
	
	public void update()
	{
		boolean forceUpdate = false;
		// Only the oldest line can expire per update. A timeout of zero or below, such as -1,
		// means lines never expire.
		if (lines.size() > 0 && messageTimeout > 0
			&& Timer.isPast(expireTimes.get(0)))
		{
			lines.remove(0);
			expireTimes.remove(0);
			forceUpdate = true;
		}
		
		// Rebuild the whole model when a line expired or the buffer's update id moved.
		if (forceUpdate || updateId != buffer.getUpdateId())
		{
			forceUpdate = true;
			updateId = buffer.getUpdateId();
			HTMLTextAreaModel tam = new HTMLTextAreaModel();
			int latestAvailable = buffer.getLastLineNum();
			while (latestAvailable > buffer.getLastDisplayedLine())
			{
				// Drop the oldest line before adding, keeping at most maxNumLines. expireTimes
				// stays parallel to lines by index.
				if (lines.size() >= maxNumLines)
				{
					lines.remove(0);
					expireTimes.remove(0);
				}
				int getLineNum = buffer.getLastDisplayedLine() + 1;
				// If the buffer has already discarded lines after the last one shown, jump to its
				// first retained line.
				if (getLineNum < buffer.getFirstLineNum())
				{
					getLineNum = buffer.getFirstLineNum();
				}
				String newLine = buffer.getLine(getLineNum);
				lines.add(newLine);
				if (errorFlash)
				{
					// One error sound per new line while errorFlash is set.
					SoundManager.play("error");
				}
				expireTimes.add(Timer.add(Timer.getTime(), 
					messageTimeout));
				// Advancing the buffer's marker is what ends the loop once it reaches
				// latestAvailable.
				buffer.setLastDisplayedLine(getLineNum);
			}
			StringBuilder sb = new StringBuilder();
			for (String line : lines)
			{
				sb.append(line);
				sb.append("<br/>");
			}
			tam.setHtml(sb.toString());
			textArea.setModel(tam);
		}
		
		boolean newFlashstate;
		if (!isErrorFlash())
		{
			newFlashstate = false;
		}
		else if ((Timer.getTime() / FLASH_SPEED) % 2 == 0)
		{
			newFlashstate = true;
		}
		else
		{
			newFlashstate = false;
		}
		// Also reapplied whenever the text was rebuilt, even if the flash state did not change.
		if (forceUpdate || newFlashstate != lastFlashstate)
		{
			textArea.getAnimationState().setAnimationState(STATE_ERROR,
				newFlashstate);
			lastFlashstate = newFlashstate;
		}
	}

	public int getMaxNumLines()
	{
		return maxNumLines;
	}

	public void setMaxNumLines(int maxNumLines)
	{
		this.maxNumLines = maxNumLines;
	}

	public long getMessageTimeout()
	{
		return messageTimeout;
	}

	/**
	 * Sets message timeout to specified value, clamped to
	 * global max timeout.
	 */
	public void setMessageTimeout(long messageTimeout)
	{
		long prefTimeout = SystemSettings.getInstance().getMaxMessageDuration();
		// -1 passes through unclamped. Any other value above the global max is cut to it, e.g. max
		// 5000 with request 8000 gives 5000.
		if (prefTimeout < messageTimeout && messageTimeout != -1)
		{
			messageTimeout = prefTimeout;
		}
		this.messageTimeout = messageTimeout;
	}
	
	public boolean isErrorFlash()
	{
		return errorFlash;
	}

	/**
	 * Sets whether or not the message box uses the 'error flash'
	 * display.
	 */
	public void setErrorFlash(boolean errorFlash)
	{
		this.errorFlash = errorFlash;
	}
	
	/**
	 * Don't accept any click events.
	 */
	protected boolean handleEvent(Event e) {
		// Reports every event as unhandled.
		return false;
	}
	
	/**
	 * Inner textArea that doesn't accept mouse events.
	 */
	static class PassiveTextArea extends TextArea
	{
		
		public PassiveTextArea() 
		{
			super();
		}
		/**
		 * Don't accept any click events.
		 */
		protected boolean handleEvent(Event e) {
			return false;
		}
	}
}
