/*
 * Returns a texture listener that forwards each callback to the VLC listener when it is not null.
 * It runs firstFrame once, on the first onSurfaceTextureUpdated.
 */
package ott.vlc;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/** Wraps the VLC texture listener and signals the first delivered frame. */
public final class MiniSurface102
{
    public static TextureView.SurfaceTextureListener wrap(final TextureView.SurfaceTextureListener vlc,final Runnable firstFrame)
    {
        return new TextureView.SurfaceTextureListener()
        {
            // Each wrap call gets its own flag, so a new wrapper reports its first frame again.
            private boolean delivered;
            public void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height)
            {
                if(vlc!=null)vlc.onSurfaceTextureAvailable(texture,width,height);
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,int height)
            {
                if(vlc!=null)vlc.onSurfaceTextureSizeChanged(texture,width,height);
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
            {
                // With no inner listener it returns true, which lets TextureView release the
                // texture.
                return vlc==null||vlc.onSurfaceTextureDestroyed(texture);
            }
            public void onSurfaceTextureUpdated(SurfaceTexture texture)
            {
                if(vlc!=null)vlc.onSurfaceTextureUpdated(texture);
                // Updated means LibVLC has delivered a frame.
                if(!delivered){delivered=true;firstFrame.run();}
            }
        };
    }
}
