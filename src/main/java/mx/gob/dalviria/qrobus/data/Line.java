/*
 * Holds one line with two directions, forth and back, each with a name, distance, encoded polyline
 * and color, and moves it between the Line table, a JSON file and map points. The asynchronous
 * getItems imports lines.json when it exists, replacing the whole table inside one transaction. It
 * then calls LineStop.processFile, reads the lines matching a query and returns them on the main
 * thread through OnGetItems. Polylines are decoded into LatLng lists on first use and cached, and
 * the id methods turn ids into labels by matching a few regex shapes.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.gob.dalviria.qrobus.utils.Utils;

public class Line
{
    public static final String FILE_NAME = "lines.json";

    public static final int DIRECTION_FORTH = 1;

    public static final int DIRECTION_BACK = 2;

    /**
     * Static, so every getItems(Context, ...) call in the process runs its import and read one
     * after another.
     */
    private static Lock lock = new ReentrantLock();

    private String id;

    private String forthName;

    private double forthDistance;

    private String forthEncodedPolyline;

    private String backName;

    private double backDistance;

    private String backEncodedPolyline;

    private String forthColor;

    private String backColor;

    private ArrayList<LatLng> forthLinePoints;

    private ArrayList<LatLng> backLinePoints;

    public Line()
    {

    }

    public Line(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getForthName()
    {
        return forthName;
    }

    public void setForthName(String forthName)
    {
        this.forthName = forthName;
    }

    public double getForthDistance()
    {
        return forthDistance;
    }

    public void setForthDistance(double forthDistance)
    {
        this.forthDistance = forthDistance;
    }

    public String getForthEncodedPolyline()
    {
        return forthEncodedPolyline;
    }

    public void setForthEncodedPolyline(String forthEncodedPolyline)
    {
        this.forthEncodedPolyline = forthEncodedPolyline;
    }

    public String getBackName()
    {
        return backName;
    }

    public void setBackName(String backName)
    {
        this.backName = backName;
    }

    public double getBackDistance()
    {
        return backDistance;
    }

    public void setBackDistance(double backDistance)
    {
        this.backDistance = backDistance;
    }

    public String getBackEncodedPolyline()
    {
        return backEncodedPolyline;
    }

    public void setBackEncodedPolyline(String backEncodedPolyline)
    {
        this.backEncodedPolyline = backEncodedPolyline;
    }

    public String getForthColor()
    {
        if(forthColor == null)
        {
            // A missing color is replaced with the default and stored back, so the field is
            // non-null after the first call, and a later save writes that default.
            forthColor = "#0D8AD2";
        }

        return forthColor;
    }

    public void setForthColor(String forthColor)
    {
        this.forthColor = forthColor;
    }

    public String getBackColor()
    {
        if(backColor == null)
        {
            backColor = "#0D8AD2";
        }

        return backColor;
    }

    public void setBackColor(String backColor)
    {
        this.backColor = backColor;
    }

    /**
     * Builds a short label; it needs a non-null id, and the first shape that matches wins. "MV
     * 1-A" becomes "MV1\nA". An id of only digits loses its leading zeros: "007" gives "7", and
     * "000" keeps one "0" through the (?!$) lookahead. "L 12 - Centro" becomes "L12\nCentro". A
     * number with optional text around it, such as "#12", gives its first run of word characters
     * and spaces, "12". Anything else is returned unchanged.
     */
    public String getDisplayId()
    {
        if(id.startsWith("MV"))
        {
            return id.replace("-", "\n").replace(" ", "");
        }
        else if(id.matches("\\d+")) // numeros
        {
            return id.replaceFirst("^0+(?!$)", "");
        }
        else if(id.matches("[\\w\\s]+\\s*-\\s*[\\w\\s]+"))
        {
            return id.replace("-", "\n").replace(" ", "");
        }
        else if(id.matches("\\D*\\s*\\d+\\s*\\w*"))
        {
            Pattern pattern = Pattern.compile("([\\w\\s]+)");
            Matcher matcher = pattern.matcher(id);

            if(matcher.find())
            {
                return matcher.group(1).replace(" ", "");
            }
        }

        return id;
    }

    /**
     * Tests the same shapes as getDisplayId but keeps spaces and returns MV ids whole. For a
     * dashed id it keeps the first part: with "L 12 - Centro" the greedy group stops at the dash,
     * giving "L 12 " with its trailing space.
     */
    public String getFormattedId()
    {
        if(id.startsWith("MV"))
        {
            return id;
        }
        else if(id.matches("\\d+")) // numeros
        {
            return id.replaceFirst("^0+(?!$)", "");
        }
        else if(id.matches("[\\w\\s]+\\s*-\\s*[\\w\\s]+"))
        {
            Pattern pattern = Pattern.compile("([\\w\\s]+)\\s*-\\s*[\\w\\s]+");
            Matcher matcher = pattern.matcher(id);

            if(matcher.find())
            {
                return matcher.group(1);
            }
        }
        else if(id.matches("\\D*\\s*\\d+\\s*\\w*"))
        {
            Pattern pattern = Pattern.compile("([\\w\\s]+)");
            Matcher matcher = pattern.matcher(id);

            if(matcher.find())
            {
                return matcher.group(1);
            }
        }

        return id;
    }

    /**
     * Returns the part after the dash: for "L 12 - Centro" the \s* after the dash takes the space,
     * so the group is "Centro". Returns null when the id has no dashed shape.
     */
    public String getFormattedId2()
    {
        if(id.matches("[\\w\\s]+\\s*-\\s*[\\w\\s]+"))
        {
            Pattern pattern = Pattern.compile("[\\w\\s]+\\s*-\\s*([\\w\\s]+)");
            Matcher matcher = pattern.matcher(id);

            if(matcher.find())
            {
                return matcher.group(1);
            }
        }

        return null;
    }

    public boolean load(SQLiteDatabase db)
    {
        boolean result;

        Cursor cursor = db.query("Line", new String[]{"id", "forthName", "forthDistance", "forthEncodedPolyline",
                        "backName", "backDistance", "backEncodedPolyline", "forthColor", "backColor"}, "id = ?",
                new String[]{id + ""}, null, null, null);

        // Fields change only when a row with this id exists; the assignment inside the condition
        // keeps the found flag for the return value.
        if((result = cursor.moveToFirst()))
        {
            id = cursor.getString(0);
            forthName = cursor.getString(1);
            forthDistance = cursor.getDouble(2);
            forthEncodedPolyline = cursor.getString(3);
            backName = cursor.getString(4);
            backDistance = cursor.getDouble(5);
            backEncodedPolyline = cursor.getString(6);
            forthColor = cursor.getString(7);
            backColor = cursor.getString(8);
        }

        cursor.close();

        return result;
    }

    public boolean save(SQLiteDatabase db)
    {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("forthName", forthName);
        cv.put("forthDistance", forthDistance);
        cv.put("forthEncodedPolyline", forthEncodedPolyline);
        cv.put("backName", backName);
        cv.put("backDistance", backDistance);
        cv.put("backEncodedPolyline", backEncodedPolyline);
        cv.put("forthColor", forthColor);
        cv.put("backColor", backColor);

        // insert returns -1 on failure. The unique(id) on conflict replace clause from Database
        // turns an insert of an existing id into a replacement, so save both adds new lines and
        // overwrites existing ones.
        return db.insert("Line", null, cv) > 0;
    }

    public boolean remove(SQLiteDatabase db)
    {
        return db.delete("Line", "id = ?", new String[]{id + ""}) > 0;
    }

    public ArrayList<LatLng> getForthLinePoints()
    {
        if(forthLinePoints == null)
        {
            forthLinePoints = new ArrayList<>();

            try
            {
                // If decode throws, for example on a null string, addAll never runs and the list
                // stays empty. The empty list stays cached, so later calls return it without
                // decoding again.
                forthLinePoints.addAll(PolyUtil.decode(forthEncodedPolyline));
            }
            catch(Exception e)
            {
                e.printStackTrace();

                // Logs the whole line as JSON before recording the exception, so the crash report
                // carries the polyline text that failed.
                FirebaseCrashlytics.getInstance().log(new Gson().toJson(this));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return forthLinePoints;
    }

    public ArrayList<LatLng> getBackLinePoints()
    {
        if(backLinePoints == null)
        {
            backLinePoints = new ArrayList<>();

            try
            {
                backLinePoints.addAll(PolyUtil.decode(backEncodedPolyline));
            }
            catch(Exception e)
            {
                e.printStackTrace();

                FirebaseCrashlytics.getInstance().log(new Gson().toJson(this));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return backLinePoints;
    }

    public boolean isCircuit()
    {
        // True when the back direction is missing: a null back name, or a null or empty back
        // polyline.
        return getBackName() == null || getBackEncodedPolyline() == null || getBackEncodedPolyline().length() == 0;
    }

    public static ArrayList<Line> getItems(SQLiteDatabase db, String query)
    {
        ArrayList<Line> items = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;

        // A null query leaves where and whereArgs null, which lists every line; otherwise the text
        // may match anywhere in either name or the id. Rows are ordered by the id text, so "10"
        // sorts before "2".
        if(query != null)
        {
            where = "(forthName like ? or backName like ? or id like ?) ";

            whereArgs = new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"};
        }

        Cursor cursor = db.query("Line", new String[]{"id", "forthName", "forthDistance", "forthEncodedPolyline",
                        "backName", "backDistance", "backEncodedPolyline", "forthColor", "backColor"}, where,
                whereArgs, null, null, "id");

        if(cursor.moveToFirst())
        {
            do
            {
                Line line = new Line();
                line.id = cursor.getString(0);
                line.forthName = cursor.getString(1);
                line.forthDistance = cursor.getDouble(2);
                line.forthEncodedPolyline = cursor.getString(3);
                line.backName = cursor.getString(4);
                line.backDistance = cursor.getDouble(5);
                line.backEncodedPolyline = cursor.getString(6);
                line.forthColor = cursor.getString(7);
                line.backColor = cursor.getString(8);

                items.add(line);
            }
            while(cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    public static void removeAll(SQLiteDatabase db)
    {
        db.delete("Line", null, null);
    }

    public static void getItems(Context context, String query, OnGetItems onGetItems)
    {
        Utils.executeInBackgroundThread(() -> {
            // Taken on the background thread, so imports of the file never overlap and a read
            // waits for a running import.
            lock.lock();

            try
            {
                String error = "";

                File file = context.getFileStreamPath(FILE_NAME);

                if(file.exists())
                {
                    // The write lock taken here is released in the finally block below.
                    SQLiteDatabase db = Database.getInstance(context).getWritableDatabase();

                    try
                    {
                        db.beginTransaction();

                        // Old rows are cleared inside the transaction, so if parsing or a save
                        // fails, the rollback keeps the previous lines.
                        removeAll(db);

                        // Gson fills Line fields by name, so the JSON keys must match field names
                        // such as forthEncodedPolyline.
                        ArrayList<Line> lines = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                                Utils.readFileContents(file), Line[].class)));

                        for(Line line : lines)
                        {
                            line.save(db);
                        }

                        db.setTransactionSuccessful();

                        // Deleted only after a successful import; on failure the file stays and is
                        // imported again on the next call.
                        file.delete();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();

                        // The message reaches the callback, while the read below still returns the
                        // lines already in the table.
                        error = e.getLocalizedMessage();
                    }
                    finally
                    {
                        // endTransaction commits only if setTransactionSuccessful ran and rolls
                        // back otherwise.
                        db.endTransaction();

                        Database.getInstance(context).releaseWritableDatabase();
                    }
                }

                LineStop.processFile(context);

                ArrayList<Line> lines = Line.getItems(Database.getInstance(context).getReadableDatabase(), query);

                // Copied to a local that is never reassigned, because the lambda cannot capture
                // error, which is reassigned above.
                String finalError = error;

                // The callback runs on the main thread; its error text is empty when the import
                // succeeded or no file was present.
                Utils.executeInMainThread(() -> {
                    try
                    {
                        onGetItems.onGetItems(lines, finalError);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Reached on both paths because the catch above takes any Exception, so the static
            // lock is freed for the next call.
            lock.unlock();
        });
    }

    public interface OnGetItems
    {
        public void onGetItems(ArrayList<Line> items, String error);
    }
}
