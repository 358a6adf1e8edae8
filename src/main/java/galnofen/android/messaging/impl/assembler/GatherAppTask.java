/*
 * Resolves the App named by a message address as one parallel gather step. The app id is read once
 * at construction. execute finishes at once with null when no id is set; otherwise the
 * AppRegulator lookup finishes the task later through onComplete.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.parallel.GatherTask;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.impl.MessageAddressData;

class GatherAppTask extends GatherTask<App> implements
		CollectorListener<String, App> {
	private final AppRegulator appRegulator;
	private final String appId;

	GatherAppTask(MessageAddressData messageAddressData,
			AppRegulator appRegulator) {
		this.appRegulator = appRegulator;
		this.appId = messageAddressData.getAppId();
	}

	@Override
	public void execute() throws Exception {
		if (appId == null) {
			// app not set. no action
			setValue(null);
		} else {
			// Passing itself as the listener means the result arrives through onComplete, not as a
			// return value.
			this.appRegulator.findAppWithAppId(this.appId, this);
		}
	}

	@Override
	public Class<App> getGatherTaskClass() {
		return App.class;
	}

	@Override
	public void onComplete(ArrayList<App> list,
			HashMap<String, GalnofenException> errors) {
		// A non-null error map takes priority over the list, and the exception is looked up by
		// this task's app id.
		if(errors != null){
			setException(errors.get(appId));
		}else{
			setValue(list.iterator().next());
		}
	}

}
