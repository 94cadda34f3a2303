/*
 * Maps a TicketRequirement row, keyed by consecutivo together with ticket_id, to an object and
 * back. Requirements whose tipo_id is 8 or 9 also own a list of TicketRequirementOption rows: load
 * reads them and save replaces them, re-keyed with this requirement's consecutivo and ticket_id.
 * getItems lists a ticket's requirements by orden without reading options, so those objects keep
 * opciones null.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TicketRequirement {

    /**
     * consecutivo and ticket_id together identify the row; options point back to a requirement
     * through both.
     */
    private int consecutivo;
    private int ticket_id;
    private int tipo_id;
    private String requisito;
    private boolean obligatorio;
    private String valor;
    private String video_thumb;
    private int orden;

    /**
     * Null unless load read it or setOpciones set it; save leaves stored options alone while it is
     * null.
     */
    private ArrayList<TicketRequirementOption> opciones;

    public TicketRequirement() {

    }

    public TicketRequirement(int consecutivo, int ticket_id) {
        this.consecutivo    = consecutivo;
        this.ticket_id      = ticket_id;
    }

    public int getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        this.consecutivo = consecutivo;
    }

    public int getTicket_id() {
        return ticket_id;
    }

    public void setTicket_id(int ticket_id) {
        this.ticket_id = ticket_id;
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

    public void setRequisito(String requisito) {
        this.requisito = requisito;
    }

    public boolean isObligatorio() {
        return obligatorio;
    }

    public void setObligatorio(boolean obligatorio) {
        this.obligatorio = obligatorio;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getVideo_thumb() {
        return video_thumb;
    }

    public void setVideo_thumb(String video_thumb) {
        this.video_thumb = video_thumb;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public ArrayList<TicketRequirementOption> getOpciones() {
        return this.opciones;
    }

    public void setOpciones(ArrayList<TicketRequirementOption> opciones) {
        this.opciones = opciones;
    }

    /**
     * Encodes valor for use as a file name, e.g. "a b.jpg" gives "a+b.jpg"; a null valor ends in
     * the caught exception and an empty string.
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public String getVideoThumbFileName() {
        try {
            return URLEncoder.encode(video_thumb, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true only if the row exists; a missing row leaves every field as it was.
     */
    public boolean load(SQLiteDatabase db) {
        boolean r = false;
        Cursor c = db.query("TicketRequirement", new String[] { "consecutivo", "ticket_id", "tipo_id"
                    , "requisito", "obligatorio", "valor", "video_thumb", "orden" }
                , "consecutivo = ? and ticket_id = ?", new String[] {consecutivo+"", ticket_id+""}, null, null, null);

        if (c.moveToFirst()) {
            r = true;
            consecutivo     = c.getInt(0);
            ticket_id       = c.getInt(1);
            tipo_id         = c.getInt(2);
            requisito       = c.getString(3);
            // Stored as an integer, 1 or 0 by save, and any positive value reads back as true.
            obligatorio     = c.getInt(4) > 0;
            valor           = c.getString(5);
            video_thumb     = c.getString(6);
            orden           = c.getInt(7);
        }
        c.close();

        // Only tipo_id 8 and 9 load options; the test uses tipo_id after the query, so with no row
        // found it falls back to the value already held.
        if (tipo_id == 8 || tipo_id == 9) {
            opciones = TicketRequirementOption.getItems(db, this);
        }

        return r;
    }

    /**
     * Options are written before the requirement row, and the result reports only the requirement
     * insert.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.put("consecutivo", consecutivo);
        cv.put("ticket_id", ticket_id);
        cv.put("tipo_id", tipo_id);
        cv.put("requisito", requisito);
        cv.put("obligatorio", obligatorio ? 1 : 0);
        cv.put("valor", valor);
        cv.put("video_thumb", video_thumb);
        cv.put("orden", orden);

        // Delete-then-insert replaces this requirement's options with the list contents, each
        // re-keyed so ticketRequirementId equals this consecutivo and ticketId this ticket_id.
        if ((tipo_id == 8 || tipo_id == 9) && opciones != null) {
            TicketRequirementOption.remove(db, this);
            for (TicketRequirementOption tro: opciones) {
                tro.setTicketRequirementId(this.consecutivo);
                tro.setTicketId(this.ticket_id);
                tro.save(db);
            }
        }

        return (db.insert("TicketRequirement", null, cv) > 0);
    }

    /**
     * Removes the requirement row only; its option rows stay.
     */
    public boolean remove(SQLiteDatabase db) {
        return (db.delete("TicketRequirement", "consecutivo = ? and ticket_id = ?",
                new String[] {consecutivo+"", ticket_id+""}) > 0);
    }

    /**
     * Ordered by orden; opciones stays null on each item returned.
     */
    public static ArrayList<TicketRequirement> getItems(SQLiteDatabase db, Ticket ticket) {
        ArrayList<TicketRequirement> r = new ArrayList<TicketRequirement>();

        Cursor c = db.query("TicketRequirement", new String[] { "consecutivo", "ticket_id"
                        , "tipo_id", "requisito", "obligatorio", "valor", "video_thumb", "orden" }
                , "ticket_id = ?", new String[] {ticket.getId()+""}, null, null, "orden");

        if (c.moveToFirst()) {
            do {
                TicketRequirement tr = new TicketRequirement();
                tr.consecutivo  = c.getInt(0);
                tr.ticket_id    = c.getInt(1);
                tr.tipo_id      = c.getInt(2);
                tr.requisito    = c.getString(3);
                tr.obligatorio  = c.getInt(4) > 0;
                tr.valor        = c.getString(5);
                tr.video_thumb  = c.getString(6);
                tr.orden        = c.getInt(7);

                r.add(tr);
            } while (c.moveToNext());
        }
        c.close();

        return r;
    }

    /**
     * Deletes every requirement of the ticket but not their options.
     */
    public static void remove(SQLiteDatabase db, Ticket ticket) {
        db.delete("TicketRequirement", "ticket_id = ?", new String[] {ticket.getId()+""});
    }

    public static void removeAll(SQLiteDatabase db) {
        db.delete("TicketRequirement", null, null);
    }

}
