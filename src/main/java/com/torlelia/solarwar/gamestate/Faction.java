/*
 * Holds the game state of one side in a World and derives its economy from it: relations to other
 * factions, officers and five tiers of unassigned crew, known techs and the modifiers summed from
 * them, resource stockpiles, budgets and event flags. Industry income comes from offmap nation
 * relations plus the bonus budget of owned units, minus building and rescue upkeep. capBudgets
 * then scales down or tops up the player's budgets, and activateBudgets copies them into the
 * effective budgets that research, recruitment, supply and repair read. Fleet need totals are
 * memoized in two caches keyed by method name, or by target and hours for supply, and stay stale
 * until invalidateCalculationCache runs. The tech getters only return sums that
 * updateTechModifiers stores, and writeData serialises the state as XML-like elements while
 * pruning unused obsolete designs.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.AILogic;
import com.torlelia.solarwar.CharComparator;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.modules.Module;

import de.matthiasmann.twl.Color;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * As a CrewPool it keeps five quality tiers of unassigned crew, addressed by quality 1 to 5 rather
 * than by array index.
 */
public class Faction extends Persistent implements CrewPool{

	private static final Logger log = Logger.getLogger(Faction.class.getName());
	/**
	 * Kept final because nearly every derived value scans the world's locations, fleets, units or
	 * characters.
	 */
	private final World world;
	private List<Ship> designs;
	private String name;
	private String player;

	/**
	 * The ordinal of each constant indexes budgets and effBudgets, and capBudgets hands out spare
	 * funds in this declaration order.
	 */
	public enum Budget {
		PRODUCTION, REPAIR, RESUPPLY, RESEARCH, RECRUITMENT;
	};
	
	/**
	 * NONEXISTENT and SELF are hardcoded and are never stored by setRelation; SELF comes only from
	 * getRelation comparing a faction with itself.
	 */
	public enum Relation {
		NONEXISTENT, SELF, UNDEFINED, NEUTRAL, ALLIED, HOSTILE;

		public boolean isHardcoded(){
			if (this == NONEXISTENT || this == SELF){
				return true;
			}
			return false;
		}
		
		public boolean isHostile(){
			if (this == HOSTILE){
				return true;
			}
			return false;
		}
		
		public boolean isAllied(){
			if (this == ALLIED || this == SELF){
				return true;
			}
			return false;
		}
	};

	private float red = 1.0f;
	private float green = 1.0f;
	private float blue = 1.0f;
	private float alpha = 1.0f;
	/**
	 * Cached TWL color built from the four float channels; each channel setter resets it to null
	 * so getColor rebuilds it.
	 */
	private Color color = null;
	
	/** This is indexed from 0, so quality 1 crew is element 0. */
	private int[] unassignedCrew = new int[] {0,0,0,0,0};
	private List<OfficerChar> allChars;
	/**
	 * Ids kept in the same order as allChars; addCharacter appends to both lists.
	 */
	private List<Long> allCharIds;
	/**
	 * Characters that can still be auto-assigned; addGraveyardCharacter removes dead ones from
	 * here, but they stay in allChars.
	 */
	private List<OfficerChar> unassignedChars;
	private List<OfficerChar> graveyardChars;
	
	private Set<Tech> knownTechs;
	/**
	 * Current research target and how far it has progressed; writeAllValues saves the progress
	 * only while a target is set.
	 */
	private Tech researchTech = null;
	private double researchProgress = 0;
	
	/**
	 * Stockpile maps hold only resources that were set; the getters report 0 for any missing key.
	 */
	private Map<Resource.Type, Double> stockpiles;
	private Map<Resource.Type, Double> stockpileDailyChange;
	private Map<Resource.Type, Double> stockpileTotalGain;
	
	private Location homeLocation = null;
	/**
	 * A negative id makes getHomeLocation search for an owned Homeworld or Mothership instead of
	 * looking the location up by id.
	 */
	private long homeLocationId = -1;
	/**
	 * budgets are the requested allocations, and effBudgets are the copies that activateBudgets
	 * fixes for the day and that effects read.
	 */
	private double[] budgets = new double[Budget.values().length];
	private double[] effBudgets = new double[Budget.values().length];
	private double approval = 1.0;
	private double oppression = 0.0;
	private double secrecy = 0;
	/**
	 * Multiplies the offmap base budget in getTotalIndustryBudget; it is saved under the name
	 * budgetBase.
	 */
	private double budgetMultiplier = 0.011;
	private double emergencyMultiplier = 1.0;
	private boolean autoRepairBudget = true;
	private boolean autoResupplyBudget = true;
	/**
	 * Negative means not yet computed; getGdpPCAverage fills it in on its first call.
	 */
	private double cacheGdpPCAverage = -1.0;
	
	/** This is the largest type of ship ever enabled by anything. */
	private Ship.Type largestType = Ship.Type.K;
	/**
	 * Highest rank the faction may use; isRankAllowed permits a single holder of this rank at a
	 * time.
	 */
	private OfficerChar.Rank topRank = OfficerChar.Rank.FLEETADMIRAL;
	/**
	 * Grows with the recruitment budget and decays daily; a larger pool raises crew quality and
	 * the chance of a free officer.
	 */
	private double recruitmentPool = 0;
	private double techRankBoost = 0.0;
	private double techOfficerQualityBoost = 0.0;
	private double techWarpSpeed = 0.0;
	private double techUpkeepMultiplier = 1.0;
	private double techCrewRecruit = 1.0;
	private double techCrewMorale = 1.0;
	private double techResearchSpeed = 1.0;
	private double techProductionMultiplier = 1.0;
	private double techBoardingBonus = 0.0;
	private boolean techRequireLauncher = true;

	/**
	 * Per-resource tech bonuses filled by updateTechModifiers; the constructor gives each a
	 * maximum cap of 1.0.
	 */
	private Valuator<Resource.Type> techResource;
	private Valuator<Resource.Type> techReclaimHome;
	private Valuator<Resource.Type> techReclaimAway;

	private double techReclaimHomeAll = 0;
	private double techReclaimAwayAll = 0;


	/**
	 * Ship types enabled or made obsolete by known techs; updateTechModifiers replaces both sets
	 * on every run.
	 */
	private Set<Ship.Type> techShipTypes;
	private Set<Ship.Type> obsoleteShipTypes;
	private List<GameEvent> events;
	private Map<Nation, OffmapRelation> offmap;
	private AILogic aiLogic = null;
	private boolean active = true;
	
	private Map<String, Date> completedEvents;
	private Map<String, Date> disabledEvents;
	private Map<String, String> factionVars;
	/**
	 * Memoized results keyed by method name, plus target id and hours for supply;
	 * invalidateCalculationCache clears both maps together.
	 */
	private Map<String, Double> calculationCache;
	private Map<String, Map<Resource.Type, Double>> resourcesCache;
	/**
	 * Keyed by the other faction's id, so a relation survives save and load; a missing entry reads
	 * as UNDEFINED.
	 */
	private Map<Long, Relation> relations;
	
	/**
	 * Fills every collection with an empty instance and zeroes all budgets, so getters never see
	 * null containers.
	 */
	public Faction(
			World world, String name, String player) {
		super(world);
		this.world = world;
		this.designs = new LinkedList<Ship>();
		this.allChars = new LinkedList<OfficerChar>();
		this.allCharIds = new LinkedList<Long>();
		this.unassignedChars = new LinkedList<OfficerChar>();
		this.graveyardChars = new LinkedList<OfficerChar>();
		this.knownTechs = new HashSet<Tech>();
		this.events = new LinkedList<GameEvent>();
		this.stockpiles = new HashMap<Resource.Type, Double>();
		this.stockpileDailyChange = new HashMap<Resource.Type, Double>();
		this.stockpileTotalGain = new HashMap<Resource.Type, Double>();
		this.offmap = new HashMap<Nation, OffmapRelation>();
		this.techShipTypes = new HashSet<Ship.Type>();
		this.obsoleteShipTypes = new HashSet<Ship.Type>();
		this.techResource = new Valuator<Resource.Type>();
		this.techResource.setMaximumCap(1.0);
		this.techReclaimHome = new Valuator<Resource.Type>();
		this.techReclaimHome.setMaximumCap(1.0);
		this.techReclaimAway = new Valuator<Resource.Type>();
		this.techReclaimAway.setMaximumCap(1.0);
		this.factionVars = new HashMap<String, String>();
		this.relations = new HashMap<Long, Relation>();
		this.calculationCache = new HashMap<String, Double>();
		this.resourcesCache = new HashMap<String, Map<Resource.Type,Double>>();
		
		this.name = name;
		this.player = player;
		for (int i = 0; i < Budget.values().length; i++) {
			budgets[i] = 0.0;
			effBudgets[i] = 0.0;
		}
		
		this.completedEvents = new HashMap<String, Date>();
		this.disabledEvents = new HashMap<String, Date>();
	}

