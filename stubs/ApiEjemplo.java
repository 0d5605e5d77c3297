/*
 * STAND-IN: API de ejemplo para probar el lanzador; no es una API real (las reales son los jar de
 * cada usuario). Al iniciar escribe una linea en stdout y otra en stderr, luego una linea numerada
 * por segundo hasta que la terminan. Retiene tantos MB como pida -Dmb=N (por ejemplo desde
 * "extra VM args"), para que la barra de heap se mueva.
 */
public class ApiEjemplo {

    public static void main(String[] args) throws InterruptedException {
        int mb = Integer.getInteger("mb", 0);
        System.out.println("api-ejemplo iniciada, reteniendo " + mb + " MB");
        System.err.println("api-ejemplo: linea de prueba en stderr");
        byte[][] retenido = new byte[mb][];
        for (int i = 0; i < mb; i++) {
            retenido[i] = new byte[1024 * 1024];
        }
        for (long n = 1; ; n++) {
            Thread.sleep(1000);
            System.out.println("linea " + n + " (" + retenido.length + " MB retenidos)");
        }
    }
}
