/*
 * Shows an in-game reference browser: a one-column tree of categories and topics on the left and a
 * scrolling pane of HTML text and sprite rows on the right. The tree is built by updateTreeTable
 * from fixed help topics and from the ship, module and building definitions held by
 * DefinitionLoader. It also records every node in allNodes, in insertion order. A click runs
 * through ReferenceSelectionManager.nodeSelected into topicSelected, which clears the right pane
 * and fills it again for the chosen category id and topic object. Each layout pass sizes both
 * panes, applies any pending initial selection once through autoSelect, and then rebuilds the
 * current topic so its text matches the new width. Opening and closing the popup add and remove a
 * UI pause on the GameMode, keyed by this popup.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableSelectionManager;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractTreeTableModel;
import de.matthiasmann.twl.model.AbstractTreeTableNode;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TreeTableNode;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Popup holding the reference tree and content pane; the F1 key, Escape or a click outside closes
 * it.
 */
public class ReferencePopup extends ShadedPopupWindow {

    /**
     * Game mode used to add and remove the UI pause while the popup is open.
     */
    private final GameMode mode;
    /**
     * Scroll pane around the tree; updateTreeTable reads its vertical scrollbar width, so it must
     * exist before the model is built.
     */
    private final ScrollPane treeSp;
    private final ShadedTreeTable treeTable;
    /**
     * Model returned by updateTreeTable, shared with the selection manager.
     */
    private final ReferenceTableModel treeTableModel;
    /**
     * Container for the tree scroll pane; layout fixes its width at 260 pixels, which the tree
     * column width is derived from.
     */
    private final Widget outerBox;
    private final ScrollPane contentScrollPane;
    /**
     * Vertical box that every topic renderer adds its text areas and image rows to; topicSelected
     * empties it before each fill.
     */
    private final BoxLayout contentPane;
    /**
     * Custom manager that keeps the selection as a node and drives content updates on mouse
     * release.
     */
    private final ReferenceSelectionManager selectionManager;

    /**
     * Category id that autoSelect looks for on the next layout; it starts as "intro", so the first
     * layout selects the Solarpedia entry, and autoSelect clears it once it has run.
     */
    private String initialSelectionCategory = "intro";
    /**
     * Optional reference object inside initialSelectionCategory; null means select the category
     * node itself rather than one of its topics.
     */
    private Object initialSelectionTopic = null;
    /**
     * Every category and topic node in the order updateTreeTable appended them; autoSelect scans
     * it and takes the first match.
     */
    private List<TreeTableNode> allNodes;

    public ReferencePopup(GameMode mode) {
        super(mode);
        this.mode = mode;

        setTheme("/referencePopup");

        setCloseOnClickedOutside(true);
        setCloseOnEscape(true);
        
        // The tree widget gets a callback whose handlers are all empty, so double-clicks,
        // right-clicks and header clicks do nothing here.
        treeTable = new ShadedTreeTable();
        treeTable.setTheme("/table");
        treeTable.addCallback(new ReferenceCallback(mode, this, treeTable));

        // A default manager is installed first and then replaced by the custom
        // ReferenceSelectionManager once the model exists.
        treeTable.setDefaultSelectionManager();

        treeSp = new ShadedScrollPane(treeTable);
        treeSp.setTheme("/scrollpane");
        treeSp.setExpandContentSize(true);
        
        // Built after treeSp, because updateTreeTable subtracts treeSp's scrollbar width from the
        // column width, and before the selection manager, which needs the model.
        treeTableModel = updateTreeTable();
        selectionManager = new ReferenceSelectionManager(this, treeTable, treeTableModel, mode);
        treeTable.setSelectionManager(selectionManager);


        outerBox = new Widget();
        outerBox.setTheme("/boxlayout");

        outerBox.add(treeSp);
        
        contentPane = new BoxLayout();
        contentPane.setTheme("contentpane");
        contentPane.setDirection(BoxLayout.Direction.VERTICAL);

        // Content is fixed horizontally so long text wraps to the pane width instead of scrolling
        // sideways; the pane width itself is set in layout.
        contentScrollPane = new ShadedScrollPane(contentPane);
        contentScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
        contentScrollPane.setExpandContentSize(true);
        contentScrollPane.updateScrollbarSizes();


        // Children are only added here; their positions and sizes are all set in layout.
        this.add(contentScrollPane);
        this.add(outerBox);
    }

    public String getInitialSelectionCategory() {
        return initialSelectionCategory;
    }

    public void setInitialSelectionCategory(String initialSelectionCategory) {
        this.initialSelectionCategory = initialSelectionCategory;
    }

    public Object getInitialSelectionTopic() {
        return initialSelectionTopic;
    }

    public void setInitialSelectionTopic(Object initialSelectionTopic) {
        this.initialSelectionTopic = initialSelectionTopic;
    }

