package be.obravia.kpng.visualvoicemail.data.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.text.TextUtils;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.SslBufferedReader;
import be.obravia.kpng.visualvoicemail.Utils.ThreadStreamReader;
import be.obravia.kpng.visualvoicemail.data.api.calls.AuthenticationMD5Call;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadNewMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.LogoutCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.SelectMailBoxCall;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

import com.obravia.android.core.helper2.network.NetworkHelper;
import com.obravia.android.core.util.ObraviaAsyncTask;
import com.obravia.android.core.util.StringUtil;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ApiManager
{
	public enum ApiResult
	{
		SUCCESS,
		FAILURE_UNKNOWN,
		FAILURE_TIMEOUT,
		INVALID_CONFIG,
		NOT_ON_MOBILE_DATA_CONNECTION,
		FAILURE_AUTHENTICATION,
		FAILURE_FETCH_PARSE_VOICEMAIL,
		FAILURE_FETCH_SAVE_AMR,
		AUTHENTICATION_BLOCKED,
	}
	
	
	private static final int MAX_AUTHENTICATIONTRIES = 1;
	
	private final String TAG = "obravia_vvm";
	
	private static ApiManager mInstance;
	
	private Context mContext;
	
	private List<ApiResultListener> mListeners;
	
	private Boolean mIsCalling = false;
	
	private List<OmtpRunnable> mOmtpCalls;
	
	
	/**
	 * Singleton constructor
	 * 
	 * @param context
	 */
	private ApiManager (Context context)
	{
		mListeners = new ArrayList<ApiResultListener>();
		mContext = context;
		mOmtpCalls = new ArrayList<OmtpRunnable>();
	}
	
	/**
	 * Returns a singleton instance for this class
	 * 
	 * @return
	 */
	public static ApiManager getInstance (Context context)
	{
		// Only the context from the first call is kept for the life of the instance.
		if (mInstance == null) {
			mInstance = new ApiManager(context);
		}
		return mInstance;
	}
	
	public void addApiResultListener (ApiResultListener listener)
	{
		if (listener != null) {
			synchronized (mListeners) {
				if (mListeners.contains(listener) == false) { mListeners.add(listener); }
			}
		}
	}
	
	public void removeApiResultListener (ApiResultListener listener)
	{
		if (listener != null) {
			synchronized (mListeners) {
				if (mListeners.contains(listener) == true) { mListeners.remove(listener); }
			}
		}
	}
	
	public void fireApiResultListener (ApiResult result)
	{
		DebugLogger.getInstance().log(TAG, "Api result: " + result.name());
		synchronized (mListeners) {
			// Listeners are called while the list is locked, so adding or removing one from inside
			// onApiResult on another thread waits until all are notified.
			for (int i = 0; i < mListeners.size(); i++) {
				ApiResultListener callback = mListeners.get(i);
				if (callback != null) {
					callback.onApiResult(result);
				}
			}
		}
	}
	
	/**
	 * This method checks if the current pending calls contains multiple for downloading amr's or parsing the inbox. If it does, it downloads it only once but
	 * adds the specified listener to the object !
	 * 
	 * Returns a boolean to indicate no new pending entry was found and that this listener should fire the end callback according to the
	 * already pending download calls
	 * 
	 * @param currentItems
	 * @param newItem
	 * @return
	 */
	private Boolean mergeDownloadAmrCalls (List<OmtpRunnable> currentItems, OmtpRunnable newItem)
	{
		//Make sure this entire method can only be accessed by one thread at a time !
		synchronized (currentItems) {
			
			// Merging applies only to a DownloadAmr arriving while other calls are pending; every
			// other call type goes on to the checks below.
			if (newItem != null && newItem instanceof DownloadAmr && mOmtpCalls != null && mOmtpCalls.size() > 0) {
				
				for (OmtpRunnable oldOne :mOmtpCalls) {
					
					if (oldOne instanceof DownloadAmr) {
						
						DownloadAmr newDownloadAmr = (DownloadAmr) newItem;
						DownloadAmr alreadyInList = (DownloadAmr) oldOne;
						
						// Voicemails are matched by id, so a second download of the same message
						// only adds its listeners to the call already queued and is itself never
						// run.
						if (newDownloadAmr.getmVoicemail().getId() == alreadyInList.getmVoicemail().getId()) {
							
							DebugLogger.getInstance().log(TAG, "Found duplicate amr downlaod calls ! Merging with listeners");
							
							//We need to add the fireendlistener to the list of items and we need to skip this item !
							//We need to parse the Amr listeners from the first one and attach them to the original list item
							for (AmrDownloadListener scavengedListener : newDownloadAmr.getmListeners()) {
								if (scavengedListener != null) {
									DebugLogger.getInstance().log(TAG, "Added a listener to an older download amr call !");
									alreadyInList.addListener(scavengedListener);
								}
							}	
							
							//
							// AVOID ENTRY IN THE LIST !!!
							return true;
						}
						
					} else if (oldOne instanceof DownloadNewMessages) {
						
						// A queued DownloadNewMessages already fetches audio, so the single AMR
						// download is not queued; its listener is handed to that call instead.
						DownloadAmr newDownloadAmr = (DownloadAmr) newItem;
						DownloadNewMessages alreadyInList = (DownloadNewMessages) oldOne;
						
						DebugLogger.getInstance().log(TAG, "Adding listeners to downloadNew messages");
						
						//Only the first listener of the new call is attached to the pending call,
						//the new item is then kept out of the list
						for (AmrDownloadListener scavengedListener : newDownloadAmr.getmListeners()) {
							if (scavengedListener != null) {
								DebugLogger.getInstance().log(TAG, "Added a listener to an older download new messages amr call !");
								alreadyInList.addAmrListener(scavengedListener);
							}
							
							//
							// AVOID ENTRY IN THE LIST !!!
							return true;
						}
					} else if (oldOne instanceof DownloadAllMessages) {
						
						// Same as for DownloadNewMessages: a pending DownloadAllMessages takes
						// over the listener of the single AMR download.
						DownloadAmr newDownloadAmr = (DownloadAmr) newItem;
						DownloadAllMessages alreadyInList = (DownloadAllMessages) oldOne;
						
						DebugLogger.getInstance().log(TAG, "Adding listeners to download all messages");
						
						//Only the first listener of the new call is attached to the pending call,
						//the new item is then kept out of the list
						for (AmrDownloadListener scavengedListener : newDownloadAmr.getmListeners()) {
							if (scavengedListener != null) {
								DebugLogger.getInstance().log(TAG, "Added a listener to an older download all messages amr call !");
								alreadyInList.addAmrListener(scavengedListener);
							}
							
							//
							// AVOID ENTRY IN THE LIST !!!
							return true;
						}
					}	
				}
			}
			
			/*
			 * Check if the new item is a downloadallmessages and the current list already contains one
			 */
			if(newItem instanceof DownloadAllMessages){
				int numberOfDownloadAllMessageCalls = 0;
				// Counting starts at index 1, so the entry at the head of the list is not counted;
				// the new call is dropped only once more than one DownloadAllMessages is found
				// past it.
				for(int i = 1;i < currentItems.size();i++){
					OmtpRunnable currentItemsEntry = currentItems.get(i);
					if(currentItemsEntry instanceof DownloadAllMessages){
						numberOfDownloadAllMessageCalls++;
						DebugLogger.getInstance().log(TAG, "counting download all call: " + numberOfDownloadAllMessageCalls);
					}
					if(numberOfDownloadAllMessageCalls > 1){
						DebugLogger.getInstance().log(TAG, "skipping call: " + newItem.getClass().getSimpleName());
						return true;
					}
				}
				
			}
			
			//
			// Adding it to the list !
			DebugLogger.getInstance().log(TAG, "adding call: " + newItem.getClass().getSimpleName());
			// Returning false means the call was queued; true means it was merged into, or skipped
			// in favour of, a call already pending.
			currentItems.add(newItem);
			return false;
		}
	}
	
	/**
	 * Make a call that has to be performed with the omtp protocol. This means that the manager
	 * will create a socket connection to the server mentioned in the config obj, authenticate and then
	 * perform the call.
	 * 
	 * @param runnableCall A runnablecall object contains 1 more more omtp calls that need to be performed. When multiple are added,
	 * they are performed in the added order ! When this call is completely finished we will notify all listeners
	 * and fire this runnable !
	 * 
	 * @return always TRUE, the outcome of the call is reported to the listeners
	 */
	public Boolean makeCall (final OmtpRunnable runnableCall)
	{
		//There may be no two identical calls in this list !
		mergeDownloadAmrCalls(mOmtpCalls, runnableCall);
		
		//Don't allow the call to execute untill we're done calling !
		if (mIsCalling || mOmtpCalls.size() == 0) { return true; }
		
		
		//
		// Check if we have a connection profile
		if (ConfigManager.getInstance(mContext).hasConfig() && !"".equals(ConfigManager.getInstance(mContext).getConfig().mU)) {
			
			//
			// Check if we can make a call at this moment or that we need to wait for authentication sms input 
			if (PreferencesManager.getInstance(mContext).isAuthenticationWaitingForCredentials() == false) {
				
				// Set before the task starts so calls arriving meanwhile are only queued; every
				// exit path of the task resets it.
				mIsCalling = true;
				
				new ObraviaAsyncTask<Void, Void, ApiResult>() {

					@Override
					protected ApiResult doInBackground (Void...params)
					{
						
						//
						// Check if we have a data connection !
						if (NetworkHelper.get().hasDataConnection() == false) {
							// Without data, every queued call, including calls added during the
							// loop, gets onNotCalled so its listeners learn it was not run.
							while (mOmtpCalls.size() > 0) {
								
								//We create a copy since we'll clear the list in a minute !
								List<OmtpRunnable> copyList;
								synchronized (mOmtpCalls) { copyList = new ArrayList<OmtpRunnable>(mOmtpCalls); }
								
								//
								// Loop over all items in this runnable call that need
								// to be executed by this thread.
								Iterator<OmtpRunnable> it = copyList.iterator();
								while(it.hasNext()) {
									OmtpRunnable omtpCall = it.next();
									DebugLogger.getInstance().log(TAG, "not Calling " + omtpCall.getClass().getName());
									omtpCall.onNotCalled(mContext);
								}	
		
								//
								// Allow this set of calls to be re-executed
								synchronized (mOmtpCalls) { mOmtpCalls.removeAll(copyList); }
							}
							mIsCalling = false;
							synchronized (mOmtpCalls) { mOmtpCalls.clear(); }
							
							return ApiResult.NOT_ON_MOBILE_DATA_CONNECTION;
						}
						
						
						SSLSocket sslSocket = null;
						BufferedReader in = null;
						PrintWriter out = null;
						
						//
						// First we'll try to make a connection
						Config config = ConfigManager.getInstance(mContext).getConfig();
						try {
							
							// Opens the TLS connection to the host and port from the config.
							sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(config.mServer, config.mIpt);
							DebugLogger.getInstance().log(TAG, "server: " + config.mServer);
							DebugLogger.getInstance().log(TAG, "server port: " + config.mIpt);
							// 500000 ms is 500 seconds; a read exceeding this ends in
							// FAILURE_TIMEOUT.
							sslSocket.setSoTimeout(500000); //500 seconds timeout
							
							// A raw SSLSocket does no host-name check itself, so the check is made
							// here with the default HTTPS verifier before anything is sent.
							if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(config.mServer, sslSocket.getSession())) {
								throw new SSLPeerUnverifiedException("Server certificate does not match host " + config.mServer);
							}
							
							OutputStream outputStream = sslSocket.getOutputStream();
							out = new PrintWriter(outputStream, true);
							
							//Create a new reader thread and start it, so we don't block in a read method,
							//we read in a seperate thread, this one on the other hand, can timeout
							//without throwing too much errors.
							ThreadStreamReader threadStreamReader = new ThreadStreamReader(1024, sslSocket.getInputStream());
							// Socket reads happen on this separate thread and are handed to the
							// reader below through threadStreamReader.
							Thread streamReader = new Thread(threadStreamReader);
							streamReader.start();
							
							in = new SslBufferedReader(new InputStreamReader(threadStreamReader.getInputStream()), threadStreamReader);
							
							//
							// Waiting for servers auth request
							in.readLine(); //This line can take some time !
							
							
							//
							// Check if we can authenticate. Create the authentication call and run it
							AuthenticationMD5Call authenticationCall = new AuthenticationMD5Call();
							// Authentication comes first; the mailbox is selected and calls are
							// run only after SUCCESS.
							OmtpRunnable.OmtpReturnCall returnVal = authenticationCall.run(mContext, out, in, outputStream);
							
							//
							// When the auth call returns true, it was successful and we can proceed with the actual request !
							if (returnVal == OmtpRunnable.OmtpReturnCall.SUCCESS) {
								
								//
								// Number of retries back to 0
								PreferencesManager.getInstance(mContext).setAuthenticateTryCount(0);
								
								// Select mailbox
								SelectMailBoxCall selectBoxCall = new SelectMailBoxCall();
								selectBoxCall.run(mContext, out, in, outputStream);
								
								
								//
								// Loop over all items in this runnable call that need
								// to be executed by this thread.
								while (mOmtpCalls.size() > 0) {
									//We create a copy since we'll clear the list in a minute !
									List<OmtpRunnable> copyList;
									synchronized (mOmtpCalls) { copyList = new ArrayList<OmtpRunnable>(mOmtpCalls); }
									//
									// Loop over all items in this runnable call that need
									// to be executed by this thread.
									Iterator<OmtpRunnable> it = copyList.iterator();
									while(it.hasNext()) {
										OmtpRunnable omtpCall = it.next();
										DebugLogger.getInstance().log(TAG, "Calling " + omtpCall.getClass().getName());
										omtpCall.run(mContext, out, in, outputStream);
									}	
			
									//
									// Allow this set of calls to be re-executed
									synchronized (mOmtpCalls) { mOmtpCalls.removeAll(copyList); }
								}
							} else if (returnVal == OmtpRunnable.OmtpReturnCall.UNKNOWN) {
								DebugLogger.getInstance().log(TAG, "Authentication call gave an unknown, probably a timeout. Don't mark as failed !");
								// UNKNOWN does not count as a failed login; queued calls get
								// onNotCalled, stay in the list, and the session still logs out
								// and returns SUCCESS.
								handleTimeOut(null);
							} else if (returnVal == OmtpRunnable.OmtpReturnCall.FAILURE) {
								
								//
								// Increase the failed auth retrie count!
								PreferencesManager.getInstance(mContext).setAuthenticateTryCount
								(
									PreferencesManager.getInstance(mContext).getAuthenticationRetryCount() + 1
								);
								
								//
								// Mark that we're expecting an sms response for a new password
								PreferencesManager.getInstance(mContext).setIsAuthenticationWaitinForRetry(true);
								//
								// Send an sms to the service to receive status updates
								SmsManager.getInstance(mContext).sendStatusSms();
								
								// This return skips the logout; the finally block still closes the
								// socket and streams.
								return ApiResult.FAILURE_AUTHENTICATION;
							}
							
							//
							// Logout !
							LogoutCall logoutCall = new LogoutCall();
							logoutCall.run(mContext, out, in, outputStream);
							
							
							//
							// Cleanup !
							in.close();
							out.close();
							sslSocket.close();
							threadStreamReader.close();
							
							//
							// We have a result, return it !
							return ApiResult.SUCCESS;
						} catch (java.net.SocketTimeoutException e) {
							
							//
							// The code reached a timeout error here
							// Log it so we know we encountered a random
							// timeout from the isp. This can happen when the
							// phone goes into deep sleep mode !
							
							handleTimeOut(e);
							
							// Timed-out calls stay in the queue after onNotCalled, unlike the
							// general failure below, which clears them.
							return ApiResult.FAILURE_TIMEOUT;
						} catch (Exception e) {
							
							//
							// An exception was thrown, remove the requests from the list so
							// they get added again later on.
							mIsCalling = false;
							
							// handleExc tells every queued call it was not run; the queue is
							// cleared after it.
							handleExc(e);
							synchronized (mOmtpCalls) { mOmtpCalls.clear(); }
							
							//
							// Log the exception/
							try {
								// The logging is wrapped in its own try so a failure there cannot
								// replace the result.
								Crashlytics.getInstance().core.logException(e);
							}
							catch (Exception ex) { }
							
							
							
							
							DebugLogger.getInstance().log(TAG, e.getMessage());
							e.printStackTrace();
							
							return ApiResult.FAILURE_UNKNOWN;
						} finally {
							
							//
							// Cleanup !
							mIsCalling = false;
							
							if (sslSocket != null) {
								try {
									sslSocket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if (in != null) {
								
								try {
									in.close();
								} catch (IOException e) { }
							}
							
							if (out != null) { out.close(); }
						}
					}
					
					// Runs on the UI thread; every result other than SUCCESS goes to the
					// ErrorManager before listeners are told.
					protected void onPostExecute (ApiResult result) {
						super.onPostExecute(result);
						
						//
						// Notify the error manager of errors
						if (result != ApiResult.SUCCESS) {
							ErrorManager.getInstance(mContext).reportError(result);
						}
						
						fireApiResultListener(result);
					};
					
				}.execute();
					
			} else {
				// No session is opened; a status sms is sent while credentials are awaited.
				SmsManager.getInstance(mContext).sendStatusSms();
			}
				
		} else {
			fireApiResultListener(ApiResult.INVALID_CONFIG);
		}
		return true;
	}
	
	
	/**
	 * Reports every still-queued call as not called but leaves them queued.
	 */
	private void handleTimeOut(Exception e){
		if(e != null){
			DebugLogger.getInstance().log(TAG, e.getMessage());
		}
		mIsCalling = false;
		
		synchronized (mOmtpCalls) {
			for(OmtpRunnable omtpCall : mOmtpCalls){
				omtpCall.onNotCalled(mContext);
			}
		}
	}
	
	/**
	 * Reports every queued call as not called; calls are not removed from the queue here.
	 */
	private void handleExc(Exception e){
		if(e != null){
			DebugLogger.getInstance().log(TAG, e.getMessage());
		}
		mIsCalling = false;

		synchronized (mOmtpCalls) {
			for(OmtpRunnable omtpCall : mOmtpCalls){
				omtpCall.onNotCalled(mContext);
			}
		}
	}
	
	/**
	 * Tries to force a mobile connection to a given address instead of resolving it to the wifi connection that might be
	 * active right now.
	 * 
	 * @return
	 */
	private boolean forceMobileConnectionForAddress(Context context, String address) {
		//Boolean to indicate we're on a mobile data connection !
		boolean result = false;
		
		// Create object for manage connectivity.
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        //Check that the conmanager is not null !
        if (conMan == null){
        	DebugLogger.getInstance().log(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
        	return false;
        }
        
        // Try to enable HIPRI connectivity.
        State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
        DebugLogger.getInstance().log(TAG,"TYPE_MOBILE_HIPRI network state: " + mobile);
        // Check mobile connection.
        if (mobile.compareTo(State.CONNECTED) == 0 || mobile.compareTo(State.CONNECTING) == 0) {
            // All fine let's use it :)
            result = true;
        }
        else {
            // Let's try to connect !
            int start = conMan.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            DebugLogger.getInstance().log(TAG,"startUsingNetworkFeature for enableHIPRI result: " + start);
            if (-1 == start) {
            	DebugLogger.getInstance().log(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
                return result;
            }
            else if (0 == start) {
             // already using that
            	 DebugLogger.getInstance().log(TAG, "No need to perform additional network settings");
            	 return true;
            }
            else {
                // need to set up new route
            	
            	//Try to get the url if there is one !
            	String hostAddress = StringUtil.extractAddressFromUrl(address);
            	
            	DebugLogger.getInstance().log(TAG, "Source address: " + address);
            	DebugLogger.getInstance().log(TAG, "Destination host address to route: " + hostAddress);
            	// If no host can be extracted from the address, the address itself is looked up.
            	hostAddress = TextUtils.isEmpty(hostAddress) ? address : hostAddress;
            	int hostAddressInt = NetworkHelper.get().lookupHost(hostAddress);
            	
                if (-1 != hostAddressInt) {
                	
                	/**
                	 * The below code was added to check the availability
                	 * of the router first and only after the router is available
                	 * to try to do the actual request. In cases when the pending
                	 * call comes immediately after the connection was registered,
                	 * the router is not ready and can't be reached, what triggers
                	 * the exceptions !
                	 */
                	int counter = 0;
                	// Polls up to 30 times at one-second intervals, about 30 seconds, for HIPRI to
                	// connect before asking for the route; an interrupt ends the wait early.
                	while(counter < 30){
	                	try{
		                	NetworkInfo connection = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		                	
		                	//Check the connection's status
		                	State connectionState = connection.getState();
		                	if(connectionState.compareTo(State.CONNECTED) != 0){
		                		Thread.sleep(1000);
		                		counter++;
		                		continue;
		                	}
	                	}catch(InterruptedException error){ }
	                	break;
                	}
                	// The route is requested even if the wait ended without a connection; the
                	// result is what this method returns.
                	boolean success = conMan.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddressInt);
                	
                	//
                	// Debug the result of the requestRouteToHost !
                	DebugLogger.getInstance().log(TAG, "requestRouteToHost result: " + success);
                	if(!success){
                		DebugLogger.getInstance().log(TAG, "Wrong requestRouteToHost result: expected true, but was false");
                	}
                	
                    return success;                    
                }
                else {
                	DebugLogger.getInstance().log(TAG,"Wrong host address transformation, result was -1");
                }
            }
        }
        return result;
	}
	
	public Boolean isCalling()
	{
		return mIsCalling;
	}

	
}
