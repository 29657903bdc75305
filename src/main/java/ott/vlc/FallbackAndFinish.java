/*
 * Runnable that copies the player URL into Bridge.fallback, then dismisses the panel dialog and
 * finishes the activity.
 */
package ott.vlc;

final class FallbackAndFinish implements Runnable {
 private final PlayerActivity outer; private final Panels panel;
 FallbackAndFinish(PlayerActivity value,Panels target){outer=value;panel=target;}
 @Override public void run(){Bridge.fallback=outer.url;panel.dialog.dismiss();outer.finish();}
}
