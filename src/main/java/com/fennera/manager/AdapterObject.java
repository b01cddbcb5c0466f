/*
 * Represents one mediation entry for MediationManager, which creates it, calls init and then load.
 * Results flow back through the manager's callback. A failed entry hands control back to the
 * manager, which tries the next one. The defaults here give no view, no loaded state and no show.
 */
package com.fennera.manager;

import android.content.Context;

import com.fennera.sdk.callback.iFenneraMediationCallback;

/**
 * One mediation entry. A built-in entry (appbacon, mbadapter, mbmixadapter, the SDK's own ad) is
 * this class itself: it has no view and no show of its own. A third-party network adapter, which
 * the host app adds, subclasses it, loads its ad in load() and reports through getCallback().
 */
public class AdapterObject {
    private MediationManager manager;
    private String name;
    private String unitId;
    private String adapterPackageName;

    /**
     * Final so a subclass cannot replace it. MediationManager calls it before load, and
     * getCallback and loadFailed rely on the manager set here.
     */
    final void init(MediationManager manager, String name, String unitId, String adapterPackageName) {
        this.manager = manager;
        this.name = name;
        this.unitId = unitId;
        this.adapterPackageName = adapterPackageName;
    }

    public String getName() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getAdapterPackageName() {
        return adapterPackageName;
    }

    public Object getAdView() {
        return null;
    }

    public boolean isAdLoad() {
        return false;
    }

    public boolean show() {
        return false;
    }

    /**
     * A built-in entry hands the whole response to the caller, which branches on the name.
     */
    public void load(Context context, String adType) {
        // The callback runs inside this call, before MediationManager.next returns.
        getCallback().onLoadedAdData(manager.response.toString(), this);
    }

    protected iFenneraMediationCallback getCallback() {
        return manager.callback;
    }

    /**
     * The next entry takes over; with none left the run fails.
     */
    protected void loadFailed() {
        manager.nextOrFail();
    }
}
