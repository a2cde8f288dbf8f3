package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.renderer.Font;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Strategic map view. It draws the background, grid, shadow cone, orbits, transits, locations with
 * their labels, and the scale bar, in that order, so each layer paints over the ones before it.
 */
public class StrategicMode extends GameMode
{
	/* Order in which ship types are listed in the fleet labels. */
	static final Ship.Type[] labelTypeOrder = { Ship.Type.BB, Ship.Type.BC,
			Ship.Type.CA, Ship.Type.CL, Ship.Type.DD, Ship.Type.FF };

	private int mapLeft = 0;
	private int mapTop = 0;
	private int mapWidth = 1;
	private int mapHeight = 1;
	private double mapZoom = 120.0;
	private double transitFadeinProgress = 0;
	private Transit lastTransitDisplayed = null;
	private boolean lastAllTransitsMode = false;
	private boolean allTransitsMode = false;
	private Location selectLocation = null;
	private Fleet selectedFleet = null;
	private Unit selectedUnit = null;
	private Sprite[] starBgs;
	private EffectQueue effectQueue;
	private boolean aiStarted = false;
	private boolean aiDone = false;
	private boolean drawGrid = true;
	private boolean drawOrbits = true;
	private boolean drawBG = true;
	private boolean drawLocations = true;

	/**
	 * Suns are always labelled and inactive locations never are. A moon needs its parent to be
	 * visible. Otherwise the label shows once mapZoom times distance exceeds 20. For example, at
	 * zoom 120 a distance of 0.2 gives 24 and is labelled, while 0.1 gives 12 and is not.
	 */
	private boolean locationLabelVisible(Location loc)
	{
		if (loc instanceof Sun)
			return true;
		if (loc.isInactive())
			return false;
		Location orbit = loc.getOrbit();
		if (orbit != null && !locationVisible(orbit))
			return false;
		double detail = mapZoom * loc.getDistance();
		if (detail > 20)
			return true;
		return false;
	}

