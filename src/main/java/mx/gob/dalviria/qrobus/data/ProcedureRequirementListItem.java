/*
 * Holds one choice stored in a ProcedureRequirement's opciones list: consecutivo as its id, the
 * opcion text, an imagen reference, orden and the integers in relacion_requisitos, each behind a
 * plain getter and setter.
 */
package mx.gob.dalviria.qrobus.data;

import java.util.ArrayList;

public class ProcedureRequirementListItem {

    private int consecutivo;

    private String opcion;

    private String imagen;

    private int orden;

    /**
     * The getter hands back this list itself, not a copy; it stays null unless set.
     */
    private ArrayList<Integer> relacion_requisitos;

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

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public ArrayList<Integer> getRelacion_requisitos() {
        return relacion_requisitos;
    }

    public void setRelacion_requisitos(ArrayList<Integer> relacion_requisitos) {
        this.relacion_requisitos = relacion_requisitos;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }
}
