package com.torlelia.solarwar.gamedefs.script;

/**
 * Creates an officer for the engine's faction or the faction of the given id: the preset of the
 * given id, else a random officer of the given quality and optional talent. The nation, evaluated,
 * fixes the officer's nation. The child commands run with the new officer as target.
 */
public class AddOfficerCommand extends Command {

   private double quality = 0;
   private String faction;
   private String id;
   private String talent;
   private String nation;

   public double getQuality() {
      return quality;
   }

   public void setQuality(double quality) {
      this.quality = quality;
   }

   public String getFaction() {
      return faction;
   }

   public void setFaction(String faction) {
      this.faction = faction;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getTalent() {
      return talent;
   }

   public void setTalent(String talent) {
      this.talent = talent;
   }

   public String getNation() {
      return nation;
   }

   public void setNation(String nation) {
      this.nation = nation;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
