package mx.gob.dalviria.qrobus.data;

import java.util.ArrayList;

/**
 * Balance and movements of a card (tarjetas/informacion). Movement dates are
 * "yyyy-MM-dd HH:mm:ss". A reply without usos or recargas leaves that list empty, not null.
 */
public class CardInformation {

    private double saldo_actual;

    private boolean abono_pendiente;

    private double pendiente_validar;

    private ArrayList<Use> usos = new ArrayList<>();

    private ArrayList<Recharge> recargas = new ArrayList<>();

    public CardInformation() {
    }

    public double getSaldo_actual() {
        return saldo_actual;
    }

    public boolean isAbono_pendiente() {
        return abono_pendiente;
    }

    public double getPendiente_validar() {
        return pendiente_validar;
    }

    public ArrayList<Use> getUsos() {
        return usos;
    }

    public ArrayList<Recharge> getRecargas() {
        return recargas;
    }

    /**
     * A trip paid with the card: the line and unit (bus number) it was paid on.
     */
    public static class Use {

        private String linea;

        private String unidad;

        private double monto;

        private String fecha;

        public String getLinea() {
            return linea;
        }

        public String getUnidad() {
            return unidad;
        }

        public double getMonto() {
            return monto;
        }

        public String getFecha() {
            return fecha;
        }
    }

    /**
     * A recharge of the card at the place named by lugar.
     */
    public static class Recharge {

        private String lugar;

        private double monto;

        private String fecha;

        public String getLugar() {
            return lugar;
        }

        public double getMonto() {
            return monto;
        }

        public String getFecha() {
            return fecha;
        }
    }
}
