/*
 * Pixel sizes for the poster grid. The hero is 28% of the width, held between 180 and 220. The
 * main area gets the rest minus 124 px, but never less than 180. secondary is always 0.
 */
package ott.vlc;

/** Calcula en píxeles las medidas de la cuadrícula de carteles. */
public final class NewsLayout168 {
    public final int hero,primary,secondary;
    public NewsLayout168(int width){
        hero=Math.max(180,Math.min(220,Math.round(width*.28f)));
        primary=Math.max(180,width-hero-124);
        secondary=0;
    }
    public static int columns(int availableHeight,int cardHeight){
        // 6 columns when the height exceeds 1.2 card heights, else 2; a 300 px height with 240 px
        // cards gives 6.
        return availableHeight>cardHeight*1.2f?6:2;
    }
    public static int cardWidth(int available,int columns,int gap){
        // For 1000 px, 6 columns and a 10 px gap: (1000 - 50) / 6 = 158.
        return Math.max(1,(available-gap*(columns-1))/columns);
    }
}
