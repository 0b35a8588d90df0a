package com.pelnovex.binding.viscera.abyss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Schweif aus Punkten im festen Abstand, der dem Kopf folgt. Beim Wachsen werden am Kopf Punkte angehaengt,
 * beim Einziehen vom Kopfende wieder abgetragen.
 */
public final class WyrmTrail {
	/** Abstand zwischen zwei Punkten. */
	public static final double SPACING = 0.5;

	/** Punkte in absoluten Weltkoordinaten, vom aeltesten (Schwanzende) bis zum neuesten (am Kopf). */
	private final List<Vec3> points = new ArrayList<>();
	/** Harter Cap: Laenge plus 20 Bloecke Reserve. */
	private final int max;
	/** Erlaubte Schweiflaenge. */
	private final double length;

	/** CompoundTag-Listentyp fuer List-of-Float (siehe {@link #save}). */
	public static final int TAG_TYPE = 5;

	public WyrmTrail(float length) {
		this.length = length;
		// Example: length 10 gives ceil(30 / 0.5) = 60 points.
		this.max = (int) Math.ceil((length + 20.0) / SPACING);
	}

	/**
	 * Schleppt den Schweif dem Kopf nach: beim Wachsen neue Punkte im Abstand {@link #SPACING}, beim Einziehen
	 * werden die Punkte am Kopfende entfernt, die der Kopf schon passiert hat.
	 */
	public void update(Vec3 head, Vec3 back, boolean retracting) {
		// A head more than 16 blocks from the newest point rebuilds a straight trail instead of
		// bridging the gap.
		if (points.isEmpty() || head.distanceToSqr(points.get(points.size() - 1)) > 16 * 16) {
			reset(head, back); // erstmals oder grosser Sprung
			return;
		}

		if (retracting) {
			// vom Kopf ueberholte Punkte abtragen
			while (points.size() >= 2) {
				Vec3 newest = points.get(points.size() - 1);
				Vec3 before = points.get(points.size() - 2);
				Vec3 seg = newest.subtract(before);
				double len2 = seg.lengthSqr();
				// The newest point stays once the head projects at or past it along the last
				// segment. Otherwise it lies ahead of the retracting head and is dropped, as are
				// zero-length segments. At least one point always remains, and the tail end is not
				// trimmed.
				if (len2 > 1.0e-8 && head.subtract(before).dot(seg) / len2 >= 1.0) break;
				points.remove(points.size() - 1);
			}
		} else {
			Vec3 last = points.get(points.size() - 1);
			double dist = head.distanceTo(last);
			while (dist >= SPACING) {
				// Points step exactly SPACING toward the head, and any remainder under SPACING
				// waits for a later update. Example: a head 1.3 away adds two points with 0.3 left
				// over.
				last = last.add(head.subtract(last).scale(SPACING / dist));
				points.add(last);
				dist = head.distanceTo(last);
			}
			// The cap is enforced only while growing.
			while (points.size() > max) {
				points.remove(0); // aelteste Punkte verwerfen
			}
		}
	}

	/** Legt einen geraden Schweif vom Kopf aus in Richtung {@code back} aus. */
	public void reset(Vec3 head, Vec3 back) {
		points.clear();
		// A zero back vector lays the trail straight down.
		Vec3 dir = back.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : back.normalize();
		int seg = (int) Math.ceil(length / SPACING);
		// Points are added farthest first to keep oldest-first order. Length 10 gives 22 points,
		// the first 11 blocks behind the head.
		for (int i = seg + 2; i >= 1; i--) {
			points.add(head.add(dir.scale(i * SPACING)));
		}
	}

	public int size() {
		return points.size();
	}

	public Vec3 get(int i) {
		return points.get(i);
	}

	/** Punkt, der entlang des Schweifs {@code distance} Bloecke hinter dem Kopf liegt. */
	public Vec3 along(Vec3 head, double distance) {
		Vec3 from = head;
		double left = distance;
		for (int i = points.size() - 1; i >= 0; i--) {
			Vec3 to = points.get(i);
			double len = from.distanceTo(to);
			if (len >= left) {
				return len < 1.0e-6 ? to : from.add(to.subtract(from).scale(left / len));
			}
			left -= len;
			from = to;
		}
		// jenseits des letzten Punkts geradeaus verlaengern
		Vec3 dir = points.size() >= 2 ? points.get(0).subtract(points.get(1)) : new Vec3(0, -1, 0);
		return from.add(dir.normalize().scale(left));
	}

	/** Huelle um Kopf und Schweif, soweit er etwa {@code length} nach hinten reicht. */
	public AABB bounds(Vec3 head) {
		double x0 = head.x, y0 = head.y, z0 = head.z, x1 = x0, y1 = y0, z1 = z0;
		double along = 0;
		Vec3 last = head;
		// The walk stops once the path exceeds length + 1, after including the point that crossed
		// it.
		for (int i = points.size() - 1; i >= 0 && along < length + 1; i--) {
			Vec3 p = points.get(i);
			along += p.distanceTo(last);
			last = p;
			x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y); z0 = Math.min(z0, p.z);
			x1 = Math.max(x1, p.x); y1 = Math.max(y1, p.y); z1 = Math.max(z1, p.z);
		}
		return new AABB(x0, y0, z0, x1, y1, z1);
	}

	// --- Persistenz und Netz: Punkte relativ zum Kopf ---

	public ListTag save(Vec3 head) {
		ListTag list = new ListTag();
		for (Vec3 p : points) {
			// The list stores flat x, y, z float triples relative to the head, so load re-anchors
			// them on whatever head it is given.
			list.add(FloatTag.valueOf((float) (p.x - head.x)));
			list.add(FloatTag.valueOf((float) (p.y - head.y)));
			list.add(FloatTag.valueOf((float) (p.z - head.z)));
		}
		return list;
	}

	public void load(ListTag list, Vec3 head) {
		points.clear();
		// A trailing incomplete triple is ignored, and at most max points are kept.
		for (int i = 0; i + 2 < list.size() && points.size() < max; i += 3) {
			points.add(head.add(list.getFloat(i), list.getFloat(i + 1), list.getFloat(i + 2)));
		}
	}

	public void write(FriendlyByteBuf buf, Vec3 head) {
		buf.writeVarInt(points.size());
		for (Vec3 p : points) {
			buf.writeFloat((float) (p.x - head.x));
			buf.writeFloat((float) (p.y - head.y));
			buf.writeFloat((float) (p.z - head.z));
		}
	}

	public void read(FriendlyByteBuf buf, Vec3 head) {
		points.clear();
		int n = buf.readVarInt();
		for (int i = 0; i < n; i++) {
			// Java evaluates the arguments left to right, matching the write order x, y, z.
			Vec3 p = head.add(buf.readFloat(), buf.readFloat(), buf.readFloat());
			// Points past max are still read, so the buffer stays aligned for what follows.
			if (points.size() < max) points.add(p);
		}
	}
}
