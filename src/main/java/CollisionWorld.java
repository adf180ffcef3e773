/**
 * Keeps a fixed-capacity table of bodies and, once per step, finds pairs close enough to touch and
 * reports each contact to both bodies. addBody and removeBody manage slots in the static bodies
 * array, with bodyCount one past the highest filled slot. resolveCollisions walks pairs below that
 * bound and calls computeContact, which fills one reused ContactScratch. Because the array is
 * static, each new instance replaces the table that findBodyNear scans.
 */
public final class CollisionWorld {

    private int bodyCount;
    /**
     * Shared by every instance and by the static finders; the constructor overwrites it.
     */
    public static Body[] bodies;
    private boolean[][] contactFlags;
    /**
     * Single contact record reused by every computeContact call, so a returned contact is only
     * valid until the next call.
     */
    private ContactScratch scratchContact;

    /**
     * Depth 1.0 means no contact; features number corners 0 to 3 and edges 4 to 7.
     */
    static class ContactScratch {

        public final float[] normal = new float[2];
        public int featureA;
        public int featureB;
        public float depth;
        public final float[] position = new float[2];

        /**
         * Restores the no-contact state, depth 1.0, that resolveCollisions filters out with depth
         * < 1.0.
         */
        public final void reset() {
            depth = 1.0F;
            featureA = -1;
            featureB = -1;
            float[] pos = this.position;
            this.position[1] = 0.0F;
            pos[0] = 0.0F;
            float[] n = normal;
            normal[1] = 0.0F;
            n[0] = 0.0F;
        }
    }

    public CollisionWorld(int capacity) {
        this.scratchContact = new ContactScratch();
        bodies = new Body[capacity];
        for (int j = 0; j < capacity; j++) {
            bodies[j] = null;
        }
        bodyCount = 0;
        contactFlags = new boolean[capacity][];
        for (int j = 0; j < capacity; j++) {
            contactFlags[j] = new boolean[capacity];
        }
    }

