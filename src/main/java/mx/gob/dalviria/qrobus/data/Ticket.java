/*
 * Maps one row of the Ticket table to an object and back through SQLiteDatabase, and ties each
 * ticket to its TicketUpdate and TicketRequirement rows by ticket id. load reads the row for the
 * current id and then fills the two child lists. save writes the children first, each stamped with
 * this ticket's id, and then inserts the ticket row. getItems runs a text search over several
 * columns and builds tickets without their child lists, so those stay null until load is called on
 * one. remove and removeAll touch only the Ticket table.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class Ticket {
    /**
     * Named status codes; nothing in this class compares estatus_id against them, so the stored
     * value is whatever the caller set.
     */
    public static final int STATUS_OPEN         = 1;
    public static final int STATUS_IN_PROCESS   = 2;
    public static final int STATUS_FINISHED     = 3;
    public static final int STATUS_CANCELED     = 4;
    public static final int STATUS_COMMENT      = 5;

    /**
     * Primary key of the Ticket row; load, remove and TicketRequirement.getItems all match on it,
     * so it must be set before calling them.
     */
    private int id;
    private String comentarios;
    private String referencia;
    private int tipo_id;
    private String tipo_nombre;
    private String tipo_imagen;
    private String estructura;
    private int colonia_id;
    private String colonia;
    private String cp;
    private String calle;
    private String num_exterior;
    private String num_interior;
    private int estatus_id;
    private String estatus_nombre;
    private String estatus_color;
    private String estatus_comentarios;
    private String estatus_fecha;
    private int estatus_usuario_id;
    private String estatus_usuario_nombre;
    private double latitud;
    private double longitud;
    private int creador_id;
    private String creador_nombre;
    private String creador_paterno;
    private String creador_materno;
    private String creador_correo;
    private String creador_telefono;
    /**
     * Kept as a string; getItems sorts on this column descending, so list order follows SQLite's
     * ordering of the stored values.
     */
    private String fecha_creacion;

    /**
     * Child lists stay null until load assigns them; save treats null as "leave the stored rows
     * alone", while an empty list deletes them all.
     */
    private ArrayList<TicketUpdate> seguimiento;
    private ArrayList<TicketRequirement> requisitos;

    public Ticket() {

    }

    /**
     * Sets only the key, which is enough for load or remove.
     */
    public Ticket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public int getTipo_id() {
        return tipo_id;
    }

    public void setTipo_id(int tipo_id) {
        this.tipo_id = tipo_id;
    }

    public String getTipo_nombre() {
        return tipo_nombre;
    }

    public void setTipo_nombre(String tipo_nombre) {
        this.tipo_nombre = tipo_nombre;
    }

    public String getTipo_imagen() {
        return tipo_imagen;
    }

    public void setTipo_imagen(String tipo_imagen) {
        this.tipo_imagen = tipo_imagen;
    }

    public String getEstructura() {
        return estructura;
    }

    public void setEstructura(String estructura) {
        this.estructura = estructura;
    }

    public int getColonia_id() {
        return colonia_id;
    }

    public void setColonia_id(int colonia_id) {
        this.colonia_id = colonia_id;
    }

    public String getColonia() {
        return colonia;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNum_exterior() {
        return num_exterior;
    }

    public void setNum_exterior(String num_exterior) {
        this.num_exterior = num_exterior;
    }

    public String getNum_interior() {
        return num_interior;
    }

    public void setNum_interior(String num_interior) {
        this.num_interior = num_interior;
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

    public String getEstatus_color() {
        return estatus_color;
    }

    public void setEstatus_color(String estatus_color) {
        this.estatus_color = estatus_color;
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

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public int getCreador_id() {
        return creador_id;
    }

    public void setCreador_id(int creador_id) {
        this.creador_id = creador_id;
    }

    public String getCreador_nombre() {
        return creador_nombre;
    }

    public void setCreador_nombre(String creador_nombre) {
        this.creador_nombre = creador_nombre;
    }

    public String getCreador_paterno() {
        return creador_paterno;
    }

    public void setCreador_paterno(String creador_paterno) {
        this.creador_paterno = creador_paterno;
    }

    public String getCreador_materno() {
        return creador_materno;
    }

    public void setCreador_materno(String creador_materno) {
        this.creador_materno = creador_materno;
    }

    public String getCreador_correo() {
        return creador_correo;
    }

    public void setCreador_correo(String creador_correo) {
        this.creador_correo = creador_correo;
    }

    public String getCreador_telefono() {
        return creador_telefono;
    }

    public void setCreador_telefono(String creador_telefono) {
        this.creador_telefono = creador_telefono;
    }

    public String getFecha_creacion() {
        return fecha_creacion;
    }

    public void setFecha_creacion(String fecha_creacion) {
        this.fecha_creacion = fecha_creacion;
    }

    /**
     * Returns the held list itself, so changes made through it are what save later writes; null
     * before load.
     */
    public ArrayList<TicketUpdate> getSeguimiento() {
        return this.seguimiento;
    }

    public ArrayList<TicketRequirement> getRequisitos() {
        return this.requisitos;
    }

    /**
     * Percent-encodes tipo_imagen as UTF-8 form data, e.g. "foto 1.png" becomes "foto+1.png"; a
     * null tipo_imagen makes URLEncoder throw, which is caught and turned into an empty string.
     */
    public String getTypeImageFileName() {
        try {
            return URLEncoder.encode(tipo_imagen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true only when a row with the current id exists; the column indexes read below
     * follow the order of this projection, so any change to one must be made to the other.
     */
    public boolean load(SQLiteDatabase db) {
        boolean r = false;
        Cursor c = db.query("Ticket", new String[] { "id", "comentarios", "referencia", "tipo_id"
                , "tipo_nombre", "tipo_imagen", "estructura", "colonia_id", "colonia", "cp"
                , "calle", "num_exterior", "num_interior", "estatus_id", "estatus_nombre"
                , "estatus_color", "estatus_comentarios", "estatus_fecha", "estatus_usuario_id"
                , "estatus_usuario_nombre", "latitud", "longitud", "creador_id", "creador_nombre"
                , "creador_paterno", "creador_materno", "creador_correo", "creador_telefono"
                , "fecha_creacion" }
                , "id = ?", new String[] {id+""}, null, null, null);

        // With no matching row every field keeps its previous value and r stays false.
        if (c.moveToFirst()) {
            r = true;
            id                      = c.getInt(0);
            comentarios             = c.getString(1);
            referencia              = c.getString(2);
            tipo_id                 = c.getInt(3);
            tipo_nombre             = c.getString(4);
            tipo_imagen             = c.getString(5);
            estructura              = c.getString(6);
            colonia_id              = c.getInt(7);
            colonia                 = c.getString(8);
            cp                      = c.getString(9);
            calle                   = c.getString(10);
            num_exterior            = c.getString(11);
            num_interior            = c.getString(12);
            estatus_id              = c.getInt(13);
            estatus_nombre          = c.getString(14);
            estatus_color           = c.getString(15);
            estatus_comentarios     = c.getString(16);
            estatus_fecha           = c.getString(17);
            estatus_usuario_id      = c.getInt(18);
            estatus_usuario_nombre  = c.getString(19);
            latitud                 = c.getDouble(20);
            longitud                = c.getDouble(21);
            creador_id              = c.getInt(22);
            creador_nombre          = c.getString(23);
            creador_paterno         = c.getString(24);
            creador_materno         = c.getString(25);
            creador_correo          = c.getString(26);
            creador_telefono        = c.getString(27);
            fecha_creacion          = c.getString(28);
        }
        c.close();

        // The child lists are replaced whether or not the Ticket row was found, using the id the
        // caller set, so old lists never survive a load.
        seguimiento = TicketUpdate.getItems(db, this);
        requisitos  = TicketRequirement.getItems(db, this);

        return r;
    }

    /**
     * Writes the children first and then inserts the ticket row; the result reflects only that
     * final insert, since the child save results are not checked, and SQLiteDatabase.insert
     * returns -1 on failure, giving false.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("comentarios", comentarios);
        cv.put("referencia", referencia);
        cv.put("tipo_id", tipo_id);
        cv.put("tipo_nombre", tipo_nombre);
        cv.put("tipo_imagen", tipo_imagen);
        cv.put("estructura", estructura);
        cv.put("colonia_id", colonia_id);
        cv.put("colonia", colonia);
        cv.put("cp", cp);
        cv.put("calle", calle);
        cv.put("num_exterior", num_exterior);
        cv.put("num_interior", num_interior);
        cv.put("estatus_id", estatus_id);
        cv.put("estatus_nombre", estatus_nombre);
        cv.put("estatus_color", estatus_color);
        cv.put("estatus_comentarios", estatus_comentarios);
        cv.put("estatus_fecha", estatus_fecha);
        cv.put("estatus_usuario_id", estatus_usuario_id);
        cv.put("estatus_usuario_nombre", estatus_usuario_nombre);
        cv.put("latitud", latitud);
        cv.put("longitud", longitud);
        cv.put("creador_id", creador_id);
        cv.put("creador_nombre", creador_nombre);
        cv.put("creador_paterno", creador_paterno);
        cv.put("creador_materno", creador_materno);
        cv.put("creador_correo", creador_correo);
        cv.put("creador_telefono", creador_telefono);
        cv.put("fecha_creacion", fecha_creacion);

        // Delete-then-insert replaces the stored updates with exactly the list contents; each item
        // is stamped with this id first, so items built for another ticket or with no id are
        // attached here.
        if (seguimiento != null) {
            TicketUpdate.remove(db, this);
            for (TicketUpdate tu: seguimiento) {
                tu.setTicket_id(this.id);
                tu.save(db);
            }
        }

        // Same replacement for requirements; requirements built by TicketRequirement.getItems
        // carry no option list, so their option rows are left as they are.
        if (requisitos != null) {
            TicketRequirement.remove(db, this);
            for (TicketRequirement tr: requisitos) {
                tr.setTicket_id(this.id);
                tr.save(db);
            }
        }

        return (db.insert("Ticket", null, cv) > 0);
    }

    /**
     * Deletes only the Ticket row; update, requirement and option rows for this id remain.
     */
    public boolean remove(SQLiteDatabase db) {
        return (db.delete("Ticket", "id = ?", new String[] {id+""}) > 0);
    }

    /**
     * Contains-match over id, tipo_nombre and estatus_nombre, e.g. text "12" matches ids 12, 120
     * or 312 and any type or status name containing "12"; results come newest first by
     * fecha_creacion.
     */
    public static ArrayList<Ticket> getItems(SQLiteDatabase db, String text) {
        // Null becomes empty, giving the pattern %% that matches any non-null value, so every row
        // with a non-null id, type name or status name is listed.
        if (text == null)
            text = "";

        ArrayList<Ticket> r = new ArrayList<Ticket>();

        Cursor c = db.query("Ticket", new String[] { "id", "comentarios", "referencia", "tipo_id"
                        , "tipo_nombre", "tipo_imagen", "estructura", "colonia_id", "colonia", "cp"
                        , "calle", "num_exterior", "num_interior", "estatus_id", "estatus_nombre"
                        , "estatus_color", "estatus_comentarios", "estatus_fecha", "estatus_usuario_id"
                        , "estatus_usuario_nombre", "latitud", "longitud", "creador_id", "creador_nombre"
                        , "creador_paterno", "creador_materno", "creador_correo", "creador_telefono"
                        , "fecha_creacion" }
                , "id like ? or tipo_nombre like ? or estatus_nombre like ?"
                , new String[] { "%"+text+"%", "%"+text+"%", "%"+text+"%"}, null, null, "fecha_creacion desc");

        if (c.moveToFirst()) {
            do {
                // Tickets built here keep seguimiento and requisitos null; call load on one to
                // fill them.
                Ticket t = new Ticket();
                t.id                        = c.getInt(0);
                t.comentarios               = c.getString(1);
                t.referencia                = c.getString(2);
                t.tipo_id                   = c.getInt(3);
                t.tipo_nombre               = c.getString(4);
                t.tipo_imagen               = c.getString(5);
                t.estructura                = c.getString(6);
                t.colonia_id                = c.getInt(7);
                t.colonia                   = c.getString(8);
                t.cp                        = c.getString(9);
                t.calle                     = c.getString(10);
                t.num_exterior              = c.getString(11);
                t.num_interior              = c.getString(12);
                t.estatus_id                = c.getInt(13);
                t.estatus_nombre            = c.getString(14);
                t.estatus_color             = c.getString(15);
                t.estatus_comentarios       = c.getString(16);
                t.estatus_fecha             = c.getString(17);
                t.estatus_usuario_id        = c.getInt(18);
                t.estatus_usuario_nombre    = c.getString(19);
                t.latitud                   = c.getDouble(20);
                t.longitud                  = c.getDouble(21);
                t.creador_id                = c.getInt(22);
                t.creador_nombre            = c.getString(23);
                t.creador_paterno           = c.getString(24);
                t.creador_materno           = c.getString(25);
                t.creador_correo            = c.getString(26);
                t.creador_telefono          = c.getString(27);
                t.fecha_creacion            = c.getString(28);

                r.add(t);
            } while (c.moveToNext());
        }
        c.close();

        return r;
    }

    /**
     * Empties the Ticket table only; each child table has its own removeAll.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.delete("Ticket", null, null);
    }

}
