/*
 * Keeps per-URL HTTP validators, the Last-Modified and ETag strings, in a map that is loaded from
 * and stored to a property-list file through xmlwise Plist. Each URL key maps to an inner map that
 * holds the two entries under fixed names. Changes stay in memory until writeCacheToPlist writes
 * the whole map back to the file last read.
 */
package ch.solvefen.app.util.wglibrary.html;

import android.util.Log;

import xmlwise.Plist;
import xmlwise.XmlParseException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
	private final String lastModifiedIdentifier = "lastModified";
	private final String eTagIdentifier = "eTag";
	private File mFile;
	private Map<String, Object> mFileCacheInfos;

	public CacheManager (File file){
		readPListFile(file);
		
		if(mFileCacheInfos==null)
			mFileCacheInfos = new HashMap<String, Object>();
	}
	
	public String getModifiedString(String remoteURL){
		// A URL that was never stored returns null.
		Map<String, String> fileInfo = (Map<String, String>) mFileCacheInfos.get(remoteURL);
		
		if(fileInfo!=null){
			return fileInfo.get(lastModifiedIdentifier);
		}

		return null;
	}
	
	public void setModifiedString(String remoteURL, String lastModified){
		// The inner map is created on the first set for a URL, so setting one validator never
		// needs the other one to exist.
		if(mFileCacheInfos.get(remoteURL)==null)
			mFileCacheInfos.put(remoteURL, new HashMap<String, String>());
		((Map<String, String>)mFileCacheInfos.get(remoteURL)).put(lastModifiedIdentifier, lastModified);
	}
	
	public String getETagString(String remoteURL){
		try{
			// Any exception, including the NullPointerException for an unknown URL, is turned into
			// null.
			return ((Map<String, String>) mFileCacheInfos.get(remoteURL)).get(eTagIdentifier);
		}
		catch(Exception e){
			return null;
		}
	}
	
	public void setETagString(String remoteURL, String eTag){
		if(mFileCacheInfos.get(remoteURL)==null)
			mFileCacheInfos.put(remoteURL, new HashMap<String, String>());
		((Map<String, String>)mFileCacheInfos.get(remoteURL)).put(eTagIdentifier, eTag);
	}
	
	public void readPListFile(File file){
		mFile = file;
		
		// The previous entries are dropped before loading, so a failed reload leaves an empty map
		// rather than stale data.
		if(mFileCacheInfos!=null){
			mFileCacheInfos.clear();
			mFileCacheInfos = null;
		}
		
		try {
			Log.e("CacheManager","load cache from " + file.getAbsolutePath());
			mFileCacheInfos = (Map<String, Object>) Plist.load(file);
			Log.d("CacheManager","CacheFile got loaded correctly " + mFileCacheInfos);
		} catch (XmlParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		finally{
			// Runs after both parse and IO failures, and also when Plist returns null, so every
			// getter and setter can rely on a non-null map.
			if(mFileCacheInfos==null)
				mFileCacheInfos = new HashMap<String, Object>();
		}
	}
	
	public void writeCacheToPlist(){
		Log.e("CacheManager","Filepath: " + mFile.getAbsolutePath() + " and Content: " + mFileCacheInfos);
		try {
			// Failures are only printed; the in-memory map is unchanged, so a later call can retry
			// the write.
			Plist.store(mFileCacheInfos, mFile);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
