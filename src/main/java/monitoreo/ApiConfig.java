/*
 * Holds the launch settings for one API: initial and maximum heap, JMX port, extra VM arguments,
 * the auto-start flag, and caps for the off-heap pools. It also estimates from these the total
 * memory the JVM will reserve. Instances are built and persisted by ApiConfigStore, one
 * .properties file each.
 */
package monitoreo;

/**
 * Configuración de cada API.
 * Persistida en un .properties individual.
 */
public class ApiConfig {

    private String apiName;
    private int heapInitMb;
    private int heapMaxMb;
    private int jmxPort;
    /**
     * The constructor and the setter turn null into an empty string. The no-arg constructor leaves
     * it null, so the getter also maps null to empty and callers never receive null.
     */
    private String extraVmArgs;
    private boolean autoStart;

    /**
     * Tapas para los pools de memoria off-heap (metaspace, class space,
     * code cache) y tamaño del stack de cada thread.
     */
    private int metaspaceMaxMb     = ApiConfigStore.DEFAULT_METASPACE_MAX_MB;
    private int classSpaceMaxMb    = ApiConfigStore.DEFAULT_CLASS_SPACE_MAX_MB;
    private int codeCacheMaxMb     = ApiConfigStore.DEFAULT_CODE_CACHE_MAX_MB;
    private int threadStackKb      = ApiConfigStore.DEFAULT_THREAD_STACK_KB;

    public ApiConfig() {}

    public ApiConfig(String apiName, int heapInitMb, int heapMaxMb,
                     int jmxPort, String extraVmArgs, boolean autoStart) {
        this.apiName     = apiName;
        this.heapInitMb  = heapInitMb;
        this.heapMaxMb   = heapMaxMb;
        this.jmxPort     = jmxPort;
        this.extraVmArgs = extraVmArgs == null ? "" : extraVmArgs;
        this.autoStart   = autoStart;
    }

    public String getApiName()      { return apiName; }
    public int getHeapInitMb()      { return heapInitMb; }
    public int getHeapMaxMb()       { return heapMaxMb; }
    public int getJmxPort()         { return jmxPort; }
    public String getExtraVmArgs()  { return extraVmArgs == null ? "" : extraVmArgs; }
    public boolean isAutoStart()    { return autoStart; }
    public int getMetaspaceMaxMb()  { return metaspaceMaxMb; }
    public int getClassSpaceMaxMb() { return classSpaceMaxMb; }
    public int getCodeCacheMaxMb()  { return codeCacheMaxMb; }
    public int getThreadStackKb()   { return threadStackKb; }

    public void setApiName(String v)     { this.apiName = v; }
    public void setHeapInitMb(int v)     { this.heapInitMb = v; }
    public void setHeapMaxMb(int v)      { this.heapMaxMb = v; }
    public void setJmxPort(int v)        { this.jmxPort = v; }
    public void setExtraVmArgs(String v) { this.extraVmArgs = v == null ? "" : v; }
    public void setAutoStart(boolean v)  { this.autoStart = v; }
    public void setMetaspaceMaxMb(int v) { this.metaspaceMaxMb = v; }
    public void setClassSpaceMaxMb(int v){ this.classSpaceMaxMb = v; }
    public void setCodeCacheMaxMb(int v) { this.codeCacheMaxMb = v; }
    public void setThreadStackKb(int v)  { this.threadStackKb = v; }

    /** Total estimado reservado por la JVM, en MB */
    public int huellaEstimadaMb() {
        // Thread stacks count for at least 20 MB. With the default 512 KB stack, 512*35/1024 = 17
        // after integer division, so 20 is used. With a heap max of 256 and the default caps, the
        // total is 256+192+96+64+20+80 = 708 MB. Every term is a configured limit, not a measured
        // value.
        int threadsMb = Math.max(20, (threadStackKb * 35) / 1024);
        return heapMaxMb + metaspaceMaxMb + codeCacheMaxMb + classSpaceMaxMb + threadsMb + 80;
    }
}
