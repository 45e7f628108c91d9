/*
 * Fetches a short text message over HTTPS when constructed and may show it once in a dialog on
 * PoolBarActivityFree.mActivity. The constructor calls Download, which starts a DownloadFileTask.
 * doInBackground reads the whole response as text, and onPostExecute parses it on the UI thread.
 * It compares the message's date stamp with the one saved in the activity's preferences, then
 * saves the new stamp. The static fields sLink, sDate and alreadyShown are shared by every
 * instance and by the dialog's button listeners. They stay set for the life of the process.
 */
package com.eltario.poolbar;

import android.app.AlertDialog;
import android.content.Context;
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
	
	/**
	 * The full message URL is these three strings joined in order: base, then strResourcePackage,
	 * then extension.
	 */
	static final String FGN_BASE_URL = "https://www.game-messages.example/message-android-";	
	static final String FGN_MSG_EXTENSION = ".txt";

	final static String strResourcePackage = 	"com.eltario.poolbar";
	
	/**
	 * Kept static so the dialog's click listeners, which run later, read the link and date from
	 * the last message parsed.
	 */
	static String sLink = "";
	static String sDate = "";
	
	/*
	 * Message file format, one item per line:
	FGN-MESSAGE
	dialog title
	dialog message
	URL opened when the user clicks Show Me
	date stamp for the message (only shown automatically once every time this is changed)
	 */
	

	final static  String kFGNMessageDateKey  = "FGN-Message-Date";


	static void FGN_LOG(String x) {		System.out.println(x); }
    
    /**
     * Set true when the dialog has been shown or the stored date shows the message was already
     * seen. Because it is static, later FGN constructions in the same process then skip the
     * download entirely.
     */
    static boolean alreadyShown = false;

    /**
     * Returns at once; the fetch and any dialog happen later on the task's threads.
     */
    public FGN()
    {
        if(!alreadyShown)
            Download(FGN_BASE_URL+ strResourcePackage + FGN_MSG_EXTENSION);
    }

    // ------------------------------------------------------------------------------------
    // Download Web ACCESS
    // ------------------------------------------------------------------------------------    
	public void Download(String path)
	{
		FGN_LOG("FGNDownload " + path);

		// new URL throws MalformedURLException for bad syntax; a new task is created per call
		// because an AsyncTask instance can execute only once.
		try {
			URL fileURL = new URL(path);
				new DownloadFileTask().execute(fileURL);
			
		} catch (MalformedURLException e) {
			FGN_LOG(e.toString());
		} catch (Exception e) {
				FGN_LOG(e.toString());
			}
	}
   
	private class DownloadFileTask extends AsyncTask<URL, Integer, byte[]> {
		/**
		 * Filled by downloadHTTP and returned by doInBackground; stays null if reading fails.
		 */
		byte[] fileData = null;
		private int progessValue = 0;

		protected void downloadHTTP(URL url) throws IOException {
			// open connection
			URLConnection connection;
			connection = url.openConnection();

			// download the file
			InputStream ld = connection.getInputStream();
			

			BufferedReader in = new BufferedReader(new InputStreamReader(ld));
			String inputLine;
			
			String message = "";
			 
			
			try {
				// readLine strips the line terminators (including CR in CRLF), and re-adding a
				// plain newline lets onPostExecute split on that newline alone.
				while ((inputLine = in.readLine()) != null)
				{
				    System.out.println(inputLine);
				    message = message + inputLine + "\n"; 
				}

				// Encoded with the default charset, which matches the new String(result) decoding
				// in onPostExecute.
				fileData = message.getBytes();
			} finally {
				in.close();
			}

		}

		/**
		 * Only https URLs are read; any other protocol, and any exception, yields null, which
		 * onPostExecute reports as no data.
		 */
		protected byte[] doInBackground(URL... urls) {
			try {
				URL url = urls[0];
				String strProtocol = url.getProtocol();

				// download the file
				if (strProtocol.equalsIgnoreCase("https")) {
					downloadHTTP(url);
					return fileData;
				}
			} catch (MalformedURLException e) {
				FGN_LOG("Malformed exception: " + e.toString());
				return null;

			} catch (IOException e) {
				FGN_LOG("IOException: " + e.toString());
				return null;
			} catch (Exception e) {
				FGN_LOG("Exception: " + e.toString());
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {

			if (result == null) {
				FGN_LOG ("No FGN message data returned.");
			} else
			{
			try {
				
				String output = new String(result);
				FGN_LOG("Connected to FGN. Message = " + output);
				
		        PoolBarActivityFree activity = PoolBarActivityFree.mActivity;		        
		        
		        // split drops trailing empty strings; an empty body gives a single empty line, so
		        // the header check below fails and logs an invalid header.
		        String lines[] = output.split("\n");
				
				if(lines!=null) {
					
					for( int i=0; i< lines.length; i++)
					{
						String line = lines[i];

						FGN_LOG ("line " + i +" = '" + line + "'\n");
					}
					
					String header = lines[0];
					
					// Needs the exact header and at least five lines; any lines after the fifth
					// are ignored.
					if(header.equals("FGN-MESSAGE") && lines.length >= 5)
					{
						String title = lines[1];
						String message = lines[2];
						sLink = lines[3];
						sDate = lines[4];
						
				        // Restore preferences
				        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
				        // The default applies on first run, so any message whose stamp parses as a
				        // later date is shown.
				        String lastDate = settings.getString(kFGNMessageDateKey, "01/01/2000");
   
                        if( lastDate != null){
                                FGN_LOG ("fgnWebsiteThread - last date " + lastDate);
                                
                        
                        // An identical string means this message was seen, so no date parsing is
                        // done.
                        if( lastDate.equals(sDate) ){
                        	alreadyShown = true;
                        	FGN_LOG ("fgnWebsiteThread - Already shown this message");
                        }
                        else
                        {
                            try{
                                
                                // Both stamps are parsed with the UK short format, so they are
                                // read day first. If either fails to parse, the catch below leaves
                                // alreadyShown unchanged, which is false on first run, so the
                                // dialog still appears.
                                DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);

                                Date dateStored = dateFormatter.parse(lastDate);
                                Date dateRead = dateFormatter.parse(sDate);
                                
                                boolean date_newer = dateRead.after( dateStored );
                                FGN_LOG ("fgnWebsiteThread - date is newer? " + (date_newer?"YES":"NO"));
                                // An equal or older date counts as already shown; only a strictly
                                // later date allows the dialog.
                                alreadyShown =!date_newer;
                            }
                            catch (Exception e)
                            {
                                FGN_LOG("Exception: " + e.toString() +"\nlastdate="+lastDate+" readdate="+sDate);
                            }
                            
                        }
                       }

                        // The received stamp is saved whatever the outcome, so the next run
                        // matches it as equal and stays silent. commit writes synchronously.
                        FGN_LOG ("fgnWebsiteThread - storing date " + sDate);

                        // We need an Editor object to make preference changes.
                        // All objects are from android.context.Context
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(kFGNMessageDateKey, sDate);

                        // Commit the edits!
                        editor.commit();
                            
						if(!alreadyShown)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle (title);
							builder.setMessage(message);

							// Not cancelable, so the back key cannot close it; the user must press
							// one of the two buttons.
							builder.setCancelable(false)
							.setPositiveButton("Show Me", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
			                        // Records the message's date stamp as the event key and the
			                        // button chosen as the value.
			                        PoolBarActivityFree.flurryLog("FGN-Message", sDate, "Show Me");
		                            activity.openURL(sLink);
									dialog.cancel();
								}
							})
							.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
			                        PoolBarActivityFree.flurryLog("FGN-Message", sDate, "Dismiss");
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							
							alert.show();
							
							alreadyShown = true;
						}
					}
					else
					{
						FGN_LOG("fgnWebsiteThread - Invalid Header\n");
					}
				}
			}
			catch (Exception e){
				System.out.println("Exception in FGN message download: " + e.toString());
				e.printStackTrace();
			}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			FGN_LOG("Download progress: " + progress[0]);
		}

		public int getProgessValue() {
			return progessValue;
		}
	}
}
