/*
 * Forwards a stored install-referrer broadcast to the API at most once per instance. The
 * constructor wraps the store in an IntentStore and only logs a warning when
 * InstallReferrerReceiver is not a broadcast receiver for the referrer action in this package.
 * send reads the stored intent, copies its string extras into a JSON object, and runs
 * "setInstallReferrer" through the ApiManager. It deletes the stored intent only after that call
 * returns.
 */
package galnofen.android.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.InstallReferrerReceiver;
import galnofen.android.GalnofenException;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class InstallationTracker {
	
	private static final Logger LOGGER = new Logger(InstallationTracker.class);

	public static final String ACTION_CHAIN_RECEIVER = "galnofen.android.INSTALL_REFERRER";
	public static final String ACTION_GOOGLE_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	
	private final IntentStore intentStore;
	private final ApiManager apiManager;
	/**
	 * Set by the first send that finds an intent and never reset, so later sends on this instance
	 * do nothing, even if that first attempt failed.
	 */
	private final AtomicBoolean trying = new AtomicBoolean(false);

	public InstallationTracker(Context context, Store trackerStore,
			ApiManager apiManager) throws GalnofenException {

		intentStore = new IntentStore(trackerStore);
		this.apiManager = apiManager;

		if (!checkInstallReferralReceiverRegisteredInManifest(context)) {
			LOGGER.w(InstallReferrerReceiver.class.getCanonicalName() +
					" is not registered in AndroidManifest.xml.");
		}
	}

	public void send() {
		synchronized (this) {
			Intent intent = intentStore
					.getIntent(ACTION_GOOGLE_INSTALL_REFERRER);
			// The null check comes first, so a send made before any intent is stored leaves the
			// flag unset, and a later send can still try.
			if (null == intent || !trying.compareAndSet(false, true)) {
				LOGGER.d("No Install Referral Intent");
			} else {
				
				try {
					
					Bundle referral = intent.getExtras();
					
					JSONObject params = new JSONObject();
					
					for(String key: referral.keySet()) {
						// Bundle.getString yields null for values that are not strings, so such
						// keys are left out of the parameters.
						String referralValue = referral.containsKey(key) ? referral.getString(key) : null;
						
						if (null != referralValue) {
							params.put(key, referralValue);
						}
					}
					
					apiManager.execute("setInstallReferrer", params);
					// Reached only when execute returns normally, so a failed call keeps the
					// stored intent.
					intentStore.deleteIntent(ACTION_GOOGLE_INSTALL_REFERRER);
				} catch (Throwable e) {
					LOGGER.w(e);
				}
			}
		}
	}

	private boolean checkInstallReferralReceiverRegisteredInManifest(
			Context context) {
		
		String packageName = context.getPackageName();

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(ACTION_GOOGLE_INSTALL_REFERRER);
		intent.setPackage(packageName);

		// Limited to this package's receivers for the referrer action; a match also needs the
		// receiver's class name to equal InstallReferrerReceiver's canonical name.
		List<ResolveInfo> rinfos = pm.queryBroadcastReceivers(intent,
				PackageManager.GET_INTENT_FILTERS);
		boolean hasInstallReferralRec = false;
		for (ResolveInfo rinfo : rinfos) {
			ActivityInfo ai = rinfo.activityInfo;
			if (ai.packageName.equals(context.getPackageName())
					&& ai.name.equals(InstallReferrerReceiver.class
							.getCanonicalName())) {
				hasInstallReferralRec = true;
			}
		}

		return hasInstallReferralRec;
	}
}
