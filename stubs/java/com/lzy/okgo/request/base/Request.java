// Stand-in for OkGo's request.base.Request (com.lzy.okgo, not served by a registry): the chained request settings, run
// by okhttp3, with OkGo's retries and response cache.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.db.CacheManager;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    private String cacheKey;
    private long cacheTime = CacheManager.NEVER_EXPIRE;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    /** OkGo retries a failed call 3 times unless told otherwise. */
    private int retryCount = 3;
    private OkHttpClient client;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The tag OkGo.cancelTag looks for. */
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** Sets the header, replacing an earlier value under the same name. */
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    public R removeHeader(String key) {
        headers.remove(key);
        return (R) this;
    }

    /** The cache entry's name; without one the URL is used. */
    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    /** How many ms a cached body stays usable; -1 never expires. */
    public R cacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    /** A call that fails on the network is tried again up to retryCount more times. */
    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    /** Runs this request on the given client instead of the shared OkGo one. */
    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    /** Sets the HTTP method and body on the okhttp request. */
    protected abstract okhttp3.Request.Builder method(okhttp3.Request.Builder builder);

    private Call newCall() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag);
        // As OkGo does, headers are added in order until okhttp refuses one (an empty or invalid
        // name): that one and those after it are left off, and the request still goes out.
        try {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        } catch (IllegalArgumentException refused) {
        }
        return (client != null ? client : OkGo.getInstance().getOkHttpClient()).newCall(method(builder).build());
    }

    /** Runs the request on the calling thread and hands back the raw response, which the caller closes. */
    public okhttp3.Response execute() throws IOException {
        Call call = newCall();
        for (int attempt = 0; ; attempt++) {
            try {
                return call.execute();
            } catch (IOException e) {
                if (call.isCanceled() || attempt >= retryCount) throw e;
                call = call.clone();
            }
        }
    }

    /**
     * Runs the request in the background and reports to the callback on the main thread. A cancelled call reports
     * nothing. An answer that is not 2xx is an error; a good body is cached unless the mode is NO_CACHE.
     */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String key = cacheKey != null ? cacheKey : url;
        final CacheMode mode = cacheMode;
        final int retries = retryCount;
        final Call call;
        try {
            call = newCall();
        } catch (final Throwable e) {
            main.post(new Runnable() {
                public void run() {
                    callback.onError(Response.<String>error(e));
                }
            });
            return;
        }
        if (mode == CacheMode.FIRST_CACHE_THEN_REQUEST) {
            final String cached = CacheManager.getInstance().get(key, cacheTime);
            // Posted before the call starts, so the cached body always arrives ahead of the network answer.
            if (cached != null) {
                main.post(new Runnable() {
                    public void run() {
                        callback.onCacheSuccess(Response.success(cached));
                    }
                });
            }
        }
        call.enqueue(new Callback() {
            int attempt;

            public void onFailure(Call failed, IOException e) {
                if (failed.isCanceled()) return;
                if (attempt++ < retries) {
                    failed.clone().enqueue(this);
                    return;
                }
                error(e);
            }

            public void onResponse(Call done, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    final String body = response.body().string();
                    if (mode != CacheMode.NO_CACHE) CacheManager.getInstance().replace(key, body);
                    main.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(Response.success(body));
                        }
                    });
                } catch (Throwable e) {
                    if (!done.isCanceled()) error(e);
                } finally {
                    response.close();
                }
            }

            void error(final Throwable e) {
                main.post(new Runnable() {
                    public void run() {
                        callback.onError(Response.<String>error(e));
                    }
                });
            }
        });
    }
}
