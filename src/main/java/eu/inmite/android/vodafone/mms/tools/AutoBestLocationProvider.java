package eu.inmite.android.vodafone.mms.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Listens to GPS and network fixes, keeps the best one and passes each improvement to the bound
 * listener.
 */
public class AutoBestLocationProvider {

	// ---------------------------------------------------------------------
	// private data
	// ---------------------------------------------------------------------
	/** Interface for send location up to client */
	public interface BetterPositionAvailableListener {
		/** notify client */
		public void newLocation(Location location);
	}

	// Listener for notify client
	private BetterPositionAvailableListener mListener;
	
	// client context, cosntructor parameter
	private Context mContext;
	
	// location manager for local use
	private LocationManager lm;

	// best current location
	Location bestLocation;
	
	// listener for got location from system
	LocationListener locationListener;

	// ---------------------------------------------------------------------
	// block implementation
	// ---------------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AutoBestLocationProvider(Context context) {
		mContext= context;
		bestLocation = null;
		
		locationListener = new LocationListener() {
			// called when the listener is notified with a location update
	        @Override
	        public void onLocationChanged(Location location) {
	            updateLocation(location);
	        }

	        // called when the listener is notified that the provider has been disabled
	        @Override
	        public void onProviderDisabled(String provider) {}
	        // called when the listener is notified that the provider has been enabled
	        @Override
	        public void onProviderEnabled(String provider) {}
	        // called when the listener is notified that the provider status has changed
	        @Override
	        public void onStatusChanged(String provider, int status, Bundle extras) {}
	    };
		
		// Updates start as soon as the object is built; call disable to stop them.
		enable();
	}

	/** Start location updating from system */
	public void enable() {
        // Minimum interval is 1000 ms, with a minimum distance of 40 m for GPS and 100 m for
        // network.
        lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        
        try {
	        // A device without GPS throws here; the network request below still runs.
	        try {
		        lm.requestLocationUpdates(
		                LocationManager.GPS_PROVIDER, 
		                1000,
		                40, // 40 metres -is magic value, but i want to have more precise coordinates (differ with agains old)
		                locationListener);
	        } catch(IllegalArgumentException e) {
	        	Log.e("inmite-vf-mms", "AutoBestLocationProvider: no GPS provider: " + e.getMessage());
	        }
	        lm.requestLocationUpdates(
	                LocationManager.NETWORK_PROVIDER,
	                1000,
	                100,
	                locationListener);
	        
	        
	        // passive provider is available only from API 8
	        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
		        // This may return null; updateLocation ignores null.
		        Location stored = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		        updateLocation(stored);
	        }
        } catch(IllegalArgumentException e) {
        	Log.e("inmite-vf-mms", "AutoBestLocationProvider: enabled() failed: " + e.getMessage());
        	FlurryAgent.onError("err-location-enabled", "AutoBestLocationProvider: enabled() failed: " + e.getMessage(), e.getClass().getSimpleName());
        	e.printStackTrace();
        }
        
	}

	/** Unregister all updates from system */
	public void disable() {
		Log.d("inmite-vf-mms", "AutoBestLocationProvider: disabled");
		if (this.lm != null) {
			lm.removeUpdates(locationListener);
			lm = null;
		}
		// disable also unbinds the listener, so after enabling again bindListener must be called
		// again.
		mListener=null;
	}

	/** return best location found */
	public Location getLocation() {
		return bestLocation;
	}

	/** store best location */
	private void updateLocation(Location location) {
        if (location != null) {
        	Log.d("inmite-vf-mms", "AutoBestLocation: new location available: a: " +location.getAccuracy()  + ", ll: " + location.getLatitude() + "," + location.getLongitude());

        	// The first non-null fix is taken whatever its accuracy.
        	if( bestLocation == null ) {
        		bestLocation = location;
            	notifyListeners();
        	}
        	
        	// A fix without accuracy never wins on precision; once the best fix has accuracy 0.0,
        	// nothing can beat it on precision.
        	if (location.hasAccuracy()
        			&& location.getAccuracy() < bestLocation.getAccuracy()) {
        		bestLocation = location;
            	notifyListeners();
        	}
        	
        	// 1000*100 ms is 100 s: with the best fix at t=0 and a new one at t=120000 ms, the new
        	// one replaces it even if less accurate.
        	if ( (location.getTime() - bestLocation.getTime()) > (1000*100) ) {
        		// better location means not only more precision
        		// can be better if new location is less accurate but
        		// set in more than 100 secs later
        		// this mean that old looks like too bad
        		// this is not same as "old" only
        		// we can have new quite accurate
        		// and new is set in newer time
        		if ( !location.equals(bestLocation) ) {
            		// Each check compares against the fix the earlier checks just stored, so one
            		// update notifies at most once.
            		bestLocation = location;
                	notifyListeners();
        		}
        	}
        }        
    }
    
	/** call method newLocation on listener with last best location found */
	private void notifyListeners() {
		// on case listener exist, send new best location up
		if (mListener != null) {
	    	Log.d("inmite-vf-mms", "AutoBestLocation: new location updated and notified: " + bestLocation.getAccuracy() + ", ll: " + bestLocation.getLatitude() + "," + bestLocation.getLongitude());
			// Runs on the looper thread that enable was called from, since the updates are
			// requested without an explicit looper.
			mListener.newLocation(bestLocation);
		}
	}
    
	/** Store local listener (set when start, clear when stop) */
	public void bindListener(BetterPositionAvailableListener _listener) {
		mListener = _listener;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.d("inmite-vf-mms", "AutoBestLocation: END");
		disable();
		super.finalize();
	}
}
