/*
 * Draws ground skid-mark ribbons that follow model components, one trail per attached component.
 * Each frame, update reaches every SkidTrailModelComponent through addWaypoint. The component
 * reads its target's position and passes it to its SkidTrailMesh. Between beginSkid and endSkid
 * the mesh appends waypoints to the current skid. It keeps the total within maxSections by
 * dropping whole oldest skids. It then rebuilds its vertex and index data and uploads them to GL.
 * The WayPoint pool belongs to the actor, and all meshes take from it and give back to it.
 */
package ata.stingray.stargazer.objects;

import android.opengl.GLES20;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.managers.ShaderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;

public class SkidTrailActor extends Actor {

    /**
     * Fixed y given to every waypoint, so all skid marks lie on one horizontal plane whatever the
     * target's height.
     */
    private static final float SKID_MARK_HEIGHT = 1.5f;

    private static final String SKIDMARK_VERTEX_SHADER = "shaders/skidmarks.vsh";
    private static final String SKIDMARK_FRAGMENT_SHADER = "shaders/skidmarks.fsh";
    private static final String SKIDMARK_COMPONENT_PREFIX = "SKIDMARK_";

    /**
     * Used both as the default section limit of each mesh and as the number of WayPoints
     * preallocated into the shared pool.
     */
    private static final int PREALLOCATION_POOL_SIZE = 200;

    /**
     * Moves shorter than this between two updates keep the previous direction, since a near-zero
     * vector would give a zero-width ribbon section.
     */
    private static final float EPSILON = 0.00001f;

    public class SkidTrailModelComponent extends Actor.ModelComponent {

        /**
         * Own transform for drawing; the ribbon vertices are built from the target's position, not
         * from this transform, which the shown code never changes.
         */
        Transform transform = new Transform();

        Actor.ModelComponent target;

        public SkidTrailModelComponent(Actor.ModelComponent target, Texture tex, Shader shader) {
            super(SKIDMARK_COMPONENT_PREFIX, new SkidTrailMesh(), tex, shader, null, null);
            this.target = target;
        }

        public SkidTrailModelComponent(Texture tex, Shader shader, int maxSections, float radius, float[] trailColorStart, float[] trailColorEnd) {
            super(SKIDMARK_COMPONENT_PREFIX, new SkidTrailMesh(maxSections, radius, trailColorStart, trailColorEnd), tex, shader, null, null);
        }

        /**
         * Takes x from element 12 and z from element 14 of the target's matrix, replaces its
         * height with SKID_MARK_HEIGHT and hands the point to the mesh; it runs every frame, also
         * outside skids, so the mesh keeps its last position current.
         */
        public void update() {
            float[] transform = target.getTransform();
            SkidTrailMesh skidTrailMesh = (SkidTrailMesh) mesh;
            skidTrailMesh.update(transform[12], SKID_MARK_HEIGHT, transform[14]);
        }

        public void beginSkid() {
            SkidTrailMesh skidTrailMesh = (SkidTrailMesh) mesh;
            skidTrailMesh.beginSkid();
        }

        public void endSkid() {
            SkidTrailMesh skidTrailMesh = (SkidTrailMesh) mesh;
            skidTrailMesh.endSkid();
        }

        @Override
        public Mesh getMesh() {

            return mesh;
        }

        @Override
        public float[] getTransform() {

            return transform.toMatrix();
        }

        @Override
        public float[] getInverseTranspose() {

            return transform.toInvTranspMatrix();
        }

        /**
         * Hidden whenever the global TrailActor.ENABLED flag is off, regardless of this
         * component's own visible flag.
         */
        @Override
        public boolean getVisible() {

            return visible && TrailActor.ENABLED;
        }
    }

    /**
     * Turns its skids into a triangle ribbon with two vertices per waypoint; the GL buffers are
     * sized once for maxSections waypoints and refilled on every update.
     */
    public class SkidTrailMesh extends Mesh {

        /**
         * One inner list per beginSkid; consecutive waypoints are joined only within a list, so
         * separate skids are never connected.
         */
        protected ArrayList<ArrayList<WayPoint>> wayPoints = new ArrayList<ArrayList<WayPoint>>();

        protected int maxSections = PREALLOCATION_POOL_SIZE;
        /**
         * Total waypoints across all skids; update trims it back to at most maxSections.
         */
        protected int numSections = 0;
        protected boolean skidding = false;

