/*
 * Builds a remote-control settings screen in which each row is a focusable RelativeLayout that
 * uses this fragment as its click, key and focus listener. onCreateView reads each stored value
 * from Prefs into a field, sets the row's label and hides rows that do not apply. onClick then
 * cycles that field, updates the label and writes it back to Prefs, while onFocusChange shows a
 * row's arrow icons only while it has focus. onKey keeps D-pad focus inside the list, with the
 * first and last visible rows chosen in onCreateView. Every handler reads views found in
 * onCreateView, so the view must be created before any event arrives.
 */
package app.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.db.CacheManager;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.focus.Strings;
import util.BeanList;
import util.LogFiles;
import util.Prefs;
import dialog.AboutDialog;
import dialog.LogoutDialog;
import dialog.PasswordCancelListener;
import dialog.PasswordDialog;
import dialog.PasswordOkListener;
import locale.LocaleManager;
import org.welbenix.android.HttpConfig;
import org.welbenix.android.Spark;
import org.welbenix.android.SpkApplication;
import app.data.ChannelData;
import data.ChannelRegistry;
import data.PlaybackState;
import data.UpdateTask;
import ui.Preconditions;

import ott.vlc.AppUpdates;
import ott.vlc.Bridge;
import ott.vlc.Language;
import ott.vlc.ScreenTune;

public class SettingsFragment extends BaseFragment implements View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {
	
	public static final String TAG = Strings.get("");
	
	public View rootView;
	
	////FIRST////
	public RelativeLayout topFocusView, bottomFocusView;
	
	////STARTUP////
	public RelativeLayout autoStartBg;
	public TextView autoStartText;
	/**
	 * Index 0 is the "on" label and index 1 the "off" label, which is how onClick maps
	 * autoStartEnabled to a label.
	 */
	public ArrayList<String> autoStartOptions;
	public ImageView autoStartLeft, autoStartRight;
	public boolean autoStartEnabled = false;
	
	////SERVER////
	public RelativeLayout serverBg;
	public TextView serverText;
	public ArrayList<String> serverOptions;
	public ImageView serverLeft, serverRight;
	/**
	 * Restored from Prefs and used directly with serverOptions.get, so the stored value must lie
	 * between 0 and 2.
	 */
	public int serverIndex = 0;
	
	////DEFAULT MEDIA////
	public RelativeLayout mediaTypeBg;
	public TextView mediaTypeText;
	public ArrayList<String> mediaTypeOptions;
	public int mediaTypeIndex = 0;
	
	////VOD CONNECTION TYPE////
	public RelativeLayout vodConnTypeBg;
	public TextView vodConnTypeText;
	public ArrayList<String> vodConnTypeOptions;
	public ImageView vodConnTypeLeft, vodConnTypeRight;
	public int vodConnTypeIndex = 0;
	
	////PLAYER_TYPE////
	public RelativeLayout playerBg;
	public TextView playerText;
	public ArrayList<String> playerOptions;
	public ImageView playerLeft, playerRight;
	/**
	 * Counts up by one on each click without wrapping; only playerIndex % playerOptions.size() is
	 * shown and stored.
	 */
	public int playerIndex = 0;
	
	////LANGUAGE SECTION////
	public RelativeLayout langBg;
	public TextView langText;           ////CURRENT LANGUAGE SELECTION////
	/**
	 * LinkedHashMap keeps insertion order, and the language click handler relies on that order to
	 * step to the next entry.
	 */
	public Map<String, String> languageMap;
	
	public ImageView langLeft, langRight;
	
	public RelativeLayout changeLockBg;
	
	public RelativeLayout vodGroupBg;
	public TextView vodGroupText;
	public ArrayList<String> vodGroupOptions;
	public ImageView vodGroupLeft, vodGroupRight;
	public boolean vodGroupHorizontal = false;
	
	public RelativeLayout clearDataBg;
	
