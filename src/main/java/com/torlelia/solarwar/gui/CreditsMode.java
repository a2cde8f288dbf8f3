package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.renderer.Font;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.GL11;

public class CreditsMode extends GameMode {
    static final Logger log = Logger.getLogger(CreditsMode.class.getName());
    /**
     * Initial screen size; layout refreshes both values so a resize changes the tiling bounds and
     * the scroller column.
     */
    private int screenWidth = SystemSettings.getInstance().getScreenWidth();
    private int screenHeight = SystemSettings.getInstance().getScreenHeight();
    /**
     * Both layers are drawn over the whole screen at 35% alpha, so they blend on top of each
     * other.
     */
    private Sprite[] starBgs;
    private final Label versionLabel;
    private final Label copyLabel;
    private ThemeInfo themeInfo;

    /**
     * Null until the first getCreditsLines call fills it.
     */
    private List<CreditsLine> creditsCache = null;

    /**
     * -1 means scrolling has not started, so the next scroller pass records a new start time; it
     * is set back to -1 once the last line leaves the top, which makes the credits loop.
     */
    private long scrollPos = -1;
    private long scrollStartTime = 0;
    /**
     * At 100 pixels per second, 10 seconds of elapsed time gives a scroll offset of 1000 pixels.
     */
    private double pixelsPerSecond = 100;
    /**
     * -1 means not yet measured with the current font.
     */
    private int widestLine = -1;

    public CreditsMode() {
        super(null);
        log.info("Initializing credits mode");
        setTheme("/creditsmode");
        versionLabel = new Label(SystemSettings.getVersionInfoText());
        versionLabel.setTheme("versionLabel");
        add(versionLabel);
        copyLabel = new Label("Copyright 2012-" + SystemSettings.getCreditsYear() + " Northwind Interactive");
        copyLabel.setTheme("versionLabel");
        add(copyLabel);
        starBgs = new Sprite[2];
        starBgs[0] = SpriteRegistry.getClone("starbg1", "creditsmode");
        starBgs[1] = SpriteRegistry.getClone("starbg2", "creditsmode");
    }

    @Override
    protected void layout() {
        super.layout();
        screenWidth = SystemSettings.getInstance().getScreenWidth();
        screenHeight = SystemSettings.getInstance().getScreenHeight();
        versionLabel.setPosition(getInnerX() + 10, getInnerY() + getInnerHeight() - 46);
        versionLabel.adjustSize();
        copyLabel.setPosition(getInnerX() + 10, getInnerY() + getInnerHeight() - 30);
        copyLabel.adjustSize();
    }

    private void drawStarBG(Sprite starBg) {
        float baseWidth = starBg.getScaledWidth(1f);
        float baseHeight = starBg.getScaledHeight(1f);

        // Starting at the screen centre aligns the tile grid so a tile edge falls on the centre;
        // the integer division happens before the float conversion.
        float startX = screenWidth / 2;
        float startY = screenHeight / 2;

        // shift the tile origin into the range just left of / above the screen edge
        while (startX > 0) {
            // Example: width 1280 and tile width 500 give 640, then 140, then -360, which already
            // lies within [-500, 0], so the adding loops below do nothing.
            startX -= baseWidth;
        }
        while (startY > 0) {
            startY -= baseHeight;
        }
        while (startX < (-baseWidth)) {
            startX += baseWidth;
        }
        while (startY < (-baseHeight)) {
            startY += baseHeight;
        }
        float y = startY;
        // The do-while loops draw at least one row and column and continue until a tile's left or
        // top edge reaches the screen edge, so the far edges are covered.
        do {
            float x = startX;
            do {
                // The colour is set on every tile, so each draw uses 35% alpha.
                starBg.setColor(1f, 1f, 1f, .35f);
                starBg.draw(x, y, 0, false, 1);
                x += baseWidth;
            } while (x < screenWidth);
            y += baseHeight;
        } while (y < screenHeight);
    }

