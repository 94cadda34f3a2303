/*
 * Holds one selectable option of a requirement attached to a ticket type. It keeps a key of ticket
 * type id, requirement id and consecutive number, plus option text, an image name, a list of
 * related requirement ids and a sort order. Only getImageFileName does more than store a value: it
 * turns the image name into a URL-encoded string.
 */
package mx.gob.dalviria.qrobus.data;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TicketTypeRequirementOption {
    private int ticketTypeId;
    private int ticketTypeRequirementId;
    private int consecutivo;
    private String opcion;
    private String imagen;
    /**
     * The list reference is stored and returned as given, not copied, so the caller and this
     * object share one list. It stays null until a list is set.
     */
    private ArrayList<Integer> relacion_requisitos;
    private int orden;

    public TicketTypeRequirementOption() {

    }

    /**
     * Sets only the three key fields; opcion, imagen and relacion_requisitos stay null and orden
     * stays 0.
     */
    public TicketTypeRequirementOption(int ticketTypeId,
                                       int ticketTypeRequirementId,
                                       int consecutivo) {
        this.ticketTypeId = ticketTypeId;
        this.ticketTypeRequirementId = ticketTypeRequirementId;
        this.consecutivo = consecutivo;
    }

    public int getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(int ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    public int getTicketTypeRequirementId() {
        return ticketTypeRequirementId;
    }

    public void setTicketTypeRequirementId(int ticketTypeRequirementId) {
        this.ticketTypeRequirementId = ticketTypeRequirementId;
    }

    public int getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        this.consecutivo = consecutivo;
    }

    public String getOpcion() {
        return opcion;
    }

    public void setOpcion(String opcion) {
        this.opcion = opcion;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public ArrayList<Integer> getRelacion_requisitos() {
        return relacion_requisitos;
    }

    public void setRelacion_requisitos(ArrayList<Integer> relacion_requisitos) {
        this.relacion_requisitos = relacion_requisitos;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    /**
     * Encodes with UTF-8, so "mi foto.png" becomes "mi+foto.png" and a slash becomes %2F, which
     * keeps the result one path segment. If imagen is null, URLEncoder throws, and the catch turns
     * that into an empty string.
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
