/*
 * Tests the file chooser wrapper by answering its modal dialogs from helper threads. Save adds the
 * filter's extension when it is missing, and open refuses a file that does not exist. The folder
 * dialog returns the chosen folder.
 */
package utilitarios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pruebas.UtilPruebas.alAparecer;
import static pruebas.UtilPruebas.buscar;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JFileChooserTunedTest {

    @TempDir
    Path dir;

    /**
     * Must be called before the dialog method, which blocks. It records the first text field's
     * content, checks that some list in the dialog has entries, then selects the given file and
     * approves.
     */
    private static void aprobar(String titulo, File archivo, String[] ruta) {
        alAparecer(titulo, d -> {
            ruta[0] = buscar(d, JTextField.class, t -> true).getText();
            assertNotNull(buscar(d, JList.class, l -> l.getModel().getSize() > 0));
            JFileChooser ch = buscar(d, JFileChooser.class, c -> true);
            ch.setSelectedFile(archivo);
            ch.approveSelection();
        });
    }

    @Test
    void guardarAgregaLaExtensionDelFiltro() {
        String[] ruta = new String[1];
        FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV", "csv");
        aprobar("Guardar archivo", new File(dir.toFile(), "reporte"), ruta);
        // reporte has no extension, so .csv is added; the first text field showed the starting
        // folder.
        assertEquals(new File(dir.toFile(), "reporte.csv"), JFileChooserTuned.showSaveDialog(null, csv, dir.toFile()));
        assertEquals(dir.toString(), ruta[0]);

        aprobar("Guardar archivo", new File(dir.toFile(), "datos.CSV"), ruta);
        // An existing extension is matched regardless of case and kept, so datos.CSV gets no
        // second .csv.
        assertEquals(new File(dir.toFile(), "datos.CSV"), JFileChooserTuned.showSaveDialog(null, csv, dir.toFile()));
    }

    @Test
    void abrirRechazaUnArchivoInexistenteYCarpetaDevuelveLaCarpeta() {
        alAparecer("Abrir archivo", d -> {
            // Registered inside the first handler, before approveSelection, because approving a
            // missing file opens a second modal dialog.
            alAparecer("Archivo no encontrado", aviso -> {
                buscar(aviso, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION);
                // After the warning is dismissed the chooser is still open, so it is cancelled and
                // the open call returns null.
                buscar(d, JFileChooser.class, c -> true).cancelSelection();
            });
            JFileChooser ch = buscar(d, JFileChooser.class, c -> true);
            ch.setSelectedFile(new File(dir.toFile(), "no-existe.txt"));
            ch.approveSelection();
        });
        assertNull(JFileChooserTuned.showOpenDialog(null, null, dir.toFile()));

        // Approving without picking anything returns the starting folder.
        alAparecer("Seleccionar carpeta", d -> buscar(d, JFileChooser.class, c -> true).approveSelection());
        assertEquals(dir.toFile(), JFileChooserTuned.showDirectoryDialog(null, dir.toFile()));
    }
}
