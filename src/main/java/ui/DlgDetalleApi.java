/*
 * Builds a non-modal dialog that shows live details of one ApiProcess in six tabs: a log tail, a
 * memory chart, a GC table, thread count with a stack dump, an object histogram and configuration
 * actions. A daemon java.util.Timer fires every second and hands actualizar to the Swing event
 * thread through invokeLater. actualizar then pulls log text, metric history, the latest snapshot
 * and GC data from the ApiProcess and its JmxMonitor. Slow captures (stack dump, histogram, heap
 * dump) run in SwingWorkers, and their done() updates widgets back on the event thread. The timer
 * starts in the constructor and is cancelled in dispose, so closing the dialog stops the polling.
 */
package ui;

import aplicacion.ApiProcess;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.nio.file.Path;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultCaret;

import monitoreo.HistogramaItem;
import monitoreo.JmxMonitor;
import monitoreo.MetricasSnapshot;

/**
 * Ventana no modal con el detalle de una API.
 *
 * Tabs: Log · Memoria · GC · Threads · Top Objetos · Configuracion.
 */
public class DlgDetalleApi extends JDialog {

    /**
     * The process that every tab reads from; it is fixed for the dialog's lifetime and also feeds
     * the window title and header.
     */
    private final ApiProcess api;
    private final JTabbedPane tabs = new JTabbedPane();

    // Log
    private final JTextArea logArea = new JTextArea();
    /**
     * Read by actualizar on each tick; when true, the view jumps to the last line after every text
     * change even if the user scrolled up. The checkbox in buildTabLog toggles it.
     */
    private boolean autoScroll = true;
    /**
     * Total of accumulated log lines captured at the last "Limpiar vista" click and passed to
     * tailLogDesde as the starting point; it stays 0 until the first click.
     */
    private long marcaLimpiarLog = 0L;

    // Memoria
    private final GraficaMemoria graficaMem = new GraficaMemoria();
    private final JLabel lblMemInfo = new JLabel(" ");

    // GC
    private final DefaultTableModel modeloGc = new DefaultTableModel(
            new Object[]{"Colector", "Count", "Time total (ms)", "Avg (ms)"}, 0) {
        // Rows are rebuilt every second by actualizar, so any edit would be overwritten on the
        // next tick; cells are therefore read-only.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable tablaGc = new JTable(modeloGc);

    // Histograma
    private final DefaultTableModel modeloHisto = new DefaultTableModel(
            new Object[]{"#", "Clase", "Instancias", "Bytes"}, 0) {
        // Read-only as well; rows only come from a completed histogram capture.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable tablaHisto = new JTable(modeloHisto);
    /**
     * Kept as a field because capturarHistograma disables it and changes its text during a
     * capture, and done() must restore exactly this label.
     */
    private final JButton btnCapturarHisto = new JButton("Capturar histograma (full GC)");

    // Threads
    private final JLabel lblThreadsCount = new JLabel(" ");
    private final JTextArea threadDump = new JTextArea();

    /**
     * Polling timer; it is null only until iniciarRefresh runs, which is why dispose checks it.
     */
    private Timer refresh;

    // Indices de las pestanas, para mostrarTab.
    public static final int TAB_LOG = 0;
    /**
     * These values must match the order of the addTab calls in the constructor; reordering tabs
     * without updating them makes mostrarTab select the wrong tab.
     */
    public static final int TAB_MEMORIA = 1;
    public static final int TAB_GC = 2;
    public static final int TAB_THREADS = 3;
    public static final int TAB_HISTO = 4;
    public static final int TAB_CONFIG = 5;

    public DlgDetalleApi(Component parent, ApiProcess api) {
        // MODELESS lets the user keep working in the owner window while this dialog stays open;
        // the owner is the window that contains parent.
        super(SwingUtilities.getWindowAncestor(parent), "Detalle - " + api.getApiName(), Dialog.ModalityType.MODELESS);
        this.api = api;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        add(buildHeader(), BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        // Tabs are added in TAB_* order, from index 0 (Log) through 5 (Configuracion).
        tabs.addTab("Log", buildTabLog());
        tabs.addTab("Memoria", buildTabMemoria());
        tabs.addTab("GC", buildTabGc());
        tabs.addTab("Threads", buildTabThreads());
        tabs.addTab("Top Objetos", buildTabHisto());
        tabs.addTab("Configuracion", buildTabConfig());

        setSize(960, 640);
        setLocationRelativeTo(parent);
        // Polling starts last, once every component that actualizar touches exists; the first tick
        // fires immediately because the delay is 0.
        iniciarRefresh();
    }

    private JPanel buildHeader() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));

        JLabel titulo = new JLabel(api.getApiName());
        titulo.setFont(new Font("Segoe UI", Font.BOLD, 16));
        p.add(titulo, BorderLayout.WEST);

        // Port and configured max heap are read once here, so the header does not reflect
        // configuration changes made while the dialog is open.
        JLabel info = new JLabel("JMX " + api.getJmxPort()
                + "  ·  Xmx " + api.getCfg().getHeapMaxMb() + " MB");
        info.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        info.setForeground(new Color(120, 144, 156));
        p.add(info, BorderLayout.EAST);
        return p;
    }

