/*
 * Shows a Google map of users near a given point, grouping users with identical coordinates under
 * one marker. onCreateView reads lat, lon and range from the arguments, inflates the layout once
 * and requests the map asynchronously. onMapReady sets the map type and calls populateMarkers,
 * which posts the search circle to the nearest-users endpoint. From the response it builds one
 * marker per distinct position and a bounds box for the camera. Tapping a marker opens a dialog
 * listing its users, each row linking to ProfileActivity.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;

/**
 * Map interface
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

  // This is our map
  private GoogleMap mMap;

  //View
  private View view ;

  // True for multi marker editable
  private boolean mEditable = false;

  //Custom position and zoom
  private String mMapType = "1";
  /**
   * Only "1" fits the camera to all markers; any other value centres on the search point at
   * mDefaultZoom, except when exactly one user comes back.
   */
  private String mUseSmartZoom = "1";
   /**
    * Search centre, replaced from the fragment arguments in onCreateView; the 0.0 defaults only
    * remain if parsing fails.
    */
   private Double mLatitudePos = 0.0;
  private Double mLongitudePos = 0.0;
  /**
   * Search range from the arguments, sent multiplied by 1000 as circle_radius.
   */
  private Integer mRange =10;
  /**
   * Zoom applied when a single user is found or smart zoom is off.
   */
  private float mDefaultZoom = 10;

  //Data array
  private ArrayList<Map<String, Object>> dataArray = new ArrayList<>();

  /**
   * Endpoint prefix; populateMarkers appends order, direction, page and a trailing true, giving
   * nearest_users/searchNearestUsers/date_created/DESC/1/true with the values below.
   */
  private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
  private String order = "date_created";
  private String orderDirection = "DESC";
  private  int page = 1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      try {
          // lat and lon must arrive as String arguments and range as an Integer; a missing or
          // differently typed value lands in the catch, which queues a message and finishes the
          // host activity.
          mLatitudePos = Double.parseDouble((String) getArguments().get("lat"));
          mLongitudePos = Double.parseDouble((String) getArguments().get("lon"));
          mRange = (Integer) getArguments().get("range");

      }catch (Exception e){
          Messages.getInstance().add("Coordinates not defined!");
          getActivity().finish();
      }
      // Inflate the view only once
      if(view == null){
          // The view is kept in a field, so a later onCreateView on the same fragment returns it
          // without inflating again or requesting the map a second time.
          view = inflater.inflate(R.layout.fragment_map, null);
      // Obtain the SupportMapFragment and get notified when the map is ready to be used.
      SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
        .findFragmentById(R.id.map);
      // onMapReady receives the map once it is available, and markers are only requested from
      // there, so mMap is set before populateMarkers uses it.
      mapFragment.getMapAsync(this);
      }
    return view;
}
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
      // mMapType is "1" as initialised, giving a normal map; "2" to "4" select satellite, hybrid
      // and terrain, and any other value falls back to normal.
      switch (mMapType) {
          case "1":
              mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
              break;
          case "2":
              mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
              break;
          case "3":
              mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
              break;
          case "4":
              mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
              break;
          default:
              mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
              break;
      }

      populateMarkers();
  }

  private void populateMarkers() {

      RequestParams params = new RequestParams();
      params.put("circle_center_lat",mLatitudePos);
      params.put("circle_center_lon",mLongitudePos);
      // Example: a range of 10 is sent as 10000.
      params.put("circle_radius",mRange*1000);

      ApiClient.getInstance().post(getNearestUsersMethod+order+"/"+orderDirection+"/"+page+"/true", params, new ApiResponseHandler() {

          @Override
          public void onSuccess(Map<String, Object> data) {
              // checkPermissions decides whether the payload is used at all; when it returns false
              // nothing is drawn and the camera is not moved.
              if(Base.getInstance().checkPermissions(data)) {
                  //Retrieve result data
                  Map<String, Object> response = (Map<String, Object>)data.get("data");

                  // count arrives as a String. Zero queues a message and closes the activity (if
                  // the fragment is still attached to it), so no markers or bounds are built.
                  int count = Integer.parseInt((String) response.get("count"));

                  if(count == 0){
                      Messages.getInstance().add("No users found!");
                      if (getActivity() != null) {
                          getActivity().finish();
                      }
                  }else {
                      //Get array
                      dataArray = (ArrayList<Map<String, Object>>) response.get("users");

                      // These are the markers keys
                      LatLngBounds.Builder builder = new LatLngBounds.Builder();
                      //Hash map with set: Marker -> Array(id, name)
                      final Map<Marker, ArrayList<Map<String, String>>> markerMap = new HashMap<>();
                      //Already used places iterator
                      ArrayList<Integer> iteratorList = new ArrayList<>();
                      // index mirrors the position of markerData in dataArray and must advance on
                      // every pass, skipped ones included, to stay aligned with the positions
                      // stored in iteratorList.
                      Integer index = 0;

                      for (Map<String, Object> markerData : dataArray) {
                          //Check if this index is used
                          if (iteratorList.contains(index)) {
                              index++;
                              continue;
                          }

                          //Place array
                          ArrayList<Map<String, String>> placeArray = new ArrayList<>();

                          //Marker data
                          Double latitude = (Double) markerData.get("lat");
                          Double longitude = (Double) markerData.get("lon");

                          //Find if any other user is located at same place
                          Integer internalIndex = 0;

                          // Scans the whole list, the current entry included, collecting every
                          // user at exactly the same coordinates and recording their positions as
                          // used. Example with A(1,2), B(1,2), C(3,4): at index 0, A and B join
                          // one placeArray and 0 and 1 are recorded; index 1 is then skipped;
                          // index 2 gives C its own marker.
                          for (Map<String, Object> markerDataCheck : dataArray) {

                              final Double placeLatitude = (Double) markerDataCheck.get("lat");
                              final Double placeLongitude = (Double) markerDataCheck.get("lon");
                              final String id = (String) markerDataCheck.get("gid");
                              final String name = (String) markerDataCheck.get("info");

                              // Double.equals compares exact values, so two points that differ by
                              // any fraction get separate markers.
                              if (latitude.equals(placeLatitude) && longitude.equals(placeLongitude)) {

                                  //Add users to place array marker
                                  Map<String, String> userInfoMap = new HashMap<>();

                                  userInfoMap.put("id", id);
                                  userInfoMap.put("name", name);
                                  placeArray.add(userInfoMap);

                                  //Fill up indexes
                                  iteratorList.add(internalIndex);

                              }

                              internalIndex++;
                          }

                          // Fixed colour; getMarkerIcon turns it into a marker hue below.
                          final String markerColor = "FFFFFF";

                          // Position on map
                          LatLng maker_position = new LatLng(Double.parseDouble(String.valueOf(latitude)), Double.parseDouble(String.valueOf(longitude)));
                          // Add a marker
                          MarkerOptions marker_options = new MarkerOptions().position(maker_position);
                          // Add maker position to bounds
                          builder.include(maker_position);
                          // Last step set it:
                          if (mEditable)
                              marker_options.draggable(true);

                          // The marker becomes the key in markerMap, which is how the click
                          // listener finds the users placed at it.
                          Marker currentMarker = mMap.addMarker(marker_options);

                          markerMap.put(currentMarker, placeArray);

                          // Icon
                          if (!markerColor.equals("null"))
                              currentMarker.setIcon(getMarkerIcon("#" + markerColor));

                          // Set again on each pass, so each new listener replaces the previous
                          // one; every instance reads the same markerMap, so a tap on any marker
                          // still resolves to its own user list.
                          mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                              @Override
                              public boolean onMarkerClick(Marker marker) {

                                  //Get marker array data
                                  final ArrayList<Map<String, String>> userList = markerMap.get(marker);

                                  // custom dialog
                                  final Dialog dialog = new Dialog(getActivity());
                                  final LanguagePages languagePages = LanguagePages.getInstance();
                                  dialog.setTitle(languagePages.get("text_select", getString(R.string.text_select)));
                                  dialog.setContentView(R.layout.marker_dialog_content);

                                  //ListView definition
                                  ListView lvUsersList = (ListView) dialog.findViewById(R.id.usersListView);

                                  //User list names
                                  String[] usersNames = new String[userList.size()];

                                  //Hash map of position->id
                                  final Map<Integer, String> listRelations = new HashMap<>();

                                  //Fill up data
                                  int z = 0;
                                  for (Map<String, String> userInfo : userList) {
                                      usersNames[z] = userInfo.get("name");
                                      // listRelations maps list position to user id in the same
                                      // order as usersNames, so a tapped row yields the matching
                                      // id.
                                      listRelations.put(z, userInfo.get("id"));
                                      z++;
                                  }

                                  //Create array adapter
                                  ArrayAdapter<String> adp = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, usersNames);
                                  lvUsersList.setAdapter(adp);

                                  dialog.show();

                                  lvUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                             //Get user id
                                             final int userId = Integer.parseInt(listRelations.get(position));

                                             //redirect to profile
                                             Intent i = new Intent(getContext(), ProfileActivity.class);
                                             i.putExtra("id", userId);
                                             startActivity(i);

                                         }
                                  });

                                  // Returning true consumes the tap, so the map's default marker
                                  // behaviour does not run alongside the dialog.
                                  return true;
                              }
                          });

                          index++;
                      }

                      // The bounds cover every marker position added in the loop.
                      final LatLngBounds bounds = builder.build();
                      // With one user the bounds collapse to a single point, so the zoom is reset
                      // to mDefaultZoom right after fitting them. The arguments 100, 100, 0 fit
                      // the bounds into a 100 by 100 area with no padding.
                      if (dataArray.size() == 1) {
                          mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                          mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                      } else if (mUseSmartZoom.equals("1")) {
                          mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                      } else {
                          // Smart zoom is off, so the camera centres on the search point rather
                          // than on the users.
                          LatLng myLatLng = new LatLng(mLatitudePos, mLongitudePos);
                          mMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
                          mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                      }
                  }
              }

          }

          @Override
          public void onFailure(Map<String, Object> error) {
              //None
          }
      });
  }

  /**
   * Parses a colour string such as "#FFFFFF" and converts it to HSV, keeping only the hue for the
   * default pin; saturation and value are dropped, so white, whose hue is 0, yields the hue-0 pin.
   */
  public BitmapDescriptor getMarkerIcon(String color) {
      float[] hsv = new float[3];
      Color.colorToHSV(Color.parseColor(color), hsv);
      return BitmapDescriptorFactory.defaultMarker(hsv[0]);
  }

    public void showMessage(String message) {

        // Needs a view with id content_edit in the host activity; the X action dismisses the bar
        // before its long timeout ends.
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.content_edit), message, Snackbar.LENGTH_LONG);
        snackbar.setAction("X", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }

    public void showMessages(String[] messages) {
        // Joins all messages into one Snackbar; for example {"a","b"} is shown as "a, b".
        showMessage(TextUtils.join(", ", messages));
    }

}
