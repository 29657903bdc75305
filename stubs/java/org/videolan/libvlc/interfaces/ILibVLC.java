// Stand-in for LibVLC's ILibVLC (the real LibVLC ships only Android-ABI native libraries): the engine
// type that MediaPlayer and Media are built from.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
