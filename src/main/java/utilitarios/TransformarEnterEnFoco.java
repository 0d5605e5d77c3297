/*
 * Turns Enter and the arrow keys into focus moves. agregarAccionTranformarEnterFoco walks panels
 * and tabbed panes and registers this single listener on text components, check boxes, radio
 * buttons, combo boxes and buttons. keyReleased then moves focus forward or backward depending on
 * the source type and the key. The enter and flechas flags, both on by default, switch the two key
 * groups off.
 */
package utilitarios;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * Clase Para Transformar La Tecla Enter (Y Las Flechas) En Un Cambio De Foco
 */
public class TransformarEnterEnFoco implements KeyListener {

    java.awt.Component comp;
    /**
     * The flags are read on every key release, so a setter call takes effect at once for all
     * registered components.
     */
    private boolean enter = true;
    private boolean flechas = true;

    /**
     * Me Agrega El Evento A La Componentes Seleccionadas
     *
     * @param comps
     */
    public void agregarAccionTranformarEnterFoco(java.awt.Component[] comps) {
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof javax.swing.text.JTextComponent || comps[i] instanceof javax.swing.JCheckBox
                    || comps[i] instanceof javax.swing.JRadioButton || comps[i] instanceof javax.swing.JComboBox
                    || comps[i] instanceof javax.swing.JButton) {
                comps[i].addKeyListener(this);
            } else if (comps[i] instanceof javax.swing.JPanel) {
                JPanel panel = (JPanel) comps[i];
                agregarAccionTranformarEnterFoco(panel.getComponents());
            } else if (comps[i] instanceof javax.swing.JTabbedPane) {
                JTabbedPane tab = (JTabbedPane) comps[i];
                agregarAccionTranformarEnterFoco(tab.getComponents());
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        comp = (Component) e.getSource();
        if (e.getSource() instanceof JTextComponent || e.getSource() instanceof JCheckBox
                || e.getSource() instanceof JRadioButton) {
            // Down acts like Enter and Up moves focus back, so Down in one field goes to the next
            // component in the focus order.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && enter) {
                comp.transferFocus();
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN && flechas) {
                comp.transferFocus();
            } else if (e.getKeyCode() == KeyEvent.VK_UP && flechas) {
                comp.transferFocusBackward();
            }
        } else if (e.getSource() instanceof JComboBox) {
            // For combo boxes only Enter moves focus; the arrow keys are not intercepted here.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && enter) {
                comp.transferFocus();
            }
        } else if (e.getSource() instanceof JButton) {
            // Buttons move focus on all four arrow keys regardless of the flechas flag, and Enter
            // on a button is not handled here.
            if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_RIGHT) {
                comp.transferFocus();
            } else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_LEFT) {
                comp.transferFocusBackward();
            }
        }
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }

    public void setFlechas(boolean flechas) {
        this.flechas = flechas;
    }
}