    private JPanel buildTabLog() {
        JPanel p = new JPanel(new BorderLayout());
        logArea.setEditable(false);
        logArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        logArea.setBackground(Color.WHITE);
        // setText no mueve el cursor (ni la vista); solo se baja al final con auto-scroll.
        ((DefaultCaret) logArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        JCheckBox chk = new JCheckBox("Auto-scroll", autoScroll);
        chk.addActionListener(e -> autoScroll = chk.isSelected());
        JButton limpiar = new JButton("Limpiar vista");
        limpiar.setToolTipText("Oculta el log actual. Las lineas nuevas que generen las APIs siguen apareciendo. No borra el archivo de log diario.");
        limpiar.addActionListener(e -> {
            // Storing the current total rather than touching the log file makes later ticks fetch
            // only lines produced after this point; setText("") empties the view at once instead
            // of waiting up to a second.
            marcaLimpiarLog = api.totalLineasAcumuladas();
            logArea.setText("");
        });
        JPanel barra = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        barra.add(chk);
        barra.add(limpiar);
        p.add(barra, BorderLayout.NORTH);
        p.add(new JScrollPane(logArea), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildTabMemoria() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(graficaMem, BorderLayout.CENTER);
        lblMemInfo.setFont(new Font("Consolas", Font.PLAIN, 12));
        lblMemInfo.setBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4));
        p.add(lblMemInfo, BorderLayout.SOUTH);
        return p;
    }

    private JPanel buildTabGc() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        tablaGc.setRowHeight(22);
        tablaGc.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        p.add(new JScrollPane(tablaGc), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildTabThreads() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        lblThreadsCount.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        JButton dump = new JButton("Capturar stack dump");
        dump.addActionListener(e -> capturarThreadDump());
        top.add(lblThreadsCount);
        top.add(dump);
        p.add(top, BorderLayout.NORTH);
        threadDump.setEditable(false);
        threadDump.setFont(new Font("Consolas", Font.PLAIN, 11));
        p.add(new JScrollPane(threadDump), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildTabHisto() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        JLabel warn = new JLabel("Aviso: capturar dispara un full GC en la API.");
        warn.setForeground(new Color(0xC6, 0x28, 0x28));
        warn.setFont(new Font("Segoe UI", Font.BOLD, 11));
        top.add(btnCapturarHisto);
        top.add(warn);
        p.add(top, BorderLayout.NORTH);
        btnCapturarHisto.addActionListener(e -> capturarHistograma());
        tablaHisto.setRowHeight(20);
        tablaHisto.setFont(new Font("Consolas", Font.PLAIN, 11));
        p.add(new JScrollPane(tablaHisto), BorderLayout.CENTER);
        return p;
    }

    private JPanel buildTabConfig() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Zero rows with one column means the form grows by one full-width row per component
        // added.
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        JLabel info = new JLabel(
                "<html>Para cambiar memoria y JMX usar el boton 'Configurar memoria' " +
                "desde el menu (⋮) de la ficha. Los cambios aplican al proximo reinicio.</html>");
        form.add(info);
        JButton btnDump = new JButton("Capturar heap dump (.hprof)");
        btnDump.addActionListener(e -> capturarHeapDump());
        form.add(btnDump);
        JButton btnReiniciar = new JButton("Reiniciar API");
        btnReiniciar.addActionListener(e -> api.reiniciar());
        form.add(btnReiniciar);
        p.add(form, BorderLayout.NORTH);
        return p;
    }

