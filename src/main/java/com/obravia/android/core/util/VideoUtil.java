/*
 * Reads facts from a video file: a single frame as a bitmap, taken at its start, middle or end and
 * optionally scaled and cropped, or its duration in milliseconds. Both methods open the file
 * through a stream and hand its file descriptor to the media classes, returning null or -1 when
 * anything throws.
 */
package com.obravia.android.core.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.obravia.android.core.helper2.LogcatHelper;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoUtil {
    private static final String TAG = "obravia_videoUtil";

    public static enum FramePosition {
        START,
        MIDDLE,
        END
    }

    public static Bitmap getFrameAt(String videoFile, FramePosition position) {
        // Passing -1 for both sizes skips the resize step.
        return getFrameAt(videoFile, position, -1, -1);
    }
    
    @SuppressLint("NewApi")
	public static Bitmap getFrameAt(String videoFile, FramePosition position, int resizeW,
            int resizeH) {

        Bitmap result = null;
        FileInputStream fis=null;
        try {
             fis = new FileInputStream(videoFile);

            // On this API level and newer, MediaPlayer only supplies the duration and
            // MediaMetadataRetriever extracts the frame; older levels fall back to a mini-kind
            // thumbnail, which ignores position.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaPlayer mp = new MediaPlayer();
                MediaMetadataRetriever mr = new MediaMetadataRetriever();

                mr.setDataSource(fis.getFD());
                mp.setDataSource(fis.getFD());
                // Duration is only known after prepare. END keeps the full duration, taking the
                // last frame.
                mp.prepare();
                int msTimeFrame = mp.getDuration();
                switch (position) {
                    case START:
                        msTimeFrame = 0;
                        break;

                    case MIDDLE:
                        msTimeFrame = msTimeFrame / 2;
                        break;
                }

                // The retriever expects microseconds, and multiplying by a long avoids int
                // overflow, so a 10000 ms video at MIDDLE asks for 5000000.
                result = mr.getFrameAtTime(msTimeFrame * 1000L);
                mr.release();
                mp.release();
                if(fis!=null) fis.close();
            } else {
                result = ThumbnailUtils.createVideoThumbnail(videoFile,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }

            // Scaling runs only when both target sizes are positive, and the unscaled bitmap is
            // recycled once the cropped copy exists.
            if (result != null && resizeH > 0 && resizeW > 0) {
                Bitmap bitmap = BitmapUtil.scaleCenterCrop(result, resizeW, resizeH);
                result.recycle();
                result = bitmap;
            }
        } catch (Exception e) {
            LogcatHelper.get().d(TAG, e.toString());
            result = null;
        }finally{
        	if(fis!=null){
        		try{fis.close();}catch(IOException ex){}
        	}
        }
        return result;
    }

    public static int getDurationMs(String videoFile) {

        // Stays -1 when opening, preparing or reading the file fails.
        int result = -1;
        MediaPlayer mp = new MediaPlayer();
        FileInputStream fis=null;
		try {
	        	fis = new FileInputStream(videoFile);
	        	mp.setDataSource(fis.getFD());
				mp.prepare();
				result = mp.getDuration();
				mp.release();
		} catch (Exception e) {
			result = -1;
		}finally{
			if(fis!=null){
	    		try{fis.close();}catch(IOException ex){}
	    	}
		}

        return result;
    }
}
