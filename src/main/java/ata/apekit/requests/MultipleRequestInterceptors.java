/*
 * Merges several Retrofit request interceptors into one, calling each on the same request in the
 * order they were passed to the constructor.
 */
package ata.apekit.requests;

import retrofit.RequestInterceptor;

public class MultipleRequestInterceptors implements RequestInterceptor {

    private final RequestInterceptor[] mInterceptors;

    public MultipleRequestInterceptors(RequestInterceptor... interceptors) {
        mInterceptors = interceptors;
    }

    @Override public void intercept(RequestFacade request) {
        for (RequestInterceptor interceptor : mInterceptors) {
            interceptor.intercept(request);
        }
    }
}
