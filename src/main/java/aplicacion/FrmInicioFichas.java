/*
 * Runs a Swing fleet console for API jars. It looks in the folder that holds the running code for
 * subfolders whose names contain "api", and in each it takes the first jar whose name contains
 * "api". It builds one ApiProcess per jar, keyed by the jar name without ".jar", and shows one
 * FichaApiPanel card per process in a wrapping grid. Cards call back through
 * FichaApiPanel.Acciones to start, stop, restart, configure, dump the heap or open a detail
 * dialog. A one-second Swing timer rebuilds the status-bar totals, applies the search and state
 * filter, and reorders the cards. The apis and fichas maps share the same keys, so discovery must
 * run before the cards are built, and both must run before sampling and the timer start.
 */
package aplicacion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitoreo.ApiConfig;
import monitoreo.ApiConfigStore;
import monitoreo.ApiEstado;
import monitoreo.MetricasSnapshot;
import monitoreo.MuestreoManager;

import ui.DlgConfigApi;
import ui.DlgDetalleApi;
import ui.FichaApiPanel;
import ui.WrapLayout;

/**
 * Pantalla principal de control de flota. Muestra una ficha (FichaApiPanel) por
 * cada API detectada junto al jar, en una cuadricula envolvente (WrapLayout).
 */
public class FrmInicioFichas extends JFrame implements FichaApiPanel.Acciones {

    // ---------- Paleta Material (fondo blanco) ----------
    private static final Color BG = new Color(250, 251, 252);
    private static final Color TEXTO = new Color(55, 71, 79);
    private static final Color TEXTO_DIM = new Color(120, 144, 156);

    /**
     * BTN_ROJO is also the status-bar text color while the over-commitment warning is shown.
     */
    private static final Color BTN_VERDE = new Color(46, 125, 50);
    private static final Color BTN_ROJO = new Color(198, 40, 40);
    private static final Color BTN_AZUL = new Color(21, 101, 192);

    // ---------- Estado ----------
    private final Map<String, ApiProcess> apis = new LinkedHashMap<>();
    /**
     * Every key here must also exist in apis, because the filtering step looks each card's key up
     * there and uses the result without a null check.
     */
    private final Map<String, FichaApiPanel> fichas = new LinkedHashMap<>();
    /**
     * Holds one detail dialog per API name; verDetalle replaces an entry once its dialog is no
     * longer displayable.
     */
    private final Map<String, DlgDetalleApi> detalles = new LinkedHashMap<>();
    /**
     * Holds the last card order applied to the grid. It starts empty, so the first timer tick lays
     * out the cards whenever at least one API exists.
     */
    private java.util.List<String> ordenFichasActual = new java.util.ArrayList<>();
    private ApiConfigStore store;
    private MuestreoManager muestreo;

