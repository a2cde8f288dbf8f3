/*
 * Builds and runs the research screen for one faction, with a scrollable grid of tech buttons, a
 * description pane, the current research status and buttons to start research or close. Clicking a
 * tech button calls selectTech, which refreshes the status labels, rebuilds the HTML description
 * and enables or disables the research button. Starting research, or the god-mode instant
 * research, changes the faction's research state and then rebuilds the whole tree, so every button
 * recomputes its colour state and tooltip from the new faction data. Opening and closing the popup
 * register and remove a UI pause with the owning strategic mode.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.input.Keyboard;

/**
 * Popup window for choosing what a faction researches; it lives between openPopup and closePopup
 * and keeps the owner paused for that time.
 */
public class TechPopup extends ShadedPopupWindow {

    /**
     * Background colours for tech buttons, shared with the legend box so its swatches match the
     * buttons they explain.
     */
    protected static final Color 
        COLOR_KNOWN         = Color.parserColor("#80ff80"),
        COLOR_RESEARCHING   = Color.parserColor("#ffff40"),
        COLOR_HULLTECH      = Color.parserColor("#ffc030"),
        COLOR_EVENT         = Color.parserColor("#ffb0c0");

    private final StrategicMode owner;
    private final Faction faction;
    /**
     * Every tech definition from the loader; visibility per faction is filtered when the tree is
     * built, not here.
     */
    private final Collection<Tech> allTechs;
    
    private Label        currentHeader, currentText, currentProgress;
    private ScrollPane  techTreeScrollPane;
    private TechTree              techTree;
    private ScrollPane  descriptionScrollPane;
    private TextArea    descriptionTextArea;
    private ShadedButton         resButton, closeButton;
    
    /**
     * Tech whose description is shown and which the research button acts on; null means nothing is
     * selected and the button is disabled.
     */
    private Tech selectedTech = null;
    /**
     * Button to scroll into view at the next validateLayout; it is cleared after one use so later
     * layouts do not keep jumping back.
     */
    private TechButton scrollTarget = null;
    
    private LegendBox legendBox;
    
    /**
     * Maps each shown tech to its button, filled by createTechBox; techs that are hidden from this
     * faction have no entry, so lookups can return null.
     */
    private Map<Tech, TechButton> techButtons = new HashMap<>();
    
    static final Logger log = Logger.getLogger(TechPopup.class.getName());

    
    public TechPopup(StrategicMode owner, Faction faction, Tech previousTech) {
        super(owner);        
        this.owner    = owner;
        this.faction  = faction;

        setTheme("/techPopup");
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);
        
        // Loaded before createTechBox, which iterates this collection.
        allTechs = DefinitionLoader.getInstance().getTechs();

        techTreeScrollPane = new ShadedScrollPane();
        techTreeScrollPane.setExpandContentSize(true);
        techTreeScrollPane.setTheme("/scrollpane");

        // The tree must exist before the first selectTech below, because the scroll target is
        // looked up in techButtons.
        createTechBox();
        add(techTreeScrollPane);
        
        currentHeader = new Label("Researching:");
        add(currentHeader);
        currentText = new Label("---");
        add(currentText);
        currentProgress = new Label("---");
        add(currentProgress);

        resButton = new ShadedButton("Research");
        resButton.setTheme("/button");
        resButton.addCallback(new Runnable() {
            public void run() {
                // In god mode, holding shift researches the selected tech instantly:
                if (faction.getWorld().getGodMode() && Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                    cheatInstantResearch();
                } else {
                    startResearch(false);
                }
            }
        });
        add(resButton);

        // Starts with an empty plain model; updateDescription replaces it with an HTML model on
        // every selection.
        descriptionTextArea = new TextArea(new SimpleTextAreaModel(""));    
        descriptionTextArea.setDefaultStyleSheet();
        descriptionTextArea.setTheme("/undecoratedTextarea");

        descriptionScrollPane = new ShadedScrollPane();
        descriptionScrollPane.setExpandContentSize(true);
        descriptionScrollPane.setTheme("/borderScrollpane");
        descriptionScrollPane.setContent(descriptionTextArea);
        
        // selectTech needs currentText, currentProgress, resButton and the description widgets, so
        // this block must stay after all of them are created.
        Tech t = null;
        if (previousTech != null) {
            t = previousTech;
        } else {
            t = faction.getResearchTech();
        }
        // Runs even when t is null, which sets the "No tech selected" text and disables the
        // research button.
        selectTech(t);
        if (t != null) {
            scrollTarget = techButtons.get(t);
        } else {
            // Find the first tech we can research.
            Tech firstTech = null;
            int bestX = 0;
            for (Tech tech : allTechs) {
                if (faction.canResearch(tech)
                        && (firstTech == null || bestX > tech.getX())) {
                    firstTech = tech;
                    bestX = tech.getX();
                }
            }
            // If nothing can be researched, no scroll target is set and the tree keeps its default
            // scroll position.
            if (firstTech != null) {
                scrollTarget = techButtons.get(firstTech);
            }
        }

