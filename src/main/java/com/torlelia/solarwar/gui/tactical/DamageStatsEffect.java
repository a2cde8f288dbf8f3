/*
 * Shows a floating damage readout above a unit in the tactical view, and pushes the unit's
 * post-hit shield, armor and structure values into its display fields. The constructor captures
 * those values and prepares the text segments, their total width and a scroll speed. The first
 * foreground playFrame starts the end timer and applies the captured values. Each later foreground
 * frame draws the coloured segments while moving them upward. isFinished stays false until that
 * first foreground frame, because effectEndTime holds -1 until then.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.DamageStats;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.Font;

public class DamageStatsEffect implements Effect {

	// Fixed parameters.
	private static final long EFFECT_DURATION = 850;
	/**
	 * Offset in tactical units added to the unit's tactical Y before conversion to screen space,
	 * so the text starts away from the unit's centre.
	 */
	private static final double START_YOFFSET = -0.375;
	/**
	 * Total vertical travel over the whole effect, measured in font line heights; it is negative,
	 * so the text moves toward smaller screen Y.
	 */
	private static final double ANIM_LINEHEIGHTS = -1.2f;
	private static final AnimationState.StateKey STATE_GENERIC =
			AnimationState.StateKey.get("genericStats");
	private static final AnimationState.StateKey STATE_SHIELD =
			AnimationState.StateKey.get("shieldStats");
	private static final AnimationState.StateKey STATE_ARMOR =
			AnimationState.StateKey.get("armorStats");
	private static final AnimationState.StateKey STATE_STRUCTURE =
			AnimationState.StateKey.get("structureStats");
	private static final AnimationState.StateKey STATE_HEAT =
			AnimationState.StateKey.get("heatStats");
	private static final String SEPARATOR = " / ";

	private TacticalMode tacticalMode;
	private Unit unit;
	private String shieldText;
	private String armorText;
	private String structureText;
	private String heatText;
	private Font font;

	private float textHeight;
	private float textWidth;
	/**
	 * Pixel offset accumulated over frames and added to the text's base screen Y.
	 */
	private float currentAnimY = 0;
	/**
	 * Vertical speed in pixels per second, derived in the constructor from line height and
	 * duration.
	 */
	private double diffAnimY;

	/**
	 * Unit stats read when the effect is created and copied to the display fields only when
	 * playback reaches this effect.
	 */
	private double resultShield;
	private double resultArmor;
	private double resultStructure;

	private long statsDuration;
	/**
	 * -1 means not started; playFrame sets it on its first foreground frame.
	 */
	private long effectEndTime = -1;

	public DamageStatsEffect(TacticalMode tacticalMode, DamageStats stats, Unit unit) {
		this.tacticalMode = tacticalMode;
		this.unit = unit;

		// Calculate how long the animation is going to take.
		Faction playerFaction = unit.getOwner().getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		SystemSettings.BattleSpeedType mst = unit.getBattleSpeedType(playerFaction);
		if (tacticalMode.isAutoResolve()) {
			// Use the auto-resolve speed during auto-resolve.
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		}
		// The base 850 ms is scaled by the speed setting; for example, a multiplier of 0.5 gives
		// 425 ms.
		statsDuration = Math.round((double) EFFECT_DURATION
				* SystemSettings.getInstance().getMoveSpeed(mst).getTurnDurationMultiplier());
		// The 5 ms floor keeps the later division by statsDuration from producing an infinite
		// scroll speed when the multiplier is zero.
		if (statsDuration < 5) {
			statsDuration = 5;
		}

		if (stats != null) {
			// There are some damage stats to show.

			shieldText = Util.df0.format(stats.getShieldDamage() * 100.0) + "%";
			armorText = Util.df0.format(stats.getArmorDamage());
			structureText = Util.df0.format(stats.getStructureDamage());

			// fullText is used only to measure width, so the whole line can be centred on the
			// unit.
			String fullText = shieldText + SEPARATOR + armorText + SEPARATOR + structureText;

			if (stats.getHeatDamage() > 0) {
				heatText = "Heat: " + Util.df1.format(stats.getHeatDamage());
				fullText = fullText + SEPARATOR + heatText;
			} else {
				heatText = null;
			}

			ThemeInfo themeInfo = tacticalMode.getThemeInfo();
			this.font = themeInfo.getFont("font");
			this.textHeight = font.getLineHeight();
			textWidth = font.computeTextWidth(fullText);

			double yTarget = this.textHeight * ANIM_LINEHEIGHTS;
			// Divide the travel by the duration in seconds to get a per-second rate. For example,
			// a 20 px line height gives -24 px; over 850 ms that is about -28.2 px per second.
			this.diffAnimY = yTarget / (statsDuration / 1000.0);
		} else {
			shieldText = null;
			armorText = null;
			structureText = null;
			heatText = null;
			this.font = null;
			this.textHeight = 0;
			this.textWidth = 0;
			this.diffAnimY = 0.0;
		}

		// Read at construction, so the readout's final values reflect the unit as it was at that
		// moment.
		resultShield = unit.getShieldChance();
		resultArmor = unit.getCurrentArmor();
		resultStructure = unit.getCurrentStructure();
	}

	@Override
	public boolean antiParallel() {
		return false;
	}

	@Override
	public boolean disableControls() {
		return false;
	}

	@Override
	public boolean isFinished() {
		// True only once playFrame has set an end time and the timer has passed it.
		return effectEndTime != -1 && Timer.isPast(effectEndTime);
	}

	/**
	 * Draws one segment with a fresh animation state that has only the given key set, so the theme
	 * font can style each segment separately. Returns x advanced by the drawn width, so calls can
	 * be chained left to right.
	 */
	public int printSegment(String segment, AnimationState.StateKey stateKey, int x, int y) {
		de.matthiasmann.twl.AnimationState as = new de.matthiasmann.twl.AnimationState();
		as.setAnimationState(stateKey, true);
		x += font.drawText(as, x, y, segment);
		return x;
	}

	@Override
	public void playFrame(boolean foreground) {
		if (foreground && !isFinished()) {
			// First foreground frame: with no stats, the end time is set to now, so nothing is
			// drawn and the effect ends as soon as that time counts as past.
			if (effectEndTime == -1) {
				// Initialize the effect.
				if (shieldText != null) {
					// Set timer to end the effect.
					effectEndTime = Timer.add(Timer.getTime(), statsDuration);
				} else {
					// Don't start a timer, end at next playFrame.
					effectEndTime = Timer.getTime();
				}

				// Set the result stats on the unit.
				unit.setDisplayShield(resultShield);
				unit.setDisplayArmor(resultArmor);
				unit.setDisplayStructure(resultStructure);

			}

			if (shieldText != null) {
				// Util.normalizeSpeed turns the per-second rate into this frame's step.
				currentAnimY += Util.normalizeSpeed(diffAnimY);
				double tacX = unit.getDisplayTacticalX();
				double tacY = unit.getDisplayTacticalY();
				float baseX = tacticalMode.tacXToScreenX(tacX);
				float baseY = tacticalMode.tacYToScreenY(tacY + START_YOFFSET) + currentAnimY;
				// Centre on the unit using the full text width measured in the constructor, then
				// draw segment by segment from that left edge.
				int x = Math.round(baseX - textWidth / 2.0f);
				int y = Math.round(baseY - textHeight / 2.0f);

				x = printSegment(shieldText, STATE_SHIELD, x, y);
				x = printSegment(SEPARATOR, STATE_GENERIC, x, y);
				x = printSegment(armorText, STATE_ARMOR, x, y);
				x = printSegment(SEPARATOR, STATE_GENERIC, x, y);
				x = printSegment(structureText, STATE_STRUCTURE, x, y);
				if (heatText != null) {
					x = printSegment(SEPARATOR, STATE_GENERIC, x, y);
					x = printSegment(heatText, STATE_HEAT, x, y);
				}
			}
		}
	}

	@Override
	public boolean startNextEffect() {
		return true;
	}

	// Do nothing.
	@Override
	public void speedUp() {}

}
