/*
 * Holds the fields of one notification as plain ints and strings behind getters and setters.
 * TYPE_NEWS and TYPE_NORMAL are the two type codes declared with it. getImageFileName turns
 * notificacion_imagen into a string that can serve as one file name.
 */
package mx.gob.dalviria.qrobus.data;

import java.net.URLEncoder;

public class Notification {

    public static final int TYPE_NEWS = 0x01;

    public static final int TYPE_NORMAL = 0x02;

    private int notificacion_id;

    private int tipo;

    private int noticia_id;

    private String titulo_push;

    private String cuerpo_push;

    private String notificacion_texto;

    private String notificacion_fecha;

    private String notificacion_imagen;

    public int getNotificacion_id() {
        return notificacion_id;
    }

    public void setNotificacion_id(int notificacion_id) {
        this.notificacion_id = notificacion_id;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getNoticia_id() {
        return noticia_id;
    }

    public void setNoticia_id(int noticia_id) {
        this.noticia_id = noticia_id;
    }

    public String getTitulo_push() {
        return titulo_push;
    }

    public void setTitulo_push(String titulo_push) {
        this.titulo_push = titulo_push;
    }

    public String getCuerpo_push() {
        return cuerpo_push;
    }

    public void setCuerpo_push(String cuerpo_push) {
        this.cuerpo_push = cuerpo_push;
    }

    public String getNotificacion_texto() {
        return notificacion_texto;
    }

    public void setNotificacion_texto(String notificacion_texto) {
        this.notificacion_texto = notificacion_texto;
    }

    public String getNotificacion_fecha() {
        return notificacion_fecha;
    }

    public void setNotificacion_fecha(String notificacion_fecha) {
        this.notificacion_fecha = notificacion_fecha;
    }

    public String getNotificacion_imagen() {
        return notificacion_imagen;
    }

    public void setNotificacion_imagen(String notificacion_imagen) {
        this.notificacion_imagen = notificacion_imagen;
    }

    /**
     * URL-encodes notificacion_imagen as UTF-8, so separators and spaces cannot split the name:
     * a/b c.png becomes a%2Fb+c.png. If encoding throws, the exception is swallowed and the empty
     * string is returned.
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(notificacion_imagen, "UTF-8");
        } catch (Exception ex) {

        }
        return "";
    }
}
