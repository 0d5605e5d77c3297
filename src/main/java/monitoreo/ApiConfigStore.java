/*
 * Reads and writes the settings for monitored APIs as plain .properties files: one global file
 * whose values act as defaults, and one file per API. The constructor creates the directory and
 * loads the globals at once, so cargar always sees them; the global setters change only memory
 * until guardarGlobal is called. cargar fills any missing key from the globals or the built-in
 * constants and hands out a JMX port that no other API file uses. It saves a new API, or one
 * that got a new port, immediately so that port stays the same next time.
 */
package monitoreo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Almacena la configuración global (default) y por-API en archivos
 * .properties sueltos:
 *
 *   <baseDir>/apis-config/global.properties
 *   <baseDir>/apis-config/<apiName>.properties
 */
public class ApiConfigStore {

    public static final int  DEFAULT_HEAP_INIT_MB   = 32;
    public static final int  DEFAULT_HEAP_MAX_MB    = 256;
    public static final int  DEFAULT_JMX_BASE_PORT  = 9091;
    public static final long DEFAULT_SAMPLE_INTERVAL_MS = 3000L;

    /** Valores por defecto de las tapas off-heap de cada API */
    public static final int  DEFAULT_METASPACE_MAX_MB  = 192;
    public static final int  DEFAULT_CLASS_SPACE_MAX_MB = 64;
    public static final int  DEFAULT_CODE_CACHE_MAX_MB  = 96;
    public static final int  DEFAULT_THREAD_STACK_KB    = 512;

    /**
     * Both paths are fixed at construction, and every per-API file lives directly inside
     * configDir.
     */
    private final Path configDir;
    private final Path globalFile;

    private int  heapDefaultInitMb;
    private int  heapDefaultMaxMb;
    private int  jmxBasePort;
    private long sampleIntervalMs;

    public ApiConfigStore(File baseDir) {
        this.configDir = baseDir.toPath().resolve("apis-config");
        this.globalFile = configDir.resolve("global.properties");
        // A failure to create the directory is only printed. Later reads then find no files and
        // fall back to defaults, and each write reports its own error.
        try { Files.createDirectories(configDir); } catch (IOException e) {
            System.err.println("No se pudo crear apis-config: " + e.getMessage());
        }
        cargarGlobal();
    }

    /**
     * If the global file is missing or unreadable, the Properties stay empty. Any key that is
     * absent or not a number takes its DEFAULT_ constant, so all four fields are always set.
     */
    private void cargarGlobal() {
        Properties p = new Properties();
        if (Files.exists(globalFile)) {
            try (InputStream in = Files.newInputStream(globalFile)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("Error leyendo global.properties: " + e.getMessage());
            }
        }
        this.heapDefaultInitMb = parseInt(p.getProperty("heap.default.init.mb"), DEFAULT_HEAP_INIT_MB);
        this.heapDefaultMaxMb  = parseInt(p.getProperty("heap.default.max.mb"),  DEFAULT_HEAP_MAX_MB);
        this.jmxBasePort       = parseInt(p.getProperty("jmx.base.port"),        DEFAULT_JMX_BASE_PORT);
        this.sampleIntervalMs  = parseLong(p.getProperty("sample.interval.ms"),  DEFAULT_SAMPLE_INTERVAL_MS);
    }

    public void guardarGlobal() {
        Properties p = new Properties();
        p.setProperty("heap.default.init.mb", String.valueOf(heapDefaultInitMb));
        p.setProperty("heap.default.max.mb",  String.valueOf(heapDefaultMaxMb));
        p.setProperty("jmx.base.port",        String.valueOf(jmxBasePort));
        p.setProperty("sample.interval.ms",   String.valueOf(sampleIntervalMs));
        // Rewrites the whole file from the four in-memory values, so any other keys added by hand
        // to global.properties are dropped.
        try (OutputStream out = Files.newOutputStream(globalFile)) {
            p.store(out, "Config global LACEjecucionAPI");
        } catch (IOException e) {
            System.err.println("Error guardando global.properties: " + e.getMessage());
        }
    }

