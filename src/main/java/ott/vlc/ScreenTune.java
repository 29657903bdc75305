/*
 * Fits the app's screens to a TV safe area by scaling and shifting key views and resizing text,
 * using two margins and a text percentage stored in private shared preferences. attach registers
 * one set of lifecycle callbacks, then gives each activity a Controller that listens to global
 * layout and reapplies its settings on every pass. font is the sizing rule that Controller applies
 * to each TextView. choose opens a three-slider dialog that previews changes live through the
 * controller, then saves them, resets them to defaults or restores the old settings on cancel. The
 * static factor is the current text multiplier, shared by the controllers, font and dialogScale.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

public final class ScreenTune {
    static final String PREFS = "ott_tv_display";
    /**
     * Written by every Controller constructor and by set, so the most recently built or updated
     * controller decides the multiplier for all callers.
     */
    static volatile float factor = 1.0f;
    /**
     * Static, so the lifecycle callbacks are registered at most once per process.
     */
    static boolean callbacks;
    /**
     * Keys are weak so destroyed activities can be collected; the Controller stays reachable
     * through the layout listener it adds in attach.
     */
    static final WeakHashMap<Activity, WeakReference<Controller>> controls = new WeakHashMap<>();

    /**
     * Resolves a view id by name at runtime in the view's own package; returns 0 when no id has
     * that name.
     */
    static int id(View view, String name) {
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

    /**
     * With nothing saved this gives margins of 0 and text at 100.
     */
    static ScreenConfig read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new ScreenConfig(preferences.getInt("horizontal", 0),
                preferences.getInt("vertical", 0),
                preferences.getInt("text", 100));
    }

    public static float dialogScale() {
        return factor;
    }

    /**
     * Starts from base times factor, then shrinks the size to fit the view's width and then its
     * fixed height, never going below 70 % of base on either shrink and never below 6 px overall.
     * For example, with base 20 and factor 1.2 the start is 24; if the text measures 300 px in 200
     * px of room it becomes 24 * 200 / 300 = 16, which is above the 14 floor.
     */
    public static float font(TextView view, float base) {
        float current = base * factor;
        if (view instanceof EditText) return current;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Room for text is the view's width minus its compound padding, which includes any
        // drawables.
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // A wrap_content view's width follows its own text, so the room is taken from its left
        // edge to the parent's right padding instead.
        if (params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            width = parent.getWidth() - view.getLeft() - parent.getPaddingRight()
                    - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        }
        if (width > 0 && view.getMaxLines() == 1 && view.getText() != null) {
            TextPaint paint = new TextPaint(view.getPaint());
            paint.setTextSize(current);
            String text = view.getText().toString();
            // Single-line text of 256 characters or more skips width fitting.
            if (text.length() < 256) {
                float raw = paint.measureText(text);
                if (raw > width && raw > 0f)
                    current = Math.max(base * 0.7f, current * width / raw);
            }
        }
        // Height fitting applies only when the params give a fixed positive height and the view
        // has already been measured.
        if (params != null && params.height > 0 && view.getHeight() > 0) {
            float available = view.getHeight() - view.getCompoundPaddingTop()
                    - view.getCompoundPaddingBottom();
            TextPaint paint = new TextPaint(view.getPaint());
            paint.setTextSize(current);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // For one line the needed height is ascent to descent; ascent is negative, so the
            // difference is positive.
            float needed = metrics.descent - metrics.ascent;
            // For several lines the text is laid out at the available width, and the bottom of the
            // last line that maxLines allows to show is the needed height.
            if (view.getMaxLines() > 1 && width > 0 && view.getText() != null) {
                StaticLayout layout = new StaticLayout(view.getText(), paint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                int lines = Math.min(view.getMaxLines(), layout.getLineCount());
                if (lines > 0) needed = layout.getLineBottom(lines - 1);
            }
            // For example, with 40 px available, 50 px needed and a current size of 20, the size
            // becomes 16, unless that is below 70 % of base.
            if (needed > available && available > 0)
                current = Math.max(base * 0.7f, current * available / needed);
        }
        return Math.max(6f, current);
    }

    /**
     * Registers the lifecycle callbacks on the first call, then creates one Controller for the
     * activity unless it already has an entry.
     */
    public static void attach(final Activity activity) {
        if (!callbacks) {
            callbacks = true;
            ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        public void onActivityCreated(Activity created, Bundle state) {
                            // Matches by class name, so later instances of that activity are
                            // attached automatically when they are created.
                            if (created.getClass().getName().equals("ott.vlc.PlayerActivity"))
                                attach(created);
                        }

                        // Drops the entry and removes the layout listener so the destroyed
                        // activity's view tree no longer calls apply.
                        public void onActivityDestroyed(Activity destroyed) {
                            WeakReference<Controller> old = controls.remove(destroyed);
                            Controller controller = old == null ? null : old.get();
                            if (controller != null) controller.detach();
                        }

                        public void onActivityPaused(Activity paused) {
                        }

                        public void onActivityResumed(Activity resumed) {
                        }

                        public void onActivitySaveInstanceState(Activity stateActivity, Bundle state) {
                        }

                        public void onActivityStarted(Activity started) {
                        }

                        public void onActivityStopped(Activity stopped) {
                        }
                    });
        }
        // A second attach for the same activity is ignored.
        if (controls.containsKey(activity)) return;
        Controller controller = new Controller(activity);
        controls.put(activity, new WeakReference<>(controller));
        controller.attach();
    }

    /**
     * Runs three other binders, then wires the view tagged ott_screen_settings, if the layout has
     * one: a click opens choose, and D-pad left moves focus to the rb_setting view.
     */
    public static void bind(View view) {
        SupportActivity.bind(view);
        Folders.bind(view);
        FolderOrder.bind(view);
        View button = view.findViewWithTag("ott_screen_settings");
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View source) {
                    Context context = source.getContext();
                    // The view's context can be a wrapper around the activity, so the wrapper
                    // chain is unwrapped; if no Activity is found the click does nothing.
                    while (context instanceof ContextWrapper && !(context instanceof Activity))
                        context = ((ContextWrapper) context).getBaseContext();
                    if (context instanceof Activity) choose((Activity) context);
                }
            });
        }
        if (button != null) button.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View source, int keyCode, KeyEvent event) {
                // D-pad left is consumed on both down and up, but focus moves only on down, so one
                // press moves it once; other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        View tab = source.getRootView().findViewById(R.id.rb_setting);
                        if (tab != null) tab.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the activity's live controller, attaching one if needed; the result can still be
     * null, in which case choose does nothing.
     */
    static Controller controller(Activity activity) {
        WeakReference<Controller> reference = controls.get(activity);
        Controller controller = reference == null ? null : reference.get();
        if (controller != null) return controller;
        attach(activity);
        reference = controls.get(activity);
        return reference == null ? null : reference.get();
    }

    static void choose(final Activity activity) {
        final Controller controller = controller(activity);
        if (controller == null) return;
        // Holds horizontal, vertical and text in that order; arrays let the anonymous listeners
        // below write the values.
        final int[] values = new int[3];
        final ScreenConfig old = read(activity);
        final Panels panels = new Panels(activity, "Ajustar pantalla de TV",
                "Vista previa: usa ← y → para cambiar cada valor. OK pasa al siguiente ajuste.");
        values[0] = old.horizontal;
        values[1] = old.vertical;
        values[2] = old.text;
        final SeekBar[] bars = new SeekBar[3];
        final TextView[] labels = new TextView[3];
        final TextView preview = new TextView(activity);
        Language.set(preview, "Vista previa · Canales y menús");
        preview.setTextColor(0xffe7bd69);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(0, 8, 0, 8);
        panels.body.addView(preview, new LinearLayout.LayoutParams(-1, -2));
        // A one-element holder, so key listeners made before the save button exists can move focus
        // to it later.
        final Button[] saveButton = new Button[1];
        // Pushes the candidate to the controller for a live preview without storing it, then
        // refreshes the three labels and the preview's size, 17 scaled by the candidate's font
        // value.
        final Runnable applyPreview = new Runnable() {
            @Override
            public void run() {
                ScreenConfig candidate = new ScreenConfig(values[0], values[1], values[2]);
                controller.set(candidate);
                Language.set(labels[0], "Margen horizontal: " + values[0] + " % por lado");
                Language.set(labels[1], "Margen vertical: " + values[1] + " % por lado");
                Language.set(labels[2], "Tamaño del texto: " + values[2] + " %");
                preview.setTextSize(candidate.font() * 17f);
            }
        };
        for (int index = 0; index < 3; index++) {
            final int parameter = index;
            TextView label = new TextView(activity);
            label.setTextColor(0xffe7dfd0);
            label.setTextSize(14);
            label.setPadding(0, 8, 0, 0);
            labels[index] = label;
            panels.body.addView(label, new LinearLayout.LayoutParams(-1, -2));
            SeekBar bar = new SeekBar(activity);
            bars[index] = bar;
            // Nine steps, 0 to 8: margins run 0 to 8, and text runs 80 to 120, since 80 + 8 * 5 =
            // 120.
            bar.setMax(8);
            bar.setKeyProgressIncrement(1);
            bar.setFocusable(true);
            bar.setFocusableInTouchMode(true);
            // Text size runs from 80 % in steps of 5; margins map to the progress directly.
            bar.setProgress(parameter == 2 ? (old.text - 80) / 5
                    : parameter == 0 ? old.horizontal : old.vertical);
            bar.setPadding(panels.dp(12), 0, panels.dp(12), 0);
            panels.body.addView(bar, new LinearLayout.LayoutParams(-1, panels.dp(38)));
            bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean focused) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(focused ? 0xff352c21 : 0xff191919);
                    drawable.setCornerRadius(panels.dp(8));
                    drawable.setStroke(panels.dp(focused ? 2 : 1),
                            focused ? 0xffe7bd69 : 0xff362d22);
                    view.setBackgroundDrawable(drawable);
                }
            });
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverse of the mapping above: progress 3 gives 3 * 5 + 80 = 95 for text.
                    values[parameter] = parameter == 2 ? progress * 5 + 80 : progress;
                    applyPreview.run();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bar.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View source, int keyCode, KeyEvent event) {
                    // Centre and enter keys move focus to the next slider, or to the save button
                    // after the last one; the down event is consumed too so the slider does not
                    // act on it.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                            && keyCode != KeyEvent.KEYCODE_ENTER
                            && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (parameter < 2) bars[parameter + 1].requestFocus();
                        else if (saveButton[0] != null) saveButton[0].requestFocus();
                    }
                    return true;
                }
            });
        }
        // commit writes synchronously and reports success; if it fails the dialog stays open and
        // shows a message.
        saveButton[0] = panels.add("Guardar ajustes", new Runnable() {
            @Override
            public void run() {
                boolean stored = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt("horizontal", values[0])
                        .putInt("vertical", values[1])
                        .putInt("text", values[2]).commit();
                if (stored) {
                    panels.dialog.dismiss();
                    Toast.makeText(activity, "Ajustes de pantalla guardados", Toast.LENGTH_SHORT).show();
                } else
                    Language.set(panels.status, "No se pudieron guardar los ajustes. Vuelve a intentarlo.");
            }
        });
        // Resets to margins 0 and text 100, which is progress 4; applyPreview is run explicitly so
        // the preview refreshes even when the bars already hold those values.
        panels.add("Restaurar valores originales", new Runnable() {
            @Override
            public void run() {
                values[0] = values[1] = 0;
                values[2] = 100;
                bars[0].setProgress(0);
                bars[1].setProgress(0);
                bars[2].setProgress(4);
                applyPreview.run();
            }
        });
        // The previews already changed the live layout, so cancel hands the old config back to the
        // controller; stored preferences are untouched.
        panels.add("Cancelar", new Runnable() {
            @Override
            public void run() {
                controller.set(old);
                panels.dialog.dismiss();
            }
        });
        // Back or an outside tap cancels the dialog, which reverts the preview in the same way.
        panels.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                controller.set(old);
            }
        });
        panels.show(saveButton[0]);
        panels.dialog.getWindow().setDimAmount(0.25f);
        // The bars got their starting progress before their listeners were set, so the labels stay
        // empty until this first run.
        applyPreview.run();
        bars[0].requestFocus();
    }

    /**
     * base is the unscaled size in pixels; last is the size most recently set by dynamicText and
     * stays NaN until the first pass.
     */
    static final class TextBase {
        float base;
        float last;

        TextBase(float base) {
            this.base = base;
            this.last = Float.NaN;
        }
    }

    /**
     * Keeps one activity's content view scaled, shifted and text-sized by reapplying the config
     * whenever a global layout pass runs.
     */
    static final class Controller implements ViewTreeObserver.OnGlobalLayoutListener {
        final WeakReference<Activity> host;
        final ViewGroup content;
        /**
         * Memoises automaticCheck per view, since that check uses reflection.
         */
        final WeakHashMap<TextView, Boolean> autoCache = new WeakHashMap<>();
        final WeakHashMap<TextView, TextBase> sizes = new WeakHashMap<>();
        ScreenConfig config;
        /**
         * apply changes scale, translation and text size, which can trigger another layout pass;
         * this flag stops apply from running again while it is already running.
         */
        boolean applying;
        /**
         * Starts at 0, so decorate runs on the first pass that sees a width and then again
         * whenever the content width changes.
         */
        int lastWidth;

        Controller(Activity activity) {
            host = new WeakReference<>(activity);
            content = activity.findViewById(android.R.id.content);
            config = read(activity);
            factor = config.font();
        }

        /**
         * The first apply is posted because the content width is still 0 before layout, and apply
         * returns early in that case.
         */
        void attach() {
            content.getViewTreeObserver().addOnGlobalLayoutListener(this);
            content.post(new Runnable() {
                public void run() {
                    apply();
                }
            });
        }

        void detach() {
            // Removing a listener from an observer that is no longer alive throws, so the check
            // comes first.
            if (content.getViewTreeObserver().isAlive())
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        /**
         * Used for previews and reverts: updates the shared factor, asks every TextView to lay out
         * again, and reapplies at once.
         */
        void set(ScreenConfig candidate) {
            config = candidate;
            factor = candidate.font();
            content.requestLayout();
            walkRequest(content);
            apply();
        }

        void walkRequest(View view) {
            if (view instanceof TextView) view.requestLayout();
            if (!(view instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                walkRequest(group.getChildAt(index));
        }

        public void onGlobalLayout() {
            apply();
        }

        /**
         * Sums left offsets up the parent chain until it reaches content, giving the view's x
         * position inside content; top does the same for y.
         */
        float left(View view) {
            float value = 0;
            while (view != content && view.getParent() instanceof View) {
                value += view.getLeft();
                view = (View) view.getParent();
            }
            return value;
        }

        float top(View view) {
            float value = 0;
            while (view != content && view.getParent() instanceof View) {
                value += view.getTop();
                view = (View) view.getParent();
            }
            return value;
        }

        /**
         * Pivots at the top-left corner so scaling keeps that corner in place, and the translation
         * is then worked out from content's size and the view's offset within it.
         */
        void safe(View view) {
            if (view == null) return;
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(config.sx());
            view.setScaleY(config.sy());
            view.setTranslationX(config.tx(content.getWidth(), left(view)));
            view.setTranslationY(config.ty(content.getHeight(), top(view)));
        }

        /**
         * Skips work before the first layout and for a finishing or collected activity. Screens
         * that contain main_vp have their pager, bar, progress bar and watermark view adjusted; a
         * PlayerActivity has its controls and title adjusted. Text resizing runs in both cases.
         */
        void apply() {
            if (applying || content.getWidth() == 0) return;
            Activity activity = host.get();
            if (activity == null || activity.isFinishing()) return;
            applying = true;
            try {
                View mainPager = activity.findViewById(R.id.main_vp);
                View mainBar = activity.findViewById(R.id.main_rb);
                if (mainPager != null) {
                    safe(mainPager);
                    safe(mainBar);
                    safe(activity.findViewById(id(content, "player_process_bar")));
                    safe(content.findViewWithTag("ott_watermark_safe"));
                    if (lastWidth != content.getWidth()) {
                        decorate(activity);
                        lastWidth = content.getWidth();
                    }
                    background(activity);
                } else if (activity instanceof PlayerActivity) {
                    PlayerActivity player = (PlayerActivity) activity;
                    safe(player.controls);
                    safe(player.title);
                }
                dynamicText(content);
            } finally {
                applying = false;
            }
        }

        /**
         * Adds one full-size image as the root's first child, so it sits behind the other
         * children, once any margin is non-zero; the tag check keeps it from being added twice.
         */
        void background(Activity activity) {
            View root = activity.findViewById(id(content, "root"));
            if (!(root instanceof ViewGroup) || root.findViewWithTag("ott_safe_background") != null) return;
            if (config.horizontal == 0 && config.vertical == 0) return;
            ImageView image = new ImageView(activity);
            image.setTag("ott_safe_background");
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(activity.getResources().getIdentifier(
                    "loginsuccess_2", "mipmap", activity.getPackageName()));
            ((ViewGroup) root).addView(image, 0,
                    new ViewGroup.LayoutParams(-1, -1));
        }

        boolean automatic(TextView view) {
            Boolean cached = autoCache.get(view);
            if (cached != null) return cached;
            boolean value = automaticCheck(view);
            autoCache.put(view, value);
            return value;
        }

        // Reflectively checks whether the view's layout params hold an entry whose type() returns 4.
        boolean automaticCheck(TextView view) {
            // Any failure along the reflective path, such as a missing class, method or field or a
            // wrong cast, yields false.
            try {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                Class<?> type = Class.forName("ui.Preconditions$ScaledParams");
                if (params == null || !type.isInstance(params)) return false;
                Object auto = type.getMethod("scaling").invoke(params);
                if (auto == null) return false;
                Object values = auto.getClass().getField("attrs").get(auto);
                for (Object value : (List<?>) values) {
                    int mode = ((Number) value.getClass().getMethod("type").invoke(value)).intValue();
                    if (mode == 4) return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Walks the whole tree and resizes each TextView that is not flagged automatic. The first
         * size seen becomes the base. If the size differs from the last one set here by more than
         * 0.3 px, something else changed it, and that becomes the new base. For example, base 20
         * with factor 1.2 sets 24; if the view is later set to 30, the base becomes 30 and the
         * next size is 36, before any fitting. The 0.3 px tolerance stops small rounding changes
         * from resetting text sizes on every layout pass.
         */
        void dynamicText(View view) {
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (!automatic(text)) {
                    TextBase base = sizes.get(text);
                    float current = text.getTextSize();
                    if (base == null) {
                        base = new TextBase(current);
                        sizes.put(text, base);
                    } else if (!Float.isNaN(base.last) && Math.abs(current - base.last) > 0.3f)
                        base.base = current;
                    float next = font(text, base.base);
                    if (Math.abs(current - next) > 0.3f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, next);
                    base.last = next;
                }
            }
            if (!(view instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                dynamicText(group.getChildAt(index));
        }

        void decorate(final Activity activity) {
            TopNav43.install(activity);
        }
    }
}
