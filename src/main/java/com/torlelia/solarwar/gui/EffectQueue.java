package com.torlelia.solarwar.gui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A queue that allows effects to be added to it at a later time.
 * <p>Before calling playFrame for the first time, make sure the queue
 * has at least one element. (It can have more elements than this, but
 * if it has none at all the queue will automatically return isFinished()
 * as true.)</p>
 * <p>Effects will play in the order added, except for parallel effects
 * which play every frame. <em>Parallel effects will play every frame, even
 * if one or more regular effects are in the queue.</em> If the current
 * effect is antiparallel, it waits and does not play until all parallel
 * effects have finished.</p>
 */
public class EffectQueue implements Effect
{
  /** Logger for debugging purposes. */
  static final Logger log = Logger.getLogger(EffectQueue.class.getName());

  /** Queue of effects to be played. */
  private List<Effect> queue;

  /** List of parallel effects to be played. */
  private List<Effect> parallel;

  /** Constructor. */
  public EffectQueue()
  {
    /* Initialize the effect list. */
    queue = new LinkedList<Effect>();
    parallel = new LinkedList<Effect>();
  }

  /**
   * Update the effect queue.
   * <p>Moves leading effects that allow the next effect to start over to
   * the parallel list.</p>
   */
  private void advanceQueue()
  {
    boolean done = false;
    // Repeat until the head stays put, so a run of leading effects that each allow the next to
    // start all move to the parallel list in a single frame.
    while (!done)
    {
      done = true;
      /* Start playing the first effect. */
      if (queue.size() > 0)
      {
        Effect e = queue.get(0);
        if (e.startNextEffect())
        {
          queue.remove(0);
          parallel.add(e);
          done = false;
        }
      }
    }
  }

  /**
   * Play one frame of the effect queue.
   * @param isForeground True if this is the foreground queue.
   */
  private void playEffectFrame(boolean isForeground)
  {
    // Advance before playing, so an effect that lets the next one start is played from the
    // parallel list this frame and the new head also gets a frame.
    advanceQueue();

    /* Play the current effect, if possible. */
    if (queue.size() > 0)
    {
      Effect e = queue.get(0);
      // An antiparallel head is neither played nor removed while any parallel effect remains; it
      // waits for frames in which the parallel list is empty.
      if (!(e.antiParallel() && parallel.size() > 0))
      {
        e.playFrame(isForeground);
        // The next head only starts on the following frame, after advanceQueue has run again.
        if (e.isFinished()) queue.remove(0);
      }
    }

    /* Play the parallel effects. */
    Iterator<Effect> it = parallel.iterator();
    while (it.hasNext())
    {
      Effect e = it.next();
      e.playFrame(isForeground);
      // Removing through the iterator keeps the iteration valid while finished effects are
      // dropped.
      if (e.isFinished()) it.remove();
    }
  }

  /**
   * Add an effect to the queue.
   * @param e The effect to add.
   */
  public void addEffect(Effect e)
  {
    queue.add(e);
  }

  /**
   * Add a parallel effect to the queue.
   * <p>Parallel effects are played every frame, simultaneously with any
   * other effects in the queue.</p>
   * <p>Parallel effects that are supposed to start before a block of effects
   * in the queue should be added with addEffect().</p>
   * @param e The parallel effect to add.
   */
  public void addParallelEffect(Effect e)
  {
    // Goes straight to the parallel list, so it plays from the next frame even while earlier
    // queued effects are still waiting.
    parallel.add(e);
  }

  /** See Effect.java. */
  public boolean disableControls()
  {
    /* Get the current effect. */
    if (queue.size() > 0)
    {
      Effect e = queue.get(0);
      // Only the head of the queue counts; later queued effects cannot disable controls until they
      // reach the head.
      if (e.disableControls()) return true;
    }

    /* Get each parallel effect. */
    for (Effect e : parallel)
      if (e.disableControls()) return true;

    /* No effect says to disable controls. */
    return false;
  }  

  /**
   * Is this effect queue finished playing?
   * @return True if empty.
   */
  public boolean isEmpty()
  {
    // isFinished depends on this, so a queue that is empty before its first frame counts as
    // finished at once.
    return queue.size() == 0 && parallel.size() == 0;
  }

  /**
   * Remove every effect of the specified type from the queue.
   * @param clazz The class to wipe.
   */
  public void wipeEffectByClass(Class clazz)
  {
    Iterator<Effect> it;

    /* Look at queue effects to be played. */
    it = queue.iterator();
    while (it.hasNext())
    {
      Effect e = it.next();
      // Exact class match only: instances of subclasses of clazz are kept.
      if (e.getClass() == clazz) it.remove();
    }

    /* Look at parallel queue effects. */
    it = parallel.iterator();
    while (it.hasNext())
    {
      Effect e = it.next();
      if (e.getClass() == clazz) it.remove();
    }
  }

  /**
   * True if this effect queue is finished playing.
   * @return True if empty.
   */
  public boolean isFinished() { return isEmpty(); }

  /**
   * Play one frame of the effect queue.
   * @param isForeground True if this is the foreground queue.
   */
  public void playFrame(boolean isForeground)
  {
    playEffectFrame(isForeground);
  }

  /**
   * Whether the next effect may start alongside this one.
   * @return Always returns false.
   * @see Effect
   */
  public boolean startNextEffect() { return false; }

  /**
   * Does the current effect forbid parallel effects from playing?
   * (Always returns false.)
   * @return Always returns false.
   */
  public boolean antiParallel() { return false; }

  /** Speed up current effects. */
  public void speedUp()
  {
    for (Effect e : queue) e.speedUp();
    for (Effect e : parallel) e.speedUp();
  }
}
