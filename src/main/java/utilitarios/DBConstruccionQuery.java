package utilitarios;

/**
 * Convencion de nombres de componentes: TIPO_A_columna. TIPO es el tipo de
 * dato en tres letras (STR, INT, NUM, DAT, TIM) y A es S cuando el componente
 * es editable por defecto, N cuando no.
 */
public class DBConstruccionQuery {

    // Devuelve TIPO, o "" si el nombre no sigue la convencion.
    public static String getTipoDatoComponente(String nombre) {
        String[] partes = partes(nombre);
        return partes == null ? "" : partes[0];
    }

    // Falso solo cuando A es N.
    public static boolean isActivoDefaultComponente(String nombre) {
        String[] partes = partes(nombre);
        return partes == null || !partes[1].equalsIgnoreCase("N");
    }

    private static String[] partes(String nombre) {
        if (nombre == null || !nombre.matches("(?i)(STR|INT|NUM|DAT|TIM)_[SN]_.+")) {
            return null;
        }
        return nombre.split("_", 3);
    }
}
