/*
 * Shows one managed API process as a card: a colored state border and dot, a header with name,
 * state label and an actions popup, a center with a heap bar, a heap history line graph and metric
 * text, and a footer with start, stop and detail buttons. The card performs no process work
 * itself; every button and menu item passes the card's ApiProcess to the Acciones callbacks. The
 * process's listener schedules actualizar on the Swing event thread, and actualizar reads the
 * current state, latest snapshot and history to repaint everything and set which buttons are
 * enabled.
 */
package ui;

import aplicacion.ApiProcess;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import monitoreo.ApiEstado;
import monitoreo.MetricasSnapshot;

/** Ficha visual de una API: borde de estado, cabecera con menú de acciones,
 *  panel de métricas con barra, gráfica y datos, y botones de control. */
public class FichaApiPanel extends JPanel {

    /** Acciones que la ficha delega al contenedor. */
    public interface Acciones {
        /**
         * Each callback receives the same ApiProcess the card was built with, so one Acciones
         * implementation can serve many cards.
         */
        void iniciar(ApiProcess p);
        void detener(ApiProcess p);
        void reiniciar(ApiProcess p);
        void verDetalle(ApiProcess p);
        void configurar(ApiProcess p);
        void dumpHeap(ApiProcess p);
        void topObjetos(ApiProcess p);
    }

    /** Paleta (tema claro). */
    private static final Color FONDO     = Color.WHITE;
    private static final Color BORDE     = new Color(0xE0E0E0);
    private static final Color TEXTO     = new Color(0x37474F);
    private static final Color TEXTO_DIM = new Color(0x78909C);
    private static final Color BTN_INI   = new Color(0x2E7D32);
    private static final Color BTN_DET   = new Color(0xC62828);
    private static final Color BTN_VER   = new Color(0x426BC1);

    /**
     * Both references are set once in the constructor and every listener closure below reads them.
     */
    private final ApiProcess api;
    private final Acciones acciones;

    /**
     * Components are created at field initialization, so the build methods can lay them out and
     * actualizar can later update the same instances.
     */
    private final DotEstado dot = new DotEstado();
    private final JLabel lblName = new JLabel();
    private final JLabel lblEst = new JLabel();
    private final BarraMemoria barra = new BarraMemoria();
    private final MiniGrafica grafica = new MiniGrafica();
    private final JLabel lblMetricas = new JLabel(" ");
    private final JLabel lblPuerto = new JLabel();

    private final JButton btnIniciar = new JButton("Iniciar");
    private final JButton btnDetener = new JButton("Detener");
    private final JButton btnDetalle = new JButton("Detalle");
    private final JButton btnKebab = new JButton();

    /**
     * The initial border uses DETENIDA only so the panel has a border during layout; the
     * actualizar call at the end replaces it with the real state.
     */
    public FichaApiPanel(ApiProcess api, Acciones acciones) {
        this.api = api;
        this.acciones = acciones;
        setLayout(new BorderLayout(0, 0));
        setBackground(FONDO);
        setBorder(borde(ApiEstado.DETENIDA));
        setPreferredSize(new Dimension(310, 210));

        add(buildHeader(), BorderLayout.NORTH);
        add(buildCentro(), BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Refresca la ficha en el EDT cuando el proceso notifica cambios.
        api.addListener(p -> SwingUtilities.invokeLater(this::actualizar));
        // The first refresh runs directly so the card is correct before the process sends any
        // notification.
        actualizar();
    }

    public ApiProcess getApi() {
        return api;
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(8, 10, 6, 8));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);
        left.add(dot);

        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        lblName.setFont(new Font("Segoe UI", Font.BOLD, 13));
        lblName.setForeground(TEXTO);
        lblName.setText(api.getApiName());
        lblEst.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        lblEst.setForeground(TEXTO_DIM);
        txt.add(lblName);
        txt.add(lblEst);
        left.add(txt);
        header.add(left, BorderLayout.WEST);

