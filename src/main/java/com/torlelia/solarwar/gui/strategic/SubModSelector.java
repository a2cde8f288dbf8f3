/*
 * Shows a popup table for editing one module: its enabled sub-modifications and, when the module
 * is a Launcher, its ammo type and maximum ammo count. createModel adds an ammo row for a
 * launcher, then one row per sub-mod the faction can build for this ship type. AmmoCellRenderer
 * and SubModCellRenderer build widgets for those rows, and their callbacks write the user's
 * choices into the selector's shared state (subModActive, currentAmmoType, currentMaxAmmo) before
 * calling storeModuleData. In designer mode every change is pushed to the module at once. In
 * ammo-only mode, opened from a ScanPopup, the checkboxes and the ammo count are disabled, and
 * only a warhead-type change is applied, to every launcher in the model, when the popup closes.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gui.Checkbox;
import com.torlelia.solarwar.gui.FastValueAdjusterInt;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ScanPopup;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.sorting.ModuleDefinitionComparator;

import de.matthiasmann.twl.ComboBox;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractListModel;
import de.matthiasmann.twl.model.HasCallback;
import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SubModSelector extends ShadedPopupWindow {

  static final Logger log = Logger.getLogger(SubModSelector.class.getName());
  private final Widget owner;
  private final ShipDesigner designer;
  private final Faction faction;
  private final Ship ship;
  private Module module;
  private ShadedTable table;
  private ScrollPane sp;
  /**
   * Working max-ammo value; storeModuleData copies it onto the launcher in designer mode.
   */
  private int currentMaxAmmo = 0;
  private ModuleDefinition currentAmmoType = null;
  /**
   * Captured in createModel so ammo-only mode can tell on close whether the warhead type was
   * changed.
   */
  private ModuleDefinition originalAmmoType = null;
  /**
   * One entry per offered sub-mod, true when enabled; definitions not offered have no entry.
   */
  private Map<ModuleDefinition, Boolean> subModActive;
  /**
   * Union of the lockout strings of all active sub-mods; duplicates are kept, which only matters
   * for contains checks.
   */
  private List<String> currentLockouts = new LinkedList<String>();
  private final boolean ammoOnlyMode;
  private ScanPopup.ModuleModel moduleModel = null;
  private ScanPopup scanPopup = null;

  /**
   * Designer mode: the faction comes from the designer, and every edit is written straight into
   * the module.
   */
  public SubModSelector(Widget owner, ShipDesigner designer, Ship ship,
      Module module) {
    super(designer.getMode(), owner);
    this.owner = owner;
    this.designer = designer;
    this.faction = designer.getFaction();
    this.ship = ship;
    this.module = module;
    this.ammoOnlyMode = false;
    setTheme("/subModSelector");
    setCloseOnClickedOutside(true);
    setCloseOnEscape(true);
    table = new ShadedTable();
    table.setTheme("/table");
    table
        .registerCellRenderer(Launcher.class, new AmmoCellRenderer(this, faction));
    table.registerCellRenderer(ModuleDefinition.class, new SubModCellRenderer(
        this));
    table.setVaribleRowHeight(true);
    table.setModel(createModel());
    sp = new ShadedScrollPane(table);
    sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
    sp.setTheme("/scrollpane");
    add(sp);
  }

  /**
   * Ammo-only mode: the first module of the model stands for the group, so getModules must not be
   * empty. The faction is the ship's owner.
   */
  public SubModSelector(Widget owner, GameMode mode, ScanPopup popup,
      ScanPopup.ModuleModel moduleModel, Ship ship) {
    super(mode, owner);
    this.owner = owner;
    this.designer = null;
    this.faction = ship.getOwner();
    this.ship = ship;
    this.module = moduleModel.getModules().get(0);
    this.moduleModel = moduleModel;
    this.ammoOnlyMode = true;
    this.scanPopup = popup;
    setTheme("/subModSelector");
    setCloseOnClickedOutside(true);
    setCloseOnEscape(true);
    table = new ShadedTable();
    table.setTheme("/table");
    table
        .registerCellRenderer(Launcher.class, new AmmoCellRenderer(this, faction));
    table.registerCellRenderer(ModuleDefinition.class, new SubModCellRenderer(
        this));
    table.setVaribleRowHeight(true);
    table.setModel(createModel());
    sp = new ShadedScrollPane(table);
    sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
    sp.setTheme("/scrollpane");
    add(sp);

  }

  /**
   * Both columns of a row hold the same object, so the renderer registered for that object's class
   * handles both cells and switches on the column index.
   */
  private TableModel createModel() {
    final Ship.Type type = ship.getType();
    SimpleTableModel tm = new SimpleTableModel(new String[] { "Ammo/Enable",
        "Modification" });
    if (module instanceof Launcher) {
      currentAmmoType = ((Launcher) module).getWarhead().getModuleDefinition();
      originalAmmoType = currentAmmoType;
      // The cast drops any fractional part of the launcher's max ammo.
      currentMaxAmmo = (int) ((Launcher) module).getMaxAmmo();

      tm.addRow(module, module);
    }
    // The initial checkbox state mirrors the sub-mods already present on the module.
    subModActive = new HashMap<ModuleDefinition, Boolean>();
    List<ModuleDefinition> allSubMods = ModuleFactory.getInstance()
        .getPossibleSubMods(module);
    // Sorting fixes the row order, which is also the order in which storeModuleData reapplies
    // sub-mods.
    Collections.sort(allSubMods, new ModuleDefinitionComparator());
    for (ModuleDefinition md : allSubMods) {
      if (faction.canBuildModule(md)
          && md.isAllowedForShipType(type)) {
        subModActive.put(md, module.getSubMods().contains(md));
        tm.addRow(md, md);
      }
    }

    // Lockouts are computed before the first render so checkboxes start out correctly disabled.
    updateLockouts();

    return tm;
  }

  @Override
  protected void layout() {
    // On first placement only, the 350x420 popup is anchored at the centre of the owner widget;
    // later layouts keep its position.
    if (isInitialPlacement()) {
      final int baseX = owner.getX() + owner.getWidth() / 2;
      final int baseY = owner.getY() + owner.getHeight() / 2;
      placePopup(baseX, baseY, 350, 420);
    }
    sp.setPosition(getInnerX(), getInnerY());
    sp.setSize(getInnerWidth(), getInnerHeight());
    // Column 0 is fixed at 110 px and column 1 takes the rest of the content width, e.g. a 330 px
    // content area gives 220 px.
    table.setColumnWidth(0, 110);
    table.setColumnWidth(1, sp.getContentAreaWidth() - 110);
    table.adjustSize();
  }

  @Override
  public void closePopup() {
    // Passing closing=true is the only path that applies a warhead change in ammo-only mode.
    storeModuleData(true);
    super.closePopup();
  }

  /**
   * In designer mode the module is rebuilt from the UI state on every call. All sub-mods are
   * removed, the launcher row gets a fresh warhead of the current type plus the current max ammo,
   * and each row flagged active is reapplied in table order. Ammo-only mode does nothing until
   * closing. Then, if the warhead id differs from the original, each Launcher in the model gets a
   * new warhead with its current ammo reset to 0, and the scan popup's table is refreshed.
   */
  public void storeModuleData(boolean closing) {
    if (ammoOnlyMode == false) {
      ModuleFactory.getInstance().removeAllSubMods(ship, module);
      SimpleTableModel tm = (SimpleTableModel) table.getModel();
      for (int i = 0; i < tm.getNumRows(); i++) {
        final Object o = table.getModel().getCell(i, 0);
        if (o instanceof Launcher) {
          // A new warhead instance is created on each store, even when the type is unchanged.
          final Warhead newWh = (Warhead) ModuleFactory.getInstance().getModule(
              faction.getWorld(), ship, getCurrentAmmoType().getId());
          ((Launcher) o).setWarhead(newWh);
          ((Launcher) o).setMaxAmmo(getCurrentMaxAmmo());
        } else if (o instanceof ModuleDefinition) {
          final ModuleDefinition md = (ModuleDefinition) o;
          // Each ModuleDefinition row was added together with a map entry, so this lookup finds a
          // value.
          boolean active = getSubMap().get(md);
          if (active) {
            ModuleFactory.getInstance().applySubMod(module, md.getId());
          }
        }
      }
      if (designer != null) {
        designer.moduleChanged(module);
      }
    } else {
      if (closing) {
        String newId = currentAmmoType.getId();
        String oldId = originalAmmoType.getId();
        if (newId.equals(oldId) == false) {
          log.debug("Warhead type changed");
          for (Module m : moduleModel.getModules()) {

            if (m instanceof Launcher) {
              Launcher l = (Launcher) m;
              Warhead wh = (Warhead) ModuleFactory.getInstance().getModule(
                  faction.getWorld(), ship, currentAmmoType.getId());

              l.setWarhead(wh);
              l.setCurrentAmmo(0);
            }
          }
          scanPopup.updateUnitModuleTable();
        }
      }
    }
  }

  public boolean isAmmoOnlyMode() {
    return ammoOnlyMode;
  }

  public int getCurrentMaxAmmo() {
    return currentMaxAmmo;
  }

  public void setCurrentMaxAmmo(int currentMaxAmmo) {
    this.currentMaxAmmo = currentMaxAmmo;
  }

  public ModuleDefinition getCurrentAmmoType() {
    return currentAmmoType;
  }

  public void setCurrentAmmoType(ModuleDefinition currentAmmoType) {
    this.currentAmmoType = currentAmmoType;
  }

  public Map<ModuleDefinition, Boolean> getSubMap() {
    return subModActive;
  }

  /**
   * Rebuilt from scratch, so turning a sub-mod off releases its lockouts.
   */
  public void updateLockouts() {
    currentLockouts.clear();
    for (ModuleDefinition md : getSubMap().keySet()) {
      boolean state = getSubMap().get(md);
      if (state) {
        currentLockouts.addAll(md.getLockouts());
      }
    }
  }

  public List<String> getCurrentLockouts() {
    return currentLockouts;
  }

  public void updateSubMods() {
    // The module is stored first so it already reflects the new checkbox state before the widgets
    // are rebuilt.
    storeModuleData(false);
    updateLockouts();
    SimpleTableModel tm = (SimpleTableModel) table.getModel();
    // re-set each cell so the table rebuilds its widgets with the new lockouts
    for (int i = 0; i < tm.getNumRows(); i++) {
      final Object o = table.getModel().getCell(i, 0);
      tm.setCell(i, 0, o);
    }

  }

  /**
   * One instance serves every sub-mod row. setCellData must run before updateWidget and
   * positionWidget, because those read the row, column and definition it stores.
   */
  static class SubModCellRenderer implements TableBase.CellWidgetCreator {

    private int editFieldHeight = 10;
    private ModuleDefinition model = null;
    private final SubModSelector selector;
    private int row = 0;
    private int column = 0;

    public SubModCellRenderer(SubModSelector selector) {
      this.selector = selector;
    }

    public void applyTheme(ThemeInfo themeInfo) {
      editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
    }

    public String getTheme() {
      return "SubModCellRenderer";
    }

    public void setCellData(int row, int column, Object data) {
      this.row = row;
      this.column = column;
      if (data instanceof ModuleDefinition == true) {
        model = (ModuleDefinition) data;
      } else {
        model = null;
      }
    }

    public int getColumnSpan() {
      return 1;
    }

    public int getPreferredHeight() {
      return editFieldHeight;
    }

    public Widget getCellRenderWidget(int x, int y, int width, int height,
        boolean isSelected) {
      return null;
    }

    /**
     * Column 0 always builds a new checkbox and ignores the existing one, so re-setting a cell
     * refreshes its enabled state and callback. Column 1 reuses its label.
     */
    public Widget updateWidget(Widget existingWidget) {
      if (column == 0) {
        Checkbox cb = new Checkbox();
        cb.setTheme("/checkbox");
        cb.setActive(selector.getSubMap().get(model));
        // Only inactive sub-mods can be locked, so an active one can always be unchecked. For
        // example, if an active mod has lockout "A", an inactive mod that lists "A" is disabled.
        boolean locked = false;
        if (selector.getSubMap().get(model) == false) {
          for (String s : model.getLockouts()) {
            if (selector.getCurrentLockouts().contains(s)) {
              locked = true;
              break;
            }
          }
        }
        if (model.getInfo() != null) {
          cb.setTooltipContent(model.getInfo());
        } else {
          cb.setTooltipContent(null);
        }

        // Ammo-only mode disables every checkbox, so sub-mods cannot change there.
        if (selector.isAmmoOnlyMode()) {
          locked = true;
        }
        cb.setEnabled(locked == false);
        cb.addCallback(new SubModCallback(cb, model, selector));
        return cb;
      } else if (column == 1) {
        Label l = (Label) existingWidget;
        if (l == null) {
          l = new Label();
          l.setTheme("/label");
        }
        l.setText(model.getName());
        if (model.getInfo() != null) {
          l.setTooltipContent(model.getInfo());
        } else {
          l.setTooltipContent(null);
        }
        return l;
      }
      return null;
    }

    /**
     * The checkbox is right-aligned with a 4 px margin and centred vertically. For a cell at x=0
     * with w=110 and a 20 px checkbox, xPos is 86. The label fills the width at editFieldHeight.
     */
    public void positionWidget(Widget widget, int x, int y, int w, int h) {
      if (column == 0) {
        final int width = widget.getPreferredWidth();
        final int height = widget.getPreferredHeight();
        final int xPos = x + (w - width - 4);
        final int yPos = y + (h - height) / 2;

        widget.setPosition(xPos, yPos);
        widget.setSize(width, height);
      } else {
        widget.setPosition(x, y);
        widget.setSize(w, editFieldHeight);
      }
    }

  }

  /**
   * Handles the single launcher row: column 0 is the max-ammo adjuster and column 1 is the
   * ammo-type combo box.
   */
  static class AmmoCellRenderer implements TableBase.CellWidgetCreator {

    private int editFieldHeight = 10;
    private Launcher model = null;
    private final SubModSelector selector;
    private final Faction faction;
    private int row = 0;
    private int column = 0;

    public AmmoCellRenderer(SubModSelector selector, Faction faction) {
      this.selector = selector;
      this.faction = faction;
    }

    public void applyTheme(ThemeInfo themeInfo) {
      editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
    }

    public String getTheme() {
      return "AmmoCellRenderer";
    }

    public void setCellData(int row, int column, Object data) {
      this.row = row;
      this.column = column;
      if (data instanceof Launcher == true) {
        model = (Launcher) data;
      } else {
        model = null;
      }
    }

    public int getColumnSpan() {
      return 1;
    }

    public int getPreferredHeight() {
      return editFieldHeight;
    }

    public Widget getCellRenderWidget(int x, int y, int width, int height,
        boolean isSelected) {
      return null;
    }

    public Widget updateWidget(Widget existingWidget) {
      if (column == 0) {
        FastValueAdjusterInt vai = (FastValueAdjusterInt) existingWidget;
        // The integer model is attached only when the adjuster is first created; later updates
        // reuse it.
        if (vai == null) {
          vai = new FastValueAdjusterInt();
          vai.setModel(new AmmoIntegerModel(selector, model));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" @ ");
        // The suffix shows the mass per round next to the count, in the form " @ <mass>t".
        sb.append(Util.df1.format(model.getMassPerAmmo()));
        sb.append("t");
        vai.setDisplaySuffix(sb.toString());
        vai.setValue((int) model.getMaxAmmo());
        if (selector.isAmmoOnlyMode()) {
          vai.setEnabled(false);
        }

        return vai;
      } else if (column == 1) {
        final ModuleDefinition wh = selector.getCurrentAmmoType();
        ComboBox<String> cb = (ComboBox<String>) existingWidget;
        // The combo is built once. It lists buildable ammo allowed for the ship type in sorted
        // order and preselects the entry that is the same instance as the current ammo type; if
        // none matches, nothing is selected.
        if (cb == null) {
          Ship.Type type = selector.ship.getType();
          cb = new ComboBox<String>();
          cb.setTheme("/combobox");
          AmmoListModel alm = new AmmoListModel();
          int currentIndex = -1;
          List<ModuleDefinition> allAmmo = ModuleFactory.getInstance()
              .getPossibleAmmo(model);
          Collections.sort(allAmmo, new ModuleDefinitionComparator());
          for (ModuleDefinition md : allAmmo) {
            if (faction.canBuildModule(md) && md.isAllowedForShipType(type)) {
              alm.addAmmo(md);
              if (md == wh) {
                currentIndex = alm.getNumEntries() - 1;
              }
            }
          }
          cb.setModel(alm);
          if (currentIndex >= 0) {
            cb.setSelected(currentIndex);
          }
          cb.addCallback(new AmmoCallback(cb, alm, selector));
        }
        return cb;
      }
      return null;
    }

    public void positionWidget(Widget widget, int x, int y, int w, int h) {
      widget.setPosition(x, y);
      widget.setSize(w, editFieldHeight);
    }

  }

  /**
   * Maps the combo's selected index to the definition at the same position in the list model,
   * records it and stores. In ammo-only mode this store does nothing until close.
   */
  static class AmmoCallback implements Runnable {

    private final ComboBox<String> owner;
    private final AmmoListModel alm;
    private final SubModSelector selector;

    public AmmoCallback(ComboBox<String> owner, AmmoListModel alm,
        SubModSelector selector) {
      this.owner = owner;
      this.alm = alm;
      this.selector = selector;
    }

    @Override
    public void run() {
      final int index = owner.getSelected();
      final ModuleDefinition newAmmo = alm.getRawEntry(index);
      selector.setCurrentAmmoType(newAmmo);
      selector.storeModuleData(false);
    }
  }

  /**
   * Records the checkbox state, then updateSubMods reapplies the sub-mods and rebuilds the
   * checkboxes, so locks on other rows follow the new lockouts.
   */
  static class SubModCallback implements Runnable {

    private final Checkbox owner;
    private final ModuleDefinition subMod;
    private final SubModSelector selector;

    public SubModCallback(Checkbox owner, ModuleDefinition subMod,
        SubModSelector selector) {
      this.owner = owner;
      this.subMod = subMod;
      this.selector = selector;
    }

    @Override
    public void run() {
      final boolean active = owner.isActive();
      selector.getSubMap().put(subMod, active);
      selector.updateSubMods();
    }
  }

  /**
   * Keeps the ammo definitions in insertion order and shows their names; getRawEntry returns the
   * definition behind a displayed index.
   */
  static class AmmoListModel extends AbstractListModel<String> {

    private List<ModuleDefinition> types;

    public AmmoListModel() {
      super();
      types = new LinkedList<ModuleDefinition>();
    }

    public void addAmmo(ModuleDefinition type) {
      types.add(type);
    }

    public int getNumEntries() {
      return types.size();
    }

    @Override
    public String getEntry(final int index) {
      final ModuleDefinition md = types.get(index);
      return md.getName();
    }

    public ModuleDefinition getRawEntry(final int index) {
      return types.get(index);

    }

    public Object getEntryTooltip(int index) {
      return null;
    }

    /**
     * Always false, so keyboard prefix matching finds no entry.
     */
    public boolean matchPrefix(int index, String prefix) {
      return false;
    }

  }

  /**
   * Holds the adjuster's value within 1 to the launcher's hard max, or 1 to 50 when the hard max
   * is not positive. Each real change is pushed to the selector and stored.
   */
  static class AmmoIntegerModel extends HasCallback implements IntegerModel {

    private final SubModSelector owner;
    /**
     * Starts at 0, below the minimum, until the first valid setValue.
     */
    private int currentValue = 0;
    private final Launcher launcher;

    public AmmoIntegerModel(final SubModSelector owner, final Launcher launcher) {
      this.owner = owner;
      this.launcher = launcher;
      this.addCallback(new Runnable() {
        @Override
        public void run() {
          owner.setCurrentMaxAmmo(getValue());
          owner.storeModuleData(false);
        }
      });
    }

    public int getValue() {
      return currentValue;
    }

    public int getMinValue() {
      return 1;
    }

    public int getMaxValue() {
      if (launcher.getHardMaxAmmo() > 0) {
        return (int) launcher.getHardMaxAmmo();
      }
      return 50;
    }

    public void setValue(int value) {
      // Out-of-range values are logged and dropped, leaving the value unchanged; with no hard max,
      // setValue(60) is rejected.
      if (value > getMaxValue() || value < getMinValue()) {
        log.warn("Attempt to set invalid ammo amount: " + value);
        return;
      }
      // The callback fires only on an actual change, so setting the same value again does not
      // store anything.
      if (getValue() != value) {
        currentValue = value;
        doCallback();
      }
    }

  }

}
