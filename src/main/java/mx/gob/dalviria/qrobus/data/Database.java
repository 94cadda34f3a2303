/*
 * Defines the local SQLite schema and hands out one shared open helper for it. Schema changes are
 * split into ordered steps, one per version. A fresh database runs every step from the first,
 * while an upgrade runs only the steps above the stored version. Data classes such as Favorite and
 * Line reach the database through getInstance. Writers must pair each getWritableDatabase call
 * with releaseWritableDatabase on the same thread, because the override holds a lock between the
 * two, while getReadableDatabase takes no lock.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Database extends SQLiteOpenHelper
{
    /**
     * Must equal the number of the last onCreateV step. SQLiteOpenHelper compares it with the
     * version stored in the file to choose between onCreate and onUpgrade. Raising it to 7
     * therefore also needs an onCreateV7 called from onCreate and from a new branch for each old
     * version in onUpgrade.
     */
    public static final int DATABASE_VERSION = 6;

    public static final String DATABASE_NAME = "iqt_db";

    /**
     * Created lazily by getInstance and then shared by every caller for the life of the process.
     */
    private static Database instance;

    /**
     * Held from getWritableDatabase until releaseWritableDatabase, so writers using these two
     * methods run one at a time. Because it is reentrant, one thread may nest calls but must
     * release once per call.
     */
    private Lock writeLock = new ReentrantLock();

    private Database(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs every step in version order, so a new install ends with the same schema as a
        // database upgraded step by step. Later steps alter tables made by earlier ones, so the
        // order cannot change.
        onCreateV1(db);
        onCreateV2(db);
        onCreateV3(db);
        onCreateV4(db);
        onCreateV5(db);
        onCreateV6(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each branch matches exactly one (oldVersion, newVersion) pair and runs the steps from
        // oldVersion + 1 up to newVersion; for example, 3 to 6 runs V4, V5 and V6. At most one
        // branch fires per call, and a pair with no branch, such as a newVersion above 6, runs
        // nothing.
        if(oldVersion == 1 && newVersion == 2)
        {
            onCreateV2(db);
        }

        if(oldVersion == 1 && newVersion == 3)
        {
            onCreateV2(db);
            onCreateV3(db);
        }

        if(oldVersion == 1 && newVersion == 4)
        {
            onCreateV2(db);
            onCreateV3(db);
            onCreateV4(db);
        }

        if(oldVersion == 1 && newVersion == 5)
        {
            onCreateV2(db);
            onCreateV3(db);
            onCreateV4(db);
            onCreateV5(db);
        }

        if(oldVersion == 1 && newVersion == 6)
        {
            onCreateV2(db);
            onCreateV3(db);
            onCreateV4(db);
            onCreateV5(db);
            onCreateV6(db);
        }

        if(oldVersion == 2 && newVersion == 3)
        {
            onCreateV3(db);
        }

        if(oldVersion == 2 && newVersion == 4)
        {
            onCreateV3(db);
            onCreateV4(db);
        }

        if(oldVersion == 2 && newVersion == 5)
        {
            onCreateV3(db);
            onCreateV4(db);
            onCreateV5(db);
        }

        if(oldVersion == 2 && newVersion == 6)
        {
            onCreateV3(db);
            onCreateV4(db);
            onCreateV5(db);
            onCreateV6(db);
        }

        if(oldVersion == 3 && newVersion == 4)
        {
            onCreateV4(db);
        }

        if(oldVersion == 3 && newVersion == 5)
        {
            onCreateV4(db);
            onCreateV5(db);
        }

        if(oldVersion == 3 && newVersion == 6)
        {
            onCreateV4(db);
            onCreateV5(db);
            onCreateV6(db);
        }

        if(oldVersion == 4 && newVersion == 5)
        {
            onCreateV5(db);
        }

        if(oldVersion == 4 && newVersion == 6)
        {
            onCreateV5(db);
            onCreateV6(db);
        }

        if(oldVersion == 5 && newVersion == 6)
        {
            onCreateV6(db);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        // Blocks until no other thread holds the write lock. The caller owns the lock from here
        // and must call releaseWritableDatabase, normally in a finally block, or every later
        // writer waits.
        writeLock.lock();

        return super.getWritableDatabase();
    }

    public void releaseWritableDatabase()
    {
        // Must run on the thread that called getWritableDatabase, since ReentrantLock throws
        // IllegalMonitorStateException when a thread that does not hold it unlocks.
        writeLock.unlock();
    }

    private void onCreateV1(SQLiteDatabase db)
    {
        // The unique ... on conflict replace clauses make a plain insert with an existing key
        // delete the old row and store the new one. Line.save relies on this to overwrite lines by
        // id.
        db.execSQL("create table Line(" +
                "id text, " +
                "forthName text, " +
                "forthDistance double, " +
                "forthEncodedPolyline text, " +
                "backName text, " +
                "backDistance double, " +
                "backEncodedPolyline text, " +
                "unique(id) on conflict replace" +
                ")");

        db.execSQL("create table Stop(" +
                "id text, " +
                "name text, " +
                "latitude double, " +
                "longitude double, " +
                "unique(id) on conflict replace" +
                ")");

        // A stop appears at most once per line and direction. index is quoted with backticks
        // because it is an SQL keyword.
        db.execSQL("create table LineStop(" +
                "lineId text, " +
                "direction integer, " +
                "stopId text, " +
                "`index` integer, " +
                "unique(lineId, direction, stopId) on conflict replace" +
                ")");

        db.execSQL("create table ChargeCenter(" +
                "id text, " +
                "name text, " +
                "latitude double, " +
                "longitude double, " +
                "unique(id) on conflict replace" +
                ")");

        db.execSQL("create table Card(" +
                "tarjeta text, " +
                "nombre text, " +
                "paterno text, " +
                "materno text, " +
                "fecha text, " +
                "alias text, " +
                "unique(tarjeta) on conflict replace" +
                ")");


        // id is an integer primary key, so SQLite assigns it as the rowid when an insert leaves it
        // out, which Favorite.save relies on.
        db.execSQL("create table Favorite(" +
                "id integer primary key, " +
                "address text, " +
                "latitude double, " +
                "longitude double, " +
                "type integer" +
                ")");

        db.execSQL("create table Ticket(" +
                "id integer, " +
                "comentarios text, " +
                "referencia text, " +
                "tipo_id integer, " +
                "tipo_nombre text, " +
                "tipo_imagen text, " +
                "estructura text, " +
                "colonia_id integer, " +
                "colonia text, " +
                "cp text, " +
                "calle text, " +
                "num_exterior text, " +
                "num_interior text, " +
                "estatus_id integer, " +
                "estatus_nombre text, " +
                "estatus_color text, " +
                "estatus_comentarios text, " +
                "estatus_fecha text, " +
                "estatus_usuario_id integer, " +
                "estatus_usuario_nombre text, " +
                "latitud double, " +
                "longitud double, " +
                "creador_id integer, " +
                "creador_nombre text, " +
                "creador_paterno text, " +
                "creador_materno text, " +
                "creador_correo text, " +
                "creador_telefono text, " +
                "fecha_creacion text, " +
                "unique(id) on conflict replace" +
                ")");

        db.execSQL("create table TicketUpdate(" +
                "ticket_id integer, " +
                "ticket_co integer, " +
                "estatus_id integer, " +
                "estatus_nombre text, " +
                "estatus_comentarios text, " +
                "estatus_fecha text, " +
                "estatus_usuario_id integer, " +
                "estatus_usuario_nombre text, " +
                "unique(ticket_id, ticket_co) on conflict replace" +
                ")");

        db.execSQL("create table TicketRequirement(" +
                "consecutivo integer, " +
                "ticket_id integer, " +
                "tipo_id integer, " +
                "requisito text, " +
                "obligatorio integer, " +
                "valor text, " +
                "video_thumb text, " +
                "orden integer, " +
                "unique(consecutivo, ticket_id) on conflict replace" +
                ")");

        db.execSQL("create table TicketRequirementOption(" +
                "ticketRequirementId integer, " +
                "ticketId integer, " +
                "consecutivo integer, " +
                "opcion text, " +
                "imagen text, " +
                "orden integer, " +
                "unique(ticketRequirementId, ticketId, consecutivo) on conflict replace" +
                ")");

        db.execSQL("create table StopImage(" +
                "stopId text, " +
                "image0 text, " +
                "image180 text, " +
                "unique(stopId) on conflict replace" +
                ")");

        db.execSQL("create table ChargeCenterImage(" +
                "chargeCenterId text, " +
                "image0 text, " +
                "image180 text, " +
                "unique(chargeCenterId) on conflict replace" +
                ")");
    }

    private void onCreateV2(SQLiteDatabase db)
    {
        db.execSQL("create table CardType(" +
                "id integer, " +
                "nombre text, " +
                "color text, " +
                "imagen text, " +
                "unique(id) on conflict replace" +
                ")");

        // alter table ... add leaves existing rows with null in the new column, so readers must
        // accept null there.
        db.execSQL("alter table Card add cardTypeId integer");

        db.execSQL("alter table Line add forthColor text");

        db.execSQL("alter table Line add backColor text");
    }

    private void onCreateV3(SQLiteDatabase db)
    {
        // Needs V2 to have run first, because V2 creates CardType.
        db.execSQL("alter table CardType add tramite_unidos integer");

        db.execSQL("create table CardBonus(" +
                "cardId text, " +
                "fecha_creacion text, " +
                "fecha_limite text, " +
                "unique(cardId, fecha_creacion, fecha_limite) on conflict replace" +
                ")");

        db.execSQL("create table CardBonusQr(" +
                "cardId text, " +
                "qr text, " +
                "url_selfie text, " +
                "etiqueta_maluso text, " +
                "fecha_limite text, " +
                "unique(cardId, qr) on conflict replace" +
                ")");
    }

    private void onCreateV4(SQLiteDatabase db)
    {
        db.execSQL("alter table CardType add color_fondo text");

        db.execSQL("alter table CardType add color_texto text");

        db.execSQL("alter table CardType add logo text");
    }

    private void onCreateV5(SQLiteDatabase db)
    {
        db.execSQL("alter table ChargeCenter add atm integer");
    }

    private void onCreateV6(SQLiteDatabase db)
    {
        // On every path through onCreate and onUpgrade, V3 has already created CardBonusQr before
        // this step, so this statement leaves that table as it is and the two alters below add the
        // new columns. The alters fail if the columns already exist, so this step must run only
        // once per database.
        db.execSQL("create table IF NOT EXISTS CardBonusQr(" +
                "cardId text, " +
                "qr text, " +
                "url_selfie text, " +
                "etiqueta_maluso text, " +
                "fecha_limite text, " +
                "unique(cardId, qr) on conflict replace" +
                ")");

        db.execSQL("alter table CardBonusQr add fecha_generado text");

        db.execSQL("alter table CardBonusQr add timestamp text");
    }

    /**
     * Returns the same helper on every call. Only the context from the first call is kept; later
     * contexts are ignored.
     */
    public static Database getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new Database(context);
        }

        return instance;
    }
}
