/*
 * Drives the fleet window FrmInicioFichas end to end, from the JVM's working folder. Before all
 * tests, the example jar is copied into an api-segunda folder, so the window finds two API
 * folders. Before each test, apis-config is emptied and the test writes its own properties files,
 * with JMX port 9091 for api-ejemplo and 9092 for api-segunda. Helpers open the window on the
 * event thread, find components by text, tooltip or layout, click them, and poll with esperar
 * while the APIs run as real child processes. After each test, every ficha's API is stopped and
 * all windows are disposed.
 */
package aplicacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pruebas.UtilPruebas.alAparecer;
import static pruebas.UtilPruebas.buscar;
import static pruebas.UtilPruebas.contar;
import static pruebas.UtilPruebas.dialogo;
import static pruebas.UtilPruebas.enEdt;
import static pruebas.UtilPruebas.esperar;
import static pruebas.UtilPruebas.jarEjemplo;
import static pruebas.UtilPruebas.leer;
import static pruebas.UtilPruebas.opcionMenu;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import monitoreo.ApiEstado;
import monitoreo.JmxMonitor;
import ui.FichaApiPanel;
import ui.WrapLayout;

/** Pantalla de flota sobre target/ (junto a target/classes), con api-ejemplo y una copia api-segunda. */
class FrmInicioFichasTest {

    /**
     * The working folder; apis-config, the api-segunda folder, logs and heapdumps are all resolved
     * against it.
     */
    private static final Path BASE = Paths.get("").toAbsolutePath();
    private static final Path CONFIG = BASE.resolve("apis-config");
    private static final Path SEGUNDA = BASE.resolve("api-segunda");
    private FrmInicioFichas frm;

