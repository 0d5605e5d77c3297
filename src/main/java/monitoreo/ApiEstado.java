/*
 * Lists the states an API can be in, each with a display label and color, and derives a running
 * state from a heap-usage percentage.
 */
package monitoreo;

/**
 * Estado de salud de una API.
 *
 * Segun el consumo de heap:
 *   COLGADA     => heap >= 95%
 *   CRITICA     => heap >= 85%
 *   ADVERTENCIA => heap >= 70%
 *   OK          => heap normal, API corriendo
 */
public enum ApiEstado {
    DETENIDA("Detenida", new java.awt.Color(158, 158, 158)),
    INICIANDO("Iniciando", new java.awt.Color(255, 193, 7)),
    OK("Corriendo", new java.awt.Color(46, 125, 50)),
    ADVERTENCIA("Advertencia", new java.awt.Color(251, 140, 0)),
    CRITICA("Critica", new java.awt.Color(229, 57, 53)),
    COLGADA("Colgada", new java.awt.Color(183, 28, 28)),
    ERROR_PROCESO("Error", new java.awt.Color(198, 40, 40));

    private final String etiqueta;
    private final java.awt.Color color;

    ApiEstado(String etiqueta, java.awt.Color color) {
        this.etiqueta = etiqueta;
        this.color = color;
    }

    public String etiqueta() { return etiqueta; }
    public java.awt.Color color() { return color; }
    /**
     * COLGADA counts as a problem but not as running, while INICIANDO and DETENIDA count as
     * neither.
     */
    public boolean estaCorriendo() {
        return this == OK || this == ADVERTENCIA || this == CRITICA;
    }
    public boolean tieneProblemas() {
        return this == ADVERTENCIA || this == CRITICA || this == COLGADA || this == ERROR_PROCESO;
    }

    /**
     * Thresholds are tested from the highest down, so 90.0 returns CRITICA and exactly 70.0
     * returns ADVERTENCIA. This method only ever yields OK, ADVERTENCIA, CRITICA or COLGADA.
     */
    public static ApiEstado segunHeap(double porcentaje) {
        if (porcentaje >= 95.0) return COLGADA;
        if (porcentaje >= 85.0) return CRITICA;
        if (porcentaje >= 70.0) return ADVERTENCIA;
        return OK;
    }
}
