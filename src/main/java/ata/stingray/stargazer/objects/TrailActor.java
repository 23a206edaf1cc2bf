/*
 * Draws a glowing ribbon or tube that follows another actor's position. On each update, TrailActor
 * reads the base actor's translation and appends it as a waypoint to each of its
 * TrailModelComponents. Each component's TrailMesh keeps at most maxSections waypoints, rebuilds
 * interleaved position/RGBA vertices and triangle indices, and uploads both to GL buffers.
 * Waypoints trimmed from the oldest end go into the actor's wayPointPool, which later additions
 * reuse, so the inner mesh and the actor share that list. Start and end colors and an overall fade
 * factor are animated in update and pushed into the mesh for the next rebuild.
 */
package ata.stingray.stargazer.objects;

import android.opengl.GLES20;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.managers.ReloadManager;
import ata.stingray.stargazer.managers.ShaderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Trail Actor Base
 *          
 * Example:          
 * TrailActor trail = new TrailActor(baseActor, TrailActor.TrailShape.HEXAGON, 64, 5f, trailColorStart, trailColorEnd);
 */
public class TrailActor extends Actor {
    
    ///////////////
    // Constants //
    ///////////////
    public static final String TRAIL_COMPONENT_NAME = "TRAIL";
    /**
     * These shaders are loaded in the constructors and set as the component's glow shader; the
     * regular shader passed to the component is null.
     */
    private static final String TRAIL_GLOW_VERTEX_SHADER = "shaders/MeshVertexColor.vsh";
    private static final String TRAIL_GLOW_FRAGMENT_SHADER = "shaders/MeshVertexColor.fsh";

    /**
     * When the fade factor drops below this value, update hides the trail component; at 0.05 or
     * more it is shown again.
     */
    private final static float FADE_CUTOFF = 0.05f;

    /**
     * Static, so it switches every trail at once: update does nothing while it is false, and
     * TrailModelComponent.getVisible reports false.
     */
    protected static boolean ENABLED = true;

    /**
     * VERTICAL_FIN and HORIZONTAL_FIN give two vertices per waypoint; HEXAGON gives six.
     */
    public enum TrailShape { VERTICAL_FIN, HORIZONTAL_FIN, HEXAGON };

    ///////////////////
    // Inner Classes //
    ///////////////////
    private static class WayPoint {
        /** vertex x */
        float x;
        /** vertex y */
        float y;
        /** vertex z */
        float z;
        /** segment x direction */
        float vx;
        /** segment y direction */
        float vy;
        /** segment z direction */
        float vz;

        /**
         * Stores the position and the direction scaled to unit length. The direction must be
         * non-zero because its length is the divisor; addWayPoint and preallocate only pass
         * non-zero directions.
         */
        public WayPoint(float x, float y, float z, float vx, float vy, float vz) {
            this.x = x;
            this.y = y;
            this.z = z;

            float magnitude = (float)Math.sqrt(vx*vx + vy*vy + vz*vz);
            this.vx = vx / magnitude;
            this.vy = vy / magnitude;
            this.vz = vz / magnitude;
        }

        /**
         * Does the same as the constructor but overwrites an existing instance, so pooled
         * waypoints are recycled without allocating.
         */
        public void reuse(float x, float y, float z, float vx, float vy, float vz) {
            this.x = x;
            this.y = y;
            this.z = z;
            float magnitude = (float)Math.sqrt(vx*vx + vy*vy + vz*vz);
            this.vx = vx / magnitude;
            this.vy = vy / magnitude;
            this.vz = vz / magnitude;
        }
    }

    ///////////////
    // Component //
    ///////////////
    public class TrailModelComponent extends Actor.ModelComponent {

        /**
         * Left at its default, so vertex positions built directly from the base actor's
         * translation values are drawn without further offset.
         */
        Transform transform = new Transform();

        /** Creates a new ModelComponent using a trail mesh of the specified shape and the given materials */
        public TrailModelComponent(TrailShape trailShape,
                Texture texture, Shader shader) {
                // The component builds its own TrailMesh, which getMesh and the setters below cast
                // back; clearing solid follows construction.
                super(TRAIL_COMPONENT_NAME, new TrailMesh(trailShape), texture, shader, null, null);
                this.solid = false;
        }

