/*
 * Shares one image, passed as the intent data URI, to the user's Facebook photos together with a
 * typed message, and reports RESULT_OK or RESULT_FIRST_USER back to the caller. onCreate restores
 * the stored session and calls doOperation, which picks the next step: authorize when the session
 * is invalid, the message dialog while no message is set, or the upload otherwise. A successful
 * authorization saves the session and calls doOperation again, so the flow moves on to the dialog.
 * The dialog's continue button stores the message and calls sendPhoto, which reads the image into
 * memory and hands the bytes to sendPhotoData for an asynchronous POST whose listener finishes the
 * activity. The static helpers isLoggedIn and callLogout work on the same stored session without
 * starting the activity, and onStart and onStop open and close a Flurry session around the screen.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import eu.inmite.android.lib.facebook.FacebookSession;
import eu.inmite.android.vodafone.mms.Constants;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.tools.StreamUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * Activity for sharing a photo to Facebook.
 */
public class ShareFacebookActivity extends Activity
{
    /**
     * The activity itself, kept so anonymous listeners can reach it where `this` would mean the
     * listener.
     */
    private ShareFacebookActivity mContext;
    private static final int DIALOG_MESSAGE = 1;
    /**
     * Stays null until the continue button stores the typed text, and doOperation uses that null
     * to decide whether the dialog is still needed; an empty field gives "" and not null.
     */
    private String message = null;
    /**
     * Created in sendPhoto and dismissed either by the catch there or by the request listener in
     * sendPhotoData.
     */
    private ProgressDialog progressDialog;
    /**
     * Restored from storage in onCreate and saved again after a successful authorize.
     */
    private FacebookSession mFB;


    /**
     * Call activity to share
     *
     * @param activity activity that calls the action
     * @param image URI fo image to share
     * @param requestID activity request ID
     */
    public static void callActivity(Activity activity, Uri image, int requestID)
    {

        // The image URI travels as the intent data and is read back in sendPhoto with
        // getIntent().getData().
        Intent toActivity = new Intent(activity, ShareFacebookActivity.class);
        toActivity.setData(image);
        // Started for a result: success sets RESULT_OK and failures set RESULT_FIRST_USER, while
        // the cancel paths finish without setResult, so the caller gets Android's default
        // RESULT_CANCELED.
        activity.startActivityForResult(toActivity, requestID);
    }

