/*
 * Runs a scripted event block for one faction and shows its results, either as lines in the
 * strategic-mode message list or in a popup with option buttons. getEngine builds the ScriptEngine
 * on first use, and every block this event runs then shares it, so script state carries from the
 * start block into the blocks behind chosen options. execScriptBlock runs a block, picks how to
 * present it, and walks the returned commands. Each OptionButton calls execScriptBlock again with
 * its own block when clicked. The event marks its start block completed on construction, and a
 * cancel command clears that mark.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamedefs.script.Block;
import com.torlelia.solarwar.gamedefs.script.CancelEventCommand;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.DialogueCommand;
import com.torlelia.solarwar.gamedefs.script.EndCommand;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.GameOverCommand;
import com.torlelia.solarwar.gamedefs.script.OptionButtonCommand;
import com.torlelia.solarwar.gamedefs.script.internal.EvaluatedOutputLine;
import com.torlelia.solarwar.gamedefs.script.internal.RefreshWorldCommand;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.AchievementHelper;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.strategic.DiplomacyPopup;

import de.matthiasmann.twl.renderer.AnimationState;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScriptEvent extends GameEvent {
  static final Logger log = Logger.getLogger(ScriptEvent.class.getName());

  /**
   * Only this faction is concerned by the event, and this faction's completed-event flag for the
   * start block is set and cleared here.
   */
  private final Faction faction;
  private final EventBlock startBlock;
  // Nothing sets persistentPopup; it is always false.
  private final boolean persistentPopup = false;
  private final Object target; // Applied to the engine when it is first created.
  /**
   * Copied into the engine only when getEngine first builds it; while null, the engine gets no
   * variable map from this event.
   */
  private Map<String, Object> varMap = null;
  /**
   * Created on the first getEngine call and reused afterwards, so variables set by one block are
   * seen by the next.
   */
  private ScriptEngine engine = null;
  /**
   * Reset for every block run; it stays null when no popup is shown, which sends plain text to the
   * message list instead.
   */
  private ScriptEventPopup popup = null;

  public ScriptEvent(World world, Faction faction, EventBlock startBlock) {
    this(world, faction, startBlock, null);
  }

  public ScriptEvent(World world, Faction faction, EventBlock startBlock,
      Object target) {
    super(world);
    this.faction = faction;
    this.startBlock = startBlock;
    this.target = target;
    // Marking completion here, before anything runs, means the event counts as done even if it is
    // never shown; a CancelEventCommand later clears the flag again.
    faction.flagEventCompleted(startBlock.getId());
  }

  /**
   * Copies the entries into a new HashMap, so later changes to the caller's map are not seen; call
   * it before the first getEngine call, because the engine only receives the map when it is
   * created.
   */
  public void setVarMap(Map<String, Object> varMap) {
    this.varMap = new HashMap<String, Object>();
    this.varMap.putAll(varMap);
  }

  @Override
  public boolean concernsFaction(Faction faction) {
    return faction == this.faction;
  }

  @Override
  public GameEvent.Type getType() {
    return GameEvent.Type.SCRIPTEVENT;
  }

  public EventBlock getStartBlock() {
    return startBlock;
  }

  @Override
  public void popup(StrategicMode mode) {
    // popup forces a popup whenever the block has output, while message lets plain text go to the
    // message list.
    execScriptBlock(mode, startBlock, true, false);
  }

  @Override
  public void message(StrategicMode mode) {
    execScriptBlock(mode, startBlock, false, false);
  }

  public ScriptEngine getEngine(StrategicMode mode) {
    if (engine == null) {
      // The event's faction is passed for both faction arguments of the engine.
      engine = new ScriptEngine(
          mode, world, DefinitionLoader.getInstance().getEventBaseList(world),
          faction, faction);
      if (target != null) {
        engine.setTarget(target);
      }
      if (varMap != null) {
        engine.setVarMap(varMap);
      }
    }
    return engine;
  }

  private void createPopup(StrategicMode mode, String title) {
    popup = null;
    if (popup == null) {
      popup = new ScriptEventPopup(mode, this);
      // Falls back to the start block's label when the script set no title.
      if (title == null) {
        title = startBlock.getLabel();
      }
      popup.addTitle(title);
    }
  }

