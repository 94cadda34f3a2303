/*
 * Inflates the no-QR header layout, which has no data to bind, and every instance inflates its own
 * new view.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;

import mx.gob.dalviria.qrobus.R;

public class MakeReportNoQrHeaderRowViewHandler extends ViewHandler {

    public MakeReportNoQrHeaderRowViewHandler(Activity activity) {

        super(activity);

        this.view = LayoutInflater.from(activity).inflate(R.layout.view_make_report_no_qr_header, null);
    }
}
