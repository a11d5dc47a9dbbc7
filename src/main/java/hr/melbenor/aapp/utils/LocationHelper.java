/*
 * Gets a device location for a caller's callback, either once or as repeated updates, and shows a
 * progress dialog that the user cannot cancel while it waits. getLocation picks the best enabled
 * provider for the criteria. In single mode it returns a cached fix while that fix is fresh;
 * otherwise it registers one timed listener per enabled provider, each built by createListener.
 * The listeners share a list of arrivals and the helper's delivered flag. If every listener times
 * out, the callback gets the last fix that any provider already knows. The last fix and its cache
 * age are static, so all instances share them.
 */
package hr.melbenor.aapp.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.network.HelperMethods;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationHelper
{
	// ************************************************************************
	// PRIVATE FIELDS.
	// ************************************************************************

	private Context _context;
	/**
	 * Created once, with a 300-second limit, by the first constructor and shared by every
	 * instance; any listener resets its hit date when it receives a fix.
	 */
	private static CachePolicy _cachePolicy;
	/**
	 * Most recent fix from any listener; single-mode calls return it without asking providers
	 * while the cache policy says it is fresh.
	 */
	private static Location _lastLocation;
	/**
	 * Shared by all listeners of the current call so that, in single mode, a late fix or timeout
	 * does not call back a second time; timer threads read it, hence volatile.
	 */
	protected volatile boolean _locationCallbackIsCalled = false;
	
	/**
	 * Marker a listener adds to the arrival list when it times out; it is recognised by identity
	 * and skipped when a fix is chosen, and it is also the lock that serialises every timeout
	 * task.
	 */
	private static final Location TIMEOUT_LOCATION = new Location(LocationManager.PASSIVE_PROVIDER);

	// ************************************************************************
	// CONSTRUCTORS.
	// ************************************************************************

	public LocationHelper(Context context)
	{
		_context = context;

		if (_cachePolicy == null)
		{
			// Later instances keep the first instance's age limit and hit date.
			_cachePolicy = new CachePolicy(60 * 5);
		}
	}


	// ************************************************************************
	// PUBLIC METHODS.
	// ************************************************************************

	/**
	 * 
	 * @param listener - Ako je null tada ne zove callback
	 * @param updateOnce - Da li se traži lokacija samo jednom ili u intervalu.
	 * @param criteria - Kriterij zahtjeva.
	 * @throws LocationHelperException - Ako nema dostupnog providera.
	 */
	@SuppressLint("NewApi")
	public void getLocation(final LocationCallCompletedListener listener, final boolean updateOnce, Criteria criteria) throws LocationHelperException
	{

		// Each call delivers its own first fix.
		_locationCallbackIsCalled = false;
		// Stays up until a fix or a timeout dismisses it, since the user cannot cancel it.
		final ProgressDialog progressDialog = new ProgressDialog(_context);
		progressDialog.setTitle("");
		progressDialog.setMessage(_context.getString(R.string.odredjivanje_lokacije_u_tijeku));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		final LocationManager _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		if (criteria == null)
		{
			criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAccuracy(Criteria.ACCURACY_LOW);
		}
		
		final List<String> allProviders = _locationManager.getProviders(true);
		// Chosen among enabled providers only, so when it is non-null it is also in allProviders,
		// and the loop below skips it.
		final String bestProvider = _locationManager.getBestProvider(criteria, true);

		// Written from location callbacks and from timer threads, hence a copy-on-write list.
		final List<Location> singleUpdateLocations = new CopyOnWriteArrayList<Location>();
		
		// Its ten-second timer starts inside createListener, whether or not this listener is
		// registered later.
		LocationListenerEx locationListener = createListener(listener, updateOnce, progressDialog, _locationManager, allProviders, bestProvider, singleUpdateLocations);

		if (bestProvider != null)
		{
			if (updateOnce)
			{
				boolean needProviderUpdate = true;
				if (_lastLocation != null)
				{
					// Example: a fix stored 200 seconds ago is returned directly; at 301 seconds
					// the providers are asked again.
					needProviderUpdate = _cachePolicy.isCacheExpired();
				}

				if (needProviderUpdate)
				{
					progressDialog.show();

					// requestSingleUpdate needs API 9; older devices get continuous updates, and
					// in single mode the listener removes these itself after its first fix.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
						_locationManager.requestSingleUpdate(bestProvider, locationListener, null);
					}
					else
					{
						_locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
					}
					
					// za ostale provajdere u jednom pozivu
					for(String provider : allProviders) {
						if(!StringUtils.isEmpty(provider)) {
							if(!bestProvider.equals(provider)) {
								// Each other enabled provider gets its own listener and timer, so
								// each provider adds one entry, a fix or the timeout marker, to
								// the shared list.
								LocationListenerEx ll = createListener(listener, updateOnce, progressDialog, _locationManager, allProviders, bestProvider, singleUpdateLocations);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
								{
									_locationManager.requestSingleUpdate(provider, ll, null);
								}
								else
								{
									_locationManager.requestLocationUpdates(provider, 0, 0, ll);
								}
							}
						}
					}
				}
				else
				{
					// The cached fix is this call's answer, so the unused listener's timeout calls
					// back no more.
					_locationCallbackIsCalled = true;
					if (listener != null)
					{
						listener.onLocationCallCompleted(_lastLocation);
					}
				}
			}
			else
			{
				// Repeating mode asks only the best provider, for a fix at most once a minute and
				// after 15 metres of movement, and shows no dialog.
				_locationManager.requestLocationUpdates(bestProvider, 60 * 1000, 15, locationListener);
			}
		}
		else
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			throw new LocationHelperException();
		}

	}
	
	// ************************************************************************
	// PRIVATE METHODS. 
	// ************************************************************************
	
	private LocationListenerEx createListener(
			final LocationCallCompletedListener listener,
			final boolean updateOnce, final ProgressDialog progressDialog,
			final LocationManager _locationManager,
			final List<String> allProviders, 
			final String bestProvider, 
			final List<Location> singleUpdateLocations) {
		
		LocationListenerEx locationListener = new LocationListenerEx()
		{
			
			protected Timer timerTimeout = new Timer();
			protected LocationManager _locaMan = null;
			
			// Nulling the timer makes later calls skip the timer part; _locaMan must already be
			// set by initialize.
			private void stopLocationUpdateAndTimer()
			{
				_locaMan.removeUpdates(this);
				
				if (timerTimeout != null)
				{
					timerTimeout.cancel();
					timerTimeout.purge();
					timerTimeout = null;
				}
				
			}
			
			@Override
			public void onLocationChanged(Location location)
			{
				if (updateOnce)
				{
					stopLocationUpdateAndTimer();
				}
				else
				{
					// A fix came in time: no fallback, and the updates go on.
					timerTimeout.cancel();
				}
				
				// Every fix also becomes the cached fix for later calls.
				singleUpdateLocations.add(location);
				
				_lastLocation = location;
				_cachePolicy.setLastHitDate(new Date());

				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				
				if (updateOnce)
				{
					// The first fix of a call always yields a non-null choice, so the flag gets
					// set, and later fixes from slower providers are stored but not reported.
					if(!_locationCallbackIsCalled) {
						_locationCallbackIsCalled = callLocationCallbackIfLocationIsAvailable(listener, singleUpdateLocations, bestProvider, _locaMan);						
					}
				}
				else
				{
					if (listener != null)
					{
						listener.onLocationCallCompleted(location);
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}
			
			@Override
			public void initialize(LocationManager locaMan, long timeOutMS, final TimeoutLisener timeoutListener) {
				_locaMan = locaMan;

				timerTimeout.schedule(new TimerTask() {
		            @Override
		            public void run() {
		            	// Concurrent timeouts from several listeners add and count list entries
		            	// one at a time.
		            	synchronized(TIMEOUT_LOCATION) {
		            		// Repeated updates go on after the timeout; only the timer ends.
		            		if (updateOnce) {
		            			stopLocationUpdateAndTimer();
		            		} else {
		            			timerTimeout.cancel();
		            		}
		        			singleUpdateLocations.add(TIMEOUT_LOCATION);

		        			if (updateOnce) {
		        				int singleUpdateLocationsSize = singleUpdateLocations.size();
			        			int allProvidersSize = allProviders.size();
			        			// The fallback runs only after every enabled provider has
			        			// answered. Example: with three providers, one fix and two
			        			// timeouts make three entries, but the fix already set the flag;
			        			// three timeouts trigger the fallback.
			        			if(singleUpdateLocationsSize == allProvidersSize) {
			        				if(!_locationCallbackIsCalled) {
			        					if (timeoutListener != null) {
			    	    					stopLocationUpdateAndTimer();
			    	    					timeoutListener.onTimeouted();
			    	    				}
			        				}
			        			}
		        			} else {
		        				// A repeating-mode timeout can only come before the first fix,
		        				// because a fix cancels the timer; the last known location is
		        				// returned, and updates go on.
		        				if (timeoutListener != null)
			        			{
			        				timeoutListener.onTimeouted();
			        			}
		        			}
		        			
		            	}
		            }
		        }, timeOutMS);
			}
		};
		
		// Bound to the looper of the thread that calls getLocation, so the fallback callback runs
		// there rather than on the timer thread.
		final Handler handler = new Handler();
		locationListener.initialize( _locationManager , (10 * 1000), new TimeoutLisener() {
			@Override
			public void onTimeouted() {
				if (progressDialog.isShowing())
    			{
    				progressDialog.dismiss();
    			}
    			if (listener != null)
    			{
    				Runnable r = new Runnable() {

						@Override
						public void run() {
							// Null when no provider has a last known fix.
							Location l = getLastKnownLocation(_locationManager);
		    				listener.onLocationCallCompleted(l);
						}
    					
    				};
    				handler.post(r);
    			}
			}

			
		});
		return locationListener;
	}
	
	/**
	 * A fix from the best provider wins wherever it sits in the list; otherwise the smallest
	 * accuracy radius wins. Example: with best provider gps and entries [network 40 m, marker,
	 * passive 25 m], passive is chosen. The listener is called even with null; the return value
	 * tells whether a fix was found.
	 */
	private boolean callLocationCallbackIfLocationIsAvailable(final LocationCallCompletedListener listener, 
			List<Location> singleUpdateLocations, 
			String bestProvider, 
			LocationManager locationManager) {
		Location location = null;
		for(Location l : singleUpdateLocations) {
			if(TIMEOUT_LOCATION == l) {
				continue;
			}
			
			if(bestProvider.equals(l.getProvider())) {
				location = l;
				break;
			}

			if(location == null) {
				location = l;
			} else {

				if(l.getAccuracy() < location.getAccuracy()) {
					location = l;
				}

			}
		}
		
		if(listener != null) {
			listener.onLocationCallCompleted(location);
		}
		
		return location != null;
	}
	
	/**
	 * Walks every provider, enabled or not, in the manager's order and returns the first non-null
	 * last known fix.
	 */
	private static Location getLastKnownLocation(LocationManager _locationManager)
	{
		List<String> enabledProviders = _locationManager.getAllProviders();

		Location lastKnownLocation = null;

		for (String provider : enabledProviders)
		{
			lastKnownLocation = _locationManager.getLastKnownLocation(provider);
			if (lastKnownLocation != null)
			{
				break;
			}
		}

		return lastKnownLocation;
	}

	// ************************************************************************
	// LISTENERI, POMOCNE METODE I SLIÈNO.
	// ************************************************************************

	public interface LocationCallCompletedListener
	{
		void onLocationCallCompleted(Location l);
	}

	private static class CachePolicy
	{
		public int _cacheSeconds;
		public Date _lastHitDate;

		public CachePolicy(int cacheSecondsMaxAge)
		{
			_cacheSeconds = cacheSecondsMaxAge;
			// The age counts from creation until the first fix is stored.
			_lastHitDate = new Date();
		}

		public boolean isCacheExpired()
		{
			long secondsSinceLastHit = HelperMethods.getSecondsElapsed(_lastHitDate);
			boolean cacheExpired = false;

			// Strictly greater: at exactly the limit the cache still counts as fresh.
			if (secondsSinceLastHit > _cacheSeconds)
			{
				cacheExpired = true;
			}
			return cacheExpired;
		}

		public int getCacheSeconds()
		{
			return _cacheSeconds;
		}

		public void setCacheSeconds(int cacheSeconds)
		{
			this._cacheSeconds = cacheSeconds;
		}

		public Date getLastHitDate()
		{
			return _lastHitDate;
		}

		public void setLastHitDate(Date lastHitDate)
		{
			this._lastHitDate = lastHitDate;
		}
	}
	
	/**
	 * initialize must run before any fix arrives, since stopping updates uses the manager it
	 * stores.
	 */
	private interface LocationListenerEx extends LocationListener {
		void initialize( LocationManager locaMan, long timeOutMS , TimeoutLisener timeoutListener);
	}
	
	private static interface TimeoutLisener {
		void onTimeouted();
	}
}
