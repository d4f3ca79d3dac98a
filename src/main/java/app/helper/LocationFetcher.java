/*
 * Registers with the system location service for coarse, low-power updates and passes coordinates
 * to a callback. startLocating goes through requestLocation, which first drops any earlier
 * registration, then asks the best enabled provider for updates. Each onLocationChanged reports
 * the first fix it ever received, because the stored coordinates are only filled while they are
 * NaN. stopLocating removes the registration. The static reverseGeocode turns a coordinate pair
 * into one comma-joined address line, or into coordinate text when no address comes back.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

public class LocationFetcher implements LocationListener {

	public interface LocationCallback {
		public void onLocation(Double latitude, Double longitude);
	}

	/**
	 * Non-null only while updates are registered, so stopUpdates and the no-provider branch both
	 * reset it to null.
	 */
	LocationManager locationManager = null;
	LocationCallback listener;
	Context context;
	/**
	 * NaN means no fix yet; nothing shown resets these, so they hold the first fix for the
	 * object's lifetime.
	 */
	double latitude = Double.NaN;
	double longitude = Double.NaN;

	public LocationFetcher(Context context, LocationCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Unregisters location callback.
	 */
	private void stopUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// Clearing the field lets a second stop call do nothing instead of calling
			// removeUpdates again.
			locationManager = null;
		}
	}

	/**
	 * This method is called to initiate location fetch.
	 * 
	 * @return true if started, false if not.
	 */
	public boolean startLocating() {
		return requestLocation(context);
	}

	/**
	 * Unregisters location callback.
	 */
	public void stopLocating() {
		stopUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only the first fix is kept; e.g. a fix at (44.4, 26.1) followed by one at (44.5, 26.2)
		// reports 44.4, 26.1 both times.
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		listener.onLocation(latitude, longitude);
	}

	private boolean requestLocation(Context context) {

		boolean requested = false;

		// Without this, calling startLocating twice would leave the first registration active
		// alongside the new one.
		if (locationManager != null) {
			stopUpdates();
		}

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Passing true limits the choice to enabled providers; the result is null when none is
		// enabled.
		String provider = locationManager.getBestProvider(criteria, true);

		if (provider != null) {
			// A minimum time and distance of 0 ask for updates as often as the provider delivers
			// them.
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			requested = true;
		} else
			locationManager = null;

		return requested;

	}

	@SuppressLint("DefaultLocale")
	public static String reverseGeocode(Geocoder geocoder, double latitude, double longitude) {

		String addresstext = null;

		// A NaN coordinate yields the empty string instead of calling the geocoder.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			try {
				// Asks for at most one result, and only the first is formatted.
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (!addresses.isEmpty()) {
					addresstext = formatAddress(addresses.get(0));
				}
			} catch (IOException e) {
				// ignore
			}

			// fallback to coordinates if no address was retrieved
			if (addresstext == null)
				addresstext = String.format("%f,%f", latitude, longitude);
		} else
			addresstext = "";

		return addresstext;

	}

	private static String formatAddress(Address address) {

		StringBuilder sb = new StringBuilder();
		// When the address has no lines the maximum index is -1, the loop does not run and an
		// empty string is returned, which skips the coordinate fallback.
		for (int i = 0, end = address.getMaxAddressLineIndex(); i <= end; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(address.getAddressLine(i));
		}

		return sb.toString();
	}

	/**
	 * Empty bodies are required by LocationListener; provider changes do not affect the
	 * registration.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
