/*
 * Produces random names for the game. Human officers get a first and last name drawn from
 * per-nation CSV frequency tables. Venite officers and ships get syllable names built from fixed
 * letter sets, and fleets get two radio-alphabet words plus two digits. activateDatabase reads
 * each nation's tables once into cumulative-frequency maps keyed by nation, and pickMapName draws
 * from them in proportion to frequency. The shared instance loads the usa tables on creation, and
 * the first nation that loads becomes the fallback for nations without tables.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.World;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class NameGenerator {
	static final Logger log = Logger.getLogger(NameGenerator.class.getName());
	private static final String veniteConsonants = "bcdfgkmnprvxz";
	private static final String veniteVowels = "aeo";
	/**
	 * Spoken words for A to Z, filled once by the static block; getRadioLetter picks among all 26
	 * with equal chance.
	 */
	private static List<String> radioAlphabet;
	
	static {
		radioAlphabet = new ArrayList<String>();
		radioAlphabet.add("Alfa");
		radioAlphabet.add("Bravo");
		radioAlphabet.add("Charlie");
		radioAlphabet.add("Delta");
		radioAlphabet.add("Echo");
		radioAlphabet.add("Foxtrot");
		radioAlphabet.add("Golf");
		radioAlphabet.add("Hotel");
		radioAlphabet.add("India");
		radioAlphabet.add("Juliet");
		radioAlphabet.add("Kilo");
		radioAlphabet.add("Lima");
		radioAlphabet.add("Mike");
		radioAlphabet.add("November");
		radioAlphabet.add("Oscar");
		radioAlphabet.add("Papa");
		radioAlphabet.add("Quebec");
		radioAlphabet.add("Romeo");
		radioAlphabet.add("Sierra");
		radioAlphabet.add("Tango");
		radioAlphabet.add("Uniform");
		radioAlphabet.add("Victor");
		radioAlphabet.add("Whiskey");
		radioAlphabet.add("Xray");
		radioAlphabet.add("Yankee");
		radioAlphabet.add("Zulu");
	}
	
	private static NameGenerator singleton = null;
	
	/**
	 * Created on first call, and construction reads the usa tables, so that first call pays for
	 * the load.
	 */
	public static NameGenerator getInstance() {
		if (singleton == null) {
			singleton = new NameGenerator();
		}
		return singleton;
	}
	
	/**
	 * Keyed by lower-case nation id, each value being a cumulative table from loadDBFile; a nation
	 * with only a combined first-name file has the same table in the male and female maps.
	 */
	private Map<String, NavigableMap<Double, String>> maleFirstNames;
	private Map<String, NavigableMap<Double, String>> femaleFirstNames;
	private Map<String, NavigableMap<Double, String>> lastNames;
	
	/**
	 * Nation keys already tried, whether or not they loaded, so absent files are not looked up
	 * again for every name.
	 */
	private Set<String> loadAttempted;

	/**
	 * Key of the first database that loaded; while null, human names fall back to John Doe.
	 */
	private String defaultDbName = null;
	private NameGenerator() {	
		maleFirstNames = new HashMap<String, NavigableMap<Double, String>>();
		femaleFirstNames = new HashMap<String, NavigableMap<Double, String>>();
		lastNames = new HashMap<String, NavigableMap<Double, String>>();
		loadAttempted = new HashSet<>();
		
		activateDatabase("usa");
	}
		
	/**
	 * Reads lines of the form name,frequency and keys each name by the running total, so each key
	 * is the upper end of that name's share. Example: SMITH,3 then JONES,2 stores Smith at 3.0 and
	 * Jones at 5.0. Each line needs a comma with a non-empty name before it, or substring, charAt
	 * or Double.valueOf throws.
	 */
	private NavigableMap<Double, String> loadDBFile(InputStream stream) throws IOException {
		NavigableMap<Double, String> result = new TreeMap<Double, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			double sum = 0.0;
			
			while ((line = in.readLine()) != null) {
				int index = line.indexOf(',');
				String name = line.substring(0, index).replace("\"", "").trim();
				char initial = name.charAt(0);
				name = Character.toUpperCase(initial) + name.substring(1).toLowerCase();
				String numPart = line.substring(index + 1);
				double frequency = Double.valueOf(numPart);
				sum += frequency;
				result.put(sum, name);
			}
		}
		
		return result;
	}
	
	private static void closeQuietly(InputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException ioe) {
			log.warn("Unable to close name database stream.", ioe);
		}
	}
	
	private void activateDatabase(String nationKey) {
		if (loadAttempted.contains(nationKey)) {
			return;
		}
		// Resolved through ResourceLoader, so a mod's files come first; each of the four streams
		// is null when its file is absent.
		InputStream firstM = ResourceLoader.getResourceAsStream("resource/charnames/" + nationKey +"/first-male.csv");
		InputStream firstF = ResourceLoader.getResourceAsStream("resource/charnames/" + nationKey +"/first-female.csv");
		InputStream firstAll = ResourceLoader.getResourceAsStream("resource/charnames/" + nationKey +"/first-all.csv");
		InputStream last = ResourceLoader.getResourceAsStream("resource/charnames/" + nationKey +"/last.csv");
		
		// Usually we should have all the first names, but some might have combined male/female names.
		if (firstM != null && firstF != null && last != null) {
			try {
				NavigableMap<Double, String> firstMMap = loadDBFile(firstM);
				NavigableMap<Double, String> firstFMap = loadDBFile(firstF);
				NavigableMap<Double, String> lastMap = loadDBFile(last);
				// Only non-empty tables are stored, which lets pickMapName call lastKey without
				// checking for an empty map.
				if (firstMMap.size() > 0 && firstFMap.size() > 0 && lastMap.size() > 0) {
					maleFirstNames.put(nationKey, firstMMap);
					femaleFirstNames.put(nationKey, firstFMap);
					lastNames.put(nationKey, lastMap);
					if (defaultDbName == null) {
						defaultDbName = nationKey;
					}
				}
			} catch (IOException ioe) {
				log.error("Unable to load name database for " + nationKey + ".", ioe);
			} finally {
				closeQuietly(firstF);
				closeQuietly(last);
				closeQuietly(firstAll);
			}
		} else if (firstAll!= null && last != null) {
			try {
				NavigableMap<Double, String> firstMap = loadDBFile(firstAll);
				NavigableMap<Double, String> lastMap = loadDBFile(last);
				if (firstMap.size() > 0 && lastMap.size() > 0) {
					maleFirstNames.put(nationKey, firstMap);
					femaleFirstNames.put(nationKey, firstMap);
					lastNames.put(nationKey, lastMap);
					if (defaultDbName == null) {
						defaultDbName = nationKey;
					}
				}
			} catch (IOException ioe) {
				log.error("Unable to load name database for " + nationKey + ".", ioe);
			} finally {
				closeQuietly(last);
			}
		}
		// Marked whichever branch ran, including neither, so the nation is never retried.
		loadAttempted.add(nationKey);
	}

	/**
	 * Draws a point in [0, total) and returns the first name whose cumulative key lies strictly
	 * above it. With Smith at 3.0 and Jones at 5.0, a point of 2.4 picks Smith and 3.0 picks
	 * Jones, giving odds of 3 in 5 and 2 in 5. The last entry is used if no key lies above the
	 * point.
	 */
	private String pickMapName(NavigableMap<Double, String> names) {
		double max = names.lastKey();
		double random = Util.getRandom().nextDouble() * max;
		Map.Entry<Double, String> entry = names.higherEntry(random);
		if (entry != null) {
			return entry.getValue();
		} else {
			return names.lastEntry().getValue();
		}
	}
	
	/**
	 * Length runs from min to max minus one, so (5, 7) gives 5 or 6 letters; letters alternate
	 * consonant and vowel from a capital consonant, e.g. Bavor. max must exceed min or nextInt
	 * throws.
	 */
	private String getVeniteNamePart(int min, int max) {
		int length = Util.getRandom().nextInt(max - min) + min;
		
		boolean nextCons = true;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			String base;
			if (nextCons) {
				base = veniteConsonants;
			} else {
				base = veniteVowels;
			}
			char c = randomLetter(base);
			if (i == 0) {
				c = Character.toUpperCase(c);
			}
			sb.append(c);
			nextCons = !nextCons;
		}
		return sb.toString();
	}

	private char randomLetter(String base) {
		int pos = Util.getRandom().nextInt(base.length());
		return base.charAt(pos);
	}
	
	/**
	 * Consonant, vowel, consonant, with a 30 percent chance of doubling the vowel, e.g. Kan or
	 * Keen.
	 */
	private String getVeniteShipNamePart() {
		StringBuilder sb = new StringBuilder();
		char c = randomLetter(veniteConsonants);
		c = Character.toUpperCase(c);
		sb.append(c);
		c = randomLetter(veniteVowels);
		sb.append(c);
		if (Math.random() < 0.3) {
			// Double vowel
			sb.append(c);
		}
		c = randomLetter(veniteConsonants);
		sb.append(c);
		return sb.toString();
	}
	
	/**
	 * Common and uncommon talents get a 3-4 letter first name and a 5-6 letter family name; any
	 * other talent gets one 5-6 letter name used as both, and honorNamed is set to 1.
	 */
	public void generateVeniteRandomName(OfficerChar oc, World world, OfficerChar.Talent talent) {
		String part1, part2;
		if (talent == OfficerChar.Talent.COMMON || talent == OfficerChar.Talent.UNCOMMON) {
			part1 = getVeniteNamePart(5, 7);
			part2 = getVeniteNamePart(3, 5);
			oc.getCharacterVars().put("firstName", part2);
			oc.getCharacterVars().put("lastName", part1);
			oc.getCharacterVars().put("honorNamed", "0");
		} else {
			part1 = getVeniteNamePart(5, 7);
			oc.getCharacterVars().put("firstName", part1);
			oc.getCharacterVars().put("lastName", part1);
			oc.getCharacterVars().put("honorNamed", "1");
		}
		oc.mergeName();
	}
	
	public String getVeniteRandomShipName() {
		String part1 = getVeniteShipNamePart();
		String part2 = getVeniteShipNamePart();
		return part1 + "'" + part2;
	}

	/**
	 * A nation with name sources delegates by weighted draw, recursing with the drawn nation; if
	 * that id has no definition the lookup yields null and the default table is used. Otherwise
	 * the nation's own lower-cased id is used when its tables load, else the default. With no
	 * table at all the officer becomes John Doe with a nickname from the world's namenumber
	 * counter.
	 */
	public void generateHumanRandomName(OfficerChar oc, World world, Nation nation) {
		String nationKey = null;
		if (nation != null) {
			Valuator<String> nameSources = nation.getNameSources();
			if (!nameSources.isEmpty()) {
				// Double roll. Pick the nameSource that we should actually take the name from.
				String sourceId = nameSources.drawWeightedPick();
				nation = DefinitionLoader.getInstance().getNations().get(sourceId.toUpperCase());
				generateHumanRandomName(oc, world, nation);
				return;
			} else {
				nationKey = nation.getId().toLowerCase();
				activateDatabase(nationKey);
				// Without a database for the nation, fall back to the default one.
				if (!lastNames.containsKey(nationKey)) {
					nationKey = null;
				}
			}
		}
		
		if (nationKey == null && lastNames.containsKey(defaultDbName)) {
			nationKey = defaultDbName;
		}
		
		if (nationKey != null) {
			// Male when nextDouble lies above 0.2, about four times in five.
			boolean male = Util.getRandom().nextDouble() > .2;
			String lastName = pickMapName(lastNames.get(nationKey));
			String firstName;
			if (male) {
				firstName = pickMapName(maleFirstNames.get(nationKey));
			} else {
				firstName = pickMapName(femaleFirstNames.get(nationKey));
				
				// Some ethnic groups give males and females different family names.
				if (nation != null && nation.hasSpecialRule("russiangenderedlastnames")) {
					// Gives female forms such as Ivanova from Ivanov and Pushkina from Pushkin;
					// other endings stay.
					if (lastName.endsWith("ov") || lastName.endsWith("ev") || lastName.endsWith("in")) {
						lastName = lastName + "a";
					}
				}
			}
			oc.getCharacterVars().put("firstName", firstName);
			oc.getCharacterVars().put("lastName", lastName);
			oc.mergeName();
		} else {
			long nameNum = world.getIdManager().getNextId("namenumber");
			oc.getCharacterVars().put("firstName", "John");
			oc.getCharacterVars().put("lastName", "Doe");
			oc.getCharacterVars().put("nickName", String.valueOf(nameNum));
			oc.mergeName();
		}
	}
	
	private String getRadioLetter() {
		// Picks a random word from the radio alphabet.
		int num = Util.getRandom().nextInt(radioAlphabet.size());
		return radioAlphabet.get(num);
	}
	
	/**
	 * Two independent radio words and two digits from 0 to 9 each, e.g. Kilo Tango 07, so a
	 * leading zero is possible.
	 */
	public String getRandomFleetName() {
		StringBuilder sb = new StringBuilder();
		sb.append(getRadioLetter());
		sb.append(" ");
		sb.append(getRadioLetter());
		sb.append(" ");
		sb.append(String.valueOf(Util.getRandom().nextInt(10)));
		sb.append(String.valueOf(Util.getRandom().nextInt(10)));
		return sb.toString();
	}
}
