package ata.stingray.stargazer.common;

/**
 * Both hooks default to no-ops, so subclasses override only what they need.
 */
public abstract class AsyncCallback {
	public void onFinish(ManagedObject managedObject) {}
	public void onError(Exception e, ManagedObject managedObject) {}

	/**
	 * A task that reports an asset already in a cache. Run where that asset loads, after any
	 * earlier load of it has run there, it reflects that load's result; onFinish runs on the GL
	 * thread.
	 */
	public Runnable reportTask(final ManagedObject managedObject) {
		return new Runnable() {
			@Override
			public void run() {
				if (managedObject.hasError()) {
					onError(managedObject.getError(), managedObject);
				} else {
					GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
						@Override
						public void run() {
							onFinish(managedObject);
						}
					});
				}
			}
		};
	}
}
