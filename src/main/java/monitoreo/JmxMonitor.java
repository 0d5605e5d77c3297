/*
 * Connects over JMX/RMI to a JVM listening on a local port and reads its state through platform
 * MXBean proxies. The constructor connects at once, so every method works on a live connection.
 * leer packs heap, non-heap, threads, GC totals, uptime, CPU load and the loaded-class count into
 * one MetricasSnapshot. The same connection also serves a per-collector GC list, a parsed class
 * histogram, a heap dump and a thread dump. close ends the connection that all the proxies share.
 */
package monitoreo;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Cliente JMX. Se conecta vía RMI local al puerto de cada API.
 * Expone snapshots de heap, threads, GC, CPU y uptime, top de objetos
 * (vía com.sun.management:type=DiagnosticCommand) y dump del heap
 * (vía com.sun.management:type=HotSpotDiagnostic).
 */
public class JmxMonitor implements AutoCloseable {

    private final int puerto;
    private JMXConnector connector;
    private MBeanServerConnection mbsc;
    private MemoryMXBean memory;
    private ThreadMXBean threads;
    private RuntimeMXBean runtime;
    private OperatingSystemMXBean os;
    private ClassLoadingMXBean cl;
    private java.util.List<GarbageCollectorMXBean> gcs;

    /**
     * Throws IOException when nothing answers on the port, so a constructed instance always holds
     * a connection.
     */
    public JmxMonitor(int puerto) throws IOException {
        this.puerto = puerto;
        conectar();
    }

    private void conectar() throws IOException {
        JMXServiceURL url = new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + puerto + "/jmxrmi");
        connector = JMXConnectorFactory.connect(url, null);
        mbsc       = connector.getMBeanServerConnection();
        memory     = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.MEMORY_MXBEAN_NAME,    MemoryMXBean.class);
        threads    = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.THREAD_MXBEAN_NAME,     ThreadMXBean.class);
        runtime    = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.RUNTIME_MXBEAN_NAME,    RuntimeMXBean.class);
        os         = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
        cl         = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.CLASS_LOADING_MXBEAN_NAME,    ClassLoadingMXBean.class);
        // The collector list is read once here, at connect time, and is not refreshed on each
        // sample.
        gcs        = ManagementFactory.getPlatformMXBeans(mbsc, GarbageCollectorMXBean.class);
    }

    public int getPuerto() { return puerto; }

    public MetricasSnapshot leer() throws IOException {
        MemoryUsage heap = memory.getHeapMemoryUsage();
        MemoryUsage nh   = memory.getNonHeapMemoryUsage();

        long gcCount = 0L, gcTime = 0L;
        for (GarbageCollectorMXBean g : gcs) {
            long c = g.getCollectionCount();
            long t = g.getCollectionTime();
            // A collector reports -1 when a value is undefined, so only positive counts and times
            // are added to the totals.
            if (c > 0) gcCount += c;
            if (t > 0) gcTime  += t;
        }

        double cpu = os.getProcessCpuLoad();
        // getProcessCpuLoad returns a 0..1 fraction, or a negative value when the load is
        // unavailable. NaN and negative values both become 0, so callers never see either.
        if (Double.isNaN(cpu) || cpu < 0) cpu = 0.0;

        return new MetricasSnapshot(
            System.currentTimeMillis(),
            heap.getUsed(), heap.getCommitted(), heap.getMax(),
            nh.getUsed(),  nh.getCommitted(),
            threads.getThreadCount(), threads.getPeakThreadCount(),
            gcCount, gcTime,
            runtime.getUptime(),
            cpu,
            cl.getLoadedClassCount()
        );
    }

    /**
     * Returns each collector's raw values, including any -1 for undefined ones, unlike the
     * filtered totals in leer. The null check makes it return an empty list instead of failing.
     */
    public List<GcInfo> gcDetalle() {
        List<GcInfo> out = new ArrayList<GcInfo>();
        if (gcs == null) return out;
        for (GarbageCollectorMXBean g : gcs) {
            out.add(new GcInfo(g.getName(), g.getCollectionCount(), g.getCollectionTime()));
        }
        return out;
    }

    /** GC histogram de las clases más pesadas (top N). */
    public List<HistogramaItem> topObjetos(int n) throws Exception {
        ObjectName diag = new ObjectName("com.sun.management:type=DiagnosticCommand");
        // gcClassHistogram sin opciones (array vacío)
        Object res = mbsc.invoke(diag, "gcClassHistogram",
                new Object[]{ new String[0] },
                new String[]{ String[].class.getName() });
        String raw = res == null ? "" : res.toString();
        return parsearHistograma(raw, n);
    }

    /** Dump del heap a disco (HotSpotDiagnostic), solo objetos vivos. */
    public Path dumpHeap(Path dest) throws IOException {
        HotSpotDiagnosticMXBean hot = ManagementFactory.newPlatformMXBeanProxy(
                mbsc, "com.sun.management:type=HotSpotDiagnostic",
                HotSpotDiagnosticMXBean.class);
        // Passing true limits the dump to reachable objects. The file is written by the monitored
        // process, so dest is interpreted on that process's side.
        hot.dumpHeap(dest.toString(), true);
        return dest;
    }

    public String[] threadDump() throws IOException {
        // Both flags request locked monitors and ownable synchronizers for every thread. Each
        // entry is ThreadInfo's own text form.
        ThreadInfo[] info = threads.dumpAllThreads(true, true);
        String[] out = new String[info.length];
        for (int i = 0; i < info.length; i++) {
            out[i] = info[i].toString();
        }
        return out;
    }

    @Override
    public void close() {
        // Errors on close are swallowed, so close can run from finally or try-with-resources
        // without hiding another exception.
        try { if (connector != null) connector.close(); } catch (Exception ignored) {}
    }

    // ── parsing helpers ──

    private static List<HistogramaItem> parsearHistograma(String raw, int n) {
        List<HistogramaItem> out = new ArrayList<HistogramaItem>();
        if (raw == null || raw.isEmpty()) return out;
        // Skips blank lines, header lines (num, ----), the Total line, and any line without a
        // numeric rank before the colon. For "3:  40  960  java.util.HashMap$Node" the rank is 3,
        // the instances 40, the bytes 960, and the class is the remainder.
        String[] lineas = raw.split("\\r?\\n");
        for (String linea : lineas) {
            if (linea == null) continue;
            String t = linea.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("num") || t.startsWith("----")) continue;
            if (t.startsWith("Total")) continue;
            // Formato esperado: "   7:        1234       567890  java.lang.String"
            int idxDosPuntos = t.indexOf(':');
            if (idxDosPuntos < 0) continue;
            int rank;
            try { rank = Integer.parseInt(t.substring(0, idxDosPuntos).trim()); }
            catch (NumberFormatException e) { continue; }
            String resto = t.substring(idxDosPuntos + 1).trim();
            // Tres columnas separadas por whitespace
            String[] partes = resto.split("\\s+", 3);
            if (partes.length < 3) continue;
            long instancias, bytes;
            try {
                instancias = Long.parseLong(partes[0]);
                bytes      = Long.parseLong(partes[1]);
            } catch (NumberFormatException e) { continue; }
            String clase = partes[2];
            out.add(new HistogramaItem(rank, instancias, bytes, clase));
            // The check comes after the add, so an n of 0 or less still returns one item.
            if (out.size() >= n) break;
        }
        return out;
    }

    public static final class GcInfo {
        public final String nombre;
        public final long   count;
        public final long   timeMs;
        public GcInfo(String nombre, long count, long timeMs) {
            this.nombre = nombre; this.count = count; this.timeMs = timeMs;
        }
    }
}
