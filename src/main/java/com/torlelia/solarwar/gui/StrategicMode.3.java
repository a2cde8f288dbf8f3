package com.torlelia.solarwar.gui;
import static org.lwjgl.opengl.GL11.*;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.Sprite;
import de.matthiasmann.twl.Color;
import java.util.HashMap;
import java.util.Map;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Draws the strategic map. Map coordinates are scaled by mapZoom and placed so that
 * mapCenterMapX/Y lands mid-screen.
 */
public class StrategicMode extends GameMode {

	/**
	 * X pixel coordinate of left edge of map.
	 */

	private int				mapLeft	= 0;

	/**
	 * Y pixel coordinate of top edge of map.
	 */

	private int				mapTop	= 0;

	/**
	 * The horizontal size of the map, in pixels.
	 */

	private int				mapWidth	= 1;

	/**
	 * The vertical size of the map, in pixels.
	 */

	private int				mapHeight	= 1;

	/**
	 * Zoom factor, in multiples of 'base' scale.
	 */

	private double			mapZoom	= 120;

	/**
	 * X map position that will be rendered in the middle of the screen. (in
	 * base scale i.e. before zoom factor is applied).
	 */

	private double			mapCenterMapX	= 0;

	/**
	 * Y map position that will be rendered in the middle of the screen. (in
	 * base scale i.e. before zoom factor is applied).
	 */

	private double			mapCenterMapY	= 0;

	/**
	 * Progress of the glows moving along spiral transits. A negative value
	 * places the glow out of sight.
	 */

	private double			transitGlowProgress		= 0;

	/**
	 * Progress of the fade-in of transit spirals.
	 */

	private double			transitFadeinProgress		= 0;
	
	private boolean drawGrid = true;

	/**
	 * Tiles the star background sprite across the map, offset by the map
	 * position.
	 */

	private void drawStarBG(Sprite starBg, double zoomScale,
			double startMapX, double startMapY) {
		float baseWidth = starBg.getScaledWidth(1);
		float baseHeight = starBg.getScaledHeight(1);
		double baseSpeedZoom = 1.15 * zoomScale; // move the starfield slightly
													// faster than main layer.

		float startX = (float) ((startMapX - mapCenterMapX) * baseSpeedZoom + mapWidth / 2);
		float startY = (float) ((startMapY - mapCenterMapY) * baseSpeedZoom + mapWidth / 2);

		// Shift the first tile into (-baseWidth, 0] so tiling covers the left and top edges. For
		// example, 250 with width 100 ends at -50.
		while (startX > 0)
			startX -= baseWidth;
		while (startY > 0)
			startY -= baseHeight;

		while (startX < -baseWidth)
			startX += baseWidth;
		while (startY < -baseHeight)
			startY += baseHeight;

		float y = startY;
		// do-while draws at least one tile even for a zero-sized map.
		do {
			float x = startX;
			do {
				starBg.draw(x + mapLeft, y + mapTop, 0, false, 1);
				x += baseWidth;
			} while (x < mapWidth);
			y += baseHeight;
		} while (y < mapHeight);
	}

	/**
	 * Draws a grid in the theme's grid colour on the background of the
	 * strategic map.
	 */

