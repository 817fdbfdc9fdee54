/*
 * Loads one image, shows it in a PhotoImageView and lets the user choose a filter category and
 * then a colour filter, a scene mask or a text bubble, before saving, sending, sharing or setting
 * the result as wallpaper. Two bitmaps are shared state: srcBitmap is the base that every new
 * filter selection starts from, and imageBitmap is what is shown and what save, send, share and
 * wallpaper use. applyFilter promotes the shown image to the base. Background tasks receive this
 * activity and the bitmaps. Dialogs are built once through showDialog and onCreateDialog and
 * refreshed per show in onPrepareDialog.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.MMSIntentItem;
import eu.inmite.android.vodafone.mms.MMSType;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.filter.BubbleAsyncTask;
import eu.inmite.android.vodafone.mms.filter.Filter;
import eu.inmite.android.vodafone.mms.filter.FilterAsyncTask;
import eu.inmite.android.vodafone.mms.filter.FilterCategoryEnum;
import eu.inmite.android.vodafone.mms.filter.FilterManager;
import eu.inmite.android.vodafone.mms.filter.LoadMaskAsyncTask;
import eu.inmite.android.vodafone.mms.filter.RotateAsyncTask;
import eu.inmite.android.vodafone.mms.filter.SceneAsyncTask;
import eu.inmite.android.vodafone.mms.network.SceneUpdater;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.provider.SceneProvider;
import eu.inmite.android.vodafone.mms.receiver.ExternalStorageReceiver;
import eu.inmite.android.vodafone.mms.tools.Tools;
import eu.inmite.android.vodafone.mms.util.WallpaperWrapper;
import eu.inmite.android.vodafone.mms.view.PhotoImageView;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class MMSPreviewActivity extends Activity {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the two app-picker
	 * codes decide whether the chosen app is also stored as the default MMS app.
	 */
	private static final int ACTIVITY_MMSINTENT_EMAIL = 1;
	private static final int ACTIVITY_MMSINTENT_SETUPMMS = 2;
	private static final int ACTIVITY_SHARE = 3; 

	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_MMS_ACTIONS = 0;
	static final int DIALOG_MMS_SAVE = 1; 
	static final int DIALOG_MMS_SHARE = 2; 
	static final int DIALOG_MMS_SEND = 3;
	static final int DIALOG_EDIT_TEXT = 4;
	
	/**
	 * Item id matched in onOptionsItemSelected.
	 */
	private static final int MENU_MMS_ACTIONS = Menu.FIRST;
	
	public static final String EXTRA_IMAGEURI = "IMAGEURI";
	public static final String EXTRA_IMAGEBITMAP = "IMAGEBITMAP";
	public static final String EXTRA_MMSTYPE = "MMSTYPE";
	public static final String EXTRA_MMSURI = "MMSURI";
	public static final String EXTRA_USEDFILTER = "USEDFILTER";
	
	/**
	 * Keys read from the launching intent in onCreate; the value under MMS_TYPE is an int handed
	 * to MMSType.find, and the value under MMS_IMAGE_URI is either a provider row URI or an image
	 * URI depending on that type.
	 */
	public static final String MMS_IMAGE_URI = "mmsImageUri";
	public static final String MMS_NAME = "mmsName";
	public static final String MMS_TYPE = "mmsType";
	
	/**
	 * Package names loaded from resources in each onCreate; the order of mmsPackages decides which
	 * installed messaging app sendMMS picks first.
	 */
	private static String[] mmsPackages = null;
	private static String[] emailPackages = null;

	/**
	 * The activity itself, kept so inner listeners and tasks can use it as their Context.
	 */
	private MMSPreviewActivity mContext;

	private PhotoImageView mIv = null;
	private FrameLayout mFl = null;
	/**
	 * URI the bitmap is loaded from in loadImage; for MMS_TYPE_USER it is read from the provider
	 * row in onCreate.
	 */
	private Uri imageUri = null;
	private String imageName = null;
	/**
	 * Provider row of the item being edited; SAVE_OLD_MMS overwrites that row, and loadImage sets
	 * it after its first save of an MMS_TYPE_VODAFONE image.
	 */
	private Uri mmsUri = null;
	/**
	 * srcBitmap and imageBitmap may be the same object, for example right after loading or after
	 * applyFilter, so every recycle call checks that the other field does not still point at it.
	 */
	private Bitmap srcBitmap = null;
	private Bitmap imageBitmap = null;
	private MMSType mmsType;
	/**
	 * Filter that produced imageBitmap; its filterAttachmentName is built into file names and
	 * gallery titles in send and saveBitmap.
	 */
	private Filter usedFilter = null;

	/**
	 * SEND_MMS and SAVE_NEW_MMS share the value 1, which is harmless because they are switched on
	 * in different methods.
	 */
	private final int SEND_MMS = 1;
	private final int SEND_EMAIL = 2;
	private final int SAVE_NEW_MMS = 1;
	private final int SAVE_OLD_MMS = 2;
	private final int SAVE_PHONE_GALLERY = 3;

	private int activeFilterPosition = -1; // -1 means no active filter
	/**
	 * ImageView of the highlighted filter button; it is reset to the plain btn_filter background
	 * when another filter is chosen.
	 */
	public static View activeFilterView = null;
	/**
	 * Touch modes for the overlay listeners; the sub-modes reuse the values 1 and 2 but live in a
	 * separate variable (modeSub), so they are never compared with the main mode.
	 */
	private static int touchModeNone = 0;
	private static int touchModeDrag = 1;
	private static int touchModeZoom = 2;
	private static int touchModeSubMove = 1;
	private static int touchModeSubResize = 2;
	/**
	 * Category chosen on the category strip; it selects which FilterManager list updateFiltersList
	 * shows and which filter a tag index refers to.
	 */
	private FilterCategoryEnum activeFilterCategory;
	/**
	 * Created in setupViews before updateFiltersList, because every filter item gets this listener
	 * attached while the list is built.
	 */
	private View.OnClickListener filterButtonListener;
	/**
	 * Kept so onDestroy can cancel the image load.
	 */
	private AsyncTask<Void, Void, Bitmap> loadTask;
    /**
     * Temporary PNG written by the share button and by send; read by the share dialog buttons and
     * by onActivityResult to attach the image to the chosen app.
     */
    private Uri tempImageUri = null;
    /**
     * Set just before the MENU key opens the actions dialog, so the dialog's key listener ignores
     * that one MENU press instead of closing the dialog at once.
     */
    private boolean actionDialogCreatedByMenuButton = false;
    /**
     * Holder that receives a copy of the PhotoImageView's matrix in applyScene before the view's
     * matrix is cleared.
     */
    private Matrix matrix = new Matrix();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_preview);
		
		// Load state of external storage for these and dialogs
		ExternalStorageReceiver.updateExternalStorageState();
		
		// Stored so anonymous listeners and tasks can use the activity as their Context.
		this.mContext = this;
		
		mmsPackages = getResources().getStringArray(R.array.pref_mms_apps_packages);
		emailPackages = getResources().getStringArray(R.array.pref_email_apps_packages);
		mIv = (PhotoImageView) findViewById(R.id.image_preview);
		mFl = (FrameLayout) findViewById(R.id.image_preview_border);
		mFl.setVisibility(View.GONE);
		
		// Extras are expected to be present; getInt gives 0 when MMS_TYPE is missing.
		Bundle extras = getIntent().getExtras();

		mmsType = MMSType.find(extras.getInt(MMS_TYPE));
		String tmp = extras.getString(MMS_IMAGE_URI);
		imageName = extras.getString(MMS_NAME);
		
		// For user items the URI extra points at a provider row, and the image URI and name come
		// from that row. If the row is missing, imageUri stays null.
		if (mmsType == MMSType.MMS_TYPE_USER) {
			mmsUri = Uri.parse(tmp);
			// Load image uri and name from ContentProvider
			Cursor c = getContentResolver().query(mmsUri, new String[] {} , null, null, null);
			if (c.moveToFirst()) {
				imageUri = Uri.parse(c.getString(c.getColumnIndex("mms_image_uri")));
				imageName = c.getString(c.getColumnIndex("name"));
			}
			c.close();
		}
		else {
			// For other types the extra is the image URI itself, and the name comes from MMS_NAME.
			imageUri = Uri.parse(tmp);
		}
		
		
		// setupViews runs before loadImage so the views and listeners exist by the time the bitmap
		// arrives in onPostExecute.
		activeFilterPosition = -1;
		setupViews();
		loadImage();
	}

	/**
	 * Loads the bitmap with Tools.getBitmap on a worker thread and, on the UI thread, makes it
	 * both the source and the shown image. An MMS_TYPE_VODAFONE image is saved straight away as a
	 * new provider row and then handled as a user item; if it fails to load, the activity shows an
	 * error and finishes.
	 */
	private void loadImage() {
		loadTask = new AsyncTask<Void, Void, Bitmap>() {

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				// The progress dialog appears only for MMS_TYPE_VODAFONE, and onPostExecute
				// dismisses it only when it was created.
				if (MMSPreviewActivity.this.mmsType == MMSType.MMS_TYPE_VODAFONE)
				{
					String msg = MMSPreviewActivity.this.mContext.getString(R.string.msg_loading_image);
					progressDialog = ProgressDialog.show(MMSPreviewActivity.this.mContext, "", msg, true);
				}
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				return Tools.getBitmap(MMSPreviewActivity.this.mContext, imageUri, mmsType);
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				// setSourceAndCurrentImage ignores null, so a failed load leaves the preview frame
				// hidden.
				setSourceAndCurrentImage(bm);
				if (progressDialog != null)
					progressDialog.dismiss();

				// Replace vodafone image uri with user image uri, in order to provide correct provider operations
				if ((MMSPreviewActivity.this.mmsType == MMSType.MMS_TYPE_VODAFONE)) {
					if (bm != null)
					{
						// From here on, SAVE_OLD_MMS overwrites this new row and the save dialog
						// keeps its old-MMS button. The call also shows the saved toast and logs a
						// filter-used event.
						mmsUri = saveBitmap(SAVE_NEW_MMS, true);
						mmsType = MMSType.MMS_TYPE_USER;
					}
					else {
						String message = getString(R.string.l_connection_error);
						FlurryAgent.onError("err-vf-image-add", message, "");
						Toast.makeText(mContext, R.string.l_connection_error, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		};
		loadTask.execute();
	}

  	@Override
	protected void onDestroy() {
  		// loadTask is always set because onCreate calls loadImage; cancel(true) may interrupt a
  		// load that is still running.
  		loadTask.cancel(true);
  		loadTask = null;
		// The identity check stops the same bitmap from being recycled twice when source and
		// current image are one object.
		if (imageBitmap != null) {
			imageBitmap.recycle();
		}
		if (srcBitmap != null && srcBitmap != imageBitmap) {
			srcBitmap.recycle();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Checking external storage state
		updateExternalStorageState();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart(); 
		// Each onStart opens an analytics session that onStop closes, and the screen view is
		// logged under the name image-editor.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// Log Flurry event and page view events
		HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("name", "image-editor");
		FlurryAgent.onEvent("new-screen", flurryEventParams);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

    /**
     * Shows a toast and ends the activity when external storage is not writable, because save,
     * send and share all write image files there.
     */
    void handleExternalStorageState(boolean available, boolean writeable) {
        if (!writeable) {
        	// We can not save anything to external storage
        	String app_name = getString(R.string.app_name);
        	String msg = getString(R.string.msg_no_external_storage, app_name);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			finish();

        }
    }
    
    /**
     * Refreshes the static flags held by ExternalStorageReceiver first, so the check uses the
     * current mount state.
     */
    void updateExternalStorageState() {
    	ExternalStorageReceiver.updateExternalStorageState();
        handleExternalStorageState(ExternalStorageReceiver.mExternalStorageAvailable,
        		ExternalStorageReceiver.mExternalStorageWriteable);
    }

	/**
	 * With showDialog this runs only the first time each id is shown, and later shows reuse the
	 * dialog. Per-show state belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Check external storage is available or not
		updateExternalStorageState(); 
		
		Button b;
		// Every case inflates its own layout into a borderless, untitled dialog and wires its
		// buttons. Each button dismisses its own dialog by id.
		Dialog dialog = new Dialog(this.mContext, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Create view and set the buttons of the requested dialog
		switch (id) { 
        case DIALOG_MMS_ACTIONS:
        	dialog.setContentView(R.layout.mms_action_dialog);
        	dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consuming the MENU key returns true, so the activity does not react to the
					// same press. The flag is cleared on every MENU press, so a second press
					// closes a dialog that the menu key opened.
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						// While menu key is pressed can close dialog only if the dialog wasn't created by menu button
						if (!actionDialogCreatedByMenuButton) {
							MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_ACTIONS);
						}
						actionDialogCreatedByMenuButton = false;
						return true;
					}
					return false;
				}
			});
        	// Send leads to a second dialog that chooses between MMS and e-mail.
        	b = (Button)dialog.findViewById(R.id.btn_send);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_ACTIONS); 
					showDialog(DIALOG_MMS_SEND);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_save_picture);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_ACTIONS);
					showDialog(DIALOG_MMS_SAVE);
				}
			});
        	// setWallpaper dismisses the actions dialog itself, whether or not setting the
        	// wallpaper succeeds.
        	b = (Button)dialog.findViewById(R.id.btn_set_as_wallpaper);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			setWallpaper();
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_share);
            b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_ACTIONS); 
        			// Written on every share, so the picture shared is the one being edited now.
        			tempImageUri = Tools.getTemporaryImageUri(mContext, imageBitmap, "shareImage");
            		MMSPreviewActivity.this.showDialog(DIALOG_MMS_SHARE);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_cancel_action_dailog);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_ACTIONS);
				}
			});
    		break;
		
        // MENU closes the save dialog. Each save button saves first and dismisses afterwards;
        // onPrepareDialog may remove the old-MMS button.
        case DIALOG_MMS_SAVE:
        	dialog.setContentView(R.layout.mms_save_dialog);
        	dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SAVE);
						return true;
					}
					return false;
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_save_new_mms);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.saveBitmap(SAVE_NEW_MMS, false);
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SAVE);  
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_save_old_mms);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.saveBitmap(SAVE_OLD_MMS, false);
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SAVE);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_save_phone_gallery);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.saveBitmap(SAVE_PHONE_GALLERY, false);
					MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SAVE);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_cancel_save_dailog);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SAVE);
				}
			});
        	break;
        	
        // tempImageUri was written by the share button just before this dialog opened. Each
        // service button hands it to its share activity with ACTIVITY_SHARE, whose result
        // onActivityResult ignores.
        case DIALOG_MMS_SHARE:
        	dialog.setContentView(R.layout.mms_share_dialog);
        	
            b = (Button)dialog.findViewById(R.id.btn_share_facebook);
            b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
					ShareFacebookActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
				}
			});
            b = (Button)dialog.findViewById(R.id.btn_share_twitter);
            b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
					ShareTwitpicActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
				}
			});
            b = (Button)dialog.findViewById(R.id.btn_share_foursquare);
            b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
					ShareFoursquareActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
				}
			});
            b = (Button)dialog.findViewById(R.id.btn_share_instagram);
            b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
					ShareInstagramActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
				}
			});
            b = (Button)dialog.findViewById(R.id.btn_share_flicker);
            b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ShareFlickerActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
					MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
				}
			});
            b = (Button)dialog.findViewById(R.id.btn_share_picasa);
            b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharePicasaActivity.callActivity(mContext, tempImageUri, ACTIVITY_SHARE);
					MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_cancel_action_dailog);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SHARE);
				}
			});
        	break;

        // Both send buttons go through send, which writes a fresh temporary file named after the
        // image and filter.
        case DIALOG_MMS_SEND: 
        	dialog.setContentView(R.layout.mms_send_dialog);
        	b = (Button)dialog.findViewById(R.id.btn_send_as_mms);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SEND);
					MMSPreviewActivity.this.send(SEND_MMS);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_send_as_email);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SEND);
					MMSPreviewActivity.this.send(SEND_EMAIL);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_cancel_action_dailog);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_MMS_SEND);
				}
			});
        	break;
        	
        // Initial text for the first show. onPrepareDialog reloads the text each later time,
        // because this method runs once per id.
        case DIALOG_EDIT_TEXT: 
        	dialog.setContentView(R.layout.mms_edittext_dialog);
        	final EditText e = (EditText) dialog.findViewById(R.id.text);
        	// Makes the soft keyboard appear as soon as the text field gets focus.
        	e.setOnFocusChangeListener(new FocusChangeKbd(dialog));
        	if (mIv != null) {
        		e.setText(mIv.getText());
        	}
        	
        	b = (Button)dialog.findViewById(R.id.btn_text_apply);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			if (mIv != null) {
        				// The text is trimmed, so input made only of spaces becomes empty; the
        				// filter listener treats empty text as no text and opens this dialog
        				// again.
        				mIv.setText(e.getText().toString().trim());
        			}
        			MMSPreviewActivity.this.dismissDialog(DIALOG_EDIT_TEXT);
				}
			});
        	b = (Button)dialog.findViewById(R.id.btn_text_cancel);
        	b.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			MMSPreviewActivity.this.dismissDialog(DIALOG_EDIT_TEXT);
				}
			});
        	break;
        	
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Keeps the dialog it was built for and, when the watched view gains focus, sets that dialog
	 * window's soft input mode to always visible.
	 */
	private class FocusChangeKbd implements OnFocusChangeListener {
		Dialog dialog;

		public FocusChangeKbd(Dialog dlg) {
			dialog = dlg;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
            	dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		LinearLayout ll;
		switch(id) {
		case DIALOG_MMS_SAVE:
			ll = (LinearLayout)dialog.findViewById(R.id.save_dialog_inner_layout);
			// Removing the view changes the reused dialog for good, so the old-MMS button stays
			// gone for later shows. mmsType is MMS_TYPE_VODAFONE only until loadImage's first save
			// succeeds.
			if (this.mmsType == MMSType.MMS_TYPE_VODAFONE)  {
				Button b = (Button)dialog.findViewById(R.id.btn_save_old_mms);
				ll.removeView(b);
			}
			break;
			
		case DIALOG_EDIT_TEXT:
			if (mIv != null) {
        		((EditText) dialog.findViewById(R.id.text)).setText(mIv.getText());
        	}
        	break;
		default:
			break;
		}        
		super.onPrepareDialog(id, dialog);

	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The MENU key opens the actions dialog instead of a menu; the flag is set before
		// showDialog so the dialog's key listener sees it, and returning false shows no options
		// menu.
		this.actionDialogCreatedByMenuButton = true;
		showDialog(DIALOG_MMS_ACTIONS);
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_MMS_ACTIONS:
			showDialog(DIALOG_MMS_ACTIONS);
			result = true;
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_MMSINTENT_EMAIL:
			// data and its bundle are read only on RESULT_OK; a cancelled picker sends nothing.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Bundle appBundle = extras.getBundle(MMSIntentItem.MMSINTENT_BUNDLE);
				MMSIntentItem app = new MMSIntentItem();
				app.applicationName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_APPNAME); 
				app.pkgName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_PKGNAME);
				app.intentName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_INTENTNAME);
				
		    	Intent iSend = new Intent(app.intentName);
				iSend.putExtra(Intent.EXTRA_STREAM, tempImageUri);
				iSend.setType("image/png");
				iSend.setPackage(app.pkgName);
				
				sendFlurryLog( "other",  app.pkgName );
				
				// Call selected App 
				startActivity(iSend);			
			}
			break;
			
		case ACTIVITY_MMSINTENT_SETUPMMS:
			// Besides sending, the choice is stored with use_custom_mmsapp set to true, so the
			// next sendMMS goes straight to this app without probing packages.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Bundle appBundle = extras.getBundle(MMSIntentItem.MMSINTENT_BUNDLE);
				MMSIntentItem app = new MMSIntentItem();
				app.applicationName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_APPNAME); 
				app.pkgName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_PKGNAME);
				app.intentName = appBundle.getString(MMSIntentItem.MMSINTENT_BUNDLE_INTENTNAME);

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = pref.edit();
	            editor.putString("mmsapp_name", app.applicationName);
	            editor.putString("mmsapp_package", app.pkgName);
	            editor.putString("mmsapp_intent", app.intentName);
	            editor.putBoolean("use_custom_mmsapp", true);
	            editor.commit();

		    	Intent iSend = new Intent(app.intentName);
				iSend.putExtra(Intent.EXTRA_STREAM, tempImageUri);
				iSend.setType("image/png");
				iSend.setPackage(app.pkgName);
				
				sendFlurryLog( "mms",  app.pkgName );
				
				// Call selected App 
				startActivity(iSend);			
			}
			break;
			
		case ACTIVITY_SHARE:
			break;
			
		default:
			break;
		}
	}

	/**
	 * Wires the logo, rotate and close buttons and the shared filter click listener, then fills
	 * the filter list and the category strip.
	 */
	private void setupViews() {
		ImageView logo = (ImageView) findViewById(R.id.mms_vodafone_logo);
		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMMSGalleryActivity.callActivity(mContext, true);
			}
		});

		ImageButton b = (ImageButton) findViewById(R.id.rotate_right);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateImage();
			}
		});

		final FilterManager fm = FilterManager.getInstance();

		// The view tag holds the filter's index in the active category. Clicking the filter that
		// is already active does nothing.
		filterButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer)v.getTag();

				if (activeFilterPosition != position) {
					ImageView iv = (ImageView)v.findViewById(R.id.filter_image);
					iv.setBackgroundResource(R.drawable.btn_filter_active);

					// First disable previous used filter
					if (activeFilterPosition >= 0 && activeFilterView != null) {
						activeFilterView.setBackgroundResource(R.drawable.btn_filter);
					}

					// Now apply new filter
					iv.setBackgroundResource(R.drawable.btn_filter_active);
					activeFilterPosition = position;
					activeFilterView = iv;

					Filter f = fm.getFilter(activeFilterCategory, activeFilterPosition);
					// Resetting to srcBitmap first makes each selection start from the unfiltered
					// base, so filter previews do not stack; the previous preview is recycled here
					// unless it is the source. The chosen path then receives imageBitmap, which
					// now is srcBitmap.
					setCurrentImage(srcBitmap);

					// TYPE_SCENE goes to the scene mask path and TYPE_TEXT to the text path. Any other
					// type goes to showFilter, which only acts on TYPE_FILTER.
					if (f.type == Filter.TYPE_SCENE) {
						showMask(imageBitmap, f);
					}
					else if (f.type == Filter.TYPE_TEXT) {
						showText(imageBitmap, f);
						// A fresh text bubble with no text opens the edit dialog at once.
						if (mIv.getText() == null || mIv.getText().trim().length() == 0) {
							showDialog(DIALOG_EDIT_TEXT);
						}
					}
					else {
						showFilter(imageBitmap, f);
					}
				}
			}
		};


		// Fill filter content
		updateFiltersList();

		// Now function setup filter category panel
		final LinearLayout filterPanel = (LinearLayout)findViewById(R.id.filter_panel);
		final HorizontalScrollView filterCategotyPanelScroll = setupFilterCategoryPanel(filterPanel);
		final ImageButton filterLoadScenes = (ImageButton)findViewById(R.id.btn_load_scenes);
 
		b = (ImageButton) findViewById(R.id.btn_filter_close);
		// Close returns to the category strip, removes any scene or text overlay and shows
		// srcBitmap with the empty filter, discarding any preview that was not applied.
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filterLoadScenes.setVisibility(View.GONE);
				filterCategotyPanelScroll.setVisibility(View.VISIBLE);
				filterPanel.setVisibility(View.GONE);
				hideMask();
				hideText();
			
				setCurrentImage(srcBitmap, FilterManager.getInstance().getEmptyFilter());  
			}
		});
	}

	public void updateFiltersList() {
		updateFiltersList(false);
	}
	/**
	 * Rebuilds the filter panel for activeFilterCategory, with one filter_item per filter tagged
	 * with its index. For SCENE, rows from SceneProvider are first added to FilterManager. Passing
	 * true also scrolls the panel back to the start.
	 */
	public void updateFiltersList(boolean scroll) {
		if (activeFilterCategory == FilterCategoryEnum.SCENE) {
			addScenesList();
		}
		
		// Fill filter content
		FilterManager fm = FilterManager.getInstance();
		LinearLayout filterPanel = (LinearLayout)findViewById(R.id.filter_panel_content);
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filterPanel.removeAllViews();
		for (int i=0; i < fm.getFilterCount(activeFilterCategory); i++) {
			Filter f = FilterManager.getInstance().getFilter(activeFilterCategory, i);
			View view = li.inflate(R.layout.filter_item, null);

			// Handle delete button
			boolean something2delete = false;
			// Only online filters whose mask is already cached under the scene_ prefix get the
			// long-press delete action.
			if ((f.imageUrl != null) && (Tools.isOnlineBitmapCached(mContext, "scene_", f.filterMaskUrl))) {
				something2delete = true;
			}
			
			// One listener instance is shared by the item view and its image, so a long press on
			// either shows the same delete button.
			View.OnLongClickListener filterDeletePreListener = null;  
			if (something2delete) {
				filterDeletePreListener = new SceneDeletePrepareListener(view, f.filterMaskUrl); 
			}		
			
			ImageView image = (ImageView)view.findViewById(R.id.filter_image);
			image.setTag(i);
			image.setOnClickListener(filterButtonListener);
			if (something2delete) {
				image.setOnLongClickListener(filterDeletePreListener);	
			}
			else {
				image.setOnLongClickListener(null);	
			}

			// Online button images are fetched on a worker thread; local filters use their
			// drawable resource at once.
			if (f.imageUrl != null) {
				new LoadBtnImgAsyncTask(f, image).execute();
			}
			else {
				image.setImageResource(f.imageId);
			}
			TextView tv = (TextView)view.findViewById(R.id.filter_name);
			// A display string, as used by scenes from the provider, takes precedence over the
			// string resource id.
			if (f.filterDisplayNameString != null) {
				tv.setText(f.filterDisplayNameString);
			}
			else {
				tv.setText(f.filterDisplayNameId);
			}

			view.setTag(i);
			view.setOnClickListener(filterButtonListener);
			if (something2delete) {
				view.setOnLongClickListener(filterDeletePreListener);	
			}
			else {
				view.setOnLongClickListener(null);	
			}
			filterPanel.addView(view);
		}
		
		if (scroll)
			findViewById(R.id.filter_panel_scroll).scrollTo(0, 0);
	}
	
	/**
	 * Reads every scene row in _id order and adds each to FilterManager's SCENE list, so list
	 * positions follow row order. The count check is needed because the do-while would otherwise
	 * read a row from an empty cursor.
	 */
	private void addScenesList() {
		FilterManager fm = FilterManager.getInstance();
		Cursor c = 	managedQuery(SceneProvider.Scene.CONTENT_URI, SceneProvider.getColums(), null, null, "_id asc");
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				int id = c.getInt(c.getColumnIndex("_id"));
				String bName = c.getString(c.getColumnIndex("name"));
				String bUrl = c.getString(c.getColumnIndex("scene_button_uri"));
				String bMask = c.getString(c.getColumnIndex("scene_image_uri"));
				
				// Scenes are built as TYPE_SCENE, so selecting one takes the showMask path.
				Filter f =  new Filter(Filter.TYPE_SCENE, id, bUrl, bMask, bName);
				fm.addFilter(FilterCategoryEnum.SCENE, f);
			} while (c.moveToNext());
		}
	}

	/**
	 * Adds one button per FilterCategoryEnum value, tagged with its ordinal index. A click makes
	 * that category active, swaps the category strip for the filter panel, clears the selection
	 * and rebuilds the list. Returns the scroll view so the close button can show it again.
	 */
	private HorizontalScrollView setupFilterCategoryPanel(final LinearLayout filterPanel) {
		final HorizontalScrollView filterCategotyPanelScroll = (HorizontalScrollView) findViewById(R.id.filter_category_panel_scroll);
		final LinearLayout filterCategotyPanel = (LinearLayout)filterCategotyPanelScroll.findViewById(R.id.filter_category_panel);
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View.OnClickListener filterCategoryButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeFilterCategory = FilterCategoryEnum.getCategory((Integer)v.getTag());

				// INVISIBLE rather than GONE keeps the strip's space in the layout while the
				// filter panel is shown.
				filterCategotyPanelScroll.setVisibility(View.INVISIBLE);
				filterPanel.setVisibility(View.VISIBLE);

				activeFilterPosition = -1;
				activeFilterView = null;
				updateFiltersList();
				
				// Only the scene category shows the button that fetches new scenes from the
				// server.
				if (activeFilterCategory == FilterCategoryEnum.SCENE) {
					ImageView bls = ((ImageView)findViewById(R.id.btn_load_scenes));
					bls.setVisibility(View.VISIBLE);
					bls.setOnClickListener(new UpdateScenesListener());
				}
			}
		};

		for (int i=0; i < FilterCategoryEnum.values().length; i++) {
			View view = li.inflate(R.layout.filter_item, null);
			FilterCategoryEnum f = FilterCategoryEnum.getCategory(i);
			ImageView image = (ImageView)view.findViewById(R.id.filter_image);
			image.setImageResource(f.imageRsId);
			image.setTag(i);
			image.setOnClickListener(filterCategoryButtonListener);
			TextView tv = (TextView)view.findViewById(R.id.filter_name);
			tv.setText(f.nameRsId);

			view.setTag(i);
			view.setOnClickListener(filterCategoryButtonListener);
			filterCategotyPanel.addView(view);
		}
		return filterCategotyPanelScroll;
	}

	public void setCurrentImage(Bitmap bm) {
		// Show the image with the empty filter
		setCurrentImage(bm, FilterManager.getInstance().getEmptyFilter());
	}

	/**
	 * Shows bm as the current image produced by usedFilter; null is ignored and leaves all state
	 * unchanged.
	 */
	public void setCurrentImage(Bitmap bm, Filter usedFilter) {
		if (bm != null) {
			this.usedFilter = usedFilter;
			Bitmap oldBitmap = imageBitmap;
			imageBitmap = bm;
			mIv.setImageBitmap(bm);
			// The alpha byte of the top-left pixel picks the frame: for pixel 0x80FFFFFF the alpha
			// is 0x80 = 128, below 255, so the background is transparent; an opaque 0xFF... pixel
			// gives 255 and the photo frame drawable.
			if ((bm.getPixel(0, 0) >> 24 & 0xff) < 255) {
				mFl.setBackgroundColor(Color.TRANSPARENT);
			} else {
				mFl.setBackgroundResource(R.drawable.btn_photo_preview);
			}
			mFl.setVisibility(View.VISIBLE);
			// Recycle the old current image unless it is still the source image
			if (oldBitmap != null && oldBitmap != srcBitmap) {
				oldBitmap.recycle();
				System.gc();
			}
		}
	}

	/**
	 * Makes bm the base for later filters; null is ignored. The old source is recycled only when
	 * it is not still the shown image.
	 */
	public void setSourceImage(Bitmap bm) {
		if (bm != null) {
			Bitmap oldBitmap = srcBitmap;
			srcBitmap = bm;
			if (oldBitmap != null && oldBitmap != imageBitmap) {
				oldBitmap.recycle();
				System.gc();
			}
		}
	}

	/**
	 * Order matters for recycling. With both fields on bitmap B and a new bitmap C:
	 * setCurrentImage keeps B because it is still the source, then setSourceImage recycles B
	 * because the shown image is now C.
	 */
	public void setSourceAndCurrentImage(Bitmap bm) {
		if (bm != null) {
			setCurrentImage(bm);
			setSourceImage(bm);
		}
	}

	/**
	 * Passes the current filter and both bitmaps to RotateAsyncTask so the rotation can be applied
	 * to both the base and the preview.
	 */
	private void rotateImage() {
		new RotateAsyncTask(
				   getApplicationContext(),
				   this,
				   usedFilter,
				   srcBitmap,
				   imageBitmap).execute();
	}

	/**
	 * Writes imageBitmap to a temporary file, then sends it. With imageName "Party" and attachment
	 * name "sepia" the file name is "Party_sepia"; with no name a formatted string resource is
	 * used. The e-mail path reads tempImageUri later, in onActivityResult.
	 */
	private void send(int type) {
	   String tempFileName;
	   if (imageName != null && !imageName.equals("")) {
		   tempFileName = new StringBuilder(imageName).append("_").append(usedFilter.filterAttachmentName).toString();
	   }
	   else {
		   tempFileName = getString(R.string.txt_email_attachment_name, usedFilter.filterAttachmentName);
	   }
	   tempImageUri = Tools.getTemporaryImageUri(this, imageBitmap, tempFileName);

	   switch(type) {
		case SEND_MMS:
			sendMMS(tempImageUri);
			break;
			
		case SEND_EMAIL:
			sendEmail(tempImageUri);
			break;
			
		default:
			break;
		}
	}

	/**
	 * A null URI skips sending. Without a stored custom app, packages are probed in the order of
	 * mmsPackages; with one, the stored package and action are used, and a start failure opens the
	 * picker to reset the choice.
	 */
	private void sendMMS(Uri tempImageUri) {

		if( tempImageUri != null )
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean useCustomMmsApp = settings.getBoolean("use_custom_mmsapp", false);
			String pkgName = null;
			String intentName = null;
			if (useCustomMmsApp)
			{
				pkgName = settings.getString("mmsapp_package", null);
				// A stored package without a stored action falls back to ACTION_SEND.
				intentName = settings.getString("mmsapp_intent", Intent.ACTION_SEND);
			}

			Intent iSend = new Intent(intentName);
			iSend.putExtra(Intent.EXTRA_STREAM, tempImageUri);
			iSend.setType("image/png");

			boolean bFound = false;
			if (!useCustomMmsApp)
			{
				// Standard SEND action
				Intent iSend1 = new Intent(Intent.ACTION_SEND);
				iSend1.putExtra(Intent.EXTRA_STREAM, tempImageUri);
				iSend1.setType("image/png");
				// Sets of packages that can handle an image/png stream with the standard SEND
				// action and with the SEND_MSG action.
				Set<String> sSend = Tools.getIntentActivitiesPackages(this, iSend1);

				// Alternative SEND_MSG action
				Intent iHTC = new Intent("android.intent.action.SEND_MSG");
				iHTC.putExtra(Intent.EXTRA_STREAM, tempImageUri);
				iHTC.setType("image/png");
				Set<String> sHTC = Tools.getIntentActivitiesPackages(this, iHTC);

				// The first listed package found in either set wins; for each package ACTION_SEND
				// is tried before SEND_MSG.
				for(int i=0; i<mmsPackages.length; i++) {
					String mmsp = mmsPackages[i];
					if (sSend.contains(mmsp)) {
						bFound = true;
						iSend1.setPackage(mmsp);
						
						// Log Flurry event 
						sendFlurryLog( "mms",  mmsp );
						startActivity(iSend1);
						break;
					}
					else if (sHTC.contains(mmsp)) {
						bFound = true;
						iHTC.setPackage(mmsp);
						
						sendFlurryLog( "mms",  mmsp );
						startActivity(iHTC);
						break;
					}
				}


				if (!bFound) {
                    String msg = getString(R.string.l_flurry_err_nommsapp);
		    		FlurryAgent.onError( "err-no-mms-app", msg, "" );
					
					// No application is found to use, so got to Setup MMS Applications screen
					Intent intent = new Intent(this, MMSIntentActivity.class);
					intent.putExtra(MMSIntentActivity.MMS_INTENT_TITLE, getString(R.string.l_intent_dialog_nommsapp_title));
					startActivityForResult(intent, ACTIVITY_MMSINTENT_SETUPMMS);
				}
			} 
			else {
				// An empty or missing stored package sends nothing and opens no picker.
				if (pkgName != null && !pkgName.equals("")) {
					try
					{
						iSend.setPackage(pkgName);
						startActivity(iSend);
	
						// Log Flurry event 
						sendFlurryLog( "mms",  pkgName );
					}
					catch(Exception e) // Stored application can't be started
					{
                        String msg = getString(R.string.l_flurry_err_wrongcustommmsapp);
			    		FlurryAgent.onError( "err-wrong-custom-mms-app", msg, "" );
						
						// Wrong stored application for sending, so get setup MMS application for reset
						Intent intent2 = new Intent(this, MMSIntentActivity.class);
						intent2.putExtra(MMSIntentActivity.MMS_INTENT_TITLE, getString(R.string.l_intent_dialog_reset_title));
						startActivityForResult(intent2, ACTIVITY_MMSINTENT_SETUPMMS);
					}
				}
			}
		}
		// Closes the actions dialog whichever path was taken.
		dismissDialog(DIALOG_MMS_ACTIONS); 
	}


	// Log Flurry event 
	private void sendFlurryLog( String service, String pkgName )
	{
		// Logs one share event carrying the service kind and the target package.
		HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("service", service);
		flurryEventParams.put("package", pkgName);
        FlurryAgent.onEvent("share", flurryEventParams);
	}

	
	private void sendEmail(Uri tempImageUri) {
		// Opens the app picker; the chosen app receives tempImageUri in onActivityResult under
		// ACTIVITY_MMSINTENT_EMAIL.
		Intent intent = new Intent(this, MMSIntentActivity.class);
		startActivityForResult(intent, ACTIVITY_MMSINTENT_EMAIL);
	}
	

	private void setWallpaper() {
        if (imageBitmap != null) {
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. Levels below
            // ECLAIR use Context.setWallpaper; later ones go through WallpaperWrapper.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            try {
                if (sdkVersion < Build.VERSION_CODES.ECLAIR)
            		getApplicationContext().setWallpaper(imageBitmap);
                else
                {
                	// WallpaperManager (API level 5 and more)
                	WallpaperWrapper.setWallpaper(this, imageBitmap);
                }
                // Log Flurry event 
                FlurryAgent.onEvent("wallpaper-set");
                // The success toast and event appear only when no IOException was thrown; a
                // failure is only logged.
                Toast.makeText(this, R.string.msg_wallpaper_set, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
				Log.e("inmite-vf-mms", "unable to set wallpaper: " + e.getMessage());
			}
		}
        dismissDialog(DIALOG_MMS_ACTIONS);
	}
	
	/**
	 * 
	 * @param type type of save operation
	 * @return uri to saved image
	 */
	private Uri saveBitmap(int type, boolean bNewVfImage) {
		// Each case saves imageBitmap, shows a toast and tags one filter-used event with its kind.
		// SAVE_NEW_MMS returns the inserted row, SAVE_OLD_MMS the existing mmsUri, and
		// SAVE_PHONE_GALLERY the media store entry.
		Uri returnUri = null;
		HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		switch(type) {
			// Create a new record in content provider.
		case SAVE_NEW_MMS: {
			// Save file to filer system and get Uri of file
			// Save thumbnail in filer system too
			ContentValues values = new ContentValues();
			// The full image is written first because the thumbnail is built from its URI.
			Uri imageExtUri = Tools.getImageExternalStorageUri(this, imageBitmap, null);
			Uri thumbnailUri = Tools.getThumbnailUriNoResolver(this, imageExtUri, null);
			
			values.put("name", imageName);
			values.put("created_date", new Date().getTime());
			values.put("mms_type", 2);
			values.put("mms_image_uri", imageExtUri.toString());
			values.put("mms_thumbnail_uri", thumbnailUri.toString());

	        returnUri = getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);
	        
	    	Toast.makeText(this, R.string.msg_mms_saved, Toast.LENGTH_SHORT).show();
	    	
	    	//Log Flurry event
	        flurryEventParams.put("type", "new-mms");
	    	
	        break;
		}
		
		case SAVE_OLD_MMS: {
			// This early return skips the save, the toast and the analytics event.
			if(mmsType == MMSType.MMS_TYPE_VODAFONE)
				return null;
			
            // Overwrite the record in MMS content provider and delete the old files.
			long imgId = -1;
			Uri imgUri = null;
			Uri thumbUri = null;
			
			// The old file URIs are read before the row is updated, so they can be deleted once
			// the row points at the new files.
			Cursor c = getContentResolver().query(mmsUri, new String[] {} , null, null, null);
			if (c.moveToFirst()) {
				imgId = c.getLong(c.getColumnIndex("_id"));
				imgUri = Uri.parse(c.getString(c.getColumnIndex("mms_image_uri")));
				String thumbPath = c.getString(c.getColumnIndex("mms_thumbnail_uri"));
				// A row without a thumbnail path gets no thumbnail deletion.
				thumbUri = thumbPath != null ? Uri.parse(thumbPath) : null;
			}
			c.close();

	        ContentValues values = new ContentValues();
	        Uri imageExtUri = Tools.getImageExternalStorageUri(this, imageBitmap, null);
	        Uri thumbnailUri = Tools.getThumbnailUriNoResolver(this, imageExtUri, null);
	        
	        values.put("mms_image_uri", imageExtUri.toString());
	        values.put("mms_thumbnail_uri", thumbnailUri.toString());

	        // Only the file columns change; the row keeps its name and creation date.
	        getContentResolver().update(MMSProvider.Mms.CONTENT_URI, values, "_id = " + imgId, null );
	        returnUri = mmsUri;
	        
	        // Now delete files imgUri and thumbUri from local storage
	        Tools.deleteFile(imgUri);
	        if (thumbUri != null) {
	        	Tools.deleteFile(thumbUri);
	        }
	    	Toast.makeText(this, R.string.msg_mms_saved, Toast.LENGTH_SHORT).show();

	    	//Log Flurry event
	        flurryEventParams.put("type", "overwrite-mms");
	    	
	        break;
		}
		
		case SAVE_PHONE_GALLERY: {
			String title;
			// Same naming rule as send: "Party" with "sepia" gives the title "Party_sepia".
			if (imageName != null && !imageName.equals("")) {
				title = new StringBuilder(imageName).append("_").append(usedFilter.filterAttachmentName).toString();
			}
			else {
				title = getString(R.string.txt_save_mms_title, usedFilter.filterAttachmentName);
			}

			String description = getString(R.string.txt_save_mms_description, usedFilter.filterAttachmentName);
			// insertImage stores the bitmap through the media provider and returns the new entry's
			// URI as a string.
			String uri = MediaStore.Images.Media.insertImage (getContentResolver(), imageBitmap, title, description);
			returnUri = Uri.parse(uri);
			
			Toast.makeText(this, R.string.msg_mms_saved_to_gallery, Toast.LENGTH_SHORT).show();
			//Log Flurry event
	        flurryEventParams.put("type", "phone-gallery");
			break;
		}
		}
        FlurryAgent.onEvent("filter-used", flurryEventParams);
		
		return returnUri;
	}

	/**
	 * Returns the index of the highlighted filter in the active category, or -1 when none is
	 * selected.
	 */
	public int getAtiveFilterPosition() {
		return activeFilterPosition;
	}

	/**
	 * Acts only on TYPE_FILTER: swaps the rotate button for the filter apply bar and runs
	 * FilterAsyncTask on the given bitmap.
	 */
	protected void showFilter(Bitmap bitmap, Filter filter) {
		if (filter != null && filter.type == Filter.TYPE_FILTER) {
			findViewById(R.id.rotate_right).setVisibility(View.GONE);
			findViewById(R.id.filter_apply).setVisibility(View.VISIBLE);
			findViewById(R.id.scene_apply).setVisibility(View.GONE);
			findViewById(R.id.text_apply).setVisibility(View.GONE);
			new FilterAsyncTask(this, filter, bitmap).execute();
		}
	}

	protected void showMask(Bitmap bitmap, Filter filter) {
		// Returns without change unless the filter is a scene with a mask resource id or a mask
		// URL.
		if (filter == null || filter.type != Filter.TYPE_SCENE || (filter.filterMaskId == -1 && filter.filterMaskUrl == null)) {
			return;
		}

		String msg = mContext.getString(R.string.msg_preparing_scene);
		// The dialog is shown and dismissed within this method on the UI thread, around starting
		// LoadMaskAsyncTask and installing the touch listener.
		ProgressDialog progressDialog = ProgressDialog.show(mContext, "", msg, true, false);
		progressDialog.show();

		findViewById(R.id.rotate_right).setVisibility(View.GONE);
		findViewById(R.id.filter_apply).setVisibility(View.GONE);
		findViewById(R.id.text_apply).setVisibility(View.GONE);
		findViewById(R.id.scene_apply).setVisibility(View.VISIBLE);
		new LoadMaskAsyncTask(this, mIv, bitmap, filter).execute();

		// One finger moves the mask by the change since the last move event; two fingers zoom and
		// rotate it around their midpoint. Returning true for DOWN is what makes the view deliver
		// the later MOVE and UP events.
		mIv.setOnTouchListener(new View.OnTouchListener() {
			private int mode = touchModeNone;
			private PointF mP = new PointF();
			private Float sX;
			private Float sY;
			private Float dX;
			private Float dY;
			private Float sD;
			private Float nD;
			private Float sA;
			private Float nA;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean action = false;

				switch (event.getAction()) {
				// First touch move mode
				case MotionEvent.ACTION_DOWN: {
					mode = touchModeDrag;
					sX = sY = null;
					action = true;
					break;
				}

				// When second finger is used, we switch zoom&rotate mode
				// When all finger are out, there is no move at all
				case MotionEvent.ACTION_MOVE: {
					action = true;
					if (mode == touchModeNone) {
						break;
					}

					// First switch mode if it is necessary
					if (mode != touchModeZoom && event.getPointerCount() > 1) {
						mode = touchModeZoom;
						sD = sA = null;
					} else if (mode != touchModeDrag && event.getPointerCount() == 1) { 
						mode = touchModeDrag;
						sX = sY = null;
					}

					// Now do move event opreations
					if (mode == touchModeDrag) {
						// The first move after a switch shifts by 0 and only records the position;
						// a later move to x + 10 then gives dX = 10.
						if (sX != null && sY != null) {
							dX = event.getX() - sX;
							dY = event.getY() - sY;
						}
						else {
							dX = 0.0f;
							dY = 0.0f;
						}
						mIv.setShift(dX, dY);
						mIv.refresh();
						sX = Float.valueOf(event.getX());
						sY = Float.valueOf(event.getY());
					}
					else if (mode == touchModeZoom) {
						touchMiddle(mP, event);

						nD = touchDistance(event);
						// On the first zoom event the start values equal the new ones, so zoom
						// ratio and angle change are neutral. Later, for example, a distance of
						// 100 then 120 is passed as setZoom(mP, 100, 120).
						if (sD == null)
							sD =  nD;
						
						nA = touchAngle(event);
						if (sA == null)
							sA =  nA;
						
						mIv.setZoom(mP, sD, nD);
						mIv.setAngle(mP, sA, nA);
						mIv.refresh();
						sD = nD;
						sA = nA;
					}
					break;
				}

				// All finger are out, that is the end of both move and zoom/rotate mode
				case MotionEvent.ACTION_UP: {
					mode = touchModeNone;
					action = true;
					break;
				}
				}
				return action;
			}
		});

		progressDialog.dismiss();
	}

	/**
	 * Acts only on TYPE_TEXT: shows the text apply bar and puts the bubble on the view. Its touch
	 * listener moves the bubble, resizes it by a dragged corner, or opens the edit dialog on a
	 * long press without movement.
	 */
	protected void showText(Bitmap bitmap, Filter filter) {
		if (filter == null || filter.type != Filter.TYPE_TEXT) {
			return;
		}

		findViewById(R.id.rotate_right).setVisibility(View.GONE);
		findViewById(R.id.filter_apply).setVisibility(View.GONE);
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.text_apply).setVisibility(View.VISIBLE);
		mIv.setText(bitmap, filter);
		
		mIv.setOnTouchListener(new View.OnTouchListener() {
			private int mode = touchModeNone;
			private int modeSub = touchModeNone;
			private long downTime = 0;
			private PointF mP = new PointF();
			private Float sX;
			private Float sY;
			private Float tX;
			private Float tY;
			private Float dX;
			private Float dY;
			private Float sD;
			private Float nD;
			private Float sA;
			private Float nA;
			private int cornerDrag = -1; // corner id dragged  

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean action = false;

				switch (event.getAction()) {
				// First touch move mode
				case MotionEvent.ACTION_DOWN: {
					mode = touchModeDrag;
					// downTime and the touch point tX, tY feed the long-press test on UP; downTime
					// becomes -1 once the press stops counting as a long press.
					downTime = System.currentTimeMillis();
					sX = sY = null;
					tX = event.getX();
					tY = event.getY();
					action = true;
					break;
				}

				// When second finger is used, we switch zoom&rotate mode
				// When all finger are out, there is no move at all
				case MotionEvent.ACTION_MOVE: {
					action = true;
					if (mode == touchModeNone) {
						break;
					}

					// First switch mode if it is necessary
					if (mode != touchModeZoom && event.getPointerCount() > 1) {
						mode = touchModeZoom;
						sD = sA = null;
					} else if (mode != touchModeDrag && event.getPointerCount() == 1) { 
						mode = touchModeDrag;
						sX = sY = null;
						tX = event.getX();
						tY = event.getY();
					}
					// Moving more than 5 pixels right or down of the touch point, or starting a
					// corner drag, sets downTime to -1.
					if (event.getX() - tX > 5 || event.getY() - tY > 5 ) {
						downTime = -1;
					}
					
					// Now do move event opreations
					if (mode == touchModeDrag) {
						if (sX != null && sY != null) {
							dX = event.getX() - sX;
							dY = event.getY() - sY;
						}
						else {
							dX = 0.0f;
							dY = 0.0f;
						}
						// Resize text mode
						if (modeSub == touchModeNone 
								|| modeSub == touchModeSubResize
								|| (Math.abs(tX - event.getX()) < 20.0f
								&& Math.abs(tY - event.getY()) < 20.0f)){
							int corner = mIv.isTextCornerTouched(event.getX(), event.getY());
							if (cornerDrag == (-1) && corner != (-1)) {
								cornerDrag = corner;
							}
							
							if (cornerDrag > -1) {
								downTime = -1;
								mIv.setTextCornerShift(dX, dY, cornerDrag);
								modeSub = touchModeSubResize;
							}
						}
						// The bubble is moved when the touch is on the text or a move is already
						// going on; once a resize has started, modeSub blocks moving for the rest
						// of the gesture.
						if ((modeSub == touchModeNone
								|| modeSub == touchModeSubMove)
								&& (mIv.isTextTouched(event.getX(), event.getY())
								|| modeSub == touchModeSubMove)) {
							mIv.setTextShift(dX, dY);
							modeSub = touchModeSubMove;
						}
						mIv.refresh();
						sX = Float.valueOf(event.getX());
						sY = Float.valueOf(event.getY());
					}
					else if (mode == touchModeZoom) {
						touchMiddle(mP, event);

						nD = touchDistance(event);
						if (sD == null)
							sD =  nD;
						nA = touchAngle(event);
						if (sA == null)
							sA =  nA;
						sD = nD;
						sA = nA;
					}
					break;
				}

				// All finger are out, that is the end of both move and zoom/rotate mode
				case MotionEvent.ACTION_UP: {
					// we will edit bubble text on long touch
					// on long touch we need to have soft kbd visible to enter text
					if (downTime != (-1) && (System.currentTimeMillis() - downTime > 500)
							 && Math.abs(event.getX() - tX) < 5
							 && Math.abs(event.getY() - tY) < 5	) {
						showDialog(DIALOG_EDIT_TEXT);
					}
					// Resetting every sub-state here makes the next gesture choose between move
					// and resize again.
					mode = touchModeNone;
					modeSub = touchModeNone;
					cornerDrag = -1;
					action = true;
					break;
				}
				}
				return action;
			}
		});

	}

    /**
     * Straight-line distance between the first two pointers: points (0,0) and (30,40) give 50. A
     * single pointer gives 0.
     */
    protected float touchDistance(MotionEvent event) {
		float result;
		if (event.getPointerCount() == 1) {
			result = 0;
		}
		else {
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        result =  FloatMath.sqrt(x * x + y * y);
		}
        return result;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, via atan2; with screen y growing
     * downward, pointer 1 straight below pointer 0 gives 90. A single pointer gives 0.
     */
    protected float touchAngle(MotionEvent event) {
		if (event.getPointerCount() == 1) {
			return 0;
		}
		double delta_x = (event.getX(1) - event.getX(0));
        double delta_y = (event.getY(1) - event.getY(0));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) (radians * 180.0 / Math.PI);
    }

    /**
     * Writes the midpoint of the first two pointers into point: (10,20) and (30,60) give (20,40).
     */
    private void touchMiddle(PointF point, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			point.set(0, 0);
		}
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		point.set(x, y);
    }
 	
	/**
	 * Hides the apply bars and brings back the rotate button; the overlay and touch handling are
	 * left alone.
	 */
	public void hideFilter() {
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.filter_apply).setVisibility(View.GONE);
		findViewById(R.id.rotate_right).setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the overlay's touch handling and content from the view, hides the apply bars and
	 * brings back the rotate button.
	 */
	public void hideMask() {
		mIv.setOnLongClickListener(null);
		mIv.setOnTouchListener(null);
		mIv.clear(false);
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.filter_apply).setVisibility(View.GONE);
		findViewById(R.id.rotate_right).setVisibility(View.VISIBLE);
	}
	public void hideText() {
		mIv.setOnLongClickListener(null);
		mIv.setOnTouchListener(null);
		mIv.clear(false);
		findViewById(R.id.scene_apply).setVisibility(View.GONE);
		findViewById(R.id.text_apply).setVisibility(View.GONE);
		findViewById(R.id.filter_apply).setVisibility(View.GONE);
		findViewById(R.id.rotate_right).setVisibility(View.VISIBLE);
	}
	
	
 	/**
 	 * Makes the filtered preview the new base, so later filters build on it. With source A and
 	 * preview B, the source becomes B and A is recycled.
 	 */
 	public void applyFilter(View v) {
 		setSourceImage(imageBitmap);
        FlurryAgent.onEvent("filter-apply-more");
		hideFilter();
	}
 	
 	
	/**
	 * Copies the view's matrix, with the position, zoom and angle the user set, into the field
	 * before clearMatrix resets the view, then renders the scene with SceneAsyncTask. Clearing the
	 * selection lets the same scene be chosen again.
	 */
	public void applyScene(View v) {
		Filter mask = mIv.getFilter();
		if (mask != null) {
			matrix.set(mIv.getCurrentMatrix());
			mIv.clearMatrix();
			
			new SceneAsyncTask(this, mask, matrix, imageBitmap).execute();
			activeFilterPosition = -1;
			activeFilterView = null;
		}
	}

	/**
	 * Collects the bubble's text, paints, text rectangle and pointer position for BubbleAsyncTask.
	 * Clearing the view's text afterwards means the next text filter starts empty and opens the
	 * edit dialog.
	 */
	public void applyText(View v) {
		Filter filter = mIv.getFilter();
		if (filter != null) {
			String text = mIv.getText();
			Paint textPaint = mIv.getTextPaint();
			
			Rect textPosition = mIv.getTextPosition();
			Paint bubblePaint = mIv.getBubblePaint();
			
			PointF pointerPosition = mIv.getPointerPosition();
			new BubbleAsyncTask(this, filter, text, textPaint, textPosition, bubblePaint, pointerPosition, imageBitmap).execute();
			mIv.setText(null);
			activeFilterPosition = -1;
			activeFilterView = null;
		}
	}

	/**
	 * Fetches an online filter's button image on a worker thread, using the cache under the scene_
	 * prefix, and sets it on the given ImageView.
	 */
	private class LoadBtnImgAsyncTask extends AsyncTask<Void, Void, Bitmap>
	{
		private Filter filter;
		private ImageView view;

		public LoadBtnImgAsyncTask(Filter f, ImageView v) {
			filter = f;
			view = v;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return Tools.getOnlineBitmapWithCache(
					mContext,
					"scene_",
					filter.imageUrl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				view.setImageBitmap(result);
				// Half alpha (128) marks a scene whose mask is not cached yet; full alpha (255)
				// marks one that is cached.
				if ((filter.filterMaskUrl != null) && (!Tools.isOnlineBitmapCached(mContext, "scene_", filter.filterMaskUrl))) {
					view.setAlpha(128);
				}
				else {
					view.setAlpha(255);					
				}
			}
			catch (Exception ignored) {
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Deletes the cached mask and rebuilds the list; the rebuilt item then fails the cache check,
	 * so it loses its delete action.
	 */
	private class SceneDeleteListener implements OnClickListener
	{
		private String url;		  
		public SceneDeleteListener(String u) {
			url = u;	
		}
		
		@Override
		public void onClick(View view) {
			Tools.deleteBitmapCached(MMSPreviewActivity.this.mContext, "scene_", url);
			updateFiltersList(false);
		}
	}
	
	/**
	 * A long press hides the delete button on every item and shows it only on this one. Returning
	 * true consumes the long press, so no click follows; false is returned when the item has no
	 * delete button.
	 */
	private class SceneDeletePrepareListener  implements OnLongClickListener
	{
		private View view;
		private String url;		  
		public SceneDeletePrepareListener(View v, String u) {
			view = v;
			url = u;
		}
				
		@Override
		public boolean onLongClick(View v) {
			LinearLayout filterPanel = (LinearLayout) findViewById(R.id.filter_panel_content);
			int filterPanelCnt = filterPanel.getChildCount();
			for (int i=0; i < filterPanelCnt; i++) {
				View btnDel = filterPanel.getChildAt(i).findViewById(R.id.btn_delete);
				if (btnDel != null) {
					btnDel.setVisibility(View.GONE);
				}
			}
			
			ImageView btn = (ImageView) view.findViewById(R.id.btn_delete);
			
			if (btn != null) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new SceneDeleteListener(url));	
				return true;
			}
			return false;
		}
	}
	
	// update scenes from server
	private class UpdateScenesListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			new Thread() {
				public void run() {
					SceneUpdater su = new SceneUpdater(MMSPreviewActivity.this.mContext);
					su.update();
					updateScenesHandler.sendEmptyMessage(1);
				}
			}.start();
		}
	}
	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch views. It rebuilds the filter list, which rereads SceneProvider for the scene
	 * category, and hides the load-scenes button.
	 */
	private Handler updateScenesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MMSPreviewActivity.this.updateFiltersList();
			findViewById(R.id.btn_load_scenes).setVisibility(View.GONE);
		}
	};
}
