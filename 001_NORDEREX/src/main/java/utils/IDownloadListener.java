/*
 * Callback that receives each DownloadEvent as a download proceeds.
 */
package utils;

public interface IDownloadListener
{
	void downloadEventOccured(DownloadEvent e);
}
