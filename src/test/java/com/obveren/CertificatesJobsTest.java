/*
 * Drives the main window through loading the token's certificates, showing one certificate's
 * details and deleting one, using the token content that Fixtures.token writes before each test.
 * The four certificates are made once for the class. Each test then rewrites the token with three
 * keyed certificates and one unkeyed certificate, and opens a new window on the event thread that
 * is disposed afterwards. The helpers chain: load clicks Cargar and waits for an entry, select
 * waits until the detail fields show the label, and fields and statusIcon read what the window
 * then shows.
 */
package com.obveren;

import static com.obveren.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Load and list, details and delete on the stand-in token. */
class CertificatesJobsTest {

    static X509Certificate valid, expired, future, unkeyed;
    MainGestor frame;

    @BeforeAll
    static void certificates() throws Exception {
        // Each file's certificate is valid for 60 days from its start date. So -1d is valid now,
        // -90d ended 30 days ago and +30d starts in 30 days, which gives the three statuses the
        // details test expects.
        valid = Fixtures.certificate(Fixtures.p12("Ana Valida", "RSA", "-1d"));
        expired = Fixtures.certificate(Fixtures.p12("Berta Caducada", "RSA", "-90d"));
        future = Fixtures.certificate(Fixtures.p12("Carla Futura", "RSA", "+30d"));
        // This one is written to the token without a public key, so the list is expected to leave
        // it out.
        unkeyed = Fixtures.certificate(Fixtures.p12("Dora Sinclave", "RSA", "-1d"));
    }

    @BeforeEach
    void openWindow() throws Exception {
        Fixtures.token(new X509Certificate[] {valid, expired, future}, unkeyed);
        onEdt(() -> {
            frame = new MainGestor();
            frame.setVisible(true);
        });
    }

    @AfterEach
    void closeWindow() {
        onEdt(() -> frame.dispose());
    }

    List<String> listed() {
        return entries(frame);
    }

    /**
     * Returns the entries once expectedFirst appears. Status messages also arrive as entries,
     * which is how the Java version test waits for its message.
     */
    List<String> load(String expectedFirst) {
        click(named(frame, JButton.class, "Cargar"));
        waitFor(() -> listed().contains(expectedFirst), 30000);
        return listed();
    }

    void select(String label) {
        int index = listed().indexOf(label);
        // The index is taken before the event-thread call, and a label not in the list gives -1,
        // so the wait below can then not be met.
        onEdt(() -> all(frame, JList.class).get(0).setSelectedIndex(index));
        // The label text appears in both the issuer field and the label field, because the
        // certificates are self-signed and labelled with their CN.
        waitFor(() -> fields().contains(label), 10000);
    }

    /** The detail fields in the window's order: end, start, status, key type, ID, issuer, label. */
    List<String> fields() {
        List<String> texts = new ArrayList<>();
        // Reads the fields on the event thread in the window's component order, and the expected
        // list in the details test depends on that order.
        onEdt(() -> all(frame, JTextField.class).forEach(f -> texts.add(f.getText())));
        return texts;
    }

    String statusIcon() {
        // An ImageIcon built from a URL takes the URL text as its description, so the LED image's
        // resource path can be matched at its end.
        return waitFor(() -> all(frame, JLabel.class).stream().filter(l -> l.getIcon() instanceof ImageIcon)
                .map(l -> ((ImageIcon) l.getIcon()).getDescription()).filter(d -> d != null && d.contains("/Led"))
                .findFirst().orElse(null), 10000);
    }

    @Test
    void loadListsTheCertificatesThatHaveAPublicKeyAndShowsTheCardType() {
        List<String> entries = load("Ana Valida");
        // The three keyed certificates give three entries; the unkeyed one would make four.
        assertEquals(3, entries.size(), entries.toString());
        assertTrue(entries.containsAll(List.of("Ana Valida", "Berta Caducada", "Carla Futura")));
        waitFor(() -> all(frame, JLabel.class).stream().map(JLabel::getText)
                .anyMatch(t -> t != null && t.startsWith("Tipo de tarjeta: TARJETA")), 10000);
    }

    @Test
    void detailsShowTheSelectedCertificateAndItsStatus() {
        load("Ana Valida");
        SimpleDateFormat format = new SimpleDateFormat("dd / MM / yy (HH:mm:ss)");

        select("Ana Valida");
        // The ID field is the hex of the label's bytes because Fixtures writes the label's bytes
        // as the object ID. Both dates use the window's format.
        assertEquals(List.of(format.format(valid.getNotAfter()), format.format(valid.getNotBefore()), "Válido",
                "CKK_RSA", MainGestor.bytesToHex("Ana Valida".getBytes()), "Ana Valida", "Ana Valida"), fields());
        assertTrue(statusIcon().endsWith("/Resources/Ledon.png"));

        select("Berta Caducada");
        assertEquals("Caducado", fields().get(2));
        assertTrue(statusIcon().endsWith("/Resources/Ledred.png"));

        select("Carla Futura");
        assertEquals("Aún no válido", fields().get(2));
        assertTrue(statusIcon().endsWith("/Resources/Ledoff.png"));
    }

    /** Load, select label, delete, confirm, and answer the PIN dialog with pin and button. */
    void delete(String label, String pin, String button) {
        // Loads again on every call, because a failed delete leaves a message in place of the
        // list.
        load("Ana Valida");
        select(label);
        click(named(frame, JButton.class, "Borrar"));
        // Answers yes to the deletion question, which comes before the PIN dialog.
        answer(JOptionPane.YES_OPTION);
        password("PIN de la tarjeta", pin, button);
    }

    @Test
    void deleteWithThePinRemovesTheSelectedCertificate() {
        delete("Berta Caducada", Fixtures.PIN, "Aceptar");
        assertEquals("Certificado borrado correctamente", answerMessage());
        // Waits for the list to reload without the deleted entry before comparing. Sorting makes
        // the check independent of the token's order.
        waitFor(() -> listed().size() == 2, 30000);
        assertEquals(List.of("Ana Valida", "Carla Futura"), listed().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void deleteWithAWrongPinOrCancelledKeepsTheCertificate() {
        delete("Ana Valida", "9999", "Aceptar");
        // A wrong PIN replaces the list with the error message instead of deleting anything.
        waitFor(() -> listed().equals(List.of("PIN incorrecto")), 30000);

        delete("Ana Valida", "", "Cancelar");
        waitFor(() -> listed().equals(List.of("Operación cancelada por el usuario")), 30000);

        // Neither failed attempt removed anything, so all three keyed certificates remain.
        assertEquals(3, load("Ana Valida").size());
    }

    @Test
    void loadOnTheUnchangedJava17ShowsTheVirtualMachineMessage() {
        // JAVA_17 holds java.version as Fixtures first read it, before acceptedJava overwrote it,
        // so this load runs on the JVM's own version string.
        System.setProperty("java.version", Fixtures.JAVA_17);
        try {
            load("Versión de Java no soportada: use Java 8 o de la 11 a la 16");
        } finally {
            // Puts the accepted value back so that later tests in the same JVM load normally.
            Fixtures.acceptedJava();
        }
    }
}
