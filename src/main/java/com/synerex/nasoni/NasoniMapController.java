/*
 * Drives a Google map for the fountain app: it keeps fountain markers, one selection marker, a
 * marker for the device position and a shaded square with a small circle around the current
 * centre, and it passes position changes back to the owning activity. Location comes from a fused
 * location client, whose connection callbacks and updates arrive here. Each fix moves the own
 * marker and the camera, and it may recentre the activity. The first moveCameraTo call must come
 * before the area-update methods, because it creates the square and circle and installs the camera
 * and marker listeners. The Async methods post their work to the activity's UI thread.
 */
package com.synerex.nasoni;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Registers itself for camera-change, marker-click, location, client-connection and animation-end
 * callbacks; the animation callbacks do nothing.
 */
public class NasoniMapController 
		implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks, 
		GoogleApiClient.OnConnectionFailedListener, GoogleMap.CancelableCallback
{
	// Roughly one kilometre expressed in degrees
	private static final double DIST_MARGIN = 0.00899321585893631;

	/**
	 * Owning activity; its centerLock, lastCenter and overlays are read or changed here.
	 */
	mdcNasoni activity;
	/**
	 * Fountains whose markers are on the map; an entry is added only after its marker exists, so
	 * each entry carries a marker.
	 */
	ArrayList<Fountain> nasoniMarkers = null;
	Marker selectedMarker = null;
	Marker myLocationMarker = null;
	/**
	 * True until the first moveCameraTo call, which builds the overlays instead of doing a plain
	 * camera move.
	 */
	boolean firstCameraMove = true;
	Polygon highlightArea;
	Circle radiusCircle;

	/**
	 * Shared by all instances: updates are asked for every 5 s, accepted as often as every 1 s, at
	 * high accuracy.
	 */
	private static final LocationRequest locationRequest = LocationRequest
			.create()
			.setInterval(1000 * 5)
			.setFastestInterval(1000 * 1)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleMap map;
	private GoogleApiClient locationClient;
	/**
	 * Set by startLocationTracking and stopLocationTracking; onConnected restarts updates only
	 * while this is true, so tracking asked for before the client connects begins on connection.
	 */
	private boolean followingLocation = false;

	public NasoniMapController(mdcNasoni activity, GoogleMap map) {
		this.activity = activity;
		this.nasoniMarkers = new ArrayList<>();
		this.map = map;
		this.locationClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	/**
	 * Keeps at most one selection marker: the previous one is removed before the new one is added
	 * and its info window opened.
	 */
	private void selectMarker(LatLng latLng, String title) {
		if (selectedMarker != null)
			selectedMarker.remove();
		selectedMarker = map.addMarker(new MarkerOptions()
				.position(latLng)
				.title(title)
				);
		selectedMarker.showInfoWindow();
	}

	/**
	 * Static and read when each fountain marker is added, so a change affects only markers added
	 * afterwards.
	 */
	public static int markerIcon = R.drawable.marker;

	/**
	 * Position animated to once by the next moveToPendingCenter, which then clears it.
	 */
	public LatLng pendingCenter = null;
	
	/**
	 * The status is passed straight to setMapType; statuses 2 and 4 also switch later fountain
	 * markers to the second icon, and any other value switches them back to the default icon.
	 */
	private void setMarkerType(int statusId) {
		switch (statusId) {
		case 2:
		case 4:
			markerIcon = R.drawable.marker2;
			break;
		default:
			markerIcon = R.drawable.marker;
			break;
		}
		map.setMapType(statusId);
	}

	/**
	 * Zooms to 14 at the point, then creates the square of half-width DIST_MARGIN degrees and the
	 * 50 m circle that the update methods later move; the listeners are installed only here.
	 */
	private void setupInitialView(LatLng initialView) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(initialView, 14.0F);
		map.moveCamera(cameraUpdate);
		PolygonOptions rectOptions = new PolygonOptions()
			.add(new LatLng(initialView.latitude + DIST_MARGIN, initialView.longitude - DIST_MARGIN),
					new LatLng(initialView.latitude + DIST_MARGIN, initialView.longitude + DIST_MARGIN),
					new LatLng(initialView.latitude - DIST_MARGIN, initialView.longitude + DIST_MARGIN),
					new LatLng(initialView.latitude - DIST_MARGIN, initialView.longitude - DIST_MARGIN))
			.fillColor(1 << 30);
		highlightArea = map.addPolygon(rectOptions);
		radiusCircle = map.addCircle(new CircleOptions()
			.center(initialView)
			.radius(50.0)
			.fillColor(1 << 30));
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
	}

	/**
	 * Moves the existing square and circle to a new centre; setupInitialView must have run, since
	 * highlightArea and radiusCircle are null before that.
	 */
	private void updateHighlightArea(LatLng initialView)
	{
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(initialView.latitude + DIST_MARGIN, initialView.longitude - DIST_MARGIN));
		points.add(new LatLng(initialView.latitude + DIST_MARGIN, initialView.longitude + DIST_MARGIN));
		points.add(new LatLng(initialView.latitude - DIST_MARGIN, initialView.longitude + DIST_MARGIN));
		points.add(new LatLng(initialView.latitude - DIST_MARGIN, initialView.longitude - DIST_MARGIN));
		highlightArea.setPoints(points);
		radiusCircle.setCenter(initialView);
	}
	
	/**
	 * Grows the square to hold both the margin around the centre and every fountain; for example,
	 * a centre latitude of 45.00 with a fountain at 45.02 raises maxlat from 45.009 to 45.02. With
	 * no fountains the overlays stay as they are.
	 */
	private void updateBoundsAroundNasoni(LatLng center)
	{
		if (nasoniMarkers.isEmpty())
			return;
		//This is just a rough approximation, which works ok for small areas
		double minlat = center.latitude - DIST_MARGIN;
		double minlng = center.longitude - DIST_MARGIN;
		double maxlat = center.latitude + DIST_MARGIN;
		double maxlng = center.longitude + DIST_MARGIN;
		for (Fountain f : nasoniMarkers)
		{
			LatLng pos = f.position;
			if (pos.latitude < minlat)
				minlat = pos.latitude;
			if (pos.longitude < minlng)
				minlng = pos.longitude;
			if (pos.latitude > maxlat)
				maxlat = pos.latitude;
			if (pos.longitude > maxlng)
				maxlng = pos.longitude;
				
		}
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(minlat, minlng));
		points.add(new LatLng(minlat, maxlng));
		points.add(new LatLng(maxlat, maxlng));
		points.add(new LatLng(maxlat, minlng));
		highlightArea.setPoints(points);
		radiusCircle.setCenter(center);
	}
	
	/**
	 * The icon is taken from markerIcon at this moment, and the fountain is recorded only when the
	 * map returns a marker.
	 */
	private void addNasoniMarker(Fountain fountain)
	{
		Marker newMarker = map.addMarker(
				new MarkerOptions()
		.position(new LatLng(fountain.position.latitude, fountain.position.longitude))
		.icon(BitmapDescriptorFactory.fromResource(markerIcon)).title(fountain.title)
		.snippet(fountain.notes));
		if (newMarker != null)
		{
			fountain.marker = newMarker;
			nasoniMarkers.add(fountain);
		}
	}

	/**
	 * Compares the current point with the activity's last centre in plain degrees, with no
	 * longitude scaling, and hands it over when the gap exceeds DIST_MARGIN. For example, moving
	 * 0.006° in latitude and 0.007° in longitude gives about 0.0092, which is more than 0.0090, so
	 * the centre updates. The lock keeps the read of lastCenter and the update together.
	 */
	private void recenterIfMoved(boolean updateDb)
	{
		synchronized(activity.centerLock)
		{
			LatLng currPos;
			// True uses the own-location marker, which must exist; false uses the camera target.
			if (updateDb)
				currPos = myLocationMarker.getPosition();
			else
				currPos = map.getCameraPosition().target;
			double dlng = currPos.longitude - activity.lastCenter.longitude;
			double dlat = currPos.latitude - activity.lastCenter.latitude;
			if (Math.sqrt(dlng * dlng + dlat * dlat) > DIST_MARGIN)
				activity.updateCenter(currPos);
		}
	}
	
	/**
	 * Removes each fountain marker from the map before emptying the list.
	 */
	private void clearNasoniMarkers()
	{
		for (Fountain f : nasoniMarkers)
			f.marker.remove();
		nasoniMarkers.clear();
	}
	
	/**
	 * Removes the activity's polylines from the map; the list keeps its entries.
	 */
	public void clearOverlays()
	{
		ArrayList<Polyline> toDelete = activity.overlays;
		for (Polyline o : toDelete)
			o.remove();
	}

	/**
	 * Animates to the point and marks it with a plain selection marker titled with the given id.
	 */
	public void selectNasoni(String uuid, LatLng currPos) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(currPos);
		map.animateCamera(cameraUpdate, 500, this);
		selectMarker(currPos, uuid);
	}

	/**
	 * Map objects must be changed on the UI thread, so the work is posted there; the other Async
	 * methods do the same.
	 */
	public void setMarkerTypeAsync(final int statusId) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setMarkerType(statusId);
			}
		});
	}

	@Override
	public void onConnectionSuspended(int typeId) {

	}


	/**
	 * The first call only sets up the initial view at zoom 14; later calls jump to the point and
	 * then animate the zoom back to 14 over 500 ms.
	 */
	public void moveCameraTo(LatLng myPosition) {
		if (firstCameraMove) {
			setupInitialView(myPosition);
			firstCameraMove = false;
			return;
		}
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(myPosition);
		CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(14.0F);
		map.moveCamera(cameraUpdate);
			map.animateCamera(zoomUpdate, 500, this);
	}

	public void updateAreaAsync(final LatLng p)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateHighlightArea(p);
			}
		});
	}
	
	public void updateBoundsAsync(final LatLng p)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateBoundsAroundNasoni(p);
			}
		});
	}
	

	/**
	 * The flag is set first so that a later onConnected also starts updates.
	 */
	public void startLocationTracking() {
		followingLocation = true;
		enableMyLocation();
	}

	public void stopLocationTracking() {
		followingLocation = false;
		stopLocationUpdates();

	}

	public void moveCameraToLocation(Location location) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location
				.getLatitude(), location.getLongitude()));
		map.animateCamera(cameraUpdate, 500, this);
	}

	/**
	 * Resumes updates after each connection while tracking is on.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (followingLocation) {
			enableMyLocation();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectResult) {

	}

	@Override
	public void onFinish() {

	}

	@Override
	public void onCameraChange(CameraPosition position) {
		recenterIfMoved(false);
	}

	/**
	 * Returning false keeps the map's default reaction to the click; an unknown marker returns
	 * true and is consumed without it.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Markers of the selection and of the own location are not fountains
		if (selectedMarker != null && marker.getId().compareTo(selectedMarker.getId()) == 0)
			return false;
		if (myLocationMarker != null && marker.getId().compareTo(myLocationMarker.getId()) == 0)
			return false;
		// Fountains are matched by marker id, and the first match wins.
		Fountain currentFountain = null;
		for (Fountain f : nasoniMarkers)
		{
			if (marker.getId().compareTo(f.marker.getId()) == 0)
			{
				currentFountain = f;
				break;
			}
		}
		if (currentFountain == null)
		{
			System.out.println("mdc: strange error searching shown nasoni");
			return true;
		}
		Fountain.showDialog(activity, currentFountain);
		return false;
	}

	/**
	 * With either location permission, this requests updates, places the own marker at the last
	 * known position or a fixed fallback, and for a real last fix runs onLocationChanged at once
	 * so the camera and snippet update without waiting. Without permission it asks for fine
	 * location with request code 1 and does nothing else.
	 */
	public void enableMyLocation() {
		boolean permitted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (permitted)
		{
			FusedLocationProviderApi fusedLocationApi = LocationServices.FusedLocationApi;
			fusedLocationApi.requestLocationUpdates(locationClient,locationRequest, this);
			Location existingLocation = fusedLocationApi.getLastLocation(locationClient);
			LatLng myPosition;
			if (existingLocation != null)
				myPosition = new LatLng(existingLocation.getLatitude(),
						existingLocation.getLongitude());
			else
				myPosition = new LatLng(41.904321, 12.484474);
			// A reconnect calls this again: the marker shown so far gives way to the new one
			if (myLocationMarker != null)
				myLocationMarker.remove();
			myLocationMarker = map
					.addMarker(new MarkerOptions()
					.position(myPosition)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_i))
					.title(activity.getResources().getString(R.string.me))
					.anchor(0.5f, 0.5f)
					);
			// The marker must already exist here, since onLocationChanged moves it.
			if (existingLocation != null)
			onLocationChanged(existingLocation);
		}
		else
		{
			ActivityCompat.requestPermissions(activity,
			        new String[] { Manifest.permission.ACCESS_FINE_LOCATION},
			        1);
		}
	}
	
	public void addNasoniMarkerAsync(final Fountain marker) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				addNasoniMarker(marker);
			}
		});
	}

	/**
	 * The polyline needs at least one point, because the camera jumps to its first one.
	 */
	public Polyline addShape(PolylineOptions opts) {
		Polyline res = map.addPolyline(opts);
		LatLng p = res.getPoints().get(0);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(p);
		map.moveCamera(cameraUpdate);
		return res;
	}

	public void animateCameraTo(LatLng position) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(position);
		map.animateCamera(cameraUpdate, 500, this);
	}

	@Override
	public void onCancel() {
		
	}

	/**
	 * Order matters: the marker moves first because recenterIfMoved(true) reads its position. The
	 * snippet then shows the provider and the accuracy in metres, and the camera follows last.
	 */
	@Override
	public void onLocationChanged(Location location) {
		LatLng myPosition = new LatLng(location.getLatitude(),
				location.getLongitude());
		myLocationMarker.setPosition(myPosition);
		recenterIfMoved(true);
		String head;
		head = activity
				.getResources()
				.getString(R.string.me_location)
				+ " " + location.getProvider();
		myLocationMarker.setSnippet(head + "\n" + activity
		.getResources().getString(R.string.me_location_accuracy) +
				" " + location.getAccuracy() + "m");
		moveCameraToLocation(location);

	}

	public void clearMarkersAsync() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				clearNasoniMarkers();
			}
		});
	}

	/**
	 * Removes the own marker from the map but keeps the reference.
	 */
	public void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
		if (myLocationMarker != null)
			myLocationMarker.remove();
	}

	/**
	 * Needs at least one overlay that has at least one point.
	 */
	public void moveToFirstNasoni() {
		LatLng p = activity.overlays.get(0).getPoints().get(0);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(p);
		map.moveCamera(cameraUpdate);
	}

	public LatLng getCameraTarget() {
		return map.getCameraPosition().target;
	}

	public boolean isMapReady() {
		return map != null;
	}

	public void onResume() {
	}

	/**
	 * Location updates stop first, since each fix would animate the camera back to the device.
	 * Distance scales longitude by cos(latitude): at latitude 60, a 0.02° longitude gap counts as
	 * 0.01. Any fountain beats the 1e6 starting value, so with a non-empty list the nearest one is
	 * framed together with the camera target, with 50 px padding.
	 */
	public void zoomToNearestNasoni() {
		if (nasoniMarkers.isEmpty())
			return;
		stopLocationUpdates();
		LatLng currPos = getCameraTarget();
		LatLngBounds bounds = new
				LatLngBounds.Builder().include(currPos).build();
		double maxDist = 1e6;
		Fountain closest = null;
		double lng = currPos.longitude;
		double lat = currPos.latitude;
		double lngScale = Math.cos(lat / 180 * Math.PI);
		for (Fountain f : nasoniMarkers)
		{
			LatLng p = f.position;
			double dlat = p.latitude - lat;
			double dlon = (p.longitude - lng) * lngScale;
			double d = Math.sqrt(dlon * dlon + dlat * dlat);
			if (d < maxDist)
			{
				maxDist = d;
				closest = f;
			}
		}
		if (maxDist < 1e6)
		{
			bounds = bounds.including(closest.position);
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
			map.animateCamera(cu, 500, this);
		}
	}

	/**
	 * pendingCenter is used once: after the camera animates to it, it is reset to null.
	 */
	public void moveToPendingCenter(LatLng location)
	{
		moveCameraTo(location);
		if (pendingCenter != null)
		{
			animateCameraTo(pendingCenter);
			pendingCenter = null;
		}
	}

	/**
	 * Connection results arrive through onConnected and onConnectionFailed.
	 */
	public void connectLocationClient()
	{
		locationClient.connect();
	}
	
	protected void disconnectLocationClient() {
		locationClient.disconnect();
	}
}
