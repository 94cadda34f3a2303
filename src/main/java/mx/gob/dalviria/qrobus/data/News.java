package mx.gob.dalviria.qrobus.data;

import java.net.URLEncoder;

/**
 * One item of noticias/listado. fecha is "dd/MM/yyyy", texto is HTML and imagen is a URL.
 */
public class News {

    private int id;

    private String titulo;

    private String fecha;

    private String texto;

    private String imagen;

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTexto() {
        return texto;
    }

    public String getImagen() {
        return imagen;
    }

    /**
     * URL-encodes imagen as UTF-8 for use as a local file name; a null imagen gives "".
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
