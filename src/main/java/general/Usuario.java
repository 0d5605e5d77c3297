/*
 * Holds one user's identity, loaded once in the constructor from the user table through a
 * DBManager query, plus per-session values a caller can attach later: an alerts ResultSet, a
 * last-used File, and a map of named parameters that can be read back as string, int, boolean or
 * double.
 */
package general;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import utilitarios.DBManager;

public class Usuario {

    private Integer usuarioId;
    private String usuarioLogin;
    private String usuarioNombre;
    private File ultimoPath;
    private ResultSet rsAlertas;
    /**
     * Keys and values are plain Objects, and every getter below converts the stored value through
     * toString, so any value whose text parses as the requested type can be stored.
     */
    private HashMap<Object, Object> parametros = new HashMap<Object, Object>();

    /**
     * Reads the row whose usuario_id equals cod and copies its id, login and name. The cursor is
     * moved with a single next() and the ResultSet is closed before returning, so the object keeps
     * no open cursor. A database failure, or an id with no row, reaches the caller as an SQLException.
     */
    public Usuario(Integer cod, DBManager dbm) throws SQLException {
        String cquery = "select usuario_id,usuario_nombre,usuario_login from "
                + "sh_principal.tbl_gen_usuario where usuario_id=" + cod;
        ResultSet rs = dbm.doQuerySelect2(cquery);
        if (!rs.next()) {
            rs.close();
            throw new SQLException("No existe el usuario " + cod);
        }
        usuarioId = rs.getInt("usuario_id");
        usuarioLogin = rs.getString("usuario_login");
        usuarioNombre = rs.getString("usuario_nombre");
        rs.close();
    }

    public Integer getUsuarioId() {
        return usuarioId;
    }

    public void setUsuarioId(Integer usuarioId) {
        this.usuarioId = usuarioId;
    }

    public String getUsuarioLogin() {
        return usuarioLogin;
    }

    public void setUsuarioLogin(String usuarioLogin) {
        this.usuarioLogin = usuarioLogin;
    }

    public String getUsuarioNombre() {
        return usuarioNombre;
    }

    public void setUsuarioNombre(String usuarioNombre) {
        this.usuarioNombre = usuarioNombre;
    }

    public ResultSet getRsAlertas() {
        return rsAlertas;
    }

    public void setRsAlertas(ResultSet rsAlertas) {
        this.rsAlertas = rsAlertas;
    }

    public void setValorParametro(Object nombreParametro, Object valor) {
        parametros.put(nombreParametro, valor);
    }

    /**
     * Only this lookup trims the name; the typed variants below use it exactly as given, so "x "
     * finds a value here but not in getValorParametroInt. A name with no entry makes get return
     * null, and toString then throws NullPointerException.
     */
    public String getValorParametro(String nombreParametro) {
        return parametros.get(nombreParametro.trim()).toString();
    }

    public int getValorParametroInt(String nombreParametro) {
        return Integer.parseInt(parametros.get(nombreParametro).toString());
    }

    public boolean getValorParametroBoolean(String nombreParametro) {
        return Boolean.parseBoolean(parametros.get(nombreParametro).toString());
    }

    public double getValorParametroDouble(String nombreParametro) {
        return Double.parseDouble(parametros.get(nombreParametro).toString());
    }

    public File getUltimoPath() {
        return ultimoPath;
    }

    public void setUltimoPath(File ultimoPath) {
        this.ultimoPath = ultimoPath;
    }

}
