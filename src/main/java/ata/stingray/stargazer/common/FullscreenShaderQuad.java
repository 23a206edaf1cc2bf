package ata.stingray.stargazer.common;

import android.opengl.GLES20;
import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.managers.ReloadManager;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

// This class draws a quad that uses a shader to paint itself.
public class FullscreenShaderQuad extends ManagedObject {

    // the shader set for this quad must adhere to the following standards so that
    // data can be set and drawn correctly.
    static final int NUM_TEXTURES = 8;
    /**
     * The shader must declare attributes with exactly these names. If a name is missing, GL
     * returns location -1 for it.
     */
    static final String POSITION_ATTRIBUTE_NAME = "vPos";
    static final String TEXCOORD_ATTRIBUTE_NAME = "vTex";

    /**
     * Index i of this table names the sampler for texture slot i. A sampler the shader does not
     * declare gets location -1 and is skipped in draw().
     */
    static final String SAMPLER_STRINGS[] = {
            "sTexture",
            "sTexture2",
            "sTexture3",
            "sTexture4",
            "sTexture5",
            "sTexture6",
            "sTexture7",
            "sTexture8"
    };

    // contents of the vertex buffer: two triangles, each vertex as x, y, z, u, v
    static float vertexBufferData[] = {
        1.0f,  1.0f,    0.0f, 1.0f, 1.0f,
        -1.0f, 1.0f,    0.0f, 0.0f, 1.0f,
        1.0f,  -1.0f,   0.0f, 1.0f, 0.0f,
        1.0f,  -1.0f,   0.0f, 1.0f, 0.0f,
        -1.0f, 1.0f,    0.0f, 0.0f, 1.0f,
        -1.0f, -1.0f,   0.0f, 0.0f, 0.0f
    };
    /**
     * Null means no GL buffer exists. transferToGPU() creates it on demand, and
     * releaseVertexBuffer() sets it back to null.
     */
    private Integer vertexBuffer = null;

    /**
     * -1 marks an empty slot. draw() only binds slots holding a non-negative id.
     */
    private int[] textures = new int[NUM_TEXTURES];
    /**
     * These are held so renew() and release() can reach the Texture. A raw id set through
     * setTexture(int, int) has no entry here.
     */
    private Texture[] textureObjects = new Texture[NUM_TEXTURES];

    private Shader shader = null;

    // drawing and texture size
    private int width = 0;
    private int height = 0;

    private int attrVertPos = -1;
    private int attrVertTex = -1;
    private int[] unifSamplerLocations = new int[NUM_TEXTURES];

    // user adds uniforms values here.
    // they should match those in the associated shader.
    private SimpleArrayMap<String, UniformValue> uniforms = new SimpleArrayMap<String, UniformValue>();

    /**
     * The state starts at TRANSFERRING_TO_GPU, so the first transferToGPU() call, including the
     * one inside draw(), does the full setup.
     */
    public FullscreenShaderQuad(Shader s) {
        shader = s;

        for (int i = 0; i < NUM_TEXTURES; i++)
            textures[i] = -1;
        for (int i = 0; i < NUM_TEXTURES; i++)
            textureObjects[i] = null;

        ReloadManager.getInstance().registerAssetForReloading(this);
        state = State.TRANSFERRING_TO_GPU;
    }

    @Override
    public synchronized void transferToGPU() {
        // Setup runs only the first time or after release(). In READY only the buffer check below
        // runs, which keeps the per-frame call from draw() cheap.
        if (state == State.TRANSFERRING_TO_GPU || state == State.RELEASED) {

            shader.transferToGPU();

            // Sometimes the program for the shader is null.
            // This check records the cause through setError, which reports it to Crashlytics.
            if (shader.getProgram() == null) {
                // setError records the exception only while the state is TRANSFERRING_TO_GPU.
                // Setup stops here, and draw() then draws nothing.
                setError(new Exception("Shader has null program. Shader state is "
                        + shader.state + ". Shader error is: " + shader.getError()));
                return;
            }

            // get the shader attrs and uniforms from the shader
            attrVertPos = GLES20.glGetAttribLocation(shader.getProgram(),
                    POSITION_ATTRIBUTE_NAME);
            attrVertTex = GLES20.glGetAttribLocation(shader.getProgram(),
                    TEXCOORD_ATTRIBUTE_NAME);

            for (int i = 0; i < NUM_TEXTURES; i++) {
                unifSamplerLocations[i] = GLES20.glGetUniformLocation(shader.getProgram(),
                        SAMPLER_STRINGS[i]);
            }

            GLES20.glEnableVertexAttribArray(attrVertPos);
            GLES20.glEnableVertexAttribArray(attrVertTex);

            state = State.READY;
        }

        // The vertex buffer is created even when setup above was skipped. This rebuilds it after
        // releaseVertexBuffer() was called on its own.
        synchronized (FullscreenShaderQuad.class) {
            if (vertexBuffer == null)
            {
                // create a new buffer
                int[] vertBuffers = new int[1];
                GLES20.glGenBuffers(1, vertBuffers, 0);
                vertexBuffer = vertBuffers[0];

                // set up a direct FloatBuffer with the vertex data
                ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexBufferData.length * 4); // Note: 4 = sizeof(float)
                // GL reads raw bytes, so the floats must use the device's native byte order. The
                // buffer size is 30 floats * 4 = 120 bytes.
                vertexByteBuffer.order(ByteOrder.nativeOrder());
                FloatBuffer vertexFloatBuffer = vertexByteBuffer.asFloatBuffer();
                // put() leaves the position at the end. It is rewound next so that glBufferData
                // reads from the first float.
                vertexFloatBuffer.put(vertexBufferData);
                ((Buffer) vertexFloatBuffer).position(0);

                // Transfer the vertex data into the VBO
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferData.length * 4, vertexFloatBuffer, GLES20.GL_STATIC_DRAW); // Note: 4 = sizeof(float)

                // The buffer is unbound so later GL_ARRAY_BUFFER calls elsewhere do not modify
                // this VBO.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }
    }

