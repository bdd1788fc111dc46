/*
 * Unit tests drive the curtain sketch headless: setup() runs before each test, loop() advances
 * frames and mousePressed() stands in for clicks, with results read as pixels from its offscreen
 * image. They check the fade-in, the cloth after it settles, cursor drawing, shooting and bullet
 * lifetime, and the Vec, MassPoint and bullet-pool helpers on their own.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;
import java.awt.image.BufferedImage;

/* drives the sketch as the host does, headless: setup(), loop() frames, the mouse */
public class curtainTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts from a fresh
     * sketch.
     */
    curtain c = new curtain();

    @Before public void start() { c.setup(); }

    void frames(int n) { for (int i=0 ; i<n ; ++i) c.loop(); }
    /**
     * getRGB returns ARGB, so masking off the alpha byte lets tests compare plain 0xRRGGBB values.
     */
    int pixel(int x, int y) { return c.img.getRGB(x, y) & 0xffffff; }

    @Test public void fadesInThenShowsBack() {
	assertEquals(256, c.width);
	assertEquals(350, c.height);
	frames(10);
	assertEquals(20 * 0x010101, pixel(128, 345));
	assertEquals(0x323232, pixel(0, 200));
	frames(120);
	assertEquals(c.back.img.getRGB(128, 345) & 0xffffff, pixel(128, 345));
    }

    @Test public void clothHangsPinned() {
	frames(500);
	for (int i=0 ; i<32 ; ++i) {
	    assertEquals(0, c.curtain.pos[i].pos.y, 0);
	    assertEquals(0, c.curtain.pos[i*32].pos.x, 0);
	    assertEquals(32, c.curtain.pos[i*32+31].pos.x, 0);
	    float y = c.curtain.pos[31*32+i].pos.y;
	    // Bottom-row points must hang below their rest height yet stay on screen once drawn at
	    // scale 8.
	    assertTrue(y > 31*31*0.002f + 10 && y * 8 < 350);
	}
	BufferedImage t = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
	// Each texel's gray level equals its row number, so brightness rises down the texture.
	for (int k=0 ; k<256*256 ; ++k) t.setRGB(k % 256, k / 256, k / 256 * 0x010101);
	c.curtain.curtain_image = new BImage(t);
	// Placing points on a flat unit grid makes each cloth cell span 8 pixels at scale 8.
	for (int k=0 ; k<32*32 ; ++k) c.curtain.pos[k].pos.set(k % 32, k / 32);
	c.push(); c.scale(8);
	c.curtain.draw();
	c.pop();
	assertTrue(pixel(129, 81) < pixel(134, 86)); /* texture rows run down each strip */
    }

    @Test public void cursorFollowsMouse() {
	c.mouseX = 128; c.mouseY = 320;
	frames(1);
	assertEquals(0xffffff, pixel(128, 322));
    }

    @Test public void clickShootsOnceFadedIn() {
	c.mouseX = 128; c.mouseY = 320;
	frames(127);
	c.mousePressed();
	assertEquals(0, c.bullets.used);
	frames(1);
	c.mousePressed();
	// Mouse (128, 320) divided by the scale of 8 gives the expected spawn point (16, 40).
	assertEquals(10, c.bullets.used);
	for (int i=0 ; i<10 ; ++i) {
	    assertEquals(16, c.bullets.units[i].pos.x, 0);
	    assertEquals(40, c.bullets.units[i].pos.y, 0);
	    assertTrue(c.bullets.units[i].vel.y < 0);
	}
	// The bullets still exist 101 frames after the shot and are gone on the 102nd.
	frames(101);
	assertEquals(10, c.bullets.used);
	frames(1);
	assertEquals(0, c.bullets.used);
    }

    @Test public void bulletPushesClothInReach() {
	curtain.MassPoint near = c.curtain.pos[31*32+16], far = c.curtain.pos[31*32];
	float y = near.pos.y;
	c.bullets.put(c.new Vec(16, y + 1), c.new Vec(0, -1));
	c.bullets.draw();
	assertTrue(near.pos.y < y);
	assertEquals(y, far.pos.y, 0);
	assertTrue(c.bullets.units[0].vel.y > -1);
    }

    @Test public void adjustMaxPullsBackOnlyLongLinks() {
	curtain.Vec a = c.new Vec(0, 0), b = c.new Vec(2, 0);
	// Distance 2 is under the limit 3, so nothing moves; at distance 5 the excess of 2 is split
	// 0.25 to a (0.5) and 0.75 to b (5 − 1.5 = 3.5).
	a.adjustMax(b, 3, 0.25f, 0.75f);
	assertEquals(0, a.x, 0);
	assertEquals(2, b.x, 0);
	b.x = 5;
	a.adjustMax(b, 3, 0.25f, 0.75f);
	assertEquals(0.5f, a.x, 1e-6);
	assertEquals(3.5f, b.x, 1e-6);
    }

    @Test public void massPointCarriesOnDampedStep() {
	curtain.MassPoint m = c.new MassPoint(c.new Vec(1, 1));
	m.pos.set(2, 3);
	// Velocity is pos minus prev, (1, 2); half of it is added to give (2.5, 4), and prev takes the
	// old pos.
	m.update(0.5f);
	assertEquals(2.5f, m.pos.x, 1e-6);
	assertEquals(4, m.pos.y, 1e-6);
	assertEquals(2, m.prev.x, 0);
    }

    @Test public void bulletPool() {
	for (int i=0 ; i<3 ; ++i) {
	    c.bullets.put(c.new Vec(i, 0), c.new Vec(0, 0));
	}
	// Erasing slot 0 is expected to move the last unit, at x = 2, into it.
	c.bullets.erase(0);
	assertEquals(2, c.bullets.used);
	assertEquals(2, c.bullets.units[0].pos.x, 0);
	for (int i=0 ; i<3000 ; ++i) {
	    c.bullets.put(c.new Vec(0, 0), c.new Vec(0, 0));
	}
	assertEquals(2048, c.bullets.used);
    }
}
