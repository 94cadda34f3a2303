package mx.gob.dalviria.qrobus.data;

/**
 * A special-card procedure from tramites_rep/listado. clave_sit is the folio shown to the user,
 * estatus_color a "#RRGGBB" colour and fecha_creado the creation date.
 */
public class Procedure {

    private int id;

    private String clave_sit;

    private String estatus_nombre;

    private String estatus_color;

    private String fecha_creado;

    public int getId() {
        return id;
    }

    public String getClave_sit() {
        return clave_sit;
    }

    public String getEstatus_nombre() {
        return estatus_nombre;
    }

    public String getEstatus_color() {
        return estatus_color;
    }

    public String getFecha_creado() {
        return fecha_creado;
    }
}