        add(descriptionScrollPane);

        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable() {
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
        
        legendBox = new LegendBox();
        legendBox.setTheme("legendbox");
        add(legendBox);
    }
    
    @Override
    public void closePopup() {
        // Removes the same pause key that openPopup added, and refreshes the bottom box so it
        // shows any research change made here.
        owner.removeUIPause(this);
        owner.getBottomBox().updateData();
        super.closePopup();
    }
    
    @Override
    public boolean openPopup() {
        // The pause is added before the window opens and stays for as long as the popup is open.
        owner.addUIPause(this);
        return super.openPopup();
    }
    
    @Override
    protected void layout() {
        // Fraction of screen height the popup may take; on short screens it is raised so the popup
        // aims for about 720 pixels. For a height of 800 this gives 720/800 = 0.9, and for 600 it
        // would be 1.2, which is clamped to 1.0.
        double yGreed = 0.8;
        int screenHeight = SystemSettings.getInstance().getScreenHeight();
        if (screenHeight < 900) {
            yGreed = 720.0 / screenHeight;
            if (yGreed > 1.0) {
                yGreed = 1.0;
            }
        }
        placePopup(-1, -1, 800, 600, 0.75, yGreed);

        // The tree takes three quarters of the inner height, held between 490 and 580 pixels, and
        // the rest goes to the bottom strip. Inner height 600 gives 450, raised to 490 with 110
        // left below; inner height 800 gives 600, cut to 580 with 220 below.
        int treeHeight = getInnerHeight() * 3 / 4;
        if (treeHeight < 490) {
            treeHeight = 490;
        } else if (treeHeight > 580) { 
            treeHeight = 580;
        }
        int bottomHeight = getInnerHeight() - treeHeight;

        techTreeScrollPane.setPosition(getInnerX(), getInnerY());
        techTreeScrollPane.setSize(getInnerWidth(), treeHeight);
               
        // --- Legend box ---

        int lWidth  = 130;
        int lHeight = 140;
        
        // Uses the scroll pane's visible content area, so the legend sits over the viewport and
        // not over the scrollable content.
        int cWidth  = techTreeScrollPane.getContentAreaWidth();
        int cHeight = techTreeScrollPane.getContentAreaHeight();
        
        // Puts the legend box in the bottom-right corner of the visible tree area with a 6-pixel
        // margin.
        int legendX = techTreeScrollPane.getInnerX() + cWidth - lWidth - 6;
        int legendY = techTreeScrollPane.getInnerY() + cHeight - lHeight - 6;
        
        legendBox.setPosition(legendX, legendY);
        legendBox.setSize(lWidth, lHeight);
        
        // The description fills the bottom strip between a 200-pixel column on the left for the
        // status labels and a 100-pixel column on the right for the buttons.
        descriptionScrollPane.setPosition(getInnerX() + 200, techTreeScrollPane.getBottom());
        descriptionScrollPane.setSize(getInnerWidth() - 300, bottomHeight);
        
        // Leaves 30 pixels of the content width free, and clamps at zero so a very narrow pane
        // never gets a negative width.
        int textWidth = descriptionScrollPane.getContentAreaWidth() - 30;
        if (textWidth < 0) {
            textWidth = 0;
        }
        
        // Setting both size and max size to the same width holds the text area to the pane's
        // width, so long text wraps and is scrolled vertically.
        descriptionTextArea.setSize(
                textWidth,
                descriptionTextArea.getPreferredHeight()
        );
        descriptionTextArea.setMaxSize(
                textWidth,
                descriptionTextArea.getPreferredHeight()
        );
        
        // Center the whole column on the remaining rectangle:
        
        int textHeight = currentHeader.computeTextHeight();
        // Centres three text lines with two 10-pixel gaps on the bottom strip: half their total
        // height is taken off the strip's vertical middle.
        int startPos = getInnerY() + treeHeight + bottomHeight/2 - (textHeight*3 + 20)/2;
        
        // Each label is centred on x = innerX + 100, the middle of the 200-pixel left column.
        currentHeader.setPosition(
                getInnerX() + 100 - currentHeader.computeTextWidth()/2, 
                startPos);
        
        currentText.setPosition(
                getInnerX() + 100 - currentText.computeTextWidth()/2, 
                currentHeader.getBottom()+10);

        currentProgress.setPosition(
                getInnerX() + 100 - currentProgress.computeTextWidth()/2, 
                currentText.getBottom()+10);

        // Recomputed for the two buttons and their 12-pixel gap, so they are centred on the bottom
        // strip on their own.
        startPos = getInnerY() + treeHeight + bottomHeight/2 
                 - (resButton.getPreferredHeight() + closeButton.getPreferredHeight() + 12)/2;

        // The buttons are centred on the middle of the 100-pixel column right of the description
        // pane.
        resButton.setPosition(
                descriptionScrollPane.getRight() + 50 - resButton.getWidth()/2,
                startPos);
        resButton.adjustSize();

        closeButton.setPosition(
                descriptionScrollPane.getRight() + 50 - closeButton.getWidth()/2,
                resButton.getBottom() + 12);
        closeButton.adjustSize();
    }
    
