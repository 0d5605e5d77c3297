/*
 * Tests the launcher window against the local PostgreSQL database by driving its Swing components
 * rather than calling its methods. Each test writes config.properties in the working folder and
 * opens the window off the test thread with abrir. It then reads the log text area and clicks
 * buttons by caption. cerrar disposes every window and deletes the file, so the next test starts
 * without one. Two tests swap the static database URLs in ValoresEstaticos and restore them in
 * finally, because later tests read the same fields.
 */
package aplicacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pruebas.UtilPruebas.alAparecer;
import static pruebas.UtilPruebas.buscar;
import static pruebas.UtilPruebas.enEdt;
import static pruebas.UtilPruebas.esperar;
import static pruebas.UtilPruebas.jarEjemplo;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lanzador de un solo jar contra el PostgreSQL local; config.properties en la carpeta de trabajo (target/). */
class FrmInicioTest {

    /**
     * Relative path, so it resolves against the process working folder, where the window writes
     * its example configuration.
     */
    private static final File CONFIG = new File("config.properties");
    /**
     * Set from the Swing thread inside abrir and read by the polling in esperar; it stays null
     * until the constructor returns.
     */
    private FrmInicio frm;

    @AfterEach
    void cerrar() {
        // Disposes all windows, stray dialogs included, on the Swing thread, so a modal dialog
        // left by one test does not block the next.
        enEdt(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
        CONFIG.delete();
    }

    /**
     * With no arguments no file is written at all, which is the missing-configuration case; each
     * argument becomes one line of the properties file.
     */
    private String abrir(String... config) throws IOException {
        CONFIG.delete();
        if (config.length > 0) {
            Files.write(CONFIG.toPath(), List.of(config));
        }
        // Si la conexion falla, FrmBase muestra un dialogo modal y el constructor no termina.
        SwingUtilities.invokeLater(() -> {
            // Created on the Swing thread through invokeLater, so the test thread can keep polling
            // even while a modal dialog blocks construction.
            frm = new FrmInicio(null, null);
            frm.setVisible(true);
        });
        // Waits up to 15 s; if an error dialog keeps the constructor running, frm stays null and
        // the wait fails with this message.
        esperar("ventana abierta sin dialogo de error", 15000, () -> frm != null);
        return log();
    }

    private String log() {
        // One-element array, so the lambda run on the Swing thread can hand the text back.
        String[] t = new String[1];
        // Takes the first text area in the window tree, since the predicate accepts any.
        enEdt(() -> t[0] = buscar(frm, JTextArea.class, a -> true).getText());
        return t[0];
    }

    private void clic(String texto) {
        // Matches the exact button caption; with no match buscar returns null and the click fails.
        enEdt(() -> buscar(frm, JButton.class, b -> texto.equals(b.getText())).doClick());
    }

    @Test
    void sinConfigEscribeElEjemploYLoAvisa() throws IOException {
        String log = abrir();
        assertTrue(log.contains("El archivo config.properties no existe. Creando archivo de ejemplo..."));
        // The file is read as ISO-8859-1, and the expected line has its colon escaped, the way
        // java.util.Properties writes one.
        assertTrue(Files.readString(CONFIG.toPath(), StandardCharsets.ISO_8859_1).contains("jar.path=C\\:/ruta/a/tu-aplicacion.jar"));
        assertEquals("EJECUCION APIS", frm.getTitle());
    }

    @Test
    void rutaVaciaOSinArchivoSeAvisaYNoInicia() throws IOException {
        assertTrue(abrir("jar.path=").contains("Error: La propiedad 'jar.path' no est\u00e1 definida en config.properties."));
        // The first window is disposed and frm reset, so the second abrir waits for a new window
        // instead of seeing the old one.
        enEdt(frm::dispose);
        frm = null;
        assertTrue(abrir("jar.path=/no/existe.jar").contains("Error: El archivo especificado en 'jar.path' no existe: /no/existe.jar"));
        // With an invalid path already reported, Iniciar only logs a refusal instead of starting
        // anything.
        clic("Iniciar");
        assertTrue(log().contains("No se puede iniciar la aplicaci\u00f3n: la ruta del JAR no es v\u00e1lida o no est\u00e1 definida."));
    }

    @Test
    void iniciarMuestraLasLineasConHoraYDetenerTerminaElJar() throws IOException {
        abrir("jar.path=" + jarEjemplo().getPath());
        AtomicBoolean fueraDelEdt = new AtomicBoolean();
        // The listener fires on each edit of the log document and records whether any edit came
        // from a thread other than the Swing thread.
        enEdt(() -> buscar(frm, JTextArea.class, a -> true).getDocument()
                .addUndoableEditListener(e -> {
                    if (!SwingUtilities.isEventDispatchThread()) fueraDelEdt.set(true);
                }));
        clic("Iniciar");
        // Each logged jar line must start with a bracketed timestamp in yyyy-MM-dd HH:mm:ss form,
        // followed by a space.
        String ts = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] ";
        // Standard output lines appear as they are, while standard error lines carry an [ERROR]
        // tag after the timestamp.
        esperar("lineas del jar", 10000, () -> log().matches("(?s).*" + ts + "api-ejemplo iniciada.*")
                && log().matches("(?s).*" + ts + "\\[ERROR\\] api-ejemplo: linea de prueba en stderr.*")
                && log().contains("linea 1 "));
        clic("Detener");
        assertTrue(log().contains("Aplicaci\u00f3n detenida."));
        // The child process is found by its command line among the test JVM's descendants; the
        // wait ends once none of them mentions the jar.
        esperar("jar terminado", 10000, () -> ProcessHandle.current().descendants()
                .noneMatch(h -> h.info().commandLine().orElse("").contains("api-ejemplo.jar")));
        assertFalse(fueraDelEdt.get(), "el log se escribio fuera del hilo de Swing");
    }

