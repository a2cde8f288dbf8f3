// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * A window shown above everything as a top-level child of the GUI. While it is open its owner
 * has the state {@link Widget#STATE_HAS_OPEN_POPUPS}. It closes on Escape and on a click
 * outside it when set to (both on by default). A modal popup (the default) blocks the mouse
 * and keys from the layers below; a non-modal one lets through what it does not handle. On
 * opening, its first edit field gets the keyboard focus.
 * Subclasses handle events in {@link #handleEventPopup(Event)}.
 */
public class PopupWindow extends Widget {

    private final Widget owner;
    private boolean closeOnClickedOutside = true;
    private boolean closeOnEscape = true;
    private boolean modal = true;

    public PopupWindow(Widget owner) {
        if (owner == null) {
            throw new NullPointerException("owner");
        }
        this.owner = owner;
    }

    public Widget getOwner() {
        return owner;
    }

    public boolean isOpen() {
        return parent instanceof GUI;
    }

    /** Opens the popup on top of the owner's GUI; false if the owner is not in a GUI. */
    public boolean openPopup() {
        GUI gui = owner.getGUI();
        if (gui == null) {
            return false;
        }
        if (parent != gui) {
            if (parent != null) {
                parent.removeChild(this);
            }
            gui.add(this);
        }
        owner.getAnimationState().setAnimationState(STATE_HAS_OPEN_POPUPS, true);
        Widget field = firstEditField(this);
        if (field != null) {
            field.requestKeyboardFocus();
        } else {
            requestKeyboardFocus();
        }
        return true;
    }

    /** The first visible edit field in the subtree (it gets the focus when the popup opens). */
    private static Widget firstEditField(Widget w) {
        for (int i = 0; i < w.getNumChildren(); i++) {
            Widget c = w.getChild(i);
            if (c.isVisible()) {
                Widget f = c instanceof EditField ? c : firstEditField(c);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Opens the popup at its preferred size in the middle of the screen. */
    public void openPopupCentered() {
        if (openPopup()) {
            GUI gui = getGUI();
            adjustSize();
            setPosition(gui.getInnerX() + (gui.getInnerWidth() - getWidth()) / 2,
                    gui.getInnerY() + (gui.getInnerHeight() - getHeight()) / 2);
        }
    }

    public void closePopup() {
        GUI gui = getGUI();
        if (gui != null && parent == gui) {
            gui.removeChild(this);
            boolean others = false;
            for (int i = 0; i < gui.getNumChildren(); i++) {
                Widget w = gui.getChild(i);
                if (w instanceof PopupWindow && ((PopupWindow) w).owner == owner) {
                    others = true;
                }
            }
            owner.getAnimationState().setAnimationState(STATE_HAS_OPEN_POPUPS, others);
        }
    }

    public boolean isCloseOnClickedOutside() {
        return closeOnClickedOutside;
    }

    public void setCloseOnClickedOutside(boolean closeOnClickedOutside) {
        this.closeOnClickedOutside = closeOnClickedOutside;
    }

    public boolean isCloseOnEscape() {
        return closeOnEscape;
    }

    public void setCloseOnEscape(boolean closeOnEscape) {
        this.closeOnEscape = closeOnEscape;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * Gives the event to {@link #handleEventPopup(Event)}; if that leaves it, Escape closes the
     * popup (when set), and a modal popup consumes the rest.
     */
    @Override
    protected final boolean handleEvent(Event evt) {
        if (handleEventPopup(evt)) {
            return true;
        }
        if (closeOnEscape && evt.getType() == Event.Type.KEY_PRESSED
                && evt.getKeyCode() == Event.KEY_ESCAPE) {
            closePopup();
            return true;
        }
        return modal;
    }

    /** The popup's event handling; by default the children's. Returns true if consumed. */
    protected boolean handleEventPopup(Event evt) {
        return super.handleEvent(evt);
    }
}
