/*
 * Tests the user record against the live database. Loading user 1 by id fills its login and name,
 * and the typed getters read back values stored by the parameter setters. An unknown id raises
 * SQLException.
 */
package general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import aplicacion.Aplicacion;
import utilitarios.DBManager;

class UsuarioTest {

    private static DBManager conectar() {
        // Takes the DBManager out of the connection result map, which needs the database to be
        // reachable.
        return (DBManager) Aplicacion.conetarDB().get("dbm");
    }

    @Test
    void cargaElUsuarioPorIdYLeeSusParametrosTipados() throws SQLException {
        Usuario u = new Usuario(1, conectar());
        assertEquals(1, u.getUsuarioId());
        assertEquals("admin", u.getUsuarioLogin());
        assertEquals("Administrador", u.getUsuarioNombre());

        // Values of any type can be set, and getValorParametro returns them as text.
        u.setValorParametro("dias", 30);
        u.setValorParametro("activo", "true");
        u.setValorParametro("tasa", 2.5);
        assertEquals(30, u.getValorParametroInt("dias"));
        // The key is trimmed, so " dias " finds dias.
        assertEquals("30", u.getValorParametro(" dias "));
        assertTrue(u.getValorParametroBoolean("activo"));
        assertEquals(2.5, u.getValorParametroDouble("tasa"));
    }

    @Test
    void unIdInexistenteLlegaComoSQLException() {
        assertThrows(SQLException.class, () -> new Usuario(999999, conectar()));
    }
}