	/**
	 * Must run whenever units, fleets, ownership or budgets change, because cached supply, repair
	 * and upkeep figures are never refreshed on their own.
	 */
	public void invalidateCalculationCache(){
		calculationCache.clear();
		resourcesCache.clear();
	}
	
	public Map<Long, Relation> getRawRelations(){
		return relations;
	}
	
	/**
	 * Only raises largestType; it never lowers it, which shifts getMinimumCaptainRank and
	 * getCapshipEquivalents for smaller hulls.
	 */
	public void registerUnit(Unit unit){
		
		if (unit instanceof Ship){
			Ship.Type type = ((Ship)unit).getType();
			if (type.ordinal() > largestType.ordinal()){
				largestType = type;
			}
		}
		
	}
	
	public String getName() {
		return name;
	}

	public String getPlayer() {
		return player;
	}
	
	/**
	 * A faction with no player name is treated as AI-controlled throughout, including the
	 * auto-budget flags and getAILogic.
	 */
	public boolean isAIControlled(){
		return player == null;
	}
	
	/**
	 * God mode lets the local player control every faction; otherwise the stored player must match
	 * TurnController's local player.
	 */
	public boolean isLocalControllable(){
		if (world.getGodMode()){
			return true;
		}
		return player != null && player.equals(TurnController.getLocalPlayer());
	}

	/**
	 * Requests for NONEXISTENT or SELF are silently ignored, so neither is ever stored in the
	 * relations map.
	 */
	public void setRelation(Faction otherFaction, Relation relation){
		if (relation.isHardcoded()){
			return;
		}
		relations.put(otherFaction.getId(), relation);
	}
	
	/**
	 * Relations are one-directional; this faction's view of the other may differ from the reverse
	 * lookup.
	 */
	public Relation getRelation(Faction otherFaction){
		if (this == otherFaction){
			return Relation.SELF;
		}
		Relation r = relations.get(otherFaction.getId());
		if (r == null){
			r = Relation.UNDEFINED;
		}
		return r;
	}
	
	/**
	 * A declaration from either side is enough: A is hostile to B if A lists B as HOSTILE or B
	 * lists A as HOSTILE.
	 */
	public boolean isHostileTo(Faction target){
		if (target == null){
			return false;
		}
		if (this == target){
			return false;
		}
		if (getRelation(target).isHostile() || target.getRelation(this).isHostile()){
			return true;
		}
		return false;
	}
	
	/**
	 * Alliance needs both sides to list each other as ALLIED and neither side hostile; a one-sided
	 * ALLIED entry gives false.
	 */
	public boolean isAlliedWith(Faction target){
		if (target == null){
			return false;
		}
		if (this == target){
			return true;
		}
		if (isHostileTo(target)){
			return false;
		}
		if (getRelation(target).isAllied() && target.getRelation(this).isAllied()){
			return true;
		}
		return false;
	}
	
	/**
	 * Full intel is granted exactly to allies and to the faction itself, which canSeeFleetDetails
	 * relies on.
	 */
	public boolean hasFullIntelOn(Faction target){
		return isAlliedWith(target);
	}

	/**
	 * Resets the cached color so the next getColor reflects the new channels.
	 */
	public void setColor(float r, float g, float b, float a){
		this.red = r;
		this.green = g;
		this.blue = b;
		this.alpha = a;
		this.color = null;
	}
	
	public void setRed(float red) {
		this.red = red;
		this.color = null;
	}

	public float getRed() {
		return red;
	}

	public void setGreen(float green) {
		this.green = green;
		this.color = null;
	}

	public float getGreen() {
		return green;
	}

	public void setBlue(float blue) {
		this.blue = blue;
		this.color = null;
	}

