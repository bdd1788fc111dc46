/**
 * Simulates a hanging cloth as a 32 by 32 grid of Verlet mass points joined by links that only
 * resist stretching, drawn each frame as a textured mesh. Clicking spawns bullets that collide
 * with the cloth. setup builds the Curtain and the Bullets pool. Each loop frame fades the
 * background in, scales drawing by ssc, updates and draws the curtain, draws a cursor triangle,
 * then moves and draws the bullets. Bullets reads the curtain field directly for collisions, so
 * the curtain must exist before bullets are drawn.
 */
public class curtain extends BApplet {
    Bullets bullets;
    Curtain curtain;
    BImage back;
    int count = 0;
    /**
     * Ratio between screen pixels and simulation units; mouse coordinates are divided by it so a
     * click lands in curtain space, e.g. pixel 128 becomes 16.
     */
    float ssc = 8;
    
    void setup() {
	size(256, 350);
	back = loadImage("back.jpg");
	curtain = new Curtain();
	bullets = new Bullets();
	textFont(loadFont("Futura-ExBlack.vlw.gz"), 20);
	framerate(50);
    }
    
    /**
     * Spawns ten bullets at one point, each with a sideways drift in -0.5..0.5 and an upward speed
     * between 2 and 3 units per frame; put drops any that exceed the pool.
     */
    void gene(float x, float y) {
	for (int i=0 ; i<10 ; ++i) {
	    bullets.put(new Vec(x, y),
			new Vec(random(-0.5f, 0.5f), random(-3, -2)));
	}
    }
    
    void mousePressed() {
	// Clicks are ignored during the fade-in, while count is below 255.
	if (count < 255) {
	    return;
	}
	gene(mouseX/ssc, mouseY/ssc);
    }
    
    void loop() {
	// count grows by two per frame, so the grey fade runs through values 2 to 254 over 127 frames
	// before the image background takes over.
	count += 2;
	if (count < 255) {
	    background(count);
	} else {
	    background(back);
	}

	// Drawing between push and pop is in simulation units scaled by ssc; the border rectangle
	// after pop is in pixels.
	push();
	    scale(ssc);
	
	    curtain.update();
	    curtain.draw();
	
	stroke(0, 0, 0);
	fill(255, 255, 255);
	// Cursor triangle about two units wide, placed at the mouse position in simulation units.
	beginShape(65);
	vertex(mouseX/ssc, mouseY/ssc - 1);
	vertex(mouseX/ssc - 1, mouseY/ssc + 1);
	vertex(mouseX/ssc + 1, mouseY/ssc + 1);
	endShape();
	
	    bullets.draw(); // draw lots of bullets
	pop();
	
	stroke(50, 50, 50);
	noFill();
	rect(0, 0, width - 1, height - 1);
    }
    
    class Vec {
	float x, y;
	Vec set(float x, float y) { this.x = x; this.y = y; return this; }
	
	float length() { return sqrt(x * x + y * y); }
	float distance(Vec d) { float sx = x - d.x;
                                float sy = y - d.y;
                                return sqrt(sx * sx + sy * sy); }
	void  normalize()  { float l = length(); x /= l; y /= l; }
    	Vec   add(Vec d1, Vec d2) { x = d1.x + d2.x; y = d1.y + d2.y; return this; }
	Vec   add(Vec d) { x += d.x; y += d.y; return this; }
	Vec   sub(Vec d1, Vec d2) { x = d1.x - d2.x; y = d1.y - d2.y; return this; }
	Vec   sub(Vec d) { x -= d.x; y -= d.y; return this; }
        Vec   mul(Vec d1, float f) { x = d1.x * f; y = d1.y * f; return this; }
        Vec   mul(float f) { x *= f; y *= f; return this; }
        Vec   div(Vec d1, float f) { x = d1.x / f; y = d1.y / f; return this; }
	Vec   div(float f) { x /= f; y /= f; return this; }
	Vec   dup() { return new Vec(x, y); }
	Vec   assign(Vec v) { x = v.x; y = v.y; return this; }
	