        public TrailModelComponent(TrailShape trailShape, Texture texture, Shader shader,
                int maxSections, float radius, float[] trailColorStart, float[] trailColorEnd) {
            super(TRAIL_COMPONENT_NAME, new TrailMesh(trailShape, maxSections, radius,
                    trailColorStart, trailColorEnd), texture, shader, null, null);
            this.solid = false;
        }

        /**
         * Forwards to the mesh, which ignores the call until it is READY.
         */
        public void addWayPoint(float x, float y, float z) {
            TrailMesh mesh = (TrailMesh)this.mesh;
            mesh.addWayPoint(x, y, z);
        }

        public void setTrailColorStart(float[] trailColorStart) {
            TrailMesh mesh = (TrailMesh)this.mesh;
            mesh.setTrailColorStart(trailColorStart);
        }

        public void setTrailColorEnd(float[] trailColorEnd) {
            TrailMesh mesh = (TrailMesh)this.mesh;
            mesh.setTrailColorEnd(trailColorEnd);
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
         * Both the per-component flag and the static ENABLED must be true.
         */
        @Override
        public boolean getVisible() {
            return visible && ENABLED;
        }

    }

    /**
     * A non-static inner class, so it can use the enclosing actor's wayPointPool. The waypoint
     * list is ordered oldest first, and its size never exceeds maxSections after addWayPoint
     * returns.
     */
    public class TrailMesh extends Mesh {

        ////////////////
        // Attributes //
        ///////////////
        protected ArrayList<WayPoint> wayPoints = new ArrayList<WayPoint>();
        /**
         * These defaults (100 sections, radius 5) apply only to the single-argument constructor.
         * The buffer sizes in setupValues derive from maxSections, so it must be set before
         * setupValues runs.
         */
        protected int maxSections = 100;
        protected float radius = 5f;
        protected TrailShape trailShape;

        /**
         * One interleaved vertex is 3 position floats followed by 4 color floats, 28 bytes in all.
         */
        private final int floatsPerVertex = 7;  // x, y, z, r, g, b, a

        ///////////////////
        // Dynamic Mesh //
        /////////////////
        private int numVerts;
        /**
         * Counts are sized for a full trail; with fewer waypoints only the front of the arrays is
         * filled.
         */
        private int numTris;

        /**
         * CPU-side copies rebuilt by computeBufferData and copied into the direct NIO buffers
         * before upload.
         */
        private float[] vertexBufferRaw = null;
        private short[] indexBufferRaw = null;

        /**
         * Colors are applied when vertices are computed: start goes to the newest end of a full
         * trail, end to the oldest.
         */
        private float[] trailColorStart = new float[4];
        private float[] trailColorEnd = new float[4];

        ////////////////
        // Generation //
        ////////////////
        /** Generate a trail using the specified shape */
        public TrailMesh( TrailShape trailShape ) {
            super("");
            this.trailShape = trailShape;

            for( int i = 0; i < 4; ++i ) {
                trailColorStart[i] = 1;
                trailColorEnd[i] = 0;
            }
            // setupValues must run first because generateBuffers sizes every array from numVerts
            // and numTris.
            setupValues();
            generateBuffers();

        }

        /** Generate a trail using the specified shape */
        public TrailMesh( TrailShape trailShape, int maxSections, float radius,
                float[] trailColorStart, float[] trailColorEnd ) {
            super("");
            this.maxSections = maxSections;
            this.trailShape = trailShape;
            this.radius = radius;

            // Copies the caller's RGBA values, so each array must have at least four entries.
            for( int i = 0; i < 4; ++i ) {
                this.trailColorStart[i] = trailColorStart[i];
                this.trailColorEnd[i] = trailColorEnd[i];
            }
            setupValues();
            generateBuffers();

            
        }

        /**
         * Only copies the values; the vertices keep their old colors until the next
         * computeBufferData, normally on the next addWayPoint.
         */
        protected void setTrailColorStart(float[] trailColorStart) {
            for( int i = 0; i < 4; ++i ) {
                this.trailColorStart[i] = trailColorStart[i];
            }
        }

        protected void setTrailColorEnd(float[] trailColorEnd) {
            for( int i = 0; i < 4; ++i ) {
                this.trailColorEnd[i] = trailColorEnd[i];
            }
        }

