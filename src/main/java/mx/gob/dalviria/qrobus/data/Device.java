package mx.gob.dalviria.qrobus.data;

/**
 * This device's verification state (data.dispositivo of sesion/init), kept in Configuration as
 * Gson JSON. segundos is a time in seconds; the app sets it to the moment a code was requested.
 */
public class Device {

    private boolean codigo_valido;

    private long segundos;

    public Device() {
    }

    public boolean isCodigo_valido() {
        return codigo_valido;
    }

    public void setCodigo_valido(boolean codigo_valido) {
        this.codigo_valido = codigo_valido;
    }

    public void setSegundos(long segundos) {
        this.segundos = segundos;
    }
}
