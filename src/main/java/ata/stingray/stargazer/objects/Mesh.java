/*
 * Mesh holds the vertex and index data for one drawable and moves it through ManagedObject states:
 * array input goes straight to TRANSFERRING_TO_GPU, while an asset name waits in LOADING_FROM_DISK
 * until loadFromFile reads it. transferToGPU copies the arrays into native buffers, creates two GL
 * buffer objects, uploads them and sets READY. The handle accessors lazily renew or upload, so
 * callers receive handles only in READY and null otherwise. release deletes the GL buffers and
 * keeps the arrays; freeMemory also drops the arrays, which makes renew reload from the asset.
 * setVertexAttribPointers describes the interleaved float layout of each render method.
 */
package ata.stingray.stargazer.objects;

import android.opengl.GLES20;

import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh extends ManagedObject {

    /**
     * The asset stores the render method as an int from 1 to 6, mapped by renderMethodFromInt;
     * UNDEFINED covers any other value.
     */
    public enum RenderMethod { SHELL, METAL, DECAL, REFLECTIVE, GLOWING, TRANSPARENT, UNDEFINED };
    /**
     * setVertexAttribPointers has no branch for INSTANCE_TRANSFORM, so it returns false for that
     * attribute under every render method.
     */
    public enum VertexAttribute { POSITION, TEXCOORD, VERTEX_COLOR, NORMAL, INSTANCE_TRANSFORM };
    
    /**
     * Constructs a mesh from a data buffer.
     * @param filename - the name of the file this mesh was created from, kept for memory management
     * @param vertices - vertex data, stored as interleaved float stream, see setVertexAttribPointers for details
     * @param indices - index data
     * @param renderMethod - the render method to use
     */
    public Mesh(String filename, float[] vertices, short[] indices, RenderMethod renderMethod) {
        this.filename = filename;
        vertexBufferData = vertices;
        indexBufferData = indices;
        // Counts floats, not vertices; transferToGPU multiplies it by 4 to get the upload size in
        // bytes.
        vertexFloatBufferLength = vertices.length;
        numIndices = indices.length;
        this.renderMethod = renderMethod;
        // Marks the arrays as available, so renew after release can re-upload without reading the
        // asset.
        haveBufferCopiesInMemory = true;
        // Skips disk loading; the first handle request performs the upload.
        state = State.TRANSFERRING_TO_GPU;
    }

    /**
     * Constructor that expects an asset in a predetermined format. See loadFromFile for details.
     * @param filename - the name of the asset
     */
    public Mesh(String filename) {
        this.filename = filename;
        // Nothing is read yet; the handle accessors return null until loadFromFile succeeds,
        // because they do not act on LOADING_FROM_DISK.
        state = ManagedObject.State.LOADING_FROM_DISK;
    }
    
    /**
     * The file specified at construct is assumed to contain:
     * int - render method enum 
     * int - length of vertex array, N
     * float[N] - vertex array float data
     * int - length of index array, M
     * short[M] - index array data
     */
	public void loadFromFile() {
        // In any other state the call does nothing, so loading an already loaded mesh has no
        // effect.
        if (state == State.LOADING_FROM_DISK || state == State.RELEASED) {
            InputStream inputStream = null;
            try {
                if (filename == null) {
                    // A missing name goes through the same catch as a read failure, so it is
                    // recorded with setError instead of being thrown.
                    throw new IOException("Cannot load from file. No filename specified.");
                }
                inputStream = AssetLoader.getAssetLoader().assetToInputStream(filename);
                // load render method
                renderMethod = renderMethodFromInt(Utils.getNextInt(inputStream));
                // load vertex data
                int vertexBufferLength = Utils.getNextInt(inputStream);
                vertexFloatBufferLength = vertexBufferLength;
                // The length read just before is the float count N, so exactly N floats are
                // consumed before the index section.
                vertexBufferData = Utils.toFloatArray(Utils.getNextFloatBuffer(inputStream, vertexBufferLength));
                // load index data
                int indexBufferLength = Utils.getNextInt(inputStream);
                indexBufferData = Utils.toShortArray(Utils.getNextShortBuffer(inputStream, indexBufferLength));
                inputStream.close();
                numIndices = indexBufferLength;
                haveBufferCopiesInMemory = true;
                // The state moves to TRANSFERRING_TO_GPU only after every read succeeded; a
                // failure part way through may leave some fields already overwritten.
                state = State.TRANSFERRING_TO_GPU;
            } catch (IOException e) {
                // Errors are stored on the ManagedObject instead of propagating, so callers must
                // check it after loading.
                setError(e);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * ManagedObject implementation
     */
	@Override
	public void transferToGPU() {
		// RELEASED is accepted so renew can re-upload from the arrays kept in memory after
		// release.
		if (state == State.TRANSFERRING_TO_GPU || state == State.RELEASED) {
            vertexFloatBuffer = Utils.toNative(vertexBufferData);
            indexShortBuffer = Utils.toNative(indexBufferData);
            // clear any previous errors before we do this operation
            while (GLES20.glGetError() != GLES20.GL_NO_ERROR);
            // generate the buffers
            int[] buffers = new int[2];
            GLES20.glGenBuffers(2, buffers, 0);
            vertexBuffer = buffers[0];
            indexBuffer = buffers[1];
            // report any errors
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                setError(new Exception(
                    "MESH LOADING FAILURE: Error code(" + 
                    error + ") while trying to generate buffers"));
                // On failure the state is not advanced, so a later handle request will try the
                // upload again.
                return;
            }
            // set index array data
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            // Each short index is 2 bytes, e.g. 36 indices upload 72 bytes.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numIndices * 2, indexShortBuffer,
                    GLES20.GL_STATIC_DRAW);
            // set vertex array data
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            // Each float is 4 bytes, e.g. 8 METAL vertices of 12 floats are 96 floats, uploaded as
            // 384 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexFloatBufferLength * 4, 
                    vertexFloatBuffer, GLES20.GL_STATIC_DRAW);
            // Both buffers are left bound to their targets when the method returns.
            state = State.READY;
		}
	}
	
	/*
	   STATIC RENDER METHOD UTILS
	*/
	
	protected static RenderMethod renderMethodFromInt(int i) {
		RenderMethod renderMethod;
    	// Unknown codes such as 0 or 7 fall through to UNDEFINED.
    	switch (i) {
		case 1:
			renderMethod = RenderMethod.SHELL;
			break;
		case 2:
			renderMethod = RenderMethod.METAL;
			break;
		case 3:
			renderMethod = RenderMethod.DECAL;
			break;
		case 4:
			renderMethod = RenderMethod.REFLECTIVE;
			break;
		case 5:
			renderMethod = RenderMethod.GLOWING;
			break;
		case 6:
			renderMethod = RenderMethod.TRANSPARENT;
			break;
        default:
            renderMethod = RenderMethod.UNDEFINED;
            break;
    	}
    	return renderMethod;
    }
	
	/**
	 * Returns the floats per interleaved vertex, which drives both the stride and getNumVertices.
	 */
	protected static int numComponentsForRenderMethod(RenderMethod method) {
		int numComponents;
		switch (method) {
		case SHELL:
			numComponents = 3; // position (3)
			break;
		case METAL:
			numComponents = 12; // position (3), texcoord (2), normal (3), vertexcolor (4)
			break;
		case DECAL:
			numComponents = 12; // position (3), texcoord (2), normal (3), vertexcolor (4)
			break;
		case REFLECTIVE:
			numComponents = 10; // position (3), normal (3), vertexcolor (4)
			break;
		case GLOWING:
			numComponents = 7; // position (3), vertexcolor (4)
			break;
		case TRANSPARENT:
			numComponents = 9; // position (3), texcoord (2), vertexcolor (4)
			break;
		default:
			// For UNDEFINED, setVertexAttribPointers returns false before using the negative
			// stride, but getNumVertices would divide by -1.
			numComponents = -1;
			break;
		}
		return numComponents;
	}
	
	/**
	 * Points one shader attribute at its slice of the interleaved vertex buffer, which the caller
	 * must have bound to GL_ARRAY_BUFFER. Returns false, without any GL call, when the render
	 * method has no such attribute. Each byte offset is the sum of the preceding components times
	 * 4.
	 */
	public boolean setVertexAttribPointers(RenderMethod renderMethod, 
			VertexAttribute vAttrib, 
            int vAttribLocation) {
		int nComponents = numComponentsForRenderMethod(renderMethod);
		// For example, METAL has 12 floats per vertex, giving a 48-byte stride.
		int stride = nComponents * 4; // bytes
        if (renderMethod == RenderMethod.SHELL) {
        	if (vAttrib == VertexAttribute.POSITION) {
        		GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
        	} else {
        		return false;
        	}
        } else if (renderMethod == RenderMethod.METAL) {
        	if (vAttrib == VertexAttribute.POSITION) {
                GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
            } else if (vAttrib == VertexAttribute.TEXCOORD) {
                // Offset 12 skips the 3 position floats.
                GLES20.glVertexAttribPointer(vAttribLocation, 2, GLES20.GL_FLOAT, 
                        false, stride, 12);
            } else if (vAttrib == VertexAttribute.NORMAL) {
                // Offset 20 is (3 + 2) floats times 4 bytes.
                GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT,
                        false, stride, 20);
            } else if (vAttrib == VertexAttribute.VERTEX_COLOR) {
                // Offset 32 is (3 + 2 + 3) floats times 4; its 4 color floats end at byte 48, the
                // full stride.
                GLES20.glVertexAttribPointer(vAttribLocation, 4, GLES20.GL_FLOAT,
                        false, stride, 32);
            } else {
            	return false;
            }
        } else if (renderMethod == RenderMethod.DECAL) {
        	if (vAttrib == VertexAttribute.POSITION) {
        		GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
            } else if (vAttrib == VertexAttribute.TEXCOORD) {
            	GLES20.glVertexAttribPointer(vAttribLocation, 2, GLES20.GL_FLOAT,
                        false, stride, 12);
            } else if (vAttrib == VertexAttribute.NORMAL) {
                GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT,
                        false, stride, 20);
            } else if (vAttrib == VertexAttribute.VERTEX_COLOR) {
            	GLES20.glVertexAttribPointer(vAttribLocation, 4, GLES20.GL_FLOAT,
                        false, stride, 32);
            } else {
            	return false;
            }
        } else if (renderMethod == RenderMethod.REFLECTIVE) {
        	if (vAttrib == VertexAttribute.POSITION) {
        		GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
            } else if (vAttrib == VertexAttribute.NORMAL) {
            	// REFLECTIVE has no texcoord, so the normal starts right after position, at byte
            	// 12.
            	GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT,
                        false, stride, 12);
            } else if (vAttrib == VertexAttribute.VERTEX_COLOR) {
            	// Color follows the normal at 24 and ends at 40 bytes, matching the 10-float
            	// stride.
            	GLES20.glVertexAttribPointer(vAttribLocation, 4, GLES20.GL_FLOAT,
                        false, stride, 24);
            } else {
            	return false;
            }
        } else if (renderMethod == RenderMethod.GLOWING) {
        	if (vAttrib == VertexAttribute.POSITION) {
        		GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
            } else if (vAttrib == VertexAttribute.VERTEX_COLOR) {
            	// GLOWING puts color right after position, at byte 12 of a 28-byte vertex.
            	GLES20.glVertexAttribPointer(vAttribLocation, 4, GLES20.GL_FLOAT,
                        false, stride, 12);
            } else {
            	return false;
            }
        } else if (renderMethod == RenderMethod.TRANSPARENT) {
        	if (vAttrib == VertexAttribute.POSITION) {
        		GLES20.glVertexAttribPointer(vAttribLocation, 3, GLES20.GL_FLOAT, 
                        false, stride, 0);
            } else if (vAttrib == VertexAttribute.TEXCOORD) {
            	GLES20.glVertexAttribPointer(vAttribLocation, 2, GLES20.GL_FLOAT,
                        false, stride, 12);
            } else if (vAttrib == VertexAttribute.VERTEX_COLOR) {
            	// TRANSPARENT has no normal, so color starts at 20 and ends at 36 bytes, the
            	// 9-float stride.
            	GLES20.glVertexAttribPointer(vAttribLocation, 4, GLES20.GL_FLOAT,
                        false, stride, 20);
            } else {
            	return false;
            }
        } else {
        	// Reached only for UNDEFINED.
        	return false;
        }
        return true;
	}
	
	/*
	   USEFUL ACCESSORS
	*/
	
    public Integer getVertexBuffer() {
        // Brings the mesh back to READY on demand: re-renews a released mesh, then uploads pending
        // data. Returns null if loading or upload failed.
        if (state == State.RELEASED) {
            renew();
        }
        if (state == State.TRANSFERRING_TO_GPU) {
            transferToGPU();
        }
        if (state == State.READY) {
            return vertexBuffer;
        }
        return null;
    }
    
    /**
     * Same lazy path as getVertexBuffer, so either accessor alone is enough to trigger the upload.
     */
    public Integer getIndexBuffer() {
        if (state == State.RELEASED) {
            renew();
        }
        if (state == State.TRANSFERRING_TO_GPU) {
            transferToGPU();
        }
        if (state == State.READY) {
            return indexBuffer;
        }
        return null;
    }
    
    public RenderMethod getRenderMethod() {
    	return renderMethod;
    }
    
    public int getNumIndices() {
        return numIndices;
    }
    
    public int getIndexBufferOffset() {
        // Indices start at byte 0 of the index buffer because the whole array is uploaded at once.
        return 0;
    }
    
    protected int getNumVertices() {
    	// Floats divided by floats per vertex, e.g. 96 / 12 gives 8 vertices for METAL.
    	return (vertexFloatBufferLength / numComponentsForRenderMethod(getRenderMethod()));
    }
    
    /*
       MEMORY MANAGEMENT 
    */
    
    public void clearInMemoryBuffers() {
    	// After this, renew must reread the asset because no CPU copy remains.
    	haveBufferCopiesInMemory = false;
    	if (vertexFloatBuffer != null) {
        	// clear() only resets position and limit; dropping the reference is what frees the
        	// native buffer for collection.
        	vertexFloatBuffer.clear();
        	vertexFloatBuffer = null;
        }
        if (indexShortBuffer != null) {
        	indexShortBuffer.clear();
        	indexShortBuffer = null;
        }
        vertexBufferData = null;
        indexBufferData = null;
    }
    
    @Override
    public void renew() {
        if (state == State.RELEASED) {
            // Without in-memory copies the asset is read again, which sets TRANSFERRING_TO_GPU
            // when it succeeds.
            if (!haveBufferCopiesInMemory) {
                state = State.LOADING_FROM_DISK;
                loadFromFile();
            }
            // Uploads either the freshly loaded data or the kept arrays, depending on which path
            // ran above.
            transferToGPU();
        }
    }
    
    @Override
    public void release() {
        // Deleting only in READY keeps the null handle fields from being unboxed into the release
        // array.
        if (state == State.READY) {
            // release vertex and index buffers
            int[] releaseBuffers = { vertexBuffer, indexBuffer };
            // Only the GL objects are deleted; the arrays stay, unless freeMemory clears them.
            GLES20.glDeleteBuffers(2, releaseBuffers, 0);
            vertexBuffer = null;
            indexBuffer = null;
            state = State.RELEASED;
        }
    }
    
    @Override
    public void freeMemory() {
        // Also drops the CPU copies, so the next renew reloads from the asset.
        super.freeMemory();
    	clearInMemoryBuffers();
    }
    
    /*
       PROTECTED DATA
    */
    
    // filename is kept around to reload asset from persistent storage if required
    protected String filename = null;
    
    // data
    protected FloatBuffer vertexFloatBuffer = null;
    protected ShortBuffer indexShortBuffer = null;
    /**
     * The boxed counts stay null until data arrives from a constructor or loadFromFile.
     */
    protected Integer numIndices = null;
    protected Integer vertexFloatBufferLength = null;
    protected RenderMethod renderMethod = null;
    
    // buffer handles, available once data is uploaded
    protected Integer vertexBuffer = null;
    /**
     * Both handles are null whenever the mesh is not READY.
     */
    protected Integer indexBuffer = null;
    
    // indicates whether in-memory buffers are available for content loss on GPU
    // recovery from pause
    protected boolean haveBufferCopiesInMemory = false;
    protected float[] vertexBufferData = null;
    protected short[] indexBufferData = null;
    
}
