package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

class MainGestorWindowTest {

    @Test
    void mainOpensTheWindowAndTheMenuShowsTheAboutBox() {
        MainGestor.main(new String[0]);
        MainGestor frame = (MainGestor) window(w -> w instanceof MainGestor);
        assertEquals("Gestor de Certificados", frame.getTitle());
        named(frame, JButton.class, "Cargar");

        click(all(frame.getJMenuBar(), JMenu.class).get(0));
        String about = answerMessage();
        assertTrue(about.startsWith("Gestor de Certificados"), about);
        assertTrue(about.endsWith("\n1.4.0.8"), about);
    }
}