	/**
	 * Moves both points along their joining line by half the length error each, so their distance
	 * becomes len; e.g. points 3 apart with len 2 each move 0.5 inward. Coincident points are left
	 * as they are, since no direction exists.
	 */
	void adjust(Vec b, float len) {
	    Vec d = new Vec().sub(b, this);
	    float l = d.length();
	    float diff = len - l;
	    if (l == 0) return;
	    d.div(l);
	    d.mul(diff * 0.5f);
	    this.sub(d);
	    b.add(d);
	}
    
	/**
	 * Weighted form: this moves by diff*w and b by diff*bw along the unit direction, so when w+bw
	 * is 1 the distance reaches len exactly.
	 */
	void adjust(Vec b, float len, float w, float bw) {
	    Vec d = new Vec().sub(b, this);
	    float l = d.length();
	    float diff = len - l;
	    if (l == 0) return;
	    d.div(l);
	    Vec dd = d.dup();
	    dd.mul(diff * bw);
	    d.mul(diff * w);
	    this.sub(d);
	    b.add(dd);
	}
	/**
	 * Acts only when the points are farther apart than len, pulling them back toward len; closer
	 * points stay put, so the link behaves like a rope rather than a rod.
	 */
	void adjustMax(Vec b, float len, float w, float bw) {
	    Vec d = new Vec().sub(b, this);
	    float l = d.length();
	    float diff = len - l;
	    if (l < len) return;
	    d.div(l);
	    Vec dd = d.dup();
	    dd.mul(diff * bw);
	    d.mul(diff * w);
	    this.sub(d);
	    b.add(dd);
	}

	/**
	 * Linear blend: t of 0 gives a, t of 1 gives b.
	 */
	void interp(Vec a, Vec b, float t) {
	    float t1 = 1 - t;
	    x = a.x * t1 + b.x * t;
	    y = a.y * t1 + b.y * t;
	}
    
	void interp(Vec b, float t) {
	    float t1 = 1 - t;
	    x = x * t1 + b.x * t;
	    y = y * t1 + b.y * t;
	}
	
	Vec() { x = 0; y = 0; }
	Vec(float x, float y) { this.x = x; this.y = y; } 
    }
    
    /**************************************************/
    
    /* a point of a mass */
    class MassPoint {
	Vec pos, prev, vel;
	float weight;
	
	void trans(Vec t) {
	    this.pos.add(t); this.prev.add(t);
	}
	/**
	 * Verlet step: velocity is the position change since the last step, damped by attenuate and
	 * added again; prev must be copied before pos moves.
	 */
	void update(float attenuate) {
	    vel.sub(pos, prev);
	    prev.assign(pos);
	    vel.mul(attenuate);
	    pos.add(vel);
	}
	void update() {
	    vel.sub(pos, prev);
	    prev.assign(pos);
	    vel.mul(0.99f);
	    pos.add(vel);
	}
	void adjust(MassPoint b, float len) {
	    pos.adjust(b.pos, len);
	}
	void adjust(MassPoint b, float len, float w, float bw) {
	    pos.adjust(b.pos, len, w, bw);
	}
	void adjustMax(MassPoint b, float len, float w, float bw) {
	    pos.adjustMax(b.pos, len, w, bw);
	}

	MassPoint() { } /* skeleton */
	MassPoint(Vec pos) {
	    this.pos = new Vec(); this.prev = new Vec(); this.vel = new Vec();
	    this.pos.assign(pos);
	    this.prev.assign(pos);
	    this.vel.set(0, 0);
	    this.weight = 1;
	}
	/**
	 * prev is set one vel behind pos so the first update carries the given velocity.
	 */
	MassPoint(Vec pos, Vec vel) {
	    this.pos = new Vec(); this.prev = new Vec(); this.vel = new Vec();
	    this.pos.assign(pos);
	    this.prev.sub(this.pos, vel);
	    this.vel.sub(this.pos, this.prev);
	    this.weight = 1;
	}
    }
    
    /* a link between two point mass */
    class MassPointLink {
	MassPoint first, second;
	float distance;
	/**
	 * The lighter point moves more: first moves by second's share of the total weight and second
	 * by first's; with equal weights each closes half the gap.
	 */
	void adjust() {
	    float all = first.weight + second.weight;
	    first.adjust(second, distance, second.weight/all, first.weight/all);
	}
	void adjust(float mul) {
	    float all = first.weight + second.weight;
	    first.adjust(second, distance * mul, second.weight/all, first.weight/all);
	}
	void adjustMax() {
	    float all = first.weight + second.weight;
	    first.adjustMax(second, distance, second.weight/all, first.weight/all);
	}
	MassPointLink() { } /* skeleton */
	MassPointLink(MassPoint first, MassPoint second) {
	    this.first = first; this.second = second; distance = this.first.pos.distance(this.second.pos);
	}
	MassPointLink(MassPoint first, MassPoint second, float distance) {
	    this.first = first; this.second = second; this.distance = distance;
	}
    }
    
