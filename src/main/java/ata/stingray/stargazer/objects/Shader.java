/*
 * Wraps a GLSL vertex and fragment shader pair as a managed object that moves through states.
 * loadFromFile reads both sources from assets, and transferToGPU compiles, links and records
 * attribute locations. release deletes the GL objects but keeps the source text, so renew can
 * rebuild without reading the disk again. getProgram runs whichever of these steps the current
 * state needs and returns the program handle only once READY. The uniform setters share a per-name
 * location cache that is filled lazily from the linked program and emptied on release.
 */
package ata.stingray.stargazer.objects;

import android.opengl.GLES20;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Shader extends ManagedObject {
	public static final String AMBIENT_LIGHT_UNIFORM_NAME = "uAmbient";
	public static final String EYE_UNIFORM_NAME = "uEye";

	public static final String LIGHTS_DIRECTION_UNIFORM_NAME = "uLightDir";
	public static final String LIGHTS_COLOR_UNIFORM_NAME = "uLightCol";

	public enum MatrixType {
		MODEL,
		VIEW,
		PROJECTION,
		INVERSE_TRANSPOSE_MODEL_VIEW,
		INVERSE_PROJECTION_VIEW
	};
	
	public enum GlowMethod {
		NOP,
		BLACK,
		VERTEX_COLOR,
		BLACK_TRANSPARENT
	};

	/**
	 * Fixed GLSL attribute names a shader must declare for a mesh attribute to be bound;
	 * attributes a program lacks get no entry in vertexAttributePositions.
	 */
	private static final HashMap<Mesh.VertexAttribute, String> vertexAttributeName = new HashMap<Mesh.VertexAttribute, String>();

	static {
		vertexAttributeName.put(Mesh.VertexAttribute.POSITION, "vPos");
		vertexAttributeName.put(Mesh.VertexAttribute.TEXCOORD, "vTex");
		vertexAttributeName.put(Mesh.VertexAttribute.NORMAL, "vNorm");
		vertexAttributeName.put(Mesh.VertexAttribute.VERTEX_COLOR, "vCol");
		vertexAttributeName.put(Mesh.VertexAttribute.INSTANCE_TRANSFORM, "vInstance");
	}

	private static final HashMap<MatrixType, String> matrixNames = new HashMap<Shader.MatrixType, String>();

	static {
		matrixNames.put(MatrixType.MODEL, "uMatModel");
		matrixNames.put(MatrixType.VIEW, "uMatView");
		matrixNames.put(MatrixType.PROJECTION, "uMatProj");
		matrixNames.put(MatrixType.INVERSE_TRANSPOSE_MODEL_VIEW, "uMatInvTransp");
		matrixNames.put(MatrixType.INVERSE_PROJECTION_VIEW, "uMatInvProjView");
	}
	
	/**
	 * Sampler names for up to eight texture units; usesTextures probes every one of them.
	 */
	public static final String [] TEXTURE_UNIFORM_NAMES = {
		"sTexture",
		"sTexture2",
		"sTexture3",
		"sTexture4",
		"sTexture5",
		"sTexture6",
		"sTexture7",
		"sTexture8"
	};

	private String vertexShaderFilename = null;
	private String fragmentShaderFilename = null;
	private String vertexShaderSource = null;
	private String fragmentShaderSource = null;
	/**
	 * GL handles stay null until a successful transferToGPU and are set back to null on link
	 * failure or release.
	 */
	private Integer vertexShader = null;
	private Integer fragmentShader = null;
	private Integer program = null;
	/**
	 * Caches negative lookups too, so a uniform the program lacks is queried from GL only once per
	 * linked program.
	 */
	private HashMap<String, Integer> uniformLocations = null;
	private SimpleArrayMap<Mesh.VertexAttribute, Integer> vertexAttributePositions = null;
	/**
	 * Null means not yet probed; once computed, the answer is kept even across release and renew.
	 */
	private Boolean hasTextureUniform = null;
	/**
	 * Set once both sources are in memory; renew checks it to decide whether it must go back to
	 * disk.
	 */
	private boolean hasShaderSource = false;

	public Shader(String vertexShaderFilename, String fragmentShaderFilename) {
		this.vertexShaderFilename = vertexShaderFilename;
		this.fragmentShaderFilename = fragmentShaderFilename;
		state = State.LOADING_FROM_DISK;
		uniformLocations = new HashMap<String, Integer>();
		vertexAttributePositions = new SimpleArrayMap<Mesh.VertexAttribute, Integer>();
	}

	/**
	 * Acts only in LOADING_FROM_DISK and advances to TRANSFERRING_TO_GPU on success; a read error
	 * or a null source is recorded through setError instead.
	 */
	public void loadFromFile() {
		if (state == State.LOADING_FROM_DISK) {
			try {
				InputStream vertexShaderStream = Utils.loadAssetForGraphicsSetting(vertexShaderFilename);
				vertexShaderSource = Utils.getStreamContentsAsString(vertexShaderStream);
				vertexShaderStream.close();
				InputStream fragmentShaderStream = Utils.loadAssetForGraphicsSetting(fragmentShaderFilename);
				fragmentShaderSource = Utils.getStreamContentsAsString(fragmentShaderStream);
				fragmentShaderStream.close();

				// The logging tells which of the two sources failed, and the throw below routes
				// every such case into the shared catch.
				if ((vertexShaderSource == null) && (fragmentShaderSource == null)) {
					Log.d("SHADER", "ERROR LOADING SHADER (" + vertexShaderFilename + ", " + fragmentShaderFilename + ") ");
				} else if (vertexShaderSource == null) {
					Log.d("VERTEX SHADER", "ERROR LOADING SHADER (" + vertexShaderFilename + ") ");
				} else if (fragmentShaderSource == null) {
					Log.d("FRAGMENT SHADER", "ERROR LOADING SHADER (" + fragmentShaderFilename + ") ");
				}
				if ((vertexShaderSource == null) || (fragmentShaderSource == null)) {
					throw new IOException("Shader source could not be read");
				}

				hasShaderSource = true;

				state = State.TRANSFERRING_TO_GPU;
			} catch (IOException e) {
				Log.d("SHADER", "ERROR LOADING SHADER (" + vertexShaderFilename + ", " + fragmentShaderFilename + ") " + e);
				setError(e);
			}
		}
	}

	@Override
	public void transferToGPU() {
		// RELEASED is accepted as well so renew can recompile from the source text it kept.
		if ((state == State.TRANSFERRING_TO_GPU) || (state == State.RELEASED)) {
			// Drain any pending GL errors so the check below only sees errors from this upload
			while (GLES20.glGetError() != GLES20.GL_NO_ERROR);

			vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(vertexShader, vertexShaderSource);
			GLES20.glCompileShader(vertexShader);
			GLES20.glShaderSource(fragmentShader, fragmentShaderSource);
			GLES20.glCompileShader(fragmentShader);
			String vinfolog = GLES20.glGetShaderInfoLog(vertexShader);
			String finfolog = GLES20.glGetShaderInfoLog(fragmentShader);
			Log.d("VERTEX SHADER", "VERTEX_SHADER: (" + vertexShaderFilename + ")" + vinfolog);
			Log.d("FRAGMENT SHADER", "FRAGMENT_SHADER: (" + fragmentShaderFilename + ")" + finfolog);
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			GLES20.glLinkProgram(program);
			String sinfolog = GLES20.glGetProgramInfoLog(program);
			Log.d("PROGRAM SHADER", "SHADER:" + sinfolog);

			// Success needs no GL error plus compile and link status; the info logs above are only
			// written to the log.
			int error = GLES20.glGetError();
			// Slots 0, 1 and 2 receive vertex compile, fragment compile and link status, and a
			// zero in any slot counts as failure.
			int[] status = new int[3];
			GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, status, 0);
			GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, status, 1);
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 2);
			if ((error != GLES20.GL_NO_ERROR) || (status[0] == 0) || (status[1] == 0) || (status[2] == 0)) {
				// On failure all three GL objects are deleted and the handles nulled, so
				// getProgram returns null rather than a half-built program.
				GLES20.glDeleteProgram(program);
				GLES20.glDeleteShader(fragmentShader);
				GLES20.glDeleteShader(vertexShader);
				vertexShader = fragmentShader = program = null;
				setError(new Exception("SHADER LOADING FAILURE: " + vertexShaderFilename + " " + fragmentShaderFilename + ":" + sinfolog));
			} else {
				// glGetAttribLocation returns -1 for attributes the program does not declare or
				// does not use, so only active ones are stored.
				Iterator<Mesh.VertexAttribute> attributeIterator = vertexAttributeName.keySet().iterator();
				while (attributeIterator.hasNext()) {
					Mesh.VertexAttribute attribute = attributeIterator.next();
					int attributeLocation = GLES20.glGetAttribLocation(program, vertexAttributeName.get(attribute));
					if (attributeLocation >= 0) {
						vertexAttributePositions.put(attribute, attributeLocation);
					}
				}
				
				state = State.READY;
			}
		}
	}

	/**
	 * Walks the states in order, so a released shader whose source was freed is reloaded,
	 * recompiled and returned in one call; any failed step leaves the state short of READY and
	 * yields null.
	 */
	public Integer getProgram() {
		if (state == State.RELEASED) {
			renew();
		}
		if (state == State.LOADING_FROM_DISK) {
			loadFromFile();
		}
		if (state == State.TRANSFERRING_TO_GPU) {
			transferToGPU();
		}
		return (state == State.READY) ? program : null;
	}

	public SimpleArrayMap<Mesh.VertexAttribute, Integer> getVertexAttributePositions() {
		return vertexAttributePositions;
	}

	/**
	 * A negative location means the program has no such uniform, and the call is skipped silently.
	 */
	public void setUniform1i(String uniformName, int value) {
		int uniformLocation = getUniformLocation(uniformName);
		if (uniformLocation >= 0) {
			GLES20.glUniform1i(uniformLocation, value);
		}
	}

	public void setUniform(String uniformName, UniformValue value) {
		int uniformLocation = getUniformLocation(uniformName);
		if (uniformLocation >= 0) {
			value.assign(uniformLocation);
		}
	}

	/**
	 * The first request for a name asks GL using the current program handle and stores the answer;
	 * release clears the cache so locations from a deleted program are not reused.
	 */
	private int getUniformLocation(String uniformName) {
		int uniformLocation;
		if (uniformLocations.containsKey(uniformName)) {
			uniformLocation = uniformLocations.get(uniformName);
		} else {
			uniformLocation = GLES20.glGetUniformLocation(program, uniformName);
			uniformLocations.put(uniformName, uniformLocation);
		}
		return uniformLocation;
	}

	/**
	 * Uploads one 4x4 matrix from offset 0 without transposing it.
	 */
	public void setMatrix(MatrixType matrixType, float[] matrix) {
		int matrixLocation = getUniformLocation(matrixNames.get(matrixType));
		if (matrixLocation >= 0) {
			GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
		}
	}
	
	public static String getMatrixUniformName(MatrixType matrixType) {
		return matrixNames.get(matrixType);
	}
	
	/**
	 * True if any of the eight sampler names resolves to a location in the program.
	 */
	public boolean usesTextures() {
		if (hasTextureUniform != null) {
			return hasTextureUniform.booleanValue();
		}
		hasTextureUniform = false;
		for (int i = 0; i < TEXTURE_UNIFORM_NAMES.length; i++) {
			int uniformLocation = getUniformLocation(TEXTURE_UNIFORM_NAMES[i]);
			if (uniformLocation >= 0) {
				hasTextureUniform = true;
			}
		}
		return hasTextureUniform;
	}
	
	public String getVertexShaderFilename() {
		return vertexShaderFilename;
	}
	
	public String getFragmentShaderFilename() {
		return fragmentShaderFilename;
	}

	@Override
	public void renew() {
		if (state == State.RELEASED) {
			if (!hasShaderSource) {
				state = State.LOADING_FROM_DISK;
				loadFromFile();
			}
			transferToGPU();
		}
	}

	@Override
	public void release() {
		// Only a READY shader owns GL objects; the caches are cleared because their locations
		// belong to the program being deleted.
		if (state == State.READY) {
			GLES20.glDeleteProgram(program);
			GLES20.glDeleteShader(fragmentShader);
			GLES20.glDeleteShader(vertexShader);
			vertexShader = fragmentShader = program = null;
			uniformLocations.clear();
			vertexAttributePositions.clear();
			state = State.RELEASED;
		}
	}

	@Override
	public void freeMemory() {
		// Dropping the source also clears hasShaderSource, so a later renew must read the files
		// again.
		super.freeMemory();
		if (vertexShaderSource != null) {
			vertexShaderSource = null;
		}
		if (fragmentShaderSource != null) {
			fragmentShaderSource = null;
		}
		hasShaderSource = false;
	}
}
