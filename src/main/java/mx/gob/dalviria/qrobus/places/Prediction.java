package mx.gob.dalviria.qrobus.places;

/**
 * One search suggestion: its text and the id that Place/?placeId resolves.
 */
public class Prediction {

    private String place_id;

    private String description;

    public String getPlace_id() {
        return place_id;
    }

    public String getDescription() {
        return description;
    }
}
