/*
 * Test helpers that drive live Swing windows from a test thread. waitFor polls a probe on the
 * event dispatch thread until the probe yields something other than null or false. window, dialog
 * and named build on waitFor to find showing windows and components by predicate, title or text.
 * all walks a component tree depth first, and textOf supplies the text that named matches against.
 * Reads and edits run through onEdt, which blocks until they finish, while press and click post
 * their events with invokeLater so that a modal dialog they open cannot block the caller.
 */
package com.obveren;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's real windows: finds them, clicks them, reads and answers their dialogs. */
final class SwingDriver {

    private SwingDriver() {
    }

    /**
     * Runs probe on the event thread about every 100 ms until it yields a value that is neither
     * null nor Boolean.FALSE, so a Boolean probe such as button::isEnabled returns TRUE once it
     * holds; a zero or negative millis throws at once without probing.
     */
    static <T> T waitFor(Supplier<T> probe, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AtomicReference<T> found = new AtomicReference<>();
            onEdt(() -> found.set(probe.get()));
            if (found.get() != null && !Boolean.FALSE.equals(found.get())) {
                return found.get();
            }
            sleep(100);
        }
        throw new AssertionError("timed out waiting " + millis + " ms");
    }

    /**
     * Takes the first showing window, in Window.getWindows order, that match accepts, waiting up
     * to 30 seconds.
     */
    static Window window(Predicate<Window> match) {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            return null;
        }, 30000);
    }

    /** The message of the option pane that is showing, after answering it with value. */
    static String answer(Object value) {
        // The predicate already checks for JDialog, so the cast holds; any dialog holding an
        // option pane anywhere in its tree matches.
        JDialog dialog = (JDialog) window(w -> w instanceof JDialog && !all((Container) w, JOptionPane.class).isEmpty());
        AtomicReference<String> text = new AtomicReference<>();
        onEdt(() -> {
            JOptionPane pane = all(dialog, JOptionPane.class).get(0);
            text.set(String.valueOf(pane.getMessage()));
            // A pane shown through JOptionPane's show methods reacts to a new value by closing its
            // dialog and returning that value to its caller.
            pane.setValue(value);
        });
        return text.get();
    }

    static String answerMessage() {
        // OK_OPTION is 0, the value a message dialog's OK button produces.
        return answer(JOptionPane.OK_OPTION);
    }

    /** The dialog titled title, once it shows. */
    static Window dialog(String title) {
        return window(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
    }

    /** Types the text into the password dialog titled title, then presses its button. */
    static void password(String title, String text, String button) {
        Window dialog = dialog(title);
        // Every password field in the dialog gets the same text.
        onEdt(() -> all((Container) dialog, JPasswordField.class).forEach(f -> f.setText(text)));
        press(dialog, button);
    }

    /** Sets the field's text, then types typed over the characters from start to end. */
    static void typeOver(JPasswordField field, String text, int start, int end, String typed) {
        onEdt(() -> {
            field.setText(text);
            field.select(start, end);
            field.replaceSelection(typed);
        });
    }

    /** A press of a button that listens for actions, sent later on the event thread. */
    static void press(Container root, String text) {
        AbstractButton button = named(root, AbstractButton.class, text);
        // named has already waited up to 10 seconds for the button's text to appear; this waits up
        // to 10 more for the button to become enabled.
        waitFor(button::isEnabled, 10000);
        // invokeAndWait here would block the test until any modal dialog the click opens is
        // closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The entries of the first list in root. */
    static List<String> entries(Container root) {
        List<String> entries = new ArrayList<>();
        onEdt(() -> {
            // When root holds no list, this throws, and onEdt reports it as an AssertionError.
            ListModel<?> model = all(root, JList.class).get(0).getModel();
            for (int i = 0; i < model.getSize(); i++) {
                entries.add(String.valueOf(model.getElementAt(i)));
            }
        });
        return entries;
    }

    /**
     * Pre-order and depth first, so a parent comes before its children; a match that is itself a
     * container is searched too.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static <T extends Component> T named(Container root, Class<T> type, String text) {
        return waitFor(() -> {
            for (T c : all(root, type)) {
                // Other component types get null from textOf and never match, since text is the
                // receiver of equals.
                if (text.equals(textOf(c))) {
                    return c;
                }
            }
            return null;
        }, 10000);
    }

    static String textOf(Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        if (c instanceof JLabel) {
            return ((JLabel) c).getText();
        }
        return c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
    }

    /** A click as the program listens for it (mouseClicked), sent later on the event thread. */
    static void click(Component c) {
        SwingUtilities.invokeLater(() -> {
            // One click of the left button at (5, 5) with no modifiers, dispatched straight to the
            // component's listeners.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    static void onEdt(Runnable r) {
        try {
            // invokeAndWait throws when called on the event thread, so that case runs r directly.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by r, becomes an AssertionError that wraps it,
            // so the test fails with it as the cause.
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; waitFor then keeps polling until its deadline, because
            // each later sleep ends at once.
            Thread.currentThread().interrupt();
        }
    }
}
