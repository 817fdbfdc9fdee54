/*
 * Background task that fetches the campaign info. When the info names a campaign whose start time
 * differs from the one stored in default shared preferences, it downloads that campaign's entries,
 * flags the info as new and stores the new start time. The info is returned in every case,
 * including after a failed fetch.
 */
package eu.inmite.android.vodafone.mms.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.inmite.android.lib.general.async.Task;
import eu.inmite.android.lib.general.async.TaskListener;

public class CampaignChecker extends Task<Context, Void, CampaignInfoUpdater.CampaignInfo, TaskListener<Void, CampaignInfoUpdater.CampaignInfo>>{

	public CampaignChecker(
			TaskListener<Void, CampaignInfoUpdater.CampaignInfo> listener) {
		super(listener);
	}

	@Override
	protected CampaignInfoUpdater.CampaignInfo doInBackground(Context... params) {
		// Locking on the class runs concurrent checks one after another, so a second check sees
		// the start time stored by the first and does not import the same campaign again.
		synchronized (CampaignChecker.class){
			Context context = params[0];

			CampaignInfoUpdater ciu = new CampaignInfoUpdater(context);
			CampaignInfoUpdater.CampaignInfo ci = ciu.getInfo();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Null when nothing is stored yet, so the first available campaign always counts as
			// new.
			String lastValidity = pref.getString("campaign_validityFrom", null);
			
			if(ci.isAvailable() && !ci.getValidityFrom().format2445().equals(lastValidity)){
				CampaignUpdater cu = new CampaignUpdater(context);
				cu.update(ci.getUrl());
				ci.setNew();
				Log.d("inmite-vf-mms", "New campaign avalaible!");
				// CampaignUpdater logs its errors instead of throwing them, so this line runs even
				// when the download failed.
				pref.edit().putString("campaign_validityFrom", ci.getValidityFrom().format2445()).commit();
			}
			return ci;
		}
	}

}