        /**
         * Consecutive waypoints are joined, giving maxSections-1 joins. A fin join is one quad
         * drawn as 4 triangles (both windings); a hexagon join is 6 quads, 12 triangles. Example:
         * a 64-section hexagon gives numVerts 384, numTris 756 and numIndices 2268. Indices are
         * stored as shorts, so vertex numbers above 32767 cannot be addressed. A shape matching no
         * branch leaves the counts at zero.
         */
        protected void setupValues() {
            if( trailShape == TrailShape.VERTICAL_FIN || trailShape == TrailShape.HORIZONTAL_FIN ) {
                numTris = (maxSections-1) * 2 * 2;
                numVerts = maxSections * 2;
            } else if( trailShape == TrailShape.HEXAGON ) {
                numTris = (maxSections-1) * 6 * 2;
                numVerts = maxSections * 6;
            }
            numIndices = numTris * 3;
        }

        protected void generateBuffers() {
            ///////////
            // Setup //
            ///////////
            // Create two VBO buffers: one for vertices, one for indices.
            int[] bufferMetas = new int[2];
            // Needs a current GL context on the calling thread; renew calls this again to get
            // fresh ids.
            GLES20.glGenBuffers(2, bufferMetas, 0);

            // Get the VBO buffer ids. These are used to reference this data on the GPU.
            vertexBuffer = bufferMetas[0];
            indexBuffer = bufferMetas[1];

            // Generate initial VBO buffer data.
            // Create the buffer with the appropriate number of bytes
            ByteBuffer vbb = ByteBuffer.allocateDirect(numVerts * 4 * floatsPerVertex); /* # of verts * 4 bytes per float * number of floats representing the vertex data */
            // set the buffer's byte order to the hardware native order
            vbb.order(ByteOrder.nativeOrder());
            // Create a floating point view of the buffer
            vertexFloatBuffer = vbb.asFloatBuffer();
            // Give the buffer an initial position of 0
            ((Buffer) vertexFloatBuffer).position(0);

            // Generate the VBO index buffer data
            ByteBuffer sbb = ByteBuffer.allocateDirect(numTris * 6); /* # of triangle indices * 3 vertex per tri * 2 bytes per short */
            sbb.order(ByteOrder.nativeOrder());
            indexShortBuffer = sbb.asShortBuffer();
            ((Buffer) indexShortBuffer).position(0);


            // Create temp float buffer
            vertexBufferRaw = new float[numVerts * floatsPerVertex];
            indexBufferRaw = new short[numTris * 3];
            // The base Mesh fields refer to the same arrays, so they see every later rebuild
            // without copying.
            vertexBufferData = vertexBufferRaw;
            indexBufferData = indexBufferRaw;

            computeBufferData();
            fillBuffers();


            // The mesh is marked READY only after the first upload; addWayPoint and the buffer
            // getters check this state.
            state = ManagedObject.State.READY;
        }

        /**
         * Rebuilds all vertices from the current waypoints, then the indices joining each
         * consecutive pair. It then copies both arrays into the NIO buffers, rewound to position 0
         * for fillBuffers.
         */
        protected void computeBufferData() {

            // Fill the raw vertex float buffer
            if (trailShape == TrailShape.VERTICAL_FIN) {
                int i = 0;
                for (int v = 0; v < wayPoints.size(); v++) {
                    WayPoint wayPoint = wayPoints.get(v);
                    // vertex up
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 0] = wayPoint.x;
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 1] = wayPoint.y + radius;
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 2] = wayPoint.z;
    
