/*
 * Shares a picture to Twitter by uploading it to Twitpic and tweeting the message with the
 * returned link. Without a stored access token, OAuthTask fetches a request token and opens
 * WebViewActivity; onActivityResult passes the callback's verifier to GetOAuthTokenTask, which
 * stores the access token. With a token, the message dialog starts UploadTask. The requestToken
 * field carries the sign-in from OAuthTask to GetOAuthTokenTask. The message field carries the
 * text from the dialog to UploadTask, so each step must finish before the next starts.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.inmite.android.vodafone.mms.R;

import java.io.File;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Activity for sharing to Twitter: the picture goes up to Twitpic and its link is tweeted.
 */
public class ShareTwitpicActivity extends Activity
{

	/**
	 * Preferences file that holds only the access token pair; callLogout clears the whole file.
	 */
	public static final String PREF_NAME = "twitter_session";
	public static final String PREF_OAUTH_TOKEN = "oauthToken";
	public static final String PREF_OAUTH_TOKEN_SECRET = "oauthTokenSecret";
	/**
	 * Request code for WebViewActivity; onActivityResult acts on no other code.
	 */
	public static final int WEB_CODE = 0;
	/** A tweet holds 140 characters; the picture's link takes a space and 23 of them. */
	public static final int MESSAGE_MAX_LENGTH = 140 - 1 - 23;
	/**
	 * Ids passed to showDialog, dismissDialog and onCreateDialog; the two progress ids get
	 * separate dialogs, so login and upload can each be dismissed on their own.
	 */
	private static final int DIALOG_UPLOAD = 0;
	private static final int DIALOG_MESSAGE = 1;
	private static final int DIALOG_LOGIN = 2;
	/**
	 * Taken from the starting intent's data; UploadTask opens its path part as a local File.
	 */
	private Uri imagePath;
	/**
	 * Set by the Continue button just before UploadTask starts, then read on its background
	 * thread.
	 */
	private String message;
	/**
	 * Written on OAuthTask's background thread, read by onActivityResult and GetOAuthTokenTask; it
	 * stays null if the request token call failed.
	 */
	private RequestToken requestToken;

	/**
	 * Call activity to share
	 *
	 * @param activity activity that calls the action
	 * @param image URI fo image to share
	 * @param requestID activity request ID
	 */
	public static void callActivity(Activity activity, Uri image, int requestID)
	{
		Intent toActivity = new Intent(activity, ShareTwitpicActivity.class);
		toActivity.setData(image);
		activity.startActivityForResult(toActivity, requestID);
	}

	/**
	 * Call an action to end session to Twitter
	 *
	 * @param context calling context
	 */
	public static void callLogout(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		// Clears every key in the file, so isLoggedIn is false afterwards.
		editor.clear();
		editor.commit();
	}