	public RelativeLayout updateBg;
	public TextView updateText;
	public RelativeLayout aboutUsBg;
	
	public RelativeLayout systemInfoBg;
	public RelativeLayout logoutBg;
	/**
	 * Together with lastClickTime, counts rapid taps on the system-info row to trigger the log
	 * upload in onClick.
	 */
	public int clickCount = 0;
	public long lastClickTime = 0L;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent, so the layout root takes no layout params from a container.
		rootView = inflater.inflate(R.layout.fragment_setting, null);
		
		////AUTO START SECTION////
		autoStartOptions = new ArrayList<>();
		autoStartOptions.add(text(R.string.auto_start_on));
		autoStartOptions.add(text(R.string.auto_start_off));
		autoStartBg = rootView.findViewById(R.id.auto_start_bg);
		autoStartText = rootView.findViewById(R.id.poweron_text);
		autoStartLeft = rootView.findViewById(R.id.poweron_left);
		autoStartRight = rootView.findViewById(R.id.poweron_right);
		
		autoStartBg.setOnClickListener(this);
		autoStartBg.setOnKeyListener(this);
		autoStartBg.setOnFocusChangeListener(this);
		
		// Get current auto-start setting from a shared preference system
		autoStartEnabled = Prefs.getBoolean(Strings.get(""), org.welbenix.android.AppConfig.defaultAutoStart);
		Log.i(TAG, Strings.get("") + autoStartEnabled);
		// The label is chosen from the restored flag, so it matches Prefs before the user touches
		// the row.
		if (autoStartEnabled) {
			autoStartText.setText(R.string.auto_start_on);
		} else {
			autoStartText.setText(R.string.auto_start_off);
		}
		
		////SERVER SECTION////
		serverOptions = new ArrayList<>();
		serverOptions.add(text(R.string.server_main));
		serverOptions.add(text(R.string.server_bk) + Strings.get(""));
		serverOptions.add(text(R.string.server_bk) + Strings.get(""));
		serverBg = rootView.findViewById(R.id.server_bg);
		serverText = rootView.findViewById(R.id.server_text);
		serverLeft = rootView.findViewById(R.id.server_left);
		serverRight = rootView.findViewById(R.id.server_right);
		
		serverBg.setOnClickListener(this);
		serverBg.setOnKeyListener(this);
		serverBg.setOnFocusChangeListener(this);
		
		serverIndex = Prefs.getInt(Strings.get(""), 0);
		Log.i(TAG, Strings.get("") + serverIndex);
		
		// The stored index is used without clamping, so a value outside 0..2 would throw here.
		Language.set(serverText, serverOptions.get(serverIndex));
		String host = org.welbenix.android.AppConfig.defaultHost;
		// The server row is still fully wired and labelled but never shown, so onClick and
		// onFocusChange for it are only reachable if this line changes.
		serverBg.setVisibility(View.GONE);
		
		////DEFAULT MEDIA SECTION ////
		mediaTypeOptions = new ArrayList<>();
		mediaTypeOptions.add(Strings.get(""));
		mediaTypeOptions.add(Strings.get(""));
		mediaTypeBg = rootView.findViewById(R.id.media_type_bg);
		mediaTypeText = rootView.findViewById(R.id.media_type_text);
		ImageView mediaTypeLeft = rootView.findViewById(R.id.media_type_left);
		ImageView mediaTypeRight = rootView.findViewById(R.id.media_type_right);
		
		mediaTypeBg.setOnClickListener(this);
		mediaTypeBg.setOnKeyListener(this);
		mediaTypeBg.setOnFocusChangeListener(this);
		
		mediaTypeIndex = Prefs.getInt(Strings.get(""), 0);
		Log.i(TAG, Strings.get("") + mediaTypeIndex);
		// Same pattern as the server row: the stored index must be 0 or 1, because
		// mediaTypeOptions has two entries.
		Language.set(mediaTypeText, mediaTypeOptions.get(mediaTypeIndex));
		mediaTypeBg.setVisibility(View.GONE);
		
