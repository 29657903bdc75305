/*
 * Binds a player's video and subtitle surfaces to the VLC vout and keeps the vout window size in
 * step with the frame view. attach first detaches any earlier binding, then registers a Binding as
 * the vout callback. When VLC reports created surfaces, the binding re-checks on the UI thread
 * that it is still current before sizing and enabling the video track. fullSize and fitPair give
 * both surfaces the same centred rectangle computed by ScreenMode.
 */
package ott.vlc;

import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

import org.videolan.libvlc.interfaces.IVLCVout;

// Enlace explícito detach/attach de las superficies de vídeo y subtítulos con el vout de VLC.
public final class VideoOutput {
	/**
	 * One binding per activity; weak keys let an activity that is no longer referenced drop out.
	 */
	static final WeakHashMap<PlayerActivity, Binding> bindings
		= new WeakHashMap<PlayerActivity, Binding>();

	static final class Binding implements IVLCVout.Callback {
		final PlayerActivity player;
		final SurfaceView video;
		final SurfaceView subs;
		final View frame;
		final Runnable size;
		int windowW;
		int windowH;

		Binding(PlayerActivity player,
		        SurfaceView video,
		        SurfaceView subs,
		        View frame,
		        Runnable size) {
			this.player = player;
			this.video = video;
			this.subs = subs;
			this.frame = frame;
			this.size = size;
		}

		/**
		 * A binding stops acting once it is replaced or removed from the map, or once the player
		 * is gone or closing.
		 */
		boolean current() {
			return bindings.get(player) == this && player.player != null
				&& !player.closing;
		}

		@Override
		public void onSurfacesCreated(final IVLCVout vout) {
			frame.post(new Runnable() {
				@Override
				public void run() {
					// Both surfaces must be valid, because the posted task can run after the views
					// were detached.
					if (!current() || !vout.areViewsAttached()
						|| !video.getHolder().getSurface().isValid()
						|| !subs.getHolder().getSurface().isValid()) {
						return;
					}
					window();
					size.run();
					player.player.setVideoTrackEnabled(true);
				}
			});
		}

		@Override public void onSurfacesDestroyed(IVLCVout vout) {}

		void window() {
			int width = frame.getWidth();
			int height = frame.getHeight();
			// Skips when the frame is not measured yet or this size was already sent, so repeated
			// calls do not resend the same window size.
			if (width <= 0 || height <= 0 || (width == windowW && height == windowH)
				|| !current()) return;
			windowW = width;
			windowH = height;
			player.player.getVLCVout().setWindowSize(width, height);
		}
	}

	public static void cancel(PlayerActivity player) {
		// Removing from the map first makes any already queued onSurfacesCreated task see
		// current() as false.
		Binding previous = bindings.remove(player);
		if (previous != null && player.player != null) {
			player.player.getVLCVout().removeCallback(previous);
		}
	}

	public static void detach(PlayerActivity player) {
		cancel(player);
		if (player.player != null) player.player.getVLCVout().detachViews();
	}

	static void attach(PlayerActivity player,
	                   SurfaceView video,
	                   SurfaceView subs,
	                   View frame,
	                   IVLCVout.OnNewVideoLayoutListener layout,
	                   Runnable size) {
		// Runs first so a second attach never leaves two callbacks on the same vout.
		detach(player);
		Binding binding = new Binding(player, video, subs, frame, size);
		bindings.put(player, binding);
		IVLCVout vout = player.player.getVLCVout();
		vout.setVideoView(video);
		vout.setSubtitlesView(subs);
		vout.addCallback(binding);
		// Sends the frame size before attachViews when the frame is already measured; an
		// unmeasured frame leaves sizing to later window calls.
		binding.window();
		vout.attachViews(layout);
		size.run();
	}

	/* Solo cambia los LayoutParams si el tamaño es distinto; la superficie queda centrada. */
	static void fit(SurfaceView surface, int width, int height) {
		ViewGroup.LayoutParams current = surface.getLayoutParams();
		if (current == null || current.width != width || current.height != height)
			surface.setLayoutParams(new FrameLayout.LayoutParams(
				width, height, Gravity.CENTER));
	}

	/* Un solo resize: ventana del vout y tamaño de ambas superficies */
	public static void fullSize(PlayerActivity player) {
		if (player.player == null || player.browsing) return;
		Binding binding = bindings.get(player);
		if (binding != null) binding.window();
		else {
			int width = player.videoFrame.getWidth();
			int height = player.videoFrame.getHeight();
			if (width > 0 && height > 0) player.player.getVLCVout().setWindowSize(width, height);
		}
		fitPair(player.video, player.subs, player.videoFrame, player.vw, player.vh,
			player.sn, player.sd);
	}

	static void fitPair(SurfaceView video, SurfaceView subs, View frame, int videoW,
	                    int videoH, int sarNum, int sarDen) {
		// Vídeo y subtítulos reciben el mismo rectángulo.
		int frameW = frame.getWidth();
		int frameH = frame.getHeight();
		if (frameW <= 0 || frameH <= 0) return;
		int[] rect = ScreenMode.sizes(frame, frameW, frameH, videoW, videoH, sarNum, sarDen);
		fit(video, rect[0], rect[1]);
		fit(subs, rect[0], rect[1]);
	}
}
