/*
 * Shows the images the user has added as a grid of rows with mms_type 2 and lets them add, preview
 * and delete them. A new picture comes from the camera or the phone gallery, is recorded in the
 * provider, and is then cropped before it is opened in the preview screen. The grid switches
 * between a select mode and a delete mode through setMode, which swaps the bottom panels and the
 * item listeners, while mmsToDelete collects the ids marked for deletion. At most once every five
 * minutes a background campaign check runs, and a new campaign may raise a dialog.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.lib.general.async.TaskListener;
import eu.inmite.android.vodafone.mms.GalleryItemTag;
import eu.inmite.android.vodafone.mms.MMSType;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.adapter.MMSGalleryCursorAdapter;
import eu.inmite.android.vodafone.mms.network.CampaignChecker;
import eu.inmite.android.vodafone.mms.network.CampaignInfoUpdater;
import eu.inmite.android.vodafone.mms.provider.MMSCursorWrapper;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.receiver.ExternalStorageReceiver;
import eu.inmite.android.vodafone.mms.tools.Tools;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MyMMSGalleryActivity extends Activity {

	public static void callActivity(Context context, boolean backToTop) {
		Intent intent = new Intent(context, MyMMSGalleryActivity.class);
		if (backToTop) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		context.startActivity(intent);
	}

    /**
     * Static, so the mode outlives this instance; onStart passes it to setMode, which restores the
     * matching panels and listeners when the activity is created again.
     */
    public static int currentGalleryMode = MyMMSGalleryActivity.GALLERY_MODE_SELECT;

	/**
	 * Static cache of bitmaps keyed by image URI; clearBitmaps recycles every entry and empties it
	 * on stop, destroy and low memory.
	 */
	public static HashMap<Uri, Bitmap> gridBitmaps = new HashMap<Uri, Bitmap>();

    private CampaignChecker mCampaignChecker;
	private TaskListener<Void, CampaignInfoUpdater.CampaignInfo> campaignCheckerListener;

	private MyMMSGalleryActivity mContext;

	/** ids of items marked for deletion */
	private Set<Long> mmsToDelete = new HashSet<Long>();
	// real number of columns
	private int columns;

	private static final int ACTIVITY_CAMERA = 1;
	private static final int ACTIVITY_GALLERY = 2;
	private static final int ACTVITY_IMAGE_CROP = 3;

	AdapterView.OnItemClickListener galleryOnClickListenerSelect = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Each grid item keeps its GalleryItemTag on the tagger view under the key
			// R.id.mms_gridview. A user-created item opens only if its bitmap still exists; items
			// of any other type open directly.
			GalleryItemTag galleryItemTag = (GalleryItemTag)view.findViewById(R.id.tagger).getTag(R.id.mms_gridview);
			if (galleryItemTag.mmsType == MMSType.MMS_TYPE_USER) {
				if (Tools.existBitmap(MyMMSGalleryActivity.this, galleryItemTag.imageUri))
					viewMmsImage(id);
			}
			else
				viewMmsImage(id);

		}
	};

	AdapterView.OnItemClickListener galleryOnClickListenerDelete = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only rows with a positive id can be toggled; the new state is the opposite of
			// whether the id is already marked.
			if (id > 0)
				toggleGalleryItemDelete(view, position, id, !mmsToDelete.contains(id));
		}
	};

	AdapterView.OnItemLongClickListener galleryOnLongClickListenerSelect = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Switching mode first runs initDelete, which resets the markers on the visible items;
			// only then is the pressed item marked, so one long press both enters delete mode and
			// selects that item.
			setMode(MyMMSGalleryActivity.GALLERY_MODE_DELETE);
			if (id > 0)
				toggleGalleryItemDelete(view, position, id, !mmsToDelete.contains(id));
			return true;
		}
	};

	private Uri imageUri = null;
	private Uri lastAddedImageUri;

	private MMSCursorWrapper cWrapper;

	private MMSGalleryCursorAdapter myMMSCursorAdapter;

	private String newOnlineGalleryMessage = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mContext = this;
        setContentView(R.layout.mms_gallery);

		ExternalStorageReceiver.updateExternalStorageState();

		if (savedInstanceState != null) {
			// Missing keys come back as null, which matches the saved state, since
			// onSaveInstanceState stores only non-null values.
			imageUri = savedInstanceState.getParcelable(SAVE_IMAGEURI);
			newOnlineGalleryMessage = savedInstanceState.getString(SAVE_NEW_ONLINE_GALLERY_MESSAGE);
			lastAddedImageUri = savedInstanceState.getParcelable(SAVE_IMAGEURI_LAST);
		}

		setupViews();
		setupCampaignChecker();

		Tools.clearTemporaryImages(this);
    }

    /**
     * Setup campaign checker - check for available new campaign
     */
    private void setupCampaignChecker() {
		// A non-null value is a checker still running when the old instance was torn down. A new
		// listener is bound to it so that its result reaches this activity and not the old one.
		if (getLastNonConfigurationInstance() != null) {
			mCampaignChecker = (CampaignChecker) getLastNonConfigurationInstance();
			setupCampaignCheckerListenere();
			mCampaignChecker.bindListener(campaignCheckerListener);
		} else {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);

			// A default of 0 means a check that never ran is always due.
			long lastCheck = pref.getLong("campaign_lastCheck", 0);
			// Logs how many milliseconds have passed beyond the 300000 ms (five-minute) threshold;
			// a negative value means no check yet.
			Log.d("inmite-vf-mms", "MyMMSGalleryActivity: check " + (System.currentTimeMillis() - (lastCheck +  300000L)));
            if (System.currentTimeMillis() >  lastCheck + 300000L) {
				Log.d("inmite-vf-mms", "MyMMSGalleryActivity: check for new campaign");
				setupCampaignCheckerListenere();
                mCampaignChecker = new CampaignChecker(campaignCheckerListener);
                mCampaignChecker.execute(getApplicationContext());
				// store time of this check
                pref.edit().putLong("campaign_lastCheck", System.currentTimeMillis()).commit();
			}
		}
    }

    @Override
	protected void onDestroy() {
		clearBitmaps();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		clearBitmaps();
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		clearBitmaps();
		super.onLowMemory();
	}

	/**
	 * Every cached bitmap is recycled before the map is cleared, so nothing is left referencing
	 * recycled bitmaps.
	 */
	private void clearBitmaps() {
		Iterator<Uri> it = gridBitmaps.keySet().iterator();
		while (it.hasNext()) {
			Bitmap bm = gridBitmaps.get(it.next());
			bm.recycle();
		}
		System.gc();
		gridBitmaps.clear();
	}

    /**
     * Restore gallery mode and start new session in flurry
     */
    @Override
    protected void onStart() {

        // Runs before super.onStart. In select mode setMode also calls cancelDelete, so marks from
        // an earlier session are dropped.
        setMode(MyMMSGalleryActivity.currentGalleryMode);

        super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("name", "mms-gallery");
		FlurryAgent.onEvent("new-screen", flurryEventParams);
		FlurryAgent.onPageView();

    }

    @Override
	protected void onResume() {
    	updateExternalStorageState();
		// Delete mode can be entered only while the adapter has at least one row.
		findViewById(R.id.mms_galery_delete).setEnabled(!myMMSCursorAdapter.isEmpty());
		super.onResume();
	}

    /**
	 * Handle the state of the external storage.
	 */
	void handleExternalStorageState(boolean available, boolean writeable) {
		// Only the writeable flag decides here; without writeable storage the user gets a toast
		// and the activity closes.
		if (!writeable) {
			String app_name = getString(R.string.app_name);
			String msg = getString(R.string.msg_no_external_storage, app_name);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	void updateExternalStorageState() {
		ExternalStorageReceiver.updateExternalStorageState();
		handleExternalStorageState(ExternalStorageReceiver.mExternalStorageAvailable, ExternalStorageReceiver.mExternalStorageWriteable);
	}

	/**
	 * @param id dialog id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// A plain untitled dialog is made first; the campaign case replaces it with an
		// AlertDialog, and unknown ids are passed to the superclass.
		Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		switch (id) {
			case DIALOG_ADD_MMS_ACTION:
				dialog.setContentView(R.layout.add_mms_action_dialog);

				Button cancelBut = (Button)dialog.findViewById(R.id.btn_cancel_action_dailog);
				cancelBut.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dismissDialog(DIALOG_ADD_MMS_ACTION);
					}
				});

				Button addMmsGalery = (Button)dialog.findViewById(R.id.btn_add_mms_galery);
				addMmsGalery.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The picker is started before the dialog is dismissed; its result comes
						// back later through onActivityResult with ACTIVITY_GALLERY.
						pickFromGallery();
						dismissDialog(DIALOG_ADD_MMS_ACTION);
					}
				});

				Button addMmsOnline = (Button)dialog.findViewById(R.id.btn_add_mms_online);
				addMmsOnline.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						OnlineMMSGalleryActivity.callActivity(MyMMSGalleryActivity.this);
						dismissDialog(DIALOG_ADD_MMS_ACTION);
					}
				});

				break;

			case DIALOG_NEW_CAMPAIGN:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The message joins the campaign text, set by the checker listener before
				// showDialog, with a fixed prompt; it is saved in onSaveInstanceState so a
				// recreated dialog can rebuild it.
				builder.setTitle(R.string.msg_new_mms_gallery_title)
						.setMessage(newOnlineGalleryMessage + "\n\n" + getString(R.string.msg_new_mms_gallery))
						.setCancelable(true)
						.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								OnlineMMSGalleryActivity.callActivity(MyMMSGalleryActivity.this);
							}
						})
						.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private void pickFromCamera() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "image.png");
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

		// The empty MediaStore row gives the camera a URI to write the full-size picture to. It is
		// kept in a field and saved with the instance state because this activity may be recreated
		// while the camera is open.
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, ACTIVITY_CAMERA);
    }
    
    /**
     * Is capture image from camera provided by system application
     *
     * @return boolean
     */
    public boolean isCameraAvailable() {
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The camera counts as available when at least one activity resolves ACTION_IMAGE_CAPTURE;
        // otherwise setupViews hides the camera button.
        return list.size() > 0;
    }
    
	private void pickFromGallery() {
		Intent imgint = new Intent();  
		imgint.setType("image/*");
		imgint.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(imgint, getString(R.string.app_name)), ACTIVITY_GALLERY);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    switch(requestCode) { 
	    case ACTIVITY_CAMERA:
	        if (resultCode == RESULT_OK){ 
	        	// The camera returns no URI of its own; the picture is in imageUri, set by
	        	// pickFromCamera or restored in onCreate.
	        	addPicture(imageUri, "camera");
	        }
	        break;
	    case ACTIVITY_GALLERY:
	    	if (resultCode == RESULT_OK){
			    Uri selectedImage = intent.getData();
			    // A gallery result without a data URI is ignored.
			    if (selectedImage != null)
			    	addPicture(selectedImage, "phone-gallery");
	    	}
	    	break;
	    case ACTVITY_IMAGE_CROP:
	    	if (resultCode == RESULT_OK){
				// After a successful crop the thumbnail is made again from the cropped image. The
				// preview of the new row opens whether or not the crop succeeded.
				Tools.getThumbnailUriNoResolver(this, intent.getData(), null);
	    	}
	    	viewMmsImage(lastAddedImageUri);
	    	break;
	    }
		
	}
	
	static final private int MENU_ABOUT = Menu.FIRST;
	static final private int MENU_PREFERENCES = Menu.FIRST + 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ABOUT, 1, getString(R.string.menu_about)).setIcon(R.drawable.menu_about);
		menu.add(Menu.NONE, MENU_PREFERENCES, 2, getString(R.string.menu_preferences)).setIcon(R.drawable.menu_preferences);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		
		case MENU_ABOUT:
			Intent intent = new Intent(this, About.class);  
			startActivity(intent);
		    return true;
		    
		case MENU_PREFERENCES:
			Intent prefIntent = new Intent(this, MMSPreferencesActivity.class);	 
			startActivity(prefIntent);
		    return true;
			
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
    
	private static final int DIALOG_ADD_MMS_ACTION = 1;

	/** dialog announcing a new online campaign */
	private static final int DIALOG_NEW_CAMPAIGN = 2;
	private static final String SAVE_IMAGEURI = "save_image_uri";
	private static final String SAVE_IMAGEURI_LAST = "save_image_uri_last";
	private static final String SAVE_NEW_ONLINE_GALLERY_MESSAGE = "newGalleryMessage";

	private void addPicture(Uri imageUri, String flurryAddType) {
		
		if (imageUri != null) {
			ContentValues values = new ContentValues();
			
			String imageUriStr = imageUri.toString();
			String imageFileName = imageUriStr.substring(imageUriStr.lastIndexOf("/") + 1);
			
			// get name
			String imageFileNameImage = null;
			if (imageFileName.lastIndexOf(".") > -1)
				imageFileNameImage = imageFileName.substring(0, imageFileName.lastIndexOf("."));
			else
				imageFileNameImage = System.currentTimeMillis() + ".png";

			// Both URIs are derived from the same base name; the image URI is also the crop output
			// written further down.
			Uri imgUriThumbnail = Tools.getThumbnailUri(this, imageUri, imageFileNameImage);
			Uri imgUriImage  = Tools.getImageExternalStorageUri(this, imageUri, imageFileNameImage);
			
			values.put("name", "");
			values.put("created_date", new Date().getTime());
			// Type 2 marks user pictures; it matches the mms_type=2 query in setupViews and the
			// mmsType extra in viewMmsImage.
			values.put("mms_type", 2);
			values.put("mms_image_uri", imgUriImage.toString());
			values.put("mms_thumbnail_uri", imgUriThumbnail.toString());
	
			// The new row's URI is kept so the preview can open it once the crop returns.
			lastAddedImageUri = getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);

			HashMap<String, String> flurryEventParams = new HashMap<String, String>();
			flurryEventParams.put("source", flurryAddType);
			FlurryAgent.onEvent("image-added", flurryEventParams);

			// crop image
			Intent intent = new Intent(this, CropImage.class);
			// The crop scales the source picture to 640 by 640 PNG and writes it to imgUriImage,
			// the same file the new row already references.
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", 640);
			intent.putExtra("outputY", 640);
			intent.putExtra("scale", true);
			intent.putExtra("sourceUri", imageUri);
			intent.putExtra("output", imgUriImage);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

			startActivityForResult(intent, ACTVITY_IMAGE_CROP);
		}

	}
	
	/**
	 * Setup all views of Activity and functionality of this buttons, texviews
	 * etc.
	 */
	private void setupViews() {

		ImageButton pickFromCamera = (ImageButton) findViewById(R.id.pick_from_camera);

		if (isCameraAvailable()) {
			pickFromCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFromCamera();
                }
            });
		} else {
			pickFromCamera.setVisibility(View.GONE);
		}

		ImageButton pickFromGallery = (ImageButton) findViewById(R.id.pick_from_gallery);
		pickFromGallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ADD_MMS_ACTION);
			}
		});


		Button doDelete = (Button) findViewById(R.id.btn_do_delete);
		doDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteMarkedMMS();
				setMode(MyMMSGalleryActivity.GALLERY_MODE_SELECT);
			}
		});
		// Enabled here, but initDelete disables it again each time delete mode starts, until an
		// item is marked.
		doDelete.setEnabled(true);

		Button cancel = (Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMode(MyMMSGalleryActivity.GALLERY_MODE_SELECT);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 100 dp converted to pixels. For example, density 1.5 gives itemW 150, and a width of 480
		// px gives 480 / 150 = 3 columns, the remainder dropped by integer division.
		int itemW = (int) (100 * metrics.density);
		columns = metrics.widthPixels / itemW;

		// Selects only user pictures; managedQuery lets the activity manage the cursor's
		// lifecycle.
		Cursor cursor = managedQuery(MMSProvider.Mms.CONTENT_URI, new String[] {}, "mms_type=2", null, null);
		cWrapper = new MMSCursorWrapper(cursor, this);

		GridView gridview = (GridView) findViewById(R.id.mms_gridview);
		gridview.setEmptyView(findViewById(R.id.mms_gridview_empty));

		myMMSCursorAdapter = new MMSGalleryCursorAdapter(this, cWrapper, columns, getAssets());
		gridview.setAdapter(myMMSCursorAdapter);

        gridview.setNumColumns(columns);

		Button openOnlineGallery = (Button) findViewById(R.id.btn_mms_online_galery_open);
		openOnlineGallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineMMSGalleryActivity.callActivity(mContext);
			}
		});

		// Sets the listeners that fit the stored mode; onStart's setMode applies them again along
		// with the panels.
		if (currentGalleryMode == MyMMSGalleryActivity.GALLERY_MODE_SELECT) {
			gridview.setOnItemClickListener(galleryOnClickListenerSelect);
			gridview.setOnItemLongClickListener(galleryOnLongClickListenerSelect);
		}
		else {
			gridview.setOnItemClickListener(galleryOnClickListenerDelete);
			gridview.setOnItemLongClickListener(null);
		}

		final ImageButton deleteButton = (ImageButton) findViewById(R.id.mms_galery_delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setMode(MyMMSGalleryActivity.GALLERY_MODE_DELETE);
			}
		});
		deleteButton.setEnabled(!myMMSCursorAdapter.isEmpty());
	}
	
	private void toggleGalleryItemDelete(View v, int position, long id, boolean mark) {

		ImageView markImg = (ImageView) v.findViewById(R.id.item_delete_image);
		FrameLayout layout = (FrameLayout) v.findViewById(R.id.item_layout_inner);

		// Marking adds the id and shows the active marker and delete background; unmarking
		// reverses both.
		if (mark) {
			mmsToDelete.add(id);
			markImg.setImageResource(R.drawable.btn_close_active);
			layout.setBackgroundResource(R.drawable.btn_gallery_photo_delete);
		} else {
			mmsToDelete.remove(id);
			markImg.setImageResource(R.drawable.btn_close_normal);
			layout.setBackgroundResource(R.drawable.btn_gallery_photo);
		}

		Button b = (Button) findViewById(R.id.btn_do_delete);
		// The confirm button follows the set size. Marking ids 5 and 7 enables it, and unmarking
		// both disables it.
		b.setEnabled(mmsToDelete.size() > 0);
	}
    
	private void initDelete() {
		GridView gridview = (GridView) findViewById(R.id.mms_gridview);
		// Only the item views currently attached to the grid are updated.
		int count = gridview.getChildCount();

		for (int i = 0; i < count; i++) {
			View v = gridview.getChildAt(i);
			View tagger = v.findViewById(R.id.tagger);
			ImageView markImg = (ImageView) v.findViewById(R.id.item_delete_image);
			FrameLayout layout = (FrameLayout) v.findViewById(R.id.item_layout_inner);

			GalleryItemTag galleryItemTag = (GalleryItemTag)tagger.getTag(R.id.mms_gridview);

			// Every visible item shows its marker, but only user-type items have their icon and
			// background reset to the unmarked look.
			markImg.setVisibility(View.VISIBLE);
			if (galleryItemTag.mmsType == MMSType.MMS_TYPE_USER) {
				markImg.setImageResource(R.drawable.btn_close_normal);
				layout.setBackgroundResource(R.drawable.btn_gallery_photo);
			}
		}

		Button b = (Button) findViewById(R.id.btn_do_delete);
		b.setEnabled(false);
	}

	private void cancelDelete() {
		// Clearing the set here lets each return to select mode, whether from cancel or after
		// deleting, start with no marks.
		mmsToDelete.clear();

		GridView gridview = (GridView) findViewById(R.id.mms_gridview);
		int count = gridview.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = gridview.getChildAt(i);
			ImageView markImg = (ImageView) v.findViewById(R.id.item_delete_image);
			FrameLayout layout = (FrameLayout) v.findViewById(R.id.item_layout_inner);

			markImg.setVisibility(View.INVISIBLE);
			layout.setBackgroundResource(R.drawable.btn_gallery_photo);
		}

		Button b = (Button) findViewById(R.id.btn_do_delete);
		b.setEnabled(false);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	if (imageUri != null)
    		outState.putParcelable(SAVE_IMAGEURI, imageUri);
    	if (lastAddedImageUri != null)
    		outState.putParcelable(SAVE_IMAGEURI_LAST, lastAddedImageUri);
		// Saved so the campaign dialog can still show its text after recreation.
		if (newOnlineGalleryMessage != null)
			outState.putString(SAVE_NEW_ONLINE_GALLERY_MESSAGE, newOnlineGalleryMessage);
    	super.onSaveInstanceState(outState);
    }

    public static final int GALLERY_MODE_SELECT = 1;
    public static final int GALLERY_MODE_DELETE = 2;

    private void viewMmsImage(long mmsId) {
		// Builds the row URI by appending the id, e.g. id 12 gives CONTENT_URI followed by /12.
		Uri mmsUri = Uri.withAppendedPath(MMSProvider.Mms.CONTENT_URI, String.valueOf(mmsId));
		viewMmsImage(mmsUri);
	}

	private void viewMmsImage(Uri mmsUri) {
		Intent intent = new Intent(this, MMSPreviewActivity.class);
		intent.putExtra("mmsType", 2);
		intent.putExtra("mmsImageUri", mmsUri.toString());
		Log.w("image", mmsUri.toString());
		startActivity(intent);
	}

	private void setMode(int mode) {
    	
    	// The storage check runs first and may finish the activity before the mode changes.
    	updateExternalStorageState();
    	// Stored in the static field so the mode survives recreation through onStart.
    	currentGalleryMode = mode;
    	
		LinearLayout bottomPanelDelete = (LinearLayout)findViewById(R.id.panel_bottom_delete);
		FrameLayout bottomPanelSelect = (FrameLayout)findViewById(R.id.panel_bottom_select);
		GridView gridview = (GridView) findViewById(R.id.mms_gridview);
		
		switch (mode) {
		case MyMMSGalleryActivity.GALLERY_MODE_SELECT:

			// The delete panel is made INVISIBLE, not GONE, so it still takes up its space in the
			// layout.
			bottomPanelDelete.setVisibility(View.INVISIBLE);
			bottomPanelSelect.setVisibility(View.VISIBLE);
			gridview.setOnItemClickListener(galleryOnClickListenerSelect);
			gridview.setOnItemLongClickListener(galleryOnLongClickListenerSelect);

			cancelDelete();
			break;

		case MyMMSGalleryActivity.GALLERY_MODE_DELETE:
			bottomPanelDelete.setVisibility(View.VISIBLE);
			bottomPanelSelect.setVisibility(View.INVISIBLE);
			gridview.setOnItemClickListener(galleryOnClickListenerDelete);
			gridview.setOnItemLongClickListener(null);

			initDelete();
			break;
		}
	}

	private void deleteMarkedMMS() {

		// For each marked id the row is read for its two file URIs, the row is deleted, and then
		// both files are deleted.
		Iterator<Long> it = mmsToDelete.iterator();
		int deleteCount = 0;
		
		while (it.hasNext()) {
			long id = it.next();

			Uri mmsUri = Uri.withAppendedPath(MMSProvider.Mms.CONTENT_URI, String.valueOf(id));
			Cursor cursor = getContentResolver().query(mmsUri, new String[] {}, null, null, null);

			Uri imageUri = null;
			Uri thumbnailUri = null;
			// If the row is not found, both URIs stay null and are still passed to
			// Tools.deleteFile.
			if (cursor.moveToFirst()) {
				imageUri = Uri.parse(cursor.getString(cursor.getColumnIndex("mms_image_uri")));
				thumbnailUri = Uri.parse(cursor.getString(cursor.getColumnIndex("mms_thumbnail_uri")));
			}
			cursor.close();

			getContentResolver().delete(mmsUri, null, null);

			Tools.deleteFile(imageUri);
			Tools.deleteFile(thumbnailUri);

			// Counts each marked id processed, not confirmed deletions; three marked ids give a
			// toast saying 3.
			deleteCount++;
		}
		
		String msg = getString(R.string.msg_mms_deleted, deleteCount);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		if (deleteCount > 0)
			FlurryAgent.onEvent("image-deleted");

		// The deleted rows are subtracted from the adapter count. For example, 4 rows with 4
		// deleted leaves 0, so delete mode is disabled. The set itself is cleared afterwards by
		// setMode(GALLERY_MODE_SELECT) in the click handler.
		findViewById(R.id.mms_galery_delete).setEnabled(myMMSCursorAdapter.getCount() - deleteCount > 0);
	}



	@Override
	public Object onRetainNonConfigurationInstance() {
		// A checker is handed to the next instance only while it is running, so a finished task is
		// never bound again.
		if (mCampaignChecker != null && mCampaignChecker.isRunning()) {
			return mCampaignChecker;
		} else {
			return null;
		}
	}


	private void setupCampaignCheckerListenere() {
		campaignCheckerListener = new TaskListener<Void, CampaignInfoUpdater.CampaignInfo>() {
			@Override
			public void onPostExecute(CampaignInfoUpdater.CampaignInfo result) {

				// The dialog appears only for a new campaign and only when the user has at least
				// one picture. An active campaign supplies its own message; otherwise a default
				// string is used.
				if (result.isNew()) {
					if (!myMMSCursorAdapter.isEmpty()) {

						if (result.isActive()) {
							newOnlineGalleryMessage = result.getMessage();
						} else {
							newOnlineGalleryMessage = getString(R.string.msg_default_campaign_message);
						}

						showDialog(DIALOG_NEW_CAMPAIGN);
					}
				}
			}
		};
	}
}
