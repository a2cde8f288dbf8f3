/*
 * Hands out increasing numeric IDs per named domain, storing for each domain the highest ID issued
 * or reported so far. IDs are drawn with getNextId, previewed with peekNextId, raised with
 * notifyId or forced with hardSetMaxId. writeValues saves the stored maximum of every domain as
 * XML.
 */
package com.torlelia.solarwar;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class IdManager {
  static final Logger log = Logger.getLogger(IdManager.class.getName());
  
  private Map<String, Long> idMap = new HashMap<String, Long>();
  
  public IdManager() {
  }
  
  public Set<String> getDomains() {
    return idMap.keySet();
  }
  
  /**
   * A new domain starts at 1; otherwise the stored maximum plus one is returned and stored, e.g. 7
   * gives 8.
   */
  public long getNextId(String domain) {
    long nextId;
    if (idMap.containsKey(domain)) {
      nextId = idMap.get(domain) + 1;
    } else {
      nextId = 1;
    }
    idMap.put(domain, nextId);
    return nextId;
  }
  
  public long peekNextId(String domain) {
    long nextId;
    if (idMap.containsKey(domain)) {
      nextId = idMap.get(domain) + 1;
    } else {
      nextId = 1;
    }
    return nextId;
  }  

  /**
   * Unlike notifyId, this can lower the maximum, so later IDs may repeat ones already issued.
   */
  public void hardSetMaxId(String domain, long id) {
    idMap.put(domain, id);
  }
  
  // Allows setting maxId from item with IDs that were explicitly set.
  public void notifyId(String domain, long id) {
    long maxId;
    if (idMap.containsKey(domain)) {
      maxId = idMap.get(domain);
    } else {
      maxId = 0;
    }
    // Only raises the stored maximum; an id lower than or equal to it leaves it unchanged.
    if (id > maxId) {
      idMap.put(domain, id);
    }
  }

  
  public void writeValues(Writer w) throws IOException {
    w.write("<idmanager>\n");
    // Bumps the saveNumber domain before writing, so each save records a number one higher.
    getNextId("saveNumber");
    for (String domain : getDomains()) {
      // peekNextId minus one equals the stored maximum, so a domain at 7 writes 7; domains appear
      // in HashMap iteration order.
      String nextId = String.valueOf(peekNextId(domain) - 1);
      log.debug("Saving domain " + domain + ": " + nextId);
      w.write("<" + domain + ">" + nextId + "</" + domain + ">\n");
    }
    w.write("</idmanager>\n");
  }
  
}
