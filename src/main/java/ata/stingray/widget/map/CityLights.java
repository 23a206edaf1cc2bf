/*
 * Animates a fixed pool of glowing lights that wander along a graph of map nodes, and renders them
 * as textured quads with OpenGL ES 2.0. loadNodeData parses the graph and setCityNodes hands it
 * in. emit then fills the pool, and it must run before update. Each update moves every light,
 * respawns expired ones at a random node, and refills the three client-side vertex buffers that
 * draw passes to the shader program.
 */
package ata.stingray.widget.map;

import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

public class CityLights {
    /**
     * Inner class, so each light reads the enclosing object's node list, speed, stop rate and
     * random source. nodeID is the node it left, nextNodeID the node it heads to, and lerp the
     * fraction of that edge already covered.
     */
    public class CityLight {
        int nodeID;
        float size;
        float x;
        float y;
        float z;
        float intensity;
        float lifeSpan;
        float life;

        int nextNodeID;
        float lerp;

        /**
         * Needs the node list to be set and the chosen node to have at least one neighbour, since
         * the first neighbour becomes the initial target. The closing update(0) keeps lerp at 0,
         * so the light sits on its node, and gives intensity 0 because life equals lifeSpan.
         */
        public CityLight(int nodeID, float size, float lifeSpan) {
            this.nodeID = nodeID;
            this.size = size;
            x = nodes.get(nodeID).x;
            y = 0.01f; //hover above?
            z = nodes.get(nodeID).y;

            this.lifeSpan = lifeSpan;
            life = lifeSpan;
            lerp = 0;
            nextNodeID = nodes.get(this.nodeID).neighbours.get(0);
            intensity = 0;
            update(0);
        }

        /**
         * Same setup as the constructor, so respawning a light reuses the object instead of
         * allocating one.
         */
        public void reset(int nodeID, float size, float lifeSpan) {
            this.nodeID = nodeID;
            this.size = size;
            x = nodes.get(nodeID).x;
            y = 0.01f; //hover above?
            z = nodes.get(nodeID).y;

            this.lifeSpan = lifeSpan;
            life = lifeSpan;
            lerp = 0;
            nextNodeID = nodes.get(this.nodeID).neighbours.get(0);
            intensity = 0;
            update(0);
        }

        /**
         * Returns false once life drops below zero; the outer update uses that to respawn the
         * light.
         */
        public boolean update(float timeStep) {
            lerp += movementSpeed * timeStep;
            life -= timeStep;

            // A loop rather than an if, so a large step can cross several edges: with
            // movementSpeed 1 and timeStep 2.5, lerp reaches 2.5, two nodes are passed and lerp
            // ends at 0.5.
            while (lerp > 1) {
                lerp -= 1;

                int lastNodeID = nodeID;
                nodeID = nextNodeID;

                ArrayList<Integer> neighbours = nodes.get(nodeID).neighbours;
                // At a node with two or more links the light goes forward: of the first two
                // neighbours it takes the one it did not come from. Only nodes with more than two
                // links can halt it, with a chance of stopRate percent, by targeting the node
                // itself so it stands still for one edge's worth of time.
                if (neighbours.size() > 1) {
                    boolean stopped = false;
                    if (neighbours.size() > 2 && random.nextInt(100) < stopRate)
                        stopped = true;

                    if (!stopped) {
                        if (neighbours.get(0) == lastNodeID)
                            nextNodeID = neighbours.get(1);
                        else
                            nextNodeID = neighbours.get(0);
                    }
                    else
                        nextNodeID = nodeID;
                }
                else
                    nextNodeID = neighbours.get(random.nextInt(neighbours.size()));
            }
            // Node y becomes world z, laying the graph flat in the XZ plane with y held just above
            // it.
            x = (1 - lerp) * nodes.get(nodeID).x + lerp * nodes.get(nextNodeID).x;
            z = (1 - lerp) * nodes.get(nodeID).y + lerp * nodes.get(nextNodeID).y;
            // Rises and falls in a triangle over the lifetime, capped at 1. With lifeSpan 10, life
            // 9.5 gives 5 - 4.5 = 0.5, life 9 gives 1, and life 0.5 gives 0.5 again. The light
            // therefore fades in over the first unit of time, stays full, and fades out over the
            // last.
            intensity = (lifeSpan / 2) - Math.abs((lifeSpan / 2) - life);
            if (intensity > 1)
                intensity = 1;
            return (life < 0) ? false : true;
        }
    }
    
