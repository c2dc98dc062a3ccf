/*
 * Hosts the Unity player and ties the anti-cheat client to the activity lifecycle: it initializes
 * in onCreate, forwards pause and resume, and cleans up in onDestroy. Detection reports come back
 * through the XigncodeClientSystem.Callback methods, and each one ends in a non-cancelable dialog
 * whose only button closes the activity. Permission results go to the account SDK, and activity
 * results go to the store and account SDKs. The remaining public methods are thin wrappers for the
 * clipboard, the anti-cheat user info and cookie, and the CPU architecture.
 */
package com.callalin.mr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.platform.store.NexonStore;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import kr.co.callalin.npaccount.NPAccountForUnity;

public class MRActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback {
    /**
     * Context for the detection dialog; it is null until onCreate assigns it.
     */
    Context mainContext = null;
    /**
     * These hold the latest code and text given to OnHackDetected. The dialog runnable reads the
     * fields when it runs, so a second report arriving before then shows the newer code.
     */
    int xignCodeInt = 0;
    String xignCodeStr = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This is assigned before initialize, so an initialization failure, which goes through
        // OnHackDetected, already has a context for its dialog.
        mainContext = this;

        // Any non-zero result counts as failure and is reported through the same detection path,
        // with the result shown as the code.
        int result = XigncodeClient.getInstance().initialize (this, "YOUR_XIGNCODE_LICENSE_KEY", "", this);
        if (result != 0)
        {
             OnHackDetected ( result, "InitFail" );
        }
    }

    @Override
    public void onDestroy() 
    {
        // The anti-cheat client is cleaned up only after the superclass has finished its own
        // destroy handling.
        super.onDestroy ();
        XigncodeClient.getInstance().cleanup();
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        XigncodeClient.getInstance().onPause();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        XigncodeClient.getInstance().onResume();
    }

    /**
     * The body is empty and super is not called, so the back key does nothing in this activity.
     */
    @Override
	public void onBackPressed() {    	
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 // Only the account SDK receives permission results; super is not called.
		 NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    
    	// Activity results go to the superclass first, then to the billing and account SDKs.
    	NexonStore.handleActivityResult(requestCode, resultCode, data);
    	NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }
    
    static public void CopyToClipboard(Activity activity, String text)
	{
		// The text replaces the current primary clip as plain text with the label Copied Text; the
		// activity only supplies the system service.
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText("Copied Text", text);
	    clipboard.setPrimaryClip(clip);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// AntiHack (Xigncode)
//
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override    
    public void OnHackDetected ( int i, String s )
    {   
        xignCodeInt = i;
        xignCodeStr = s;

        // Posting to the UI thread lets this callback be invoked from any thread, while the dialog
        // is built and shown on the UI thread.
        runOnUiThread (new Runnable() {
             public void run() {
             	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mainContext);
             	
				// The message is the code as eight zero-padded uppercase hex digits, so a code of
				// 26 shows as 0000001A; the text s is stored but never displayed.
				dlgBuilder.setTitle("Abnormal Process Detected")
					.setMessage(String.format("%08X", xignCodeInt))
					.setCancelable(false)
					.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// finished application
							// 아래 함수 호출 시 finish()함수가 호출, 앱 종료가 됩니다.
							finish();
						}
					});
			// Not cancelable: back or a tap outside leaves it up, so the only way on is Quit.
			dlgBuilder.show();
		}});
        
	} 
    
    @Override
    public void OnLog(String m) 
    { 
        // optional for debugging: implement as Log.d("",m); 
    } 
    
    // not in use
    @Override
    public int SendPacket(byte[] packet) 
    { 
        return 0; 
    } 
    
    /**
     * Passes the given key to the anti-cheat client as its user info.
     */
    public void SetUserInfo_forXignCode(String RestKey)
    {
    	XigncodeClient.getInstance().setUserInfo(RestKey);
    }
    
    public String GetXignCodeCookie( String gamePath ) 
    {
		// Returns whatever the anti-cheat client's getCookie2 produces for the given path.
		return XigncodeClient.getInstance().getCookie2(gamePath);
	}
	
	public String GetOSArchitecture() {
		// Returns the os.arch system property, or null when it is not set.
		return System.getProperty("os.arch");
	}
////////////////////////////////////////////////////////////////////////////////////////////////////
//
// End of AntiHack (Xigncode)
//
////////////////////////////////////////////////////////////////////////////////////////////////////    
}
