// Stand-in for LibVLC's LibVLC engine (the real LibVLC ships only Android-ABI native libraries, which
// cannot load on this JVM). The engine holds nothing here: MediaPlayer does the work.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    /** The options (caching, title display) only tune the native engine, which is not here. */
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
