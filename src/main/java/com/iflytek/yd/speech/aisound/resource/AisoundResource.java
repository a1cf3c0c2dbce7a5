/*
 * Serves random-access reads of one resource file for the native synthesiser. Each readBytes seeks
 * to an offset and fills a new buffer of the requested size. The file handle is opened on the
 * first read and kept until close.
 */
package com.iflytek.yd.speech.aisound.resource;

import com.iflytek.yd.log.YdLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
* @ClassName: AisoundResource
*/
public class AisoundResource {
	
	private String path;
	private RandomAccessFile file = null;
	/**
	 * Recorded only for the debug log; reads do not consult it.
	 */
	private boolean fileExists = false;

	public  AisoundResource(String resPath) {
		path = resPath;
		File f = new File(path);
		fileExists = (f.isFile()&&f.exists());
		YdLog.debug("AisoundRes", "create path=" + resPath + " check=" + fileExists);
	}
	
	public byte[] readBytes(int offset,int size) {
		return readFromFile(offset, size, path);
	}

	private byte[] readFromFile(int offset, int size, String destDir) {
		// The buffer always has size bytes and starts zeroed. If the path is null, or if opening,
		// seeking or reading throws, the bytes not read stay zero. For example, readBytes(0, 4) on
		// a missing file returns four zeros.
		byte[] buffer = new byte[size];

		if (destDir == null) {
			YdLog.debug("AisoundRes", "destDir is null");
		} else {
			try {
				if(file == null)
				{
					// The handle is reused across reads; after close, the next read reopens it.
					file = new RandomAccessFile(destDir, "r");
				}
				file.seek(offset);
				file.read(buffer, 0, size);
			} catch (Exception e) {
				YdLog.debug("AisoundRes", "readResFromAssert  IOException.", e);
			}
		}
		return buffer;
	}
	
	public void close() {
		try {
			if(file != null)
			{
				file.close();
			}
		} catch (IOException e) {
			YdLog.verbose("", "", e);
		}
		
		file = null;
	}
}
