/*
 * Stores bonus periods per card in the "CardBonus" table, each row holding a card id, a creation
 * date and a limit date. A row has no single key, so load and the instance remove match on all
 * three columns together, while the static methods read, filter or delete by card. getCurrentItems
 * is the only method here that interprets dates, keeping rows whose limit has not yet passed.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mx.gob.dalviria.qrobus.utils.Utils;

public class CardBonus {
    /**
     * Holds the tarjeta of the owning Card; Card.save overwrites it before each insert.
     */
    private String cardId;

    private String fecha_creacion;
    private String fecha_limite;

    public CardBonus() {
    }

    public CardBonus(String cardId, String fecha_creacion, String fecha_limite) {
        this.cardId = cardId;
        this.fecha_creacion = fecha_creacion;
        this.fecha_limite = fecha_limite;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getFecha_creacion() {
        return fecha_creacion;
    }

    public void setFecha_creacion(String fecha_creacion) {
        this.fecha_creacion = fecha_creacion;
    }

    public String getFecha_limite() {
        return fecha_limite;
    }

    public void setFecha_limite(String fecha_limite) {
        this.fecha_limite = fecha_limite;
    }

    public boolean load(final SQLiteDatabase db) {
        // All three fields must match, and a null field is sent as the text "null", so it matches
        // only that literal value.
        Cursor cursor = db.query("CardBonus", new String[]{"cardId","fecha_creacion","fecha_limite"},"cardId = ? and fecha_creacion = ? and fecha_limite = ?", new String[]{ cardId + "", fecha_creacion + "", fecha_limite + "" },null,null,null);

        boolean isOk = cursor.moveToFirst();

        if( isOk ) {
            cardId = cursor.getString(0);
            fecha_creacion = cursor.getString(1);
            fecha_limite = cursor.getString(2);
        }

        cursor.close();

        return isOk;
    }

    /**
     * Always inserts a new row; Card.save deletes the card's rows before it calls this for each
     * bonus.
     */
    public boolean save(final SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("cardId", cardId);
        cv.put("fecha_creacion", fecha_creacion);
        cv.put("fecha_limite", fecha_limite);
        return db.insert("CardBonus",null,cv) > 0;
    }

    public boolean remove(final SQLiteDatabase db) {
        return db.delete("CardBonus","cardId = ? and fecha_creacion = ? and fecha_limite = ?", new String[]{ cardId + "", fecha_creacion + "", fecha_limite + ""}) > 0;
    }

    public static ArrayList<CardBonus> getItems(final SQLiteDatabase db, final Card card) {
        ArrayList<CardBonus> items = new ArrayList<>();
        CardBonus object;
        // Needs a non-null card, and rows come back in table order, unsorted.
        Cursor cursor = db.query("CardBonus", new String[]{"cardId","fecha_creacion","fecha_limite"},"cardId = ?", new String[]{card.getTarjeta()},null,null,null);
        if( cursor.moveToFirst() ) {
            do {
                object = new CardBonus();

                object.cardId = cursor.getString(0);
                object.fecha_creacion = cursor.getString(1);
                object.fecha_limite = cursor.getString(2);

                items.add(object);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    public static ArrayList<CardBonus> getCurrentItems(final SQLiteDatabase db,final Card card) {
        ArrayList<CardBonus> items = new ArrayList<>();
        CardBonus object;
        // With a null card the filter is dropped and the bonuses of every card are examined.
        Cursor cursor = db.query("CardBonus", new String[]{"cardId","fecha_creacion","fecha_limite"},card != null ? "cardId = ?" : null, card != null ? new String[]{card.getTarjeta()} : null,null,null,null);
        if( cursor.moveToFirst() ) {
            do {
                Log.w(CardBonus.class.toString(),"cardId = " + cursor.getString(0) + " fecha_creacion: " + cursor.getString(1) + " fecha_limite: " + cursor.getString(2));
                // When the Utils helper returns null for a limit string, that row is skipped.
                Date fecha_limite = Utils.getDateFromISOTimestampString(cursor.getString(2));
                if( fecha_limite != null ) {
                    // Now is read again for each row, and a limit equal to this instant to the
                    // millisecond is kept: a limit 5 s ahead stays in the list, while one 1 ms
                    // behind is dropped.
                    Date currentDate = Calendar.getInstance().getTime();
                    if (fecha_limite.after(currentDate) || fecha_limite.equals(currentDate)) {
                        object = new CardBonus();

                        object.cardId = cursor.getString(0);
                        object.fecha_creacion = cursor.getString(1);
                        object.fecha_limite = cursor.getString(2);

                        items.add(object);
                    }
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Deletes every bonus of the given card; Card.save calls it before re-inserting.
     */
    public static void remove(final SQLiteDatabase db,final Card card) {
        db.delete("CardBonus","cardId = ?", new String[]{card.getTarjeta()});
    }

    /**
     * Clears the table for all cards; Card.removeAll calls this.
     */
    public static void removeAll(final SQLiteDatabase db) {
        db.delete("CardBonus",null, null);
    }
}
