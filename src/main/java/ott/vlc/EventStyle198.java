/*
 * Restyles a card frame whose resolved art, from LiveGuide197.art, is of kind "eventboard" or
 * "participants", and does so at most once per frame. It removes each direct LinearLayout child
 * that contains an image, and collects any ClubBadge147 views found inside. For participant art
 * with exactly two such badges, each badge is moved into a rounded chip added on top of the frame.
 * A Runnable then sizes and places the chips as fractions of the frame's size. The shared applied
 * map records handled frames.
 */
package ott.vlc;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class EventStyle198 {
    // Frames that have already been restyled once.
    static final WeakHashMap<FrameLayout, Boolean> applied = new WeakHashMap<>();

    /**
     * Depth-first, pre-order walk that appends to the caller's list. It matches only when the
     * runtime class name equals ott.vlc.ClubBadge147 exactly, so subclasses and other ImageViews
     * are passed over while their children are still searched.
     */
    static void logos(View view, List<ImageView> logos) {
        if (view instanceof ImageView
                && view.getClass().getName().equals("ott.vlc.ClubBadge147")) {
            logos.add((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                logos(group.getChildAt(index), logos);
            }
        }
    }

    /**
     * Returns true as soon as the view itself, or any descendant, is an ImageView. An empty group
     * or a plain view gives false.
     */
    static boolean pictures(View view) {
        if (view instanceof ImageView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (pictures(group.getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void apply(final FrameLayout frame,
                             final JSONObject row,
                             final boolean hero) {
        // Every exception is swallowed. A failure part way through leaves the frame partly
        // restyled and already marked in applied.
        try {
            JSONObject art = LiveGuide197.art(row, hero);
            boolean eventBoard = "eventboard".equals(art.optString("_artKind197"));
            if (!eventBoard
                    && !"participants".equals(art.optString("_artKind197"))) {
                return;
            }
            // The check and the put happen under one lock, so two calls for the same frame cannot
            // both proceed. The frame is marked before any change is made, so it is never retried,
            // even when no rows are removed.
            synchronized (applied) {
                if (applied.containsKey(frame)) {
                    return;
                }
                applied.put(frame, true);
            }
            List<ImageView> found = new ArrayList<>();
            // Walks the children backwards so that removeViewAt does not shift the ones still to
            // visit. Badges from a later LinearLayout therefore land in the list before those from
            // an earlier one, and list order decides which badge becomes the left chip.
            for (int index = frame.getChildCount() - 1; index >= 0; index--) {
                View child = frame.getChildAt(index);
                if (child instanceof LinearLayout && pictures(child)) {
                    logos(child, found);
                    frame.removeViewAt(index);
                }
            }
            // Only a pair of participant badges is turned into floating chips.
            if (eventBoard || found.size() != 2) {
                // Eventboard frames still lose their image rows, but get no chips. Participant
                // frames with zero, one or three or more badges also stop here after the removal.
                return;
            }
            final List<FrameLayout> chips = new ArrayList<>();
            for (ImageView logo : found) {
                // The badge still belongs to the removed row, and addView refuses a child that
                // already has a parent, so it is detached first.
                if (logo.getParent() instanceof ViewGroup) {
                    ((ViewGroup) logo.getParent()).removeView(logo);
                }
                FrameLayout chip = new FrameLayout(frame.getContext());
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xb8060a10);
                background.setStroke(1, 0x669f8851);
                background.setCornerRadius(10f);
                chip.setBackground(background);
                chip.setFocusable(false);
                logo.setFocusable(false);
                chip.addView(logo,
                        new FrameLayout.LayoutParams(-1, -1));
                // A 1x1 placeholder that place overwrites once the frame size is known.
                frame.addView(chip,
                        new FrameLayout.LayoutParams(1, 1));
                chips.add(chip);
            }
            final Runnable place = new Runnable() {
                @Override
                public void run() {
                    int width = frame.getWidth();
                    int height = frame.getHeight();
                    // Returns without placing anything until the frame has a real size.
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    // The chip side is the smaller of 28% of the height and a width share (8.5%
                    // for hero, 24% otherwise), with a floor of 28 px. For example, a 400x225 card
                    // gives min(63, 96) = 63, and a 1920x300 hero gives min(84, 163.2) = 84.
                    int size = Math.max(28, (int) Math.min(
                            height * 0.28d,
                            width * (hero ? 0.085d : 0.24d)));
                    for (int chipIndex = 0;
                         chipIndex < chips.size(); chipIndex++) {
                        // The fractions give the chip's centre. Hero chips sit at 59% and 85%
                        // across, other chips at 24% and 75%.
                        float horizontal = hero
                                ? (chipIndex == 0 ? 0.59f : 0.85f)
                                : (chipIndex == 0 ? 0.24f : 0.75f);
                        float vertical = hero ? 0.79f : 0.66f;
                        FrameLayout.LayoutParams params =
                                new FrameLayout.LayoutParams(size, size);
                        // The margin centres the chip, then clamps it so the chip stays inside the
                        // frame. For 400x225 with size 63, chip 0 gets 400*0.24 - 31.5 = 64 and
                        // chip 1 gets 268. If size exceeds the width, the inner min goes negative
                        // and the outer max pins the margin to 0.
                        params.leftMargin = Math.max(0, Math.min(
                                width - size,
                                (int) (width * horizontal - size / 2f)));
                        // Top margin for 225 high with size 63: 225*0.66 - 31.5 = 117.
                        params.topMargin = Math.max(0, Math.min(
                                height - size,
                                (int) (height * vertical - size / 2f)));
                        FrameLayout chip = chips.get(chipIndex);
                        // Padding is one twelfth of the side, but at least 2 px. Size 63 gives 5.
                        int chipPad = Math.max(2, size / 12);
                        chip.setPadding(
                                chipPad, chipPad, chipPad, chipPad);
                        chip.setLayoutParams(params);
                    }
                }
            };
            // The chips are placed once. Nothing repositions them if the frame is resized later.
            if (frame.getWidth() > 0 && frame.getHeight() > 0) {
                place.run();
            } else {
                // Wait for the first layout with a real size.
                frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view,
                                               int left,
                                               int top,
                                               int right,
                                               int bottom,
                                               int oldLeft,
                                               int oldTop,
                                               int oldRight,
                                               int oldBottom) {
                        // Layouts with zero width or height are ignored. The listener removes
                        // itself on the first real size, so place runs only once.
                        if (right > left && bottom > top) {
                            frame.removeOnLayoutChangeListener(this);
                            place.run();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }
}
