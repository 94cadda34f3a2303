package mx.gob.dalviria.qrobus.data;

/**
 * A map document from documentos/mapas: its display name and the URL of the PDF.
 */
public class MapPdf {

    private String nombre;

    private String url;

    public String getNombre() {
        return nombre;
    }

    public String getUrl() {
        return url;
    }
}
