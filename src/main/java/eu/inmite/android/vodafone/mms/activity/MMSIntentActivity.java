package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.MMSIntentItem;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.adapter.MMSIntentAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick the app that gets the picture. The result holds the app's name, package and
 * action in the bundle MMSIntentItem.MMSINTENT_BUNDLE.
 */
public class MMSIntentActivity extends Activity {

	/** extra with the title; without it the title is l_intent_dialog_title */
	public static final String MMS_INTENT_TITLE = "mms_intent_title";

	/** the actions by which an app takes a picture to send; the first one an app takes is used */
	private static final String[] SEND_ACTIONS = { Intent.ACTION_SEND, "android.intent.action.SEND_MSG" };

	private List<MMSIntentItem> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mms_intent_activity);

		String title = getIntent().getStringExtra(MMS_INTENT_TITLE);
		TextView titleView = (TextView) findViewById(R.id.intent_dialog_title);
		titleView.setText(title != null ? title : getString(R.string.l_intent_dialog_title));

		mItems = getIntentItems();
		ListView list = (ListView) findViewById(R.id.intent_list);
		list.setAdapter(new MMSIntentAdapter(this, mItems));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MMSIntentItem item = mItems.get(position);
				Bundle appBundle = new Bundle();
				appBundle.putString(MMSIntentItem.MMSINTENT_BUNDLE_APPNAME, item.applicationName);
				appBundle.putString(MMSIntentItem.MMSINTENT_BUNDLE_PKGNAME, item.pkgName);
				appBundle.putString(MMSIntentItem.MMSINTENT_BUNDLE_INTENTNAME, item.intentName);
				Intent result = new Intent();
				result.putExtra(MMSIntentItem.MMSINTENT_BUNDLE, appBundle);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * @return the apps that take a PNG picture by one of SEND_ACTIONS, one item an app
	 */
	private List<MMSIntentItem> getIntentItems() {
		PackageManager pm = getPackageManager();
		List<MMSIntentItem> items = new ArrayList<MMSIntentItem>();
		Set<String> packages = new HashSet<String>();
		for (String action : SEND_ACTIONS) {
			Intent intent = new Intent(action);
			intent.setType("image/png");
			for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				if (packages.add(ri.activityInfo.packageName)) {
					MMSIntentItem item = new MMSIntentItem();
					item.applicationName = ri.loadLabel(pm).toString();
					item.pkgName = ri.activityInfo.packageName;
					item.intentName = action;
					item.icon = ri.loadIcon(pm);
					items.add(item);
				}
			}
		}
		return items;
	}
}
