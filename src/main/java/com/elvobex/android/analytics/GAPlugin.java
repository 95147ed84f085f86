/*
 * Forwards analytics hits from a Unity host to up to three Google Analytics v2 trackers: a main
 * tracker, an optional second tracker and EasyTracker. The hits are screen views, events, timings,
 * social actions, transactions, exceptions and custom dimensions or metrics. Nearly every public
 * method posts a runnable to the activity's UI thread. There the flags useTracker,
 * useTrackerAnother and useEasyTracker decide which trackers receive the hit, so no tracker gets
 * anything before startTracker or EasyTrackerOnStart has set its flag. startTracker builds the
 * trackers once, applies the launch URI's campaign or referrer and installs an uncaught-exception
 * reporter. Debug output goes to Logcat and optional Toasts, gated by the inherited static
 * Debug_Show and Toast_Show.
 */
package com.elvobex.android.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;

public class GAPlugin extends GAPluginBase {
	/**
	 * Passed unchanged to Unity by getVersion.
	 */
	private String ver = "201306282044_GAv2";
	
	/**
	 * Assigned once, inside the first startTracker runnable.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Stays null unless startTracker received a non-empty second id.
	 */
	private Tracker mGaTrackerAnother;

    /**
     * All four flags are read and written only inside runnables posted to the UI thread, so they
     * change in the order the calls were posted.
     */
    private boolean useEasyTracker = false;		// EasyTracker already started
    private boolean useTracker = false;			// main tracker already started
    private boolean useTrackerAnother = false;			// second tracker in use
    private boolean appScreenAlreadySent = false;	// a page view has been sent

	/**
	 * Switch <b>Logcat</b> (Unity) display true/false; <b>Toast</b> is turned off
	 * 
	 * @param debugShow boolean
	 */
	public void setLogParam(boolean debugShow) {
		// Leaves Toasts off.
		setLogParam(debugShow, false);
	}
	
	/**
	 * Freely switch <b>Toast</b> (Small popup message), <b>Logcat</b> (Unity) display true/false
	 * 
	 * @param debugShow boolean
	 * @param toastShow boolean
	 */
	public void setLogParam(boolean debugShow, boolean toastShow) {
		// Both fields are static in GAPluginBase, so the setting also governs the base class
		// tracer and every instance.
		Debug_Show	= debugShow;
		Toast_Show	= toastShow;
	}

	/**
	 * referrer
	 *
	 */
	private void setReferrer() {
		// uri is the launch intent's data, read in the GAPluginBase constructor; it is null when
		// there was no data. EasyTracker is reached here only if EasyTrackerOnStart ran before
		// startTracker.
		if( uri != null ) {
			// A utm_source parameter makes the URI path the campaign of each active tracker; for
			// example, ".../shop?utm_source=x" sets the campaign "/shop". The referrer parameter
			// is looked at only when utm_source is absent.
			if (uri.getQueryParameter("utm_source") != null) {
	            if(useTracker)
		            mGaTracker.setCampaign(uri.getPath());
	            if(useTrackerAnother)
		            mGaTrackerAnother.setCampaign(uri.getPath());
	            if(useEasyTracker)
		            EasyTracker.getTracker().setCampaign(uri.getPath());
	        } else if (uri.getQueryParameter("referrer") != null) {
	            // The referrer query value itself, not the path, becomes the referrer.
	            if(useTracker)
	            	mGaTracker.setReferrer(uri.getQueryParameter("referrer"));
	            if(useTrackerAnother)
	            	mGaTrackerAnother.setReferrer(uri.getQueryParameter("referrer"));
	            if(useEasyTracker)
	            	EasyTracker.getTracker().setReferrer(uri.getQueryParameter("referrer"));
	        } else {
	            // if no campaign or referrer, set campaign equal to the path
	            // regardless of whether there is a query string or not
	            if(useTracker)
		            mGaTracker.setCampaign(uri.getPath());
	            if(useTrackerAnother)
		            mGaTrackerAnother.setCampaign(uri.getPath());
	            if(useEasyTracker)
		            EasyTracker.getTracker().setCampaign(uri.getPath());
	        }
	    }
	}
	
