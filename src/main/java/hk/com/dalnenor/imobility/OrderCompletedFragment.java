/*
 * Shows the result of a submitted order as a frameless, translucent dialog, built from the string
 * array passed in its arguments under "data". onCreate reads that array. onCreateView then fills
 * the order fields, and it must call create_ct first, because create_ct fills the fee rows and
 * adds each fee into total_fee. gettotal then adds total_fee to, or subtracts it from, price times
 * quantity. The back button leaves for OrderStatusActivity in a fresh task. The loading helpers
 * show or hide a progress indicator in the host activity, and the lifecycle callbacks report pause
 * and resume to CustomApplication.
 */
package hk.com.dalnenor.imobility;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.utils.StringHelper;

public class OrderCompletedFragment extends DialogFragment {

    /**
     * The ten fee rows, their amount texts and their name texts. Slot i of each array belongs to
     * the same row and to _data[20 + i].
     */
    private LinearLayout[] ct;
    private TextView[] ct_t;
    private TextView[] ct_n;
    /**
     * Order fields by position, read once in onCreate. create_ct reads positions 20 to 29, so the
     * array needs at least 30 entries.
     */
    private String[] _data;
    /**
     * Sum of the fee amounts parsed in create_ct. It starts at zero and only create_ct adds to it,
     * so create_ct must run before gettotal.
     */
    private Float total_fee = 0.0f;

