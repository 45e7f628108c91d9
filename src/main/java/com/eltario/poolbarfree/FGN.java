/*
 * Fetches a short text notice over HTTPS and, when its date is newer than the one last saved,
 * shows it once in a dialog over the game activity. Constructing the object builds the address and
 * starts a background task. The worker thread reads the whole body; the main-thread completion
 * step splits it into header, title, message, link and date lines, compares the date with the
 * activity's preferences, saves it and builds the dialog. The static link, date and shown flag are
 * shared with the dialog buttons and outlive each instance, so later constructions skip the
 * download once a message has been shown or judged old.
 */
package com.eltario.poolbarfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FGN {
    static final String kFGNMessageDateKey = "FGN-Message-Date";
    static final String FGN_BASE_URL = "https://www.messages.example/message-android-";
    static final String FGN_MSG_EXTENSION = ".txt";
	static final String strResourcePackage = "com.eltario.poolbarfree";
	static String sLink="";
	static String sDate= "";
	/**
	 * Set true once the dialog is shown or the received date is judged not newer, and never reset,
	 * so for the rest of the process the constructor stops downloading.
	 */
	static boolean alreadyShown=false;
	static void FGN_LOG(String x) { System.out.println(x); }
	
    
    public FGN() {
    	
    	// This guard matters because the activity creates a new instance in every onStart.
    	if( !alreadyShown )
    	{
    		String fgnURL = FGN_BASE_URL +strResourcePackage+FGN_MSG_EXTENSION;
            Download(fgnURL);
    	}
    }
            
    /**
     * Either exception ends in a log line only: no task starts and nothing is shown. The task is
     * executed from here, and AsyncTask expects that call on the main thread.
     */
    public void Download(String fileURI) {
        FGN_LOG("FGNDownload " +fileURI);
        try { 
            URL fileURL = new URL(fileURI);
            new DownloadFileTask().execute(fileURL);
        } catch (MalformedURLException e) {
           FGN_LOG(e.toString());
        }
        catch(Exception e){
           FGN_LOG(e.toString());
        }
    }

 	/**
 	 * The result is the response body as bytes, or null on any failure, and onPostExecute tests
 	 * for that null.
 	 */
 	private class DownloadFileTask extends AsyncTask<URL, Integer, byte[]> {
        byte[] fileData = null;
        private int progessValue=0; 
        
        /**
         * Lines are rejoined with a newline each, so the later split on "\n" gives back the same
         * lines whatever endings the server used. The reader is closed in finally even when
         * reading throws, which leaves fileData null.
         */
        protected void downloadHTTP(URL url) throws IOException {
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            String inputLine, message="";
		
            try {
                while ((inputLine = in.readLine()) != null) {
                	System.out.println(inputLine);
                	message = message + inputLine + "\n"; 
                }
                
                fileData = message.getBytes();
            } finally {
                in.close();
            }
        }
		
        /**
         * Only the first URL is used, and any scheme other than https falls through to return null
         * without opening a connection.
         */
        protected byte[] doInBackground(URL... paths) {
            try {
                URL url = paths[0];
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    downloadHTTP(url);
                    return fileData;
                }
            } 
            catch (MalformedURLException e) {
                FGN.FGN_LOG("Malformed exception: "  + e.toString()); 
            }
            catch (IOException e) { 
                FGN.FGN_LOG("IOException: " + e.toString()); 
            }
            catch (Exception e) {
                FGN.FGN_LOG("Exception: "  + e.toString());
            }
            return null;
        }

        /**
         * Runs on the main thread, which is why it can read preferences and show a dialog
         * directly. It relies on PoolBarActivityFree.mActivity having been set in onCreate.
         */
        protected void onPostExecute(byte[] result) {
            if (result == null) {
            	FGN.FGN_LOG("No FGN message data returned.");
            }
            else {
                try {
	                String output = new String(result); 
	                FGN.FGN_LOG("Connected to FGN. Message = " + output);
	                	                
	                PoolBarActivityFree activity = PoolBarActivityFree.mActivity;
	                String[] lines = output.split("\n");
	                if( lines !=  null )
	                {
	                    for(int i = 0; i < lines.length; i++){
	                        String strLine = lines[i];
	                        FGN.FGN_LOG("line " + i + " = '" + strLine +"'\n");
	                    }
	                    
	                    String sHeader = lines[0];
	                    // header, title, message, link and date are all required
	                    if( !sHeader.equals("FGN-MESSAGE") || lines.length < 5 )
	                    {
	                    	FGN.FGN_LOG("fgnWebsiteThread - Invalid Header\n");
	                    }
	                    else
	                    {
	                    	String sMessage, sTitle; 
	                    	
	    	                sTitle = lines[1];
	    	            	sMessage = lines[2];
	    	            	sLink = lines[3];
	    	            	sDate = lines[4];
	    	            	
	                    	SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
	                    	// On a first run the default is a date far in the past, so any
	                    	// parsable incoming date compares as newer and the message is shown.
	                    	String lastDate = prefs.getString(kFGNMessageDateKey,"01/01/2000");
	                    	if( lastDate != null )
	                    	{
	                            FGN.FGN_LOG("fgnWebsiteThread - last date " + lastDate);
	                    		// An identical string settles the case before any parsing.
	                    		if( lastDate.equals(sDate) )
	                    		{
		                            alreadyShown = true;
	                    			FGN.FGN_LOG("fgnWebsiteThread - Already shown this message");
	                    		}
	                    		else
	                    		{
	                    			try 
	                    			{
	                                	// The UK short format reads the day first, so "03/02/2012"
	                                	// is 3 February. If either string fails to parse, the
	                                	// catch only logs, and alreadyShown keeps whatever value
	                                	// it had.
	                                	DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
	                                    Date dateStored = dateFormatter.parse(lastDate);
	                                    boolean date_newer =
	                                          dateFormatter.parse(sDate).after(dateStored);
	                                    FGN.FGN_LOG("fgnWebsiteThread - date is newer? " + (date_newer ? "YES" : "NO"));
	                                    
	                                    // already shown unless the new date is after the date we've stored
	                                    alreadyShown = !date_newer;
	                                } 
	                    			catch (Exception e) {
	                                    FGN.FGN_LOG("Exception: "+e.toString()
	                                    		             +"\nlastdate="+lastDate
	                                    		             +" readdate="+sDate);
	                                }
	                    		}
	                    	}
	                    	
	                    	// The received date is saved whether or not it was newer or parsable,
	                    	// so the next run compares against the latest download.
	                    	FGN.FGN_LOG("fgnWebsiteThread - storing date " + sDate);
	                    	SharedPreferences.Editor editor = prefs.edit();
	                    	editor.putString(kFGNMessageDateKey, sDate);
	                    	editor.commit();

	                    	if( !alreadyShown )
	                    	{
			            		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        			builder.setTitle(sTitle);
			        			builder.setMessage(sMessage);
			        			// Because the dialog is not cancelable, only the two buttons close
			        			// it. Each button logs the choice together with the message date
			        			// before closing.
			        			builder.setCancelable(false)
			        				   .setPositiveButton("Show Me", new DialogInterface.OnClickListener() {
			        				           public void onClick(DialogInterface dialog, int id) {
			        				               PoolBarActivityFree.flurryLog("FGN-Message", 
			        				            		                         sDate, 
			        				            		                         "Show Me");
			        				        	// Opens the message's link through the activity
			        				        	// before the dialog closes.
			        				        	activity.openURL(sLink);
			        				               dialog.cancel();
			        				           }
			        				       })
			        				       .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
			        				           public void onClick(DialogInterface dialog, int id) {
			        				        	   PoolBarActivityFree.flurryLog("FGN-Message", 
			        				            		                         sDate, 
			        				            		                         "Dismiss");
			        				                dialog.cancel();
			        				           }
			        				       });
			        			AlertDialog alert = builder.create();
			        			alert.show();
			        			
			        			// Marking the message as shown here makes later constructions in
			        			// the same process skip the download.
			        			alreadyShown = true;
	                    	}
	                    }
	                }
                }
                catch( Exception e )
                {
                    System.out.println("Exception in FGN message download: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
		
        protected void onProgressUpdate(Integer... progress) { 
        	FGN.FGN_LOG("Download progress: " + progress[0]);
            // Could add download progress to messages if messages get large!
        }
		
        public int getProgessValue() { return(progessValue); }
    }
    
}
