package mx.gob.dalviria.qrobus.data;

/**
 * One autocompletar_tutor entry of tramites_rep/validaCurp: the value for the requirement whose tag
 * equals id.
 */
public class CurpItem {

    private String id;

    private String valor;

    public String getId() {
        return id;
    }

    public String getValor() {
        return valor;
    }
}