    /* a strip of mass points */
    class Curtain {
	/**
	 * Must run before the constructor sizes the arrays from WIDTH and HEIGHT.
	 */
	final private void init() {
	    WIDTH = 32; HEIGHT = 32;
     }

	int WIDTH, HEIGHT; /* i*WIDTH+j */
    	MassPoint pos[];
	MassPointLink links[];
	int link_size;
	BImage curtain_image;

	/**
	 * Links are constrained first, then points are integrated with 0.99 damping and 0.02 gravity.
	 * Next the top row is pinned at y 0 and the side columns at x 0 and WIDTH. Finally 28 points
	 * (rows 4 to 28 step 4, columns 4, 12, 20, 28) are lifted by 0.5 to gather the cloth.
	 */
	void update() {
	    for (int i=0 ; i<link_size ; ++i) {
		links[i].adjustMax();
	    }
	    for (int i = 0 ; i < pos.length ; ++i) {
		pos[i].update(0.99f);
    		pos[i].pos.y += 0.02f;
	    }
	    for (int i=0 ; i<WIDTH ; ++i) {
		pos[i].pos.y = 0;
		pos[i].pos.x = i;
	    }
	    for (int i=0 ; i<HEIGHT ; ++i) {
		pos[i*WIDTH].pos.x = 0;
		pos[i*WIDTH+WIDTH-1].pos.x = WIDTH;
	    }
	    for (int i=4 ; i<=28 ; i+=4) {
		for (int j=4 ; j<=28 ; j+=8) {
		    pos[i*WIDTH + j].pos.y -= 0.5f;
    		}
	    }
    	}
	/**
	 * Each pair of adjacent rows becomes one shape of kind 65, with vertices alternating between
	 * row i and row i+1; texture coordinates are grid indices times 8.
	 */
	void draw() {
	    float size = 8;
	    noStroke();
	    fill(255, 255, 255);
    	    for (int i = 0; i < HEIGHT-1 ; i++) {
	    	beginShape(65);
	    	texture(curtain_image);
	    	int idx = i*WIDTH;
	    	for (int j = 0 ; j < WIDTH ; j++) {
		    vertex(pos[idx+j].pos.x, pos[idx+j].pos.y, 0,
			    j*size, i*size);
		    vertex(pos[idx+j+WIDTH].pos.x, pos[idx+j+WIDTH].pos.y, 0,
			    j*size, (i+1)*size);
	    	}
    	    	endShape();
	    }
	}
	/**
	 * Points start on an integer grid; row i, column j is at index i*WIDTH+j.
	 */
	Curtain() {
	    init();
	    pos = new MassPoint[WIDTH*HEIGHT];
	    for (int i=0 ; i<HEIGHT ; ++i) {
		for (int j=0 ; j<WIDTH ; ++j) {
		    pos[i*WIDTH + j] = new MassPoint(new Vec(j, i));
		}
	    }
	    
	    /* build the links */
	    links = new MassPointLink[(WIDTH-1)*(HEIGHT-1)*2*2];
	    // Each cell adds links along its top, left, right and bottom edges, so interior edges are
	    // linked twice and the array holds 31*31*4 = 3844 entries.
	    for (int i=0 ; i<HEIGHT-1 ; ++i) {
		for (int j=0 ; j<WIDTH-1 ; ++j) {
		    links[link_size++] = new MassPointLink(pos[i*WIDTH + j],
    		    	    pos[i*WIDTH + j+1]);
		    links[link_size++] = new MassPointLink(pos[i*WIDTH + j],
    		    	    pos[i*WIDTH + j+WIDTH]);
		    links[link_size++] = new MassPointLink(pos[i*WIDTH + j+1],
    		    	    pos[i*WIDTH + j+1+WIDTH]);
		    links[link_size++] = new MassPointLink(pos[i*WIDTH + j+WIDTH],
    		    	    pos[i*WIDTH + j+1+WIDTH]);
		}
	    }
	    
	    /* shuffle the links */
	    for (int i=0 ; i<link_size ; ++i) {
		// Fisher-Yates shuffle: link i swaps with a random index from i to link_size-1, so update
		// does not relax links in row order.
		MassPointLink tmp = links[i];
		int to = (int)random(i, link_size);
		links[i] = links[to];
		links[to] = tmp;
	    }
	    for (int i=0 ; i<link_size ; ++i) {
		// Rest lengths grow by 20%, so links start slack and adjustMax ignores them until the
		// cloth stretches that far.
		links[i].distance *= 1.2f;
	    }

	    for (int i=0 ; i<HEIGHT ; ++i) {
		for (int j=0 ; j<WIDTH ; ++j) {
			// Rows start sagging by i squared times 0.002, e.g. row 31 starts at 1.922; prev
			// equals pos, so nothing starts with velocity.
			pos[i*WIDTH+j].prev.y = pos[i*WIDTH+j].pos.y = i*i*0.002f;
		}
	    }

	    curtain_image = loadImage("curtain.jpg");
	}
    }
		    
