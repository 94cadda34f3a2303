package mx.gob.dalviria.qrobus.places;

/**
 * A places-service session from Session/: id goes in the x-rym-session header and token is the key
 * that signs later requests.
 */
public class Session {

    private String id;

    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
