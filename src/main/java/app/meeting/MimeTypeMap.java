/*
 * Static lookup tables between file extensions and MIME types, filled by the constructor: the
 * forward map gets 77 fixed entries and the reverse map is rebuilt from it. Both tables are
 * static, so all instances share them, and they stay empty until the first instance is created.
 * Each later construction puts the same pairs again, which undoes outside changes to those keys
 * but keeps keys added by other code.
 */
package app.meeting;

import java.util.HashMap;
import java.util.Map;

public final class MimeTypeMap {
    /** MIME type by extension (without . prefix). */
    public static final HashMap<String, String> MIME_BY_EXTENSION = new HashMap<String, String>();

    /** Extension by MIME type (without . prefix). */
    private static HashMap<String, String> EXTENSION_BY_MIME = new HashMap<String, String>();

    // The tables are filled each time an instance is created.
    public MimeTypeMap() {
        // Keys are lowercase and have no dot, and HashMap lookups are case-sensitive, so a caller
        // must lowercase the extension and strip the dot first; for example "JPG" or ".jpg" finds
        // nothing.
        MIME_BY_EXTENSION.put("aac", "audio/aac");

        MIME_BY_EXTENSION.put("abw", "application/x-abiword");

        MIME_BY_EXTENSION.put("apng", "image/apng");

        MIME_BY_EXTENSION.put("arc", "application/x-freearc");

        MIME_BY_EXTENSION.put("avif", "image/avif");

        MIME_BY_EXTENSION.put("avi", "video/x-msvideo");

        MIME_BY_EXTENSION.put("azw", "application/vnd.amazon.ebook");

        MIME_BY_EXTENSION.put("bin", "application/octet-stream");

        MIME_BY_EXTENSION.put("bmp", "image/bmp");

        MIME_BY_EXTENSION.put("bz", "application/x-bzip");

        MIME_BY_EXTENSION.put("bz2", "application/x-bzip2");

        MIME_BY_EXTENSION.put("cda", "application/x-cdf");

        MIME_BY_EXTENSION.put("csh", "application/x-csh");

        MIME_BY_EXTENSION.put("css", "text/css");

        MIME_BY_EXTENSION.put("csv", "text/csv");

        MIME_BY_EXTENSION.put("doc", "application/msword");

        MIME_BY_EXTENSION.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

        MIME_BY_EXTENSION.put("eot", "application/vnd.ms-fontobject");

        MIME_BY_EXTENSION.put("epub", "application/epub+zip");

        MIME_BY_EXTENSION.put("gz", "application/gzip");

        MIME_BY_EXTENSION.put("gif", "image/gif");

        // Two extensions can share one type, as htm and html do here; jpeg/jpg, midi/mid, js/mjs
        // and tif/tiff do the same, so 77 extensions cover 72 types.
        MIME_BY_EXTENSION.put("htm", "text/html");

        MIME_BY_EXTENSION.put("html", "text/html");

        MIME_BY_EXTENSION.put("ico", "image/vnd.microsoft.icon");

        MIME_BY_EXTENSION.put("ics", "text/calendar");

        MIME_BY_EXTENSION.put("jar", "application/java-archive");

        MIME_BY_EXTENSION.put("jpeg", "image/jpeg");

        MIME_BY_EXTENSION.put("jpg", "image/jpeg");

        MIME_BY_EXTENSION.put("js", "text/javascript");

        MIME_BY_EXTENSION.put("json", "application/json");

        MIME_BY_EXTENSION.put("jsonld", "application/ld+json");

        MIME_BY_EXTENSION.put("midi", "audio/midi");

        MIME_BY_EXTENSION.put("mid", "audio/midi");

        MIME_BY_EXTENSION.put("mjs", "text/javascript");

        MIME_BY_EXTENSION.put("mp3", "audio/mpeg");

        MIME_BY_EXTENSION.put("mp4", "video/mp4");

        MIME_BY_EXTENSION.put("mpeg", "video/mpeg");

        MIME_BY_EXTENSION.put("mpkg", "application/vnd.apple.installer+xml");

        MIME_BY_EXTENSION.put("odp", "application/vnd.oasis.opendocument.presentation");

        MIME_BY_EXTENSION.put("ods", "application/vnd.oasis.opendocument.spreadsheet");

        MIME_BY_EXTENSION.put("odt", "application/vnd.oasis.opendocument.text");

        MIME_BY_EXTENSION.put("oga", "audio/ogg");

        MIME_BY_EXTENSION.put("ogv", "video/ogg");

        MIME_BY_EXTENSION.put("ogx", "application/ogg");

        MIME_BY_EXTENSION.put("opus", "audio/opus");

        MIME_BY_EXTENSION.put("otf", "font/otf");

        MIME_BY_EXTENSION.put("png", "image/png");

        MIME_BY_EXTENSION.put("pdf", "application/pdf");

        MIME_BY_EXTENSION.put("php", "application/x-httpd-php");

        MIME_BY_EXTENSION.put("ppt", "application/vnd.ms-powerpoint");

        MIME_BY_EXTENSION.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        MIME_BY_EXTENSION.put("rar", "application/vnd.rar");

        MIME_BY_EXTENSION.put("rtf", "application/rtf");

        MIME_BY_EXTENSION.put("sh", "application/x-sh");

        MIME_BY_EXTENSION.put("svg", "image/svg+xml");

        MIME_BY_EXTENSION.put("tar", "application/x-tar");

        MIME_BY_EXTENSION.put("tif", "image/tiff");

        MIME_BY_EXTENSION.put("tiff", "image/tiff");

        MIME_BY_EXTENSION.put("ts", "video/mp2t");

        MIME_BY_EXTENSION.put("ttf", "font/ttf");

        MIME_BY_EXTENSION.put("txt", "text/plain");

        MIME_BY_EXTENSION.put("vsd", "application/vnd.visio");

        MIME_BY_EXTENSION.put("wav", "audio/wav");

        MIME_BY_EXTENSION.put("weba", "audio/webm");

        MIME_BY_EXTENSION.put("webm", "video/webm");

        MIME_BY_EXTENSION.put("webp", "image/webp");

        MIME_BY_EXTENSION.put("woff", "font/woff");

        MIME_BY_EXTENSION.put("woff2", "font/woff2");

        MIME_BY_EXTENSION.put("xhtml", "application/xhtml+xml");

        MIME_BY_EXTENSION.put("xls", "application/vnd.ms-excel");

        MIME_BY_EXTENSION.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        MIME_BY_EXTENSION.put("xml", "application/xml");

        MIME_BY_EXTENSION.put("xul", "application/vnd.mozilla.xul+xml");

        MIME_BY_EXTENSION.put("zip", "application/zip");

        MIME_BY_EXTENSION.put("3gp", "video/3gpp");

        MIME_BY_EXTENSION.put("3g2", "video/3gpp2");

        MIME_BY_EXTENSION.put("7z", "application/x-7z-compressed");

        // A fresh map replaces the old one instead of being cleared. It is rebuilt from the public
        // forward map, so entries that other code added there also show up in reverse.
        EXTENSION_BY_MIME = new HashMap<String, String>();
        // Each forward entry is flipped, so the reverse map has one key per distinct type: 72
        // while the forward map holds only these fixed pairs.
        for (Map.Entry<String, String> entry : MIME_BY_EXTENSION.entrySet()) {
            // When several extensions share a type, the one visited last wins, and HashMap
            // iteration order decides which; image/jpeg may map back to either jpeg or jpg.
            EXTENSION_BY_MIME.put(entry.getValue(), entry.getKey());
        }
    }

}