    @Override
    public void validateLayout() {
        super.validateLayout();
        if (scrollTarget != null) {
            Util.magicScroll(techTreeScrollPane, scrollTarget);
            scrollTarget = null;
        }
    }

    /**
     * Does not call the superclass, so nothing is painted for this widget itself; child widgets
     * still paint.
     */
    @Override
    protected void paintWidget(GUI gui) {
    }
    
    /**
     * Builds a fresh tree each time and replaces the scroll pane content, which is how research
     * changes are shown. A tech is shown if it is not hidden, if the faction already knows it, or
     * if god mode is on. Entries in techButtons are overwritten for techs shown again.
     */
    private void createTechBox() {
        techTree = new TechTree();
        
        
        for (Tech tech : allTechs) {
            if (!tech.isHidden() || faction.getKnownTechs().contains(tech)
                    || faction.getWorld().getGodMode()) {
                TechButton button = new TechButton(this, tech, faction);
                techTree.add(button);
                techButtons.put(tech, button);
            }
        }
        
        techTreeScrollPane.setContent(techTree);
    }
    
    
    /**
     * Refreshes the research status labels as well as the selection, so it is also called after
     * any research change to update the whole lower area.
     */
    public void selectTech(Tech selected) {
        selectedTech = selected;
        
        Tech resTech = faction.getResearchTech();
        if (resTech != null) {
            currentText.setText(resTech.getName());
            // Share of the current research done, capped at 1.0 so progress above the cost never
            // shows more than 100 percent; it is formatted with Util.df1.
            double progress = faction.getResearchProgress() / resTech.getCost();
            if (progress > 1.0) {
                progress = 1.0;
            }
            currentProgress.setText("(" + Util.df1.format(progress * 100.0) + " %)");
        } else {
            currentText.setText("(nothing)");
            currentProgress.setText("");
        }
        
        updateDescription(selected);
        // New text always starts scrolled to the top.
        descriptionScrollPane.setScrollPositionY(0);
        
        if (selected == null) {
            resButton.setEnabled(false);
            resButton.setTooltipContent("No technology is selected");
        } else {
            // Research is allowed when the faction can research the tech or the world has
            // research-all set, but not for the tech already in progress; god mode enables the
            // button in every case.
            boolean isCurrent       = selected == faction.getResearchTech();
            boolean isKnown         = faction.getKnownTechs().contains(selected);
            boolean isResearchable  = faction.canResearch(selected)
                                      || getWorld().getResearchAll();
            
            boolean enabled = (isResearchable && !isCurrent) || getWorld().getGodMode();
            resButton.setEnabled(enabled);
            
            // Tooltip reasons are checked in order: current research first, then known, then a
            // generic refusal.
            if (enabled) {
                resButton.setTooltipContent(null);
            } else if (isCurrent) {
                resButton.setTooltipContent("We are already researching this");
            } else if (isKnown) {
                resButton.setTooltipContent("Research on this is already complete");
            } else {
                resButton.setTooltipContent("This is not something we can research");
            }
        }        
    }
    
    /**
     * Marks the selected tech known at once. If it was the current research, that research is
     * cleared with zero progress first, so the same tech is not both known and in progress.
     */
    public void cheatInstantResearch() {
        Tech oldTech = faction.getResearchTech();
        if (oldTech == selectedTech) {
            // Cancel it without giving partial research points.
            faction.setResearchProgress(0);
            faction.setResearchTech(null);
        }
        
        // Make it known:
        faction.addKnownTech(selectedTech);
        // Tech modifiers are recomputed right after the known set changes, before any display
        // reads them.
        faction.updateTechModifiers();
        
        owner.getBottomBox().updateData();
        
        // Rebuild everything:
        
        createTechBox();        
        selectTech(selectedTech);
    }
    
