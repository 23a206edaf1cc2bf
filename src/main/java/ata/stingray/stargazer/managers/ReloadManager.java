package ata.stingray.stargazer.managers;

import ata.stingray.stargazer.common.ManagedObject;

import java.util.ArrayList;

/**
 * A singleton manager for releasing and renewing registered assets.
 */

public class ReloadManager extends SingletonManager {

    /**
     * Assets are released and renewed in registration order. Registering the same object twice
     * makes it release and renew twice.
     */
    private ArrayList<ManagedObject> managedAssets = new ArrayList<ManagedObject>();

    /** Retrieve the instance of the ReloadManager. */
    public static ReloadManager getInstance() {
        return getInstanceOfClass(ReloadManager.class);
    }

    /**
     * This constructor is private, so instances come only from getInstance. SingletonManager
     * creates them by reflection, one per thread.
     */
    private ReloadManager() { }

    /** Register an asset for releasing and renewing down the road. */
    public void registerAssetForReloading(ManagedObject asset) {
        managedAssets.add(asset);
    }

    /** Clear the currently managed assets. */
    public void clearManagedAssets() {
    	managedAssets.clear();
    }

    /** Release all managed assets. */
    public void releaseAllAssets() {
        for (int i = 0; i < managedAssets.size(); i++) managedAssets.get(i).release();
    }

    /** Renew all managed assets. */
    public void renewAllAssets() {
        for (int i = 0; i < managedAssets.size(); i++) managedAssets.get(i).renew();
    }
}
