// Stand-in for LibVLC's IVLCVout (the real LibVLC ships only Android-ABI native libraries): the video
// output a MediaPlayer hands out, with its surface and layout callbacks.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);
        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);
    void setSubtitlesView(SurfaceView subtitlesSurfaceView);
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);
    void detachViews();
    boolean areViewsAttached();
    void setWindowSize(int width, int height);
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
}