    /**
     * Call an action to end session to FB
     *
     * @param context calling context
     */
    public static void callLogout(Context context)
    {
        // Indeterminate progress with an empty title, shown until the listener's onComplete
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_share_unlogging),
                true);
        final FacebookSession fb = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        // Loads the saved session so the logout request runs with the stored login.
        fb.restore(context);
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb.getFacebook());
        // Each of the four failure callbacks forwards to onComplete with a null response, so
        // success and every failure end the same way.
        asyncRunner.logout(context, new AsyncFacebookRunner.RequestListener()
        {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state)
            {
                onComplete(null, state);
            }

            @Override
            public void onIOException(IOException e, Object state)
            {
                onComplete(null, state);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state)
            {
                onComplete(null, state);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state)
            {
                onComplete(null, state);
            }

            @Override
            public void onComplete(String response, Object state)
            {
                // The stored session is cleared once the logout request ends, also when it fails.
                fb.clear(context);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Check if user logged in to Facebook
     *
     * @param context calling context
     * @return true, if user logged in to Facebook
     */
    public static boolean isLoggedIn(Context context)
    {
        // A new session object on each call; only the state restored from storage decides the
        // answer.
        FacebookSession fb = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        fb.restore(context);
        return fb.getFacebook().isSessionValid();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before doOperation, because the dialog and the callbacks it starts go
        // through mContext.
        mContext = this;
        mFB = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        // Restoring comes before doOperation because its first check reads the session's validity.
        mFB.restore(this);
        // Runs on each creation of the activity, starting the flow from whatever session is
        // stored.
        doOperation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The Flurry session opened here is ended in onStop; the event and page view record that
        // this screen was shown.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // config flurry
        HashMap<String, String> flurryEventParams = new HashMap<String, String>();
        flurryEventParams.put("name", "share-facebook");
        FlurryAgent.onEvent("new-screen", flurryEventParams);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop()
    {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Authorize if the session is not valid, otherwise ask for a message or send the photo
     */
    private void doOperation()
    {
        // The session check comes first, so neither the dialog nor the upload runs without a valid
        // session.
        if (!mFB.getFacebook().isSessionValid())
        {
            authorize();
        }
        else if (message == null)
        {
            // Android builds a managed dialog through onCreateDialog the first time its id is
            // shown and reuses it afterwards.
            showDialog(DIALOG_MESSAGE);
        }
        else
        {
            sendPhoto();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Untitled dialog-themed window; an id other than DIALOG_MESSAGE gets back this empty
        // dialog.
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        switch (id) {
            case DIALOG_MESSAGE:
                setupMessageDialog(dialog);
                break;
        }
        return dialog;
    }

    /**
     * Will handle message dialog.
     *
     * @param dialog dialog to setup
     */
    private void setupMessageDialog(final Dialog dialog)
    {
        dialog.setContentView(R.layout.share_message_dialog);
        final EditText messageView = (EditText)dialog.findViewById(R.id.share_message);
        View btnContinue = dialog.findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copies the text into the field that doOperation checks; the field is no longer
                // null after this, even if it is empty.
                message = messageView.getText().toString();
                // dismissDialog hides the managed dialog but keeps it for reuse, unlike
                // removeDialog.
                dismissDialog(DIALOG_MESSAGE);
                // Calls sendPhoto directly instead of going back through doOperation.
                sendPhoto();
            }
        });
        View btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog(DIALOG_MESSAGE);
                // Finishes with no result set, so the caller sees RESULT_CANCELED.
                mContext.finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Back or a touch outside cancels the dialog and ends the activity the same way as
                // the cancel button.
                mContext.finish();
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
     * Retrieve photo to stream and send it via Facebook service
     */
    private void sendPhoto()
    {
        // Shown before the image is read, so it covers both the read and the upload.
        progressDialog = ProgressDialog.show(mContext, "", getString(R.string.msg_share_uploading), true);

        Uri uri = getIntent().getData();

        if (uri != null) {
            try {
                InputStream is = this.getContentResolver().openInputStream(uri);
                // The whole image is held in memory as one byte array before the request is built.
                byte[] imgData = StreamUtil.readStreamToByteArray(is);
                sendPhotoData(imgData, message);
            } catch (Exception e) {
                // Any failure in opening or reading the stream ends here: the progress dialog is
                // dismissed, an error toast is shown, and the activity finishes with
                // RESULT_FIRST_USER.
                Log.e("inmite-vf-mms", "ShareFacebookActivity: sendPhoto() failed", e);
                progressDialog.dismiss();
                // The application context stays valid for the toast after finish() ends the
                // activity.
                Toast.makeText(mContext.getApplication(), R.string.msg_share_failed, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_FIRST_USER, null);
                finish();
            }
        }
    }


    /**
     * Send prepared photo to Facebook
     *
     * @param imgData photo data to send
     * @param message message to send to Facebook
     */
    private void sendPhotoData(byte[] imgData, String message)
    {

        Bundle params = new Bundle();
        // The Graph API photo upload takes the caption under "message" and the raw image bytes
        // under "source".
        params.putString("message", message);
        params.putByteArray("source", imgData);

        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFB.getFacebook());
        // The request runs off the UI thread, so the callbacks post their toasts through
        // runOnUiThread; the trailing null is the state object handed back to each callback.
        asyncRunner.request("/me/photos", params, "POST", new AsyncFacebookRunner.RequestListener()
        {
            @Override
            public void onComplete(String response, Object state)
            {
                progressDialog.dismiss();
                mContext.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext.getApplication(), R.string.msg_share_ok, Toast.LENGTH_LONG).show();
                    }
                });

                HashMap<String, String> flurryEventParams = new HashMap<String, String>();
                flurryEventParams.put("service", "facebook");
                FlurryAgent.onEvent("share", flurryEventParams);

                // The result is set before finish() so it reaches the caller.
                setResult(RESULT_OK, null);
                finish();
            }

            @Override
            public void onIOException(IOException e, Object state)
            {
                doFinishAsFail();
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state)
            {
                doFinishAsFail();
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state)
            {
                doFinishAsFail();
            }

            @Override
            public void onFacebookError(FacebookError e, Object state)
            {
                doFinishAsFail();
            }

            // Shared by all four failure callbacks: dismiss the progress dialog, show the failure
            // toast, log a Flurry error, and return RESULT_FIRST_USER.
            private void doFinishAsFail() {
                progressDialog.dismiss();
                mContext.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mContext.getApplication(), R.string.msg_share_failed, Toast.LENGTH_LONG).show();
                        
                    }
                });

                // Formats the string resource with the service name as its argument.
                String errShare = mContext.getString(R.string.l_flurry_err_share_failed, "Facebook");
                FlurryAgent.onError("err-share", errShare, "");
                setResult(Activity.RESULT_FIRST_USER, null);
                finish();
            }
        }, null);
    }

    /**
     * Log user in to facebook
     *
     */
    private void authorize()
    {
        // Starts the login with the permissions from Constants; the listener below receives the
        // outcome.
        mFB.getFacebook().authorize(this, Constants.FACEBOOK_RIGHTS, new Facebook.DialogListener()
        {
            @Override
            public void onComplete(Bundle values)
            {
                // The session is saved before doOperation runs again, so isLoggedIn and later
                // launches see it; doOperation then finds a valid session and shows the message
                // dialog.
                mFB.save(mContext);
                doOperation();
            }

            @Override
            public void onFacebookError(FacebookError e)
            {
                // onFacebookError, onError and onCancel each show a toast and finish without
                // setting a result.
                Toast.makeText(mContext, "Do\u2248\u00b0lo k chyb\u0192\u00f5: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                mContext.finish();
            }

            @Override
            public void onError(DialogError e)
            {
                Toast.makeText(mContext, "Do\u2248\u00b0lo k chyb\u0192\u00f5: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                mContext.finish();
            }

            @Override
            public void onCancel()
            {
                Toast.makeText(mContext, "Odes\u221a\u2260l\u221a\u00b0n\u221a\u2260 bylo zru\u2248\u00b0eno", Toast.LENGTH_LONG).show();
                mContext.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to authorizeCallback whatever the request code, so the SDK
        // can finish a login that ran in another activity.
        mFB.getFacebook().authorizeCallback(resultCode, data);
    }
}