        protected float radius = 1.0f;
        /**
         * Number of sections over which each skid's colour fades from trailColorStart to
         * trailColorEnd.
         */
        protected int leadIn = 10;

        protected float lastPosition[] = new float[3];
        protected float lastVelocity[] = new float[3];

        /**
         * Vertex layout: position at 0-2, UV at 3-4, normal at 5-7, RGBA colour at 8-11.
         */
        private final int floatsPerVertex = 12;

        private float[] vertexBufferRaw = null;
        private short[] indexBufferRaw = null;

        private int numTris;
        private int numVerts;

        private float[] trailColorStart = new float[4];
        private float[] trailColorEnd = new float[4];

        /**
         * Default colours fade each skid from all-zero RGBA to all-one RGBA over the lead-in, with
         * 200 sections and radius 1.
         */
        public SkidTrailMesh() {
            super("");
            for (int i = 0; i < 4; i++) {
                trailColorStart[i] = 0;
                trailColorEnd[i] = 1;
            }
            setupValues();
            generateBuffers();
        }

        /**
         * Copies the first four entries of each colour array, so both need at least four values;
         * like the default constructor it issues GLES20 calls, so it needs a current GL context.
         */
        public SkidTrailMesh(int maxSections, float radius, float[] trailColorStart, float[] trailColorEnd) {
            super("");

            this.maxSections = maxSections;
            this.radius = radius;
            for (int i = 0; i < 4; i++) {
                this.trailColorStart[i] = trailColorStart[i];
                this.trailColorEnd[i] = trailColorEnd[i];
            }

            setupValues();
            generateBuffers();
        }

        /**
         * Sizes follow from maxSections: with 200 there are 400 vertices, 398 triangles and 1194
         * indices; numIndices is later lowered to what was actually built.
         */
        protected void setupValues() {
            for (int i = 0; i < 3; i++) {
                lastPosition[i] = 0;
                lastVelocity[i] = 0;
            }

            numTris = (maxSections - 1) * 2;
            numVerts = maxSections * 2;
            numIndices = numTris * 3;
        }

        /**
         * Creates two GL buffer names, direct native-order client buffers and raw arrays for full
         * capacity, uploads the current waypoints and marks the mesh READY; renew calls it again
         * and so takes fresh buffer names.
         */
        protected void generateBuffers() {

            int[] buffers = new int[2];

            GLES20.glGenBuffers(2, buffers, 0);
            vertexBuffer = buffers[0];
            indexBuffer = buffers[1];

            ByteBuffer vbb = ByteBuffer.allocateDirect(numVerts * 4 * floatsPerVertex); // (vertices * sizeof(float) * floats per vertex)
            vbb.order(ByteOrder.nativeOrder());
            vertexFloatBuffer = vbb.asFloatBuffer();
            ((Buffer) vertexFloatBuffer).position(0);

            ByteBuffer sbb = ByteBuffer.allocateDirect(numTris * 6); // (length * 3 vertices per triangle * sizeof(short))
            sbb.order(ByteOrder.nativeOrder());
            indexShortBuffer = sbb.asShortBuffer();
            ((Buffer) indexShortBuffer).position(0);

            vertexBufferRaw = new float[numVerts * floatsPerVertex];
            indexBufferRaw = new short[numTris * 3];

            computeBufferData();
            fillBuffers();

            state = ManagedObject.State.READY;
        }

