package mx.gob.dalviria.qrobus.places;

import java.util.ArrayList;

/**
 * The result of Search/?term. A reply without predictions leaves the list empty, not null.
 */
public class Search {

    private ArrayList<Prediction> predictions = new ArrayList<>();

    public Search() {
    }

    public ArrayList<Prediction> getPredictions() {
        return predictions;
    }
}
