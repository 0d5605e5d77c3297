/*
 * Runs one Java API as a child JVM, starting it with memory, GC, out-of-memory and JMX flags built
 * from its config. It copies the child's stdout and stderr, plus its own launcher messages, into a
 * daily log file and a bounded in-memory buffer for the UI. After start, separate daemon threads
 * read each stream, wait for the process to exit, and retry the JMX connection. A caller then
 * invokes muestrear periodically to turn heap usage into an ApiEstado. Listeners are notified on
 * every log line, sample and state change; detener closes JMX, kills the process and closes the
 * log file.
 */
package aplicacion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import monitoreo.ApiConfig;
import monitoreo.ApiEstado;
import monitoreo.HistogramaItem;
import monitoreo.JmxMonitor;
import monitoreo.MetricasSnapshot;

/**
 * Encapsula el ciclo de vida de UNA API: arranca el JAR, captura su stdout/stderr,
 * abre el monitor JMX y calcula el estado en base al heap.
 */
public class ApiProcess {

	/** Líneas en memoria de la API para la UI; no sustituye al archivo. */
	private static final int BUFFER_LINEAS_MEMORIA = 2000;
	/**
	 * Maximum number of snapshots kept in historial; muestrear drops the oldest beyond this.
	 */
	private static final int HISTORIAL_METRICAS = 200;

	/**
	 * Consecutive samples in the COLGADA heap band needed before COLGADA is reported; with 3, the
	 * first two such samples report CRITICA and the third reports COLGADA.
	 */
	private static final int CRITICA_TICKS_PARA_COLGADA = 3;
	private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
	/** Timestamp en cada línea (hora del launcher). */
	private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Supplies the API name, JMX port, memory sizes and extra VM arguments used by
	 * construirComando.
	 */
	private final ApiConfig cfg;
	/**
	 * Its parent directory becomes the child process's working directory.
	 */
	private final File jarFile;
	/**
	 * Root under which the logs and heapdumps folders are created.
	 */
	private final File baseDir;

	/**
	 * Replaced on each start and set to null by detener; esperarSalida compares it by identity to
	 * tell whether the exiting process is still the current one.
	 */
	private volatile Process process;
	/**
	 * Null until conectarJmxConReintento succeeds, and null again after detener or an unexpected
	 * exit; readers copy it into a local first.
	 */
	private volatile JmxMonitor jmx;
	private volatile ApiEstado estado = ApiEstado.DETENIDA;
	private volatile int exitCode;
	/**
	 * Set before killing the process so esperarSalida does not report the exit as ERROR_PROCESO.
	 */
	private volatile boolean detenerPorUsuario;
	private volatile int ticksConsecutivosCriticos;
	/**
	 * Time of the last successful JMX read; muestrear uses it to decide when repeated read
	 * failures mean COLGADA.
	 */
	private volatile long ultimaLecturaMs;
	private volatile MetricasSnapshot ultima;

	/** Solo se accede bajo {@code bufferLock}. */
	private final Deque<String> bufferLog = new ArrayDeque<>();
	/**
	 * Guards both bufferLog and totalLineasAcumuladas so tailLogDesde sees a consistent pair.
	 */
	private final Object bufferLock = new Object();
	/** Cantidad total de líneas añadidas a bufferLog (nunca decrece). Protegida por bufferLock. */
	private long totalLineasAcumuladas = 0;
	/**
	 * Guarded by historialLock; written by the sampling and JMX-connect threads.
	 */
	private final Deque<MetricasSnapshot> historial = new ArrayDeque<>();
	private final Object historialLock = new Object();

	/**
	 * Copy-on-write so listeners can be added while notificar iterates from reader, waiter, JMX
	 * and sampling threads.
	 */
	private final List<Consumer<ApiProcess>> listeners = new CopyOnWriteArrayList<>();

	// hilos
	private Thread outThread;
	private Thread errThread;
	private Thread jmxConnectThread;
	private Thread esperarSalidaThread;

	// logging diario
	private volatile LocalDate currentDay;
	/**
	 * Null while no day file is open; every access goes through writerLock.
	 */
	private volatile BufferedWriter writer;
	private final Object writerLock = new Object();

	public ApiProcess(ApiConfig cfg, File jarFile, File baseDir) {
		this.cfg = cfg;
		this.jarFile = jarFile;
		this.baseDir = baseDir;
	}

	public ApiConfig getCfg() {
		return cfg;
	}

	public String getApiName() {
		return cfg.getApiName();
	}

