package mx.gob.dalviria.qrobus.data;

/**
 * A bonus that can be bought for a card type (bonos/tipos, and CardType.bonos). costo_formato is
 * the price already formatted for display.
 */
public class Bonus {

    private int id;

    private String costo_formato;

    private int dias_duracion;

    public int getId() {
        return id;
    }

    public String getCosto_formato() {
        return costo_formato;
    }

    public int getDias_duracion() {
        return dias_duracion;
    }
}
