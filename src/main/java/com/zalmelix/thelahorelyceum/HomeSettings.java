/*
 * Lets the signed-in user change their password. Tapping Save checks the three fields in order and
 * stops at the first failure, with an error shown on that field. If all pass, it hides the
 * keyboard and, when online, runs UpdatePassword with the current and new passwords.
 * UpdatePassword shows a progress box and disables Save while it posts to the server, then parses
 * the JSON reply: Status OK clears the fields, and anything else shows the server's Message in a
 * red snackbar. vRoot holds the inflated layout so that both the listener and the task can find
 * their views.
 */
package com.zalmelix.thelahorelyceum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSettings extends Fragment {
	/**
	 * Set in onCreateView and read by the click listener and UpdatePassword, so both depend on the
	 * view having been created.
	 */
	protected View vRoot;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
		vRoot = layoutInflater.inflate(R.layout.home_settings, viewGroup, false);

		Button btnUpdate = vRoot.findViewById(R.id.btnSave);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                TextInputLayout tilCurrentPassword = vRoot.findViewById(R.id.tilCurrentPasword);
                EditText etCurrentPassword = vRoot.findViewById(R.id.etCurrentPassword);
                TextInputLayout tilNewPassword = vRoot.findViewById(R.id.tilNewPassword);
                EditText etNewPassword = vRoot.findViewById(R.id.etNewPassword);
                TextInputLayout tilConfirmPassword = vRoot.findViewById(R.id.tilConfirmPassword);
                EditText etConfirmPassword = vRoot.findViewById(R.id.etConfirmPassword);

                // Values are trimmed before they are checked and sent, so leading or trailing
                // spaces never become part of a password.
                String sCurrentPassword = etCurrentPassword.getText().toString().trim();
                String sNewPassword = etNewPassword.getText().toString().trim();
                String sConfirmPassword = etConfirmPassword.getText().toString().trim();

                // The minimum length is 5 characters, so "abcd" fails. Each check clears its own
                // error when it passes, so a corrected field loses its message on the next tap.
                if (sCurrentPassword.length() < 5) {
                    tilCurrentPassword.setErrorEnabled(true);
                    tilCurrentPassword.setError("Please provide a valid Current Password");
                    etCurrentPassword.requestFocus();
                    return;
                } else {
                    tilCurrentPassword.setErrorEnabled(false);
                    tilCurrentPassword.setError("");
                }

                if (sNewPassword.length() < 5) {
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("Invalid New Password, please enter a valid Password");
                    etNewPassword.requestFocus();
                    return;
                } else {
                    tilNewPassword.setErrorEnabled(false);
                    tilNewPassword.setError("");
                }

                // This comparison ignores case, so "Secret1" and "secret1" count as the same; both
                // new-password fields are then cleared.
                if (sNewPassword.equalsIgnoreCase(sCurrentPassword)) {
                    tilNewPassword.setErrorEnabled(true);
                    tilNewPassword.setError("The Current and New Passwords cannot be same");
                    etNewPassword.setText("");
                    etConfirmPassword.setText("");
                    etNewPassword.requestFocus();
                    return;
                } else {
                    tilNewPassword.setErrorEnabled(false);
                    tilNewPassword.setError("");
                }

                // Unlike the check above, confirmation must match the new password exactly, case
                // included.
                if ((sConfirmPassword.length() < 5) || !sNewPassword.equals(sConfirmPassword)) {
                    tilConfirmPassword.setErrorEnabled(true);
                    tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
                    etConfirmPassword.requestFocus();
                    return;
                } else {
                    tilConfirmPassword.setErrorEnabled(false);
                    tilConfirmPassword.setError("");
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // When offline the task never starts; a red snackbar with white text asks for a
                // connection instead.
                if (!Common.isOffline(getContext()))
                    new UpdatePassword(getContext()).execute(sCurrentPassword, sNewPassword);
                else {
                    Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            }
		});

		return vRoot;
	}

	/**
	 * Takes params as the current password, then the new password, in that order; the result is
	 * the raw server reply.
	 */
	private class UpdatePassword extends AsyncTask<String, Void, String> {
		private final ProgressBox pbWorking;

		/**
		 * Built up front with the one-argument setup, so the box cannot be cancelled with Back; it
		 * is shown in onPreExecute.
		 */
		public UpdatePassword(Context context) { pbWorking = ProgressBox.setup(context); }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWorking.show();

			// Disabling Save blocks a second request while one is in flight; every branch of
			// onPostExecute turns it back on.
			Button btnUpdate = vRoot.findViewById(R.id.btnSave);
			btnUpdate.setEnabled(false);
		}

		@Override
		protected String doInBackground(final String... params) {
			// Account id and username come from App's static fields, so the user must be signed in
			// before this runs.
			ContentValues cvParams = new ContentValues();
			cvParams.put("AccountId", App.sAccountId);
			cvParams.put("Username", App.sUsername);
			cvParams.put("OldPassword", params[0]);
			cvParams.put("NewPassword", params[1]);
			return API.POST("update-password.php", cvParams);
		}

		@Override
		protected void onPostExecute(String sResult) {
			try {
				// A reply that is not JSON, or has no Status or Message key, throws JSONException
				// and ends in the generic error branch.
				JSONObject joResult = new JSONObject(sResult);
				if (joResult.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getContext(), "Your Account Password has been Updated successfully", Toast.LENGTH_LONG).show();

                    ((EditText) vRoot.findViewById(R.id.etCurrentPassword)).setText("");
                    ((EditText) vRoot.findViewById(R.id.etNewPassword)).setText("");
                    ((EditText) vRoot.findViewById(R.id.etConfirmPassword)).setText("");

                    Button btnUpdate = vRoot.findViewById(R.id.btnSave);
					btnUpdate.setEnabled(true);
				}
				else {
					Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), joResult.getString("Message"), Snackbar.LENGTH_LONG);
					snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.parseColor("#ffffff"));
					snackbar.show();

					Button btnUpdate = vRoot.findViewById(R.id.btnSave);
					btnUpdate.setEnabled(true);
					// The typed values are kept after a rejection, so the user can correct them
					// and retry.
					vRoot.findViewById(R.id.etCurrentPassword).requestFocus();
				}
			}
			catch (JSONException e) {
                Button btnUpdate = vRoot.findViewById(R.id.btnSave);
                btnUpdate.setEnabled(true);

                Snackbar snackbar = Snackbar.make(vRoot.findViewById(R.id.svContents), "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
				snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ffffff"));
				snackbar.show();
			}

			// Dismissed after both the success and failure replies and after the JSON error path.
			pbWorking.dismiss();
		}
	}
}
