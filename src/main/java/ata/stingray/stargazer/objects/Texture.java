package ata.stingray.stargazer.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.CompressedTexture;
import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Utils;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.managers.TextureManager;

import java.io.IOException;
import java.io.InputStream;

// This class manages OpenGL Textures and their data buffers
public class Texture extends ManagedObject {
	
	// OpenGL extensions string
	private static String glExtensionsString = null;
	// Best supported compression format
	private static Format bestFormat = null;
	
	protected String filename = null;
	protected Format imageFormat = Format.UNCOMPRESSED; 
	protected Bitmap bitmap = null;
	protected CompressedTexture compressedTexture = null;
	protected Integer texture = null;
	protected boolean repeatTexture = true;
	protected boolean generateMipmap = true;
	
	public enum Format {
		UNCOMPRESSED,
		PVRTC,
		PVRTC2,
		ATC,
		S3TC,
	}
	
	public Texture(String filename) {
		this.filename = filename;
		this.state = State.LOADING_FROM_DISK;
	}
	
	/**
	 * Starts at TRANSFERRING_TO_GPU, so the first use uploads this bitmap without reading the
	 * file. The bitmap is recycled after the upload.
	 */
	public Texture(String filename, Bitmap bitmap) {
		this.filename = filename;
		this.bitmap = bitmap;
		this.state = State.TRANSFERRING_TO_GPU;
	}

	
	
	
	/*-------------------*/
	/* Private functions */
	/*-------------------*/
	
	// Returns the best supported format for this device
	private static Format getSupportedFormat() {
		// Check which kind of compressed textures are supported by this device
		
		if (glExtensionsString == null)
			glExtensionsString = GLES20.glGetString(GLES10.GL_EXTENSIONS);
			
		// Cached in static fields, so the extension string is queried only on the first call,
		// which needs a current GL context on the calling thread.
		if (bestFormat == null) {
			// Query texture extensions string
	        if (glExtensionsString.contains("GL_IMG_texture_compression_pvrtc2")) {
	        	bestFormat = Format.PVRTC2;
	        }
	        else if (glExtensionsString.contains("GL_IMG_texture_compression_pvrtc")) {
	        	bestFormat = Format.UNCOMPRESSED;
	        }
	        else if (glExtensionsString.contains("GL_AMD_compressed_ATC_texture") ||
	        		glExtensionsString.contains("GL_ATI_texture_compression_atitc")) {
	        	bestFormat = Format.ATC;
	        }
	        else if (glExtensionsString.contains("GL_OES_texture_compression_S3TC") ||
	        		glExtensionsString.contains("GL_EXT_texture_compression_s3tc")) {
	        	bestFormat = Format.S3TC;
	        }
	        else {
	        	bestFormat = Format.UNCOMPRESSED;
	        }
	        
	        // Compressed textures are disabled: always use uncompressed textures
	        bestFormat = Format.UNCOMPRESSED;
	    
		}
        
        return bestFormat;
	}
	
	// Replace the extension of a file with a compressed format extension
	private static String convertToCompressedFilename(String filename, Format textureFormat) {
	
		// Every ".png" in the name is replaced, e.g. "ship.png" becomes "ship.s3tc.dds" for S3TC.
		// Names without ".png", and UNCOMPRESSED, come back unchanged.
		if (textureFormat == Format.PVRTC)
			filename = filename.replace(".png", ".pvr");
		else if (textureFormat == Format.PVRTC2)
			filename = filename.replace(".png", ".pvr");
		else if (textureFormat == Format.S3TC)
			filename = filename.replace(".png", ".s3tc.dds");
		else if (textureFormat == Format.ATC)
			filename = filename.replace(".png", ".atc.dds");
		
		return filename;
	}
	

	// ---------------------------------------------------------
	// Implementation of ManagedObject functions
	// ---------------------------------------------------------
	
	// Loads the data buffer and auxiliary data needed to create
	// the texture. State must be LOADING_FROM_DISK or RELEASED
	public void loadFromFile() {
			
		// Calls in any other state do nothing.
		if (state == State.LOADING_FROM_DISK || state == State.RELEASED) {
		
			try {
				
				boolean success = false;
		        
				imageFormat = getSupportedFormat();
				
				if (imageFormat != Format.UNCOMPRESSED){
			        // Get the compressed texture filename and load it
					String textureFilename = filename;
					try {
						
						textureFilename = convertToCompressedFilename(textureFilename,
								imageFormat);
			        	
			        	InputStream dataStream = AssetLoader.getAssetLoader().assetToInputStream(textureFilename);
			        	
			        	if(imageFormat == Format.PVRTC)
			        		compressedTexture = CompressedTexture.loadPVRTC(dataStream);
			        	else if(imageFormat == Format.PVRTC2)
			        		compressedTexture = CompressedTexture.loadPVRTC(dataStream);
		        		else if(imageFormat == Format.S3TC)
		        			compressedTexture = CompressedTexture.loadS3TC(dataStream);
		        		else if(imageFormat == Format.ATC)
		        			compressedTexture = CompressedTexture.loadATITC(dataStream);
		        		
		        		success = true;
		        		
			        }
			        catch (IOException e) {
			        	
			        	Log.e("Unable to load compressed texture " + textureFilename + " : ", e.toString());
			        	
			        	// notify error...
			        	setError(e);
			        }
				}
				
				// Also reached when the compressed file failed to load, so the PNG is used as a
				// fallback.
				if (success == false) {
					
					// Load as an uncompressed texture
					InputStream assetStream = Utils.loadAssetForGraphicsSetting(filename);
					try {
						bitmap = BitmapFactory.decodeStream(assetStream);
					} finally {
						assetStream.close();
					}
					imageFormat = Format.UNCOMPRESSED;
				}
				
	            // Data loaded and ready to be transferred to the GPU
	            state = State.TRANSFERRING_TO_GPU;
	        }
	        catch (IOException e) {
	            setError(e);
	        }		
		}
		
	}
	