    @Test
    void sinBaseDeDatosMuestraElErrorYAbreIgual() throws IOException {
        String principal = ValoresEstaticos.url_db;
        String alternativa = ValoresEstaticos.url_db_alternativa;
        // Both URLs point at an address the tests expect to refuse connections, so neither the
        // main nor the alternative connection succeeds.
        ValoresEstaticos.url_db = ValoresEstaticos.url_db_alternativa = "jdbc:postgresql://127.0.0.1:1/db_log";
        try {
            // Registered before abrir because the error dialog is modal; pressing Aceptar lets the
            // constructor finish.
            alAparecer("Error", d -> buscar(d, JButton.class, b -> "Aceptar".equals(b.getText())).doClick());
            abrir("jar.path=" + jarEjemplo().getPath());
            assertTrue(frm.isShowing());
        } finally {
            ValoresEstaticos.url_db = principal;
            ValoresEstaticos.url_db_alternativa = alternativa;
        }
    }

    @Test
    void conexionUsaLaUrlAlternativaSiLaPrincipalNoResponde() {
        String principal = ValoresEstaticos.url_db;
        String alternativa = ValoresEstaticos.url_db_alternativa;
        try {
            // Uses the real URLs first: when the main URL answers, the map holds an empty error
            // string and isConexionLocal true.
            HashMap<String, Object> r = Aplicacion.conetarDB();
            assertEquals("", r.get("error"));
            assertEquals(true, r.get("isConexionLocal"));

            ValoresEstaticos.url_db = "jdbc:postgresql://127.0.0.1:1/db_log";
            // With only the main URL broken, the connection falls back to the alternative: no
            // error, a DBManager under "dbm", and isConexionLocal false.
            r = Aplicacion.conetarDB();
            assertEquals("", r.get("error"));
            assertEquals(false, r.get("isConexionLocal"));
            assertNotNull(r.get("dbm"));

            // Both URLs are now broken, so the error entry is non-empty and isConexionLocal stays
            // false.
            ValoresEstaticos.url_db_alternativa = ValoresEstaticos.url_db;
            r = Aplicacion.conetarDB();
            assertFalse(r.get("error").toString().isEmpty());
            assertEquals(false, r.get("isConexionLocal"));
        } finally {
            ValoresEstaticos.url_db = principal;
            ValoresEstaticos.url_db_alternativa = alternativa;
        }
    }
}
