/*
 * Shows a map of the retailers where a coupon can be exchanged. The first pass uses local data and
 * a single position fix: onCreateView reads the coupon id, sets up the MapView, and adds one
 * marker per retailer stored in the database. It then asks LocationManager once for a position to
 * place the camera. After that, every camera change requests the position again, measures the
 * radius from the user to the farthest visible corner, and downloads the retailers within that
 * radius from the server, replacing all markers. The fragment forwards its lifecycle callbacks to
 * the MapView and starts or stops location updates around them. The last clicked marker's position
 * is kept so its info window reappears after markers are replaced.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;
import es.elralor.android.clicblue.database.table.CouponRetailerTable;
import es.elralor.android.clicblue.net.HttpItemDownloadTask;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.CouponRetailerParser;
import es.elralor.android.clicblue.util.LocationManager;
import es.elralor.android.clicblue.util.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a modal dialog with GoogleMaps support to indicate retailer locations for coupon exchange.
 * It is used from within {@link CouponExchangeDialog}.
 */
public class CouponExchangeMapDialog
    extends DialogFragment
    implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private static final String TAG = CouponExchangeMapDialog.class.getSimpleName();

    private static final String ARG_COUPON_ID = "exchangeCouponId";
    private static final String ARG_COUPON_TITLE = "exchangeCouponTitle";

    /**
     * Pixel padding around the wide first framing (all retailers plus the user).
     * END_MAP_PADDING_PX is the tighter padding for the final user-and-closest-retailer framing.
     */
    private static final int INITIAL_MAP_PADDING_PX = 100;
    private static final int END_MAP_PADDING_PX = 50;

    private static final int INITIAL_ANIMATION_LENGTH_MS = 2000;

    private static final float DEFAULT_ZOOM_LEVEL = 12f;

    /**
     * Guards marker changes, both the initial database fill and the clear-and-refill after a
     * download, so the two do not interleave.
     */
    private final Object mMapMarkerLock = new Object();

    /**
     * Boxed, so a missing argument reads as null instead of a default number.
     */
    private Long mCouponId = null;

    private MapView mMapView = null;
    private GoogleMap mMap = null;
    private LocationManager mLocationManager = null;

    /**
     * Set by onMarkerClick and read when downloaded markers replace the old ones. The shown code
     * never resets it to null.
     */
    private LatLng mClickedMarkerPosition = null;




    /**
     * @param couponId the id of the coupon to show retailers for
     * @param couponTitle the title of the coupon to show
     * @return a new CouponExchangeMapDialog for the specified coupon
     */
    public static CouponExchangeMapDialog newInstance(long couponId, String couponTitle) {
        CouponExchangeMapDialog res = new CouponExchangeMapDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_COUPON_ID, couponId);
        args.putString(ARG_COUPON_TITLE, couponTitle);
        res.setArguments(args);
        return res;
    }


    /**
     * @param ctx a Context (preferably an Activity)
     * @return true if Google Play Services are available on the device
     */
    public static boolean isSupported(Context ctx) {
        // Returns true only for ConnectionResult.SUCCESS. Every other status code, such as
        // services missing or needing an update, gives false.
        boolean res = false;
        int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (response == ConnectionResult.SUCCESS) {
            Log.d(TAG, "CouponExchangeMapDialog supported");
            res = true;
        } else {
            Log.w(TAG, "CouponExchangeMapDialog not supported by current OS");
        }
        return res;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment choose the default theme for the style.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Clearing FLAG_DIM_BEHIND keeps the screen behind undimmed. Outside touches do not
        // dismiss the dialog, but back still cancels it.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // get() with a cast yields null when the key is absent, whereas getLong would silently
        // return 0.
        mCouponId = (Long) getArguments().get(ARG_COUPON_ID);
        if (mCouponId != null) {

            v = inflater.inflate(R.layout.dialog_coupon_exchange_map, container, false);

            // title
            TextView textViewTitle = v.findViewById(R.id.mapDlgTitle);
            // The coupon title is passed as the format argument of the exchange_maptitle string
            // resource.
            textViewTitle.setText(getString(R.string.exchange_maptitle, getArguments().get(ARG_COUPON_TITLE)));

            // close button
            View butClose = v.findViewById(R.id.mapDlgCloseButton);
            butClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // prepare map
            mMapView = v.findViewById(R.id.mapDlgMapView);
            // initMap forwards onCreate to the MapView, which has to happen before getMap is used.
            initMap(mMapView, savedInstanceState);
            // When no GoogleMap is returned, no listeners are registered and mLocationManager
            // stays null, which is why onResume and onPause check it.
            mMap = mMapView.getMap();
            if (mMap != null) {
                // The two listeners are registered before setMyLocationEnabled, which can throw
                // (for example SecurityException without location permission), so a failure there
                // still leaves them in place.
                try {
                    mMap.setOnCameraChangeListener(this);
                    mMap.setOnMarkerClickListener(this);
                    mMap.setMyLocationEnabled(true);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR: while setMyLocationEnabled", e);
                }

                // The markers come from the local database before any position is known, so both
                // location callbacks below have points to frame.
                final List<Marker> initialRetailerMarkerList = queryDbAndAddCouponRetailerLocations(mCouponId);

                // try to get current location and zoom to a level that shows it, along with the closest retailer to it
                mLocationManager = new LocationManager(v.getContext());
                mLocationManager.getLocation(new LocationManager.LocationListener() {
                    @Override
                    public void onLocationUnavailable(LocationManager locMan) {
                        Log.w(TAG, "WARNING: Current location not available");
                        // Without a position, the camera frames every retailer with 100 px
                        // padding. With no retailers either, it zooms out to level 0, the whole
                        // world.
                        if (!initialRetailerMarkerList.isEmpty()) {
                            Log.d(TAG, "Showing showing only exchange retailers");
                            LatLngBounds.Builder outerBoundsBuilder = new LatLngBounds.Builder();
                            for (Marker m : initialRetailerMarkerList) {
                                outerBoundsBuilder.include(m.getPosition());
                            }
                            mMap.animateCamera(CameraUpdateFactory
                                    .newLatLngBounds(outerBoundsBuilder.build(), INITIAL_MAP_PADDING_PX),
                                    INITIAL_ANIMATION_LENGTH_MS, null);
                        } else {
                            Log.w(TAG, "WARNING: No retailers found, showing default zoom");
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(0), INITIAL_ANIMATION_LENGTH_MS, null);
                        }
                    }

                    @Override
                    public void onLocationAvailable(final LocationManager.LocationData myLoc, LocationManager locMan) {
                        LatLng currentLoc = new LatLng(myLoc.latitude, myLoc.longitude);
                        if (!initialRetailerMarkerList.isEmpty()) {
                            // calculate initial bounds to limit a move/fade animation
                            LatLngBounds.Builder outerBoundsBuilder = new LatLngBounds.Builder();
                            for (Marker m : initialRetailerMarkerList) {
                                outerBoundsBuilder.include(m.getPosition());
                            }
                            outerBoundsBuilder.include(currentLoc);
                            // calculate bounds from current position to closest retailer to trigger a slide animation there,
                            // and show an infoWindow over the closest marker
                            LatLngBounds.Builder closestBoundsBuilder = new LatLngBounds.Builder();
                            closestBoundsBuilder.include(currentLoc);
                            // This can be null only if no distance comes out below
                            // Float.MAX_VALUE. In that case the closer bounds hold just the
                            // current location.
                            Marker closestMarker = calculateClosestMarker(myLoc, initialRetailerMarkerList);
                            if (closestMarker != null) {
                                closestBoundsBuilder.include(closestMarker.getPosition());
                                closestMarker.showInfoWindow();
                                Log.d(TAG, "Closest retailer found: " + closestMarker);
                            } else {
                                Log.w(TAG, "WARNING: No closest retailer found out of " + initialRetailerMarkerList.size());
                            }

                            Log.d(TAG, "Adjusting map camera to current location and closest retailer");
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngBounds(outerBoundsBuilder.build(), INITIAL_MAP_PADDING_PX));
                            mMap.animateCamera(CameraUpdateFactory
                                    .newLatLngBounds(closestBoundsBuilder.build(), END_MAP_PADDING_PX),
                                    INITIAL_ANIMATION_LENGTH_MS, null);
                        } else {
                            // With no retailers, the camera centres on the user at zoom level 12.
                            Log.w(TAG, "WARNING: No retailers found, showing current location and default zoom");
                            mMap.animateCamera(CameraUpdateFactory
                                    .newLatLngZoom(currentLoc, DEFAULT_ZOOM_LEVEL),
                                    INITIAL_ANIMATION_LENGTH_MS, null);
                        }
                    }
                });

                // Done!
                Log.d(TAG, "onCreateView. View created");
            } else {
                Log.e(TAG, "ERROR: Coulnd't obtain a map object");
            }
        } else {
            Log.e(TAG, "ERROR: No coupon ID provided");
        }

        return v;
    }


    private void initMap(MapView mv, Bundle savedInstanceState) {
        // The saved Bundle lets the MapView restore its own state after recreation.
        mv.onCreate(savedInstanceState);
        try {
            // An initialization failure is only logged, and setup continues with whatever getMap
            // then returns.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Couldn't initialize Maps", e);
        }
    }


    /**
     * Returns one marker per retailer row for the coupon, in cursor order, or an empty list when
     * there are no rows or the cursor is null. The cursor is closed whenever it is not null.
     */
    private List<Marker> queryDbAndAddCouponRetailerLocations(Long couponId) {
        List<Marker> res = new ArrayList<>();
        Context ctx = getActivity();
        // retailer locations for this coupon
        CouponRetailerTable retailersTable = DbManager.getCouponRetailerTable(ctx);
        Cursor c = retailersTable.queryByCouponId(couponId);
        if (c != null) {
            if (c.getCount() > 0) {
                // fill map with locations
                synchronized (mMapMarkerLock) {
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        CouponRetailerDbjo retailer = new CouponRetailerDbjo(c);
                        // save a map marker for this location
                        Marker marker = addRetailerMarkerToMap(retailer);
                        res.add(marker);
                    }
                }
            } else {
                Log.w(TAG, "WARNING: No retailer locations for coupon " + couponId);
            }
            c.close();
        } else {
            Log.e(TAG, "ERROR: CouponRetailerTable returned a null cursor");
        }

        return res;
    }


    private Marker addRetailerMarkerToMap(CouponRetailerDbjo retailer) {
        LatLng retLocation = new LatLng(retailer.getLat(), retailer.getLon());
        // Hue 240 is the value of BitmapDescriptorFactory.HUE_BLUE, so every retailer marker, from
        // the database or the server, looks the same.
        return mMap.addMarker(new MarkerOptions()
                .position(retLocation)
                .title(retailer.getDsNombre())
                .icon(BitmapDescriptorFactory.defaultMarker(240)));
    }


    /**
     * A linear scan. The strict less-than keeps the first marker when two are equally close, and
     * an empty list returns null. For example, distances 800, 300 and 300 m select the second
     * marker.
     */
    private Marker calculateClosestMarker(final LocationManager.LocationData loc, List<Marker> markerList) {
        Marker closestMarker = null;
        float minDistance = Float.MAX_VALUE;
        for (Marker m : markerList) {
            LatLng ll = m.getPosition();
            float calcDistance = Toolbox.getDistanceInMeters(loc, ll);
            Log.d(TAG, "Distance to " + m.getTitle() + ": " + calcDistance + "m");
            if (calcDistance < minDistance) {
                minDistance = calcDistance;
                closestMarker = m;
            }
        }
        return closestMarker;
    }




    // event handlers

    @Override
    public void onCameraChange(CameraPosition camPos) {
        // Every camera movement fires this, including the initial animations and the centring
        // after a marker click, and each one leads to a fresh location request and a server
        // download sized to the new view.
        Log.d(TAG, "Map camera changed: " + camPos + " requesting current position");
        mLocationManager.getLocation(new LocationManager.LocationListener() {
            @Override
            public void onLocationUnavailable(LocationManager locMan) {
                Log.w(TAG, "Location unavailable");
            }

            @Override
            public void onLocationAvailable(LocationManager.LocationData myLoc, LocationManager locMan) {
                // calculate radius of visible region
                VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
                Log.d(TAG, "Current location received. Visible region: " + visibleRegion);
                // The distances run from the user to all four corners of the visible region. The
                // largest one is a radius that covers the whole view around the user, even when
                // the user is off screen.
                float[] cornerDist = new float[] {
                        Toolbox.getDistanceInMeters(myLoc, visibleRegion.farLeft),
                        Toolbox.getDistanceInMeters(myLoc, visibleRegion.farRight),
                        Toolbox.getDistanceInMeters(myLoc, visibleRegion.nearRight),
                        Toolbox.getDistanceInMeters(myLoc, visibleRegion.nearLeft)
                };
                Log.d(TAG, "Distance to corners: " + Arrays.toString(cornerDist));
                // Float.MIN_VALUE is the smallest positive float, not the most negative one. Since
                // distances are never negative, it still works as a starting maximum.
                float fartherDist = Float.MIN_VALUE;
                for (float d : cornerDist) {
                    if (d > fartherDist) {
                        fartherDist = d;
                    }
                }
                // Float division, then rounding. For example, a farthest corner at 12,600 m gives
                // 12.6, which rounds to 13 km, and anything under 500 m gives 0 km.
                int radiusKm = Math.round(fartherDist / 1000);
                Log.d(TAG, "Calculated max visible radius from current location: " + radiusKm + "Km");

                // query api, then add retailer markers to the map
                requestAndAddRetailers(myLoc, radiusKm);
            }
        });
    }




    private void requestAndAddRetailers(final LocationManager.LocationData myLoc, int radiusKm) {
        // getActivity returns null once the fragment is detached, for example when a late location
        // callback arrives after dismissal. In that case no request is made.
        Context ctx = getActivity();
        if (ctx != null) {
            HttpItemDownloadTask<CouponRetailerDbjo> task = new HttpItemDownloadTask<>(
                    ServerApi.buildGetCouponsGeoUrl(ctx, myLoc.postalCode, myLoc.latitude, myLoc.longitude, radiusKm, mCouponId),
                    new CouponRetailerParser()
            );
            task.setListener(new HttpItemDownloadTask.IItemRxListener<CouponRetailerDbjo>() {
                // Received items accumulate here and are applied to the map only when the download
                // finishes.
                private List<CouponRetailerDbjo> mRetailerList = new ArrayList<>();
                @Override
                public void onItemReceived(CouponRetailerDbjo obj) {
                    mRetailerList.add(obj);
                }

                @Override
                public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task) {
                    // When no items arrive, the current markers stay. The success flag is only
                    // logged, so any received items replace the markers even when success is
                    // false.
                    if (itemCount > 0) {
                        Log.d(TAG, "Coupon retailer loading task finished. Number of items processed: "
                                + itemCount + ", success?: " + success
                                + ". Clearing map and adding markers");
                        List<Marker> markerList = new ArrayList<>(itemCount);
                        synchronized (mMapMarkerLock) {
                            // clear existing map markers
                            mMap.clear();
                            // add a marker for each retailer
                            for (CouponRetailerDbjo ret : mRetailerList) {
                                Marker m = addRetailerMarkerToMap(ret);
                                // keep marker in the view if the user has interacted clicking on it during async loading
                                if (mClickedMarkerPosition != null) {
                                    LatLng ll = m.getPosition();
                                    // A match is found by exact coordinates, because clear
                                    // discarded the clicked Marker object and each marker here is
                                    // new.
                                    if (ll.equals(mClickedMarkerPosition)) {
                                        Log.d(TAG, "Showing clicked marker info window");
                                        m.showInfoWindow();
                                    }
                                }
                                markerList.add(m);
                            }
                            // after adding the markers to the map, show closest to current location if no other was clicked
                            if (mClickedMarkerPosition == null) {
                                Marker closestMarker = calculateClosestMarker(myLoc, markerList);
                                if (closestMarker != null) {
                                    Log.d(TAG, "Showing closest marker info window");
                                    closestMarker.showInfoWindow();
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "Coupon retailer task finished with no items procesed: " + itemCount);
                    }
                }
            });
            Log.d(TAG, "Launching task to load retailers for cupon " + mCouponId);
            task.execute();
        } else {
            Log.e(TAG, "ERROR: couldn't launch coupons request task due to null context");
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the default click behaviour of centring the marker and opening its
        // info window. The resulting camera move triggers a new download, and this stored position
        // reopens the window afterwards.
        mClickedMarkerPosition = marker.getPosition();
        Log.d(TAG, "Clicked marker with position: " + mClickedMarkerPosition);
        return false;
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map state saved here comes back through initMap's mv.onCreate(savedInstanceState)
        // when the fragment is recreated.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume. Starting location manager and map");
        // On resume, location updates start before the map resumes. On pause, the map pauses
        // before location updates stop.
        // Without a map there is no location manager
        if (mLocationManager != null) mLocationManager.start();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause. Stopping location manager and map");
        mMapView.onPause();
        if (mLocationManager != null) mLocationManager.stop();
        super.onPause();
    }

}
