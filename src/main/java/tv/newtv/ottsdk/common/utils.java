package tv.newtv.ottsdk.common;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * File and query string helpers shared by the modules.
 */
public class utils {
    /**
     * Creates the directory and any missing parents; an existing directory is left as it is.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // first; a plain file at the path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Joins the map into "k=v&k=v" with keys and values URL-encoded; a null map gives an empty
     * buffer.
     */
    public static StringBuffer mapToHttpQuery(Map<String, String> params) {
        StringBuffer query = new StringBuffer();
        if (params == null) {
            return query;
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder turns '&' into %26 and '=' into %3D, so a key or value can't split
                // the query. Pairs follow the map's iteration order.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                // A null value gives just "key=".
                if (entry.getValue() != null) {
                    query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return query;
    }
}
