// Stand-in for OkGo's PostRequest (com.lzy.okgo, not served by a registry): an HTTP POST, with a file as its body.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.net.URLConnection;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private File file;

    public PostRequest(String url) {
        super(url);
    }

    /** Sends the file as the whole body, typed by its name (application/octet-stream when unknown). */
    public PostRequest<T> upFile(File file) {
        this.file = file;
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected okhttp3.Request.Builder method(okhttp3.Request.Builder builder) {
        if (file == null) return builder.post(new FormBody.Builder().build());
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        return builder.post(RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
    }
}
