/*
 * Offers two static file-storage helpers: one reports whether external storage is mounted for
 * writing, and one copies a single file between directories, creating the target directory first
 * and returning whether the copy finished.
 */
package com.obravia.android.core.util;

import android.os.Environment;

import com.obravia.android.core.helper2.LogcatHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage {
	private static final String TAG = "obravia_storage";
	public static Boolean isExternalStoragWriteAble(){
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageWriteable;
		// Only the fully mounted state counts as writable; read-only mounts and every other state
		// give false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageWriteable = false;
		} else {
		    mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}
	
	/**
	 * The file name is appended directly to both directory strings, so each directory path must
	 * end with its own separator.
	 */
	public static Boolean copyFile(String originDirPath, String targetDirPath, String filename){
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			File targetDir = new File(targetDirPath);
			if(!targetDir.exists()){
				targetDir.mkdirs();
			}
			in = new FileInputStream(originDirPath + filename);
			    out = new FileOutputStream(targetDirPath+filename);
	
			    byte[] buffer = new byte[1024];
			    int read;
			    while ((read = in.read(buffer)) != -1) {
			      out.write(buffer, 0, read);
			    }
			    // Streams are nulled after closing so the finally block only closes whatever an
			    // exception left open.
			    in.close();
			    in = null;
	
		        // write the output file
		        out.flush();
		        out.close();
		        out = null;
		        return true;
		} catch (FileNotFoundException e) {
			LogcatHelper.get().d(TAG, e.getMessage());
			
		}catch (Exception e) {
			LogcatHelper.get().d(TAG, e.getMessage());
		}finally{
			if(out!=null){
		   		try{out.close();}catch(IOException ex){}
		   	}
			if(in!=null){
		   		try{in.close();}catch(IOException ex){}
		   	}
		}
		return false;
	}
}
