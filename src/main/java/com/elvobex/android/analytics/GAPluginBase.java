/*
 * Provides the Unity bridge that GAPlugin builds on. The constructor finds UnityPlayer by
 * reflection, for its current activity and its UnitySendMessage method, and then reads the launch
 * intent's data URI into the static uri used for referrer handling. getActivity falls back to the
 * static _activity when the reflective field is missing or cannot be read. instance() lazily
 * creates one shared GAPlugin. Also offers a JSON-to-map helper, a Logcat tracer gated by
 * Debug_Show, and a sendException that GAPlugin overrides.
 */
package com.elvobex.android.analytics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GAPluginBase {
	protected static final String TAG = "MPLC";

	/**
	 * Returned by getActivity only when the UnityPlayer field is missing or reading it fails.
	 */
	public static Activity _activity;

	private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    
    /**
     * Static, so each newly constructed instance overwrites the intent and URI shared by all.
     */
    protected static Intent intent;
    protected static Uri uri;

    protected static boolean Toast_Show = false;	// Popup message show true/false
	protected static boolean Debug_Show = false;// Logcat show true/false
    
    protected RelativeLayout _layout;
    
    
    // Statics
    private static GAPlugin _instance;
    
    /**
     * The first call creates the GAPlugin, and that constructor runs the Unity lookup; every later
     * call returns the same object.
     */
    public static GAPlugin instance() {
        if (_instance == null) {
            _instance = new GAPlugin();
        }
        return _instance;
	}


	/**
	 * Each failed lookup is logged and leaves the later reflective fields null; getActivity and
	 * UnitySendMessage check for null before using them.
	 */
	public GAPluginBase () {		
		try {
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (ClassNotFoundException x) {
			Log.e(TAG, "could not find UnityPlayer class: " + x.getMessage());
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "could not find currentActivity field: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
		}
	    // Getting the Referrer/Intent information
	    try {
	        // A copy of the launching intent, so the actions set below leave the activity's own alone.
	        intent = new Intent(getActivity().getIntent());
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
	    } catch (Exception e) {
	    	tracer ("MPLC","unkown exception occurred - EXTERNAL_CONTENT_URI : " + e.getMessage());
	    }
	    try{
	        intent.setAction(Intent.EXTRA_REFERRER);
	        intent.setAction(Intent.EXTRA_ORIGINATING_URI);
	    } catch (Exception e) {
	    	tracer ("MPLC","unkown exception occurred - INTERNAL_CONTENT_URI : " + e.getMessage());
	    }
	    try {
	        // uri is null when the launch intent carried no data.
	        uri = intent.getData();
	    } catch (Exception e) {
	    	tracer ("MPLC","unkown exception occurred - uri : " + e.getMessage());
	    }
	}

	protected Activity getActivity() {
		if (_unityPlayerActivityField != null) {
			try {
				// currentActivity is static, so the object passed to get is not used.
				return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
			} catch (Exception e) {
				Log.e(TAG, "error getting currentActivity: " + e.getMessage());
			}
		}

		return _activity;
	}
	
	protected void UnitySendMessage(String go, String m, String p) {
		if (_unitySendMessageMethod != null) {
			try {
				// UnitySendMessage is static, so the invoke receiver is null.
				_unitySendMessageMethod.invoke(null, go, m, p);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e(TAG, "could not find UnitySendMessage method: " + e.getMessage());
			}
		} else {
			// Without Unity, the message is only logged.
			Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
		}
	}

	/**
	 * Returns null for null, empty or unparsable input. Each value is read with getString, so the
	 * number 12.5 becomes "12.5". A key whose value cannot be read is logged and left out of the
	 * map.
	 */
	protected Map<String, String> fromJSON(String userInfoJSON) {
		if (userInfoJSON == null || userInfoJSON.length() == 0)
			return null;
		
		Map<String, String> userInfo  = new HashMap<String, String>();
		JSONObject jObject;
		try {
			jObject = new JSONObject (userInfoJSON);
		} catch (JSONException e){
			Log.e(TAG, "failed to parse userInfoJSON: " + e.getMessage());
			return null;
		}
		Iterator<String> iter = jObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			try {			
				String value = jObject.getString(key);
				userInfo.put(key, value);
			} catch (JSONException e) {
				Log.e(TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage());
			}
		}
		return userInfo;
	}
	

	protected void tracer(String tagtxt, String msg) {
		if (Debug_Show) {
			Log.i(tagtxt, msg);
		}
	}
	
    protected void sendException(String tagtxt, String description) {
    	sendException(tagtxt, description, false);
    }

    /**
     * This version only logs; GAPlugin overrides it to also send exception hits.
     */
    protected void sendException(String tagtxt, final String description, final boolean fatal) {
    	Log.e(TAG, description);
    }
}
