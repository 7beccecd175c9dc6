/*
 * Signs a user in, either with an email or username and a password or through a Facebook session,
 * and turns the server's login response into a system account whose name, type and auth token are
 * handed back as the authenticator result. Email login runs a LoginRequest directly. Facebook
 * login first opens a Facebook session and fetches the user, then runs a LoginRequest with the
 * Facebook id and token, so both paths end in onRequestCompleted or onRequestFailed. A progress
 * dialog spans each attempt, and cancelling it goes through cancelLogin. The email fields start
 * off-screen and are slid up by a button tap; a fast downward swipe or Back slides them down
 * again, with mIsTranslate and mIsUp tracking which state the layout is in.
 */
package com.zalnorex.qobuz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.fragments.ResetPasswordFragment;
import com.zalnorex.qobuz.sync.AccountAuthenticator;
import com.zalnorex.qobuz.sync.AccountAuthenticatorActivity;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz.web.responses.LoginResponse;
import com.zalnorex.qobuz2.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Locale;

import org.acra.ACRA;
import org.apache.http.HttpStatus;

public class LoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener,
        QobuzRequest.QobuzRequestListener<LoginResponse>, Animator.AnimatorListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /** Auth token type extra key. */
    public static final String EXTRA_AUTHTOKEN_TYPE = "authTokenType";

    /** Account name. */
    public static final String EXTRA_USERNAME = "username";

    /**
     * Minimum downward finger travel, in pixels from the touch-down point, for a move to count as
     * the swipe that slides the email fields back down.
     */
    private static final int MAX_SCROLL_DOWN = 150;

    /**
     * A swipe whose horizontal drift from the touch-down point reaches this many pixels is not
     * treated as the downward swipe.
     */
    private static final int MAX_SCROLL_HORIZONTAL = 20;

    /**
     * Shown for the whole of an email or Facebook attempt; every dismissal first checks
     * isDestroyed and isShowing.
     */
    ProgressDialog mProgress;

    /**
     * Set as soon as the slide-up starts and cleared as soon as the slide-down starts, so repeated
     * taps or swipes cannot stack translations.
     */
    private Boolean mIsTranslate = false;

    /**
     * Marks a cancel made during the Facebook phase, before any LoginRequest exists; the Graph
     * user callback reads it to skip starting the login, then resets it.
     */
    private Boolean mConnectFbIsCancel = false;

    /** The layout fields containing email address and password. */
    private View mContainerFields;

    /** The layout header containing qobuz logo and text. */
    private View mContainerHeader;

    /** The layout parent. */
    private View mContainerParent;

    /** The login request -- optionnally launched by Facebook callback -- */
    private LoginRequest mRequest;

    /**
     * Touch-down position and time, used by onTouch to measure how far and how fast a move has
     * gone.
     */
    private float mPrevX;

    private float mPrevY;

    private double mPrevTime;

    /**
     * Non-null only while the slide-up runs; onAnimationEnd and onAnimationStart use it and
     * mAnimatorDown to tell which transition fired the callback.
     */
    private ViewPropertyAnimator mAnimatorUp;

    private ViewPropertyAnimator mAnimatorDown;

    /**
     * Full display height in pixels, used to work out how far the email fields travel.
     */
    private int mHeightScreen;

    /**
     * Becomes true only when the slide-up animation has finished, so a swipe or Back during the
     * slide-up is ignored.
     */
    private boolean mIsUp = false;

    /**
     * Set in onDestroy; callbacks that arrive later use it to avoid dismissing a dialog of a
     * destroyed activity.
     */
    private boolean isDestroyed = false;

    private final Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Analytics.getInstance(getApplicationContext()).sendView(IAnalytics.Screen.LOGIN, null);
        QobuzPreferences.getInstance(getApplicationContext()).setOfflineMode(false);

        // Forces the resource configuration to the default locale before the layout is inflated,
        // so strings resolve in that locale.
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = Locale.getDefault();
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.login_layout);

        // When the resources disallow landscape, orientation is fixed and does not follow the
        // sensor.
        if (!getResources().getBoolean(R.bool.allow_landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display d = w.getDefaultDisplay();
        d.getMetrics(displayMetrics);

        // Stored once here; a later change of screen size is not reflected in the slide distances.
        mHeightScreen = displayMetrics.heightPixels;
        mContainerParent = findViewById(R.id.container_parent);
        mContainerHeader = findViewById(R.id.container_header);
        mContainerFields = findViewById(R.id.container_fields_login_mail);
        mContainerParent.setOnTouchListener(this);

        final View loginMail = findViewById(R.id.button_login_mail);
        if (loginMail != null) {
            // The global layout listener is registered so the email fields can be pushed
            // off-screen once their height is known; onGlobalLayout removes it after the first
            // pass.
            loginMail.getViewTreeObserver().addOnGlobalLayoutListener(this);
            loginMail.setOnClickListener(this);
        }

        findViewById(R.id.button_login_facebook).setOnClickListener(this);
        findViewById(R.id.textview_forgot_pass).setOnClickListener(this);
        findViewById(R.id.button_inscription).setOnClickListener(this);
        ((EditText) findViewById(R.id.editText_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId) {

                    // The keyboard's send action on the password field starts the same login as
                    // the button; returning false lets the default editor handling continue.
                    case EditorInfo.IME_ACTION_SEND:
                        onLoginButtonClicked(null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Action performed on click on Login button.
     * 
     * @param view
     *            the view
     */
    public void onLoginButtonClicked(final View view) {

        // Hide keyboard
        EditText mail = (EditText) findViewById(R.id.editText_login);
        // Whichever of the two fields owns the keyboard gets it hidden, so the progress dialog is
        // not covered.
        EditText pass = (EditText) findViewById(R.id.editText_password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive(mail)) {

            imm.hideSoftInputFromWindow(mail.getWindowToken(), 0);
        } else if (imm.isActive(pass)) {

            imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
        }

        String login = mail.getText().toString();
        String password = pass.getText().toString();

        // Both fields must be non-empty; otherwise no request is made and only a toast is shown.
        if ((login.length() != 0) && (password.length() != 0)) {

            // The dialog is cancelable, and cancelling it calls cancelLogin, which cancels the
            // email request stored in mRequest.
            mProgress = ProgressDialog.show(this, null, getString(R.string.connection_loader), true, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(final DialogInterface dialog) {

                            cancelLogin();
                        }
                    });
            // Kept in mRequest so cancelLogin can reach it; this activity is the listener that
            // receives the result.
            mRequest = new LoginRequest(getApplicationContext(), this, login, password);
            mRequest.execute();
        } else {

            QobuzUtils.showToast(R.string.all_fields_must_be_fill, this, Toast.LENGTH_SHORT);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            case R.id.button_inscription:
                Intent intentInsc = WebViewActivity.getIntent(this, "http://www.qobuz.com/authentification", true);
                startActivity(intentInsc);
                break;
            case R.id.button_login_mail:
                // The first tap fades out the sign-up area, lifts the header-and-buttons block by
                // the header height and lifts the email fields into view; mIsTranslate then blocks
                // further taps until the fields slide back down.
                if (!mIsTranslate) {

                    AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(500);
                    findViewById(R.id.linearlayout_inscription).startAnimation(fadeOut);
                    mAnimatorUp = ViewPropertyAnimator.animate(findViewById(R.id.container_header_and_button));
                    mAnimatorUp.translationY(-mContainerHeader.getHeight());
                    mAnimatorUp.setDuration(500);
                    mAnimatorUp.setListener(this);
                    mAnimatorUp.start();

                    ViewPropertyAnimator anim = ViewPropertyAnimator.animate(mContainerFields);

                    // Moves the fields up by screen height minus the header text and the two
                    // button heights. With a 1920 px screen, a 300 px header text and two 150 px
                    // buttons, the fields rise 1320 px, which doBackTranslation later reverses
                    // with the same sum.
                    anim.translationYBy(-mHeightScreen + findViewById(R.id.container_header_text).getHeight()
                            + findViewById(R.id.button_login_facebook).getHeight()
                            + findViewById(R.id.button_login_mail).getHeight());
                    anim.setDuration(500);
                    anim.setListener(this);
                    anim.start();

                    mIsTranslate = true;
                }
                break;
            case R.id.button_login_facebook:
                // Clearing mRequest means a cancel during the Facebook phase sets
                // mConnectFbIsCancel instead of cancelling an earlier email request.
                mRequest = null;
                mProgress = ProgressDialog.show(this, null, getString(R.string.connection_loader), true, true,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {

                                cancelLogin();
                            }
                        });

                Session session = Session.getActiveSession();
                if (session == null) {

                    session = new Session(this);
                }
                Session.setActiveSession(session);
                // A session already holding a cached token is opened for reading with that token;
                // any other state goes through openActiveSession, which may show the Facebook
                // login UI. Both report to statusCallback.
                if (!session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

                    Session.openActiveSession(this, true, statusCallback);
                } else {

                    session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
                }
                break;
            case R.id.textview_forgot_pass:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Removes any dialog already shown under the same tag and puts the transaction on
                // the back stack, so Back pops the reset-password dialog.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                ResetPasswordFragment newFragment = new ResetPasswordFragment();
                newFragment.show(ft, "dialog");
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login UI to the active session, which lets the
        // session finish opening and call statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalnorex.qobuz.web.QobuzRequest.QobuzRequestListener#onRequestCompleted
     * (com.zalnorex.qobuz.web.QobuzRequest, boolean)
     */
    @Override
    public void onRequestCompleted(QobuzRequest<LoginResponse> request, boolean isFinal) {

        LoginResponse result = request.getResult();

        String login = result.user.login;
        String password = ((EditText) findViewById(R.id.editText_password)).getText().toString();

        // An empty password field becomes null, so the account is stored without a password
        // instead of with an empty one.
        if (TextUtils.isEmpty(password)) {

            password = null;
        }

        final Intent res = new Intent();

        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // The user type and session-start event are recorded for analytics, split between Facebook
        // and email logins.
        if (((LoginRequest) request).iAmFacebook) {

            QobuzPreferences.getInstance(getApplicationContext()).setAnalyticsUserType(
                    Analytics.UserType.FACEBOOK.toString());
            Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SESSION,
                    IAnalytics.Action.START, "facebook_connect", null);
        } else {
            QobuzPreferences.getInstance(getApplicationContext()).setAnalyticsUserType(
                    Analytics.UserType.REGULAR.toString());
            Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SESSION,
                    IAnalytics.Action.START, "email_nickname_login", null);
        }

        // Trying to retrieve an existing account for the logged user
        Account account = AccountAuthenticator.getQobuzAccount(getApplicationContext(), result.user.id);

        if (account == null) {

            // The qobuz account for this user does not exist, we create one
            Log.e("[DEBUG]", "LoginActivity create account");
            // A new account is named after the login returned by the server and carries the user
            // id as a string in its user data.
            account = new Account(login, "com.zalnorex.qobuz.qobuzuseraccount");
            Bundle userdata = new Bundle();
            userdata.putString("userId", Long.toString(result.user.id.longValue()));
            accountManager.addAccountExplicitly(account, password, userdata);

            // We make sure auto sync is set to true
            ContentResolver.setSyncAutomatically(account, "com.zalnorex.qobuz.provider.QobuzProvider", true);
        } else {

            // We make sure the password is the same.
            accountManager.setPassword(account, password);
        }

        Log.e("[DEBUG]", "LoginActivity auth token received");
        // Setting the result for the AccountAuthenticatorResponse
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, login);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.zalnorex.qobuz.qobuzuseraccount");
        res.putExtra(AccountManager.KEY_AUTHTOKEN, result.authToken);
        // These extras become the result returned to the caller that asked AccountManager for an
        // account, and setResult carries the same data to a starting activity.
        setAccountAuthenticatorResult(res.getExtras());
        setResult(RESULT_OK, res);
        if (!isDestroyed && (mProgress != null) && mProgress.isShowing()) {

            mProgress.dismiss();
        }
        finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalnorex.qobuz.web.QobuzRequest.QobuzRequestListener#onRequestFailed
     * (com.zalnorex.qobuz.web.QobuzRequest)
     */
    @Override
    public void onRequestFailed(final QobuzRequest<LoginResponse> request) {

        if (!isDestroyed && mProgress != null && mProgress.isShowing()) {

            mProgress.dismiss();
        }
        String error;

        // The error code selects the toast text: 401 keeps the server text only for the
        // device-limit message and otherwise shows the wrong email or password message, the two
        // negative codes show the timeout message, and any other code uses the exception's
        // localized message.
        switch (request.getException().errorCode) {

            case HttpStatus.SC_UNAUTHORIZED:
                String msg = request.getException().getMessage();
                if ("Reached maximum number of devices allowed per application".contentEquals(msg)) {

                    error = msg;
                } else {

                    error = getString(R.string.login_error_connection_email_pass);
                }
                break;
            // timeout error codes
            case -1010:
            case -1009:
                error = getString(R.string.login_timeout_error_message);
                break;
            default:
                error = request.getException().getLocalizedMessage();
        }

        final String errorMessage = error;
        // The toast is posted to the UI thread rather than shown directly from this callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                QobuzUtils.showToast(errorMessage, LoginActivity.this, Toast.LENGTH_SHORT);
            }
        });
        // Every failed login is also sent to the ACRA error reporter.
        ACRA.getErrorReporter().handleException(request.getException());
    }

    @Override
    public boolean onRequestNotification(QobuzRequest<LoginResponse> request,
            QobuzRequest.RequestNotification notification) {

        // Returning true after displaying the notification reports it as handled.
        QobuzUtils.displayRequestNotification(this, notification);
        return true;
    };

    /**
     * Cancelling with an email request in flight cancels that request and leaves the flag false.
     * Cancelling during the Facebook phase, where mRequest is null, sets the flag so the pending
     * Graph user callback starts no login.
     */
    private void cancelLogin() {

        mConnectFbIsCancel = true;
        if (mRequest != null) {

            mConnectFbIsCancel = false;
            mRequest.cancel(true);
        }
    }

    private void showFacebookError() {

        QobuzUtils.showToast(R.string.login_timeout_error_message_fb, this, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * Both the header animator and the fields animator report here, but only the first end with
     * mAnimatorUp or mAnimatorDown still set does the work; clearing the field makes the second
     * end do nothing.
     */
    @Override
    public void onAnimationEnd(Animator animation) {

        EditText mail = (EditText) findViewById(R.id.editText_login);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // After the slide-up, the login field gets focus and the keyboard, and the email button
        // and sign-up area are hidden so they cannot be tapped under the fields.
        if (mAnimatorUp != null) {

            mail.requestFocus();
            imm.showSoftInput(mail, InputMethodManager.SHOW_IMPLICIT);
            mAnimatorUp.setListener(null);
            mAnimatorUp = null;
            findViewById(R.id.button_login_mail).setVisibility(View.INVISIBLE);
            findViewById(R.id.linearlayout_inscription).setVisibility(View.INVISIBLE);
            mIsUp = true;
        } else if (mAnimatorDown != null) {

            mAnimatorDown.setListener(null);
            mAnimatorDown = null;
            mIsUp = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Only the slide-down sets mAnimatorDown, so this runs only then: the email button reappears
     * and the keyboard is hidden before the fields leave the screen.
     */
    @Override
    public void onAnimationStart(Animator animation) {

        EditText mail = (EditText) findViewById(R.id.editText_login);
        EditText pass = (EditText) findViewById(R.id.editText_password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mAnimatorDown != null) {
            findViewById(R.id.button_login_mail).setVisibility(View.VISIBLE);
            if (imm.isActive(mail)) {
                imm.hideSoftInputFromWindow(mail.getWindowToken(), 0);
            } else if (imm.isActive(pass)) {
                imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            // Returning true for the down event keeps the rest of the gesture coming to this
            // listener.
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                mPrevY = event.getY();
                mPrevTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                // A move counts as the swipe when it has gone at least 150 px down, less than 20
                // px sideways, and faster than 0.7 px per millisecond. For example, 210 px in 200
                // ms is 1.05 px/ms and qualifies, while 210 px in 400 ms is 0.525 px/ms and does
                // not.
                double actualTime = System.currentTimeMillis();
                // fast, mostly vertical swipe down
                if ((event.getY() - mPrevY >= MAX_SCROLL_DOWN)
                        && (Math.abs(event.getX() - mPrevX) < MAX_SCROLL_HORIZONTAL
                                && ((float) ((event.getY() - mPrevY) / (actualTime - mPrevTime)) > 0.7))) {

                    if (mIsTranslate && mIsUp) {
                        doBackTranslation();
                    }
                    return false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Clears the stored position; the next ACTION_DOWN sets it again before any move
                // is measured.
                mPrevX = 0;

                mPrevY = 0;
                return false;
        }

        return true;

    }

    /**
     * Reverses the slide-up: the header block moves down by the header height and the fields drop
     * by the same sum used to raise them. mIsTranslate is cleared at once, while mIsUp stays true
     * until mAnimatorDown ends.
     */
    protected void doBackTranslation() {

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        findViewById(R.id.linearlayout_inscription).startAnimation(fadeIn);
        mAnimatorDown = ViewPropertyAnimator.animate(findViewById(R.id.container_header_and_button));
        mAnimatorDown.translationYBy(mContainerHeader.getHeight());
        mAnimatorDown.setDuration(500);
        mAnimatorDown.setListener(this);
        ViewPropertyAnimator animatorFields = ViewPropertyAnimator.animate(mContainerFields);
        animatorFields.translationYBy(mHeightScreen - findViewById(R.id.container_header_text).getHeight()
                - findViewById(R.id.button_login_facebook).getHeight() - findViewById(R.id.button_login_mail).getHeight());
        animatorFields.setDuration(500);
        animatorFields.start();
        mAnimatorDown.start();
        mIsTranslate = false;
    }

    @Override
    public void onBackPressed() {

        // While the fields are fully up, Back slides them down instead of leaving the activity.
        if (mIsTranslate && mIsUp) {
            doBackTranslation();
        } else {
            super.onBackPressed();
        }
    };

    /**
     * Receives every Facebook session change; it hides the keyboard, then on an opened session
     * fetches the Graph user, and on an exception dismisses the dialog and shows an error unless
     * the message contains "canceled".
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(final Session session, SessionState state, Exception exception) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(findViewById(R.id.editText_login).getWindowToken(), 0);
            if (exception == null) {

                if (session.isOpened()) {

                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(final GraphUser user, final Response response) {

                            // A cancel made while the Graph request was running is honoured here;
                            // the flag is reset so the next Facebook attempt starts clean.
                            if (!mConnectFbIsCancel) {

                                if (response.getError() == null) {

                                    QobuzPreferences prefs = QobuzPreferences
                                            .getInstance(getApplicationContext());
                                    prefs.setFacebookAccessToken(session.getAccessToken());
                                    // The expiry is stored in whole seconds: an expiry of 90,500
                                    // ms becomes 90 after the integer division by 1000, and the
                                    // same value goes into the LoginRequest.
                                    prefs.setFacebookAccessTokenExpires(Long.toString(session.getExpirationDate()
                                            .getTime() / 1000));
                                    prefs.setFacebookUserID(Long.valueOf(user.getId()));

                                    // The Facebook user id, access token and expiry become the
                                    // login credentials; the result then arrives in
                                    // onRequestCompleted or onRequestFailed like an email login.
                                    mRequest = new LoginRequest(getApplicationContext(), LoginActivity.this,
                                            user.getId(), session.getAccessToken(), Long.toString(session
                                                    .getExpirationDate().getTime() / 1000));
                                    mRequest.execute();
                                } else {

                                    if (!isDestroyed && (mProgress != null) && mProgress.isShowing()) {

                                        mProgress.dismiss();
                                    }
                                    C4MLog.d("FACEBOOK ERROR", "message", response.getError().getErrorCode(), response
                                            .getError().getErrorMessage());
                                    showFacebookError();
                                }
                            } else {

                                mConnectFbIsCancel = false;
                            }

                        }
                    });
                }
            } else {

                C4MLog.d("FACEBOOK ERROR", "messageExce", exception.getMessage());
                if (!isDestroyed && (mProgress != null) && mProgress.isShowing()) {

                    mProgress.dismiss();
                }
                // A cancelled Facebook login only dismisses the dialog; other exceptions also show
                // the Facebook error toast.
                if (!exception.getMessage().contains("canceled")) {

                    showFacebookError();
                }
            }
        }
    }

    /**
     * Runs after the first layout, when mContainerFields has a real height, and moves the fields
     * down by that height with no animation so they start off-screen. The listener then removes
     * itself, using the pre-Jelly Bean method name on older releases, so later layouts do not move
     * the fields again.
     */
    @Override
    @SuppressLint("NewApi")
    public void onGlobalLayout() {

        ViewPropertyAnimator anim = ViewPropertyAnimator.animate(mContainerFields);
        anim.translationY(mContainerFields.getHeight());
        anim.setDuration(0);
        anim.start();

        final View loginMail = findViewById(R.id.button_login_mail);
        if (loginMail != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                loginMail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                loginMail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
