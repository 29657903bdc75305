package app.login;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch on the "user and password" button: opens the username form, as a click does, when the
 * finger lifts.
 */
public class LoginTouchListener implements View.OnTouchListener {
    final LoginFragment fragment;

    public LoginTouchListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return false;
        fragment.usernameLoginLayout.setVisibility(View.VISIBLE);
        fragment.showUsernameLogin();
        return true;
    }
}
