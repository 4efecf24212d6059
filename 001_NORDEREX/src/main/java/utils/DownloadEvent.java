/*
 * Carries one download notification to each IDownloadListener: its type, the file name, the bytes
 * received so far and the total size reported for that file.
 */
package utils;

/** Type 0: a file starts; 1: progress; 2: the file is done. */
public class DownloadEvent
{
	private int type;
	private String fileName;
	private long alreadyDownloaded, totalSize;
	
	public DownloadEvent(int type, String fileName, long alreadyDownloaded, long totalSize)
	{
		this.type = type;
		this.fileName = fileName;
		this.alreadyDownloaded = alreadyDownloaded;
		this.totalSize = totalSize;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public long getAlreadyDownloaded()
	{
		return alreadyDownloaded;
	}
	
	public long getTotalSize()
	{
		return totalSize;
	}
}
