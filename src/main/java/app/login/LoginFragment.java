/*
 * Runs a username and password login screen whose input is checked, saved to Prefs and handed to
 * the activity through Spark.handler. onCreateView binds views, registers this fragment as click
 * and key listener, and prefills the stored username. onStart sets viewReady, which
 * showUsernameLogin needs before it touches any view, and onResume then shows the form and focuses
 * the username field. onKey moves D-pad focus between the fields and the activity's user button.
 * showLoginError turns the login result code saved in Prefs into a visible message.
 */
package app.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import util.Prefs;

import com.tencent.mars.xlog.Log;

import org.welbenix.android.Spark;
import org.welbenix.android.PrefKeys;

import ott.vlc.Language;

import app.focus.Strings;

import app.menu.BaseFragment;

public class LoginFragment extends BaseFragment
	implements View.OnClickListener, View.OnKeyListener 
{
    public static final String logTag = Strings.text("");

    public ImageView loginIcon;
	
	public Button deviceLoginButton;
	public Button usernameLoginButton;
	public RelativeLayout usernameLoginLayout;
	public EditText usernameField;
	public EditText passwordField;
	public Button submitButton;
	/**
	 * Set in onStart, which runs after onCreateView, so the showUsernameLogin call at the end of
	 * onCreateView returns early on first creation and the form is shown by onResume.
	 */
	public boolean viewReady = false;
	
	/**
	 * Hold the trimmed input of the last submit; username may get DOMAIN_SUFFIX appended before it
	 * is stored.
	 */
	public String username;
	public String password;

	public TextView errorText;

	public LoginFragment() {
		Spark act = (Spark)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup parentView, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not resolved against
		// parentView.
		View view = inflater.inflate(R.layout.userviewpager_login, null);
        loginIcon = (ImageView) view.findViewById(R.id.userlogin_icon);

        deviceLoginButton = (Button) view.findViewById(R.id.deviceId_login_btn);
		usernameLoginButton = (Button) view.findViewById(R.id.username_login_btn);
		
		usernameLoginLayout = (RelativeLayout) view.findViewById(R.id.username_login_layout);
		RelativeLayout usernameLoginForm = (RelativeLayout) view.findViewById(R.id.username_login_form);
		
  	  	usernameField = (EditText) view.findViewById(R.id.et_username);
  	 	// Without this the field could not take focus from requestFocus while the device is in
  	 	// touch mode.
  	 	usernameField.setFocusableInTouchMode(true);
  	  	passwordField = (EditText) view.findViewById(R.id.old_password);
  	  	submitButton = (Button) view.findViewById(R.id.username_login_submit_btn);

  	  	errorText = (TextView)view.findViewById(R.id.login_error);
  	  	// Stays hidden until showLoginError finds a known result code, and is hidden again at each
  	  	// submit.
  	  	errorText.setVisibility(View.INVISIBLE);
  	  	
  	  	deviceLoginButton.setOnClickListener(this);
		usernameLoginButton.setOnClickListener(this);
  	  	submitButton.setOnClickListener(this);
  	  	
  	 	deviceLoginButton.setOnKeyListener(this);
		usernameLoginButton.setOnKeyListener(this);
	  	submitButton.setOnKeyListener(this);
	  	usernameField.setOnKeyListener(this);
	  	passwordField.setOnKeyListener(this);
	  	usernameLoginButton.setOnTouchListener(new LoginTouchListener(this));
	  	
	  	// The suffix that submit appends is removed for display, e.g. "abcd" plus DOMAIN_SUFFIX is
	  	// shown as "abcd".
	  	String username = Prefs.getString(PrefKeys.USERNAME, "").replace(org.welbenix.android.AppConfig.DOMAIN_SUFFIX, "");
	  	// This cut applies only when the saved login mode is 2; submit here saves mode 1, so names
	  	// entered on this screen are not cut.
	  	if (Prefs.getInt(PrefKeys.LOGIN_MODE, 0) == 2 && username.length() > 6) {
	  		/*
	  		* 最多取六位
	  		*/
	  		username = username.substring(0, 6);
	  	}
		
	  	Language.set(usernameField, username);
	  	// Puts the cursor at the end, so D-pad left moves inside the text instead of leaving the
	  	// field (see onKey).
	  	usernameField.setSelection(usernameField.getText().length());
		showUsernameLogin();
		return view;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.i(logTag, Strings.text(""));
	    super.onResume();
	    // Each resume hides the entry buttons again and moves focus back to the username field.
	    showUsernameLogin();
	}
	
	@Override
	public void onStart() {
		Log.i(logTag, Strings.text(""));
		super.onStart();
		viewReady = true;

	}
	
	public void showLoginError() {
		// The default -65535 matches no case, so when no result is stored nothing is shown; for
		// example, -10 shows password_err.
		int loginResult = Prefs.getInt(PrefKeys.LOGIN_RESULT, -65535);
		
		String loginErrMsg = "";
		switch (loginResult) {
			case -2:
				loginErrMsg = getString(R.string.no_input_data_err);
				break;
			case -1:
				loginErrMsg = getString(R.string.server_err);
				break;
			case -10:
				loginErrMsg = getString(R.string.password_err);
				break;
			case -11:
				loginErrMsg = getString(R.string.no_such_accout_err);
				break;
			case -12:
				loginErrMsg = getString(R.string.disabled_or_expired_err);
				break;
			default:
				break;
		}
		
		// An unknown code leaves errorText untouched, so an earlier message stays as it was.
		if (!loginErrMsg.equals("")) {
			Language.set(errorText, loginErrMsg);
			errorText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		
		if (btnId == deviceLoginButton.getId()) {
			// Device login is left entirely to whatever handles message 9 on the activity's
			// handler.
			Spark.handler.sendEmptyMessage(9);
		} else if (btnId == submitButton.getId()) {
			submitButton.clearFocus();
			// Clears the previous error before a new attempt is checked.
			errorText.setVisibility(View.INVISIBLE);
			username = usernameField.getText().toString().trim();
			password = passwordField.getText().toString().trim();
			
			// Checks run in order: empty username, username under 4 characters, empty password,
			// password under 4 characters. The first failure focuses that field and shows a toast.
			// Input is trimmed first, so " abc " counts as 3 characters and fails the length
			// check.
			if (TextUtils.isEmpty(username)) {
				usernameField.requestFocus();
				usernameField.requestFocusFromTouch();
				Spark.showToast(R.string.username_cannot_blank);
			} else if (username.length() < 4) {
				usernameField.requestFocus();
				usernameField.requestFocusFromTouch();
				String msg  = String.format(getString(R.string.username_too_short), 4);
				Spark.showToastText(msg, Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(password)) {
				passwordField.requestFocus();
				passwordField.requestFocusFromTouch();
				Spark.showToast(R.string.password_cannot_blank);
				
			} else if (password.length() < 4) {
				passwordField.requestFocus();
				passwordField.requestFocusFromTouch();
				String msg  = String.format(getString(R.string.password_too_short), 4);
				Spark.showToastText(msg, Toast.LENGTH_SHORT);
			}else {
				// The suffix is not appended when the name already contains the string checked
				// here; onCreateView strips it again for display.
				if (!username.contains(Strings.text(""))) {
					username = username + org.welbenix.android.AppConfig.DOMAIN_SUFFIX;
				}
				Log.i(logTag, Strings.text("") + username);
				// Mode and credentials are written to Prefs before message 13 is posted, so they
				// are in place when the handler runs.
				Prefs.putInt(PrefKeys.LOGIN_MODE, 1);
				Prefs.putString(PrefKeys.USERNAME, username);
				Prefs.putString(PrefKeys.PASSWORD, password);
				Spark.handler.sendEmptyMessage(13);
			}
		} else if (btnId == usernameLoginButton.getId()) {
			// showUsernameLogin then hides the icon and the entry buttons around the form.
			usernameLoginLayout.setVisibility(View.VISIBLE);
			showUsernameLogin();
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int id = v.getId();

		// Only the first key-down is handled here; repeats and key-up events go straight to
		// super.onKey.
		boolean keyDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyDown) {
			if (keyCode == KeyEvent.KEYCODE_BACK && usernameLoginLayout.getVisibility() == View.VISIBLE) {
				usernameLoginLayout.setVisibility(View.GONE);
				showUsernameLogin();
				return true;
			}else if (id == deviceLoginButton.getId() && keyCode == KeyEvent.KEYCODE_DPAD_UP){
				deviceLoginButton.requestFocus();
			    deviceLoginButton.setSelected(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (id == usernameField.getId() && usernameField.getText().length() > 0 && usernameField.getSelectionStart() > 0) {
					//用户名编辑框光标不在最左端时不消费事件
					return false;
				}
	
				if (id == passwordField.getId() && passwordField.getText().length() > 0 && passwordField.getSelectionStart() > 0) {
					//密码框编辑框光标不在最左端时不消费事件
					return false;
				}
				
				Spark act = (Spark)getActivity();
				act.userButton.requestFocus();
				act.userButton.setChecked(true);
				return true;
			}
			
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (id == usernameField.getId() && usernameField.getText().length() > 0 && usernameField.getSelectionStart() < usernameField.getText().length()) {
					//用户名编辑框光标不在最右端时不消费事件
					return false;
				}
	
				if (id == passwordField.getId() && passwordField.getText().length() > 0 &&  passwordField.getSelectionStart() < passwordField.getText().length()) {
					//密码框编辑框光标不在最右端时不消费事件
					return false;
				}
				return true;
			} 
		}

		// Keys not handled above go to BaseFragment's onKey.
		return super.onKey(v, keyCode, event);
	}
	
	public void showUsernameLogin() {
		if (!viewReady) {
			Log.i(logTag, Strings.text(""));
			return;
		}
		
		// Hides the icon and both entry buttons, shows the form, and puts focus on the username
		// field.
		loginIcon.setVisibility(View.GONE);
		deviceLoginButton.setVisibility(View.GONE);
		usernameLoginButton.setVisibility(View.GONE);
		usernameLoginLayout.setVisibility(View.VISIBLE);

		Log.i(logTag, Strings.text(""));

		usernameField.requestFocusFromTouch();
		usernameField.requestFocus();
	}
}
