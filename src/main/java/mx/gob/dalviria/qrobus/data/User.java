package mx.gob.dalviria.qrobus.data;

/**
 * The signed-in user as sesion/init returns it (data.usuario). It is kept in Configuration as Gson
 * JSON, and register sends the whole object as its request body. An id of 0 means no user.
 */
public class User {

    private int id;

    private String nombre;

    private String paterno;

    private String materno;

    private String correo;

    private String telefono;

    public User() {
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPaterno() {
        return paterno;
    }

    public void setPaterno(String paterno) {
        this.paterno = paterno;
    }

    public String getMaterno() {
        return materno;
    }

    public void setMaterno(String materno) {
        this.materno = materno;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
