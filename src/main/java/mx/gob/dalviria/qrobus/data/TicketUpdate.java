/*
 * Maps one status change of a ticket to a row of the local SQLite table TicketUpdate. load fills
 * this object from the row that matches its ticket_id and ticket_co, save inserts its fields as a
 * new row, and remove deletes by the same pair. The static helpers read or delete every row of one
 * ticket, or empty the whole table. Callers must set ticket_id and ticket_co, through the
 * two-argument constructor or the setters, before calling load or remove, because those two fields
 * form the lookup key. The database is passed in on each call and is never kept.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TicketUpdate {
    /**
     * ticket_id together with ticket_co is the key that load and remove match. getItems and the
     * static remove match on ticket_id alone.
     */
    private int ticket_id;
    private int ticket_co;
    private int estatus_id;
    private String estatus_nombre;
    private String estatus_comentarios;
    private String estatus_fecha;
    private int estatus_usuario_id;
    private String estatus_usuario_nombre;

    public TicketUpdate() {

    }

    public TicketUpdate(int ticket_id,
                        int ticket_co) {
        this.ticket_id = ticket_id;
        this.ticket_co = ticket_co;
    }

    public int getTicket_id() {
        return ticket_id;
    }

    public void setTicket_id(int ticket_id) {
        this.ticket_id = ticket_id;
    }

    public int getTicket_co() {
        return ticket_co;
    }

    public void setTicket_co(int ticket_co) {
        this.ticket_co = ticket_co;
    }

    public int getEstatus_id() {
        return estatus_id;
    }

    public void setEstatus_id(int estatus_id) {
        this.estatus_id = estatus_id;
    }

    public String getEstatus_nombre() {
        return estatus_nombre;
    }

    public void setEstatus_nombre(String estatus_nombre) {
        this.estatus_nombre = estatus_nombre;
    }

    public String getEstatus_comentarios() {
        return estatus_comentarios;
    }

    public void setEstatus_comentarios(String estatus_comentarios) {
        this.estatus_comentarios = estatus_comentarios;
    }

    public String getEstatus_fecha() {
        return estatus_fecha;
    }

    public void setEstatus_fecha(String estatus_fecha) {
        this.estatus_fecha = estatus_fecha;
    }

    public int getEstatus_usuario_id() {
        return estatus_usuario_id;
    }

    public void setEstatus_usuario_id(int estatus_usuario_id) {
        this.estatus_usuario_id = estatus_usuario_id;
    }

    public String getEstatus_usuario_nombre() {
        return estatus_usuario_nombre;
    }

    public void setEstatus_usuario_nombre(String estatus_usuario_nombre) {
        this.estatus_usuario_nombre = estatus_usuario_nombre;
    }

    public boolean load(SQLiteDatabase database) {
        boolean success;

        Cursor cursor = null;

        try {
            String[] columns = { "ticket_id",
                    "ticket_co",
                    "estatus_id",
                    "estatus_nombre",
                    "estatus_comentarios",
                    "estatus_fecha",
                    "estatus_usuario_id",
                    "estatus_usuario_nombre"};

            // The key values are bound as strings built by concatenation, so a ticket_id of 15 is
            // sent as "15".
            cursor = database.query("TicketUpdate",
                    columns,
                    "ticket_id = ? and ticket_co = ?",
                    new String[] { ticket_id + "", ticket_co + "" },
                    null,
                    null,
                    null);

            // The assignment records whether any row matched. Only the first matching row is read.
            // When nothing matches, the fields keep their current values and false is returned.
            if (success = cursor.moveToFirst()) {
                // These indexes follow the order of the columns array, so reordering that array
                // means changing every index here.
                ticket_id = cursor.getInt(0);
                ticket_co = cursor.getInt(1);
                estatus_id = cursor.getInt(2);
                estatus_nombre = cursor.getString(3);
                estatus_comentarios = cursor.getString(4);
                estatus_fecha = cursor.getString(5);
                estatus_usuario_id = cursor.getInt(6);
                estatus_usuario_nombre = cursor.getString(7);
            }

        }
        finally {
            // The cursor can still be null if query threw before returning, hence the check.
            // Closing in finally releases the cursor even when a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return success;
    }

    public boolean save(SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ticket_id", ticket_id);
        contentValues.put("ticket_co", ticket_co);
        contentValues.put("estatus_id", estatus_id);
        contentValues.put("estatus_nombre", estatus_nombre);
        contentValues.put("estatus_comentarios", estatus_comentarios);
        contentValues.put("estatus_fecha", estatus_fecha);
        contentValues.put("estatus_usuario_id", estatus_usuario_id);
        contentValues.put("estatus_usuario_nombre", estatus_usuario_nombre);
        // insert returns the new row id, or -1 when the insert fails, so a positive id counts as
        // success. No existing row is looked up first, so calling save twice tries to add a second
        // row.
        return database.insert("TicketUpdate", null, contentValues) > 0;
    }

    public boolean remove(SQLiteDatabase database) {
        // Deletes every row with this key pair and returns true if at least one was removed.
        return database.delete("TicketUpdate", "ticket_id = ? and ticket_co = ?", new String[] { ticket_id + "", ticket_co + "" }) > 0;
    }

    /**
     * Returns every update of the ticket, ordered by estatus_fecha descending. That column is
     * compared as text, so the order is chronological only when dates are stored in a sortable
     * form such as year first. An empty list comes back when the ticket has no rows.
     */
    public static ArrayList<TicketUpdate> getItems(SQLiteDatabase database, Ticket ticket) {
        ArrayList<TicketUpdate> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            String[] columns = { "ticket_id",
                    "ticket_co",
                    "estatus_id",
                    "estatus_nombre",
                    "estatus_comentarios",
                    "estatus_fecha",
                    "estatus_usuario_id",
                    "estatus_usuario_nombre"};

            cursor = database.query("TicketUpdate",
                    columns,
                    "ticket_id = ?",
                    new String[] { ticket.getId() + ""},
                    null,
                    null,
                    "estatus_fecha desc");

            // moveToFirst is false on an empty result, so the loop is skipped. The do-while reads
            // the first row before moving on.
            if (cursor.moveToFirst()) {
                do {
                    TicketUpdate item = new TicketUpdate();
                    item.ticket_id = cursor.getInt(0);
                    item.ticket_co = cursor.getInt(1);
                    item.estatus_id = cursor.getInt(2);
                    item.estatus_nombre = cursor.getString(3);
                    item.estatus_comentarios = cursor.getString(4);
                    item.estatus_fecha = cursor.getString(5);
                    item.estatus_usuario_id = cursor.getInt(6);
                    item.estatus_usuario_nombre = cursor.getString(7);
                    items.add(item);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Removes every update of the ticket whatever its ticket_co. The count of deleted rows is
     * discarded.
     */
    public static void remove(SQLiteDatabase database, Ticket ticket) {
        database.delete("TicketUpdate", "ticket_id = ?", new String[] { ticket.getId() + "" });
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public static void removeAll(SQLiteDatabase database) {
        database.delete("TicketUpdate", null, null);
    }
}