        btnKebab.setIcon(new IconKebab());
        btnKebab.setMargin(new Insets(0, 6, 0, 6));
        btnKebab.setFocusPainted(false);
        btnKebab.setContentAreaFilled(false);
        btnKebab.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        btnKebab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnKebab.setForeground(TEXTO_DIM);
        btnKebab.setToolTipText("Mas acciones");
        // The popup is rebuilt on every click, so item enablement reflects the state at that
        // moment, not at construction.
        btnKebab.addActionListener(e -> mostrarMenuKebab(btnKebab));
        header.add(btnKebab, BorderLayout.EAST);
        return header;
    }

    private JPanel buildCentro() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        barra.setAlignmentX(Component.LEFT_ALIGNMENT);
        barra.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        p.add(barra);
        p.add(Box.createVerticalStrut(6));

        grafica.setAlignmentX(Component.LEFT_ALIGNMENT);
        grafica.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        p.add(grafica);
        p.add(Box.createVerticalStrut(6));

        lblMetricas.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        lblMetricas.setForeground(TEXTO);
        lblMetricas.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lblMetricas);

        lblPuerto.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        lblPuerto.setForeground(TEXTO_DIM);
        lblPuerto.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lblPuerto);
        return p;
    }

    private JPanel buildFooter() {
        // One row with three columns gives the three buttons equal widths and a 6 px gap.
        JPanel p = new JPanel(new GridLayout(1, 3, 6, 0));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));
        styleButton(btnIniciar, BTN_INI);
        styleButton(btnDetener, BTN_DET);
        styleButton(btnDetalle, BTN_VER);

        btnIniciar.addActionListener(e -> acciones.iniciar(api));
        btnDetener.addActionListener(e -> acciones.detener(api));
        btnDetalle.addActionListener(e -> acciones.verDetalle(api));

        p.add(btnIniciar);
        p.add(btnDetener);
        p.add(btnDetalle);
        return p;
    }

    /**
     * The button is made opaque and given an empty border so the supplied background color fills
     * the button and the white bold text sits on it.
     */
    private static void styleButton(JButton b, Color bg) {
        b.setFont(new Font("Segoe UI", Font.BOLD, 11));
        b.setBackground(bg);
        b.setForeground(Color.WHITE);
        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void mostrarMenuKebab(Component anchor) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem mReiniciar = new JMenuItem("Reiniciar");
        JMenuItem mConfig = new JMenuItem("Configurar memoria...");
        JMenuItem mTop = new JMenuItem("Top objetos (histo)");
        JMenuItem mDump = new JMenuItem("Dump de heap");

        // Top objects and heap dump are enabled only while jmx() returns non-null; restart is
        // enabled in every state except DETENIDA; memory configuration is always enabled.
        boolean corriendo = api.jmx() != null;
        mReiniciar.setEnabled(api.getEstado() != ApiEstado.DETENIDA);
        mTop.setEnabled(corriendo);
        mDump.setEnabled(corriendo);

        mReiniciar.addActionListener(e -> acciones.reiniciar(api));
        mConfig.addActionListener(e -> acciones.configurar(api));
        mTop.addActionListener(e -> acciones.topObjetos(api));
        mDump.addActionListener(e -> acciones.dumpHeap(api));

        menu.add(mReiniciar);
        menu.add(mConfig);
        menu.addSeparator();
        menu.add(mTop);
        menu.add(mDump);
        // A y offset equal to the anchor's height opens the menu just below the kebab button,
        // aligned to its left edge.
        menu.show(anchor, 0, anchor.getHeight());
    }

    /** Refresca estado visual, métricas y habilitación de botones. */
    public void actualizar() {
        ApiEstado e = api.getEstado();
        setBorder(borde(e));
        dot.setColor(e.color());
        lblEst.setText(e.etiqueta());
        // With JMX port 9010 and a 512 MB heap this reads "JMX 9010 · Xmx 512 MB".
        lblPuerto.setText("JMX " + api.getJmxPort() + "  \u00b7  Xmx " + api.getCfg().getHeapMaxMb() + " MB");

        // Iniciar is enabled only in DETENIDA or ERROR_PROCESO; Detener is enabled for running
        // states, INICIANDO and also COLGADA, so a stuck process can still be stopped.
        boolean activa = e.estaCorriendo() || e == ApiEstado.INICIANDO;
        btnIniciar.setEnabled(e == ApiEstado.DETENIDA || e == ApiEstado.ERROR_PROCESO);
        btnDetener.setEnabled(activa || e == ApiEstado.COLGADA);

        MetricasSnapshot s = api.ultimaMetrica();
        // Metrics are drawn only when a snapshot exists and the state is active; a leftover
        // snapshot from a stopped process is ignored.
        if (s != null && activa) {
            barra.setDatos(s.heapPorcentaje(), MetricasSnapshot.mb(s.heapUsadoBytes),
                    MetricasSnapshot.mb(s.heapMaxBytes), true);
            grafica.setDatos(api.historial());
            // cpuLoad is a fraction scaled by 100 and rounded by %.0f, so 0.237 shows as "CPU
            // 24%".
            lblMetricas.setText(String.format(
                    "Threads %d \u00b7 GC %d (%dms) \u00b7 %s \u00b7 CPU %.0f%%",
                    s.threadCount, s.gcCountTotal, s.gcTimeTotalMs,
                    formatoUptime(s.uptimeMs), s.cpuLoad * 100));
        } else {
            // The inactive bar shows only the configured maximum, the graph is cleared, and a
            // waiting message appears only during INICIANDO.
            barra.setDatos(0, 0, api.getCfg().getHeapMaxMb(), false);
            grafica.setDatos(Collections.emptyList());
            lblMetricas.setText(e == ApiEstado.INICIANDO ? "Esperando conexion JMX..." : " ");
        }
        repaint();
    }

    /**
     * Integer division truncates at each step; 3,725,000 ms gives s=3725, h=1, remainder 125, m=2,
     * s=5, returned as "1h 2m" with seconds dropped; 65,000 ms gives "1m 5s"; 999 ms gives "0s".
     */
    private static String formatoUptime(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        s %= 3600;
        long m = s / 60;
        s %= 60;
        if (h > 0) return String.format("%dh %dm", h, m);
        if (m > 0) return String.format("%dm %ds", m, s);
        return s + "s";
    }

    private static Border borde(ApiEstado e) {
        Color c = e.color();
        // States reporting problems get a 3 px border, all others 2 px; the empty inner border
        // adds zero inset.
        int thickness = e.tieneProblemas() ? 3 : 2;
        return BorderFactory.createCompoundBorder(
                new RoundedBorder(c, 10, thickness),
                BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /** Punto/círculo coloreado para el estado. */
    private static class DotEstado extends JComponent {
        /**
         * Gray is used until actualizar supplies the state color.
         */
        private Color color = new Color(0x9E9E9E);
        DotEstado() {
            setPreferredSize(new Dimension(12, 12));
        }
        void setColor(Color c) {
            this.color = c;
            repaint();
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // The diameter is the shorter side minus 2 and the oval is centered; at the preferred
            // 12x12 size it is 10 px drawn at (1,1).
            int d = Math.min(getWidth(), getHeight()) - 2;
            g2.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
            g2.dispose();
        }
    }

    /** Barra horizontal del heap: llena al porcentaje, con el color del estado segun heap. */
    private static class BarraMemoria extends JComponent {
        /**
         * Holds the last values passed to setDatos; paintComponent draws only from these.
         */
        private double porcentaje;
        private long usadoMb;
        private long maxMb;
        private boolean activa;
        BarraMemoria() {
            setPreferredSize(new Dimension(280, 22));
        }
        void setDatos(double porcentaje, long usadoMb, long maxMb, boolean activa) {
            this.porcentaje = porcentaje;
            this.usadoMb = usadoMb;
            this.maxMb = maxMb;
            this.activa = activa;
            repaint();
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Subtracting 1 keeps the right and bottom edges of drawRoundRect inside the
            // component.
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            g2.setColor(new Color(0xEEEEEE));
            g2.fillRoundRect(0, 0, w, h, 6, 6);
            // When inactive only the maximum is printed, e.g. "512 MB".
            String texto = maxMb + " MB";
            if (activa) {
                // The percentage is clamped to 0–100 for the fill width only; with w=279 and 57.3%
                // the fill is round(159.867)=160 px, while the text prints the unclamped value.
                int lleno = (int) Math.round(w * Math.min(100, Math.max(0, porcentaje)) / 100.0);
                // The fill color comes from the state chosen for this heap percentage, not from
                // the card's current process state.
                g2.setColor(ApiEstado.segunHeap(porcentaje).color());
                g2.fillRoundRect(0, 0, lleno, h, 6, 6);
                texto = String.format("%d / %d MB \u00b7 %.0f%%", usadoMb, maxMb, porcentaje);
            }
            g2.setColor(BORDE);
            g2.drawRoundRect(0, 0, w, h, 6, 6);
            g2.setFont(new Font("Segoe UI", Font.BOLD, 11));
            g2.setColor(TEXTO);
            // Adding ascent and subtracting descent before halving places the baseline so the text
            // is vertically centered.
            int ty = (getHeight() + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(texto, 8, ty);
            g2.dispose();
        }
    }

    /** Mini grafica del porcentaje de heap de cada muestra, escala 0-100. */
    private static class MiniGrafica extends JComponent {
        /**
         * The list is kept as given and read on each repaint; it starts empty so painting before
         * setDatos draws nothing.
         */
        private java.util.List<MetricasSnapshot> datos = Collections.emptyList();
        MiniGrafica() {
            setPreferredSize(new Dimension(280, 36));
        }
        void setDatos(java.util.List<MetricasSnapshot> datos) {
            this.datos = datos;
            repaint();
        }
        @Override protected void paintComponent(Graphics g) {
            int n = datos.size();
            // With zero or one sample there is no line to draw, and this also avoids dividing by
            // n-1 = 0 below.
            if (n < 2) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(0x1E88E5));
            g2.setStroke(new BasicStroke(1.5f));
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            int xAnt = 0;
            int yAnt = 0;
            for (int i = 0; i < n; i++) {
                double p = Math.min(100, Math.max(0, datos.get(i).heapPorcentaje()));
                // Samples are spread evenly across the width and y is inverted so 100% is at the
                // top; with n=5 and w=279, i=2 gives x=round(139.5)=140, and p=25 with h=35 gives
                // y=35-9=26.
                int x = (int) Math.round((double) i / (n - 1) * w);
                int y = h - (int) Math.round(p / 100.0 * h);
                // The first sample only seeds the previous point; each later sample draws a
                // segment from it.
                if (i > 0) {
                    g2.drawLine(xAnt, yAnt, x, y);
                }
                xAnt = x;
                yAnt = y;
            }
            g2.dispose();
        }
    }

    /** Borde redondeado de color de estado. */
    private static class RoundedBorder extends LineBorder {
        private final int arc;
        RoundedBorder(Color c, int arc, int thickness) {
            // LineBorder with rounded corners reports insets equal to the thickness, and its
            // protected lineColor and thickness fields are reused in paintBorder.
            super(c, thickness, true);
            this.arc = arc;
        }
        @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(lineColor);
            g2.setStroke(new BasicStroke(thickness));
            // A stroke is centered on its path, so shifting by half the thickness and shrinking
            // the size keeps it inside the bounds; thickness 3 shifts by 1 through integer
            // division.
            g2.drawRoundRect(x + thickness / 2, y + thickness / 2,
                    w - thickness - 1, h - thickness - 1, arc, arc);
            g2.dispose();
        }
    }

    /** Icono "kebab" (tres puntos verticales). */
    private static class IconKebab implements Icon {
        /**
         * Width 4 fits the 3 px dots; height 18 fits three dots at offsets 1, 8 and 15, the last
         * ending at 18.
         */
        @Override public int getIconWidth() {
            return 4;
        }
        @Override public int getIconHeight() {
            return 18;
        }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Dots use the host component's foreground, which is why the kebab button is given
            // TEXTO_DIM.
            g2.setColor(c.getForeground());
            int d = 3;
            g2.fillOval(x, y + 1, d, d);
            g2.fillOval(x, y + 8, d, d);
            g2.fillOval(x, y + 15, d, d);
            g2.dispose();
        }
    }
}
