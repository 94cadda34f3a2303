/*
 * Maps a TicketRequirementOption row, keyed by ticketRequirementId, ticketId and consecutivo, to
 * an object and back. ticketRequirementId holds the owning requirement's consecutivo and ticketId
 * its ticket_id, so getItems and the static remove find all options of one requirement through
 * that pair. TicketRequirement.save stamps both keys on each option before calling save here.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TicketRequirementOption {

    /**
     * Holds the consecutivo of the owning TicketRequirement, not a separate id.
     */
    private int ticketRequirementId;
    private int ticketId;
    /**
     * Numbers the option within its requirement; the three key fields together pick one row.
     */
    private int consecutivo;
    private String opcion;
    private String imagen;
    private int orden;

    public TicketRequirementOption() {

    }

    public TicketRequirementOption(int ticketRequirementId, int ticketId, int consecutivo) {
        this.ticketRequirementId    = ticketRequirementId;
        this.ticketId               = ticketId;
        this.consecutivo            = consecutivo;
    }

    public int getTicketRequirementId() {
        return ticketRequirementId;
    }

    public void setTicketRequirementId(int ticketRequirementId) {
        this.ticketRequirementId = ticketRequirementId;
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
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

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    /**
     * URL-encodes imagen as UTF-8, e.g. "a b.png" gives "a+b.png"; a null imagen falls into the
     * catch and returns an empty string.
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True only when a row with all three keys exists; otherwise the fields keep their values.
     */
    public boolean load(SQLiteDatabase db) {
        boolean r = false;
        Cursor c = db.query("TicketRequirementOption", new String[] {"ticketRequirementId", "ticketId"
                    , "consecutivo", "opcion", "imagen", "orden" }, "ticketRequirementId = ? and ticketId = ? and consecutivo = ?"
                , new String[] {ticketRequirementId+"", ticketId+"", consecutivo+""}, null, null, null);

        if (c.moveToFirst()) {
            r = true;
            ticketRequirementId = c.getInt(0);
            ticketId            = c.getInt(1);
            consecutivo         = c.getInt(2);
            opcion              = c.getString(3);
            imagen              = c.getString(4);
            orden               = c.getInt(5);
        }
        c.close();

        return r;
    }

    /**
     * Inserts a new row from the current fields; returns false when SQLiteDatabase.insert reports
     * -1.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.put("ticketRequirementId", ticketRequirementId);
        cv.put("ticketId", ticketId);
        cv.put("consecutivo", consecutivo);
        cv.put("opcion", opcion);
        cv.put("imagen", imagen);
        cv.put("orden", orden);

        return (db.insert("TicketRequirementOption", null, cv) > 0);
    }

    /**
     * Deletes just this one option, matched on all three keys.
     */
    public boolean remove(SQLiteDatabase db) {
        return (db.delete("TicketRequirementOption", "ticketRequirementId = ? and ticketId = ?"
                + " and consecutivo = ?", new String[] {
                ticketRequirementId+"", ticketId+"", consecutivo+""}) > 0);
    }

    /**
     * Lists a requirement's options ordered by orden, matching ticketRequirementId to tr's
     * consecutivo and ticketId to tr's ticket_id.
     */
    public static ArrayList<TicketRequirementOption> getItems(SQLiteDatabase db, TicketRequirement tr) {
        ArrayList<TicketRequirementOption> r = new ArrayList<TicketRequirementOption>();

        Cursor c = db.query("TicketRequirementOption", new String[] {"ticketRequirementId"
                        , "ticketId", "consecutivo", "opcion", "imagen", "orden" }
                , "ticketRequirementId = ? and ticketId = ?", new String[] {tr.getConsecutivo()+"", tr.getTicket_id()+""}
                , null, null, "orden");

        if (c.moveToFirst()) {
            do {
                TicketRequirementOption tro = new TicketRequirementOption();
                tro.ticketRequirementId  = c.getInt(0);
                tro.ticketId             = c.getInt(1);
                tro.consecutivo          = c.getInt(2);
                tro.opcion               = c.getString(3);
                tro.imagen               = c.getString(4);
                tro.orden                = c.getInt(5);

                r.add(tro);
            } while (c.moveToNext());
        }
        c.close();

        return r;
    }

    /**
     * Clears all options of one requirement, as TicketRequirement.save does before inserting the
     * new list.
     */
    public static void remove(SQLiteDatabase db, TicketRequirement tr) {
        db.delete("TicketRequirementOption", "ticketRequirementId = ? and ticketId = ?"
                , new String[] {tr.getConsecutivo()+"", tr.getTicket_id()+""});
    }

    /**
     * Empties the whole table, whatever requirement or ticket the rows belong to.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.delete("TicketRequirementOption", null, null);
    }

}
