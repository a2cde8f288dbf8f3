/*
 * Shows the end-of-month score report for one faction in a modal popup. The constructor builds a
 * header with the month and year of the given date, the overall satisfaction and a coloured
 * budget-change line. Below them, a scrolling list holds one NationScoreBox that lists every
 * offmap relation of the faction with its vote weight, scores, modifiers and per-goal evaluations.
 * Opening the popup adds a UI pause on the strategic mode and closing it removes that pause, so
 * every open must be matched by a close.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gui.ColoredLabel;
import com.torlelia.solarwar.gui.FillBoxLayout;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.Spacer;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.sorting.GoalWeightComparator;
import com.torlelia.solarwar.sorting.OffmapComparator;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MonthlyScorePopup extends ShadedPopupWindow {
    
    private final StrategicMode mode;
    
    private final Label mainIntroLabel;
    private final Label mainScoreLabel;
    private final ColoredLabel mainResultLabel;
    
    private ScrollPane fillSp;
    private FillBoxLayout fillBox;
    
    private Button closeButton;
    
    /**
     * oldDate is the month being reported; its day of month is also passed to the score queries in
     * NationScoreBox. budgetChange and totalSatisfaction are fractions that are shown multiplied
     * by 100 as percentages.
     */
    public MonthlyScorePopup(StrategicMode mode, Faction faction, Calendar oldDate,
                             double budgetChange, double totalSatisfaction){
        super(mode);
        
        this.mode = mode;
        
        setTheme("/monthlyScorePopup");
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);
        
        setClip(true);
        
            // Widgets
        
        mainIntroLabel = new Label("Scores for " + oldDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                                               + " " + oldDate.get(Calendar.YEAR));
        mainIntroLabel.setTheme("/titleLabel");
        add(mainIntroLabel);
        
        mainScoreLabel = new Label("Overall satisfaction: " + Util.df1.format(totalSatisfaction * 100) + "%");
        mainScoreLabel.setTheme("/titleLabel");
        add(mainScoreLabel);
        
        mainResultLabel = new ColoredLabel();
        // The sign of budgetChange picks the text and colour. For example, 0.05 reads "increased
        // by" 5 in green, and -0.03 is negated so "decreased by" shows a positive 3 in red. Only
        // an exact zero falls through to the black "unchanged" text.
        if(budgetChange > 0){
            mainResultLabel.setText("Budget increased by " + Util.df1.format(budgetChange * 100) + "%");
            mainResultLabel.setColor(0.0f,0.6f,0.0f,1.0f);
        }else if(budgetChange < 0){
            mainResultLabel.setText("Budget decreased by " + Util.df1.format(-budgetChange * 100) + "%");
            mainResultLabel.setColor(1.0f,0.0f,0.0f,1.0f);
        }else{
            mainResultLabel.setText("Budget remains unchanged.");
            mainResultLabel.setColor(0.0f,0.0f,0.0f,1.0f);
        }
        mainResultLabel.setTheme("/whiteTitleLabel");
        add(mainResultLabel);
        
        fillSp = new ShadedScrollPane();
        fillSp.setTheme("/borderScrollpane");
        // Horizontal scrolling is fixed off, so the list scrolls only vertically; layout stretches
        // the content to the pane width.
        fillSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        fillSp.setClip(true);
        
        fillBox = new FillBoxLayout();
        fillBox.setTheme("/unittypelistcontainer");
        
        NationScoreBox box = new NationScoreBox(faction, oldDate);
        fillBox.add(box);
        
        fillSp.setContent(fillBox);
        
        add(fillSp);
        
        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable(){
            @Override
            public void run(){ closePopup(); }
        });
        
        add(closeButton);
    }
    
    /**
     * Removes the pause that openPopup added before the window goes away, whether closed by the
     * button or by Escape.
     */
    @Override
    public void closePopup(){
        mode.removeUIPause(this);
        super.closePopup();
    }
    
    /**
     * Pauses the strategic mode while the report is open and tells the tutorial helper each time
     * the popup opens, before the base class shows it.
     */
    @Override
    public boolean openPopup(){
        mode.addUIPause(this);
        mode.getTutorialHelper().monthlyScores();
        
        return super.openPopup();
    }
    
        // ==========================================================================
        // LAYOUT
        // ==========================================================================
    
    @Override
    protected void layout(){
        // Labels are stacked from the top, each placed at the previous one's bottom. The scroll
        // pane takes the space left after a 12 px gap, minus 48 px for the close button row. For
        // example, with inner height 400 and labels ending 70 px down, yPos is 82 px down and the
        // pane is 400-82-48 = 270 px tall.
        placePopup(580,420);
        
        int xPosCol1 = getInnerX() + 10;
        int yPos = getInnerY() + 10;
        
        mainIntroLabel.setPosition(xPosCol1, yPos);
        mainIntroLabel.adjustSize();
        yPos = mainIntroLabel.getBottom();
        
        mainScoreLabel.setPosition(xPosCol1, yPos);
        mainScoreLabel.adjustSize();
        yPos = mainScoreLabel.getBottom();
        
        mainResultLabel.setPosition(xPosCol1, yPos);
        mainResultLabel.adjustSize();
        yPos = mainResultLabel.getBottom() + 12;
        
        fillSp.setPosition(xPosCol1, yPos);
        fillSp.setSize(getInnerWidth() - 20, getInnerHeight() - (yPos - getInnerY()) - 48);
        yPos = fillSp.getBottom();
        
        // The content width is pinned to the pane's inner width and its height to its preferred
        // height, so long lists overflow downward into the scroll area.
        fillBox.setMinSize(fillSp.getInnerWidth(), fillBox.getPreferredHeight());
        fillBox.adjustSize();
        
        // The close button sits 60 px from the right edge and 36 px from the bottom, inside the 48
        // px left free below the pane.
        closeButton.setPosition(getInnerX() + getInnerWidth() - 60, getInnerY() + getInnerHeight() - 36);
        closeButton.adjustSize();
    }
    
    /**
     * Vertical list of labels describing each offmap relation of a faction, built once in the
     * constructor with no later refresh.
     */
    static class NationScoreBox extends BoxLayout {
        
        public NationScoreBox(Faction faction, Calendar oldDate){
            setTheme("/nationscorebox");
            
            setDirection(BoxLayout.Direction.VERTICAL);
            
            // The relations are copied into a new list before sorting, so the faction's own map is
            // not reordered.
            List<OffmapRelation> relationList = new LinkedList<OffmapRelation>();
            relationList.addAll(faction.getOffmaps().values());
            Collections.sort(relationList, new OffmapComparator());
            
            for(OffmapRelation or : relationList){
                addLabel(or.getNation().getLabel() + " (" + or.getStatus().getLabel() + ")");
                // The vote line depends on the status influence. Zero means no vote, NONE_OUTER
                // shows a plain "counts" line, and any other influence is shown as a percentage,
                // for example 0.5 gives 50%.
                if(or.getStatus().getInfluence() == 0){
                    addLabel("(no vote in overall satisfaction score)");
                }else{
                    if(or.getStatus() == OffmapRelation.Status.NONE_OUTER){
                        addLabel("(vote counts for overall satisfaction score)");
                    }else{
                    addLabel("(vote counts at " + Util.df0.format(or.getStatus().getInfluence() * 100)
                             + "% for overall satisfaction score)");
                    }
                }
                
                // The monthly score and the goal scores below are all computed for the day of
                // month of oldDate.
                double result = or.getScoreWeightedAverage(oldDate.get(Calendar.DAY_OF_MONTH));
                addLabel(" - Satisfaction: " + Util.df1.format(or.getSatisfaction() * 100) + "%");
                addLabel(" - Monthly score: " + Util.df1.format(result));
                
                for(OffmapRelation.DescribedValue dv : or.getMissionScores().values()){
                    // Only non-zero mission modifiers are listed: positive ones in green, negative
                    // ones in red. Zero values are skipped entirely.
                    if(dv.getValue() > 0){
                        addColoredLabel(" - Score modifier for \"" + dv.getDescription() + "\": "
                                + Util.df1.format(dv.getValue()), 0,0.6f,0,1);
                    }else if(dv.getValue() < 0){
                        addColoredLabel(" - Score modifier for \"" + dv.getDescription() + "\": "
                                + Util.df1.format(dv.getValue()), 1,0,0,1);
                    }
                }
                
                List<Nation.Goal> goalList = new LinkedList<Nation.Goal>();
                goalList.addAll(or.getScores().keySet());
                // Goals are ordered by GoalWeightComparator for this relation's nation. Each
                // goal's weight is looked up in the nation's goal map and shown as a percentage.
                Collections.sort(goalList, new GoalWeightComparator(or.getNation()));
                
                for(Nation.Goal goal : goalList){
                    double goalScore = or.getNormalizedWeightedScore(goal, oldDate.get(Calendar.DAY_OF_MONTH));
                    double goalWeight = or.getNation().getGoals().get(goal);
                    
                    addLabel(" - Evaluation for " + goal.getLabel() + ": " + 
                         Util.df1.format(goalScore) + " (Weighted at " +
                                    Util.df0.format(goalWeight * 100) + "%)");
                }
                
                // An 8 px spacer separates each nation's block from the next.
                addSpacer();
            }
        }
        
        private void addLabel(String text){
            Label label = new Label(text);
            add(label);
        }
        
        private void addColoredLabel(String text, float red, float green, float blue, float alpha){
            ColoredLabel label = new ColoredLabel(text);
            label.setColor(red, green, blue, alpha);
            add(label);
        }
        
        private void addSpacer(){
            Spacer spacer = new Spacer();
            spacer.setMinSize(1,8);
            add(spacer);
        }
    }
}
