/*
 * Base JDialog that, on construction, builds a title label layout and then resolves a database
 * manager and a system user, falling back to a new connection from Aplicacion and to the user with
 * id 1 when either is passed as null. Once both are known, the user id is pushed into the
 * DBManager. The constructors then run iniciar, which captures the content pane's direct children.
 * It hands that same array to the component standards, the disabling helper, the Enter/arrow focus
 * transformer and the text selection helper, each gated by a flag field.
 */
package base;

import aplicacion.Aplicacion;

import general.Usuario;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.Icon;

import utilitarios.DBManager;
import utilitarios.EstandaresComponentes;
import utilitarios.SeleccionarTextos;
import utilitarios.TransformarEnterEnFoco;

/*
 * Jdialog base para toda aplicacion con una instancia de conexion a base de datos y usuario del sistema 
 * permitiendo dejar variables liberadas.
 */
public class DlgBase extends javax.swing.JDialog {
    protected DBManager dbm;// Conexion DBM
    protected Usuario usuarioSys;// Variable que  contiene el usuario general
    /**
     * These flags are read only inside iniciar, and the constructors call iniciar, so a setter
     * used after construction changes nothing until iniciar runs again.
     */
    private Boolean aplicarEstandaresIni=true;
    private Boolean desactivarComponentesIni=false;
    /**
     * Snapshot of the content pane's direct children, taken when iniciar starts; components added
     * later are not in it.
     */
    private Component[] componentes;
    private boolean seleccionarTextos = true;
    private boolean transformarFocoEnter = true;
    private boolean transformarFocoFlechas = true;
    private SeleccionarTextos selecctText = new SeleccionarTextos();
    /**
     * Creates new form dlgBase
     */
    public DlgBase(java.awt.Frame parent, boolean modal, DBManager dbm,Usuario usuarioSys) {
        super(parent, modal);
        // initComponents must run first so the content pane already holds its components when
        // iniciar takes its snapshot. The fields are set before iniciar so its null fallbacks see
        // the arguments.
        initComponents();
        this.usuarioSys=usuarioSys;
        this.dbm=dbm;
        iniciar();// iniciar variables y comprobaciones.
    }

    public DlgBase(java.awt.Dialog parent, boolean modal, DBManager dbm,Usuario usuarioSys) {
        super(parent, modal);
        initComponents();
        this.usuarioSys=usuarioSys;
        this.dbm=dbm;
        iniciar();
    }
    public void iniciar() {
        setComponentes(this.getContentPane().getComponents()); // Obtiene todos los componentes en el contenedor principal.
        if (dbm == null) {
            HashMap<String, Object> resultado = Aplicacion.conetarDB();
            // The result map is expected to carry an "error" entry whose text is empty on success.
            // A non-empty text is shown to the user and dbm stays null, which also skips the user
            // lookup and the user id assignment below.
            if (resultado.get("error").toString().isEmpty()) {
                if (resultado.get("dbm") != null) {
                    dbm = (DBManager) resultado.get("dbm");
                }
            }else{
                MensajesDefinidos.error(this, resultado.get("error").toString(), "");
            }
        }
        if(this.usuarioSys==null && dbm != null){ // Si no se recibe el usuario se buscar el usuario con id 1 como default
            try{
                // With no user supplied, the user with id 1 is loaded; a SQLException leaves
                // usuarioSys null and is reported in a dialog.
                this.usuarioSys = new Usuario(1, dbm);
            } catch (SQLException ex) {
                MensajesDefinidos.error(this, "Error al encontrar el usuario." + ex, "SQL");
            }
        }
        if (dbm != null && this.usuarioSys != null) {
            dbm.setUsuarioId(this.usuarioSys.getUsuarioId());
        }
        this.SetBackground();
        if (getAplicarEstandaresIni()) {
            // se aplica el estandar de componentes del sistema.
            EstandaresComponentes.aplicarEstandares(getComponentes());
        }
        if (getDesactivarComponentesIni()) {
            // se desactivan los componentes del sistema.
            EstandaresComponentes.desactivarComponentes(getComponentes());
        }
        // Enter and arrow-key behaviour is configured from the two flags before the listeners are
        // attached to the captured components.
        TransformarEnterEnFoco tranformar = new TransformarEnterEnFoco();
        tranformar.setEnter(transformarFocoEnter);
        tranformar.setFlechas(transformarFocoFlechas);
        tranformar.agregarAccionTranformarEnterFoco(getComponentes());
        if(seleccionarTextos){
            this.getSelecctText().agregarFuncion(this.getComponentes());
        }
    }

    public void SetBackground() {
        this.getContentPane().setBackground(Color.white);
    }
    /**
     * Keeps the window title and the large header label showing the same text.
     */
    public void SetTitulo(String titulo){
        this.setTitle(titulo);
        this.getLblTitulo().setText(titulo);
    }

    public Boolean getAplicarEstandaresIni() {
        return aplicarEstandaresIni;
    }

    public void setAplicarEstandaresIni(Boolean aplicarEstandaresIni) {
        this.aplicarEstandaresIni = aplicarEstandaresIni;
    }

    public Boolean getDesactivarComponentesIni() {
        return desactivarComponentesIni;
    }

    public void setDesactivarComponentesIni(Boolean desactivarComponentesIni) {
        this.desactivarComponentesIni = desactivarComponentesIni;
    }
    public void setComponentes(java.awt.Component[] componentes) {
        this.componentes = componentes;
    }

    public java.awt.Component[] getComponentes() {
        return componentes;
    }
    /**
     * JDialog forwards setLayout and add to the content pane, so this replaces the generated
     * GroupLayout with a BorderLayout and puts the image panel in its center.
     */
    public void SetBackground(Icon img) {
		try{
				BackgroundImagePanel background = new BackgroundImagePanel(img);
				this.setLayout(new BorderLayout());
				this.add(background,BorderLayout.CENTER);
		} catch (NullPointerException e){
		  MensajesDefinidos.error(this,"Archivo de fondo no encontrado.",e.toString());
		}
    }
    /**
     * @return the lblTitulo
     */
    public javax.swing.JLabel getLblTitulo() {
        return lblTitulo;
    }
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblTitulo = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblTitulo.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        lblTitulo.setText("jLabel1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitulo, javax.swing.GroupLayout.DEFAULT_SIZE, 731, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblTitulo, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(282, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    public void setSeleccionarTextos(boolean seleccionarTextos) {
        this.seleccionarTextos = seleccionarTextos;
    }

    public void setTransformarFocoEnter(boolean transformarFocoEnter) {
        this.transformarFocoEnter = transformarFocoEnter;
    }

    public void setTransformarFocoFlechas(boolean transformarFocoFlechas) {
        this.transformarFocoFlechas = transformarFocoFlechas;
    }

    public SeleccionarTextos getSelecctText() {
        return selecctText;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel lblTitulo;
    // End of variables declaration//GEN-END:variables
}
