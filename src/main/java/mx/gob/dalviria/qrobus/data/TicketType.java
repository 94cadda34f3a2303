package mx.gob.dalviria.qrobus.data;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A report type from tickets/tipos, tickets/aclaracion or tickets/bloqueo, with the requirements
 * its form asks for. A reply without requisitos leaves the list empty, not null.
 */
public class TicketType {

    private int id;

    private String nombre;

    private String imagen;

    private ArrayList<TicketTypeRequirement> requisitos = new ArrayList<>();

    public TicketType() {
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getImagen() {
        return imagen;
    }

    public ArrayList<TicketTypeRequirement> getRequisitos() {
        return requisitos;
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
