/*
 * Keeps sprites and animation sequences in static maps keyed by name, and hands out named copies
 * of sprites so each copy can carry its own colour and shader.
 */
package com.torlelia.solarwar.gl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpriteRegistry {
	static final Logger log = Logger.getLogger(SpriteRegistry.class
			.getName());

	private static Map<String, Sprite> registry = new HashMap<String, Sprite>();
	private static Map<String, AnimationSequence> animRegistry = new HashMap<String, AnimationSequence>();
	
	public static void register(String name, Sprite sprite) {
		registry.put(name, sprite);
	}
	
	public static boolean exists(String name) {
		return registry.containsKey(name);
	}

	/**
	 * Returns null and logs an error for an unknown name.
	 */
	public static Sprite get(String name) {
		Sprite s = registry.get(name);
		if (s == null) {
			log.error("Unable to retrieve sprite: " + name);
		}
		return s;
	}

	/**
	 * Deletes the texture of each stored sprite, then empties both maps.
	 */
	public static void resetAll() {
		for (Sprite s : registry.values()) {
			s.getTexture().delete();
		}
		registry.clear();
		animRegistry.clear();
	}
	
	/**
	 * Stores the copy under name + "___" + subName, for example "ship___p1", so the first call
	 * clones and later calls return that same copy; the base sprite must already be registered.
	 */
	public static Sprite getClone(String name, String subName) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append("___");
		sb.append(subName);
		String fullName = sb.toString();
		if (!exists(fullName)) {
			Sprite copy = SpriteRegistry.get(name).clone();
			SpriteRegistry.register(fullName, copy);
		}
		return SpriteRegistry.get(fullName);
	}
	
	public static void registerAnimation(String name, AnimationSequence anim) {
		animRegistry.put(name, anim);
	}
	
	public static AnimationSequence getAnimation(String name) {
		AnimationSequence as = animRegistry.get(name);
		if (as == null) {
			log.error("Unable to retrieve animation sequence: " + name);
		}
		return as;
	}
	
	
}