    /**
     * Builds a new model from scratch, fills allNodes alongside it, installs the model on the tree
     * and returns it. Each category gets the id that topicSelected dispatches on. The three module
     * categories share the id "module", and the per-topic reference object is a String for
     * controls and gameplay, or a definition object for the rest.
     */
    public ReferenceTableModel updateTreeTable() {
        // A fresh list on every call, so nodes from an earlier model never stay searchable by
        // autoSelect.
        allNodes = new LinkedList<>();
        ReferenceTableModel model = new ReferenceTableModel();
        ReferenceCategoryNode cat;
        // The Solarpedia category gets no children, so it stays a leaf and selecting it shows the
        // intro text directly.
        cat = model.insert("Solarpedia", "intro");
        allNodes.add(cat);

        cat = model.insert("Controls", "controls");
        allNodes.add(cat);
        // Controls topics carry plain String ids that controlsSelected compares against, so they
        // must match the strings tested there.
        allNodes.add(cat.insert("strategic", "Strategic"));
        allNodes.add(cat.insert("tactical", "Tactical/Battle"));
        
        // Gameplay topics are appended to allNodes before their category node. autoSelect only
        // compares categories with categories and topics with topics, so this ordering does not
        // change which node is found.
        cat = model.insert("Gameplay", "gameplay");
        // Each id here must equal one of the strings tested in gameplaySelected, or selecting the
        // topic leaves the content pane empty.
        allNodes.add(cat.insert("charstats", "Officer stats"));
        allNodes.add(cat.insert("travel", "Travel"));
        allNodes.add(cat.insert("weapons", "Weapons"));
        allNodes.add(cat.insert("tacgameplay", "Battle mechanics"));
        allNodes.add(cat.insert("councilscores", "Council scoring"));
        allNodes.add(cat.insert("tips", "Tips"));
        allNodes.add(cat);
        
        cat = model.insert("Ship types", "shiptype");
        allNodes.add(cat);
        // Only enum values flagged showAsReference are listed, and each is looked up in the loaded
        // definitions by its enum name. A value with no loaded ShipType is skipped silently.
        for (Ship.Type baseType : Ship.Type.values()) {
            if (baseType.showAsReference()) {
                ShipType extType = DefinitionLoader.getInstance().getShipType(baseType.toString());
                if (extType != null) {

                    // The display text is the type's name followed by its label in brackets, and
                    // the ShipType object itself is the topic, so shipTypeSelected can read every
                    // stat from it.
                    allNodes.add(cat.insert(extType, 
                            extType.getName() + " (" + extType.getLabel() + ")"));
                }
            }
            
        }         
                
        cat = model.insert("Ship modules", "module");
        allNodes.add(cat);
        // Copies the loader's definitions into a new list so the sort below does not reorder the
        // loader's own collection.
        List<ModuleDefinition> mds = new LinkedList<>(DefinitionLoader.getInstance().getModuleDefinitions());
        // Sorts case-insensitively by lowercasing both names, so "alpha" comes before "Zeta"; a
        // plain compareTo would put every uppercase initial first and place "Zeta" ahead of
        // "alpha".
        Collections.sort(mds, new Comparator<ModuleDefinition>() {
            public int compare(ModuleDefinition o1, ModuleDefinition o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        for (ModuleDefinition md : mds) {
            // The three module loops split the visible definitions into disjoint groups. Ship
            // modules are neither submodules nor warheads, ammunition is non-submodules with the
            // "warhead" feature, and modifications are all submodules. A definition therefore
            // appears at most once, and definitions marked hidden appear nowhere.
            if (!md.isHideFromDatabase() && !md.isSubModule() && !md.getSpecialFeatures().contains("warhead")) {
                allNodes.add(cat.insert(md, md.getName()));
            }
        }
        
        // Uses the same "module" id as Ship modules, so topicSelected renders ammunition exactly
        // like any other module. An autoSelect for category "module" with no topic lands on Ship
        // modules, because that node comes first in allNodes.
        cat = model.insert("Ammunition", "module");
        allNodes.add(cat);
        for (ModuleDefinition md : mds) {
            if (!md.isHideFromDatabase() && !md.isSubModule() && md.getSpecialFeatures().contains("warhead")) {
                allNodes.add(cat.insert(md, md.getName()));
            }
        }
        
        // Submodules are listed here whether or not they have the warhead feature, and mdSelected
        // renders them with the submodule HTML.
        cat = model.insert("Modifications", "module");
        allNodes.add(cat);
        for (ModuleDefinition md : mds) {
            if (!md.isHideFromDatabase() && md.isSubModule()) {
                allNodes.add(cat.insert(md, md.getName()));
            }
        }
                
        cat = model.insert("Buildings", "buildingtype");
        allNodes.add(cat);
        // Buildings come from the values of the loader's building map, copied and then sorted
        // case-insensitively by name like the modules.
        List<BuildingType> buildings = new LinkedList<>(DefinitionLoader.getInstance().getBuildings().values());
        Collections.sort(buildings, new Comparator<BuildingType>() {
            public int compare(BuildingType o1, BuildingType o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        for (BuildingType bt : buildings) {
            if (!bt.isHideFromDatabase()) {
                allNodes.add(cat.insert(bt, bt.getName()));
            }
        }

        treeTable.setModel(model);
        // The width of 260 matches the width layout gives outerBox; subtracting the scrollbar
        // width keeps the single column from running under the vertical scrollbar.
        treeTable.setColumnWidth(0, 260 - treeSp.getVerticalScrollbar().getWidth());
        return model;
    }
    
    // True for the key that opens and closes this popup
    public static boolean isReferenceKeyEvent(de.matthiasmann.twl.Event event) {

        if (event.getType() == de.matthiasmann.twl.Event.Type.KEY_PRESSED
                && event.getKeyCode() == Event.KEY_F1) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean handleEventPopup(de.matthiasmann.twl.Event event) {

        // F1 closes the popup and the event is consumed; every other event goes to the shaded
        // popup's normal handling, including Escape and clicks outside.
        if (isReferenceKeyEvent(event)) {
            closePopup();
            return true;
        }
        
        boolean done = super.handleEventPopup(event);

        return done;
    }


    @Override
    public void closePopup() {
        // Removes the pause registered under this popup in openPopup before the superclass closes
        // the window.
        mode.removeUIPause(this);
        super.closePopup();
    }
    
    /**
     * Applies a pending selection request once. With no topic set it looks only at category nodes
     * whose id equals initialSelectionCategory. With a topic set it looks only at topic nodes
     * whose parent category has that id and whose reference object is equal to the topic. The
     * first match in allNodes wins; it is selected, which fills the content pane, and then
     * expanded into view. For example, category "shiptype" with a loaded ShipType as topic selects
     * that ship's entry under Ship types.
     */
    private void autoSelect() {
        if (initialSelectionCategory != null) {
            TreeTableNode found = null;
            for (TreeTableNode ttn : allNodes) {
                // A category node is considered only when no topic was requested; otherwise topic
                // nodes alone can match.
                if (ttn instanceof ReferenceCategoryNode && initialSelectionTopic == null) {
                    ReferenceCategoryNode rcn = (ReferenceCategoryNode) ttn;
                    if (rcn.getCategoryId().equals(initialSelectionCategory)) {
                        found = rcn;
                    } else {
                        continue;
                    }
                } else if (ttn instanceof ReferenceTopicNode && initialSelectionTopic != null) {
                    ReferenceTopicNode rtn = (ReferenceTopicNode) ttn;
                    // Equality uses the reference object's equals, so the requested topic must
                    // equal the object stored by updateTreeTable, such as the same
                    // ModuleDefinition.
                    if (rtn.getParentCategory().getCategoryId().equals(initialSelectionCategory) 
                            && rtn.getRefObject().equals(initialSelectionTopic)) {
                        found = rtn;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                // Reached only after a match, since every non-matching path continues; this stops
                // at the first matching node.
                break;
            }
    
            if (found != null) {
                // Selection goes through the manager so its stored node, the content pane and a
                // later reselect all agree.
                selectionManager.setSelectedNode(found);
                forceVisible(found);
            }

            // The request is cleared even when nothing matched, so later layout passes do not
            // search again until a new category is set.
            initialSelectionCategory = null;
            initialSelectionTopic = null;
        }
    }
    
    @Override
    public boolean openPopup() {
        // The pause is registered before the window opens and is keyed by this popup, so
        // closePopup can remove exactly this entry.
        mode.addUIPause(this);
        boolean result = super.openPopup();
        return result;
    }
    
    private void buildingSelected(BuildingType bt) {
        StringBuilder sb = new StringBuilder();
        // Reuses the building tooltip HTML, so the reference entry shows the same text as the
        // in-game building tooltip.
        sb.append(BuildingInfoTooltip.getHtml(null, null, bt, true));
        contentPane.add(buildTextArea(sb.toString()));
    }
        
    private void mdSelected(ModuleDefinition md) {
        StringBuilder sb = new StringBuilder();
        // Full modules are described by building a dummy Module from the definition id and passing
        // it to the module tooltip renderer. Submodules have their own HTML path that takes the
        // definition directly.
        if (!md.isSubModule()) {
            Module tempModule = ModuleFactory.getInstance().getDummyModule(md.getId());
            sb.append(ModuleInfoTooltip.getHtml(tempModule));
        } else {
            sb.append(ModuleInfoTooltip.getSubModHtml(md));
        }
        contentPane.add(buildTextArea(sb.toString()));
    }
       
    /**
     * Writes the ship type's stats as one HTML block, adds any special-feature bullets below them,
     * and then adds a scale preview if a tactical sprite exists for the type's label.
     */
    private void shipTypeSelected(ShipType extType) {
        StringBuilder sb = new StringBuilder();
        sb.append(extType.getName());
        sb.append(" (");
        sb.append(extType.getLabel());
        sb.append(")<br/><br/>Maximum mass: ");
        // Mass and required power are formatted with Util.df1, while length and diameter use
        // Util.df0.
        sb.append(Util.df1.format(extType.getMassLimit()));
        sb.append("t<br/>Length: ");
        sb.append(Util.df0.format(extType.getLength()));
        sb.append("m<br/>Mean diameter: ");
        sb.append(Util.df0.format(extType.getDiameter()));
        sb.append("m<br/>Full crew complement: ");
        sb.append(extType.getCrew());
        sb.append("<br/>Maximum number of weapons: ");
        sb.append(extType.getMaxWeapons());
        sb.append("<br/>Required operational power: ");
        sb.append(Util.df1.format(extType.getMinPower()));
        sb.append(" MW");
        // Inserts one extra line break before the first feature bullet only, so the bullets sit
        // one blank line below the stats however many of them apply.
        boolean extraBreak = true;
        if (extType.isSuperArmor()) {
            if (extraBreak) {
                sb.append("<br/>");
                extraBreak = false;
            }
            sb.append("<br/> - Maximum possible armor mass doubled");
        }
        if (extType.isDefensiveOnly()) {
            if (extraBreak) {
                sb.append("<br/>");
                extraBreak = false;
            }
            sb.append("<br/> - Short distance unit, unable to travel to other locations");
        }
        // A type with an FTL module id is described as warp capable only if that id resolves to a
        // loaded module definition; otherwise the break may still be added but no warp text
        // follows.
        if (extType.getFtlid() != null) {
            if (extraBreak) {
                sb.append("<br/>");
                extraBreak = false;
            }
            ModuleDefinition ftlMd = DefinitionLoader.getInstance().getModuleDefinition(extType.getFtlid());
            if (ftlMd != null) {
                sb.append("<br/> - Warp capable, can transport ships totalling ");
                // Total transport includes the ship's own mass limit: for example, a transport
                // capacity of 500 and a mass limit of 2000 give 2500.0 tons.
                double total = ftlMd.getTransportCapacity() + extType.getMassLimit();
                sb.append(Util.df1.format(total));
                sb.append(" tons, including its own mass");
                if (ftlMd.isRapidFTL()) {
                    // This bullet appears only together with the warp bullet, because the rapid
                    // flag is read from the same FTL module definition.
                    sb.append("<br/> - Takes fewer rounds to escape into Warp from battle");
                }
            }
        }
       
        contentPane.add(buildTextArea(sb.toString()));
            
        // Looks up a clone of the sprite named "tacunit_" plus the type's label; when none is
        // registered, the scale heading and image are both omitted.
        Sprite shipSprite = SpriteRegistry.getClone("tacunit_" + extType.getLabel(), "referencePopup");
        if (shipSprite != null) {
            contentPane.add(buildTextArea("Comparative scale:"));
            // Scale grows linearly with hull length: a 140 m ship gives 140 × 1.9 / 280 = 0.95,
            // and a 280 m ship gives 1.9.
            float scale = (float) (extType.getLength() * 1.9 / 280);
            SpriteWidget sw = new SpriteWidget(shipSprite, scale);
            BoxLayout bl = new BoxLayout(BoxLayout.Direction.HORIZONTAL);
            bl.setTheme("/undecoratedboxlayout");
            // A 12-pixel spacer indents the sprite inside the horizontal row.
            bl.add(new Spacer(12, 12));
            bl.add(sw);
            contentPane.add(bl);
        }
    }

    /**
     * Adds the shared map and general control text; both the strategic and tactical control topics
     * call it last.
     */
    private void mapControls() {
        StringBuilder sb; 
        sb = new StringBuilder();
        sb.append("<p style=\"font-family: bold\"> -- Common map controls --</p>");
        sb.append("To zoom in and out, use the mouse wheel or the ");
        sb.append("Page Up and Page Down keys.");
        sb.append("<br/>To scroll the map, left-click and drag or use the cursor ");
        sb.append("keys.");
        contentPane.add(buildTextArea(sb.toString()));
        
        sb = new StringBuilder();
        sb.append("<p style=\"font-family: bold\"> -- Other common controls --</p>");
        sb.append("The Escape key closes most popup dialogs in the game.");
        sb.append(" Also, you can call up this in-game help from almost anywhere ");
        sb.append("in the game by pressing F1.");
        contentPane.add(buildTextArea(sb.toString()));
    }
    
    /**
     * Adds the text blocks for one gameplay topic id, each block as its own text area. An id that
     * matches none of the branches adds nothing, and because topicSelected has already cleared the
     * pane, that pane stays empty.
     */
    private void gameplaySelected(String topic) { 
        if(topic.equals("travel")) {        
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Fleet Movement --</p>");
            sb.append("Regarding fleet movement, there are three main ");
            sb.append("groups of ship types:");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Short range ");
            sb.append("defensive units --</p>");
            sb.append(" - Fighters (F)<br/>");
            sb.append(" - Corvettes (K)<br/>");
            sb.append("<br/>These are the first two unit types available to ");
            sb.append("you. While they may assist you ");
            sb.append("in the early defense of Earth, these light ships have only ");
            sb.append("a few hours of life support and are thus incapable of ");
            sb.append("travelling even the short distance to the Moon, ");
            sb.append("let alone other planets. If you want a fleet to ");
            sb.append("travel anywhere else, ");
            sb.append("then it may not contain either of these two types.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Light combat ");
            sb.append("ships --</p>");
            sb.append(" - Frigates (FF)<br/>");
            sb.append(" - Destroyers (DD)<br/>");
            sb.append("<br/>These two types are much larger than the ");
            sb.append("previous ones and can carry up to 30 ");
            sb.append("days worth of supplies. ");
            sb.append("They can use this to travel from ");
            sb.append("a planet to its moon, ");
            sb.append("or between moons, with a fixed travel time of ");
            sb.append("three days. ");
            sb.append("Since they do not have any kind of ");
            sb.append("drive suitable for interplanetary ");
            sb.append("travel, they need to rely on the ");
            sb.append("support of the next group for that.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Warp-capable ");
            sb.append("ships --</p>");
            sb.append(" - Light Cruiser (CL)<br/>");
            sb.append(" - Heavy Cruiser (CA)<br/>");
            sb.append(" - Battlecruiser (BC)<br/>");
            sb.append(" - Battleship (BB)<br/>");
            sb.append("<br/>");
            sb.append("These ships sacrifice a large portion of ");
            sb.append("their hull to make space for the massive Warp drive. ");
            sb.append("With this, they ");
            sb.append("can not only travel between planets at great speed, ");
            sb.append("but also carry a certain tonnage of light combat ships ");
            sb.append("with them. As a general rule, ");
            sb.append("the smaller ships in this group can carry more extra mass ");
            sb.append("than the larger ones. ");
            sb.append("Battlecruisers and Battleships will find it ");
            sb.append("difficult to transport anything but itself.");
            contentPane.add(buildTextArea(sb.toString()));
        } else if (topic.equals("weapons")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Weapon Types --</p>");
            sb.append("These are the primary types of weapons in the game:");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Energy Weapons --</p>");
            sb.append(" - Examples: Fusion laser, Phase ray<br/>");
            sb.append(" - Pro: High accuracy at range, shields only reduce beam damage instead of nullifying it<br/>");
            sb.append(" - Con: Damage falloff at range, lower damage per hit makes it weaker versus heavy armor<br/>");
            sb.append("<br/>Highly energetic beams of light or similiar radiation. As these travel at light speed, they ");
            sb.append("have the highest chance to hit enemies at a distance.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Projectile Weapons --</p>");
            sb.append(" - Examples: Mass driver, Rail gun<br/>");
            sb.append(" - Pro: No damage reduction from range, high power versus armor<br/>");
            sb.append(" - Con: Low accuracy at range unless target is static, easily deflected by shields<br/>");
            sb.append("<br/>These weapons operate by the familiar principle of taking a projectile, and firing it ");
            sb.append("directly at the enemy from a powerful ship-mounted cannon. Since the projectile is relatively slow ");
            sb.append("when compared to a laser, aiming at a moving target at a large distance is difficult. On the other ");
            sb.append("hand, in a vacuum your projectile will never slow down and so if you manage to hit, distance does ");
            sb.append("not affect the damage caused.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Particle Beams --</p>");
            sb.append(" - Examples: Proton beam<br/>");
            sb.append(" - Pro: General purpose, can always contribute to any tactical situation<br/>");
            sb.append(" - Con: Can not reach the top damage output of energy or projectile weapons<br/>");
            sb.append("<br/>A hybrid between energy and projectile weapons. These are never the worst choice, but ");
            sb.append("are too heavy to the best either.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Missiles --</p>");
            sb.append(" - Examples: Missiles<br/>");
            sb.append(" - Pro: Highest damage for tonnage, minimal power draw, improved warheads can be fitted to existing ships<br/>");
            sb.append(" - Con: Long flight time, can be shot down, limited ammunition<br/>");
            sb.append("<br/>Missile combat is a lot different from ship-mounted guns. Instead of instantly ");
            sb.append("dealing damage to your opponent you will have to wait out the flight time of your missiles ");
            sb.append("and overcome the enemy point defense. In exchange, missiles can deliver the highest ");
            sb.append("damage output for most of the war.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Boarding shuttles --</p>");
            sb.append(" - Pro: Can capture enemy ships intact<br/>");
            sb.append(" - Con: Very large and expensive, vulnerable while flying to target ship<br/>");
            sb.append("<br/>The only way of winning battles without destroying the enemy ships. A boarding shuttle ");
            sb.append("behaves very similiar to a missile except that it can be retargeted in flight and it does ");
            sb.append("not cause damage but tries to take over the enemy ship from the inside. If you sent enough ");
            sb.append("boarders, you will instantly take command of the boarded ship.");
            contentPane.add(buildTextArea(sb.toString()));
      
        } else if (topic.equals("charstats")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Officer Stats --</p>");
            // Each section below is a separate text area, so layout can re-apply the text width to
            // each of them on its own.
            sb.append("Your officers have four primary skill values, listed below. Each can range from 0 to 100, with 50 ");
            sb.append("being the 'baseline' value that gives neither bonuses nor penalties. Make sure to assign an officer ");
            sb.append("to each station, as an empty slot will be filled by a random anonymous crew member and counted as the minimum ");
            sb.append("allowed skill.");
            contentPane.add(buildTextArea(sb.toString()));

            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Leadership --</p>");
            sb.append("Leadership is used only by the captain of a ship of the admiral in command of a fleet. Its ");
            sb.append("effect for captains is to mitigate shipboard morale loss on extended tours away from a base and ");
            sb.append("to improve the stats of all officers. For each of the other three skills ");
            sb.append("the following calculation is made:");

            sb.append("<br/>If your captains leadership AND primary skill are higher than the primary skill of the officer in question, ");
            sb.append("then that officers skill is boosted. On the other hand if your captains leadership AND ");
            sb.append("primary skill are lower he will actually interfere with the officer doing his job, and lower his ");
            sb.append("skill.");
            sb.append("<br/><br/>Admirals provide a number of small but useful benefits to each ship in their fleet, depending ");
            sb.append("on both their leadership and all their other skills. Mouse ");
            sb.append("over the admiral button in your fleet to see the current bonuses. Note that admiral bonuses diminish if ");
            sb.append("the fleet is too large for the admiral to command. The command limit depends on the admirals leadership skill ");
            sb.append("as well as his rank.");
            contentPane.add(buildTextArea(sb.toString()));
  
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Navigation --</p>");
            sb.append("Navigation skill allows your navigator to make the ship move more efficiently in battle. This ");
            sb.append("translates directly to improved movement speed and turn rate. Further, skill greater than ");
            sb.append("50 will provide a small boost to FTL transport capacity. (Skill less than 50 has no effect for ");
            sb.append("FTL purposes)");
            contentPane.add(buildTextArea(sb.toString()));
    
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Tactical --</p>");
            sb.append("The tactical skill determines every stat related to weapons, including weapon damage output ");
            sb.append("and missile movement speed. This skill is also factored in during any boarding action.");
            contentPane.add(buildTextArea(sb.toString()));
     
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Engineering --</p>");
            sb.append("Engineering skill concerns the systems maintenance of your ship. Repair costs and durations ");
            sb.append("are reduced by a skilled engineer. In battle, the skill of your engineer determines the ");
            sb.append("efficiency of your shields and ECM modules, making him your defense specialist.");
            sb.append("<br/>Also, should an enemy ever try to break into your shipboard computer systems, the ");
            sb.append("skill of your engineer will provide some defense.");
            contentPane.add(buildTextArea(sb.toString()));
    
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Traits --</p>");
            sb.append("Most of your officers will also a number of traits that modify their skills in specific ");
            sb.append("situations. Here are some of the most common traits:<br/>");
            sb.append("<br/> Protagonist - Will always be rescued IF the battle is won. Death means game over.");
            sb.append("<br/> Tech Rapport - All engineering skill checks are increased by 15");
            sb.append("<br/> Tech Affinity - Engineering skill increased by 5 for repair purposes");
            sb.append("<br/> Inspiring - All other officers aboard ship gain experience 20% faster. Also gains 5 to leadership skill checks.");
            sb.append("<br/> Groundsider - This character does not have much space experience yet. Gains half experience and will only be half as effective as captain. This is temporary.");
            sb.append("<br/> Experienced: Land - Tactical skill increased by 5 for firing ship mounted weapons and boarding actions (but not missiles).");
            sb.append("<br/> Experienced: Air - Skill increased by 5 for all weapons and in-combat navigation");
            sb.append("<br/> Experienced: Sea - Skill increased by 5 for most command tasks, repairs and boarding actions");
            sb.append("<br/> Survivor - Always has at least 50% odds of being rescued after battle");
            sb.append("<br/> Generalist - Gains skill points more evenly, instead of just focused on current job");
            sb.append("<br/> Venite - Aliens only. Skill increased by 5 for most technical tasks.");
            sb.append("<br/> Fearless - Gives 5% morale boost to crew, increased to 15% as captain");
            sb.append("<br/> Crony - This individual got his rank through connections, and gains experience at only 20% the speed of others");
            sb.append("<br/> Fame - Makes promotions easier to come by. (can not currently be earned outside of special characters)");
            sb.append("<br/> Test Pilot - These brave individuals require 5 less experience points for each promotion");
            contentPane.add(buildTextArea(sb.toString()));
    
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Crew Quality --</p>");
            sb.append("Your officers wouldn't be able to run a ship all by themselves. You must also fill each ship ");
            sb.append("with crew, which comes at 5 skill levels. Like officers, surviving crew members also gain ");
            sb.append("experience and can be reassigned to another ship. The crew quality level acts as a modifier to ");
            sb.append("the effective level of all officer skills.");
            contentPane.add(buildTextArea(sb.toString()));        
            
        } else if (topic.equals("tacgameplay")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Battle Mechanics --</p>");
            sb.append("In battle, there are various important concepts to be aware of:");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Accuracy --</p>");
            sb.append("Every weapon has a certain chance to hit. If you fire a group of weapons, this is rolled for ");
            sb.append("each weapon in the group individually, so you might have 2 out of 5 weapons hit the target.");
            sb.append("<br/><br/>Accuracy decreases as range to the target grows, although some weapons have less accuracy ");
            sb.append("falloff than others. The base hit chance at point blank range is 90%, but this can be modified by ");
            sb.append("ship sensors or inherent bonuses of each weapon type.");
            sb.append("<br/><br/>The evasion value of the target ship, as affected by ECM modules is subtracted from the base ");
            sb.append("hit chance.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Damage Falloff --</p>");
            sb.append("Most weapons, except for projectile weapons or missiles cause less damage the further the target is away. ");
            sb.append("If you mouse over an enemy, you are shown the expected damage each weapon will do at this range. ");
            sb.append("Note that this might not be the final damage number, as the damage of beam weapons can further be reduced ");
            sb.append("if they have to pass through intact shields and all weapons will have their damage reduced to some degree ");
            sb.append("by intact armor.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Flanking --</p>");
            sb.append("An important point to know is that ships carry most of their armor protection in front, as that is where ");
            sb.append("they are most exposed during an attack. This means that hits to the sides will bypass some of the armor ");
            sb.append("protection of the ship, and even more so for hits to the rear quadrant. Hits to the rear also have increased ");
            sb.append("odds of damaging the targets engines, making it even easier to keep the target outmaneuvered.");
            contentPane.add(buildTextArea(sb.toString()));
        } else if (topic.equals("tips")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Tips --</p>");
            sb.append("<br/>For the early defense of Earth, a Starbase is the best investment you can make, as it ");
            sb.append("carries a tremendous amount of firepower compared to the ships you can build at that point.");
            sb.append("<br/><br/>If some task gives you trouble, try approaching it with different ship designs. ");
            sb.append("The game is designed so that there is no single weapon and module setup that is ");
            sb.append("optimal in every situation. One example is that you might want to have one ");
            sb.append("fleet for engagements around neutral worlds and a completely different fleet for ");
            sb.append("for attacking heavily fortified enemy bases, as it is very hard to build ships ");
            sb.append("that can fill both roles well.");
            sb.append("<br/><br/>Pay attention to the demands of your funding nations. If you do not fulfill ");
            sb.append("a request in the alloted time frame, you will get a score penalty every month until ");
            sb.append("you succeed in the mission. However, this does not mean that you must push forward ");
            sb.append("at any cost, as the penalty slowly ramps up and should not be too much of a problem for the first ");
            sb.append("two months or so.");
            sb.append("<br/><br/>As soon as you have sufficient defenses to withstand the occasional probing ");
            sb.append("attacks on Earth orbit, you might want to tech rush for Cruiser tech, as that ");
            sb.append("is necessary to travel to other planets and start expanding. The one exception is that travel to the ");
            sb.append("Moon and building a base there is possible with mere Frigates, although they take much ");
            sb.append("longer for the trip.");
            contentPane.add(buildTextArea(sb.toString()));
        } else if (topic.equals("councilscores")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Council Scoring --</p>");
            sb.append("<br/>Your funding nations will evaluate your progress at the end of every month. ");
            sb.append("For this they use a number of criteria which are then summarized into an overall score.");
            sb.append("<br/><br/>Note that every nation has different priorities and demands. While, for example, ");
            sb.append("China might be satisfied with your offensive performance in a month, the United States ");
            sb.append("are more demanding in that particular category and might think you have not done enough.");
            sb.append("<br/><br/>The individual criteria are:");
            sb.append("<br/><br/> Offensive performance - How much success you have on offensive operations.");
            sb.append("<br/><br/> Defensive performance - How much success you have on the defense.");
            sb.append("<br/><br/> Research and Development - Scored by the share of your budget invested into research. Do not worry if your current research takes over a month, ");
            sb.append("this does not cause a penalty.");
            sb.append("<br/><br/> Command representation - Scored by assigning officers of that nation to important command positions. A fleet commander slot for a ");
            sb.append("big capital ship fleet counts a lot more than commanding a single ship.");
            sb.append("<br/><br/> Personnel management - Scored by promoting officers of that nation. Nations expect you to hand out a certain number of promotions ");
            sb.append("depending on how many officers of that nation serve in your ranks.");
            sb.append("<br/><br/> Political influence - Whether the nation feels that the role they play on your council is important enough. This means, ");
            sb.append("are they a council nation, lead nation or just a minor partner. While some nations are content with a lesser role, others ");
            sb.append("easily feel insulted if they are not allowed a role fitting their position in the world.");
            sb.append("<br/><br/> Budget discipline - This is decreased from the maximum if you use the emergency budget option.");
            sb.append("<br/><br/> Public approval - A nations view of the global public option option. As always, some nations care more about this than others.");
            sb.append("<br/><br/>Public opinion deserves some additional explanation: This is a persistent score that gradually increases ");
            sb.append("or decreases over months as you show successes or failures. If nothing of note happens, it slowly drifts towards 50%.");
            contentPane.add(buildTextArea(sb.toString()));
        }
    }
    
    /**
     * Adds headings, key and mouse image rows and text for the "strategic" or "tactical" controls
     * topic, then the shared map controls. Any other id adds nothing.
     */
    private void controlsSelected(String topic) { 
        if(topic.equals("strategic")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Strategic Controls --</p>");
            contentPane.add(buildTextArea(sb.toString()));
            // A null first sprite makes buildLeftImageBlock put a blank spacer in the first image
            // slot, so a lone mouse icon lines up with the Ctrl and Shift combination rows.
            contentPane.add(buildLeftImageBlock(null, "mouse_lmb", "Select units or locations"));
            contentPane.add(buildLeftImageBlock(null, "mouse_rmb", "Issue movement orders"));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Pausing and game speed --</p>");
            sb.append("Toggle pause: F5 or Pause (Note: When a popup menu is open, hitting either or those keys will always pause the game and will not unpause it)");
            sb.append("<br/><br/>Pause: Shift-F5");
            sb.append("<br/><br/>Unpause: Ctrl-F5");
            sb.append("<br/><br/>Select game speed: F6, F7, F8");
            sb.append("<br/><br/>For easy access, you can also use the Space bar to toggle pause "
                    + "if no popup menu is open.");
            contentPane.add(buildTextArea(sb.toString()));

            mapControls();
            
        } else if (topic.equals("tactical")) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Tactical/Battle Controls --</p>");
            contentPane.add(buildTextArea(sb.toString()));
            contentPane.add(buildLeftImageBlock(null, "mouse_lmb", "Select one of your units"));
            contentPane.add(buildLeftImageBlock("key_ctrl", "mouse_lmb", 
                    "Scan an enemy unit or call up data on your own"));
            // Text areas parse HTML, so the line break inside this string splits the description
            // across two lines.
            contentPane.add(buildLeftImageBlock(null, "mouse_rmb", "On empty space: Move<br/>On enemy unit: Attack"));
            contentPane.add(buildLeftImageBlock("key_ctrl", "mouse_rmb", 
                    "Move, even if cursor is over enemy unit or outside move radius"));
            contentPane.add(buildLeftImageBlock("key_shift", "mouse_rmb", 
                    "Turn ship without moving"));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Cycling through units --</p>");
            contentPane.add(buildTextArea(sb.toString()));
            contentPane.add(buildLeftImageBlock(null, "key_enter", "Select the next unit"));
            contentPane.add(buildLeftImageBlock("key_shift", "key_enter", 
                    "Select the next unit or end turn if all units had been selected"));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Quick weapon selection --</p>");
            sb.append("You can select your weapons by using the keyboard keys from 1 to 9. ");
            sb.append("If you hold Control at the same time, these keys toggle your weapon state.");
            contentPane.add(buildTextArea(sb.toString()));
            
            sb = new StringBuilder();
            sb.append("<p style=\"font-family: bold\"> -- Speeding up the AI phase --</p>");
            sb.append("If you are in a hurry, you can press X while the AI is moving its ships. "
                    + "If you do so, the movement of the enemy ships will be greatly accelerated, "
                    + "by playing as many animations at the same time as possible.");
            contentPane.add(buildTextArea(sb.toString()));
            
            mapControls();
        }
    }

    /**
     * Entry point for every selection change. It empties the content pane and then chooses a
     * renderer: category nodes (null topic) get the intro text or a prompt to pick a topic,
     * controls and gameplay topics go by their String id, and definition topics go by their
     * runtime type.
     */
    public void topicSelected(String categoryId, Object topic) {
        // Clearing first means each selection, and each reselect from layout, rebuilds the content
        // instead of appending to it.
        contentPane.removeAllChildren();

        StringBuilder sb;
        // A null topic means a category node was selected; only "intro" has its own text, and
        // every other category shows the same prompt.
        if (topic == null) {
            if (categoryId.equals("intro")) {
                sb = new StringBuilder();
                sb.append("<p style=\"font-family: bold\">Solarpedia Database</p>");
                sb.append("Access level: Alpha-1");
                sb.append("<br/><br/>Usage information: You can use the F1 key to "
                        + "open or close the Solarpedia window.");
                contentPane.add(buildTextArea(sb.toString()));
            } else {
                sb = new StringBuilder();
                sb.append("Please select one of the topics under this category from the tree.");
                contentPane.add(buildTextArea(sb.toString()));
            }
        } else if (categoryId.equals("controls")) {
            // The cast holds because updateTreeTable inserts controls and gameplay topics with
            // String reference objects.
            String topicText = (String) topic;
            controlsSelected(topicText);
        } else if (categoryId.equals("gameplay")) {
            String topicText = (String) topic;
            gameplaySelected(topicText);
        } else if (topic instanceof BuildingType) {
            BuildingType bt = (BuildingType) topic;
            buildingSelected(bt);
        } else if (topic instanceof ModuleDefinition) {
            ModuleDefinition md = (ModuleDefinition) topic;
            mdSelected(md);
        } else if (topic instanceof ShipType) {
            ShipType st = (ShipType) topic;
            shipTypeSelected(st);
        }
    }
    
    /**
     * Wraps HTML in a text area using the default style sheet, with a minimum width 20 pixels
     * narrower than the content pane's inner width. For example, an inner width of 700 gives a
     * minimum of 680. When the result is 10 or less, as happens before the pane has been sized, it
     * falls back to 30, and layout widens the text areas later.
     */
    private TextArea buildTextArea(String text) {
        TextArea textArea = new TextArea();
        textArea.setDefaultStyleSheet();
        textArea.setTheme("/undecoratedTextarea");
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        tam.setHtml(text);
        textArea.setModel(tam);
        int size = contentPane.getInnerWidth() - 20;
        if (size > 10) {
            textArea.setMinSize(size, 10);
        } else {
            textArea.setMinSize(30, 10);
        }
        // adjustSize is called after the model and minimum size are set, so the area is sized for
        // its text at that width.
        textArea.adjustSize();
        return textArea;
    }
    
    /**
     * Builds one row: up to two sprite slots in the first 100 pixels, then HTML text beside them.
     * The first slot holds a sprite or, when spriteName is null, an empty spacer of the same
     * width.
     */
    private FillBoxLayout buildLeftImageBlock(String spriteName, String spriteName2, String text) {
        FillBoxLayout bl = new FillBoxLayout();
        bl.setTheme("/imagefloatbox");
        int textX = 100;
        // One image gets 98 pixels; with a second sprite, each slot gets (100 − 4) / 2 = 48
        // pixels.
        int imageWidth = textX - 2;
        if (spriteName2 != null) {
            imageWidth = (textX - 4) / 2;
        }
        
        if (spriteName != null) {
            SpriteWidget sw = new SpriteWidget(
                    SpriteRegistry.getClone(spriteName, "referencepopup"), 0.65f);
            bl.add(sw);
            bl.fixLastWidth(imageWidth);
        } else {
            Spacer spacer = new Spacer(imageWidth, 1);
            bl.add(spacer);
        }
        if (spriteName2 != null) {
            SpriteWidget sw = new SpriteWidget(
                    SpriteRegistry.getClone(spriteName2, "referencepopup"), 0.65f);
            bl.add(sw);
            bl.fixLastWidth(imageWidth);
        }
        TextArea textArea = new TextArea();
        textArea.setDefaultStyleSheet();
        textArea.setTheme("/undecoratedTextarea");
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        tam.setHtml(text);
        textArea.setModel(tam);
        int size = contentPane.getInnerWidth() - 20;
        // The text is 100 pixels narrower than a plain text area, leaving room for the image
        // column: an inner width of 700 gives 700 − 20 − 100 = 580. The width pass in layout only
        // changes text areas that are direct children of the content pane, so text inside these
        // rows keeps the width computed here.
        size = size - textX;
        if (size > 10) {
            textArea.setMinSize(size, 10);
        } else {
            textArea.setMinSize(30, 10);
        }
        textArea.adjustSize();
        bl.add(textArea);
        return bl;
    }
    
      /**
       * Expands every visible row whose direct child is the target node, then scrolls the tree to
       * the target's row. Since the tree has only two levels, a topic's category is the only row
       * that needs expanding. A category target has no parent row, so it is only scrolled to.
       */
      public void forceVisible(TreeTableNode targetNode) {
        // getNumRows is read again on each pass, so rows added by an expansion are included in the
        // scan.
        for (int i = 0; i < treeTable.getNumRows(); i++) {
            TreeTableNode node = treeTable.getNodeFromRow(i);
            if (!node.isLeaf()) {
                boolean expand = false;
                for (int j = 0; j < node.getNumChildren(); j++) {
                    TreeTableNode sub = node.getChild(j);
                    if (sub == targetNode) {
                        expand = true;
                        break;
                    }
                }
                if (expand) {
                    treeTable.setRowExpanded(i, expand);
                }
            }
        }

        if (targetNode != null) {
            int row = treeTable.getRowFromNodeExpand(targetNode);
            // Scrolls only when the lookup returned a non-negative row.
            if (row >= 0) {
                treeTable.scrollToRow(row);
            }
        }
    }

    /**
     * Sizes the popup on first placement to the screen size minus 100 in each direction. It then
     * lays out the tree on the left and the content pane on the right, re-applies the text width
     * to existing content, runs autoSelect and rebuilds the selected topic.
     */
    @Override
    protected void layout() {
        if (isInitialPlacement()) {
            int screenWidth = SystemSettings.getInstance().getScreenWidth();
            int screenHeight = SystemSettings.getInstance().getScreenHeight();
            int width = screenWidth - 100; 
            int height = screenHeight - 100;
            placePopup(width, height);
        }
        // Both columns start 12 pixels below the inner top and stop 20 pixels above the inner
        // bottom: with an inner height of 600, each pane is 600 − 12 − 20 = 568 pixels tall.
        int row1y = getInnerY() + 12;
        outerBox.setPosition(getInnerX() + 15, row1y);
        // The 260-pixel width here is the one updateTreeTable used for the tree's column width.
        outerBox.setSize(260, getInnerHeight() + getInnerY() - row1y -  20);

        treeSp.setSize(outerBox.getInnerWidth(), outerBox.getInnerHeight());
      
        // The content pane takes the remaining width after the tree and 40 pixels of margins, and
        // starts 10 pixels to the right of the tree.
        int rightSize = getInnerWidth() - treeSp.getWidth() - 40;
        contentScrollPane.setPosition(treeSp.getRight() + 10, row1y);
        contentScrollPane.setSize(rightSize,  
                getInnerHeight() + getInnerY() - row1y -  20);
        // Uses the same inner-width-minus-20 rule as buildTextArea and skips the update while the
        // pane is still 30 or fewer pixels wide.
        int textWidth = contentPane.getInnerWidth() - 20;
        if (textWidth > 10) {
            for (int i = 0; i < contentPane.getNumChildren(); i++) {
                Widget w = contentPane.getChild(i);
                if (w instanceof TextArea) {
                    w.setMinSize(textWidth, 10);
                }
            }
        }
        
        // autoSelect runs before reselect, so a pending request sets the stored node first and
        // reselect then renders that node again at the width just applied.
        autoSelect();
        
        // Rebuilds the selected topic on every layout pass, so the content matches the current
        // pane size.
        selectionManager.reselect();
    }
    
    
    /**
     * Tree model whose root children are category nodes, with one column headed "Entry".
     */
    static class ReferenceTableModel extends AbstractTreeTableModel {
        
        public ReferenceTableModel() {
            
        }

        @Override
        public int getNumColumns() {
            return 1;
        }

        @Override
        public String getColumnHeaderText(int column) {
            // Only column 0 has a header; any other index gives null.
            switch (column) {
                case 0:
                    return "Entry";
            }
            return null;
        }
      
        /**
         * Appends a new category after all existing ones, so categories appear in the order
         * updateTreeTable creates them.
         */
        public ReferenceCategoryNode insert(String categoryName, String categoryId) {
            ReferenceCategoryNode node = new ReferenceCategoryNode(this, categoryName, categoryId);
            insertChild(node, getNumChildren());
            return node;
        }
      
    }
    
    /**
     * Top-level tree node holding a display name and the category id that topicSelected dispatches
     * on.
     */
    static class ReferenceCategoryNode extends AbstractTreeTableNode {

        private final String categoryName;
        private final String categoryId;

        public ReferenceCategoryNode(TreeTableNode parent, String categoryName, String categoryId) {
            super(parent);
            this.categoryName = categoryName;
            this.categoryId = categoryId;
            // Starts as a leaf and becomes expandable only when insert adds its first topic.
            setLeaf(true);
        }

        @Override
        public Object getTooltipContent(int column) {
            return null;
        }

        public String getCategoryId() {
            return categoryId;
        }
        
        @Override
        public Object getData(int column) {
            switch (column) {
                case 0:
                    return categoryName;
            }
            return null;
        }

        /**
         * Appends a topic after the existing ones and marks this category as non-leaf, so it shows
         * an expander and nodeSelected will expand it.
         */
        public ReferenceTopicNode insert(Object refObject, String displayName) {
            ReferenceTopicNode node = new ReferenceTopicNode(this, displayName, refObject);
            setLeaf(false);
            insertChild(node, getNumChildren());
            return node;
        }

    }

    /**
     * Leaf node under a category, holding the display text and the object passed to topicSelected
     * as the topic.
     */
    static class ReferenceTopicNode extends AbstractTreeTableNode {

        /**
         * Kept as a ReferenceCategoryNode, separate from the base class parent, so the category id
         * can be read without a cast.
         */
        private final ReferenceCategoryNode parent;
        private final String displayName;
        private final Object refObject;

        public ReferenceTopicNode(ReferenceCategoryNode parent, String displayName, Object refObject) {
            super(parent);
            this.parent = parent;
            this.displayName = displayName;
            this.refObject = refObject;
            
            setLeaf(true);
        }

        @Override
        public Object getTooltipContent(int column) {
            return null;
        }
        
        public ReferenceCategoryNode getParentCategory() {
            return parent;
        }
        
        public Object getRefObject() {
            return refObject;
        }
        
        @Override
        public Object getData(int column) {
            switch (column) {
                case 0:
                    return displayName;
            }
            return null;
        }
    }

    /**
     * Table callback with no behaviour; all three handlers are empty.
     */
    static class ReferenceCallback implements TableBase.Callback {

        private final GameMode mode;
        private final ReferencePopup popup;
        private final ShadedTreeTable table;

        public ReferenceCallback(GameMode mode, ReferencePopup popup, 
                ShadedTreeTable table) {
            this.mode = mode;
            this.popup = popup;
            this.table = table;
        }

        public void mouseDoubleClicked(int row, int column) {
 
        }

        public void mouseRightClick(int row, int column, Event evt) {

        }

        public void columnHeaderClicked(int column) {

        }
    }

    /**
     * Selection manager that tracks the selected node by identity instead of by row index, so
     * expanding or collapsing rows, which shifts row numbers, does not move the selection. A left
     * press and release on the same cell activates that row, which updates the popup's content.
     */
    static class ReferenceSelectionManager implements TableSelectionManager {

        private final ReferencePopup popup;
        private final ShadedTreeTable table;
        private final ReferenceTableModel model;
        private final GameMode mode;

        /**
         * The cell under the last left-button press; -1 means no press is pending.
         */
        private int mouseDownRow = -1;
        private int mouseDownColumn = -1;
        /**
         * The press time is taken from Timer and reset on release together with the row and
         * column.
         */
        private long mouseDownTime = -1;

        /**
         * The node last activated or set programmatically; reselect and isRowSelected both depend
         * on it.
         */
        private TreeTableNode selectedObject = null;

        public ReferenceSelectionManager(ReferencePopup popup, ShadedTreeTable table, 
                ReferenceTableModel model, GameMode mode) {
            this.popup = popup;
            this.table = table;
            this.model = model;
            this.mode = mode;
        }

        public void setAssociatedTable(TableBase tb) {
        
        }

        /**
         * Selection applies to whole rows, matching isCellSelected always returning false.
         */
        public TableSelectionManager.SelectionGranularity getSelectionGranularity() {
            return SelectionGranularity.ROWS;
        }

        /**
         * Returns false for every keystroke action, so this manager does not handle keyboard
         * selection.
         */
        public boolean handleKeyStrokeAction(String action, Event event) {
            return false;
        }

        public boolean handleMouseEvent(int row, int column, Event event) {

            // Shift and Ctrl are detected from either the left or the right modifier bit and
            // passed through, although the row handlers below do not branch on them.
            boolean isShift = (event.getModifiers() & (Event.MODIFIER_LSHIFT | Event.MODIFIER_RSHIFT)) != 0;
            boolean isCtrl = (event.getModifiers() & (Event.MODIFIER_LCTRL | Event.MODIFIER_RCTRL)) != 0;

            // Only mouse button 0 is handled for press and release; events from other buttons fall
            // through and are reported as unhandled.
            if (event.getType() == Event.Type.MOUSE_BTNDOWN && event.getMouseButton() == 0) {
                handleMouseDown(row, column, isShift, isCtrl);
                return true;
            }

            if (event.getType() == Event.Type.MOUSE_BTNUP && event.getMouseButton() == 0) {
                handleMouseUp(row, column, isShift, isCtrl);
                return true;
            }

            // Click events reach handleMouseClick, which returns false, so the selection changes
            // only on press and release.
            if (event.getType() == Event.Type.MOUSE_CLICKED) {
                return handleMouseClick(row, column, isShift, isCtrl);
            }

            return false;
        }

        protected void handleMouseDown(int row, int column, boolean isShift, boolean isCtrl) {
            mouseDownRow = row;
            mouseDownColumn = column;
            mouseDownTime = Timer.getTime();
        }

        protected void handleMouseUp(int row, int column, boolean isShift, boolean isCtrl) {
            // Activation needs the release to be on the same cell as the press: pressing on row 3
            // and releasing on row 5 selects nothing. Releasing on the row that is already
            // selected also does nothing, so the content is not rebuilt.
            if (row == mouseDownRow && column == mouseDownColumn) {
                if (!isRowSelected(row)) {
                    rowActivate(row, column, isShift, isCtrl);
                }
            }

            // The press state is reset after every release, matched or not, so a later release
            // without a new press cannot activate a row.
            mouseDownRow = -1;
            mouseDownColumn = -1;
            mouseDownTime = -1;
        }

        protected boolean handleMouseClick(int row, int column, boolean isShift, boolean isCtrl) {
            return false;
        }
     
        protected boolean rowActivate(int row, int column, boolean isShift, boolean isCtrl) {
            // Rows outside the table's current range, such as -1 for a click below the last row,
            // are ignored.
            if (row < 0 || row >= getNumRows()) {
                return false;
            }
            selectedObject = table.getNodeFromRow(row);

            // Scrolls the activated row into view before the content is rebuilt.
            table.adjustScrollPosition(row);
            TreeTableNode node = table.getNodeFromRow(row);
            
            nodeSelected(node);

            return true;
        }

        /**
         * Re-renders the stored node without changing the selection; layout calls it on every
         * pass.
         */
        public void reselect() {
            if (selectedObject != null) {
                nodeSelected(selectedObject);
            }
        }

        /**
         * Expands a non-leaf node's row, then calls topicSelected. A topic passes its category id
         * and reference object, a category passes its id with a null topic, and any other node
         * type passes nulls for both.
         */
        private void nodeSelected(TreeTableNode node) {
            if (!node.isLeaf()) {
                int row = table.getRowFromNode(node);
                table.setRowExpanded(row, true);
            }

            if (node instanceof ReferenceTopicNode) {
                ReferenceTopicNode rtn = (ReferenceTopicNode) node;
                ReferenceCategoryNode cat = rtn.getParentCategory();
                Object refObject = rtn.getRefObject();
                popup.topicSelected(cat.getCategoryId(), refObject);
            } else if (node instanceof ReferenceCategoryNode) {
                ReferenceCategoryNode cat = (ReferenceCategoryNode) node;
                popup.topicSelected(cat.getCategoryId(), null);
            } else {
                popup.topicSelected(null, null);
            }
        }

        
        /**
         * Returns 0 when no table is attached, which makes rowActivate reject every row.
         */
        protected int getNumRows() {
            if (table != null) {
                return table.getNumRows();
            } else {
                return 0;
            }
        }

        /**
         * Stores the node and renders it but does not scroll the tree; autoSelect calls
         * forceVisible separately for that.
         */
        public void setSelectedNode(TreeTableNode selectedObject) {
            this.selectedObject = selectedObject;
            nodeSelected(selectedObject);
        }

        public TreeTableNode getSelectedNode() {
            return selectedObject;
        }


        /**
         * A row counts as selected only when its node is the same object as the stored node; with
         * nothing stored, no row is selected.
         */
        public boolean isRowSelected(int row) {
            TreeTableNode node = table.getNodeFromRow(row);
            if (selectedObject != null) {
                return selectedObject == node;
            }
            return false;
        }

        public boolean isCellSelected(int row, int column) {
            return false;
        }

        /**
         * The lead row and column are always reported as 0.
         */
        public int getLeadRow() {
            return 0;
        }

        public int getLeadColumn() {
            return 0;
        }

        /**
         * Model and row change notifications are ignored, because the selection is held as a node
         * rather than a row index.
         */
        public void modelChanged() {

        }

        public void rowsInserted(int index, int count) {
           
        }

        public void rowsDeleted(int index, int count) {
          
        }

        public void columnInserted(int index, int count) {

        }

        public void columnsDeleted(int index, int count) {
           
        }

        /**
         * No selection model is provided; the selection exists only as the stored node.
         */
        public TableSelectionModel getSelectionModel() {
            return null;
        }

    }

}
