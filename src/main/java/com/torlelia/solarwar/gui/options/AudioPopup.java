/*
 * Shows an options popup that edits the master volume, every AudioType's volume and mute flag, and
 * a positional-audio checkbox. The constructor fills the per-type maps from SystemSettings. Widget
 * callbacks change only those maps and the checkbox model, and nothing reaches SystemSettings
 * until OK calls applySettings, which writes every entry and persists. Cancel or Escape just
 * closes. openPopup and closePopup add and remove a UI pause on the GameMode around the base-class
 * calls, and layout stacks the rows built by addAudioBar below the centred title.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.audio.TypedAudio.AudioType;
import com.torlelia.solarwar.gui.FastValueAdjusterInt;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedToggleButton;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.model.SimpleBooleanModel;
import de.matthiasmann.twl.model.SimpleIntegerModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AudioPopup extends ShadedPopupWindow {
	static final Logger log = Logger.getLogger(AudioPopup.class.getName());

	private final static int sideSpace = 20;
	private final static int buttonHeight = 30;
	private final static int buttonGap = 8;

	private final GameMode mode;
	private final Label titleLabel;

	private final ShadedButton okButton;
	private final ShadedButton cancelButton;

	private final BooleanModel positionalModel;
	private final ToggleButton positionalCb;
	private final Label positionalCbLabel;

	/**
	 * Holds two boxes per audio row, the label row first and then the controls row, and layout
	 * relies on that pairing when it places gaps.
	 */
	private final List<BoxLayout> audioBars;

	/**
	 * Working copies of the settings, keyed by AudioType with a null key for the master row, which
	 * HashMap accepts. applySettings unboxes every key, null included, so each must have been
	 * filled by addAudioBar.
	 */
	private final HashMap<AudioType, Integer> volumes;
	private final HashMap<AudioType, Boolean> mutes;

	public AudioPopup(final Widget owner, final GameMode mode) {
		super(mode, owner);
		this.mode = mode;
		setTheme("/optionsPopup");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);
		titleLabel = new Label("Audio settings");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);

		audioBars = new LinkedList<BoxLayout>();

		volumes = new HashMap<AudioType, Integer>();
		mutes = new HashMap<AudioType, Boolean>();
		// a null type stands for the master volume
		addAudioBar(null);
		for (AudioType type : AudioType.values()) {
			addAudioBar(type);
		}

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

		positionalModel = new SimpleBooleanModel(SystemSettings.getInstance()
				.isPositionalAudio());
		positionalCb = new ToggleButton(positionalModel);
		positionalCb.setTheme("/checkbox");
		add(positionalCb);
		positionalCbLabel = new Label("Positional sound effects");
		positionalCbLabel.setTheme("/label");
		add(positionalCbLabel);
	}

	private void addAudioBar(final AudioType type) {
		// Fills the working copies from the stored settings before the widgets below read them for
		// their starting state.
		mutes.put(type, SystemSettings.getInstance().getMute(type));
		volumes.put(type, SystemSettings.getInstance().getVolume(type));

		BoxLayout box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		String label = "Master volume";
		if (type != null) {
			label = type.getLabel();
		}
		Label l = new Label(label);
		l.setTheme("/titleLabel");
		box.add(l);

		audioBars.add(box);
		add(box);

		box = new BoxLayout();
		box.setTheme("/undecoratedboxlayout");
		box.setDirection(BoxLayout.Direction.HORIZONTAL);

		// The adjuster runs from 0 to 100, and its callback copies each change into volumes, so
		// the map follows the adjuster rather than SystemSettings until OK is pressed.
		final SimpleIntegerModel volumeModel = new SimpleIntegerModel(0, 100,
				volumes.get(type));
		volumeModel.addCallback(new Runnable() {
			@Override
			public void run() {
				volumes.put(type, volumeModel.getValue());
			}
		});

		FastValueAdjusterInt volumeVai = new FastValueAdjusterInt(volumeModel);
		volumeVai.setTheme("/optionsPopup.smallvalueadjuster");
		box.add(volumeVai);

		final ShadedToggleButton volumeToggleButton = new ShadedToggleButton(
				"Mute");
		volumeToggleButton.setTheme("/optionsPopup.autobutton");
		// Flipping goes through toggleVolume so that the mutes entry and the button state change
		// together, and the captured type makes each row edit only its own entry.
		volumeToggleButton.addCallback(new Runnable() {
			@Override
			public void run() {
				toggleVolume(volumeToggleButton, type);
			}
		});
		volumeToggleButton.setState(mutes.get(type));
		box.add(volumeToggleButton);

		audioBars.add(box);
		add(box);
	}

	/**
	 * Writes the master entry (null key) and then one entry per AudioType into SystemSettings,
	 * then the positional flag, and persists once at the end. It returns true, so the OK callback
	 * closes the popup right after saving.
	 */
	public boolean applySettings(boolean close) {
		SystemSettings.getInstance().setVolume(null, volumes.get(null));
		SystemSettings.getInstance().setMute(null, mutes.get(null));
		for (AudioType type : AudioType.values()) {
			SystemSettings.getInstance().setVolume(type, volumes.get(type));
			SystemSettings.getInstance().setMute(type, mutes.get(type));
		}

		SystemSettings.getInstance().setPositionalAudio(positionalModel.getValue());
		SystemSettings.getInstance().persistSettings();
		return true;
	}

	/**
	 * Inverts the stored flag and pushes it back to the button, so false becomes true and the
	 * button is set to state true. The entry must already exist, or unboxing the null result
	 * throws.
	 */
	public void toggleVolume(ShadedToggleButton button, AudioType type) {
		mutes.put(type, !mutes.get(type));
		button.setState(mutes.get(type));
	}

	@Override
	public void closePopup() {
		mode.removeUIPause(this);
		super.closePopup();
	}

	/**
	 * The pause is added before the base class opens the window, and closePopup removes it with
	 * the same key, this.
	 */
	@Override
	public boolean openPopup() {
		mode.addUIPause(this);
		return super.openPopup();
	}

	@Override
	protected void layout() {
		placePopup(190, 470);
		int xPos;
		int yPos;

		yPos = getInnerY() + 14;
		xPos = getInnerX()
				+ (getInnerWidth() - titleLabel.getPreferredWidth()) / 2;
		titleLabel.setPosition(xPos, yPos);
		titleLabel.adjustSize();

		int xPosCol1 = getInnerX() + 14;

		yPos = titleLabel.getBottom() + 14;
		int idx = 0;
		// bars come in pairs (label row, controls row); gap only after each pair
		for (BoxLayout box : audioBars) {
			box.setPosition(xPosCol1, yPos);
			box.adjustSize();
			// For example, if a label row is placed at y=50 and ends at 70, its controls row
			// starts at 70, and the next label row starts at the controls row's bottom plus 8.
			if (idx % 2 == 0) {
				yPos = box.getBottom();
			} else {
				yPos = box.getBottom() + buttonGap;
			}
			idx++;
		}

		// The checkbox follows the last bar, indented 12 pixels. Its label sits 3 pixels to its
		// right and 4 pixels higher.
		positionalCb.setPosition(xPosCol1 + 12, yPos);
		positionalCb.adjustSize();
		positionalCbLabel.setPosition(positionalCb.getRight() + 3, yPos - 4);
		positionalCbLabel.adjustSize();

		// The buttons are anchored 46 pixels above the popup's bottom edge, however tall the bar
		// stack grew, with Cancel 12 pixels to the right of OK.
		yPos = getBottom() - 46;
		xPos = xPosCol1;
		okButton.setPosition(xPos, yPos);
		okButton.adjustSize();
		xPos = okButton.getRight() + 12;
		cancelButton.setPosition(xPos, yPos);
		cancelButton.adjustSize();
	}
}
