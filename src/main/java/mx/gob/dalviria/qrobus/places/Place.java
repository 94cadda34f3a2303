package mx.gob.dalviria.qrobus.places;

import java.util.Locale;

/**
 * A place from the places service (Place/), or one built locally from a favourite with only an
 * address and coordinates.
 */
public class Place {

    private String name;

    private String formattedAddress;

    private double latitude;

    private double longitude;

    public Place() {
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The name followed by the address, for example "Plaza Central, Av. Juárez 1, Centro". Either
     * one alone when the other is empty, or when the address already starts with the name. With
     * neither, the coordinates, as "20.593056, -100.392222".
     */
    public String getDisplayName() {
        boolean hasName = name != null && name.trim().length() > 0;
        boolean hasAddress = formattedAddress != null && formattedAddress.trim().length() > 0;

        if (hasName && hasAddress) {
            if (formattedAddress.trim().startsWith(name.trim())) {
                return formattedAddress.trim();
            }
            return name.trim() + ", " + formattedAddress.trim();
        }
        if (hasName) {
            return name.trim();
        }
        if (hasAddress) {
            return formattedAddress.trim();
        }
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }
}