    /**
     * An out-of-range index is ignored silently. A Texture set earlier at the same index stays in
     * textureObjects, and renew() will overwrite this id with that Texture's id.
     */
    public void setTexture(int index, int texture) {
        if (index >= 0 && index < NUM_TEXTURES)
            textures[index] = texture;
    }

    public void setTexture(int index, Texture texture) {
        if (index >= 0 && index < NUM_TEXTURES) {
            textureObjects[index] = texture;
            // texture must be non-null.
            textures[index] = texture.getTexture();
        }
    }

    /**
     * An existing name is updated in place with setValue. A new name stores a fresh UniformValue
     * built from value.
     */
    public void setUniform(String uniformName, UniformValue value) {
        if (uniforms.containsKey(uniformName)) {
            uniforms.get(uniformName).setValue(value);
        } else {
            uniforms.put(uniformName, new UniformValue(value));
        }
    }

    /**
     * This must run on the GL thread with a current context. It calls transferToGPU() every time,
     * so GL state is rebuilt on demand after release().
     */
    public void draw() {

        transferToGPU();
        if (state != State.READY) {
            return;
        }

        // draw with the current shader
        GLES20.glUseProgram(shader.getProgram());

        // Bind vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(attrVertPos);
        GLES20.glEnableVertexAttribArray(attrVertTex);
        // Each vertex is 5 floats, giving a stride of 5*4 = 20 bytes. Position is the first 3
        // floats, at offset 0.
        GLES20.glVertexAttribPointer(attrVertPos, 3, GLES20.GL_FLOAT, false, 5*4, 0);
        // The texture coordinate is the last 2 floats, at byte offset 3*4 = 12.
        GLES20.glVertexAttribPointer(attrVertTex, 2, GLES20.GL_FLOAT, false, 5*4, 3*4);

        // Set textures to shader
        for (int i = 0; i < NUM_TEXTURES; i++) {
            // Empty slots and samplers the shader does not declare are skipped.
            if (textures[i] >= 0 && unifSamplerLocations[i] >= 0) {
                int slot = TextureBinder.getInstance().bindTextureToAnySlot(textures[i]);
                // A sampler uniform takes the texture unit index returned by the binder, not the
                // texture id.
                GLES20.glUniform1i(unifSamplerLocations[i], slot);
            }
        }

        // set all uniforms
        for (int i = 0; i < uniforms.size(); i++) {
            String uniform = uniforms.keyAt(i);
            // Every stored uniform is pushed on each draw, in map order.
            shader.setUniform(uniform, uniforms.valueAt(i));
        }

        // Six vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // Reset bindings
        GLES20.glDisableVertexAttribArray(attrVertPos);
        GLES20.glDisableVertexAttribArray(attrVertTex);
        // Attributes and the buffer are unbound so the next draw by other code starts from a
        // neutral state.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void renew() {
        // The shader and textures are renewed first, and ids are re-read from each Texture after
        // its renew.
        shader.renew();
        for (int i = 0; i < NUM_TEXTURES; i++) {
            if (textureObjects[i] != null) {
                textureObjects[i].renew();
                textures[i] = textureObjects[i].getTexture();
            }
        }

        // GL state is only rebuilt when released. A READY quad just refreshes its dependents.
        if (state == State.RELEASED) {
            transferToGPU();
        }
    }

    @Override
    public void release() {
        // Release only acts from READY, so a second call is a no-op.
        if (state == State.READY) {
            shader.release();

            // The next transferToGPU() sees null and regenerates the buffer.
            releaseVertexBuffer();

            attrVertPos = -1;
            attrVertTex = -1;
            for (int i = 0; i < NUM_TEXTURES; i++) {
                unifSamplerLocations[i] = -1;
            }

            for (int i = 0; i < NUM_TEXTURES; i++) {
                if (textureObjects[i] != null) {
                    textureObjects[i].release();
                }
            }

            state = State.READY;
            state = State.RELEASED;
        }
    }

    /**
     * This can be called on its own. A later transferToGPU() or draw() recreates the buffer.
     */
    public void releaseVertexBuffer() {
        if (vertexBuffer != null) {
            int[] buffers = { vertexBuffer.intValue() };
            GLES20.glDeleteBuffers(1, buffers, 0);
            // set the flag so that future draw calls will create a new vertex buffer
            vertexBuffer = null;
        }
    }
}
