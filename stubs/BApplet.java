/* A stand-in for Processing alpha's BApplet, not the engine itself: the
   sketch's base class, a renderer drawing with Java2D onto an offscreen
   image, and a host that shows it in a window. It has only what curtain.java
   calls. */
import java.awt.*;
import java.awt.event.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.swing.*;

public class BApplet {
    int width, height, mouseX, mouseY;
    BufferedImage img;
    Graphics2D g;
    float fps = 60;
    Color stroke, fill; /* null: none */
    BFont font;
    BImage tex;
    ArrayList<float[]> shape = new ArrayList<float[]>();
    ArrayDeque<AffineTransform> stack = new ArrayDeque<AffineTransform>();

    void setup() { }
    void loop() { }
    void mousePressed() { }

    void size(int w, int h) {
	width = w; height = h;
	img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	g = img.createGraphics();
	g.setStroke(new BasicStroke(0)); /* one pixel wide at any scale */
    }
    void framerate(float f) { fps = f; }

    BImage loadImage(String name) {
	try {
	    return new BImage(ImageIO.read(BApplet.class.getResource("/" + name)));
	} catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /**
     * Only checks that the resource opens and returns an empty font, where Processing reads the
     * font's glyphs.
     */
    BFont loadFont(String name) {
	try {
	    BApplet.class.getResource("/" + name).openStream().close();
	} catch (IOException e) { throw new UncheckedIOException(e); }
	return new BFont();
    }
    void textFont(BFont f, float size) { font = f; }

    float random(float lo, float hi) {
	float r = lo + (float)Math.random() * (hi - lo);
	return r < hi ? r : Math.nextDown(hi); /* rounding may reach hi */
    }
    float sqrt(float a) { return (float)Math.sqrt(a); }

    void background(int gray) {
	g.setColor(new Color(gray, gray, gray));
	g.fillRect(0, 0, width, height);
    }
    void background(BImage b) { g.drawImage(b.img, 0, 0, null); }

    void push() { stack.push(g.getTransform()); }
    void pop() { g.setTransform(stack.pop()); }
    void scale(float s) { g.scale(s, s); }

    void stroke(int r, int gr, int b) { stroke = new Color(r, gr, b); }
    void fill(int r, int gr, int b) { fill = new Color(r, gr, b); }
    void noStroke() { stroke = null; }
    void noFill() { fill = null; }

    /* 65, TRIANGLE_STRIP, is the only kind the sketch draws */
    void beginShape(int kind) { shape.clear(); tex = null; }
    void texture(BImage t) { tex = t; }
    void vertex(float x, float y) { vertex(x, y, 0, 0, 0); }
    void vertex(float x, float y, float z, float u, float v) {
	shape.add(new float[] { x, y, u, v });
    }
    void endShape() {
	for (int i=2 ; i<shape.size() ; ++i) {
	    float[] a = shape.get(i-2), b = shape.get(i-1), c = shape.get(i);
	    Path2D.Float p = new Path2D.Float();
	    p.moveTo(a[0], a[1]); p.lineTo(b[0], b[1]); p.lineTo(c[0], c[1]);
	    p.closePath();
	    Color f = fill;
	    // Each triangle gets one flat color, read at the mean of its three u, v, where Processing
	    // maps the texture across the triangle.
	    if (tex != null) {
		f = new Color(tex.img.getRGB((int)((a[2] + b[2] + c[2]) / 3),
					     (int)((a[3] + b[3] + c[3]) / 3)));
	    }
	    draw(p, f);
	}
    }

    /* 3, centre and diameter, is the only mode the sketch sets, and the one ellipse() draws */
    void ellipseMode(int mode) { }
    void ellipse(float x, float y, float w, float h) {
	draw(new Ellipse2D.Float(x - w / 2, y - h / 2, w, h), fill);
    }
    void rect(float x, float y, float w, float h) {
	draw(new Rectangle2D.Float(x, y, w, h), fill);
    }
    void draw(Shape s, Color f) {
	if (f != null) { g.setColor(f); g.fill(s); }
	if (stroke != null) { g.setColor(stroke); g.draw(s); }
    }

    /* the host: starts the sketch named by args[0] and shows its frames;
       Swing calls loop(), the mouse listeners and paint on one thread */
    public static void main(String[] args) throws Exception {
	final BApplet a = (BApplet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
	a.setup();
	SwingUtilities.invokeLater(() -> {
	    JComponent view = new JComponent() {
		public void paintComponent(Graphics g) { g.drawImage(a.img, 0, 0, null); }
	    };
	    view.setPreferredSize(new Dimension(a.width, a.height));
	    MouseAdapter m = new MouseAdapter() {
		public void mouseMoved(MouseEvent e) { a.mouseX = e.getX(); a.mouseY = e.getY(); }
		public void mouseDragged(MouseEvent e) { mouseMoved(e); }
		public void mousePressed(MouseEvent e) { mouseMoved(e); a.mousePressed(); }
	    };
	    view.addMouseListener(m);
	    view.addMouseMotionListener(m);
	    JFrame f = new JFrame(args[0]);
	    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    f.setResizable(false);
	    f.add(view);
	    f.pack();
	    f.setVisible(true);
	    new Timer((int)(1000 / a.fps), e -> { a.loop(); view.repaint(); }).start();
	});
    }
}
