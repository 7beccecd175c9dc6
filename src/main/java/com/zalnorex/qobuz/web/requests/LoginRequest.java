/*
 * Builds the login call in one of three forms and, on success, copies the returned account data
 * into QobuzPreferences. Each constructor creates a POST request: the first sends no credentials,
 * the second a username and password, the third a Facebook token. Each adds its own parameters and
 * then device details through addExtraParameters. handleResult writes the user id, token, expiry,
 * credential settings, lossless permission and locale codes before calling the base handler, whose
 * outcome becomes the result.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.LoginResponse;
import com.zalnorex.utils.HttpRequestWrapper;
import com.zalnorex.utils.Utils;

import java.util.Locale;

import org.json.JSONException;

public class LoginRequest extends QobuzRequest<LoginResponse> implements
    WebserviceRequestInterface.User.Login {

  public LoginRequest(Context context,
      QobuzRequest.QobuzRequestListener<LoginResponse> listener) {
    super(context, LoginResponse.class, listener);
    // Sends only device details, with no username, password or token. Unlike the other two
    // constructors, it passes true as the wrapper's last argument.
    mHttpRequest =
        new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.POST, true);
    addExtraParameters();
  }

  public LoginRequest(Context context,
      QobuzRequest.QobuzRequestListener<LoginResponse> listener, String login, String password) {
    super(context, LoginResponse.class, listener);
    mHttpRequest =
        new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.POST, false);
    mHttpRequest.addParam("username", login);
    // The password is not sent as given; the value Utils.md5 returns for it is sent instead.
    mHttpRequest.addParam("password", Utils.md5(password));
    addExtraParameters();
  }

  public LoginRequest(Context context,
      QobuzRequest.QobuzRequestListener<LoginResponse> listener, final String userId,
      final String accessToken, final String accessTokenExpires) {
    super(context, LoginResponse.class, listener);
    mHttpRequest =
        new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.POST, false);
    // Only this constructor sets iAmFacebook to true.
    iAmFacebook = true;
    mHttpRequest.addParam("facebook_user_id", userId);
    mHttpRequest.addParam("facebook_access_token", accessToken);
    mHttpRequest.addParam("facebook_access_token_expires", accessTokenExpires);
    addExtraParameters();
  }

  private void addExtraParameters() {
    // Reads ANDROID_ID through mContext, so the base constructor must already have set mContext.
    // Each constructor calls this method last.
    final String android_id =
        Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    mHttpRequest.addParam("device_manufacturer_id", android_id);
    mHttpRequest.addParam("device_model", Build.MODEL);
    mHttpRequest.addParam("device_os_version", Build.VERSION.RELEASE);
    mHttpRequest.addParam("device_platform", "android");
  }

  @Override
  protected boolean handleResult(LoginResponse result) throws JSONException, RemoteException,
      OperationApplicationException {
    boolean success = false;
    if (result != null) {
      C4MLog.w("LOGIN", "handleResult");
      final QobuzPreferences pref = QobuzPreferences.getInstance(mContext);
      // result.user and its credential are used without checks, so a response missing either one
      // throws a NullPointerException here.
      pref.setCurrentUserId(result.user.id);
      pref.setAuthToken(result.authToken);
      pref.setEmail(result.user.email);
      pref.setLogin(result.user.login);
      pref.setCredentialDescription(result.user.credential.description);
      pref.setCredentialLabel(result.user.credential.label);
      pref.setCredentialId(result.user.credential.id);

      // expirationDelay is multiplied by 1000 and added to the current time in milliseconds; a
      // delay of 3600 stores now plus 3,600,000.
      pref.setExpirationDate((1000L * result.expirationDelay) + System.currentTimeMillis());
      if (result.device != null && result.device.id != null) {
        pref.setQobuzDeviceId(result.device.id);
      }

      boolean losslessAllowed = false;

      if (result.user.credential.parameters != null) {
        pref.setCredentialShortLabel(result.user.credential.parameters.shortLabel);
        pref.setCredentialMobileStreamingAvailable(
            result.user.credential.parameters.isMobileStreamingAvailable);
        // The logo colour is lower-cased with the default locale; colorScheme and logo must be
        // non-null.
        pref.setCredentialColor(
            result.user.credential.parameters.colorScheme.logo.toLowerCase(Locale.getDefault()));

        // Format group 2 grants lossless playback
        long[] formatGroupIds = result.user.credential.parameters.includedFormatGroupIds;
        if (formatGroupIds != null) {
          for (long formatGroupId : formatGroupIds) {
            if (formatGroupId == 2) {
              losslessAllowed = true;
              break;
            }
          }
        }
        pref.setIncludedLabelIds(result.user.credential.parameters.includedLabelIds);
        pref.setIncludedSupplierIds(result.user.credential.parameters.includedSupplierIds);
        pref.setExcludedGenreIds(result.user.credential.parameters.excludedGenreIds);
      } else {
        // Without credential parameters, every preference derived from them is reset, so values
        // from an earlier login do not remain; losslessAllowed stays false.
        pref.setCredentialShortLabel(null);
        pref.setCredentialMobileStreamingAvailable(false);
        pref.setCredentialColor("#000000");
        pref.setIncludedLabelIds(null);
        pref.setIncludedSupplierIds(null);
        pref.setExcludedGenreIds(null);
      }
      pref.setLosslessAllowed(losslessAllowed);

      // Country and language are stored only as a pair; if either is missing, both keep their
      // earlier values.
      if (result.user.languageCode != null && result.user.countryCode != null) {
        pref.setCountryCode(result.user.countryCode);
        pref.setLanguageCode(result.user.languageCode);
      }
      // The base handler runs after every preference is written, and its return value is the
      // success result. A null result returns false without touching preferences.
      success = super.handleResult(result);
    }
    return success;
  }

  @Override
  protected String getName() {
    return "userlogin";
  }

  public boolean iAmFacebook = false;
}
