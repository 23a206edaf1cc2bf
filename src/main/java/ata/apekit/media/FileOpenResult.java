/*
 * Pairs a file handle string with an int size, both set at construction and only read afterwards.
 */
package ata.apekit.media;

public class FileOpenResult
{
	private String handle;
	private int fileSize;
	
	public FileOpenResult(String handle, int fileSize)
	{
		this.handle = handle;
		this.fileSize = fileSize;
	}

	public String getHandle() {
		return handle;
	}

	public int getFileSize() {
		return fileSize;
	}
	
	
}
