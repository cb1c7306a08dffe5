/*
 * Holds one custom permission name as a string constant, prefixed with this package name.
 */
package es.solrivel.gps_mapa;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "es.solrivel.gps_mapa.permission.MAPS_RECEIVE";
    }
}
