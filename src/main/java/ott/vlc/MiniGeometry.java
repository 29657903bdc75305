package ott.vlc;

/** Small video geometry helpers. */
public final class MiniGeometry
{
    /** Fit the largest video rectangle with a known ratio inside the surface. */
    public static int[] fit(int width, int height, int videoWidth, int videoHeight)
    {
        if (width < 1 || height < 1) return new int[] {1, 1};
        // A zero or negative video size clamps to 1, so an unknown 0x0 video fits as a square.
        double ratio = Math.max(1, videoWidth) / (double) Math.max(1, videoHeight);
        // Example: a 1920x1000 surface with 16:9 video needs 1080, which is over 1000, so the
        // result is 1777x1000.
        int fittedHeight = Math.max(1, (int) (width / ratio));
        if (fittedHeight > height) return new int[] {Math.max(1, (int) (height * ratio)), height};
        return new int[] {width, fittedHeight};
    }

    /** Grow the video rectangle with a known ratio until it covers the surface. */
    public static int[] fill(int width,int height,int videoWidth,int videoHeight)
    {
        if(width<1||height<1)return new int[]{1,1};
        double ratio=Math.max(1,videoWidth)/(double)Math.max(1,videoHeight);
        // Ceil guarantees coverage. For 1000x1000 at 16:9 the height stays 1000, then the width
        // becomes 1778.
        int fittedHeight=Math.max(height,(int)Math.ceil(width/ratio));
        // When the surface height already covers, widen to keep the ratio.
        if(fittedHeight==height)width=Math.max(width,(int)Math.ceil(height*ratio));
        return new int[]{width,fittedHeight};
    }
}
