/*
 * Holds one catalog, a list of ProcedureRequirementCatalogItem and up to three parent catalog
 * names, parsed with Gson. getCatalog reads the catalogs JSON file whose name Configuration
 * stores. It picks one top-level object on a background thread and reports it through OnCatalog on
 * the main thread. processFile keeps that local file current: it fetches an MD5 string, downloads,
 * gunzips and extracts a tar archive into private storage when the string changes, and only then
 * saves it.
 */
package mx.gob.dalviria.qrobus.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class ProcedureRequirementCatalog {

    private ArrayList<ProcedureRequirementCatalogItem> elementos;

    private String catalogo_padre_1;

    private String catalogo_padre_2;

    private String catalogo_padre_3;

    public ArrayList<ProcedureRequirementCatalogItem> getElementos() {
        return elementos;
    }

    public void setElementos(ArrayList<ProcedureRequirementCatalogItem> elementos) {
        this.elementos = elementos;
    }

    public String getCatalogo_padre_1() {
        return catalogo_padre_1;
    }

    public void setCatalogo_padre_1(String catalogo_padre_1) {
        this.catalogo_padre_1 = catalogo_padre_1;
    }

    public String getCatalogo_padre_2() {
        return catalogo_padre_2;
    }

    public void setCatalogo_padre_2(String catalogo_padre_2) {
        this.catalogo_padre_2 = catalogo_padre_2;
    }

    public String getCatalogo_padre_3() {
        return catalogo_padre_3;
    }

    public void setCatalogo_padre_3(String catalogo_padre_3) {
        this.catalogo_padre_3 = catalogo_padre_3;
    }

    /**
     * error is true and catalog null on failure, with message holding the reason; on success
     * message is empty.
     */
    public interface OnCatalog {

        void onCatalog(boolean error, String message, ProcedureRequirementCatalog catalog);
    }

    /**
     * catalog is the key of a top-level object in the file. When no file name is stored or the
     * file is missing, the error callback runs at once on the calling thread, before any
     * background work.
     */
    public static void getCatalog(Context context, String catalog, OnCatalog onCatalog) {
        System.gc();
        Configuration config = new Configuration(context);
        if (config.getFileCatalogs().length() <= 0 || !context.getFileStreamPath(config.getFileCatalogs()).exists()) {
            onCatalog.onCatalog(true, context.getString(R.string.error), null);
            return;
        }
        File file = context.getFileStreamPath(config.getFileCatalogs());
        Utils.executeInBackgroundThread(() -> {
            try {
                JSONObject json = new JSONObject(Utils.readFileContents(file));
                // getJSONObject throws if the key is absent; the catch below then reports the
                // exception's message as an error on the main thread.
                ProcedureRequirementCatalog catalogInfo = new Gson().fromJson(json.getJSONObject(catalog).toString(), ProcedureRequirementCatalog.class);
                Utils.executeInMainThread(() -> {
                    System.gc();
                    onCatalog.onCatalog(false, "", catalogInfo);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.executeInMainThread(() -> onCatalog.onCatalog(true, ex.getLocalizedMessage(), null));
            }
        });

    }

    /**
     * Opens network streams, so it must run off the main thread, and any I/O or archive error goes
     * to the caller. The stored MD5 is left as it was, so the next call retries.
     */
    public static void processFile(Context context, String md5Url, String urlDetail) throws Exception {
        Configuration config = new Configuration(context);
        String currentMd5 = config.getFileCatalogsMd5();

        InputStream streamMd5 = new URL(md5Url).openStream();

        StringWriter writer = new StringWriter();
        IOUtils.copy(streamMd5, writer, "UTF-8");
        streamMd5.close();
        // trim drops a trailing newline in the downloaded text, which would otherwise make every
        // comparison fail.
        String md5 = writer.toString().trim();

        Log.w(ProcedureRequirementCatalogItem.class.toString(), "currentMd5: " + currentMd5 + " md5: " + md5);

        // When both MD5 strings match, nothing is downloaded or changed.
        if (!currentMd5.equals(md5)) {

            Log.w(ProcedureRequirementCatalogItem.class.toString(), "*************** procesa");
            File fileTarGz = context.getFileStreamPath("catalogs.tar.gz");
            File fileTar = context.getFileStreamPath("catalogs.tar");
            // One buffer serves the download, gunzip and tar-extraction loops in turn.
            byte[] buffer = new byte[4095];
            //descarga archivo
            int bytesRead;

            InputStream inputStreamDetail = new URL(urlDetail).openStream();
            OutputStream outputStream = new FileOutputStream(fileTarGz);
            while ((bytesRead = inputStreamDetail.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStreamDetail.close();

            System.gc();

            //descomprime archivo
            outputStream = new FileOutputStream(fileTar);

            // Gunzips into an intermediate catalogs.tar file, which the tar reader then opens
            // separately.
            GZIPInputStream inStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(fileTarGz)));
            while ((bytesRead = inStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inStream.close();
            outputStream.close();

            //descomprime el tar
            TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(fileTar)));

            TarEntry entry;

            while ((entry = tis.getNextEntry()) != null) {
                Log.w(ProcedureRequirementCatalogItem.class.toString(), "*********** " + entry.getName());
                // Called for every entry, so the name of the last entry in the archive is the one
                // left stored; with entries a.json then b.json, getCatalog later reads b.json.
                config.setFileCatalogs(entry.getName());
                File destFile = context.getFileStreamPath(entry.getName());
                outputStream = new FileOutputStream(destFile);
                while ((bytesRead = tis.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
            }
            tis.close();
            fileTar.delete();
            fileTarGz.delete();

            // Saved last, after extraction and cleanup, so only a complete run marks this MD5 as
            // current.
            config.setFileCatalogsMd5(md5);
        }
    }
}
