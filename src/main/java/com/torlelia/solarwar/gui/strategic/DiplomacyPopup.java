/*
 * Runs script-driven dialogue with a nation or faction. The left side shows facts about the
 * current dialogue target plus one button per visible main topic; the right side is a scrolling
 * column of text and option buttons. Each click runs a script Block through the ScriptEngine, then
 * processCmdList turns the returned commands into widgets, a target change, a world refresh or an
 * end of dialogue. A topic click clears the right pane, while an option click disables earlier
 * buttons and appends to the pane. The FactionManager constructor runs an autoexec block on open,
 * while the transfer-list constructor replays given commands on open and closes itself on an
 * EndCommand.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.script.Block;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.DialogueCommand;
import com.torlelia.solarwar.gamedefs.script.EndCommand;
import com.torlelia.solarwar.gamedefs.script.MainTopic;
import com.torlelia.solarwar.gamedefs.script.OptionButtonCommand;
import com.torlelia.solarwar.gamedefs.script.internal.EvaluatedOutputLine;
import com.torlelia.solarwar.gamedefs.script.internal.RefreshWorldCommand;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.Scrollbar;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/** Widget for conducting Diplomacy with nations. */
public class DiplomacyPopup extends ShadedPopupWindow {

	static final Logger log =
		Logger.getLogger(DiplomacyPopup.class.getName());
	
	/** The standard height of a text row. */
	private final static int textHeight = 20;
	
	/** The standard height of a paragraph. */
	private final static int paragraphHeight = 30;
	
	/** The FactionManager associated with this popup, if any. */
	private final FactionManager fm;
	
	/** The StrategicMode that owns this popup. */
	private final StrategicMode sm;
	
	/** The current target of dialogue. */
	private Object dialogTarget;
	
	/** Label naming the selected nation. */
	private final Label nationLabel;
	
	/** Label displays the selected nation's status with the player faction. */
	private final Label statusLabel;
	
	/** Label displays the selected nation's population. */
	private final Label popLabel;
	
	/** Label displays the selected nation's GDP. */
	private final Label gdpLabel;
	
	/** ScriptEngine for running scripts. */
	private ScriptEngine engine;
	
	/** List of topic buttons on the left. */
	private List<TopicButton> topicButtons;

	/** ScrollPane containing the right text/button boxes. */
	private final ScrollPane rightScrollPane;
	
	/** Right pane containing alternating text and options. */
	private final BoxLayout rightPane;
	
	/** Button used to close the window. */
	private final Button closeButton;
	
	/** If the DP was initialized from a transfer list, save for later processing. */
	private List<Command> transferList = null;
	
	/**
	 * fm is null only in the transfer-list form, and several methods change behaviour on that.
	 */
	private DiplomacyPopup(Widget owner, StrategicMode sm, FactionManager fm) {
		super(sm, owner);
		this.sm = sm;
		this.fm = fm;
		nationLabel = new Label();
		add(nationLabel);
		statusLabel = new Label();
		add(statusLabel);
		popLabel = new Label();
		add(popLabel);
		gdpLabel = new Label();
		add(gdpLabel);
		
		rightPane = new BoxLayout();
		rightPane.setTheme("rightpane");
		rightPane.setDirection(BoxLayout.Direction.VERTICAL);
		rightScrollPane = new ShadedScrollPane(rightPane);
		rightScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
		rightScrollPane.setExpandContentSize(true);
		rightScrollPane.updateScrollbarSizes();
		add(rightScrollPane);
		
		closeButton = new ShadedButton("Close");
		closeButton.addCallback(new Runnable() {
				@Override
				public void run() {
					closePopup();
				}
			});
		closeButton.setTheme("/button");
		add(closeButton);
	}
	