    public void mostrarTab(int idx) {
        // Indices outside 0..tabCount-1 are ignored silently instead of letting setSelectedIndex
        // throw.
        if (idx >= 0 && idx < tabs.getTabCount()) {
            tabs.setSelectedIndex(idx);
        }
    }

    // Refresca la vista cada segundo en el hilo de Swing.
    private void iniciarRefresh() {
        // Daemon thread, so a dialog left open does not keep the JVM alive; the API name in the
        // thread name tells several dialogs' timers apart.
        refresh = new Timer("detalle-refresh-" + api.getApiName(), true);
        refresh.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                // The timer thread must not touch Swing components, so each tick only queues
                // actualizar on the event thread; scheduleAtFixedRate does not wait for that
                // queued work to finish.
                SwingUtilities.invokeLater(DlgDetalleApi.this::actualizar);
            }
        }, 0, 1000);
    }

    @Override
    public void dispose() {
        // Cancelling first stops new ticks, though an actualizar already queued through
        // invokeLater can still run once after the dialog is disposed.
        if (refresh != null) refresh.cancel();
        super.dispose();
    }

    private void actualizar() {
        // Tail del log desde la marca de "limpiar"; no se toca si hay texto seleccionado.
        boolean haySeleccion = logArea.getSelectionStart() != logArea.getSelectionEnd();
        // Replacing the text would drop the user's selection, so the log freezes while something
        // is selected and catches up on the first tick after the selection clears.
        if (!haySeleccion) {
            String tail = api.tailLogDesde(marcaLimpiarLog, 2000);
            // Comparing with the current text avoids resetting the document, and so the scroll
            // position, on ticks where nothing new arrived; 2000 is the limit handed to the tail.
            if (!tail.equals(logArea.getText())) {
                // Al final = la vista muestra la ultima linea (el cursor no sigue a la rueda del raton).
                Rectangle visible = logArea.getVisibleRect();
                // Measured before setText because replacing the text changes the area's height;
                // for example, visible y 800 plus height 200 against an area height of 1000 counts
                // as being at the end.
                boolean estabaAlFinal = visible.y + visible.height >= logArea.getHeight();
                logArea.setText(tail);
                if (autoScroll || estabaAlFinal) {
                    // With the caret on NEVER_UPDATE this is the only place the view moves;
                    // putting the caret at the document length scrolls to the last line.
                    logArea.setCaretPosition(logArea.getDocument().getLength());
                }
            }
        }
        // Memoria.
        List<MetricasSnapshot> hist = api.historial();
        // The full history is handed over on each tick, and the chart repaints from it.
        graficaMem.setDatos(hist);
        MetricasSnapshot s = api.ultimaMetrica();
        // There is no snapshot until the first metric arrives; until then both labels keep their
        // previous text, which is a single space initially.
        if (s != null) {
            // cpuLoad is multiplied by 100 for display, so 0.253 shows as 25.3%; byte fields go
            // through MetricasSnapshot.mb.
            lblMemInfo.setText(String.format(
                    "Heap %d / %d MB (commit %d MB)  ·  NoHeap %d MB  ·  Threads %d (peak %d)  ·  " +
                    "Classes %d  ·  CPU %.1f%%  ·  Uptime %s",
                    MetricasSnapshot.mb(s.heapUsadoBytes), MetricasSnapshot.mb(s.heapMaxBytes),
                    MetricasSnapshot.mb(s.heapCommittedBytes),
                    MetricasSnapshot.mb(s.noHeapUsadoBytes),
                    s.threadCount, s.threadCountPeak, s.loadedClasses,
                    s.cpuLoad * 100, formatoUptime(s.uptimeMs)));
            lblThreadsCount.setText("Threads: " + s.threadCount + " (peak " + s.threadCountPeak + ")");
        }
        // GC.
        JmxMonitor j = api.jmx();
        // Without a JMX connection the GC table keeps whatever rows it last showed.
        if (j != null) {
            List<JmxMonitor.GcInfo> infos = j.gcDetalle();
            while (modeloGc.getRowCount() > 0) modeloGc.removeRow(0);
            for (JmxMonitor.GcInfo i : infos) {
                // Integer division with a guard for zero collections; 7 collections totalling 50
                // ms show an average of 7, with 7.14 truncated.
                long avg = i.count > 0 ? i.timeMs / i.count : 0;
                modeloGc.addRow(new Object[]{i.nombre, i.count, i.timeMs, avg});
            }
        }
    }

    private void capturarThreadDump() {
        JmxMonitor j = api.jmx();
        if (j == null) {
            JOptionPane.showMessageDialog(this, "JMX no esta disponible.", "Threads", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The placeholder appears at once, while doInBackground calls threadDump off the event
        // thread.
        threadDump.setText("Capturando...");
        new SwingWorker<String[], Void>() {
            @Override protected String[] doInBackground() throws Exception {
                return j.threadDump();
            }
            @Override protected void done() {
                try {
                    StringBuilder sb = new StringBuilder();
                    // get() throws if threadDump failed, so the catch below shows that exception's
                    // message; on success each returned entry gets its own line.
                    for (String t : get()) sb.append(t).append("\n");
                    threadDump.setText(sb.toString());
                    // Moves the caret to the start so the dump is shown from its first entry
                    // instead of wherever the caret was.
                    threadDump.setCaretPosition(0);
                } catch (Exception ex) {
                    threadDump.setText("Error: " + ex.getMessage());
                }
            }
        }.execute();
    }

    private void capturarHistograma() {
        if (api.jmx() == null) {
            JOptionPane.showMessageDialog(this, "JMX no esta disponible.", "Histograma", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Disabling the button prevents a second capture while one runs; done() re-enables it
        // before its try, so this happens on both success and failure.
        btnCapturarHisto.setEnabled(false);
        btnCapturarHisto.setText("Capturando (puede tardar)...");
        while (modeloHisto.getRowCount() > 0) modeloHisto.removeRow(0);
        new SwingWorker<List<HistogramaItem>, Void>() {
            @Override protected List<HistogramaItem> doInBackground() throws Exception {
                // Blocking on the result of topObjetos inside doInBackground keeps the wait off
                // the event thread; 50 is the number of top entries requested.
                return api.topObjetos(50).get();
            }
            @Override protected void done() {
                btnCapturarHisto.setEnabled(true);
                btnCapturarHisto.setText("Capturar histograma (full GC)");
                try {
                    List<HistogramaItem> items = get();
                    for (HistogramaItem it : items) {
                        modeloHisto.addRow(new Object[]{it.rank, it.className, it.instancias, it.bytes});
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DlgDetalleApi.this,
                            "Error capturando histograma: " + ex.getMessage(),
                            "Top Objetos", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void capturarHeapDump() {
        if (api.jmx() == null) {
            JOptionPane.showMessageDialog(this, "JMX no esta disponible.", "Heap dump", JOptionPane.WARNING_MESSAGE);
            return;
        }
        new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                // Same pattern as the histogram: the wait for volcarHeap happens on the worker
                // thread, and done() reports either the resulting path or the error message.
                return api.volcarHeap().get();
            }
            @Override protected void done() {
                try {
                    Path p = get();
                    JOptionPane.showMessageDialog(DlgDetalleApi.this,
                            "Heap dump escrito en:\n" + p, "Heap dump",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DlgDetalleApi.this,
                            "Error: " + ex.getMessage(), "Heap dump", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private static String formatoUptime(long ms) {
        // Sub-second parts are truncated; 3,725,000 ms gives s=3725, then h=1 and s=125, then m=2
        // and s=5, producing "1h 2m 5s".
        long s = ms / 1000;
        long h = s / 3600; s %= 3600;
        long m = s / 60;   s %= 60;
        // Higher units are dropped only when they are zero at the top: 45,000 ms gives "45s",
        // while 3,605,000 ms still shows "1h 0m 5s".
        if (h > 0) return String.format("%dh %dm %ds", h, m, s);
        if (m > 0) return String.format("%dm %ds", m, s);
        return s + "s";
    }

    // ============================ GRAFICA =============================
    private static class GraficaMemoria extends JComponent {
        /**
         * The list passed by actualizar is held as given and read on the event thread during
         * painting; null until the first setDatos call.
         */
        private List<MetricasSnapshot> datos;
        GraficaMemoria() {
            setPreferredSize(new Dimension(400, 240));
            setBackground(Color.WHITE);
        }
        void setDatos(List<MetricasSnapshot> d) {
            this.datos = d;
            repaint();
        }
        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Works on a copy so the rendering hints and stroke do not leak into the Graphics that
            // Swing passed in; the copy is disposed on both return paths.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());

            int pad = 24;
            // Plot area inside a 24 px margin on each side; the border rectangle and all points
            // are placed relative to it.
            int w = getWidth() - pad * 2;
            int h = getHeight() - pad * 2;

            g2.setColor(new Color(224, 224, 224));
            g2.drawRect(pad, pad, w, h);

            // At least two samples are required because x positions divide by n-1; with one sample
            // that division would be by zero.
            if (datos == null || datos.size() < 2) {
                g2.setColor(new Color(158, 158, 158));
                g2.setFont(new Font("Segoe UI", Font.ITALIC, 12));
                g2.drawString("Sin datos aun...", pad + 8, pad + 18);
                g2.dispose();
                return;
            }

            // Maximo comun del historial.
            double maxBytes = 1;
            // Starting at 1 avoids dividing by zero when every value is 0; taking the largest max
            // or committed value across the whole history puts all three lines on one vertical
            // scale.
            for (MetricasSnapshot s : datos) {
                if (s.heapMaxBytes > maxBytes) maxBytes = s.heapMaxBytes;
                if (s.heapCommittedBytes > maxBytes) maxBytes = s.heapCommittedBytes;
            }

            int n = datos.size();
            int[] xs = new int[n];
            int[] usados = new int[n];
            int[] commits = new int[n];
            int[] maxes = new int[n];
            for (int i = 0; i < n; i++) {
                MetricasSnapshot s = datos.get(i);
                // Samples are spread evenly across the width; with n=5 and w=400, i=0 sits at x=24
                // and i=2 at 24+200=224.
                xs[i] = pad + (int) Math.round((double) i / (n - 1) * w);
                // y is inverted because screen coordinates grow downward; with h=192 and usage at
                // half of maxBytes, the point lands at 24+192-96=120.
                usados[i] = pad + h - (int) Math.round(s.heapUsadoBytes / maxBytes * h);
                commits[i] = pad + h - (int) Math.round(s.heapCommittedBytes / maxBytes * h);
                maxes[i] = pad + h - (int) Math.round(s.heapMaxBytes / maxBytes * h);
            }

            // Linea Max (horizontal, con la ultima muestra) y Committed.
            g2.setColor(new Color(0xB7, 0x1C, 0x1C));
            // Max is drawn as one horizontal line at the latest sample's level, so earlier changes
            // to the max are not shown.
            g2.drawLine(pad, maxes[n - 1], pad + w, maxes[n - 1]);
            g2.setColor(new Color(0xFB, 0x8C, 0x00));
            for (int i = 1; i < n; i++) g2.drawLine(xs[i - 1], commits[i - 1], xs[i], commits[i]);

            // Heap usado (en azul mas grueso, encima).
            g2.setColor(new Color(0x1E, 0x88, 0xE5));
            // The thicker stroke is set only after the max and committed lines are drawn, so only
            // the used-heap line is 2 px wide, and drawing it last puts it on top.
            g2.setStroke(new BasicStroke(2f));
            for (int i = 1; i < n; i++) g2.drawLine(xs[i - 1], usados[i - 1], xs[i], usados[i]);

            // Leyenda.
            g2.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            g2.setColor(new Color(0x1E, 0x88, 0xE5));
            // Legend entries sit at fixed x offsets from the margin; their colors match the line
            // colors set above.
            g2.drawString("Heap usado", pad + 8, pad + 14);
            g2.setColor(new Color(0xFB, 0x8C, 0x00));
            g2.drawString("Committed", pad + 100, pad + 14);
            g2.setColor(new Color(0xB7, 0x1C, 0x1C));
            g2.drawString("Max (Xmx)", pad + 180, pad + 14);

            g2.dispose();
        }
    }
}