        /**
         * Writes every waypoint of every skid into consecutive vertex pairs and adds two triangles
         * between each waypoint and the next in the same skid; vertices past the last waypoint
         * keep old values, but no index points at them.
         */
        protected void computeBufferData() {

            int index = 0;
            int ibIndex = 0;
            for (int j = 0; j < wayPoints.size(); j++) {
                ArrayList<WayPoint> skid = wayPoints.get(j);

                for (int sectionIdx = 0; sectionIdx < skid.size(); sectionIdx++) {
                    WayPoint wayPoint = skid.get(sectionIdx);

                    // Left and right vertices sit width apart on either side, along the direction
                    // turned in the XZ plane: direction (1,0,0) and width 1 at (5,y,5) give left
                    // (5,y,6) and right (5,y,4).
                    int leftIndex = index * 2;
                    int rightIndex = index * 2 + 1;

                    // Position
                    vertexBufferRaw[leftIndex * floatsPerVertex + 0] = wayPoint.x - wayPoint.width * wayPoint.vZ;
                    vertexBufferRaw[leftIndex * floatsPerVertex + 1] = wayPoint.y;
                    vertexBufferRaw[leftIndex * floatsPerVertex + 2] = wayPoint.z + wayPoint.width * wayPoint.vX;


                    vertexBufferRaw[rightIndex * floatsPerVertex + 0] = wayPoint.x + wayPoint.width * wayPoint.vZ;
                    vertexBufferRaw[rightIndex * floatsPerVertex + 1] = wayPoint.y;
                    vertexBufferRaw[rightIndex * floatsPerVertex + 2] = wayPoint.z - wayPoint.width * wayPoint.vX;

                    // U
                    vertexBufferRaw[leftIndex * floatsPerVertex + 3] = 0;
                    // U runs from 0 to 1 across the ribbon, while V counts sections along it, one
                    // unit per waypoint.
                    vertexBufferRaw[rightIndex * floatsPerVertex + 3] = 1;

                    // V
                    vertexBufferRaw[leftIndex * floatsPerVertex + 4] = (float) 1 * sectionIdx;
                    vertexBufferRaw[rightIndex * floatsPerVertex + 4] = (float) 1 * sectionIdx;

                    // Fades over the first leadIn waypoints of each skid: with leadIn 10, section
                    // 0 is pure start colour, section 5 an even mix and section 10 onward pure end
                    // colour.
                    float lerp = (float) sectionIdx / (float) leadIn;
                    if (lerp > 1) {
                        lerp = 1;
                    }

                    // Normal and color
                    for (int i = 0; i < 2; i++) {
                        vertexBufferRaw[(index * 2 + i) * floatsPerVertex + 5 + 0] = 0;
                        vertexBufferRaw[(index * 2 + i) * floatsPerVertex + 5 + 1] = 1;
                        vertexBufferRaw[(index * 2 + i) * floatsPerVertex + 5 + 2] = 0;

                        for (int c = 0; c < 4; c++) {
                            vertexBufferRaw[(index * 2 + i) * floatsPerVertex + 8 + c] = trailColorEnd[c] * lerp + (1 - lerp) * trailColorStart[c];
                        }
                    }

                    // The last waypoint of a skid starts no quad, and the cap of maxSections - 1
                    // quads matches the size of the index buffer.
                    if (sectionIdx < skid.size() - 1 && ibIndex < maxSections - 1) {
                        indexBufferRaw[ibIndex * 6 + 0] = (short) ((index + 0) * 2 + 0);
                        indexBufferRaw[ibIndex * 6 + 1] = (short) ((index + 1) * 2 + 0);
                        indexBufferRaw[ibIndex * 6 + 2] = (short) ((index + 0) * 2 + 1);
                        indexBufferRaw[ibIndex * 6 + 3] = (short) ((index + 0) * 2 + 1);
                        indexBufferRaw[ibIndex * 6 + 4] = (short) ((index + 1) * 2 + 0);
                        indexBufferRaw[ibIndex * 6 + 5] = (short) ((index + 1) * 2 + 1);

                        ibIndex++;
                    }

                    index++;
                }
            }

            // Only built quads are drawn, so an empty trail or skids of a single waypoint give
            // zero indices.
            numIndices = ibIndex * 6;
            // Copies the full raw arrays and rewinds, so fillBuffers uploads from the start.
            if (indexShortBuffer != null && vertexFloatBuffer != null) {
                indexShortBuffer.put(indexBufferRaw);
                ((Buffer) indexShortBuffer).position(0);

                vertexFloatBuffer.put(vertexBufferRaw);
                ((Buffer) vertexFloatBuffer).position(0);
            }
        }

