/*
 * Lazily created singleton that keeps a SparseArray of IEngine wrappers keyed by engine id.
 * initEngines creates one wrapper for each id in ENGINE_IDS, which lists only ENGINE_WEIHUI.
 * Entries must be added before they are started, activated or destroyed. activateEngine sets an
 * activating flag that makes logoutEngines and destroyEngines return early until
 * setActivating(false) is called. setEngineActivated and logoutEngines write the stored activation
 * settings: activated and enabled flags, number, SIM index and subscriber id.
 */
package com.miui.voip.engine.manager;

import android.text.TextUtils;
import android.util.SparseArray;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voiptalk.engine.Account;
import com.miui.voiptalk.engine.Engine;

import java.util.ArrayList;
import java.util.List;

public class EngineFactory {
    private static final String TAG = LogUtils.getEngineTag(EngineFactory.class);
    /**
     * Filled by the static block below.
     */
    public static final List<Integer> ENGINE_IDS = new ArrayList<Integer>();
    public static final int ENGINE_WEIHUI = 0x01;
    /**
     * The instance is created on the first getInstance call; JVM class initialization makes that
     * creation happen once.
     */
    private static class Holder {
        static final EngineFactory INSTANCE = new EngineFactory();
    }
    static {
        ENGINE_IDS.add(ENGINE_WEIHUI);
    }
    
    /**
     * Add, remove, start and destroy lock on this map.
     */
    private SparseArray<IEngine> sEngines = new SparseArray<IEngine>();
    
    private EngineFactory(){
    	
    }
    
    public void initEngines(){
        for (int engineId : ENGINE_IDS) {
        	addEngine(engineId);
        }  
    }
    
    /**
     * Idempotent: an id that is already registered keeps its existing wrapper.
     */
    public void addEngine(int engineId){
        synchronized(sEngines){
            IEngine engine = sEngines.get(engineId);
            if(engine == null){
            	engine = createEngine(engineId);
                sEngines.put(engineId, engine);
            }
        }
    }

    /**
     * Returns the wrapped Engine, or null when the id was never added or has been removed.
     */
    public Engine getEngine(int engineId){
        IEngine engine = null;
    	engine = sEngines.get(engineId);
    	return (engine != null ? engine.getEngine() : null);
    }

    /**
     * True as soon as one engine reports running; an empty map gives false.
     */
    public boolean isEnginesRunning(){
        boolean running = false;
        final int len = sEngines.size();
        for(int i=0;i<len;i++){
            IEngine engine = sEngines.valueAt(i);
            if(engine != null && engine.isRunning()){
                running = true;
                break;
            }
        }
        return running;
    }
    	
    /**
     * Does nothing for an unknown id. The flag is set before activate is called and is not cleared
     * in this class. The number comes from settings and may be empty.
     */
    public void activateEngine(int engineId,final ActivateCallback activateCallback){
    	IEngine engine = sEngines.get(engineId);
    	if(engine != null){
            setActivating(true);

    		String myNumber=MiuiVoipSettings.EngineSettings.getActivatedNumber();
    		engine.activate(myNumber,activateCallback);
    	}
    }

    /**
     * While true, logoutEngines and destroyEngines return without acting.
     */
    private boolean mIsActivating = false;
    public void setActivating(boolean isActivating) {
        mIsActivating = isActivating;
    }

    public boolean isActivating() {
        return mIsActivating;
    }

    public void logoutEngines(){

        if(isActivating()){
            Log.i(TAG,"logoutEngines failed by activating: "+isActivating());
            return ;
        }

    	// Settings are cleared before the logout request and regardless of its result; the
    	// callback only logs.
    	Engine engine = getCurrentEngine();
        if (engine != null) {
            Log.i(TAG, "logoutEngines");
            DebugUtils.addMsg(1, "logoutEngines");
            MiuiVoipSettings.setVoipActivated(false);
            MiuiVoipSettings.setVoipEnabled(false);
            MiuiVoipSettings.EngineSettings.setActivatedNumber("");
            MiuiVoipSettings.EngineSettings.setActivatedSubscriberId("");

        	engine.getAccount().logout(new Account.IAccountResultCallback() {
                @Override
                public void onResult(List<String> numberList, List<Long> resultList) {
                    Log.i(TAG, "logoutAccount onResult");
                }
            });
        }
    }

    /**
     * Requires a stored activated number. It maps that number to a SIM slot, then to that slot's
     * subscriber id, and stores both. It also records the number as the last activated one.
     */
    public void setEngineActivated(int activeEngineId){
        String myNumber=MiuiVoipSettings.EngineSettings.getActivatedNumber();
        if(TextUtils.isEmpty(myNumber)){
            Log.i(TAG,"setEngineActivated failed by myNumber is null");
            return;
        }

        MiuiVoipSettings.setVoipActivated(true);
        MiuiVoipSettings.setVoipEnabled(true);
        int simIndex= SimStatusManager.getInstance().getSimIndex(myNumber);
        String subscriberId= GlobalManager.getTelephonyManager().getSubscriberIdForSlot(simIndex);
        Log.i(TAG,"setEngineActivated: "+ PhoneNumberUtils.maskPhoneNumber(myNumber) + " simIndex: " + simIndex);
        DebugUtils.addMsg(1, "setEngineActivated: "+ PhoneNumberUtils.maskPhoneNumber(myNumber) + " index: " + simIndex);
        MiuiVoipSettings.EngineSettings.setActivatedNumber(myNumber);
        MiuiVoipSettings.EngineSettings.setActivatedSimIndex(simIndex);
        MiuiVoipSettings.EngineSettings.setLastActivatedNumber(myNumber);
        MiuiVoipSettings.EngineSettings.setActivatedSubscriberId(subscriberId);
    }

    public Engine getCurrentEngine() {
    	//目前默认都用微会的
        return getEngine(ENGINE_WEIHUI);
    }

    public void removeEngine(int engineId){
        synchronized(sEngines){
            sEngines.delete(engineId);
        }
    }

    /**
     * The id must already be registered; an absent entry is dereferenced directly.
     */
    public void startEngine(int engineId){
        synchronized(sEngines){
            IEngine engine = sEngines.get(engineId);
            engine.onStart();
        }
    }

    public void startEngines(){
        synchronized(sEngines){
            final int len = sEngines.size();
            for(int i=0;i<len;i++){
                IEngine engine = sEngines.valueAt(i);
                engine.onStart();
            }
        }
    }

    /**
     * Like startEngine, this expects the id to be present.
     */
    public void destroyEngine(int engineId){
        synchronized(sEngines){
            IEngine engine = sEngines.get(engineId);
            engine.onDestroy();
        }
    }

    /**
     * Destroys each engine but leaves the entries in the map.
     */
    public void destroyEngines(){
        if(isActivating()){
            Log.i(TAG,"destroy  engines failed by activating: "+isActivating());
            return ;
        }
    	DebugUtils.addMsg(1, "destroyEngines");
        synchronized(sEngines){
            final int len = sEngines.size();
            for(int i=0;i<len;i++){
                IEngine engine = sEngines.valueAt(i);
                engine.onDestroy();
            }
        }
    }
    
    /**
     * Every id, known or not, yields a WeihuiEngine carrying that id.
     */
    public IEngine createEngine(int engineId){
    	 IEngine engine = null;
         switch (engineId) {
         case ENGINE_WEIHUI:
             engine = new WeihuiEngine(engineId);
             break;
         
         default:
             engine = new WeihuiEngine(engineId);
             break;
         }
         return engine;
    }

    public static EngineFactory getInstance(){
        return Holder.INSTANCE;
    }
}
