/*
 * MakeResources: writes the game's packed placeholder resources.
 *
 * Run from the project root with JDK 17 (no dependencies):
 *     java src/tools/MakeResources.java src/main/resources
 *
 * It writes two files into the given folder:
 *   a  the index ResourceLoader reads (big-endian): names (every name is the file "b" with a pos and
 *      an exact len; len 0 = no data), 59 resources {type, extras, name, extra names}, 1 group name.
 *   b  the data: every resource is a slice of it, extras right after their main entry.
 * Resources: 0-1 blank PNGs (raw); 2-13 level data (raw, segment format); 14,15,18,19,21-26 empty
 * raw; 16/17/20 sprite sets (-3) defining sprite 0, sprite 1 and sprites 2..212 over one blank PNG
 * each (icon slots 0, 1, 2); 27/28 string tables (-4, one English column) for ids 0-1 and 2-179;
 * 29-34 sounds (-5, empty main, one MIDI extra); 35-48 menu definitions (raw UTF-8 text);
 * 49-58 JSR-184 (.m3g) scenes (type -1). The group list slice holds two empty lists.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.Adler32;
import javax.imageio.ImageIO;

public class MakeResources {

	static ByteArrayOutputStream data = new ByteArrayOutputStream();
	static List<int[]> names = new ArrayList<>();	// {pos, len} of file "b"
	static int[] type = new int[59], main = new int[59];
	static int[][] extras = new int[59][];

	/** Appends bytes to "b" and returns a name id for them; empty data shares name 0 (pos 0, len 0). */
	static int slice(byte[] d) {
		if (d.length == 0) return 0;
		names.add(new int[] {data.size(), d.length});
		data.write(d, 0, d.length);
		return names.size() - 1;
	}

	static void res(int id, int t, byte[] m, byte[]... ex) {
		type[id] = t;
		main[id] = slice(m);
		extras[id] = new int[ex.length];
		for (int i = 0; i < ex.length; i++) extras[id][i] = slice(ex[i]);
	}

	interface Body { void write(DataOutputStream o) throws IOException; }

	/** Big-endian bytes. */
	static byte[] be(Body b) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		b.write(new DataOutputStream(bo));
		return bo.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		Files.createDirectories(dir);
		names.add(new int[] {0, 0});
		int groups = slice(be(o -> { o.writeShort(2); o.writeShort(0); o.writeShort(0); }));
		byte[] none = new byte[0];

		res(0, 0, png(8, 8));
		res(1, 0, png(8, 8));
		int[] levelRes = {2, 3, 4, 11, 5, 6, 7, 12, 8, 9, 10, 13};
		for (int l = 0; l < 12; l++) res(levelRes[l], 0, level(l));
		for (int id : new int[] {14, 15, 18, 19, 21, 22, 23, 24, 25, 26}) res(id, 0, none);
		res(16, -3, sprites(0, 0, 0), png(160, 40));
		res(17, -3, sprites(1, 1, 1), png(160, 40));
		res(20, -3, sprites(2, 212, 2), png(240, 160));
		String[] s = strings();
		res(27, -4, table(s, 0, 2));
		res(28, -4, table(s, 2, 180));
		int[][] tunes = {{0, 60, 64, 67, 72, 67, 64}, {30, 57, 57, 60, 62, 57, 57, 64, 62}, {29, 52, 55, 57, 58, 57, 55},
				{4, 65, 69, 72, 69}, {56, 60, 64, 67, 72}, {0, 67, 64, 60, 55}};
		for (int i = 0; i < 6; i++) res(29 + i, -5, none, midi(tunes[i]));
		String[] menus = menus();
		for (int i = 0; i < 14; i++) res(35 + i, 0, menus[i].getBytes("UTF-8"));
		for (int id = 49; id <= 58; id++) res(id, -1, scene(id));

		byte[] index = be(o -> {
			o.writeShort(names.size());
			for (int[] n : names) { o.writeUTF("b"); o.writeInt(n[0]); o.writeInt(n[1]); }
			o.writeShort(59);
			for (int id = 0; id < 59; id++) {
				o.writeByte(type[id]); o.writeByte(extras[id].length); o.writeShort(main[id]);
				for (int e : extras[id]) o.writeShort(e);
			}
			o.writeShort(1);
			o.writeShort(groups);
		});
		Files.write(dir.resolve("a"), index);
		Files.write(dir.resolve("b"), data.toByteArray());
		System.out.println("a: " + index.length + " bytes, b: " + data.size() + " bytes, " + names.size() + " names");
	}

	// ---- images, sprites, strings, sounds, menus ----

	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", bo);
		return bo.toByteArray();
	}

	/** Sprite size {w, h, anchorX, anchorY} as the layout code reads it. */
	static int[] size(int id) {
		if (id <= 1) return new int[] {160, 40, 80, 0};						// logos
		if (id == 14 || id >= 46 && id <= 88) return new int[] {200, 160, 100, 0};	// pictures, overlays
		if (id >= 20 && id <= 35 || id == 37 || id == 93 || id >= 185 && id <= 188) return new int[] {5, 5, 0, 0};
		if (id == 89) return new int[] {9, 6, 4, 6};						// down arrow
		if (id == 91) return new int[] {9, 6, 4, 0};						// up arrow
		if (id == 90) return new int[] {12, 9, 0, 0};						// soft-key arrow
		if (id == 92) return new int[] {200, 4, 100, 0};					// menu ornament
		if (id == 94) return new int[] {12, 12, 0, 0};						// background tile
		if (id == 95) return new int[] {240, 31, 0, 0};						// header bar
		if (id >= 112 && id <= 123) return new int[] {11, 14, 0, 0};		// digits, "$"
		if (id >= 126 && id <= 141) return new int[] {24, 24, 0, 0};		// portraits
		if (id >= 201 && id <= 204) return new int[] {29, 17, 14, 8};		// shop part icons
		if (id >= 205) return new int[] {19, 11, 9, 5};						// tuning part icons
		return new int[] {8, 8, 0, 0};
	}

	/** A -3 set: pieces first..last, all kind 0 in 2-byte mode, over the one image in icon slot "slot". */
	static byte[] sprites(int first, int last, int slot) throws IOException {
		int n = last - first + 1;
		return be(o -> {
			o.writeByte(1); o.writeShort(slot); o.writeShort(n); o.writeShort(n * 15);
			o.writeShort(n); o.writeShort(first);
			for (int i = 0; i < n; i++) { o.writeShort(first + i); o.writeShort(i * 15); }
			for (int id = first; id <= last; id++) {
				int[] z = size(id);
				o.writeByte(4);
				for (int v : new int[] {z[0], z[1], z[2], z[3], 0, 0}) o.writeShort(v);
				o.writeShort(slot);
			}
		});
	}

	/** A -4 table with one column holding strings [from, to). */
	static byte[] table(String[] s, int from, int to) throws IOException {
		byte[] col = be(o -> { for (int i = from; i < to; i++) o.writeUTF(s[i]); });
		return be(o -> {
			o.writeByte(1); o.writeShort(to - from); o.writeShort(from);
			o.writeInt(0); o.writeInt(col.length); o.write(col);
		});
	}

	static String[] str = new String[180];

	static void set(int first, String... t) { for (int i = 0; i < t.length; i++) str[first + i] = t[i]; }

	static String[] strings() {
		set(0, "", "en", "Continue", "Career", "Select", "Exit", "Back", "Menu", "Yes", "No",
			"Quick race", "Time trial", "Options", "More games", "Help", "About", "Best times", "Exit",
			"New career", "Continue quick race", "Best race score", "Best drift", "Continue time trial",
			"Reset progress", "Clear best times", "Enable sound?", "Quit the game?",
			"A saved career exists. Start a new one?", "Delete all progress?", "Clear all best times?",
			"Sound: on", "Sound: off", "Camera: near", "Camera: far",
			"Left/right or 4/6 steer, down or 8 brakes, fire or 5 drifts, up or 2 fires a nitro. The right soft key pauses.",
			"A 3D racing game for MIDP 2.0 phones.", "A 3D racing game",
			"More games are waiting on our site.", "Open the more games page?");
		set(40, "Version %1", "Garage");
		set(46, "Continue");
		set(48, "Car C", "Car A", "Car B");
		String[] parts = {"engine", "tyres", "brakes", "body kit"};
		for (int p = 0; p < 4; p++)		// upgradeConfirmIds[part][current level] = 51 + 4 * part + level
			for (int l = 0; l < 4; l++) str[51 + 4 * p + l] = "Upgrade " + parts[p] + " to level " + (l + 1) + " for $%1?";
		set(67, "Pick the car you want to race.", "Welcome to the garage.", "Engine", "Tyres", "Brakes", "Body kit",
			"Buy", "Cancel", "Already at the maximum level.", "Not enough money.", "Choose car",
			"You did not win. Try again!", "Rivals", "Results", "Chapter 1", "Chapter 2", "Chapter 3", "Champion!",
			"Time trial: pick a track", "Quick race: pick a track", "Run 1", "Run 2", "You", "Mechanic");
		for (int i = 0; i < 12; i++) { str[91 + i] = "Rival " + (i + 1); str[144 + i] = "Track " + (i + 1); }
		set(103, "Organizer", "Sponsor", "New parts are available.", "More new parts are available.",
			"Buy upgrades with your prize money.", "Nice first race. Spend your prize money on upgrades.",
			"Rival 1: a careful beginner.", "Rival 2: quick on the straights.", "Rival 3: brakes very late.",
			"You beat me this time. It will not happen again.", "The next chapter has faster rivals.",
			"Welcome to chapter 2. The tracks get tighter.", "I am ready for them.", "New parts are in the shop.",
			"Rival 5: never gives up.", "Rival 6: drifts through every corner.", "Rival 7: fast and steady.",
			"You beat the chapter 2 champion!", "Chapter 3 is the last one.", "Let's finish this.");
		set(124, "You won the race!", "The final chapter starts now.", "We will sponsor you if you keep winning.",
			"Use the sponsor money well.", "Rival 9: has the best engine.", "Two races left before the final.",
			"I will not stop now.", "Rival 10: hard to pass.", "Rival 11: a clean racer.",
			"So you made it to the final.", "And I will win it.", "We will see on the track.",
			"See you at the finish line.", "Rival 4: the chapter 1 champion.", "Rival 8: the chapter 2 champion.",
			"Rival 12: the reigning champion.", "Congratulations, champion!", "The bonus car is yours.",
			"You won the race! Well done.");
		set(156, "Locked", "Available after the next race.");
		set(159, "Set a time.", "Now beat it.", "First time recorded.", "Quick race prizes are halved.",
			"Start from the base tuning? No loads your saved tuning.", "These are your rivals.");
		set(166, "Bonus car", "Beat him to win.", "Tip: upgrade your car.");
		set(170, "Each car is different.", "Not bad!", "Nice driving!", "You are quick!", "Good move!",
			"Out of my way!", "Too slow!", "Catch me if you can!", "Move over!", "See you at the finish!");
		for (int i = 0; i < 180; i++) if (str[i] == null) str[i] = "[" + i + "]";
		return str;
	}

	/** A format 0 Standard MIDI File: program change, then eighth notes, then end of track. */
	static byte[] midi(int[] t) throws IOException {
		byte[] trk = be(o -> {
			o.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) t[0]});
			for (int i = 1; i < t.length; i++) o.write(new byte[] {0, (byte) 0x90, (byte) t[i], 100, 48, (byte) 0x80, (byte) t[i], 0});
			o.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		});
		return be(o -> {
			o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
			o.writeBytes("MTrk"); o.writeInt(trk.length); o.write(trk);
		});
	}

	/** Menus 35..48: "title back left right", then "stringId action" per item; actions eN, mN or -. */
	static String[] menus() {
		StringBuilder levels = new StringBuilder("-1 m35 -1 -1");
		for (int i = 144; i <= 155; i++) levels.append("|").append(i).append(" e9");
		String[] m = {"-1 m41 -1 -1|2 e28|3 e24|10 e20|11 e19|12 m39|13 m46|14 e14|15 e29|16 m48|17 m41",
			"-1 m39 -1 -1|29 e23", "3 m35 -1 -1|2 e22|22 e13|19 e12|18 e25", "",
			"12 m35 -1 -1|23 m42|24 m36|33 e18|30 e0", "-1 m37 -1 -1|27 e21", "-1 m35 -1 -1|26 e7",
			"-1 m39 -1 -1|28 e11", "-1 e5 8 9|25 e4", "14 m35 -1 -1|34 -", "15 m35 -1 -1|40 -|35 -",
			"13 m35 -1 -1|37 -|38 -", levels.toString(), "16 m35 -1 -1"};
		for (int i = 0; i < m.length; i++) m[i] = m[i].replace('|', '\n');
		return m;
	}

	// ---- levels ----

	/** Corner polygons of the twelve tracks (x, y pairs), by level index. */
	static final int[][] SHAPES = {
		{0, 0, 1000, 0, 1000, 400, 0, 400},											// 0 rectangle
		{0, 0, 1200, 0, 1200, 500, 0, 500},											// 1 wide rectangle
		{0, 0, 1000, 0, 1000, 350, 400, 350, 400, 800, 0, 800},						// 2 L
		{0, 0, 800, 0, 800, 700, 0, 700},												// 3 square
		{0, 0, 900, 0, 900, 600, 600, 600, 600, 300, 300, 300, 300, 600, 0, 600},		// 4 U
		{0, 0, 1000, 0, 1000, 300, 700, 300, 700, 650, 300, 650, 300, 300, 0, 300},	// 5 T
		{0, 0, 1400, 0, 1400, 300, 0, 300},											// 6 long oval
		{200, 0, 900, 0, 1100, 200, 1100, 500, 900, 700, 200, 700, 0, 500, 0, 200},	// 7 octagon
		{0, 0, 600, 0, 600, 300, 1000, 300, 1000, 700, 400, 700, 400, 400, 0, 400},	// 8 steps
		{0, 0, 1000, 0, 1000, 800, 600, 800, 600, 350, 0, 350},						// 9 mirrored L
		{0, 0, 850, 0, 850, 650, 0, 650, 0, 430, 450, 430, 450, 220, 0, 220},			// 10 C
		{300, 0, 600, 0, 600, 300, 900, 300, 900, 600, 600, 600, 600, 900, 300, 900,	// 11 cross
			300, 600, 0, 600, 0, 300, 300, 300}};

	static double[] unit(double[] a, double[] b) {
		double dx = b[0] - a[0], dy = b[1] - a[1], l = Math.hypot(dx, dy);
		return new double[] {dx / l, dy / l};
	}

	/** Point p[j] moved by w along the left miter of the closed polyline p (w < 0: right side). */
	static double[] offset(double[][] p, int j, double w) {
		int n = p.length;
		double[] a = unit(p[(j + n - 1) % n], p[j]), b = unit(p[j], p[(j + 1) % n]);
		double mx = -a[1] - b[1], my = a[0] + b[0], l = Math.hypot(mx, my);
		mx /= l; my /= l;
		double k = w / (mx * -a[1] + my * a[0]);
		return new double[] {p[j][0] + mx * k, p[j][1] + my * k};
	}

	static void grid(DataOutputStream o, int type, double[][] rows) throws IOException {
		o.writeByte(type); o.writeShort(rows.length); o.writeShort(rows[0].length);
		for (double[] r : rows) for (double v : r) o.writeShort((int) Math.round(v));
	}

	/** Level l: centre line, walls, racing line, grid, limits, AI rows, signs, mode. */
	static byte[] level(int l) throws IOException {
		int[] s = SHAPES[l];
		int n = s.length / 2;
		double[][] c = new double[n][];
		double area = 0, minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
		for (int i = 0; i < n; i++) {
			c[i] = new double[] {s[2 * i], s[2 * i + 1]};
			minX = Math.min(minX, s[2 * i]); maxX = Math.max(maxX, s[2 * i]);
			minY = Math.min(minY, s[2 * i + 1]); maxY = Math.max(maxY, s[2 * i + 1]);
		}
		for (int i = 0; i < n; i++) area += c[i][0] * c[(i + 1) % n][1] - c[(i + 1) % n][0] * c[i][1];
		if (area > 0) Collections.reverse(Arrays.asList(c));	// clockwise: the inside (inner wall) is on the right
		int start = 0;												// corner 0 ends the longest edge (start straight)
		for (int i = 0; i < n; i++)
			if (Math.hypot(c[i][0] - c[(i + n - 1) % n][0], c[i][1] - c[(i + n - 1) % n][1])
					> Math.hypot(c[start][0] - c[(start + n - 1) % n][0], c[start][1] - c[(start + n - 1) % n][1]) + 1e-6) start = i;
		double[][] k = new double[n][];
		for (int i = 0; i < n; i++) {
			double[] q = c[(start + i) % n];
			k[i] = new double[] {q[0] - (minX + maxX) / 2, q[1] - (minY + maxY) / 2};
		}
		double[][] centre = new double[3 * n][], line = new double[3 * n][];
		double lap = 0, gap = 1e9;
		for (int i = 0; i < n; i++) {
			double[] a = unit(k[(i + n - 1) % n], k[i]), b = unit(k[i], k[(i + 1) % n]), p = k[i];
			centre[3 * i] = new double[] {p[0] - 70 * a[0], p[1] - 70 * a[1]};
			centre[3 * i + 1] = p;
			centre[3 * i + 2] = new double[] {p[0] + 70 * b[0], p[1] + 70 * b[1]};
			line[3 * i] = centre[3 * i];
			line[3 * i + 2] = centre[3 * i + 2];
			// racing line: the apex moved a third of the way towards the entry-exit chord
			line[3 * i + 1] = new double[] {(2 * p[0] + (centre[3 * i][0] + centre[3 * i + 2][0]) / 2) / 3,
				(2 * p[1] + (centre[3 * i][1] + centre[3 * i + 2][1]) / 2) / 3};
		}
		double[][] outer = new double[3 * n][], inner = new double[3 * n][];
		for (int j = 0; j < 3 * n; j++) {
			double d = Math.hypot(centre[(j + 1) % (3 * n)][0] - centre[j][0], centre[(j + 1) % (3 * n)][1] - centre[j][1]);
			lap += d; gap = Math.min(gap, d);
			outer[j] = offset(centre, j, 30);
			inner[j] = offset(centre, j, -30);
		}
		double[] u = unit(k[n - 1], k[0]), p0 = centre[0];
		double[][] zones = new double[5][];
		for (int z = 0; z < 5; z++) {
			double back = 30 + 32 * z, side = z % 2 == 0 ? 10 : -10;
			zones[z] = new double[] {p0[0] - u[0] * back - u[1] * side, p0[1] - u[1] * back + u[0] * side};
		}
		int ai = new int[] {1, 2, 3, 1}[l % 4], base = 80 + 2 * l + (l % 4 == 3 ? 3 : 0);
		double[][] rows = new double[ai][];
		for (int i = 0; i < ai; i++)
			rows[i] = new double[] {(l + i) % 4, Math.max(80, Math.min(105, base + 3 - 2 * i)),
				Math.max(80, Math.min(105, base + 1 - i)), Math.max(80, Math.min(105, base + 2 - i))};
		double[][] signs = new double[n][];
		double[] angles = new double[n];
		for (int i = 0; i < n; i++) {
			signs[i] = offset(centre, 3 * i + 1, 50);			// outside the road at each apex
			double[] a = unit(k[(i + n - 1) % n], k[i]);
			angles[i] = -Math.toDegrees(Math.atan2(a[1], a[0]));	// heading of the road into the corner
		}
		if (gap < 60 || lap < 2500 || lap > 4000) throw new IllegalStateException("level " + l + ": gap " + gap + " lap " + lap);
		System.out.printf("level %2d: %2d corners, lap %4.0f, min point gap %3.0f, %d AI%n", l, n, lap, gap, ai);
		return be(o -> {
			o.writeShort(11);
			grid(o, 0, centre); grid(o, 1, outer); grid(o, 2, inner); grid(o, 3, line); grid(o, 4, zones);
			o.writeByte(5); o.writeShort(25);
			o.writeByte(6); o.writeShort(60);
			grid(o, 9, rows); grid(o, 10, signs);
			o.writeByte(11); o.writeShort(n);
			for (double a : angles) o.writeShort((int) Math.round(a));
			o.writeByte(14); o.writeShort(0);
		});
	}

	// ---- M3G (JSR-184 file format 1.0, little-endian) ----

	static class M {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		M b(int v) { o.write(v); return this; }
		M i(int v) { return b(v).b(v >> 8).b(v >> 16).b(v >> 24); }
		M s(int v) { return b(v).b(v >> 8); }
		M f(double v) { return i(Float.floatToIntBits((float) v)); }
		M a(byte[] x) { o.write(x, 0, x.length); return this; }
		byte[] get() { return o.toByteArray(); }
	}

	static List<byte[]> objs;

	/** Adds an object record; returns its object index (the header object is index 1). */
	static int obj(int t, M m) {
		byte[] d = m.get();
		objs.add(new M().b(t).i(d.length).a(d).get());
		return objs.size() + 1;
	}

	static M o3d(int uid) { return new M().i(uid).i(0).i(0); }

	/** Object3D + Transformable (translation t, rotation angle about x/y/z axis) + Node fields. */
	static M node(int uid, double[] t, double angle, boolean enabled) {
		M m = o3d(uid);
		if (t == null) m.b(0);
		else m.b(1).f(t[0]).f(t[1]).f(t[2]).f(1).f(1).f(1).f(angle).f(1).f(0).f(0);
		return m.b(0).b(enabled ? 1 : 0).b(1).b(255).i(-1).b(0);
	}

	static int vb, ib, app;

	static int mesh(int uid, double[] t, boolean enabled) {
		return obj(14, node(uid, t, 0, enabled).i(vb).i(1).i(ib).i(app));
	}

	static int camera(int uid, double[] t, double angle) {
		return obj(5, node(uid, t, angle, true).b(50).f(60).f(4 / 3.0).f(1).f(1000));
	}

	/** Appends a Group's children field. */
	static M children(M m, List<Integer> kids) {
		m.i(kids.size());
		for (int x : kids) m.i(x);
		return m;
	}

	static byte[] section(byte[] objects) {
		M m = new M().b(0).i(13 + objects.length).i(objects.length).a(objects);
		Adler32 sum = new Adler32();
		sum.update(m.get());
		return m.i((int) sum.getValue()).get();
	}

	/** Scene 49..58: shared image, texture, appearance, quad, strip; then the nodes; the World last. */
	static byte[] scene(int id) {
		objs = new ArrayList<>();
		int img = obj(10, o3d(0).b(100).b(0).i(2).i(2).i(0).i(16).a(new byte[] {-128, -128, -128, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -128, -128, -128, -1}));
		int tex = obj(17, o3d(0).b(0).b(0).i(img).b(255).b(255).b(255).b(227).b(241).b(241).b(208).b(210));
		app = obj(3, o3d(0).b(0).i(0).i(0).i(0).i(0).i(1).i(tex));
		int pos = obj(20, o3d(0).b(2).b(3).b(0).s(4).s(-8).s(-8).s(0).s(8).s(-8).s(0).s(-8).s(8).s(0).s(8).s(8).s(0));
		int uv = obj(20, o3d(0).b(1).b(2).b(0).s(4).b(0).b(0).b(1).b(0).b(0).b(1).b(1).b(1));
		vb = obj(21, o3d(0).b(255).b(255).b(255).b(255).i(pos).f(0).f(0).f(0).f(id <= 52 ? 250 : 1)
			.i(0).i(0).i(1).i(uv).f(0).f(0).f(0).f(1));
		ib = obj(11, o3d(0).b(130).i(4).s(0).s(1).s(2).s(3).i(1).i(4));
		List<Integer> kids = new ArrayList<>();
		int cam = 0;
		if (id <= 52) {							// track scenery: ground and a camera above it
			kids.add(mesh(0, null, true));
			kids.add(cam = camera(0, new double[] {0, 0, 500}, 0));
		} else if (id <= 56) {					// car: Group 20 with wheels 21-24, decal 25, kits 26-29, body
			List<Integer> parts = new ArrayList<>();
			for (int u = 21; u <= 29; u++) parts.add(mesh(u, null, true));
			parts.add(mesh(0, null, true));
			kids.add(obj(9, children(node(20, null, 0, true), parts)));
		} else if (id == 57) {					// track props 1..8
			for (int u = 1; u <= 8; u++) kids.add(mesh(u, null, true));
		} else {								// garage: turntable, car spot, locked car, camera
			kids.add(mesh(101, null, true));
			kids.add(mesh(102, new double[] {0, 0, 0}, false));
			kids.add(mesh(105, null, false));
			kids.add(cam = camera(104, new double[] {0, -120, 60}, 63.43));
		}
		obj(22, children(node(0, null, 0, true), kids).i(cam).i(0));	// World: active camera, no background
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] x : objs) body.write(x, 0, x.length);
		byte[] scene = section(body.toByteArray());
		int total = 12 + 30 + scene.length;		// identifier, header section (17-byte object), scene section
		byte[] header = section(new M().b(0).i(12).b(1).b(0).b(0).i(total).i(total).b(0).get());
		return new M().a(new byte[] {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10}).a(header).a(scene).get();
	}
}
