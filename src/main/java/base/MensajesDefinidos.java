package base;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Librerias de contiene mensajes definidos en espaniol de dialogos de
 * informacion, notificacion de errores y confirmacion
 */
public class MensajesDefinidos {

    // dialogo de Errores.
    public static void error(Component comp, String mensaje, String titulo) {
        Object options[] = {"Aceptar"};
        JOptionPane.showOptionDialog(comp, mensaje, " Error " + titulo, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
    }

    // dialogo de informacion
    public static void informacion(Component comp, String mensaje, String titulo) {
        // Args = [ padre del componente ], "Mensaje", "Título", tipo de mensaje "INFORMATION..", icono
        Object options[] = {"Aceptar"};
        JOptionPane.showOptionDialog(comp, mensaje, " Informacion " + titulo, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    }

    // dialogo de Advertencia
    public static void advertencia(Component comp, String mensaje, String titulo) {
        Object options[] = {"Aceptar"};
        JOptionPane.showOptionDialog(comp, mensaje, " Advertencia " + titulo, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    // dialogo de Confirmacion
    public static int confimacion(Component comp, String mensaje, String titulo) {
        return JOptionPane.showConfirmDialog(comp, mensaje, "Confirmacion " + titulo, JOptionPane.YES_NO_OPTION);

    }
    
    // dialogo de Ingreso
    public static String ingreso(Component comp, String mensaje, String titulo) {
        String val = JOptionPane.showInputDialog(comp, mensaje, "Ingreso " + titulo, JOptionPane.QUESTION_MESSAGE);
        
        return (val == null ? "" : val);    }
    
    // dialogo de Ingreso con valor inicial
    public static String ingreso(Component comp, String mensaje, Object valorInicial) {
        String val = JOptionPane.showInputDialog(comp, mensaje, valorInicial);
        
        return (val == null ? "" : val);    
    }
}