    public ApiConfig cargar(String apiName) {
        Path file = archivoApi(apiName);
        Properties p = new Properties();
        // A missing file marks a new API. An existing file that cannot be read is treated like an
        // empty one.
        boolean creando = !Files.exists(file);
        if (!creando) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("Error leyendo config de " + apiName + ": " + e.getMessage());
            }
        }
        // Heap values fall back to the current global defaults and the off-heap caps to the
        // DEFAULT_ constants; only the port has no stored fallback.
        int    heapInit = parseInt(p.getProperty("heap.init.mb"), heapDefaultInitMb);
        int    heapMax  = parseInt(p.getProperty("heap.max.mb"),  heapDefaultMaxMb);
        int    jmxPort  = parseInt(p.getProperty("jmx.port"),     -1);
        String extra    = p.getProperty("extra.vm.args", "");
        boolean auto    = Boolean.parseBoolean(p.getProperty("auto.start", "false"));
        // A port that is absent, zero, negative or not a number gets the next free one, and the
        // file is written back so that the next API does not take the same port.
        boolean puertoNuevo = jmxPort <= 0;
        if (puertoNuevo) jmxPort = siguientePuertoJmxLibre();

        ApiConfig cfg = new ApiConfig(apiName, heapInit, heapMax, jmxPort, extra, auto);
        cfg.setMetaspaceMaxMb (parseInt(p.getProperty("metaspace.max.mb"),   DEFAULT_METASPACE_MAX_MB));
        cfg.setClassSpaceMaxMb(parseInt(p.getProperty("class.space.max.mb"), DEFAULT_CLASS_SPACE_MAX_MB));
        cfg.setCodeCacheMaxMb (parseInt(p.getProperty("code.cache.max.mb"),  DEFAULT_CODE_CACHE_MAX_MB));
        cfg.setThreadStackKb  (parseInt(p.getProperty("thread.stack.kb"),    DEFAULT_THREAD_STACK_KB));
        // Si era nueva o no tenia puerto, la guardo con el puerto asignado para que sea estable la proxima vez
        if (creando || puertoNuevo) guardar(cfg);
        return cfg;
    }

    /**
     * Writes every field and replaces the file's previous content. The file name comes from
     * archivoApi, so it matches the one cargar reads.
     */
    public void guardar(ApiConfig cfg) {
        Properties p = new Properties();
        p.setProperty("heap.init.mb",        String.valueOf(cfg.getHeapInitMb()));
        p.setProperty("heap.max.mb",         String.valueOf(cfg.getHeapMaxMb()));
        p.setProperty("jmx.port",            String.valueOf(cfg.getJmxPort()));
        p.setProperty("extra.vm.args",       cfg.getExtraVmArgs());
        p.setProperty("auto.start",          String.valueOf(cfg.isAutoStart()));
        p.setProperty("metaspace.max.mb",    String.valueOf(cfg.getMetaspaceMaxMb()));
        p.setProperty("class.space.max.mb",  String.valueOf(cfg.getClassSpaceMaxMb()));
        p.setProperty("code.cache.max.mb",   String.valueOf(cfg.getCodeCacheMaxMb()));
        p.setProperty("thread.stack.kb",     String.valueOf(cfg.getThreadStackKb()));
        try (OutputStream out = Files.newOutputStream(archivoApi(cfg.getApiName()))) {
            p.store(out, "Config de " + cfg.getApiName());
        } catch (IOException e) {
            System.err.println("Error guardando config de " + cfg.getApiName() + ": " + e.getMessage());
        }
    }

    private Path archivoApi(String apiName) {
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "mi api/v2" maps to mi_api_v2.properties. Names that differ only in such
        // characters, like "a b" and "a_b", share one file.
        String safe = apiName.replaceAll("[^a-zA-Z0-9._-]", "_");
        return configDir.resolve(safe + ".properties");
    }

    /**
     * Reads jmx.port from every per-API file, skipping global.properties and any file that fails
     * to load, then counts up from jmxBasePort past each port in use. With base 9091 and files
     * holding 9091 and 9092, it returns 9093. If the listing returns null, no port counts as used
     * and jmxBasePort itself is returned.
     */
    private int siguientePuertoJmxLibre() {
        Set<Integer> usados = new HashSet<Integer>();
        File dir = configDir.toFile();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties") && !n.equals("global.properties"));
        if (files != null) {
            for (File f : files) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(f.toPath())) {
                    p.load(in);
                    int port = parseInt(p.getProperty("jmx.port"), -1);
                    if (port > 0) usados.add(port);
                } catch (IOException ignored) {}
            }
        }
        int port = jmxBasePort;
        while (usados.contains(port)) port++;
        return port;
    }

    // ── getters / setters globales ──

    public int  getHeapDefaultInitMb()    { return heapDefaultInitMb; }
    public int  getHeapDefaultMaxMb()     { return heapDefaultMaxMb; }
    public int  getJmxBasePort()          { return jmxBasePort; }
    public long getSampleIntervalMs()     { return sampleIntervalMs; }

    public void setHeapDefaultInitMb(int v) { this.heapDefaultInitMb = v; }
    public void setHeapDefaultMaxMb(int v)  { this.heapDefaultMaxMb = v; }
    public void setJmxBasePort(int v)       { this.jmxBasePort = v; }
    public void setSampleIntervalMs(long v) { this.sampleIntervalMs = v; }

    /**
     * Trims the text before parsing. Null, blank or non-numeric text, including a number outside
     * the int range, yields def.
     */
    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
    private static long parseLong(String s, long def) {
        if (s == null) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
}
