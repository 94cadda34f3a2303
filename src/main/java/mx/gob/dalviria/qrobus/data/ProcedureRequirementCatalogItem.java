package mx.gob.dalviria.qrobus.data;

/**
 * One element of a procedure catalog. padre_1 to padre_3 hold the ids of the selected items of
 * the parent catalogs this element belongs to.
 */
public class ProcedureRequirementCatalogItem {

    private String id;

    private String nombre;

    private String padre_1;

    private String padre_2;

    private String padre_3;

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPadre_1() {
        return padre_1;
    }

    public String getPadre_2() {
        return padre_2;
    }

    public String getPadre_3() {
        return padre_3;
    }
}
