/*
 * Callback that receives a single result of type T.
 */
package ata.apekit.requests;

public interface StateListener<T> {

    void onResult(T result);
}
