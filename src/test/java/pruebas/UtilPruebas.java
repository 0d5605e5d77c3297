/*
 * Helpers shared by the UI tests. esperar polls a condition from the test thread, and enEdt runs
 * work on the Swing thread and waits for it. buscar walks a component tree. dialogo and alAparecer
 * find and act on modal dialogs from a helper thread, because the test thread itself is blocked
 * while such a dialog is open. leer and contar support checks on files and text.
 */
package pruebas;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Ayudas comunes de las pruebas: esperas, busqueda de componentes y dialogos. */
public final class UtilPruebas {

    private UtilPruebas() {
    }

    /** El jar de la API de ejemplo que arma el build (las pruebas corren en target/). */
    public static File jarEjemplo() {
        // Relative to the working folder, so the tests must run from the folder that holds
        // api-ejemplo.
        return new File("api-ejemplo/api-ejemplo.jar").getAbsoluteFile();
    }

    /**
     * Checks the condition every 100 ms until it holds or time runs out, then fails the test with
     * the description; the condition runs on the calling thread, not the Swing thread.
     */
    public static void esperar(String que, long ms, BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fin) {
            if (cond.getAsBoolean()) {
                return;
            }
            dormir(100);
        }
        fail("No se cumplio en " + ms + " ms: " + que);
    }

    public static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void enEdt(Runnable r) {
        // invokeAndWait cannot be called from the Swing thread itself, so there the task runs
        // inline.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Primer componente del arbol del tipo dado que cumple el predicado, o null. */
    public static <T> T buscar(Component raiz, Class<T> tipo, Predicate<T> p) {
        // Depth-first: the root is tested before its children, and the first match in child order
        // wins.
        if (tipo.isInstance(raiz) && p.test(tipo.cast(raiz))) {
            return tipo.cast(raiz);
        }
        if (raiz instanceof Container) {
            for (Component c : ((Container) raiz).getComponents()) {
                T t = buscar(c, tipo, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Dialogo visible cuyo titulo contiene el texto, esperando hasta 20 s. */
    public static JDialog dialogo(String titulo) {
        JDialog[] d = new JDialog[1];
        esperar("dialogo " + titulo, 20000, () -> {
            for (Window w : Window.getWindows()) {
                // Only visible dialogs count, and the title only has to contain the text.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(titulo)) {
                    d[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return d[0];
    }

    /** Cuando aparezca el dialogo, ejecuta la accion en el EDT (desde otro hilo). */
    public static void alAparecer(String titulo, Consumer<JDialog> accion) {
        // Runs on its own thread because the caller usually goes on to open the modal dialog and
        // blocks until it closes.
        Thread t = new Thread(() -> {
            JDialog d = dialogo(titulo);
            // The action runs on the Swing thread, after the dialog has been found visible.
            SwingUtilities.invokeLater(() -> accion.accept(d));
        });
        // Daemon thread, so a dialog that never appears does not keep the JVM alive once the tests
        // end.
        t.setDaemon(true);
        t.start();
    }

    /** Opcion visible de un menu emergente con ese texto. */
    public static JMenuItem opcionMenu(String texto) {
        JMenuItem[] item = new JMenuItem[1];
        esperar("menu " + texto, 5000, () -> {
            for (Window w : Window.getWindows()) {
                // Once an item is found, later windows are not searched.
                item[0] = item[0] != null ? item[0]
                        : buscar(w, JMenuItem.class, m -> m.isShowing() && m.getText().equals(texto));
            }
            return item[0] != null;
        });
        return item[0];
    }

    public static String leer(Path p) {
        try {
            // A missing file reads as an empty string.
            return Files.exists(p) ? Files.readString(p) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static int contar(String texto, String parte) {
        int n = 0;
        // Each search restarts one character after the last match, so overlaps count: "aa" occurs
        // twice in "aaa".
        for (int i = texto.indexOf(parte); i >= 0; i = texto.indexOf(parte, i + 1)) {
            n++;
        }
        return n;
    }
}
