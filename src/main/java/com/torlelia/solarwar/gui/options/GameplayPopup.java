/*
 * Shows an options popup for gameplay settings: one row of choice buttons per BattleSpeedType, one
 * per configurable event Type, and three checkboxes. Each row holds HighlightButtons that act like
 * radio buttons. A click highlights only itself within its box and records the choice in a pending
 * map on the popup. OK runs applySettings, which writes the pending choices and checkbox values
 * through SystemSettings and the Notifier and then persists, while Cancel closes without writing.
 * As in the audio popup, opening and closing add and remove a UI pause on the GameMode. layout
 * places move rows and event rows in two side-by-side columns, with the checkboxes below the
 * taller column.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.SystemSettings.BattleSpeedType;
import com.torlelia.solarwar.SystemSettings.BattleSpeedValue;
import com.torlelia.solarwar.event.GameEvent.Type;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.HighlightButton;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.model.SimpleBooleanModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GameplayPopup extends ShadedPopupWindow {
	static final Logger log = Logger.getLogger(GameplayPopup.class.getName());

	private final static int sideSpace = 20;
	private final static int buttonHeight = 30;
	private final static int buttonGap = 8;

	private final GameMode mode;
	private final Label titleLabel;

	private final List<BoxLayout> moveBars;
	private final List<BoxLayout> eventBars;
	private final BooleanModel allTransitsModel;
	private final ToggleButton allTransitsCb;
	private final Label allTransitsCbLabel;
	private final BooleanModel autoCrewModel;
	private final ToggleButton autoCrewCb;
	private final Label autoCrewCbLabel;
	private final BooleanModel zoomToCursorModel;
	private final ToggleButton zoomToCursorCb;
	private final Label zoomToCursorCbLabel;

	private final ShadedButton okButton;
	private final ShadedButton cancelButton;

	/**
	 * Taken from SystemSettings once in the constructor. It both supplies each event row's current
	 * level and receives new levels in applySettings.
	 */
	private final Notifier notifier;

	/**
	 * Only rows the user clicked get an entry, so applySettings writes just those types and leaves
	 * every other stored value as it is.
	 */
	private Map<BattleSpeedType, BattleSpeedValue> moveSpeedTemp;
	private Map<Type, Notifier.Level> eventLevelTemp;

	public GameplayPopup(final Widget owner, final GameMode mode) {
		super(mode, owner);
		this.mode = mode;
		setTheme("/optionsPopup");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);
		titleLabel = new Label("Gameplay settings");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);

		notifier = SystemSettings.getInstance().getNotifier();
		moveSpeedTemp = new HashMap<BattleSpeedType, BattleSpeedValue>();
		eventLevelTemp = new HashMap<Type, Notifier.Level>();

		moveBars = new LinkedList<BoxLayout>();
		for (BattleSpeedType mst : BattleSpeedType.values()) {
			addMoveBar(mst);
		}

		eventBars = new LinkedList<BoxLayout>();
		// Only Types whose isConfigurable() returns true get a row.
		for (Type et : Type.values()) {
			if (et.isConfigurable()) {
				addEventBar(et);
			}
		}

		allTransitsModel = new SimpleBooleanModel(SystemSettings.getInstance()
				.isShowAllTransits());
		allTransitsCb = new ToggleButton(allTransitsModel);
		allTransitsCb.setTheme("/checkbox");
		add(allTransitsCb);
		allTransitsCbLabel = new Label(
				"Show all transits when nothing is selected");
		allTransitsCbLabel.setTheme("/label");
		add(allTransitsCbLabel);

		autoCrewModel = new SimpleBooleanModel(SystemSettings.getInstance()
				.isAutoAssignBestCrew());
		autoCrewCb = new ToggleButton(autoCrewModel);
		autoCrewCb.setTheme("/checkbox");
		add(autoCrewCb);
		autoCrewCbLabel = new Label(
				"Automatically assign best available crew to new ships");
		autoCrewCbLabel.setTheme("/label");
		add(autoCrewCbLabel);

		zoomToCursorModel = new SimpleBooleanModel(SystemSettings.getInstance()
				.isZoomToCursor());
		zoomToCursorCb = new ToggleButton(zoomToCursorModel);
		zoomToCursorCb.setTheme("/checkbox");
		add(zoomToCursorCb);
		zoomToCursorCbLabel = new Label(
				"Mouse wheel zooms to cursor instead of center of screen");
		zoomToCursorCbLabel.setTheme("/label");
		add(zoomToCursorCbLabel);

		okButton = new ShadedButton("OK");
		okButton.setTheme("/button");
		okButton.addCallback(new Runnable() {
			@Override
			public void run() {
				if (applySettings(true)) {
					closePopup();
				}
			}
		});
		add(okButton);

		cancelButton = new ShadedButton("Cancel");
		cancelButton.setTheme("/button");
		cancelButton.addCallback(new Runnable() {
			@Override
			public void run() {
				closePopup();
			}
		});
		add(cancelButton);
	}

	private void addMoveBar(BattleSpeedType mst) {
		BoxLayout box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		Label l = new Label(mst.getLabel());
		l.setTheme("/titleLabel");
		box.add(l);

		moveBars.add(box);
		add(box);

		box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		// The stored speed picks which button starts highlighted. Later clicks change the
		// highlight but not SystemSettings.
		BattleSpeedValue current = SystemSettings.getInstance().getMoveSpeed(
				mst);
		for (BattleSpeedValue msv : BattleSpeedValue.values()) {
			MoveSpeedButton b = new MoveSpeedButton(this, box, mst, msv);
			b.setTheme("/button");
			if (current == msv) {
				b.setHighlight(true);
			}
			box.add(b);
		}
		moveBars.add(box);
		add(box);
	}

	private void addEventBar(Type type) {
		BoxLayout box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		Label l = new Label(type.getLabel());
		l.setTheme("/titleLabel");
		box.add(l);

		eventBars.add(box);
		add(box);

		box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		// Reads the level currently configured in the notifier so the matching button can start
		// highlighted.
		Notifier.Level current = notifier.getConfig().get(type);
		for (Notifier.Level level : Notifier.Level.values()) {
			EventLevelButton b = new EventLevelButton(this, box, type, level);
			b.setTheme("/button");
			// A level is selectable only if its ordinal lies between the maxLevel ordinal and the
			// minLevel ordinal, inclusive. For example, with maxLevel ordinal 1 and minLevel
			// ordinal 3, levels 0 and 4 and above are disabled. A disabled button is still
			// highlighted if it is the current level.
			if (type.getMaxLevel().ordinal() > level.ordinal()
					|| type.getMinLevel().ordinal() < level.ordinal()) {
				b.setEnabled(false);
				b.setTooltipContent("This setting is not supported for this event type.");
			}
			if (current == level) {
				b.setHighlight(true);
			}
			box.add(b);
		}
		eventBars.add(box);
		add(box);
	}

	/**
	 * Carries its row's box, speed type and value so its click handler can clear its siblings'
	 * highlights and report the choice to the popup.
	 */
	public static class MoveSpeedButton extends HighlightButton {
		private final GameplayPopup popup;
		private final BoxLayout box;
		private final BattleSpeedType type;
		private final BattleSpeedValue value;

		public MoveSpeedButton(GameplayPopup popup, BoxLayout box,
				BattleSpeedType type, BattleSpeedValue value) {
			super(value.getLabel());
			this.popup = popup;
			this.box = box;
			this.type = type;
			this.value = value;
			this.addCallback(new Runnable() {
				@Override
				public void run() {
					// The box holds only this row's buttons, so clearing every MoveSpeedButton in
					// it keeps exactly one highlight per row without touching other rows.
					int children = MoveSpeedButton.this.box.getNumChildren();
					for (int i = 0; i < children; i++) {
						Widget w = MoveSpeedButton.this.box.getChild(i);
						if (w instanceof MoveSpeedButton) {
							((MoveSpeedButton) w).setHighlight(false);
						}
					}
					setHighlight(true);
					MoveSpeedButton.this.popup.setMoveSpeed(
							MoveSpeedButton.this.type,
							MoveSpeedButton.this.value);
				}
			});
		}
	}

	/**
	 * Same radio-style behaviour as MoveSpeedButton, but for notification levels. Only
	 * EventLevelButtons in the box are cleared, and disabled ones never run this callback.
	 */
	public static class EventLevelButton extends HighlightButton {
		private final GameplayPopup popup;
		private final BoxLayout box;
		private final Type type;
		private final Notifier.Level value;

		public EventLevelButton(GameplayPopup popup, BoxLayout box, Type type,
				Notifier.Level value) {
			super(value.getLabel());
			this.popup = popup;
			this.box = box;
			this.type = type;
			this.value = value;
			this.addCallback(new Runnable() {
				@Override
				public void run() {
					int children = EventLevelButton.this.box.getNumChildren();
					for (int i = 0; i < children; i++) {
						Widget w = EventLevelButton.this.box.getChild(i);
						if (w instanceof EventLevelButton) {
							((EventLevelButton) w).setHighlight(false);
						}
					}
					setHighlight(true);
					EventLevelButton.this.popup.setEventLevel(
							EventLevelButton.this.type,
							EventLevelButton.this.value);
				}
			});
		}
	}

	/**
	 * Records a pending choice. A second click on the same row overwrites the first, so only the
	 * last choice for each type is applied.
	 */
	public void setMoveSpeed(BattleSpeedType type, BattleSpeedValue value) {
		moveSpeedTemp.put(type, value);
	}

	public void setEventLevel(Type type, Notifier.Level value) {
		eventLevelTemp.put(type, value);
	}

	/**
	 * Writes pending speeds through SystemSettings and pending event levels through the notifier.
	 * It then copies the three checkbox models and persists once. It returns true, so OK always
	 * closes afterwards.
	 */
	public boolean applySettings(boolean close) {
		for (BattleSpeedType type : moveSpeedTemp.keySet()) {
			BattleSpeedValue value = moveSpeedTemp.get(type);
			SystemSettings.getInstance().setMoveSpeed(type, value);
		}
		for (Type type : eventLevelTemp.keySet()) {
			Notifier.Level level = eventLevelTemp.get(type);
			notifier.setLevel(type, level);
		}
		SystemSettings.getInstance().setShowAllTransits(
				allTransitsModel.getValue());
		SystemSettings.getInstance().setAutoAssignBestCrew(
				autoCrewModel.getValue());
		SystemSettings.getInstance().setZoomToCursor(
				zoomToCursorModel.getValue());
		SystemSettings.getInstance().persistSettings();
		return true;
	}

	@Override
	public void closePopup() {
		mode.removeUIPause(this);
		super.closePopup();
	}

	@Override
	public boolean openPopup() {
		mode.addUIPause(this);
		return super.openPopup();
	}

	@Override
	protected void layout() {
		// Column 2 starts 244 pixels to the right of the inner left edge, and column 1 starts 14
		// pixels in.
		placePopup(480, 588);

		int xPos;
		int yPos;

		yPos = getInnerY() + 14;
		xPos = getInnerX()
				+ (getInnerWidth() - titleLabel.getPreferredWidth()) / 2;
		titleLabel.setPosition(xPos, yPos);
		titleLabel.adjustSize();

		int xPosCol1 = getInnerX() + 14;
		int xPosCol2 = getInnerX() + 244;

		int lastMoveY = 0;
		int lastEventY = 0;

		yPos = titleLabel.getBottom() + 14;
		// Every box, label row or button row alike, is followed by buttonGap, and lastMoveY ends
		// as the y just below the column's last gap.
		for (BoxLayout box : moveBars) {
			box.setPosition(xPosCol1, yPos);
			box.adjustSize();
			yPos = box.getBottom() + buttonGap;
			lastMoveY = yPos;
		}

		yPos = titleLabel.getBottom() + 14;
		for (BoxLayout box : eventBars) {
			box.setPosition(xPosCol2, yPos);
			box.adjustSize();
			yPos = box.getBottom() + buttonGap;
			lastEventY = yPos;
		}

		// continue below the taller of the two columns
		if (lastMoveY > lastEventY) {
			yPos = lastMoveY;
		} else {
			yPos = lastEventY;
		}
		// For example, if the move column ends at 300 and the event column at 340, the checkboxes
		// start at 352.
		yPos += 12;

		allTransitsCb.setPosition(xPosCol1 + 12, yPos);
		allTransitsCb.adjustSize();
		allTransitsCbLabel
				.setPosition(allTransitsCb.getRight() + 3, yPos - 4);
		allTransitsCbLabel.adjustSize();

		// Each following checkbox starts 6 pixels below the previous one, with its label 3 pixels
		// to the right and 4 pixels higher.
		yPos = allTransitsCb.getBottom() + 6;

		autoCrewCb.setPosition(xPosCol1 + 12, yPos);
		autoCrewCb.adjustSize();
		autoCrewCbLabel.setPosition(autoCrewCb.getRight() + 3, yPos - 4);
		autoCrewCbLabel.adjustSize();

		yPos = autoCrewCb.getBottom() + 6;

		zoomToCursorCb.setPosition(xPosCol1 + 12, yPos);
		zoomToCursorCb.adjustSize();
		zoomToCursorCbLabel.setPosition(zoomToCursorCb.getRight() + 3,
				yPos - 4);
		zoomToCursorCbLabel.adjustSize();

		// The buttons are pinned 46 pixels above the popup's bottom edge, whatever the column
		// heights, with Cancel 12 pixels to the right of OK.
		yPos = getBottom() - 46;
		xPos = xPosCol1;
		okButton.setPosition(xPos, yPos);
		okButton.adjustSize();
		xPos = okButton.getRight() + 12;
		cancelButton.setPosition(xPos, yPos);
		cancelButton.adjustSize();
	}
}
