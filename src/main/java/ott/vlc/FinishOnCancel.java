/*
 * Dialog cancel listener that finishes the owning player activity as soon as the dialog is
 * cancelled.
 */
package ott.vlc;

import android.content.DialogInterface;

final class FinishOnCancel implements DialogInterface.OnCancelListener {
 private final PlayerActivity outer;
 FinishOnCancel(PlayerActivity value){outer=value;}
 @Override public void onCancel(DialogInterface dialog){outer.finish();}
}
