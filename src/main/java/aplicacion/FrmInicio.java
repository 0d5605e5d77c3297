/*
 * Runs a separate Java program from a JAR as a child process and shows its output in a timestamped
 * log window with start and stop buttons. The constructor builds the UI first and then reads the
 * JAR path from config.properties. An empty path makes start refuse to run. Start launches "java
 * -jar" on that path and spawns one reader thread per output stream. Stop destroys the process and
 * swaps the buttons back. Every log write goes through appendLog, so lines from the constructor,
 * the reader threads and the buttons all end up in one text area.
 */
package aplicacion;

import base.FrmBase;

import general.Usuario;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import utilitarios.DBManager;

public class FrmInicio extends FrmBase {
    /**
     * Non-null from a successful start until stop; stop treats null as nothing running. If the
     * child exits by itself, this still holds the finished process until stop is pressed.
     */
    private Process process;
    private Thread logThread;
    private Thread errorThread;
    private String jarPath;
    /**
     * Produces stamps such as year-month-day hour:minute:second; only appendLog on the Swing
     * thread calls it.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public FrmInicio(DBManager dbm, Usuario usuarioSys) {
        super(dbm, usuarioSys);
        initComponents();
        SetTitulo("");
        this.setTitle("EJECUCION APIS");
        this.SetBackground();
        // Has to run after initComponents, because loadJarPath logs through appendLog, which
        // writes into logArea.
        jarPath = loadJarPath(); // Cargar la ruta del JAR desde el archivo de configuración
        if (jarPath == null) {
            jarPath = ""; // Inicializar como cadena vacía si no hay ruta válida
        }
    }

    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jPanel2 = new JPanel();
        jScrollPane16 = new JScrollPane();
        logArea = new JTextArea();
        jLabel16 = new JLabel();
        startButton = new JButton();
        stopButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(759, 600));

        jPanel2.setBackground(new java.awt.Color(255, 255, 255));
        // With no layout manager, the setBounds calls below place each component in absolute
        // pixels inside the tab.
        jPanel2.setLayout(null);

        logArea.setEditable(false);
        logArea.setColumns(20);
        logArea.setLineWrap(true);
        logArea.setRows(5);
        jScrollPane16.setViewportView(logArea);

        jPanel2.add(jScrollPane16);
        jScrollPane16.setBounds(10, 110, 670, 380);

        jLabel16.setText("LOG");
        jPanel2.add(jLabel16);
        jLabel16.setBounds(10, 80, 220, 16);

        startButton.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        startButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagenes/Start-icon.png"))); // NOI18N
        startButton.setText("Iniciar");
        startButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });
        jPanel2.add(startButton);
        startButton.setBounds(10, 10, 150, 60);

        stopButton.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        stopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagenes/detener.png"))); // NOI18N
        stopButton.setText("Detener");
        stopButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });
        jPanel2.add(stopButton);
        stopButton.setBounds(170, 10, 150, 60);

        jTabbedPane1.addTab("", jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 693, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 532, Short.MAX_VALUE)
        );

        pack();
    }

    private void startButtonActionPerformed(ActionEvent evt) {
        startApplication();
    }

    private void stopButtonActionPerformed(ActionEvent evt) {
        stopApplication();
    }

    /**
     * Resolves config.properties against the current working directory. Every failure logs a
     * reason and returns "", never null. Example: with no file present, a sample is written with a
     * placeholder jar.path and "" is still returned. The path is only read here, from the
     * constructor, so an edited file takes effect once a new window is created.
     */
    private String loadJarPath() {
        File configFile = new File("config.properties");
        Properties properties = new Properties();

        // Crear archivo por defecto si no existe
        if (!configFile.exists()) {
            appendLog("El archivo config.properties no existe. Creando archivo de ejemplo...\n");
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                properties.setProperty("jar.path", "C:/ruta/a/tu-aplicacion.jar");
                properties.store(fos, "Configuraci\u00f3n de la aplicaci\u00f3n");
                appendLog("Archivo config.properties creado. Ed\u00edtalo para configurar la ruta del JAR.\n");
            } catch (IOException e) {
                appendLog("Error al crear config.properties: " + e.getMessage() + "\n");
            }
            return "";
        }