    @Override
    protected void paintWidget(GUI gui) {
        // Backgrounds go first so the globe, logo, scroller and labels paint over them.
        for (Sprite s : starBgs) {
            drawStarBG(s);
        }

        Sprite globe = SpriteRegistry.get("title_earthglobe");
        int globeBaseWidth = globe.getWidth();
        int globeBaseHeight = globe.getHeight();
        int globeWidth = screenWidth / 2;
        // Height keeps the image's aspect ratio; e.g. a 1024x512 globe on a 1280x720 screen is
        // drawn 640x320 at y 400, touching the bottom-left corner.
        int globeHeight = Math.round(((float) globeBaseHeight / (float) globeBaseWidth) * globeWidth);
        int globeX = 0;
        int globeY = screenHeight - globeHeight;
        globe.draw(globeX, globeY, 0, false, false, globeWidth, globeHeight);

        Sprite logo = SpriteRegistry.get("title_logo");
        int logoBaseWidth = logo.getWidth();
        int logoBaseHeight = logo.getHeight();
        // The logo is scaled to 40% of the screen width with its aspect ratio kept, and placed
        // near the top-left corner.
        int logoWidth = (int) Math.round(screenWidth * 0.4);
        int logoHeight = Math.round(((float) logoBaseHeight / (float) logoBaseWidth) * logoWidth);
        int logoX = 25;
        int logoY = 14;
        logo.draw(logoX, logoY, 0, false, false, logoWidth, logoHeight);

        drawCreditsScroller(gui);

        // Called last so the child labels are painted over the scroller.
        super.paintWidget(gui);
    }

    private void drawCreditsScroller(GUI gui) {
        // Font and line metrics come from the theme, so nothing is drawn before applyTheme has
        // run.
        if (getThemeInfo() != null) {
            if (scrollPos < 0) {
                scrollPos = 0;
                scrollStartTime = Timer.getTime();
            }
            long elapsedTime = Timer.difference(scrollStartTime, Timer.getTime());
            // The elapsed time is treated as milliseconds, so the offset grows with wall time
            // regardless of frame rate.
            scrollPos = Math.round(elapsedTime / 1000.0 * pixelsPerSecond);
            List<CreditsLine> text = getCreditsLines();
            Font font = getThemeInfo().getFont("creditsfont");
            int lineHeight = font.getLineHeight();
            // Every line is measured once per theme to size the column; applyTheme resets the
            // cache because the font may change.
            if (widestLine < 0) {
                widestLine = 0;
                for (CreditsLine line : text) {
                    int textWidth = font.computeTextWidth(line.getText());
                    if (textWidth > widestLine) {
                        widestLine = textWidth;
                    }
                }
            }
            // Example: on a 1280-wide screen the column spans 704 to 1152 (448 px); a 500 px
            // widest line widens it to 1270, and a 700 px one also moves the left edge to 570.
            int left = (int) Math.round(screenWidth * 0.55);
            int right = (int) Math.round(screenWidth * 0.9);
            if (widestLine > (right - left)) {
                right = screenWidth - 10;
                if (widestLine > (right - left)) {
                    left = right - widestLine;
                }
            }

            int top = 0;
            int bottom = screenHeight;
            int totalHeight = bottom - top;
            int lowestLine = (int) (scrollPos / lineHeight);
            int highestLine = (int) ((scrollPos - totalHeight) / lineHeight);
            // Clamping to the last index keeps the loop in bounds while the tail of the list is
            // still rising.
            if (lowestLine < 0) {
                lowestLine = 0;
            } else if (lowestLine > text.size() - 1) {
                lowestLine = text.size() - 1;
            }

            if (highestLine < 0) {
                highestLine = 0;
            } else if (highestLine > text.size() - 1) {
                scrollPos = -1;
                return;
            }

            // A fresh default animation state is passed to drawText for every frame.
            AnimationState as = new AnimationState();
            for (int i = highestLine; i <= lowestLine; i++) {
                CreditsLine line = text.get(i);
                // Empty strings are spacers: they draw nothing but still occupy a line slot in the
                // offset math.
                if (line.getText().length() > 0) {
                    int yPos = (int) (bottom - scrollPos + (lineHeight * i));
                    int textWidth = font.computeTextWidth(line.getText());
                    // Each line is centred in the column independently of the others.
                    int xPos = (left + right - textWidth) / 2;

                    // Headings get a grey band 1.5 pixels thick, 3.25 pixels below the font
                    // baseline and as wide as the text, drawn with texturing off and restored
                    // afterwards.
                    if (line.isUnderline()) {
                        double baseline = (((double) font.getBaseLine()) + 3.25);
                        double ulThickness = 1.5;
                        GL11.glPushMatrix();
                        GL11.glDisable(3553);   // Texture2D
                        GL11.glColor4f(0.55f, 0.55f, 0.55f, 1);
                        GL11.glLoadIdentity();
                        GL11.glBegin(7);
                        GL11.glVertex2d(xPos, yPos + baseline);
                        GL11.glVertex2d(xPos + textWidth, yPos + baseline);
                        GL11.glVertex2d(xPos + textWidth, yPos + baseline + ulThickness);
                        GL11.glVertex2d(xPos, yPos + baseline + ulThickness);
                        GL11.glEnd();
                        GL11.glEnable(3553);
                        GL11.glPopMatrix();
                    }
                    // The text is drawn after the underline so it appears above it.
                    font.drawText(as, xPos, yPos, line.getText());
                }
            }
        }
    }

