/*
 * Describes one requirement entry and holds the value entered for it. The descriptive part has the
 * id in consecutivo, a type code from the TYPE_ constants, order, label and description, a
 * mandatory flag, length bounds, an age category from the AGE_ constants, a catalog name and the
 * choices in opciones. respuesta, error, error_texto and editable are changed through setters as
 * input is handled. getAnswer packs consecutivo and respuesta into a small JSON object.
 */
package mx.gob.dalviria.qrobus.data;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProcedureRequirement {

    /**
     * Type codes; single option is 0x08 and multiple option 0x09, so the declaration order does
     * not follow the numeric order.
     */
    public static final int TYPE_IMAGE_PDF = 0x01;

    public static final int TYPE_TEXT = 0x02;

    public static final int TYPE_INFO = 0x03;

    public static final int TYPE_INTEGER = 0x04;

    public static final int TYPE_DECIMAL = 0x05;

    public static final int TYPE_VIDEO = 0x06;

    public static final int TYPE_MULTIPLE_OPTION = 0x09;

    public static final int TYPE_SINGLE_OPTION = 0x08;

    public static final int TYPE_AUDIO = 0x0a;

    public static final int TYPE_CURP = 0x0b;

    public static final int TYPE_CATALOG = 0x0c;

    public static final int TYPE_EMAIL = 0x0d;

    public static final int TYPE_DATE = 0x0e;

    /**
     * Age categories; AGE_ALL (0x03) has the same bits as AGE_MINOR | AGE_ADULT.
     */
    public static final int AGE_MINOR = 0x01;

    public static final int AGE_ADULT = 0x02;

    public static final int AGE_ALL = 0x03;

    private int consecutivo;

    private int tipo_id;

    private String tipo_nombre;

    private int orden;

    private String requisito;

    private String descripcion;

    private boolean obligatorio;

    /**
     * Minimum and maximum length are kept next to the valida_longitud flag; this class only stores
     * them and runs no check of its own.
     */
    private int longitud_minima;

    private int longitud_maxima;

    private boolean valida_longitud;

    private int tipo_edad;

    private String nombre_catalogo;

    private boolean mostrar;

    /**
     * The getter returns this list itself, so changes made through it are seen by this object.
     */
    private ArrayList<ProcedureRequirementListItem> opciones;

    private String tag;

    /**
     * respuesta is what getAnswer sends under the valor key; this field and the three after it
     * have no logic beyond their setters.
     */
    private String respuesta;

    private boolean error;

    private String error_texto;

    private boolean editable;

    public int getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        this.consecutivo = consecutivo;
    }

    public int getTipo_id() {
        return tipo_id;
    }

    public void setTipo_id(int tipo_id) {
        this.tipo_id = tipo_id;
    }

    public String getTipo_nombre() {
        return tipo_nombre;
    }

    public void setTipo_nombre(String tipo_nombre) {
        this.tipo_nombre = tipo_nombre;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public String getRequisito() {
        return requisito;
    }

    public void setRequisito(String requisito) {
        this.requisito = requisito;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isObligatorio() {
        return obligatorio;
    }

    public void setObligatorio(boolean obligatorio) {
        this.obligatorio = obligatorio;
    }

    public int getLongitud_minima() {
        return longitud_minima;
    }

    public void setLongitud_minima(int longitud_minima) {
        this.longitud_minima = longitud_minima;
    }

    public int getLongitud_maxima() {
        return longitud_maxima;
    }

    public void setLongitud_maxima(int longitud_maxima) {
        this.longitud_maxima = longitud_maxima;
    }

    public boolean isValida_longitud() {
        return valida_longitud;
    }

    public void setValida_longitud(boolean valida_longitud) {
        this.valida_longitud = valida_longitud;
    }

    public int getTipo_edad() {
        return tipo_edad;
    }

    public void setTipo_edad(int tipo_edad) {
        this.tipo_edad = tipo_edad;
    }

    public String getNombre_catalogo() {
        return nombre_catalogo;
    }

    public void setNombre_catalogo(String nombre_catalogo) {
        this.nombre_catalogo = nombre_catalogo;
    }

    public boolean isMostrar() {
        return mostrar;
    }

    public void setMostrar(boolean mostrar) {
        this.mostrar = mostrar;
    }

    public ArrayList<ProcedureRequirementListItem> getOpciones() {
        return opciones;
    }

    public void setOpciones(ArrayList<ProcedureRequirementListItem> opciones) {
        this.opciones = opciones;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(String respuesta) {
        this.respuesta = respuesta;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getError_texto() {
        return error_texto;
    }

    public void setError_texto(String error_texto) {
        this.error_texto = error_texto;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * For consecutivo 7 and respuesta abc it returns {"consecutivo":7,"valor":"abc"}. With a null
     * respuesta, JSONObject.put removes valor instead of storing null. It returns null only if
     * building the object throws.
     */
    public JSONObject getAnswer() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("consecutivo", consecutivo);
            obj.put("valor", respuesta);
            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
