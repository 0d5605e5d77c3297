/*
 * Walks a Swing component tree and restyles, enables, disables or resets the input widgets it
 * finds. Each of the five static methods loops over an array and acts on each component by its
 * type. It then calls itself on the children of any JPanel, JTabbedPane, JScrollPane or JViewport,
 * so callers usually pass a container's getComponents(). Enabling, disabling and clearing only
 * touch components that have a name, and enabling and clearing look that name up in
 * DBConstruccionQuery. Unnamed components are still descended into. The methods keep no state
 * between calls, so they can be run in any order.
 */
package utilitarios;

import com.toedter.calendar.JDateChooser;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

public class EstandaresComponentes {

    /**
     * Sets every label to black, and makes check boxes and radio buttons transparent and black
     * with a zero left inset. Components are handled before their children, so a whole form can be
     * styled by passing the top container's children once.
     */
    public static void aplicarEstandares(java.awt.Component[] componentes) {
        for (int i = 0; i < componentes.length; i++) {
            if (componentes[i] instanceof JLabel) {
                componentes[i].setForeground(Color.BLACK);
            }
            // JCheckBox and JRadioButton both extend JToggleButton, which is why one cast covers
            // both types.
            if (componentes[i] instanceof JCheckBox || componentes[i] instanceof JRadioButton) {
                JToggleButton check = (JToggleButton) componentes[i];
                check.setOpaque(false);
                check.setMargin(new Insets(2, 0, 2, 2));
                componentes[i] = check;
                componentes[i].setForeground(Color.BLACK);
            }
            // At most one container branch matches per component. A JScrollPane's own children are
            // its viewport and scroll bars, so the scrolled view is only reached on the next
            // level, through the JViewport branch.
            if (componentes[i] instanceof javax.swing.JPanel) {
                javax.swing.JPanel panel = (javax.swing.JPanel) componentes[i];
                aplicarEstandares(panel.getComponents());
            } else if (componentes[i] instanceof javax.swing.JTabbedPane) {
                javax.swing.JTabbedPane tab = (javax.swing.JTabbedPane) componentes[i];
                aplicarEstandares(tab.getComponents());
            } else if (componentes[i] instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scrol = (javax.swing.JScrollPane) componentes[i];
                aplicarEstandares(scrol.getComponents());
            } else if (componentes[i] instanceof javax.swing.JViewport) {
                javax.swing.JViewport view = (javax.swing.JViewport) componentes[i];
                aplicarEstandares(view.getComponents());
            }
        }
    }

    /**
     * Enables each named input when DBConstruccionQuery.isActivoDefaultComponente(name) is true
     * and disables it otherwise. Text fields and areas are switched through setEditable rather
     * than setEnabled, and editable ones get a light blue background against white for read-only
     * ones. Components whose name begins with CMDFIND in any case, such as "cmdFindX" upper-cased
     * to "CMDFINDX", are always enabled without a lookup.
     */
    public static void activarComponentes(java.awt.Component[] componentes) {
        for (int i = 0; i < componentes.length; i++) {
            // A null name skips only the type handling; the container recursion below still runs
            // for this component.
            if (componentes[i].getName() != null) {
                // JTextField also matches JFormattedTextField, so formatted fields follow the same
                // editable and background rule.
                if (componentes[i] instanceof JTextField || componentes[i] instanceof JTextArea) {
                    JTextComponent txt = (JTextComponent) componentes[i];
                    if (DBConstruccionQuery.isActivoDefaultComponente(componentes[i].getName())) {
                        txt.setEditable(true);
                        txt.setBackground(new java.awt.Color(225, 236, 246));
                    } else {
                        txt.setEditable(false);
                        txt.setBackground(new java.awt.Color(255, 255, 255));
                    }
                } else if (componentes[i] instanceof JCheckBox || componentes[i] instanceof JRadioButton
                        || componentes[i] instanceof JComboBox || componentes[i] instanceof JDateChooser) {
                    if (DBConstruccionQuery.isActivoDefaultComponente(componentes[i].getName())) {
                        componentes[i].setEnabled(true);
                    } else {
                        componentes[i].setEnabled(false);
                    }
                } else if (componentes[i].getName().toUpperCase().startsWith("CMDFIND")) {
                    componentes[i].setEnabled(true);
                }
            }
            if (componentes[i] instanceof javax.swing.JPanel) {
                javax.swing.JPanel panel = (javax.swing.JPanel) componentes[i];
                activarComponentes(panel.getComponents());
            } else if (componentes[i] instanceof javax.swing.JTabbedPane) {
                javax.swing.JTabbedPane tab = (javax.swing.JTabbedPane) componentes[i];
                activarComponentes(tab.getComponents());
            } else if (componentes[i] instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scrol = (javax.swing.JScrollPane) componentes[i];
                activarComponentes(scrol.getComponents());
            } else if (componentes[i] instanceof javax.swing.JViewport) {
                javax.swing.JViewport view = (javax.swing.JViewport) componentes[i];
                activarComponentes(view.getComponents());
            }
        }
    }