	public float getBlue() {
		return blue;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		this.color = null;
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Each channel is scaled to 0..255 and narrowed to a byte; for example red 1.0 gives 255 and
	 * 0.5 gives 127, passed as the signed bytes Color expects.
	 */
	public Color getColor(){
		if (color == null){
			color = new Color(
				(byte)(int)(getRed() * 255),
				(byte)(int)(getGreen() * 255),
				(byte)(int)(getBlue() * 255),
				(byte)(int)(getAlpha() * 255));
		}
		return color;
	}

	@Override
	public String getIdDomain() {
		return "faction";
	}
	
	/**
	 * Quality runs 1 to 5 and maps to index quality-1; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int getUnassignedCrew(int quality){
		return unassignedCrew[quality - 1];
	}
	
	@Override
	public void setUnassignedCrew(int quality, int amount){
		unassignedCrew[quality - 1] = amount;
	}
	
	/**
	 * A tier holding -1 counts as crew present, the same as a positive count; zero in all five
	 * tiers gives false.
	 */
	@Override
	public boolean hasUnassignedCrew(){
		for (int i = 0; i < 5; i++){
			// support for unlimited: -1
			if (unassignedCrew[i] > 0 || unassignedCrew[i] == -1){
				return true;
			}
		}
		return false;
	}
	
	public double getRecruitmentPool() {
		return recruitmentPool;
	}

	public void setRecruitmentPool(double recruitmentPool) {
		this.recruitmentPool = recruitmentPool;
	}

	/**
	 * New characters start unassigned and are recorded in all three lists at once.
	 */
	public void addCharacter(OfficerChar character){
		allChars.add(character);
		allCharIds.add(character.getId());
		unassignedChars.add(character);
	}
	
	public List<OfficerChar> getCharacters(){
		return allChars;
	}

	public List<Long> getCharacterIds(){
		return allCharIds;
	}
	public List<OfficerChar> getUnassignedCharacters(){
		return unassignedChars;
	}
	
	/**
	 * Marks the character dead and moves it out of the unassigned list only; it stays in allChars
	 * and allCharIds.
	 */
	public void addGraveyardCharacter(OfficerChar character){
		character.setAlive(false);
		graveyardChars.add(character);
		unassignedChars.remove(character);
	}
	
	public List<OfficerChar> getGraveyardCharacters(){
		return graveyardChars;
	}
	
	/**
	 * Sorts a copy so the stored list keeps its insertion order.
	 */
	public List<OfficerChar> getSortedAllCharacters(Comparator<OfficerChar> comp){
		List<OfficerChar> sorted = new LinkedList<OfficerChar>(allChars);
		Collections.sort(sorted, comp);
		return sorted;
	}
	
	public List<OfficerChar> getSortedUnassignedCharacters(Comparator<OfficerChar> comp){
		List<OfficerChar> sorted = new LinkedList<OfficerChar>(unassignedChars);
		Collections.sort(sorted, comp);
		return sorted;
	}
	
	/**
	 * Ranks follow the gap to largestType; with largestType ordinal 7, types of ordinal 2 or lower
	 * need LIEUTENANT, 3 needs LTCOMMANDER, 4 and 5 need COMMANDER, and 6 and 7 need CAPTAIN.
	 * Types K and F have fixed answers, and null asks for CAPTAIN.
	 */
	public OfficerChar.Rank getMinimumCaptainRank(Ship.Type type){
		if (type == null){
			return OfficerChar.Rank.CAPTAIN;
		}
		if (type == Ship.Type.K){
			return OfficerChar.Rank.LIEUTENANT;
		}
		if (type == Ship.Type.F){
			return OfficerChar.Rank.ENSIGN;
		}
		if (type.ordinal() <= largestType.ordinal() - 5){
			return OfficerChar.Rank.LIEUTENANT;
		}
		if (type.ordinal() <= largestType.ordinal() - 4){
			return OfficerChar.Rank.LTCOMMANDER;
		}
		if (type.ordinal() <= largestType.ordinal() - 2){
			return OfficerChar.Rank.COMMANDER;
		}
		return OfficerChar.Rank.CAPTAIN;
	}
	
	/**
	 * Ignores the type and returns COMMODORE for every hull.
	 */
	public OfficerChar.Rank getMaximumCaptainRank(Ship.Type type){
		return OfficerChar.Rank.COMMODORE;
	}
	
	/**
	 * Halves the weight for each step below largestType and clamps the result to 0.1..1.0; for
	 * example one step gives 0.5, three give 0.125, four give 0.0625 raised to 0.1, and a type
	 * above largestType is capped at 1.0.
	 */
	public double getCapshipEquivalents(Ship.Type type){
		double result = Math.pow(
				0.5, 
				largestType.ordinal() - type.ordinal());
		if (result > 1.0){
			result = 1.0;
		}else if (result < 0.1){
			result = 0.1;
		}
		return result;
	}
	
	
	/**
	 * Shared by all factions and built on first use in demo mode with a fixed list of tech ids.
	 */
	private static Set<String> globalTechs = null;
	

	/**
	 * A null tech throws a RuntimeException. In demo mode AI factions learn any tech, while human
	 * factions are restricted.
	 */
	public void addKnownTech(Tech tech) {
		if (tech != null) {
			if (SystemSettings.isDemoMode()){
				if (globalTechs == null){
					globalTechs = new HashSet<String>();
					globalTechs.add("gravplating");
					globalTechs.add("extendedfuel");
					globalTechs.add("railgun");
					globalTechs.add("ceramicplate");
					globalTechs.add("warheadarmor");
					globalTechs.add("smartmissiles");
					globalTechs.add("ftl2");
					globalTechs.add("gasgiantfuel");
					globalTechs.add("gravshield");
					globalTechs.add("computer4");
					globalTechs.add("superconductor");
					globalTechs.add("rapidlauncher");
					globalTechs.add("fusion3");
					globalTechs.add("heavycruiser");
				}
				if (isAIControlled()){
					knownTechs.add(tech);
				}else{
					// Human factions receive a tech here only when it appears before position 90
					// in the loader's tech list and its tech level is at most 6; otherwise the
					// beyondthebelt events directory admits ids listed in globalTechs.
					if (DefinitionLoader.getInstance().getTechs().indexOf(tech) < 90 && tech.getTl() <= 6){
						knownTechs.add(tech);
					}else{
						if (world.getMainEventsDir().equals("beyondthebelt") && globalTechs.contains(tech.getId())){
							knownTechs.add(tech);	
						}
					}
				}
			}
		} else {
			throw new RuntimeException("Invalid tech");
		}
	}

	public Set<Tech> getKnownTechs() {
		return knownTechs;
	}

	public Tech getResearchTech() {
		return researchTech;
	}

	public void setResearchTech(Tech researchTech) {
		this.researchTech = researchTech;
	}

	public double getResearchProgress() {
		return researchProgress;
	}

	public void setResearchProgress(double researchProgress) {
		this.researchProgress = researchProgress;
	}

	/**
	 * Shows the rate from the requested research budget, whereas getResearchPerHour uses the
	 * effective budget fixed by activateBudgets.
	 */
	public double getSelectedResearchPerHour(){
		return getBudget(Budget.RESEARCH) * world.getDifficulty().getResearchSpeedMultiplier(isAIControlled())
			* getTechResearchSpeed();
	}
	
	public double getResearchPerHour() {
		return getEffBudget(Budget.RESEARCH) * world.getDifficulty().getResearchSpeedMultiplier(isAIControlled())
			* getTechResearchSpeed();
	}

	/**
	 * Hidden and event techs are never researchable; a required id the loader cannot resolve fails
	 * the contains check and also blocks research.
	 */
	public boolean canResearch(Tech tech){
		if (tech.isHidden()){
			return false;
		}
		if (tech.isEvent()){
			return false;
		}
		
		if (getKnownTechs().contains(tech)){
			return false;
		}
		for (String required : tech.getRequires()){
			Tech reqTech = DefinitionLoader.getInstance().getTech(required);
			if (!getKnownTechs().contains(reqTech)) {
				return false;
			}
		}
		return true;
	}
	
	public OfficerChar.Rank getTopRank() {
		return topRank;
	}

	public void setTopRank(OfficerChar.Rank rank) {
		this.topRank = rank;
	}
	
	/**
	 * Returns the rank just below the top rank, which isRankAllowed never limits to one holder;
	 * ENSIGN maps to itself instead of stepping lower.
	 */
	public OfficerChar.Rank getTopUnlimitedRank() {
		if (getTopRank() == OfficerChar.Rank.ENSIGN){
			return OfficerChar.Rank.ENSIGN;
		}
		int ordinal = getTopRank().ordinal();
		return OfficerChar.Rank.values()[ordinal - 1];
	}

	
	/**
	 * Ranks above the top are refused; the top rank itself is refused once any character owned by
	 * this faction already holds it or a higher rank.
	 */
	public boolean isRankAllowed(OfficerChar.Rank rank){
		if (rank.ordinal() > getTopRank().ordinal()){
			return false;
		}
		if (rank.ordinal() == getTopRank().ordinal()){
			for (OfficerChar oc : world.getCharacters()){
				if (oc.getOwner() == this){
					if (oc.getRank().ordinal() >= getTopRank().ordinal()){
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}
	
	////////////////////
	// Events //
	////////////////////

	public void addEvent(GameEvent event){
		events.add(event);
	}
	
	public List<GameEvent> getEvents(){
		return events;
	}
	
	public boolean hasEvents(){
		return events.size() > 0;
	}
	
	////////////////////
	// Designs //
	////////////////////

	public List<Ship> getDesigns() {
		return designs;
	}

	/**
	 * A building is listed only if every required tech id resolves and is known; the world's
	 * build-all flag then overrides the check for every building.
	 */
	public List<BuildingType> getBuildings(){
		
		Map<String, BuildingType> all = DefinitionLoader.getInstance().getBuildings();
		List<BuildingType> current = new LinkedList<BuildingType>();
		Set<Tech> knownTech = getKnownTechs();
		
		for (BuildingType bt : all.values()){
			boolean allAvailable = true;
			for (String req : bt.getRequiredTechs()){
				Tech reqTech = DefinitionLoader.getInstance().getTech(req);
				if (reqTech == null){
					allAvailable = false;
					break;
				}
				if (!knownTech.contains(reqTech)) {
					allAvailable = false;
					break;
				}
			}
			if (getWorld().getBuildAll()){
				allAvailable = true;
			}
			if (allAvailable){
				current.add(bt);
			}
		}
		
		return current;
	}
	
	
	////////////////////
	// Resources //
	////////////////////

	public double getStockpile(Resource.Type resource){
		// Unset resources read as 0 rather than throwing on a missing key.
		if (stockpiles.containsKey(resource)){
			return stockpiles.get(resource);
		}
		return 0;
	}
	
	public void setStockpile(Resource.Type resource, double value){
		stockpiles.put(resource, value);
	}

	public double getStockpileDailyChange(Resource.Type resource){
		if (stockpileDailyChange.containsKey(resource)){
			return stockpileDailyChange.get(resource);
		}
		return 0;
	}
	
	public void setStockpileDailyChange(Resource.Type resource, double value){
		stockpileDailyChange.put(resource, value);
	}

	public double getStockpileTotalGain(Resource.Type resource){
		if (stockpileTotalGain.containsKey(resource)){
			return stockpileTotalGain.get(resource);
		}
		return 0;
	}
	
	public void setStockpileTotalGain(Resource.Type resource, double value){
		stockpileTotalGain.put(resource, value);
	}
	
	/**
	 * Applies the same rule as getBuildings: a module needs all its required techs resolved and
	 * known, unless the world's build-all flag is set.
	 */
	public boolean canBuildModule(ModuleDefinition md) {
		boolean allAvailable = true;
		Set<Tech> knownTech = getKnownTechs();
		for (String req : md.getRequires()){
			Tech reqTech = DefinitionLoader.getInstance().getTech(req);
			if (reqTech == null){
				allAvailable = false;
				break;
			}
			if (!knownTech.contains(reqTech)) {
				allAvailable = false;
				break;
			}
		}
		if (getWorld().getBuildAll()){
			allAvailable = true;
		}
		return allAvailable;
	}

	/**
	 * Secrecy lowers extraction while tech raises it; with secrecy 0.5 and a tech value of 1.2 the
	 * rate is 0.55 * 1.2 = 0.66.
	 */
	public double getExtractionRate(Resource.Type resource){
		return getSecrecyMultiplier() * getTechResourceMultiplier(resource);
	}
	
	/**
	 * The base income from offmap nations is scaled by the budget, emergency and secrecy
	 * multipliers, then owned units in owned locations add their bonus budget unscaled.
	 */
	public double getTotalIndustryBudget(){
		double sum = getOffmapBaseBudget() * getBudgetMultiplier() * getEmergencyMultiplier()
				* getSecrecyMultiplier();
		for (Location l : world.getLocations()){
			if (l.getOwner() == this){
				for (Unit u : l.getStaticUnits()){
					if (u.getOwner() == this){
						sum+= u.getBonusBudget();
					}
				}
			}
		}
		return sum;
	}
	
	/**
	 * The null key carries the general upkeep that capBudgets subtracts from industry income; it
	 * is seeded with 0.0 so callers can read it without a check.
	 */
	public Map<Resource.Type, Double> getDailyBuildingUpkeep(){
		Map<Resource.Type, Double> total = new HashMap<Resource.Type, Double>();
		total.put(null, 0.0);
		for (Location l : world.getLocations()){
			// Per-location multiplier: it starts at the tech multiplier and is multiplied by each
			// owned building's multiplier in that location, so a tech 0.9 and buildings 0.8 and
			// 1.0 give 0.72.
			double localMultiplier = getTechUpkeepMultiplier();
			Map<Resource.Type, Double> localSum = new HashMap<Resource.Type, Double>();
			for (Unit u : l.getStaticUnits()){
				if (u.getOwner() == this){
					if (u instanceof Building){
						Building b = (Building)u;
						Util.addCostMap(localSum, b.getType().getUpkeep());
						localMultiplier *= b.getType().getUpkeepMultiplier();
					}
				}
			}
			// Only the general null amount is scaled; specific resources pass through unchanged,
			// so 10 + 5 general upkeep at 0.72 adds 10.8 to the total.
			for (Resource.Type type : localSum.keySet()){
				double value = localSum.get(type);
				if (type == null){
					value *= localMultiplier;
				}
				if (total.containsKey(type)){
					value += total.get(type);
				}
				total.put(type, value);
			}
		}
		return total;
	}
	
	public Map<Resource.Type, Double> getDailyFleetResupplyNeed(){

		// Returns the cached map instance itself, so a caller changing it changes every later
		// cached read until the cache is invalidated.
		if (resourcesCache.containsKey("getDailyFleetResupplyNeed")){
			return resourcesCache.get("getDailyFleetResupplyNeed");
		}
		
		Map<Resource.Type, Double> total = new HashMap<Resource.Type, Double>();
		total.put(null, 0.0);
		
		for (Unit u : world.getUnits()){
			if (u.getOwner() == this){
				if (u instanceof Ship){
					if (!u.isDestroyed()){
						Ship s = (Ship)u;
						
						Fleet f = world.getFleetForUnit(s);
						if (f == null){
							log.error("No fleet for " + s.getId() + " -- " + s.getName());
						}
						
						// A missing fleet is logged and charged at full rate; otherwise the
						// admiral's discount reduces the cost, so a 0.2 discount gives a
						// multiplier of 0.8.
						double multiplier = (f == null) ? 1.0 : (1.0 - f.getAdmiralResupplyDiscount());
						
						for(Module m : s.getModules()){
							// Only powered-on output of POWER modules costs supply, with fusion
							// and antimatter charged differently; other reactors add nothing.
							if (m.getType() == Module.Type.POWER){
								double output = m.getOnlinedPower();
								if (m.isHasFusion()){
									Map<Resource.Type, Double> modUpkeep = new HashMap<Resource.Type, Double>();
									modUpkeep.put(null, output * 0.013 * multiplier);
									Util.addCostMap(total, modUpkeep);
								}else if (m.isHasAntimatter()){
									Map<Resource.Type, Double> modUpkeep = new HashMap<Resource.Type, Double>();
									// An antimatter module with 1000 onlined power and no discount
									// costs 8.5 general plus 0.026 of E115.
									modUpkeep.put(null, output * 0.0085 * multiplier);
									modUpkeep.put(Resource.Type.E115, output * 0.000026 * multiplier);
									Util.addCostMap(total, modUpkeep);
								}
							}
						}
					}
				}
			}
		}
		
		resourcesCache.put("getDailyFleetResupplyNeed", total);
		return total;
	}

	/**
	 * Same per-module rates as getDailyFleetResupplyNeed times 10, but only for ships in owned
	 * fleets in rescue mode.
	 */
	public Map<Resource.Type, Double> getDailyFleetRescueSupplyNeed(){

		if (resourcesCache.containsKey("getDailyFleetRescueSupplyNeed")){
			return resourcesCache.get("getDailyFleetRescueSupplyNeed");
		}
		
		Map<Resource.Type, Double> total = new HashMap<Resource.Type, Double>();
		total.put(null, 0.0);
		
		for (Fleet f : world.getFleets()){
			
			double multiplier = (1.0 - f.getAdmiralResupplyDiscount());
			
			if (f.getOwner() == this){
				if (f.isRescueMode()){
					for (Unit u : f.getUnits()){
						if (u.getOwner() == this){
							if (u instanceof Ship){
								if (!u.isDestroyed()){
									Ship s = (Ship)u;

									for(Module m : s.getModules()){
										if (m.getType() == Module.Type.POWER){
											double output = m.getOnlinedPower();
											if (m.isHasFusion()){
												Map<Resource.Type, Double> modUpkeep = new HashMap<Resource.Type, Double>();
												// Rescue mode multiplies by 10
												modUpkeep.put(null, output * 0.013 * 10.0 * multiplier);
												Util.addCostMap(total, modUpkeep);
											}else if (m.isHasAntimatter()){
												Map<Resource.Type, Double> modUpkeep = new HashMap<Resource.Type, Double>();
												// Rescue mode multiplies by 10
												modUpkeep.put(null, output * 0.0085 * 10.0 * multiplier);
												modUpkeep.put(Resource.Type.E115, output * 0.000026 * 10.0 * multiplier);
												Util.addCostMap(total, modUpkeep);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		

		resourcesCache.put("getDailyFleetRescueSupplyNeed", total);
		
		return total;
	}

	/**
	 * Combines building upkeep with rescue-mode supply only; ordinary fleet resupply is funded
	 * separately through the RESUPPLY budget.
	 */
	public Map<Resource.Type, Double> getDailyTotalUpkeep(){
		if (resourcesCache.containsKey("getDailyTotalUpkeep")){
			return resourcesCache.get("getDailyTotalUpkeep");
		}
		
		// getDailyBuildingUpkeep builds a fresh map each call, so adding the rescue need into it
		// leaves the other cached maps untouched.
		Map<Resource.Type, Double> total = getDailyBuildingUpkeep();
		Util.addCostMap(total, getDailyFleetRescueSupplyNeed());
		
		resourcesCache.put("getDailyTotalUpkeep", total);
		return total;
	}
	
	/**
	 * Sums each owned fleet's daily repair cost at its current location, skipping fleets in
	 * transit and places with no repair effect, then caches the total.
	 */
	public double getDailyFleetRepairNeed(){

		if (calculationCache.containsKey("getDailyFleetRepairNeed")){
			return calculationCache.get("getDailyFleetRepairNeed");
		}
		
		double total = 0;
		for (Fleet f : world.getFleets()){
			double multiplier = (1.0 - f.getAdmiralResupplyDiscount());
			if (f.getOwner() == this){
				Location l = world.getLocationForFleet(f);
				if (l != null){
					double maxDailyRepair = getMaxRepairEffect(l);
					double localRepair = l.getRepairRate();
					if (maxDailyRepair > 0){
						for (Unit u : f.getUnits()){
							if (u instanceof Ship){
								Ship s = (Ship)u;
								// A location with a dock repair rate bills dock repair work;
								// elsewhere ships are billed for repair in space.
								Ship.RepairType rType = Ship.RepairType.SPACE;
								if (localRepair > 0){
									rType = Ship.RepairType.DOCK;
								}
								double totalWork = s.getTotalRepairNeedBase(rType);
								// Each ship is charged at most one day's maximum repair; for
								// example a need of 5 with a maximum of 0.2 and multiplier 1.0
								// adds 0.2.
								if (totalWork > maxDailyRepair){
									total += maxDailyRepair * multiplier;
								}else{
									total += totalWork * multiplier;
								}
							}
						}
					}
				}
			}
		}

		calculationCache.put("getDailyFleetRepairNeed", total);
		
		return total;
	}
	
	public double getBudget(Budget b){
		return budgets[b.ordinal()];
	}

	public void setBudget(Budget b, double value){
		budgets[b.ordinal()] = value;
	}
	

	public double getEffBudget(Budget b){
		return effBudgets[b.ordinal()];
	}

	public void setEffBudget(Budget b, double value){
		effBudgets[b.ordinal()] = value;
	}

	/**
	 * The order matters: automatic budgets are set from current needs first, then capped to income
	 * with spare funds spread, and only then copied into the effective budgets.
	 */
	public void activateBudgets(){
		adjustAutoBudgets();
		capBudgets(true);
		for (Budget b : Budget.values()){
			setEffBudget(b, getBudget(b));
		}
	}
	
	/**
	 * Keeps the sum of budgets within industry income minus general upkeep; when nothing is spare,
	 * every budget is set to 0.
	 */
	public void capBudgets(boolean autoAllocateUnderuse){
		Map<Resource.Type, Double> uMap = getDailyTotalUpkeep();
		double upkeep = 0.0;
		if (uMap.containsKey(null)){
			upkeep = uMap.get(null);
		}
		double spareForBudgets = getTotalIndustryBudget() - upkeep; 
		if (spareForBudgets <= 0){
			for (Budget b : Budget.values()){
				setBudget(b, 0.0);
			}
			return;
		}
		double budgetSum = 0.0;
		for (Budget b : Budget.values()){
			budgetSum += getBudget(b);
		}
		// Overspending scales every budget by the same factor and floors it; for example spare 80
		// against a sum of 100 gives factor 0.8, so a budget of 37 becomes 29. budgetSum is
		// positive here because spare is positive.
		if (spareForBudgets - budgetSum < 0){
			double factor = spareForBudgets / budgetSum;
			for (Budget b : Budget.values()){
				setBudget(b, Math.floor(getBudget(b) * factor));
			}
		}else{
			// spread unused funds over the manually set budgets
			if (autoAllocateUnderuse){
				// Example with both auto budgets on (3 manual budgets) and 20 spare: the first
				// pass gives PRODUCTION, RESEARCH and RECRUITMENT 6 each, leaving 2, and the
				// second pass gives 1 each to PRODUCTION and RESEARCH.
				int underuse = (int) Math.floor(spareForBudgets - budgetSum);
				int numBudgets = Budget.values().length;
				if (isAutoResupplyBudget()){
					numBudgets -= 1;
				}
				if (isAutoRepairBudget()){
					numBudgets -= 1;
				}
				while (underuse >= 1){
					int baseVal = underuse;
					for (Budget b : Budget.values()){
						if (b == Budget.RESUPPLY && isAutoResupplyBudget()){
							continue;
						}
						if (b == Budget.REPAIR && isAutoRepairBudget()){
							continue;
						}
						// Forcing the allocation to at least 1 makes each pass consume funds, so
						// the loop ends even when underuse is below numBudgets.
						int allocation = baseVal / numBudgets;
						if (allocation == 0){
							allocation = 1;
						}
						if (allocation > underuse){
							allocation = underuse;
						}
						setBudget(b, getBudget(b) + allocation);
						underuse -= allocation;
						if (underuse < 1){
							break;
						}
					}
				}
			}
		}
		
		// Disabled functions are zeroed after redistribution, so their share is not handed to
		// other budgets.
		if (getWorld().getDisabledFunctions().contains("research")){
			setBudget(Budget.RESEARCH, 0);
		}
		if (getWorld().getDisabledFunctions().contains("recruitment")){
			setBudget(Budget.RECRUITMENT, 0);
		}
	}
	
	public World getWorld() {
		return world;
	}

	/**
	 * Resolved lazily and kept once found; a later setHomeLocation id is only consulted while
	 * homeLocation is still null.
	 */
	public Location getHomeLocation() {
		if (homeLocation == null){
			for (Location l : world.getLocations()){
				if (homeLocationId < 0){
					if (l.getOwner() == this){
						for (Unit u : l.getStaticUnits()){
							if (u instanceof Homeworld || u instanceof Mothership){
								if (u.getOwner() == this){
									homeLocation = l;
									break;
								}
							}
						}
						if (homeLocation != null){
							break;
						}
					}
				} else {
					if (l.getId() == homeLocationId){
						homeLocation = l;
						break;
					}
				}
			}
		}

		return homeLocation;
	}
	
	public void setHomeLocation(long locationId){
		this.homeLocationId = locationId;
	}

	public double getApproval() {
		return approval;
	}

	/**
	 * NaN becomes the neutral value 0.5; other values are clamped to 0..1.
	 */
	public void setApproval(double value) {
		if (Double.isNaN(value)){
			value = 0.5;
		}else if (value > 1.0){
			value = 1.0;
		}else if (value < 0.0){
			value = 0.0;
		}
			
		this.approval = value;
	}

	public double getOppression() {
		return oppression;
	}

	/**
	 * NaN becomes 0; other values are clamped to 0..1, as in setSecrecy.
	 */
	public void setOppression(double value) {
		if (Double.isNaN(value)){
			value = 0.0;
		}else if (value > 1.0){
			value = 1.0;
		}else if (value < 0.0){
			value = 0.0;
		}
			
		this.oppression = value;
	}

	public double getSecrecy() {
		return secrecy;
	}

	public void setSecrecy(double value) {
		if (Double.isNaN(value)){
			value = 0.0;
		}else if (value > 1.0){
			value = 1.0;
		}else if (value < 0.0){
			value = 0.0;
		}
			
		this.secrecy = value;
	}

	public double getBudgetMultiplier() {
		return budgetMultiplier;
	}

	public void setBudgetMultiplier(double budgetMultiplier) {
		this.budgetMultiplier = budgetMultiplier;
	}

	public double getEmergencyMultiplier() {
		return emergencyMultiplier;
	}

	public void setEmergencyMultiplier(double emergencyMultiplier) {
		this.emergencyMultiplier = emergencyMultiplier;
	}

	/**
	 * AI factions never use automatic repair or resupply budgets, whatever the stored flag says.
	 */
	public boolean isAutoRepairBudget() {
		return autoRepairBudget && !isAIControlled();
	}

	public void setAutoRepairBudget(boolean autoRepairBudget) {
		this.autoRepairBudget = autoRepairBudget;
	}

	public boolean isAutoResupplyBudget() {
		return autoResupplyBudget && !isAIControlled();
	}

	public void setAutoResupplyBudget(boolean autoResupplyBudget) {
		this.autoResupplyBudget = autoResupplyBudget;
	}
	
	/**
	 * Rounds the needs up so a fractional need is fully funded; get(null) cannot be missing
	 * because the need map is seeded with 0.0.
	 */
	public void adjustAutoBudgets(){
		if (isAutoResupplyBudget()){
			double resupplyNeed = Math.ceil(getDailyFleetResupplyNeed().get(null));
			setBudget(Budget.RESUPPLY, resupplyNeed);
		}
		if (isAutoRepairBudget()){
			double repairNeed = Math.ceil(getDailyFleetRepairNeed());
			setBudget(Budget.REPAIR, repairNeed);
		}
	}

	public void addOffmap(OffmapRelation or){
		offmap.put(or.getNation(), or);
	}

	public Map<Nation, OffmapRelation> getOffmaps(){
		return offmap;
	}
	
	public Map<String, String> getFactionVars(){
		return factionVars;
	}

	/**
	 * Values are stored as strings; a non-numeric value makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public double getDoubleFactionVar(String key, double defaultValue){
		String value = factionVars.get(key);
		if (value != null){
			return Double.valueOf(value);
		}
		return defaultValue;
	}
	
	/**
	 * Computed once as the plain mean of GDP per head across offmap nations and never recomputed
	 * afterwards.
	 */
	public double getGdpPCAverage(){
		if (cacheGdpPCAverage < 0){
			cacheGdpPCAverage = 0.0d;
			for (OffmapRelation or : getOffmaps().values()){
				cacheGdpPCAverage += (double)or.getNation().getGdp() / (double)or.getNation().getPop();
			}
			cacheGdpPCAverage /= getOffmaps().size();
		}
		return cacheGdpPCAverage;
	}
	
	/**
	 * Each nation contributes 0.014% of its population per year, spread per day, scaled by its
	 * relation status and by (its GDP per head divided by the average) raised to 0.7.
	 */
	public double getBaseRecruitment(){

		double sum = 0.0d;
		for (OffmapRelation or : getOffmaps().values()){
			double pop = (double)or.getNation().getPop() * 0.00014 / 365.0;
			double multiplier = or.getStatus().getRecruitMultiplier();
			// a strong GDP per capita relative to the average boosts recruitment,
			// damped by a 0.7 exponent
			multiplier *= Math.pow(
					((double)or.getNation().getGdp() / (double)or.getNation().getPop())
						/ getGdpPCAverage(), 0.7);
			sum += (pop * multiplier);
		}
		
		return sum;
	}
	
	/**
	 * Rises toward the base recruitment as the budget grows; a budget of 1000 gives a rate of 0.6
	 * and yields 1 - 1/1.6 = 37.5% of the base.
	 */
	public double getRecruitsPerDay(double recBudget){
		double recRate = (recBudget * 0.04 * 0.015);
		double recruits = getBaseRecruitment() * (1.0 - (1.0/(1.0 + recRate)));
		return recruits;
	}

	/**
	 * Daily income is the sum of each offmap nation's yearly GDP divided by 365, times its
	 * relation status multiplier.
	 */
	public double getOffmapBaseBudget(){

		double sum = 0.0d;
		for (OffmapRelation or : getOffmaps().values()){
			double dailyGdp = (double)or.getNation().getGdp() / 365.0;
			double multiplier = or.getStatus().getGDPMultiplier();

			sum += (dailyGdp * multiplier);
		}
		
		return sum;
	}
	
	/**
	 * Falls linearly from 1.0 at secrecy 0 to 0.1 at full secrecy; for example secrecy 0.5 gives
	 * 0.05 + 0.5 = 0.55.
	 */
	public double getSecrecyMultiplier(){
		if (getSecrecy() == 0){
			return 1.0f;
		}
		return (getSecrecy() * 0.1) + (1.0 - getSecrecy());
	}

	/**
	 * Uses only the effective recruitment budget: it grows the pool, turns the day's recruits into
	 * crew by quality, and may generate a free officer.
	 */
	public void doDailyRecruitment(){
		double baseRecruitSpeed = getEffBudget(Budget.RECRUITMENT) * 0.04;
		
		// the pool decays a little each day before today's budget is added
		double pool = getRecruitmentPool() * 0.985;
		pool += baseRecruitSpeed;
		setRecruitmentPool(pool);

		double recruitsToday = getRecruitsPerDay(getEffBudget(Budget.RECRUITMENT));
		// The fractional recruit count is rounded by Util.chanceRound before the tech multiplier
		// is applied, so the result may be fractional again.
		recruitsToday = Util.chanceRound(recruitsToday);
		recruitsToday *= getTechCrewRecruit();
		
		// chances[q-1] is the chance a recruit reaches quality q
		double chances[] = new double[5];
		chances[0] = 1.0;
		
		// Each quality step needs a further promotion; a pool of 1000 gives 0.9, so reaching
		// quality 2 has chance 1 - 1/1.9 ≈ 0.47 and quality 3 has about 0.47 * 0.31 ≈ 0.15.
		double adjustedPool = getRecruitmentPool() * 0.0009;
		for (int i = 1; i <= 4; i++){
			double promoChance = 1.0 - 1.0/(1.0 + adjustedPool/i); 
			chances[i] = chances[i-1] * promoChance;
		}
		
		// Fills from the best quality down and removes the recruits given out; quality 1 has
		// chance 1.0 and so takes whatever remains. Tiers holding -1 stay unlimited, but their
		// share is still counted as used.
		for (int i = 5; i >= 1; i--){
			int num = Util.chanceRound(recruitsToday * chances[i-1]);
			int oldCrew = getUnassignedCrew(i); 
			if ( oldCrew != -1){
				setUnassignedCrew(i, oldCrew + num);
			}
			recruitsToday -= num;
			if (recruitsToday <= 0){
				break;
			}
		}
		
		// The chance of a free officer is 1% plus the pool divided by 10000, with the pool capped
		// at 500, so it never exceeds 6%.
		double cappedPoolChance = getRecruitmentPool();
		if (cappedPoolChance > 500){
			cappedPoolChance = 500.0;
		}
		double freeOfficerChance = 0.01 + cappedPoolChance / 10000.0;   // up to 6% 
		if (Util.getRandom().nextDouble() < freeOfficerChance){
			
			// Quality is the capped pool divided by 200 plus a random 0..10; a pool of 3000 or
			// more gives 15 to 25.
			double cappedPoolQuality = getRecruitmentPool();
			if (cappedPoolQuality > 3000){
				cappedPoolQuality = 3000.0;
			}
			double quality = cappedPoolQuality / 200.0 + (Util.getRandom().nextDouble() * 10.0);  // up to 25
			OfficerChar
				.generateQuality(world, this, quality, true, null, null);	
		}
	}
	
	public double getTotalSupplyEffect(Location target){
		return getTotalSupplyEffect(target, 360.0);
	}
	
	/**
	 * Cached per target id and hours, so callers asking for different horizons get separate
	 * entries.
	 */
	public double getTotalSupplyEffect(Location target, double hours){
		
		String key =
			"getTotalSupplyEffect-" + target.getId() + "-" + String.valueOf(hours);
		if (calculationCache.containsKey(key)){
			return calculationCache.get(key);
		}
		double total = 0.0;
		double local = 0.0;
		for (Location source : world.getLocations()){
			if (source.getOwner() == this){
				double effect = source.getResupplyEffect(target, hours);
				total += effect;
				// Sources that share the target's base location also count as local supply, which
				// may cover the target alone.
				if (source.getBaseLocation() == target.getBaseLocation()){
					local += effect;
				}
			}
		}
		
		if (total == 0.0 && local == 0.0){
			calculationCache.put(key,0.0);
			return 0.0;
		}
		
		// cap the local effect at 100%
		if (local > 1.0){
			local = 1.0;
		}
		
		// Both effects are scaled by how well resupply is funded; an effective budget of 5 against
		// a need of 10 halves them, and a zero need counts as fully funded.
		double neededBudget = getDailyFleetResupplyNeed().get(null);
		double actualBudget = getEffBudget(Budget.RESUPPLY);
		double fundingLevel = 1.0;
		if (neededBudget > 0){
			fundingLevel = actualBudget / neededBudget;
			if (fundingLevel > 1.0){
				fundingLevel = 1.0;
			}
		}
		total *= fundingLevel;
		local *= fundingLevel;
		
		// Returns the larger figure; for example total 1.4 and local 1.2 (capped to 1.0) at half
		// funding give 0.7 against 0.5, so 0.7 is returned.
		if (local > total){
			calculationCache.put(key,local);
			return local;
		}
		calculationCache.put(key,total);
		return total;
	}
	
	/**
	 * Docks repair ten times their repair rate per day; without a dock any supply at all allows a
	 * flat 0.2, and no supply allows none.
	 */
	public double getMaxRepairEffect(Location target){
		double localRepair = target.getRepairRate();
		if (localRepair > 0){
			return localRepair * 10.0;
		}else if (getTotalSupplyEffect(target) > 0){
			return 0.2;
		}
		return 0;
	}

	/**
	 * Scales the location's maximum by how well the effective repair budget covers the fleet
	 * repair need, capped at full funding.
	 */
	public double getRealRepairEffect(Location target){
		double base = getMaxRepairEffect(target);

		double neededBudget = getDailyFleetRepairNeed();
		double actualBudget = getEffBudget(Budget.REPAIR);
		double fundingLevel = 1.0;
		if (neededBudget > 0){
			fundingLevel = actualBudget / neededBudget;
			if (fundingLevel > 1.0){
				fundingLevel = 1.0;
			}
		}
		base *= fundingLevel;
		
		return base;
	}
	
	public double getTechRankBoost(){
		return techRankBoost;
	}
	
	public double getTechBoardingBonus(){
		// The stored sum is scaled by the difficulty's boarding multiplier, which may differ
		// between AI and human factions.
		return techBoardingBonus * world.getDifficulty().getBoardingStrengthMultiplier(isAIControlled());
	}

	public double getTechOfficerQualityBoost(){
		return techOfficerQualityBoost;
	}
	
	/**
	 * Fleets in rescue mode get half the tech warp bonus; a null fleet gets the full bonus.
	 */
	public double getTechWarpSpeed(Fleet fleet){
		if (fleet != null && fleet.isRescueMode()){
			return techWarpSpeed / 2.0;
		}
		return techWarpSpeed;
	}
	
	public double getTechUpkeepMultiplier(){
		return techUpkeepMultiplier;
	}
	
	public double getTechCrewRecruit(){
		return techCrewRecruit;
	}

	public double getTechCrewMorale(){
		return techCrewMorale;
	}

	public double getTechResearchSpeed(){
		return techResearchSpeed;
	}

	public double getTechProductionMultiplier(){
		return techProductionMultiplier;
	}
	
	public Set<Ship.Type> getTechShipTypes(){
		return techShipTypes;
	}

	public Set<Ship.Type> getObsoleteShipTypes(){
		return obsoleteShipTypes;
	}

	/**
	 * Returns the valuator total for the resource; the constructor caps these valuators at 1.0.
	 */
	public double getTechResourceMultiplier(Resource.Type type){
		return techResource.getTotalValue(type);
	}
	
	public double getTechReclaimHomeMultiplier(Resource.Type type){
		return techReclaimHome.getTotalValue(type);
	}
	
	public double getTechReclaimAwayMultiplier(Resource.Type type){
		return techReclaimAway.getTotalValue(type);
	}
	
	public double getTechReclaimHomeAll(){
		return techReclaimHomeAll;
	}
	
	public double getTechReclaimAwayAll(){
		return techReclaimAwayAll;
	}
	
	public boolean getTechRequireLauncher(){
		return techRequireLauncher;
	}
	
	/**
	 * Call this after adding new tech.
	 */
	public void updateTechModifiers(){
		// Everything is reset first so that repeated calls rebuild the sums rather than adding
		// twice over the same techs.
		techRankBoost = 0.0;
		techOfficerQualityBoost = 0.0;
		techWarpSpeed = 0.0;
		techUpkeepMultiplier = 1.0;
		techCrewRecruit = 1;
		techCrewMorale = 0;
		techResearchSpeed = 1.0;
		techProductionMultiplier = 1.0;
		techBoardingBonus = 0.0;
		techShipTypes = new HashSet<Ship.Type>();
		obsoleteShipTypes = new HashSet<Ship.Type>();
		techResource.resetData();
		techReclaimHome.resetData();
		techReclaimAway.resetData();
		techReclaimHomeAll = 0;
		techReclaimAwayAll = 0;
		techRequireLauncher = true;
		
		for (Tech t : getKnownTechs()){
			techRankBoost += t.getModifier("RANKBOOST");
			techOfficerQualityBoost += t.getModifier("OFFICERQUALITYBOOST");
			techWarpSpeed += t.getModifier("WARPSPEED");
			techCrewMorale += t.getModifier("CREWMORALEBONUS");
			techBoardingBonus += t.getModifier("BOARDINGBONUS");
			
			// Uses hasModifier rather than a positive test, so any UPKEEPMULTIPLIER that is
			// present multiplies in, whereas the next multipliers skip zero or absent values.
			if (t.hasModifier("UPKEEPMULTIPLIER")){
				techUpkeepMultiplier *= t.getModifier("UPKEEPMULTIPLIER");
			}
			
			if (t.getModifier("CREWRECRUITMULTIPLIER") > 0){
				techCrewRecruit *= t.getModifier("CREWRECRUITMULTIPLIER");
			}

			if (t.getModifier("RESEARCHSPEED") > 0){
				techResearchSpeed *= t.getModifier("RESEARCHSPEED");
			}

			if (t.getModifier("PRODUCTIONOUTPUT") > 0){
				techProductionMultiplier *= t.getModifier("PRODUCTIONOUTPUT");
			}
			
			// specifically looking for true values here
			if (t.getModifier("NOLAUNCHER") > 0){
				techRequireLauncher = false;
			}

			if (t.getModifier("RECLAIM_HOME_ALL") > 0){
				techReclaimHomeAll += t.getModifier("RECLAIM_HOME_ALL");
			}
			
			if (t.getModifier("RECLAIM_AWAY_ALL") > 0){
				techReclaimAwayAll += t.getModifier("RECLAIM_AWAY_ALL");
			}
			
			// The text after each prefix must be a Resource.Type constant name, or valueOf throws
			// IllegalArgumentException; for example RES_E115 credits resource E115.
			for (String modName : t.getModifierNames()){
				if (modName.startsWith("RES_")){
					String resName = modName.substring("RES_".length());
					Resource.Type resType = Resource.Type.valueOf(resName);
					double value = t.getModifier(modName);
					techResource.addValue(resType, value);
				}
				
				if (modName.startsWith("RECLAIM_HOME_RES_")){
					String resName = modName.substring("RECLAIM_HOME_RES_".length());
					Resource.Type resType = Resource.Type.valueOf(resName);
					double value = t.getModifier(modName);
					techReclaimHome.addValue(resType, value);
				}

				if (modName.startsWith("RECLAIM_AWAY_RES_")){
					String resName = modName.substring("RECLAIM_AWAY_RES_".length());
					Resource.Type resType = Resource.Type.valueOf(resName);
					double value = t.getModifier(modName);
					techReclaimAway.addValue(resType, value);
				}
			}
			
			// Enabled names must match Ship.Type constants; enabling a larger type also raises
			// largestType, which never shrinks here.
			for (String typeString : t.getEnable()){
				Ship.Type type = Ship.Type.valueOf(typeString);
				techShipTypes.add(type);
				if (type.ordinal() > largestType.ordinal()){
					largestType = type;
				}
			}
			
			for (String typeString : t.getObsolete()){
				Ship.Type type = Ship.Type.valueOf(typeString);
				obsoleteShipTypes.add(type);
			}
		}
	}
	
	/**
	 * Created on first request for AI factions and reused afterwards; human factions always get
	 * null.
	 */
	public AILogic getAILogic(){
		if (isAIControlled()){
			if (aiLogic == null){
				aiLogic = new AILogic(world, this);
			}
			return aiLogic;
		}
		return null;
	}

	public void setAILogic(AILogic aiLogic){
		this.aiLogic = aiLogic;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Uses iterators so owned transits, fleets and static units can be removed from the world's
	 * live collections during the loops.
	 */
	public void deactivate(){
		// Remove all transits.
		Iterator<Transit> itT = world.getTransits().iterator();
		while (itT.hasNext()){
			Transit t = itT.next();
			if (t.getOwner() == this){
				itT.remove();
			}
		}

		// Disband all fleets.
		Iterator<Fleet> itF = world.getFleets().iterator();
		while (itF.hasNext()){
			Fleet f = itF.next();
			if (f.getOwner() == this){
				// The fleet is removed from its location before it leaves the world list, so the
				// location keeps no reference to a fleet the world no longer has.
				Location loc = world.getLocationForFleet(f);
				if (loc != null){
					loc.removeFleet(f);
				}
				itF.remove();
			}
		}
		
		// Disband all units and release ownership of owned locations.
		for (Location l : world.getLocations()){
			Iterator<Unit> itU = l.getStaticUnits().iterator();
			while (itU.hasNext()){
				Unit u = itU.next();
				if (u.getOwner() == this){
					itU.remove();
				}
			}
			// The unit cache of every location is refreshed, whether or not a unit was removed
			// there.
			l.invalidateUnitCache();
			
			if (l.getOwner() == this){
				// The owner is released through nudgeOwner with null rather than set directly.
				l.nudgeOwner(null);
			}
		}
		
		setActive(false);
		// Every faction's cache is cleared because supply, upkeep and repair figures elsewhere may
		// depend on the removed units and owners.
		for (Faction f : getWorld().getFactions()){
			f.invalidateCalculationCache();
		}
	}
	
	/**
	 * A null expiry blocks the event forever; a dated entry blocks it until world time reaches the
	 * date, and it is then removed from the map as a side effect of this check.
	 */
	public boolean isEventDisabled(String id){
		boolean blocked = false;
		if (getDisabledEvents().containsKey(id)){
			blocked = true;
			Date unblockDate = getDisabledEvents().get(id);
			if (unblockDate != null){
				Date worldTime = getWorld().getWorldDate().getTime();
				if (!worldTime.before(unblockDate)){
					getDisabledEvents().remove(id);
					blocked = false;
				}	
			}
		}
		return blocked;
	}
	
	/**
	 * Scanning counts only when the world's total scan strength for this faction reaches 1.0.
	 */
	public boolean canScanLocation(Location location){
		double scanStrength = world.getTotalScanStrength(
				this,
				location);
		if (scanStrength >= 1.0){
			return true;
		}
		return false;
	}
	
	/**
	 * Own and allied fleets, and every fleet when fog is off, are always visible; other fleets
	 * depend on where they are.
	 */
	public boolean canSeeFleetDetails(Fleet fleet){
		
		Faction fleetOwner = fleet.getOwner();
		
		if (!hasFullIntelOn(fleetOwner) && !world.getNoFog()){
			Location fleetLocation = world.getLocationForFleet(fleet);
			return canSeeFleetDetailsByLocation(fleetOwner, fleetLocation);
		}
		return true;
	}
	
	/**
	 * Details show when this faction can scan the fleet's base location or owns any location
	 * sharing that base; a fleet with no location shows none.
	 */
	public boolean canSeeFleetDetailsByLocation(Faction fleetOwner, Location fleetLocation){
		
		if (!hasFullIntelOn(fleetOwner) && !world.getNoFog()){
			
			if (fleetLocation == null){
				return false;
			}
			Location fleetBaseLocation = fleetLocation.getBaseLocation();
			
			if (canScanLocation(fleetBaseLocation)){
				return true;
			}
			
			for (Location myLoc : world.getLocations()){
				if (myLoc.getBaseLocation() == fleetBaseLocation){
					if (myLoc.getOwner() == this){
						return true;
					}
				}
			}
			
			return false;
		}
		return true;
	}
	
	public Map<String, Date> getCompletedEvents(){
		return completedEvents;
	}

	/**
	 * Keeps the first completion date; completing the same event again does not overwrite it.
	 */
	public void flagEventCompleted(String eventId) {
		if (!completedEvents.containsKey(eventId)){
			completedEvents.put(eventId, world.getWorldDate().getTime());
		}
	}

	public void undoEventCompletedFlag(String eventId) {
		if (completedEvents.containsKey(eventId)){
			completedEvents.remove(eventId);
		}
	}

	/**
	 * Unlike flagEventCompleted this overwrites any date, so a loaded save can restore the stored
	 * date.
	 */
	public void addCompletedEvent(String eventId, Date date){
		completedEvents.put(eventId, date);
	}

	public Map<String, Date> getDisabledEvents(){
		return disabledEvents;
	}

	/**
	 * A null expiry always replaces the entry and makes the block permanent, while an existing
	 * permanent block is never shortened by a dated one.
	 */
	public void disableEvent(String eventId, Date expireDate){
		
		// don't reduce the expiry date on anything
		if (expireDate != null && disabledEvents.containsKey(eventId)){
			Date oldValue = disabledEvents.get(eventId);
			if (oldValue == null){
				return;
			}
			if (!expireDate.after(oldValue)){
				return;
			}
		}
		disabledEvents.put(eventId, expireDate);
	}
	
	/**
	 * The target is chosen in order: a given location, then a given ship, else the fleet's own
	 * slot.
	 */
	private void autoAssignAssignChar(
			Fleet fleet, Ship ship, Ship.Slot slot, OfficerChar oc, Location location){
		if (location != null){
			location.assignCharacter(slot, oc);
		}else if (ship != null){
			ship.assignCharacter(slot, oc);
		}else{
			fleet.assignCharacter(slot, oc);
		}
	}	
	
	/**
	 * Rank windows by slot: CAPTAIN takes CAPTAIN to COMMODORE, ADMIRAL takes COMMODORE to
	 * ADMIRAL, BASECOMMANDER takes ENSIGN to CAPTAIN, and other slots take ENSIGN to COMMANDER.
	 */
	private void autoAssignFillSlot(Fleet fleet, Ship ship, Ship.Slot slot, Location location){
		
		int minRank = OfficerChar.Rank.ENSIGN.ordinal();
		int maxRank = OfficerChar.Rank.COMMANDER.ordinal();
		
		if (slot == Ship.Slot.CAPTAIN){
			minRank = OfficerChar.Rank.CAPTAIN.ordinal();
			maxRank = OfficerChar.Rank.COMMODORE.ordinal();
		}else if (slot == Ship.Slot.ADMIRAL){
			minRank = OfficerChar.Rank.COMMODORE.ordinal(); 
			maxRank = OfficerChar.Rank.ADMIRAL.ordinal();
		}else if (slot == Ship.Slot.BASECOMMANDER){
			minRank = OfficerChar.Rank.ENSIGN.ordinal();
			maxRank = OfficerChar.Rank.CAPTAIN.ordinal();
		}
		
		// Candidates are tried in the order of CharComparator for this slot, and the first one in
		// the rank window that is not disqualified is assigned.
		Comparator<OfficerChar> comp = new CharComparator(slot);
		for (OfficerChar oc : getSortedUnassignedCharacters(comp)){

			if ((oc.getRank().ordinal() >= minRank
					&& oc.getRank().ordinal() <= maxRank)){
			
				String dqReason = oc.getDisqualificationReason(ship, slot);
				if (dqReason == null){
					autoAssignAssignChar(fleet, ship, slot, oc, location);
					return;
				}
			}
		}
	}	
	
	/**
	 * Only fleets at a location are staffed, their admiral slot first and then each empty ship
	 * slot, before base commanders are filled for owned locations.
	 */
	public void autoAssignAll(){
		for (Fleet fleet : world.getFleets()){
			if (fleet.getOwner() == this){
				Location loc = world.getLocationForFleet(fleet);
				if (loc != null){
					OfficerChar oc = fleet.getCharacter(Ship.Slot.ADMIRAL);
					if (oc == null){
						autoAssignFillSlot(fleet, null, Ship.Slot.ADMIRAL, null);
					}
					for (Unit u : fleet.getUnits()){
						if (u instanceof Ship){
							Ship s = (Ship)u;
							for (Ship.Slot slot : s.getType().getSlots()){
								oc = s.getCharacter(slot);
								if (oc == null){
									autoAssignFillSlot(fleet, s, slot, null);
								}
							}
						}
					}
				}
			}
		}
		for (Location loc : world.getLocations()){
			if (loc.getOwner() == this){
				OfficerChar oc = loc.getCharacter(Ship.Slot.BASECOMMANDER);
				if (oc == null){
					autoAssignFillSlot(null, null, Ship.Slot.BASECOMMANDER, loc);
				}
			}
		}
	}
	
	/**
	 * Output is an XML-like stream; saving has a side effect, because obsolete designs that no
	 * location still produces or queues are removed from designs.
	 */
	@Override
	protected void writeAllValues(Writer w) throws IOException {
		
		writeValue(w, "id", String.valueOf(getId()));
		writeValue(w, "name", getName());
		if (getPlayer() != null){
			writeValue(w, "player", String.valueOf(getPlayer()));
		}
		writeValue(w, "active", String.valueOf(isActive()));
		writeValue(w, "red", String.valueOf(getRed()));
		writeValue(w, "green", String.valueOf(getGreen()));
		writeValue(w, "blue", String.valueOf(getBlue()));
		writeValue(w, "alpha", String.valueOf(getAlpha()));
		writeValue(w, "approval", String.valueOf(getApproval()));
		writeValue(w, "oppression", String.valueOf(getOppression()));
		writeValue(w, "secrecy", String.valueOf(getSecrecy()));
		writeValue(w, "budgetBase", String.valueOf(getBudgetMultiplier()));
		writeValue(w, "emergencyMultiplier", String.valueOf(getEmergencyMultiplier()));
		// Writes the resolved home location's id if one is found, otherwise the stored id, which
		// may be -1.
		writeValue(w, "homeLocation", String.valueOf(getHomeLocation() != null ? getHomeLocation().getId() : homeLocationId));
		writeValue(w, "topRank", getTopRank().toString());
		writeValue(w, "crew1", String.valueOf(getUnassignedCrew(1)));
		writeValue(w, "crew2", String.valueOf(getUnassignedCrew(2)));
		writeValue(w, "crew3", String.valueOf(getUnassignedCrew(3)));
		writeValue(w, "crew4", String.valueOf(getUnassignedCrew(4)));
		writeValue(w, "crew5", String.valueOf(getUnassignedCrew(5)));
		writeValue(w, "recruitmentPool", String.valueOf(getRecruitmentPool()));
		// Writes the getter results, which are false for AI factions whatever the stored flags
		// hold.
		writeValue(w, "autoRepairBudget", String.valueOf(isAutoRepairBudget()));
		writeValue(w, "autoResupplyBudget", String.valueOf(isAutoResupplyBudget()));
		if (researchTech != null){
			writeValue(w, "researchTech", researchTech.getId());
			writeValue(w, "researchProgress", String.valueOf(researchProgress));
		}
		// Only resources present in the stockpile map are written, each with its value, daily
		// change and total gain.
		for (Resource.Type type : stockpiles.keySet()){
			w.write("<stockpile type=\"");
			w.write(type.toString());
			w.write("\"><value>");
			w.write(String.valueOf(getStockpile(type)));
			w.write("</value><change>");
			w.write(String.valueOf(getStockpileDailyChange(type)));
			w.write("</change><totalgain>");
			w.write(String.valueOf(getStockpileTotalGain(type)));
			w.write("</totalgain></stockpile>\n");
		}
		for (Budget b : Budget.values()){
			w.write("<budget type=\"");
			w.write(b.toString());
			w.write("\"><value>");
			w.write(String.valueOf(getBudget(b)));
			w.write("</value><effective>");
			w.write(String.valueOf(getEffBudget(b)));
			w.write("</effective></budget>\n");
		}
		for (Tech t : getKnownTechs()){
			writeValue(w, "knownTech", t.getId());
		}
		for (OfficerChar c : getCharacters()){
			c.writeData(w);
		}
		// Dead characters are saved by id only.
		for (OfficerChar c : getGraveyardCharacters()){
			w.write("<deadChar>");
			w.write(String.valueOf(c.getId()));
			w.write("</deadChar>\n");
		}
		w.write("<designs>\n");
		Iterator<Ship> it = getDesigns().iterator();
		while (it.hasNext()){
			// Purge obsolete designs that are no longer used.
			Ship s = it.next();
			// A design is kept if it is not obsolete or if any location is producing or queueing
			// it; the rest are removed through the iterator.
			if (s.isObsolete()){
				boolean stillUsed = false;
				for (Location l : getWorld().getLocations()){
					if (l.getProductionUnit() == s || l.isInQueue(s)){
						stillUsed = true;
						break;
					}
				}
				if (!stillUsed){
					it.remove();
				}else{
					s.writeData(w);
				}
			}else{
				s.writeData(w);
			}
		}
		w.write("</designs>\n");
		for (GameEvent event : getEvents()){
			event.writeData(w);
		}
		for (String eventId : getCompletedEvents().keySet()){
			Date value = getCompletedEvents().get(eventId);
			w.write("<event><id>");
			w.write(eventId);
			w.write("</id><date>");
			w.write(Util.persistDateFormat.format(value));
			w.write("</date></event>\n");
		}
		for (String eventId : getDisabledEvents().keySet()){
			Date value = getDisabledEvents().get(eventId);
			w.write("<disabledEvent><id>");
			w.write(eventId);
			w.write("</id><expireDate>");
			// A permanent block is written as the literal text null in place of a date.
			if (value != null){
				w.write(Util.persistDateFormat.format(value));
			}else{
				w.write("null");
			}
			w.write("</expireDate></disabledEvent>\n");
		}
		for (String varName : getFactionVars().keySet()){
			String value = getFactionVars().get(varName);
			// Variables holding null are skipped, so they do not appear in the save.
			if (value != null){
				w.write("<var><name>");
				w.write(varName);
				w.write("</name><value>");
				w.write(value);
				w.write("</value></var>\n");
			}
		}
		for (Long key : getRawRelations().keySet()){
			Relation value = getRawRelations().get(key);
			w.write("<relation><id>");
			w.write(String.valueOf(key));
			w.write("</id><value>");
			w.write(value.toString());
			w.write("</value></relation>\n");
		}
	}

	/**
	 * Wraps the fields written by writeAllValues in a single faction element.
	 */
	@Override
	public void writeData(Writer w) throws IOException {
		w.write("<faction>\n");
		writeAllValues(w);
		w.write("</faction>\n");
	}

}
