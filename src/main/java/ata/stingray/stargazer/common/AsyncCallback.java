package ata.stingray.stargazer.common;

/**
 * Both hooks default to no-ops, so subclasses override only what they need.
 */
public abstract class AsyncCallback {
	public void onFinish(ManagedObject managedObject) {}
	public void onError(Exception e, ManagedObject managedObject) {}
}
