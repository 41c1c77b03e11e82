// Stand-in for Google Maps for Android (not served for android.support): the camera changes the
// app asks for, computed on a Web Mercator world 256 pixels wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return zoomBy(zoom, false);
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1, true);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1, true);
    }

    /**
     * The zoom is not clamped here, while the real map keeps it between its minimum and maximum
     * zoom.
     */
    private static CameraUpdate zoomBy(final float zoom, final boolean relative) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(c.target, relative ? c.zoom + zoom : zoom, c.tilt, c.bearing);
            }
        };
    }

    /**
     * The real update throws IllegalStateException when the map view has not been laid out, but
     * here GoogleMap turns a zero view size into 1 pixel, so no exception comes.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int viewWidth, int viewHeight) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    /** The largest zoom at which the bounds fit in the area less the padding on each side. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
        double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
        double room = Math.min((width - 2.0 * padding) / Math.max(spanX, 1e-9),
                (height - 2.0 * padding) / Math.max(spanY, 1e-9));
        float zoom = (float) Math.min(MAX_ZOOM, Math.max(0, Math.log(room) / Math.log(2)));
        return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
    }
}
