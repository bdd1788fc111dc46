/* A stand-in for Processing alpha's BImage, not the engine itself:
   an image that loadImage() reads, for background() and texture(). */
import java.awt.image.BufferedImage;

public class BImage {
    BufferedImage img;

    BImage(BufferedImage img) { this.img = img; }
}
