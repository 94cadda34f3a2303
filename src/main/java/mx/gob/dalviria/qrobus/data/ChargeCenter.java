/*
 * Maps charge centers (id, name, ATM flag, coordinates) to and from the ChargeCenter SQLite table
 * and serves filtered lists of them. The asynchronous getItems first checks for a pending
 * charge_centers.json file. If one exists, it wipes the table and inserts every parsed record in
 * one transaction, deleting the file only after the transaction is marked successful. It then
 * queries the table through the static getItems, which filters by radius around a location, by map
 * bounds, or not at all. The list and any import error go to an OnGetItems callback, and a static
 * lock serializes these import-and-query runs.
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

public class ChargeCenter
{
    /**
     * Looked up in the app's private file area by the asynchronous getItems and deleted after a
     * successful import, so its presence means new data is still waiting to be imported.
     */
    public static String FILE_NAME                  = "charge_centers.json";
    /**
     * Static, so every call of the asynchronous getItems competes for the same lock; it is held
     * across a whole import-and-query run so two runs never interleave their delete-and-insert
     * steps on the table.
     */
    private static Lock lock                        = new ReentrantLock ();

    private String id                               = null;
    private String name                             = null;
    private boolean atm                             = false;
    private double latitude                         = 0.0D;
    private double longitude                        = 0.0D;

    public ChargeCenter ()
    {

    }

    public ChargeCenter (String id)
    {
        this.id = id;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public boolean isAtm ()
    {
        return atm;
    }

    public void setAtm (boolean atm)
    {
        this.atm = atm;
    }

    public double getLatitude ()
    {
        return latitude;
    }

    public void setLatitude (double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude ()
    {
        return longitude;
    }

    public void setLongitude (double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * Fills this object from the first row whose id matches the current id; returns false and
     * leaves every field untouched when no row matches.
     */
    public boolean load (SQLiteDatabase database)
    {
        String [] fields = new String [] { "id", "name", "atm", "latitude", "longitude" };
        Cursor cursor = database.query ("ChargeCenter", fields, "id = ?", new String [] { "" + id }, null, null, null);
        boolean valid = cursor.moveToFirst ();

        if (valid)
        {
            id = cursor.getString (0);
            name = cursor.getString (1);
            // SQLite has no boolean column type, so atm is stored as an integer; any positive
            // value reads as true, matching the 1 or 0 written by save.
            atm = cursor.getInt (2) > 0 ? true : false;
            latitude = cursor.getDouble (3);
            longitude = cursor.getDouble (4);
        }

        cursor.close ();
        return valid;
    }

    /**
     * Always inserts and never updates an existing row; insert returns -1 on failure, which makes
     * this method return false.
     */
    public boolean save (SQLiteDatabase database)
    {
        ContentValues values = new ContentValues ();

        values.put ("id", id);
        values.put ("name", name);
        values.put ("atm", atm ? 1 : 0);
        values.put ("latitude", latitude);
        values.put ("longitude", longitude);

        return database.insert ("ChargeCenter", null, values) > 0 ? true : false;
    }

    /**
     * True only when at least one row with this id was deleted.
     */
    public boolean remove (SQLiteDatabase database)
    {
        return database.delete ("ChargeCenter", "id = ?", new String [] { "" + id }) > 0 ? true : false;
    }

    /**
     *  Get charge centers.
     * @param database Readable database.
     * @param bounds Location boundaries.
     * @param location User's location.
     * @param radius Distance.
     * @return Charge centers.
     */
    public static ArrayList<ChargeCenter> getItems (SQLiteDatabase database, LatLngBounds bounds, Location location, int radius)
    {
        ArrayList<ChargeCenter> chargeCenters = new ArrayList<> ();
        String [] fields = new String [] { "id", "name", "atm", "latitude", "longitude" };
        // Every row is read and filtering happens in Java rather than SQL, because the radius test
        // needs Location.distanceTo.
        Cursor cursor = database.query ("ChargeCenter", fields, null, null, null, null, null);
        boolean valid = cursor.moveToFirst ();

        if (valid)
        {
            do
            {
                ChargeCenter chargeCenter = new ChargeCenter ();
                chargeCenter.id = cursor.getString (0);
                chargeCenter.name = cursor.getString (1);
                chargeCenter.atm = cursor.getInt (2) > 0 ? true : false;
                chargeCenter.latitude = cursor.getDouble (3);
                chargeCenter.longitude = cursor.getDouble (4);

                // A location with a positive radius takes precedence over bounds, and with neither
                // every row is kept. Example: radius 500 keeps a center 320 m away and drops one
                // 610 m away, even if bounds were also passed. A radius of 0 or less falls through
                // to the bounds test.
                if (location != null && radius > 0)
                {
                    // The provider string is irrelevant here; the Location only carries
                    // coordinates so distanceTo can return the distance in meters.
                    Location chargeCenterLocation = new Location ("");

                    chargeCenterLocation.setLatitude (chargeCenter.latitude);
                    chargeCenterLocation.setLongitude (chargeCenter.longitude);

                    if (location.distanceTo (chargeCenterLocation) <= radius)
                        chargeCenters.add (chargeCenter);
                }

                else if (bounds != null)
                {
                    if (bounds.contains (new LatLng (chargeCenter.latitude, chargeCenter.longitude)))
                        chargeCenters.add (chargeCenter);
                }

                else
                    chargeCenters.add (chargeCenter);
            }

            while (cursor.moveToNext ());
        }

        cursor.close ();

        // Only radius mode sorts, nearest first; bounds and unfiltered results keep the cursor's
        // row order.
        if (location != null && radius > 0)
        {
            // Distances are recomputed on every comparison rather than cached. Returning 1, -1 or
            // 0 compares the floats directly instead of subtracting them into an int.
            Collections.sort (chargeCenters, (lft, rgt) ->
            {
                Location lftL = new Location ("");
                lftL.setLatitude (lft.getLatitude ());
                lftL.setLongitude (lft.getLongitude ());

                Location rgtL = new Location ("");
                rgtL.setLatitude (rgt.getLatitude ());
                rgtL.setLongitude (rgt.getLongitude ());

                float distanceToLft = location.distanceTo (lftL);
                float distanceToRgt = location.distanceTo (rgtL);

                if (distanceToLft > distanceToRgt)
                    return 1;
                else if (distanceToLft < distanceToRgt)
                    return -1;
                return 0;
            });
        }

        return chargeCenters;
    }

    /**
     *  Remove all.
     * @param database Writable database.
     */
    public static void removeAll (SQLiteDatabase database)
    {
        // A null where clause deletes every row of the table.
        database.delete ("ChargeCenter", null, null);
    }

    /**
     *  Get operation callback.
     */
    public interface OnGetItems
    {
        /**
         * errorMessage is empty when no import ran or the import succeeded, and otherwise holds
         * the exception's localized message. Because a failed import rolls back, the list then
         * reflects the table as it was before.
         */
        void onGetItems (ArrayList<ChargeCenter> chargeCenters, String errorMessage);
    }

    /**
     *  Get items.
     * @param context Context.
     * @param bounds Location boundaries.
     * @param location User's location.
     * @param radius Distance.
     * @param onGetItems Operation callback.
     */
    public static void getItems (final Context context, final LatLngBounds bounds, final Location location, final int radius, final OnGetItems onGetItems)
    {
        Utils.executeInBackgroundThread (() ->
        {
            // Taken before the file check, so a second call waits until the first has imported and
            // deleted the file instead of importing it again.
            lock.lock ();
            String errorMessage = "";
            File file = context.getFileStreamPath (FILE_NAME);

            if (file.exists ())
            {
                SQLiteDatabase database = Database.getInstance (context).getWritableDatabase ();

                try
                {
                    // The delete and all inserts share one transaction: if parsing or any step
                    // throws, setTransactionSuccessful is never reached and endTransaction rolls
                    // everything back, so the old rows survive.
                    database.beginTransaction ();
                    ChargeCenter.removeAll (database);
                    // Gson maps JSON keys onto the private fields by name (id, name, atm,
                    // latitude, longitude).
                    ArrayList<ChargeCenter> chargeCenters = new ArrayList<> (Arrays.asList (new Gson ().fromJson (Utils.readFileContents (file), ChargeCenter [].class)));

                    for (ChargeCenter chargeCenter : chargeCenters)
                        chargeCenter.save (database);

                    database.setTransactionSuccessful ();
                    // Deleted only after the success mark, so a failed import leaves the file in
                    // place for the next call to retry.
                    file.delete ();
                }

                catch (Exception ex)
                {
                    ex.printStackTrace ();
                    errorMessage = ex.getLocalizedMessage ();
                }

                finally
                {
                    // Runs on success and failure alike. It commits or rolls back depending on
                    // whether setTransactionSuccessful was reached, then releases the writable
                    // handle taken above.
                    database.endTransaction ();
                    Database.getInstance (context).releaseWritableDatabase ();
                }
            }

            // The query runs whether or not an import happened, so callers receive the stored data
            // even when no file is pending.
            SQLiteDatabase database = Database.getInstance (context).getReadableDatabase ();
            ArrayList<ChargeCenter> chargeCenters = ChargeCenter.getItems (database, bounds, location, radius);

            // Copied into an effectively final local because the lambda below cannot capture
            // errorMessage, which the catch block may reassign.
            String finalErrorMessage = errorMessage;
            Utils.executeInMainThread (() ->
            {
                try
                {
                    // Exceptions thrown by the callback are caught and printed so they do not
                    // escape the task passed to executeInMainThread.
                    onGetItems.onGetItems (chargeCenters, finalErrorMessage);
                }

                catch (Exception ex)
                {
                    ex.printStackTrace ();
                }
            });

            // Released after the callback task is handed to executeInMainThread, not after the
            // callback has run.
            lock.unlock ();
        });
    }
}
