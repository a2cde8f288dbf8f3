/*
 * Shows an in-game console popup: a scrolling text area mirrors the shared DebugConsoleBuffer, and
 * a single-line edit field below it takes commands. Pressing return records the line in the
 * buffer's history and hands it to processCommand. That method matches the lower-cased first word
 * against a chain of built-in commands, most of which report through the logger, and passes
 * anything unmatched to the owning GameMode. The up and down keys walk the buffer's history using
 * lineNum, where -1 means the field is not showing a history entry. paintWidget reloads the text
 * from the buffer whenever it is dirty and scrolls to the bottom.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DebugConsoleBuffer;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SteamConnector;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TechTreeExport;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.IncVarCommand;
import com.torlelia.solarwar.gamedefs.script.RemoveVarCommand;
import com.torlelia.solarwar.gamedefs.script.SetVarCommand;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.Scrollbar;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugConsole extends ShadedPopupWindow {

	final static Logger log = Logger.getLogger(DebugConsole.class.getName());

	// reference to the main game mode (needed for passing through console
	// commands)
	private final GameMode owner;
	// scrollpane to hold the main console area
	private final ScrollPane scrollPane;
	// and the single-line edit field below it
	private final EditField editField;
	// and finally the text area that lives inside the scrollpane
	private final TextArea textArea;
	// textarea models
	private final SimpleTextAreaModel tam;
	// current line in command history
	private int lineNum = -1;

	/**
	 * Builds the widgets and seeds the text area with the buffer's current content. Clicking
	 * outside does not close the console, but escape does.
	 */
	public DebugConsole(final GameMode owner) {
		super(owner, false);
		this.owner = owner;
		setTheme("/debugconsole");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);
		textArea = new TextArea();
		textArea.setTheme("/consoletextarea");
		tam = new SimpleTextAreaModel();
		String initialText = DebugConsoleBuffer.getInstance().getContent();
		tam.setText(initialText);
		textArea.setModel(tam);
		textArea.setDefaultStyleSheet();
		scrollPane = new ScrollPane(textArea);
		scrollPane.setTheme("/scrollpane");
		scrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
		scrollPane.setExpandContentSize(true);
		// Scrollbar sizes are updated before the maximum is read, so the jump to the bottom uses
		// the range for the loaded text and the console opens on its newest lines.
		scrollPane.updateScrollbarSizes();
		Scrollbar vs = scrollPane.getVerticalScrollbar();
		vs.setValue(vs.getMaxValue());
		add(scrollPane);
		editField = new EditField();
		editField.setTheme("/editfield");
		editField.setMultiLine(false);
		editField.addCallback(new EditField.Callback() {
			public void callback(int key) {
				if (key == Event.KEY_RETURN) {
					// submitted a command via the enter key
					String text = editField.getText();
					// Empty submissions are ignored, so they neither enter the history nor reset
					// the history position.
					if (text.length() > 0) {
						// first clear the edit field
						editField.setText("");
						// add to the command history and reset line number
						DebugConsoleBuffer.getInstance().appendHistory(text);
						// Back to -1 so the next up key starts again from the newest history
						// entry.
						lineNum = -1;
						processCommand(text);
					}
				} else if (key == Event.KEY_UP) {
					// scroll backward through history
					if (DebugConsoleBuffer.getInstance().getHistoryLength() > 0) {
						// On entering history from the live line, typed but unsent text is saved
						// first so it is not lost, and the index then skips that saved entry. With
						// three past commands and text typed, the history grows to four and
						// lineNum becomes 2, the newest real command; with an empty field and
						// three commands, lineNum also becomes 2.
						if (lineNum == -1) {
							String text = editField.getText();
							if (text.length() > 0) {
								// if a command has been typed but not yet
								// executed save it to the history
								DebugConsoleBuffer.getInstance().appendHistory(
										text);
								lineNum = DebugConsoleBuffer.getInstance()
										.getHistoryLength() - 2;
							} else {
								// otherwise start with the most recent command
								lineNum = DebugConsoleBuffer.getInstance()
										.getHistoryLength() - 1;
							}
						} else if (lineNum > 0) {
							// At index 0 the position stays put, so repeated up presses keep
							// showing the oldest entry.
							lineNum--;
						}
						String text = DebugConsoleBuffer.getInstance()
								.getHistory(lineNum);
						editField.setText(text);
					}
				} else if (key == Event.KEY_DOWN) {
					// scroll forward through history
					if (lineNum == DebugConsoleBuffer.getInstance()
							.getHistoryLength() - 1) {
						// go to the most recent command but not into the
						// history
						lineNum = -1;
						// Leaving the newest entry clears the field rather than restoring any text
						// saved on the way up. With an empty history, length minus one is -1 and
						// equals the resting lineNum, so down also clears the field.
						editField.setText("");
					} else if (lineNum != -1) {
						lineNum++;
						editField.setText(DebugConsoleBuffer.getInstance()
								.getHistory(lineNum));
					}
				}
			}
		});
		// Passes keys the edit field leaves unhandled on to the callback above, which is where the
		// up and down history keys are read.
		editField.setForwardUnhandledKeysToCallback(true);
		add(editField);
	}

	/**
	 * On first placement the popup fills the screen less 40 in each dimension, e.g. 1880 by 1040
	 * on a 1920 by 1080 screen. The scroll pane gets the inner area minus a fixed 24-high strip at
	 * the bottom, and the edit field is placed in that strip at the pane's bottom edge.
	 */
	@Override
	protected void layout() {
		if (isInitialPlacement()) {
			// set popup position and size
			int screenWidth = SystemSettings.getInstance().getScreenWidth();
			int screenHeight = SystemSettings.getInstance().getScreenHeight();
			int width = (screenWidth - 40);
			int height = (screenHeight - 40);
			placePopup(width, height);
		}
		final int editFieldHeight = 24;
		scrollPane.setPosition(getInnerX(), getInnerY());
		scrollPane.setSize(getInnerWidth(), getInnerHeight() - editFieldHeight);
		// keep text area at (scroll pane width - scrollbar width)
		// otherwise a horizontal scroll bar appears
		int textWidth = scrollPane.getContentAreaWidth() - 30;
		// 30 of the content width is reserved for the vertical scrollbar; the clamp keeps a very
		// narrow pane from producing a negative width.
		if (textWidth < 0) {
			textWidth = 0;
		}
		// Both size and max size are pinned to the preferred height, so the text area is exactly
		// as tall as its content and the pane scrolls it.
		textArea.setSize(textWidth, textArea.getPreferredHeight());
		textArea.setMaxSize(textWidth, textArea.getPreferredHeight());
		editField.setPosition(getInnerX(), scrollPane.getBottom());
		editField.setSize(getInnerWidth(), editFieldHeight);
	}

	/**
	 * A key press counts as the console key if it is the grave key alone, or C together with
	 * either of two modifier bits. Only KEY_PRESSED events are tested, so key releases never
	 * match.
	 */
	public static boolean isConsoleKeyEvent(Event event) {
		if (event.getType() == Event.Type.KEY_PRESSED) {
			// check for tilde
			if (event.getKeyCode() == Event.KEY_GRAVE) {
				return true;
			}
			// otherwise check for modifier + C
			if (((event.getModifiers() & 4) != 0 || (event
					.getModifiers() & 0x20) != 0)
					&& event.getKeyCode() == Event.KEY_C) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A console key closes the popup and is reported as handled instead of being passed to the
	 * superclass handling.
	 */
	@Override
	protected boolean handleEventPopup(Event event) {
		boolean done = false;
		if (isConsoleKeyEvent(event)) {
			// consume and shut off console
			done = true;
			closePopup();
		} else {
			done = super.handleEventPopup(event);
		}
		return done;
	}

	/**
	 * While open, the text is reloaded only when the buffer reports a change, and then the view is
	 * rescrolled to the newest line. Keyboard focus is requested on every paint, so typed keys
	 * keep going to the edit field.
	 */
	@Override
	protected void paintWidget(GUI gui) {
		if (isOpen()) {
			if (DebugConsoleBuffer.getInstance().isDirty()) {
				tam.setText(DebugConsoleBuffer.getInstance().getContent());
				// scroll to bottom
				Scrollbar vs = scrollPane.getVerticalScrollbar();
				scrollPane.updateScrollbarSizes();
				vs.setValue(vs.getMaxValue());
			}
			editField.requestKeyboardFocus();
		}
		super.paintWidget(gui);
	}

	/**
	 * Branches are tried in order and each matching branch returns. A name whose guard fails (no
	 * world, cheats off, developer mode off) therefore falls through to the owner's processCommand
	 * and, if that also declines, is logged as unknown. Any exception from a branch, such as a
	 * non-numeric argument to buffer or upkeep, is caught at the end and logged rather than
	 * propagated.
	 */
	public void processCommand(String command) {
		// command parser
		// tokenize command string by spaces and extract the first (base
		// command)
		try {
			// Splits on single spaces, so repeated spaces produce empty arguments; e.g. "set  x 5"
			// gives set, "", x, 5.
			String[] args = command.split(" ");
			if (args.length <= 0) {
				// blank command: abort early
				return;
			}
			// The command is echoed into the buffer before it runs, so its output follows its own
			// line.
			DebugConsoleBuffer.getInstance().appendText("> " + command);
			// first arg is the base command
			args[0] = args[0].toLowerCase();
			// Only the command word was lower-cased; arguments keep their case.
			if (args[0].equals("test")) {
				// test command
				log.info("Console test command");
				return;
			} else if (args[0].equals("spam")) {
				for (int i = 1; i <= 50; i++) {
					log.info("Console spam test line " + i);
				}
				return;
			} else if (args[0].equals("ver")) {
				log.info(SystemSettings.getConsoleVersionInfoText());
				// exit
				return;
			} else if (args[0].equals("debugmsg")) {
				// toggle debug messages for all classes
				Logger main = Logger.getLogger("com.torlelia.solarwar");
				// Any level other than DEBUG, including an unset null level, switches the
				// package-wide logger to DEBUG. The debug line logged afterwards shows whether
				// debug output now appears.
				Level level = main.getLevel();
				if (level == Level.DEBUG) {
					log.info("Changing to INFO");
					main.setLevel(Level.INFO);
				} else {
					log.info("Changing to DEBUG");
					main.setLevel(Level.DEBUG);
				}
				log.debug("debug message test");
				return;
			} else if (args[0].equals("buffer")) {
				if (args.length > 1) {
					// A non-numeric limit throws from Integer.valueOf into the outer catch.
					// Without an argument, the current limit is only reported.
					int newBuffer = Integer.valueOf(args[1]);
					DebugConsoleBuffer.getInstance().setBufferLimit(newBuffer);
				}
				log.info("Buffer limit: "
						+ DebugConsoleBuffer.getInstance().getBufferLimit());
				return;
			} else if (args[0].equals("mode")) {
				log.info("Current game mode: "
						+ owner.getClass().getSimpleName());
				return;
			} else if (args[0].equals("quit")) {
				log.info("Console quit command received.");
				// Clears Game's static doRun flag instead of exiting here.
				Game.doRun = false;
				return;
			} else if (args[0].equals("load")) {
				if (args.length > 1) {
					String saveName = args[1];
					SaveAdapter.loadGame(saveName, null);
				} else {
					log.info("Syntax: load [name]");
				}
				return;
			} else if (args[0].equals("charbreakdown") && SystemSettings.isDevEnable() && owner.getWorld() != null) {
				Valuator<Nation> nations = new Valuator<Nation>();
				for (OfficerChar oc : owner.getWorld().getCharacters()) {
					Nation n = oc.getNation();
					nations.addValue(n, 1.0);
				}
				nations.debugDump();
				return;
			} else if (args[0].equals("list") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// Target names are matched ignoring case. The factions listing prints every
				// ordered pair, including each faction's relation to itself, so n factions give n
				// squared relation lines.
				if (args.length > 1) {
					String target = args[1];
					if (target.equalsIgnoreCase("ships")) {
						// list all ids of all units and ships
						for (Unit u : owner.getWorld().getUnits()) {
							String type = " (unit)";
							if (u instanceof Ship) {
								type = " (ship)";
							}
							log.info(u.getId() + " - " + u.getLabel() + type);
						}
					} else if (target.equalsIgnoreCase("factions")) {
						// list id and name of all factions, and
						// relations
						for (Faction f : owner.getWorld().getFactions()) {
							log.info(f.getId() + " - " + f.getName());
							for (Faction f2 : owner.getWorld().getFactions()) {
								Faction.Relation rel = f.getRelation(f2);
								log.info(" --> " + f2.getName() + " : "
										+ rel.toString());
							}
						}
					} else if (target.equalsIgnoreCase("factionvars")) {
						// list all faction vars
						for (Faction f : owner.getWorld().getFactions()) {
							log.info(f.getId() + " - " + f.getName() + ": ");
							for (String name : f.getFactionVars().keySet()) {
								log.info(name + " - "
										+ f.getFactionVars().get(name));
							}
						}
					} else {
						log.error("Unknown list target: " + target);
					}
				} else {
					log.error("Syntax: list [target]");
				}
				return;
			} else if (args[0].equals("get") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// try to get the value of a variable from the perspective of
				// the player
				try {
					// A missing variable name makes args[1] throw ArrayIndexOutOfBoundsException,
					// which is caught below as an incomplete command. The script engine gets the
					// player's faction in both faction slots, so the name is evaluated from the
					// player's side.
					World world = owner.getWorld();
					Faction playerFaction = world.getPlayerFaction(TurnController
							.getLocalPlayer());
					int argp = 1; // first argument after command
					String target = args[argp++];
					ScriptEngine se = new ScriptEngine(owner, owner.getWorld(), null,
							playerFaction, playerFaction);
					String result = se.evalVar(target);
					log.info("Result of (" + target + "): " + result);
				} catch (ArrayIndexOutOfBoundsException oobe) {
					// incomplete get command
					// abort command early
					log.info("Incomplete get command.");
					return;
				}
				return;
			} else if (args[0].equals("set") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// try to set the value of a variable from the perspective of
				// the player
				try {
					World world = owner.getWorld();
					Faction playerFaction = world.getPlayerFaction(TurnController
							.getLocalPlayer());
					int argp = 1; // first argument after command
					String target = args[argp++];
					String value = args[argp++];
					ScriptEngine se = new ScriptEngine(owner, owner.getWorld(), null,
							playerFaction, playerFaction);
					// The change is made by running a one-element list holding a SetVarCommand
					// through the script engine. Both name and value are required; otherwise
					// reading an argument throws and is reported as incomplete.
					SetVarCommand svc = new SetVarCommand();
					svc.setName(target);
					svc.setContent(value);
					Command cc = svc;
					se.runCommands(Collections.singletonList(cc));
					log.info("OK");
				} catch (ArrayIndexOutOfBoundsException oobe) {
					// incomplete set command
					// abort command early
					log.info("Incomplete set command.");
					return;
				}
				return;
			} else if (args[0].equals("inc") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// try to increment a numeric variable from the perspective of
				// the player
				try {
					World world = owner.getWorld();
					Faction playerFaction = world.getPlayerFaction(TurnController
							.getLocalPlayer());
					int argp = 1; // first argument after command
					String target = args[argp++];
					String value = args[argp++];
					ScriptEngine se = new ScriptEngine(owner, owner.getWorld(), null,
							playerFaction, playerFaction);
					// Same as set, but with an IncVarCommand whose content is the second argument.
					IncVarCommand ivc = new IncVarCommand();
					ivc.setName(target);
					ivc.setContent(value);
					Command cc = ivc;
					se.runCommands(Collections.singletonList(cc));
					log.info("OK");
				} catch (ArrayIndexOutOfBoundsException oobe) {
					// incomplete set command
					// abort command early
					log.info("Incomplete set command.");
					return;
				}
				return;
			} else if (args[0].equals("removevar") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// try to remove a var from the perspective of
				// the player
				try {
					World world = owner.getWorld();
					Faction playerFaction = world.getPlayerFaction(TurnController
							.getLocalPlayer());
					int argp = 1; // first argument after command
					String target = args[argp++];
					ScriptEngine se = new ScriptEngine(owner, owner.getWorld(), null,
							playerFaction, playerFaction);
					// Needs only the variable name, and runs a RemoveVarCommand the same way.
					RemoveVarCommand rvc = new RemoveVarCommand();
					rvc.setName(target);
					Command cc = rvc;
					se.runCommands(Collections.singletonList(cc));
					log.info("OK");
				} catch (ArrayIndexOutOfBoundsException oobe) {
					// incomplete set command
					// abort command early
					log.info("Incomplete set command.");
					return;
				}
				return;
			} else if (args[0].equals("exporttech")
					&& SystemSettings.isDevEnable()) {
				TechTreeExport.doExport();
				return;
			} else if (args[0].equals("researchall")
					&& owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// Each cheat toggle flips a World flag, then notifies the owner through
				// cheatsToggled before reporting the new value.
				owner.getWorld().setResearchAll(
						!owner.getWorld().getResearchAll());
				owner.cheatsToggled();
				log.info("Researchall: "
						+ String.valueOf(owner.getWorld().getResearchAll()));
				return;
			} else if (args[0].equals("buildall") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				owner.getWorld().setBuildAll(!owner.getWorld().getBuildAll());
				owner.cheatsToggled();
				log.info("Buildall: "
						+ String.valueOf(owner.getWorld().getBuildAll()));
				return;
			} else if (args[0].equals("nofog") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				owner.getWorld().setNoFog(!owner.getWorld().getNoFog());
				owner.cheatsToggled();
				log.info("No fog: "
						+ String.valueOf(owner.getWorld().getNoFog()));
				return;
			} else if (args[0].equals("god") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				owner.getWorld().setGodMode(!owner.getWorld().getGodMode());
				owner.cheatsToggled();
				log.info("God mode: "
						+ String.valueOf(owner.getWorld().getGodMode()));
				return;
			} else if (args[0].equals("fishbowl") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				owner.getWorld().setFishbowl(!owner.getWorld().getFishbowl());
				owner.cheatsToggled();
				log.info("Fishbowl mode: "
						+ String.valueOf(owner.getWorld().getFishbowl()));
				return;
			} else if (args[0].equals("joshua") && owner.getWorld() != null && !SystemSettings.isDemoMode()) {
				// toggle cheat menu (for playtesting)
				owner.getWorld().setCheatsEnabled(
						!owner.getWorld().getCheatsEnabled());
				// Also unavailable in demo mode. Every toggle clears the minimum difficulty to
				// null, whether cheats end up on or off.
				owner.getWorld().setMinDifficulty(null);
				owner.cheatsToggled();
				if (owner.getWorld().getCheatsEnabled()) {
					log.info("Cheats enabled");
				} else {
					log.info("Cheats disabled");
				}
				return;
			} else if (args[0].equals("upkeep") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// calculate upkeep for the current player
				World world = owner.getWorld();
				Faction f = null;
				// With an id argument, the faction is found by a linear search over the world's
				// factions. An unmatched id logs an error and stops, and a non-numeric id throws
				// into the outer catch. Without an argument, the local player's faction is used.
				if (args.length != 1) {
					long id = Long.valueOf(args[1]);
					for (Faction faction : world.getFactions()) {
						if (id == faction.getId()) {
							f = faction;
							break;
						}
					}
					if (f == null) {
						// faction not found
						log.error("Unknown faction id: " + id);
						return;
					}
				} else {
					f = world.getPlayerFaction(TurnController.getLocalPlayer());
				}
				StringBuilder sb = new StringBuilder();
				Map<Resource.Type, Double> total = f.getDailyBuildingUpkeep();
				sb.append("\nBuilding upkeep (per month):");
				for (Resource.Type t : total.keySet()) {
					sb.append("\n");
					double d = total.get(t);
					// A null resource type key is labelled as Production.
					if (t != null) {
						sb.append(t.getLabel());
					} else {
						sb.append("Production");
					}
					sb.append(": ");
					// Daily figures are scaled by 30 to give the monthly number shown, e.g. 1.5
					// per day becomes 45.
					sb.append(Util.df2.format(d * 30));
				}
				total = f.getDailyFleetResupplyNeed();
				sb.append("\nFleet upkeep (per month):");
				for (Resource.Type t : total.keySet()) {
					sb.append("\n");
					double d = total.get(t);
					if (t != null) {
						sb.append(t.getLabel());
					} else {
						sb.append("Production");
					}
					sb.append(": ");
					sb.append(Util.df2.format(d * 30));
				}
				log.info(sb.toString());
				return;
			} else if (args[0].equals("repaircost") && owner.getWorld() != null
					&& owner.getWorld().getCheatsEnabled()) {
				// calculate total repair cost for the current player
				World world = owner.getWorld();
				Faction f = null;
				if (args.length != 1) {
					long id = Long.valueOf(args[1]);
					for (Faction faction : world.getFactions()) {
						if (id == faction.getId()) {
							f = faction;
							break;
						}
					}
					if (f == null) {
						// faction not found
						log.error("Unknown faction id: " + id);
						return;
					}
				} else {
					f = world.getPlayerFaction(TurnController.getLocalPlayer());
				}
				StringBuilder sb = new StringBuilder();
				// The total comes from the faction's own calculation. The per-unit breakdown below
				// recomputes repair cost separately for display, so its running figure can be
				// compared with this total.
				double need = f.getDailyFleetRepairNeed();
				sb.append("Total: ");
				sb.append(Util.df2.format(need));
				sb.append("\n");
				// now rerun in debug info mode:
				double total = 0.0;
				// Every fleet gets a header line. Only fleets owned by the chosen faction, at a
				// known location with a positive maximum repair, get per-unit figures.
				for (Fleet fleet : world.getFleets()) {
					sb.append(" - FLEET " + fleet.getName() + ":\n");
					// The admiral discount scales cost down, e.g. a discount of 0.2 gives a
					// multiplier of 0.8.
					double multiplier = 1.0 - fleet.getAdmiralResupplyDiscount();
					if (fleet.getOwner() == f) {
						Location l = world.getLocationForFleet(fleet);
						if (l != null) {
							double maxDailyRepair = f.getMaxRepairEffect(l);
							double localRepair = l.getRepairRate();
							if (maxDailyRepair > 0) {
								for (Unit u : fleet.getUnits()) {
									sb.append("Unit " + u.getLabel() + " : ");
									if (u instanceof Ship) {
										Ship s = (Ship) u;
										Ship.RepairType rType = Ship.RepairType.SPACE;
										if (localRepair > 0) {
											rType = Ship.RepairType.DOCK;
										}
										double totalWork = s.getTotalRepairNeedBase(rType);
										// A positive local repair rate selects dock repair;
										// otherwise space repair is used. Each ship adds the
										// smaller of its needed work and the maximum daily repair,
										// times the multiplier. For example, a need of 50 against
										// a maximum of 30 with multiplier 0.8 adds 24 to the
										// running total shown after the arrow.
										if (totalWork > maxDailyRepair) {
											// limited by industry
											total += maxDailyRepair
													* multiplier;
											sb.append(Util.df2
													.format(maxDailyRepair
															* multiplier)
													+ " --> "
													+ Util.df2.format(total));
										} else {
											// limited by available structural
											// damage
											total += totalWork
													* multiplier;
											sb.append(Util.df2.format(totalWork
													* multiplier)
													+ " --> "
													+ Util.df2.format(total));
										}
										sb.append("\n");
									}
								}
							}
						}
					}
				}
				log.info(sb.toString());
				return;
			} else if (args[0].equals("mainmenu")) {
				// quit to main menu
				closePopup();
				// The popup is closed before the owner leaves for the main menu.
				owner.exitToMainMenu();
				return;
			} else if (args[0].equals("fps")) {
				// display frames per second in debug info
				SystemSettings.getInstance().setShowFps(
						!SystemSettings.getInstance().isShowFps());
				return;
			} else if (args[0].equals("disablesaveversioncheck")) {
				SystemSettings.getInstance().setDisableSaveVersionCheck(
						!SystemSettings.getInstance().isDisableSaveVersionCheck());
				// The setting stores whether the check is disabled, so its negation is logged,
				// i.e. whether the check is active.
				log.info("Save version check: "
						+ String.valueOf(!SystemSettings.getInstance()
								.isDisableSaveVersionCheck()));
				return;
			} else if (args[0].equals("steam")	
					&& SystemSettings.isDevEnable()
					&& SystemSettings.isSteamworks()) {
				SteamConnector.getInstance().consoletest(args[1]);
				return;
			} // other commands
			else if (args[0].equals("tonnage")
					&& SystemSettings.isDevEnable()) {
				// Sums the current mass of every unit in every fleet per owning faction and logs
				// the totals in the Valuator's sorted key order. Inside the loop, the local owner
				// variable shadows the owner field.
				Valuator<Faction> tons = new Valuator<Faction>();
				for (Fleet f : owner.getWorld().getFleets()) {
					Faction owner = f.getOwner();
					for (Unit u : f.getUnits()) {
						double mass = u.getCurrentMass();
						tons.addValue(owner, mass);
					}
				}
				for (Faction f : tons.getSortedKeys()) {
					log.info("Faction " + f.getName() + ": "
							+ Util.df1.format(tons.getTotalValue(f))
							+ " tons");
				}
				return;
			}
			// Anything not handled above is offered to the game mode with the full argument array;
			// a false return means neither side recognised it.
			if (!owner.processCommand(args)) {
				// command not recognized by the owner game mode either
				// therefore unknown
				log.error("Unknown command: " + args[0]);
			}
			return;
		} catch (Exception e) {
			log.error("Exception while processing console command.", e);
			return;
		}

	}
}
