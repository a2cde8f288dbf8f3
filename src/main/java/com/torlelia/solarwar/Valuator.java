/*
 * Accumulates a double score per key in a HashMap and answers ranking and random-choice queries
 * over those scores. Most mutators (addValue, setValue, multiplyValue, normalizeValues,
 * applyVariance and others) change the totals and then clear the cached sortedKeys list.
 * getSortedKeys rebuilds that list lazily in descending score order, and getTopKey and
 * getReverseSortedKeys read from it. drawPowerWeightedPick picks a key at random, weighted by its
 * positive score, optionally raised to a power. The optional cap limits totals only when they pass
 * through addValue.
 */
package com.torlelia.solarwar;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class provides a generic way to accumulate and value a set of scores
 * for particular objects.
 */
public class Valuator<K> {
  static final Logger log = Logger.getLogger(Valuator.class.getName());
  private Map<K, Double> totals;
  /**
   * Cached ranking of the keys; null means it is stale and getSortedKeys must rebuild it.
   */
  private List<K> sortedKeys;
  private boolean hasMaximumCap = false;
  private double maxCapValue = 0.0;

  public Valuator() {
    resetData();
  }

  public void setMaximumCap(double maxValue) {
    maxCapValue = maxValue;
    hasMaximumCap = true;
  }

  public void addValue(K key, double value) {
    if (totals.containsKey(key)) {
      value += totals.get(key);
    }
    // The cap is tested against the new running total. For example, with cap 10, a stored 8 and an
    // added 5, the result is 10, not 13.
    if (hasMaximumCap && value > maxCapValue) {
      value = maxCapValue;
    }
    totals.put(key, value);
    sortedKeys = null;
  }

  public void addAll(Valuator<K> other) {
    for (K key : other.getKeys()) {
      double value = other.getTotalValue(key);
      addValue(key, value);
    }
  }

  /**
   * Each of the other valuator's totals is scaled before it is added, so any cap applies to the
   * combined sum for each key.
   */
  public void addAll(Valuator<K> other, double multiplier) {
    for (K key : other.getKeys()) {
      double value = other.getTotalValue(key);
      addValue(key, value * multiplier);
    }
  }

  /**
   * A missing key is left absent rather than created.
   */
  public void multiplyValue(K key, double value) {
    if (totals.containsKey(key)) {
      totals.put(key, totals.get(key) * value);
      sortedKeys = null;
    }
  }

  /**
   * Ensure that the value associated with key is at least <code>value</code>,
   * otherwise set the value.
   */
  public void setValueMinimum(K key, double value) {
    // A missing key counts as 0, so value 3 would be stored for it but value -1 would not.
    if (value > getTotalValue(key)) {
      totals.put(key, value);
      sortedKeys = null;
    }
  }

  public void setValue(K key, double value) {
    totals.put(key, value);
    sortedKeys = null;
  }

  /**
   * Absent keys read as 0.0 without being inserted.
   */
  public double getTotalValue(K key) {
    if (totals.containsKey(key)) {
      return totals.get(key);
    }
    return 0.0;
  }

  public int size() {
    return totals.size();
  }

  public boolean isEmpty() {
    return totals.isEmpty();
  }

  public boolean containsKey(K key) {
    return totals.containsKey(key);
  }

  /**
   * This is the map's live key view; removing keys through it does not clear the sorted cache.
   */
  public Set<K> getKeys() {
    return totals.keySet();
  }

  public void deleteKey(K key) {
    // The cached list is edited in place rather than dropped, because removing one key leaves the
    // remaining order valid.
    totals.remove(key);
    if (sortedKeys != null) {
      sortedKeys.remove(key);
    }
  }

  public void resetData() {
    totals = new HashMap<K, Double>();
    sortedKeys = null;
  }

  /**
   * Scales every total by newTotal/currentTotal. For example, totals 2 and 6 with newTotal 1
   * become 0.25 and 0.75.
   */
  public void normalizeValues(double newTotal) {
    double currentTotal = 0.0;
    for (K key : totals.keySet()) {
      currentTotal += totals.get(key);
    }
    // A zero sum (all zeros, or values that cancel out) leaves the totals unchanged rather than
    // dividing by zero.
    if (currentTotal == 0.0) {
      return;
    }
    for (K key : totals.keySet()) {
      totals.put(key, totals.get(key) * newTotal / currentTotal);
    }
    sortedKeys = null;
  }

