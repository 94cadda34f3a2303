/*
 * Keeps, for each line and direction, the stops it serves as rows of the LineStop SQLite table,
 * with index giving each stop's position along that line and direction. Instances load, insert or
 * delete one row by the key of line id, direction and stop id. getItems runs a filtered query
 * ordered by index, which RouteEngine uses to tell whether a line travels from one stop to
 * another. processFile replaces the whole table from line_stops.json in private storage.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import mx.gob.dalviria.qrobus.utils.Utils;

public class LineStop {

    public static final String FILE_NAME = "line_stops.json";

    private String lineId;

    private int direction;

    private String stopId;

    private int index;

    public LineStop() {
    }

    public LineStop(String lineId, int direction, String stopId) {
        this.lineId = lineId;
        this.direction = direction;
        this.stopId = stopId;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Binds each key field as a string, so a null lineId or stopId is matched as the text "null".
     * On a match, every field including index is overwritten from the first row and true is
     * returned; otherwise nothing changes and it returns false.
     */
    public boolean load(SQLiteDatabase db) {
        Cursor cursor = db.query("LineStop", new String[]{"lineId", "direction", "stopId", "`index`"},
                "lineId = ? and direction = ? and stopId = ?", new String[]{"" + lineId, "" + direction, "" + stopId}, null, null, null);

        boolean result = cursor.moveToFirst();
        if (result) {
            this.lineId = cursor.getString(0);
            this.direction = cursor.getInt(1);
            this.stopId = cursor.getString(2);
            this.index = cursor.getInt(3);
        }
        cursor.close();
        return result;
    }

    public boolean save(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lineId", lineId);
        contentValues.put("direction", direction);
        contentValues.put("stopId", stopId);
        // The index column is back-quoted because INDEX is an SQL keyword; every query here quotes
        // it the same way.
        contentValues.put("`index`", index);

        // insert returns the new row id or -1 on failure, so any positive id counts as success.
        return (db.insert("LineStop", null, contentValues) > 0);
    }

    public boolean remove(SQLiteDatabase db) {
        return (db.delete("LineStop", "lineId = ? and direction = ? and stopId = ?", new String[]{"" + lineId, "" + direction, "" + stopId}) > 0);
    }

    /**
     * Builds the WHERE clause only from the filters given, and sorts by index. Line L1, direction
     * 2 and a null stop give lineId = ? and direction = 2 with args [L1]. A null line and a null
     * stop select the whole table.
     */
    public static ArrayList<LineStop> getItems(SQLiteDatabase db, Line line, int direction, Stop stop) {
        String where = null;
        ArrayList<String> args = new ArrayList<>();
        if (line != null) {
            where = " lineId = ? ";
            args.add("" + line.getId());
            // Direction filters only together with a line and only when positive, so 0 means every
            // direction; being an int, it is inlined rather than bound.
            if (direction > 0) {
                where += " and  direction = " + direction + " ";
            }
        }
        if (stop != null) {
            where = (where != null ? where + " and " : " ") + "stopId = ?";
            args.add(stop.getId());
        }
        String[] whereArgs = args.isEmpty() ? null : args.toArray(new String[0]);

        ArrayList<LineStop> items = new ArrayList<>();
        Cursor cursor = db.query("LineStop", new String[]{"lineId", "direction", "stopId", "`index`"}, where, whereArgs, null, null, "`index`");
        if (cursor.moveToFirst()) {
            do {
                LineStop item = new LineStop();
                item.lineId = cursor.getString(0);
                item.direction = cursor.getInt(1);
                item.stopId = cursor.getString(2);
                item.index = cursor.getInt(3);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    public static void removeAll(SQLiteDatabase db) {
        db.delete("LineStop", null, null);
    }

    public static void processFile(Context context) {
        File file = context.getFileStreamPath(FILE_NAME);
        if (file.exists()) {

            SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
            try {
                db.beginTransaction();

                // Deleting and inserting inside one transaction means a parse error or failed
                // insert rolls back to the old rows.
                LineStop.removeAll(db);

                // Gson fills fields by name, so the JSON keys must be lineId, direction, stopId
                // and index; a missing number stays 0.
                LineStop[] items = new Gson().fromJson(Utils.readFileContents(file), LineStop[].class);
                for (LineStop item : items) {
                    item.save(db);
                }

                db.setTransactionSuccessful();
                // The file is removed only once the transaction is marked successful, so a failed
                // import leaves it for the next call.
                file.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Commits only if setTransactionSuccessful was reached; the release below runs on
                // every path to match getWritableDatabase above.
                db.endTransaction();
                Database.getInstance(context).releaseWritableDatabase();
            }
        }
    }
}
