/*
 * Shows a small VLC video window over the activity's "ott_preview" view, then tears it down again
 * when the channel changes or the window closes. It resolves a channel's stream URL and builds a
 * libVLC engine and player through reflection. There is one static Session, tied to one activity,
 * which holds the overlay views, the player objects and a ticket counter. selecting starts a
 * session for a chosen group or reuses the existing one, play hands in the resolved URL,
 * sourceError reports a failed resolution, and key, keepSource and miniMode answer input and state
 * questions from the host. Every asynchronous step captures the ticket when it starts and acts
 * only while alive(turn) still holds, so a newer selection, failure or close drops stale work.
 * Building and releasing libVLC objects runs on a two-thread pool, while session and view changes
 * are posted to the main thread.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welbenix.android.Spark;

public final class Mini101 {
   /**
    * The one live session. It is replaced when a different activity selects a channel and set to
    * null by close before the old one is torn down.
    */
   static Session session;
   /**
    * Main-thread handler used for every view update, timeout and watchdog, so Session fields other
    * than closed and ticket are only touched on the UI thread.
    */
   static final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Two background threads that run the blocking libVLC construction, stop and release calls away
    * from the UI thread.
    */
   static final ExecutorService workers = Executors.newFixedThreadPool(2);

   static Object call(Object target, String name) throws Exception {
      return call(target, name, new Class[0]);
   }

   /**
    * Passes explicit parameter types to MiniVlc104.invoke, so primitive and interface parameters
    * match the exact method signature.
    */
   static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
      return MiniVlc104.invoke(target, name, types, args);
   }

   /**
    * Reads a public field by reflection; getField only finds public fields, including inherited
    * ones.
    */
   static Object field(Object target, String name) throws Exception {
      return target.getClass().getField(name).get(target);
   }

   /**
    * Returns session.select's answer, which is false when a new stream resolution has started and
    * true when the choice is only held or expands the window. Every other path closes the session
    * or skips it, and returns false.
    */
   public static boolean selecting(Object owner, Object group) {
      Activity activity = ChannelTools.activity(owner);
      if(activity != null && !activity.isFinishing()) {
         // Guide playback takes precedence; the mini window is closed so the two never play at
         // once.
         if(GuidePlayback109.selecting(activity, group)) {
            close(activity);
            return false;
         }

         // A session is used only while the preview view and all of its ancestors are visible,
         // which is what isShown checks.
         View preview = activity.findViewById(id(activity, "ott_preview"));
         if(preview != null && preview.isShown()) {
            // close(null) closes whatever session exists, including one from another activity, so
            // at most one overlay frame and one player exist at a time.
            if(session == null || session.activity != activity) {
               close(null);
               session = new Session(activity);
            }

            return session.select(group);
         }

         Health.event("MINI_SKIP_HIDDEN");
      }

      return false;
   }

   /**
    * getIdentifier returns 0 when the package has no id with this name.
    */
   static int id(Activity activity, String name) {
      return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
   }

   /**
    * Returns true whenever the session belongs to owner and the content is not VOD. The URL is
    * only used while a resolution is pending, so a URL arriving after the 12 s timeout is dropped
    * but still returns true.
    */
   public static boolean play(Activity owner, String value) {
      if(GuidePlayback109.consume(owner)) {
         close(owner);
         return false;
      } else {
         String reason;
         if(session != null && session.activity == owner) {
            // VOD content is not played in the mini window; the session closes and the reason is
            // recorded.
            if(!Resume.isVod(owner)) {
               if(session.flow.resolving) {
                  session.accept(value);
               }

               return true;
            }

            reason = "MINI_URI_VOD";
         } else {
            reason = "MINI_URI_NO_SESSION";
         }

         Health.event(reason);
         close(owner);
         return false;
      }
   }

   /**
    * True while the session is open, its anchor is on screen, and it either holds a player or is
    * still waiting for a URL.
    */
   public static boolean keepSource(Activity activity) {
      return session != null && session.activity == activity && !session.closed && session.anchor != null && session.anchor.isShown() && (session.player != null || session.flow.resolving);
   }

   /**
    * A missing rb_menu view, or one that is not a RadioButton, counts as not checked and gives
    * false.
    */
   public static boolean miniMode(Activity activity) {
      View menu = activity.findViewById(R.id.rb_menu);
      return session != null && session.activity == activity && !session.closed && !session.flow.full && menu instanceof RadioButton && ((RadioButton)menu).isChecked();
   }

   /**
    * Diagnostic230 gets first refusal, and MiniInput103 then sees every key that it doesn't
    * consume. The session itself consumes keys only while its own activity is in fullscreen.
    */
   public static boolean key(Activity activity, KeyEvent event) {
      if(Diagnostic230.key(activity, event)) {
         return true;
      } else {
         MiniInput103.key(activity, event);
         if(session != null && session.activity == activity && session.flow.full) {
            int key = event.getKeyCode();
            // KEYCODE_BACK leaves fullscreen on ACTION_UP (1), but the down event is consumed too
            // so the host never sees half of the press.
            if(key == 4) {
               if(event.getAction() == 1) {
                  session.expand(false);
               }

               return true;
            } else if(key == 24 || key == 25 || key == 164) {
               return false;
            } else {
               // DPAD left/right and CHANNEL_UP/DOWN zap channels on key-up. For example, 22
               // (right) and 166 (channel up) step +1, while 21 (left) and 167 (channel down) step
               // -1.
               if(key == 21 || key == 22 || key == 166 || key == 167) {
                  if(event.getAction() == 1) {
                     ChannelTools.next(activity, key != 22 && key != 166?-1:1);
                  }

                  return true;
               } else {
                  // Every other key is swallowed in fullscreen so it cannot move focus in the
                  // hidden menu.
                  return true;
               }
            }
         } else {
            return false;
         }
      }
   }

   /**
    * The static field is cleared before old.close() runs. Pending callbacks of that session then
    * fail alive(), and any close call made during teardown finds nothing to close. A null owner
    * closes the session whatever activity it belongs to.
    */
   public static void close(Activity owner) {
      if(session != null && (owner == null || session.activity == owner)) {
         Session old = session;
         session = null;
         old.close();
      }

   }

   // Detaches the player on the calling thread, then stops and releases player and engine in the background.
   static void dispose(final Object player, final Object engine) {
      // Both objects may be null when a release happens before any engine has been built.
      if(player == null && engine == null) {
         return;
      }

      if(player != null) {
         try {
            // The listener is cleared first so no more events reach the session, and volume 0
            // silences audio until the background stop completes. All three calls share one try,
            // so an exception skips the remaining ones while background release still runs.
            Mini101.call(player, "setEventListener", new Class[]{Class.forName("org.videolan.libvlc.MediaPlayer$EventListener")}, new Object[1]);
            Mini101.call(player, "setVolume", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(0)});
            Mini101.call(Mini101.call(player, "getVLCVout"), "detachViews");
         } catch (Exception ignored) {
            ;
         }
      }

      // stop sits in a try whose finally releases the player even when stop throws. The engine is
      // released last because the player was built on it.
      Mini101.workers.execute(new Runnable() {
         public void run() {
            try {
               if(player != null) {
                  Mini101.call(player, "stop");
               }
            } catch (Exception ignored) {
               ;
            } finally {
               try {
                  if(player != null) {
                     Mini101.call(player, "release");
                  }
               } catch (Exception ignored) {
                  ;
               }

               try {
                  if(engine != null) {
                     Mini101.call(engine, "release");
                  }
               } catch (Exception ignored) {
                  ;
               }
            }

         }
      });
   }

   public static void sourceError(Activity owner) {
      // Code 0 picks the generic unavailable message.
      sourceError(owner, 0);
   }

   public static void sourceError(Activity owner, int code) {
      // Acts only while a URL is still pending. Bumping the ticket invalidates the 12 s resolve
      // timeout and any URL work still in flight for that turn.
      if(session != null && session.activity == owner && !session.closed && session.flow.resolving) {
         ++session.ticket;
         session.flow.resolved();
         MiniResolver116.cancel(owner);
         session.restoreMenu();
         session.release();
         // Code -210 picks the repeated-connection message; any other code, 0 included, gets the
         // generic unavailable text.
         String reason = code == -210?"Conexión repetida (-210). El proveedor ha detectado otra conexión con este usuario. Cierra la otra reproducción y vuelve a intentarlo.":"Este canal no está disponible. Elige otro o pulsa de nuevo para reintentar.";
         session.fail(reason);
         // The -210 code is also passed on to Spark.A when the owner is a Spark activity.
         if(code == -210 && owner instanceof Spark) {
            Spark.A((Spark)owner, code);
         }
      }

   }

   /**
    * Owns the overlay frame, its SurfaceView and status text, the libVLC player and engine, and
    * the selection, resolve and recovery state for one activity. It listens to global layout
    * passes so the frame follows the anchor view.
    */
   static final class Session implements ViewTreeObserver.OnGlobalLayoutListener {
      final Activity activity;
      final FrameLayout root;
      final FrameLayout frame;
      final SurfaceView texture;
      final TextView status;
      final View anchor;
      /**
       * Tracks whether a URL is being resolved, whether the window is fullscreen, and which
       * channel is current or queued.
       */
      final MiniFlow flow = new MiniFlow();
      /**
       * Counts reconnect attempts and decides the delay before each one.
       */
      final StreamRecovery114 recovery = new StreamRecovery114();
      /**
       * The player and engine are libVLC objects held as Object. They are set on the main thread
       * once construction succeeds and cleared by release.
       */
      Object player;
      Object engine;
      /**
       * volatile because the worker thread checks closed and ticket through alive() while the main
       * thread changes them.
       */
      volatile boolean closed;
      /**
       * Bumped by every new attempt, failure, recovery and close; each async step compares it with
       * the value it captured.
       */
      volatile int ticket;
      /**
       * Focus position captured at selection, restored when returning to the menu.
       */
      Cursor cursor;
      /**
       * A channel picked while another was still resolving; drain or accept opens it later.
       */
      Object queuedBean;
      Object bean;
      /**
       * Set by the first video layout; the watchdog in accept recovers if it is still false after
       * 15 s.
       */
      boolean videoReady;
      boolean failed;
      boolean forcing;
      /**
       * Set just before the session reopens a channel itself, so select does not treat that reopen
       * as fresh user input.
       */
      boolean programmatic;
      boolean initialWindowKeep;
      /**
       * Time of the last ACTION_UP on the frame, used to detect a double tap.
       */
      long surfaceTap;
      /**
       * Stage label in Spanish, updated as selection, URL, engine, surface and playback progress.
       */
      String phase = "selección";
      /**
       * Starts at -1 so the first positive input token counts as new.
       */
      long lastInput = -1L;
      /**
       * 16:9 placeholder until VLC reports the real video layout.
       */
      int videoW = 16;
      int videoH = 9;
      /**
       * Window size last sent to VLC through setWindowSize. It is reset to 0 when a new player
       * arrives so the next fit pushes the size again.
       */
      int outW;
      int outH;
      /**
       * Inputs of the last fit pass; fit returns early when none of them changed.
       */
      private int fitW;
      private int fitH;
      private int fitVideoW;
      private int fitVideoH;
      private boolean fitFull;
      private Object fitPlayer;

      /**
       * Must run on the main thread after the content view exists, since it adds views to the
       * content root.
       */
      Session(Activity activity) {
         this.activity = activity;
         // 16908290 is android.R.id.content, the activity's content FrameLayout.
         this.root = (FrameLayout)this.activity.findViewById(16908290);
         this.anchor = this.activity.findViewById(Mini101.id(this.activity, "ott_preview"));
         this.frame = new FrameLayout(this.activity);
         // Black background, with clipping so a surface scaled larger than the frame cannot draw
         // outside the preview area.
         this.frame.setBackgroundColor(-16777216);
         this.frame.setClipChildren(true);
         this.frame.setClipToPadding(true);
         this.frame.setTag("ott101_video");
         this.texture = new SurfaceView(this.activity);
         Surface229.created();
         this.texture.setFocusable(false);
         // Starts at MATCH_PARENT and centred; fit then resizes the surface to the video's aspect.
         this.frame.addView(this.texture, new FrameLayout.LayoutParams(-1, -1, 17));
         this.status = new TextView(this.activity);
         this.status.setTextColor(-1);
         this.status.setTextSize(16.0F);
         this.status.setGravity(17);
         this.status.setBackgroundColor(-16777216);
         // Added after the surface so it covers the video in black until the first video layout
         // hides it.
         this.frame.addView(this.status, new FrameLayout.LayoutParams(-1, -1));
         // Added at 1×1 and GONE; layout() gives it the anchor's position and size once a channel
         // loads.
         this.root.addView(this.frame, new FrameLayout.LayoutParams(1, 1));
         this.frame.setVisibility(8);
         // Remembers whether FLAG_KEEP_SCREEN_ON (128) was already set, so close only clears a
         // flag the session added itself.
         this.initialWindowKeep = (this.activity.getWindow().getAttributes().flags & 128) != 0;
         // Every layout pass of the root re-runs layout(), keeping the frame over the anchor as
         // the menu scrolls or resizes.
         this.root.getViewTreeObserver().addOnGlobalLayoutListener(this);
         MiniInput103.bind(this.activity);
         // Two ACTION_UPs less than 420 ms apart expand the small window; for example, ups at 1000
         // and 1300 ms differ by 300 and expand. In fullscreen a tap only updates the timestamp,
         // and every touch is consumed.
         this.frame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               if(event.getAction() == 1) {
                  long currentTime = SystemClock.uptimeMillis();
                  if(!Session.this.flow.full && currentTime - Session.this.surfaceTap < 420L) {
                     Session.this.expand(true);
                  }

                  Session.this.surfaceTap = currentTime;
               }

               return true;
            }
         });
         MiniControls120.bind(this);
      }

      boolean select(Object bean) {
         int selected = ChannelTools.chid(bean);
         // A positive token that differs from the last one counts as new remote input. For
         // example, last 5 and now 6 is new, while 6 again is not.
         long generation = MiniInput103.token(this.activity);
         boolean newRemote = generation > 0L && generation != this.lastInput;
         this.lastInput = generation;
         // Only a user's new remote input is reported as such; reopens started by the session
         // itself are not.
         this.recovery.select(selected, newRemote && !this.programmatic);
         // The force argument is true for programmatic reopens and for reselecting the current
         // channel after a failure, so retries are not held back. The event names mark action 3 as
         // expand, 1 as resolve, and anything else as hold.
         int action = this.flow.select(selected, SystemClock.uptimeMillis(), this.forcing || this.programmatic || this.failed && selected == this.flow.current, newRemote);
         Health.event(action == 3?"MINI_INPUT_EXPAND":(action == 1?"MINI_INPUT_RESOLVE":"MINI_INPUT_HOLD"));
         this.programmatic = false;
         this.forcing = false;
         // Action 1 starts a fresh resolution: pending resolver work is cancelled, the queue is
         // cleared and the old player is released after the ticket bump.
         if(action == 1) {
            MiniControls120.changed(this);
            MiniResolver116.cancel(this.activity);
            this.queuedBean = null;
            this.failed = false;
            this.phase = "enlace";
            this.bean = bean;
            MiniNow106.channel(this.activity, bean);
            this.cursor = Cursor.capture(this.activity, bean);
            // The ticket is bumped before release, so late events from the old player fail alive()
            // and are ignored.
            final int turn = ++this.ticket;
            this.release();
            this.videoReady = false;
            this.texture.setAlpha(1.0F);
            this.status.setText("Cargando canal…");
            this.status.setVisibility(0);
            this.frame.setVisibility(0);
            this.layout();
            // 60 ms later, if the URL is still pending and the window is small, the host is
            // returned to its menu.
            Mini101.mainHandler.postDelayed(new Runnable() {
               public void run() {
                  if(Session.this.alive(turn) && Session.this.flow.resolving && !Session.this.flow.full) {
                     Session.this.showMenuOnly();
                  }

               }
            }, 60L);
            // If no URL arrives within 12 s, resolving ends and either the queued channel is
            // opened or recovery starts.
            Mini101.mainHandler.postDelayed(new Runnable() {
               public void run() {
                  if(Session.this.alive(turn) && Session.this.flow.resolving) {
                     Session.this.flow.resolved();
                     Session.this.restoreMenu();
                     if(Session.this.queuedBean != null) {
                        Session.this.drain();
                     } else {
                        Session.this.recover("No se ha recibido la emisión.");
                     }

                  }
               }
            }, 12000L);
            // false tells the caller that a resolution has started.
            return false;
         } else {
            // A held selection is kept only if the flow actually queued it; otherwise any earlier
            // queued bean is dropped.
            if(this.flow.queued >= 0) {
               this.queuedBean = bean;
            } else {
               this.queuedBean = null;
            }

            if(action == 3) {
               this.expand(true);
            }

            return true;
         }
      }

      /**
       * Reflectively puts the host back on its menu. getField("t1").setBoolean(null, …) only works
       * if t1 is a public static boolean. Any exception stops the remaining steps silently.
       */
      void showMenuOnly() {
         try {
            this.activity.getClass().getField("t1").setBoolean(null, false);
            Mini101.call(this.activity, "e0", new Class[]{Boolean.TYPE}, new Object[]{Boolean.TRUE});
            View playLayout = this.activity.findViewById(R.id.play_layout);
            if(playLayout != null) {
               playLayout.setVisibility(8);
            }

            View menu = this.activity.findViewById(R.id.main_vp);
            if(menu != null) {
               menu.setVisibility(0);
            }

            Bridge.quietInput(this.activity, false);
         } catch (Exception ignored) {
            ;
         }

      }

      /**
       * Like showMenuOnly, but first calls the host's "r", then restores the return position and
       * the saved cursor. A failure is recorded as an event rather than thrown.
       */
      void restoreMenu() {
         try {
            Mini101.call(this.activity, "r");
            this.activity.getClass().getField("t1").setBoolean(null, false);
            Mini101.call(this.activity, "e0", new Class[]{Boolean.TYPE}, new Object[]{Boolean.TRUE});
            Bridge.quietInput(this.activity, false);
            ReturnPosition.arrived(this.activity);
            if(this.cursor != null) {
               this.cursor.restore(this.activity);
            }
         } catch (Exception ignored) {
            Health.event("MINI_MENU_RESTORE_FAILED");
         }

      }

      /**
       * The menu is restored and the ticket bumped first, which invalidates the 12 s resolve
       * timeout for the previous turn.
       */
      void accept(final String value) {
         this.restoreMenu();
         final int turn = ++this.ticket;
         this.flow.resolved();
         if(this.flow.full) {
            this.frame.requestFocus();
         }

         // If a different channel was queued while this URL was resolving, the URL is discarded
         // and the queued channel is opened instead.
         if(this.queuedBean != null && ChannelTools.chid(this.queuedBean) != this.flow.current) {
            this.drain();
         } else {
            this.queuedBean = null;
            // A null or empty URL skips VLC and shows the unavailable message.
            if(value != null && value.length() != 0) {
               this.phase = "preparación VLC";
               Health.event("MINI_URL_READY");
               this.status.setText("Conectando VLC…");
               this.status.setVisibility(0);
               this.frame.setVisibility(0);
               // FLAG_KEEP_SCREEN_ON stops the screen from sleeping during playback; close clears
               // it again unless it was set beforehand.
               this.activity.getWindow().addFlags(128);
               this.layout();
               Health.event("MINI_CONNECT");
               Mini101.workers.execute(new Runnable() {
                  public void run() {
                     Object player = null;
                     Object engine = null;
                     Object media = null;

                     try {
                        // Re-checked on the worker, because a newer selection may have arrived
                        // while the task waited in the pool.
                        if(!Session.this.alive(turn)) {
                           return;
                        }

                        Bridge.load();
                        Class libInterface = Class.forName("org.videolan.libvlc.LibVLC");
                        Class interfaceType = Class.forName("org.videolan.libvlc.interfaces.ILibVLC");
                        Class playerType = Class.forName("org.videolan.libvlc.MediaPlayer");
                        Class mediaType = Class.forName("org.videolan.libvlc.Media");
                        // The classes are loaded by name and built through constructors, so libVLC
                        // is only reached through reflection. The engine is built with
                        // MiniVlc104's option list on the application context.
                        engine = libInterface.getConstructor(new Class[]{Context.class, List.class}).newInstance(new Object[]{Session.this.activity.getApplicationContext(), MiniVlc104.options()});
                        player = playerType.getConstructor(new Class[]{interfaceType}).newInstance(new Object[]{engine});
                        media = mediaType.getConstructor(new Class[]{interfaceType, Uri.class}).newInstance(new Object[]{engine, Uri.parse(value)});
                        // In libVLC's Media API the two flags are enabled and force: hardware
                        // decoding is allowed but not forced.
                        Mini101.call(media, "setHWDecoderEnabled", new Class[]{Boolean.TYPE, Boolean.TYPE}, new Object[]{Boolean.TRUE, Boolean.FALSE});
                        // 1500 ms network caching, passed through LiveTv219.networkOption first.
                        Mini101.call(media, "addOption", new Class[]{String.class}, new Object[]{LiveTv219.networkOption(":network-caching=1500")});

                        try {
                           // An optional user agent read from HttpConfig.headerValue; any lookup
                           // failure just leaves the option out.
                           Object userAgent = Class.forName("org.welbenix.android.HttpConfig").getField("headerValue").get((Object)null);
                           if(userAgent instanceof String) {
                              Mini101.call(media, "addOption", new Class[]{String.class}, new Object[]{":http-user-agent=" + userAgent});
                           }
                        } catch (Exception ignored) {
                           ;
                        }

                        // After setMedia, this code's Media reference is released and nulled so
                        // the finally block does not release it a second time.
                        Mini101.call(player, "setMedia", new Class[]{Class.forName("org.videolan.libvlc.interfaces.IMedia")}, new Object[]{media});
                        Mini101.call(media, "release");
                        media = null;
                        final Object readyPlayer = player;
                        final Object readyEngine = engine;
                        // The main thread either adopts the new objects or, if the turn went stale
                        // meanwhile, disposes them so they are not leaked.
                        Mini101.mainHandler.post(new Runnable() {
                           public void run() {
                              if(!Session.this.alive(turn)) {
                                 Mini101.dispose(readyPlayer, readyEngine);
                              } else {
                                 Session.this.phase = "superficie";
                                 Health.event("MINI_ENGINE_READY");
                                 Session.this.player = readyPlayer;
                                 Session.this.engine = readyEngine;
                                 // Zeroing the last sent size forces the next fit to pass the
                                 // window size to the new player.
                                 Session.this.outW = 0;
                                 Session.this.outH = 0;
                                 Session.this.attach(turn);
                                 MiniControls120.ready(Session.this);
                              }
                           }
                        });
                     } catch (Throwable failure) {
                        final String error = MiniVlc104.errorCode(failure);
                        Health.event("MINI_INIT_" + error);
                        final Object oldPlayer = player;
                        final Object oldEngine = engine;
                        Mini101.mainHandler.post(new Runnable() {
                           public void run() {
                              Mini101.dispose(oldPlayer, oldEngine);
                              if(Session.this.alive(turn)) {
                                 Session.this.ticket++;
                                 Session.this.fail("No se pudo iniciar VLC · " + error + ". Elige otro canal o vuelve a seleccionarlo.");
                              }

                           }
                        });
                     } finally {
                        // Releases the Media only when an exception came before the handoff; on
                        // success it was already released and nulled.
                        if(media != null) {
                           try {
                              Mini101.call(media, "release");
                           } catch (Exception ignored) {
                              ;
                           }
                        }

                     }

                  }
               });
               // A watchdog that recovers if no video layout has arrived 15 s after the URL was
               // accepted.
               Mini101.mainHandler.postDelayed(new Runnable() {
                  public void run() {
                     if(Session.this.alive(turn) && !Session.this.videoReady) {
                        Session.this.recover("La imagen no ha respondido a tiempo.");
                     }

                  }
               }, 15000L);
            } else {
               this.fail("Este canal no está disponible.");
            }

         }
      }

      /**
       * False once the session is closed, replaced as the static session, its activity is
       * finishing, or a newer turn started.
       */
      boolean alive(int turn) {
         return !this.closed && Mini101.session == this && !this.activity.isFinishing() && this.ticket == turn;
      }

      /**
       * Needs a SurfaceView with a nonzero size. Until it has one it retries every 30 ms, stopping
       * only when the turn is no longer alive.
       */
      void attach(final int turn) {
         if(this.alive(turn) && this.player != null) {
            if(this.texture.getWidth() >= 1 && this.texture.getHeight() >= 1) {
               try {
                  Class listenerType = Class.forName("org.videolan.libvlc.MediaPlayer$EventListener");
                  // The listener interface is only known by name, so a dynamic Proxy implements
                  // it.
                  Object vlcDepth = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class[]{listenerType}, new InvocationHandler() {
                     public Object invoke(Object proxy, Method method, Object[] args) {
                        if(method.getDeclaringClass() == Object.class) {
                           return Session.this.objectMethod(proxy, method, args);
                        } else {
                           if(args != null && args.length > 0) {
                              try {
                                 Object event = args[0];
                                 // Diagnostics and Video231 see every player event on libVLC's own
                                 // thread before any filtering.
                                 Diagnostic230.event(Session.this, event);
                                 Video231.event(Session.this, turn, event);
                                 // In libVLC's MediaPlayer.Event numbering, 260 is Playing, 265
                                 // EndReached and 266 EncounteredError. Only these are posted to
                                 // the main thread; errors and end of stream both trigger
                                 // recovery.
                                 final int eventType = ((Number)Mini101.field(event, "type")).intValue();
                                 if(eventType == 260 || eventType == 266 || eventType == 265) {
                                    Mini101.mainHandler.post(new Runnable() {
                                       public void run() {
                                          if(Session.this.alive(turn)) {
                                             if(eventType == 260) {
                                                Session.this.phase = "reproducción";
                                                Health.event("MINI_PLAYING");
                                                Session.this.recovery.playing(SystemClock.elapsedRealtime());
                                             } else if(eventType == 266 || eventType == 265) {
                                                Session.this.recover("La emisión se ha interrumpido.");
                                             }

                                          }
                                       }
                                    });
                                 }
                              } catch (Exception ignored) {
                                 ;
                              }
                           }

                           return null;
                        }
                     }
                  });
                  // Order matters: the listener is set, then the view, then views are attached
                  // with the layout listener, and only then does play start.
                  Mini101.call(this.player, "setEventListener", new Class[]{listenerType}, new Object[]{vlcDepth});
                  Object vlcDepth1 = Mini101.call(this.player, "getVLCVout");
                  Mini101.call(vlcDepth1, "setVideoView", new Class[]{SurfaceView.class}, new Object[]{this.texture});
                  Class layout = Class.forName("org.videolan.libvlc.interfaces.IVLCVout$OnNewVideoLayoutListener");
                  // libVLC calls onNewVideoLayout with seven arguments: vout, width, height,
                  // visibleWidth, visibleHeight, sarNum, sarDen. The visible size at indices 3 and
                  // 4 is used.
                  Object chid = Proxy.newProxyInstance(layout.getClassLoader(), new Class[]{layout}, new InvocationHandler() {
                     public Object invoke(Object proxy, Method method, Object[] args) {
                        if(method.getDeclaringClass() == Object.class) {
                           return Session.this.objectMethod(proxy, method, args);
                        } else {
                           if(args != null && args.length == 7) {
                              final int w = ((Number)args[3]).intValue();
                              final int h = ((Number)args[4]).intValue();
                              final int sarNum = ((Number)args[5]).intValue();
                              final int sarDen = ((Number)args[6]).intValue();
                              Mini101.mainHandler.post(new Runnable() {
                                 public void run() {
                                    // For example, a visible size of 720×576 with SAR 16/15 gives
                                    // videoW 768 and videoH 576, while sarDen 0 keeps 720. Layouts
                                    // with zero width or height are ignored.
                                    if(Session.this.alive(turn) && w > 0 && h > 0) {
                                       // Apply the sample aspect ratio to the reported width.
                                       Session.this.videoW = sarDen > 0?(int)Math.max(1.0D, (double)w * (double)Math.max(1, sarNum) / (double)sarDen):w;
                                       Session.this.videoH = h;
                                       // The surface is refitted first; the first layout then
                                       // marks the video ready, hides the status text and tells
                                       // LiveTv219 playback started.
                                       Session.this.fit();
                                       (new Runnable() {
                                          public void run() {
                                             if(Session.this.alive(turn) && !Session.this.videoReady) {
                                                Session.this.videoReady = true;
                                                LiveTv219.playing(Session.this);
                                                Session.this.phase = "imagen";
                                                Session.this.status.setVisibility(8);
                                                Surface229.video(Session.this.flow.full);
                                                Health.event("MINI_VIDEO_LAYOUT_READY");
                                             }

                                          }
                                       }).run();
                                    }

                                 }
                              });
                           }

                           return null;
                        }
                     }
                  });
                  // Attaching views makes libVLC start sending the layout callbacks handled above.
                  Mini101.call(vlcDepth1, "attachViews", new Class[]{layout}, new Object[]{chid});
                  Health.event(Surface229.available(this.texture)?"MINI_SURFACE_AVAILABLE":"MINI_SURFACE_WAIT");
                  // A null aspect ratio and scale 0 leave scaling to libVLC's best fit within the
                  // window size that fit sends.
                  Mini101.call(this.player, "setAspectRatio", new Class[]{String.class}, new Object[]{null});
                  Mini101.call(this.player, "setScale", new Class[]{Float.TYPE}, new Object[]{Float.valueOf(0.0F)});
                  this.fit();
                  this.phase = Surface229.available(this.texture)?"arranque VLC":"espera de superficie";
                  Health.event("MINI_PLAY_REQUEST");
                  Mini101.call(this.player, "play");
               } catch (Exception failure) {
                  ++this.ticket;
                  this.release();
                  this.fail("No se pudo conectar la imagen. Reintenta o cambia de canal.");
               }
            } else {
               // The surface has no size yet; attach retries on the view's own message queue.
               this.phase = "tamaño de superficie";
               this.texture.postDelayed(new Runnable() {
                  public void run() {
                     Session.this.attach(turn);
                  }
               }, 30L);
            }

         }
      }

      // Answers the java.lang.Object methods of the listener proxies.
      Object objectMethod(Object proxy, Method method, Object[] args) {
         // hashCode and equals use identity on the proxy; toString and any other Object method get
         // a fixed label.
         return method.getName().equals("hashCode")?Integer.valueOf(System.identityHashCode(proxy)):(method.getName().equals("equals")?Boolean.valueOf(args != null && proxy == args[0]):"OTT Mini listener");
      }

      /**
       * Reopens the queued channel through the host unless it is already current. programmatic
       * marks the resulting select as not user input.
       */
      void drain() {
         Object next = this.queuedBean;
         this.queuedBean = null;
         if(next != null && ChannelTools.chid(next) != this.flow.current) {
            this.programmatic = true;
            ChannelTools.open(this.activity, next);
         }

      }

      /**
       * Leaving fullscreen while the anchor is hidden shows the menu first so the small frame has
       * somewhere to sit. Focus goes to the frame in fullscreen, and back to the saved cursor when
       * the window shrinks.
       */
      void expand(boolean full) {
         this.flow.full = full;
         Surface229.mode(full);
         if(!full && this.anchor != null && !this.anchor.isShown()) {
            this.showMenuOnly();
         }

         this.frame.setFocusable(full);
         this.frame.setFocusableInTouchMode(full);
         this.layout();
         if(full) {
            this.frame.requestFocus();
         } else if(this.cursor != null) {
            this.cursor.restore(this.activity);
            LiveTv219.returned(this.activity);
         }

         Health.event(full?"MINI_EXPAND":"MINI_REDUCE");
         MiniControls120.expanded(this);
      }

      /**
       * Does nothing when closed or paused by the controls. Otherwise it ends any pending
       * resolution, starts a new turn, releases the player and asks recovery for a delay. A
       * negative delay, or no channel to reopen, ends in a final failure.
       */
      void recover(String reason) {
         if(!this.closed) {
            if(!MiniControls120.paused(this)) {
               if(this.flow.resolving) {
                  this.flow.resolved();
               }

               MiniResolver116.cancel(this.activity);
               final int turn = ++this.ticket;
               this.release();
               this.videoReady = false;
               long delay = this.recovery.failed(SystemClock.elapsedRealtime());
               // A reconnect reopens the same channel after the delay, and the failed flag makes
               // select force the retry.
               if(delay >= 0L && this.bean != null) {
                  this.failed = true;
                  this.status.setText("Reconectando la emisión… (" + this.recovery.attempts + "/3)");
                  this.status.setVisibility(0);
                  Health.event("MINI_RECONNECT_" + this.recovery.attempts);
                  Mini101.mainHandler.postDelayed(new Runnable() {
                     public void run() {
                        // Skipped if a user selection has already started a new resolution during
                        // the delay.
                        if(Session.this.alive(turn) && !Session.this.flow.resolving) {
                           Session.this.programmatic = true;

                           try {
                              // A false return from ChannelTools.open means no new link was
                              // requested, so the retry ends in a failure message.
                              if(!ChannelTools.open(Session.this.activity, Session.this.bean)) {
                                 Session.this.programmatic = false;
                                 Session.this.fail("No se pudo solicitar un nuevo enlace. Selecciona el canal para reintentar.");
                              }
                           } catch (Exception failure) {
                              Session.this.programmatic = false;
                              Session.this.fail("No se pudo recuperar el canal. Selecciona otro o vuelve a intentarlo.");
                           }

                        }
                     }
                  }, delay);
               } else {
                  this.fail(reason + " No se pudo recuperar tras dos intentos. Selecciona el canal para reintentar o elige otro.");
               }

            }
         }
      }

      /**
       * Only shows text over the frame; the caller must already have released the player. failed
       * lets reselecting the same channel force a retry.
       */
      void fail(String text) {
         this.failed = true;
         this.status.setText(text);
         this.status.setVisibility(0);
         Health.event("MINI_FAILED");
      }

      /**
       * Fullscreen fills the root. Otherwise the frame copies the anchor's position relative to
       * the root; for example, an anchor at (300,200) on screen with the root at (0,48) gives
       * margins 300 and 152. If the anchor is hidden the session closes, unless a URL is still
       * pending.
       */
      void layout() {
         if(!this.closed) {
            int x = 0;
            int y = 0;
            int width;
            int height;
            if(this.flow.full) {
               width = this.root.getWidth();
               height = this.root.getHeight();
            } else {
               if(this.anchor == null || !this.anchor.isShown()) {
                  if(!this.flow.resolving) {
                     Mini101.close(this.activity);
                  }

                  return;
               }

               int[] anchorLocation = new int[2];
               int[] rootLocation = new int[2];
               this.anchor.getLocationOnScreen(anchorLocation);
               this.root.getLocationOnScreen(rootLocation);
               x = anchorLocation[0] - rootLocation[0];
               y = anchorLocation[1] - rootLocation[1];
               width = this.anchor.getWidth();
               height = this.anchor.getHeight();
            }

            // A zero size is skipped. Layout params are only rewritten when they change, because
            // setLayoutParams triggers another layout pass that calls back into layout.
            if(width >= 1 && height >= 1) {
               FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)this.frame.getLayoutParams();
               if(frameParams.width != width || frameParams.height != height || frameParams.leftMargin != x || frameParams.topMargin != y) {
                  frameParams.width = width;
                  frameParams.height = height;
                  frameParams.leftMargin = x;
                  frameParams.topMargin = y;
                  frameParams.gravity = 51;
                  this.frame.setLayoutParams(frameParams);
               }

               this.fit();
            }

         }
      }

      /**
       * Sizes the surface to the video's aspect inside the frame and tells VLC the output window
       * size. It bails out while the frame has no size, and again when nothing relevant has
       * changed.
       */
      void fit() {
         int width = this.frame.getWidth();
         int height = this.frame.getHeight();
         if(width >= 1) {
            if(height < 1) {
               return;
            }

            // Nothing changed since the last pass.
            if(width == this.fitW && height == this.fitH && this.videoW == this.fitVideoW && this.videoH == this.fitVideoH && this.flow.full == this.fitFull && this.player == this.fitPlayer) {
               return;
            }

            int[] surfaceSize;
            if(this.flow.full) {
               // MiniControls120.fit returns the surface size as {width, height}.
               surfaceSize = MiniControls120.fit(width, height, this.videoW, this.videoH);
            } else {
               surfaceSize = MiniControls120.fit(width, height, this.videoW, this.videoH);
            }

            int surfaceWidth = surfaceSize[0];
            int surfaceHeight = surfaceSize[1];
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.texture.getLayoutParams();
            // The surface size is kept at 1 or more so the SurfaceView never collapses to zero.
            if(params.width != surfaceWidth || params.height != surfaceHeight) {
               params.width = Math.max(1, surfaceWidth);
               params.height = Math.max(1, surfaceHeight);
               params.gravity = 17;
               this.texture.setLayoutParams(params);
            }

            // In the small window VLC renders at the surface size; in fullscreen it gets the whole
            // frame.
            if(!this.flow.full) {
               width = surfaceWidth;
            }

            if(!this.flow.full) {
               height = surfaceHeight;
            }

            // Only called when a player exists and the size changed. On success it returns before
            // the cache below is stored.
            if(this.player != null && (this.outW != width || this.outH != height)) {
               try {
                  Mini101.call(Mini101.call(this.player, "getVLCVout"), "setWindowSize", new Class[]{Integer.TYPE, Integer.TYPE}, new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
                  this.outW = width;
                  this.outH = height;
                  return;
               } catch (Exception ignored) {
                  ;
               }
            }
         }

         // Stores this pass's inputs for the early-return check above.
         this.fitW = this.frame.getWidth();
         this.fitH = this.frame.getHeight();
         this.fitVideoW = this.videoW;
         this.fitVideoH = this.videoH;
         this.fitFull = this.flow.full;
         this.fitPlayer = this.player;
      }

      /**
       * Runs on every layout pass of the content root.
       */
      public void onGlobalLayout() {
         if(!this.closed) {
            this.layout();
         }

      }

      /**
       * The fields are cleared before dispose so nothing on the main thread uses objects that are
       * being torn down.
       */
      void release() {
         final Object oldPlayer = this.player;
         final Object oldEngine = this.engine;
         this.engine = null;
         this.player = null;
         Mini101.dispose(oldPlayer, oldEngine);
      }

      /**
       * Diagnostics are captured before teardown. closed and the ticket change before release, so
       * callbacks already in flight stop acting.
       */
      void close() {
         Diagnostic230.capture(this);
         MiniControls120.closed(this);
         MiniResolver116.cancel(this.activity);
         MiniInput103.clear(this.activity);
         this.closed = true;
         ++this.ticket;
         this.flow.stop();
         this.release();
         // The observer may have been replaced since registration, so the listener is only removed
         // from one that is still alive.
         if(this.root.getViewTreeObserver().isAlive()) {
            this.root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         this.root.removeView(this.frame);
         // Clears FLAG_KEEP_SCREEN_ON only if the window did not have it when the session started.
         if(!this.initialWindowKeep) {
            this.activity.getWindow().clearFlags(128);
         }

      }
   }
}
