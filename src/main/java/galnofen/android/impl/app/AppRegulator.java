/*
 * Looks up App objects by id through the inherited regulator machinery, fetching each id the
 * collector still lists as missing with a FindOneAppCommand. Every successful result is written to
 * the persistent app store before the inherited reporting runs. While the last reported network
 * status is offline, stored apps are added to the collector before its missing keys are read.
 * Command results come back through a private callback that turns success into report and failure
 * into reportError, keyed by the requested id.
 */
package galnofen.android.impl.app;

import java.util.ArrayList;

import galnofen.android.App;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;

public class AppRegulator extends ApiObjectCacheRegulator<String, App> implements UpdateNetworkStatusCallback {
  private final AppPersistentStore appStore;
  /**
   * Stays null until onUpdateNetworkStatus is called; execute treats null as online, so the store
   * is skipped then.
   */
  private NetworkStatus networkStatus;

  public AppRegulator(final ApiManager apiManager, final ObjectCache valueCache, final AppPersistentStore appStore) {
    super(apiManager, valueCache, App.class);
    this.appStore =appStore;
  }

  public void findAppWithAppId(String appId, CollectorListener<String, App> collectorListener) throws Exception{

    final ArrayList<String> appIds = new ArrayList<String>(1);

    appIds.add(appId);

    regulatesApi(appIds, collectorListener);
  }

  @Override
  protected void execute(final ArrayList<String> keys, final Collector<String, App> collector)
      throws Exception {

    ArrayList<App> apps=new ArrayList<App>();
    // The store is read only when a status is known and offline; ids with no stored app are simply
    // left out of the list.
    if(networkStatus!=null && !networkStatus.isOnline()){      
      for(String appId : keys){
        App app=appStore.getApp(appId);
        if(app!=null){
          apps.add(app);
        }
      }
    }

    collector.add(apps);
    
    // Execute the api side to find the missing values (which are not in the cache)
    for (final String key : collector.getListOfKeysMissing()) {
      new FindOneAppCommand(GalnofenInternal.getInstance(), key)
      .setCallback(new InternalFindOneAppCallback(this, key))
      .execute();
    }
  }

  @Override
  public String getKey(final App obj) {
    return obj.getAppId();
  }

  @Override
  public void onUpdateNetworkStatus(NetworkStatus networkStatus) {    
    this.networkStatus=networkStatus;
  }

  @Override
  public synchronized void report(App obj) {    
    // The upsert comes before super.report, so the store is updated before the inherited reporting
    // runs.
    appStore.upsertApp(obj);
    super.report(obj);
  }

  private static class InternalFindOneAppCallback implements FindOneAppCallback {

    private final AppRegulator appRegulator;
    private final String id;

    public InternalFindOneAppCallback(final AppRegulator appRegulator,
        final String id) {
      this.appRegulator = appRegulator;
      this.id = id;
    }

    @Override
    public void onFindOneApp(final App app,
        final CallbackContext callbackContext, final GalnofenException ex) {
      if (ex == null) {
        this.appRegulator.report(app);
      } else {
        this.appRegulator.reportError(this.id, ex);
      }
    }
  }

}
