package mx.gob.dalviria.qrobus.data;

/**
 * A bus position from rutas/posicion. ruta is the formatted line id, the _anterior pair is the
 * previous position (used for the heading) and fecha is "yyyy-MM-dd HH:mm:ss".
 */
public class Bus {

    private String economico;

    private String ruta;

    private double latitud;

    private double longitud;

    private double latitud_anterior;

    private double longitud_anterior;

    private String fecha;

    public String getEconomico() {
        return economico;
    }

    public String getRuta() {
        return ruta;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public double getLatitud_anterior() {
        return latitud_anterior;
    }

    public double getLongitud_anterior() {
        return longitud_anterior;
    }

    public String getFecha() {
        return fecha;
    }
}
