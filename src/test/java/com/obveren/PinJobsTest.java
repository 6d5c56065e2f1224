/*
 * Runs the PIN change and PIN unblock buttons against cards that a Python script inserts into
 * numbered virtual readers, and reads them back through javax.smartcardio. Each test starts and
 * ends with every card process killed and the count of present cards back at zero. insert starts
 * one process per card and waits until the number of present cards matches the processes started.
 * Cards must therefore be added only through insert and cleared only with removeCards. The tests
 * cover the no-card message, the reader choice, the length checks in the PIN and PUK dialogs, and
 * the session error of a type 5 card.
 */
package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.text.DefaultEditorKit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PIN change and unblock on the reader and card stand-ins (stubs/card.py in pcscd's vpcd readers). */
class PinJobsTest {

    MainGestor frame;
    final List<Process> cards = new ArrayList<>();

    @BeforeEach
    void openWindow() throws Exception {
        removeCards();
        onEdt(() -> {
            frame = new MainGestor();
            frame.setVisible(true);
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        onEdt(() -> frame.dispose());
        removeCards();
    }

    void removeCards() throws Exception {
        // pkill -f matches the whole command line, so every card.py process stops whatever its
        // arguments are.
        new ProcessBuilder("pkill", "-f", "stubs/card.py").start().waitFor();
        // Emptied so that the next insert counts from zero.
        cards.clear();
        waitForCards(0);
    }

    /** Puts a card (CERES, V5 or FOREIGN) in the reader of port 35963 + reader. */
    void insert(String atr, int reader) throws Exception {
        // Reader 0 uses port 35963 and reader 1 uses port 35964.
        cards.add(new ProcessBuilder("/usr/bin/python3", "stubs/card.py", atr, String.valueOf(35963 + reader)).start());
        waitForCards(cards.size());
    }

    static void waitForCards(int count) {
        waitFor(() -> {
            try {
                // Counts only readers with a card present. An exception while listing them counts
                // as the target not yet reached.
                return TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT).size() == count;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
    }

    @Test
    void withNoCardOrAForeignCardOnlyTheNoCardMessage() throws Exception {
        click(named(frame, JButton.class, "Cambiar PIN"));
        assertEquals("No se ha encontrado ninguna tarjeta", answerMessage());

        // A card of an unknown type gets the same message as no card at all.
        insert("FOREIGN", 0);
        click(named(frame, JButton.class, "Desbloquear PIN"));
        assertEquals("No se ha encontrado ninguna tarjeta", answerMessage());
    }

    @Test
    void twoCardsAskForTheReaderAndCancellingIsReported() throws Exception {
        insert("CERES", 0);
        insert("CERES", 1);
        click(named(frame, JButton.class, "Cambiar PIN"));
        Window readers = dialog("Selección de lector");
        // The combo holds one entry per reader with a card.
        assertEquals(2, all(readers, JComboBox.class).get(0).getItemCount());
        press(readers, "Cancelar");
        assertEquals("Operación cancelada por el usuario", answerMessage());
    }

    @Test
    void oneCeresCardAsksForThePinOrThePuk() throws Exception {
        insert("CERES", 0);
        click(named(frame, JButton.class, "Cambiar PIN"));
        password("PIN de la tarjeta", "", "Cancelar");
        assertEquals("Operación cancelada por el usuario", answerMessage());

        click(named(frame, JButton.class, "Desbloquear PIN"));
        password("PUK de la tarjeta", "", "Cancelar");
        assertEquals("Operación cancelada por el usuario", answerMessage());

        // The card commands are kept blank in CeresCommand: after the dialogs the run stops
        // with the program's general error.
        click(named(frame, JButton.class, "Cambiar PIN"));
        password("PIN de la tarjeta", Fixtures.PIN, "Aceptar");
        // The new PIN is typed in the password dialog that follows the PIN.
        password("Contraseña", "5678", "Aceptar");
        assertEquals("Se ha producido un error", answerMessage());
    }

    /** The PIN dialogs count the text as an edit over a selection leaves it. */
    @Test
    void pinDialogsJudgeTheTextThatEditsLeave() throws Exception {
        insert("CERES", 0);
        click(named(frame, JButton.class, "Desbloquear PIN"));
        Window puk = dialog("PUK de la tarjeta");
        // Typing x over the first character keeps all 15 characters, which is still not a valid
        // PUK length.
        typeOver(all(puk, JPasswordField.class).get(0), "123456789012345", 0, 1, "x");
        assertFalse(named(puk, JButton.class, "Aceptar").isEnabled(), "15 characters are no PUK");
        press(puk, "Cancelar");
        answerMessage();

        click(named(frame, JButton.class, "Cambiar PIN"));
        Window pin = dialog("PIN de la tarjeta");
        JPasswordField field = all(pin, JPasswordField.class).get(0);
        JButton ok = named(pin, JButton.class, "Aceptar");
        // Replacing characters 2 to 10 of 1234567890 with x leaves 12x.
        typeOver(field, "1234567890", 2, 10, "x");
        assertFalse(ok.isEnabled(), "3 characters left after typing over 8");
        onEdt(() -> {
            // Cleared first so that the next setText starts from an empty field.
            field.setText("");
            field.setText("1234567890");
            // Deleting the same range leaves 12.
            delete(field, 2, 10);
        });
        assertFalse(ok.isEnabled(), "2 characters left after deleting 8");
        // Empties the field before the PIN is entered through the dialog.
        onEdt(() -> field.setText(""));
        password("PIN de la tarjeta", Fixtures.PIN, "Aceptar");

        Window confirm = dialog("Contraseña");
        List<JPasswordField> fields = all(confirm, JPasswordField.class);
        JButton confirmOk = named(confirm, JButton.class, "Aceptar");
        onEdt(() -> {
            fields.get(0).setText("123456");
            fields.get(1).setText("123456");
            // After the delete the confirmation holds 12, while the first field holds 123456.
            delete(fields.get(1), 2, 6);
        });
        assertFalse(confirmOk.isEnabled(), "2 confirmation characters left after deleting 4");
        // Typing x over characters 1 to 6 leaves 1x.
        typeOver(fields.get(1), "123456", 1, 6, "x");
        assertFalse(confirmOk.isEnabled(), "2 confirmation characters left after typing over 5");
        // Equal, then the first field edited: OK on the mismatch leaves the dialog open, and
        // closing it is a cancel.
        onEdt(() -> {
            // The confirmation is set first and the first field is changed after it, so the match
            // must also be judged after an edit to the first field.
            fields.get(1).setText("123456");
            fields.get(0).setText("123457");
            confirmOk.doClick();
        });
        assertTrue(confirm.isShowing(), "OK accepted different passwords");
        // Sends the close box event, which the program treats as a cancel.
        onEdt(() -> confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Operación cancelada por el usuario", answerMessage());
    }

    /** The Delete key on the characters from start to end. */
    static void delete(JPasswordField field, int start, int end) {
        // Selects the range so that deleteNextChar removes all of it, as the Delete key does on a
        // selection.
        field.select(start, end);
        field.getActionMap().get(DefaultEditorKit.deleteNextCharAction)
                .actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
    }

    @Test
    void typeFiveCardGivesTheSessionErrorOfTheSecureChannel() throws Exception {
        insert("V5", 0);
        // The session error message comes without any PIN dialog being answered first.
        click(named(frame, JButton.class, "Cambiar PIN"));
        assertEquals("No se ha podido abrir la sesión con la tarjeta", answerMessage());
    }
}