		//// VOD CONNECTION TYPE SECTION ////
		vodConnTypeOptions = new ArrayList<>();
		vodConnTypeOptions.add(text(R.string.vod_conn_type_auto));
		vodConnTypeOptions.add(text(R.string.vod_conn_type_tcp));
		vodConnTypeOptions.add(text(R.string.vod_conn_type_udp));
		vodConnTypeBg = rootView.findViewById(R.id.vod_conn_type_bg);
		vodConnTypeText = rootView.findViewById(R.id.vod_conn_type_text);
		vodConnTypeLeft = rootView.findViewById(R.id.vod_conn_type_left);
		vodConnTypeRight = rootView.findViewById(R.id.vod_conn_type_right);
		
		vodConnTypeBg.setOnClickListener(this);
		vodConnTypeBg.setOnKeyListener(this);
		vodConnTypeBg.setOnFocusChangeListener(this);
		
		vodConnTypeIndex = Prefs.getInt(Strings.get(""), 0);
		Log.i(TAG, Strings.get("") + vodConnTypeIndex);
		// Restored index must be 0..2, because vodConnTypeOptions has three entries.
		Language.set(vodConnTypeText, vodConnTypeOptions.get(vodConnTypeIndex));
		vodConnTypeBg.setVisibility(View.GONE);
		
		////PLAYER_TYPE////
		playerOptions = new ArrayList<>();
		playerOptions.add(text(R.string.player_system));
		playerOptions.add(text(R.string.player_exo));
		playerBg = rootView.findViewById(R.id.player_bg);
		playerText = rootView.findViewById(R.id.player_text);
		playerLeft = rootView.findViewById(R.id.player_left);
		playerRight = rootView.findViewById(R.id.player_right);
		
		playerBg.setOnClickListener(this);
		playerBg.setOnKeyListener(this);
		playerBg.setOnFocusChangeListener(this);
		
		// Falls back to the configured default player type when nothing is stored, so that default
		// must also be 0 or 1.
		playerIndex = Prefs.getInt(Strings.get(""), org.welbenix.android.AppConfig.defaultPlayerType);
		Log.i(TAG, Strings.get("") + playerIndex);
		
		// Initial content
		Language.set(playerText, playerOptions.get(playerIndex));
		
		////LANGUAGE SECTION////
		languageMap = new LinkedHashMap<>();
		languageMap.put("", "Castellano");
		languageMap.put("", "Portugu\u00eas");
		languageMap.put("", "English");
		
		langBg = rootView.findViewById(R.id.lang_bg);
		langBg.setOnClickListener(this);
		langBg.setOnKeyListener(this);
		langBg.setOnFocusChangeListener(this);
		langText = rootView.findViewById(R.id.lang_text);
		String lang = LocaleManager.getInstance().settings.getLocale().getLanguage();
		if (lang.equals(Strings.get(""))) {
			lang = Strings.get("");
		} else if (lang.equals(Strings.get(""))) {
			lang = Strings.get("");
		} else if (lang.equals(Strings.get(""))) {
			lang = Strings.get("");
		}
		// Keeps only the first two characters, so a three-letter language code such as "fil"
		// becomes "fi" before it is looked up in languageMap.
		if (lang.length() > 2) lang = lang.substring(0, 2);
		Language.set(langText, languageMap.get(lang));
		
		langLeft = rootView.findViewById(R.id.lang_left);
		langRight = rootView.findViewById(R.id.lang_right);
		
		changeLockBg = rootView.findViewById(R.id.change_lock);
		changeLockBg.setOnKeyListener(this);
		changeLockBg.setOnClickListener(this);
		changeLockBg.setOnFocusChangeListener(this);
		
		// The change-lock row is hidden when no zone code is configured.
		if (org.welbenix.android.AppConfig.zoneCode == "") {
			changeLockBg.setVisibility(View.GONE);
		}
		
