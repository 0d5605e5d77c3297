/*
 * Runs the example jar as a real child process through ApiProcess, with a JUnit temporary folder
 * as its working folder. The tests check that the daily log keeps growing across a stop and a
 * restart, and that a process which exits by itself ends in the error state with its code. They
 * also check that COLGADA needs three consecutive high samples, that MuestreoManager keeps
 * sampling after one API throws and applies a new interval at once, and that topObjetos returns a
 * ranked class histogram. Every started ApiProcess is recorded so it is stopped after the test
 * even when an assertion fails. Each test uses its own JMX port.
 */
package aplicacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pruebas.UtilPruebas.contar;
import static pruebas.UtilPruebas.esperar;
import static pruebas.UtilPruebas.jarEjemplo;
import static pruebas.UtilPruebas.leer;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitoreo.ApiConfig;
import monitoreo.ApiEstado;
import monitoreo.HistogramaItem;
import monitoreo.MuestreoManager;

class ApiProcessTest {

    /**
     * JUnit supplies a fresh folder for each test; logs are looked up under its logs subfolder.
     */
    @TempDir
    Path dir;
    /**
     * Filled by iniciar and emptied of running processes by detener after each test.
     */
    private final List<ApiProcess> iniciadas = new ArrayList<>();

    private ApiProcess iniciar(int heapMaxMb, int puerto, String extra) {
        ApiProcess api = new ApiProcess(new ApiConfig("api-ejemplo", 16, heapMaxMb, puerto, extra, false),
                jarEjemplo(), dir.toFile());
        iniciadas.add(api);
        api.iniciar();
        return api;
    }

    private static void esperarJmx(ApiProcess api) {
        // Polls for up to 30 s until the API has an open JMX connection.
        esperar("JMX conectado", 30000, () -> api.jmx() != null);
    }

    private Path logDelDia() {
        // LocalDate.now() prints as year-month-day, giving names such as api-ejemplo_ followed by
        // the current date and .txt.
        return dir.resolve("logs").resolve("api-ejemplo_" + LocalDate.now() + ".txt");
    }

    @AfterEach
    void detener() {
        // Also called on APIs a test already stopped itself.
        iniciadas.forEach(ApiProcess::detener);
    }

    @Test
    void elLogDiarioSigueTrasDetenerYVolverAIniciar() {
        ApiProcess api = iniciar(64, 9302, "");
        esperar("primera linea", 30000, () -> leer(logDelDia()).contains("linea 1"));
        api.detener();
        api.iniciar();
        // Tras detener, el archivo del dia debe seguir recibiendo las lineas del nuevo arranque.
        esperar("linea 1 del segundo arranque", 30000, () -> contar(leer(logDelDia()), "] linea 1 ") == 2);
        // One start banner per start, both in the same file.
        assertEquals(2, contar(leer(logDelDia()), "==== Iniciando api-ejemplo ===="));
    }

    @Test
    void unaSalidaPropiaPasaAErrorConSuCodigo() {
        // 100 MB en un heap de 32 MB: la API termina sola por OutOfMemoryError.
        ApiProcess api = iniciar(32, 9303, "-Dmb=100");
        // The API dies without detener being called, so the state change has to come from the
        // process exit itself.
        esperar("estado Error", 30000, () -> api.getEstado() == ApiEstado.ERROR_PROCESO);
        assertTrue(api.getExitCode() != 0);
        // The last 20 log lines must contain the end banner carrying the same exit code the API
        // reports.
        assertTrue(api.tailLog(20).contains("==== Proceso terminado con codigo " + api.getExitCode() + " ===="));
        // No JMX connection is kept after the process has died.
        assertNull(api.jmx());
    }

    @Test
    void colgadaSoloTrasTresMuestrasSeguidasSobre95() {
        // 61 MB held in a 64 MB heap is about 95.3 %, and the 2 MB young generation leaves little
        // room for the collector to lower that figure.
        ApiProcess api = iniciar(64, 9305, "-Xmn2m -Dmb=61");
        esperarJmx(api);
        assertTrue(api.ultimaMetrica().heapPorcentaje() >= 95, "heap " + api.ultimaMetrica().heapPorcentaje());
        // Each call takes one sample by hand; the first two high samples leave CRITICA and only
        // the third in a row changes the state.
        api.muestrear();
        assertEquals(ApiEstado.CRITICA, api.getEstado());
        api.muestrear();
        assertEquals(ApiEstado.CRITICA, api.getEstado());
        api.muestrear();
        assertEquals(ApiEstado.COLGADA, api.getEstado());
    }

    @Test
    void muestreoSigueTrasUnaFallaYAplicaElNuevoIntervaloEnseguida() {
        // Shared by both fakes: falla throws only while the counter is 0, which is the first
        // round, because the list puts falla before buena.
        AtomicInteger buenas = new AtomicInteger();
        ApiConfig cfg = new ApiConfig("x", 16, 64, 1, "", false);
        // Neither fake is ever started; only muestrear is overridden, so no process or JMX port is
        // involved.
        ApiProcess falla = new ApiProcess(cfg, jarEjemplo(), dir.toFile()) {
            @Override
            public void muestrear() {
                if (buenas.get() == 0) {
                    throw new IllegalStateException("falla");
                }
            }
        };
        ApiProcess buena = new ApiProcess(cfg, jarEjemplo(), dir.toFile()) {
            @Override
            public void muestrear() {
                buenas.incrementAndGet();
            }
        };
        // The initial 60 s interval means no round would run during the 3 s wait unless the
        // interval change cuts the current sleep.
        MuestreoManager m = new MuestreoManager(() -> List.of(falla, buena), 60000);
        m.iniciar();
        // Interrupts the pending 60 s sleep; the loop then sleeps again with 100 ms.
        m.cambiarIntervalo(100);
        // At 100 ms per round, 3 s allows about 30 rounds, and reaching 3 good samples proves the
        // loop survived the exception thrown in the first round.
        esperar("varias rondas tras la falla", 3000, () -> buenas.get() >= 3);
    }

    @Test
    void topObjetosDevuelveElHistogramaOrdenado() throws Exception {
        ApiProcess api = iniciar(64, 9306, "-Dmb=20");
        esperarJmx(api);
        // get() blocks until the histogram has been captured.
        List<HistogramaItem> top = api.topObjetos(3).get();
        assertEquals(3, top.size());
        // "[B" is the JVM's name for byte[]; the test expects the 20 MB held through -Dmb=20 to
        // make it the top entry.
        assertEquals("[B", top.get(0).className.split(" ")[0]);
        assertTrue(top.get(0).bytes >= 20L * 1024 * 1024);
        // Sin limite: todas las filas con rango consecutivo, sin cabecera ni "Total".
        List<HistogramaItem> todo = api.topObjetos(Integer.MAX_VALUE).get();
        for (int i = 0; i < todo.size(); i++) {
            // Ranks start at 1 and have no gaps, so no header or total line was parsed as a row.
            assertEquals(i + 1, todo.get(i).rank);
        }
        assertTrue(todo.size() > 100);
    }
}
