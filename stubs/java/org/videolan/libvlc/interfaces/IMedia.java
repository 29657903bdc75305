// Stand-in for LibVLC's IMedia (the real LibVLC ships only Android-ABI native libraries): the media
// type that MediaPlayer.setMedia takes.
package org.videolan.libvlc.interfaces;

public interface IMedia {
}
