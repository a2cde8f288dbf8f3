/*
 * Describes a resource kind and one source of it. The nested Type enum gives each kind a label, a
 * rarity and whether it keeps a finite stockpile. A Resource holds a source's state: unlimited
 * flag, remaining amount and extraction rate. getAdjustedExtractionRate uses that state to slow
 * extraction from an empty limited source. Persistence always writes the type and writes the
 * stockpile fields only for kinds that have a stockpile.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;

import java.io.IOException;
import java.io.Writer;

public class Resource extends Persistent {
    /**
     * Each constant needs a case in getLabel and getRarity, or those methods throw at run time.
     */
    public enum Type {
        OXYGEN, HYDROGEN, TITANIUM, URANIUM,
        E114, E115, E118, NEUTRONIUM, TESSERACTITE;
        
        public String getLabel() {
            switch(this) {
            case OXYGEN: 
                return "Oxygen";
            case HYDROGEN:
                return "Hydrogen";
            case TITANIUM:
                return "Titanium";
            case URANIUM:
                return "Uranium";
            case E114:
                return "Element 114";
            case E115:
                return "Element 115";
            case E118:
                return "Element 118";
            case NEUTRONIUM:
                return "Neutronium";
            case TESSERACTITE:
                return "Tesseractite";
            default:
                // Reached only if a constant is added without a matching case.
                throw new RuntimeException("Unknown resource type");
            }
        }
        
        /**
         * Only OXYGEN and HYDROGEN report no stockpile; every other constant falls to the default
         * and returns true.
         */
        public boolean hasStockpile() {
            switch(this) {
            case OXYGEN: 
                return false;
            case HYDROGEN:
                return false;
            default:
                return true;
            }            
        }
        
        /**
         * Rarity runs from 0.1 to 1.0 and never falls along the declared order: OXYGEN and
         * HYDROGEN share 0.1, TITANIUM and URANIUM share 0.2, and TESSERACTITE is 1.0.
         */
        public double getRarity() {
          switch(this) {
          case OXYGEN:
              return 0.1;
          case HYDROGEN:
              return 0.1;
          case TITANIUM:
              return 0.2;
          case URANIUM:
              return 0.2;
          case E114:
              return 0.5;
          case E115:
              return 0.7;
          case E118:
              return 0.8;
          case NEUTRONIUM:
              return 0.9;
          case TESSERACTITE:
              return 1.0;
          default:
              throw new RuntimeException("Unknown resource type");
          }             
        }
    }

    private final Type type;

    /**
     * A new source starts unlimited with nothing remaining; while unlimited, the remaining amount
     * has no effect on the extraction rate.
     */
    private boolean unlimited = true;
    private double remaining = 0.0;
    private double extractionRate = 0.0;

    public Resource(World world, Type type) {
        super(world);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public double getRemaining() {
        return remaining;
    }

    public void setRemaining(double remaining) {
        this.remaining = remaining;
    }

    /**
     * A limited source that has run dry extracts at one twentieth of its rate: a rate of 2.0 with
     * remaining at 0 or below gives 0.1, while any positive remaining amount gives the full 2.0.
     */
    public double getAdjustedExtractionRate() {
        if (isUnlimited()) {
            return extractionRate;
        } else {
            double rate = extractionRate;
            if (remaining <= 0) {
                rate /= 20;
            }
            return rate;
        }
    }

    public double getExtractionRate() {
        return extractionRate;
    }

    public void setExtractionRate(double extractionRate) {
        this.extractionRate = extractionRate;
    }

    // Persistence

    @Override
    public String getIdDomain() {
        return "resource";
    }

    @Override
    protected void writeAllValues(Writer w) throws IOException {
        // Enum toString is not overridden here, so the constant name such as "E114" is written.
        writeValue(w, "type", getType().toString());

        // Oxygen and hydrogen write only their type; the unlimited flag, remaining amount and rate
        // are left out for them.
        if (getType().hasStockpile()) {
            writeValue(w, "unlimited", String.valueOf(isUnlimited()));
            writeValue(w, "remaining", String.valueOf(getRemaining()));
            writeValue(w, "extractionRate", 
                    String.valueOf(getExtractionRate()));    
        }
    }

    public void writeData(Writer w) throws IOException {
        w.write("<resource>\n");
        writeAllValues(w);
        w.write("</resource>\n");
    }
}