        /**
         * Uploads the whole capacity, not just the used part, on every rebuild: indices take 2
         * bytes each, and vertices take 12 floats of 4 bytes.
         */
        protected void fillBuffers() {
            if (indexShortBuffer != null && vertexFloatBuffer != null) {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numTris * 3 * 2, indexShortBuffer, GLES20.GL_DYNAMIC_DRAW);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numVerts * 4 * floatsPerVertex, vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);
            }
        }

        /**
         * Does nothing until generateBuffers has set READY. While skidding it appends a waypoint
         * heading along the move since the previous call and trims old skids. Outside skids it
         * only records the position, and either way the buffers are rebuilt and uploaded.
         */
        public void update(float x, float y, float z) {
            if (state == ManagedObject.State.READY) {
                if (skidding) {
                    float vx = x - lastPosition[0];
                    float vy = y - lastPosition[1];
                    float vz = z - lastPosition[2];

                    // A near standstill reuses the last real direction; before any movement that
                    // direction is zero, which WayPoint keeps as zero and which gives a zero-width
                    // section.
                    if (Math.sqrt(vx * vx + vy * vy + vz * vz) < EPSILON) {
                        vx = lastVelocity[0];
                        vy = lastVelocity[1];
                        vz = lastVelocity[2];
                    } else {
                        lastVelocity[0] = vx;
                        lastVelocity[1] = vy;
                        lastVelocity[2] = vz;
                    }

                    // Needed when trimming has removed every skid, including the one still being
                    // drawn.
                    if (wayPoints.size() == 0) {
                        ArrayList<WayPoint> newWayPoints = new ArrayList<WayPoint>();
                        wayPoints.add(newWayPoints);
                    }

                    // Takes a WayPoint from the actor's pool, shared by every mesh of this actor,
                    // and allocates only when the pool is empty.
                    if (!wayPointPool.isEmpty()) {
                        WayPoint recycled = wayPointPool.poll();
                        recycled.reuse(x, y, z, vx, vy, vz, radius);
                        wayPoints.get(wayPoints.size() - 1).add(recycled);
                    } else {
                        wayPoints.get(wayPoints.size() - 1).add(new WayPoint(x, y, z, vx, vy, vz, radius));
                    }
                    numSections++;

                    // Drops whole oldest skids and returns their waypoints to the pool: with 200
                    // sections, skids of 150 and 51 lose the first and leave 51. A single skid
                    // longer than maxSections is dropped entirely and starts again on the next
                    // update.
                    while (numSections > maxSections) {
                        int firstSkidLength = wayPoints.get(0).size();
                        numSections -= firstSkidLength;

                        for (int wayPointIdx = 0; wayPointIdx < wayPoints.get(0).size(); wayPointIdx++) {
                            wayPointPool.add(wayPoints.get(0).get(wayPointIdx));
                        }

                        wayPoints.remove(0);
                    }
                }

                // Recorded also outside skids, so the first waypoint of a new skid takes its
                // direction from the previous frame's move.
                lastPosition[0] = x;
                lastPosition[1] = y;
                lastPosition[2] = z;

                computeBufferData();
                fillBuffers();
            }
        }

        /**
         * Repeated calls while already skidding open no empty lists.
         */
        public void beginSkid() {
            if (!skidding) {
                skidding = true;
                ArrayList<WayPoint> newWayPoints = new ArrayList<WayPoint>();
                wayPoints.add(newWayPoints);
            }
        }

        /**
         * Stops appending; the finished skid stays drawn until trimming removes it.
         */
        public void endSkid() {
            skidding = false;
        }

        @Override
        public Integer getVertexBuffer() {

            return state == ManagedObject.State.READY ? vertexBuffer : null;
        }

        @Override
        public Integer getIndexBuffer() {

            return state == ManagedObject.State.READY ? indexBuffer : null;
        }

        @Override
        public Mesh.RenderMethod getRenderMethod() {

            return Mesh.RenderMethod.METAL;
        }

        @Override
        public int getNumIndices() {

            return numIndices;
        }

        @Override
        public void renew() {
            generateBuffers();
        }

        @Override
        public void release() { }

        @Override
        public void freeMemory() {
            super.freeMemory();

            // The raw arrays are allocated again by generateBuffers, which renew calls.
            vertexBufferRaw = null;
            indexBufferRaw = null;
            wayPoints.clear();
            numSections = 0;
        }
    }

    /**
     * Suffix for component keys, giving SKIDMARK_0, SKIDMARK_1 and so on in attach order.
     */
    private int skidmarkNameIndex = 0;
    private float numSegments;

    protected Shader shader = null;
    protected Texture texture = null;

    private boolean autoAddWaypoint = true;

    /**
     * Spare WayPoints shared by all meshes of this actor; meshes take from it when adding and give
     * back when trimming.
     */
    private LinkedList<WayPoint> wayPointPool = new LinkedList<WayPoint>();

    /**
     * Loads the skid-mark shader, keeps no texture and fills the waypoint pool with 200 spares.
     */
    public SkidTrailActor() {

        transform = new Transform();
        skeleton = null;
        pose = null;
        shader = ShaderManager.getInstance().loadShader(SKIDMARK_VERTEX_SHADER, SKIDMARK_FRAGMENT_SHADER);

        texture = null;

        preallocate(PREALLOCATION_POOL_SIZE);

        state = ManagedObject.State.READY;
    }

    /**
     * Same as the default constructor, but passes the given texture to every component attached
     * later.
     */
    public SkidTrailActor(Texture texture) {

        transform = new Transform();
        skeleton = null;
        pose = null;
        shader = ShaderManager.getInstance().loadShader(SKIDMARK_VERTEX_SHADER, SKIDMARK_FRAGMENT_SHADER);

        this.texture = texture;

        preallocate(PREALLOCATION_POOL_SIZE);

        state = ManagedObject.State.READY;
    }

    /**
     * Each call adds a new trail that follows the given component, whose transform is read on
     * every addWaypoint.
     */
    public void attachToComponent(Actor.ModelComponent target) {

        SkidTrailModelComponent component = new SkidTrailModelComponent(target, texture, shader);
        components.put(SKIDMARK_COMPONENT_PREFIX + skidmarkNameIndex, component);
        componentsList.add(component);
        skidmarkNameIndex++;
    }

    /**
     * Every entry of componentsList is cast to SkidTrailModelComponent, so a component of any
     * other type there would throw ClassCastException.
     */
    public void beginSkid() {
        for (int i = 0; i < componentsList.size(); i++) {
            SkidTrailModelComponent component = (SkidTrailModelComponent) componentsList.get(i);
            component.beginSkid();
        }
    }

    public void endSkid() {
        for (int i = 0; i < componentsList.size(); i++) {
            SkidTrailModelComponent component = (SkidTrailModelComponent) componentsList.get(i);
            component.endSkid();
        }
    }

    /**
     * dt is unused: one waypoint per frame is added to every trail while TrailActor.ENABLED is on,
     * so waypoint spacing follows how far the targets move per frame.
     */
    @Override
    public void update(float dt) {
        if (TrailActor.ENABLED && autoAddWaypoint) {
            addWaypoint();
        }
    }

    public void addWaypoint() {
        for (int i = 0; i < componentsList.size(); i++) {
            SkidTrailModelComponent component = (SkidTrailModelComponent) componentsList.get(i);
            component.update();
        }
    }

    /**
     * Placeholders with direction (0,1,0) and width 1; reuse overwrites every field when one is
     * taken.
     */
    public void preallocate(int preallocationSize) {
        for (int i = 0; i < preallocationSize; i++) {
            wayPointPool.add(new WayPoint(0, 0, 0, 0, 1, 0, 1));
        }
    }

    @Override
    public void freeMemory() {
        super.freeMemory();
        wayPointPool.clear();
    }

    /**
     * One ribbon section: centre position, unit direction of travel, and the half-width applied on
     * each side.
     */
    private static class WayPoint {
        float x;
        float y;
        float z;

        float vX;
        float vY;
        float vZ;

        float width;

        /**
         * Normalises the direction, so (3,0,4) becomes (0.6,0,0.8); a zero vector stays zero
         * because its norm is replaced by 1.
         */
        public WayPoint(float x, float y, float z, float vX, float vY, float vZ, float width) {
            this.x = x;
            this.y = y;
            this.z = z;

            float n = (float) Math.sqrt(vX * vX + vY * vY + vZ * vZ);
            if (n == 0) {
                n = 1;
            }

            this.vX = vX / n;
            this.vY = vY / n;
            this.vZ = vZ / n;

            this.width = width;
        }

        /**
         * Same computation as the constructor, so pooled instances are refilled without
         * allocation.
         */
        public void reuse(float x, float y, float z, float vX, float vY, float vZ, float width) {
            this.x = x;
            this.y = y;
            this.z = z;

            float n = (float) Math.sqrt(vX * vX + vY * vY + vZ * vZ);
            if (n == 0) {
                n = 1;
            }

            this.vX = vX / n;
            this.vY = vY / n;
            this.vZ = vZ / n;

            this.width = width;
        }
    }
}
