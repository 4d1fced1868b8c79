/*
 * Receives the location permissions that were granted, with the request code they were asked
 * under.
 */
package cz.jalmevel.cityguide.fragment;

import java.util.List;

/**
 * Oznámení o udělení oprávnění k poloze (viz {@link MapBoxMapFragment}). V Javě, aby potomek mohl
 * seznam převzít jako List i MutableList.
 */
public interface MapPermissionCallbacks {
    void onPermissionsGranted(int requestCode, List<String> perms);
}