    /**
     * Switches research to the selected tech; force skips the confirmation. Nothing happens if no
     * tech is selected or it is already the current research.
     */
    public void startResearch(boolean force) {
        Tech oldTech = faction.getResearchTech();
        if (selectedTech == null || selectedTech == oldTech) {
            // Nothing to be done.
            return;
        }
        
        // Asks first only when some progress would be lost: there is a current research and its
        // progress is above zero. Switching from nothing, or from a subject with zero progress,
        // goes ahead at once.
        if (!force && oldTech != null && faction.getResearchProgress() > 0) {
            MultipleChoicePopup popup = new MultipleChoicePopup(
                    owner,
                    "Discard old research?",
                    "Changing the research subject will discard the progress made "
                    + "on the previous subject.");
            
            ShadedButton b1 = new ShadedButton("Yes, change our research to " + selectedTech.getName() + " now!");
            // The yes button re-enters this method with force set, so the switch runs without
            // asking again.
            b1.addCallback(new Runnable() {
                public void run() {
                    startResearch(true);
                }
            });
            popup.addButton(b1, true);
            
            // The no button has no callback of its own, so choosing it leaves the faction's
            // research unchanged.
            ShadedButton b2 = new ShadedButton("No, keep researching " + oldTech.getName() + " for now.");
            popup.addButton(b2, true);
            
            popup.openPopup();
            
            // Returns here so the switch happens only through the yes button.
            return;
        }
        
        // Progress is reset before the tech is set, so the new subject always starts from zero.
        faction.setResearchProgress(0);
        faction.setResearchTech(selectedTech);
        
        owner.getBottomBox().updateData();
        
        // Rebuild everything:

        createTechBox();        
        selectTech(selectedTech);
    }
    
