/*
 * Parses the shipped characters.xml with the JDK DOM parser, apart from the game loader. Each char
 * element is compared with the officer that OfficerChar.getPredefinedCharacter builds for its id
 * in a new campaign world. The element count must equal the size of the loader's character map, so
 * a preset lost or merged by id fails the test. For each element it checks owner, talent, nation,
 * name, optional first and last names, four skills, experience, fame, level, rank and traits.
 */
package com.torlelia.solarwar.gamedefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.ResourceLoader;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.World;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every preset of the shipped characters.xml, loaded by step 6, becomes an officer through
 * OfficerChar.getPredefinedCharacter with the values its XML element gives.
 */
public class CharacterPresetTest {

	@BeforeClass
	public static void loadShippedData() {
		for (int step = 0; step <= 8; step++) {
			Game.loadResources(step);
		}
	}

	/**
	 * Returns the trimmed text of the first descendant with that tag, or null if there is none.
	 * getElementsByTagName searches all descendants, not only direct children.
	 */
	private static String child(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	/** A number element the preset may leave out, which then stays 0. */
	private static int number(Element e, String name) {
		// A missing element gives 0; a present value that is not an integer throws
		// NumberFormatException.
		String s = child(e, name);
		return s == null ? 0 : Integer.parseInt(s);
	}

	@Test
	public void presetsBecomeTheOfficersTheirXmlDescribes() throws Exception {
		World world = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		InputStream in = ResourceLoader.getResourceAsStream("resource/gamedefs/characters.xml");
		NodeList chars = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getElementsByTagName("char");
		// The stream is closed only after parsing, since the DOM parser reads the whole document
		// first.
		in.close();
		assertTrue(chars.getLength() > 0);
		assertEquals(chars.getLength(), DefinitionLoader.getInstance().getAllChars().size());

		for (int i = 0; i < chars.getLength(); i++) {
			Element e = (Element) chars.item(i);
			long id = Long.parseLong(e.getAttribute("id"));
			Faction owner = null;
			for (Faction f : world.getFactions()) {
				// The owner is matched by the faction element's id. If no faction matches, owner
				// stays null; if the element is missing, Long.parseLong(null) throws
				// NumberFormatException.
				if (f.getId() == Long.parseLong(child(e, "faction"))) {
					owner = f;
				}
			}
			OfficerChar oc = OfficerChar.getPredefinedCharacter(world, owner, id);

			assertEquals(id, oc.getId());
			assertEquals(owner, oc.getOwner());
			assertEquals(e.getAttribute("talent"), oc.getTalent().name());
			// A preset without a nation element must give an officer with a null nation.
			assertEquals(child(e, "nation"), oc.getNation() == null ? null : oc.getNation().getId());
			assertEquals(child(e, "name"), oc.getName());
			// First and last names are checked only when the preset has a firstName element.
			if (child(e, "firstName") != null) {
				assertEquals(child(e, "firstName"), oc.getCharacterVars().get("firstName"));
				assertEquals(child(e, "lastName"), oc.getCharacterVars().get("lastName"));
			}
			assertEquals(number(e, "leadership"), oc.getSkill(OfficerChar.Skill.LEADERSHIP));
			assertEquals(number(e, "tactical"), oc.getSkill(OfficerChar.Skill.TACTICAL));
			assertEquals(number(e, "engineering"), oc.getSkill(OfficerChar.Skill.ENGINEERING));
			assertEquals(number(e, "navigation"), oc.getSkill(OfficerChar.Skill.NAVIGATION));
			assertEquals(number(e, "gradeXp"), oc.getGradeXp());
			assertEquals(number(e, "fame"), oc.getFame());
			assertEquals(child(e, "level"), oc.getLevel().name());
			assertEquals(child(e, "rank"), oc.getRank().name());
			// Traits are compared as sets, so their order and any repeats in the XML do not
			// matter; an unknown trait name makes valueOf throw.
			Set<OfficerChar.Trait> traits = new HashSet<OfficerChar.Trait>();
			NodeList tl = e.getElementsByTagName("trait");
			for (int t = 0; t < tl.getLength(); t++) {
				traits.add(OfficerChar.Trait.valueOf(tl.item(t).getTextContent().trim()));
			}
			assertEquals(traits, oc.getTraits());
		}
	}
}
