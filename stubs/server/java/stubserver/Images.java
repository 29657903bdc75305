// Placeholder pictures for the stand-in servers (stubserver.News, Sports, Wikipedia): a PNG or JPEG of
// the asked size in one colour taken from a name, with a lighter band across the middle, made with the
// JDK's ImageIO. The same name always gives the same picture.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    /** "png" or "jpeg" bytes of a width x height picture coloured after name. */
    static byte[] picture(String name, String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(hue, .55f, .45f)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(Color.HSBtoRGB(hue, .35f, .75f)));
        g.fillRect(0, height * 2 / 5, width, Math.max(1, height / 5));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) throw new IOException("No ImageIO writer for " + format);
        return out.toByteArray();
    }

    /** Answers a picture, PNG or JPEG after the path's extension. */
    static void send(HttpExchange exchange, String path, int width, int height) throws IOException {
        boolean png = path.toLowerCase().endsWith(".png");
        StubServer.send(exchange, 200, png ? "image/png" : "image/jpeg", picture(path, png ? "png" : "jpeg", width, height));
    }
}