    // ---------- UI ----------
    private final JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 12, 12));
    private final JTextField txtBuscar = new JTextField(20);
    /**
     * Indices 0 to 3 are read by pasaFiltro: 0 shows all, 1 running or starting, 2 stopped, 3 with
     * problems.
     */
    private final JComboBox<String> cboFiltro = new JComboBox<>(
            new String[] { "Todas", "Corriendo", "Detenidas", "Con problemas" });
    /**
     * The order of these entries must match intervaloAIndice and indiceAIntervalo, which convert
     * between an index and milliseconds.
     */
    private final JComboBox<String> cboRefresh = new JComboBox<>(
            new String[] { "1 segundo", "3 segundos", "5 segundos", "10 segundos" });
    private final JLabel lblTotales = new JLabel(" ");

    public FrmInicioFichas() {
        super("EJECUCION APIS");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1180, 760);

        getContentPane().setBackground(BG);
        try {
            // The icon is optional; if the resource is missing, the frame keeps the default icon
            // and loading errors are ignored.
            java.net.URL ico = getClass().getResource("/imagenes/Notification-32.png");
            if (ico != null) {
                setIconImage(new ImageIcon(ico).getImage());
            }
        } catch (Exception ignored) {
        }

        File baseDir = getBaseDir();
        // The store is rooted at the same base directory that is scanned for APIs, so per-API and
        // global settings are read from beside the jar.
        store = new ApiConfigStore(baseDir);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buildHeader(), BorderLayout.NORTH);

        grid.setBackground(BG);
        grid.setBorder(BorderFactory.createEmptyBorder(8, 14, 14, 14));
        JScrollPane sp = new JScrollPane(grid);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getViewport().setBackground(BG);
        getContentPane().add(sp, BorderLayout.CENTER);

        getContentPane().add(buildStatusBar(), BorderLayout.SOUTH);

        // Discovery and card building run only here, so API folders added later appear only after
        // the application restarts.
        descubrirApis(baseDir);
        construirFichas();

        // This selection is made before the listener below is attached. Otherwise it would save
        // the interval and call muestreo, which is still null at this point.
        cboRefresh.setSelectedIndex(intervaloAIndice(store.getSampleIntervalMs()));
        // The sampler gets a supplier over the live apis view, so it reads the current processes
        // each time it runs.
        muestreo = new MuestreoManager(apis::values, store.getSampleIntervalMs());
        muestreo.iniciar();
        cboRefresh.addActionListener(e -> {
            // For example, choosing index 2 gives 5000 ms, which is saved as the global setting
            // and applied to the running sampler.
            long ms = indiceAIntervalo(cboRefresh.getSelectedIndex());
            store.setSampleIntervalMs(ms);
            store.guardarGlobal();
            muestreo.cambiarIntervalo(ms);
        });

        // Refresco de totales, filtrado y orden por consumo cada 1s
        Timer ticUi = new Timer(1000, e -> {
            actualizarTotales();
            actualizarFiltrado();
            reordenarPorConsumo();
        });
        ticUi.start();

        // Auto-arranque opcional
        SwingUtilities.invokeLater(() -> {
            for (ApiProcess api : apis.values()) {
                if (api.getCfg().isAutoStart()) {
                    api.iniciar();
                }
            }
        });

        // On window close the APIs are stopped before EXIT_ON_CLOSE ends the JVM. The shutdown
        // hook then calls detenerTodas again, so stopping can happen twice.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                detenerTodas();
            }
        });
        // The hook also covers JVM exits that do not pass through the window. It runs on its own
        // thread, not the event thread.
        Runtime.getRuntime().addShutdownHook(new Thread(this::detenerTodas, "shutdown-apis"));

        setLocationRelativeTo(null);
    }

    // =====================================================================
    // Construccion de UI
    // =====================================================================

    private JPanel buildHeader() {
        // The header stacks two rows vertically: the title with the global action buttons, then
        // search, filter and refresh controls.
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(BG);
        header.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        // Fila 1: titulo + acciones globales
        JPanel row1 = new JPanel(new BorderLayout());
        row1.setOpaque(false);

        JLabel titulo = new JLabel("EJECUCION APIS");
        titulo.setFont(new Font("Segoe UI", Font.BOLD, 22));
        titulo.setForeground(TEXTO);
        row1.add(titulo, BorderLayout.WEST);

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        botones.setOpaque(false);
        botones.add(crearBoton("Iniciar todas", BTN_VERDE, e -> iniciarTodas()));
        botones.add(crearBoton("Detener todas", BTN_ROJO, e -> detenerTodas()));
        botones.add(crearBoton("Reiniciar todas", BTN_AZUL, e -> reiniciarTodas()));
        row1.add(botones, BorderLayout.EAST);
        header.add(row1);

        header.add(Box.createVerticalStrut(8));

        // Fila 2: busqueda + filtro + refresh
        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row2.setOpaque(false);

        JLabel lblBuscar = new JLabel("Buscar:");
        lblBuscar.setForeground(TEXTO_DIM);
        row2.add(lblBuscar);
        row2.add(txtBuscar);

        JLabel lblFiltro = new JLabel("Filtro:");
        lblFiltro.setForeground(TEXTO_DIM);
        row2.add(Box.createHorizontalStrut(8));
        row2.add(lblFiltro);
        row2.add(cboFiltro);

        JLabel lblRefresh = new JLabel("Refresh:");
        lblRefresh.setForeground(TEXTO_DIM);
        row2.add(Box.createHorizontalStrut(8));
        row2.add(lblRefresh);
        row2.add(cboRefresh);

        // The filter and search changes apply at once instead of waiting for the next timer tick.
        cboFiltro.addActionListener(e -> actualizarFiltrado());
        // All three document events refilter, so typing, deleting and attribute changes each
        // update card visibility immediately.
        txtBuscar.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                actualizarFiltrado();
            }

            public void removeUpdate(DocumentEvent e) {
                actualizarFiltrado();
            }

            public void changedUpdate(DocumentEvent e) {
                actualizarFiltrado();
            }
        });

        header.add(row2);
        return header;
    }

    private JPanel buildStatusBar() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(236, 239, 241));
        p.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
        lblTotales.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblTotales.setForeground(TEXTO);
        p.add(lblTotales, BorderLayout.WEST);
        return p;
    }

    /**
     * The button is made opaque so its background color is painted; without that, some look and
     * feels would draw it transparent.
     */
    private static JButton crearBoton(String texto, Color bg, ActionListener al) {
        JButton b = new JButton(texto);
        b.setFont(new Font("Segoe UI", Font.BOLD, 12));
        b.setBackground(bg);
        b.setForeground(Color.WHITE);
        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addActionListener(al);
        return b;
    }

    // =====================================================================
    // Descubrimiento y ciclo de vida
    // =====================================================================

    private File getBaseDir() {
        try {
            // The code-source location is the jar file when the app runs from a jar, so its parent
            // is the folder scanned for APIs. For example, /opt/flota/app.jar gives /opt/flota.
            // When the app runs from a classes folder, the parent of that folder is used.
            java.net.URL location = FrmInicioFichas.class.getProtectionDomain().getCodeSource().getLocation();
            Path jarPath = Paths.get(location.toURI());
            return jarPath.toFile().getParentFile();
        } catch (URISyntaxException e) {
            // Only a malformed URI falls back to the working directory; other exceptions propagate
            // out of the constructor.
            return new File(".");
        }
    }

    private void descubrirApis(File baseDir) {
        // When there is no usable base directory, an error dialog is shown and the grid stays
        // empty.
        if (baseDir == null || !baseDir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "No se pudo determinar el directorio base.", "Inicio",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The folder match ignores case, so "Ventas-API" qualifies. listFiles returns null on an
        // I/O error, which is handled just below.
        File[] dirs = baseDir.listFiles(f -> f.isDirectory() && f.getName().toLowerCase().contains("api"));
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            File jar = encontrarPrimerJar(dir);
            if (jar != null) {
                // The regex strips only a lowercase ".jar" suffix, so "ventas-api.jar" becomes
                // "ventas-api". If two folders yield the same name, the later put replaces the
                // earlier process.
                String apiName = jar.getName().replaceAll("\\.jar$", "");
                ApiConfig cfg = store.cargar(apiName);
                ApiProcess p = new ApiProcess(cfg, jar, baseDir);
                apis.put(apiName, p);
            }
        }
    }

    private File encontrarPrimerJar(File dir) {
        // The walk reaches depth 2: the folder itself, its children and its grandchildren. The
        // walk order is not sorted, so which jar counts as first depends on the file system. An
        // IOException yields null and skips the folder.
        try (Stream<Path> paths = Files.walk(dir.toPath(), 2)) {
            return paths.filter(p -> {
                String name = p.getFileName().toString().toLowerCase();
                return name.endsWith(".jar") && name.contains("api");
            }).map(Path::toFile).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Cards are added in apis insertion order; the first reorder tick replaces this order.
     */
    private void construirFichas() {
        for (ApiProcess api : apis.values()) {
            FichaApiPanel ficha = new FichaApiPanel(api, this);
            fichas.put(api.getApiName(), ficha);
            grid.add(ficha);
        }
        grid.revalidate();
        grid.repaint();
    }

    // =====================================================================
    // Filtrado
    // =====================================================================

    private void actualizarFiltrado() {
        // A card is shown only when it passes both the state filter and the token search. Hidden
        // cards stay in the grid, and reordering keeps their visibility flag.
        String q = txtBuscar.getText();
        int idx = cboFiltro.getSelectedIndex();
        for (Map.Entry<String, FichaApiPanel> e : fichas.entrySet()) {
            ApiProcess api = apis.get(e.getKey());
            boolean okFiltro = pasaFiltro(api, idx);
            boolean okQ = utilitarios.TextoBusqueda.coincidenTokens(q, api.getApiName());
            e.getValue().setVisible(okFiltro && okQ);
        }
        grid.revalidate();
        grid.repaint();
    }

    private boolean pasaFiltro(ApiProcess api, int idx) {
        ApiEstado e = api.getEstado();
        switch (idx) {
        case 1:
            // A starting API counts as running here, the same rule the totals use.
            return e.estaCorriendo() || e == ApiEstado.INICIANDO;
        case 2:
            return e == ApiEstado.DETENIDA;
        case 3:
            return e.tieneProblemas();
        default:
            return true;
        }
    }

    // =====================================================================
    // Totales de la flota
    // =====================================================================

    private void actualizarTotales() {
        int total = apis.size();
        int corriendo = 0;
        int problemas = 0;
        long usadoBytes = 0;
        long maxBytes = 0;
        // Huella estimada calculada solo sobre las APIs que corren: una API detenida
        // no aporta al aviso de RAM del sistema.
        long huellaCorriendoMb = 0;
        long huellaTotalMb = 0;
        // Each API adds to the running count and the problem count independently, so one API can
        // be counted in both.
        for (ApiProcess api : apis.values()) {
            huellaTotalMb += api.getCfg().huellaEstimadaMb();
            ApiEstado e = api.getEstado();
            if (e.estaCorriendo() || e == ApiEstado.INICIANDO) {
                corriendo++;
                huellaCorriendoMb += api.getCfg().huellaEstimadaMb();
            }
            if (e.tieneProblemas()) {
                problemas++;
            }
            MetricasSnapshot s = api.ultimaMetrica();
            // Heap figures are summed only for running or starting APIs that have a snapshot, so a
            // stopped API's last sample is ignored.
            if (s != null && (e.estaCorriendo() || e == ApiEstado.INICIANDO)) {
                usadoBytes += s.heapUsadoBytes;
                maxBytes += s.heapMaxBytes;
            }
        }
        long ramSistemaMb = ramFisicaSistemaMb();
        String warn = "";
        // The warning fires when the running footprint exceeds 85% of physical RAM. For example,
        // with 16000 MB of RAM the threshold is 13600 MB, so 14000 MB warns. When RAM is unknown,
        // the value is 0 and the warning is disabled.
        if (ramSistemaMb > 0 && huellaCorriendoMb > ramSistemaMb * 0.85) {
            warn = "  \u26A0 SOBRE-COMPROMETIDO";
        }
        lblTotales.setText(String.format(
                "Flota: %d APIs \u00B7 %d corriendo \u00B7 %d con problemas \u00B7 Heap usado %d/%d MB "
                        + "\u00B7 Huella estimada corriendo: ~%d MB / RAM %d MB%s",
                total, corriendo, problemas, MetricasSnapshot.mb(usadoBytes), MetricasSnapshot.mb(maxBytes),
                huellaCorriendoMb, ramSistemaMb, warn));
        lblTotales.setForeground(warn.isEmpty() ? TEXTO : BTN_ROJO);
    }

    // =====================================================================
    // Orden dinamico por consumo (heap usado) — APIs que mas comen, arriba
    // =====================================================================

    /** Recalcula el orden y re-coloca las fichas SOLO si el orden cambio (sin parpadeo). */
    private void reordenarPorConsumo() {
        java.util.List<ApiProcess> orden = new java.util.ArrayList<>(apis.values());
        orden.sort(this::compararPorConsumo);
        java.util.List<String> nuevoOrden = new java.util.ArrayList<>(orden.size());
        for (ApiProcess a : orden) {
            nuevoOrden.add(a.getApiName());
        }
        if (nuevoOrden.equals(ordenFichasActual)) {
            return;
        }
        // Removing and re-adding every card, hidden ones included, puts them back in the new order
        // without changing their visibility.
        grid.removeAll();
        for (String nombre : nuevoOrden) {
            FichaApiPanel f = fichas.get(nombre);
            if (f != null) {
                grid.add(f);
            }
        }
        ordenFichasActual = nuevoOrden;
        grid.revalidate();
        grid.repaint();
    }

    /** Tier: 0 = fallas (arriba, atencion inmediata) · 1 = corriendo (por consumo vivo) · 2 = detenidas (abajo). */
    private int compararPorConsumo(ApiProcess a, ApiProcess b) {
        int tA = tierDeOrden(a.getEstado());
        int tB = tierDeOrden(b.getEstado());
        if (tA != tB) {
            return Integer.compare(tA, tB); // fallas arriba, luego corriendo, luego detenidas
        }
        if (tA == 1) {
            // Dentro de "corriendo": el que consume MAS memoria bruta (heap usado) va primero.
            long heapA = a.ultimaMetrica() != null ? MetricasSnapshot.mb(a.ultimaMetrica().heapUsadoBytes) : 0;
            long heapB = b.ultimaMetrica() != null ? MetricasSnapshot.mb(b.ultimaMetrica().heapUsadoBytes) : 0;
            int byHeap = Long.compare(heapB, heapA); // mayor primero
            if (byHeap != 0) {
                return byHeap;
            }
        }
        return a.getApiName().compareToIgnoreCase(b.getApiName());
    }

    /**
     * Any state other than the six listed, including DETENIDA, lands in tier 2 at the bottom.
     */
    private static int tierDeOrden(ApiEstado e) {
        if (e == ApiEstado.COLGADA || e == ApiEstado.ERROR_PROCESO) {
            return 0;
        }
        if (e == ApiEstado.OK || e == ApiEstado.ADVERTENCIA || e == ApiEstado.CRITICA || e == ApiEstado.INICIANDO) {
            return 1;
        }
        return 2;
    }

    /**
     * RAM FISICA total del host en MB, no el heap. Via com.sun.management. 0 si no
     * se puede determinar.
     */
    private static long ramFisicaSistemaMb() {
        // Catching Throwable also covers JVMs where the com.sun.management class is missing. The
        // method then returns 0, which turns off the RAM warning.
        try {
            java.lang.management.OperatingSystemMXBean bean = java.lang.management.ManagementFactory
                    .getOperatingSystemMXBean();
            if (bean instanceof com.sun.management.OperatingSystemMXBean) {
                long bytes = ((com.sun.management.OperatingSystemMXBean) bean).getTotalPhysicalMemorySize();
                return MetricasSnapshot.mb(bytes);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Rounds up to the next available option: 2000 ms gives index 1 (3 s), 7000 ms gives index 3
     * (10 s), and zero or a negative value gives index 0.
     */
    private int intervaloAIndice(long ms) {
        if (ms <= 1000) {
            return 0;
        }
        if (ms <= 3000) {
            return 1;
        }
        if (ms <= 5000) {
            return 2;
        }
        return 3;
    }

    /**
     * The default branch covers index 1 and also -1 (no selection), both giving 3000 ms.
     */
    private long indiceAIntervalo(int idx) {
        switch (idx) {
        case 0:
            return 1000;
        case 2:
            return 5000;
        case 3:
            return 10000;
        default:
            return 3000;
        }
    }

    // =====================================================================
    // Acciones globales
    // =====================================================================

    private void iniciarTodas() {
        // Solo arranca las detenidas o caidas por error de proceso
        for (ApiProcess api : apis.values()) {
            // Running, starting, hung and warning-state APIs are left untouched.
            if (api.getEstado() == ApiEstado.DETENIDA || api.getEstado() == ApiEstado.ERROR_PROCESO) {
                api.iniciar();
            }
        }
    }

    /**
     * Each stop has its own try, so a failure on one API does not keep the rest from stopping.
     * This runs from the button, the window close and the shutdown hook.
     */
    private void detenerTodas() {
        for (ApiProcess api : apis.values()) {
            try {
                api.detener();
            } catch (Exception ignored) {
            }
        }
    }

    private void reiniciarTodas() {
        int r = JOptionPane.showConfirmDialog(this, "¿Reiniciar todas las APIs que esten corriendo?", "Reiniciar",
                JOptionPane.YES_NO_OPTION);
        // Any answer other than yes, including closing the dialog, cancels the restart.
        if (r != JOptionPane.YES_OPTION) {
            return;
        }
        for (ApiProcess api : apis.values()) {
            // Every state except DETENIDA is restarted, including ERROR_PROCESO, COLGADA and
            // INICIANDO.
            if (api.getEstado() != ApiEstado.DETENIDA) {
                api.reiniciar();
            }
        }
    }

    // =====================================================================
    // Acciones por ficha (callbacks)
    // =====================================================================

    @Override
    public void iniciar(ApiProcess api) {
        api.iniciar();
    }

    @Override
    public void detener(ApiProcess api) {
        api.detener();
    }

    @Override
    public void reiniciar(ApiProcess api) {
        api.reiniciar();
    }

    @Override
    public void verDetalle(ApiProcess api) {
        // An existing dialog is reused. One that has been disposed is replaced, and the new dialog
        // is cached under the same name.
        DlgDetalleApi d = detalles.get(api.getApiName());
        if (d == null || !d.isDisplayable()) {
            d = new DlgDetalleApi(this, api);
            detalles.put(api.getApiName(), d);
        }
        if (!d.isVisible()) {
            d.setVisible(true);
        }
        d.toFront();
        d.requestFocus();
    }

    @Override
    public void configurar(ApiProcess api) {
        // Clon para editar sin tocar en vivo si cancela
        ApiConfig orig = api.getCfg();
        // The dialog edits this copy, so cancelling leaves the live config untouched. Any field
        // added to ApiConfig must be copied here and written back below, or its edits are lost.
        ApiConfig copia = new ApiConfig(orig.getApiName(), orig.getHeapInitMb(), orig.getHeapMaxMb(),
                orig.getJmxPort(), orig.getExtraVmArgs(), orig.isAutoStart());
        copia.setMetaspaceMaxMb(orig.getMetaspaceMaxMb());
        copia.setClassSpaceMaxMb(orig.getClassSpaceMaxMb());
        copia.setCodeCacheMaxMb(orig.getCodeCacheMaxMb());
        copia.setThreadStackKb(orig.getThreadStackKb());

        DlgConfigApi dlg = new DlgConfigApi(this, copia);
        dlg.setVisible(true);
        if (dlg.isAceptado()) {
            orig.setHeapInitMb(copia.getHeapInitMb());
            orig.setHeapMaxMb(copia.getHeapMaxMb());
            orig.setJmxPort(copia.getJmxPort());
            orig.setExtraVmArgs(copia.getExtraVmArgs());
            orig.setAutoStart(copia.isAutoStart());
            // Campos orientados a memoria
            orig.setMetaspaceMaxMb(copia.getMetaspaceMaxMb());
            orig.setClassSpaceMaxMb(copia.getClassSpaceMaxMb());
            orig.setCodeCacheMaxMb(copia.getCodeCacheMaxMb());
            orig.setThreadStackKb(copia.getThreadStackKb());
            // Only an accepted edit is saved and refreshes the card; changes reach the process
            // only through its config object.
            store.guardar(orig);
            FichaApiPanel f = fichas.get(api.getApiName());
            if (f != null) {
                f.actualizar();
            }
        }
    }

    @Override
    public void dumpHeap(ApiProcess api) {
        // Without a JMX connection no dump is attempted and only a warning is shown.
        if (api.jmx() == null) {
            JOptionPane.showMessageDialog(this, "JMX no esta disponible para " + api.getApiName(), "Heap dump",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The completion callback can run on any thread, so the result is handed to the event
        // thread before a dialog is shown. Either the error message or the written path is
        // reported.
        api.volcarHeap().whenComplete((path, err) -> SwingUtilities.invokeLater(() -> {
            if (err != null) {
                JOptionPane.showMessageDialog(this, "Error: " + err.getMessage(), "Heap dump",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, "Heap dump escrito en:\n" + path, "Heap dump",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }));
    }

    @Override
    public void topObjetos(ApiProcess api) {
        // Abre el detalle directamente en la pestaña de top objetos
        verDetalle(api);
        // verDetalle has just created or reused the cached dialog, so this lookup finds it and
        // switches it to the histogram tab.
        DlgDetalleApi d = detalles.get(api.getApiName());
        if (d != null) {
            d.mostrarTab(DlgDetalleApi.TAB_HISTO);
        }
    }

    // =====================================================================
    // Punto de entrada
    // =====================================================================

    public static void main(String[] args) {
        try {
            // Tries the FlatLaf light theme first, falls back to the system look and feel, and
            // keeps the Swing default if both fail.
            javax.swing.UIManager.setLookAndFeel(new com.formdev.flatlaf.FlatLightLaf());
        } catch (Exception e) {
            try {
                javax.swing.UIManager
                        .setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
        }
        // The frame is created and shown on the event thread, and the constructor's own
        // invokeLater work runs after this.
        SwingUtilities.invokeLater(() -> new FrmInicioFichas().setVisible(true));
    }

}
