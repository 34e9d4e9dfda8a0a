/*
 * Collects static helpers for a screen-based Android app: hiding the status bar, fetching text
 * from a server in the background, posting in-app broadcasts, moving and fading views, and
 * positioning views through their margins. It also reads and writes small files, extracts a zip
 * archive into the app's files directory behind a progress dialog, and hands content to a chosen
 * sharing app. The network helpers share activeServerPath, which goes in front of every requested
 * path. The view helpers post their work to the UI thread through the given activity, while unzip
 * does its file work on the calling thread. The public share overloads turn nothing, a file path
 * or a resource id into an image URI and all funnel into one private method that picks the target
 * app.
 */
package com.mirevik.dior.espritdiorseoul;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ABMUtils {

	/**
	 * Base URL that Downloader puts in front of every requested path; it is concatenated as is, so
	 * it must hold the server base before any download starts.
	 */
	public static String activeServerPath = null;
	
	@SuppressLint("InlinedApi")
	public static void removeStatusBar(Activity act) 	{
		//	<< 	hides the status bar at top
		// uses the system UI visibility flags on Jelly Bean and above, window flags otherwise
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) 
			act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		else
			act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	} 
	
	/**
	 * Fetches each given path in turn on a background thread and adds up the number of characters
	 * received; the content itself is not kept, and the progress and completion callbacks do
	 * nothing.
	 */
	static private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
	     protected Long doInBackground(String... urls) {
	         int count = urls.length;
	         long totalSize = 0;
	         for (int i = 0; i < count; i++) 	{
	        	 String data = Downloader.getContentOfUrl(urls[i]);
	             totalSize += data.length();	// number of characters read 
	             // Progress is reported before the finished item is counted, so with 4 paths the
	             // values are 0, 25, 50 and 75, and 100 is never published.
	             publishProgress((int) ((i / (float) count) * 100));
	             // Escape early if cancel() is called
	             if (isCancelled()) break;
	         }
	         return totalSize;
	     }

	     protected void onProgressUpdate(Integer... progress) {
	     }

	     protected void onPostExecute(Long result) {
	     }
	 }

	// 	static util function to call web from a String
	// 	description	: starts an asynchronous download of the given path; the downloaded content is discarded
	static void getContentOfUrl(String path) 	{ 	new DownloadFilesTask().execute(path); 	}
	
	/**
	 * Blocking HTTP GET helper, so it has to run off the UI thread; in this class it is called
	 * only from DownloadFilesTask's background work.
	 */
	private static class Downloader 	{		
		// 	static util	
		// 	description	: downloads the content at activeServerPath + path
		//	returns:	: a String containing the downloaded payload, empty on error
		public static String getContentOfUrl(String path) 	{
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(activeServerPath + path);

			String resString = "";
			try  {
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            InputStream is = entity.getContent();            
	            // The body is decoded as ISO-8859-1, and readLine strips line terminators, so a
	            // two-line reply such as a, b comes back as the single string ab.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	            	sb.append(line);
	            }
	            resString = sb.toString();
	            is.close();
	        } 
			catch (ClientProtocolException e) 	{
	            e.printStackTrace();
	        } 
			catch (IOException e) 	{
	             e.printStackTrace();
	        }
			finally {
				// closes the connection and its stream, also after a read that failed partway
				httpclient.getConnectionManager().shutdown();
			}
			// Any failure, even partway through reading, returns the empty string, because
			// resString is only assigned after the whole body has been read.
			return 	resString;
		}		
	};

	/**
	 * Broadcasts, within this app only, an intent whose action is the notification name, carrying
	 * item under the key extra when item is not null; the send is made from the UI thread.
	 */
	public static void postNotificationOnMainThread(final Activity activity, final String notification, final String item)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 	{
					
				Intent intent = new Intent(notification);
				if (item != null) intent.putExtra("extra", item);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		});
	}
	


	
	/**
	 * Places the view at source through its margins, then slides it by destination minus source
	 * over duration seconds; when that time is up the slide is cleared and the margins are set to
	 * destination, so the view really ends there. Example: source (10, 20), destination (110, 20)
	 * and duration 0.5 give a slide of (100, 0) over 500 ms.
	 */
	public static void animate(final Activity activity, final View view, final Point source, final Point destination, final double duration)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{	
				final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				setPos(layoutParams, source.x, source.y);
				view.setLayoutParams(layoutParams);
				
				Point delta = new Point(destination.x-source.x, destination.y-source.y);
				Animation effectAnim = new TranslateAnimation(0, delta.x, 0, delta.y);
				
				long millis = (long) (1000.0f * duration);
				effectAnim.setDuration(millis);
				
				
				// used to send the icon to its final position (after the animation ends)
				new Handler().postDelayed(new Runnable()  
				{
					public void run() 
					{
						view.clearAnimation();
						
						setPos(layoutParams, destination.x, destination.y);
						view.setLayoutParams(layoutParams);
					}
				}, effectAnim.getDuration());		
	
				// Keeps the view drawn at the end of the slide until the delayed runnable moves
				// it, so it does not jump back to source in between.
				effectAnim.setFillAfter(true);							
				view.startAnimation(effectAnim);
			}
		});
		
	}
	
	/**
	 * Fades the view in (alpha 0 to 1) when show is true and out (1 to 0) otherwise, over duration
	 * seconds; only how the view is drawn changes, its visibility setting stays as it was.
	 */
	public static void fade(final Activity activity, final View view, final boolean show, final double duration)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{	
				Animation effectAnim = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
				effectAnim.setDuration((long) (1000.0f * duration));

				// Holds the final alpha once the fade ends instead of returning to the view's
				// earlier look.
				effectAnim.setFillAfter(true);							
				view.startAnimation(effectAnim);
			}
		});
		
	}

	/**
	 * Writes px and py into the left and top margins for LinearLayout and RelativeLayout params;
	 * params of any other type are left unchanged. The caller must set the params on the view
	 * again for the change to show.
	 */
	public static void setPos(ViewGroup.LayoutParams layoutParams, final int px, final int py) 
	{
		{
			if (layoutParams instanceof LinearLayout.LayoutParams)
			{
				((LinearLayout.LayoutParams) layoutParams).leftMargin = px;
				((LinearLayout.LayoutParams) layoutParams).topMargin = py;
			}
			else if (layoutParams instanceof RelativeLayout.LayoutParams)
			{
				((RelativeLayout.LayoutParams) layoutParams).leftMargin = px;
				((RelativeLayout.LayoutParams) layoutParams).topMargin = py;
			}
		}
	}
	
	public static void setPos(ViewGroup view, final int px, final int py) 
	{
		// Setting the same, changed params object back on the view is what makes it lay out again
		// at the new position.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		setPos(layoutParams, px, py);
		view.setLayoutParams(layoutParams);
	}

	public static String getLocale(Context ctx) 	{
		// Returns the configured locale as a readable name, for example English (United States),
		// rather than a code such as en_US.
		return ctx.getResources().getConfiguration().locale.getDisplayName();
	}

	public static void menuShowAccessGranted(Context context, boolean status 	) 	{
		// The context has to be an ABMAccesPrincipal, otherwise this cast throws
		// ClassCastException.
		ABMAccesPrincipal act = (ABMAccesPrincipal)context;
		act.accessGranted(status);	
	}
	// 	method writeFile		- write a string to file
	//
	//	Output	:	private file in the app's internal storage
	public static void writeFile(Context context, String path, String content) {
		try {
			FileOutputStream fos;
			// path is a file name inside the app's private storage, and MODE_PRIVATE replaces any
			// existing file of that name with the new content.
			fos = context.openFileOutput(path,Context.MODE_PRIVATE);
			// Encodes with the platform default charset. The file is closed also when the write fails.
			try { fos.write(content.getBytes()); }
			finally { fos.close(); }
		} 
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
	}
	
	// 	method fileExists		- check the existence of a file
	//
	//	Returns	:	boolean value indicating the existence of the file
	public static boolean fileExists(String path) {
		// Takes a file system path, unlike writeFile, which takes a name inside the app's private
		// storage.
		if (new File(path).exists()) 
			return true;
		else return false;
	}
	
	public static boolean deleteFile(String path) {
		// Returns true only when the file existed and was deleted.
		if (fileExists(path)) { return new File(path).delete(); }
		return false;
	}
	
	// 	method copy		- copy a Stream to another
	//
	//	Returns	:	nothing
	private static void copy(InputStream in, OutputStream out) throws IOException 
	{
	    // Copies in 1 KB chunks until read reports the end of the stream, then closes only out; in
	    // stays open so a ZipInputStream can move on to its next entry.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) > 0)
	    {
	      out.write(buffer, 0, read);
	    }
	    out.close();
	    
	  }
	
	/**
	 * Extraction runs on the calling thread; only dialog updates go to the UI thread. The result
	 * is false when an I/O failure stopped the extraction; the failure also appears in the log.
	 */
	public static boolean unzip(final Activity activity, final String file, final ProgressDialog progressDialog) 
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{	
				progressDialog.setMessage(activity.getString(R.string.unzipping));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				
				progressDialog.setMax(18);
				progressDialog.setProgress(0);
				progressDialog.show();		
			}
		});


        ZipInputStream zin = null;
        FileOutputStream out = null;
        boolean unzipped = true;
        try {
                zin = new ZipInputStream(new FileInputStream( file));
                ZipEntry entry = null;
                int i=0;
                while((entry = zin.getNextEntry()) != null) {
                        System.out.println("Unzipping " + entry.getName());

                        // The entry is resolved against the files directory, and the whole
                        // extraction stops with an IOException when the canonical result lies
                        // outside it, e.g. for an entry named ../x. The separator is appended
                        // before the prefix test, so a sibling folder such as files2 does not pass
                        // as being inside files.
                        File temp = new File(activity.getFilesDir() + "/" + entry.getName());
                        String destDirPath = activity.getFilesDir().getCanonicalPath();
                        String tempPath = temp.getCanonicalPath();
                        if (!tempPath.equals(destDirPath) && !tempPath.startsWith(destDirPath + File.separator))
                                throw new IOException("Entry is outside of the target dir: " + entry.getName());
                        // A folder entry is created together with any missing parents; a folder
                        // that already exists is left as it is.
                        if(entry.isDirectory()) {
                                if(!temp.exists()){
                                        System.out.println("Creating Dir: " + temp);
                                        temp.mkdirs();
                                        if(!temp.isDirectory())
                                                throw new IllegalArgumentException("Path is not directory");
                                }
                        }
                        else {
                                //Write
                                System.out.println("Writing: " + temp);
                                // An archive may list a file without its folder's own entry.
                                temp.getParentFile().mkdirs();
                                out = new FileOutputStream(temp);
                                ABMUtils.copy(zin, out);
                                // copy has already closed this stream, so out is cleared to keep
                                // the finally block from closing it a second time.
                                out = null;
                                temp = null;
                        }
                        zin.closeEntry();
                        
                        // Each entry, folder or file, advances the bar by one; the count is copied
                        // into a final variable because the runnable reads it later on the UI
                        // thread.
                        final int progress = ++i;
                		activity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() 
                			{	
                				progressDialog.setProgress(progress);	
                			}
                		});
                }
        }
        catch(IOException ex) { ex.printStackTrace(); unzipped = false; }
        finally {
                // Closing here also releases the archive after a failure; errors while closing are
                // ignored.
                try { if (zin != null) { zin.close();  zin = null; }} catch(IOException ex) {};
                try { if (out != null) { out.close(); out = null; }} catch(IOException ex) {};
        }
        // The dialog is dismissed whether or not the extraction succeeded.
        progressDialog.dismiss();
        System.out.println("fin zip");
		return unzipped;
	}

	
	/**
	 * Reads a file from the app's assets as UTF-8 and joins its lines without line breaks; on an
	 * I/O failure the text read so far, possibly empty, is returned.
	 */
	static String initWithContentsOfFile(Context contexto, String path) {
		StringBuilder buf = new StringBuilder();
		
		try {
			InputStream stream = contexto.getAssets().open(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

			in.close();
		} 
		catch (IOException e) { e.printStackTrace(); }
        
        return buf.toString();
	}
	
	//Share image por intent android
    public static void share(Activity context ,String nameApp ,String textSocial,String messageForEmail){
    	// A null image URI makes the private method share plain text only.
    	share(context, nameApp, textSocial, messageForEmail, (Uri)null);
    }
    
    /**
     * imageSocial is a path to an image file; null shares the text alone.
     */
    public static void share(Activity context ,String nameApp ,String textSocial,String messageForEmail,String imageSocial){
    	if(imageSocial==null){
    		share(context,nameApp,textSocial,messageForEmail,(Uri)null);
    	}
    	else{
			// If the image file cannot be found, the exception is logged and nothing is shared.
			try {
				// Copies the image file into the shared media store, so the receiving app gets a
				// content URI. When the store can't take it (null), the text is shared alone.
				String storedImage = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageSocial, null, null);
				Uri imageUri = (storedImage == null) ? null : Uri.parse(storedImage);
				share(context,nameApp,textSocial,messageForEmail,imageUri);
			} 
			catch (FileNotFoundException e) { e.printStackTrace(); }
    	}

    }
 
    public static void share(Activity context ,String nameApp ,String textSocial,String messageForEmail,int imageSocial){    	
    	// Builds an android.resource URI from the app's package name and the numeric resource id,
    	// so the receiving app can read the bundled image.
    	Uri imageUri = Uri.parse("android.resource://" + context.getPackageName() + "/" +imageSocial);
    	share(context,nameApp,textSocial,messageForEmail,imageUri);
    }
    
    /**
     * Lists the activities that handle ACTION_SEND for the chosen type and starts the first whose
     * package or class name contains nameApp, ignoring case; for example, nameApp chat matches the
     * package com.example.Chat. The image and text are attached only to the intent that is
     * started, and a toast names the app when nothing matches.
     */
    private static void share(Activity context ,String nameApp ,String textSocial,String messageForEmail,Uri imageUri ){
    	boolean found = false; 
    	try {
    		Intent share = new Intent(android.content.Intent.ACTION_SEND);
    		
    		if(imageUri==null) 
    			share.setType("text/plain");   		
    		else
    			share.setType("image/*");
    		
    		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

    		if (!resInfo.isEmpty())
    		{
    			for(ResolveInfo info : resInfo)
    			{
    				if (info.activityInfo.packageName.toLowerCase().contains(nameApp.toLowerCase())
				    		|| info.activityInfo.name.toLowerCase().contains(nameApp.toLowerCase() ) )
    				{
    					found = true;
    					if (imageUri!= null) share.putExtra(Intent.EXTRA_STREAM, imageUri);
    					share.putExtra(Intent.EXTRA_TEXT, textSocial);//"text for social network"
    					share.setPackage(info.activityInfo.packageName);
    					context.startActivity(share);
    					break;
    				}
    			}
    		}
    		if (!found)
    				Toast.makeText(context, "Can't find " + nameApp, Toast.LENGTH_SHORT).show();
    	}
    	catch (Exception e)
    	{
    		// Any failure on the way, including a failed start of the chosen activity, is only
    		// logged.
    		e.printStackTrace();
    	}
    }
}
