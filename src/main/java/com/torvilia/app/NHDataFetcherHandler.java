/*
 * Turns fetcher delegate callbacks into one Complete call. On an HTTP 401 reply it also starts a
 * re-login chain: authenticate with the stored credentials, store the new session id, refetch the
 * thermostat list into Splash, refresh the visible fragment, and start notifications.
 */
package com.torvilia.app;

import com.torvilia.app.activity.Splash;

import velrolor.datafetch.IDAsyncDataFetcherContent;
import velrolor.datafetch.IDDownloadDelegateI;

import json.DataFetcher;
import json.NHAuthenticateGet.NHAuthenticateGetParser;
import json.NHThermostatsGet.NHThermostatsGetParser;

/**
 * Turns the fetcher callbacks into one Complete(success): OnFail gives false, OnSucces true only
 * with HTTP 200.
 */
public abstract class NHDataFetcherHandler implements IDDownloadDelegateI {
	/**
	 * The flag starts true and is only ever lowered, so after one failure on an instance, later
	 * successes still report false.
	 */
	private boolean success=true;
	abstract public void Complete(boolean success);

	@Override
	public void OnSucces(IDAsyncDataFetcherContent dataString) {
		success=success&&dataString.getStatusCode()==200;
		Complete(success);
		// Complete runs before ReAuthenticate, so the caller sees the failure first while the
		// session is renewed afterwards.
		if(dataString.getStatusCode()==401) ReAuthenticate();
	}
	
	public static void ReAuthenticate() {
		final NHAuthenticateGetParser parser = new NHAuthenticateGetParser();
		DataFetcher.NHAuthenticateGetFetch(Config.LOGIN,Config.PASSWORD, parser,NHHelper.getDataController(), new NHDataFetcherHandler() {
			@Override
			public void Complete(boolean success) {
				if(success&&parser.getNHAuthenticateGet().getErrorCode()==0) {
					Config.SESSION_ID=parser.getNHAuthenticateGet().getSessionId();
					final NHThermostatsGetParser parser1 = new NHThermostatsGetParser();
					DataFetcher.NHThermostatsGetFetch(Config.SESSION_ID, parser1,NHHelper.getDataController(), new NHDataFetcherHandler() {
						@Override
						public void Complete(boolean success) {
							if(success) {
								Splash.thermostatParser=parser1;
								NHFragment.UpdateCurrentFragment(null);
							}
							NHNotification.Start();
						}
					});
				}
				else {
					// After a failed login, the thread delivering this callback sleeps for 60
					// seconds before notifications restart.
					try { Thread.sleep(60*1000); } catch (InterruptedException e) { e.printStackTrace(); } //wait a minute after a failed authentication
					NHNotification.Start();
				}
			}
    	});
	}
	@Override
	public void OnFail(IDAsyncDataFetcherContent anError) {
		success=false;
		Complete(success);
	}
	
	@Override
	public void onProgressUpdate(IDAsyncDataFetcherContent inProgressData,	int inPercent, String inURL) { }
}
