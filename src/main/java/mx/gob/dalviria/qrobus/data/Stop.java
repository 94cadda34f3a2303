/*
 * Models a stop with an id, a name and coordinates, and stores it in the SQLite table Stop. Stops
 * can be searched by line and direction, by a radius around a location, or by map bounds. The
 * asynchronous getItems first imports a pending stops.json, replacing every row in the table. It
 * then runs the synchronous query and reports the result back on the main thread. The static lock
 * runs those import-and-query jobs one at a time.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mx.gob.dalviria.qrobus.utils.Utils;

public class Stop {

    public static final String FILE_NAME = "stops.json";

    private String id;
    private String name;
    private double latitude;
    private double longitude;

    /**
     * Shared by all instances, so that concurrent calls to the asynchronous getItems wait for each
     * other instead of importing at the same time.
     */
    private static Lock lock = new ReentrantLock();

    public Stop() {
    }

    public Stop(String stopId) {
        this.id = stopId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Looks up the row whose id matches this stop's id and, if found, overwrites all four fields
     * from it. Returns false and leaves the fields unchanged when no row matches.
     */
    public boolean load(SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db.query(
                "Stop",
                new String[] {
                    "id",
                    "name",
                    "latitude",
                    "longitude"
                },
                "id = ?",
                new String[] { id + "" }, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getString(0);
            name = cursor.getString(1);
            latitude = cursor.getDouble(2);
            longitude = cursor.getDouble(3);
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a new row rather than updating one. Insert returns -1 on failure, so the result is
     * true only when a positive row id comes back.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        return db.insert("Stop", null, cv) > 0;
    }

    /**
     * Deletes by id and reports whether at least one row was removed.
     */
    public boolean remove(SQLiteDatabase db) {
        return db.delete(
                "Stop",
                "id = ?",
                new String[] { id + "" }) > 0;
    }

    /**
     * A line restricts the SQL query to that line's stops in the given direction. Rows are then
     * filtered in memory: a location with a positive distance keeps stops within that many meters.
     * Otherwise bounds keep the stops inside them, and otherwise every row is kept. The distance
     * filter wins when both it and bounds are given.
     */
    public static ArrayList<Stop> getItems(SQLiteDatabase db, LatLngBounds bounds, Location location, int distance, Line line, int direction) {
        ArrayList<Stop> result = new ArrayList<>();
        String sql = null;
        String[] args = null;
        ArrayList<LineStop> lineStops = null;
        if (line != null) {
            lineStops = LineStop.getItems(db, line, direction, null);
            // A line with no stops in this direction returns an empty list at once. Without this,
            // sql would stay null and the query would return every stop.
            if (lineStops.size() > 0) {
                // Builds one placeholder per line stop and binds their ids as arguments, so three
                // stops give "id in (?,?,?)".
                sql = " " +
                        "id" + " in (";
                args = new String[lineStops.size()];
                int index = 0;
                String separator = "";
                for (LineStop item : lineStops) {
                    sql += separator + "?";
                    args[index++] = "" + item.getStopId();
                    separator = ",";
                }
                sql += " )";
            } else {
                return result;
            }
        }
        // With no line, sql and args stay null and every row is read.
        Cursor cursor = db.query(
                "Stop",
                new String[] {
                    "id",
                    "name",
                    "latitude",
                    "longitude"
                },
                sql, args, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Stop item = new Stop();
                item.id = cursor.getString(0);
                item.name = cursor.getString(1);
                item.latitude = cursor.getDouble(2);
                item.longitude = cursor.getDouble(3);
                if (location != null && distance > 0) {
                    Location l2 = new Location("");
                    l2.setLatitude(item.latitude);
                    l2.setLongitude(item.longitude);
                    if (location.distanceTo(l2) <= distance) {
                        result.add(item);
                    }
                } else if (bounds != null) {
                    if (bounds.contains(new LatLng(item.latitude, item.longitude))) {
                        result.add(item);
                    }
                } else {
                    result.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Results found by radius come back closest first, by straight-line distance from the
        // location.
        if (location != null && distance > 0) {
            Collections.sort(result, (stop1, stop2) -> {
                Location l1 = new Location("");
                l1.setLatitude(stop1.getLatitude());
                l1.setLongitude(stop1.getLongitude());
                Location l2 = new Location("");
                l2.setLatitude(stop2.getLatitude());
                l2.setLongitude(stop2.getLongitude());
                float distance1 = location.distanceTo(l1);
                float distance2 = location.distanceTo(l2);
                if (distance1 > distance2) {
                    return 1;
                } else if (distance1 < distance2) {
                    return -1;
                } else {
                    return 0;
                }
            });
        } else if (bounds == null && line != null) {
            // Reorder the stops to follow the line's stop sequence
            ArrayList<Stop> stops = new ArrayList<Stop>();
            // Used only when neither the radius nor the bounds filter applied; with bounds the
            // rows keep database order. For each line stop, the first matching stop is moved
            // across. So line order B, A, C with query rows A, B, C gives B, A, C. A stop listed
            // twice on the line appears once, because it has already been removed from result.
            for (LineStop lineStop : lineStops) {
                for (int i = 0; i < result.size(); i++) {
                    Stop stop = result.get(i);
                    if (lineStop.getStopId().equals(stop.getId())) {
                        stops.add(stop);
                        result.remove(stop);
                        // Setting i to the size ends the inner search after the first match.
                        i = result.size();
                    }
                }
            }
            return stops;
        }
        return result;
    }

    public static void removeAll(SQLiteDatabase db) {
        db.delete("Stop", null, null);
    }

    /**
     * Does its work on a background thread while holding the class lock. If stops.json exists, its
     * contents replace the whole Stop table. It then calls LineStop.processFile and queries with
     * the same filters as the database overload. The list and a message go to the listener on the
     * main thread; the message is empty unless the import threw.
     */
    public static void getItems(final Context context, final LatLngBounds bounds, final Location location, final int distance, final Line line, final int direction, final OnGetItems listener) {
        Utils.executeInBackgroundThread(() -> {
            lock.lock();
            try {
                String message = "";
                File file = context.getFileStreamPath(FILE_NAME);
                if (file.exists()) {
                    SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();
                    try {
                        // Clearing and refilling run in one transaction. If parsing or saving
                        // throws, setTransactionSuccessful is skipped and endTransaction rolls
                        // back the delete, so the old rows stay. The file is also kept, so a later
                        // call tries the import again.
                        db.beginTransaction();
                        removeAll(db);
                        ArrayList<Stop> items = new ArrayList<Stop>(Arrays.asList(new Gson().fromJson(Utils.readFileContents(file), Stop[].class)));
                        for (Stop item : items) {
                            item.save(db);
                        }
                        db.setTransactionSuccessful();
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = e.getLocalizedMessage();
                    } finally {
                        db.endTransaction();
                        Database.getInstance(context).releaseWritableDatabase();
                    }
                }
                LineStop.processFile(context);
                // This query runs even after a failed import, so it returns the rows that were
                // there before.
                ArrayList<Stop> result = getItems(Database.getInstance(context).getReadableDatabase(), bounds, location, distance, line, direction);
                final String errorMessage = message;
                Utils.executeInMainThread(() -> {
                    // Exceptions from the listener are caught and printed, so they do not escape
                    // on the main thread.
                    try {
                        listener.onGetItems(result, errorMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            lock.unlock();
        });
    }

    /**
     * Receives the filtered stops and a message that is empty unless the import threw.
     */
    public interface OnGetItems {
        public void onGetItems(ArrayList<Stop> items, String message);
    }

}
