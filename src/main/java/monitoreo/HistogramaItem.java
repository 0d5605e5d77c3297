/*
 * One row of a class histogram, holding its rank, instance count, bytes used and class name, as
 * parsed by JmxMonitor.
 */
package monitoreo;

public final class HistogramaItem {
    public final int rank;
    public final long instancias;
    public final long bytes;
    public final String className;
    public HistogramaItem(int rank, long instancias, long bytes, String className) {
        this.rank = rank;
        this.instancias = instancias;
        this.bytes = bytes;
        this.className = className;
    }
}
