package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 6 and 7 on the reader and card stand-ins (stubs/card.py in pcscd's vpcd readers). */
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
        new ProcessBuilder("pkill", "-f", "stubs/card.py").start().waitFor();
        cards.clear();
        waitForCards(0);
    }

    /** Puts a card (CERES, V5 or FOREIGN) in the reader of port 35963 + reader. */
    void insert(String atr, int reader) throws Exception {
        cards.add(new ProcessBuilder("/usr/bin/python3", "stubs/card.py", atr, String.valueOf(35963 + reader)).start());
        waitForCards(cards.size());
    }

    static void waitForCards(int count) {
        waitFor(() -> {
            try {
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

        insert("FOREIGN", 0);
        click(named(frame, JButton.class, "Desbloquear PIN"));
        assertEquals("No se ha encontrado ninguna tarjeta", answerMessage());
    }

    @Test
    void twoCardsAskForTheReaderAndCancellingIsReported() throws Exception {
        insert("CERES", 0);
        insert("CERES", 1);
        click(named(frame, JButton.class, "Cambiar PIN"));
        Window readers = window(w -> w instanceof JDialog && "Selección de lector".equals(((JDialog) w).getTitle()));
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

        // The card commands are kept blank (PLAN.md, hidden data): after the dialogs the run stops
        // with the program's general error.
        click(named(frame, JButton.class, "Cambiar PIN"));
        password("PIN de la tarjeta", Fixtures.PIN, "Aceptar");
        password("Contraseña", "5678", "Aceptar");
        assertEquals("Se ha producido un error", answerMessage());
    }

    @Test
    void typeFiveCardGivesTheSessionErrorOfTheSecureChannel() throws Exception {
        insert("V5", 0);
        click(named(frame, JButton.class, "Cambiar PIN"));
        assertEquals("No se ha podido abrir la sesión con la tarjeta", answerMessage());
    }
}
