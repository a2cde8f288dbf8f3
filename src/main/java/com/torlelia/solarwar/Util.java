/*
 * Static helpers shared across the game: number and date formats, cached display-mode lists,
 * per-user data folders, angle and distance math on screen coordinates where y grows downward,
 * unit counting, duration text, a shared thread pool, TWL scroll, clip and theme helpers, and
 * officer-assignment searches. The display-mode arrays, the executor and the theme info are built
 * on first call and then kept in static fields; notifyTWLReset clears only the theme entry.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Ship.Slot;
import com.torlelia.solarwar.gamestate.Ship.Type;
import com.torlelia.solarwar.gamestate.Unit;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Rect;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.util.Display;

public class Util {

	public static java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone("GMT");
	public static DecimalFormat df00 = new DecimalFormat("00");
	public static DecimalFormat df0 = new DecimalFormat("0");
	/**
	 * Given a + prefix in the static block, so 3 formats as +3 while negatives keep their minus
	 * sign.
	 */
	public static DecimalFormat df0pm = new DecimalFormat("0");
	public static DecimalFormat df1 = new DecimalFormat("0.0");
	public static DecimalFormat df2 = new DecimalFormat("0.00");
	public static DecimalFormat df3 = new DecimalFormat("0.000");
    public static DecimalFormat dfGroup = new DecimalFormat("#,##0");

	static {
		df0pm.setPositivePrefix("+");
	}
	private static Random random = new Random();
	private static ExecutorService execService = null;

	public static SimpleDateFormat persistDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat savefileDisplayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat filenameTimestampDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
	public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	public static SimpleDateFormat scriptEventReadableDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat unitConstructionDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	static {
		// Only these two formats are pinned to GMT; the others use the default time zone.
		persistDateFormat.setTimeZone(timeZone);
		savefileDisplayDateFormat.setTimeZone(timeZone);
	}
	
	private static DisplayMode[] displayModes = null;
	private static DisplayMode[] filteredDisplayModes = null;

	public static DisplayMode[] getAllDisplayModes() throws LWJGLException {


		if (displayModes == null) {
			displayModes = Display.getAvailableDisplayModes(-1, -1, -1, -1, -1, -1, -1, -1);
		}
		return displayModes;



	}

	public static DisplayMode[] getFilteredDisplayModes() throws LWJGLException
	{
		if (filteredDisplayModes == null) {
			// Keeps modes of at least 16 bits per pixel and 800x600 whose depth matches the
			// desktop's, where a desktop depth of 0 accepts any depth, then caches them sorted
			// best first.
			org.lwjgl.opengl.DisplayMode desktopMode = org.lwjgl.opengl.Display.getDesktopDisplayMode();
			int bpp = desktopMode.getBitsPerPixel();
			DisplayMode base[] = Util.getAllDisplayModes();

			List<DisplayMode> tempList = new LinkedList<DisplayMode>();
			for (DisplayMode dm : base)
				if (dm.getBitsPerPixel() >= 16 && (bpp==0 || dm.getBitsPerPixel() ==bpp) && dm.getWidth() >= 800 && dm.getHeight() >= 600)
					tempList.add(dm);
			Collections.sort(tempList,new DisplayModeComparator());
			filteredDisplayModes = tempList.toArray(new DisplayMode[0]);
		}
		return filteredDisplayModes;
	}

	/**
	 * Orders by higher bit depth, then larger pixel area, then higher refresh rate; at equal depth
	 * 1920x1080 (2,073,600 pixels) sorts ahead of 1600x1200 (1,920,000).
	 */
	public static class DisplayModeComparator implements Comparator<DisplayMode>
	{

		@Override
		public int compare(DisplayMode o1, DisplayMode o2) {
			if (o1.getBitsPerPixel() > o2.getBitsPerPixel())
				return -1;
			if (o2.getBitsPerPixel() > o1.getBitsPerPixel())
				return 1;
			if (o1.getWidth()*o1.getHeight() > o2.getWidth()*o2.getHeight())
				return -1;
			if (o2.getWidth()*o2.getHeight() > o1.getWidth()*o1.getHeight())
				return 1;
			if (o1.getFrequency() > o2.getFrequency())
				return -1;
			if (o2.getFrequency() > o1.getFrequency())
				return 1;
			return 0;
		}

	}

	/**
	 * Uses APPDATA when set, else the user home, then a game-title folder and, when a mod is set,
	 * a mod-<name> folder inside it, creating the folders if absent.
	 */
	public static File getBasePath()
	{
        String appData = System.getenv("APPDATA");
        File dataPath;
        if (appData != null)
            dataPath = new File(appData);
        else
            dataPath = new File(System.getProperty("user.home"));

		File base = new File(dataPath,SystemSettings.getGameTitle());

        if (SystemSettings.getModRaw() != null)
        {
            base = new File(base,"mod-"+SystemSettings.getModRaw());
        }

		if (!base.exists())
			base.mkdirs();

		return base;
	}

	public static File getSavePath()
	{
		File savePath = new File(getBasePath(),"save");

		if (!savePath.exists())
			savePath.mkdirs();

		return savePath;
	}

    /**
     * Returns the folder holding the bundled scenario file; new File(URI) accepts only file: URIs,
     * so this resolves only when resources sit on disk.
     */
    public static File getScenarioPath()
    {
        URL res = ResourceLoader.getResource("resource/scenarios/beyondthebelt-scenario.xml");
        URI uri;
        try {
            uri = res.toURI();
        }
        catch (URISyntaxException urise) {
            throw new RuntimeException("Unable to retrieve scenario path.", urise);
        }

        return new File(uri).getParentFile();
    }

	/**
	 * Scales a per-second rate to the last frame: 90 per second over a 20 ms frame gives 1.8.
	 */
	public static double normalizeSpeed(double amountPerSecond)
	{
		return (amountPerSecond * Game.lastFrameDuration) / 1000d;
	}

	public static double getAngleDifference(double angle1, double angle2){
		double diff;
		diff = (angle2 - angle1);
		diff = clampAngleDiff180(diff);
		return diff;
	}

	/**
	 * Result lies in (-180, 180]: 270 becomes -90 and -180 becomes 180.
	 */
	public static double clampAngleDiff180(double angle) {
		// Ensure that the difference is within the range -179 .. 180
		while (angle > 180){
			angle = (angle-360);
		}
		while (angle <= -180){
			angle = (angle+360);
		}
		return angle;
	}

    /**
     * Result lies in [0, 360): -30 becomes 330 and 720 becomes 0.
     */
    public static double clampAngle360(double angle) {
        // Ensure that the difference is within the range 0 .. 359
        while (angle < 0){
            angle = (angle+360);
        }
        while (angle >= 360){
            angle = (angle-360);
        }
        return angle;
    }

	/**
	 * Wraps only values above 360, so 180 gives 360 rather than 0, 270 gives 90, and negative
	 * inputs stay unwrapped.
	 */
	public static double getInverseAngle(double angle)
	{
		angle = angle + 180d;
		while (angle > 360) {
			angle = angle - 360;
		}
		return angle;
	}


	public static double getDistance(double x1, double y1, double x2, double y2){
		double xDist = Math.abs(x2-x1);
		double yDist = Math.abs(y2-y1);
		return Math.sqrt((xDist*xDist)+(yDist*yDist));
	}

	/**
	 * Flipping y and taking 90 minus the atan2 angle gives a compass bearing with 0 up and angles
	 * growing clockwise: from (0,0), (10,0) gives 90 and (0,-10) gives 0.
	 */
	public static double getAngleTo(double fromX, double fromY, double toX, double toY) {

		double xDiff = (toX - fromX);
		double yDiff = (fromY - toY);

		if (xDiff == 0 && yDiff == 0) {
			return 0;
		}

		//Calculate the angle (keeping in mind that Y indicates a downward direction)
		double angle = Math.toDegrees(Math.atan2(yDiff, xDiff));

		// Offset so that 0 up is 0
		angle = 90.0d - angle;
		if (angle < 0.0d) {
			angle += 360.0d;
		}

		if (Double.isNaN(angle)) {
			angle = 0;
		}

		return angle;
	}

	/**
	 * Inverse of getAngleTo's bearing: adding 270 degrees makes angle 0 yield (0, -distance), up
	 * on screen, and angle 90 yield (distance, 0).
	 */
	public static XYPair getAngularMovement(double angle, double distance)
	{
		double angle_radians = (270 + angle) * Math.PI / 180.0;

		double x = Math.cos(angle_radians) * distance;
		double y = Math.sin(angle_radians) * distance;

		return new XYPair(x,y);
	}

	public static double dotProduct(XYPair a, XYPair b) {
		return (a.getX() * b.getX()) + (a.getY() * b.getY());
	}

	/**
	 * Counts only Ship units whose type is the same instance as type; the overload below also
	 * requires the owner to be the same instance.
	 */
	public static int countShipType(List<Unit> units, Type type) {
		int count = 0;
		for (Unit u : units) {
			if (u instanceof Ship) {
				Type shipType = ((Ship)u).getType();
				if (type == shipType)
					count++;
			}
		}

		return count;
	}

	public static int countShipType(List<Unit> units, Type type, Faction owner) {
		int count = 0;
		for (Unit u : units) {
			if (u instanceof Ship && u.getOwner() == owner) {
				Type shipType = ((Ship)u).getType();
				if (type == shipType)
					count++;
			}
		}

		return count;
	}

	public static String hoursToDurationString(long hours)
	{
		return hoursToDurationString(hours, false, false);
	}

	/**
	 * Weeks are split off only when useWeeks is set: 200 hours gives 1w 1d 8h with weeks, 8d 8h
	 * without. Non-compact output writes every smaller unit once a larger one appears, so 168 with
	 * weeks gives 1w 0d 0h, compact gives 1w; 0 gives 0h.
	 */
	public static String hoursToDurationString(long hours, boolean useWeeks, boolean compact)
	{
		final int hoursPerWeek = 24*7;
		long weeks = hours / hoursPerWeek;
		if (!useWeeks)
			weeks = 0;
		hours = hours - weeks*hoursPerWeek;
		long days = hours / 24;
		hours = hours - days*24;

		StringBuilder sb = new StringBuilder();
		if (weeks > 0)
		{
			sb.append(weeks);
			sb.append("w");
		}

		if (days > 0 || (sb.length() > 0 && !compact))
		{
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(days);
			sb.append("d");
		}

		if (hours > 0 || sb.length() == 0 || (sb.length() > 0 && !compact))
		{
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(hours);
			sb.append("h");
		}

		return sb.toString();
	}

	public static Random getRandom() {
		return random;
	}

	/**
	 * Adds each entry of add into total in place, treating a type absent from total as zero.
	 */
	public static void addCostMap(Map<Resource.Type,Double> total, Map<Resource.Type,Double> add)
	{
		for (Resource.Type type : add.keySet())
		{
			double value = add.get(type);
			if (total.containsKey(type))
				value += total.get(type);
			total.put(type,value);
		}
	}
	
	/**
	 * Rounds down, then up with probability equal to the fraction, so the mean equals base: 2.3
	 * gives 3 three times in ten, and -1.25 floors to -2 and gives -1 with chance 0.75.
	 */
	public static int chanceRound(double base)
	{
		int result = (int)Math.floor(base);
		base = base - result;
		if (Util.getRandom().nextDouble() < base)
			result++;
		return result;
	}

	public static ExecutorService getExecService() {
		if (execService == null)
			execService = Executors.newCachedThreadPool();

		return execService;
	}

	public static void shutdown() {
		if (execService != null) {
			execService.shutdown();
			try {
				// Lets running tasks finish for up to 500 ms, then shutdownNow interrupts whatever
				// remains.
				execService.awaitTermination(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {

			}
			execService.shutdownNow();
		}
	}

	/**
	 * Positions are taken relative to the content widget before asking the pane to bring that area
	 * into view, with half the visible width or height as the extra argument.
	 */
	public static void magicScroll(ScrollPane scrollPane, Widget scrollTarget) {
		final Widget content = scrollPane.getContent();

		final int x = scrollTarget.getX() - content.getX();
		final int y = scrollTarget.getY() - content.getY();
		final int width = scrollTarget.getWidth();
		final int height = scrollTarget.getHeight();

		final int caWidth = scrollPane.getContentAreaWidth();
		final int caHeight = scrollPane.getContentAreaHeight();

		scrollPane.scrollToAreaX(x,width,caWidth/2);
		scrollPane.scrollToAreaY(y, height, caHeight / 2);
	}

	/**
	 * A GMT calendar at the fixed start moment of the set call with seconds and milliseconds
	 * zeroed; months count from 0, and lenient mode lets later out-of-range fields roll into the
	 * next unit.
	 */
	public static Calendar getNewCalendar() {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setLenient(true);
		cal.set(2014, 0, 1, 0, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

    /**
     * Real newlines and whitespace runs collapse to single spaces before the written two-character
     * backslash-n is turned into <br/> or a newline, so only those escaped breaks survive.
     */
    public static String textContentCleanUp(String text, boolean makeHtml) {
        text = text.replace('\n',' ');
        text = text.replaceAll("\\s+"," ");
        if (makeHtml)
            text = text.replace("\\n", "<br/>");
        else
            text = text.replace("\\n","\n");
        text = text.trim();
        return text;
    }

    /**
     * True only when the box lies wholly right of, below, left of or above the clip rectangle;
     * touching an edge counts as visible, and no clip rectangle means nothing is clipped.
     */
    public static boolean isFullyClipped(ExtendedRenderer renderer, int x, int y, int w, int h)
    {
        final Rect clipRect = renderer.getClipRect();
        if (clipRect != null && (x > clipRect.getRight() || y > clipRect.getBottom()
                || (x+w) < clipRect.getX() || (y+h) < clipRect.getY()))
            return true;

        return false;
    }

    /**
     * Bucket edges; index 0 is never chosen, so the ranges shown are 1-3, 3-9, 9-20 and >20.
     */
    public static int[] blurredEdges = {0,1,3,9,20};

    /**
     * Returns a range instead of an exact ship count, chosen from the count and the average
     * getCapshipEquivalents value per ship.
     */
    public static String getBlurredShipNumber(Collection<Fleet> fleets) {
        int num = 0;
        double sizeSum = 0;
        for (Fleet f : fleets) {
            for (Unit u : f.getUnits()) {
                if (!(u instanceof Ship)) {
                    continue;
                }
                Ship s = (Ship)u;
                num += 1;
                sizeSum += u.getOwner().getCapshipEquivalents(s.getType());
            }
        }

        // Returning early here keeps the average from dividing by zero.
        if (num == 0)
            return "0";

        double sizeAvg = sizeSum / num;

        int resultIndex = blurredEdges.length-1;

        // Finds the first bucket whose upper edge exceeds num, then drops one bucket when average
        // size plus fill fraction is below 0.5: 4 ships averaging 0.2 give 0.2 + 1/6 = 0.37, so
        // 1-3; averaging 1 gives 3-9. Exactly 20 passes every edge and shows >20.
        for (int i = 1; i < blurredEdges.length; i++) {
            if (i == blurredEdges.length - 1)
                break;

            int minimum = blurredEdges[i];
            int maximum = blurredEdges[i+1];

            if (num >= maximum) // Not yet
                continue;

            double span = maximum - minimum;
            double fillShare = (num-minimum) / span;

            if (sizeAvg + fillShare < 0.5 && i > 1)
                resultIndex = i-1;
            else
                resultIndex = i;
            break;
        }

        int baseVal = blurredEdges[resultIndex];

        if (resultIndex == blurredEdges.length-1)
            return ">"+baseVal;

        int nextVal = blurredEdges[resultIndex+1];

        return baseVal+"-"+nextVal;
    }

    private static ThemeInfo themeCache = null;

    /**
     * Drops the cached theme info so the next lookup reads gameinternal from the current theme
     * manager.
     */
    public static void notifyTWLReset() {
        themeCache = null;
    }

    public static ThemeInfo getThemeInfo() {
        if (themeCache == null) {
            themeCache = Game.getThemeManager().findThemeInfo("gameinternal");
        }
        return themeCache;
    }

    public static Color getThemeColor(String name) {
        return getThemeInfo().getParameterValue(name, true, Color.class);
    }

    /**
     * Runs a fresh world search on each call and formats the result: a location as ' on <label>',
     * a ship as slot label, ship label and fleet name when found, a fleet on a new line, and
     * nothing found as (none).
     */
    public static String getAssignmentStringUncached(Faction faction, OfficerChar oc)
    {
        Object assign = getAssignmentUncached(faction, oc);

        if (assign != null) {
            if (assign instanceof Location) {
                StringBuilder sb = new StringBuilder();
                Location loc = (Location) assign;
                sb.append(" on ");
                sb.append(loc.getLabel());
                return sb.toString();
            } else if (assign instanceof Ship) {
                StringBuilder sb = new StringBuilder();
                Ship ship = (Ship) assign;
                Slot slot = null;
                // The search returns only the ship, so the officer's slot is found again by
                // scanning the ship type's slots.
                for (Slot s : ship.getType().getSlots()) {
                    if (ship.getCharacter(s) == oc) {
                        slot = s;
                        break;
                    }
                }
                sb.append(" ");
                if (slot != null) {
                    sb.append(slot.getLabel());
                    sb.append(" on ");
                    sb.append(ship.getLabel());
                } else {
                    sb.append("on ");
                    sb.append(ship.getLabel());
                }

                Fleet fleet = faction.getWorld().getFleetForUnit(ship);
                if (fleet != null) {
                    sb.append(" / ");
                    sb.append(fleet.getName());
                }

                return sb.toString();
            } else if (assign instanceof Fleet) {
                Fleet fleet = (Fleet) assign;
                return "\nFleet: " + fleet.getName();
            }
        }

        return "(none)";
    }

    public static Object getAssignmentUncached(Faction faction, OfficerChar oc)
    {
        // Searches the officer's world: the faction's locations first, then each of its fleets'
        // own slots, then ships in that fleet; the first match wins, so a location seat outranks a
        // fleet one.
        for (Location l : oc.getWorld().getLocations()) {
            if (l.getOwner() == faction) {
                for (Slot s : Location.getSlots()) {
                    if (l.getCharacter(s) == oc)
                        return l;
                }
            }
        }

        for (Fleet fleet : oc.getWorld().getFleets()) {
            if (fleet.getOwner() == faction) {
                for (Slot s : Fleet.getSlots()) {
                    if (fleet.getCharacter(s) == oc)
                        return fleet;
                }

                for (Unit u : fleet.getUnits()) {
                    if (u instanceof Ship){
                        Ship ship = (Ship)u;

                        for (Slot s : ship.getType().getSlots()) {
                            if (ship.getCharacter(s) == oc)
                                return ship;
                        }

                    }
                }
            }
        }
        return null;
    }
}
