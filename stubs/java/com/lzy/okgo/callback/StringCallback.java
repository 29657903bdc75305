// Stand-in for OkGo's StringCallback (com.lzy.okgo, not served by a registry): receives a request's body as a String on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    /** Called with the cached body before the network answer when the cache mode reads the cache. */
    public void onCacheSuccess(Response<String> response) {
    }

    public void onError(Response<String> response) {
    }
}
