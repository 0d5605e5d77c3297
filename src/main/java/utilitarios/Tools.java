package utilitarios;

import java.util.Calendar;
import java.util.Date;

/**
 * Utilidades de fecha.
 */
public class Tools {

    // Fecha y hora actual.
    public static Date getFechaActual() {
        return new Date();
    }

    // Hoy a las 00:00:00.
    public static Date getFechaInicial() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
