/*
 * Holds the two image references stored for one stop, image0 and image180. It maps them to and
 * from rows of the StopImage table, keyed by stopId. It also turns each reference into a string
 * that can serve as a single local file name.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopImage {

    private String stopId;
    private String image0;
    private String image180;

    public StopImage() {
    }

    public StopImage(String stopId) {
        this.stopId = stopId;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getImage0() {
        return image0;
    }

    public void setImage0(String image0) {
        this.image0 = image0;
    }

    public String getImage180() {
        return image180;
    }

    public void setImage180(String image180) {
        this.image180 = image180;
    }

    /**
     * URL-encodes the reference as UTF-8 so that slashes, colons and spaces become escapes. For
     * example, "a/b c" becomes "a%2Fb+c". Any exception, such as one from a null reference, gives
     * an empty string.
     */
    public String getImage0FileName() {
        try {
            return URLEncoder.encode(image0, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same encoding as for image0, applied to image180.
     */
    public String getImage180FileName() {
        try {
            return URLEncoder.encode(image180, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Fills both image fields from the row that matches stopId. Returns false and changes nothing
     * when no such row exists.
     */
    public boolean load(SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db.query(
                "StopImage",
                new String[] {
                    "stopId",
                    "image0",
                    "image180"
                },
                "stopId = ?",
                new String[] { stopId + "" }, null, null, null);
        if (cursor.moveToFirst()) {
            stopId = cursor.getString(0);
            image0 = cursor.getString(1);
            image180 = cursor.getString(2);
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a new row rather than updating one; true only when SQLite returns a positive row id.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("stopId", stopId);
        cv.put("image0", image0);
        cv.put("image180", image180);
        return db.insert("StopImage", null, cv) > 0;
    }

    /**
     * Deletes by stopId and reports whether any row was removed.
     */
    public boolean remove(SQLiteDatabase db) {
        return db.delete(
                "StopImage",
                "stopId = ?",
                new String[] { stopId + "" }) > 0;
    }

    /**
     * Returns every row, unfiltered, in the order SQLite yields them; an empty table gives an
     * empty list.
     */
    public static ArrayList<StopImage> getItems(SQLiteDatabase db) {
        ArrayList<StopImage> result = new ArrayList<>();
        Cursor cursor = db.query(
                "StopImage",
                new String[] {
                    "stopId",
                    "image0",
                    "image180"
                },
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                StopImage item = new StopImage();
                item.stopId = cursor.getString(0);
                item.image0 = cursor.getString(1);
                item.image180 = cursor.getString(2);
                result.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public static void removeAll(SQLiteDatabase db) {
        db.delete("StopImage", null, null);
    }

}