	/**
	 * The quad covers the whole map rectangle and the shader decides per pixel what is shadowed.
	 * The shadow base is taken from getBaseLocation's map position, not from the location's own
	 * position. A missing shader or a program id of 0 is an error.
	 */
	private void drawShadowCone(Location location)
	{
		Integer shader = ShaderManager.get("shadowcone");
		if (shader == null || shader == 0)
			throw new RuntimeException("Unable to retrieve shadowcone shader.");

		float vertexCenterX = mapXToScreenX(0);
		float vertexCenterY = mapYToScreenY(0);
		float vertexBaseX = mapLeft;
		float vertexBaseY = mapTop;
		float vertexHeight = mapHeight;
		float vertexWidth = mapWidth;
		XYPair planetXY = location.getBaseLocation().getMapXY();

		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		ARBShaderObjects.glUseProgramObjectARB(shader);
		Map<String, Float> params = new HashMap<String, Float>();
		params.put("swVertexCenterX", vertexCenterX);
		params.put("swVertexCenterY", vertexCenterY);
		params.put("swShadowBaseX", mapXToScreenX(planetXY.getX()));
		params.put("swShadowBaseY", mapYToScreenY(planetXY.getY()));
		params.put("swShadowLimitAngle", (float) location.getSunShadowAngle());
		ShaderManager.setupFloatParameters(shader, params);

		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2f(vertexBaseX, vertexBaseY);
		GL11.glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);
		GL11.glEnd();
		// Unbind the program and re-enable texturing so that sprites drawn afterwards use the
		// fixed pipeline again.
		ARBShaderObjects.glUseProgramObjectARB(0);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	private void drawLocations()
	{
		for (Location l : world.getLocations())
		{
			// Only top-level bodies that are not suns get supply and scan icons in front of their
			// name.
			boolean isPlanet = l.getOrbit() == null && (!(l instanceof Sun));
			if (locationVisible(l))
			{
				Sprite s = SpriteRegistry.get(l.getMapSpriteName());
				XYPair mapXY = l.getMapXY();
				float screenX = mapXToScreenX(mapXY.getX());
				float screenY = mapYToScreenY(mapXY.getY());
				float baseWidth = s.getLargerImageSize();
				float mapRadius = l.getMapRadius(mapZoom);
				float screenRadius = mapRadius * (float) mapZoom;
				boolean useMarker = false;
				Faction locationOwner = null;
				float markerRed = 1.0f, markerGreen = 1.0f, markerBlue = 1.0f;
				locationOwner = l.getOwner();
				if (locationOwner != null)
				{
					useMarker = true;
					markerRed = locationOwner.getRed();
					markerGreen = locationOwner.getGreen();
					markerBlue = locationOwner.getBlue();
				}
				if (mapRadius > 0)
				{
					// Scales the sprite so its larger side equals the on-screen diameter. For
					// example, a radius of 12 px with a 48 px image gives 0.5.
					float zoomFactor = screenRadius * 2.0f / baseWidth;
					if (l == selectLocation)
					{
						/*
						 * Fixed glow size, only used when the selected
						 * location is drawn large enough.
						 */
						if (screenRadius * 2.8f >= 18)
						{
							s.setShader("hardglow");
							Map<String, Float> params = new HashMap<String, Float>();
							params.put("glowSize", 5.0f);
							params.put("glowR", 0.2f);
							params.put("glowG", 0.2f);
							params.put("glowB", 1.0f);
							params.put("texColorImpact", 1.0f);
							s.setShaderFloats(params);
						}
						else
						{
							s.setShader(null);
							s.setShaderFloats(null);
						}
					}
					else if (useMarker)
					{
						s.setShader("hardglow");
						Map<String, Float> params = new HashMap<String, Float>();
						params.put("glowSize", 2.1f);
						params.put("glowR", markerRed);
						params.put("glowG", markerGreen);
						params.put("glowB", markerBlue);
						params.put("texColorImpact", 1.0f);
						s.setShaderFloats(params);
					}
					else
					{
						s.setShader(null);
						s.setShaderFloats(null);
					}
					// Inactive locations are still drawn, only dimmed. The colour and shader are
					// reset after the draw so they do not carry into later draws with this Sprite.
					if (l.isInactive())
						s.setColor(0.5f, 0.5f, 0.425f, 1.0f);
					s.draw(screenX, screenY, 0.0f, true, zoomFactor);
					if (l.isInactive())
						s.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					s.setShader(null);
					s.setShaderFloats(null);
					if (l == selectLocation)
					{
						drawSelectFrame(screenX, screenY, screenRadius * 2.8f,
								screenRadius * 2.8f);
					}
				}
				if (locationLabelVisible(l))
				{
					String label = l.getLabel();
					Font font = getThemeInfo().getFont("maplabel_name");
					Color labelColor = Color.WHITE;
					if (useMarker && locationOwner != null)
					{
						labelColor = locationOwner.getColor();
					}
					MixedTextRenderer mt = new MixedTextRenderer(getGUI(), font);
					if (isPlanet)
					{
						boolean anyIcons = false;
						/* InSupply sprites go first (to the left). */
						for (Faction f : world.getFactions())
						{
							double effect = f.getTotalSupplyEffect(l);
							if (effect > 0.0)
							{
								// String.valueOf gives a separate clone key for each faction, so
								// each faction can keep its own colour.
								String ownerId = String.valueOf(f);
								Sprite sprite = SpriteRegistry.getClone(
										"insupply", ownerId);
								sprite.setColor(f.getRed(), f.getGreen(),
										f.getBlue(), f.getAlpha());
								mt.addSprite(sprite);
								anyIcons = true;
							}
						}

						if (world.getPlayerFaction(TurnController
								.getLocalPlayer()).canScanLocation(l))
						{
							Color inSupplyColor = Util
									.getThemeColor("scanrangemarker");
							Sprite sprite = SpriteRegistry.getClone(
									"sensorrange", "scan");
							sprite.setColor(inSupplyColor.getRedFloat(),
									inSupplyColor.getGreenFloat(),
									inSupplyColor.getBlueFloat(), 1.0f);
							mt.addSprite(sprite);
							anyIcons = true;
						}

						if (anyIcons)
							mt.addText(" ");
					}
					mt.addText(label, labelColor);
					/*
					 * The labels of planets orbiting around l should be added
					 * to l's label as sprites.
					 */
					for (Location moon : world.getLocations())
					{
						/* If the moon is visible on its own, no need to put
						 * an icon next to the parent planet.
						 */
						if (moon.getOrbit() == l && !locationVisible(moon))
						{
							Faction moonOwner = moon.getOwner();
							// An unowned moon gets the key "null" and is tinted white below.
							String ownerId = String.valueOf(moonOwner);
							Sprite ps;
							if (moon.getFleets().size() > 0)
								ps = SpriteRegistry.getClone("planet_full",
										ownerId);
							else
								ps = SpriteRegistry.getClone("planet_empty",
										ownerId);
							if (moonOwner == null)
								ps.setColor(1.0f, 1.0f, 1.0f, 1.0f);
							else
								ps.setColor(moonOwner.getRed(),
										moonOwner.getGreen(),
										moonOwner.getBlue(),
										moonOwner.getAlpha());
							mt.addSprite(ps);
						}
					}
					int textWidth = mt.getWidth();
					int labelX = Math.round(screenX - textWidth / 2);
					// The name label sits below the body. The fleet line further down sits above
					// it, at the radius plus one line height.
					int labelY = Math.round(screenY + screenRadius);
					mt.draw(labelX, labelY);

					/* Now draw text (sprites) to display what is at location */
					/* Change fonts. */
					font = getThemeInfo().getFont("maplabel_ships");
					textWidth = 0;
					Map<Faction, List<Fleet>> visibleFleets = new HashMap<Faction, List<Fleet>>();
					Map<Faction, List<Fleet>> foggedFleets = new HashMap<Faction, List<Fleet>>();
					for (Faction f : world.getFactions())
					{
						visibleFleets.put(f, new LinkedList<Fleet>());
						foggedFleets.put(f, new LinkedList<Fleet>());
					}
					boolean hasFleets = false;
					/*
					 * Sort fleets here and at unlabelled moons into visible
					 * and fogged lists by faction.
					 */
					for (Location checkedLoc : world.getLocations())
					{
						// Include this location and any moons orbiting it that have no label of
						// their own. A moon with its own label shows its own fleets.
						if (checkedLoc != l
								&& (checkedLoc.getOrbit() != l || locationLabelVisible(checkedLoc)))
							continue;
						for (Fleet f : checkedLoc.getFleets())
						{
							Faction owner = f.getOwner();
							if (world
									.getPlayerFaction(
											TurnController.getLocalPlayer())
									.canSeeFleetDetails(f))
							{
								// Every fleet owner must appear in world.getFactions(), because
								// lists exist only for those factions.
								visibleFleets.get(owner).add(f);
								hasFleets = true;
							}
							else
							{
								foggedFleets.get(owner).add(f);
								hasFleets = true;
							}
						}
					}
					/* Write short list of fleets. */
					if (hasFleets)
					{
						// Tracks the first count across all factions, so a separating space goes
						// only between entries.
						boolean first = true;
						mt = new MixedTextRenderer(getGUI(), font);
						for (Faction f : world.getFactions())
						{
							/* First paint the fogged fleet info, going by
							 * number 
							 */
							if (!foggedFleets.get(f).isEmpty())
							{
								List<Fleet> fleets = foggedFleets.get(f);
								String fogText = Util
										.getBlurredShipNumber(fleets)
										+ " ";
								mt.addText(fogText);
								Color unitColor = f.getColor();
								mt.addText("?", unitColor);
							}
							if (!visibleFleets.get(f).isEmpty())
							{
								/* Write number of each type of ship from this
								 * faction that is here.
								 */
								for (Ship.Type type : labelTypeOrder)
								{
									/* Count units of this type. */
									List<Fleet> fleets = visibleFleets.get(f);
									List<Unit> units = new LinkedList<Unit>();
									for (Fleet fleet : fleets)
										for (Unit u : fleet.getUnits())
											units.add(u);
									int count = Util
											.countShipType(units, type);
									if (count > 0)
									{
										StringBuilder sb = new StringBuilder();
										if (!first)
											sb.append(" ");
										sb.append(String.valueOf(count));
										sb.append(" ");
										mt.addText(sb.toString());
										String spriteName = "unit_"
												+ type.toString();
										if (!SpriteRegistry.exists(spriteName))
										{
											/* No sprite for this type, use
											 * its text label.
											 */
											Color unitColor = f.getColor();
											mt.addText(type.getLabel(),
													unitColor);
										}
										else
										{
											String ownerId = String.valueOf(f);
											Sprite sp = SpriteRegistry
													.getClone(spriteName,
															ownerId);
											sp.setColor(f.getRed(), f.getGreen(), f
													.getBlue(), f.getAlpha());
											mt.addSprite(sp);
										}
										first = false;
									}
								}
							}
						}
						// Integer division of the width happens before rounding.
						labelX = Math.round(screenX - (mt.getWidth() / 2));
						labelY = Math.round(screenY - screenRadius
								- font.getLineHeight());
						mt.draw(labelX, labelY);
					}
				}
			}
		}
	}

