package monitoreo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Supplier;

import aplicacion.ApiProcess;

/**
 * Muestreo periodico de la flota: un hilo daemon que en cada intervalo llama
 * a muestrear() de cada API. Una falla en una API no corta a las demas.
 */
public class MuestreoManager {

    private final Supplier<? extends Collection<ApiProcess>> proveedor;
    private volatile long intervaloMs;
    private Thread hilo;

    public MuestreoManager(Supplier<? extends Collection<ApiProcess>> proveedor, long intervaloMs) {
        this.proveedor = proveedor;
        this.intervaloMs = intervaloMs;
    }

    public synchronized void iniciar() {
        if (hilo != null) {
            return;
        }
        hilo = new Thread(this::bucle, "muestreo-apis");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** El nuevo intervalo aplica desde la proxima ronda. */
    public synchronized void cambiarIntervalo(long ms) {
        intervaloMs = ms;
        if (hilo != null) {
            hilo.interrupt(); // corta la espera en curso
        }
    }

    private void bucle() {
        while (true) {
            try {
                Thread.sleep(intervaloMs);
            } catch (InterruptedException e) {
                continue; // cambio de intervalo: espera de nuevo con el nuevo valor
            }
            for (ApiProcess api : new ArrayList<>(proveedor.get())) {
                try {
                    api.muestrear();
                } catch (Exception e) {
                    System.err.println("Error muestreando " + api.getApiName() + ": " + e.getMessage());
                }
            }
        }
    }
}
