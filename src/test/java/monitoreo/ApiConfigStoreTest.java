/*
 * Tests the per-API configuration store in a temporary folder. It covers each API's properties
 * file under apis-config, the global defaults file and JMX port assignment. It also checks the
 * heap thresholds that pick an API's status.
 */
package monitoreo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiConfigStoreTest {

    @TempDir
    Path dir;

    /**
     * Every file goes into the apis-config subfolder, which is where the store looks.
     */
    private void archivo(String nombre, String... lineas) throws IOException {
        Files.createDirectories(dir.resolve("apis-config"));
        Files.write(dir.resolve("apis-config").resolve(nombre), List.of(lineas));
    }

    @Test
    void cadaApiNuevaTomaElSiguientePuertoLibreYLoConserva() throws IOException {
        // The base is 9500 and ports 9500 and 9502 are taken, so b gets the first free port, 9501,
        // and d the next, 9503.
        archivo("global.properties", "jmx.base.port=9500");
        archivo("a.properties", "jmx.port=9500");
        archivo("c.properties", "jmx.port=9502");
        ApiConfigStore store = new ApiConfigStore(dir.toFile());
        assertEquals(9501, store.cargar("b").getJmxPort());
        assertEquals(9503, store.cargar("d").getJmxPort());
        // The assigned port is written to the new file, so a fresh store reads 9501 back instead
        // of assigning again.
        assertTrue(Files.readString(dir.resolve("apis-config/b.properties")).contains("jmx.port=9501"));
        assertEquals(9501, new ApiConfigStore(dir.toFile()).cargar("b").getJmxPort());
        // An existing file keeps its own port.
        assertEquals(9500, store.cargar("a").getJmxPort());
    }

    @Test
    void globalDaLosDefaultsYGuardaElIntervalo() throws IOException {
        // A non-numeric interval falls back to the default, while the heap max is taken from the
        // global file.
        archivo("global.properties", "heap.default.max.mb=512", "sample.interval.ms=abc");
        ApiConfigStore store = new ApiConfigStore(dir.toFile());
        assertEquals(ApiConfigStore.DEFAULT_SAMPLE_INTERVAL_MS, store.getSampleIntervalMs());
        ApiConfig nueva = store.cargar("nueva");
        assertEquals(512, nueva.getHeapMaxMb());
        // With no initial size given, a new API starts at 32 MB.
        assertEquals(32, nueva.getHeapInitMb());
        // With no base port in global.properties, the first API gets the default base.
        assertEquals(ApiConfigStore.DEFAULT_JMX_BASE_PORT, nueva.getJmxPort());
        // The estimate adds fixed amounts to the 512 MB max heap, 964 MB in total.
        assertEquals(512 + 192 + 96 + 64 + 20 + 80, nueva.huellaEstimadaMb());

        // Only guardarGlobal writes the interval; a new store then reads 1000 and still sees the
        // heap default.
        store.setSampleIntervalMs(1000);
        store.guardarGlobal();
        ApiConfigStore otro = new ApiConfigStore(dir.toFile());
        assertEquals(1000, otro.getSampleIntervalMs());
        assertEquals(512, otro.getHeapDefaultMaxMb());
    }

    @Test
    void estadoSegunPorcentajeDeHeap() {
        // The boundaries are: below 70 is OK, 70 up to below 85 a warning, 85 up to below 95
        // critical, and 95 or more hung.
        double[] p = { 0, 69.9, 70, 84.9, 85, 94.9, 95, 100 };
        ApiEstado[] e = { ApiEstado.OK, ApiEstado.OK, ApiEstado.ADVERTENCIA, ApiEstado.ADVERTENCIA, ApiEstado.CRITICA,
                ApiEstado.CRITICA, ApiEstado.COLGADA, ApiEstado.COLGADA };
        for (int i = 0; i < p.length; i++) {
            assertEquals(e[i], ApiEstado.segunHeap(p[i]), "heap " + p[i]);
        }
    }
}
