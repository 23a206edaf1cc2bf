package ata.stingray.widget.imagezoom.utils;

/**
 * Allow to dispose objects.
 */
public interface IDisposable {
    /**
     * Release any resource used by this object. The object won't be usable after this call.
     */
    void dispose();
}
