// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** Shows the frames painted per second, counted over the last second. */
public class FPSCounter extends TextWidget {

    private long periodStart = System.currentTimeMillis();
    private int frames;

    public FPSCounter() {
        setTheme("fpscounter");
        setAlignment(Alignment.RIGHT);
        setCharSequence("FPS: --");
    }

    @Override
    public int getPreferredInnerWidth() {
        return getFont() == null ? 0 : getFont().computeTextWidth("FPS: 0000");
    }

    @Override
    protected void paintWidget(GUI gui) {
        frames++;
        long now = System.currentTimeMillis();
        if (now - periodStart >= 1000) {
            setCharSequence("FPS: " + (frames * 1000 / (now - periodStart)), false);
            periodStart = now;
            frames = 0;
        }
        super.paintWidget(gui);
    }
}
