/*
 * Selects all of a text field's contents when it gains focus. agregarFuncion walks a component
 * tree, descending into panels and tabbed panes, and registers this same instance as the focus
 * listener of every JTextField it finds. focusGained then selects the text of whichever field
 * received focus.
 */
package utilitarios;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Clase Creada Para Seleccionar Cuando Se Cliquea En Un Text Field O Formatted
 * Text Field
 */
public class SeleccionarTextos implements FocusListener {

    Component comp;
    JTextField text;

    /**
     * Agregamos La Funcionalidad A Los JFormattedTextField Y JTextField
     *
     * @param comps
     */
    public void agregarFuncion(java.awt.Component[] comps) {
        for (int i = 0; i < comps.length; i++) {
            // JFormattedTextField extends JTextField, so the first test already covers both.
            // Containers other than JPanel and JTabbedPane, such as scroll panes, are not
            // descended into.
            if (comps[i] instanceof javax.swing.JTextField || comps[i] instanceof javax.swing.JFormattedTextField) {
                comps[i].addFocusListener(this);
            } else if (comps[i] instanceof javax.swing.JPanel) {
                JPanel panel = (JPanel) comps[i];
                agregarFuncion(panel.getComponents());
            } else if (comps[i] instanceof javax.swing.JTabbedPane) {
                JTabbedPane tab = (JTabbedPane) comps[i];
                agregarFuncion(tab.getComponents());
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        comp = (Component) e.getSource();
        if (e.getSource() instanceof JTextComponent) {
            text = (JTextField) comp;
            text.setText(text.getText());
            text.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

}
