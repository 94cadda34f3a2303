/*
 * Maps a row of the local SQLite "Card" table, keyed by the tarjeta string, to an object and back.
 * load fills the scalar fields, then loads the linked CardType by cardTypeId and the card's
 * CardBonus rows. save writes the type and the bonuses first, so the card row carries the type's
 * id. getItems returns cards without type or bonuses, and removeAll clears the cards together with
 * every bonus row.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Card {
    private String tarjeta;
    private String nombre, paterno, materno, fecha, alias;
    /**
     * Mirrors tarjeta_detalle's id, and 0 means no linked type; save recomputes it from
     * tarjeta_detalle rather than trusting the value held here.
     */
    private int cardTypeId;

    private CardType tarjeta_detalle;
    private CardInformation cardInformation;

    /**
     * Bonuses of this card; it stays null until load runs, and save only rewrites bonus rows when
     * it is non-null.
     */
    private ArrayList<CardBonus> bonos;

    public Card() {
    }

    public Card(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getTarjeta() {
        return tarjeta;
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPaterno() {
        return paterno;
    }

    public void setPaterno(String paterno) {
        this.paterno = paterno;
    }

    public String getMaterno() {
        return materno;
    }

    public void setMaterno(String materno) {
        this.materno = materno;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(int cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public CardType getTarjeta_detalle() {
        return tarjeta_detalle;
    }

    public void setTarjeta_detalle(CardType tarjeta_detalle) {
        this.tarjeta_detalle = tarjeta_detalle;
    }

    public CardInformation getCardInformation() {
        return cardInformation;
    }

    public void setCardInformation(CardInformation cardInformation) {
        this.cardInformation = cardInformation;
    }

    /**
     * Looks up the row by tarjeta and returns whether one was found; a null tarjeta is sent as the
     * text "null" because of the string concatenation.
     */
    public boolean load(final SQLiteDatabase db) {
        Cursor cursor = db.query("Card", new String[]{"tarjeta","nombre","paterno","materno","fecha", "alias", "cardTypeId"},"tarjeta = ?", new String[]{ tarjeta + "" },null,null,null);

        boolean isOk = cursor.moveToFirst();

        if( isOk ) {
            tarjeta = cursor.getString(0);
            nombre = cursor.getString(1);
            paterno = cursor.getString(2);
            materno = cursor.getString(3);
            fecha = cursor.getString(4);
            alias = cursor.getString(5);
            cardTypeId = cursor.getInt(6);
        }

        cursor.close();

        // Uses the cardTypeId just read, or the previous value when no row matched, so a type can
        // still be loaded for a missing card.
        if( cardTypeId > 0 ) {
            tarjeta_detalle = new CardType(cardTypeId);
            tarjeta_detalle.load(db);
        }

        // Bonuses are reloaded even when the card row was not found, matched on the current
        // tarjeta.
        bonos = CardBonus.getItems(db, this);

        return isOk;
    }

    /**
     * The type is stored first so that its id can be copied into cardTypeId before the card row is
     * built. A card without tarjeta_detalle, such as one from getItems, is written with cardTypeId
     * 0.
     */
    public boolean save(final SQLiteDatabase db) {
        if( tarjeta_detalle != null ){
            tarjeta_detalle.save(db);
            cardTypeId = tarjeta_detalle.getId();
        } else {
            cardTypeId = 0;
        }

        // The card's existing bonus rows are deleted and the list is re-inserted, with each item
        // re-keyed to this tarjeta; when bonos is null the stored bonuses are left untouched.
        if( bonos != null ) {
            CardBonus.remove(db, this);
            for (CardBonus item : bonos) {
                item.setCardId(tarjeta);
                item.save(db);
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("tarjeta", tarjeta);
        cv.put("nombre", nombre);
        cv.put("paterno", paterno);
        cv.put("materno", materno);
        cv.put("fecha", fecha);
        cv.put("alias", alias );
        cv.put("cardTypeId", cardTypeId );
        // SQLiteDatabase.insert returns -1 on failure, so the result is true only when a new row
        // id above 0 comes back.
        return db.insert("Card",null,cv) > 0;
    }

    public boolean remove(final SQLiteDatabase db) {
        return db.delete("Card","tarjeta = ?", new String[]{ tarjeta + "" }) > 0;
    }

    /**
     * Returns every card ordered by alias with only the seven columns set, leaving tarjeta_detalle
     * and bonos null; an empty table gives an empty list.
     */
    public static ArrayList<Card> getItems(final SQLiteDatabase db) {
        ArrayList<Card> items = new ArrayList<>();
        Card object;
        Cursor cursor = db.query("Card", new String[]{"tarjeta","nombre","paterno","materno","fecha", "alias", "cardTypeId"},null,null,null,null,"alias");
        if( cursor.moveToFirst() ) {
            do {
                object = new Card();

                object.tarjeta = cursor.getString(0);
                object.nombre = cursor.getString(1);
                object.paterno = cursor.getString(2);
                object.materno = cursor.getString(3);
                object.fecha = cursor.getString(4);
                object.alias = cursor.getString(5);
                object.cardTypeId = cursor.getInt(6);

                items.add(object);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;

    }

    /**
     * Deletes every card and every bonus; CardType and CardBonusQr rows are kept.
     */
    public static void removeAll(final SQLiteDatabase db) {
        db.delete("Card",null, null);
        CardBonus.removeAll(db);
    }
}
