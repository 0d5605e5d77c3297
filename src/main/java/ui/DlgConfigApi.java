/*
 * Builds a modal form with seven non-negative integer spinners, a text field for extra VM
 * arguments and an auto-start checkbox, each filled from the given ApiConfig. Pressing Aceptar, or
 * Enter because it is the default button, commits each spinner and writes all nine values back
 * into that same ApiConfig object. It then sets the accepted flag and closes the dialog. Cancelar
 * and the window's close box only dispose it. Callers show the dialog and then read isAceptado to
 * learn whether the object was changed.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import monitoreo.ApiConfig;

/**
 * Dialogo modal para editar la configuracion de memoria y JMX de una API.
 * Edita la copia recibida solo al "Aceptar"; "Cancelar" o cerrar no la toca.
 */
public class DlgConfigApi extends JDialog {

    /**
     * The object is edited in place, and only inside aceptar, so a cancelled dialog leaves every
     * field as it was.
     */
    private final ApiConfig cfg;
    /**
     * Stays false unless aceptar ran; because the dialog is modal, the caller reads it after
     * setVisible returns.
     */
    private boolean aceptado = false;

    private final JSpinner spnHeapInit;
    private final JSpinner spnHeapMax;
    private final JSpinner spnJmxPort;
    private final JSpinner spnMetaspace;
    private final JSpinner spnClassSpace;
    private final JSpinner spnCodeCache;
    private final JSpinner spnThreadStack;
    private final JTextField txtExtraVmArgs;
    private final JCheckBox chkAutoStart;

    public DlgConfigApi(Frame owner, ApiConfig cfg) {
        // The true flag makes the dialog modal, so showing it blocks the caller until dispose.
        super(owner, "Configurar memoria - " + cfg.getApiName(), true);
        this.cfg = cfg;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        // Zero rows lets the grid grow as needed, and each field adds a label and then its editor,
        // so every row is one pair.
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 6));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        // The order of these calls fixes the spinners' order in the form: heap maximum is second
        // and thread stack is seventh.
        spnHeapInit = agregarSpinner(form, "Heap inicial (MB):", cfg.getHeapInitMb());
        spnHeapMax = agregarSpinner(form, "Heap maximo (MB):", cfg.getHeapMaxMb());
        spnJmxPort = agregarSpinner(form, "Puerto JMX:", cfg.getJmxPort());
        spnMetaspace = agregarSpinner(form, "Metaspace maximo (MB):", cfg.getMetaspaceMaxMb());
        spnClassSpace = agregarSpinner(form, "Class space maximo (MB):", cfg.getClassSpaceMaxMb());
        spnCodeCache = agregarSpinner(form, "Code cache maximo (MB):", cfg.getCodeCacheMaxMb());
        spnThreadStack = agregarSpinner(form, "Stack por thread (KB):", cfg.getThreadStackKb());
        txtExtraVmArgs = new JTextField(cfg.getExtraVmArgs(), 20);
        form.add(new JLabel("Extra VM args:"));
        form.add(txtExtraVmArgs);
        chkAutoStart = new JCheckBox("Auto start", cfg.isAutoStart());
        // The empty label fills the left cell so the checkbox lands in the right column like the
        // other editors.
        form.add(new JLabel(""));
        form.add(chkAutoStart);
        add(form, BorderLayout.CENTER);

        JPanel botones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton btnAceptar = new JButton("Aceptar");
        JButton btnCancelar = new JButton("Cancelar");
        btnAceptar.addActionListener(e -> aceptar());
        btnCancelar.addActionListener(e -> dispose());
        botones.add(btnAceptar);
        botones.add(btnCancelar);
        add(botones, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnAceptar);

        pack();
        setLocationRelativeTo(owner);
    }

    private static JSpinner agregarSpinner(JPanel form, String etiqueta, int valor) {
        // The value is clamped to at least 0 because SpinnerNumberModel rejects an initial value
        // outside its bounds; a stored -1 is shown as 0.
        JSpinner spn = new JSpinner(new SpinnerNumberModel(Math.max(0, valor), 0, Integer.MAX_VALUE, 1));
        // The "#" pattern shows plain digits with no grouping separator, so 1024 appears as 1024
        // rather than 1,024.
        spn.setEditor(new JSpinner.NumberEditor(spn, "#"));
        form.add(new JLabel(etiqueta));
        form.add(spn);
        return spn;
    }

    private static int valor(JSpinner spn) {
        try {
            // Pushes text that was typed but not yet confirmed into the model, so a number typed
            // without pressing Enter or leaving the field is still saved.
            spn.commitEdit();
        } catch (ParseException e) {
            // texto no numerico: queda el ultimo valor valido
        }
        // The model was built from int arguments, so its value is an Integer.
        return (Integer) spn.getValue();
    }

    private void aceptar() {
        cfg.setHeapInitMb(valor(spnHeapInit));
        cfg.setHeapMaxMb(valor(spnHeapMax));
        cfg.setJmxPort(valor(spnJmxPort));
        cfg.setMetaspaceMaxMb(valor(spnMetaspace));
        cfg.setClassSpaceMaxMb(valor(spnClassSpace));
        cfg.setCodeCacheMaxMb(valor(spnCodeCache));
        cfg.setThreadStackKb(valor(spnThreadStack));
        // Surrounding blanks are removed before the arguments are stored.
        cfg.setExtraVmArgs(txtExtraVmArgs.getText().trim());
        cfg.setAutoStart(chkAutoStart.isSelected());
        // Set only after every setter has run, just before closing.
        aceptado = true;
        dispose();
    }

    public boolean isAceptado() {
        return aceptado;
    }
}
