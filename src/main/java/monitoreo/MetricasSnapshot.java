/*
 * Immutable set of metrics read from one API at one moment, exposed as public final fields. It
 * also derives a heap percentage from them and offers a bytes-to-MB helper.
 */
package monitoreo;

/**
 * Snapshot inmutable de las metricas de una API en un instante dado.
 */
public final class MetricasSnapshot {
    public final long   timestamp;
    public final long   heapUsadoBytes;
    public final long   heapCommittedBytes;
    public final long   heapMaxBytes;          // -1 si no definido
    public final long   noHeapUsadoBytes;
    public final long   noHeapCommittedBytes;
    public final int    threadCount;
    public final int    threadCountPeak;
    public final long   gcCountTotal;
    public final long   gcTimeTotalMs;
    public final long   uptimeMs;
    public final double cpuLoad;               // 0..1
    public final int    loadedClasses;

    public MetricasSnapshot(long timestamp,
                            long heapUsadoBytes, long heapCommittedBytes, long heapMaxBytes,
                            long noHeapUsadoBytes, long noHeapCommittedBytes,
                            int  threadCount, int threadCountPeak,
                            long gcCountTotal, long gcTimeTotalMs,
                            long uptimeMs, double cpuLoad, int loadedClasses) {
        this.timestamp            = timestamp;
        this.heapUsadoBytes       = heapUsadoBytes;
        this.heapCommittedBytes   = heapCommittedBytes;
        this.heapMaxBytes         = heapMaxBytes;
        this.noHeapUsadoBytes     = noHeapUsadoBytes;
        this.noHeapCommittedBytes = noHeapCommittedBytes;
        this.threadCount          = threadCount;
        this.threadCountPeak      = threadCountPeak;
        this.gcCountTotal         = gcCountTotal;
        this.gcTimeTotalMs        = gcTimeTotalMs;
        this.uptimeMs             = uptimeMs;
        this.cpuLoad              = cpuLoad;
        this.loadedClasses        = loadedClasses;
    }

    /** Porcentaje de heap usado vs max. 0 si max es indefinido o 0. */
    public double heapPorcentaje() {
        // The guard on max <= 0 avoids dividing by zero or by the undefined -1. For example,
        // 201,326,592 bytes used of a 268,435,456 max gives 75.0, which ApiEstado.segunHeap maps
        // to ADVERTENCIA.
        if (heapMaxBytes <= 0) return 0.0;
        return (heapUsadoBytes * 100.0) / heapMaxBytes;
    }

    /**
     * Integer division truncates, so 1,572,864 bytes (1.5 MB) returns 1, and an undefined max of
     * -1 returns 0.
     */
    public static long mb(long bytes) { return bytes / (1024L * 1024L); }
}
