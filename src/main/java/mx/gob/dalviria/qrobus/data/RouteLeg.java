/*
 * Describes one leg of a route: a ride on a line in a given direction from one stop to another. It
 * also works out the leg's travel distance once and keeps it. Both stops must be set before the
 * distance is first read.
 */
package mx.gob.dalviria.qrobus.data;

import android.location.Location;

public class RouteLeg {

    private Stop fromStop;
    private Stop toStop;
    private Line line;
    private int direction;
    private float distanceInMeters;

    public Stop getFromStop() {
        return fromStop;
    }

    public void setFromStop(Stop fromStop) {
        this.fromStop = fromStop;
    }

    public Stop getToStop() {
        return toStop;
    }

    public void setToStop(Stop toStop) {
        this.toStop = toStop;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public float getDistanceInMeters() {
        // Zero means the distance has not been computed yet. It is then taken as the straight-line
        // distance between the two stops times 1.4, so stops 1000 m apart give 1400. If both stops
        // share coordinates the result is 0, so it is worked out again on every call.
        if (distanceInMeters == 0f) {
            Location l1 = new Location("");
            l1.setLatitude(fromStop.getLatitude());
            l1.setLongitude(fromStop.getLongitude());
            Location l2 = new Location("");
            l2.setLatitude(toStop.getLatitude());
            l2.setLongitude(toStop.getLongitude());
            distanceInMeters = l1.distanceTo(l2) * 1.4f;
        }
        return distanceInMeters;
    }

    @Override
    public String toString() {
        String result = "";
        if (fromStop != null) {
            result += "*fromStop: " + fromStop.getName() + " ";
        }
        if (toStop != null) {
            result += "*toStop: " + toStop.getName() + " ";
        }
        if (line != null) {
            result += "*line: " + line.getId() + " ";
        }
        // A direction of 0 counts as unset and is left out.
        if (direction != 0) {
            result += "*direction: " + direction + " ";
        }
        return result;
    }

}
