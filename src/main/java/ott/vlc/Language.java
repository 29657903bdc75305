/*
 * Holds the app's language (es, pt or en) and applies it. boot restores the saved code and loads
 * the translation table. sync pushes the locale into the process default, into an integrated
 * engine reached by reflection, and into the resources. bind wires the settings row so that clicks
 * and keys open the chooser. A new choice is committed, synced and followed by an activity
 * recreate, and the static reopen flag lets resumed post a SettingFocusRetry afterwards.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Language {
  private static final String PREFERENCES = "ott_language_v1";
  private static final String KEY = "code";
  /**
   * Volatile so reads on other threads see the latest choice; it only ever holds es, pt or en.
   */
  static volatile String code = "es";
  // Translations are loaded from a packaged JSON asset.
  static Map<String, String[]> words = Collections.emptyMap();
  /**
   * Static so it outlives the activity destroyed by recreate; resumed consumes it.
   */
  static boolean reopen;

  static String normal(String value) {
    return LanguageText.normal(value);
  }

  static String label(String value) { return LanguageText.label(value); }

  public static void boot(Application app) {
    code = normal(app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "es"));
    // Writes back the normalized value, so a missing or unknown stored code becomes es on disk.
    app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, code).apply();
    try {
      InputStream in = app.getAssets().open("ott-languages.json");
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) raw.write(buffer, 0, n);
      in.close();
      JSONObject json = new JSONObject(raw.toString("UTF-8"));
      Map<String, String[]> loaded = new HashMap<String, String[]>();
      for (Iterator<String> it = json.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONArray values = json.getJSONArray(key);
        // Each Spanish key maps to English then Portuguese, which LanguageText.line reads as index
        // 0 and 1.
        loaded.put(key, new String[] { values.getString(0), values.getString(1) });
      }
      words = Collections.unmodifiableMap(loaded);
    } catch (Exception ignored) {
      // Without the asset, texts stay in Spanish.
    }
    sync(app);
  }

  /**
   * Applies the current language to the process locale, to the integrated
   * engine's language settings (via reflection) and to the resources.
   */
  static void sync(Context app) {
    // The country follows the code: pt gives pt_PT, en gives en_GB and es gives es_ES.
    Locale locale = new Locale(code, "es".equals(code) ? "ES" : "pt".equals(code) ? "PT" : "GB");
    Locale.setDefault(locale);
    try {
      // Any failing reflective step silently skips the rest of this block, but the resources are
      // still updated afterwards.
      Class<?> localManager = Class.forName("util.Prefs");
      localManager.getMethod("putString", String.class, String.class).invoke(null, "SP_LANGUAGE", code);
      Object config = Class.forName("locale.LocaleManager").getMethod("getInstance").invoke(null);
      Object appConfig = field(config, "settings");
      Class<?> appConfigClass = Class.forName("locale.LocaleSettings");
      appConfigClass.getMethod("setFollowSystemLocale", boolean.class).invoke(appConfig, false);
      appConfigClass.getMethod("setLocale", Locale.class).invoke(appConfig, locale);
      Object vimuLocale = field(config, "updater");
      vimuLocale.getClass().getMethod("apply", Context.class, Locale.class).invoke(vimuLocale, app, locale);
    } catch (Exception ignored) {
    }
    update(app.getResources(), locale);
    if (app.getApplicationContext() != null)
      update(app.getApplicationContext().getResources(), locale);
  }

  static Object field(Object target, String name) throws Exception {
    return target.getClass().getField(name).get(target);
  }

  static void update(Resources resources, Locale locale) {
    // Copies the current configuration so that only its locale changes.
    Configuration config = new Configuration(resources.getConfiguration());
    config.setLocale(locale);
    resources.updateConfiguration(config, resources.getDisplayMetrics());
  }

  public static void bind(View root) {
    View option = root.findViewById(R.id.lang_bg);
    final TextView value = (TextView) root.findViewById(R.id.lang_text);
    if (option == null || value == null) return;
    value.setText(label(code));
    View.OnClickListener open = new View.OnClickListener() {
      @Override public void onClick(View view) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers until an Activity is reached; if none is found, the click
        // does nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
          context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity) choose((Activity) context, value);
      }
    };
    View.OnKeyListener keys = new View.OnKeyListener() {
      @Override public boolean onKey(View view, int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
            || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
          // Confirm on key release.
          if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) view.performClick();
          // Consumes both press and release so that the press cannot move focus, which means
          // DPAD_RIGHT opens the chooser instead of moving right.
          return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View setting = view.getRootView().findViewById(R.id.rb_setting);
            if (setting != null) setting.requestFocus();
          }
          // Left moves focus to rb_setting on key down, and the release is swallowed too.
          return true;
        }
        return false;
      }
    };
    // The row and both arrows share these listeners, so any of them opens the chooser.
    for (int id : new int[] { R.id.lang_bg, R.id.lang_left, R.id.lang_right }) {
      View child = root.findViewById(id);
      if (child != null) {
        child.setOnClickListener(open);
        child.setOnKeyListener(keys);
      }
    }
  }

  static void choose(final Activity activity, final TextView value) {
    final Panels panel = new Panels(activity, "Idioma", "Selecciona el idioma de la aplicación.");
    Button selected = null;
    for (final String language : new String[] { "es", "pt", "en" }) {
      // The active language gets a check mark and is preselected by panel.show; picking it again
      // only closes the dialog.
      Button option = panel.add((code.equals(language) ? "✓  " : "") + label(language), new Runnable() {
        @Override public void run() {
          if (code.equals(language)) {
            panel.dialog.dismiss();
            return;
          }
          // commit writes synchronously, so failure is known before anything changes: code and
          // locale stay as they were and the dialog shows an error.
          boolean saved = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
              .edit().putString(KEY, language).commit();
          if (!saved) {
            panel.status.setText(text("No se pudo guardar el idioma."));
            return;
          }
          code = language;
          sync(activity);
          value.setText(label(code));
          // Return to the Setting screen once the activity is recreated.
          reopen = true;
          panel.dialog.dismiss();
          activity.recreate();
        }
      });
      if (code.equals(language)) selected = option;
    }
    panel.add("Cancelar", new Runnable() { @Override public void run() { panel.dialog.dismiss(); } });
    panel.show(selected);
  }

  public static void resumed(Activity activity) {
    // Clear before posting so repeated resume callbacks cannot enqueue
    // several retries from the one language transition that requested it.
    if (!reopen) return;
    reopen = false;
    activity.getWindow().getDecorView().post(new SettingFocusRetry(activity));
  }

  public static void set(TextView view, CharSequence value) {
    // EditText content and the channel_name view are shown as given; every other text goes through
    // translation.
    view.setText(view instanceof EditText || view.getId() == R.id.channel_name ? value : text(value));
  }

  public static void hint(TextView view, CharSequence value) {
    view.setHint(text(value));
  }

  public static CharSequence text(CharSequence value) {
    return LanguageText.text(value, code, words);
  }
}
