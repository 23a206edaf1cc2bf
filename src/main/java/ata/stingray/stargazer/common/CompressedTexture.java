/*
 * Loads GPU-compressed textures in three forms: PVR files with PVRTC data, and DDS files with
 * either ATC or S3TC/DXT data. Each loader parses a fixed-size header, builds a Decompressor from
 * it and reads the rest of the stream into a ByteBuffer. The Decompressor does no decoding itself.
 * It picks the GL compressed format constant and the bits per pixel, so getSize can give the byte
 * size of any mip level from its width and height. The input stream is closed by the load, and the
 * data stays held until freeMemory.
 */
package ata.stingray.stargazer.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompressedTexture {
    
    public Header header;
    public Decompressor decompressor;
    
    public ByteBuffer data;

    /**
     * After the header is read, the stream sits past the 52-byte header and its metadata, so what
     * remains is the pixel data.
     */
    public static CompressedTexture loadPVRTC(InputStream inputStream) throws IOException {
        PVRHeader pvrHeader = new PVRHeader();
        pvrHeader.readHeader(inputStream);
        Decompressor dec = new PVRDecompressor(pvrHeader);
        ByteBuffer data = readRemaining(inputStream);
        return new CompressedTexture(pvrHeader, dec, data);
    }

    /**
     * ATC data uses the DDS container, but its Decompressor ignores the header's format fields.
     */
    public static CompressedTexture loadATITC(InputStream inputStream) throws IOException{

        DDSHeader ddsHeader = new DDSHeader();
        ddsHeader.readHeader(inputStream);
        Decompressor dec = new ATCDecompressor(ddsHeader);
        ByteBuffer data = readRemaining(inputStream);
        return new CompressedTexture(ddsHeader, dec, data);
    }

	/**
	 * The S3TCDecompressor constructor throws for non-FourCC or unknown formats, so no data is
	 * read from such a file.
	 */
	public static CompressedTexture loadS3TC(InputStream inputStream) throws IOException {
	    DDSHeader ddsHeader = new DDSHeader();
	    ddsHeader.readHeader(inputStream);
	    Decompressor dec = new S3TCDecompressor(ddsHeader);
	    ByteBuffer data = readRemaining(inputStream);
	    return new CompressedTexture(ddsHeader, dec, data);
	}
	
	/**
	 * Built only by the three loaders, which fill header, decompressor and data together.
	 */
	private CompressedTexture(Header header, Decompressor dec, ByteBuffer data) {
	    this.header = header;
	    this.decompressor = dec;
	    this.data = data;
	}
	
	public int getMipLevelsCount() {
	    return header.getMipLevelCount();
	}

    public int getWidth(){
        return header.getWidth();
    }

    public int getHeight(){
        return header.getHeight();
    }

    /**
     * Byte size of the top mip level, from the header dimensions.
     */
    public int getSize(){
        return decompressor.getSize(header.getWidth(), header.getHeight());
    }

    /**
     * Byte size for any dimensions, such as a smaller mip level halved from the top one.
     */
    public int getSize(int width, int height){
        return decompressor.getSize(width, height);
    }
    
    public int getGLFormat(){
        return decompressor.getGLFormat();
    }

    /**
     * Resets the position to 0 so the data can be read again from the start. The cast to Buffer
     * binds the call to Buffer.rewind, so the code also runs on runtimes without the ByteBuffer
     * override.
     */
    public void rewind(){
        ((Buffer) data).rewind();
    }

    /**
     * Drops the only reference held here; rewind then throws NullPointerException.
     */
    public void freeMemory(){
        data = null;
    }

	/**
	 * Copies the stream to its end in 4096-byte chunks, then closes it. A stream with nothing left
	 * yields an empty buffer.
	 */
	private static ByteBuffer readRemaining(InputStream inputStream) throws IOException{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte [] buffer = new byte[4096];
	    int numRead;
	    while((numRead = inputStream.read(buffer)) != -1){
	        baos.write(buffer, 0, numRead);
	    }
	    inputStream.close();
	    // position(0) goes through Buffer for the same reason as in rewind.
	    ByteBuffer data = ByteBuffer.wrap(baos.toByteArray());
	    ((Buffer) data).position(0);
	    return data;
	}

	/**
	 * Fills the buffer as far as the stream allows. At end of stream the loop stops without an
	 * exception, and the unread bytes stay zero. A short PVR file therefore fails the version
	 * check, and a short DDS file fails the magic check.
	 */
	private static void readFully(InputStream inputStream, byte[] buffer) throws IOException{
	    int offset = 0;
	    while(offset < buffer.length){
	        int numRead = inputStream.read(buffer, offset, buffer.length - offset);
	        if(numRead == -1){
	            break;
	        }
	        offset += numRead;
	    }
	}
	
	public static abstract class Header {
	    
        public abstract void readHeader(InputStream inputStream) throws IOException;
        public abstract int getWidth();
        public abstract int getHeight();
        public abstract int getMipLevelCount();
        public abstract int getFlags();	    
	}
	
	/**
	 * Only sizes data and names its GL format; it decompresses nothing.
	 */
	public static abstract class Decompressor {
	    
	    public abstract int getSize(int width, int height);
	    public abstract int getGLFormat();
	}
	
	public static class PVRDecompressor extends Decompressor {
	    
        public static final int PVR_PIXEL_FORMAT_PVRTC_2BPP_RGB = 0x00000000;
        public static final int PVR_PIXEL_FORMAT_PVRTC_2BPP_RGBA = 0x00000001;
        public static final int PVR_PIXEL_FORMAT_PVRTC_4BPP_RGB = 0x00000002;
        public static final int PVR_PIXEL_FORMAT_PVRTC_4BPP_RGBA = 0x00000003;
        
        public static final int PVR_PIXEL_FORMAT_PVRTC2_2BPP = 0x00000004;
        public static final int PVR_PIXEL_FORMAT_PVRTC2_4BPP = 0x00000005;
        
        private static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG         = 0x8C01;
        private static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG         = 0x8C00;
        
        private static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG        = 0x8C03;
        private static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG        = 0x8C02;
        
        private static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV2_IMG        = 0x9138;
        private static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV2_IMG        = 0x9137;
        
        PVRHeader header;
        private int glFormat;
        private int bitCount;
        
        /**
         * Any pixelFormat other than the six listed leaves glFormat and bitCount at 0, so getSize
         * then returns 0.
         */
        private PVRDecompressor(PVRHeader header) throws IOException{
            super();
            this.header = header;
            if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC_2BPP_RGB){
                glFormat = GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG;
                bitCount = 2;
            }
            else if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC_2BPP_RGBA){
                glFormat = GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG;
                bitCount = 2;
            }
            else if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC_4BPP_RGB){
                glFormat = GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
                bitCount = 4;
            }
            else if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC_4BPP_RGBA){
                glFormat = GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG;
                bitCount = 4;
            }
            else if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC2_2BPP){
                glFormat = GL_COMPRESSED_RGBA_PVRTC_2BPPV2_IMG;
                bitCount = 2;
            }
            else if(this.header.pixelFormat == PVR_PIXEL_FORMAT_PVRTC2_4BPP){
                glFormat = GL_COMPRESSED_RGBA_PVRTC_4BPPV2_IMG;
                bitCount = 4;
            }
            
        }

        /**
         * PVRTC is padded to at least 16x8 pixels at 2 bits per pixel and 8x8 at 4. For 4bpp at
         * 256x256, 256*256*4 >> 3 is 32768 bytes. A 4x4 level at 2bpp counts as 16x8: 16*8*2 >> 3
         * is 32 bytes.
         */
        @Override
        public int getSize(int width, int height) {
            int minWidth = (bitCount == 2) ? 16 : 8;
            return (Math.max(width, minWidth) * Math.max(height, 8) * bitCount) >> 3;
        }

        @Override
        public int getGLFormat() {
            return glFormat;
        }
	}
	
	public static class ATCDecompressor extends Decompressor {

        DDSHeader header;

        private ATCDecompressor(DDSHeader header){
            super();
            this.header = header;
        }

        /**
         * ATC explicit alpha takes 16 bytes per 4x4 block, and partial blocks round up. A 256x256
         * level is 64*64*16 = 65536 bytes; a 1x1 level still takes one 16-byte block.
         */
        @Override
        public int getSize(int width, int height) {
            int blocks_x = (width + 3) / 4;
            int blocks_y = (height + 3) / 4;
            return blocks_x * blocks_y * 16;
        }

        @Override
        public int getGLFormat() {
            return 0x8C93; //ATC_RGBA_EXPLICIT_ALPHA_AMD
        }

    }

	public static class S3TCDecompressor extends Decompressor {
	    
        public static final int COMPRESSED_RGB_S3TC_DXT1_EXT = 0x83F0;
        public static final int COMPRESSED_RGBA_S3TC_DXT1_EXT = 0x83F1;
        public static final int COMPRESSED_RGBA_S3TC_DXT5_EXT = 0x83F3;
        public static final int DDS_DXT1 = 0x31545844;
        public static final int DDS_DXT5 = 0x35545844;
        
        DDSHeader header;
        private int glFormat;
        private int bitsPerPixel;
        
        private S3TCDecompressor(DDSHeader header) throws IOException{
            super();
            this.header = header;
            // Without the FourCC flag the pixel data is not block-compressed, so it is rejected
            // here.
            if((this.header.dwPixelFormatFlags & DDSHeader.DDPF_FOURCC) == 0){
                throw new IOException("Unsupported DXT data");
            }
            
            // DXT1 maps to the RGB DXT1 format at 4 bits per pixel, DXT5 to RGBA DXT5 at 8.
            if(this.header.dwPixelFormatFourCC == DDS_DXT1){
                glFormat = COMPRESSED_RGB_S3TC_DXT1_EXT;
                bitsPerPixel = 4;
            }
            else if(this.header.dwPixelFormatFourCC == DDS_DXT5){
                glFormat = COMPRESSED_RGBA_S3TC_DXT5_EXT;
                bitsPerPixel = 8;
            }
            else{
                throw new IOException("Unsupported DXT data");
            }
        }

        /**
         * A block of 16 pixels at bitsPerPixel bits is 2*bitsPerPixel bytes. So a 1x1 DXT1 level
         * takes one 8-byte block.
         */
        @Override
        public int getSize(int width, int height) {
            // For example, 256x256 DXT5 is 256*256*8 >> 3 = 65536 bytes. Like ATCDecompressor,
            // sizes are rounded up to whole 4x4 blocks.
            return ((width + 3) / 4) * ((height + 3) / 4) * bitsPerPixel * 2;
        }

        @Override
        public int getGLFormat() {
            return glFormat;
        }
    }

	
    public static class PVRHeader extends Header {

        /**
         * Twelve fields: ten ints plus one 8-byte pixel format, for 52 bytes in all.
         */
        public static final int PVR_HEADER_SIZE = 52;
        public static final int MAGIC_NUMBER = 0x50565203;
        public static final int MAGIC_NUMBER_REVERSE_ENDIAN = 0x03525650;
        
        int version;
        int flags;
        long pixelFormat;
        int colourSpace;
        int channeltype;
        int height;
        int width;
        int depth;
        int numSurfaces;
        int numFaces;
        int mipMapCount;
        int metaDataSize;
        byte [] metaDataBuffer = null;
        
        @Override
        public void readHeader(InputStream inputStream) throws IOException {
            byte headerArray[] = new byte[PVR_HEADER_SIZE];
            readFully(inputStream, headerArray);
            ByteBuffer headerData = ByteBuffer.wrap(headerArray);
            headerData.order(ByteOrder.LITTLE_ENDIAN);
            version = headerData.getInt();
            flags = headerData.getInt();
            pixelFormat = headerData.getLong();
            colourSpace = headerData.getInt();
            channeltype = headerData.getInt();
            height = headerData.getInt();
            width = headerData.getInt();
            depth = headerData.getInt();
            numSurfaces = headerData.getInt();
            numFaces = headerData.getInt();
            mipMapCount = headerData.getInt();
            metaDataSize = headerData.getInt();
            
            // The version is checked only after every field is parsed, so a mismatch throws before
            // any metadata is read.
            if((version != MAGIC_NUMBER) && (version != MAGIC_NUMBER_REVERSE_ENDIAN)){
                throw new IOException("PVR version does not match");
            }
            
            // The metadata is read to move the stream to the pixel data. A negative metaDataSize
            // throws NegativeArraySizeException.
            metaDataBuffer = new byte[metaDataSize];
            readFully(inputStream, metaDataBuffer);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
        
        @Override
        public int getMipLevelCount() {
            return mipMapCount;
        }
        
        @Override
        public int getFlags() {
            return flags;
        }
    }
    
    public static class DDSHeader extends Header {

        public static final int DDPF_FOURCC = 0x00000004;
        
        public static final char [] MAGIC_NUMBER = new char[] {
            'D', 'D', 'S', ' '
        };
        
        /**
         * A 4-byte magic, then 7 ints, 11 reserved ints, 8 pixel-format ints and 5 caps ints:
         * 4+28+44+32+20 = 128 bytes.
         */
        public static final int DDS_HEADER_SIZE = 128;
        
        public int dwSize;
        public int dwFlags;
        public int dwHeight;
        public int dwWidth;
        public int dwPitchOrLinearSize;
        public int dwDepth;
        public int dwMipMapCount;
        public int [] dwReserved = new int[11];
        
        //pixel flags
        public int dwPixelFormatSize;
        public int dwPixelFormatFlags;
        public int dwPixelFormatFourCC;
        public int dwPixelFormatRGBBitCount;
        public int dwPixelFormatRBitMask;
        public int dwPixelFormatGBitMask;
        public int dwPixelFormatBBitMask;
        public int dwPixelFormatABitMask;
        
        public int dwCaps;
        public int dwCaps2;
        public int dwCaps3;
        public int dwCaps4;
        public int dwReserved2;
        
        @Override
        public void readHeader(InputStream inputStream) throws IOException{
            byte headerArray[] = new byte[DDS_HEADER_SIZE];
            readFully(inputStream, headerArray);
            ByteBuffer headerData = ByteBuffer.wrap(headerArray);
            headerData.order(ByteOrder.LITTLE_ENDIAN);
            
            ((Buffer) headerData).position(0);
            // Absolute get(i) does not move the position, which is why it is set to 4 explicitly
            // afterwards.
            for(int i = 0; i < 4; i++){
                byte c = headerData.get(i);
                if(MAGIC_NUMBER[i] != c){
                    throw new IOException("Magic number does not match DDS file");
                }
            }

            ((Buffer) headerData).position(4);
            dwSize = headerData.getInt();
            dwFlags = headerData.getInt();
            dwHeight = headerData.getInt();
            dwWidth = headerData.getInt();
            dwPitchOrLinearSize = headerData.getInt();
            dwDepth = headerData.getInt();
            dwMipMapCount = headerData.getInt();
            
            for(int i = 0; i < dwReserved.length; i++){
                dwReserved[i] = headerData.getInt();
            }
            
            dwPixelFormatSize = headerData.getInt();
            // S3TCDecompressor reads these flags and the FourCC to choose the format.
            dwPixelFormatFlags = headerData.getInt();
            dwPixelFormatFourCC = headerData.getInt();
            dwPixelFormatRGBBitCount = headerData.getInt();
            dwPixelFormatRBitMask = headerData.getInt();
            dwPixelFormatGBitMask = headerData.getInt();
            dwPixelFormatBBitMask = headerData.getInt();
            dwPixelFormatABitMask = headerData.getInt();
            
            dwCaps = headerData.getInt();
            dwCaps2 = headerData.getInt();
            dwCaps3 = headerData.getInt();
            dwCaps4 = headerData.getInt();
            dwReserved2 = headerData.getInt();
        }

        @Override
        public int getWidth() {
            return dwWidth;
        }

        @Override
        public int getHeight() {
            return dwHeight;
        }
        
        @Override
        public int getMipLevelCount() {
            return dwMipMapCount;
        }
        
        @Override
        public int getFlags() {
            return dwFlags;
        }
    }
}
