package utilitarios;

/**
 * Normalización de texto para búsquedas: auto mayúsculas y por términos.
 * <p>
 * El buscador divide la entrada por espacios y exige que cada término aparezca
 * en alguno de los campos indicados. Los campos se unen separados por un
 * espacio, de modo que un término nunca "cruza" el límite de un campo.
 */
public final class TextoBusqueda {

    private TextoBusqueda() {
    }

    /**
     * Divide el criterio de búsqueda en términos (mayúsculas, separados por
     * espacio). Nunca devuelve null.
     */
    public static String[] tokenizar(String query) {
        if (query == null) {
            return new String[0];
        }
        String t = query.trim().toUpperCase();
        if (t.isEmpty()) {
            return new String[0];
        }
        return t.split("\\s+");
    }

    /**
     * Forza mayúsculas (seguro con null).
     */
    public static String normalizar(Object v) {
        return v == null ? "" : String.valueOf(v).toUpperCase();
    }

    /**
     * True si TODOS los términos del criterio aparecen en alguno de los campos.
     * Los campos no nulos se concatenan separados por espacio y cada término se
     * busca en ese texto. Si el criterio está vacío, siempre coincide.
     */
    public static boolean coincidenTokens(String query, Object... campos) {
        String[] tokens = tokenizar(query);
        if (tokens.length == 0) {
            return true;
        }
        StringBuilder sb = new StringBuilder();
        for (Object c : campos) {
            if (c != null) {
                sb.append(normalizar(c)).append(' ');
            }
        }
        String combinado = sb.toString();
        for (String tk : tokens) {
            if (!combinado.contains(tk)) {
                return false;
            }
        }
        return true;
    }
}