    private List<CreditsLine> getCreditsLines() {
        // Built only on first use, so the demo-mode check below is evaluated once per instance.
        if (creditsCache == null) {
            creditsCache = new ArrayList<>();
            // A true second argument marks a heading that gets underlined.
            addLine("SOLAR WAR", true);
            addLine("");
            addLine("");
            addLine("");
            addLine("Game Design", true);
            addLine("Alex Morgan");
            addLine("");
            addLine("");
            addLine("Programming", true);
            addLine("Alex Morgan");
            addLine("");
            addLine("");
            addLine("Unit graphics based", true);
            addLine("on models by", true);
            addLine("meshcrafter @ blendswap");
            addLine("");
            addLine("");
            addLine("Sounds", true);
            addLine("ambientfox @ freesound.org");
            addLine("bluewaveaudio @ freesound.org");
            addLine("crispclick @ freesound.org");
            addLine("delta_noise @ freesound.org");
            addLine("echohollow @ freesound.org");
            addLine("fieldrecorder @ freesound.org");
            addLine("GRANULAR_kid @ freesound.org");
            addLine("HumTones @ freesound.org");
            addLine("(note: some sounds were converted");
            addLine("to mono for technical reasons)");
            addLine("");
            addLine("");
            addLine("Testers", true);
            addLine("Jordan Avery");
            addLine("Casey Brooks");
            addLine("Riley Carter");
            addLine("Morgan \"Nova\" Dale");
            addLine("Taylor Ellis");
            // Demo mode leaves out this block and its spacer lines.
            if (!SystemSettings.isDemoMode()) {
                addLine("");
                addLine("");
                addLine("Very special thanks", true);
                addLine("YOU, for buying this!");
            }
            addLine("");
            addLine("");
            addLine("Thanks", true);
            addLine("Adrian Abbott");
            addLine("Blake Bennett");
            addLine("Cameron J Cole");
            addLine("Devon Drake");
            addLine("Emery Fields y Grant");
            addLine("Finley Hart");
            addLine("Harper Irwin");
            addLine("Jesse Keller");
            addLine("Kendall Lane");
            addLine("Logan Marsh");
            addLine("Micah North");
            addLine("Noel Owens");
            addLine("Parker Quill");
            addLine("Quinn Russo");
            addLine("Reese Shaw");
            addLine("Sage Turner");
            addLine("Skyler Underwood");
            addLine("Avery Vance");
            addLine("Rowan Walsh");
            addLine("Elliot Young");
            addLine("Hayden Zimmer");
            addLine("Jamie Ashford");
            addLine("Robin Bell");
            addLine("Dana Crowley");
            addLine("Jordan Dunmore");
            addLine("Casey Everly");
            addLine("Peyton Ford");
            addLine("Charlie Glenn");
            addLine("NASA");
            addLine("...and all fans!");
            addLine("");
            addLine("");
            addLine("");
            addLine("");
            addLine("This game includes or");
            addLine("uses the following");
            addLine("libraries and tools:");
            addLine("");
            addLine("Java", true);
            addLine("by Sun/Oracle");
            addLine("");
            addLine("LWJGL", true);
            addLine("by LWJGL Project");
            addLine("");
            addLine("TWL", true);
            addLine("by Sam Holt");
            addLine("");
            addLine("Slick 2D", true);
            addLine("by Slick 2D Team");
            addLine("");
            addLine("Apache Commons", true);
            addLine("and log4j", true);
            addLine("by Apache Software Foundation");
            addLine("");
            addLine("XML Pull Parser", true);
            addLine("by Extreme! Lab,");
            addLine("Indiana University");
            addLine("");
            addLine("Ashima 2D Noise", true);
            addLine("by Ashima Arts");
            addLine("and Lee Parker");
            addLine("");
            addLine("Explosion Generator", true);
            addLine("by Robin Quinn");
            addLine("");
            addLine("BMFont", true);
            addLine("by Dana Reed");
            addLine("");
            addLine("Steamworks", true);
            addLine("by Valve Software");
            addLine("");
            addLine("steamworks4j", true);
            addLine("by Chris Stone");
            addLine("");
            addLine("");
            addLine("");
            addLine("");
            // The final heading combines the credits version from settings with the title.
            addLine("Solar War " + SystemSettings.getCreditsVersion(), true);
            addLine("Copyright 2012-" + SystemSettings.getCreditsYear());
            addLine("Northwind Interactive");
            addLine("");
        }
        return creditsCache;
    }

