/*
 * Maps rows of the ChargeCenterImage table to and from SQLite. Each row links a chargeCenterId to
 * two image references, image0 and image180, and rows are read, inserted and deleted by that id. A
 * flat file name is derived from each image reference by URL encoding it.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ChargeCenterImage
{
    private String chargeCenterId                   = null;
    private String image0                           = null;
    private String image180                         = null;

    public ChargeCenterImage ()
    {

    }

    public ChargeCenterImage (String chargeCenterId)
    {
        this.chargeCenterId = chargeCenterId;
    }

    public String getChargeCenterId ()
    {
        return chargeCenterId;
    }

    public void setChargeCenterId (String chargeCenterId)
    {
        this.chargeCenterId = chargeCenterId;
    }

    public String getImage0 ()
    {
        return image0;
    }

    public void setImage0 (String image0)
    {
        this.image0 = image0;
    }

    public String getImage180 ()
    {
        return image180;
    }

    public void setImage180 (String image180)
    {
        this.image180 = image180;
    }

    /**
     * URL-encodes image0 so that separators become escapes and the result is a single file name.
     * For example, img/a b.png gives img%2Fa+b.png. Any exception, including the
     * NullPointerException when image0 is null, yields an empty string.
     */
    public String getImage0FileName ()
    {
        try
        {
            return URLEncoder.encode (image0, "UTF-8");
        }

        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Same encoding and empty-string fallback as getImage0FileName, applied to image180.
     */
    public String getImage180FileName ()
    {
        try
        {
            return URLEncoder.encode (image180, "UTF-8");
        }

        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Reads the first row for the current chargeCenterId; returns false and leaves all fields
     * unchanged when there is none.
     */
    public boolean load (SQLiteDatabase database)
    {
        String [] fields = new String [] { "chargeCenterId", "image0", "image180" };
        Cursor cursor = database.query ("ChargeCenterImage", fields, "chargeCenterId = ?", new String [] { "" + chargeCenterId }, null, null, null);
        boolean valid = cursor.moveToFirst ();

        if (valid)
        {
            chargeCenterId = cursor.getString (0);
            image0 = cursor.getString (1);
            image180 = cursor.getString (2);
        }

        cursor.close ();
        return valid;
    }

    /**
     * Always inserts and never updates; returns false when insert reports -1.
     */
    public boolean save (SQLiteDatabase database)
    {
        ContentValues values = new ContentValues ();

        values.put ("chargeCenterId", chargeCenterId);
        values.put ("image0", image0);
        values.put ("image180", image180);

        return database.insert ("ChargeCenterImage", null, values) > 0 ? true : false;
    }

    /**
     * True only when at least one row with this chargeCenterId was deleted.
     */
    public boolean remove (SQLiteDatabase database)
    {
        return database.delete ("ChargeCenterImage", "chargeCenterId = ?", new String [] { "" + chargeCenterId }) > 0 ? true : false;
    }

    /**
     * Returns every row in cursor order, or an empty list, never null, when the table is empty.
     */
    public static ArrayList<ChargeCenterImage> getItems (SQLiteDatabase database)
    {
        ArrayList<ChargeCenterImage> chargeCenterImages = new ArrayList<> ();
        String [] fields = new String [] { "chargeCenterId", "image0", "image180" };
        Cursor cursor = database.query ("ChargeCenterImage", fields, null, null, null, null, null);
        boolean valid = cursor.moveToFirst ();

        if (valid)
        {
            do
            {
                ChargeCenterImage chargeCenterImage = new ChargeCenterImage ();
                chargeCenterImage.chargeCenterId = cursor.getString (0);
                chargeCenterImage.image0 = cursor.getString (1);
                chargeCenterImage.image180 = cursor.getString (2);
                chargeCenterImages.add (chargeCenterImage);
            }

            while (cursor.moveToNext ());
        }

        cursor.close ();
        return chargeCenterImages;
    }

    /**
     *  Remove all.
     * @param database Writable database.
     */
    public static void removeAll (SQLiteDatabase database)
    {
        // A null where clause deletes every row of the table.
        database.delete ("ChargeCenterImage", null, null);
    }
}
