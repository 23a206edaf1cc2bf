/*
 * Counts a shared latch down once for each finished or failed load.
 */
package ata.stingray.stargazer.common;

public class AsyncCountdownCallback extends AsyncCallback {
	private ErrorableCountdownLatch countdownLatch;
	
	public AsyncCountdownCallback(ErrorableCountdownLatch countdownLatch) {
		super();
		this.countdownLatch = countdownLatch;
	}
	
	public void onFinish(ManagedObject managedObject) {
		countdownLatch.countDown();
	}
	
	/**
	 * On failure, the error is stored on the object and the latch before the count drops.
	 */
	public void onError(Exception e, ManagedObject managedObject) {
		managedObject.setError(e);
		countdownLatch.setException(e);
		countdownLatch.countDown();
	}
}