	public void getVersion() {
	    // The reply goes to the Unity object "GAAndroidManager", method getVersion, through the
	    // reflective bridge in the base class; when Unity is absent it is only logged.
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		UnitySendMessage("GAAndroidManager", "getVersion", ver);
	    	}
	    });
	}
	
	/**
     *  Setup uncaught exception trapping
     */
    protected void usingExceptionReporter() {
        // The reporter wraps the previous default handler and reports through mGaTracker, so this
        // must run after mGaTracker is assigned, as startTracker does.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mGaTracker, // Currently used Tracker.
                                                                     GAServiceManager.getInstance(), // Current dispatcher.
                                                                     Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                                                                     null); // No context.
        
        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        
    }
    
	/**
	 * Start (Google Analytics) tracker initialization
	 * 
	 * @param id
	 */
	public void startTracker(String id) {
		// An empty second id means no second tracker is created.
		startTracker(id, "");
	}
	
	/**
	 * Start (Google Analytics) tracker initialization
	 * 
	 * @param id
	 * @param idAnother
	 */
	public void startTracker(final String id, final String idAnother) {
		// This Logcat line is written at once on the caller's thread; the setup itself runs later
		// on the UI thread.
		tracer ("MPLC","startTracker : " + id + " & " + idAnother);
		getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
            	// Only the first call takes effect; later calls, even with different ids, change
            	// nothing.
            	if(!useTracker) {
            		tracerS ("startTracker : " + id + " & " + idAnother);
            		useTracker	= true;

					// setDebug is applied only if Debug_Show is true when the runnable runs.
					mGaInstance = GoogleAnalytics.getInstance(getActivity());
            		if(Debug_Show) {
						mGaInstance.setDebug(true);
            		}
            		
            		mGaTracker	= mGaInstance.getTracker(id);
            		
            		// Any non-empty second id creates and enables the second tracker.
            		if(!"".equals(idAnother)) {
            			useTrackerAnother		= true;
            			mGaTrackerAnother		= mGaInstance.getTracker(idAnother);
            		}
            		
            		// Runs after the trackers exist and their flags are set, so setReferrer
            		// reaches them.
            		setReferrer();
            		
           		    // A failure here is passed to tracerE, which reports it as a non-fatal
           		    // exception through the trackers just started.
           		    try {
            		    usingExceptionReporter();
           		    } catch (Exception e) {
            		    tracerE ("MPLC","Exception Using ExceptionReporter : " + e.getMessage());	
           		    }
	    		}
	        }
	    });
	}

	/**
	 * Show current system locale info
	 */
	public void localeInfo() {
		// Currency.getInstance throws IllegalArgumentException for a locale without a supported
		// country, such as a language-only locale; the locale is then logged without its currency.
		Locale locale = getActivity().getResources().getConfiguration().locale;
		// For en_US the message reads "en_US", then "English (United States)", then "$", "$" and
		// "USD"; if Currency rejects the locale, the parts appended before the failure remain.
		String msg = "getActivity toString: " + locale.toString();
		msg += ", getDisplayName us: " + locale.getDisplayName(java.util.Locale.US);
		try {
			msg += ", Currency getSymbol: " + Currency.getInstance(locale).getSymbol();
			msg += ", Currency getSymbol us: " + Currency.getInstance(locale).getSymbol(java.util.Locale.US);
			msg += ", Currency getCurrencyCode: " + Currency.getInstance(locale).getCurrencyCode();
		} catch (IllegalArgumentException e) {
		}
		
		// Logged only when Debug_Show, and shown as a long Toast only when Toast_Show.
		tracer ("MPLC",msg);
		tracerL (msg);
	}
	
	/**
	 * Call EasyTracker onStart
	 */
	public void EasyTrackerOnStart() {
		tracer ("MPLC","EasyTracker onStart");
		getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		// Repeated start calls do not call activityStart again until EasyTrackerOnStop has
	    		// cleared the flag.
	    		if(!useEasyTracker) {
	    			tracerS ("EasyTracker onStart");
	    			// Set before activityStart, so runnables posted after this one route hits to
	    			// EasyTracker.
	    			useEasyTracker = true;	// Enable dispatching to EasyTracker
	        		EasyTracker.getInstance().activityStart(getActivity());
	    		}
	        }
	    });
	 }
	
	/**
	 * Call EasyTracker onStop
	 */
	public void EasyTrackerOnStop() {
		tracer ("MPLC","EasyTracker onStop");
		getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		if(useEasyTracker) {
	    			tracerS ("EasyTracker onStop");
	    			// Runnables that run after this one skip EasyTracker.
	    			useEasyTracker = false;	// Disable dispatching to EasyTracker
	        		EasyTracker.getInstance().activityStop(getActivity());
				}
	        }
	    });
	 }

	/**
	 * Sends the page as a screen view to each active tracker. It also marks that a view exists, so
	 * later custom dimension or metric calls resend it.
	 */
	public void sendView(final String page) {
		String messageInfo = "sendView page: " + page;
		tracer ("MPLC",messageInfo);
		tracerS (messageInfo);

	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
			    // Set even when no tracker is active yet.
			    appScreenAlreadySent = true;
			    if(useTracker)			 mGaTracker.sendView(page);
			    if(useTrackerAnother)	 mGaTrackerAnother.sendView(page);
			    if(useEasyTracker)		 EasyTracker.getTracker().sendView(page);
	    	}
	    });
	}
	
	// resend the current view once a page view has been sent
	private void sendView() {
		// The no-argument form relies on the screen each tracker kept from the last
		// sendView(page).
		// The flag is read in the posted runnable, after a sendView(page) posted before it has run.
		    getActivity().runOnUiThread(new Runnable() {
		    	public void run()  {
		    		// Before any sendView(page) runnable has run, dimension and metric changes
		    		// send no view.
		    		if (appScreenAlreadySent) {
		    			if(useTracker)			mGaTracker.sendView();
		    			if(useTrackerAnother)	mGaTrackerAnother.sendView();
		    			if(useEasyTracker)		EasyTracker.getTracker().sendView();
		    		}
		        }
		    });
	}
	
	/**
	 * The Toast text is built inside the runnable; the Logcat line is written on the caller's
	 * thread.
	 */
	public void sendEvent(final String Category, final String Action, final String Label, final long Valuelong) {
		tracer ("MPLC","sendEvent c: " + Category + ", a: " + Action + ", l: " + Label + ", v: " + Valuelong);
	    	getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("sendEvent c: " + Category + ", a: " + Action + ", l: " + Label + ", v: " + Valuelong);
	    		if(useTracker)			 mGaTracker.sendEvent(Category, Action, Label, Valuelong);
	    		if(useTrackerAnother)	 mGaTrackerAnother.sendEvent(Category, Action, Label, Valuelong);
	    		if(useEasyTracker)		 EasyTracker.getTracker().sendEvent(Category, Action, Label, Valuelong);
	    	}
	    });
	}

	public void sendEvent(String Category, String Action, String Label) {
		// An event without a value is sent with value 0.
		sendEvent(Category, Action, Label, 0);
	}

	public void sendTiming(final String Category, final long Interval, final String Name, final String Label) {
		tracer ("MPLC","sendTiming c: " + Category + ", i: " + Interval + ", n: " + Name + ", l: " + Label);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("sendTiming c: " + Category + ", i: " + Interval + ", n: " + Name + ", l: " + Label);
	    		if(useTracker)			mGaTracker.sendTiming(Category, Interval, Name, Label);
	    		if(useTrackerAnother)	mGaTrackerAnother.sendTiming(Category, Interval, Name, Label);
	    		if(useEasyTracker)		EasyTracker.getTracker().sendTiming(Category, Interval, Name, Label);	        }
	    });
	}

	public void sendTiming(String Category, long Interval) {
		// Name and label default to empty strings.
		sendTiming(Category, Interval, "", "");
	}
	
	/**
	 * Set the number of seconds between dispatches.
	 * 
	 * @param value int
	 */
	public void setDispatchPeriod(final int value) {
		tracer ("MPLC","setDispatchPeriod " + value);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("setDispatchPeriod " + value);
		    	// GAServiceManager.getInstance() is a single shared dispatcher, so the period
		    	// applies to all trackers together.
		    	GAServiceManager.getInstance().setDispatchPeriod(value);
	        }
	    });
	}
	
	/**
	 * Initiate a dispatch of all tracking events.
	 */
	public void dispatch () {
		tracer ("MPLC","dispatch");
		getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("DispatchFunc");
		    	// Not gated by the tracker flags, so it runs even before startTracker.
		    	GAServiceManager.getInstance().dispatch();
	        }
	    });
	}

	public void sendSocial(final String Network, final String Action, final String Target) {
		tracer ("MPLC","sendSocial - net: " + Network + ", act: " + Action + ", targ: " + Target);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("sendSocial - net: " + Network + ", act: " + Action + ", targ: " + Target);
	    		if(useTracker)			mGaTracker.sendSocial(Network, Action, Target);
	    		if(useTrackerAnother)	mGaTrackerAnother.sendSocial(Network, Action, Target);
	    		if(useEasyTracker)		EasyTracker.getTracker().sendSocial(Network, Action, Target);
	        }
	    });
	}

	/**
	 * Sends a completed purchase as a transaction with one item to the active trackers.
	 * 
	 * @param transactionJson json string [TransactionId, OrderTotal, Affiliation, TotalTax, TotalShippingCost, CurrencyCode]
	 * @param itemJson json string [SKU, ProductName, ProductCategory, ProductPrice, ProductQuantity]
	 */
	public void purchaseCompleted(final String transactionJson, final String itemJson) {
		// Unlike most methods, this one shows the Toast at once from the caller's thread.
		tracer ("MPLC","purchaseCompleted t: " + transactionJson + ", i: " + itemJson);
		tracerS ("purchaseCompleted t: " + transactionJson + ", i: " + itemJson);
		getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
                try {
                	// fromJSON yields null for empty or unparsable JSON. Then param.get throws
                	// NullPointerException, as does a missing key at replace, and both are caught
                	// below.
                	Map<String, String> param = fromJSON(transactionJson);
                	
                    // Amounts become micros after a decimal comma is turned into a dot; for
                    // example, "12,5" parses as 12.5 and becomes 12500000. A non-numeric value
                    // throws NumberFormatException, which the IllegalArgumentException branch
                    // catches.
                    Transaction curTrans = new Transaction.Builder(param.get("TransactionId"),
                            (long) (Float.parseFloat(param.get("OrderTotal").replace(",", ".")) * 1E6f))
                            .setAffiliation(param.get("Affiliation"))
                            .setTotalTaxInMicros((long) (Float.parseFloat(param.get("TotalTax").replace(",", ".")) * 1E6f))
                            .setShippingCostInMicros((long) (Float.parseFloat(param.get("TotalShippingCost").replace(",", ".")) * 1E6f))
                            .setCurrencyCode(param.get("CurrencyCode"))
                            .build();

                    // The item JSON replaces the transaction map only after the transaction has
                    // been built.
                    param = fromJSON(itemJson);

		    		// The quantity is parsed as a float and truncated, so "2,7" becomes 2.
		    		curTrans.addItem(new Transaction.Item.Builder(
		    				param.get("SKU"),
		    				param.get("ProductName"),
		    				(long) (Float.parseFloat(param.get("ProductPrice").replace(",", ".")) * 1E6f),
		                    (long) Float.parseFloat(param.get("ProductQuantity").replace(",", ".")))
		                    .setProductCategory(param.get("ProductCategory"))
		                    .build());
		    		// The same Transaction object goes to each active tracker; it is built even
		    		// when no tracker is active.
		    		if(useTracker)			mGaTracker.sendTransaction(curTrans);
		    		if(useTrackerAnother)	mGaTrackerAnother.sendTransaction(curTrans);
		    		if(useEasyTracker)		EasyTracker.getTracker().sendTransaction(curTrans);
                } catch (IllegalArgumentException e) {
                	tracerE ("MPLC","purchaseCompleted IllegalArgumentException: " + e.getMessage());
                } catch (NullPointerException e) {
                	tracerE ("MPLC","purchaseCompleted NullPointerException: " + e.getMessage());
                } catch (Exception e) {
    	    		tracerE ("MPLC","purchaseCompleted Exception : " + e.getMessage());	
	            }
	        }
		 });
	}

	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // False when there is no active network (null info) or when it is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Safe show <b>Toast</b>
	 * 
	 * @param message String
	 * @param useShortDuration boolean
	 */
	public void showToast(String message, boolean useShortDuration) {
		// Either way the message appears only when Toast_Show is true.
		if(useShortDuration) {
			tracerS(message);
		} else {
			tracerL(message);
		}
	}
	
	/**
	 * Safe <b>Toast</b> : 3500ms
	 * 
	 * @param msg Message info
	 */
	private void tracerL(final String msg) {
		// The Toast is created inside a UI-thread runnable, so callers on other threads can use
		// this.
		if(Toast_Show){
		    getActivity().runOnUiThread(new Runnable() {
		    	public void run()  {
		    	    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		        }
		    });
		}
	}
	/**
	 * Safe <b>Toast</b> : 2000ms
	 * 
	 * @param msg Message info
	 */
	private void tracerS(final String msg) {
		if(Toast_Show){
		    getActivity().runOnUiThread(new Runnable() {
		    	public void run()  {
		    	    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		        }
		    });
		}
	}
	
	/**
	 * Debug <b>Toast</b> + <b>Send event logs</b> to GoogleAnalytics
	 * 
	 * @param category
	 * @param name
	 * @param value
	 */
	private void tracerA(String category, String name, String value) {
		// Shows a short Toast and then sends the pair as an analytics event.
		tracerS (name + ": " + value);
		tracerGA(category, name, value);
    }

	/**
	 * Debug <b>Logcat</b> + <b>Send event logs</b> to GoogleAnalytics
	 * 
     * @param category
     * @param name
     * @param value
     */
	private void tracerGA(String category, String name, String value) {
		// The three-argument overload sends the event with value 0 to every active tracker.
		sendEvent(category, name, value);
		tracer ("MPLC",name + ": " + value);
	}
	private void tracerE(String tagtxt, String description) {
		// Errors are reported as non-fatal exceptions.
		sendException(tagtxt, description, false);
    }

	public void sendException(String description) {
		// The default tag "MPLC" matches GAPluginBase.TAG.
		sendException("MPLC", description, false);
    }

	public void sendException(String description, boolean fatal) {
		sendException("MPLC", description, fatal);
    }

	@Override
	protected void sendException(String tagtxt, final String description, final boolean fatal) {
		tracerS (description);
		if(Debug_Show)
			Log.e(tagtxt, description);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		if(useTracker)			mGaTracker.sendException(description, fatal);
	    		if(useTrackerAnother)	mGaTrackerAnother.sendException(description, fatal);
	    		if(useEasyTracker)		EasyTracker.getTracker().sendException(description, fatal);
	        }
	    });
	}
	
	public void setStartSession(final boolean startSession) {
		tracer ("MPLC","setStartSession - startSession: " + startSession);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		tracerS ("setStartSession - startSession: " + startSession);
	    		// The flag is set on each active tracker and applies to the next hit each of them
	    		// sends.
	    		if(useTracker)			mGaTracker.setStartSession(startSession);
	    		if(useTrackerAnother)	mGaTrackerAnother.setStartSession(startSession);
	    		if(useEasyTracker)		EasyTracker.getTracker().setStartSession(startSession);	        }
	    });
	}
	
	/**
	 * The dimension runnable is posted before the one from sendView(), so the UI thread stores the
	 * dimension first and then resends the last view carrying it. For example, after
	 * sendView("Menu"), calling setCustomDimension(1, "gold") resends the Menu view with slot 1
	 * set to "gold".
	 */
	public void setCustomDimension(final int slot, final String value) {
		tracer ("MPLC","setCustomDimension - slot: " + slot + ", value: " + value);
		tracerS ("setCustomDimension - slot: " + slot + ", value: " + value);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		if(useTracker)			mGaTracker.setCustomDimension(slot, value);
	    		if(useTrackerAnother)	mGaTrackerAnother.setCustomDimension(slot, value);
	    		if(useEasyTracker)		EasyTracker.getTracker().setCustomDimension(slot, value);
	        }
	    });
	    // Runs only if a page view was sent earlier.
	    sendView();
	}

	/**
	 * Posts in the same order as setCustomDimension, so the metric is stored before the resent
	 * view.
	 */
	public void setCustomMetric(final int slot, final long value) {
		tracer ("MPLC","setCustomMetric - slot: " + slot + ", value: " + value);
		tracerS ("setCustomMetric - slot: " + slot + ", value: " + value);
	    getActivity().runOnUiThread(new Runnable() {
	    	public void run()  {
	    		if(useTracker)			mGaTracker.setCustomMetric(slot, value);
	    		if(useTrackerAnother)	mGaTrackerAnother.setCustomMetric(slot, value);
	    		if(useEasyTracker)		EasyTracker.getTracker().setCustomMetric(slot, value);
	        }
	    });
	    sendView();
	}
}
