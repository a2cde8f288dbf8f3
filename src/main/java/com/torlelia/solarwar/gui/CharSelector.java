/*
 * Popup that lists a faction's officers in a two-column table and either assigns the picked
 * officer to the slot behind an owning CharButton or, with no owner button, shows every living
 * officer for browsing and editing. A sort button rebuilds the comparator; updateModel then
 * refills the table model. The cell renderer builds a portrait button and an action box for each
 * row, and those widgets call back into the selector through charSelected, refreshChar and
 * addNewChar. Shared state is the slot, the faction, a per-popup assignment cache and a static
 * swap flag. Opening the popup adds a UI pause to the game mode and closing it removes the pause,
 * refreshes the owner button and notifies the mode.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.CharComparator;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.Alignment;
import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CharSelector extends ShadedPopupWindow {

	static final Logger log = Logger.getLogger(CharSelector.class.getName());

	/**
	 * Class for ShadedTable cell renderer.  We want the CharSelectorButton to
	 * be the same line height each time, if possible, so we use this class just
	 * to pick the height.  This allows variable-size labels in character
	 * buttons that are different heights due to extra lines as long as at least
	 * one character has that many lines.
	 */
	static class CharSelectorCellRenderer
	implements TableBase.CellWidgetCreator {
		/**
		 * Themed row height, 10 if the theme omits it. It is used both as the preferred height and
		 * as the height positionWidget forces on every cell widget, so all rows come out the same
		 * height.
		 */
		private int editFieldHeight = 10;
		/**
		 * model, row and column keep the values from the latest setCellData call, and updateWidget
		 * reads them, so the table must call setCellData for a cell before updateWidget.
		 */
		private OfficerChar model = null;
		private final CharSelector selector;
		private int row = 0;
		private int column = 0;

		public CharSelectorCellRenderer(CharSelector selector) {
			this.selector = selector;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "CharSelectorCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			this.row = row;
			this.column = column;
			// Anything that is not an OfficerChar, such as a NullChar placeholder, leaves model
			// null, and the widgets show that as the empty choice.
			if (data instanceof OfficerChar) {
				model = (OfficerChar)data;
			} else {
				model = null;
			}
		}

		@Override
		public int getColumnSpan() {
			return 1;
		}

		@Override
		public int getPreferredHeight() {
			return editFieldHeight;
		}

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height,
				boolean isSelected) {
			// No shared render widget is given; every cell gets its own live widget from
			// updateWidget instead.
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {
			// Column 0 gets a portrait button and every other column an action box. The cast
			// assumes the table hands back the widget this method built for the same column; null
			// means a fresh one is made.
			if (column == 0) {
				// Character column
				CharSelectorButton button =
						(CharSelectorButton)existingWidget;
				if (button == null) {
					button = new CharSelectorButton(selector);
				}
				button.setCharacter(model);
				return button;
			} else {
				// Action buttons
				CharActionBox cab = (CharActionBox)existingWidget;
				if (cab == null) {
					cab = new CharActionBox(selector);
				}
				cab.setCharacter(model, row);
				return cab;
			}
		}

		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			// Width follows the column, but height ignores h and uses editFieldHeight.
			widget.setSize(w, editFieldHeight);
		}
	}

	/**
	 * Custom subclass of a Widget for rendering characters - copes graphics and
	 * text.
	 */
	static class CharSelectorButton extends ShadedButton {

		/** Pixel size of inner image.*/
		private static final int charSize = 50;

		/** Pixel size of background image.*/
		private static final int bgSize = 56;

		/** Space in pixels between image and text.*/
		private static final int spacing = 5;

		/** Color for unique character background blending.*/
		private static final Color colorUnique = new Color(
				(byte)255, (byte)225, (byte)64, (byte)255);

		/** Color for signature character background blending.*/
		private static final Color colorSignature = new Color(
				(byte)255, (byte)200, (byte)200, (byte)255);

		/**
		 * Used for click callbacks and for reading the slot, ship, mode and assignments while
		 * building the label.
		 */
		private final CharSelector selector;

		/** Character represented.*/
		private OfficerChar character;

		public CharSelectorButton(CharSelector selector) {
			this.selector = selector;
			setTheme("/charselectorbutton");
			setClip(true);
			addCallback(new Runnable() {
				@Override
				public void run() {
					// Reports this button's character to the selector, which may be null for the
					// empty-choice row.
					pressed();
				}
			});
		}

		private void pressed() {
			selector.charSelected(character);
		}

		@Override
		protected int computeTextX() {
			// Text starts past the 56-pixel background box and the 5-pixel gap.
			// computePositionX(2, 0) gives 0, 1 or 2 for left, centre or right, so pos/2 is the
			// share of leftover width added. Example: inner width 300, text width 100, leftover
			// 300-100-56-5 = 139; centred text moves right by 139*1/2 = 69.
			int x = getInnerX() + bgSize + spacing;
			int pos = getAlignment().computePositionX(2, 0);
			if(pos > 0) {
				return x + ((getInnerWidth() - computeTextWidth()
						- bgSize - spacing) * pos / 2);
			}
			return x;
		}

		@Override
		protected void paintWidget(GUI gui) {
			// Do the default button text and clickable/graphic area.
			super.paintWidget(gui);

			int xPos = getInnerX();
			// Vertically centres the 56-pixel image box inside the button's inner height.
			int yPos = getInnerY() + (getInnerHeight() - bgSize)/2;

			// The empty-choice row draws the "char_unknown" sprite with no background.
			String spriteName = "char_unknown";
			String bgName = null;
			if (character != null) {
				spriteName = character.getEffectiveSpriteName();
				bgName = character.getEffectiveBGSpriteName();
			}

			// The background is painted before the portrait, so the portrait lands on top. Both
			// use the same anchor half a box in from the inner corner, the background at 56 pixels
			// and the portrait at 50.
			if (bgName != null) {
				Sprite bgSprite = SpriteRegistry.get(bgName);
				bgSprite.draw(
						xPos + bgSize/2,
						yPos + bgSize/2,
						0,
						true,
						true,
						bgSize,
						bgSize);
			}

			Sprite charSprite = SpriteRegistry.get(spriteName);
			charSprite.draw(
					xPos + bgSize/2,
					yPos + bgSize/2,
					0,
					true,
					true,
					charSize,
					charSize);
		}


		public OfficerChar getCharacter() {
			return character;
		}

		/**
		 * Set the character viewed by this widget.  Take the given data and
		 * just put it on a button.
		 */
		public void setCharacter(OfficerChar character) {
			this.character = character;
			if (character != null) {
				// A disqualification is only checked when a slot is being filled; in
				// all-characters mode dqReason stays null.
				String dqReason = null;
				if (selector.getSlot() != null) {
					dqReason = character.getDisqualificationReason(
							selector.getShip(),
							selector.getSlot());
				}

				StringBuilder sb = new StringBuilder();
				sb.append(character.getLabel());
				sb.append("\n");
				// The second line shows the slot's main skill and its value; a captain slot also
				// shows navigation, tactical and engineering. With no slot, leadership,
				// navigation, tactical and engineering are all shown.
				if (selector.getSlot() != null) {
					sb.append(selector.getSlot().getMainSkill().getLabel());
					sb.append(": ");
					sb.append(character.getSkill(
							selector.getSlot().getMainSkill()));

					if (selector.getSlot() == Ship.Slot.CAPTAIN) {
						sb.append(" (N:");
						sb.append(character.getSkill(OfficerChar.Skill.NAVIGATION));
						sb.append(" T:");
						sb.append(character.getSkill(OfficerChar.Skill.TACTICAL));
						sb.append(" E:");
						sb.append(character.getSkill(OfficerChar.Skill.ENGINEERING));
						sb.append(")");
					}
				} else {
					sb.append(" L:");
					sb.append(character.getSkill(OfficerChar.Skill.LEADERSHIP));
					sb.append(" N:");
					sb.append(character.getSkill(OfficerChar.Skill.NAVIGATION));
					sb.append(" T:");
					sb.append(character.getSkill(OfficerChar.Skill.TACTICAL));
					sb.append(" E:");
					sb.append(character.getSkill(OfficerChar.Skill.ENGINEERING));
				}
				// Plain assignment mode appends the disqualification reason, if any.
				// All-characters and swap modes append where the character currently serves, read
				// through the selector's assignment cache.
				if (!selector.isAllCharsMode() && !selector.isSwapMode()) {
					// If we're just looking for an assignment, display
					// reason for disqualification or just leave blank if
					// this char is suitable.
					if (dqReason != null) {
						sb.append("\n");
						sb.append(dqReason);
					}
				} else {
					// If we're just viewing all characters, give the
					// assignment.
					Object assign = selector.getAssignment(character);
					if (assign != null) {
						if (assign instanceof Location) {
							Location loc = (Location)assign;
							sb.append("\nBase: " + loc.getLabel());
						} else if (assign instanceof Ship) {
							Ship ship = (Ship)assign;
							Ship.Slot slot = null;
							// Finds which slot of the ship holds this exact character, by
							// identity. If none matches, only the ship name is shown.
							for (Ship.Slot s: ship.getType().getSlots()) {
								if (ship.getCharacter(s) == character) {
									slot = s;
									break;
								}
							}
							if (slot != null) {
								sb.append("\n"
										+ slot.getLabel()
										+ " on "
										+ ship.getLabel());
							} else {
								sb.append("\non "
										+ ship.getLabel());
							}
						} else if (assign instanceof Fleet) {
							Fleet fleet = (Fleet)assign;
							sb.append("\nFleet: "
									+ fleet.getName());
						}
					}
				}
				setText(sb.toString());
				setTooltipContent(
						new CharTooltip(character, null, null, null, null));
				// Only selectable when a slot is being filled and the character qualifies, so
				// all-characters rows are display only.
				setEnabled(
						selector.getSlot() != null && dqReason == null);
			} else {
				setText("(no character)");
				setTooltipContent(
						new CharTooltip(null, null, null, null, null));
				// The empty choice is always enabled; clicking it passes null to charSelected,
				// which clears the slot.
				setEnabled(true);
			}
		}

		@Override
		protected boolean handleEvent(Event evt) {
			// Report mouse hover events as handled while visible so the
			// tooltip stays up as the mouse moves over this control.
			boolean original = super.handleEvent(evt);
			if (isVisible()
					&& (evt.getType() == Event.Type.MOUSE_ENTERED
							|| evt.getType() == Event.Type.MOUSE_EXITED
							|| evt.getType() == Event.Type.MOUSE_MOVED)) {
				return true;
			}
			return original;
		}

		@Override
		protected Color getBGColor() {
			// Only UNIQUE and SIGNATURE talents get a tint. Every other character and the empty
			// row return null.
			if (character == null) {
				return null;
			}

			if (character.getTalent() == OfficerChar.Talent.UNIQUE) {
				return colorUnique;
			} else if (character.getTalent() == OfficerChar.Talent.SIGNATURE) {
				return colorSignature;
			}
			return null;
		}
	}

	/**
	 * Per-row strip of promote, draft, rename and go-to buttons. Rename and go-to visibility is
	 * fixed at construction from all-characters mode.
	 */
	static class CharActionBox extends BoxLayout {

		private final CharSelector selector;

		private final CharPromoteButton promoteButton;

		private final CharRenameButton renameButton;

		private final CharDraftButton draftButton;

		private final GotoButton gotoButton;

		public CharActionBox(CharSelector selector) {
			setTheme("/undecoratedboxlayout");
			this.selector = selector;
			promoteButton = new CharPromoteButton(selector);
			add(promoteButton);
			draftButton = new CharDraftButton(selector);
			add(draftButton);
			renameButton = new CharRenameButton(selector);
			renameButton.setVisible(selector.isAllCharsMode());
			renameButton.setEnabled(selector.isAllCharsMode());
			add(renameButton);
			gotoButton = new GotoButton(selector);
			gotoButton.setVisible(selector.isAllCharsMode());
			gotoButton.setEnabled(selector.isAllCharsMode());
			add(gotoButton);
		}

		public void setCharacter(OfficerChar character, int row) {
			promoteButton.setCharacter(character, row);
			renameButton.setCharacter(character, row);
			
			// Draft is shown only on a row with no character, which only the empty-choice row has.
			// All-characters mode adds no such row, so drafting is offered only while assigning.
			draftButton.setStatus(character == null, row);
			
			// Go-to status changes only in all-characters mode, where it is shown just for
			// characters missing from the unassigned list. Otherwise it keeps its hidden, disabled
			// state from the constructor.
			if (selector.isAllCharsMode()) {
				if (character != null) {
					if (selector.getFaction().getUnassignedCharacters().
							contains(character)) {
						gotoButton.setStatus(false, character);
					} else {
						gotoButton.setStatus(true, character);
					}
				} else {
					gotoButton.setStatus(false, null);
				}
			}
		}

		@Override
		public void layout() {
			// The box layout runs first, then each button is repositioned by hand, 8 pixels apart
			// and vertically centred. In assignment mode draft and promote take the same spot;
			// they never show together, because draft needs a null character and promote hides on
			// null.
			super.layout();
			if (!selector.isAllCharsMode()) {
				draftButton.setPosition(getInnerX() + 8,
						getInnerY() + (getInnerHeight()/2 - draftButton.getHeight()/2));
				promoteButton.setPosition(getInnerX() + 8,
						getInnerY() + (getInnerHeight()/2 - promoteButton.getHeight()/2));
			} else {
				// In all-characters mode the row reads go-to, rename, promote from left to right,
				// with draft sharing the first spot.
				draftButton.setPosition(getInnerX() + 8,
						getInnerY() + (getInnerHeight()/2 - draftButton.getHeight()/2));
				gotoButton.setPosition(getInnerX() + 8,
						getInnerY() + (getInnerHeight()/2 - gotoButton.getHeight()/2));
				renameButton.setPosition(gotoButton.getRight() + 8,
						getInnerY() + (getInnerHeight()/2 - renameButton.getHeight()/2));
				promoteButton.setPosition(renameButton.getRight() + 8,
						getInnerY() + (getInnerHeight()/2 - promoteButton.getHeight()/2));
			}
		}
	}

	static class CharDraftButton extends ShadedButton implements Runnable {

		private final CharSelector selector;
		private int row;

		public CharDraftButton(CharSelector selector) {
			this.selector = selector;
			setTheme("/button");
			setAlignment(Alignment.CENTER);
			addCallback(this);
			setText("Draft new officer");
			setEnabled(false);
		}

		public void setStatus(boolean visible, int row) {
			this.row = row;
			if (!visible) {
				setVisible(false);
				setEnabled(false);
			} else {
				setVisible(true);
				setEnabled(true);
				updateTooltipContent();
			}
		}

		private void updateTooltipContent() {
			StringBuilder sb = new StringBuilder();
			sb.append("This will reduce your recruitment quality from ");
			// The tooltip previews the pool losing a tenth of itself, for example 80 shown as
			// dropping to 72. The clamp at zero only matters if the pool is already negative.
			double pool = selector.getFaction().getRecruitmentPool();
			sb.append(Util.df0.format(pool));
			sb.append(" to ");
			pool -= (pool / 10);
			if (pool < 0) {
				pool = 0.0;
			}
			sb.append(Util.df0.format(pool));
			setTooltipContent(sb.toString());
		}

		@Override
		public void run() {
			Faction f = selector.getFaction();
			OfficerChar oc = OfficerChar.generateDraft(f.getWorld(), f);
			selector.addNewChar(oc);
			// The tooltip is recomputed from the faction's pool after the draft, so the next
			// preview starts from the current value. addNewChar places the new officer just below
			// the empty-choice row.
			updateTooltipContent();
		}
	}

	static class GotoButton extends ShadedButton implements Runnable {

		private final CharSelector selector;

		private OfficerChar oc = null;

		public GotoButton(CharSelector selector) {
			this.selector = selector;
			setTheme("/button");
			setAlignment(Alignment.CENTER);
			addCallback(this);
			setText("Go to assignment");
			setEnabled(false);
		}

		public void setStatus(boolean visible, OfficerChar oc) {
			this.oc = oc;
			if (!visible) {
				setVisible(false);
				setEnabled(false);
			} else {
				setVisible(true);
				setEnabled(true);
			}
		}

		@Override
		public void run() {
			// Acts only in StrategicMode and only for a character. A base (Location) assignment
			// leads to no action.
			if (oc != null && selector.getMode() instanceof StrategicMode) {
				// Close the char view and open the normal stack.
				StrategicMode sm = (StrategicMode)selector.getMode();
				Object assign = selector.getAssignment(oc);
				if (assign instanceof Ship) {
					Ship assignShip = (Ship)assign;
					// For a ship: select it, call closeAllPopups(false), then open a centred
					// ScanPopup whose control flags follow whether the ship's owner is locally
					// controllable.
					sm.unitSelected(assignShip);
					
					GameMode mode = selector.getMode();
					mode.closeAllPopups(false);

					boolean fullControl = assignShip.getOwner()
							.isLocalControllable();

					ScanPopup popup = new ScanPopup(
							mode, assignShip, false, fullControl, fullControl, false);
					popup.openPopupCentered();
				} else if (assign instanceof Fleet) {
					Fleet assignFleet = (Fleet)assign;
					// For a fleet: select it and close popups, with no scan popup.
					sm.fleetSelected(assignFleet, true);
					GameMode mode = selector.getMode();
					mode.closeAllPopups(false);
				}
			}
		}
	}

	static class CharPromoteButton extends ShadedButton implements Runnable {

		private final CharSelector selector;
		private OfficerChar character;
		private int row;

		public CharPromoteButton(CharSelector selector) {
			this.selector = selector;
			setTheme("/button");
			setAlignment(Alignment.CENTER);
			addCallback(this);
			setEnabled(false);
		}

		public void setCharacter(OfficerChar character, int row) {
			this.character = character;
			this.row = row;
			if (character == null) {
				setVisible(false);
				setEnabled(false);
			} else {
				// Hidden and disabled when the character does not allow promotion.
				setVisible(character.allowsPromotion());
				setEnabled(character.allowsPromotion());
				if (character.allowsFreePromotion()) {
					setText("Promote");
					setTooltipContent("Ready for promotion.");
				} else {
					// An early promotion costs 1 percent of leadership per point of grade
					// experience short of the cost. Example: grade XP 20, cost 50, so newGradeXp
					// is -30 and the multiplier 0.7; leadership 40 becomes 28, and the label reads
					// "-12 leadership".
					int newGradeXp = character.getGradeXp()
							- character.getPromotionCost();
					double multiplier = 1.0 + newGradeXp * 0.01;
					int newSkill = (int)(character.getSkill(OfficerChar.Skill.LEADERSHIP)
							* multiplier);
					int difference = character.getSkill(OfficerChar.Skill.LEADERSHIP)
							- newSkill;
					setText("Promote\n(-" + difference + " leadership)");
					setTooltipContent("This character has insufficient "
							+ "experience in grade and will suffer a "
							+ "permanent leadership penalty if promoted now.");
				}
			}
		}

		@Override
		public void run() {
			// After promoting, refreshChar rebuilds this row's text and buttons and tells the mode
			// that character data changed.
			character.promote();
			selector.refreshChar(character);
		}
	}

	static class CharRenameButton extends ShadedButton implements Runnable {

		private final CharSelector selector;
		private OfficerChar character;
		private int row;

		public CharRenameButton(CharSelector selector) {
			this.selector = selector;
			setTheme("/button");
			setAlignment(Alignment.CENTER);
			addCallback(this);
			setText("Rename");
			setEnabled(false);
		}

		public void setCharacter(OfficerChar character, int row) {
			this.character = character;
			this.row = row;
			if (character == null) {
				setVisible(false);
				setEnabled(false);
			} else {
				boolean changeAllowed = true;
				// Characters with UNIQUE or SIGNATURE talent keep their names: the button stays
				// visible in all-characters mode but disabled, with an explanatory tooltip.
				if (character.getTalent() == OfficerChar.Talent.UNIQUE
						|| character.getTalent() == OfficerChar.Talent.SIGNATURE) {
					changeAllowed = false;
				}
				setVisible(selector.isAllCharsMode());
				setEnabled(changeAllowed && selector.isAllCharsMode());
				if (changeAllowed) {
					setTooltipContent(null);
				} else {
					setTooltipContent("This service record can only be updated"
							+ " by filing form A-241/BIS");
				}
			}
		}

		@Override
		public void run() {
			// Opens the modal rename form for this row's character, with the selector as owner so
			// the row is refreshed on save.
			CharRenamePopup crp = new CharRenamePopup(
					selector.getMode(), selector, character);
			crp.openPopupCentered();
		}
	}

	/**
	 * Modal form that edits the given name, nickname and family name stored in the character's
	 * vars map.
	 */
	static class CharRenamePopup extends ShadedPopupWindow {
		private final CharSelector owner;

		private final Label firstPromptLabel;
		private final Label nickPromptLabel;
		private final Label lastPromptLabel;

		private final EditField firstEditField;
		private final EditField nickEditField;
		private final EditField lastEditField;

		private final ShadedButton okButton;
		private final ShadedButton cancelButton;

		private final OfficerChar oc;

		public CharRenamePopup(GameMode mode, CharSelector owner,
				OfficerChar oc) {
			super(mode, owner);
			setTheme("/multipleChoicePopup");
			this.owner = owner;
			this.oc = oc;

			setCloseOnClickedOutside(false);
			setCloseOnEscape(true);
			setModal(true);

			// A missing name var is shown as an empty field.
			String firstName = oc.getCharacterVars().get("firstName");
			if (firstName == null) {
				firstName = "";
			}
			String nickName = oc.getCharacterVars().get("nickName");
			if (nickName == null) {
				nickName = "";
			}
			String lastName = oc.getCharacterVars().get("lastName");
			if (lastName == null) {
				lastName = "";
			}

			// Shared by all three fields: Return in any of them saves and closes, and Escape
			// closes without saving.
			EditField.Callback commonCallback = new EditField.Callback() {
				@Override
				public void callback(int key) {
					if (key == Event.KEY_RETURN) {
						finishRename();
						closePopup();
					} else if (key == Event.KEY_ESCAPE) {
						closePopup();
					}
				}
			};

			firstPromptLabel = new Label("Given Name:");
			add(firstPromptLabel);

			firstEditField = new EditField();
			firstEditField.setTheme("/editfield");
			firstEditField.setText(firstName);
			firstEditField.addCallback(commonCallback);
			add(firstEditField);

			nickPromptLabel = new Label("Nickname:");
			add(nickPromptLabel);

			nickEditField = new EditField();
			nickEditField.setTheme("/editfield");
			nickEditField.setText(nickName);
			nickEditField.addCallback(commonCallback);
			add(nickEditField);

			lastPromptLabel = new Label("Family Name:");
			add(lastPromptLabel);

			lastEditField = new EditField();
			lastEditField.setTheme("/editfield");
			lastEditField.setText(lastName);
			lastEditField.addCallback(commonCallback);
			add(lastEditField);

			okButton = new ShadedButton("OK");
			okButton.addCallback(new Runnable() {
				@Override
				public void run() {
					finishRename();
					closePopup();
				}
			});
			add(okButton);

			cancelButton = new ShadedButton("Cancel");
			cancelButton.addCallback(new Runnable() {
				@Override
				public void run() {
					closePopup();
				}
			});
			add(cancelButton);
		}

		public void finishRename() {
			String firstName = firstEditField.getText().trim();
			// Names are trimmed. An empty given or family name becomes "[redacted]", while an
			// empty nickname is stored as it is. Example: "  " trims to "", so "[redacted]" is
			// saved.
			if (firstName.length() < 1) {
				firstName = "[redacted]";
			}
			String nickName = nickEditField.getText().trim();
			String lastName = lastEditField.getText().trim();
			if (lastName.length() < 1) {
				lastName = "[redacted]";
			}
			// The vars are written first, then mergeName rebuilds the character's name from them,
			// then refreshChar redraws its row.
			oc.getCharacterVars().put("firstName", firstName);
			oc.getCharacterVars().put("lastName", lastName);
			oc.getCharacterVars().put("nickName", nickName);
			oc.mergeName();
			owner.refreshChar(oc);
		}

		@Override
		public void closePopup() {
			super.closePopup();
		}

		@Override
		public boolean openPopup() {
			return super.openPopup();
		}

		@Override
		protected void layout() {
			// Fixed 380 by 235 window centred on the screen rather than on the owner. Each field
			// is 26 pixels high, 4 pixels below its label; OK sits 110 pixels in from the right
			// and 35 up from the bottom, with Cancel 12 pixels to its right.
			int screenWidth = SystemSettings.getInstance().getScreenWidth();
			int screenHeight = SystemSettings.getInstance().getScreenHeight();

			int width = 380;
			int height = 235;

			setPosition((screenWidth - width)/2, (screenHeight - height)/2);
			setSize(width, height);

			firstPromptLabel.setPosition(getInnerX() + 10,
					getInnerY() + 4);
			firstPromptLabel.adjustSize();
			firstEditField.setPosition(getInnerX() + 10,
					firstPromptLabel.getBottom() + 4);
			firstEditField.setSize(getInnerWidth() - 20, 26);

			nickPromptLabel.setPosition(getInnerX() + 10,
					firstEditField.getBottom() + 4);
			nickPromptLabel.adjustSize();
			nickEditField.setPosition(getInnerX() + 10,
					nickPromptLabel.getBottom() + 4);
			nickEditField.setSize(getInnerWidth() - 20, 26);

			lastPromptLabel.setPosition(getInnerX() + 10,
					nickEditField.getBottom() + 4);
			lastPromptLabel.adjustSize();
			lastEditField.setPosition(getInnerX() + 10,
					lastPromptLabel.getBottom() + 4);
			lastEditField.setSize(getInnerWidth() - 20, 26);

			okButton.setPosition(getInnerX() + getInnerWidth() - 110,
					getInnerY() + getInnerHeight() - 35);
			okButton.adjustSize();
			cancelButton.setPosition(okButton.getRight() + 12,
					okButton.getY());
			cancelButton.adjustSize();
		}
	}
	
	/**
	 * Static, so every CharSelector shares it and it keeps its value between openings; a toggled
	 * swap mode is still on the next time a selector opens.
	 */
	private static boolean swapMode = false;
	
	private Widget owner;

	/**
	 * Null means all-characters mode; many branches below test this.
	 */
	private CharButton ownerCharButton;

	private ShadedTable table;

	private ScrollPane sp;

	private GameMode mode;

	private CharComparator comp;

	/**
	 * Taken from the owner button at construction; null when there is no owner button.
	 */
	private Ship.Slot slot;

	private Faction faction;

	private final ShadedToggleButton skillSortButton;

	private final ShadedToggleButton rankSortButton;

	private final ShadedToggleButton nameSortButton;

	private final ShadedToggleButton promoteSortButton;

	private final ShadedToggleButton swapModeButton;

	/**
	 * Cache the assignment of each character between requests so we're not
	 * constantly re-checking the entire faction to see who's assigned where.
	 */
	private Map<OfficerChar, Object> assignmentCache =
			new HashMap<OfficerChar, Object>();
	
	public CharSelector(GameMode mode, CharButton ownerButton) {
		this(mode, ownerButton, ownerButton, ownerButton.getFaction());
	}

	/**
	 * Construct a char selection popup window to do character actions and a
	 * character assignment, using the owning CharButton as a base to do the
	 * assignment and an initial slot to sort on.
	 * 
	 * Null buttons are OK here to construct an all-character display.
	 */
	public CharSelector(GameMode mode, Widget owner, CharButton ownerButton,
			Faction faction) {
		super(mode, owner);

		this.owner = owner;
		this.ownerCharButton = ownerButton;
		this.mode = mode;
		this.faction = faction;
		// Without an owner button there is no slot, which also disables the skill sort and swap
		// buttons below.
		if (ownerButton != null) {
			this.slot = ownerButton.getSlot();
		} else {
			this.slot = null;
		}

		setTheme("/charSelector");
		setCloseOnClickedOutside(true);
		setCloseOnEscape(true);

		skillSortButton = new ShadedToggleButton("Skill");
		skillSortButton.setTheme("/button");
		skillSortButton.addCallback(new Runnable() {
			@Override
			public void run() {
				setSortType(CharComparator.SortType.SLOT);
			}
		});
		// Skill sorting compares against the slot, so it is only enabled with an owner button.
		skillSortButton.setEnabled(ownerButton != null);
		add(skillSortButton);
		
		rankSortButton = new ShadedToggleButton("Rank");
		rankSortButton.setTheme("/button");
		rankSortButton.addCallback(new Runnable() {
			@Override
			public void run() {
				setSortType(CharComparator.SortType.RANK);
			}
		});
		add(rankSortButton);
		
		nameSortButton = new ShadedToggleButton("Name");
		nameSortButton.setTheme("/button");
		nameSortButton.addCallback(new Runnable() {
			@Override
			public void run() {
				setSortType(CharComparator.SortType.NAME);
			}
		});
		add(nameSortButton);
		
		promoteSortButton = new ShadedToggleButton("Promotion");
		promoteSortButton.setTheme("/button");
		promoteSortButton.addCallback(new Runnable() {
			@Override
			public void run() {
				setSortType(CharComparator.SortType.PROMOTE);
			}
		});
		add(promoteSortButton);
		
		swapModeButton = new ShadedToggleButton("Swap");
		swapModeButton.setTheme("/button");
		swapModeButton.addCallback(new Runnable() {
			@Override
			public void run() {
				toggleSwapMode();
			}
		});
		swapModeButton.setEnabled(ownerButton != null);
		add(swapModeButton);
		
		table = new ShadedTable();
		table.setTheme("/table");
		// NullChar cells go through the same renderer and render as the empty-choice row.
		table.registerCellRenderer(
				OfficerChar.class, new CharSelectorCellRenderer(this));
		table.registerCellRenderer(
				NullChar.class, new CharSelectorCellRenderer(this));
		table.setVaribleRowHeight(true);
		table.setLockColumnWidths(true);

		// The first sort is set before the scroll pane exists; fixColumns checks sp for null for
		// that reason.
		if (ownerButton != null) {
			setSortType(CharComparator.SortType.SLOT);
		} else {
			setSortType(CharComparator.SortType.RANK);
		}

		sp = new ShadedScrollPane(table);
		sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		sp.setTheme("/scrollpane");
		add(sp);
	}
	
	public boolean isAllCharsMode() {
		return ownerCharButton == null;
	}

	public boolean isSwapMode() {
		return swapMode;
	}

	public void toggleSwapMode() {
		swapMode = !swapMode;
		updateAnimationState();
		updateModel();
		fixColumns();
	}

	public GameMode getMode() {
		return mode;
	}

	public Object getAssignment(OfficerChar oc) {
		// containsKey is used so that a null result, meaning unassigned, is cached too. The cache
		// is never cleared, so each character is looked up once for the life of this popup.
		if (!assignmentCache.containsKey(oc)) {
			Object result = Util.getAssignmentUncached(faction, oc);
			assignmentCache.put(oc, result);
			return result;
		} else {
			return assignmentCache.get(oc);
		}
	}

	public void setSortType(CharComparator.SortType type) {
		if (type == CharComparator.SortType.SLOT) {
			// comp must be set before updateAnimationState reads its type; the model and columns
			// are then rebuilt with it.
			comp = new CharComparator(slot);
		} else if (type == CharComparator.SortType.RANK) {
			comp = new CharComparator(CharComparator.SortType.RANK, slot);
		} else if (type == CharComparator.SortType.NAME) {
			comp = new CharComparator(CharComparator.SortType.NAME, slot);
		} else {
			comp = new CharComparator(CharComparator.SortType.PROMOTE, slot);
		}
		updateAnimationState();
		updateModel();
		fixColumns();
	}

	private void updateModel() {
		SimpleTableModel tm;
		// TODO: localize
		tm = new SimpleTableModel(new String[] {
				"Character", "Actions",
		});

		// Rows are the current occupant if there is one, then the empty-choice row, then the
		// candidates. addNewChar relies on this order.
		if (ownerCharButton != null) {
			if (ownerCharButton.getCurrentChar() != null) {
				tm.addRow(
						ownerCharButton.getCurrentChar(),
						ownerCharButton.getCurrentChar());
			}
		}
		if (ownerCharButton != null) {
			tm.addRow(
					new NullChar(),
					new NullChar());
		}

		// slot is non-null only when there is an owner button, so ownerCharButton is non-null in
		// the swap branch.
		if (slot != null && !isSwapMode()) {
			// Normal assignment mode - show just free chars.
			for (OfficerChar c: faction.getSortedUnassignedCharacters(comp)) {
				tm.addRow(c, c);
			}
		} else if (slot != null && isSwapMode()) {
			// Swap mode.  Show all chars we could reasonably assign here,
			// possibly swapping.
			Ship dqShip = getShip();
			Ship.Slot dqSlot = getSlot();
			for (OfficerChar c: faction.getSortedAllCharacters(comp)) {
				Object assign = getAssignment(c);

				Fleet f = null;
				boolean inTransit = false;
				if (assign != null) {
					if (assign instanceof Fleet) {
						f = (Fleet)assign;
					} else if (assign instanceof Ship) {
						Ship s = (Ship)assign;
						f = c.getWorld().getFleetForUnit(s);
					}
				}

				// A character counts as in transit when its fleet, or the fleet holding its ship,
				// has no location.
				if (f != null) {
					Location loc = c.getWorld().getLocationForFleet(f);
					if (loc == null) {
						inTransit = true;
					}
				}

				// Swap candidates must be out of transit, alive, qualified for this ship and slot,
				// and not the current occupant.
				String dqReason = c.getDisqualificationReason(dqShip, dqSlot);
				if (!inTransit && c.isAlive() && dqReason == null &&
						c != ownerCharButton.getCurrentChar()) {
					tm.addRow(c, c);
				}
			}
		} else {
			// Without a slot, every living character is listed.
			for (OfficerChar c: faction.getSortedAllCharacters(comp)) {
				if (c.isAlive()) {
					tm.addRow(c, c);
				}
			}
		}
		// Setting a new model makes the table build its cells again through the renderer.
		table.setModel(tm);
	}

	/**
	 * Update the button animation states so the lit-up one corresponds to the
	 * sort we're currently using.
	 */
	public void updateAnimationState() {
		AnimationState as = skillSortButton.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE,
				comp.getType() == CharComparator.SortType.SLOT);
		as = rankSortButton.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE,
				comp.getType() == CharComparator.SortType.RANK);
		as = nameSortButton.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE,
				comp.getType() == CharComparator.SortType.NAME);
		as = promoteSortButton.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE,
				comp.getType() == CharComparator.SortType.PROMOTE);
		as = swapModeButton.getAnimationState();
		// Swap is lit only when an owner button exists, even if the shared flag is on.
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE,
				swapMode && ownerCharButton != null);
	}

	public void refreshChar(OfficerChar oc) {
		// Find the OC in the list and set it again so the displayed text
		// and tooltip are rebuilt.
		SimpleTableModel tm = (SimpleTableModel)table.getModel();
		for (int row = 0; row < tm.getNumRows(); row++) {
			Object o = tm.getCell(row, 0);
			if (o != null && o instanceof OfficerChar) {
				OfficerChar cellOc = (OfficerChar)o;
				// Matched by identity. Setting the same object again makes the cell widgets
				// rebuild. The owner button group then updates with false, where closePopup passes
				// true.
				if (cellOc == oc) {
					tm.setCell(row, 0, oc);
					tm.setCell(row, 1, oc);
				}
			}
		}

		if (ownerCharButton != null) {
			ownerCharButton.updateButtonGroup(false);
		}
		mode.characterDataAltered();
	}

	public void addNewChar(OfficerChar oc) {
		// Inserts directly below the empty-choice row: row 1, or row 2 when a current occupant
		// fills row 0. Example: occupant present, so rows 0 and 1 are taken and the new officer
		// goes to row 2.
		int row = 1;
		if (ownerCharButton != null && ownerCharButton.getCurrentChar() != null) {
			row++;
		}
		SimpleTableModel tm = (SimpleTableModel)table.getModel();
		tm.insertRow(row, oc, oc);
	}

	@Override
	protected void layout() {
		if (isInitialPlacement()) {
			// The first placement is anchored at the owner widget's centre, 470 wide, or 640 in
			// all-characters mode, and 490 high.
			int baseX = owner.getX() + owner.getWidth()/2;
			int baseY = owner.getY() + owner.getHeight()/2;

			int width = 470;
			if (isAllCharsMode()) {
				width = 640;
			}

			placePopup(
					baseX, baseY,
					width, 490);
		}

		int yPos = getInnerY();
		// Five buttons share the inner width minus four 4-pixel gaps. Example: inner width 456
		// gives (456-16)/5 = 88 pixels each.
		int btnWidth = (getInnerWidth() - 16)/5;
		int btnHeight = 24;
		skillSortButton.setPosition(getInnerX(), yPos);
		skillSortButton.setSize(btnWidth, btnHeight);
		rankSortButton.setPosition(skillSortButton.getRight() + 4, yPos);
		rankSortButton.setSize(btnWidth, btnHeight);
		nameSortButton.setPosition(rankSortButton.getRight() + 4, yPos);
		nameSortButton.setSize(btnWidth, btnHeight);
		promoteSortButton.setPosition(nameSortButton.getRight() + 4, yPos);
		promoteSortButton.setSize(btnWidth, btnHeight);
		swapModeButton.setPosition(promoteSortButton.getRight() + 4, yPos);
		swapModeButton.setSize(btnWidth, btnHeight);
		yPos = skillSortButton.getBottom() + 6;
		sp.setPosition(getInnerX(), yPos);
		sp.setSize(
				getInnerWidth(),
				getInnerHeight() - (yPos - getInnerY()));
		// Columns are refitted on every layout because the scroll pane's content width can change.
		fixColumns();
	}

	public void fixColumns() {
		if (table.getNumColumns() > 0 && sp != null) {
			// The character column is fixed at 330 pixels and the action column takes the rest.
			table.setColumnWidth(0, 330);
			table.setColumnWidth(1, sp.getContentAreaWidth() - 330);
			table.adjustSize();
		}
	}

	public void charSelected(OfficerChar character) {
		charSelected(character, false);
	}

	/**
	 * With forceOneWay true, a swap with a disqualified old occupant goes ahead one way only. Does
	 * nothing in all-characters mode.
	 */
	public void charSelected(OfficerChar character, boolean forceOneWay) {
		if (ownerCharButton != null) {
			OfficerChar oldCharacter = null;
			Ship oldAssignShip = null;
			Ship.Slot oldAssignSlot = null;
			Fleet oldAssignFleet = null;
			Location oldAssignLocation = null;
			String dqReason = null;

			// The old occupant is read from the location, else the ship, else the fleet. The same
			// order picks the target for the assignment and the message below.
			if (ownerCharButton.getLocation() != null) {
				oldCharacter = ownerCharButton.getLocation().
						getCharacter(ownerCharButton.getSlot());
			} else if (ownerCharButton.getShip() != null) {
				oldCharacter = ownerCharButton.getShip().
						getCharacter(ownerCharButton.getSlot());
			} else {
				oldCharacter = ownerCharButton.getFleet().
						getCharacter(ownerCharButton.getSlot());
			}
			// In swap mode, find where the chosen character serves now and check the old occupant
			// against that post: a base needs BASECOMMANDER, a fleet ADMIRAL, a ship the slot
			// found by identity.
			if (isSwapMode() && character != null) {
				// Find where the chosen character currently serves and check
				// whether the old character could take over that position.
				Object assign = getAssignment(character);
				if (assign != null) {
					if (assign instanceof Location) {
						oldAssignLocation = (Location)assign;
						if (oldCharacter != null) {
							dqReason = oldCharacter.getDisqualificationReason(
									null, Ship.Slot.BASECOMMANDER);
						}
					} else if (assign instanceof Ship) {
						oldAssignShip = (Ship)assign;
						for (Ship.Slot s: oldAssignShip.getType().getSlots()) {
							if (oldAssignShip.getCharacter(s) == character) {
								oldAssignSlot = s;
								break;
							}
						}
						if (oldCharacter != null) {
							dqReason = oldCharacter.getDisqualificationReason(
									oldAssignShip, oldAssignSlot);
						}
					} else if (assign instanceof Fleet) {
						oldAssignFleet = (Fleet)assign;
						if (oldCharacter != null) {
							dqReason = oldCharacter.getDisqualificationReason(
									null, Ship.Slot.ADMIRAL);
						}
					}
				}
				
				// dqReason is set only when there is an old occupant, so oldCharacter is non-null
				// here. "Yes" calls this again with forceOneWay true; "No" has no callback, so
				// only the dialog closes and the selector stays open.
				if (dqReason != null && !forceOneWay) {
					StringBuilder sb = new StringBuilder();
					sb.append("There is an issue with prevents this assignment"
							+ " from being a clean swap:\n\n");
					sb.append("Transfer ");
					sb.append(character.getLabel());
					sb.append(" to ");
					if (ownerCharButton.getLocation() != null) {
						sb.append(ownerCharButton.getLocation().getLabel());
					} else if (ownerCharButton.getShip() != null) {
						sb.append(ownerCharButton.getShip().getLabel());
					} else {
						sb.append(ownerCharButton.getFleet().getName());
					}
					sb.append(" - OK!\n\n");

					sb.append("Transfer ");
					sb.append(oldCharacter.getLabel());
					sb.append(" to ");
					if (oldAssignLocation != null) {
						sb.append(oldAssignLocation.getLabel());
					} else if (oldAssignShip != null) {
						sb.append(oldAssignShip.getLabel());
					} else {
						sb.append(oldAssignFleet.getName());
					}
					sb.append(" - ");
					sb.append(dqReason);
					sb.append("\n\nWould you like to go ahead and just do"
							+ " the transfer that is possible, leaving the"
							+ " other position empty for the moment?");

					MultipleChoicePopup popup = new MultipleChoicePopup(
							mode,
							"Assign one way?",
							sb.toString());

					ShadedButton b1 = new ShadedButton("Yes, do that.");
					b1.addCallback(new Runnable() {
						@Override
						public void run() {
							charSelected(character, true);
						}
					});
					popup.addButton(b1, true);

					ShadedButton b2 = new ShadedButton(
							"No, let me think of something else instead.");
					popup.addButton(b2, true);

					popup.openPopup();
					return;
				}
				
				// Undo action on other old assignment.
				if (oldAssignLocation != null) {
					oldAssignLocation.assignCharacter(
							Ship.Slot.BASECOMMANDER, null);
				} else if (oldAssignFleet != null) {
					oldAssignFleet.assignCharacter(
							Ship.Slot.ADMIRAL, null);
				} else if (oldAssignShip != null) {
					oldAssignShip.assignCharacter(oldAssignSlot, null);
				}
			}

			// Assign the new character.
			if (ownerCharButton.getLocation() != null) {
				ownerCharButton.getLocation().assignCharacter(
						ownerCharButton.getSlot(), character);
			} else if (ownerCharButton.getShip() != null) {
				ownerCharButton.getShip().assignCharacter(
						ownerCharButton.getSlot(), character);
			} else {
				ownerCharButton.getFleet().assignCharacter(
						ownerCharButton.getSlot(), character);
			}

			// When swapping, put the old character into the position the new
			// character left.
			if (isSwapMode() && !forceOneWay
					&& oldCharacter != null && character != null) {
				if (oldAssignLocation != null) {
					oldAssignLocation.assignCharacter(
							Ship.Slot.BASECOMMANDER, oldCharacter);
				} else if (oldAssignFleet != null) {
					oldAssignFleet.assignCharacter(
							Ship.Slot.ADMIRAL, oldCharacter);
				} else if (oldAssignShip != null) {
					oldAssignShip.assignCharacter(oldAssignSlot, oldCharacter);
				}
			}

			// Closing refreshes the owner button and notifies the mode of the change.
			closePopup();
		}
	}

	@Override
	public boolean openPopup() {
		// The UI pause is added only when the popup actually opened; closePopup removes it.
		boolean result = super.openPopup();
		if (result) {
			mode.addUIPause(this);
		}
		return result;
	}

	@Override
	public void closePopup() {
		// The owner button and mode are updated before the pause is lifted and the window closes.
		if (ownerCharButton != null) {
			ownerCharButton.updateButtonGroup(true);
		}
		mode.characterDataAltered();
		mode.removeUIPause(this);
		super.closePopup();
	}

	public Ship getShip() {
		// Null in all-characters mode, and also when the owner button returns no ship.
		if (ownerCharButton != null) {
			return ownerCharButton.getShip();
		} else {
			return null;
		}
	}

	public Ship.Slot getSlot() {
		return slot;
	}

	public Faction getFaction() {
		return faction;
	}

	/**
	 * Marker type for the empty-choice row; its cells render with a null character.
	 */
	static class NullChar {

	}
}
