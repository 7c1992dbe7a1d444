/*
 * Runs image commands on a background handler thread. Callers post an ImageDownloadCommand, which
 * is wrapped in an ImageCommandRunnable and queued on mHandler according to its priority. When the
 * runnable runs, it fetches the application context and then does one of two things: it downloads
 * an image to a file and records the file's path through ImageManager, or it asks ImageManager to
 * remove all files of one type. postCommand may block until the handler exists, and the byte and
 * file totals change only inside downloadImage.
 */
package es.elralor.android.clicblue.net;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.GeneralConstants;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.util.ManagerThread;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class ImageDownloadManager extends ManagerThread
{
	private static final int THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
	
    private static final int IO_BUFFER_SIZE = GeneralConstants.IMAGE_IO_BUFFER_SIZE;

    private static final int LOW_PRIORITY_DELAY_MS = 100;
    
    private static final boolean DETAILED_LOG = false;
    
    /**
     * Counts constructions across all instances so that each thread gets a distinct name suffix;
     * the pre-increment makes the first name end in -1.
     */
    private static int sNumInstances = 0;
    
    /**
     * Holds only the application context, not the caller's, so a queued command cannot keep an
     * Activity alive; if the reference is cleared, run() skips the command.
     */
    private WeakReference<Context> mWeakContext = null;
    private int mTotalFileCount = 0;
    private int mTotalByteCount = 0;
        
    public ImageDownloadManager(Context ctx)
    {
        super(ImageDownloadManager.class.getSimpleName() + "-" + (++sNumInstances), THREAD_PRIORITY);
        
        mWeakContext = new WeakReference<Context>(ctx.getApplicationContext());
        
        Log.d(TAG, "Created");
    }
    
    public void postCommand(ImageDownloadCommand cmd)
    {
    	postCommand(ImageDownloadCommand.Priority.NORMAL, cmd);
    }
    
    public void postCommand(ImageDownloadCommand.Priority prio, ImageDownloadCommand cmd)
    {
    	// Blocks the caller until start() has set mHandler. If the wait is interrupted, mHandler
    	// may still be null and the command is dropped below.
    	if(mHandler == null)
    	{
    		Log.d(TAG, "Waiting handler to be ready...");
    		try 
    		{
    			// The loop rechecks mHandler after every wake-up, so a spurious wake or an
    			// unrelated notify does not let a null handler through.
    			synchronized(mHandlerLock)
    			{
    				while(mHandler == null)
    					mHandlerLock.wait();
    			}
    			Log.d(TAG, "Handler ready");
    		} 
    		catch (InterruptedException iex)
    		{
    			Log.w(TAG, "Exception while waiting for handler", iex);
    		}
    	}
    	
    	if(mHandler != null)
    	{
    		Runnable r = new ImageCommandRunnable(cmd);
    		// HIGH jumps ahead of every pending runnable. LOW waits 100 ms before entering the
    		// queue, so NORMAL commands posted within that window run first.
    		switch(prio)
    		{
	    		case HIGH:
	    			mHandler.postAtFrontOfQueue(r);
	    			break;
	    			
	    		case NORMAL:
	    			mHandler.post(r);
	    			break;
	    			
	    		case LOW:
	    			mHandler.postDelayed(r, LOW_PRIORITY_DELAY_MS);
	    			break;
			
		    	default:
					Log.w(TAG, "ERROR: unsupported priority " + prio);
					break;
    		}
    	}
    	else
    	{
    		Log.e(TAG, "ERROR: handler not ready yet, command ignored: " + cmd.cmd);
    	}
    }
    
    private class ImageCommandRunnable implements Runnable
    {
    	private final ImageDownloadCommand cmd;
    	
    	ImageCommandRunnable(ImageDownloadCommand cmd)
		{
    		this.cmd = cmd;
		}
    	
		@Override
		public void run()
		{
			Context ctx = mWeakContext.get();
			if(ctx != null)
			{
				switch(cmd.cmd)
				{
					case DOWNLOAD:
						downloadImage(cmd, ctx);
						break;
						
					case CLEAR:
					{
				        ImageManager imgManager = ClicBlueApp.fromContext(ctx).getImageManager();
						try
						{
							Log.d(TAG, "Removing image files of type " + cmd.type);
							imgManager.removeImageFiles(cmd.type);
							Log.d(TAG, "Image files of type " + cmd.type + " removed");
						}
						catch(Exception ex)
						{
							Log.w(TAG, "Error removing image files of type " + cmd.type, ex);
						}
					}
					break;

					default:
						Log.e(TAG, "Unsupported command: " + cmd);
						break;
				}
			}
			else
			{
				Log.e(TAG, "Not running command due to context release");
			}
		}
    	
    }
    
    public void downloadImage(ImageDownloadCommand download, Context ctx)
    {
        ImageManager imgManager = ClicBlueApp.fromContext(ctx).getImageManager();
        HttpURLConnection conn = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        File outFile = null;
        
        boolean updateDb = false;
        
        try
        {
        	// Event logo files are chosen from the URL rather than the id, so logos from different
        	// URLs get different files even when they share an id.
        	if(download.type == ImageManager.ImageType.URL_EVENT_LOGO)
        	{
        		outFile = imgManager.createImageFile(download.type, download.url);
        	}
        	else
        	{
        		outFile = imgManager.createImageFile(download.type, download.id);
        	}
        	
        	String outFilePath = outFile.getAbsolutePath();
            // An existing file is taken as already downloaded: no request is made and only its
            // path is stored again in the database.
            if(outFile.exists())
            {
            	updateDb = true;
            }
            else
            {
                // The empty file is created before the request. If the response is not 200 or
                // nothing is transferred, updateDb stays false and the file is deleted below.
                outFile.createNewFile();
                
            	Log.d(TAG, "Starting download of " + download.type + " with ID " + download.id + " from " + 
            			download.url);
                conn = Toolbox.createHttpGetConnection(download.url);
                
                int responseCode = conn.getResponseCode();
                if(responseCode != HttpURLConnection.HTTP_OK)
                {
                    Log.w(TAG, "Connection to " + download.url + " failed. Response code: " + responseCode);
                }
                else
                {
                    inStream = new BufferedInputStream(conn.getInputStream(), IO_BUFFER_SIZE);
                    outStream = new BufferedOutputStream(new FileOutputStream(outFile), IO_BUFFER_SIZE);
                    int count = Toolbox.transferInputToOutput(inStream, outStream);
                    
                    // Only register the image if some data has been written
                    if(count > 0)
                    {
                        mTotalByteCount += count;
                        mTotalFileCount++;
                        updateDb = true;
                        
                    	Log.d(TAG, "Image " + download.type.name() + ", ID " + download.id + " stored successfully in " + outFilePath);
                    }
                }
            }
            
	        // updateDb is true either for a file that already existed or for one that just
	        // received data; the path is stored under download.id for every type, logos included.
	        if(updateDb)
	        {
	        	if(!imgManager.storeImagePathInDb(download.type, download.id, outFilePath))
	        	{
	        		Log.w(TAG, "Error storing image path in DB");
	        	}
	        }
	        else
	        {
	    		Log.w(TAG, "Logo path not inserted in DB. Clearing file");
	    		outFile.delete();
	        }
        }
        catch(Exception ex)
        {
            // If updateDb is already true, the file is kept even when a later step threw.
            Log.w(TAG, "Couldn't retrieve data from " + download.url, ex);
            // An incomplete file would be taken as already downloaded next time
            if(!updateDb && outFile != null)
            	outFile.delete();
        }
        finally
        {
            // Runs on every path, including early failures where the streams or the connection
            // were never opened and are still null.
            Toolbox.closeStream(inStream);
            Toolbox.closeStream(outStream);
            if(conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Value object passed from postCommand to the runnable. cmd and type are private but read by
     * the enclosing class, which Java allows for nested classes. CLEAR reads only type; id and url
     * matter only for DOWNLOAD.
     */
    public static class ImageDownloadCommand
    {
        public enum Command
        {
        	DOWNLOAD,
        	CLEAR
        }
        
        public enum Priority
        {
        	HIGH,
        	NORMAL,
        	LOW
        }
        
        private final Command cmd;
    	private final ImageManager.ImageType type;
    	public final long id;
    	public final String url;
    	
    	public ImageDownloadCommand(Command cmd, ImageManager.ImageType type, long id, String url)
    	{
    		this.cmd = cmd;
    		this.type = type;
    		this.id = id;
    		this.url = url;
    	}
    }
}
