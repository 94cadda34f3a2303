package mx.gob.dalviria.qrobus.data;

import java.util.ArrayList;

/**
 * One requirement of a ticket type, and also one answer to it: setTicket sends the answered
 * requirements, with valor filled, as Gson JSON. tipo_id picks the input (see
 * TicketTypeRequirementRowViewHandler); only types 8 and 9 have opciones. The two-argument
 * constructor sets only the key fields, ticketTypeId and consecutivo.
 */
public class TicketTypeRequirement {

    private int ticketTypeId;
    private int consecutivo;
    private int tipo_id;
    private String requisito;
    private String descripcion;
    private boolean obligatorio;
    private String valor;
    private ArrayList<TicketTypeRequirementOption> opciones;

    public TicketTypeRequirement() {

    }

    public TicketTypeRequirement(int ticketTypeId, int consecutivo) {
        this.ticketTypeId = ticketTypeId;
        this.consecutivo = consecutivo;
    }

    public int getTicketTypeId() {
        return ticketTypeId;
    }

    public int getConsecutivo() {
        return consecutivo;
    }

    public int getTipo_id() {
        return tipo_id;
    }

    public void setTipo_id(int tipo_id) {
        this.tipo_id = tipo_id;
    }

    public String getRequisito() {
        return requisito;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public boolean isObligatorio() {
        return obligatorio;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public ArrayList<TicketTypeRequirementOption> getOpciones() {
        return opciones;
    }
}
