/*
 * Extracts a zip archive in the background into an output folder, then reinitialises the activity
 * when it succeeds. The archive name arrives as the first execute parameter and is joined to the
 * input path given to the constructor. Each entry whose canonical path does not lie inside the
 * output folder is skipped, and a file that already exists is never overwritten. Any IOException
 * stops the whole extraction and shows a toast; after success the archive is only marked for
 * deletion when the VM exits.
 */
package ch.solvefen.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ch.solvefen.app.activity.CheminfoActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipperService extends AsyncTask<String, Long, Boolean>{

	private final String TAG = "Unzipper";
	private final boolean D = true;
	private Context mContext;
	private String mFilename, mInputPath, mOutputPath;
	private CheminfoActivity mActivity;
	
	public UnzipperService(Context context, CheminfoActivity activity, String inputPath, String outputPath) {
		mContext = context;
		mInputPath = inputPath;
		mOutputPath = outputPath;
		mActivity = activity;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// execute must be called with at least one string, otherwise this index throws.
		mFilename = params[0];
		return unzip(mInputPath, mFilename);
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(mContext, "unzip not possible", Toast.LENGTH_LONG).show();
		} else {
			//reinit database and stuff, unless the screen was closed while unpacking
			if (!mActivity.isDestroyed()) mActivity.init();
			
			File file = new File(mInputPath + "/" + mFilename);
			// deleteOnExit defers removal until the VM terminates, so the archive stays on disk
			// while the app keeps running.
			file.deleteOnExit();
		}
		
		super.onPostExecute(isSuccess);
	}
	
	private boolean unzip(String inputPath, String inputFilename) {
		try {
			FileInputStream is = new FileInputStream(inputPath + "/" + inputFilename);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			while((ze = zis.getNextEntry()) != null) {
				if(D) Log.d(TAG, "does this file exists: " + ze.getName());
				
				// A name ending in "/" is a directory entry; "img/" becomes the folder
				// "<output>/img".
				if (ze.getName().lastIndexOf("/")==ze.getName().length()-1){
			    	if(D) Log.d(TAG, "it's a directory!!");
			    	File folder = new File(mOutputPath + "/" + ze.getName().substring(0, ze.getName().length()-1));
			    	// Skipped before mkdirs, so an entry like "../x/" creates no folder outside
			    	// the output path.
			    	if (!isInsideFolder(mOutputPath, folder)) continue;
			    	folder.mkdirs();
			    	if(folder.exists()) continue;
			    }
				
				File file = new File(mOutputPath + "/" + ze.getName());
				// Files already present in the output folder are kept.
				if(file.exists()) continue;
				if(D) Log.d(TAG, "Unzipping: " + ze.getName());
				
				// Checked before the output stream is opened, so an entry such as "../../x" that
				// resolves outside the folder writes nothing.
				if (!isInsideFolder(mOutputPath, file)) continue;
				
				byte[] buffer = new byte[2048];
			    FileOutputStream fout = new FileOutputStream(file); 
			    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length); 
			    int size = 0; 
			    // ZipInputStream returns -1 at the end of the current entry, so this loop copies
			    // exactly one entry before getNextEntry moves on.
			    while ((size = zis.read(buffer, 0, buffer.length)) != -1) { 
			        bufferOut.write(buffer, 0, size); 
			    } 
			    bufferOut.flush(); 
			    bufferOut.close(); 
			}
			zis.close();
			is.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both paths are made canonical, so "..", "." and symbolic links are resolved before the
	 * comparison. The trailing separator stops a sibling from matching: with base "/data/out/",
	 * the target "/data/outside/a" fails, while "/data/out/a" passes.
	 */
	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String base = new File(folderPath + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return target.getCanonicalPath().startsWith(base);
	}
	
}
