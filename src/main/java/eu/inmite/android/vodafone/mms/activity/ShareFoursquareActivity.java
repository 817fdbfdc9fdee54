/*
 * Shares an image to Foursquare in several steps, each one a fresh run of the same background task
 * that picks its step from stored state. Without a stored access token, the task either exchanges
 * the authorization code carried by a callback URI or opens the browser at the authorization page
 * and finishes. With a token but no venue, it searches nearby venues and shows a picker dialog.
 * With a venue, it optionally checks in and then uploads the photo. The token and image URI live
 * in a private preferences file so they survive the browser round trip, while dialog buttons set
 * venueId or allowCheckin and start the task again.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.network.ServerConnector;
import eu.inmite.android.vodafone.mms.tools.AutoBestLocationProvider;
import eu.inmite.android.vodafone.mms.tools.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.amber.oauth2.client.OAuthClient;
import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.amber.oauth2.common.message.types.GrantType;
import org.apache.amber.oauth2.httpclient4.HttpClient4;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFoursquareActivity extends Activity {

  private static final String LOG_TAG = "inmite-vf-mms";
  private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
  private static final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
  private static final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";

  /**
   * Name of the private preferences file that holds the token, its secret and the pending image
   * URI; the next three constants are keys in it.
   */
  private static final String PREF_NAME = "foursquare-session";
  private static final String ACCESS_TOKEN = "access-token";
  private static final String ACCESS_TOKEN_SECRET = "access-token-secret";
  private static final String IMG_URI = "imgUri";
  /**
   * Redirect URI sent in both OAuth requests; intent data starting with it is treated as the
   * authorization callback rather than as the image.
   */
  private static final String CALLBACKURL = "vfmms://foursquare";
  private static final String FOURSQUARE_API_URL = "https://api.foursquare.com/v2";
  private static final String OAUTH_AUTHORIZATION_URL = "https://foursquare.com/oauth2/authorize";
  private static final String OAUTH_ACCESS_TOKEN_URL = "https://foursquare.com/oauth2/access_token";

  private static final String FOURSQUARE_DEFAULT_IMG = "http://foursquare.com/img/categories/none.png";

  /**
   * Ids passed to showDialog and dispatched in onCreateDialog.
   */
  private static final int DIALOG_VENUES = 1;
  private static final int DIALOG_CHECKIN = 2;

  /**
   * Static, so shared across instances, but rebuilt in every onCreate before the task can use it
   * and set to null when the flow ends.
   */
  private static OAuthClient oAuthClient = null;
  /**
   * Set by the check-in dialog buttons and read only in the upload step.
   */
  private boolean allowCheckin = false;
  /**
   * Set only by sendPhotoData after an HTTP 200; tells onPostExecute that the whole flow
   * completed, as opposed to a true result from the authorization step.
   */
  private boolean sended = false;

  private ProgressDialog progressDialog;

  /**
   * Stays null until a venue row is tapped; while it is null, the task runs the venue search
   * instead of the upload.
   */
  private String venueId;
  /**
   * Check-in id from fourSquareCheckin; when set, the photo is attached to that check-in instead
   * of to the venue.
   */
  private String checkinId;
  private Uri imageUri;
  private ShareFoursquareActivity mContext;
  private Handler mHandler = new Handler();
  /**
   * Flat list mixing group headers and venues in display order, built by chooseVenue and kept
   * across recreation.
   */
  private ArrayList<Venue> venuesList = null;
  private ImageLoader loader;
  private AutoBestLocationProvider locationProvider;
  /**
   * Set when the venue search or the check-in fails, so onPostExecute shows no closing toast at
   * all, neither success nor failure.
   */
  private boolean notEndToast = false;

  /**
   * Starts the share screen for an image; NO_HISTORY keeps it out of the back stack once the user
   * leaves it.
   */
  public static void callActivity(Activity a, Uri image, int request) {
    Intent intent = new Intent(a, ShareFoursquareActivity.class);
    intent.setData(image);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    a.startActivityForResult(intent, request);
  }

  /**
   * Clears the whole preferences file, so the token, the secret and any pending image URI are
   * dropped together.
   */
  public static void callLogout(Context a) {
    SharedPreferences.Editor editor = a.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Same test as isAuthorized, usable without an instance.
   */
  public static boolean isLoggedIn(Context a) {
    return a.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, null) != null;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mContext = this;

    // Restores the venue list and chosen venue after recreation; if no location fix is available
    // later, chooseVenue shows this restored list unchanged.
    if (savedInstanceState != null) {
      venuesList = savedInstanceState.getParcelableArrayList("venuesList");
      venueId = savedInstanceState.getString("venueId");
    }

    oAuthClient = new OAuthClient(new HttpClient4());
    Uri uri = getIntent().getData();
    // A callback URI carries the authorization code, not an image, so it must not become imageUri;
    // getVerificationToken reads it from the intent instead.
    if (uri != null && !uri.toString().startsWith(CALLBACKURL)) {
      imageUri = uri;
    }
    locationProvider = new AutoBestLocationProvider(this);
    // The listener ignores updates; the steps read the current fix on demand through
    // getLocation().
    locationProvider.bindListener(new AutoBestLocationProvider.BetterPositionAvailableListener() {

      @Override
      public void newLocation(Location location) {

      }
    });

  }

  @Override
  protected void onStart() {
    // The stored URI serves only when the intent brings no image: when the browser callback
    // restarts the activity, the intent carries the callback URI and not the image, so this is the
    // only source of the image. It stays stored until callLogout() clears the session.
    String sUri = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(IMG_URI, null);
    if (sUri != null && imageUri == null) {
      imageUri = Uri.parse(sUri);
    }

    // Enabled before the task starts so chooseVenue and fourSquareCheckin can read a position;
    // onPostExecute and onDestroy disable it.
    locationProvider.enable();

    // With no image from either source there is nothing to share, so the activity closes at once.
    if (imageUri != null) {
      doBackgroundOperations();
    } else {
      finish();
    }

    // This session is paired with onEndSession in onStop.
    FlurryAgent.onStartSession(this, FLURRY_KEY);

    HashMap<String, String> flurryEventParams = new HashMap<String, String>();
    flurryEventParams.put("name", "share-foursquare");
    FlurryAgent.onEvent("new-screen", flurryEventParams);
    FlurryAgent.onPageView();

    super.onStart();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.d(LOG_TAG, "Foursquare onNewIntent");
    super.onNewIntent(intent);
  }

  /**
   * Runs one step of the flow. Callers change state first (token stored, venueId set, allowCheckin
   * set) and call it again. Each run ends in finish() unless the step returns null.
   */
  private void doBackgroundOperations() {
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected void onPreExecute() {
        // Mirrors the branch in doInBackground to pick the progress text: no token and no code
        // means authorizing, no venue means searching, otherwise uploading.
        if (!isAuthorized() && getVerificationToken() == null) {
          progressDialog = ProgressDialog.show(mContext, "", getString(R.string.msg_share_authorizing), true, true);
        } else if (venueId == null) {
          progressDialog = ProgressDialog.show(mContext, "", getString(R.string.msg_share_fsq_searching), true, true);
        } else {
          progressDialog = ProgressDialog.show(mContext, "", getString(R.string.msg_share_uploading), true, true);
        }
      }

      @Override
      protected Boolean doInBackground(Void... params) {
        Boolean retval;
        // retrieveAccessToken runs only when no token is stored. It returns false without a code
        // or when the exchange fails, and then authorize() opens the browser again. A successful
        // exchange stores the token and falls through to the venue search in this same run.
        if (!(isAuthorized() || retrieveAccessToken())) {
          retval = authorize();
        } else if (venueId == null) {
          retval = chooseVenue();
        } else {
          // A failed check-in leaves checkinId null, so the upload below still goes ahead against
          // venueId.
          if (allowCheckin) {
            checkinId = fourSquareCheckin();
          }
          // getPath() gives the path part of the URI, which sendPhotoData opens as a local file.
          retval = sendPhotoData(imageUri.getPath(), null);
        }
        return retval;


      }

      @Override
      protected void onPostExecute(Boolean result) {
        // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
        // attached; that case is caught and logged.
        if (progressDialog != null) {
          try {
            progressDialog.dismiss();
            progressDialog = null;
          } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "ShareFoursquareActivity: progressDialog close failed", e);
          }
        }
        // null means the task is waiting for user interaction (venue dialog)
        if (result == null) {
          return;
        }
        // Cleanup runs only at the real end of the flow: after an upload (sended) or after any
        // failure. A true result from authorize() skips it, so imageUri is still set when onStop
        // stores it for the callback run.
        if (sended || !result) {
          oAuthClient = null;
          imageUri = null;
          sended = false;
          locationProvider.disable();
          if (!notEndToast) {
            // An upload that returned true with sended set gives the success toast and a share
            // event; false from any step gives the failure toast and an error event, unless
            // notEndToast was set.
            if (result) {
              Toast.makeText(mContext.getApplication(), R.string.msg_share_ok, Toast.LENGTH_LONG).show();

              HashMap<String, String> flurryEventParams = new HashMap<String, String>();
              flurryEventParams.put("service", "foursquare");
              FlurryAgent.onEvent("share", flurryEventParams);
            } else {
              Toast.makeText(mContext.getApplication(), R.string.msg_share_failed, Toast.LENGTH_LONG).show();

              String msg = mContext.getString(R.string.l_flurry_err_share_failed, "Foursquare");
              FlurryAgent.onError("err-share", msg, "");
            }
          }
        }
        // Reached for every non-null result, including a successful authorize() step while the
        // browser is open.
        finish();
      }

    };

    task.execute();

  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // Ids other than the two handled ones get this bare, untitled dialog with no content.
    Dialog dialog = new Dialog(mContext, android.R.style.Theme_Dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    switch (id) {
      case DIALOG_VENUES:
        dialog.setContentView(R.layout.foursquare_venues_dialog);

        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.share_venues_list);
        View venue = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        loader = new ImageLoader(mContext, "foursquare");
        loader.setAlternativeResourceId(R.drawable.foursquare_location);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenDensity = dm.densityDpi;

        Button button = (Button) dialog.findViewById(R.id.btn_refresh);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // removeDialog drops the cached dialog so the next showDialog rebuilds it from the new
            // venuesList; venueId is still null, so the task runs the search again.
            removeDialog(DIALOG_VENUES);
            doBackgroundOperations();
          }
        });
        View.OnClickListener listener = new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The tapped row's button carries the venue id in its tag; the check-in question
            // follows, and its answer restarts the task in the upload branch.
            removeDialog(DIALOG_VENUES);
            venueId = (String) v.getTag();
            showDialog(DIALOG_CHECKIN);
          }
        };

        // A null list (no search result and nothing restored) shows the empty-state view; an empty
        // but non-null list shows an empty list instead.
        if (venuesList != null) {
          list.setVisibility(View.VISIBLE);
          dialog.findViewById(R.id.share_venues_list_emty).setVisibility(View.GONE);

          // Group entries become header rows and all others venue rows, in list order, so each
          // header comes before its venues.
          for (Venue item : venuesList) {
            if (item.isGroup()) {
              venue = inflater.inflate(R.layout.foursquare_venue_header, null);
              ((TextView) venue.findViewById(R.id.share_venue_group)).setText(item.groupName);
            } else {
              venue = inflater.inflate(R.layout.foursquare_venue, null);
              ((TextView) venue.findViewById(R.id.share_venue_name)).setText(item.venueName);
              ((TextView) venue.findViewById(R.id.share_venue_address)).setText(item.venueAddress);
              // -1 marks a venue whose response had no distance, and the field is left unset; a
              // distance of 120 shows "120m".
              if (item.venueDistance > -1) {
                ((TextView) venue.findViewById(R.id.share_venue_distance))
                        .setText(new StringBuilder(String.valueOf(item.venueDistance)).append("m").toString());
              }
              ImageView image = (ImageView) venue.findViewById(R.id.share_venue_icon);
              String icon = item.categotyIcon;
              // On high-density screens the larger icon is requested: ".../none.png" becomes
              // ".../none_64.png". replace() changes every ".png" in the URL.
              if (screenDensity == DisplayMetrics.DENSITY_HIGH) {
                icon = icon.replace(".png", "_64.png");
              }
              image.setTag(icon);
              loader.displayImage(icon, image);

              View btn = venue.findViewById(R.id.share_venue_btn);
              btn.setTag(item.venueId);
              btn.setOnClickListener(listener);
            }
            list.addView(venue);
          }

          // venue holds the last row added; hiding its divider leaves no line under the final
          // entry. A last row without a divider view is left as it is.
          if (venue != null && venue.findViewById(R.id.divider) != null) {
            venue.findViewById(R.id.divider).setVisibility(View.GONE);
          }
        } else {
          list.setVisibility(View.GONE);
          dialog.findViewById(R.id.share_venues_list_emty).setVisibility(View.VISIBLE);
        }

        // Backing out of the picker ends the activity with no toast, since the search step's
        // onPostExecute returned early on null.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            mContext.finish();
          }
        });
        break;

      case DIALOG_CHECKIN:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Either answer removes the dialog, records the choice in allowCheckin and runs the task
        // again; venueId is set by then, so the upload step runs. Cancelling the dialog starts
        // nothing.
        builder.setTitle(R.string.l_share_foursquare).setMessage(R.string.msg_share_fsq_checkin).setCancelable(true)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(final DialogInterface dialog, final int id) {
                   removeDialog(DIALOG_CHECKIN);
                   allowCheckin = true;
                   doBackgroundOperations();
                 }
               }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            removeDialog(DIALOG_CHECKIN);
            allowCheckin = false;
            doBackgroundOperations();
          }
        });
        dialog = builder.create();
        break;

      default:
        break;
    }
    return dialog;
  }

  /**
   * Returns null on success, after posting the picker dialog to the UI thread, which tells
   * onPostExecute to keep the activity open. Returns false on an HTTP or parse error. Without a
   * location fix, no request is sent and the picker shows whatever venuesList already holds.
   */
  private Boolean chooseVenue() {
    Uri.Builder builder = new Uri.Builder();
    builder.encodedPath(FOURSQUARE_API_URL + "/venues/search");
    builder.appendQueryParameter("oauth_token", getStoredAccessToken().getToken());
    Location l = locationProvider.getLocation();
    if (l != null) {
      // String.valueOf(double) ignores the locale, so a fix at 50.08, 14.42 gives "50.08,14.42".
      builder.appendQueryParameter("ll", new StringBuilder(String.valueOf(l.getLatitude())).append(",")
                                                                                           .append(l.getLongitude())
                                                                                           .toString());
      // Accuracy is in meters; 25.0f gives "25.0".
      builder.appendQueryParameter("llAcc", Float.toString(l.getAccuracy()));
      builder.appendQueryParameter("limit", "30");

      AndroidHttpClient httpclient = new ServerConnector(this).getClient();
      HttpGet req = new HttpGet(builder.build().toString());
      try {

        HttpResponse response = httpclient.execute(req);
        // A non-200 status or a missing body shows the not-found toast and sets notEndToast, so
        // the failure toast from onPostExecute is not shown on top of it.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {

          Log.e(LOG_TAG, "Foursquare chooseVenue failed: " + response.getStatusLine().getStatusCode() + ", " +
                            response.getStatusLine().getReasonPhrase());

          // We Can't find any venues
          mHandler.post(new Runnable() {

            @Override
            public void run() {
              Toast.makeText(mContext.getApplication(), R.string.msg_share_fsq_notfound, Toast.LENGTH_LONG).show();
            }
          });
          notEndToast = true;
          return false;
        }

        JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
        JSONArray groups = json.getJSONObject("response").getJSONArray("groups");
        // The list is replaced, not appended to, so a refresh shows only the latest results; each
        // group adds one header entry followed by its venues.
        venuesList = new ArrayList<Venue>();
        for (int i = 0; i < groups.length(); i++) {
          JSONObject group = groups.getJSONObject(i);
          String groupName = group.getString("name");
          JSONArray items = group.getJSONArray("items");
          venuesList.add(new Venue(groupName));
          for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.getJSONObject(j);
            // This local shadows the venueId field, which the search leaves untouched.
            String venueId = item.getString("id");
            String venueName = item.getString("name");

            // Missing location data becomes distance -1 and an empty address, which the dialog
            // skips or shows blank.
            int venueDistance = -1;
            String venueAddress = "";
            if (!item.isNull("location")) {
              JSONObject location = item.getJSONObject("location");
              if (!location.isNull("distance")) {
                venueDistance = location.getInt("distance");
              }
              if (!location.isNull("address")) {
                venueAddress = location.getString("address");
              }
            }

            // Only the first category's icon is used; a venue with no categories gets the default
            // icon.
            String categoryIcon = FOURSQUARE_DEFAULT_IMG;
            if (item.getJSONArray("categories").length() > 0) {
              categoryIcon = item.getJSONArray("categories").getJSONObject(0).getString("icon");
            }

            venuesList.add(new Venue(venueId, venueName, venueAddress, venueDistance, categoryIcon));
          }
        }
      } catch (Exception e) {
        // Any exception, including a JSON parse error, returns false and ends the flow with the
        // failure toast.
        Log.e(LOG_TAG, "Foursquare chooseVenue failed: " + e.getClass().toString() + ": " + e.getMessage(), e);
        return false;
      } finally {
        // The client is closed on every path, including the early returns.
        httpclient.close();
      }
    }
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        showDialog(DIALOG_VENUES);
      }
    });
    return null;
  }

  /**
   * Checks in publicly at the chosen venue and returns the new check-in id. Returns null when the
   * request fails, when the response lacks a checkin object, or on any exception. Position fields
   * are sent only when a fix exists.
   */
  private String fourSquareCheckin() {
    AndroidHttpClient httpclient = new ServerConnector(this).getClient();
    try {
      MultipartEntity entity = new MultipartEntity();
      HttpPost httppost = new HttpPost(FOURSQUARE_API_URL + "/checkins/add");
      entity.addPart("oauth_token", new StringBody(getStoredAccessToken().getToken()));
      entity.addPart("venueId", new StringBody(venueId));
      entity.addPart("broadcast", new StringBody("public"));

      Location l = locationProvider.getLocation();
      if (l != null) {
        entity.addPart("ll", new StringBody(new StringBuilder(String.valueOf(l.getLatitude())).append(",")
                                                                                              .append(l.getLongitude())
                                                                                              .toString()));
        entity.addPart("llAcc", new StringBody(Float.toString(l.getAccuracy())));
      }

      httppost.setEntity(entity);
      HttpResponse response = httpclient.execute(httppost);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
        Log.e(LOG_TAG, "Foursquare checkin failed: " + response.getStatusLine().getStatusCode() + ", " +
                          response.getStatusLine().getReasonPhrase());
        // Suppresses the closing toast for this run, even if the following upload succeeds.
        notEndToast = true;
        return null;
      }

      JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
      String id = null;
      // Walks response.checkin.id and leaves id null when either level is JSON null or absent,
      // since isNull covers both.
      if (!json.isNull("response")) {
        if (!json.getJSONObject("response").isNull("checkin")) {
          id = json.getJSONObject("response").getJSONObject("checkin").getString("id").toString();
        }
      }
      return id;

    } catch (Exception e) {
      Log.e(LOG_TAG, "Foursquare checkin failed: " + e.getClass().toString() + ": " + e.getMessage(), e);
      return null;
    } finally {
      httpclient.close();
    }
  }

  /**
   * Uploads the file at img as a JPEG, tied to the check-in if one was made, otherwise to venueId.
   * Returns true only for HTTP 200 and sets sended in that case. Any other status or exception
   * clears the whole session through callLogout, so the next share starts with authorization.
   */
  private Boolean sendPhotoData(final String img, final String message) {
    AndroidHttpClient httpclient = new ServerConnector(this).getClient();

    MultipartEntity entity = new MultipartEntity();
    HttpPost httppost = new HttpPost(FOURSQUARE_API_URL + "/photos/add");
    try {

      entity.addPart("oauth_token", new StringBody(getStoredAccessToken().getToken()));
      if (checkinId != null) {
        entity.addPart("checkinId", new StringBody(checkinId));
      } else {
        entity.addPart("venueId", new StringBody(venueId));
      }
      entity.addPart("jpg", new FileBody(new File(img), "image/jpeg"));

      httppost.setEntity(entity);
      HttpResponse response = httpclient.execute(httppost);
      // The body is read before the status check so it can be logged on failure.
      String responseBody = EntityUtils.toString(response.getEntity());
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        sended = true;
        return true;
      } else {
        Log.e(LOG_TAG, "Foursquare sendPhotoData failed: " + response.getStatusLine().getStatusCode() + ", " +
                          response.getStatusLine().getReasonPhrase() + "; " + responseBody);
      }

    } catch (Exception e) {
      Log.e(LOG_TAG, "Foursquare sendPhotoData failed: " + e.getClass().toString() + ": " + e.getMessage(), e);
    } finally {
      httpclient.close();
    }
    callLogout(this);
    return false;
  }

  /**
   * A token present in preferences counts as authorized; no request is made to check it.
   */
  private boolean isAuthorized() {
    return getStoredAccessToken() != null;
  }

  /**
   * Builds the authorization URL with its parameters in the query string and opens it in the
   * browser; true only means the browser was started. The code comes back later as the data of an
   * intent whose URI starts with CALLBACKURL.
   */
  private boolean authorize() {
    boolean success = true;

    try {
      OAuthClientRequest request = OAuthClientRequest.authorizationLocation(OAUTH_AUTHORIZATION_URL)
                                                     .setClientId(FOURSQUARE_CLIENT_ID)
                                                     .setRedirectURI(CALLBACKURL)
                                                     .setParameter("display", "touch")
                                                     .setParameter("response_type", "code")
                                                     .buildQueryMessage();

      // this will open browser and WebView doesn't need to be implemented
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getLocationUri()));
      // NO_HISTORY keeps the browser page out of the back stack; CLEAR_WHEN_TASK_RESET removes it
      // when the task is reset.
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      startActivity(browserIntent);

    } catch (Exception e) {
      success = false;
      Log.e(LOG_TAG, "Foursquare retrieveRequestToken failed: " + e.getClass().toString() + ": " + e.getMessage(), e);
    }

    return success;
  }

  /**
   * A callback URI with the query code=abc gives "abc"; any other data, or a callback without a
   * code parameter, gives null.
   */
  private String getVerificationToken() {
    Uri uri = getIntent().getData();
    if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
      return uri.getQueryParameter("code");
    }
    return null;
  }

  /**
   * Exchanges the code for a token and stores it. Returns false when there is no code. On any
   * error it shows a toast, clears the session through callLogout and returns false, after which
   * doInBackground opens the browser again.
   */
  private boolean retrieveAccessToken() {
    boolean success = true;
    String verifier = getVerificationToken();
    if (verifier == null) {
      return false;
    }

    try {
      OAuthClientRequest request = OAuthClientRequest.tokenLocation(OAUTH_ACCESS_TOKEN_URL)
                                                     .setGrantType(GrantType.AUTHORIZATION_CODE)
                                                     .setClientId(FOURSQUARE_CLIENT_ID)
                                                     .setClientSecret(FOURSQUARE_CLIENT_SECRET)
                                                     .setRedirectURI(CALLBACKURL)
                                                     .setCode(verifier)
                                                     .buildBodyMessage();
      OAuthJSONAccessTokenResponse response = oAuthClient.accessToken(request);
      // No secret is taken from the response, so null is passed and storeAccessToken writes only
      // the token.
      AccessToken accessToken = new AccessToken(response.getAccessToken(), null);
      storeAccessToken(accessToken);
    } catch (Exception e) {
      success = false;

      // called from a background thread, so the toast must go through the UI handler
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(mContext.getApplication(), R.string.msg_share_auth_error, Toast.LENGTH_LONG).show();
        }
      });
      // This also drops the stored image URI; the imageUri field is unaffected for the rest of
      // this run.
      callLogout(this);

      Log.e(LOG_TAG, "Foursquare retrieveAccessToken failed: " + e.getClass().toString() + ": " + e.getMessage(), e);
    }
    return success;
  }

  // Store access token in preferences
  private void storeAccessToken(AccessToken accessToken) {
    SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(ACCESS_TOKEN, accessToken.getToken());
    // Skipping a null secret leaves any secret stored earlier in place.
    if (accessToken.getTokenSecret() != null) {
      editor.putString(ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
    }
    editor.commit();
  }

  // Get stored access token if any
  private AccessToken getStoredAccessToken() {
    SharedPreferences data = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    String accessToken = data.getString(ACCESS_TOKEN, null);
    if (accessToken != null) {
      // The secret comes back as null unless one was stored earlier.
      return new AccessToken(accessToken, data.getString(ACCESS_TOKEN_SECRET, null));
    }
    return null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The image URI also survives the browser round trip through the preferences written in
    // onStop.
    outState.putParcelable(IMG_URI, imageUri);
    // Restored in onCreate, which relies on Venue being Parcelable.
    outState.putParcelableArrayList("venuesList", venuesList);
    outState.putString("venueId", venueId);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    Log.d(LOG_TAG, "Foursquare onPause()");
    super.onPause();
  }

  @Override
  protected void onStop() {
    Log.d(LOG_TAG, "Foursquare onStop()");
    // Persists the image on every stop, so the run started by the callback can find it in onStart.
    if (imageUri != null) { // needed because NullPointerException
      SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
      editor.putString(IMG_URI, imageUri.toString());
      editor.commit();
    }

    FlurryAgent.onEndSession(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Log.d(LOG_TAG, "Foursquare onDestroy()");
    // Also stops location updates when the activity is destroyed before the task's cleanup has
    // run.
    locationProvider.disable();
    super.onDestroy();
  }

  /**
   * Pairs a token with an optional secret, as read from or written to preferences.
   */
  class AccessToken {

    private String token;
    private String tokenSecret;

    public AccessToken(String token, String secret) {
      this.token = token;
      this.tokenSecret = secret;
    }

    public String getToken() {
      return token;
    }

    public String getTokenSecret() {
      return tokenSecret;
    }
  }

  /**
   * One picker entry, either a group header (groupName set) or a venue row; both kinds share one
   * class so the mixed list can be parceled as a single ArrayList.
   */
  static class Venue implements Parcelable {

    public String venueId;
    public String venueName;
    public String venueAddress;
    public int venueDistance;
    public String categotyIcon;
    public String groupName = null;

    /**
     * Header entry: its venue fields stay null and its distance stays 0.
     */
    public Venue(String groupName) {
      this.groupName = groupName;
    }

    public Venue(String venueId, String venueName, String venueAddress, int venueDistance, String categotyIcon) {
      this.venueId = venueId;
      this.venueName = venueName;
      this.venueAddress = venueAddress;
      this.venueDistance = venueDistance;
      this.categotyIcon = categotyIcon;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts restored lists.
     */
    private Venue(Parcel in) {
      venueId = in.readString();
      venueName = in.readString();
      venueAddress = in.readString();
      venueDistance = in.readInt();
      categotyIcon = in.readString();
      groupName = in.readString();
    }

    public int describeContents() {
      return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(venueId);
      dest.writeString(venueName);
      dest.writeString(venueAddress);
      dest.writeInt(venueDistance);
      dest.writeString(categotyIcon);
      dest.writeString(groupName);
    }

    /**
     * A non-null groupName marks a header; venue rows never set it.
     */
    public boolean isGroup() {
      if (groupName != null) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Required by Parcelable; getParcelableArrayList in onCreate rebuilds the entries through it.
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
      public Venue createFromParcel(Parcel in) {
        return new Venue(in);
      }

      public Venue[] newArray(int size) {
        return new Venue[size];
      }
    };
  }
}