		////VOD GROUP SECTION ////
		vodGroupOptions = new ArrayList<>();
		vodGroupOptions.add(text(R.string.Horizontal));
		vodGroupOptions.add(text(R.string.Vertical));
		vodGroupBg = rootView.findViewById(R.id.vod_group_bg);
		vodGroupText = rootView.findViewById(R.id.vod_group_text);
		vodGroupLeft = rootView.findViewById(R.id.vod_group_left);
		vodGroupRight = rootView.findViewById(R.id.vod_group_right);
		
		vodGroupBg.setOnClickListener(this);
		vodGroupBg.setOnKeyListener(this);
		vodGroupBg.setOnFocusChangeListener(this);
		
		vodGroupHorizontal = Prefs.getBoolean(Strings.get(""), false);
		Log.i(TAG, Strings.get("") + vodGroupHorizontal);
		if (vodGroupHorizontal) {
			vodGroupText.setText(R.string.Horizontal);
		} else {
			vodGroupText.setText(R.string.Vertical);
		}
		
		clearDataBg = rootView.findViewById(R.id.clear_data_bg);
		clearDataBg.setOnKeyListener(this);
		clearDataBg.setOnClickListener(this);
		clearDataBg.setOnFocusChangeListener(this);
		
		updateBg = rootView.findViewById(R.id.update_bg);
		updateText = rootView.findViewById(R.id.update_text);
		// The label combines the localized "current version" text with HttpConfig.version.
		String currentVersion = getAppContext().getResources().getString(R.string.current_version);
		Language.set(updateText, currentVersion + Strings.get("") + HttpConfig.version);
		updateBg.setOnKeyListener(this);
		updateBg.setOnClickListener(this);
		updateBg.setOnFocusChangeListener(this);
		
		aboutUsBg = rootView.findViewById(R.id.aboutus_bg);
		aboutUsBg.setOnKeyListener(this);
		aboutUsBg.setOnClickListener(this);
		aboutUsBg.setOnFocusChangeListener(this);
		// The About row is wired up but hidden, so its click branch only runs if visibility is
		// changed elsewhere.
		aboutUsBg.setVisibility(View.GONE);
		
		if (!org.welbenix.android.AppConfig.hasVodFeature) {
			vodConnTypeBg.setVisibility(View.GONE);
		}
		
		systemInfoBg = rootView.findViewById(R.id.system_info);
		systemInfoBg.setOnKeyListener(this);
		systemInfoBg.setOnClickListener(this);
		systemInfoBg.setOnFocusChangeListener(this);
		systemInfoBg.setVisibility(View.VISIBLE);
		
		String model = "";
		// Appending "" adds nothing, so brand, model and Android release run together with no
		// separator.
		model += Build.BRAND + "";
		model += Build.MODEL + "";
		model += Build.VERSION.RELEASE;
		String imei = Settings.Secure.getString(SpkApplication.getContext().getContentResolver(), Strings.get(""));
		// Only the first six characters of the device id from Settings.Secure are shown; a
		// 16-character id displays as its first 6, and a null or empty result falls back to a
		// fixed string.
		if (imei != null && !imei.isEmpty()) {
			if (imei.length() > 6) {
				imei = imei.substring(0, 6);
			}
		} else {
			imei = Strings.get("");
		}
		String line = model + "" + imei;
		TextView systemInfoView = rootView.findViewById(R.id.system_info_txt);
		Language.set(systemInfoView, line);
		
		logoutBg = rootView.findViewById(R.id.settings_logout);
		logoutBg.setOnKeyListener(this);
		logoutBg.setOnClickListener(this);
		logoutBg.setOnFocusChangeListener(this);
		// The logout row is shown only to admin builds.
		if (org.welbenix.android.AppConfig.isAdmin) {
			logoutBg.setVisibility(View.VISIBLE);
		} else {
			logoutBg.setVisibility(View.GONE);
		}
		
