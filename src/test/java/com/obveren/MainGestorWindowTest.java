/*
 * Checks the window that main opens and the about box behind its first menu. It also checks that
 * Escape ends the program, running that test in a separate JVM so the program's exit cannot end
 * the test run.
 */
package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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

        // Clicking the first menu opens the about box directly. Its text ends with the version on
        // a line of its own.
        click(all(frame.getJMenuBar(), JMenu.class).get(0));
        String about = answerMessage();
        assertTrue(about.startsWith("Gestor de Certificados"), about);
        assertTrue(about.endsWith("\n1.4.0.8"), about);
    }

    @Test
    void escapeEndsTheProgram() throws Exception {
        // Uses the same JDK and classpath as the tests.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PressEscape.class.getName()).inheritIO().start();
        // The 30-second limit exceeds PressEscape's 20-second sleep, so a program that does not
        // end exits with 3 instead of timing out. Only exit value 0 shows that Escape ended it.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
    }

    /** The program in a JVM of its own, sent Escape; it ends with 3 if the program does not end. */
    static class PressEscape {
        public static void main(String[] args) {
            MainGestor.main(args);
            MainGestor frame = (MainGestor) window(w -> w instanceof MainGestor);
            // Sends a key press straight to the frame on the event thread.
            onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            sleep(20000);
            System.exit(3);
        }
    }
}
