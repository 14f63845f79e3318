/*
 * Checks the email entered, then sends it to the server's ForgotPassword call while a progress
 * view shows and the send button is disabled. The reply is checked for a server error object. With
 * no error, a toast confirms and the dialog closes. With an error, or when the request fails, the
 * waiting state is undone and an error toast is shown, so the user can try again.
 */
package com.ixtazo.twpublishing.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONObject;

/**
 * Asks the server to mail a new-password link to the email entered; it closes once the server
 * has it, and stays open with a message when not.
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {

    private EditText txtEmail;
    private Button btnSend;
    private View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_forget_password, container, false);
        txtEmail = root.findViewById(R.id.txtForgetPasswordEmail);
        btnSend = root.findViewById(R.id.btnForgetPasswordSend);
        progress = root.findViewById(R.id.progressForgetPassword);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return root;
    }

    private void send() {
        // The check runs on the device and stops before any request is made; the error shows on
        // the field itself.
        if (!TWLoginDialogFragment.isValidEmail(txtEmail.getText())) {
            txtEmail.setError(getString(R.string.login_email_validation_error));
            return;
        }
        // Disabling the button before the request stops a second tap from sending another mail
        // while the first is still pending.
        setWaiting(true);
        // Uri.encode escapes the address, so a plus sign in it is sent as %2B rather than read as
        // a space in the query.
        String url = TWApiClient.getApiUrl(getActivity()) + "Session/SessionService.svc/json/ForgotPassword?email="
                + Uri.encode(txtEmail.getText().toString());
        new TWApiClient(getActivity()).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                // The reply may arrive after the dialog has gone; without an activity, getString
                // and the toast have no context, so the reply is dropped.
                if (getActivity() == null) {
                    return;
                }
                // A successful HTTP reply can still carry a server error; only a null result from
                // fromJson is taken as success.
                TWApiException exception = TWApiException.fromJson(json);
                if (exception == null) {
                    TWToastUtil.showTWToast(getActivity(), R.string.forget_password_sent);
                    dismiss();
                } else {
                    failed(exception);
                }
            }

            @Override
            public void onQueryFailure() {
                if (getActivity() != null) {
                    failed(null);
                }
            }
        });
    }

    private void failed(TWApiException exception) {
        setWaiting(false);
        // When no message comes back for the exception, which is null after a failed request, the
        // generic failure text is shown instead.
        String message = TWUtils.getErrorMessageForException(exception, getActivity());
        TWToastUtil.showTWToast(getActivity(), message != null ? message : getString(R.string.forget_password_failed));
    }

    private void setWaiting(boolean waiting) {
        progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
        btnSend.setEnabled(!waiting);
    }
}