/**
 * Separates appended lines: a blank line before a line when autoResultsFirst is true, a single
 * newline otherwise, and nothing before the very first line. For example, a normal line A followed
 * by auto-results lines B and C yields A, blank line, B, newline, C.
 */
private void addResultsLine(StringBuilder sb, String line,
                            boolean autoResultsFirst) {
    if (sb.length() > 0) {
        if (autoResultsFirst) {
            sb.append("\n\n");
        } else {
            sb.append("\n");
        }
    }
    sb.append(line);
}

public void execScriptBlock(StrategicMode mode, Block block,
                            boolean forcePopup, boolean aiMode) {
        List<Command> cmdList = getEngine(mode).runBlock(block);
        String localTitle = getEngine(mode).getTitle();

        // Interactive commands need a popup to answer them, so they force one; AI runs have no one
        // to answer and return here without presenting anything.
        if (getEngine(mode).hasInteractive(cmdList)) {
            if (aiMode) {
                log.error("AI events don't support interactive elements at the " +
                          "moment! Aborting...");
                return;
            }
            forcePopup = true;
        }

        // Any dialogue command hands the whole command list to a diplomacy popup, which then takes
        // the place of all the handling below.
        for (Command c : cmdList) {
            if (c instanceof DialogueCommand) {
                DiplomacyPopup dp = new DiplomacyPopup(
                        mode, engine, block, cmdList);
                dp.openPopup();
                return;
            }
        }

        popup = null;
        // A popup is made only when forced and the block produced output; otherwise popup stays
        // null and text goes to mode.addMessage.
        if (forcePopup && getEngine(mode).hasOutput(cmdList)) {
            createPopup(mode, localTitle);
        }

        boolean hadAutoResultLines = false;
        boolean hadAnyButtons = false;
        StringBuilder resultsSb = new StringBuilder();

        for (Command c : cmdList) {
            if (c instanceof EvaluatedOutputLine) {
                EvaluatedOutputLine eol = (EvaluatedOutputLine) c;
                String text = eol.getContent();

                if (!aiMode) {
                    if (popup != null) {
                        // Auto-results lines are grouped: only the first one is set off by a blank
                        // line, and the rest follow on single newlines.
                        if (eol.isAutoResultsBlock()) {
                            addResultsLine(resultsSb, text, !hadAutoResultLines);
                            hadAutoResultLines = true;
                        } else {
                            addResultsLine(resultsSb, text, true);
                        }
                    } else {
                        // Without a popup, auto-results lines are dropped and only ordinary lines
                        // reach the message list.
                        if (!eol.isAutoResultsBlock()) {
                            mode.addMessage(text);
                        }
                    }
                } else {
                    log.debug("AI script text command: " + text);
                }
            } else if (c instanceof OptionButtonCommand) {
                OptionButtonCommand obc = (OptionButtonCommand) c;
                boolean hidden = obc.isHidden(getEngine(mode));
                // Hidden options get no button and do not count towards hadAnyButtons, so a block
                // whose options are all hidden still gets an OK button.
                if (!hidden) {
                    popup.addOptionButton(getEngine(mode), obc);
                    hadAnyButtons = true;
                }
            } else if (c instanceof EndCommand) {
                // Returns at once: later commands are skipped and the popup built so far is not
                // opened.
                return;
            } else if (c instanceof GameOverCommand) {
                GameOverCommand goc = (GameOverCommand) c;
                String resultText = " - Game over";
                // In dev mode the win flag is appended, so a flag X gives " - Game over(win:X)".
                if (SystemSettings.isDevEnable() && goc.getWinFlag() != null) {
                    resultText += "(win:" + goc.getWinFlag() + ")";
                }
                addResultsLine(resultsSb, resultText, !hadAutoResultLines);
                hadAutoResultLines = true;
                // An achievement is granted only when a helper exists and the command carries a
                // win flag; the loop keeps going after exitToMainMenu.
                AchievementHelper ah = mode.getAchievementHelper();
                if (ah != null && goc.getWinFlag() != null) {
                    ah.winGame(goc.getWinFlag());
                }
                mode.exitToMainMenu();
            } else if (c instanceof CancelEventCommand) {
                // Clears the completion flag set in the constructor so the event counts as not
                // done, then returns without showing anything.
                faction.undoEventCompletedFlag(startBlock.getId());
                return;
            } else if (c instanceof RefreshWorldCommand) {
                mode.fullRefresh();
            }
        }
        if (popup != null) {
            if (resultsSb.length() > 0) {
                popup.addText(resultsSb.toString());
            }
            // Without a visible option, the player needs an OK button to close the popup.
            if (!hadAnyButtons) {
                popup.addEndButton();
            }
            popup.openPopup();
        }
    }

  /**
   * Popup themed by /scriptEventPopup that holds the title, result text and buttons; it keeps the
   * mode so option buttons can run follow-up blocks in it.
   */
  static class ScriptEventPopup extends MultipleChoicePopup {
    private List<ShadedButton> buttons = new LinkedList<ShadedButton>();
    private final ScriptEvent se;
    private final StrategicMode owner;

    public ScriptEventPopup(StrategicMode owner, ScriptEvent se) {
      super(owner);
      setTheme("/scriptEventPopup");
      this.owner = owner;
      this.se = se;
    }

    public StrategicMode getMode() {
      return owner;
    }

    public void addOptionButton(ScriptEngine engine,
        OptionButtonCommand obc) {
      OptionButton ob = new OptionButton(owner, engine, se, this, obc);
      add(ob);
    }

    public void addEndButton() {
      ShadedButton b = new ShadedButton("OK");
      b.addCallback(new Runnable() {
        @Override
        public void run() {
          closePopup();
        }
      });
      add(b);
    }
  }

  /**
   * Button for one script option; the engine evaluates its label when the button is built, and a
   * click runs the option's block through the owning event.
   */
  static class OptionButton extends ShadedButton {
    public static final AnimationState.StateKey STATE_CHOSEN =
        AnimationState.StateKey.get("chosen");
    private final StrategicMode mode;
    private final ScriptEvent se;
    private final ScriptEventPopup popup;
    private final OptionButtonCommand obc;
    private boolean wasChosen = false;

    public OptionButton(StrategicMode mode, ScriptEngine engine,
        ScriptEvent se, ScriptEventPopup popup, OptionButtonCommand obc) {
      super(engine.evaluateString(obc.getLabel()));
      this.mode = mode;
      this.se = se;
      this.popup = popup;
      this.obc = obc;
      this.addCallback(new Runnable() {
        @Override
        public void run() {
          choiceCallback();
        }
      });
      update();
    }

    /**
     * Marks the button chosen and closes this popup before running the option block, so the
     * follow-up block builds its own popup (forcePopup is true) rather than adding to this one.
     */
    public void choiceCallback() {
      wasChosen = true;
      updateAnimationState();
      popup.closePopup();
      se.execScriptBlock(popup.getMode(), obc, true, false);
    }

    /**
     * A non-null deny tooltip both disables the button and becomes its tooltip, so the player sees
     * why the option is unavailable.
     */
    public void update() {
      String denyTooltip = obc.getDenyTooltip(se.getEngine(mode));
      setEnabled(denyTooltip == null);
      setTooltipContent(denyTooltip);
      updateAnimationState();
    }

    public void updateAnimationState() {
      de.matthiasmann.twl.AnimationState as = getAnimationState();
      as.setAnimationState(STATE_CHOSEN, wasChosen);
    }
  }

  @Override
  protected void writeAllValues(Writer w) throws IOException {
    // Only the type and start block id are written, so a saved event restarts from its start
    // block; the target is not written, and saving a retargeted event throws.
    writeValue(w, "type", getType().toString());
    writeValue(w, "eventId", startBlock.getId());
    if (target != null) {
      throw new RuntimeException(
          "Unable to save retargeted script event. Target was: "
              + target.toString());
    }
  }
}