		////KEY EVENTS////
		topFocusView = autoStartBg;
		// The bottom edge row must be the last visible one: logout for admins, system info
		// otherwise. onKey blocks DPAD_DOWN on it so focus cannot leave the list.
		bottomFocusView = org.welbenix.android.AppConfig.isAdmin ? logoutBg : systemInfoBg;
		
		////BIND////
		View v = rootView;
		// The root view is handed to the helper binders only after every row's labels, listeners
		// and visibility are set.
		Bridge.bind(v);
		AppUpdates.bind(v);
		ScreenTune.bind(v);
		Language.bind(v);
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		
		// All rows share this handler, so the clicked row is found by comparing view ids in order.
		int id = view.getId();
		
		if (id == playerBg.getId()) {
			playerIndex++;
			// Wraps by modulo: with two options and playerIndex going from 1 to 2, the label shows
			// option 0 and 0 is stored.
			Language.set(playerText, playerOptions.get(playerIndex % playerOptions.size()));
			Log.i(TAG, Strings.get("") + (playerIndex % playerOptions.size()));
			Prefs.putInt(Strings.get(""), (playerIndex % playerOptions.size()));
			// Asks the host activity to rebuild its player so the new type takes effect without a
			// restart.
			Spark.refreshPlayer();
		} else if (id == langBg.getId()) {
			String langCode = Prefs.getString(Strings.get(""), Strings.get(""));
			boolean next = false;
			String nextCode = "";
			// Walks keys in insertion order. The first key is kept as a fallback, and the key
			// after the stored one is taken. If the stored code is the last key or matches none,
			// the loop ends with the first key, so the choice wraps around. Example: keys A, B, C
			// with C stored gives A.
			for (String code : languageMap.keySet()) {
				if (next) {
					nextCode = code;
					break;
				}
				if (nextCode.isEmpty()) nextCode = code;
				if (langCode == code || (langCode != null && langCode.equals(code))) {
					next = true;
				}
			}
			////UPDATE LABEL////
			langCode = nextCode;
			Language.set(langText, languageMap.get(langCode));
			/// SHOW TOAST ///
			Spark.showToast(String.format(text(R.string.setting_app_restart), languageMap.get(langCode)), Toast.LENGTH_SHORT);
			// The chosen code is stored before the locale is changed, so a later read of the
			// language pref sees it.
			Prefs.putString(Strings.get(""), langCode);
			LocaleManager localeManager = LocaleManager.getInstance();
			Context context = SpkApplication.getContext();
			Strings.get("");
			Strings.get("");
			Locale l = new Locale(langCode, "", "");
			Strings.get("");
			Strings.get("");
			// System-locale following is turned off first; otherwise the chosen locale could be
			// replaced by the device's own.
			localeManager.settings.setFollowSystemLocale(false);
			localeManager.settings.setLocale(l);
			localeManager.updater.apply(context, l);
		} else if (id == autoStartBg.getId()) {
			autoStartEnabled = !autoStartEnabled;
			Log.i(TAG, Strings.get("") + autoStartEnabled);
			// autoStartEnabled true maps to index 0 ("on") and false to index 1 ("off"), matching
			// onCreateView.
			Language.set(autoStartText, autoStartOptions.get(autoStartEnabled ? 0 : 1));
			Prefs.putBoolean(Strings.get(""), autoStartEnabled);
		} else if (id == mediaTypeBg.getId()) {
			mediaTypeIndex++;
			// Unlike the player row, the index is wrapped in place: with two options, 1 becomes 2
			// and then 0.
			mediaTypeIndex = mediaTypeIndex % mediaTypeOptions.size();
			Language.set(mediaTypeText, mediaTypeOptions.get(mediaTypeIndex));
			Log.i(TAG, Strings.get("") + mediaTypeIndex);
			Prefs.putInt(Strings.get(""), mediaTypeIndex);
		} else if (id == serverBg.getId()) {
			serverIndex++;
			// Three options, so 2 wraps to 0 on the next click.
			serverIndex = serverIndex % serverOptions.size();
			Language.set(serverText, serverOptions.get(serverIndex));
			Log.i(TAG, Strings.get("") + serverIndex);
			Prefs.putInt(Strings.get(""), serverIndex);
		} else if (id == clearDataBg.getId()) {
			// Clears the OkGo HTTP cache first, then replaces the channel, group and EPG caches
			// with new empty BeanLists of capacity 20, 50 and 100.
			CacheManager.getInstance().clear();
			Log.i(PlaybackState.TAG, Strings.get(""));
			PlaybackState.channelCache = new BeanList<>(20);
			PlaybackState.groupCache = new BeanList<>(50);
			PlaybackState.epgCache = new BeanList<>(100);
			// Each key is removed and then put back with the new empty list; commit at the end
			// writes all three at once.
			Spark.cacheStore.remove(PlaybackState.keyChannels);
			Spark.cacheStore.put(PlaybackState.keyChannels, PlaybackState.channelCache, 315360000);
			Spark.cacheStore.remove(PlaybackState.keyGroups);
			Spark.cacheStore.put(PlaybackState.keyGroups, PlaybackState.groupCache, 315360000);
			Spark.cacheStore.remove(PlaybackState.keyEpg);
			Spark.cacheStore.put(PlaybackState.keyEpg, PlaybackState.epgCache, 315360000);
			Spark.cacheStore.commit();
			ChannelRegistry.clear();
			Log.i(LiveMenuFragment.LOG_TAG, Strings.get(""));
			// Sends a message with what = 1 to the live menu's handler and then the VOD handler,
			// so those screens react to the cleared data.
			Message msg = new Message();
			msg.what = 1;
			LiveMenuFragment.mainHandler.sendMessage(msg);
			ChannelData.clear();
			Log.i(VodFragment.TAG, Strings.get(""));
			Message messageList = new Message();
			messageList.what = 1;
			VodFragment.handler.sendMessage(messageList);
			Spark.showToast(R.string.done);
			// CacheCleaner runs last, after the in-memory and stored caches have been reset.
			ott.CacheCleaner.start(getAppContext(), true);
		} else if (id == updateBg.getId()) {
			// The flag is set before UpdateTask starts, so the task can see that the user asked
			// for this check.
			Spark.updateRequested = true;
			new UpdateTask().execute(Strings.get(""));
		} else if (id == changeLockBg.getId()) {
			Context context = getAppContext();
			PasswordDialog.Builder builder = new PasswordDialog.Builder(context);
			// The callback receives this fragment, so the password result can reach it.
			builder.callback = new PasswordCallback(SettingsFragment.this);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Strings.get(""));
			final PasswordDialog dialog = new PasswordDialog(builder.context, R.style.Dialog);
			View v = inflater.inflate(R.layout.dialog_new_pwd_layout, null);
			Preconditions.applyPadding(v, 3, 3);
			dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			builder.oldPasswordInput = (EditText) v.findViewById(R.id.old_password);
			builder.newPasswordInput = (EditText) v.findViewById(R.id.new_password);
			
