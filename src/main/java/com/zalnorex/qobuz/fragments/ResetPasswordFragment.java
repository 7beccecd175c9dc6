/*
 * Shows a dialog where the user enters a username or an email to ask the server for a password
 * reset. The send action of either field's keyboard and the reset button all go through
 * sendResetRequest. That method checks the fields, shows the wait layout and runs a
 * ResetPasswordRequest. The request's listener then confirms, reports that no user matched, or
 * shows an error toast. The running request is kept in a field so that closing the dialog cancels
 * it.
 */
package com.zalnorex.qobuz.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.ResetPasswordRequest;
import com.zalnorex.qobuz.web.responses.ResetPasswordResponse;
import com.zalnorex.qobuz2.R;

public class ResetPasswordFragment extends DialogFragment {

    /**
     * Latest request started by sendResetRequest, null until the first send; each send replaces
     * it, and onDismiss cancels only the one held here.
     */
    ResetPasswordRequest request;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the dialog builder attaches it; the listeners below
        // capture this same view to read both fields and toggle the wait layout.
        final View view = LayoutInflater.from(getActivity()).inflate(
            R.layout.fragment_reset_password, null, false);
        ((EditText) view.findViewById(R.id.editText_reset_username))
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the send action starts a request; returning false leaves the event
                    // unconsumed so the platform still applies its default handling.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                            sendResetRequest(view);
                            break;
                    }

                    return false;
                }
            });
        ((EditText) view.findViewById(R.id.editText_reset_email))
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                            sendResetRequest(view);
                            break;
                    }

                    return false;
                }
            });
        // One listener serves both buttons, telling them apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_reset_password:
                        sendResetRequest(view);
                        break;
                    case R.id.button_cancel:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        view.findViewById(R.id.button_reset_password).setOnClickListener(onClickListener);
        view.findViewById(R.id.button_cancel).setOnClickListener(onClickListener);
        // The buttons live inside the inflated layout, so the builder adds no dialog buttons of
        // its own.
        return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon_login_password)
                .setTitle(R.string.reset_password_dialog_title).setView(view).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A request still held here is cancelled whenever the dialog closes, whether by the cancel
        // button, after success or by the back key.
        if (request != null) {
            request.cancel(true);
        }
        super.onDismiss(dialog);
    }

    protected void sendResetRequest(final View view) {
        String username = ((EditText) view.findViewById(R.id.editText_reset_username)).getText()
            .toString();
        String email = ((EditText) view.findViewById(R.id.editText_reset_email)).getText()
            .toString();

        // At least one field must be non-empty, and a field holding only spaces counts as filled;
        // both values are sent. With both empty, a toast is shown and no request is made.
        if (username.length() > 0 || email.length() > 0) {

            request = new ResetPasswordRequest(getActivity(),
                    new QobuzRequest.QobuzRequestListener<ResetPasswordResponse>() {
                        @Override
                        public void onRequestCompleted(
                                QobuzRequest<ResetPasswordResponse> request, boolean cached) {
                            // The status string only has to contain "success" somewhere, not equal
                            // it. On success a Session Resume event is logged and an info alert is
                            // shown.
                            if (request.getResult().status.contains("success")) {
                                // Callbacks can arrive after the fragment has left its activity,
                                // so each use of getActivity here is guarded; dismiss is still
                                // called.
                                if (getActivity() != null) {

                                    final Analytics lAnalytics = Analytics
                                            .getInstance(getActivity().getApplicationContext());

                                    lAnalytics.sendEvent(IAnalytics.Category.SESSION,
                                            IAnalytics.Action.RESUME, null, null);

                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                    alertBuilder.setTitle(R.string.reset_password_dialog_title);
                                    alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
                                    alertBuilder.setMessage(R.string.reset_password_dialog_message);
                                    alertBuilder.setNeutralButton(android.R.string.ok, null);
                                    alertBuilder.show();
                                }
                                dismiss();
                            } else {
                                // Any other status is treated like an unknown user: the wait
                                // layout is hidden and the no-user alert is shown.
                                view.findViewById(R.id.linearLayout_wait).setVisibility(View.INVISIBLE);

                                if (getActivity() != null) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                    alertBuilder.setTitle(R.string.reset_password_dialog_title);
                                    alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                    alertBuilder.setMessage(R.string.reset_password_no_user);
                                    alertBuilder.setNeutralButton(android.R.string.ok, null);
                                    alertBuilder.show();
                                }
                            }
                        }

                        @Override
                        public boolean onRequestNotification(
                                QobuzRequest<ResetPasswordResponse> request,
                                QobuzRequest.RequestNotification notification) {
                            // Notifications are not handled here.
                            return false;
                        }

                        @Override
                        public void onRequestFailed(QobuzRequest<ResetPasswordResponse> request) {
                            C4MLog.d("DEBUG", "request failed");
                            // A 404 error code gets the same no-user alert as a non-success
                            // status; any other failure gets a short error toast.
                            if (request.getException().errorCode == 404) {
                                C4MLog.d("DEBUG", "request failed 404");
                                view.findViewById(R.id.linearLayout_wait).setVisibility(View.INVISIBLE);

                                if (getActivity() != null) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                    alertBuilder.setTitle(R.string.reset_password_dialog_title);
                                    alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                    alertBuilder.setMessage(R.string.reset_password_no_user);
                                    alertBuilder.setNeutralButton(android.R.string.ok, null);
                                    alertBuilder.show();
                                }
                            } else {
                                if (getActivity() != null) {
                                    QobuzUtils.showToast(R.string.reset_pasword_error,
                                            getActivity(), Toast.LENGTH_SHORT);
                                }
                            }
                            // The wait layout is hidden on every failure path.
                            view.findViewById(R.id.linearLayout_wait).setVisibility(View.INVISIBLE);
                        }
                    }, username, email);
            // Shown before execute so it covers the whole request; each non-success result hides
            // it again, and success dismisses the dialog.
            view.findViewById(R.id.linearLayout_wait).setVisibility(View.VISIBLE);
            request.execute();
        } else {
            QobuzUtils.showToast(R.string.reset_password_empty_field, getActivity(),
                Toast.LENGTH_SHORT);
        }
    }

}