	/**
	 * Graph vertex in map coordinates; neighbours holds indices into the same node list.
	 */
	public static class CityNode {
        public float x;
        public float y;
        public ArrayList<Integer> neighbours = new ArrayList<>();

        public CityNode(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void addNeighbour(int neighbourId) {
            neighbours.add(neighbourId);
        }
    }

    private ArrayList<CityNode> nodes = null;
    /**
     * Sets the pool size and the length of every vertex array.
     */
    private int numParticles = 300;
    private ArrayList<CityLight> lights = new ArrayList<>();
    private float movementSpeed = 1;
    /**
     * Percent chance, compared with a random 0..99, that a light halts at a junction.
     */
    private int stopRate = 0;
    private float sizeMin = 1;
    private float sizeMax = 1;
    private Random random = new Random();

    // GL ES BUFFERS AND HANDLES
    private int texture;
    private int shader;
    private int vertexBuffer;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer dataBuffer;
    /**
     * Staging arrays filled by generateBuffers and copied into the direct buffers that draw hands
     * to GL.
     */
    float[] rawPositionsData = null;
    float[] rawTexcoordsData = null;
    float[] rawDataData = null;

    public CityLights(float movementSpeed, int stopRate, float sizeMin, float sizeMax) {
        random = new Random();
        this.movementSpeed = movementSpeed;
        this.stopRate = stopRate;
        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;

        // Six vertices per light, because two triangles make one quad; for 300 lights that is 300
        // * 6 * 3 = 5400 position floats.
        rawPositionsData = new float[numParticles * 6 * 3]; //xyz, 6 vertices
        rawTexcoordsData = new float[numParticles * 6 * 2]; //uv, 6 vertices
        rawDataData = new float[numParticles * 6 * 4]; //xyz + size, 6 vertices

        // GL reads client-side vertex data from direct, native-order buffers; each float takes 4
        // bytes.
        ByteBuffer pbb = ByteBuffer.allocateDirect(rawPositionsData.length * 4);
        pbb.order(ByteOrder.nativeOrder());
        positionBuffer = pbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(rawTexcoordsData.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();

        ByteBuffer dbb = ByteBuffer.allocateDirect(rawDataData.length * 4);
        dbb.order(ByteOrder.nativeOrder());
        dataBuffer = dbb.asFloatBuffer();
    }

    public void setTexture(int texture) {
        this.texture = texture;
    }

    public void setProgram(int shader) {
        this.shader = shader;
    }

    public void setCityNodes(ArrayList<CityNode> nodes) {
        this.nodes = nodes;
    }
	
	 /**
	  * Expects one node per line as "x y a/b/c", split on single spaces, where the slash list
	  * holds neighbour indices. A node's index is its line number counting from 0. Neighbour
	  * tokens that are not integers are logged and skipped, but a line with fewer than three
	  * fields throws. Returns null if reading fails.
	  */
	 public static ArrayList<CityNode> loadNodeData(InputStream is) {
		ArrayList<CityNode> cidyNodes = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line = br.readLine();
            int nodeID = 0;
			while (line != null) {
 
			// use space as separator
				String[] components = line.split(" ");
				float x = Float.parseFloat(components[0]);
				float y = Float.parseFloat(components[1]);
				CityNode newCityNode = new CityNode(x, y);
				cidyNodes.add(newCityNode);

                String[] adjacentNodes = components[2].split("/");
                for (int i = 0; i < adjacentNodes.length; i++) {
                    try {
                        newCityNode.addNeighbour(Integer.parseInt(adjacentNodes[i]));
                    }
                    catch (NumberFormatException e) {
                        Log.e("CITY GRAPH", e.toString());
                    }
                }
                nodeID++;
				line = br.readLine();
			}
			is.close();
        }
        catch (IOException e) {
            cidyNodes = null;
        }
        return cidyNodes;
    }
    
    /**
     * Adds numParticles lights at random nodes, with sizes between sizeMin and sizeMax and
     * lifespans from 5 to 20. Call it once after setCityNodes: generateBuffers reads exactly
     * numParticles lights, and any extra lights are never drawn.
     */
    public void emit() {
        for (int i = 0; i < numParticles; i++) {
            int nodeId = random.nextInt(nodes.size());
            float size = sizeMin + (random.nextFloat() * (sizeMax - sizeMin));
            float lifeSpan = 5 + (15 * random.nextFloat());
            lights.add(new CityLight(nodeId, size, lifeSpan));
        }
    }

