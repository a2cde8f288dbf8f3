/*
 * Holds an ordered list of animation frames, each Sprite paired with a duration kept at the same
 * index in a parallel list and read back by index.
 */
package com.torlelia.solarwar.gl;

import java.util.LinkedList;
import java.util.List;

public class AnimationSequence {

	private List<Sprite> frames = new LinkedList<Sprite>();
	private List<Long> durations = new LinkedList<Long>();

	public void addFrame(Sprite sprite, long duration) {
		frames.add(sprite);
		durations.add(duration);
	}

	public int getLength() {
		return frames.size();
	}

	public Sprite getFrame(int idx) {
		return frames.get(idx);
	}

	public long getDuration(int idx) {
		return durations.get(idx);
	}

}