	public File getJarFile() {
		return jarFile;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public ApiEstado getEstado() {
		return estado;
	}

	public int getExitCode() {
		return exitCode;
	}

	public int getJmxPort() {
		return cfg.getJmxPort();
	}

	public MetricasSnapshot ultimaMetrica() {
		return ultima;
	}

	/**
	 * Listeners are called on several background threads and cannot be removed.
	 */
	public void addListener(Consumer<ApiProcess> l) {
		listeners.add(l);
	}

	/**
	 * Exceptions from a listener are swallowed so one failing listener cannot skip the rest or end
	 * a reader thread.
	 */
	private void notificar() {
		for (Consumer<ApiProcess> l : listeners) {
			try {
				l.accept(this);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does nothing while the current process is alive; a missing JAR logs an error and sets
	 * ERROR_PROCESO without starting anything.
	 */
	public void iniciar() {
		if (process != null && process.isAlive()) {
			return;
		}
		if (!jarFile.exists()) {
			registrarLineaLauncher("[ERROR] No existe el JAR: " + jarFile.getAbsolutePath());
			cambiarEstado(ApiEstado.ERROR_PROCESO);
			return;
		}
		try {
			crearCarpetas();
			List<String> cmd = construirComando();
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.directory(jarFile.getParentFile());
			// Keeps stderr separate so its lines can be tagged [ERROR] by leerStream.
			pb.redirectErrorStream(false);
			registrarLineaLauncher("==== Iniciando " + cfg.getApiName() + " ====");
			registrarLineaLauncher("CMD: " + String.join(" ", cmd));
			process = pb.start();
			// Reset only after a successful start, so a previous detener no longer silences the
			// new waiter thread.
			detenerPorUsuario = false;
			ticksConsecutivosCriticos = 0;
			// Stays INICIANDO until the JMX thread's first read sets a heap-based state.
			cambiarEstado(ApiEstado.INICIANDO);

			// All helper threads are daemons so they never keep the launcher JVM running.
			outThread = new Thread(() -> leerStream(process.getInputStream(), false), "out-" + cfg.getApiName());
			errThread = new Thread(() -> leerStream(process.getErrorStream(), true), "err-" + cfg.getApiName());
			outThread.setDaemon(true);
			errThread.setDaemon(true);
			outThread.start();
			errThread.start();

			esperarSalidaThread = new Thread(this::esperarSalida, "wait-" + cfg.getApiName());
			esperarSalidaThread.setDaemon(true);
			esperarSalidaThread.start();

			jmxConnectThread = new Thread(this::conectarJmxConReintento, "jmx-" + cfg.getApiName());
			jmxConnectThread.setDaemon(true);
			jmxConnectThread.start();
		} catch (IOException e) {
			registrarLineaLauncher("[ERROR] al iniciar: " + e.getMessage());
			cambiarEstado(ApiEstado.ERROR_PROCESO);
		}
	}

	/**
	 * Closes JMX first, then asks the process to exit and forces a kill if it is still alive after
	 * 8 seconds.
	 */
	public void detener() {
		detenerPorUsuario = true;
		if (jmx != null) {
			try {
				jmx.close();
			} catch (Exception ignored) {
			}
			jmx = null;
		}
		if (process != null) {
			try {
				process.destroy();
				try {
					if (!process.waitFor(8, TimeUnit.SECONDS)) {
						process.destroyForcibly();
					}
				} catch (InterruptedException ignored) {
				}
			} finally {
				// Runs even if waiting is interrupted, so the state always ends as DETENIDA.
				process = null;
				registrarLineaLauncher("==== Detenido " + cfg.getApiName() + " ====");
				cambiarEstado(ApiEstado.DETENIDA);
			}
		} else {
			cambiarEstado(ApiEstado.DETENIDA);
		}
		// Closes the day file after the "Detenido" line is written; the next logged line reopens
		// it through rotarDiarioSiHaceFalta.
		cerrarWriter();
	}

	public void reiniciar() {
		detener();
		try {
			// Short pause between stop and start before relaunching.
			Thread.sleep(500);
		} catch (InterruptedException ignored) {
		}
		iniciar();
	}

	/** Lectura JMX y cálculo del estado según el heap. */
	public void muestrear() {
		// Local copy, because detener or esperarSalida may set jmx to null concurrently.
		JmxMonitor j = jmx;
		if (j == null) {
			return;
		}
		try {
			MetricasSnapshot snap = j.leer();
			ultima = snap;
			ultimaLecturaMs = System.currentTimeMillis();
			synchronized (historialLock) {
				historial.addLast(snap);
				while (historial.size() > HISTORIAL_METRICAS) {
					historial.removeFirst();
				}
			}
			ApiEstado nuevo = ApiEstado.segunHeap(snap.heapPorcentaje());
			// For example, three samples in a row in the COLGADA band give CRITICA, CRITICA,
			// COLGADA; any other band resets the counter.
			if (nuevo == ApiEstado.COLGADA) {
				ticksConsecutivosCriticos++;
				if (ticksConsecutivosCriticos < CRITICA_TICKS_PARA_COLGADA) {
					// aún no escalamos a colgada — baja el semáforo a crítica
					nuevo = ApiEstado.CRITICA;
				}
			} else {
				ticksConsecutivosCriticos = 0;
			}
			if (estado != nuevo) {
				cambiarEstado(nuevo);
			} else {
				// Listeners still get notified so they can show the new metrics when the state is
				// unchanged.
				notificar();
			}
		} catch (Exception e) {
			// A failed read escalates only after more than 15 s without a good one; failures at 5
			// s and 10 s keep the state, one at 16 s sets COLGADA.
			long tdesde = System.currentTimeMillis() - ultimaLecturaMs;
			if (tdesde > 15000) {
				cambiarEstado(ApiEstado.COLGADA);
			}
		}
	}

	public List<MetricasSnapshot> historial() {
		synchronized (historialLock) {
			return new ArrayList<>(historial);
		}
	}

	/* ---------- operaciones de diagnóstico expuestas para la UI ---------- */

	public String tailLog(int lineas) {
		// Returns the last lineas buffered lines, or all of them if fewer are buffered; zero or
		// negative returns an empty string.
		StringBuilder sb = new StringBuilder();
		synchronized (bufferLock) {
			int desde = Math.max(0, bufferLog.size() - lineas);
			int i = 0;
			for (String l : bufferLog) {
				if (i++ < desde) {
					continue;
				}
				sb.append(l).append('\n');
			}
		}
		return sb.toString();
	}

	// Crece con cada línea; permite detectar qué hay nuevo.
	public long totalLineasAcumuladas() {
		synchronized (bufferLock) {
			return totalLineasAcumuladas;
		}

	}

	/**
	 * marca is an earlier value of totalLineasAcumuladas; with total 2500 and 2000 buffered,
	 * primerIndice is 500, and marca 2400 skips 1900 and returns the newest 100 lines, capped at
	 * maxLineas. Lines already evicted before marca are not returned. A maxLineas of zero or less
	 * still returns one line when any are available.
	 */
	public String tailLogDesde(long marca, int maxLineas) {
		StringBuilder sb = new StringBuilder();
		synchronized (bufferLock) {
			long primerIndice = totalLineasAcumuladas - bufferLog.size();
			long saltar = Math.max(0, marca - primerIndice);
			int i = 0;
			int incluidas = 0;
			for (String l : bufferLog) {
				if (i++ < saltar) {
					continue;
				}
				sb.append(l).append('\n');
				if (++incluidas >= maxLineas) {
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Runs on a fresh daemon thread per call; the future fails if JMX is not connected or the
	 * query throws.
	 */
	public CompletableFuture<List<HistogramaItem>> topObjetos(int n) {
		return CompletableFuture.supplyAsync(() -> {
			JmxMonitor j = jmx;
			if (j == null) {
				throw new IllegalStateException("JMX no disponible");
			}
			try {
				return j.topObjetos(n);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, r -> {
			Thread t = new Thread(r, "histo-" + cfg.getApiName());
			t.setDaemon(true);
			t.start();
		});
	}

	/**
	 * Writes heapdumps/<api>-yyyyMMdd-HHmmss.hprof; a file already there from the same second is
	 * deleted first so the new dump replaces it.
	 */
	public CompletableFuture<Path> volcarHeap() {
		return CompletableFuture.supplyAsync(() -> {
			JmxMonitor j = jmx;
			if (j == null) {
				throw new IllegalStateException("JMX no disponible");
			}
			Path dir = baseDir.toPath().resolve("heapdumps");
			try {
				Files.createDirectories(dir);
				String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
				Path dest = dir.resolve(cfg.getApiName() + "-" + stamp + ".hprof");
				if (Files.exists(dest)) {
					Files.delete(dest);
				}
				return j.dumpHeap(dest);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, r -> {
			Thread t = new Thread(r, "heapdump-" + cfg.getApiName());
			t.setDaemon(true);
			t.start();
		});
	}

	/**
	 * May return null before JMX connects or after the process stops.
	 */
	public JmxMonitor jmx() {
		return jmx;
	}

	/* ---------- internals ---------- */

	private void crearCarpetas() throws IOException {
		Files.createDirectories(baseDir.toPath().resolve("logs"));
		Files.createDirectories(baseDir.toPath().resolve("heapdumps"));
	}

	/**
	 * Runs "java" as found on the PATH.
	 */
	private List<String> construirComando() {
		List<String> cmd = new ArrayList<>();
		cmd.add("java");
		cmd.add("-Xms" + cfg.getHeapInitMb() + "m");
		cmd.add("-Xmx" + cfg.getHeapMaxMb() + "m");
		cmd.add("-XX:MaxMetaspaceSize=" + cfg.getMetaspaceMaxMb() + "m");
		cmd.add("-XX:CompressedClassSpaceSize=" + cfg.getClassSpaceMaxMb() + "m");
		cmd.add("-XX:ReservedCodeCacheSize=" + cfg.getCodeCacheMaxMb() + "m");
		cmd.add("-Xss" + cfg.getThreadStackKb() + "k");

		// Heaps of at most 256 MB get the serial collector.
		if (cfg.getHeapMaxMb() <= 256) {
			cmd.add("-XX:+UseSerialGC");
		}

		// OOM kill switch
		cmd.add("-XX:+HeapDumpOnOutOfMemoryError");
		// Fixed name per API, so each out-of-memory dump overwrites the previous one's path.
		cmd.add("-XX:HeapDumpPath=" + baseDir.toPath().resolve("heapdumps").resolve(cfg.getApiName() + "-oom.hprof"));
		cmd.add("-XX:+ExitOnOutOfMemoryError");
		cmd.add("-XX:+CrashOnOutOfMemoryError");

		// GC log por API
		cmd.add("-Xlog:gc*:file=" + baseDir.toPath().resolve("logs").resolve(cfg.getApiName() + "-gc.log")
				+ ":time,uptime:filecount=5,filesize=10M");

		// JMX por API (sin autenticación, local only)
		cmd.add("-Dcom.sun.management.jmxremote");
		// Registry and RMI share one port, so the monitor only needs that port on 127.0.0.1.
		cmd.add("-Dcom.sun.management.jmxremote.port=" + cfg.getJmxPort());
		cmd.add("-Dcom.sun.management.jmxremote.rmi.port=" + cfg.getJmxPort());
		cmd.add("-Dcom.sun.management.jmxremote.authenticate=false");
		cmd.add("-Dcom.sun.management.jmxremote.ssl=false");
		cmd.add("-Dcom.sun.management.jmxremote.local.only=true");
		cmd.add("-Djava.rmi.server.hostname=127.0.0.1");

		// Split on whitespace without quote handling, so a value containing spaces becomes several
		// tokens; they are placed before -jar so they act as JVM options.
		String extra = cfg.getExtraVmArgs();
		if (extra != null && !extra.trim().isEmpty()) {
			for (String token : extra.trim().split("\\s+")) {
				if (!token.isEmpty()) {
					cmd.add(token);
				}
			}
		}

		cmd.add("-jar");
		cmd.add(jarFile.getAbsolutePath());
		return cmd;
	}

	/**
	 * Notifies even when the state does not change.
	 */
	private void cambiarEstado(ApiEstado nuevo) {
		estado = nuevo;
		notificar();
	}

	/**
	 * Decodes as UTF-8 and ends when the stream closes at process exit.
	 */
	private void leerStream(InputStream in, boolean isError) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				registrarLineaProceso(line, isError);
			}
		} catch (IOException e) {
			registrarLineaLauncher("[ERROR] Falla leyendo stream: " + e.getMessage());
		}
	}

	private void esperarSalida() {
		Process p = process;
		if (p == null) {
			return;
		}
		try {
			int code = p.waitFor();
			exitCode = code;
			// Only an unexpected exit of the still-current process is reported; after detener or a
			// restart the old waiter stays silent.
			if (!detenerPorUsuario && process == p) {
				registrarLineaLauncher("==== Proceso terminado con codigo " + code + " ====");
				cambiarEstado(ApiEstado.ERROR_PROCESO);
				// limpia conexion JMX colgada
				JmxMonitor j = jmx;
				if (j != null) {
					try {
						j.close();
					} catch (Exception ignored) {
					}
					jmx = null;
				}
			}
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Retries once per second for up to 60 s and stops early once the process is gone or dead; on
	 * success it publishes jmx and the first snapshot.
	 */
	private void conectarJmxConReintento() {
		long deadline = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < deadline) {
			Process p = process;
			if (p == null || !p.isAlive()) {
				return;
			}
			try {
				JmxMonitor j = new JmxMonitor(cfg.getJmxPort());
				MetricasSnapshot snap = j.leer();
				jmx = j;
				ultima = snap;
				ultimaLecturaMs = System.currentTimeMillis();
				synchronized (historialLock) {
					// Not trimmed here; the next muestrear call trims the history.
					historial.addLast(snap);
				}
				cambiarEstado(ApiEstado.segunHeap(snap.heapPorcentaje()));
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
		// Warns only if the process is still running after the timeout.
		if (process != null && process.isAlive()) {
			registrarLineaLauncher("[WARN] No se pudo conectar JMX al puerto " + cfg.getJmxPort() + " en 60s");
		}
	}

	/** Agrega la línea al buffer en memoria para la UI y notifica. */
	private void appendLogLine(String line) {
		// Keeps at most 2000 lines while the total keeps counting, which lets tailLogDesde locate
		// marks.
		synchronized (bufferLock) {
			bufferLog.add(line);
			totalLineasAcumuladas++;
			while (bufferLog.size() > BUFFER_LINEAS_MEMORIA) {
				bufferLog.removeFirst();
			}
		}
		notificar();
	}

	/** Prefijo con fecha y hora de cada evento (memoria y archivo). */
	private static String prefijoTs() {
		return "[" + LocalDateTime.now().format(TS_FMT) + "] ";
	}

	private void registrarLineaProceso(String line, boolean isError) {
		String msg = prefijoTs() + (isError ? "[ERROR] " : "") + line;
		// Rotates before writing so the first line of a new day lands in the new file.
		rotarDiarioSiHaceFalta();
		escribirArchivo(msg);
		appendLogLine(msg);
	}

	private void registrarLineaLauncher(String texto) {
		String msg = prefijoTs() + "[LAUNCHER] " + texto;
		rotarDiarioSiHaceFalta();
		escribirArchivo(msg);
		appendLogLine(msg);
	}

	/**
	 * Fast path without the lock; the second check inside writerLock stops two threads from both
	 * reopening the file.
	 */
	private void rotarDiarioSiHaceFalta() {
		LocalDate today = LocalDate.now();
		if (currentDay != null && today.equals(currentDay)) {
			return;
		}
		synchronized (writerLock) {
			if (currentDay != null && today.equals(currentDay)) {
				return;
			}
			cerrarWriterLocked();
			// Set before opening, so if opening fails writer stays null and escribirArchivo drops
			// lines until the day changes or cerrarWriter runs.
			currentDay = today;
			try {
				Path logsDir = baseDir.toPath().resolve("logs");
				Files.createDirectories(logsDir);
				// For example, "mi api/v1" becomes "mi_api_v1" in the file name.
				String safe = cfg.getApiName().replaceAll("[^a-zA-Z0-9._-]", "_");
				Path logFile = logsDir.resolve(safe + "_" + DAY_FMT.format(currentDay) + ".txt");
				writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				String header = "==== NUEVO DIA: " + DAY_FMT.format(currentDay) + " ====";
				try {
					writer.write(header);
					writer.newLine();
					writer.flush();
				} catch (IOException e) {
				}
			} catch (IOException e) {

				System.err.println("No se pudo abrir log diario: " + e.getMessage());
			}
		}
	}

	/**
	 * Flushes every line so the file stays current even if the launcher dies.
	 */
	private void escribirArchivo(String linea) {
		synchronized (writerLock) {
			if (writer == null) {
				return;
			}
			try {
				writer.write(linea);
				writer.newLine();
				writer.flush();
			} catch (IOException e) {
				System.err.println("Error escribiendo log: " + e.getMessage());
			}
		}
	}

	/**
	 * Clearing currentDay forces the next logged line to reopen the day file.
	 */
	private void cerrarWriter() {
		synchronized (writerLock) {
			cerrarWriterLocked();
			currentDay = null;
		}
	}

	/**
	 * Caller must hold writerLock.
	 */
	private void cerrarWriterLocked() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (Exception ignored) {
			}
			try {
				writer.close();
			} catch (Exception ignored) {
			}
			writer = null;
		}
	}
}