    private void addLine(String text) {
        addLine(text, false);
    }

    /**
     * Appends to creditsCache, so it may only run after getCreditsLines has created the list.
     */
    private void addLine(String text, boolean underline) {
        creditsCache.add(new CreditsLine(text, underline));
    }

    @Override
    protected boolean handleEvent(Event event) {
        // Only events the superclass did not consume can close the credits; the superclass result
        // is returned unchanged.
        boolean done = super.handleEvent(event);
        if (!done) {
            if (event.getType() == Event.Type.KEY_PRESSED) {
                if (event.getKeyCode() == Event.KEY_ESCAPE
                        || event.getKeyCode() == Event.KEY_RETURN
                        || event.getKeyCode() == Event.KEY_SPACE) {
                    leaveCredits();
                }
            } else if (event.getType() == Event.Type.MOUSE_CLICKED
                    || event.getType() == Event.Type.MOUSE_BTNDOWN) {
                leaveCredits();
            }
        }
        return done;
    }

    public void leaveCredits() {
        // Every exit builds a new main menu mode instead of returning to an earlier one.
        MainMenuMode mmm = new MainMenuMode();
        setNewMode(mmm);
    }

    @Override
    public void processFrame() {
    }

    @Override
    public void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        this.themeInfo = themeInfo;
        // Forces the widest line to be measured again with the new theme's font.
        widestLine = -1;
    }

    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }

    @Override
    protected boolean openConsole() {
        // Both overrides return false unconditionally while this mode is active.
        return false;
    }

    @Override
    public boolean openReferencePopup() {
        return false;
    }

    /**
     * Immutable pair of a credit line's text and whether it is drawn as an underlined heading; the
     * one-argument constructor gives a plain line.
     */
    public static class CreditsLine {
        private final String text;
        private final boolean underline;

        public CreditsLine(String text) {
            this.text = text;
            underline = false;
        }

        public CreditsLine(String text, boolean underline) {
            this.text = text;
            this.underline = underline;
        }

        public String getText() {
            return text;
        }

        public boolean isUnderline() {
            return underline;
        }
    }
}
