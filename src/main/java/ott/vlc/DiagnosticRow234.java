/*
 * Clones a row from the app's fragment_setting layout, found by the tag ott76_folders, relabels it
 * as the diagnostic entry, and inserts it directly above a reference row in the same LinearLayout.
 * Clicking the row calls Diagnostic230.show. The clone has its inherited ids and tags removed and
 * gets a fresh id not used under root. It is also linked into D-pad focus so moving down from the
 * row above reaches it before the reference. The shared tag keeps it from being inserted twice.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Inserta la fila de diagnóstico reutilizando una fila de la plantilla de ajustes de la app. */
public final class DiagnosticRow234 {
    private static final String TAG = "ott_playback_diagnostic230";

    private DiagnosticRow234() {
    }

    /**
     * The same bounded unwrap as Diagnostic230.activity, following at most 8 ContextWrapper
     * levels.
     */
    private static Activity activity(Context context) {
        for (int i = 0; i < 8 && context != null; i++) {
            if (context instanceof Activity)
                return (Activity) context;
            if (!(context instanceof android.content.ContextWrapper))
                return null;
            Context base = ((android.content.ContextWrapper) context).getBaseContext();
            if (base == context)
                return null;
            context = base;
        }
        return null;
    }

    /**
     * Clears ids and tags across the whole cloned subtree, so later lookups under root by the
     * template's ids or tags do not find the clone.
     */
    private static void clearIdentity(View view) {
        view.setId(View.NO_ID);
        view.setTag(null);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                clearIdentity(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Retargets every nextFocusDown link under view that points at oldId, so moving down lands on
     * the new row first.
     */
    private static void pointDown(View view, int oldId, int newId) {
        if (view.getNextFocusDownId() == oldId)
            view.setNextFocusDownId(newId);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                pointDown(((ViewGroup) view).getChildAt(i), oldId, newId);
    }

    /**
     * Returns without changes when root or reference is null, when the row already exists, or when
     * reference is not a child of a LinearLayout.
     */
    public static Button install(View root, View reference) {
        if (root == null || reference == null ||
                root.findViewWithTag("ott_playback_diagnostic230") != null ||
                !(reference.getParent() instanceof LinearLayout))
            return null;
        Activity activity = activity(root.getContext());
        if (activity == null)
            return null;
        android.content.res.Resources resources = activity.getResources();
        String packageName = activity.getPackageName();
        int layout = resources.getIdentifier("fragment_setting", "layout", packageName);
        View inflated = LayoutInflater.from(activity).inflate(layout, null, false)
                .findViewWithTag("ott76_folders");
        if (!(inflated instanceof RelativeLayout))
            return null;
        RelativeLayout row = (RelativeLayout) inflated;
        TextView title = (TextView) row.findViewWithTag("ott76_folders_title");
        if (title == null)
            return null;
        ((ViewGroup) row.getParent()).removeView(row);
        clearIdentity(row);
        // Probes upward from a fixed starting id until no view under root uses it.
        int id = 0xd20304;
        while (root.findViewById(id) != null)
            id++;
        row.setId(id);
        row.setTag("ott_playback_diagnostic230");
        title.setText("Diagnóstico de reproducción");
        row.setContentDescription("Diagnóstico de reproducción");
        int iconId = resources.getIdentifier("decode_icon", "mipmap", packageName);
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ImageView) {
                ImageView icon = (ImageView) row.getChildAt(i);
                if (iconId != 0)
                    icon.setImageResource(iconId);
                icon.setColorFilter(0xffe7dfd0);
            }
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(true);
        // The row takes over the reference's up and left links and points down to the reference,
        // so it sits in the focus chain just before it.
        row.setNextFocusUpId(reference.getNextFocusUpId());
        row.setNextFocusLeftId(reference.getNextFocusLeftId());
        row.setNextFocusDownId(reference.getId());
        LinearLayout parent = (LinearLayout) reference.getParent();
        // Copying the reference's LinearLayout params gives the row the same size and margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (LinearLayout.LayoutParams) reference.getLayoutParams());
        // Runs before the row is added; after that, the row's own down link to the reference would
        // be retargeted to itself.
        pointDown(root, reference.getId(), id);
        reference.setNextFocusUpId(id);
        // Inserting at the reference's current index places the row immediately before it.
        parent.addView(row, parent.indexOfChild(reference), params);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                Diagnostic230.show(activity);
            }
        });
        return null;
    }
}
