/*
 * Tests three shared helpers. The message dialogs return the user's answer, and the background
 * panel tiles its icon according to its mode. The text search matches every query word against a
 * set of fields.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pruebas.UtilPruebas.alAparecer;
import static pruebas.UtilPruebas.buscar;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import utilitarios.TextoBusqueda;

/** MensajesDefinidos, BackgroundImagePanel y TextoBusqueda. */
class ClasesComunesTest {

    @Test
    void mensajesDevuelvenLaRespuestaDelUsuario() {
        // Registered before the call because confimacion blocks in a modal dialog; the helper
        // thread answers Yes through the option pane.
        alAparecer("Confirmacion Borrar", d -> buscar(d, JOptionPane.class, p -> true).setValue(JOptionPane.YES_OPTION));
        assertEquals(JOptionPane.YES_OPTION, MensajesDefinidos.confimacion(null, "¿Borrar?", "Borrar"));
        alAparecer("Ingreso Nombre", d -> buscar(d, JOptionPane.class, p -> true).setValue(JOptionPane.CANCEL_OPTION));
        // Cancelling the input dialog yields an empty string rather than null.
        assertEquals("", MensajesDefinidos.ingreso(null, "Nombre:", "Nombre"));
    }

    @Test
    void fondoRepiteLaImagenSegunElModo() {
        int[] pintadas = new int[1];
        Icon icono = new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                pintadas[0]++;
            }
            public int getIconWidth() {
                return 30;
            }
            public int getIconHeight() {
                return 30;
            }
        };
        // With a 30x30 icon over 100x60, REPEAT_X draws 5 copies, REPEAT_Y draws 3, and
        // REPEAT_BOTH draws their product, 5 x 3 = 15.
        int[] esperadas = { 1, 15, 5, 3 }; // NO_REPEAT, REPEAT_BOTH, REPEAT_X, REPEAT_Y sobre 100x60
        for (int modo = 0; modo < 4; modo++) {
            BackgroundImagePanel p = new BackgroundImagePanel(icono, modo);
            p.setSize(100, 60);
            // Reset for each mode, so each count covers only one paint.
            pintadas[0] = 0;
            BufferedImage img = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setClip(0, 0, 100, 60);
            p.paint(g);
            assertEquals(esperadas[modo], pintadas[0], "modo " + modo);
        }
    }

    @Test
    void busquedaPorTerminosEnCualquierCampo() {
        // Extra spaces in the query are ignored, and the comparison ignores case.
        assertTrue(TextoBusqueda.coincidenTokens("  api  ejemplo ", "API-EJEMPLO"));
        // Each word may match a different field; null fields are skipped, and a number is matched
        // through its text, so 12 is found in 123.
        assertTrue(TextoBusqueda.coincidenTokens("juan 12", "Juan Perez", null, 123));
        // The fields are not joined: abz followed by bcd would contain zb, yet the match fails.
        assertFalse(TextoBusqueda.coincidenTokens("zb", "abz", "bcd"));
        // A null query matches anything.
        assertTrue(TextoBusqueda.coincidenTokens(null, "x"));
    }
}
