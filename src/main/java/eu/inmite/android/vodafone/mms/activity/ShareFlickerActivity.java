/*
 * Shares one image, passed as the intent data URI, to Flickr with a title and description, and
 * signs the user in through OAuth in a web view when no access token is stored. When no access
 * token is found, onCreate runs OAuthTask, which gets a request token, stores its secret and opens
 * WebViewActivity on the sign-in URL. When that activity returns, onActivityResult pulls the token
 * and verifier from the returned URL and runs GetOAuthTokenTask, which trades them for an access
 * token that onOAuthDone saves before the message dialog opens. With a token already stored,
 * onCreate goes straight to the dialog, whose continue button starts UploadTask with the token
 * read back from storage. The "flicker_session" preferences are the state shared by these steps
 * and by the static isLoggedIn and callLogout, and RESULT_OK is set only after a successful
 * upload.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.gmail.yuyang226.flickr.Flickr;
import com.gmail.yuyang226.flickr.FlickrException;
import com.gmail.yuyang226.flickr.REST;
import com.gmail.yuyang226.flickr.RequestContext;
import com.gmail.yuyang226.flickr.auth.Permission;
import com.gmail.yuyang226.flickr.oauth.OAuth;
import com.gmail.yuyang226.flickr.oauth.OAuthInterface;
import com.gmail.yuyang226.flickr.oauth.OAuthToken;
import com.gmail.yuyang226.flickr.people.User;
import com.gmail.yuyang226.flickr.uploader.UploadMetaData;

import eu.inmite.android.vodafone.mms.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Activity for sharing to Flicker service.
 */
public class ShareFlickerActivity extends Activity
{

    /**
     * Name of the private preferences file that holds every key below; callLogout clears the whole
     * file.
     */
    public static final String PREF_NAME = "flicker_session";
    public static final String PREF_OAUTH_TOKEN = "oauthToken";
    public static final String PREF_OAUTH_TOKEN_SECRET = "oauthTokenSecret";
    public static final String PREF_USER_NAME = "userName";
    public static final String PREF_USER_ID_ = "userID";
    /**
     * Passed to getRequestToken as the OAuth callback address for the sign-in page.
     */
    public static final String CALL_BACK = "vfmms://oauth";
    /**
     * Request code for WebViewActivity, matched in onActivityResult.
     */
    public static final int WEB_CODE = 0;
    /**
     * The three dialog ids select the branches of onCreateDialog.
     */
    private static final int DIALOG_UPLOAD = 0;
    private static final int DIALOG_MESSAGE = 1;
    private static final int DIALOG_LOGIN = 2;
    /**
     * Taken from the intent data in onCreate; UploadTask opens its path component as a local file.
     */
    private Uri imagePath;
    /**
     * Title and message stay null until the continue button fills them; UploadTask leaves null
     * fields off the metadata.
     */
    private String title;
    private String message;

    /**
     * Call activity to share
     *
     * @param activity activity that calls the action
     * @param image URI fo image to share
     * @param requestID activity request ID
     */
    public static void callActivity(Activity activity, Uri image, int requestID)
    {
        Intent toActivity = new Intent(activity, ShareFlickerActivity.class);
        toActivity.setData(image);
        // Same result convention as the other share screen: RESULT_OK on success, and other
        // outcomes finish without it or with RESULT_CANCELED.
        activity.startActivityForResult(toActivity, requestID);
    }

    /**
     * Call an action to end session to Flicker
     *
     * @param context calling context
     */
    public static void callLogout(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        // Removes the tokens and the user fields together; no network call is made.
        editor.clear();
        editor.commit();
    }