    @BeforeAll
    static void crearSegundaApi() throws IOException {
        // createDirectories and REPLACE_EXISTING let a rerun reuse a folder and jar left by an
        // earlier run.
        Files.createDirectories(SEGUNDA);
        Files.copy(jarEjemplo().toPath(), SEGUNDA.resolve("api-segunda.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterAll
    static void borrarSegundaApi() throws IOException {
        borrar(SEGUNDA);
    }

    @BeforeEach
    void limpiarConfig() throws IOException {
        // Starts every test with no properties, so ports, auto.start or memory settings from
        // another test do not carry over.
        borrar(CONFIG);
        Files.createDirectories(CONFIG);
    }

    @AfterEach
    void cerrar() {
        // frm stays null in a test that never opened the window, because JUnit makes a new
        // instance per test.
        if (frm != null) {
            // APIs are stopped before the windows go away; fichas() needs the grid to still exist.
            fichas().forEach(f -> f.getApi().detener());
            // Disposes every window in the JVM, including dialogs a test left open.
            enEdt(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
        }
    }

    private static void borrar(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order puts deeper paths before their parents, so files are deleted
                // before the folders that hold them.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Config de la API con su puerto fijo: 9091 api-ejemplo, 9092 api-segunda. */
    private static void config(String api, String... lineas) throws IOException {
        List<String> l = new ArrayList<>(List.of(lineas));
        // Files.write replaces any existing file, so each call defines the whole config for that
        // API.
        l.add("jmx.port=" + (api.equals("api-ejemplo") ? 9091 : 9092));
        Files.write(CONFIG.resolve(api + ".properties"), l);
    }

    /** Abre la flota y arranca api-ejemplo desde su ficha hasta el estado dado. */
    private ApiProcess iniciarEjemplo(ApiEstado estado, String... config) throws IOException {
        config("api-ejemplo", config);
        abrir();
        clic(ficha("api-ejemplo"), "Iniciar");
        esperarEstado("api-ejemplo", estado);
        return ficha("api-ejemplo").getApi();
    }

    private static Properties leerConfig(String nombre) throws IOException {
        Properties p = new Properties();
        try (var in = Files.newInputStream(CONFIG.resolve(nombre))) {
            p.load(in);
        }
        return p;
    }

    private void abrir() {
        // The window is created and shown on the event thread, as Swing requires.
        enEdt(() -> {
            frm = new FrmInicioFichas();
            frm.setVisible(true);
        });
    }

    private List<FichaApiPanel> fichas() {
        List<FichaApiPanel> l = new ArrayList<>();
        // Every child of the grid is cast to FichaApiPanel; the children are read on the event
        // thread.
        enEdt(() -> l.addAll(Stream.of(grid().getComponents()).map(c -> (FichaApiPanel) c).collect(Collectors.toList())));
        return l;
    }

    private JPanel grid() {
        // The grid is recognised as the panel laid out with WrapLayout.
        return buscar(frm, JPanel.class, p -> p.getLayout() instanceof WrapLayout);
    }

    private FichaApiPanel ficha(String api) {
        // Throws NoSuchElementException if no ficha has that API name.
        return fichas().stream().filter(f -> f.getApi().getApiName().equals(api)).findFirst().get();
    }

    private static <T extends Component> T en(Component raiz, Class<T> tipo, String texto) {
        // Matches a button's text, a label's text or any tooltip, so a button shown without text
        // can be found by its tooltip.
        return buscar(raiz, tipo, c -> texto.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText()
                : ((JLabel) c).getText()) || texto.equals(((JComponent) c).getToolTipText()));
    }

    private static void clic(Component raiz, String texto) {
        JButton b = en(raiz, JButton.class, texto);
        // The click is queued instead of awaited because it may open a modal dialog, which would
        // block an awaited call until the dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    private void menu(String api, String opcion) {
        JButton kebab = en(ficha(api), JButton.class, "Mas acciones");
        // The menu button is clicked and awaited first so the popup exists when opcionMenu looks
        // for the item; the item's click is queued because it may open a modal dialog.
        enEdt(kebab::doClick);
        SwingUtilities.invokeLater(opcionMenu(opcion)::doClick);
    }

    private void esperarEstado(String api, ApiEstado e) {
        // Requires both the model state and a label showing that state's text, so the ficha has
        // also been refreshed, within 40 s.
        esperar(api + " en " + e, 40000, () -> ficha(api).getApi().getEstado() == e
                && en(ficha(api), JLabel.class, e.etiqueta()) != null);
    }

    private static String logDelDia(String api) {
        return leer(BASE.resolve("logs").resolve(api + "_" + LocalDate.now() + ".txt"));
    }

    /** Abre la flota y arranca las dos APIs con "Iniciar todas". */
    private void iniciarTodas() throws IOException {
        config("api-ejemplo");
        config("api-segunda");
        abrir();
        // A window-level button, found anywhere in frm.
        clic(frm, "Iniciar todas");
        esperarEstado("api-ejemplo", ApiEstado.OK);
        esperarEstado("api-segunda", ApiEstado.OK);
    }

    private List<String> orden() {
        return fichas().stream().map(f -> f.getApi().getApiName()).collect(Collectors.toList());
    }

    private String totales() {
        String[] t = new String[1];
        // String.valueOf turns a null label text into "null", so labels without text do not throw.
        enEdt(() -> t[0] = buscar(frm, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Flota:")).getText());
        return t[0];
    }

    @Test
    void descubreUnaFichaPorCarpetaApiConJarYLeCreaSuConfig() throws IOException {
        // Two folders that must not produce a ficha: api-vacia has no jar, and otros holds a jar
        // but its name does not start with api-.
        Path sinJar = Files.createDirectories(BASE.resolve("api-vacia"));
        Path otra = Files.createDirectories(BASE.resolve("otros"));
        Files.copy(jarEjemplo().toPath(), otra.resolve("api-x.jar"), StandardCopyOption.REPLACE_EXISTING);
        try {
            abrir();
            // Sorted because the test does not fix the discovery order.
            assertEquals(List.of("api-ejemplo", "api-segunda"), orden().stream().sorted().collect(Collectors.toList()));
            // The config folder was emptied before the test, so these files were written by the
            // window when it opened.
            int p1 = Integer.parseInt(leerConfig("api-ejemplo.properties").getProperty("jmx.port"));
            int p2 = Integer.parseInt(leerConfig("api-segunda.properties").getProperty("jmx.port"));
            assertEquals(List.of(9091, 9092), Stream.of(p1, p2).sorted().collect(Collectors.toList()));
        } finally {
            borrar(sinJar);
            borrar(otra);
        }
    }

    @Test
    void iniciarDesdeLaFichaCorreConSusFlagsLogYMetricas() throws IOException {
        // heap.max.mb=64 must show up as -Xmx64m in the command line logged at start.
        ApiProcess api = iniciarEjemplo(ApiEstado.OK, "heap.max.mb=64", "extra.vm.args=-Dmb=20");
        assertTrue(api.tailLog(50).contains("-Xmx64m"));
        // 64 MiB is 67108864 bytes; the next check needs at least 20 MiB (20971520 bytes) used,
        // from -Dmb=20.
        assertTrue(api.ultimaMetrica().heapMaxBytes <= 64L * 1024 * 1024);
        assertTrue(api.ultimaMetrica().heapUsadoBytes >= 20L * 1024 * 1024);
        assertTrue(buscar(ficha("api-ejemplo"), JLabel.class, l -> String.valueOf(l.getText()).startsWith("Threads ")) != null);
        // (?s) lets .* span newlines; each line must look like [date time] [ERROR] api-ejemplo:
        // text, so stderr output is tagged ERROR in the daily log.
        esperar("lineas en el log diario", 10000, () -> logDelDia("api-ejemplo")
                .matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[ERROR\\] api-ejemplo: linea de prueba en stderr.*")
                && api.tailLog(50).contains("linea 1 "));
    }

    @Test
    void detenerDesdeLaFichaTerminaLaApi() throws IOException {
        iniciarEjemplo(ApiEstado.OK);
        clic(ficha("api-ejemplo"), "Detener");
        esperarEstado("api-ejemplo", ApiEstado.DETENIDA);
        // Opening a JMX connection on 9091 must fail, which proves the API's JVM is gone.
        assertThrows(IOException.class, () -> new JmxMonitor(9091));
        assertTrue(en(ficha("api-ejemplo"), JButton.class, "Iniciar").isEnabled());
    }

    @Test
    void reiniciarDesdeElMenuDeLaFicha() throws IOException {
        ApiProcess api = iniciarEjemplo(ApiEstado.OK);
        menu("api-ejemplo", "Reiniciar");
        // Two start banners in the last 100 lines and state OK again show a full stop and start
        // cycle.
        esperar("segundo arranque conectado", 40000,
                () -> contar(api.tailLog(100), "==== Iniciando") == 2 && api.getEstado() == ApiEstado.OK);
        assertTrue(api.tailLog(100).contains("==== Detenido api-ejemplo ===="));
    }

    @Test
    void iniciarReiniciarYDetenerTodas() throws IOException {
        iniciarTodas();
        // Registers the answer before the click, so the confirmation dialog titled Reiniciar is
        // answered YES as soon as it appears.
        alAparecer("Reiniciar", d -> buscar(d, JOptionPane.class, p -> true).setValue(JOptionPane.YES_OPTION));
        clic(frm, "Reiniciar todas");
        for (FichaApiPanel f : fichas()) {
            esperar("reinicio de " + f.getApi().getApiName(), 60000,
                    () -> contar(f.getApi().tailLog(100), "==== Iniciando") == 2 && f.getApi().jmx() != null);
        }
        clic(frm, "Detener todas");
        esperarEstado("api-ejemplo", ApiEstado.DETENIDA);
        esperarEstado("api-segunda", ApiEstado.DETENIDA);
    }

    @Test
    void muestreoVivoPintaEstadoYBordeSegunHeap() throws IOException {
        // Written before the window opens so sampling runs every second from the start.
        Files.write(CONFIG.resolve("global.properties"), List.of("sample.interval.ms=1000"));
        // 48 MB held in a 64 MB heap is the load at which the test expects ADVERTENCIA.
        ApiProcess api = iniciarEjemplo(ApiEstado.ADVERTENCIA, "heap.max.mb=64", "extra.vm.args=-Xmn2m -Dmb=48");
        int n = api.historial().size();
        // At one sample per second, two new samples should appear well within 5 s.
        esperar("nuevas muestras", 5000, () -> api.historial().size() >= n + 2);
        // The ficha border is a CompoundBorder whose outer LineBorder takes the state's color.
        LineBorder borde = (LineBorder) ((CompoundBorder) ficha("api-ejemplo").getBorder()).getOutsideBorder();
        assertEquals(ApiEstado.ADVERTENCIA.color(), borde.getLineColor());
        assertTrue(buscar(ficha("api-ejemplo"), JLabel.class, l -> String.valueOf(l.getText()).startsWith("Threads ")) != null);
    }

    @Test
    void filtroPorEstadoYBusquedaPorTerminos() throws IOException {
        config("api-segunda");
        iniciarEjemplo(ApiEstado.OK);
        @SuppressWarnings("unchecked")
        JComboBox<String> filtro = buscar(frm, JComboBox.class, c -> c.getItemCount() == 4 && "Todas".equals(c.getItemAt(0)));
        JTextField buscar = buscar(frm, JTextField.class, t -> t.getColumns() == 20);
        // Each case is filter index, search text and the expected visible names, sorted and
        // comma-joined; api-ejemplo runs and api-segunda is stopped. "EJEMPLO api" matching only
        // api-ejemplo shows that case is ignored and that every term must match.
        String[][] casos = { { "1", "", "api-ejemplo" }, { "2", "", "api-segunda" }, { "3", "", "" },
                { "0", "segunda", "api-segunda" }, { "0", "EJEMPLO api", "api-ejemplo" }, { "0", "", "api-ejemplo,api-segunda" } };
        for (String[] c : casos) {
            enEdt(() -> {
                filtro.setSelectedIndex(Integer.parseInt(c[0]));
                buscar.setText(c[1]);
            });
            List<String> visibles = new ArrayList<>();
            // Visibility is read on the event thread after the filter has been applied.
            enEdt(() -> fichas().stream().filter(Component::isVisible).map(f -> f.getApi().getApiName()).sorted()
                    .forEach(visibles::add));
            assertEquals(c[2], String.join(",", visibles), "filtro " + c[0] + " busqueda '" + c[1] + "'");
        }
    }

    @Test
    void intervaloDeRefrescoSeGuardaYAplicaEnseguida() throws IOException {
        ApiProcess api = iniciarEjemplo(ApiEstado.OK);
        @SuppressWarnings("unchecked")
        JComboBox<String> refresh = buscar(frm, JComboBox.class, c -> "1 segundo".equals(c.getItemAt(0)));
        // "3 segundos" is what the window selects when global.properties has no interval.
        assertEquals("3 segundos", refresh.getSelectedItem());
        int n = api.historial().size();
        enEdt(() -> refresh.setSelectedIndex(0));
        // Choosing the first item writes 1000 to global.properties right away.
        assertEquals("1000", leerConfig("global.properties").getProperty("sample.interval.ms"));
        // With the old 3 s interval at most one sample could arrive in 2.8 s, so two new samples
        // prove the new interval took effect at once.
        esperar("muestras cada segundo", 2800, () -> api.historial().size() >= n + 2);
    }

    @Test
    void totalesDeLaFlotaYAvisoDeSobreCompromiso() throws IOException {
        // The com.sun.management bean gives the physical RAM; dividing by 1048576 gives MiB.
        long ramMb = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalPhysicalMemorySize() / (1024 * 1024);
        // api-segunda asks for a heap equal to all physical RAM, so starting it pushes the fleet's
        // total maximum heap above the RAM.
        config("api-segunda", "heap.max.mb=" + ramMb);
        iniciarEjemplo(ApiEstado.OK, "heap.max.mb=64");
        esperar("totales con una corriendo", 3000, () -> totales()
                .matches("Flota: 2 APIs \u00B7 1 corriendo \u00B7 0 con problemas \u00B7 Heap usado \\d+/6\\d MB .*~516 MB / RAM "
                        + ramMb + " MB"));
        clic(ficha("api-segunda"), "Iniciar");
        // Once both run, the line must end with the over-commitment warning.
        esperar("aviso de sobre-compromiso", 5000, () -> totales().endsWith("SOBRE-COMPROMETIDO"));
    }

    @Test
    void ordenFallasPrimeroLuegoCorriendoPorHeapYDetenidasAlFinal() throws Exception {
        // -Dmb=30 makes api-ejemplo use more heap, so it sorts first once both are running.
        config("api-ejemplo", "extra.vm.args=-Dmb=30");
        config("api-segunda");
        abrir();
        // While both are stopped the order is by name.
        esperar("detenidas por nombre", 3000, () -> orden().equals(List.of("api-ejemplo", "api-segunda")));
        clic(ficha("api-segunda"), "Iniciar");
        // A running API sorts before a stopped one.
        esperar("corriendo antes que detenida", 40000, () -> orden().equals(List.of("api-segunda", "api-ejemplo")));
        clic(ficha("api-ejemplo"), "Iniciar");
        esperarEstado("api-ejemplo", ApiEstado.OK);
        esperar("mas heap primero", 5000, () -> orden().equals(List.of("api-ejemplo", "api-segunda")));
        // api-segunda cae sola: pasa arriba como falla.
        ProcessHandle.current().descendants().filter(h -> h.info().commandLine().orElse("").contains("api-segunda.jar"))
                .forEach(ProcessHandle::destroyForcibly);
        esperarEstado("api-segunda", ApiEstado.ERROR_PROCESO);
        esperar("falla primero", 5000, () -> orden().equals(List.of("api-segunda", "api-ejemplo")));
    }

    @Test
    void autoArranqueDeLasApisMarcadas() throws IOException {
        // Only api-ejemplo is marked, so only it should start when the window opens.
        config("api-ejemplo", "auto.start=true");
        config("api-segunda");
        abrir();
        esperarEstado("api-ejemplo", ApiEstado.OK);
        assertEquals(ApiEstado.DETENIDA, ficha("api-segunda").getApi().getEstado());
    }

    @Test
    void detalleMuestraLogMemoriaGcYThreads() throws IOException {
        iniciarEjemplo(ApiEstado.OK);
        clic(ficha("api-ejemplo"), "Detalle");
        // The detail dialog is found by its title.
        JDialog d = dialogo("Detalle - api-ejemplo");
        esperar("log, memoria y GC", 5000, () -> buscar(d, JTextArea.class, t -> t.getText().contains("==== Iniciando")) != null
                && buscar(d, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Heap ")) != null
                && buscar(d, JTable.class, t -> t.getRowCount() > 0) != null);
        JTextArea log = buscar(d, JTextArea.class, t -> t.getText().contains("==== Iniciando"));
        // After clearing the view, only lines written later may appear, so the start banner must
        // be gone.
        clic(d, "Limpiar vista");
        esperar("solo lineas nuevas", 5000, () -> log.getText().contains("linea ") && !log.getText().contains("Iniciando"));
        clic(d, "Capturar stack dump");
        // A thread dump lists the main thread as "main" in quotes.
        esperar("stack dump", 10000, () -> buscar(d, JTextArea.class, t -> t.getText().contains("\"main\"")) != null);
        assertTrue(buscar(d, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Threads: ")) != null);
    }

    @Test
    void topObjetosDesdeElMenuAbreLaPestanaYCaptura() throws IOException {
        iniciarEjemplo(ApiEstado.OK, "extra.vm.args=-Dmb=20");
        menu("api-ejemplo", "Top objetos (histo)");
        JDialog d = dialogo("Detalle - api-ejemplo");
        // Opening from this menu item must select the fifth tab, index 4.
        esperar("pestana Top Objetos", 5000, () -> buscar(d, JTabbedPane.class, t -> t.getSelectedIndex() == 4) != null);
        clic(d, "Capturar histograma (full GC)");
        esperar("histograma", 20000, () -> buscar(d, JTable.class,
                t -> t.getColumnCount() == 4 && t.getRowCount() == 50 && t.getValueAt(0, 1).toString().startsWith("[B")) != null);
    }

    @Test
    void dumpDeHeapDesdeElMenuEscribeElHprof() throws IOException {
        // Removed first so the check below only sees a file this test wrote.
        borrar(BASE.resolve("heapdumps"));
        iniciarEjemplo(ApiEstado.OK, "heap.max.mb=64");
        menu("api-ejemplo", "Dump de heap");
        JDialog d = dialogo("Heap dump");
        JOptionPane p = buscar(d, JOptionPane.class, x -> true);
        assertTrue(p.getMessage().toString().startsWith("Heap dump escrito en:"));
        enEdt(() -> p.setValue(JOptionPane.OK_OPTION));
        try (Stream<Path> s = Files.list(BASE.resolve("heapdumps"))) {
            // File names are the API name, eight digits, a dash and six digits, with the .hprof
            // extension.
            assertTrue(s.anyMatch(f -> f.getFileName().toString().matches("api-ejemplo-\\d{8}-\\d{6}\\.hprof")));
        }
        borrar(BASE.resolve("heapdumps"));
    }

    @Test
    void configurarMemoriaGuardaConAceptarYNoTocaConCancelar() throws IOException {
        config("api-ejemplo", "heap.max.mb=64");
        abrir();
        menu("api-ejemplo", "Configurar memoria...");
        JDialog d = dialogo("Configurar memoria - api-ejemplo");
        enEdt(() -> {
            List<JSpinner> spn = new ArrayList<>();
            // The predicate always returns false because add returns true, so buscar visits every
            // spinner and collects all seven in form order.
            buscar(d, JSpinner.class, s -> !spn.add(s));
            assertEquals(7, spn.size());
            // Index 1 is heap maximum and index 6 is thread stack in KB.
            spn.get(1).setValue(128);
            spn.get(6).setValue(1024);
            // The extra VM args field is the one with 20 columns.
            buscar(d, JTextField.class, t -> t.getColumns() == 20).setText("-Dmb=5");
        });
        clic(d, "Aceptar");
        // The ficha label shows the JMX port and the new Xmx once Aceptar has saved the config.
        esperar("ficha con el nuevo Xmx", 5000, () -> en(ficha("api-ejemplo"), JLabel.class, "JMX 9091  \u00b7  Xmx 128 MB") != null);
        Properties p = leerConfig("api-ejemplo.properties");
        assertEquals("128", p.getProperty("heap.max.mb"));
        assertEquals("1024", p.getProperty("thread.stack.kb"));
        assertEquals("-Dmb=5", p.getProperty("extra.vm.args"));

        menu("api-ejemplo", "Configurar memoria...");
        JDialog d2 = dialogo("Configurar memoria - api-ejemplo");
        // The first spinner is initial heap; 999 is set and then discarded by Cancelar.
        enEdt(() -> buscar(d2, JSpinner.class, s -> true).setValue(999));
        clic(d2, "Cancelar");
        esperar("dialogo cerrado", 5000, () -> !d2.isShowing());
        // The whole properties file must equal the one saved by Aceptar.
        assertEquals(leerConfig("api-ejemplo.properties"), p);

        clic(ficha("api-ejemplo"), "Iniciar");
        esperarEstado("api-ejemplo", ApiEstado.OK);
        // The logged command line must carry the saved values.
        assertTrue(ficha("api-ejemplo").getApi().tailLog(50).contains("-Xmx128m -XX:MaxMetaspaceSize=192m"));
        assertTrue(ficha("api-ejemplo").getApi().tailLog(50).contains("-Xss1024k"));
        // The cancelled 999 must not reach the start flags.
        assertFalse(ficha("api-ejemplo").getApi().tailLog(50).contains("-Xms999m"));
    }

    @Test
    void cerrarLaVentanaDetieneTodas() throws IOException {
        iniciarTodas();
        // Calls each listener's windowClosing directly on the event thread instead of closing the
        // window, so the assertions run right after the handlers return.
        WindowEvent cierre = new WindowEvent(frm, WindowEvent.WINDOW_CLOSING);
        enEdt(() -> {
            for (WindowListener l : frm.getWindowListeners()) {
                l.windowClosing(cierre);
            }
        });
        // Checked with no wait, so closing must stop every API before its handler returns.
        fichas().forEach(f -> assertEquals(ApiEstado.DETENIDA, f.getApi().getEstado()));
        // No JMX connection may remain on api-segunda's port.
        assertThrows(IOException.class, () -> new JmxMonitor(9092));
    }

    @Test
    void terminarElProcesoDelLanzadorDetieneSusApis() throws Exception {
        config("api-ejemplo", "auto.start=true");
        config("api-segunda");
        // The launcher runs as a separate JVM with the test classpath and shares this process's
        // console.
        Process lanzador = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "aplicacion.FrmInicioFichas").inheritIO().start();
        try {
            ProcessHandle[] api = new ProcessHandle[1];
            // auto.start=true makes the launcher start api-ejemplo by itself; the child process is
            // found by the jar in its command line.
            esperar("api iniciada por el lanzador", 30000, () -> (api[0] = lanzador.descendants()
                    .filter(h -> h.info().commandLine().orElse("").contains("api-ejemplo.jar")).findFirst().orElse(null)) != null);
            // A JMX connection is opened and closed at once just to learn that the API is ready.
            esperar("JMX de la api", 30000, () -> {
                try (JmxMonitor j = new JmxMonitor(9091)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // destroy asks for a normal termination, and the API child must then die within 20 s,
            // so the launcher's shutdown has to stop its APIs.
            lanzador.destroy();
            esperar("api detenida por el lanzador", 20000, () -> !api[0].isAlive());
        } finally {
            // Force-kills the launcher in case the test failed before it ended.
            lanzador.destroyForcibly();
        }
    }
}