	// ---------------------------------------------------------------------------------
	
	public void setGenerateMipmap(boolean generateMipmap) {
		// Takes effect at the next transferToGPU. A texture already on the GPU keeps its settings.
		this.generateMipmap = generateMipmap;
	}
	
	public void setRepeatTexture(boolean repeatTexture) {
		this.repeatTexture = repeatTexture;
	}
	
	@Override
	// Creates an OpenGL texture object from the provided data. State must be TRANSFERRING_TO_GPU or RELEASED
	public void transferToGPU() {
		
		// Each call reserves a new texture id. Calls in other states are ignored.
		if (state == State.TRANSFERRING_TO_GPU || state == State.RELEASED) {
		
			// Reserve a new OpenGL texture id
	        int texture = TextureManager.getInstance().reserveTextureID();
	        
	        // Bind texture
	        TextureBinder.getInstance().bindTextureToAnySlot(texture);
	        
	        // Set repeat parameters
	        if (repeatTexture) {
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
	        }
	        else {
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
	        }
	                        
	        // Transfer texture
	
	        if (imageFormat == Format.UNCOMPRESSED) {
	        	
	        	// Set filtering parameters for the uncompressed texture
	        	if (generateMipmap) {
		            // A mipmap minifying filter needs the full mip chain, which glGenerateMipmap
		            // builds after the upload.
		            GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
		            GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	        	}
	        	else {
		            GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		            GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				}
	        	
	        	// Transfer Texture (only if bitmap is available)
	        	if (bitmap != null) {
	        		
		        	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		        	
		        	// Generate mipmaps if enabled
		        	if (generateMipmap)
		    	        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
	        	
		        	// Recycle Bitmap and note that the data has been lost
		        	bitmap.recycle();
		            // The pixels are gone after the upload, so renew must read an uncompressed
		            // texture from disk again.
		            bitmap = null;
	        	}
	        }
	        else {
	        	// Use nearest filtering for compressed textures
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		        GLES20.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	        	
	            int mipLevels = compressedTexture.getMipLevelsCount();
	            int currentWidth = compressedTexture.getWidth();
	            int currentHeight = compressedTexture.getHeight();
	            int dataOffset = 0;
	            int size;
	
	            // Upload each mip level, halving the dimensions every step
	            for (int level = 0; level < mipLevels; ++level) {
	                size = compressedTexture.getSize(currentWidth,
	                		currentHeight);
	                // Each mip level sits right after the previous one in one buffer, so the
	                // position must be moved to that level's offset before the upload reads size
	                // bytes from it.
	                compressedTexture.data.position(dataOffset);
	                GLES11.glCompressedTexImage2D(GLES10.GL_TEXTURE_2D, level, compressedTexture.getGLFormat(),
	                		currentWidth, currentHeight, 0, size, compressedTexture.data);
	                // The offset grows by each level's size, so level 2 starts at size(level 0) +
	                // size(level 1).
	                dataOffset += size;
	                // Integer halving, e.g. 256x128 gives 128x64 at level 1 and 64x32 at level 2.
	                currentWidth /= 2;
	                currentHeight /= 2;
	            }
	        }
	        
	        // Unbind texture
	        TextureBinder.getInstance().unbindTexture(texture);
	        
	        // The id is stored only after the upload, together with READY, so getTexture never
	        // returns a half-built texture.
	        this.texture = texture;
	        this.state = State.READY;
	    
		}
	}
	
	// Returns the texture id if the object is READY, restoring it first
	// if it was RELEASED. Returns null otherwise.
    public Integer getTexture() {
    	
    	// If the object is RELEASED, restore it
    	if (state == State.RELEASED) {
    		renew();
    	}
    	
    	// If the object's state is TTG, call TTG 
    	if (state == State.TRANSFERRING_TO_GPU) {
    		transferToGPU();
    	}
        
    	// Null while data is still loading or when loading or upload did not reach READY.
    	return (state == State.READY) ? texture : null;
    }

	@Override
	public void renew() {
		
		// Only released textures are renewed
		if (state == State.RELEASED) {
			
			// Reload from disk if the texture data is no longer present
			if ((bitmap == null && imageFormat == Format.UNCOMPRESSED) ||
					(compressedTexture == null && imageFormat != Format.UNCOMPRESSED)) {
				// The state is set first so that the transferToGPU call below uploads only once
				// the load has moved the state on to TRANSFERRING_TO_GPU.
				state = State.LOADING_FROM_DISK;
				loadFromFile();
			}
				
			transferToGPU();
			
		}
		
	}

	@Override
	public void release() {
		
		if (state == State.READY) {
            int[] delTex = new int[1];
            // texture is always set while the state is READY.
            delTex[0] = (int) texture;
            GLES20.glDeleteTextures(1, delTex, 0);
            this.texture = null;
            
            if (compressedTexture != null) {
            	// Compressed data is kept after release, so renew can upload it again without
            	// reading the file.
            	compressedTexture.rewind();
            }
            
            state = State.RELEASED;
        }
		
	}
	
	@Override
	public void freeMemory() {
		// Releases the CPU-side data. After this, a renew after release must reload from disk.
		super.freeMemory();
		
        if (this.bitmap != null) {
        	this.bitmap.recycle();
        	this.bitmap = null;
        }
		if (this.compressedTexture != null) {
			this.compressedTexture.freeMemory();
			this.compressedTexture = null;
		}
	}
}