	private void drawScale()
	{
		int yPos = mapTop + mapHeight - 30;
		int xPos = mapLeft + 30;
		int maxWidth = 180;
		int height = 20;
		// mapZoom is pixels per AU, so this is how many AU 180 px span. At zoom 120 that is 1.5
		// AU, which picks unit 1 and a bar 120 px wide.
		double au = (double) maxWidth / (double) mapZoom;
		double unit;
		if (au < 1)
			unit = 0.5;
		else if (au < 5)
			unit = 1;
		else if (au < 10)
			unit = 5;
		else if (au < 20)
			unit = 10;
		else if (au < 40)
			unit = 20;
		else
			unit = 40;
		int width = (int) Math.round(unit * mapZoom);
		// Draw a line with serifs.
		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// Loading the identity draws in untransformed coordinates. The surrounding push and pop
		// restore the caller's matrix.
		GL11.glLoadIdentity();
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex2d(xPos - 0.5, yPos - height - 0.5);
		GL11.glVertex2d(xPos - 0.5, yPos - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - height - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - 0.5);
		GL11.glVertex2d(xPos - 0.5, yPos - height / 2 - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - height / 2 - 0.5);
		GL11.glEnd();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
		String text;
		// Only the 0.5 unit needs a decimal place.
		if (unit < 1)
			text = Util.df1.format(unit) + " AU";
		else
			text = Util.df0.format(unit) + " AU";
		Font font = getThemeInfo().getFont("maplabel_name");
		int textHeight = font.getLineHeight();
		int textWidth = font.computeTextWidth(text);
		AnimationState as = new AnimationState();
		font.drawText(as, xPos + width / 2 - textWidth / 2, yPos - height
				- textHeight, text);
	}

