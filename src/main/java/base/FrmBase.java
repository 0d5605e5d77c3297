/*
 * Base JFrame that builds a non-resizable title label layout and switches the global look and feel
 * to Metal. It resolves a database manager and a system user, opening a connection through
 * Aplicacion when none is passed and loading user id 1 when no user is given. The resolved user's
 * id is stored in the DBManager, and the window icon is loaded from the classpath. Backgrounds and
 * titles are applied only when a subclass or caller invokes SetBackground or SetTitulo.
 */
package base;

import aplicacion.Aplicacion;

import general.Usuario;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import utilitarios.DBManager;

public class FrmBase extends JFrame {
    protected DBManager dbm;// Conexion DBM
    protected Usuario usuarioSys;// Variable que  contiene el usuario general
    private Frame frm;
    public FrmBase(DBManager dbm,Usuario usuarioSys) {
        super();
        initComponents();
        try {
            // UIManager changes the look and feel for the whole application, and components
            // created after this call pick it up. Failures are only reported, so construction
            // continues.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (ClassNotFoundException ex) {
             MensajesDefinidos.error(this, "No se encontro la clase javax.swing.plaf.metal.MetalLookAndFeel.", "");
        } catch (InstantiationException ex) {
            MensajesDefinidos.error(this, "Problemas de instancia.", "");
        } catch (IllegalAccessException ex) {
            MensajesDefinidos.error(this, "Problemas de acceso.", "");
        } catch (UnsupportedLookAndFeelException ex) {
            MensajesDefinidos.error(this, "Look & Feel no soportado.", "");
        }
        this.dbm = dbm;
        if (this.dbm == null) {
            HashMap<String, Object> resultado = Aplicacion.conetarDB();
            if (resultado.get("error").toString().isEmpty()) {
                if (resultado.get("dbm") != null) {
                    this.dbm = (DBManager) resultado.get("dbm");
                }
            }else{
                MensajesDefinidos.error(this, resultado.get("error").toString(), "");
            }
        }
        // A passed-in user is always kept. Only when it is null and a connection exists is user id
        // 1 loaded, so with no connection usuarioSys stays null.
        if(usuarioSys==null && this.dbm != null){ // Si no se recibe el usuario se buscar el usuario con id 1 como default
            try{
                this.usuarioSys = new Usuario(1, this.dbm);
            } catch (SQLException ex) {
                MensajesDefinidos.error(this, "Error al encontrar el usuario." + ex, "SQL");
            }
        }else{
            this.usuarioSys=usuarioSys;
        }
        if (this.dbm != null && this.usuarioSys != null) {
            this.dbm.setUsuarioId(this.usuarioSys.getUsuarioId());
        }
        // The leading slash resolves the icon from the classpath root of this class's loader
        // rather than from the package folder.
        setIconImage(new ImageIcon(getClass().getResource("/imagenes/Notification-32.png")).getImage());
    }
    public void SetBackground(){
          this.getContentPane().setBackground(Color.white);
    }
    /**
     * JFrame forwards setLayout and add to the content pane, swapping its generated GroupLayout
     * for a BorderLayout with the image panel at the center.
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
    public void SetTitulo(String titulo){
        this.setTitle(titulo);
        this.getLblTitulo().setText(titulo);
    }

    public JLabel getLblTitulo() {
        return lblTitulo;
    }
    /**
     * Holds a Frame reference set by callers; no method here reads it.
     */
    public java.awt.Frame getFrm() {
        return frm;
    }

    public void setFrm(java.awt.Frame frm) {
        this.frm = frm;
    }
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblTitulo = new JLabel();

        setResizable(false);

        lblTitulo.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        lblTitulo.setText("jLabel1");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitulo, GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitulo)
                .addContainerGap(256, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel lblTitulo;
    // End of variables declaration//GEN-END:variables
}