    /**
     * Disables named inputs without consulting DBConstruccionQuery, mirroring activarComponentes.
     * Text fields become read-only on white, combo boxes are disabled and set to a white
     * background, and CMDFIND components are disabled.
     */
    public static void desactivarComponentes(java.awt.Component[] componentes) {
        for (int i = 0; i < componentes.length; i++) {
            if (componentes[i].getName() != null) {
                if (componentes[i] instanceof JTextField || componentes[i] instanceof JTextArea) {
                    JTextComponent txt = (JTextComponent) componentes[i];
                    txt.setEditable(false);
                    txt.setBackground(new java.awt.Color(255, 255, 255));
                } else if (componentes[i] instanceof JComboBox) {
                    componentes[i].setEnabled(false);
                    componentes[i].setBackground(Color.WHITE);
                } else if (componentes[i] instanceof JCheckBox || componentes[i] instanceof JRadioButton || componentes[i] instanceof JDateChooser) {
                    componentes[i].setEnabled(false);
                } else if (componentes[i].getName().toUpperCase().startsWith("CMDFIND")) {
                    componentes[i].setEnabled(false);
                }
            }
            if (componentes[i] instanceof javax.swing.JPanel) {
                javax.swing.JPanel panel = (javax.swing.JPanel) componentes[i];
                desactivarComponentes(panel.getComponents());
            } else if (componentes[i] instanceof javax.swing.JTabbedPane) {
                javax.swing.JTabbedPane tab = (javax.swing.JTabbedPane) componentes[i];
                desactivarComponentes(tab.getComponents());
            } else if (componentes[i] instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scrol = (javax.swing.JScrollPane) componentes[i];
                desactivarComponentes(scrol.getComponents());
            } else if (componentes[i] instanceof javax.swing.JViewport) {
                javax.swing.JViewport view = (javax.swing.JViewport) componentes[i];
                desactivarComponentes(view.getComponents());
            }
        }
    }