        // Cargar archivo existente
        try (FileInputStream fis = new FileInputStream(configFile)) {
            properties.load(fis);
            String path = properties.getProperty("jar.path");
            if (path == null || path.isEmpty()) {
                appendLog("Error: La propiedad 'jar.path' no est\u00e1 definida en config.properties.\n");
                return "";
            }

            // Only existence is checked; whether the file is really a runnable JAR shows up later
            // as process output or a start error.
            File jarFile = new File(path);
            if (!jarFile.exists()) {
                appendLog("Error: El archivo especificado en 'jar.path' no existe: " + path + "\n");
                return "";
            }
            return path;
        } catch (IOException e) {
            appendLog("Error al cargar config.properties: " + e.getMessage() + "\n");
            return "";
        }
    }

    private void startApplication() {
        if (jarPath == null || jarPath.isEmpty()) {
            appendLog("No se puede iniciar la aplicaci\u00f3n: la ruta del JAR no es v\u00e1lida o no est\u00e1 definida.\n");
            return;
        }

        try {
            // The command "java" is looked up by the operating system, and the child inherits this
            // program's working directory and environment.
            ProcessBuilder pb = new ProcessBuilder("java", "-jar", jarPath);
            // Keeping stderr separate lets its lines be tagged "[ERROR] " by their own reader.
            pb.redirectErrorStream(false);
            process = pb.start();
            // The buttons swap only after start succeeds; if it throws, they keep their state and
            // only the error is logged.
            startButton.setEnabled(false);
            stopButton.setEnabled(true);

            // Each pipe gets its own thread, so the child does not stall on a full stdout or
            // stderr buffer while the other one is being read.
            logThread = new Thread(() -> readStream(process.getInputStream(), false));
            errorThread = new Thread(() -> readStream(process.getErrorStream(), true));
            logThread.start();
            errorThread.start();
        } catch (Exception ex) {
            appendLog("Error al iniciar la aplicaci\u00f3n: " + ex.getClass().getName() + " - " + ex.getMessage() + "\n");
        }
    }

    /**
     * Blocks on readLine until the child closes the stream, which happens when it exits or is
     * destroyed. Bytes are decoded with the platform default charset. Each line goes to appendLog
     * with the prefix when isError is true.
     */
    private void readStream(InputStream inputStream, boolean isError) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String prefix = isError ? "[ERROR] " : "";
                appendLog(prefix + line + "\n");
            }
        } catch (Exception ex) {
            appendLog("Error en la lectura del log: " + ex.getClass().getName() + " - " + ex.getMessage() + "\n");
        }
    }

    /**
     * Does nothing when no process is held. destroy requests termination without waiting for it,
     * and the reader threads finish once the pipes close.
     */
    private void stopApplication() {
        if (process != null) {
            process.destroy();
            process = null;
            appendLog("Aplicaci\u00f3n detenida.\n");
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    // Los hilos que leen el proceso pasan la linea al hilo de Swing, dueno del formato y del area.
    private void appendLog(String message) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Reposts the same call to the event dispatch thread, so the work below always runs
            // there.
            SwingUtilities.invokeLater(() -> appendLog(message));
            return;
        }
        String timestamp = timestampFormat.format(new Date());
        logArea.append("[" + timestamp + "] " + message + "\n");
        // Moving the caret to the end makes the scroll pane follow the newest line.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Builds and shows the window on the event dispatch thread, with null passed for
                // both constructor arguments.
                new FrmInicio(null, null).setVisible(true);
            }
        });
    }

    private JLabel jLabel16;
    private JPanel jPanel2;
    private JScrollPane jScrollPane16;
    private JTabbedPane jTabbedPane1;
    private JTextArea logArea;
    private JButton startButton;
    private JButton stopButton;
}
