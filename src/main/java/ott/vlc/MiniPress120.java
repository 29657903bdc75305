package ott.vlc;

/** Small, Android/LibVLC-free click model and video sizing. */
public final class MiniPress120
{
    public static final long DOUBLE_MS = 600;
    private long last=-1;

    /** Returns 1 for a single tap, 2 for a genuine second tap. */
    public int click(long now)
    {
        // Requiring now >= last makes a backwards clock jump count as a single tap. The 600 ms
        // bound is inclusive.
        boolean fresh = last>=0 && now>=last && now-last<=DOUBLE_MS;
        // A second tap resets, so the next tap begins a new two-tap sequence.
        if(fresh){last=-1;return 2;}
        last=now;
        return 1;
    }

    public void reset(){last=-1;}

    /**
     * Video-area sizing modes: 0 fills unless the flag is set, 2 fill, 3 full,
     * 4 16:9, 5 4:3; the rest fit.  Full keeps the raw rectangle; fill covers
     * it at the video's ratio.
     */
    public static int[] size(int width,int height,int videoWidth,int videoHeight,int mode,boolean fill)
    {
        if(width<1||height<1)return new int[]{1,1};
        // Mode 3 stretches to the surface and ignores every ratio.
        if(mode==3)return new int[]{width,height};
        int rw=Math.max(1,videoWidth),rh=Math.max(1,videoHeight);
        // Modes 4 and 5 replace the video's own ratio with a fixed one.
        if(mode==4){rw=16;rh=9;}else if(mode==5){rw=4;rh=3;}
        double ratio=rw/(double)rh;
        // Mode 0 fills only when the flag is false. Any mode not listed falls through to fit.
        if(mode==2||(mode==0&&!fill))
        {
            double nativeHeight=Math.ceil(width/ratio);
            int filledHeight=Math.max(height,(int)nativeHeight);
            return new int[]{filledHeight==height?Math.max(width,(int)Math.ceil(height*ratio)):width,filledHeight};
        }
        // Fit keeps the ratio inside the rectangle.
        double width2=width,height2=Math.max(1,(int)(width2/ratio));
        // Example: 1920x1000 at 16:9 gives 1080, which is over 1000, so the result is 1777x1000.
        if(height2>height){width2=Math.max(1,(int)(height*ratio));height2=height;}
        return new int[]{(int)width2,(int)height2};
    }
}