    /**
     * Builds the description as HTML: name, research time if unknown, description text, report, a
     * block of bonus lines, then the enables, obsoletes and leads-to lists.
     */
    private void updateDescription(Tech selected) {
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        
        StringBuilder sb = new StringBuilder();
        if (selected ==  null) {
            sb.append("No tech selected");
        } else {
            sb.append(selected.getName());
            // In development mode the header also shows the tech's id, its index in the loader's
            // tech list, its tech level and its X column.
            if (SystemSettings.isDevEnable()) {
                sb.append(" / ");
                sb.append(selected.getId());
                sb.append(" --- Idx: ");
                sb.append(DefinitionLoader.getInstance().getTechs().indexOf(selected));
                sb.append(" --- TL: ");
                sb.append(selected.getTl());
            	sb.append(" --- X: ");
            	sb.append(selected.getX());
            }

            boolean known = faction.getKnownTechs().contains(selected);
            if (!known) {
                sb.append("<br/>Tech level " + selected.getTl() + " / Research duration: ");
                
                // Time left is the remaining cost divided by the faction's research rate, rounded
                // up to whole hours; progress counts only if this tech is the current research.
                // Cost 100, progress 40 and 7 per hour give 60 / 7 = 8.57, shown as 9 hours.
                double perHour = faction.getSelectedResearchPerHour();
                
                if (perHour > 0) {
                    double progress = 0;
                    if (faction.getResearchTech() == selected) {
                        progress = faction.getResearchProgress();
                    }
                    
                    int hoursRemaining = (int)Math.ceil((selected.getCost() - progress) / perHour);
                    sb.append(Util.hoursToDurationString(hoursRemaining));
                } else {
                    sb.append("(infinite)");
                }
            }
            
            sb.append("<br/><br/>");
            sb.append(Util.textContentCleanUp(selected.getDescription(), true));
            
            // The report is shown only for known techs, or for any tech in god mode.
            if (known || faction.getWorld().getGodMode()) {
                if (selected.getReport() != null) {
                    sb.append("<br/><br/>");
                    sb.append(selected.getReportTextHtml());
                }
            }
            
            // The first bonus line found adds one extra break, so the bonus block starts after a
            // blank line; every later bonus line uses a single break.
            boolean firstBonus = true;
                                    
            if (selected.getModifier("RANKBOOST") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Boosts new recruit ranks by ");
                sb.append(Util.df1.format(selected.getModifier("RANKBOOST")));
            }

            if (selected.getModifier("OFFICERQUALITYBOOST") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Boosts new recruit quality by ");
                sb.append(Util.df1.format(selected.getModifier("OFFICERQUALITYBOOST")));
            }

            if (selected.getModifier("CREWRECRUITMULTIPLIER") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Crew recruitment numbers multiplied by ");
                sb.append(Util.df1.format(selected.getModifier("CREWRECRUITMULTIPLIER")));
            }

            if (selected.getModifier("WARPSPEED") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Increases interplanetary warp speed by ");
                sb.append(Util.df1.format(selected.getModifier("WARPSPEED")));
            }
            
            // Tested with hasModifier, not a value above zero, because the shown value is a
            // discount: a multiplier of 0.9 gives (1.0 - 0.9) * 100 = 10, shown as a 10% discount.
            if (selected.hasModifier("UPKEEPMULTIPLIER")) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Provides an upkeep discount of ");
                sb.append(Util.df1.format(
                    (1.0 - selected.getModifier("UPKEEPMULTIPLIER")) * 100.0));
                sb.append("%");
            }
            
            // Shown as a percent of the base speed: 1.25 is shown as 125%.
            if (selected.getModifier("RESEARCHSPEED") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Research speed changed to ");
                sb.append(Util.df1.format(selected.getModifier("RESEARCHSPEED") * 100.0));
                sb.append("%");
            }

            if (selected.getModifier("PRODUCTIONOUTPUT") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Unit and building production is ");
                sb.append(Util.df1.format(selected.getModifier("PRODUCTIONOUTPUT") * 100.0));
                sb.append("% as fast");
            }

            if (selected.getModifier("CREWMORALEBONUS") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Crew morale loss mitigated by ");
                sb.append(Util.df1.format(selected.getModifier("CREWMORALEBONUS") * 100.0));
                sb.append("%");
            }

            if (selected.getModifier("BOARDINGBONUS") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Boarding skill increased by ");
                sb.append(Util.df1.format(selected.getModifier("BOARDINGBONUS") * 100.0));
                sb.append("%");
            }

            // Only the presence of a positive value matters here; no number is shown.
            if (selected.getModifier("NOLAUNCHER") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Removes the need for a launch stack module");
            }

            if (selected.getModifier("RECLAIM_HOME_ALL") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Improve all scrap recovery by ");
                sb.append(Util.df1.format(selected.getModifier("RECLAIM_HOME_ALL") * 100.0));
                sb.append("% at own bases");
            }

            if (selected.getModifier("RECLAIM_AWAY_ALL") > 0) {
                if (firstBonus) {
                    sb.append("<br/>");
                    firstBonus = false;
                }
                sb.append("<br/> - Improve all scrap recovery by ");
                sb.append(Util.df1.format(selected.getModifier("RECLAIM_AWAY_ALL") * 100.0));
                sb.append("% everywhere");
            }

            // Prefixed modifier names carry a resource type name after the prefix; valueOf throws
            // IllegalArgumentException if that suffix is not a Resource.Type constant. The checks
            // do not overlap: a name starting with RECLAIM_HOME_RES_ or RECLAIM_AWAY_RES_ does not
            // start with RES_, and the two *_ALL modifiers above match neither reclaim prefix.
            for (String modName : selected.getModifierNames()) {
                if (modName.startsWith("RES_")) {
                    if (firstBonus) {
                        sb.append("<br/>");
                        firstBonus = false;
                    }
                    String resName = modName.substring("RES_".length());
                    Resource.Type resType = Resource.Type.valueOf(resName);
                    
                    double value = selected.getModifier(modName);
                    
                    sb.append("<br/> - Improve ");
                    sb.append(resType.getLabel());
                    sb.append(" extraction by ");
                    // Extraction bonuses are shown as the raw value, while the two reclaim kinds
                    // below are multiplied by 100 and shown as percents.
                    sb.append(Util.df1.format(value));
                }
                
                if (modName.startsWith("RECLAIM_HOME_RES_")) {
                    if (firstBonus) {
                        sb.append("<br/>");
                        firstBonus = false;
                    }
                    String resName = modName.substring("RECLAIM_HOME_RES_".length());
                    Resource.Type resType = Resource.Type.valueOf(resName);
                    
                    double value = selected.getModifier(modName);
                    
                    sb.append("<br/> - Improve ");
                    sb.append(resType.getLabel());
                    sb.append(" scrap recovery by ");
                    sb.append(Util.df1.format(value * 100.0));
                    sb.append("% at own bases");
                }
                
                if (modName.startsWith("RECLAIM_AWAY_RES_")) {
                    if (firstBonus) {
                        sb.append("<br/>");
                        firstBonus = false;
                    }
                    String resName = modName.substring("RECLAIM_AWAY_RES_".length());
                    Resource.Type resType = Resource.Type.valueOf(resName);
                    
                    double value = selected.getModifier(modName);
                    
                    sb.append("<br/> - Improve ");
                    sb.append(resType.getLabel());
                    sb.append(" scrap recovery by ");
                    sb.append(Util.df1.format(value * 100.0));
                    sb.append("% everywhere");
                }  
            }
            
            
            // One flag serves ship types, buildings and modules, so they all share a single
            // "Enables:" header that is written only if at least one entry exists.
            boolean firstMod = true;
            
            for (String enable : selected.getEnable()) {
                // Each enable entry must name a Ship.Type constant, or valueOf throws.
                Ship.Type type = Ship.Type.valueOf(enable);
                if (firstMod) {
                    sb.append("<br/><br/>Enables:");
                    firstMod = false;
                }
                sb.append("<br/> - Ship Type: ");
                sb.append(getShipTypeLabel(type));
            }
            
            // Buildings and modules are matched on the selected tech's id appearing in their
            // requirement lists, so this scans every definition on each selection.
            for (BuildingType bt: DefinitionLoader.getInstance().getBuildings().values()) {
                if (bt.getRequiredTechs().contains(selected.getId())) {
                    if (firstMod) {
                        sb.append("<br/><br/>Enables:");
                        firstMod = false;
                    }
                    sb.append("<br/> - ");
                    sb.append(bt.getName());
                }                
            }
            
            for (ModuleDefinition md: DefinitionLoader.getInstance().getModuleDefinitions()) {
                if (md.getRequires().contains(selected.getId())) {
                    if (firstMod) {
                        sb.append("<br/><br/>Enables:");
                        firstMod = false;
                    }
                    sb.append("<br/> - ");
                    sb.append(md.getName());
                }                
            }
            
            boolean firstObsolete = true;
            for (String obsolete : selected.getObsolete()) {
                Ship.Type type = Ship.Type.valueOf(obsolete);
                if (firstObsolete) {
                    sb.append("<br/><br/>Obsoletes:");
                    firstObsolete = false;
                }
                sb.append("<br/> - Ship Type: ");
                sb.append(getShipTypeLabel(type));
            }

            // Lists techs that name this one as a requirement, leaving out the tech itself and
            // event techs.
            boolean firstTech = true;
            for (Tech myTech : DefinitionLoader.getInstance().getTechs()) {
                if (myTech != selected
                        && myTech.getRequires().contains(selected.getId())
                        && !myTech.isEvent()) {
                    if (firstTech) {
                        sb.append("<br/><br/>Leads to:");
                        firstTech = false;
                    }
                    sb.append("<br/> - ");
                    sb.append(myTech.getName());
                }
            }

        }
                