    /* a pool of bullets */
    class Bullets {
	class Unit {
	    Vec pos, vel;
	    int life;
	    Unit() { pos = new Vec(0, 0); vel=new Vec(0, 0); life=200; }
	};
	Unit units[];
	int used;
	/**
	 * Fills the next slot of the preallocated pool; units below used are live. When the pool is
	 * full, the bullet is dropped.
	 */
	void put(Vec pos, Vec vel) {
	    if (used == units.length) return;
	    Unit u = units[used];
	    u.pos.x = pos.x; u.pos.y = pos.y;
	    u.vel.x = vel.x; u.vel.y = vel.y;
	    u.life = 100;
	    
	    used++;
	}
	/**
	 * Swaps the dead unit to the end of the live range and shrinks it, so order is not kept.
	 */
	void erase(int what) {
	    if (used <= 1) { used = 0; return;	}
	    Unit tmp = units[what];
	    units[what] = units[used-1];
	    units[used-1] = tmp;
	    used--;
    	}
	void draw() {
	    fill(0, 0, 0);
	    noStroke();
	    ellipseMode(3);
	    
	    for (int i=0 ; i<used ; ++i) {
		Unit u = units[i];
		u.pos.x += u.vel.x; u.pos.y += u.vel.y;
	    
		// Size shrinks linearly over the last ten frames of life.
		float sz = u.life > 10 ? 1f : u.life * 0.1f;
		ellipse (u.pos.x, u.pos.y, sz, sz);
	   
		// Post-decrement erases a unit once life drops below zero, after about 101 frames; i--
		// makes the unit swapped into slot i run next.
		if( u.life-- < 0){
		    erase(i);
		    i--;
		}
	    
		// Every curtain point within distance 2 (squared 4) of the bullet is pushed by 2% of their
		// relative velocity, and the bullet's velocity takes 5% of it the other way.
		for (int j=0 ; j<curtain.HEIGHT; ++j) {
		    for (int k=0 ; k<curtain.WIDTH; ++k) {
			/* collision */
			float dx = curtain.pos[j*curtain.WIDTH+k].pos.x - u.pos.x;
			float dy = curtain.pos[j*curtain.WIDTH+k].pos.y - u.pos.y;
			float len = dx * dx + dy * dy;
			if( len < 2 * 2 ){
			    float wx = curtain.pos[j*curtain.WIDTH+k].vel.x - u.vel.x;
			    float wy = curtain.pos[j*curtain.WIDTH+k].vel.y - u.vel.y;
			    	curtain.pos[j*curtain.WIDTH+k].pos.x -= wx * 0.02f;
			    	curtain.pos[j*curtain.WIDTH+k].pos.y -= wy * 0.02f;
			    	u.vel.x += wx * 0.05f;
			    	u.vel.y += wy * 0.05f;
		    	}
		    }
		}
	    }
    	}

	/**
	 * Pool of 2048 units allocated once and reused.
	 */
	final private void init() { units = new Unit[2048]; used = 0; }

	Bullets() {
	    init();
	    for (int i=0 ; i<units.length ; ++i) {
		units[i] = new Unit();
	    }
	}
    };
}
