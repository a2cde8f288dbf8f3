package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.AnimationState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Strip of resource amounts, each behind its res_ icon, sharing the width equally. Without cost
 * mode it shows the faction's stockpiles, refreshed by update(). In cost mode it shows the costs
 * given to setCosts: the build effort (the map's null key) behind the hammer icon first, then the
 * resources, each in the error state while the faction's stockpile is short of it.
 */
public class ResourceBar extends Widget {

    public static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");

    private final Faction faction;
    private final boolean costMode;
    private final List<ResourceLabel> labels = new LinkedList<ResourceLabel>();
    private Map<Resource.Type, Double> costs = new HashMap<Resource.Type, Double>();

    public ResourceBar(Faction faction, boolean costMode) {
        this.faction = faction;
        this.costMode = costMode;
        if (!costMode) {
            for (Resource.Type type : Resource.Type.values()) {
                if (type.hasStockpile()) {
                    addLabel(type);
                }
            }
        }
        update();
    }

    private void addLabel(Resource.Type type) {
        ResourceLabel rl = new ResourceLabel(type);
        labels.add(rl);
        add(rl);
    }

    /**
     * Replaces the shown costs. Only the keys of the map get a label.
     */
    public void setCosts(Map<Resource.Type, Double> costs) {
        this.costs = costs;
        for (ResourceLabel rl : labels) {
            removeChild(rl);
        }
        labels.clear();
        if (costs.containsKey(null)) {
            addLabel(null);
        }
        for (Resource.Type type : Resource.Type.values()) {
            if (costs.containsKey(type)) {
                addLabel(type);
            }
        }
        update();
    }

    /**
     * Refreshes the amounts, tooltips and error states from the faction's stockpiles.
     */
    public void update() {
        for (ResourceLabel rl : labels) {
            Resource.Type type = rl.getType();
            StringBuilder sb = new StringBuilder();
            if (costMode) {
                double cost = costs.get(type);
                rl.setText(Util.df1.format(cost));
                if (type == null) {
                    sb.append("Build effort: ");
                    sb.append(Util.df1.format(cost));
                    rl.getAnimationState().setAnimationState(STATE_ERROR, false);
                } else {
                    double stockpile = faction.getStockpile(type);
                    sb.append(type.getLabel());
                    sb.append(": ");
                    sb.append(Util.df2.format(cost));
                    sb.append("t\nStockpile: ");
                    sb.append(Util.df2.format(stockpile));
                    sb.append("t");
                    rl.getAnimationState().setAnimationState(STATE_ERROR, stockpile < cost);
                }
            } else {
                rl.setText(Util.df0.format(faction.getStockpile(type)));
                sb.append(type.getLabel());
                sb.append(": ");
                sb.append(Util.df2.format(faction.getStockpile(type)));
                sb.append("t\nDaily change: ");
                sb.append(Util.df2.format(faction.getStockpileDailyChange(type)));
                sb.append("t\nTotal gain: ");
                sb.append(Util.df2.format(faction.getStockpileTotalGain(type)));
                sb.append("t");
            }
            rl.setTooltipContent(sb.toString());
        }
    }

    @Override
    protected void layout() {
        if (labels.isEmpty()) {
            return;
        }
        int width = getInnerWidth() / labels.size();
        int x = getInnerX();
        for (ResourceLabel rl : labels) {
            rl.setPosition(x, getInnerY());
            rl.setSize(width, getInnerHeight());
            x += width;
        }
    }

    /**
     * One amount with its icon on the left, like LeftBox.ResourceIcon.
     */
    static class ResourceLabel extends Label {
        private static final int imageSize = 20;
        private static final int spacing = 4;
        private final Resource.Type type;
        private final Sprite resSprite;

        public ResourceLabel(Resource.Type type) {
            this.type = type;
            // The null type (build effort) and types without a sprite use the hammer.
            String spriteName = "res_hammer";
            if (type != null && SpriteRegistry.exists("res_" + type.toString())) {
                spriteName = "res_" + type.toString();
            }
            resSprite = SpriteRegistry.get(spriteName);
            setTheme("resourceicon");
        }

        public Resource.Type getType() {
            return type;
        }

        @Override
        protected int computeTextX() {
            return getInnerX() + imageSize + spacing;
        }

        @Override
        protected void paintWidget(GUI gui) {
            super.paintWidget(gui);
            int yPos = getInnerY() + (getInnerHeight() - imageSize) / 2;
            resSprite.draw(getInnerX() + imageSize / 2, yPos + imageSize / 2, 0, true, true,
                    imageSize, imageSize);
        }
    }
}
