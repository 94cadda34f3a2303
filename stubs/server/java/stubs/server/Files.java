// Stand-in server (not the real service): files it makes (PNG images, one-page PDFs, HTML pages,
// .tar.gz packs) and the files the app uploads.
package stubs.server;

import com.google.gson.JsonObject;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

final class Files {

    /** Fixed entry time, so the same data always packs to the same bytes and md5. */
    private static final long TAR_MOD_TIME = 1700000000L;

    private final StandInServer server;
    private final JsonObject pages;
    private final Map<String, byte[]> uploads = new HashMap<>();

    Files(StandInServer server) {
        this.server = server;
        this.pages = server.data.object("pages.json");
    }

    //
    // Uploads
    //

    /** Decodes base64 (line breaks allowed), keeps the file and returns its name; fails on bad input. */
    String store(String base64, String prefix) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Call.Failure("El archivo no es válido");
        }
        if (bytes.length == 0) throw new Call.Failure("El archivo está vacío");
        String name = prefix + "_" + (uploads.size() + 1) + "." + extension(bytes);
        uploads.put(name, bytes);
        return name;
    }

    boolean isUpload(String name) {
        return uploads.containsKey(name);
    }

    byte[] upload(String name) {
        return uploads.get(name);
    }

    String uploadUrl(String name) {
        return server.base + "files/subidos/" + name;
    }

    private static String extension(byte[] b) {
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return "pdf";
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "mp4";
        return "bin";
    }

    static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    //
    // Pages
    //

    /** A page of pages.json by name (with or without ".html"), or null. */
    String page(String name) {
        String key = name.endsWith(".html") ? name.substring(0, name.length() - 5) : name;
        if (!pages.has(key) || key.startsWith("_")) return null;
        JsonObject page = pages.getAsJsonObject(key);
        return html(Data.text(page, "titulo"), Data.text(page, "cuerpo"));
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    //
    // Generated files
    //

    /** A 64x64 PNG whose colours come from the name, with a light diagonal band. */
    static byte[] png(String name) {
        int size = 64;
        int hash = name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    boolean band = Math.abs(x - y) < 8;
                    raw.write(band ? 255 - r / 3 : r);
                    raw.write(band ? 255 - g / 3 : g);
                    raw.write(band ? 255 - b / 3 : b);
                }
            }
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A valid one-page PDF showing a title made from the file name ("ruta-12" shows "Ruta 12"). */
    static byte[] pdf(String name) {
        String title = name.replace('-', ' ').replace('_', ' ');
        title = title.isEmpty() ? "Documento" : Character.toUpperCase(title.charAt(0)) + title.substring(1);
        String escaped = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 24 Tf 72 720 Td (" + escaped + ") Tj ET\nBT /F1 12 Tf 72 690 Td (Documento de prueba) Tj ET\n";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A flat .tar.gz of the given entries, in the map's order. */
    static byte[] tarGz(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes))) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    tar.putNextEntry(new TarEntry(TarHeader.createHeader(entry.getKey(), entry.getValue().length, TAR_MOD_TIME, false, 0644)));
                    tar.write(entry.getValue(), 0, entry.getValue().length);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex md5. */
    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
