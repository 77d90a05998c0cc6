package valravan.delayedproxy.ui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

/**
 * Helpers shared by the window's controls.
 */
public final class UIUtils {

    /**
     * A spinner's keyboard focus sits in its editor's text field (clicks on its arrows put it
     * there too), so the spinner's own isFocusOwner is not enough.
     *
     * @return true if the focus owner is the spinner or any component inside it
     */
    public static boolean isJSpinnerFocusOwner(final JSpinner spinner) {
        final Component focusOwner = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getFocusOwner();
        return focusOwner != null
                && SwingUtilities.isDescendingFrom(focusOwner, spinner);
    }
}
