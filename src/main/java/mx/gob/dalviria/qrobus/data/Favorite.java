/*
 * Maps one row of the Favorite table to an object and back, with load, save and remove keyed on id
 * and static helpers to list or clear the table. An id of 0 marks an object not yet stored: save
 * inserts it and takes the rowid SQLite assigns, while any other id updates the existing row.
 * Every method works on a database the caller opens, and the caller also handles transactions and
 * write locking.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Favorite
{
    /**
     * Stored in the type column; getItems treats any value above 0 as a filter.
     */
    public static final int TYPE_HOME = 1;

    public static final int TYPE_WORK = 2;

    public static final int TYPE_SCHOOL = 3;

    public static final int TYPE_OTHER = 4;

    private int id;

    private String address;

    private double latitude;

    private double longitude;

    private int type;

    public Favorite()
    {

    }

    public Favorite(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Overwrites every field from the row with the current id and returns true; when no row has
     * that id it returns false and leaves the fields unchanged.
     */
    public boolean load(SQLiteDatabase db)
    {
        Cursor cursor = db.query("Favorite", new String[]{"id", "address", "latitude", "longitude", "type"},
                "id = ?", new String[]{id + ""}, null, null, null);

        boolean result = cursor.moveToFirst();

        if(result)
        {
            id = cursor.getInt(0);
            address = cursor.getString(1);
            latitude = cursor.getDouble(2);
            longitude = cursor.getDouble(3);
            type = cursor.getInt(4);
        }

        cursor.close();

        return result;
    }

    public boolean save(SQLiteDatabase db)
    {
        boolean result = false;

        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("type", type);

        // An id of 0 means the object was not saved yet. insert returns the new rowid, which
        // becomes the id because the id column is an integer primary key; on failure it returns
        // -1, leaving id at -1 and the result false.
        if(id == 0)
        {
            id = (int)db.insert("Favorite", null, cv);

            result = id > 0;
        }
        else
        {
            cv.put("id", id);

            // True only when a row with this id was matched; an id with no row updates nothing and
            // gives false.
            result = db.update("Favorite", cv, "id = ?", new String[]{id + ""}) > 0;
        }

        return result;
    }

    public boolean remove(SQLiteDatabase db)
    {
        return db.delete("Favorite", "id = ?", new String[]{id + ""}) > 0;
    }

    /**
     * A null addressLike becomes an empty string, giving the pattern %%, which matches every
     * non-null address; rows whose address is null never pass a like test. For example, type 2
     * with "Av" adds "and type = 2" and keeps addresses containing Av. A type of 0 or less lists
     * every type, and results are sorted by address.
     */
    public static ArrayList<Favorite> getItems(SQLiteDatabase db, int type, String addressLike)
    {
        if(addressLike == null)
        {
            addressLike = "";
        }

        ArrayList<Favorite> items = new ArrayList<>();

        Cursor cursor = db.query("Favorite", new String[]{"id", "address", "latitude", "longitude", "type"}, "address like ? " +
                        (type > 0 ? " and type = " + type : ""), new String[]{"%" + addressLike + "%"}, null, null,
                "address");

        if(cursor.moveToFirst())
        {
            do
            {
                Favorite item = new Favorite();
                item.id = cursor.getInt(0);
                item.address = cursor.getString(1);
                item.latitude = cursor.getDouble(2);
                item.longitude = cursor.getDouble(3);
                item.type = cursor.getInt(4);

                items.add(item);
            }
            while(cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    public static void removeAll(SQLiteDatabase db)
    {
        db.delete("Favorite", null, null);
    }
}
