/*
 * Tests the helpers that walk a component tree and act on each component by its name. Names follow
 * TIPO_A_columna: the first part gives the value type used when clearing, and the second whether
 * the field may be edited. The tree nests a tabbed pane, a panel and a scroll pane, so each test
 * also shows that the walk reaches components inside all three.
 */
package utilitarios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.toedter.calendar.JDateChooser;

/** Componentes nombrados segun TIPO_A_columna, dentro de pestanas, paneles y scroll. */
class EstandaresComponentesTest {

    private final JLabel lbl = new JLabel("Nombre");
    /**
     * The assertions show that fields flagged S become editable on activation, while those flagged
     * N stay locked.
     */
    private final JTextField txtNombre = con(new JTextField("x"), "STR_S_nombre");
    private final JTextField txtId = con(new JTextField("9"), "INT_N_id");
    private final JTextArea txtObs = con(new JTextArea("obs"), "STR_S_obs");
    private final JFormattedTextField txtMonto = con(new JFormattedTextField(5), "NUM_S_monto");
    private final JFormattedTextField txtFecha = con(new JFormattedTextField(new Date(0)), "DAT_S_fecha");
    /**
     * A name outside the convention is left alone by limpiar.
     */
    private final JFormattedTextField txtLibre = con(new JFormattedTextField("sin convencion"), "libre");
    private final JCheckBox chkActivo = con(new JCheckBox("Activo", true), "STR_N_activo");
    private final JComboBox<String> cboTipo = con(new JComboBox<>(new String[] { "a", "b" }), "INT_S_tipo");
    private final JDateChooser dtcDesde = con(new JDateChooser(new Date(0)), "DAT_S_desde");
    /**
     * Buttons are enabled and disabled along with the fields.
     */
    private final JButton cmdFind = con(new JButton("..."), "cmdFindCliente");
    /**
     * Holds only the tabbed pane, so every helper has to descend to find the fields.
     */
    private final Component[] raiz;

    EstandaresComponentesTest() {
        // Starts on the second item, so clearing visibly resets it to the first.
        cboTipo.setSelectedIndex(1);
        JPanel interno = new JPanel();
        // txtObs is wrapped in a scroll pane, adding one more level of nesting.
        for (Component c : new Component[] { lbl, txtNombre, txtId, new JScrollPane(txtObs), txtMonto, txtFecha, txtLibre,
                chkActivo, cboTipo, dtcDesde, cmdFind }) {
            interno.add(c);
        }
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Datos", interno);
        raiz = new Component[] { tabs };
    }

    private static <T extends Component> T con(T c, String nombre) {
        c.setName(nombre);
        return c;
    }

    @Test
    void activarYDesactivarSegunElNombre() {
        // Text components become non-editable and the others disabled.
        EstandaresComponentes.desactivarComponentes(raiz);
        assertFalse(txtNombre.isEditable() || txtObs.isEditable());
        assertFalse(cboTipo.isEnabled() || chkActivo.isEnabled() || dtcDesde.isEnabled() || cmdFind.isEnabled());

        EstandaresComponentes.activarComponentes(raiz);
        assertTrue(txtNombre.isEditable() && txtObs.isEditable());
        // Editable text fields get this light blue background.
        assertEquals(new Color(225, 236, 246), txtNombre.getBackground());
        // The N flag keeps id and activo locked even after activation.
        assertFalse(txtId.isEditable());
        assertFalse(chkActivo.isEnabled());
        assertTrue(cboTipo.isEnabled() && dtcDesde.isEnabled() && cmdFind.isEnabled());
    }

    @Test
    void limpiarSegunElTipoDelNombre() {
        // Each value is reset by the type in its name: STR to empty text, NUM to 0, and DAT to
        // Tools.getFechaInicial.
        EstandaresComponentes.limpiarComponentes(raiz);
        assertEquals("", txtNombre.getText());
        assertEquals("", txtObs.getText());
        assertEquals(0, txtMonto.getValue());
        assertEquals(Tools.getFechaInicial(), txtFecha.getValue());
        assertEquals("sin convencion", txtLibre.getValue());
        // The checkbox is cleared, the combo goes back to its first item, and the date chooser is
        // set to the current time, checked to within one minute.
        assertFalse(chkActivo.isSelected());
        assertEquals(0, cboTipo.getSelectedIndex());
        assertTrue(System.currentTimeMillis() - dtcDesde.getDate().getTime() < 60000);
    }

    @Test
    void estandarYColorDeEtiquetas() {
        // Set to blue first, so the reset to black is visible.
        lbl.setForeground(Color.BLUE);
        EstandaresComponentes.aplicarEstandares(raiz);
        assertEquals(Color.BLACK, lbl.getForeground());
        // The standards make checkboxes non-opaque.
        assertFalse(chkActivo.isOpaque());
        EstandaresComponentes.cambiarColorEtiquetas(raiz, Color.RED);
        assertEquals(Color.RED, lbl.getForeground());
        // cambiarColorEtiquetas colours checkbox text as well as labels.
        assertEquals(Color.RED, chkActivo.getForeground());
    }
}
