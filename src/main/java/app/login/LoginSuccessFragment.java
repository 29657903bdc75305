/*
 * Shows the logged-in account and service details from AuthSession.authInfo and offers a logout
 * button. onAttach records the page id, and onCreateView binds the views and hides the
 * service-period panel when AppConfig turns it off. onStart sets viewReady and fills the views
 * through refreshUserInfo, which returns early before onStart or when no service info is loaded. A
 * click on logout calls the activity's logout, and onKey keeps up and down on the button and sends
 * left or back to the activity's user button.
 */
package app.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mdprime.ottgold.R;

import util.Prefs;

import com.tencent.mars.xlog.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.welbenix.android.AppConfig;
import org.welbenix.android.Spark;
import org.welbenix.android.PrefKeys;

import ott.vlc.Language;

import app.focus.Strings;

import app.data.AuthSession;

import nav.PageIds;

import app.menu.BaseFragment;

public class LoginSuccessFragment extends BaseFragment 
	implements View.OnKeyListener, View.OnClickListener {
	public TextView serviceNameView;
	public TextView resellerView;
	public TextView usernameView;
	public TextView userStatusView;
	public TextView expireTimeView;
	public TextView expireNoticeView;
	public TextView phoneView;
	public TextView websiteView;
	/**
	 * Set in onStart; until then refreshUserInfo returns before touching the views bound in
	 * onCreateView.
	 */
	public boolean viewReady = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Records the page id as soon as the fragment attaches, before any view exists.
		pages.setPage(PageIds.LOGIN_SUCCESS);
	}
	
	public Button logoutButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentView,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userviewpager_loginsuccess, null);
		logoutButton = (Button)view.findViewById(R.id.logout);
		logoutButton.setOnClickListener(this);
		logoutButton.setOnKeyListener(this);

		serviceNameView = (TextView)view.findViewById(R.id.service_name);
		resellerView = (TextView)view.findViewById(R.id.reseller);
		usernameView = (TextView)view.findViewById(R.id.username);
		userStatusView = (TextView)view.findViewById(R.id.user_status);
		expireTimeView = (TextView)view.findViewById(R.id.expire_time);
		expireNoticeView = (TextView)view.findViewById(R.id.expire_notice);
		phoneView = (TextView)view.findViewById(R.id.phone);
		websiteView = (TextView)view.findViewById(R.id.website);

		RelativeLayout servicePeriodPanel = (RelativeLayout)view.findViewById(R.id.servie_period_panel);
		// Only the panel is hidden; refreshUserInfo still writes the expiry views inside it.
		if (!AppConfig.SERVICE_PERIOD_ENABLED) {
			servicePeriodPanel.setVisibility(View.GONE);
		}
		
		String appName = AppConfig.APP_NAME;
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		viewReady = true;	
		Log.i(Strings.text(""), Strings.text(""));
		refreshUserInfo();
	}
	
	public void setLogoutVisible(boolean visible) {
		String appName = AppConfig.APP_NAME;
		// logoutButton is null before onCreateView, so a call that early is ignored; otherwise
		// visibility changes only when it differs from the request.
		if (logoutButton != null) {
			if (logoutButton.getVisibility() != View.VISIBLE && visible) {
				logoutButton.setVisibility(View.VISIBLE);
			} else if (logoutButton.getVisibility() == View.VISIBLE && !visible){
				logoutButton.setVisibility(View.GONE);
			}
		}
	}

	public void refreshUserInfo() {
		Log.i(Strings.text(""), Strings.text(""));
		if (!viewReady) {
			Log.i(Strings.text(""), Strings.text(""));
			return;
		}

		// Both authInfo and its service are required. A null user only skips the username, status
		// and expiry part; service name, reseller and contact fields are still set.
		if (AuthSession.authInfo == null || AuthSession.authInfo.service == null) {
			return;
		}
		
		Language.set(serviceNameView, AuthSession.authInfo.service.name);
		Language.set(resellerView, AuthSession.authInfo.service.reseller);
		// The color is reset on each refresh because a disabled status turns it red, and otherwise
		// the red would remain after the status changes.
		userStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.user_center_txt_color));
		if (AuthSession.authInfo.user != null) {
			
			if (AuthSession.authInfo.user.user_name != null) {
				// In login mode 2 a fixed text replaces the account name; otherwise the name is
				// shown without DOMAIN_SUFFIX.
				if (Prefs.getInt(PrefKeys.LOGIN_MODE, 0) == 2) {
					Language.set(usernameView, Strings.text(""));
				} else {
					Language.set(usernameView, AuthSession.authInfo.user.user_name.replace(AppConfig.DOMAIN_SUFFIX, ""));
				}
			}
			
			usernameView.setSelected(true);
			
			// Status -1 shows registered, 0 shows disabled in red, and any other value shows
			// enabled.
			String userStatus = getResources().getString(R.string.user_status_enabled);
			if (AuthSession.authInfo.user.user_status == -1) {
				userStatus = getResources().getString(R.string.user_status_registered);
			} else if (AuthSession.authInfo.user.user_status == 0){
				userStatus = getResources().getString(R.string.user_status_disabled);
				userStatusView.setTextColor(0xFFFF0000);//红色
			}
			Language.set(userStatusView, userStatus);
			
			// EndTime is passed to DateFormat.format as a number, so it is read as epoch
			// milliseconds; zero or below is shown as no limit.
			if (AuthSession.authInfo.user.EndTime > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat(Strings.text(""), Locale.getDefault());
				Language.set(expireTimeView, sdf.format(AuthSession.authInfo.user.EndTime));
				
				// 剩余小时数
				long hoursLeft = (AuthSession.authInfo.user.EndTime - (System.currentTimeMillis() + AppConfig.timeOffset)) / 3600 / 1000;
				
				// Long division truncates, e.g. 50 hours left gives 2 days and 2 hours, so the
				// days message shows 2, while 20 hours gives 0 days and the hours message shows
				// 20. After expiry, -30 hours gives -1 and -6, both clamped to 0, so the hours
				// message shows 0.
				int days = (int) (hoursLeft / 24);
				int hours = (int) (hoursLeft % 24);
				
				if (days < 0) {
					days = 0;
				}
				if (hours < 0) {
					hours = 0;
				}
				if (days == 0) {
					Language.set(expireNoticeView, String.format(getString(R.string.service_expire_info_hours), hours));
				} else {
					Language.set(expireNoticeView, String.format(getString(R.string.service_expire_info), days));
				}
			} else {
				Language.set(expireTimeView, getResources().getString(R.string.nolimit));
			}
		}

		// A demo service (type 1) replaces any expiry notice set above, and this also applies when
		// user is null.
		if (AuthSession.authInfo.service.type == 1) {
			Language.set(expireNoticeView, getResources().getString(R.string.demo_service));
		}

		Language.set(phoneView, AuthSession.authInfo.service.telephone);
		Language.set(websiteView, AuthSession.authInfo.service.website);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the logout button is registered with this listener, but the id is still checked
		// before logging out.
		if (id == R.id.logout) {
			Spark act = (Spark)getActivity();
			act.logout();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int id = v.getId();
		
		boolean keyDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyDown) {
			// Up and down keep focus on the logout button instead of letting it move.
			if (id == R.id.logout && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {

				logoutButton.requestFocus();
			    logoutButton.setSelected(true);
				return true;
			} else if (keyCode  == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
				Spark act = (Spark)getActivity();
				act.userButton.requestFocus();
				act.userButton.setChecked(true);
				return true;
			} else if (keyCode  == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// Right is consumed so focus cannot move off to the right.
				return true;
			}

		}
		return super.onKey(v, keyCode, event);
	}
}
