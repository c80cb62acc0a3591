package com.synerex.nasoni;

import Y0.f_2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import r1.e_2;

import u1.g_2;
import u1.j_2;
import u1.k_2;
import u1.m_2;
import u1.n_2;
import u1.o_2;
import u1.p_2;

/**
 * Keeps nasoniMarkers in step with the fountain markers on the map and follows the device
 * location. Each Async method posts its work through runOnUiThread.
 */
public class NasoniMapController 
		implements s1.c_2.b_2, s1.c_2.c_3, r1.d_2, f_2.b_2, 
		f_2.c_2, s1.c_2.a_2
{
	// Roughly one kilometre expressed in degrees
	private static final double DIST_MARGIN = 0.00899321585893631;

	mdcNasoni activity;
	ArrayList<Fountain> nasoniMarkers = null;
	j_2 selectedMarker = null;
	j_2 myLocationMarker = null;
	/**
	 * The first moveCameraTo creates highlightArea and radiusCircle. The area and bounds updates
	 * dereference both, so they need that first call to have happened.
	 */
	boolean firstCameraMove = true;
	m_2 highlightArea;
	u1.f_2 radiusCircle;

	private static final LocationRequest locationRequest = LocationRequest
			.e()
			.h(1000 * 5)
			.g(1000 * 1)
			.i(100);
	private s1.c_2 map;
	private f_2 locationClient;
	private boolean followingLocation = false;

	public NasoniMapController(mdcNasoni activity, s1.c_2 map) {
		this.activity = activity;
		this.nasoniMarkers = new ArrayList<>();
		this.map = map;
		this.locationClient = new f_2.a_2(activity).a(e_2.a)
				.b(this).c(this).d();
	}

	private void selectMarker(LatLng latLng, String title) {
		if (selectedMarker != null)
			selectedMarker.c();
		selectedMarker = map.b(new k_2()
				.t(latLng)
				.v(title)
				);
		selectedMarker.f();
	}

	/**
	 * Read when a fountain marker is added, so a change affects only markers added afterwards.
	 */
	public static int markerIcon = R.drawable.marker;

	public LatLng pendingCenter = null;
	
	private void setMarkerType(int statusId) {
		switch (statusId) {
		// Statuses 2 and 4 use the alternate icon. Every other value, including unknown ones, uses
		// the default icon.
		case 2:
		case 4:
			markerIcon = R.drawable.marker2;
			break;
		default:
			markerIcon = R.drawable.marker;
			break;
		}
		map.i(statusId);
	}

	private void setupInitialView(LatLng initialView) {
		s1.b_2.a(initialView);
		s1.b_2.d(14.0F);
		s1.a_2 cameraUpdate = s1.b_2.c(initialView, 14.0F);
		map.g(cameraUpdate);
		// Corners go (+,-), (+,+), (-,+), (-,-) so the polygon does not cross itself.
		// updateHighlightArea uses the same order.
		n_2 rectOptions = new n_2()
			.e(new LatLng(initialView.f + DIST_MARGIN, initialView.g - DIST_MARGIN),
					new LatLng(initialView.f + DIST_MARGIN, initialView.g + DIST_MARGIN),
					new LatLng(initialView.f - DIST_MARGIN, initialView.g + DIST_MARGIN),
					new LatLng(initialView.f - DIST_MARGIN, initialView.g - DIST_MARGIN))
			.p(1 << 30);
		highlightArea = map.c(rectOptions);
		radiusCircle = map.a(new g_2()
			.e(initialView)
			.o(50.0)
			.p(1 << 30));
		map.j(this);
		map.k(this);
	}

	private void updateHighlightArea(LatLng initialView)
	{
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(initialView.f + DIST_MARGIN, initialView.g - DIST_MARGIN));
		points.add(new LatLng(initialView.f + DIST_MARGIN, initialView.g + DIST_MARGIN));
		points.add(new LatLng(initialView.f - DIST_MARGIN, initialView.g + DIST_MARGIN));
		points.add(new LatLng(initialView.f - DIST_MARGIN, initialView.g - DIST_MARGIN));
		highlightArea.a(points);
		radiusCircle.a(initialView);
	}
	
	/**
	 * An empty list leaves the previous area in place. The box starts as the ±DIST_MARGIN square
	 * and only grows: a fountain 0.02 above the centre moves that edge from +0.009 to +0.02.
	 */
	private void updateBoundsAroundNasoni(LatLng center)
	{
		if (nasoniMarkers.isEmpty())
			return;
		//This is just a rough approximation, which works ok for small areas
		double minlat = center.f - DIST_MARGIN;
		double minlng = center.g - DIST_MARGIN;
		double maxlat = center.f + DIST_MARGIN;
		double maxlng = center.g + DIST_MARGIN;
		for (Fountain f : nasoniMarkers)
		{
			LatLng pos = f.position;
			if (pos.f < minlat)
				minlat = pos.f;
			if (pos.g < minlng)
				minlng = pos.g;
			if (pos.f > maxlat)
				maxlat = pos.f;
			if (pos.g > maxlng)
				maxlng = pos.g;
				
		}
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(minlat, minlng));
		points.add(new LatLng(minlat, maxlng));
		points.add(new LatLng(maxlat, maxlng));
		points.add(new LatLng(maxlat, minlng));
		highlightArea.a(points);
		radiusCircle.a(center);
	}
	
	private void addNasoniMarker(Fountain fountain)
	{
		j_2 newMarker = map.b(
				new k_2()
		.t(new LatLng(fountain.position.f, fountain.position.g))
		.p(u1.c_2.a(markerIcon)).v(fountain.title)
		.u(fountain.notes));
		if (newMarker != null)
		{
			fountain.marker = newMarker;
			nasoniMarkers.add(fountain);
		}
	}

	/**
	 * With updateDb, the own-location marker must exist; otherwise the camera target is used. The
	 * distance is in raw degrees: offsets of 0.006 and 0.007 give 0.0092, which exceeds 0.00899
	 * and updates the centre. Holding centerLock keeps the lastCenter read and updateCenter
	 * together.
	 */
	private void recenterIfMoved(boolean updateDb)
	{
		synchronized(activity.centerLock)
		{
			LatLng currPos;
			if (updateDb)
				currPos = myLocationMarker.b();
			else
				currPos = map.f().f;
			double dlng = currPos.g - activity.lastCenter.g;
			double dlat = currPos.f - activity.lastCenter.f;
			if (Math.sqrt(dlng * dlng + dlat * dlat) > DIST_MARGIN)
				activity.updateCenter(currPos);
		}
	}
	
	private void clearNasoniMarkers()
	{
		// Every listed fountain has a marker, since addNasoniMarker adds only when one was
		// returned.
		for (Fountain f : nasoniMarkers)
			f.marker.c();
		nasoniMarkers.clear();
	}
	
	/**
	 * activity.overlays itself is left unchanged.
	 */
	public void clearOverlays()
	{
		ArrayList<o_2> toDelete = activity.overlays;
		for (o_2 o : toDelete)
			o.b();
	}

	public void selectNasoni(String uuid, LatLng currPos) {
		s1.a_2 cameraUpdate = s1.b_2.a(currPos);
		map.e(cameraUpdate, 500, this);
		selectMarker(currPos, uuid);
	}

	public void setMarkerTypeAsync(final int statusId) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setMarkerType(statusId);
			}
		});
	}

	@Override
	public void D0(int typeId) {

	}


	/**
	 * The first call only builds the initial view at zoom 14 and returns. Later calls move the
	 * camera, then animate the zoom to 14.
	 */
	public void moveCameraTo(LatLng myPosition) {
		if (firstCameraMove) {
			setupInitialView(myPosition);
			firstCameraMove = false;
			return;
		}
		s1.a_2 cameraUpdate = s1.b_2.a(myPosition);
		s1.a_2 zoomUpdate = s1.b_2.d(14.0F);
		map.g(cameraUpdate);
			map.e(zoomUpdate, 500, this);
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
	

	public void startLocationTracking() {
		followingLocation = true;
		enableMyLocation();
	}

	public void stopLocationTracking() {
		followingLocation = false;
		stopLocationUpdates();

	}

	public void moveCameraToLocation(Location location) {
		s1.a_2 cameraUpdate = s1.b_2.a(new LatLng(location
				.getLatitude(), location.getLongitude()));
		map.e(cameraUpdate, 500, this);
	}

	@Override
	public void R0(Bundle bundle) {
		// Restarts location only while following is on. zoomToNearestNasoni stops updates without
		// clearing the flag, so they can resume here.
		if (followingLocation) {
			enableMyLocation();
		}
	}

	@Override
	public void a(X0.b_2 connectResult) {

	}

	@Override
	public void b() {

	}

	@Override
	public void c(CameraPosition position) {
		recenterIfMoved(false);
	}

	@Override
	public boolean d(j_2 marker)
	{
		// Markers of the selection and of the own location are not fountains
		if (selectedMarker != null && marker.a().compareTo(selectedMarker.a()) == 0)
			return false;
		if (myLocationMarker != null && marker.a().compareTo(myLocationMarker.a()) == 0)
			return false;
		Fountain currentFountain = null;
		for (Fountain f : nasoniMarkers)
		{
			if (marker.a().compareTo(f.marker.a()) == 0)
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

	public void enableMyLocation() {
		// Either permission is enough to proceed, but only fine location is requested, with
		// request code 1.
		boolean ex = x.b_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| x.b_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (ex)
		{
			r1.a_2 c = e_2.b;
			c.c(locationClient,locationRequest, this);
			Location existingLocation = c.b(locationClient);
			LatLng l1;
			if (existingLocation != null)
				l1 = new LatLng(existingLocation.getLatitude(),
						existingLocation.getLongitude());
			else
				l1 = new LatLng(41.904321, 12.484474);
			myLocationMarker = map
					.b(new k_2()
					.t(l1)
					.p(u1.c_2.a(R.drawable.marker_i))
					.v(activity.getResources().getString(R.string.me))
					.e(0.5f, 0.5f)
					);
			// Must follow the marker assignment above, because onLocationChanged uses
			// myLocationMarker.
			if (existingLocation != null)
			onLocationChanged(existingLocation);
		}
		else
		{
			w.b_2.l(activity,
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
	 * The shape must have at least one point, or get(0) throws.
	 */
	public o_2 addShape(p_2 opts) {
		o_2 res = map.d(opts);
		LatLng p = (LatLng) res.a().get(0);
		s1.a_2 cameraUpdate = s1.b_2.a(p);
		map.g(cameraUpdate);
		return res;
	}

	public void animateCameraTo(LatLng position) {
		s1.a_2 cameraUpdate = s1.b_2.a(position);
		map.e(cameraUpdate, 500, this);
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onLocationChanged(Location location) {
		LatLng myPosition = new LatLng(location.getLatitude(),
				location.getLongitude());
		myLocationMarker.d(myPosition);
		recenterIfMoved(true);
		String head;
		head = activity
				.getResources()
				.getString(R.string.me_location)
				+ " " + location.getProvider();
		myLocationMarker.e(head + "\n" + activity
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

	public void stopLocationUpdates() {
		e_2.b.a(locationClient, this);
		if (myLocationMarker != null)
			myLocationMarker.c();
	}

	public void moveToFirstNasoni() {
		// Needs a non-empty overlays list whose first overlay has a point.
		LatLng p = (LatLng) ((o_2) activity.overlays.get(0)).a().get(0);
		s1.a_2 cameraUpdate = s1.b_2.a(p);
		map.g(cameraUpdate);
	}

	public LatLng getCameraTarget() {
		return map.f().f;
	}

	public boolean isMapReady() {
		return map != null;
	}

	public void onResume() {
	}

	public void zoomToNearestNasoni() {
		if (nasoniMarkers.isEmpty())
			return;
		// Stopped first because onLocationChanged moves the camera to the device position, which
		// would undo this zoom.
		stopLocationUpdates();
		LatLng currPos = getCameraTarget();
		LatLngBounds bounds = new
				LatLngBounds.a_2().b(currPos).a();
		// 1e6 acts as infinity, so any fountain replaces it and closest is then set.
		double maxDist = 1e6;
		Fountain closest = null;
		double lng = currPos.g;
		double lat = currPos.f;
		// Longitude is scaled by cos(latitude): at 41.9 degrees the factor is 0.744, so 0.01 of
		// longitude counts as 0.0074.
		double lngScale = Math.cos(lat / 180 * Math.PI);
		for (Fountain f : nasoniMarkers)
		{
			LatLng p = f.position;
			double dlat = p.f - lat;
			double dlon = (p.g - lng) * lngScale;
			double d = Math.sqrt(dlon * dlon + dlat * dlat);
			if (d < maxDist)
			{
				maxDist = d;
				closest = f;
			}
		}
		if (maxDist < 1e6)
		{
			bounds = bounds.e(closest.position);
			s1.a_2 cu = s1.b_2.b(bounds, 50);
			map.e(cu, 500, this);
		}
	}

	/**
	 * The location is applied first, then pendingCenter is used once and cleared.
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

	public void connectLocationClient()
	{
		locationClient.d();
	}
	
	protected void disconnectLocationClient() {
		locationClient.e();
	}
}
