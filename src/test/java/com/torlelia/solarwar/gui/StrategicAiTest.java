package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.TransitEvent;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alien AI of a new campaign over many days of StrategicMode's own tick. Needs an X display
 * with GLX (run under Xvfb).
 */
public class StrategicAiTest {

	@BeforeClass
	public static void openDisplay() throws Exception {
		StrategicTickTest.openDisplay();
	}

	@After
	public void leaveMode() {
		StrategicTickTest.leave();
	}

	@AfterClass
	public static void closeDisplay() {
		StrategicTickTest.closeDisplay();
	}

	private static int ships(World world, Faction f) {
		int n = 0;
		for (Unit u : world.getUnits()) {
			if (u.getOwner() == f && u instanceof Ship) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Over two months the aliens pick and finish research, redesign their ships for it and build
	 * at their colonies, and the AI part of every tick completes.
	 */
	@Test
	public void aliensResearchRedesignAndBuild() throws Exception {
		StrategicMode sm = StrategicTickTest.newCampaign();
		World world = sm.getWorld();
		Faction human = StrategicTickTest.human(world);
		Faction alien = world.getFactions().get(1);
		int techs = alien.getKnownTechs().size();
		int designs = alien.getDesigns().size();
		assertEquals(0, ships(world, alien));
		for (int hour = 0; hour < 24 * 61; hour++) {
			StrategicTickTest.tick(sm);
			human.getEvents().clear();
		}
		assertTrue(alien.getKnownTechs().size() > techs);
		assertTrue(alien.getDesigns().size() > designs);
		assertTrue(ships(world, alien) > 0);
	}

	/**
	 * With Earth's squadrons lost at First Light, the aliens gather their new ships, move them
	 * across the system and attack Earth, and engage when the battle comes.
	 */
	@Test
	public void aliensMoveOnAndAttackAnUndefendedEarth() throws Exception {
		StrategicMode sm = StrategicTickTest.newCampaign();
		World world = sm.getWorld();
		Faction human = StrategicTickTest.human(world);
		Faction alien = world.getFactions().get(1);
		human.getEvents().clear();
		Location earth = human.getHomeLocation();
		for (Fleet f : new ArrayList<Fleet>(earth.getFleets())) {
			earth.removeFleet(f);
			world.getFleets().remove(f);
			world.getUnits().removeAll(f.getUnits());
		}
		boolean incoming = false;
		for (int hour = 0; hour < 24 * 61 && world.getBattles().isEmpty(); hour++) {
			StrategicTickTest.tick(sm);
			for (GameEvent e : human.getEvents()) {
				incoming |= e instanceof TransitEvent;
			}
			human.getEvents().clear();
		}
		assertTrue(incoming);
		Battle battle = world.getBattles().get(0);
		assertEquals(earth, battle.getLocation());
		assertTrue(battle.getAttackers().contains(alien));
		assertEquals(alien, battle.getFleets().get(0).getOwner());
		// The attacking AI picks its stance on the next frames, then the human is asked for his.
		StrategicTickTest.waitForButton(sm, "Defensive posture");
		assertEquals(Battle.AttackerStance.ENGAGE, battle.getAttackerStance());
	}
}