                    // vertex down
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 0] = wayPoint.x;
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 1] = wayPoint.y - radius;
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 2] = wayPoint.z;
                    
                    // alpha grows with the waypoint's position in the list, from 0 at the oldest
                    // to 1 at index maxSections-1, so a full trail runs from trailColorEnd to
                    // trailColorStart. Example: with maxSections 5, waypoint 2 gets alpha 0.5, an
                    // even mix. While the list is not yet full, the newest point stays below alpha
                    // 1.
                    float alpha = (float)i / (float)(maxSections - 1);
                    for (int vv = 0; vv < 2; vv++) {
                        for( int a = 0; a < 4; ++a ) {
                            vertexBufferRaw[(i * 2 + vv) * floatsPerVertex + 3 + a] = alpha * trailColorStart[a] + (1.0f - alpha) * trailColorEnd[a];
                        }
                    }
    
                    i++;
                }
            } else if (trailShape == TrailShape.HORIZONTAL_FIN) {
                int i = 0;
                for (int v = 0; v < wayPoints.size(); v++) {
                    WayPoint wayPoint = wayPoints.get(v);
                    // vertex left
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 0] = wayPoint.x - (radius * wayPoint.vz);
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 1] = wayPoint.y;
                    vertexBufferRaw[(i * 2 + 0) * floatsPerVertex + 2] = wayPoint.z + (radius * wayPoint.vx);
    
                    // vertex right
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 0] = wayPoint.x + (radius * wayPoint.vz);
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 1] = wayPoint.y;
                    vertexBufferRaw[(i * 2 + 1) * floatsPerVertex + 2] = wayPoint.z - (radius * wayPoint.vx);
    
                    float alpha = (float)i / (float)(maxSections - 1);
                    for (int vv = 0; vv < 2; vv++) {
                        for( int a = 0; a < 4; ++a ) {
                            vertexBufferRaw[(i * 2 + vv) * floatsPerVertex + 3 + a] = alpha * trailColorStart[a] + (1.0f - alpha) * trailColorEnd[a];
                        }
                    }
    
                    i++;
                }
            } else if (trailShape == TrailShape.HEXAGON) {
                int i = 0;
                for (int v = 0; v < wayPoints.size(); v++) {
                    WayPoint wayPoint = wayPoints.get(v);

                    float alpha = (float)i / (float)(maxSections - 1);
                    // Six points spaced 60 degrees around the path: the cosine term uses the
                    // horizontal perpendicular (-vz, 0, vx) and the sine term the y axis, with
                    // 0.866 approximating sin 60°. Vertex hv of waypoint i lands at slot i*6+hv.
                    for( int hv = 0; hv < 6; ++hv ) {
                        float vCos = 0;
                        float vSin = 0;
                        if( hv == 0 ) {
                            vCos = 1;
                            vSin = 0;
                        } else if( hv == 1 ) {
                            vCos = 0.5f;
                            vSin = 0.866f;
                        } else if( hv == 2 ) {
                            vCos = -0.5f;
                            vSin = 0.866f;
                        } else if( hv == 3 ) {
                            vCos = -1;
                            vSin = 0;
                        } else if( hv == 4 ) {
                            vCos = -0.5f;
                            vSin = -0.866f;
                        } else if( hv == 5 ) {
                            vCos = 0.5f;
                            vSin = -0.866f;
                        }
                        // Create vertex using way point vectors
                        vertexBufferRaw[(i * 6 + hv) * floatsPerVertex + 0] = wayPoint.x - (radius * vCos * wayPoint.vz);
                        vertexBufferRaw[(i * 6 + hv) * floatsPerVertex + 1] = wayPoint.y + (radius * vSin);
                        vertexBufferRaw[(i * 6 + hv) * floatsPerVertex + 2] = wayPoint.z + (radius * vCos * wayPoint.vx);

                        for( int a = 0; a < 4; ++a ) {
                            vertexBufferRaw[(i * 6 + hv) * floatsPerVertex + 3 + a] = alpha * trailColorStart[a] + (1.0f - alpha) * trailColorEnd[a];
                        }
                    }
                    i++;
                }
            }

            if (trailShape == TrailShape.VERTICAL_FIN || trailShape == TrailShape.HORIZONTAL_FIN) {
                // Each join writes 12 indices at offset v*12, linking waypoint v's pair (2v, 2v+1)
                // with waypoint v+1's pair. Triangles 3 and 4 repeat the first two with reversed
                // winding, so the quad has faces on both sides. Example: v=1 uses vertices 2, 3, 4
                // and 5.
                for (int v = 0; v < wayPoints.size() - 1; v++) {
                    indexBufferRaw[v * 2*6 + 0] = (short) ((v + 0) * 2 + 0);
                    indexBufferRaw[v * 2*6 + 1] = (short) ((v + 0) * 2 + 1);
                    indexBufferRaw[v * 2*6 + 2] = (short) ((v + 1) * 2 + 0);

                    indexBufferRaw[v * 2*6 + 3] = (short) ((v + 1) * 2 + 0);
                    indexBufferRaw[v * 2*6 + 4] = (short) ((v + 0) * 2 + 1);
                    indexBufferRaw[v * 2*6 + 5] = (short) ((v + 1) * 2 + 1);

                    indexBufferRaw[v * 2*6 + 6] = (short) ((v + 0) * 2 + 0);
                    indexBufferRaw[v * 2*6 + 7] = (short) ((v + 1) * 2 + 0);
                    indexBufferRaw[v * 2*6 + 8] = (short) ((v + 0) * 2 + 1);

                    indexBufferRaw[v * 2*6 + 9] = (short) ((v + 0) * 2 + 1);
                    indexBufferRaw[v * 2*6 + 10] = (short) ((v + 1) * 2 + 0);
                    indexBufferRaw[v * 2*6 + 11] = (short) ((v + 1) * 2 + 1);
                }
            } else if( trailShape == TrailShape.HEXAGON ) {
                for( int v = 0; v < wayPoints.size() - 1; v++ ) {
                    for( int hv = 0; hv < 6; ++hv ) {
                        // Wraps vertex 5 back to 0 to close the tube. Each of the 6 quads per join
                        // uses two triangles, six indices at (v*6+hv)*6, linking ring v to ring
                        // v+1.
                        int hvNext = (hv+1) % 6;
                        indexBufferRaw[(v * 6 + hv) * 6 + 0] = (short)((v+0) * 6 + hv);
                        indexBufferRaw[(v * 6 + hv) * 6 + 1] = (short)((v+1) * 6 + hv);
                        indexBufferRaw[(v * 6 + hv) * 6 + 2] = (short)((v+0) * 6 + hvNext);

                        indexBufferRaw[(v * 6 + hv) * 6 + 3] = (short)((v+0) * 6 + hvNext);
                        indexBufferRaw[(v * 6 + hv) * 6 + 4] = (short)((v+1) * 6 + hv);
                        indexBufferRaw[(v * 6 + hv) * 6 + 5] = (short)((v+1) * 6 + hvNext);
                    }
                }
            }

            // put writes from position 0 because both buffers were rewound after the previous put.
            if (indexShortBuffer != null && vertexFloatBuffer != null ) {
                indexShortBuffer.put(indexBufferRaw);
                ((Buffer) indexShortBuffer).position(0);
                vertexFloatBuffer.put(vertexBufferRaw);
                ((Buffer) vertexFloatBuffer).position(0);
            }
        }

        /**
         * Uploads the full-size arrays each time with GL_DYNAMIC_DRAW, replacing the buffer store;
         * the byte sizes match the allocations in generateBuffers.
         */
        protected void fillBuffers() {
            if (indexShortBuffer != null && vertexFloatBuffer != null) {
                // Send the buffered mesh data to the VBO
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numTris * 3 * 2, indexShortBuffer, GLES20.GL_DYNAMIC_DRAW);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numVerts * 4 * floatsPerVertex, vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);
            }
        }

        /**
         * The direction is +z for the first point; otherwise it points from the previous waypoint
         * to the new one. If the two coincide, the previous direction is copied so WayPoint never
         * divides by zero. Example: last point (0,0,0) and new point (3,0,4) store direction (0.6,
         * 0, 0.8).
         */
        public void addWayPoint( float x, float y, float z ) {

            if( state == ManagedObject.State.READY ) {
                float vx = 0;
                float vy = 0;
                float vz = 1;
                if (wayPoints.size() > 0) {
                    WayPoint referencePoint = wayPoints.get(wayPoints.size()-1);
                    vx = x - referencePoint.x;
                    vy = y - referencePoint.y;
                    vz = z - referencePoint.z;
                    if (Math.sqrt(vx * vx + vy * vy + vz * vz) == 0) {
                        vx = referencePoint.vx;
                        vy = referencePoint.vy;
                        vz = referencePoint.vz;
                    }
                }
                
                // Takes a pooled instance when one is available and allocates only if the pool is
                // empty.
                if( !wayPointPool.isEmpty() ) {
                    WayPoint wayPoint = wayPointPool.poll();
                    wayPoint.reuse(x, y, z, vx, vy, vz);
                    wayPoints.add(wayPoint);
                } else {
                    wayPoints.add(new WayPoint(x, y, z, vx, vy, vz));
                
                }
                // Moves the oldest entries into the shared pool until only maxSections remain;
                // after a single add this drops at most one.
                while( wayPoints.size() > maxSections ) {
                    wayPointPool.add(wayPoints.get(0));
                    wayPoints.remove(0);
                }
                
                // Every added waypoint triggers a full rebuild and upload.
                computeBufferData();
                fillBuffers();
            }
        }

        @Override
        public Integer getVertexBuffer() {
            // null tells callers the GL buffers have not been generated yet.
            return ( state == ManagedObject.State.READY ) ? vertexBuffer : null;
        }

        @Override
        public Integer getIndexBuffer() {
            return ( state == ManagedObject.State.READY ) ? indexBuffer : null;
        }

        @Override
        public RenderMethod getRenderMethod() {
            return RenderMethod.GLOWING;
        }

        @Override
        public void renew() {
            // Regenerates the GL ids and arrays and re-uploads the current waypoints; the waypoint
            // list itself is kept.
            generateBuffers();
        }

        @Override
        public void release() {

        }

        @Override
        public void freeMemory() {
            super.freeMemory();
            // Drops the CPU arrays; generateBuffers, called through renew, allocates them again.
            vertexBufferRaw = null;
            indexBufferRaw = null;
        }
    }

    /**
     * Shared with every TrailMesh of this actor; filled by preallocate and by meshes trimming
     * their oldest waypoints.
     */
    private LinkedList<WayPoint> wayPointPool = new LinkedList<WayPoint>();
    protected TrailModelComponent component;
    protected float numSegments;
    protected float segmentLength;
    protected float width;
    /**
     * When true, update appends the base actor's position each frame; when false, callers must
     * call addWaypoint themselves.
     */
    protected boolean autoAddWaypoint = true;
    protected Actor baseActor;

    /**
     * The current unfaded start color. Target and Last are the blend endpoints, AnimationTime is
     * the blend length (0 means no blend is running) and CurrentAnimationTime is the elapsed time.
     */
    protected float[] trailColorStart = new float[] { 0f, 0f, 0f, 0f };
    protected float[] trailColorStartTarget = new float[] { 0f, 0f, 0f, 0f };
    protected float[] trailColorStartLast = new float[] { 0f, 0f, 0f, 0f };
    protected float trailColorStartAnimationTime = 0f;
    protected float trailColorStartCurrentAnimationTime = 0f;

    protected float[] trailColorEnd = new float[] { 0f, 0f, 0f, 0f };
    protected float[] trailColorEndTarget = new float[] { 0f, 0f, 0f, 0f };
    protected float[] trailColorEndLast = new float[] { 0f, 0f, 0f, 0f };
    protected float trailColorEndAnimationTime = 0f;
    protected float trailColorEndCurrentAnimationTime = 0f;

    /**
     * trailFadeFactor multiplies both colors in update; Target, Last and the timers follow the
     * same scheme as the color blends.
     */
    protected float trailFadeFactor = 1f;
    protected float trailTargetFade = 1f;
    protected float trailLastFade = 1f;
    protected float trailFadeAnimationTime = 0f;
    protected float trailFadeCurrentAnimationTime = 0f;

    /**
     * Scratch arrays reused each update to hold the faded colors.
     */
    private float[] _resultStartColor = new float[4];
    private float[] _resultEndColor = new float[4];

    /**
     * Default trail: a hexagon with 100 sections and radius 5, a start color of all ones and an
     * all-zero end color. The 100 pooled waypoints match the section count.
     */
    public TrailActor(Actor baseActor) {
        this.baseActor = baseActor;
        this.transform = new Transform();

        // Load trail components
        // No skeleton or pose
        skeleton = null;
        pose = null;

        Texture texture = null;

        // Load trail glow shader
        Shader glowShader = ShaderManager.getInstance().loadShader(
                TRAIL_GLOW_VERTEX_SHADER, TRAIL_GLOW_FRAGMENT_SHADER);
        Shader shader = null;
        this.component = new TrailModelComponent(TrailShape.HEXAGON, texture, shader);
        this.component.setGlowShader(glowShader);
        components.put(TRAIL_COMPONENT_NAME, this.component);
        componentsList.add(this.component);

        for( int i = 0; i < 4; ++i ) {
            this.trailColorStart[i] = 1;
            this.trailColorEnd[i] = 0;
        }
        preallocate(100);

        ReloadManager.getInstance().registerAssetForReloading(this);
        state = ManagedObject.State.READY;
    }

    /**
     * Create a trail with the specified parameters.
     *
     * @param baseActor The actor the trail follows
     * @param trailShape The shape of the trail
     * @param numSegments How many segments should be used to construct the trail
     * @param width The radius of the trail around its center line
     * @param trailColorStart The starting color of the trail in RGBA
     * @param trailColorEnd The ending color of the trail in RGBA
     */
    public TrailActor(Actor baseActor, TrailShape trailShape, int numSegments, float width, float[] trailColorStart, float[] trailColorEnd) {
        this.baseActor = baseActor;
        this.transform = new Transform();

        // Load trail components
        // No skeleton or pose
        skeleton = null;
        pose = null;

        Texture texture = null;

        // Load trail glow shader
        Shader glowShader = ShaderManager.getInstance().loadShader(
                TRAIL_GLOW_VERTEX_SHADER, TRAIL_GLOW_FRAGMENT_SHADER);
        Shader shader = null;
        // numSegments becomes the mesh's maxSections and width its radius; the same color arrays
        // are copied both into the mesh and into this actor's own fields.
        this.component = new TrailModelComponent(trailShape, texture, shader, numSegments, width, trailColorStart, trailColorEnd);
        this.component.setGlowShader(glowShader);
        components.put(TRAIL_COMPONENT_NAME, this.component);
        componentsList.add(this.component);

        for( int i = 0; i < 4; ++i ) {
            this.trailColorStart[i] = trailColorStart[i];
            this.trailColorEnd[i] = trailColorEnd[i];
        }
        // One pooled waypoint per section, enough to fill the trail without allocating.
        preallocate(numSegments);

        ReloadManager.getInstance().registerAssetForReloading(this);
        state = ManagedObject.State.READY;
    }


    /**
     * Global switch; see ENABLED.
     */
    public static void setEnabled(boolean enabled) {
        ENABLED = enabled;
    }


    public void setAutoAddWaypoint(boolean enabled) {
        autoAddWaypoint = enabled;
    }

    @Override
    public void update(float dtS) {
        // Order matters: the waypoint is added and the mesh rebuilt before the new colors are
        // pushed, so a color change reaches the vertices on the next frame's rebuild.
        if (ENABLED) {

            if( autoAddWaypoint ) {
                addWaypoint();
            }

            // Color start blending
            if( trailColorStartAnimationTime > 0 ) {
                trailColorStartCurrentAnimationTime += dtS;
                // alpha is elapsed time over duration: a 2 s blend after a 0.5 s frame gives 0.25,
                // a quarter of the way from Last to Target. Once elapsed time passes the duration,
                // alpha is pinned to 1 and the duration reset to 0, so the target is written once
                // more and the blend stops.
                float alpha = trailColorStartCurrentAnimationTime / trailColorStartAnimationTime;
                if( trailColorStartCurrentAnimationTime > trailColorStartAnimationTime ) {
                    alpha = 1;
                    trailColorStartAnimationTime = 0f;
                }

                for( int i = 0; i < 4; ++i ) {
                    trailColorStart[i] = alpha * trailColorStartTarget[i] + (1f - alpha) * trailColorStartLast[i];
                }

            }

            // Color end blending
            if( trailColorEndAnimationTime > 0 ) {
                trailColorEndCurrentAnimationTime += dtS;
                float alpha = trailColorEndCurrentAnimationTime / trailColorEndAnimationTime;
                if( trailColorEndCurrentAnimationTime > trailColorEndAnimationTime ) {
                    alpha = 1;
                    trailColorEndAnimationTime = 0f;
                }

                for( int i = 0; i < 4; ++i ) {
                    trailColorEnd[i] = alpha * trailColorEndTarget[i] + (1f - alpha) * trailColorEndLast[i];
                }

            }

            // Fade trail
            if( trailFadeAnimationTime > 0 ) {
                trailFadeCurrentAnimationTime += dtS;
                // Same scheme as the color blends; trailFadeFactor keeps its last value once the
                // animation ends.
                float alpha = trailFadeCurrentAnimationTime / trailFadeAnimationTime;
                if( trailFadeCurrentAnimationTime > trailFadeAnimationTime ) {
                    alpha = 1;
                    trailFadeAnimationTime = 0f;
                }

                trailFadeFactor = alpha * trailTargetFade + (1f - alpha) * trailLastFade;
            }

            // Blend / fade start and end together
            for( int i = 0; i < 4; ++i ) {
                // The fade scales all four RGBA channels, alpha included.
                _resultStartColor[i] = trailFadeFactor * trailColorStart[i];
                _resultEndColor[i] = trailFadeFactor * trailColorEnd[i];
            }
            setTrailColorStart(_resultStartColor);
            setTrailColorEnd(_resultEndColor);

            // Hide the trail if it is faded, else show non-faded components
            if (trailFadeFactor < FADE_CUTOFF) {
                // Checked every frame, so fading back up shows the trail again once the factor
                // reaches 0.05.
                hideComponent(TRAIL_COMPONENT_NAME);
            } else {
                showComponent(TRAIL_COMPONENT_NAME);
            }
        }
    }

    public void addWaypoint() {
        // Reads the base actor's translation. Every entry in componentsList must be a
        // TrailModelComponent for the casts here and in the color setters.
        float[] translate = baseActor.transform.getTranslate();

        for( int i = 0; i < componentsList.size(); ++i ) {
            TrailModelComponent component = (TrailModelComponent)componentsList.get(i);
            component.addWayPoint(translate[0], translate[1], translate[2]);
        }
    }

    public void setTrailColorStart(float[] trailColorStart) {
        // Pushes the values straight into every mesh, bypassing blending and fade; update
        // overwrites them on its next run while ENABLED.
        for (int i = 0; i < componentsList.size(); ++i) {
            TrailModelComponent component = (TrailModelComponent)componentsList.get(i);
            component.setTrailColorStart(trailColorStart);
        }
    }

    public void setTrailColorEnd(float[] trailColorEnd) {
        for( int i = 0; i < componentsList.size(); ++i ) {
            TrailModelComponent component = (TrailModelComponent)componentsList.get(i);
            component.setTrailColorEnd(trailColorEnd);
        }
    }


    public void blendToTrailColorStart(float[] newTrailColorStart, float time) {
        // The blend starts from the current unfaded start color. A time of 0 or less never enters
        // the blend branch in update, so the color stays unchanged.
        for( int i = 0; i < 4; ++i  ) {
            trailColorStartTarget[i] = newTrailColorStart[i];
            trailColorStartLast[i] = trailColorStart[i];
        }
        trailColorStartCurrentAnimationTime = 0f;
        trailColorStartAnimationTime = time;
    }

    public void blendToTrailColorEnd(float[] newTrailColorEnd, float time) {
        for( int i = 0; i < 4; ++i  ) {
            trailColorEndTarget[i] = newTrailColorEnd[i];
            trailColorEndLast[i] = trailColorEnd[i];
        }
        trailColorEndCurrentAnimationTime = 0f;
        trailColorEndAnimationTime = time;
    }

    public void fade(float targetFade, float time) {
        // Animates from the current factor toward targetFade over time seconds.
        trailTargetFade = targetFade;
        trailLastFade = trailFadeFactor;
        trailFadeAnimationTime = time;
        trailFadeCurrentAnimationTime = 0f;
    }

    public void setFade( float fade ) {
        // Jumps to the value immediately and cancels any running fade animation.
        trailTargetFade = fade;
        trailLastFade = fade;
        trailFadeFactor = fade;
        trailFadeAnimationTime = 0f;
        trailFadeCurrentAnimationTime = 0f;
    }

    public void preallocate( int numPreallocate ) {

        for( int i = 0; i < numPreallocate; ++i ) {
            // Uses direction (0,1,0) so the normalizing constructor gets a non-zero length.
            wayPointPool.add(new WayPoint(0,0,0,0,1,0));
        }

    }

    @Override
    public void freeMemory() {
        super.freeMemory();
        // Drops the pooled waypoints this actor holds.
        wayPointPool.clear();
    }
}
