package com.obveren;

import static com.obveren.SwingDriver.*;

import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Run by its own surefire execution, on a SoftHSM folder that holds no initialised token. */
class ForeignTokenTest {

    @Test
    void loadWithNoTokenOfTheCardsTypeShowsTheNoCardMessage() {
        Fixtures.acceptedJava();
        MainGestor.main(new String[0]);
        MainGestor frame = (MainGestor) window(w -> w instanceof MainGestor);
        click(named(frame, JButton.class, "Cargar"));
        waitFor(() -> entries(frame).equals(List.of("No se ha encontrado ninguna tarjeta")), 30000);
    }
}