    /**
     * Resets named inputs to blank values. Formatted fields are reset according to the type code
     * from DBConstruccionQuery.getTipoDatoComponente(name). Plain text fields and areas are
     * emptied, date choosers are set to Tools.getFechaActual(), and check boxes and radio buttons
     * are unselected. Combo boxes go to their first item.
     */
    public static void limpiarComponentes(java.awt.Component[] componentes) {
        JDateChooser jDateChooser = null;
        for (int i = 0; i < componentes.length; i++) {
            if (componentes[i].getName() != null) {
                // JFormattedTextField is a JTextField, so it has to be checked first
                if (componentes[i] instanceof JFormattedTextField) {
                    // "NUM" and "INT" reset to 0, and "TIM" and "DAT" reset to
                    // Tools.getFechaInicial(). The comparison ignores case, so "num" also matches.
                    // A formatted field with any other code keeps its value. Each comparison
                    // repeats the lookup, so one field can cost up to four calls.
                    if (DBConstruccionQuery.getTipoDatoComponente(componentes[i].getName()).toUpperCase().equals("NUM") || DBConstruccionQuery.getTipoDatoComponente(componentes[i].getName()).toUpperCase().equals("INT")) {
                        JFormattedTextField format = (JFormattedTextField) componentes[i];
                        format.setValue(0);
                    } else if (DBConstruccionQuery.getTipoDatoComponente(componentes[i].getName()).toUpperCase().equals("TIM") || DBConstruccionQuery.getTipoDatoComponente(componentes[i].getName()).toUpperCase().equals("DAT")) {
                        JFormattedTextField format = (JFormattedTextField) componentes[i];
                        format.setValue(Tools.getFechaInicial());
                    }
                } else if (componentes[i] instanceof JTextField || componentes[i] instanceof JTextArea) {
                    JTextComponent txt = (JTextComponent) componentes[i];
                    txt.setText("");
                } else if (componentes[i].getName() != null && componentes[i] instanceof JDateChooser) {
                    // The chooser reference is kept only to call setDate here; after the loop it
                    // holds just the last chooser seen.
                    jDateChooser = (JDateChooser) componentes[i];
                    jDateChooser.setDate(Tools.getFechaActual());
                } else if (componentes[i].getName() != null && (componentes[i] instanceof JCheckBox || componentes[i] instanceof JRadioButton)) {
                    JToggleButton chk = (JToggleButton) componentes[i];
                    chk.setSelected(false);
                } else if (componentes[i].getName() != null && componentes[i] instanceof JComboBox) {
                    JComboBox cbo = (JComboBox) componentes[i];
                    // A combo with 3 items goes to index 0, and an empty one goes to -1, meaning
                    // no selection. Calling setSelectedIndex(0) on an empty combo would throw
                    // IllegalArgumentException.
                    cbo.setSelectedIndex(cbo.getItemCount() > 0 ? 0 : -1);
                }
            }
            if (componentes[i] instanceof javax.swing.JPanel) {
                javax.swing.JPanel panel = (javax.swing.JPanel) componentes[i];
                limpiarComponentes(panel.getComponents());
            } else if (componentes[i] instanceof javax.swing.JTabbedPane) {
                javax.swing.JTabbedPane tab = (javax.swing.JTabbedPane) componentes[i];
                limpiarComponentes(tab.getComponents());
            } else if (componentes[i] instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scrol = (javax.swing.JScrollPane) componentes[i];
                limpiarComponentes(scrol.getComponents());
            } else if (componentes[i] instanceof javax.swing.JViewport) {
                javax.swing.JViewport view = (javax.swing.JViewport) componentes[i];
                limpiarComponentes(view.getComponents());
            }
        }
    }

    /**
     * Works like aplicarEstandares but uses the caller's color for labels, check boxes and radio
     * buttons, and leaves their margins unchanged. Container children are recolored recursively,
     * so one call on a form's components recolors every nested label.
     */
    public static void cambiarColorEtiquetas(java.awt.Component[] componentes, Color color) {
        for (int i = 0; i < componentes.length; i++) {
            if (componentes[i] instanceof JLabel) {
                componentes[i].setForeground(color);
            }
            if (componentes[i] instanceof JCheckBox || componentes[i] instanceof JRadioButton) {
                JToggleButton check = (JToggleButton) componentes[i];
                check.setOpaque(false);
                componentes[i] = check;
                componentes[i].setForeground(color);
            }
            if (componentes[i] instanceof javax.swing.JPanel) {
                javax.swing.JPanel panel = (javax.swing.JPanel) componentes[i];
                cambiarColorEtiquetas(panel.getComponents(), color);
            } else if (componentes[i] instanceof javax.swing.JTabbedPane) {
                javax.swing.JTabbedPane tab = (javax.swing.JTabbedPane) componentes[i];
                cambiarColorEtiquetas(tab.getComponents(), color);
            } else if (componentes[i] instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scrol = (javax.swing.JScrollPane) componentes[i];
                cambiarColorEtiquetas(scrol.getComponents(), color);
            } else if (componentes[i] instanceof javax.swing.JViewport) {
                javax.swing.JViewport view = (javax.swing.JViewport) componentes[i];
                cambiarColorEtiquetas(view.getComponents(), color);
            }
        }
    }
}
