/*
 * Tests the base dialog through a minimal subclass. Building it with null connection and user
 * arguments still yields a database manager and the admin user. iniciar applies the visual
 * standards, the Enter-to-focus key listener and select-all-on-focus to the subclass's own
 * components. A second test breaks both database URLs and checks that the dialog is built anyway,
 * with no manager and no user.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pruebas.UtilPruebas.alAparecer;
import static pruebas.UtilPruebas.buscar;
import static pruebas.UtilPruebas.enEdt;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import aplicacion.ValoresEstaticos;
import utilitarios.TransformarEnterEnFoco;

/**
 * Each dialog is built and disposed on the Swing thread through enEdt, while the assertions read
 * its fields from the test thread.
 */
class DlgBaseTest {

    /** Dialogo como los que construyen las pantallas sobre DlgBase, sin conexion ni usuario propios. */
    static class DlgPrueba extends DlgBase {
        /**
         * Set to blue in the constructor, so the test can see iniciar turn it back to black.
         */
        final JLabel lblNombre = new JLabel("Nombre");
        final JTextField txtNombre = new JTextField("hola");

        DlgPrueba() {
            // Null owner, non-modal, and null for the two remaining arguments; the assertions show
            // dbm and usuarioSys filled in anyway.
            super((java.awt.Frame) null, false, null, null);
            getContentPane().setLayout(new FlowLayout());
            JPanel p = new JPanel();
            lblNombre.setForeground(Color.BLUE);
            p.add(lblNombre);
            p.add(txtNombre);
            getContentPane().add(p);
            // Called after the components are added; the test relies on it reaching lblNombre and
            // txtNombre.
            iniciar();
        }
    }

    @Test
    void subclaseRecibeConexionUsuarioEstandaresYFoco() {
        DlgPrueba[] d = new DlgPrueba[1];
        enEdt(() -> d[0] = new DlgPrueba());
        assertNotNull(d[0].dbm);
        assertEquals("admin", d[0].usuarioSys.getUsuarioLogin());
        assertEquals(Color.WHITE, d[0].getContentPane().getBackground());
        assertEquals(Color.BLACK, d[0].lblNombre.getForeground());
        assertTrue(Arrays.stream(d[0].txtNombre.getKeyListeners()).anyMatch(l -> l instanceof TransformarEnterEnFoco));
        // The dialog is never shown, so focus gain is simulated by calling each focus listener
        // directly.
        enEdt(() -> {
            for (FocusListener l : d[0].txtNombre.getFocusListeners()) {
                l.focusGained(new FocusEvent(d[0].txtNombre, FocusEvent.FOCUS_GAINED));
            }
        });
        // The whole text is selected once focus arrives.
        assertEquals("hola", d[0].txtNombre.getSelectedText());
        enEdt(d[0]::dispose);
    }

    @Test
    void sinConexionMuestraElErrorYSeConstruyeIgual() {
        String principal = ValoresEstaticos.url_db;
        String alternativa = ValoresEstaticos.url_db_alternativa;
        ValoresEstaticos.url_db = ValoresEstaticos.url_db_alternativa = "jdbc:postgresql://127.0.0.1:1/db_log";
        try {
            alAparecer("Error", e -> buscar(e, JButton.class, b -> "Aceptar".equals(b.getText())).doClick());
            DlgBase[] d = new DlgBase[1];
            // Built from the base class directly; the handler registered above closes the Error
            // dialog raised by the failed connection.
            enEdt(() -> d[0] = new DlgBase((java.awt.Frame) null, false, null, null));
            // Both fields stay null when no connection was made.
            assertNull(d[0].dbm);
            assertNull(d[0].usuarioSys);
            enEdt(d[0]::dispose);
        } finally {
            ValoresEstaticos.url_db = principal;
            ValoresEstaticos.url_db_alternativa = alternativa;
        }
    }
}
