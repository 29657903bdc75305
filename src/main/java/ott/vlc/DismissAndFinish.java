/*
 * Runnable that dismisses the given panel's dialog and then finishes the player activity.
 */
package ott.vlc;

final class DismissAndFinish implements Runnable {
 private final PlayerActivity outer; private final Panels panel;
 DismissAndFinish(PlayerActivity value,Panels target){outer=value;panel=target;}
 @Override public void run(){panel.dialog.dismiss();outer.finish();}
}