	/** Construct for diplomacy. */
	public DiplomacyPopup(FactionManager owner,
						  StrategicMode sm,
						  OffmapRelation relation) {
		// The FactionManager serves both as the parent widget and as the manager notified of
		// changes.
		this(owner, sm, owner);
		
		dialogTarget = relation;
		
		setTheme("/diplomacyPopup");
		
		// A click outside is ignored so a dialogue is not lost by accident; Escape still closes
		// it.
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		engine =
			new ScriptEngine(sm,
							 sm.getWorld(),
							 DefinitionLoader.getInstance().getDiplomacyBaseList(sm.getWorld()),
							 relation,
							 owner.getFaction());
		
		topicButtons = new LinkedList<TopicButton>();
		// Hidden topics are filtered only here, so a topic that later becomes visible gets no
		// button; update only enables or disables existing ones.
		for (Command c : engine.getBaseList()) {
			if (c instanceof MainTopic) {
				MainTopic mt = (MainTopic)c;
				if (!mt.isHidden(engine)) {
					TopicButton button =
						new TopicButton(this, mt);
					add(button);
					topicButtons.add(button);
				}
			}
		}
		
		updateText();
		updateButtons();
	}
	
	/** Construct from an existing engine, processing the given commands when opened. */
	public DiplomacyPopup(StrategicMode sm, ScriptEngine engine, Block block,
						  List<Command> transferList) {
		// No FactionManager, so EndCommands close the popup and no autoexec block runs.
		this(sm, sm, null);

		dialogTarget = engine.getTarget();
		
		setTheme("/diplomacyPopup");
		
		setCloseOnClickedOutside(false);
		// With Escape disabled and the close button hidden below, the popup closes when the
		// script's EndCommand calls closePopup.
		setCloseOnEscape(false);

		this.engine = engine;
		
		topicButtons = new LinkedList<TopicButton>();
		closeButton.setEnabled(false);
		closeButton.setVisible(false);
		
		updateText();
		updateButtons();

		// Stored here and processed in openPopup.
		this.transferList = transferList;
	}
	
	@Override
	public void closePopup() {
		sm.removeUIPause(this);
		super.closePopup();
	}
	
	@Override
	public boolean openPopup() {
		sm.addUIPause(this);
		if (fm != null) {
			Block autoBlock = null;
			try {
				// A failed lookup counts as no autoexec block.
				autoBlock = engine.getBlockById("diplomacy_autoexec");
			} catch (RuntimeException re) {
			}
			if (autoBlock != null) {
				execScriptBlock(autoBlock, true);
			}
		} else if (transferList != null) {
			// This runs before super.openPopup. An EndCommand in the list has then closed the
			// popup already, so the window is not opened.
			processCmdList(transferList);
			for (Command c : transferList) {
				if (c instanceof EndCommand) {
					return false;
				}
			}
		}
		return super.openPopup();
	}
	
	private TextArea getTextArea(String text) {
		TextArea textArea = new TextArea();
		textArea.setDefaultStyleSheet();
		textArea.setTheme("/undecoratedTextarea");
		SimpleTextAreaModel tam = new SimpleTextAreaModel();
		tam.setText(text, false);
		textArea.setModel(tam);
		// Before the first layout the pane may have no usable width, so a 30-pixel minimum is used
		// instead.
		int size = rightPane.getInnerWidth() - 20;
		if (size > 10) {
			textArea.setMinSize(size, 10);
		} else {
			textArea.setMinSize(30, 10);
		}
		textArea.adjustSize();
		return textArea;
	}
	
	/**
	 * Greys out every button already in the right pane so earlier choices cannot be clicked again.
	 */
	private void disableRightButtons() {
		for (int i = 0; i < rightPane.getNumChildren(); i++) {
			Widget w = rightPane.getChild(i);
			if (w instanceof ShadedButton) {
				((ShadedButton)w).setEnabled(false);
			}
		}
	}
	
	/**
	 * Called after every processed command list so labels, topic availability and the faction
	 * manager's tables reflect the script's effects.
	 */
	private void statusChanged() {
		updateText();
		updateButtons();
		if (fm != null) {
			fm.valuesChanged();
			fm.updateNationTable();
		}		
	}
	
	private void updateButtons() {
		for (TopicButton tb : topicButtons) {
			tb.update();
		}
	}
	
	public ScriptEngine getEngine() {
		return engine;
	}
	
