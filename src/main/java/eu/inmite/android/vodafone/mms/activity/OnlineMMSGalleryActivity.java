/*
 * Shows the type 1 MMS images held in MMSProvider. They appear first as a list of categories;
 * tapping a category shows a grid of its images, and tapping an image opens it in
 * MMSPreviewActivity and closes this screen. setCursorAdapter switches between the two views
 * according to displayType and displayCategory, replacing cWrapper and myMMSCursorAdapter each
 * time. refreshGallery runs a CampaignChecker to fetch content and, when it finishes, updates the
 * status text, reload button and adapter. A running checker is handed across configuration changes
 * by onRetainNonConfigurationInstance and rebound to a new listener.
 */
package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.lib.general.async.TaskListener;
import eu.inmite.android.vodafone.mms.GalleryItemTag;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.adapter.MMSGalleryCatCursorAdapter;
import eu.inmite.android.vodafone.mms.adapter.MMSGalleryCursorAdapter;
import eu.inmite.android.vodafone.mms.network.CampaignChecker;
import eu.inmite.android.vodafone.mms.network.CampaignInfoUpdater;
import eu.inmite.android.vodafone.mms.provider.MMSCursorWrapper;
import eu.inmite.android.vodafone.mms.provider.MMSProvider;

import java.util.HashMap;

/**
 * This is an minimal look of whole gallery
 */
public class OnlineMMSGalleryActivity extends Activity {

    private static final int MENU_ABOUT = 1;
    private static final int MENU_PREFERENCES = 2;
    private static final int MENU_RELOAD = 3;

    /**
     * Display modes. An item click moves from categories to photos, and Back moves from photos to
     * categories.
     */
    private static final int TYPE_CATEGORIES = 1;
    private static final int TYPE_PHOTOS = 2;

    private OnlineMMSGalleryActivity mContext;
    private MMSCursorWrapper cWrapper;
    private MMSGalleryCursorAdapter myMMSCursorAdapter;
    /**
     * The category picked in the list, used to filter the photo query. When null, the grid shows
     * every type 1 image.
     */
    private String displayCategory;
    private int displayType = TYPE_CATEGORIES;
    /**
     * Computed once in setupViews from the screen width.
     */
    private int columns;
    private GridView gridView;

    private TextView connectionErrorMessage;
    /**
     * Replaced on each refresh; the checker reports its result to it.
     */
    private TaskListener<Void, CampaignInfoUpdater.CampaignInfo> listener;
    private Button reloadButton;
    private CampaignChecker mCampaignChecker;
	private ListView listView;
    
    public static void callActivity(Context context){
    	Intent intent = new Intent(context, OnlineMMSGalleryActivity.class);
		context.startActivity(intent);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_gallery_online);
        
