package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Resources from the class path, read as they are. Names without a leading '/' are taken from
 * the root as well (e.g. "rnd.png", "lz").
 */
final class ResourceLoader {

    static ResourceLoader instance = new ResourceLoader();

    private static String absolute(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    /** Throws (IOException) when the image is missing. */
    static Image loadImage(String name) throws IOException {
        return Image.createImage(absolute(name));
    }

    /** The whole resource; initSize is a buffer size hint (-1 = unknown). Null when missing. */
    byte[] read(String name, int initSize) {
        InputStream in = getClass().getResourceAsStream(absolute(name));
        if (in == null) {
            return null;
        }
        try {
            byte[] buf = new byte[initSize > 0 ? initSize : 4096];
            int len = 0;
            int n;
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] more = new byte[len * 2];
                    System.arraycopy(buf, 0, more, 0, len);
                    buf = more;
                }
            }
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The resource as UTF-8 text; null when missing. */
    String readText(String name) {
        byte[] data = read(name, -1);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** The resource's length in bytes; 0 when missing. */
    int size(String name) {
        byte[] data = read(name, -1);
        return data == null ? 0 : data.length;
    }
}