			final TextView errorView = (TextView) v.findViewById(R.id.error);
			Button confirmButton = (Button) v.findViewById(R.id.positiveButton);
			// The callback was set just above, so the confirm listener is attached here; the check
			// matters only if that assignment changes.
			if (builder.callback != null) {
				confirmButton.setOnClickListener(new PasswordOkListener(builder, errorView, dialog));
			}
			
			Button cancelButton = (Button) v.findViewById(R.id.negativeButton);
			cancelButton.setOnClickListener(new PasswordCancelListener(builder, dialog));
			
			dialog.setContentView(v);
			// Focus goes to the old-password field, and the soft keyboard is requested visible so
			// it can be typed into at once.
			builder.oldPasswordInput.requestFocus();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
			
		} else if (id == aboutUsBg.getId()) {
			AboutDialog.Builder builder = new AboutDialog.Builder(getAppContext());
			builder.setTitle(R.string.about_us);
			builder.message = (String) builder.context.getText(R.string.about_us_text);
			builder.iconRes = R.mipmap.info_l;
			String text = getAppContext().getResources().getString(R.string.close);
			AboutCloseListener closeListener = new AboutCloseListener(SettingsFragment.this);
			builder.closeText = text;
			builder.closeListener = closeListener;
			builder.build().show();
			// Focus is requested after show(), on the close button the builder exposes, so the
			// remote lands on it.
			builder.closeButton.requestFocus();
		} else if (id == vodGroupBg.getId()) {
			vodGroupHorizontal = !vodGroupHorizontal;
			Log.i(TAG, Strings.get("") + vodGroupHorizontal);
			// Toggles the layout flag; true maps to Horizontal (index 0). The toast notes that a
			// restart is needed.
			Language.set(vodGroupText, vodGroupOptions.get(vodGroupHorizontal ? 0 : 1));
			Prefs.putBoolean(Strings.get(""), vodGroupHorizontal);
			Spark.showToast(String.format(text(R.string.setting_app_restart), vodGroupOptions.get(vodGroupHorizontal ? 0 : 1)), Toast.LENGTH_SHORT);
		} else if (id == logoutBg.getId()) {
			// No dialog is shown while the fragment has no host activity, since one is needed as
			// the dialog's context.
			if (getHostActivity() != null) {
				Context context = getHostActivity();
				LogoutDialog.Builder builder = new LogoutDialog.Builder(context);
				builder.message = (String) context.getText(R.string.setting_confirm_logout);
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				builder.negativeText = (String) builder.context.getText(R.string.No);
				builder.negativeListener = negativeListener;
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Checked again because the fragment may have detached while the dialog
						// was open.
						if (getHostActivity() != null) {
							((Spark) getHostActivity()).logout();
						}
					}
				};
				builder.positiveText = (String) builder.context.getText(R.string.Yes);
				builder.positiveListener = positiveListener;
				builder.build().show();
			}
		} else if (id == systemInfoBg.getId()) {
			long ct = System.currentTimeMillis();
			// A gap over 1000 ms resets the count; a quicker tap increments it. Five taps, each
			// within a second of the one before, take the count from 0 to 4 and trigger the
			// upload.
			if (ct - lastClickTime > 1000L) {
				clickCount = 0;
			} else {
				clickCount++;
			}
			lastClickTime = ct;
			if (clickCount >= 4) {
				clickCount = 0;
				String path = null;
				// The log appender is flushed synchronously so the newest file holds recent
				// entries before it is chosen.
				Log.appenderFlushSync(true);
				// pick the most recently modified log file
				if (LogFiles.rootDir != null) {
					File logDir = new File(LogFiles.rootDir, LogFiles.dirName);
					if (logDir.exists() && logDir.isDirectory()) {
						File[] files = logDir.listFiles();
						if (files != null) {
							File latest = null;
							// Keeps the regular file with the log prefix that has the latest
							// modification time. Other files are ignored, and path stays null when
							// none match.
							for (File file : files) {
								if (file.isFile() && file.getName().startsWith(LogFiles.prefix)
										&& (latest == null || file.lastModified() > latest.lastModified())) {
									latest = file;
								}
							}
							if (latest != null) {
								path = latest.getAbsolutePath();
							}
						}
					}
				}
				if (path != null && !path.isEmpty()) {
					Log.i(TAG, "" + path);
					Spark.showToast(Strings.get(""), Toast.LENGTH_SHORT);
					// The request is tagged with this fragment, so OkGo can cancel it by that tag.
					PostRequest<String> request = OkGo.<String>post(Strings.get(""))
							.tag(SettingsFragment.this)
							.headers(Strings.get(""), Strings.get("") + HttpConfig.baseUrl + Strings.get(""));
					request.upFile(new File(path)).execute(new StringCallback() {
						@Override
						public void onSuccess(Response<String> response) {
						}
						
						@Override
						public void onError(Response<String> response) {
						}
					});
				}
			}
		}
	}
	
	@Override
	public void onFocusChange(View view, boolean focus) {
		
		int id = view.getId();
		Strings.get("");
		Strings.get("");
		
		// Rows with arrows show them only while focused; INVISIBLE rather than GONE keeps the
		// row's layout stable. Rows without arrows fall through untouched.
		if (id == playerBg.getId()) {
			if (focus) {
				playerLeft.setVisibility(View.VISIBLE);
				playerRight.setVisibility(View.VISIBLE);
			} else {
				playerLeft.setVisibility(View.INVISIBLE);
				playerRight.setVisibility(View.INVISIBLE);
			}
		} else if (id == langBg.getId()) {
			if (focus) {
				langLeft.setVisibility(View.VISIBLE);
				langRight.setVisibility(View.VISIBLE);
			} else {
				langLeft.setVisibility(View.INVISIBLE);
				langRight.setVisibility(View.INVISIBLE);
			}
		} else if (id == vodGroupBg.getId()) {
			if (focus) {
				vodGroupLeft.setVisibility(View.VISIBLE);
				vodGroupRight.setVisibility(View.VISIBLE);
			} else {
				vodGroupLeft.setVisibility(View.INVISIBLE);
				vodGroupRight.setVisibility(View.INVISIBLE);
			}
		} else if (id == autoStartBg.getId()) {
			if (focus) {
				autoStartLeft.setVisibility(View.VISIBLE);
				autoStartRight.setVisibility(View.VISIBLE);
			} else {
				autoStartLeft.setVisibility(View.INVISIBLE);
				autoStartRight.setVisibility(View.INVISIBLE);
			}
		} else if (id == vodConnTypeBg.getId()) {
			if (focus) {
				vodConnTypeLeft.setVisibility(View.VISIBLE);
				vodConnTypeRight.setVisibility(View.VISIBLE);
			} else {
				vodConnTypeLeft.setVisibility(View.INVISIBLE);
				vodConnTypeRight.setVisibility(View.INVISIBLE);
			}
		} else if (id == serverBg.getId()) {
			String line = Strings.get("") + focus + Strings.get("") + id;
			Log.i(TAG, line);
			if (focus) {
				serverLeft.setVisibility(View.VISIBLE);
				serverRight.setVisibility(View.VISIBLE);
			} else {
				serverLeft.setVisibility(View.INVISIBLE);
				serverRight.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		
		// Only the first ACTION_DOWN of a press counts, so held keys and key-up events skip the
		// LEFT and BACK branches below.
		boolean down = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		Strings.get("");
		Strings.get("");
		Strings.get("");
		event.getAction();
		
		int id = view.getId();
		if (down) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// LEFT moves focus to the host's settings button and is consumed even when there
				// is no host activity.
				Spark mainActivity = (Spark) getHostActivity();
				if (getHostActivity() != null) {
					((Spark) getHostActivity()).settingButton.requestFocus();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// BACK is passed to the host's event handler as message 113 and consumed here.
				Spark.eventHandler.sendEmptyMessage(113);
				return true;
			}
		}
		if (id == topFocusView.getId()) {
			// UP on the top row is consumed only when the row has no explicit next-focus-up
			// target, so a layout-defined target still works.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP && view.getNextFocusUpId() == View.NO_ID) {
				return true;
			}
		} else if (id == bottomFocusView.getId()) {
			// DOWN on the last visible row is always consumed, keeping focus inside the list.
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				return true;
			}
		}
		
		// RIGHT is consumed for every row and action, so focus never moves right out of the
		// settings list.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return true;
		}
		// Keys not handled above go to BaseFragment's onKey.
		return super.onKey(view, keyCode, event);
	}
	
}