	/**
	 * Check if user logged in to Twitter
	 *
	 * @param context calling context
	 * @return true, if an access token and its secret are stored
	 */
	public static boolean isLoggedIn(Context context)
	{
		SharedPreferences data = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Both values must be present; a file holding only one of them counts as logged out.
		return data.getString(PREF_OAUTH_TOKEN, null) != null && data.getString(PREF_OAUTH_TOKEN_SECRET, null) != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imagePath = getIntent().getData();

		if (isLoggedIn(getApplicationContext()))
		{
			// A stored token skips the web sign-in and goes straight to the message dialog.
			showDialog(DIALOG_MESSAGE);
		}
		else
		{
			// login user if not logged in yet
			new OAuthTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WEB_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				// The callback URL carries the verifier: vfmms://oauth?oauth_token=...&oauth_verifier=...
				String verifier = Uri.parse(data.getStringExtra("returnUrl")).getQueryParameter("oauth_verifier");
				// Both are needed for the exchange: a callback URL without oauth_verifier, or no
				// request token, ends with the auth error toast.
				if (requestToken != null && verifier != null)
				{
					new GetOAuthTokenTask().execute(verifier);
				}
				else
				{
					showToast(getResources().getString(R.string.msg_share_auth_error));
					finish();
				}
			}
			else
			{
				// The web sign-in ended without reaching the callback, for example by the back
				// key, so sharing is cancelled.
				doBack();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		doBack();
	}

	/**
	 * Cancel sharing and finish the activity
	 */
	private void doBack()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only DIALOG_MESSAGE keeps this plain untitled dialog; the progress ids replace it with a
		// ProgressDialog.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		switch (id) {
			case DIALOG_UPLOAD:
				dialog = setupProgressDialog(R.string.msg_share_uploading);
				break;
			case DIALOG_MESSAGE:
				setupMessageDialog(dialog);
				break;
			case DIALOG_LOGIN:
				dialog = setupProgressDialog(R.string.msg_share_authorizing);
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/**
	 * Handles dialog setup for supplying the message of the tweet
	 *
	 * @param dialog dialog to setup
	 */
	private void setupMessageDialog(final Dialog dialog)
	{
		dialog.setContentView(R.layout.share_message_dialog);
		final EditText messageView = (EditText)dialog.findViewById(R.id.share_message);
		final TextView characterLeft = (TextView)dialog.findViewById(R.id.characterLeft);
		// Caps typed or pasted text at 116 characters, as 140 - 1 - 23 = 116.
		messageView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MESSAGE_MAX_LENGTH) });
		// The field starts empty, so the counter first shows 116 left.
		showCharactersLeft(characterLeft, messageView.length());

		View btnContinue = dialog.findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read here, on the UI thread, before the task starts, so the upload uses the text
				// as it was at the click.
				message = messageView.getText().toString();
				dismissDialog(DIALOG_MESSAGE);
				new UploadTask().execute();
			}
		});
		View btnCancel = dialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog(DIALOG_MESSAGE);
				finish();
			}
		});

		// The back key cancels the dialog, which also ends the activity rather than leaving an
		// empty screen.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		messageView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Opens the soft keyboard as soon as the message field gets focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		messageView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				showCharactersLeft(characterLeft, s.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}

	/**
	 * Shows how many characters of the message are left
	 */
	private void showCharactersLeft(TextView view, int length)
	{
		// For example, 16 typed characters leave 116 - 16 = 100; left picks the plural form and is
		// also formatted into the text.
		int left = MESSAGE_MAX_LENGTH - length;
		view.setText(getResources().getQuantityString(R.plurals.l_characters_left, left, left));
	}

	/**
	 * Sets up dialog shown during login and upload
	 *
	 * @return dialog
	 */
	private ProgressDialog setupProgressDialog(int messageId)
	{
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(messageId));
		// Can't be dismissed by the back key; only the matching task's onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

	/**
	 * @return Twitter configuration with the given access token (null before login)
	 */
	private static Configuration getConfiguration(String token, String tokenSecret)
	{
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		cb.setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY");
		// Null before login: getting the request and access tokens needs only the consumer key and
		// secret.
		cb.setOAuthAccessToken(token);
		cb.setOAuthAccessTokenSecret(tokenSecret);
		return cb.build();
	}

	/**
	 * Save login data to local storage
	 */
	public void saveOAuthToken(String token, String tokenSecret)
	{
		SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_OAUTH_TOKEN, token);
		editor.putString(PREF_OAUTH_TOKEN_SECRET, tokenSecret);
		editor.commit();
	}

	/**
	 * Retrieves the request token and opens the web sign-in
	 */
	public class OAuthTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				Twitter twitter = new TwitterFactory(getConfiguration(null, null)).getInstance();
				// The same callback URL that WebViewActivity watches for, so the sign-in page's
				// redirect to it ends WebViewActivity.
				requestToken = twitter.getOAuthRequestToken(ShareFlickerActivity.CALL_BACK);
				return requestToken.getAuthorizationURL();
			}
			catch (Exception e)
			{
				Log.w("inmite-vf-mms", "ShareTwitpicActivity: request token failed: " + e);
				// A null result makes onPostExecute show the auth error and finish.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null)
			{
				showToast(getResources().getString(R.string.msg_share_auth_error));
				finish();
			}
			else
			{
				Intent i = new Intent(ShareTwitpicActivity.this, WebViewActivity.class);
				i.putExtra("url", result);
				// The sign-in comes back through onActivityResult with WEB_CODE and the
				// "returnUrl" extra.
				startActivityForResult(i, WEB_CODE);
			}
		}
	}

	/**
	 * Handles getting the access token
	 */
	private class GetOAuthTokenTask extends AsyncTask<String, Integer, AccessToken>
	{
		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_LOGIN);
		}

		@Override
		protected AccessToken doInBackground(String... params)
		{
			try
			{
				Twitter twitter = new TwitterFactory(getConfiguration(null, null)).getInstance();
				// params[0] is the verifier from the callback URL; it must match the requestToken
				// that OAuthTask obtained.
				return twitter.getOAuthAccessToken(requestToken, params[0]);
			}
			catch (Exception e)
			{
				Log.w("inmite-vf-mms", "ShareTwitpicActivity: access token failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken result)
		{
			dismissDialog(DIALOG_LOGIN);
			if (result != null)
			{
				// Stored before the message dialog opens, because UploadTask reads the token from
				// preferences and not from this result.
				saveOAuthToken(result.getToken(), result.getTokenSecret());
				showDialog(DIALOG_MESSAGE);
			}
			else
			{
				showToast(getResources().getString(R.string.msg_share_auth_error));
				finish();
			}
		}
	}

	/**
	 * Uploads the picture to Twitpic and tweets the message with its link
	 */
	public class UploadTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_UPLOAD);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				// With no stored token, both values are null and the upload fails, which returns
				// false.
				Configuration conf = getConfiguration(settings.getString(PREF_OAUTH_TOKEN, null),
						settings.getString(PREF_OAUTH_TOKEN_SECRET, null));
				ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
				// Twitpic returns the picture's link; the message also goes up as the picture's
				// caption.
				String url = upload.upload(new File(imagePath.getPath()), message);
				Twitter twitter = new TwitterFactory(conf).getInstance();
				// An empty message tweets only the link; otherwise the message, one space and the
				// link, which is the space and the 23 characters that MESSAGE_MAX_LENGTH reserves.
				twitter.updateStatus(message.length() > 0 ? message + " " + url : url);
				return true;
			}
			catch (Exception e)
			{
				Log.w("inmite-vf-mms", "ShareTwitpicActivity: upload failed: " + e);
				// Any failure, in the upload or in the tweet, gives false; a picture already
				// uploaded is not tweeted then.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			dismissDialog(DIALOG_UPLOAD);
			// Every upload ends the activity, and the toast reports success or failure.
			finish();
			showToast(getResources().getString(result ? R.string.msg_share_ok : R.string.msg_share_failed));
		}
	}

	private void showToast(String message)
	{
		// Called from the tasks' onPostExecute and onActivityResult, all on the UI thread.
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
	}
}