        tam.setHtml(sb.toString());
        descriptionTextArea.setModel(tam);
    }
    
    /**
     * Gives the enum constant name, followed by the defined ship type's name in parentheses when
     * the loader has a ShipType for that id, else the constant name alone.
     */
    private String getShipTypeLabel(Ship.Type baseType) {
        ShipType extendedType = DefinitionLoader.getInstance().getShipType(baseType.toString());
        StringBuilder sb = new StringBuilder();
        final String id = baseType.toString();
        sb.append(id);
        
        if (extendedType != null) {
            sb.append(" (");
            sb.append(extendedType.getName());
            sb.append(")");
        }
        return sb.toString();
    }
    
    public World getWorld() {
        return owner.getWorld();
    }
    
    
    /**
     * Places tech buttons on a fixed grid taken from each tech's X and Y.
     */
    static class TechTree extends Widget {
        
        public TechTree() {
            setTheme("/techTree");
        }
        
        @Override
        protected void layout() {
            int children = getNumChildren();

            final int baseX = getInnerX();
            final int baseY = getInnerY();
            
            final int colWidth = 240;
            final int rowHeight = 40;
            
            // An X of -1 marks the column for bonus techs; if any shown button has it, every
            // column moves one step right so that column lands at grid position zero.
            boolean hasBonuses = false;
            for (int i=0; i < children; ++i) {
                Widget child = getChild(i);
                if (child instanceof TechButton) {
                    TechButton tb = (TechButton)child;
                    if (tb.getTech().getX() == -1) {
                        hasBonuses = true;
                        break;
                    }
                }
            }

            int extraX = 0;
            if (hasBonuses) {
                extraX = 1;
            }
            
            for (int i=0; i < children; ++i) {
                Widget child = getChild(i);
                if (child instanceof TechButton) {
                    TechButton tb = (TechButton)child;
                    // Columns are 240 pixels wide and rows 40 high. With bonus techs present, a
                    // tech at X 2, Y 3 goes to baseX + 240 * 3 = baseX + 720 and baseY + 120.
                    int x = baseX + colWidth * (tb.getTech().getX() + extraX);
                    int y = baseY + rowHeight * tb.getTech().getY();
                    
                    tb.setPosition(x,y);
                    tb.adjustSize();
                    
                    x += tb.getWidth() + 10;
                    y += 3;
                }
                else {
                    // Only tech buttons are expected as children; anything else is logged and not
                    // positioned.
                    log.info("???: " + child);
                }
            }
        }
        
    }

    /**
     * One button per shown tech, coloured by known, researching, hull-tech and event state, with a
     * tooltip that explains why it cannot be researched.
     */
    static class TechButton extends ShadedButton {
        
        public static final AnimationState.StateKey
            STATE_KNOWN         = AnimationState.StateKey.get("known"),
            STATE_RESEARCHING   = AnimationState.StateKey.get("researching"),
            STATE_HULLTECH      = AnimationState.StateKey.get("hulltech"),
            STATE_EVENT         = AnimationState.StateKey.get("event");
            
        private final TechPopup popup;
        private final Tech tech;
        private final Faction faction;
        
        /**
         * The tooltip is worked out once and then reused; the faction state it reads is fixed for
         * the button's life, because createTechBox makes new buttons whenever research changes
         * here.
         */
        private boolean tooltipCacheValid = false;
        private String tooltipCache = null;
        
        /**
         * Set when the button is disabled for demo mode; it stops clicks from selecting the tech
         * and replaces the tooltip.
         */
        private boolean blaBlocked = false;
        
        public TechButton( TechPopup popup, Tech tech, Faction faction ) {
            this.popup      = popup;
            this.tech       = tech;
            this.faction    = faction;
            
            setTheme("/techbutton");
            // Called before setText so the colour flags are set from the start.
            updateAnimationState();
            setText(tech.getLabel());
            
            addCallback(new Runnable() {
                public void run() {
                    // A click selects the tech first, so the shift-click instant research below
                    // acts on this tech.
                    if (!blaBlocked) {
                        popup.selectTech(tech);
                        if ((faction.getWorld().getGodMode() || SystemSettings.isDevEnable())
                                && Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
                            popup.cheatInstantResearch();
                        }
                    }
                }
            });
            
            // Block end-game techs in demo mode.
            if (SystemSettings.isDemoMode() && (DefinitionLoader.getInstance()
                    .getTechs().indexOf(tech) >= 90 || tech.getTl() > 6)) {
                setEnabled(false);
                blaBlocked = true;
                updateAnimationState();
            } else if (popup.getWorld().getResearchAll()) {
                setEnabled(true);
            } else {
                boolean known = faction.getKnownTechs().contains(tech);
                boolean canResearch = faction.canResearch(tech);
                setEnabled(known || canResearch);                
            }

            // A tech with a hidden name shows its hidden label while the button is disabled.
            if (tech.isHiddenName() && !isEnabled()) {
                setText(tech.getHiddenLabel());
            }                
        }
        
        public Object getTooltipContent() {
            if (blaBlocked) {
                return "This technology is not available in the demo version.";
            }
            
            // Known or researchable techs need no explanation, so null is cached to show no
            // tooltip.
            if (!tooltipCacheValid) {
                
                boolean known = faction.getKnownTechs().contains(tech);
                boolean canResearch = faction.canResearch(tech);

                if (known || canResearch) {
                    tooltipCache = null;
                    tooltipCacheValid = true;
                } else {
                    
                    if (tech.isEvent()) {
                        tooltipCache  = "This can not be researched.\n\n"
                                        + "It is unlocked by a triggered event when certain conditions are met.";
                        tooltipCacheValid = true;
                    } else  {
                        StringBuilder sb = new StringBuilder();                    
                                                
                        // Collects every unknown prerequisite, direct and indirect, as a list that
                        // can hold the same tech more than once.
                        List<Tech> todo = getMissingRequirements(tech, 0);

                        // If the tech turns up among its own missing requirements, it can never be
                        // researched.
                        if (todo.contains(tech)) {
                            // Absurd corner case: tech depends on itself:
                            sb.append("This technology is locked out and can not be researched by your faction.");
                        } else {

                            // A missing tech that lists itself as a requirement can never be
                            // researched, which blocks the whole chain.
                            boolean impossible = false;
                            for (Tech missing : todo) {
                                if (missing.getRequires().contains(missing.getId())) {
                                    // This tech requires itself among the unmet requirements.
                                    // Since we can't possibly research ourselves, research is impossible.
                                    impossible = true;
                                    break;
                                }
                            }

                            // Removes repeated entries in place and keeps the first time each one
                            // appears.
                            Set<Tech> pastEntries = new HashSet<>();      
                            for (Iterator<Tech> it = todo.iterator(); it.hasNext(); ) {
                                Tech t = it.next();
                                if (pastEntries.contains(t)) {
                                    it.remove();
                                } else {
                                    pastEntries.add(t);
                                }
                            }

                            if (impossible) {
                                sb.append("This technology is locked out and can not be researched by your faction.");
                            } else {

                                sb.append("You are missing the following:\n");

                                // More or less sort by X value for readability:
                                Collections.sort(todo, new Comparator<Tech>(){
                                    public int compare(Tech o1, Tech o2) {
                                        if (o1.getX() < o2.getX()) {
                                            return -1;
                                        }
                                        if (o1.getX() > o2.getX()) {
                                            return 1;
                                        }
                                        return 0;
                                    }
                                });

                                for (Tech missing : todo) {
                                    // Missing techs the faction can research now get a "(*)" mark;
                                    // ones that cannot be researched yet and have a hidden name
                                    // show only their hidden label, with no mark.
                                    boolean canResearchMissing = faction.canResearch(missing);

                                    sb.append("\n - ");

                                    if (!canResearchMissing && missing.isHiddenName()) {
                                        sb.append(missing.getHiddenLabel());
                                        continue;
                                    }
                                    sb.append(missing.getLabel());
                                    if (canResearchMissing) {
                                        sb.append(" (*)");
                                    }
                                }
                                sb.append("\n\nTechs marked with (*) can be researched at this time");
                            }
                        }

                        tooltipCache = sb.toString();
                        tooltipCacheValid = true;
                    }
                }
            }

            return tooltipCache;
        }
        
        /**
         * Returns the prerequisite techs of targetTech, recursively, that aren't known yet.
         */
        private List<Tech> getMissingRequirements(Tech targetTech, int depth) {
            List<Tech> missing = new LinkedList<Tech>();
            
            for (String required : targetTech.getRequires()) {
                Tech reqTech = DefinitionLoader.getInstance().getTech(required);
                if (reqTech != targetTech) {
                    if(!faction.getKnownTechs().contains(reqTech)) {
                        missing.add(reqTech);

                        List<Tech> subRequirements = getMissingRequirements(reqTech, depth + 1);
                        for (Tech subTech : subRequirements) {
                            // This only stops sub-requirements from repeating; a direct
                            // requirement is added without a check, so the caller still removes
                            // duplicates.
                            if (!missing.contains(subTech)) {
                                missing.add(subTech);
                            }
                        }
                    }
                } else {
                    // A tech can list itself as a requirement. Add it if unknown instead of
                    // recursing into it, which would never end.
                    if(!faction.getKnownTechs().contains(reqTech)) {
                        missing.add(reqTech);
                    }
                }
            }
            return missing;
        }

        /**
         * Returns the colour of the first state that is set, checked in the order known,
         * researching, hull tech, event; null when none apply.
         */
        @Override
        protected Color getBGColor() {
            de.matthiasmann.twl.AnimationState as = getAnimationState();            
            if (as.getAnimationState(STATE_KNOWN)) {
                return COLOR_KNOWN;
            } else if (as.getAnimationState(STATE_RESEARCHING)) {
                return COLOR_RESEARCHING;
            } else if (as.getAnimationState(STATE_HULLTECH)) {
                return COLOR_HULLTECH;
            } else if (as.getAnimationState(STATE_EVENT)) {
                return COLOR_EVENT;
            } else {
                return null;
            }
        }
        
        public Tech getTech() {
            return tech;
        }
        
        /**
         * All four flags are set at once; getBGColor reads them in a fixed order, so a known hull
         * tech shows as known.
         */
        public void updateAnimationState() {
            de.matthiasmann.twl.AnimationState as = getAnimationState();
            
            as.setAnimationState(STATE_KNOWN, faction.getKnownTechs().contains(tech));
            as.setAnimationState(STATE_RESEARCHING, tech == faction.getResearchTech());
            as.setAnimationState(STATE_HULLTECH, tech.isHullTech());
            as.setAnimationState(STATE_EVENT, tech.isEvent());
        }
    }
    
    /**
     * Legend for the tech button colours, placed by the popup over the bottom-right corner of the
     * tree.
     */
    public class LegendBox extends ShadedPanel {
        
        private Label label0, label1, label2, label3, label4;
        
        public LegendBox() {
            label0 = new Label("Legend");
            label0.setTheme("/titleLabel");
            add(label0);
            
            label1 = new Label("Known");
            add(label1);

            label2 = new Label("Researching");
            add(label2);

            label3 = new Label("New ship type");
            add(label3);

            label4 = new Label("Event");
            add(label4);
        }
        
        @Override
        protected void layout() {
            // Column 1 holds the title and the colour swatches; column 2, 20 pixels to the right,
            // holds the entry labels, leaving room for a 16-pixel swatch.
            int xPosCol1 = getInnerX() + 4;
            int xPosCol2 = getInnerX() + 24;

            int yPos = getInnerY() + 2;
            
            label0.setPosition(xPosCol1, yPos);
            label0.adjustSize();
            
            // The title gets a 4-pixel gap below it, the entries 6 pixels between each other.
            yPos = label0.getBottom() + 4;
            
            label1.setPosition(xPosCol2, yPos);
            label1.adjustSize();
            
            yPos = label1.getBottom() + 6;
            
            label2.setPosition(xPosCol2, yPos);
            label2.adjustSize();
            
            yPos = label2.getBottom() + 6;
            
            label3.setPosition(xPosCol2, yPos);
            label3.adjustSize();
            
            yPos = label3.getBottom() + 6;
            
            label4.setPosition(xPosCol2, yPos);
            label4.adjustSize();
            
        }
        
        /**
         * Paints the swatches after the panel itself, so they are drawn on top of its background.
         */
        @Override
        public void paintWidget(GUI gui) {
            super.paintWidget(gui);
            
            int xPosCol1 = getInnerX() + 4;

            // Each 16x16 swatch is aligned 2 pixels below the top of its label, using the same
            // colours as getBGColor.
            ShadedButton.bgPaint(xPosCol1, label1.getY() + 2, 16, 16, COLOR_KNOWN);
            ShadedButton.bgPaint(xPosCol1, label2.getY() + 2, 16, 16, COLOR_RESEARCHING);
            ShadedButton.bgPaint(xPosCol1, label3.getY() + 2, 16, 16, COLOR_HULLTECH);
            ShadedButton.bgPaint(xPosCol1, label4.getY() + 2, 16, 16, COLOR_EVENT);
        }
    }    
}