    public void update(float timeStep) {
        for (int i = 0; i < lights.size(); i++) {
            if (!lights.get(i).update(timeStep)) {
                int nodeId = random.nextInt(nodes.size());
                float size = sizeMin + (random.nextFloat() * (sizeMax - sizeMin));
                // Respawned lights get lifespans from 15 to 30, longer than the first batch.
                float lifeSpan = 15 + (random.nextFloat() * 15);
                lights.get(i).reset(nodeId, size, lifeSpan);
            }
        }
        generateBuffers();
    }

    public void draw(float[] MVPMatrix, float[] eye) {
        if (positionBuffer == null || texCoordBuffer == null || dataBuffer == null)
            return;

        GLES20.glUseProgram(shader);
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(shader, "u_MVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
        int eyeHandle = GLES20.glGetUniformLocation(shader, "u_EyePosition");
        GLES20.glUniform3f(eyeHandle, eye[0], eye[1], eye[2]);

        // setup the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        int samplerHandle = GLES20.glGetUniformLocation(shader, "u_Texture");
        GLES20.glUniform1i(samplerHandle, 0);

        int posHandle = GLES20.glGetAttribLocation(shader, "vPos");
        int texHandle = GLES20.glGetAttribLocation(shader, "vTex");
        int dataHandle = GLES20.glGetAttribLocation(shader, "vData");
        GLES20.glEnableVertexAttribArray(posHandle);
        GLES20.glEnableVertexAttribArray(texHandle);
        GLES20.glEnableVertexAttribArray(dataHandle);
        GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glVertexAttribPointer(texHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glVertexAttribPointer(dataHandle, 4, GLES20.GL_FLOAT, false, 0, dataBuffer);

        // 300 * 6 = 1800 vertices, drawn as 600 triangles in one call.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numParticles * 6);
    }

    public void generateBuffers() {


        for (int i = 0; i < numParticles; i++) {
            //everybuffer draw has 6 vertices - triangle x 2 = rect!!!
            for (int j = 0; j < 6; j++) {
                // Corners per quad, for vertices 0 to 5, are (-1,-1), (-1,1), (1,-1), (1,-1),
                // (-1,1) and (1,1), forming triangles 0-1-2 and 3-4-5. These offsets are the same
                // for every light; the light's centre reaches the shader only through vData.
                float x = -1, z = -1;
                if (j == 2 || j == 3 || j == 5)
                    x = 1;
                if (j == 1 || j == 4 || j == 5)
                    z = 1;
                rawPositionsData[i * 18 + j * 3 + 0] = x;
                rawPositionsData[i * 18 + j * 3 + 1] = 0f;
                rawPositionsData[i * 18 + j * 3 + 2] = z;
            }
        }

        //tex coords
        for (int i = 0; i < numParticles; i++) {
            //everybuffer draw has 6 vertices - triangle x 2 = rect!!!
            for (int j = 0; j < 6; j++) {
                // The same corner pattern mapped from -1..1 to 0..1, so each quad covers the whole
                // texture.
                float x = 0, y = 0;
                if (j == 2 || j == 3 || j == 5)
                    x = 1;
                if (j == 1 || j == 4 || j == 5)
                    y = 1;
                rawTexcoordsData[i * 12 + j * 2 + 0] = x;
                rawTexcoordsData[i * 12 + j * 2 + 1] = y;
            }
        }

        for (int i = 0; i < numParticles; i++) {
            CityLight light = lights.get(i);

            for (int j = 0; j < 6; j++) {
                rawDataData[i * 24 + j * 4 + 0] = light.x;
                rawDataData[i * 24 + j * 4 + 1] = light.y;
                rawDataData[i * 24 + j * 4 + 2] = light.z;
                // A light at intensity 0 gets size 0.
                rawDataData[i * 24 + j * 4 + 3] = light.size * light.intensity;
            }
        }

        // Each put writes from the current position. Rewinding to 0 lets GL read from the start
        // and lets the next frame's put overwrite the data instead of overflowing.
        positionBuffer.put(rawPositionsData);
        ((Buffer) positionBuffer).position(0);
        texCoordBuffer.put(rawTexcoordsData);
        ((Buffer) texCoordBuffer).position(0);
        dataBuffer.put(rawDataData);
        ((Buffer) dataBuffer).position(0);
    }
}