	/**
	 * The dialogue target can be changed by a DialogueCommand, so the labels switch format by its
	 * type and are blanked for any other type.
	 */
	private void updateText() {
		if (dialogTarget instanceof OffmapRelation) {
			OffmapRelation relation = (OffmapRelation)dialogTarget;
			nationLabel.setText("Contact with " + relation.getNation().getLabel());
			statusLabel.setText("Current status: " + relation.getStatus().getLabel());
			popLabel.setText("Population: " +
							 Util.dfGroup.format(relation.getNation().getPop()));
			gdpLabel.setText("Annual GDP: " +
							 Util.dfGroup.format(relation.getNation().getGdp()) +
							 " million $");
		} else if (dialogTarget instanceof Faction) {
			Faction faction = (Faction)dialogTarget;
			nationLabel.setText("Faction data: " + faction.getName());
			statusLabel.setText("");
			double approval = faction.getApproval();
			popLabel.setText("Public approval: " +
							 Util.df0.format(approval * 100.0) + "%");
			// A multiplier of 1.25 gives 25 here, while 1.0 gives 0 and shows "none".
			double emer = (faction.getEmergencyMultiplier() - 1.0) * 100;
			if (emer != 0.0) {
				gdpLabel.setText("Emergency budget: " + Util.df0pm.format(emer) + "%");
			} else {
				gdpLabel.setText("Emergency budget: none");
			}
		} else {
			nationLabel.setText("");
			statusLabel.setText("");
			popLabel.setText("");
			gdpLabel.setText("");
			
		}
	}
	
	/**
	 * Topics pass true to start a fresh conversation, while options pass false to append their
	 * output below the earlier text.
	 */
	public void execScriptBlock(Block block, boolean clearOutput) {
		if (clearOutput) {
			rightPane.removeAllChildren();
		} else {
			disableRightButtons();
		}

		List<Command> cmdList = engine.runBlock(block);
		processCmdList(cmdList);
	}

	private void processCmdList(List<Command> cmdList) {
		for (Command c : cmdList) {
			if (c instanceof EvaluatedOutputLine) {
				String text = ((EvaluatedOutputLine)c).getContent();
				rightPane.add(getTextArea(text));
			} else if (c instanceof EndCommand) {
				disableRightButtons();
				// Within a FactionManager the window stays open and only its buttons are disabled.
				if (fm == null) {
					closePopup();
				}
			} else if (c instanceof OptionButtonCommand) {
				OptionButtonCommand obc = (OptionButtonCommand)c;
				// Hidden options are skipped entirely rather than shown disabled.
				if (!obc.isHidden(engine)) {
					OptionButton ob =
						new OptionButton(engine, this, obc);
					rightPane.add(ob);
				}
			} else if (c instanceof DialogueCommand) {
				DialogueCommand dc = (DialogueCommand)c;
				Object o = dc.getParsedContentObject();
				if (o != null) {
					dialogTarget = o;
				} else {
					log.error("Unknown dialogue target reference: " + dc.getContent());
				}
			} else if (c instanceof RefreshWorldCommand) {
				sm.fullRefresh();
			}
		}
		// Scrollbar sizes are updated first so the maximum value includes the new output, which
		// then scrolls into view.
		rightScrollPane.updateScrollbarSizes();
		Scrollbar vs = rightScrollPane.getVerticalScrollbar();
		vs.setValue(vs.getMaxValue());
		statusChanged();
	}

