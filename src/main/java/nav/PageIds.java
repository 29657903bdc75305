package nav;

/**
 * Pages of the user tab: the login form is page 0, the account page after a successful login
 * is LOGIN_SUCCESS.
 */
public class PageIds {
    public static final int LOGIN_SUCCESS = 1;
}
