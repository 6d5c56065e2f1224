/*
 * Imports PKCS#12 files through the Importar button, the file choice window and the results
 * window, and checks the outcome in the results text and in the reloaded list. Each test starts
 * with an empty token and a new main window. Each ends by disposing every open window, including
 * any file choice window, results window or dialog left behind. The helpers follow the import's
 * order: load, then chooseFile for the file and its password, then result for the card PIN and the
 * result text, then keyTypeOf for the imported certificate's key type.
 */
package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obveren.pkcs11helper.ResultsFrame;

/** A PKCS#12 file imported through SelectFile and ResultsFrame onto the stand-in token. */
class ImportJobTest {

    MainGestor frame;

    @BeforeEach
    void openWindow() throws Exception {
        // An empty keyed array writes no objects, so the card starts with no certificates.
        Fixtures.token(new X509Certificate[0]);
        onEdt(() -> {
            frame = new MainGestor();
            frame.setVisible(true);
        });
    }

    @AfterEach
    void closeWindows() {
        onEdt(() -> {
            // Disposes every window, not only the main one, so a failed test cannot leave behind a
            // dialog that a later test finds by its title.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    void load() {
        click(named(frame, JButton.class, "Cargar"));
        // A filled list counts as loaded once it is enabled. An empty card shows its message as
        // the only entry instead, and that also counts as loaded.
        waitFor(() -> !entries(frame).isEmpty() && all(frame, JList.class).get(0).isEnabled()
                || entries(frame).equals(List.of("La tarjeta no contiene certificados")), 30000);
    }

    /** Import button, Examine, the file, Next and the file's password: the SelectFile window. */
    SelectFile chooseFile(Path p12, String password) {
        click(named(frame, JButton.class, "Importar"));
        SelectFile selectFile = (SelectFile) window(w -> w instanceof SelectFile);
        chooseFile(selectFile, p12, password);
        return selectFile;
    }

    /** Examine, the file, Next and the file's password, in the SelectFile window given. */
    void chooseFile(SelectFile selectFile, Path p12, String password) {
        click(named(selectFile, JButton.class, "Examinar"));
        // The file chooser sits in its own window, found as the one that contains a JFileChooser.
        JFileChooser chooser = all((Window) window(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
        onEdt(() -> {
            // Selects and approves the file on the event thread, as the user would.
            chooser.setSelectedFile(p12.toFile());
            chooser.approveSelection();
        });
        JButton next = named(selectFile, JButton.class, "Siguiente");
        // Next is enabled only once a file is chosen, so waiting for it makes the click come after
        // the choice.
        waitFor(next::isEnabled, 10000);
        click(next);
        // The file's password dialog opens after Next.
        password("Contraseña", password, "Aceptar");
    }

    /** Through the PIN to the result that ResultsFrame shows. */
    ResultsFrame result() {
        ResultsFrame results = (ResultsFrame) window(w -> w instanceof ResultsFrame);
        // The results window is already open when the PIN is asked. Its text area fills once the
        // import finishes.
        password("PIN de la tarjeta", Fixtures.PIN, "Aceptar");
        waitFor(() -> !all(results, JTextArea.class).get(0).getText().isEmpty(), 30000);
        return results;
    }

    String text(ResultsFrame results) {
        return all(results, JTextArea.class).get(0).getText();
    }

    String keyTypeOf(String label) {
        waitFor(() -> entries(frame).contains(label), 30000);
        int index = entries(frame).indexOf(label);
        onEdt(() -> all(frame, JList.class).get(0).setSelectedIndex(index));
        // Field 3 is the key type, following the details order: end, start, status, key type.
        return waitFor(() -> all(frame, JTextField.class).get(3).getText(), 10000);
    }

    @Test
    void importBeforeALoadAsksForTheLoad() {
        click(named(frame, JButton.class, "Importar"));
        // Nothing has been loaded in this window yet, and the import is refused with this message.
        assertEquals("Cargue primero los certificados de la tarjeta", answerMessage());
    }

    @Test
    void tenCertificatesOnTheCardRefuseTheImport() throws Exception {
        X509Certificate[] ten = new X509Certificate[10];
        // The same certificate ten times gives ten entries, and that count is what the program
        // refuses to import beyond.
        Arrays.fill(ten, Fixtures.certificate(Fixtures.p12("Hugo Lleno", "RSA", "-1d")));
        // Rewrites the token set up in openWindow before the load reads it.
        Fixtures.token(ten);
        load();
        assertEquals(10, entries(frame).size());
        click(named(frame, JButton.class, "Importar"));
        assertEquals("La tarjeta tiene diez certificados: borre alguno antes de importar", answerMessage());
    }

    @Test
    void rsaFileIsImportedOnceAndFinishLeavesTheMainWindow() throws Exception {
        Path p12 = Fixtures.p12("Elena Rsa", "RSA", "-1d");
        load();
        SelectFile selectFile = chooseFile(p12, Fixtures.P12_PASSWORD);
        ResultsFrame results = result();
        assertEquals("El certificado y sus claves se han importado correctamente", text(results));
        // After a successful import Back is disabled, leaving only Finish.
        assertFalse(named(results, JButton.class, "Atrás").isEnabled());
        // Finish disposes both the results window and its parent, the file choice window, which
        // leaves the main window showing.
        press(results, "Finalizar");
        waitFor(() -> !results.isDisplayable() && !selectFile.isDisplayable(), 10000);
        assertTrue(frame.isShowing());
        assertEquals("CKK_RSA", keyTypeOf("Elena Rsa"));

        // Importing the same file again is refused before any PIN dialog, so no PIN is answered
        // here.
        SelectFile again = chooseFile(p12, Fixtures.P12_PASSWORD);
        ResultsFrame refused = (ResultsFrame) window(w -> w instanceof ResultsFrame);
        waitFor(() -> !text(refused).isEmpty(), 30000);
        assertEquals("El certificado ya está en la tarjeta", text(refused));
        // Back disposes the results window and shows its parent again.
        press(refused, "Atrás");
        waitFor(again::isShowing, 10000);
        load();
        // The refused import left the token with its single certificate.
        assertEquals(List.of("Elena Rsa"), entries(frame));
    }

    @Test
    void ecFileIsImportedWithItsKeyType() throws Exception {
        Path p12 = Fixtures.p12("Fabio Ec", "EC", "-1d");
        load();
        chooseFile(p12, Fixtures.P12_PASSWORD);
        assertEquals("El certificado y sus claves se han importado correctamente", text(result()));
        // An EC key is shown with the PKCS#11 type name CKK_ECDSA.
        assertEquals("CKK_ECDSA", keyTypeOf("Fabio Ec"));
    }

    @Test
    void wrongFilePasswordKeepsSelectFileOpen() throws Exception {
        Path p12 = Fixtures.p12("Gema Clave", "RSA", "-1d");
        load();
        SelectFile selectFile = chooseFile(p12, "equivocada");
        // The error comes in a message box, and the file choice window stays open for another try.
        assertEquals("Contraseña incorrecta o fichero dañado", answerMessage());
        assertTrue(selectFile.isShowing());

        // Next again: the file password dialog counts the text that typing over a selection leaves
        click(named(selectFile, JButton.class, "Siguiente"));
        Window dialog = dialog("Contraseña");
        // Typing x over positions 1 to 9 of secreto12 leaves sx, two characters, which must keep
        // Aceptar disabled.
        typeOver(all(dialog, JPasswordField.class).get(0), "secreto12", 1, 9, "x");
        assertFalse(named(dialog, JButton.class, "Aceptar").isEnabled(), "2 characters are no file password");
        press(dialog, "Cancelar");
        // Cancelling shows a message, which is read and closed here.
        answerMessage();
    }

    @Test
    void nextBeforeAFileIsChosenDoesNothing() {
        load();
        click(named(frame, JButton.class, "Importar"));
        SelectFile selectFile = (SelectFile) window(w -> w instanceof SelectFile);
        JButton next = named(selectFile, JButton.class, "Siguiente");
        // Next stays disabled until a file is chosen.
        assertFalse(next.isEnabled());
        click(next);
        // Gives a wrongly started import time to open a window before the check.
        sleep(1500);
        // Any showing window other than these two would mean the click started the import.
        onEdt(() -> assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w != frame && w != selectFile),
                "a click on the disabled Next started the import"));
    }

    @Test
    void rsaFileAfterACancelledEcFileInTheSameWindowTakesTheRsaKeys() throws Exception {
        Path ec = Fixtures.p12("Ines Ec", "EC", "-1d");
        Path rsa = Fixtures.p12("Juan Rsa", "RSA", "-1d");
        load();
        SelectFile selectFile = chooseFile(ec, Fixtures.P12_PASSWORD);
        ResultsFrame cancelled = (ResultsFrame) window(w -> w instanceof ResultsFrame);
        // Cancelling the PIN ends this import, and the results window reports it.
        password("PIN de la tarjeta", "", "Cancelar");
        waitFor(() -> text(cancelled).equals("Operación cancelada por el usuario"), 30000);
        press(cancelled, "Atrás");
        waitFor(selectFile::isShowing, 10000);
        // Reuses the same file choice window. The key type check below shows that the RSA key, not
        // the cancelled EC one, reached the card.
        chooseFile(selectFile, rsa, Fixtures.P12_PASSWORD);
        assertEquals("El certificado y sus claves se han importado correctamente", text(result()));
        assertEquals("CKK_RSA", keyTypeOf("Juan Rsa"));
    }

    @Test
    void keyWithAnotherPasswordThanTheFileIsRefusedBeforeTheCard() throws Exception {
        Path p12 = Fixtures.p12("Luis Otraclave", "RSA", "-1d");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new java.io.FileInputStream(p12.toFile()), Fixtures.P12_PASSWORD.toCharArray());
        String alias = store.aliases().nextElement();
        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        // The key goes into a new store under the password otra while the store keeps the file
        // password, so the file opens but its key does not.
        other.setKeyEntry(alias, store.getKey(alias, Fixtures.P12_PASSWORD.toCharArray()), "otra".toCharArray(),
                store.getCertificateChain(alias));
        try (FileOutputStream out = new FileOutputStream(p12.toFile())) {
            other.store(out, Fixtures.P12_PASSWORD.toCharArray());
        }
        load();
        chooseFile(p12, Fixtures.P12_PASSWORD);
        ResultsFrame results = (ResultsFrame) window(w -> w instanceof ResultsFrame);
        waitFor(() -> !text(results).isEmpty(), 30000);
        // The failure is shown in the results window, before any PIN dialog.
        assertEquals("Contraseña incorrecta o fichero dañado", text(results));
        load();
        // Nothing was written to the card.
        assertEquals(List.of("La tarjeta no contiene certificados"), entries(frame));
    }
}