        mContext = this;
        setupViews();
    }
    
    /**
	 * flurry onStart
	 */
	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		final HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		flurryEventParams.put("name", "vf-gallery");
		FlurryAgent.onEvent("new-screen", flurryEventParams);
		FlurryAgent.onPageView();
	}

	/**
	 * flurry onStop
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, MENU_ABOUT, 1, 
                getString(R.string.menu_about)).setIcon(R.drawable.menu_about);
    	menu.add(Menu.NONE, MENU_RELOAD, 2, 
                getString(R.string.menu_reload)).setIcon(R.drawable.ic_menu_refresh);
    	menu.add(Menu.NONE, MENU_PREFERENCES, 3,
                getString(R.string.menu_preferences)).setIcon(R.drawable.menu_preferences);
        return true;
    }
    
    /**
     * Handled items return true. Anything else goes to the superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
	        case MENU_PREFERENCES: {
	            Intent prefIntent = new Intent(this, MMSPreferencesActivity.class);
	            startActivity(prefIntent);
	            break;
	        }
            case MENU_ABOUT:{
            	Intent i = new Intent(this, About.class);
            	startActivity(i);
            	break;
            }
            case MENU_RELOAD:{
            	// Like the button, which stays disabled while a check runs.
            	if (reloadButton.isEnabled()) {
            		refreshGallery();
            	}
            	break;
            }
	        default:
	            return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }
    
    private void setupViews() {
    	
    	ImageView logo = (ImageView) findViewById(R.id.mms_vodafone_logo);
    	
    	logo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MyMMSGalleryActivity.callActivity(mContext, true);
			}
		});
    	// Each cell is 100 dp wide, and integer division gives how many fit across. For example,
    	// 480 px wide at density 1.5 gives itemW 150 and 3 columns.
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int itemW = (int) (100 * metrics.density);
        columns = metrics.widthPixels / itemW;
    	// Must run before the isEmpty check below, which reads the adapter it creates. The error
    	// text and reload button must be found before refreshGallery, which uses them.
    	setCursorAdapter();
    	connectionErrorMessage = (TextView) findViewById(R.id.info_connection_error);
    	reloadButton = (Button) findViewById(R.id.btn_reoad);
    	reloadButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				refreshGallery();
			}
		});
    	
		// A network check starts on its own only when nothing is stored locally. Otherwise it runs
		// only from the reload button or the menu, or goes on when the previous screen's check is
		// still running.
		if (myMMSCursorAdapter.isEmpty() || getLastNonConfigurationInstance() instanceof CampaignChecker) {
			refreshGallery();
		}
	}
    
    public void refreshGallery() {
    	Log.i("inmite-vf-mms", "OnlineGallery refresh called");
		listener = new TaskListener<Void, CampaignInfoUpdater.CampaignInfo>() {
			// There are three outcomes: failed, available, or neither. In every case the reload
			// button is enabled and shown again at the end.
			public void onPostExecute(CampaignInfoUpdater.CampaignInfo result) {
				if (result.isFailed()) {
					if (!myMMSCursorAdapter.isEmpty()) { // toast if there is something in adapter
						Toast.makeText(mContext, R.string.msg_update_failed, Toast.LENGTH_LONG).show();
					}
					// Set even when the list is empty, where it is the only sign of the failure.
					connectionErrorMessage.setText(R.string.l_connection_error);
                    FlurryAgent.onError("err-gallery-refresh", "Gallery update failed", "");
				} else if (result.isAvailable()) {
					myMMSCursorAdapter.notifyDataSetChanged();
					connectionErrorMessage.setText("");
					
					// New content was available but was not new, so the user is told nothing
					// changed.
					if (!result.isNew()) {
						Toast.makeText(mContext, R.string.msg_update_nonews, Toast.LENGTH_LONG).show();
					}
				} else {
					connectionErrorMessage.setText("");
				}
				reloadButton.setEnabled(true);
				reloadButton.setVisibility(View.VISIBLE);
				Log.i("inmite-vf-mms", "OnlineGallery refresh finished");
			}
		};
		// Disabling the button stops its click handler, and the menu's enabled check blocks a
		// second checker while this one runs.
		reloadButton.setEnabled(false);
		connectionErrorMessage.setText(R.string.l_gallery_loading);
		
		// A checker retained from the previous instance keeps running. Binding the new listener
		// sends its result to this screen's views, and the button stays hidden until it finishes.
		if (getLastNonConfigurationInstance() != null && 
				getLastNonConfigurationInstance() instanceof CampaignChecker) {
			mCampaignChecker = (CampaignChecker) this.getLastNonConfigurationInstance();
			mCampaignChecker.bindListener(listener);
			reloadButton.setVisibility(View.INVISIBLE);
			Log.i("inmite-vf-mms", "OnlineGallery refresh is already running bind listener to it");
		} else {
			mCampaignChecker = new CampaignChecker(listener);
			mCampaignChecker.execute(getApplicationContext());
			Log.i("inmite-vf-mms", "OnlineGallery refresh started");
		}
	}
    
    /**
     * Hands on the checker only while it runs. A finished one is dropped, so the next instance
     * starts a check by itself only if its adapter is empty.
     */
    public Object onRetainNonConfigurationInstance() {
        if (mCampaignChecker != null && mCampaignChecker.isRunning()) {
        	return mCampaignChecker; 
        } else {
        	return null;
        }
    }

    AdapterView.OnItemClickListener galleryOnClickListenerSelect = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        	// The tag on the "tagger" view carries the category in list mode and the image URI in
        	// grid mode.
        	GalleryItemTag git = (GalleryItemTag)v.findViewById(R.id.tagger).getTag(R.id.mms_gridview);
        	if (displayType == TYPE_CATEGORIES) {
        		displayType = TYPE_PHOTOS;
        		displayCategory = git.category;
        		setCursorAdapter();
        	} else {
        		final HashMap<String, String> flurryEventParams = new HashMap<String, String>();
    			flurryEventParams.put("source", "vf-gallery");
    			FlurryAgent.onEvent("image-added", flurryEventParams);

        		viewMmsImage(git.imageUri);
        		// Closing this screen after starting the preview means Back from the preview does
        		// not return to this gallery.
        		finish();
        	}
        }
    };
    
    
    private void viewMmsImage(Uri uri){
    	Intent i = new Intent(this, MMSPreviewActivity.class);
    	// The preview receives type 1 and the URI as a string.
    	i.putExtra("mmsType", 1);
    	i.putExtra("mmsImageUri", uri.toString());
    	startActivity(i);
    }
    
    @Override
    protected void onDestroy() {
		// Releases the adapter that is current at this point.
		myMMSCursorAdapter.destroy();
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// In the grid, Back returns to the category list instead of leaving. displayCategory is
		// kept until the next category tap overwrites it.
		if (displayType == TYPE_PHOTOS) {
			displayType = TYPE_CATEGORIES;
			setCursorAdapter();
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Each call builds a fresh managed cursor and adapter for the current mode. Each view is found
     * once and kept, and the other view is hidden.
     */
    protected void setCursorAdapter() {
    	if (displayType == TYPE_CATEGORIES) {
    		// categories
    		Cursor c = managedQuery(
    				MMSProvider.Mms.CONTENT_URI, 
            		new String[] {}, 
                    "mms_type=1) group by (category",
                    null, 
                    "category_date desc, category asc, _id desc");
    		cWrapper = new MMSCursorWrapper(c,this); 
            myMMSCursorAdapter = new MMSGalleryCatCursorAdapter(this, cWrapper, columns, getAssets());
            
            if(gridView != null) {
            	gridView.setVisibility(View.GONE);
            }
            
            if(listView == null){
            	listView = (ListView) findViewById(R.id.mms_listview);
            	listView.setEmptyView(findViewById(R.id.mms_item_empty));
            }
            listView.setAdapter(myMMSCursorAdapter);
            listView.setOnItemClickListener(galleryOnClickListenerSelect);
            listView.setVisibility(View.VISIBLE);
            
            
    	} else {
    		String queryWhere; 
    		if (displayCategory != null) {
    			// double any quotes so the category stays a single literal
    			queryWhere = "mms_type = 1 and category = \"" + displayCategory.replace("\"", "\"\"") + "\"";
    		} else {
    			queryWhere = "mms_type = 1";
    		}
            // Images are listed in ascending id order.
            Cursor c = managedQuery(
            		MMSProvider.Mms.CONTENT_URI, 
            		new String[] {}, 
                    queryWhere,
                    null, 
                    "_id asc");
            cWrapper = new MMSCursorWrapper(c,this); 
            myMMSCursorAdapter = new MMSGalleryCursorAdapter(this, cWrapper, columns, getAssets());
            
            if (listView != null) {
            	listView.setVisibility(View.GONE);
            }
            if(gridView == null){
            	gridView = (GridView) findViewById(R.id.mms_gridview);
    	        // The column count is set once, when the grid is first found.
    	        gridView.setNumColumns(columns);
            	gridView.setEmptyView(findViewById(R.id.mms_gridview_empty));
            }
            gridView.setAdapter(myMMSCursorAdapter);
            gridView.setOnItemClickListener(galleryOnClickListenerSelect);
            gridView.setVisibility(View.VISIBLE);
    	}
    }
   
}