  /**
   * Scales by newMax/oldMax. For example, 2 and 4 with newMax 1 become 0.5 and 1. If no total is
   * positive, nothing changes.
   */
  public void normalizeToMax(double newMax) {
    double oldMax = 0.0;
    for (K key : totals.keySet()) {
      if (totals.get(key) > oldMax) {
        oldMax = totals.get(key);
      }
    }
    if (oldMax > 0) {
      for (K key : totals.keySet()) {
        totals.put(key, (totals.get(key) / oldMax) * newMax);
      }
    }
  }

  public void applyVariance(double minMultiplier, double maxMultiplier) {
    double difference = maxMultiplier - minMultiplier;
    for (K key : totals.keySet()) {
      // Each key gets its own random multiplier, uniform in [min, max). For example, 0.8 to 1.2
      // with a draw of 0.5 gives a multiplier of 1.0.
      double newValue =
          totals.get(key) * (Util.getRandom().nextDouble() * difference + minMultiplier);
      totals.put(key, newValue);
    }
    sortedKeys = null;
  }

  /**
   * Returns the cached list itself, so a caller that modifies it changes the cache.
   */
  public List<K> getSortedKeys() {
    if (sortedKeys == null) {
      sortedKeys = new LinkedList<K>(totals.keySet());
      Collections.sort(sortedKeys, new Comparator<K>() {
        @Override
        public int compare(K o1, K o2) {
          // We don't really care what direction this is as long
          // as it's a fast check
          if (o1 == o2) {
            return 0;
          }
          if (o1 != null && o2 != null && o1.equals(o2)) {
            return 0;
          }
          // TODO: just keep doubles...
          double value1 = totals.get(o1);
          double value2 = totals.get(o2);
          // Higher scores come first. Ties are broken by toString order of the keys, with a null
          // key placed last.
          if (value1 > value2) {
            return -1;
          } else if (value2 > value1) {
            return 1;
          }
          if (o1 == null) {
            return 1;
          } else if (o2 == null) {
            return -1;
          }
          return o1.toString().compareTo(o2.toString());
        }
      });
    }
    return sortedKeys;
  }

  public List<K> getReverseSortedKeys() {
    List<K> reverse = new LinkedList<K>();
    // Copies the list so that reversing it leaves the cached order intact.
    reverse.addAll(getSortedKeys());
    Collections.reverse(reverse);
    return reverse;
  }

  public K getTopKey() {
    List<K> keys = getSortedKeys();
    if (keys.size() > 0) {
      return keys.get(0);
    }
    return null;
  }

  /**
   * Return the top key if its score is above {@code minimumCutoff},
   * otherwise return null.
   * 
   * @param minimumCutoff
   * @return The top key if appropriate.
   */
  public K getTopKey(double minimumCutoff) {
    // When the valuator is empty, top is null and getTotalValue(null) yields 0.0, so the result is
    // null either way.
    K top = getTopKey();
    double score = getTotalValue(top);
    // The test is strict, so a score exactly equal to the cutoff returns null.
    if (score > minimumCutoff) {
      return top;
    }
    return null;
  }

  public K drawWeightedPick() {
    return drawPowerWeightedPick(1.0);
  }

  /**
   * Draws a weighted pick.  If power is not 1.0, then instead of the weight
   * being the value of the key, the weight is (value)^(power).
   * 
   * @param power
   */
  public K drawPowerWeightedPick(double power) {
    // Maps running weight sums to keys, e.g. a=1 and b=3 give {1:a, 4:b}. higherEntry then maps a
    // random 0.5 to a and a random 2.0 to b. Keys with values of 0 or below are never drawn.
    TreeMap<Double, K> weightMap = new TreeMap<Double, K>();
    double weightSum = 0.0;
    for (K key : totals.keySet()) {
      double value = totals.get(key);
      if (value > 0) {
        if (power != 1.0) {
          weightSum += Math.pow(value, power);
        } else {
          weightSum += value;
        }
        weightMap.put(weightSum, key);
      }
    }
    // Returns null when no key has a positive weight.
    if (weightSum > 0 && weightMap.size() > 0) {
      double random = Util.getRandom().nextDouble() * weightSum;
      Map.Entry<Double, K> entry = weightMap.higherEntry(random);
      if (entry != null) {
        K value = entry.getValue();
        return value;
      }
    }
    return null;
  }

  public void debugDump() {
    List<K> keys = getSortedKeys();
    for (K key : keys) {
      if (key == null) {
        log.debug("null: " + totals.get(key));
      } else {
        log.debug(key.toString() + ": " + totals.get(key));
      }
    }
  }
}
