/*
 * Keeps the QR codes issued for a card's bonus in the "CardBonusQr" table, with a selfie URL, a
 * label and three date strings, keyed by cardId and qr together. The stored limit is not used as
 * is: getFecha_limite shifts it by the gap between timestamp and fecha_generado, and isValid
 * compares that shifted value with the device clock. getCurrent takes the newest QR of a bonus's
 * card and returns it only while it is valid, whereas getAny returns a row without checking any
 * dates.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CardBonusQr {
    private String cardId;
    private String qr,url_selfie, etiqueta_maluso;

    /**
     * getFecha_limite parses all three as yyyy-MM-dd HH:mm:ss text, and its getter returns an
     * adjusted limit rather than this raw field.
     */
    private String fecha_limite, fecha_generado, timestamp;

    public CardBonusQr() {
    }

    public CardBonusQr(String cardId, String qr) {
        this.cardId = cardId;
        this.qr = qr;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getQr() {
        return qr;
    }

    public void setQr(String qr) {
        this.qr = qr;
    }

    public String getUrl_selfie() {
        return url_selfie;
    }

    public void setUrl_selfie(String url_selfie) {
        this.url_selfie = url_selfie;
    }

    public String getEtiqueta_maluso() {
        return etiqueta_maluso;
    }

    public void setEtiqueta_maluso(String etiqueta_maluso) {
        this.etiqueta_maluso = etiqueta_maluso;
    }

    /**
     * Example: fecha_generado 10:00:00 and timestamp 10:05:00 give an offset of 300000 ms, so a
     * stored limit of 12:00:00 is returned as 12:05:00; a timestamp earlier than fecha_generado
     * moves the limit back instead.
     */
    public String getFecha_limite() {
        try {
            // One format, in the device's default time zone, does both the parsing and the
            // formatting, so the result has the same shape as the stored strings.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // shift the limit by the offset between the server timestamp and the generation date
            Date dateGenerado = dateFormat.parse(fecha_generado);
            Date dateFechaLimi = dateFormat.parse(fecha_limite);
            Date dateServerTimeStamp = dateFormat.parse(timestamp);
            long offset = dateServerTimeStamp.getTime() - dateGenerado.getTime();
            Log.w(getClass().toString(),"offset: " + offset);
            Calendar calendar  = Calendar.getInstance();
            calendar.setTimeInMillis(dateFechaLimi.getTime() + offset );
            return dateFormat.format(calendar.getTime());
        } catch(Exception ex) {
            ex.printStackTrace();
            return fecha_limite;
        }
    }

    public void setFecha_limite(String fecha_limite) {
        this.fecha_limite = fecha_limite;
    }

    public String getFecha_generado() {
        return fecha_generado;
    }

    public void setFecha_generado(String fecha_generado) {
        this.fecha_generado = fecha_generado;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * True only when the adjusted limit is strictly later than now; a limit equal to now, or any
     * parse error, gives false.
     */
    public boolean isValid() {
        boolean result = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(getFecha_limite());
            Calendar calendar = Calendar.getInstance();
            long msDiff =  date.getTime()  - calendar.getTimeInMillis();
            result = msDiff > 0L;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The name depends only on qr, so two cards with the same qr value get the same name, and a
     * null qr yields the suffix "null".
     */
    public String getSelfieFileName() {
        return "CardBonusQr_selfie_" + qr;
    }

    public boolean load(final SQLiteDatabase db) {
        // Matches on both cardId and qr and returns whether a row was found; when none is, the
        // fields keep their values.
        Cursor cursor = db.query("CardBonusQr", new String[]{"cardId","qr","url_selfie", "etiqueta_maluso", "fecha_limite", "fecha_generado", "timestamp"},"cardId = ? and qr = ?", new String[]{ cardId + "", qr + "" },null,null,null);

        boolean isOk = cursor.moveToFirst();

        if( isOk ) {
            cardId = cursor.getString(0);
            qr = cursor.getString(1);
            url_selfie = cursor.getString(2);
            etiqueta_maluso = cursor.getString(3);
            fecha_limite = cursor.getString(4);
            fecha_generado = cursor.getString(5);
            timestamp = cursor.getString(6);
        }

        cursor.close();

        return isOk;
    }

    /**
     * Inserts the raw fields, including the unshifted fecha_limite.
     */
    public boolean save(final SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("cardId", cardId);
        cv.put("qr", qr);
        cv.put("url_selfie", url_selfie);
        cv.put("etiqueta_maluso", etiqueta_maluso);
        cv.put("fecha_limite", fecha_limite);
        cv.put("fecha_generado", fecha_generado);
        cv.put("timestamp", timestamp);
        return db.insert("CardBonusQr",null,cv) > 0;
    }

    public boolean remove(final SQLiteDatabase db) {
        return db.delete("CardBonusQr","cardId = ? and qr = ?", new String[]{ cardId + "", qr + ""}) > 0;
    }

    /**
     * Every stored QR for every card, in table order.
     */
    public static ArrayList<CardBonusQr> getItems(final SQLiteDatabase db) {
        ArrayList<CardBonusQr> items = new ArrayList<>();
        CardBonusQr object;
        Cursor cursor = db.query("CardBonusQr", new String[]{"cardId","qr","url_selfie", "etiqueta_maluso", "fecha_limite", "fecha_generado", "timestamp"},null,null,null,null,null);
        if( cursor.moveToFirst() ) {
            do {
                object = new CardBonusQr();

                object.cardId = cursor.getString(0);
                object.qr = cursor.getString(1);
                object.url_selfie = cursor.getString(2);
                object.etiqueta_maluso = cursor.getString(3);
                object.fecha_limite = cursor.getString(4);
                object.fecha_generado = cursor.getString(5);
                object.timestamp = cursor.getString(6);

                items.add(object);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    public static CardBonusQr getCurrent(final SQLiteDatabase db, final CardBonus cardBonus) {
        CardBonusQr object;
        object = null;
        // Only the newest row by fecha_generado is read (limit "1"), so the loop runs at most
        // once, and an expired newest row yields null even if an older row is still valid. Sorting
        // fecha_generado as text follows time order for this zero-padded format.
        Cursor cursor = db.query("CardBonusQr", new String[]{"cardId","qr","url_selfie", "etiqueta_maluso", "fecha_limite", "fecha_generado", "timestamp"},"cardId = ?", new String[]{ cardBonus.getCardId()},null,null,"fecha_generado desc","1");
        if( cursor.moveToFirst() ) {
            do {
                object = new CardBonusQr();

                object.cardId = cursor.getString(0);
                object.qr = cursor.getString(1);
                object.url_selfie = cursor.getString(2);
                object.etiqueta_maluso = cursor.getString(3);
                object.fecha_limite = cursor.getString(4);
                object.fecha_generado = cursor.getString(5);
                object.timestamp = cursor.getString(6);

                // is valid?
                if( !object.isValid() ) {
                    object = null;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return object;
    }

    public static CardBonusQr getAny(final SQLiteDatabase db, final CardBonus cardBonus) {
        CardBonusQr object;
        object = null;
        // No ordering is given, so SQLite decides which of the card's rows comes back; dates are
        // not checked, and null means the card has no QR rows.
        Cursor cursor = db.query("CardBonusQr", new String[]{"cardId","qr","url_selfie", "etiqueta_maluso", "fecha_limite", "fecha_generado", "timestamp"},"cardId = ?", new String[]{ cardBonus.getCardId()},null,null,null,"1");
        if( cursor.moveToFirst() ) {
            do {
                object = new CardBonusQr();

                object.cardId = cursor.getString(0);
                object.qr = cursor.getString(1);
                object.url_selfie = cursor.getString(2);
                object.etiqueta_maluso = cursor.getString(3);
                object.fecha_limite = cursor.getString(4);
                object.fecha_generado = cursor.getString(5);
                object.timestamp = cursor.getString(6);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return object;
    }

    /**
     * Deletes the QR rows of all cards.
     */
    public static void removeAll(final SQLiteDatabase db) {
        db.delete("CardBonusQr",null, null);
    }
}