	@Override
	protected void layout() {
		placePopup(780, 530);
		
		int spacing = 5;
		int xPos = getInnerX() + 10;
		int yPos = getInnerY() + 10;
		
		// The right pane takes 70% of the width minus 20 and is flush right; an inner width of 760
		// gives 512 pixels starting 238 pixels in.
		int rightSize = (int)Math.round(getInnerWidth() * 0.7) - 20;
		rightScrollPane.setPosition(getInnerX() + getInnerWidth() - 10 - rightSize,
									yPos);
		rightScrollPane.setSize(rightSize, getInnerHeight() - 20);
		// After a resize, text areas get the new minimum width so their wrapping follows the pane.
		int textWidth = rightPane.getInnerWidth() - 20;
		if (textWidth > 10) {
			for (int i = 0; i < rightPane.getNumChildren(); i++) {
				Widget w = rightPane.getChild(i);
				if (w instanceof TextArea) {
					w.setMinSize(textWidth, 10);
				}
			}
		}
		
		nationLabel.setPosition(xPos, yPos);
		nationLabel.adjustSize();
		yPos += textHeight;
		
		statusLabel.setPosition(xPos, yPos);
		statusLabel.adjustSize();
		yPos += paragraphHeight;
		
		popLabel.setPosition(xPos, yPos);
		popLabel.adjustSize();
		yPos += textHeight;
		
		gdpLabel.setPosition(xPos, yPos);
		gdpLabel.adjustSize();
		yPos += paragraphHeight;
		
		// Topic buttons are stacked below the labels with 5-pixel gaps, and the close button goes
		// after the last one.
		for (TopicButton tb : topicButtons) {
			tb.setPosition(xPos, yPos);
			tb.adjustSize();
			yPos = tb.getBottom() + spacing;
		}
		
		closeButton.setPosition(xPos, yPos);
		closeButton.adjustSize();
	}
	
	/** Button to set a dialogue topic. */
	static class TopicButton extends ShadedButton {

		/** The owning DiplomacyPopup. */
		private final DiplomacyPopup dp;
		
		/** The MainTopic this button represents. */
		private final MainTopic mt;
		
		/** Constructor. */
		public TopicButton(DiplomacyPopup dp, MainTopic mt) {
			super(mt.getLabel());
			setTheme("topicbutton");
			this.dp = dp;
			this.mt = mt;
			
			addCallback(new Runnable() {
					@Override
					public void run() {
						TopicButton.this.dp.execScriptBlock(TopicButton.this.mt, true);
					}
				});
		}
		
		/**
		 * A non-null deny tooltip disables the button and is shown to explain why.
		 */
		public void update() {
			String denyTooltip = mt.getDenyTooltip(dp.getEngine());
			setEnabled(denyTooltip == null);
			setTooltipContent(denyTooltip);
		}
	}
	
	static class OptionButton extends ShadedButton {
	    
		/**
		 * Animation state that marks the option the player picked.
		 */
		public static final AnimationState.StateKey STATE_CHOSEN = AnimationState.StateKey.get("chosen");
		
		/** The owning DiplomacyPopup. */
		private final DiplomacyPopup dp;
		
		/** The OptionButtonCommand this button represents. */
		private final OptionButtonCommand obc;
		
		/** True if the option has been chosen, for formatting purposes. */
		private boolean wasChosen = false;
		
		/** Constructor. */
		public OptionButton(ScriptEngine engine, DiplomacyPopup dp,
							OptionButtonCommand obc) {
			// The label text is evaluated by the engine once, when the button is created.
			super(engine.evaluateString(obc.getLabel()));
			setTheme("optionbutton");
			this.dp = dp;
			this.obc = obc;
			
			addCallback(new Runnable() {
					@Override
					public void run() {
						choiceCallback();
					}
				});
			
			update();
		}
		
		/** Called when the option is chosen. */
		public void choiceCallback() {
			// Marked before the block runs so the highlight stays once execScriptBlock disables
			// this button.
			wasChosen = true;
			updateAnimationState();
			dp.execScriptBlock(obc, false);
		}
		
		/** Update appearance and grey out if necessary. */
		public void update() {
			String denyTooltip = obc.getDenyTooltip(dp.getEngine());
			setEnabled(denyTooltip == null);
			setTooltipContent(denyTooltip);
			updateAnimationState();
		}

		public void updateAnimationState() {				
			de.matthiasmann.twl.AnimationState as = getAnimationState();
			as.setAnimationState(STATE_CHOSEN, wasChosen);
		}
		
		@Override
		protected Color getBGColor() {
			de.matthiasmann.twl.AnimationState as = getAnimationState();
			if (as.getAnimationState(STATE_CHOSEN)) {
				// A fixed highlight for the chosen option; null keeps the default background.
				return Color.parserColor("#e0e030");
			} else {
				return null;
			}
		}
	}
}
