/*
 * Sizes the hero as 22% of the available space clamped to 180–220, and the catalog as the rest
 * minus 238, at least 160. It also splits a row width evenly among cards.
 */
package ott.vlc;

public final class CinemaLayout166 {
 public final int hero,catalog,resume;
 public CinemaLayout166(int available){hero=Math.max(180,Math.min(220,Math.round(available*0.22f)));catalog=Math.max(160,available-hero-238);resume=0;}
 public static int cardWidth(int width,int visibleCards,int spacing){return Math.max(1,(width-spacing*(visibleCards-1))/visibleCards);}
}
