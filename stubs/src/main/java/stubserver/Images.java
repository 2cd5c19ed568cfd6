// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.RenderingHints;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/** Small solid-colour PNGs drawn with java.awt (headless): image files by name (with the name on them) and base64
 * pictures by colour. */
final class Images {
    private static final Map<String, byte[]> CACHE = new HashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    /** A 96×96 PNG in the colour that belongs to {@code name} (same name, same colour). */
    static synchronized byte[] pngForName(String name) {
        return CACHE.computeIfAbsent("name:" + name, k -> png(colorOf(name), 96, 96, name.toUpperCase()));
    }

    /** Plain base64 (no prefix) of a 64×64 PNG of the colour {@code #rrggbb}; a name colour when it does not parse. */
    static synchronized String base64ForColor(String color) {
        Color c;
        try {
            c = Color.decode(color.trim());
        } catch (RuntimeException e) {
            c = colorOf(color);
        }
        final Color fill = c;
        return Base64.getEncoder().encodeToString(CACHE.computeIfAbsent("color:" + color, k -> png(fill, 64, 64, null)));
    }

    private static Color colorOf(String name) {
        float hue = ((name.hashCode() & 0x7fffffff) % 360) / 360f;
        return Color.getHSBColor(hue, 0.55f, 0.85f);
    }

    /** A solid picture; {@code label}, when given, is written across it so that the images tell what they are. */
    private static byte[] png(Color color, int width, int height, String label) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        if (label != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int size = 28;
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            while (size > 8 && g.getFontMetrics().stringWidth(label) > width - 8) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
            }
            FontMetrics m = g.getFontMetrics();
            g.drawString(label, (width - m.stringWidth(label)) / 2, (height + m.getAscent() - m.getDescent()) / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
