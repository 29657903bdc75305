/*
 * Turns the view tagged ott69_continue into a localized button that opens the Resume shelf, and
 * trims the top menu by removing given and retired views and resetting the down focus of the
 * remaining buttons.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

public final class ResumeMenu48 {

    /**
     * Does nothing unless the tagged view exists and is a Button; the label follows the default
     * locale's language, Spanish otherwise. Each click records focus before opening the shelf.
     */
    public static void install(final Activity activity) {

        View root = activity.findViewById(android.R.id.content);

        if (root == null) return;

        View view = root.findViewWithTag("ott69_continue");

        if (!(view instanceof Button)) return;

        final Button button = (Button) view;
        button.setId(0x00EF0901);

        String language = Locale.getDefault().getLanguage();

        String text = "pt".equals(language)
                ? "Continuar assistindo"
                : "en".equals(language)
                ? "Continue watching"
                : "Continuar viendo";

        button.setText(text);
        button.setContentDescription(text);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View source) {

                TopMenuFocus.remember(activity, source);

                if (!activity.isFinishing()) Resume.shelf(activity);

            }

        });

    }

    /**
     * Views that are null or have no ViewGroup parent are ignored.
     */
    private static void remove(View view) {

        if (view != null && view.getParent() instanceof ViewGroup) {

            ((ViewGroup) view.getParent()).removeView(view);

        }

    }

    /**
     * Removes the active view, the retired resume view and ott43_all, then sets the down focus of
     * each live, cinema and favorites button to the button itself, so pressing down stays on it.
     */
    public static void trim(ViewGroup root, View active) {

        remove(active);
        remove(root.findViewWithTag("ott69_retired_resume"));

        String packageName = root.getContext().getPackageName();

        remove(root.findViewById(root.getResources().getIdentifier("ott43_all", "id", packageName)));

        for (String name : new String[] {

                "ott43_live",
                "ott43_cinema",
                "ott43_favorites"

        }) {

            int id = root.getResources().getIdentifier(name, "id", packageName);

            View button = root.findViewById(id);

            if (button != null) button.setNextFocusDownId(id);

        }

    }

}
