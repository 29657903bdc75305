/*
 * Refreshes a SurfaceTexture on the thread of a given Handler: each frame-available callback posts
 * this Runnable, and run calls updateTexImage. Any RuntimeException from the update is dropped.
 * The class also holds an EGL config attribute list, a one-slot texture id array and EGL display,
 * context and surface fields.
 */
package media.codec2;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

public final class FrameUpdater implements
        SurfaceTexture.OnFrameAvailableListener, Runnable {

    /**
     * Requests an ES2-renderable window config with 8-bit RGBA, no depth buffer and no config
     * caveat. The list ends with EGL_NONE.
     */
    public static final int[] eglConfigAttributes = {
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 0,
            EGL14.EGL_CONFIG_CAVEAT, EGL14.EGL_NONE,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
    };

    public final Handler handler;
    public SurfaceTexture surfaceTexture;
    public final int[] textureIds;
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;

    public FrameUpdater(Handler handler) {
        this.handler = handler;
        this.textureIds = new int[1];
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage has to run on the thread whose GL context owns the texture, so the
        // callback only posts, and the update happens in run on the handler's thread.
        this.handler.post(this);
    }

    public static final class EglException extends RuntimeException {
        public EglException(String s) {
            super(s);
        }
    }

    @Override
    public void run() {
        // The field is read once into a local, so the null check and the update use the same
        // object even if the field changes in between.
        final SurfaceTexture st = this.surfaceTexture;
        if (st != null) {
            try {
                st.updateTexImage();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
