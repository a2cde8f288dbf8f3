// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** A bar filled to a fraction (0..1) in the theme's "barColor". */
public class ProgressBar extends Widget {

    private float value;
    private Color barColor = new Color((byte) 0x60, (byte) 0x90, (byte) 0xd0, (byte) 0xff);

    public ProgressBar() {
        setTheme("progressbar");
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        Color c = themeInfo.getParameterValue("barColor", false, Color.class);
        if (c != null) {
            barColor = c;
        }
    }

    /** The bar has no image to give it a width, so it asks for a fixed one. */
    @Override
    public int getPreferredInnerWidth() {
        return 300;
    }

    @Override
    protected void paintWidget(GUI gui) {
        int w = Math.round(getInnerWidth() * value);
        if (w > 0) {
            gui.getRenderer().fillRect(getInnerX(), getInnerY(), w, getInnerHeight(), barColor);
        }
    }
}