	private void drawGrid(float x, float y, double scale) {
		// Fainter when zoomed out, e.g. scale 40 gives 0.2. Capped at 0.4 from scale 80, and not
		// drawn below scale 8.
		float opacity = (float) (scale / 200);

		if (opacity > .4f) opacity = .4f;
		if (opacity < .04f) return;

		// Wrapping works relative to the map. mapLeft and mapTop are added back when vertices are
		// emitted.
		x -= mapLeft;
		y -= mapTop;

		float gridWidth = (float) scale;
		float gridHeight = (float) scale;

		while (x > 0) x -= gridWidth;
		while (y > 0) y -= gridHeight;

		while (x < -gridWidth) x += gridWidth;
		while (y < -gridHeight) y += gridHeight;

		glPushMatrix();
		// Texturing is off so the lines take the plain colour. It is re-enabled before returning.
		glDisable(GL11.GL_TEXTURE_2D);
		
		Color gridColor = Util.getThemeColor("strategicgrid");

		glColor4f(gridColor.getRedFloat(), gridColor.getGreenFloat(), gridColor.getBlueFloat(), opacity);
		// Identity inside push/pop, so the lines use raw screen coordinates whatever transform is
		// active.
		glLoadIdentity();

		glBegin(GL_LINES);
		do {
			glVertex2d(x + mapLeft, 0 + mapTop);
			glVertex2d(x + mapLeft, mapHeight + mapTop);
			x += gridWidth;
		} while (x < mapWidth);

		do {
			glVertex2d(0 + mapLeft, y + mapTop);
			glVertex2d(mapWidth + mapLeft, y + mapTop);
			y += gridHeight;
		} while (y < mapHeight);
		glEnd();

		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Returns true if x,y (location in screen space) is completely contained
	 * within a given circle on the screen. False otherwise.
	 */

	private boolean isFullyInsideOrbit(float x, float y, float circleX,
			float circleY, float circleR) {
		double distance = Util.getDistance(x, y, circleX, circleY);
		// Strict: a point exactly on the circle counts as outside.
		return (distance < circleR);
	}

	private void drawSoftOrbit(Location l) {
		Integer shader;

		// Get shader to render orbit.

		if (l.isInactive()) {
			shader = ShaderManager.get("orbit-inactive");
		}

		else {
			shader = ShaderManager.get("orbit");
		}

		// Id 0 is no program. Throwing here stops a plain quad being filled instead of a ring.
		if (shader == null || shader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }

		// Ring thickness on screen is clamped to 1..9 px, e.g. radius 0.05 at zoom 120 gives 0.05
		// × 120 × 0.72 = 4.32.
		float orbitScreenWidth = (float) (l.getMapRadius(mapZoom) * mapZoom * .72);
		if (orbitScreenWidth > 9) orbitScreenWidth = 9;
		else if (orbitScreenWidth < 1) orbitScreenWidth = 1;

		// Check whether orbit requires rendering.

		XYPair orbitCenter = l.getOrbitCenter();
		float vertexCenterX = mapXToScreenX(orbitCenter.getX());
		float vertexCenterY = mapYToScreenY(orbitCenter.getY());

		float orbitMidpoint = (float) (l.getDistance() * mapZoom);
		float orbitMin = orbitMidpoint - orbitScreenWidth / 2;
		float orbitMax = orbitMidpoint + orbitScreenWidth / 2;

		// Skip when the square bounding the ring's outer edge misses the map rectangle entirely.
		if (mapLeft > vertexCenterX + orbitMax
				|| mapLeft + mapWidth < vertexCenterX - orbitMax
				|| mapTop > vertexCenterY + orbitMax
				|| mapTop + mapHeight < vertexCenterY - orbitMax) { return; }

		// The disc inside orbitMin is convex. If all four map corners lie in it, the whole view is
		// inside the empty hole of the ring and nothing is drawn.
		boolean upperLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop, vertexCenterX, vertexCenterY, orbitMin);
		boolean upperRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop, vertexCenterX, vertexCenterY, orbitMin);
		boolean lowerLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				orbitMin);
		boolean lowerRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				orbitMin);

		if (upperLeftCornerInsideOrbit && upperRightCornerInsideOrbit
				&& lowerLeftCornerInsideOrbit && lowerRightCornerInsideOrbit) { return; }

		// Prepare and render.

		glPushMatrix();
		glDisable(GL11.GL_TEXTURE_2D);

		// The quad only bounds the outer circle. The shader picks the pixels that lie on the ring.
		float vertexHeight = (orbitMax) * 2F;
		float vertexWidth = (orbitMax) * 2F;
		float vertexBaseX = vertexCenterX - orbitMax;
		float vertexBaseY = vertexCenterY - orbitMax;

		ARBShaderObjects.glUseProgramObjectARB(shader);

		Map<String, Float> params = new HashMap<String, Float>();
		params.put("swVertexCenterX", vertexCenterX);
		params.put("swVertexCenterY", vertexCenterY);
		params.put("swRadiusWidth", orbitScreenWidth);
		params.put("swRadiusMax", orbitMax);
		// Equal to orbitMin, because orbitMax minus the full width is the inner edge.
		params.put("swRadiusMin", orbitMax - orbitScreenWidth);
		ShaderManager.setupFloatParameters(shader, params);

		glBegin(GL_QUADS);

		glVertex2f(vertexBaseX, vertexBaseY);
		glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
		glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
		glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);

		glEnd();

		// Unbind the program so later fixed-function drawing is not shaded.
		ARBShaderObjects.glUseProgramObjectARB(0);
		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Draws a transit as a spiral around the sun, or as a straight line when
	 * the angle difference is small.
	 */

	private void drawSoftTransitSpiral(Transit transit) {
		// Get shaders to render transit.

		Integer shader = ShaderManager.get("spiral");
		Integer fallbackShader = ShaderManager.get("spiral-fallbacklinear");

		if (shader == null || shader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }
		if (fallbackShader == null || fallbackShader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }
		boolean linearfallback = false;
		float spiralWidth = 9;

		// Spirals are centred on the map origin.
		float vertexCenterX = mapXToScreenX(0);
		float vertexCenterY = mapYToScreenY(0);

		Location origin = transit.getOrigin();
		Location destination = transit.getDestination();

		// if visibility is lacking, use orbits instead of locations

		if (origin.getOrbit() != null && !locationVisible(origin)) {
			origin = origin.getOrbit();
		}

		if (destination.getOrbit() != null && !locationVisible(destination)) {
			destination = destination.getOrbit();
		}

		// Built only for geometry. Duration and progress are copied so getProgressShare matches
		// the real transit.
		Transit visibleTransit = new Transit(world, origin, destination,
				transit.getOwner());
		visibleTransit.setDuration(transit.getDuration());
		visibleTransit.setProgress(transit.getProgress());

		// Check whether transit visible

		float spiralMin = (float) (visibleTransit.getInner()
				.getSolarDistance()
				* mapZoom - spiralWidth / 2);
		float spiralMax = (float) (visibleTransit.getOuter()
				.getSolarDistance()
				* mapZoom + spiralWidth / 2);

		// Used for culling

		boolean upperLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop, vertexCenterX, vertexCenterY, spiralMin);
		boolean upperRightCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft + mapWidth, mapTop, vertexCenterX, vertexCenterY,
				spiralMin);
		boolean lowerLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				spiralMin);
		boolean lowerRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				spiralMin);

		if (upperLeftCornerInsideOrbit && upperRightCornerInsideOrbit
				&& lowerLeftCornerInsideOrbit && lowerRightCornerInsideOrbit) { return; }

		// Shader parameters relating to transit geometry.

		double spiralHeightDiff = (visibleTransit.getOuter()
				.getSolarDistance() - visibleTransit.getInner()
				.getSolarDistance())
				* mapZoom;
		// 90 minus the solar angle, converted to radians, e.g. 30° gives π/3.
		double innerAngleRadians = (90 - visibleTransit.getInner()
				.getSolarAngle())
				* Math.PI / 180;
		double outerAngleRadians = (90 - visibleTransit.getOuter()
				.getSolarAngle())
				* Math.PI / 180;
		double spiralAngleDiff = -visibleTransit.getSolarAngleDifference()
				* Math.PI / 180;
		float spiralYMultiplier = 1;
		float spiralAdjustAngle = 0;

		// Keep the angle difference positive by mirroring the angles and the
		// Y direction instead.

		if (spiralAngleDiff < 0) {
			spiralAngleDiff = -spiralAngleDiff;
			spiralYMultiplier *= -1;
			innerAngleRadians = -innerAngleRadians;
			outerAngleRadians = -outerAngleRadians;
		}

		// Compensate for spirals that cross the negative x axis.

		while (innerAngleRadians < -Math.PI)
			innerAngleRadians += Math.PI * 2;
		while (innerAngleRadians > Math.PI)
			innerAngleRadians -= Math.PI * 2;
		while (outerAngleRadians < -Math.PI)
			outerAngleRadians += Math.PI * 2;
		while (outerAngleRadians > Math.PI)
			outerAngleRadians -= Math.PI * 2;

		// After wrapping, an inner angle above zero with an outer angle below zero means the arc
		// crosses the negative x axis. Adding 2π keeps outer above inner, e.g. inner 3.0, outer
		// -3.0 becomes 3.28. The flag tells the shader about the shift.
		if (innerAngleRadians > 0 && outerAngleRadians < 0) {
			outerAngleRadians += Math.PI * 2;
			spiralAdjustAngle = 1;
		}

		// Under 2 degrees the spiral would be nearly radial, so it is drawn as a straight line
		// with the fallback shader.
		if (Math.abs(visibleTransit.getSolarAngleDifference()) < 2) {
			linearfallback = true;
		}

		// Calculated parameters the shaders use to determine which pixels to
		// render and how.

		double spiralIncline, spiralAngleOffset;

		// In linear mode the incline is inverted to radians per radial pixel, so a tiny angle
		// difference is not a divisor.
		if (linearfallback) {
			spiralIncline = spiralAngleDiff / spiralHeightDiff;
			spiralAngleOffset = visibleTransit.getInner().getSolarDistance()
					* mapZoom * spiralIncline;
			spiralAngleOffset -= innerAngleRadians * Math.signum(spiralAngleDiff);
		}

		else {
			// Radial pixels per radian, e.g. 120 px over π/2 gives about 76.4. The offset aligns
			// the curve's start with the inner angle.
			spiralIncline = spiralHeightDiff / spiralAngleDiff;
			spiralAngleOffset = visibleTransit.getInner().getSolarDistance()
					* mapZoom / spiralIncline;
			spiralAngleOffset -= innerAngleRadians * Math.signum(spiralAngleDiff);
		}

		// Calculate glow, progress and fade-in values.

		double spiralGlowMaxWidth = 50;

		double destinationDistance = visibleTransit.getDestination()
				.getSolarDistance()
				* mapZoom;
		double originDistance = visibleTransit.getOrigin().getSolarDistance()
				* mapZoom;
		double progressDistanceWidth = visibleTransit.getProgressShare()
				* (spiralMax - spiralMin) + spiralWidth / 2;
		double progressAngleWidth = (visibleTransit.getProgressShare())
				* (spiralAngleDiff);
		double fadeinDistance = (spiralMax - spiralMin) * transitFadeinProgress;
		double fadeinAngleWidth = ((outerAngleRadians - innerAngleRadians) * transitFadeinProgress);
		double progressDistanceMin;
		double progressDistanceMax;
		double progressAngleMin;
		double progressAngleMax;
		double fadeinDistanceMin;
		double fadeinDistanceMax;
		double fadeinAngleMin;
		double fadeinAngleMax;

		// An outward transit fills progress and fade-in from the inner edge, an inward one from
		// the outer edge. Glow end points are pushed half a glow width past each end so the glow
		// enters and leaves fully.
		if (destinationDistance > originDistance) {
			destinationDistance += spiralGlowMaxWidth / 2;
			originDistance -= spiralGlowMaxWidth / 2;
			progressDistanceMin = spiralMin;
			progressDistanceMax = spiralMin + progressDistanceWidth;
			progressAngleMin = innerAngleRadians;
			progressAngleMax = innerAngleRadians + progressAngleWidth;
			fadeinDistanceMin = spiralMin;
			fadeinDistanceMax = spiralMin + fadeinDistance;
			fadeinAngleMin = innerAngleRadians;
			fadeinAngleMax = innerAngleRadians + fadeinAngleWidth;
		} else {
			destinationDistance -= spiralGlowMaxWidth / 2;
			originDistance += spiralGlowMaxWidth / 2;
			progressDistanceMin = spiralMax - progressDistanceWidth;
			progressDistanceMax = spiralMax;
			progressAngleMin = outerAngleRadians - progressAngleWidth;
			progressAngleMax = outerAngleRadians;
			fadeinDistanceMin = spiralMax - fadeinDistance;
			fadeinDistanceMax = spiralMax;
			fadeinAngleMin = outerAngleRadians - fadeinAngleWidth;
			fadeinAngleMax = outerAngleRadians;
		}

		// -200 keeps the glow off the visible band while transitGlowProgress is negative.
		double spiralGlowDistance = -200;

		if (transitGlowProgress >= 0.0) { 
			spiralGlowDistance = originDistance
				+ transitGlowProgress * (destinationDistance - originDistance);
		}

		double spiralGlowDistanceMin = spiralGlowDistance
				- spiralGlowMaxWidth / 2;
		// Glow width is 60 × incline / distance, clamped to [5, 50]. It drops to 1 when the glow
		// sits closer to the centre than its own width.
		double spiralGlowWidth = spiralIncline / (spiralGlowDistance) * 60;
		if (spiralGlowWidth > spiralGlowMaxWidth) spiralGlowWidth = spiralGlowMaxWidth;
		if (spiralGlowWidth < 5) spiralGlowWidth = 5;
		if (spiralGlowDistance < spiralGlowWidth) spiralGlowWidth = 1;

		// Prepare and render.

		float vertexHeight = (spiralMax) * 2F;
		float vertexWidth = (spiralMax) * 2F;
		float vertexBaseX = vertexCenterX - spiralMax;
		float vertexBaseY = vertexCenterY - spiralMax;

		glPushMatrix();
		glDisable(GL11.GL_TEXTURE_2D);

		if (!linearfallback) {
			ARBShaderObjects.glUseProgramObjectARB(shader);

			Map<String, Float> params = new HashMap<String, Float>();
			params.put("swVertexCenterX", vertexCenterX);
			params.put("swVertexCenterY", vertexCenterY);
			params.put("swSpiralWidth", spiralWidth);
			params.put("swSpiralYMultiplier", spiralYMultiplier);
			params.put("swSpiralAdjustAngle", spiralAdjustAngle);
			params.put("swSpiralAngleOffset", (float) spiralAngleOffset);
			params.put("swSpiralIncline", (float) spiralIncline);
			params.put("swSpiralClipInner", spiralMin);
			params.put("swSpiralClipOuter", spiralMax);
			params.put("swSpiralClipAngleMin", (float) innerAngleRadians);
			params.put("swSpiralClipAngleMax", (float) outerAngleRadians);
			params.put("swSpiralGlowDistanceMin",
					(float) spiralGlowDistanceMin);
			params.put("swSpiralGlowWidth", (float) spiralGlowWidth);
			params.put("swSpiralProgressDistanceMin",
					(float) progressDistanceMin);
			params.put("swSpiralProgressDistanceMax",
					(float) progressDistanceMax);
			params.put("swSpiralProgressAngleMin", (float) progressAngleMin);
			params.put("swSpiralProgressAngleMax", (float) progressAngleMax);
			params.put("swSpiralFadeinDistanceMin", (float) fadeinDistanceMin);
			params.put("swSpiralFadeinDistanceMax", (float) fadeinDistanceMax);
			params.put("swSpiralFadeinAngleMin", (float) fadeinAngleMin);
			params.put("swSpiralFadeinAngleMax", (float) fadeinAngleMax);
			ShaderManager.setupFloatParameters(shader, params);

			glBegin(GL_QUADS);

			glVertex2f(vertexBaseX, vertexBaseY);
			glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
			glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
			glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);

			glEnd();
		}

		else {
			ARBShaderObjects.glUseProgramObjectARB(fallbackShader);

			Map<String, Float> params = new HashMap<String, Float>();

			XYPair originXY = origin.getMapXY();
			float originX = mapXToScreenX(originXY.getX());
			float originY = mapYToScreenY(originXY.getY());
			XYPair destXY = destination.getMapXY();
			float destX = mapXToScreenX(destXY.getX());
			float destY = mapYToScreenY(destXY.getY());
			float midX = (originX + destX) / 2;
			float midY = (originY + destY) / 2;

			double glowWidth = .2;
			// Progress along the straight line is taken directly, so a negative value still hides
			// the glow.
			float glowMin = (float) transitGlowProgress;
			
			params.put("swLineWidth", 8f);
			params.put("swOriginX", originX);
			params.put("swOriginY", originY);
			params.put("swDestX", destX);
			params.put("swDestY", destY);
			params.put("swProgressMin", 0F);
			params.put("swProgressMax", (float) visibleTransit.getProgressShare());
			params.put("swGlowMin", glowMin);
			params.put("swGlowWidth", (float) glowWidth);
			params.put("swGlowWidth", (float) glowWidth);
			params.put("swFadeinMin", 0F);
			params.put("swFadeinMax", (float) transitFadeinProgress);
			ShaderManager.setupFloatParameters(fallbackShader, params);

			glBegin(GL_QUADS);

			// Origin and destination form one diagonal of a square. The other two corners are the
			// midpoint ± the half-diagonal turned 90°, so the line runs corner to corner.
			float originXDiff = (midX - originX);
			float originYDiff = (midY - originY);
			
			glVertex2f(midX - originXDiff, midY - originYDiff);
			glVertex2f(midX + originYDiff, midY - originXDiff);
			glVertex2f(midX + originXDiff, midY + originYDiff);
			glVertex2f(midX - originYDiff, midY + originXDiff);

			glEnd();
		}

		ARBShaderObjects.glUseProgramObjectARB(0);
		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Renders the orbits of the world's visible locations.
	 */

	private void drawLocationOrbits() {
		for (Location l : world.getLocations()) {
			// Suns get no orbit ring.
			if (l instanceof Sun) continue;
			if (!locationVisible(l)) continue;

			drawSoftOrbit(l);
		}
	}

	/**
	 * A location is visible only if every orbit it hangs from is visible and its own distance
	 * spans more than 8 px. For example, distance 0.05 at zoom 120 is 6 px, so it is hidden. A sun
	 * always counts as visible, which ends the recursion.
	 */
	private boolean locationVisible(Location loc) {
		if (loc instanceof Sun) return true;
		Location orbit = loc.getOrbit();
		if (orbit != null && !locationVisible(orbit)) return false;
		double detail = mapZoom * loc.getDistance();
		return (detail > 8);
	}
}
