/*
 * Collects a nick and password, checks that both are non-empty, and runs a background login
 * request while a progress view replaces the form. On an "ok" reply the returned id, token, nick
 * and avatar are saved to private shared preferences and MainActivity is started. Any other reply,
 * or any exception, shows a wrong-login dialog. Failed validation shows its own dialog and sends
 * nothing.
 */
package com.galvevia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BasicMain{

	public EditText mPasswordView;
	public EditText mNickView;
	public JsonParser jsonParser;
	
	/**
	 * Holds the running login task. It is set when a request starts and reset to null when the
	 * task finishes or is cancelled.
	 */
	private UserLoginTask mAuthTask = null;

	private View mLoginFormView;
	private View mProgressView;
	private View mProgressViewLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mPasswordView = (EditText) findViewById(R.id.input_password);
		mNickView = (EditText) findViewById(R.id.input_nick);

		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);
		mProgressViewLayout = findViewById(R.id.login_progress_layout);
		jsonParser=new JsonParser(getApplicationContext());
		Button loginButton=(Button)findViewById(R.id.log_in_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nick=mNickView.getText().toString();
				String password=mPasswordView.getText().toString();
				
				// The nick is checked before the password, so when both fields are empty only the
				// empty-nick dialog appears.
				if((nick!=null)&&(!nick.isEmpty())){
					if((password!=null)&&(!password.isEmpty())){
						// The form is hidden before the task starts, and onPostExecute or
						// onCancelled shows it again.
						showProgress(true);
						mAuthTask = new UserLoginTask(getApplication(), nick, password);
						mAuthTask.execute((Void) null);
					}else{
						showAlertDialog(getResources().getString(R.string.error_empty_password_title), 
								getResources().getString(R.string.error_empty_password));
					}
				}else{
					showAlertDialog(getResources().getString(R.string.error_empty_nick_title), 
							getResources().getString(R.string.error_empty_nick));
				}
				}
			});
	}
	
	/**
	 * Opens the registration address from resources in whichever app handles ACTION_VIEW for it.
	 * No result comes back to this screen.
	 */
	public void onClickSignup(View v){
		//to registration
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(R.string.registration_url)));
		startActivity(i);
	}
	
	public void showAlertDialog(String title, String msg ){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(msg);
			// The positive button's listener is empty because pressing it already dismisses the
			// dialog. With setCancelable(false), that button is the only way to close it.
			final AlertDialog dialog = builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create();
			// The button exists only once the dialog is shown, so its colour is set in the show
			// listener rather than right after create().
			dialog.setOnShowListener( new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialogInterface) {
			        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			        positiveButton.setTextColor(getResources().getColor(R.color.alertDialogButton));
			    }
			});
			dialog.show();
	}

	/**
	 * Swaps the login form for the progress layout when show is true, and back when it is false.
	 * On API 13 and later both views fade over the system short animation time. Visibility is set
	 * at the start and again in onAnimationEnd so the final state holds. Older versions just
	 * toggle visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressViewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			// The fade runs on the inner progress view, while visibility is toggled on its
			// enclosing layout.
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressViewLayout.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			mProgressViewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Runs the login request off the UI thread and hands the parsed account fields to
	 * onPostExecute through its own fields.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * These are filled only when the server answers "ok". Otherwise they keep these defaults
		 * and are never stored.
		 */
		private int id=0;
		private String token="";
		private String nick="";
		private String avatar="";

		private JsonParser jsonPar;
		private String mNick;
		private String mPassword;
		private Context context;
		
		UserLoginTask(Context context,String nick, String password) {
			mNick = nick;
			mPassword = password;
			this.context=context;
		}



		@Override
		protected Boolean doInBackground(Void... params) {
			String res;
			 JSONObject json;
			try {
				JsonParser jsonPar=new JsonParser(context);
				HashMap<String, String> param=new HashMap<String, String>();
				param.put("action", "login");
				param.put("nick", mNick);
				param.put("password",mPassword);
				   // Posts action=login with the nick and password to the URL from resources. A
				   // failed request, a missing "login" key or a non-numeric id throws and ends in
				   // false through the catch.
				   json=jsonPar.makePostRequestHTTP(getResources().getString(R.string.url), param, true);
				    res=json.get("login").toString();
				    if(res.equals("ok")){
				   // The token, nick and avatar are read under keys taken from string resources,
				   // the same keys later used to store them.
				   id=Integer.parseInt(json.get("id").toString());
				     token=json.get(getResources().getString(R.string.token)).toString();
				     nick=json.get(getResources().getString(R.string.nick)).toString();
					 avatar=json.get(getResources().getString(R.string.avatar)).toString();
				    }
			} catch (Exception e) {
				// String.valueOf turns a null message into the text "null", so Log.d always gets a
				// string.
				Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
				return false;
			}
			// Any login value other than exactly "ok", such as "error", yields false.
			if(res.equals("ok"))return true;
			else return false;
					
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			mAuthTask = null;
			if (success) {
				SharedPreferences sharedPref =getSharedPreferences(
						   getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=sharedPref.edit();
				editor.putInt(getResources().getString(R.string.uid), id);
				editor.putString(getResources().getString(R.string.token), token);
				editor.putString(getResources().getString(R.string.nick), nick);
				editor.putString(getResources().getString(R.string.avatar), avatar);
				// commit writes synchronously, so the account values are saved before the next
				// screen opens.
				editor.commit();
				Intent intent =new Intent(LoginActivity.this, MainActivity.class);
				 // With CLEAR_TOP, if MainActivity already runs in this task, the activities above
				 // it are closed instead of a second copy being stacked.
				 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LoginActivity.this.startActivity(intent);
				
			} else {
				showAlertDialog(getResources().getString(R.string.wrong_login_title),
						getResources().getString(R.string.wrong_login));
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

	
}