    /**
     * Places the body in the lowest null slot and returns its index, or -1 when full; filling slot
     * 4 while bodyCount is 2 raises it to 5, refilling slot 1 leaves it.
     */
    public final int addBody(Body body) {
        int i = 0;
        while (i < bodies.length) {
            if (bodies[i] == null) {
                bodies[i] = body;
                if (i + 1 > bodyCount) {
                    bodyCount = i + 1;
                }
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Tests two four-corner boxes in three passes; the first returns at its first hit, while the
     * swept passes keep scanning, so their last hit sets features and position.
     */
    private ContactScratch computeContact(Body bodyA, Body bodyB) {
        ContactScratch scratchContact2 = this.scratchContact;
        scratchContact2.reset();
        float[][] cornersA = bodyA.getCorners();
        float[][] cornersB = bodyB.getCorners();
        int i = 0;
        // j trails i by one corner, wrapping, so edge i runs from corner i-1 to corner i: edge 0
        // is corner 3 to corner 0.
        int j = 3;
        // Relative velocity scaled by two gives the sweep vector, e.g. A at (1,0) and B at (-1,0)
        // give (4,0).
        float dvx = (bodyA.velocity[0] - bodyB.velocity[0]) * 2.0F;
        float dvy = (bodyA.velocity[1] - bodyB.velocity[1]) * 2.0F;
        // Overlapping edges: push the bodies apart along the line between their centres
        while (i < 4) {
            float x1 = cornersA[j][0];
            float y1 = cornersA[j][1];
            float x2 = cornersA[i][0];
            float y2 = cornersA[i][1];
            int k = 0;
            int l = 3;
            while (k < 4) {
                if (MathUtil.segmentsIntersect(x1, y1, x2, y2, cornersB[l][0], cornersB[l][1], cornersB[k][0], cornersB[k][1], false)) {
                    scratchContact2.depth = 0.5F;
                    // Edges are coded as index plus 4 to keep them apart from corner codes 0 to 3.
                    scratchContact2.featureA = i + 4;
                    scratchContact2.featureB = k + 4;
                    float[] pa = bodyA.getPosition();
                    float[] pb = bodyB.getPosition();
                    scratchContact2.position[0] = (pa[0] + pb[0]) * 0.5F;
                    scratchContact2.position[1] = (pa[1] + pb[1]) * 0.5F;
                    scratchContact2.normal[0] = pa[0] - pb[0];
                    scratchContact2.normal[1] = pa[1] - pb[1];
                    MathUtil.normalize(scratchContact2.normal);
                    return scratchContact2;
                }
                l = k;
                k++;
            }
            j = i;
            i++;
        }
        // Corners of A swept along the relative velocity against the edges of B
        int i2 = 0;
        while (i2 < 4) {
            float x12 = cornersA[i2][0];
            float y12 = cornersA[i2][1];
            float x22 = cornersA[i2][0] + dvx;
            float y22 = cornersA[i2][1] + dvy;
            int k2 = 0;
            int l2 = 3;
            while (k2 < 4) {
                if (MathUtil.segmentsIntersect(x12, y12, x22, y22, cornersB[l2][0], cornersB[l2][1], cornersB[k2][0], cornersB[k2][1], true)) {
                    scratchContact2.depth = MathUtil.EDGE_CONTACT;
                    scratchContact2.featureA = i2 + 0;
                    scratchContact2.featureB = k2 + 4;
                    // Hit point is copied from MathUtil.intersection straight after the test.
                    scratchContact2.position[0] = MathUtil.intersection[0];
                    scratchContact2.position[1] = MathUtil.intersection[1];
                    bodyB.applyContact(scratchContact2.featureB, scratchContact2.normal);
                }
                l2 = k2;
                k2++;
            }
            i2++;
        }
        // Corners of B swept against the edges of A; the normal is flipped to point from B to A
        int i3 = 0;
        while (i3 < 4) {
            float x13 = cornersB[i3][0];
            float y13 = cornersB[i3][1];
            float x23 = cornersB[i3][0] - dvx;
            float y23 = cornersB[i3][1] - dvy;
            int k3 = 0;
            int l3 = 3;
            while (k3 < 4) {
                if (MathUtil.segmentsIntersect(x13, y13, x23, y23, cornersA[l3][0], cornersA[l3][1], cornersA[k3][0], cornersA[k3][1], true)) {
                    scratchContact2.depth = MathUtil.EDGE_CONTACT;
                    scratchContact2.featureA = k3 + 4;
                    scratchContact2.featureB = i3 + 0;
                    scratchContact2.position[0] = MathUtil.intersection[0];
                    scratchContact2.position[1] = MathUtil.intersection[1];
                    bodyA.applyContact(scratchContact2.featureA, scratchContact2.normal);
                    ContactScratch contactScratch = scratchContact2;
                    contactScratch.normal[0] = -contactScratch.normal[0];
                    ContactScratch contactScratch2 = scratchContact2;
                    contactScratch2.normal[1] = -contactScratch2.normal[1];
                }
                l3 = k3;
                k3++;
            }
            i3++;
        }
        return scratchContact2;
    }

    /**
     * Runs one pass over slots below bodyCount, then tests each unordered pair once by starting j
     * after i3.
     */
    public final void resolveCollisions() {
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 < bodyCount) {
                if (bodies[i2] != null) {
                    bodies[i2].getPosition();
                }
                i = i2 + 1;
            } else {
                for (int i3 = 0; i3 < bodyCount; i3++) {
                    Body bodyA = bodies[i3];
                    if (bodyA != null) {
                        float posAx = bodyA.center[0];
                        float posAy = bodyA.center[1];
                        float posAz = bodyA.center[2];
                        // Skips A unless some other body's center lies within 27 of A's center on
                        // both x and y, a square test that ignores z.
                        if (findBodyNearPrev(bodies[i3], bodyA.center, 27.0F) != null) {
                            for (int j = i3 + 1; j < bodyCount; j++) {
                                Body bodyB = bodies[j];
                                if (bodyB != null) {
                                    float dx = posAx - bodyB.center[0];
                                    float dy = posAy - bodyB.center[1];
                                    float dz = posAz - bodyB.center[2];
                                    // Distance test in three axes; 729 is 27 squared, matching the
                                    // square radius above.
                                    if ((dx * dx) + (dy * dy) + (dz * dz) < 729.0F) {
                                        ContactScratch contact = computeContact(bodyA, bodyB);
                                        if (contact.depth < 1.0F) {
                                            bodyA.applyContact(contact.featureA, bodyB, contact.normal);
                                            // Negated in place so B receives the opposite normal.
                                            contact.normal[0] = -contact.normal[0];
                                            contact.normal[1] = -contact.normal[1];
                                            bodyB.applyContact(contact.featureB, bodyA, contact.normal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns the first body in slot order, not the nearest, strictly inside the square of
     * half-width radius; scans the whole array, not just up to bodyCount.
     */
    public static Body findBodyNear(Body exclude, float[] point, float radius) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] != null && bodies[i] != exclude) {
                float[] pos = bodies[i].getPosition();
                if (pos[0] < point[0] + radius && pos[0] > point[0] - radius && pos[1] < point[1] + radius && pos[1] > point[1] - radius) {
                    return bodies[i];
                }
            }
        }
        return null;
    }

    private static Body findBodyNearPrev(Body exclude, float[] point, float radius) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] != null && bodies[i] != exclude) {
                float[] pos = bodies[i].center;
                if (pos[0] < point[0] + radius && pos[0] > point[0] - radius && pos[1] < point[1] + radius && pos[1] > point[1] - radius) {
                    return bodies[i];
                }
            }
        }
        return null;
    }

    /**
     * Clears every slot and matrix row, then drops both arrays, leaving the static bodies null
     * until a new instance is built.
     */
    public final void release() {
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = null;
        }
        bodies = null;
        for (int i2 = 0; i2 < contactFlags.length; i2++) {
            contactFlags[i2] = null;
        }
        contactFlags = null;
    }

    /**
     * bodyCount shrinks only when the last slot is freed: with slots 0 to 2 filled, removing 1
     * keeps 3, then removing 2 gives 2.
     */
    public final void removeBody(int index) {
        bodies[index] = null;
        if (bodyCount == index + 1) {
            bodyCount--;
        }
    }
}
