/*
 * Full-screen activity that hosts the native-rendered game view, records analytics events and
 * opens links in an external viewer. onCreate publishes the instance in a static field that FGN
 * reads. onStart begins the analytics session, inflates the layout, resumes the view and starts a
 * message check. onPause and onResume forward to the view.
 */
package com.eltario.poolbarfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class PoolBarActivityFree extends Activity {
	public static PoolBarActivityFree mActivity;
	
    public static GL2JNIView mView;
    public static String strFlurryID = "YOUR_FLURRY_API_KEY";

    public static void flurryLog(String eventID)
    {
        FlurryAgent.onEvent(eventID, null);
    }
    
    /**
     * Wraps one key/value pair as the event's parameter map, as in ("FGN-Message", date, "Show
     * Me").
     */
    public static void flurryLog(String eventID,String key,String value)
    {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(key, value);
        FlurryAgent.onEvent(eventID, parameters);
    }

    /**
     * The URL itself is logged as the event name, then handed to whichever app handles ACTION_VIEW
     * for it. The method always returns true.
     */
    public boolean openURL(String URL)
    {
        flurryLog(URL);
    	
        Intent i = new Intent(Intent.ACTION_VIEW);  
        i.setData(Uri.parse(URL));  
    	startActivity(i);
        
        return(true);
    }

    public void openUpsellLink()
    {
    	openURL("https://market.android.com/details?id=com.eltario.poolbar");
    }
    
    @Override protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        Log.i("GL2JNIActivity", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

    	PoolBarActivityFree.mActivity = this;
    	
        // requestWindowFeature has to run before any content view is set, and here that only
        // happens later, in onStart.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override protected void onStart() {
        super.onStart();
        Log.i("GL2JNIActivity", "onStart()"); 

		FlurryAgent.onStartSession(this, strFlurryID);
		
        // The layout is inflated in onStart, so mView is replaced each time the activity becomes
        // visible again.
        setContentView(R.layout.main);
        View v = findViewById(R.id.gameview);

        mView = (GL2JNIView) v;
        mView.onResume();
        
        // FGN
        new FGN();
    }
    
    @Override protected void onPause() {
        Log.i("GL2JNIActivity", "onPause()");
        super.onPause();
        // This relies on mView having been assigned in onStart, which the lifecycle runs before
        // onResume and onPause.
        mView.onPause();
    }

    @Override protected void onResume() {
        Log.i("GL2JNIActivity", "onResume()");
        super.onResume();
        mView.onResume();
    }
    
    void displayAssets()
    {
    	AssetManager am = getAssets();
    	
    	String[] list = am.getLocales();

    	System.out.println("[list] ");
    	for( int i = 0; i < list.length; i++ )
    	{
    		System.out.println( i + " [" + list[i] + "]" );
    	}
    }
}