    private ProgressDialog pDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a translucent theme with no title bar, so only the inflated layout shows
        // over the screen behind it.
        this.setStyle(DialogFragment.STYLE_NO_FRAME,
                android.R.style.Theme_Translucent_NoTitleBar);//Translucent_NoTitleBar
        // The array arrives through setArguments as a Bundle entry. A String[] is Serializable, so
        // getSerializable returns it and the cast holds.
        _data = (String[]) getArguments().getSerializable("data");
        // get data
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_order_completed, container
                , false);

        TextView coltitle_reference_no = (TextView) view
                .findViewById(R.id.coltitle_reference_no);
        TextView buy_sell = (TextView) view.findViewById(R.id.buy_sell);
        TextView stock_code = (TextView) view
                .findViewById(R.id.stock_code);
        TextView stock_name = (TextView) view.findViewById(R.id.stock_name);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView quantity = (TextView) view.findViewById(R.id.quantity);
        TextView order_type = (TextView) view.findViewById(R.id.order_type);
        TextView total = (TextView) view.findViewById(R.id.total);

        // This must come before the total below, because create_ct is what fills total_fee.
        create_ct(view);

        Log.v("ref", "refno : " + _data[2]);
        coltitle_reference_no.setText(_data[2]);
        buy_sell.setText(_data[8]);
        stock_name.setText(_data[0]);
        stock_code.setText(_data[10]);

        // Price is shown as "(currency)$price"; for example, _data[14] "USD" and _data[4] "12.5"
        // give "(USD)$12.5".
        price.setText("(" + _data[14] + ")$" + _data[4]);

        quantity.setText(setqty(_data[6]));

        order_type.setText(WebserviceManager.sharedManager()
                .getOrderTypeName(_data[5], _data[11], _data[17]));

        // Any "B" in _data[13] takes the first branch, which adds the fees to price times
        // quantity. Anything else subtracts them.
        if (_data[13].indexOf("B") != -1) {

            // 3.(l_e[2] * quantity)+factor_price
            total.setText(gettotal(_data[4], _data[6], 0));

        } else {

            // 3.(l_e[2] * quantity)-factor_price

            total.setText(gettotal(_data[4], _data[6], 1));

        }

        Button back = (Button) view.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // CLEAR_TASK with NEW_TASK empties the current task before OrderStatusActivity
                // starts, so the back key from the status screen cannot return to this dialog or
                // to the order screens under it.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(getActivity(),
                        OrderStatusActivity.class);
                startActivity(intent);

            }
        });

        return view;
    }

    /**
     * Strips the first comma from price and every comma from quantity. It then computes price
     * times quantity plus total_fee (orderSide 0) or minus total_fee (otherwise) to three
     * decimals, and groups the integer part by thousands. Trace: price "1,000", quantity "1,200",
     * total_fee 34.5 and side 0 give 1000 × 1200 + 34.5 = "1200034.500", then "1,200,034.500",
     * returned as "(currency)$1,200,034.500". Text that still holds a comma or other non-numeric
     * characters makes parseDouble throw NumberFormatException.
     */
    private String gettotal(String price, String quantity, int orderSide) {
        if (price.indexOf(",") != -1) {
            price = price.substring(0, price.indexOf(","))
                    + price.substring(price.indexOf(",") + 1,
                    price.length());
        }
        if (quantity.indexOf(",") != -1) {
            quantity = quantity.replace(",", "");
        }

        Log.v("float", "" + price);
        Log.v("float", "" + quantity);
        Log.v("float", "" + total_fee);
        String total_str = "";
        if (orderSide == 0) {
            total_str = String.format(
                    "%.03f",
                    Double.parseDouble(price) * Double.parseDouble(quantity)
                            + total_fee);
        } else {
            total_str = String.format(
                    "%.03f",
                    Double.parseDouble(price) * Double.parseDouble(quantity)
                            - total_fee);
        }
        // The value 7 covers three digits, the point and three decimals. Each pass inserts a comma
        // that many characters from the end, then moves the mark 4 further, past three more digits
        // and the new comma.
        int total = 7;
        Log.v("float", total_str);

        while (total_str.length() > total) {
            total_str = total_str.substring(0, total_str.length() - total)
                    + ","
                    + total_str.substring(total_str.length() - total,
                    total_str.length());
            total += 3;
            total++;
        }

        return "(" + _data[14] + ")$" + total_str;
    }

    /**
     * Inserts thousands commas into a digit string with the same moving-mark loop as gettotal,
     * starting 3 from the end: "1234567" becomes "1234,567" and then "1,234,567". A string of 3
     * characters or fewer comes back unchanged.
     */
    public String setqty(String value) {
        String total_str = value;
        int total = 3;
        while (total_str.length() > total) {
            total_str = total_str.substring(0, total_str.length() - total)
                    + ","
                    + total_str.substring(total_str.length() - total,
                    total_str.length());
            total += 3;
            total++;
        }
        return total_str;
    }

    /**
     * Binds the ten fee rows and fills one row per entry in _data[20..29]. An entry holding "-" is
     * skipped, and its row keeps the visibility the layout gives it. Any other entry needs a comma
     * and a "$". The text before the first comma is looked up as a fee name, and the text from "$"
     * on becomes the shown amount after the currency prefix. The text after "$" goes through
     * StringHelper.takepoint and into total_fee.
     */
    private void create_ct(View view) {
        ct = new LinearLayout[10];
        ct_t = new TextView[10];
        ct_n = new TextView[10];
        ct[0] = (LinearLayout) view.findViewById(R.id.ct001);
        ct[1] = (LinearLayout) view.findViewById(R.id.ct002);
        ct[2] = (LinearLayout) view.findViewById(R.id.ct003);
        ct[3] = (LinearLayout) view.findViewById(R.id.ct004);
        ct[4] = (LinearLayout) view.findViewById(R.id.ct005);
        ct[5] = (LinearLayout) view.findViewById(R.id.ct006);
        ct[6] = (LinearLayout) view.findViewById(R.id.ct007);
        ct[7] = (LinearLayout) view.findViewById(R.id.ct008);
        ct[8] = (LinearLayout) view.findViewById(R.id.ct009);
        ct[9] = (LinearLayout) view.findViewById(R.id.ct0010);

        ct_t[0] = (TextView) view.findViewById(R.id.ct1);
        ct_t[1] = (TextView) view.findViewById(R.id.ct2);
        ct_t[2] = (TextView) view.findViewById(R.id.ct3);
        ct_t[3] = (TextView) view.findViewById(R.id.ct4);
        ct_t[4] = (TextView) view.findViewById(R.id.ct5);
        ct_t[5] = (TextView) view.findViewById(R.id.ct6);
        ct_t[6] = (TextView) view.findViewById(R.id.ct7);
        ct_t[7] = (TextView) view.findViewById(R.id.ct8);
        ct_t[8] = (TextView) view.findViewById(R.id.ct9);
        ct_t[9] = (TextView) view.findViewById(R.id.ct10);

        ct_n[0] = (TextView) view.findViewById(R.id.ct01);
        ct_n[1] = (TextView) view.findViewById(R.id.ct02);
        ct_n[2] = (TextView) view.findViewById(R.id.ct03);
        ct_n[3] = (TextView) view.findViewById(R.id.ct04);
        ct_n[4] = (TextView) view.findViewById(R.id.ct05);
        ct_n[5] = (TextView) view.findViewById(R.id.ct06);
        ct_n[6] = (TextView) view.findViewById(R.id.ct07);
        ct_n[7] = (TextView) view.findViewById(R.id.ct08);
        ct_n[8] = (TextView) view.findViewById(R.id.ct09);
        ct_n[9] = (TextView) view.findViewById(R.id.ct010);

        for (int i = 0; i < 10; i++) {
            if (_data[i + 20].indexOf("-") == -1) {
                ct_n[i].setText(WebserviceManager.sharedManager()
                        .getTransactionFeeName(
                                _data[i + 20].substring(0, _data[i + 20].indexOf(","))));
                Log.v("t_fee", "ok" + ct_n[i].getText());
                ct_t[i].setText("("+_data[14]+")"+_data[i + 20].substring(_data[i + 20].indexOf("$"),
                        _data[i + 20].length()));
                ct[i].setVisibility(View.VISIBLE);

                // A fee that fails to parse is logged and left out of total_fee, while its row is
                // still shown, so the displayed total lacks that amount.
                try {
                    String sFee = _data[i + 20];
                    sFee = StringHelper.takepoint(sFee.substring(sFee.indexOf("$")+1, sFee.length()));
                    total_fee += Float.parseFloat(sFee);
                } catch (Exception e) {
                    Log.v("error", "error");
                }
                Log.v("t_fee", "ok" + total_fee);
            }
        }

    }

    /**
     * Reports resume here and pause below to the application object each time the dialog's
     * lifecycle passes through them.
     */
    @Override
    public void onResume() {
        super.onResume();

        CustomApplication.getAppContext().activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();

        CustomApplication.getAppContext().activityPaused();
    }

    /**
     * This public pair only forwards to the progress-bar helpers, not to the dialog helpers
     * further down.
     */
    public void showLoading() {
        // either dialog or progressbar, or any other appropriate indicators
        showLoadingProgressBar();
    }

    public void cancelLoading() {
        cancelLoadingProgressBar();
    }

    /**
     * Shows loadingProgressBar, taken from the host activity's views or else from its parent's. If
     * neither has one, nothing happens.
     */
    private void showLoadingProgressBar() {
        ProgressBar loadingProgressBar = (ProgressBar) getActivity()
                .findViewById(R.id.loadingProgressBar);
        // fall back to the parent activity's progress bar
        if (loadingProgressBar == null)
            loadingProgressBar = (ProgressBar) this.getActivity().getParent().findViewById(R.id.loadingProgressBar);

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the same bar with INVISIBLE, so it keeps its space in the layout.
     */
    private void cancelLoadingProgressBar() {
        ProgressBar loadingProgressBar = (ProgressBar) getActivity()
                .findViewById(R.id.loadingProgressBar);
        if (loadingProgressBar == null)
            loadingProgressBar = (ProgressBar) this.getActivity().getParent().findViewById(R.id.loadingProgressBar);

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the ProgressDialog once and reuses it. show is skipped while the dialog is already
     * up, so repeated calls put up only one dialog.
     */
    private void showLoadingDialog() {
        if (pDialog == null)
            pDialog = new ProgressDialog(getActivity(), 0);
        if (!pDialog.isShowing()) {
            pDialog.setIndeterminate(true);
            pDialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void cancelLoadingDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }
}