    /**
     * Check if user logged in to Flicker
     *
     * @param context calling context
     * @return true, if user logged in to Flicker
     */
    public static boolean isLoggedIn(Context context)
    {
        SharedPreferences data = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // True only once the access token and its secret are stored; the request-token secret
        // saved before web login alone is not a sign-in.
        return data.getString(PREF_OAUTH_TOKEN_SECRET, null) != null && data.getString(PREF_OAUTH_TOKEN, null) != null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getData();

        // A stored access token skips login and opens the message dialog directly.
        if (isLoggedIn(getApplicationContext()))
        {
            // show dialog only if logged in
            showDialog(DIALOG_MESSAGE);
        }
        else
        {
            // login user if not logged in yet
            new OAuthTask().execute();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WEB_CODE && resultCode == RESULT_OK)
        {
            // Goes on only while no user is stored, which holds until onOAuthDone has saved the
            // access token.
            OAuth savedToken = getOAuthToken();
            if (savedToken == null || savedToken.getUser() == null)
            {
                Uri uri = Uri.parse(data.getStringExtra("returnUrl"));
                // Expects exactly two query pairs, token first and verifier second. For
                // "oauth_token=abc&oauth_verifier=xyz" this gives "abc" and "xyz". Any other pair
                // count ends the share with an authorization error.
                String[] dataString = uri.getQuery().split("&");
                if (dataString != null && dataString.length == 2)
                {
                    // Takes the text after the first '='; a pair with no '=' makes indexOf return
                    // -1, so the whole pair comes back, and "oauth_token=abc" gives "abc".
                    String oauthToken = dataString[0].substring(dataString[0].indexOf("=") + 1);
                    String oauthVerifier = dataString[1].substring(dataString[1].indexOf("=") + 1);

                    // Reads back the request-token secret saved by OAuthTask; getOAuthToken
                    // returns null only when both the token and the secret are missing, so a
                    // stored secret alone is enough here.
                    OAuth oauth = getOAuthToken();
                    if (oauth != null && oauth.getToken() != null && oauth.getToken().getOauthTokenSecret() != null)
                    {
                        GetOAuthTokenTask task = new GetOAuthTokenTask();
                        // The argument order token, secret, verifier matches the order
                        // GetOAuthTokenTask reads its params.
                        task.execute(oauthToken, oauth.getToken().getOauthTokenSecret(), oauthVerifier);
                    }
                }
                else
                {
                    showToast(getResources().getString(R.string.msg_share_auth_error));
                    finish();
                }
            }
        }
        else if (requestCode == WEB_CODE)
        {
            // The user backed out of the sign-in page.
            doBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back always cancels the share with RESULT_CANCELED.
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

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only the message case uses this base dialog; upload and login replace it with progress
        // dialogs, and an unknown id returns null.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch (id) {
            case DIALOG_UPLOAD:
                dialog = setupUploadDialog();
                break;
            case DIALOG_MESSAGE:
                setupMessageDialog(dialog);
                break;
            case DIALOG_LOGIN:
                dialog = setupLoginDialog();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Handles dialog setup for supplying title and message to image
     *
     * @param dialog dialog to setup
     */
    private void setupMessageDialog(final Dialog dialog)
    {
        dialog.setContentView(R.layout.share_message_flicker_dialog);
        final EditText messageView = (EditText)dialog.findViewById(R.id.share_message);
        final EditText titleView = (EditText)dialog.findViewById(R.id.share_title);
        View btnContinue = dialog.findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empty fields give "" and not null, so UploadTask then sets an empty title or
                // description.
                message = messageView.getText().toString();
                title = titleView.getText().toString();
                dismissDialog(DIALOG_MESSAGE);
                UploadTask uploadTask = new UploadTask();
                // The token is read from preferences at click time, so it is the access token that
                // onOAuthDone saved.
                uploadTask.execute(getOAuthToken());
            }
        });
        View btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog(DIALOG_MESSAGE);
                // Finishes without a result, which the caller receives as RESULT_CANCELED.
                finish();
            }
        });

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
                    // Keeps the soft keyboard open while the message field has focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        TextWatcher tw = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };

        messageView.addTextChangedListener(tw);
    }

    /**
     * Sets up dialog shown during upload process
     *
     * @return dialog
     */
    private ProgressDialog setupUploadDialog()
    {
        // Not cancellable, so back cannot close it while the upload runs; UploadTask's
        // onPostExecute dismisses it.
        ProgressDialog uploadDialog = new ProgressDialog(this);
        uploadDialog.setMessage(getResources().getString(R.string.msg_share_uploading));
        uploadDialog.setCancelable(false);
        uploadDialog.setIndeterminate(true);
        return uploadDialog;
    }

    /**
     * Sets up dialog shown during login process
     *
     * @return dialog
     */
    private ProgressDialog setupLoginDialog()
    {
        // Also not cancellable; GetOAuthTokenTask dismisses it once the token exchange ends.
        ProgressDialog loginDialog = new ProgressDialog(this);
        loginDialog.setMessage(getResources().getString(R.string.msg_share_authorizing));
        loginDialog.setCancelable(false);
        loginDialog.setIndeterminate(true);
        return loginDialog;
    }

    /**
     * @return OAuth from local storage
     */
    public OAuth getOAuthToken()
    {
        OAuth oauth;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String oauthTokenString = settings.getString(PREF_OAUTH_TOKEN, null);
        String tokenSecret = settings.getString(PREF_OAUTH_TOKEN_SECRET, null);

        // Null only when both values are missing; after OAuthTask the token is missing and the
        // secret is set, so an OAuth with only a secret comes back.
        if (oauthTokenString == null && tokenSecret == null) {
            oauth = null;
        } else {
            oauth = new OAuth();
            String userName = settings.getString(PREF_USER_NAME, null);
            String userId = settings.getString(PREF_USER_ID_, null);
            // A user is attached only when an id is stored, so callers can use getUser() == null
            // to mean no access token has been saved yet.
            if (userId != null) {
                User user = new User();
                user.setUsername(userName);
                user.setId(userId);
                oauth.setUser(user);
            }
            OAuthToken oauthToken = new OAuthToken();
            oauth.setToken(oauthToken);
            oauthToken.setOauthToken(oauthTokenString);
            oauthToken.setOauthTokenSecret(tokenSecret);
        }
        return oauth;
    }

    /**
     * @return get flicker service
     */
    public Flickr getFlickr()
    {
        Flickr f = null;
        try {
            // A ParserConfigurationException is dropped and null is returned.
            f = new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_SECRET", new REST());
        } catch (ParserConfigurationException e) {
        }
        return f;
    }

    /**
     * @return flicker service with OAuth tokens
     */
    public Flickr getFlickrAuthed(String token, String secret)
    {
        Flickr f = getFlickr();
        // The tokens are set on the object from RequestContext.getRequestContext(), not on f,
        // which getFlickr builds without credentials.
        RequestContext requestContext = RequestContext.getRequestContext();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, secret));
        requestContext.setOAuth(auth);
        return f;
    }

    /**
     * Save login data to local storage
     */
    public void saveOAuthToken(String userName, String userId, String token, String tokenSecret)
    {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // SharedPreferences treats a null value as removal, so the call from OAuthTask with three
        // nulls deletes the token and user keys and keeps only the secret.
        editor.putString(PREF_OAUTH_TOKEN, token);
        editor.putString(PREF_OAUTH_TOKEN_SECRET, tokenSecret);
        editor.putString(PREF_USER_NAME, userName);
        editor.putString(PREF_USER_ID_, userId);
        // commit writes synchronously, so the values are stored before this method returns, even
        // on the background thread.
        editor.commit();
    }

    /**
     * Saves the access token and user when all five values are present; otherwise it finishes the
     * activity, which GetOAuthTokenTask checks afterwards with isFinishing().
     */
    public void onOAuthDone(OAuth result)
    {
        if (result == null)
        {
            showToast(getResources().getString(R.string.msg_share_auth_error));
            finish();
        }
        else
        {
            User user = result.getUser();
            OAuthToken token = result.getToken();
            // An incomplete result saves nothing, shows a toast and ends the share.
            if (user == null || user.getId() == null || token == null || token.getOauthToken() == null
                    || token.getOauthTokenSecret() == null)
            {
                showToast(getResources().getString(R.string.msg_share_auth_error));
                finish();
            }
            else
            {
                saveOAuthToken(user.getUsername(), user.getId(), token.getOauthToken(), token.getOauthTokenSecret());
            }
        }
    }

    /**
     * Retrieves OAuth tokens
     */
    public class OAuthTask extends AsyncTask<Void, Integer, String>
    {
        private Uri OAUTH_CALLBACK_URI = Uri.parse(CALL_BACK);

        @Override
        protected String doInBackground(Void... params)
        {
            String returnUrl = null;
            try
            {
                Flickr f = getFlickr();
                // Both the request-token call and the URL build hit the network, which is why they
                // run in doInBackground.
                OAuthToken oauthToken = f.getOAuthInterface().getRequestToken(OAUTH_CALLBACK_URI.toString());

                // The sign-in URL requests WRITE permission, which the upload needs.
                URL oauthUrl = f.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, oauthToken);
                // Stores only the request-token secret, with the other fields null, so
                // onActivityResult can complete the exchange.
                saveOAuthToken(null, null, null, oauthToken.getOauthTokenSecret());

                returnUrl = oauthUrl.toString();
            }
            catch (IOException e)
            {
                // An IOException or FlickrException leaves returnUrl null, which onPostExecute
                // reports as an authorization error.
                e.printStackTrace();
            }
            catch (FlickrException e)
            {
                e.printStackTrace();
            }
            return returnUrl;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null result or one that starts with "error" ends the share; anything else is
            // opened as the sign-in page.
            if (result == null || result.startsWith("error"))
            {
                showToast(getResources().getString(R.string.msg_share_auth_error));
                finish();
            }
            else
            {
                Intent i = new Intent(ShareFlickerActivity.this, WebViewActivity.class);
                i.putExtra("url", result);
                // Uses WEB_CODE so onActivityResult continues the token exchange when the web view
                // returns.
                startActivityForResult(i, WEB_CODE);
            }
        }
    }

    /**
     * Handles uploading of data to Flicker service
     */
    public class UploadTask extends AsyncTask<OAuth, Integer, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            // The progress dialog is shown on the UI thread before the upload starts and dismissed
            // in onPostExecute.
            showDialog(DIALOG_UPLOAD);
        }

        @Override
        protected Boolean doInBackground(OAuth... params)
        {
            try {
                // params[0] is the OAuth that the continue button read from preferences.
                OAuth oauth = params[0];
                OAuthToken token = oauth.getToken();
                Flickr f = getFlickrAuthed(token.getOauthToken(), token.getOauthTokenSecret());
                UploadMetaData metaData = new UploadMetaData();
                if (title != null)
                {
                    metaData.setTitle(title);
                }
                if (message != null)
                {
                    metaData.setDescription(message);
                }
                // Only the URI's path is used, opened as a plain file.
                File file = new File(imagePath.getPath());
                InputStream is = new FileInputStream(file);
                try {
                    // Sends the stream under a fixed file name along with the title and
                    // description metadata.
                    f.getUploader().upload("Vodafone sharing image", is, metaData);
                } finally {
                    // The stream is closed even when the upload throws.
                    is.close();
                }
                return true;
            } catch (Exception e) {
                Log.w("Vodafone fotografik", "Upload failed because: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Dismissed first so no progress dialog remains when the activity finishes.
            dismissDialog(DIALOG_UPLOAD);
            if (result)
            {
                // RESULT_OK is set before finish(), and the toast still shows after finish because
                // showToast uses the base context.
                setResult(RESULT_OK);
                finish();
                showToast(getResources().getString(R.string.msg_share_ok));
            }
            else
            {
                finish();
                showToast(getResources().getString(R.string.msg_share_failed));
            }
        }
    }

    /**
     * Handles getting OAuth tokens
     */
    private class GetOAuthTokenTask extends AsyncTask<String, Integer, OAuth>
    {
        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_LOGIN);
        }

        @Override
        protected OAuth doInBackground(String... params)
        {
            String oauthToken = params[0];
            String oauthTokenSecret = params[1];
            String verifier = params[2];
            Flickr f = getFlickr();
            OAuthInterface oauthApi = f.getOAuthInterface();
            OAuth auth = null;
            try {
                // Any exception is swallowed and auth stays null, which onPostExecute reports as
                // an authorization error.
                auth = oauthApi.getAccessToken(oauthToken, oauthTokenSecret, verifier);
            } catch (Exception e) {
            }
            return auth;
        }

        @Override
        protected void onPostExecute(OAuth result)
        {
            dismissDialog(DIALOG_LOGIN);
            if (result != null)
            {
                // onOAuthDone may have called finish(), so the isFinishing() check keeps the
                // message dialog from opening on a closing activity.
                onOAuthDone(result);
                if (!isFinishing())
                {
                    showDialog(DIALOG_MESSAGE);
                }
            }
            else
            {
                showToast(getResources().getString(R.string.msg_share_auth_error));
                finish();
            }
        }
    }

    private void showToast(String message)
    {
        // Long toast on the base context, so it can appear while or after the activity finishes.
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }
}
