/*
 * Holds a card category, persisted by id in the "CardType" table, with display fields (name,
 * colors, image, logo) and a flag. load, save and getItems read and write eight columns, while
 * banner, texto and bonos live only in memory. The three FileName getters return image, banner and
 * logo as URL-encoded strings.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class CardType {
    private int id;
    private String nombre, color, imagen;
    private String banner, texto, logo;

    private String color_fondo, color_texto;

    /**
     * Stored as the integer 1 or 0; load treats any value above 0 as true.
     */
    private boolean tramite_unidos;

    /**
     * No query here reads or writes it, so it is null after load or getItems unless it is set.
     */
    private ArrayList<Bonus> bonos;

    public CardType() {
    }

    public CardType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public boolean isTramite_unidos() {
        return tramite_unidos;
    }

    public void setTramite_unidos(boolean tramite_unidos) {
        this.tramite_unidos = tramite_unidos;
    }

    public ArrayList<Bonus> getBonos() {
        return bonos;
    }

    public void setBonos(ArrayList<Bonus> bonos) {
        this.bonos = bonos;
    }

    public String getColor_fondo() {
        return color_fondo;
    }

    public void setColor_fondo(String color_fondo) {
        this.color_fondo = color_fondo;
    }

    public String getColor_texto() {
        return color_texto;
    }

    public void setColor_texto(String color_texto) {
        this.color_texto = color_texto;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * UTF-8 encoding turns, for example, "a b/c.png" into "a+b%2Fc.png"; a null imagen makes
     * encode throw, and the catch then returns an empty string.
     */
    public String getImageFileName() {
        try { return URLEncoder.encode(imagen, "UTF-8"); }catch (Exception e){ return ""; }
    }
    /**
     * Same encoding and empty-string fallback as getImageFileName, applied to banner.
     */
    public String getBannerFileName() {
        try { return URLEncoder.encode(banner, "UTF-8"); }catch (Exception e){ return ""; }
    }
    /**
     * Same encoding and empty-string fallback as getImageFileName, applied to logo.
     */
    public String getLogoFileName() {
        try { return URLEncoder.encode(logo, "UTF-8"); }catch (Exception e){ return ""; }
    }

    /**
     * Looks up by id; when no row matches, the fields keep their previous values and false is
     * returned.
     */
    public boolean load(final SQLiteDatabase db) {
        Cursor cursor = db.query("CardType", new String[]{"id","nombre","color", "imagen", "tramite_unidos", "color_fondo", "color_texto", "logo"},"id = ?", new String[]{ id + "" },null,null,null);

        boolean isOk = cursor.moveToFirst();

        if( isOk ) {
            id = cursor.getInt(0);
            nombre = cursor.getString(1);
            color = cursor.getString(2);
            imagen = cursor.getString(3);
            tramite_unidos = cursor.getInt(4) > 0;
            color_fondo = cursor.getString(5);
            color_texto = cursor.getString(6);
            logo = cursor.getString(7);
        }

        cursor.close();

        return isOk;
    }

    /**
     * Plain insert keyed by the given id; it is true only when SQLite returns a row id above 0,
     * and -1 means the insert failed.
     */
    public boolean save(final SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("nombre", nombre);
        cv.put("color", color);
        cv.put("imagen", imagen);
        cv.put("tramite_unidos", tramite_unidos ? 1 : 0 );
        cv.put("color_fondo", color_fondo);
        cv.put("color_texto", color_texto);
        cv.put("logo", logo);
        return db.insert("CardType",null,cv) > 0;
    }

    /**
     * True when at least one row with this id was deleted.
     */
    public boolean remove(final SQLiteDatabase db) {
        return db.delete("CardType","id = ?", new String[]{ id + ""}) > 0;
    }

    /**
     * All types in table order, filled from the same eight columns as load.
     */
    public static ArrayList<CardType> getItems(final SQLiteDatabase db) {
        ArrayList<CardType> items = new ArrayList<>();
        CardType object;
        Cursor cursor = db.query("CardType", new String[]{"id","nombre","color", "imagen", "tramite_unidos", "color_fondo", "color_texto", "logo"},null,null,null,null,null);
        if( cursor.moveToFirst() ) {
            do {
                object = new CardType();

                object.id = cursor.getInt(0);
                object.nombre = cursor.getString(1);
                object.color = cursor.getString(2);
                object.imagen = cursor.getString(3);
                object.tramite_unidos = cursor.getInt(4) > 0;
                object.color_fondo = cursor.getString(5);
                object.color_texto = cursor.getString(6);
                object.logo = cursor.getString(7);

                items.add(object);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Deletes every type; cards keep their stored cardTypeId values.
     */
    public static void removeAll(final SQLiteDatabase db) {
        db.delete("CardType",null, null);
    }
}