	/**
	 * Both flags start false, so this is true only after the AI has started and before it has
	 * finished.
	 */
	public boolean isAIWorking()
	{
		return aiStarted && !aiDone;
	}

	/**
	 * With nothing selected and the setting on, all transits are shown whatever allTransitsMode
	 * holds.
	 */
	public boolean isAllTransitsMode()
	{
		/* If nothing is selected and we are set up to show transits, show them. */
		if (selectLocation == null && selectedFleet == null
				&& selectedUnit == null
				&& SystemSettings.getInstance().isShowAllTransits())
			return true;
		else
			return allTransitsMode;
	}

	@Override
	protected void paintWidget(GUI gui)
	{
		effectQueue.playFrame(false);
		try
		{
			// The world is read under its read lock for the whole draw. The finally block releases
			// it even if drawing throws.
			world.getReadLock().lock();
			if (drawBG)
				for (int i = 0; i < starBgs.length; i++)
					drawStarBG(starBgs[i], 1.0, 0.0, 0.0);
			if (drawGrid)
				drawGrid(mapXToScreenX(0.0), mapYToScreenY(0.0), mapZoom);

			if (selectLocation != null)
				drawShadowCone(selectLocation);

			if (drawOrbits)
				drawLocationOrbits();

			if (!isAllTransitsMode())
			{
				// Leaving all-transits mode is recorded here so that returning to it restarts the
				// fade-in.
				lastAllTransitsMode = false;
				Transit toDisplay = null;

				// Only the first transit carrying the selected fleet is shown.
				if (selectedFleet != null)
				{
					for (Transit t : world.getTransits())
					{
						boolean drawSpiral = false;
						for (Fleet f : t.getFleets())
						{
							if (f == selectedFleet)
							{
								drawSpiral = true;
								break;
							}
						}
						if (drawSpiral)
						{
							toDisplay = t;
							break;
						}
					}
				}
				if (toDisplay != null)
				{
					// The fade-in restarts only when a different transit comes into view, not on
					// every frame.
					if (lastTransitDisplayed != toDisplay)
					{
						lastTransitDisplayed = toDisplay;
						transitFadeinProgress = 0;
					}
					drawSoftTransitSpiral(toDisplay);
				}
				else
					lastTransitDisplayed = null;
			}
			else
			{
				/* Draw all transits. For groups of transits going to the same
				 * place, just draw the one that is closest to arrival, not the
				 * earlier ones.
				 */
				if (!lastAllTransitsMode)
				{
					lastTransitDisplayed = null;
					transitFadeinProgress = 0;
					lastAllTransitsMode = true;
				}
				LinkedList<Transit> displayTransits = new LinkedList<Transit>();
				for (Transit t : world.getTransits())
				{
					boolean best = true;
					// Only one transit per origin and destination pair is kept in displayTransits.
					// A later transit replaces the stored one only if its progress is strictly
					// greater, so on a tie the earlier one stays. This is quadratic in the number
					// of transits.
					for (Iterator<Transit> it2 = displayTransits.iterator(); it2
							.hasNext();)
					{
						Transit t2 = it2.next();
						if (t2.getOrigin() == t.getOrigin()
								&& t2.getDestination() == t.getDestination())
						{
							if (t2.getProgress() < t.getProgress())
								it2.remove();
							else
								best = false;
							break;
						}
					}
					if (best)
					{
						displayTransits.add(t);
					}
				}
				for (Transit t : displayTransits)
				{
					drawSoftTransitSpiral(t);
				}

			}

			if (drawLocations)
				drawLocations();

			drawScale();

			/* Debug indicator: draw a square while the AI is working. */
			if (SystemSettings.isShowDebugAiIndicator() && isAIWorking())
			{
				int indicatorWidth = 16;
				int indicatorHeight = 8;
				GL11.glPushMatrix();
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glColor4f(0.8f, 0.05f, 0.05f, 1.0f);
				GL11.glLoadIdentity();
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2d(mapLeft + mapWidth - indicatorWidth, mapTop);
				GL11.glVertex2d(mapLeft + mapWidth, mapTop);
				GL11.glVertex2d(mapLeft + mapWidth, mapTop + indicatorHeight);
				GL11.glVertex2d(mapLeft + mapWidth - indicatorWidth, mapTop +
						indicatorHeight);
				GL11.glEnd();
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glPopMatrix();
			}
		}
		finally
		{
			world.getReadLock().unlock();
		}
		effectQueue.playFrame(true);
	}
}
