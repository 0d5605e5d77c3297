package utilitarios;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Conexion JDBC a la base de datos del sistema y usuario que la abrio.
 */
public class DBManager {

    private final String url;
    private final String driver;
    private final String usuario;
    private final String password;
    private Connection conexion;
    private Integer usuarioId;

    public DBManager(String url, String driver, String usuario, String password) {
        this.url = url;
        this.driver = driver;
        this.usuario = usuario;
        this.password = password;
    }

    // Carga el driver y abre la conexion.
    public void conectar() throws ClassNotFoundException, SQLException {
        Class.forName(driver);
        conexion = DriverManager.getConnection(url, usuario, password);
    }

    // Ejecuta una consulta sobre la conexion abierta; quien llama cierra el ResultSet.
    public ResultSet doQuerySelect2(String sql) throws SQLException {
        return conexion.createStatement().executeQuery(sql);
    }

    public void setUsuarioId(Integer usuarioId) {
        this.usuarioId = usuarioId;
    }
}
