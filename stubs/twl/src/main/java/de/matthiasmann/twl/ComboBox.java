// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

import de.matthiasmann.twl.model.AbstractListModel;

/**
 * Shows the selected entry of a list model (its toString) on a button; a click opens a list of
 * all entries below it, and choosing one selects it and runs the callbacks.
 */
public class ComboBox<T> extends Widget {

    private static final Color LIST_BACKGROUND =
            new Color((byte) 0x20, (byte) 0x20, (byte) 0x28, (byte) 0xF0);

    private final Button button = new Button();
    private final List<Runnable> callbacks = new ArrayList<Runnable>();
    private AbstractListModel<T> model;
    private int selected = -1;

    public ComboBox() {
        setTheme("combobox");
        button.setAlignment(Alignment.LEFT);
        button.addCallback(new Runnable() {
            @Override
            public void run() {
                openList();
            }
        });
        add(button);
    }

    public AbstractListModel<T> getModel() {
        return model;
    }

    public void setModel(AbstractListModel<T> model) {
        this.model = model;
        if (model == null || selected >= model.getNumEntries()) {
            selected = -1;
        }
        updateText();
    }

    /** Index of the selected entry, -1 if none. */
    public int getSelected() {
        return selected;
    }

    public void setSelected(int index) {
        // An index outside the entries quietly selects nothing here, while TWL's ComboBox hands it
        // to its ListBox, which throws IllegalArgumentException for anything below -1 or past the
        // last entry.
        selected = model != null && index >= 0 && index < model.getNumEntries() ? index : -1;
        updateText();
    }

    /** Runs when the user chooses an entry. */
    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    private void updateText() {
        Object entry = selected >= 0 ? model.getEntry(selected) : null;
        button.setText(entry == null ? "" : entry.toString());
        button.setTooltipContent(selected >= 0 ? model.getEntryTooltip(selected) : null);
    }

    private void choose(int index) {
        if (index != selected) {
            setSelected(index);
            for (Runnable cb : new ArrayList<Runnable>(callbacks)) {
                cb.run();
            }
        }
    }

    /** Opens the entry list below the box (above it if there is no room below). */
    private void openList() {
        if (model == null || model.getNumEntries() == 0) {
            return;
        }
        ListPopup popup = new ListPopup();
        if (!popup.openPopup()) {
            return;
        }
        GUI gui = getGUI();
        int below = gui.getInnerY() + gui.getInnerHeight() - getBottom();
        int above = getY() - gui.getInnerY();
        int height = popup.getPreferredHeight();
        if (height > below && above > below) {
            height = Math.min(height, above);
            popup.setPosition(getX(), getY() - height);
        } else {
            height = Math.min(height, below);
            popup.setPosition(getX(), getBottom());
        }
        popup.setSize(Math.max(getWidth(), popup.getPreferredWidth()), height);
    }

    @Override
    public int getPreferredInnerWidth() {
        return button.getPreferredWidth();
    }

    @Override
    public int getPreferredInnerHeight() {
        return button.getPreferredHeight();
    }

    @Override
    protected void layout() {
        button.setPosition(getInnerX(), getInnerY());
        button.setSize(getInnerWidth(), getInnerHeight());
    }

    /** The list of entries: one button per entry in a vertically scrolling pane. */
    private final class ListPopup extends PopupWindow {

        private final Widget list = new Widget() {
            @Override
            public int getPreferredInnerWidth() {
                int w = 0;
                for (int i = 0; i < getNumChildren(); i++) {
                    w = Math.max(w, getChild(i).getPreferredWidth());
                }
                return w;
            }

            @Override
            public int getPreferredInnerHeight() {
                int h = 0;
                for (int i = 0; i < getNumChildren(); i++) {
                    h += getChild(i).getPreferredHeight();
                }
                return h;
            }

            @Override
            protected void layout() {
                int y = getInnerY();
                for (int i = 0; i < getNumChildren(); i++) {
                    Widget item = getChild(i);
                    int h = item.getPreferredHeight();
                    item.setPosition(getInnerX(), y);
                    item.setSize(getInnerWidth(), h);
                    y += h;
                }
            }
        };
        private final ScrollPane scrollPane = new ScrollPane(list);

        ListPopup() {
            super(ComboBox.this);
            setTheme("comboboxPopup");
            for (int i = 0; i < model.getNumEntries(); i++) {
                final int index = i;
                Object entry = model.getEntry(i);
                Button item = new Button(entry == null ? "" : entry.toString());
                item.setAlignment(Alignment.LEFT);
                item.setTooltipContent(model.getEntryTooltip(i));
                item.getModel().setSelected(i == selected);
                item.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        closePopup();
                        choose(index);
                    }
                });
                list.add(item);
            }
            scrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
            add(scrollPane);
        }

        @Override
        public int getPreferredInnerWidth() {
            return scrollPane.getPreferredWidth();
        }

        @Override
        public int getPreferredInnerHeight() {
            return scrollPane.getPreferredHeight();
        }

        @Override
        protected void layout() {
            scrollPane.setPosition(getInnerX(), getInnerY());
            scrollPane.setSize(getInnerWidth(), getInnerHeight());
        }

        /** An opaque ground under the theme's background, so the list hides what lies below. */
        @Override
        protected void paintBackground(GUI gui) {
            gui.getRenderer().fillRect(getX(), getY(), getWidth(), getHeight(), LIST_BACKGROUND);
            super.paintBackground(gui);
        }
    }
}
