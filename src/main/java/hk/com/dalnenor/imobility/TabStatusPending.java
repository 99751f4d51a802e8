/*
 * Lists the account's order book, parsed with mode 1, in an OrderStatusAdapter, under a header
 * naming the exchange of the row at the top of the list. onCreate binds the views, sets up the
 * header, swipe and list listeners, registers with the shared WebserviceManager and asks for the
 * book with argument 0; each reply reaches actionSucceeded, which rebuilds or clears the list and
 * reports last_updated to the parent OrderStatusActivity. The title field is shared by the scroll
 * listener, the header click and title_refresh, which together keep the header text, colour and
 * "+"/"-" icon matched to the list. A row tap passes all exported rows to OrderDetailActivity.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabStatusPending extends ExtendedActivity implements WebserviceManagerInterface,
        SwipeRefreshLayout.OnRefreshListener {

    private TextView hcu, addicon_head;
    private RelativeLayout wlhead;
    private ListView listView;
    private OrderStatusAdapter statusAdapter;
    /**
     * Exchange shown in the header; the scroll listener compares each top row against it to decide
     * whether the header must change.
     */
    private ExchangeIdEnum title = ExchangeIdEnum.SEHK;
    private String[] send_data;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last export from the adapter; rebuilt from the adapter on every row tap before the bundle is
     * filled.
     */
    private String[][] str_data;

    private int headerPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        setContentView(R.layout.tab_order_status_new);
        listView = (ListView) findViewById(R.id.liststatus);
        wlhead = (RelativeLayout) findViewById(R.id.cphead);
        hcu = (TextView) findViewById(R.id.hcu);
        addicon_head = (TextView) findViewById(R.id.addicon_head);
        // 50dp converted to whole pixels; with density 1.5 it is 75, so the header moves to the
        // next row once the first row's bottom edge is under 37px (75 / 2 with integer division).
        headerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());

        // Called while the list has no adapter, so only the SEHK label and hk_blue background are
        // applied; the header is hidden right after and shown only when a reply has rows.
        title_refresh(ExchangeIdEnum.SEHK);
        wlhead.setVisibility(View.INVISIBLE);

        // A header tap flips the spin state of the exchange in title, then title_refresh with the
        // same key redraws the "+"/"-" icon.
        wlhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinchange(title);
                title_refresh(title);
            }
        });
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark,
                android.R.color.background_light, android.R.color.background_dark);
        // Besides gating pull-to-refresh, the listener picks the exchange for the header from the
        // first visible row.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // only allow pull-to-refresh when the list is scrolled to the top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                // With no adapter, as before the first reply or after an empty reply clears it,
                // the header is hidden; a null from getpos hides it too.
                OrderStatusAdapter orderStatusAdapter = (OrderStatusAdapter) listView.getAdapter();
                OrderStatusStockData orderStatusStockData = null;
                if (orderStatusAdapter != null) {
                    orderStatusStockData = orderStatusAdapter.getpos(firstVisibleItem);
                }
                if (orderStatusStockData == null) {
                    wlhead.setVisibility(View.INVISIBLE);
                } else {
                    ExchangeIdEnum targetEnum = orderStatusStockData.getExchangeEnum();
                    // first row mostly scrolled away: header follows the next row
                    if (listView.getChildAt(0).getBottom() < headerPx / 2) {
                        orderStatusStockData = orderStatusAdapter.getpos(firstVisibleItem + 1);
                        targetEnum = orderStatusStockData.getExchangeEnum();
                    }
                    // Only a change of exchange triggers title_refresh, so scrolling within one
                    // exchange posts no UI work.
                    if (targetEnum != title) {
                        title_refresh(targetEnum);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Unless quote_hk or quote_sh returns true the tap does nothing; both empty
                // branches fall through to the export.
                if (WebserviceManager.sharedManager().quote_hk()) {

                } else {
                    if (WebserviceManager.sharedManager().quote_sh()) {

                    } else {
                        return;
                    }
                }

                // Each exported row goes into the bundle as "order_data" followed by its index,
                // next to the tapped row ("data"), its index ("order_pos") and the row count
                // ("order_length"); tapping row 0 of two writes order_pos 0 and keys order_data0
                // and order_data1.
                str_data = ((OrderStatusAdapter) listView.getAdapter()).getExportedArray();
                Bundle bundle = new Bundle();
                send_data = str_data[i];
                bundle.putStringArray("data", send_data);
                bundle.putInt("order_length", str_data.length);
                bundle.putInt("order_pos", i);
                for (int c = 0; c < str_data.length; c++) {
                    bundle.putStringArray("order_data" + c, str_data[c]);
                }

                Intent mIntent = new Intent();

                mIntent.setClass(TabStatusPending.this, OrderDetailActivity.class);

                mIntent.putExtras(bundle);

                startActivity(mIntent);
                TabStatusPending.super.finish();
            }
        });

        // This activity becomes the manager's callback before the first order-book request is
        // sent; the reply is handled in actionSucceeded.
        WebserviceManager.sharedManager().setCallback(this, this);
        WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
    }

    /**
     * Flips the adapter's spin state for the given exchange and invalidates the list so the
     * visible rows redraw; a no-op while no adapter is set.
     */
    public void spinchange(ExchangeIdEnum spinKey) {
        if (listView.getAdapter() != null) {
            ((OrderStatusAdapter) listView.getAdapter()).toggleSpin(spinKey);
            listView.invalidateViews();
        }
    }

    /**
     * Stores the key in title immediately, then applies the label, background and icon on the UI
     * thread. SZMK reuses sh_red like MAMK; an exchange not listed keeps the previous label and
     * colour.
     */
    private void title_refresh(final ExchangeIdEnum titleKey) {
        title = titleKey;
        runOnUiThread(new Runnable() {
            public void run() {
                if (titleKey == ExchangeIdEnum.SEHK) {
                    hcu.setText(R.string.h_shares);
                    wlhead.setBackgroundResource(R.color.hk_blue);
                } else if (titleKey == ExchangeIdEnum.MAMK) {
                    hcu.setText(R.string.sh_shares);
                    wlhead.setBackgroundResource(R.color.sh_red);
                } else if (titleKey == ExchangeIdEnum.SZMK) {
                    hcu.setText(R.string.sz_shares);
                    wlhead.setBackgroundResource(R.color.sh_red);
                } else if (titleKey == ExchangeIdEnum.TWSE) {
                    hcu.setText(R.string.tw_shares);
                    wlhead.setBackgroundResource(R.color.tw_green);
                } else if (titleKey == ExchangeIdEnum.US) {
                    hcu.setText(R.string.u_shares);
                    wlhead.setBackgroundResource(R.color.us_blue);
                }

                // getspin of 1 shows "+", any other value "-"; without an adapter the icon keeps
                // its text.
                if (listView.getAdapter() != null) {
                    if (((OrderStatusAdapter) listView.getAdapter()).getspin(titleKey) == 1) {
                        addicon_head.setText("+");
                    } else {
                        addicon_head.setText("-");
                    }
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the registration from onCreate each time the activity resumes, so replies from
        // the shared manager are delivered here while it is in front.
        WebserviceManager.sharedManager().setCallback(this, this);
    }

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // Replies for other services are ignored.
        if (_tag_service == WebserviceConstant.TAG_WS_TRADE_GETORDERBOOK) {
            JSONArray orderarray;
            Log.v("caller_tag", "caller_tag : " + _caller_tag);
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            // The icon is set to "-" ahead of the rebuild.
            addicon_head.setText("-");
            try {
                // A missing order_books object or account key throws JSONException, which is
                // printed and skips both the list update and the last-update call.
                orderarray = _responseObject.getJSONObject("order_books").getJSONArray(AccountManager.sharedManager().getAccountID());
                // With no orders the old adapter is removed and the header hidden.
                if (orderarray.length() > 0) {
                    // 1 is the mode this tab passes to parseOrderStatus; TabStatusCompleted passes
                    // 2 with the same array shape.
                    OrderStatusStockData.ParseResult parseResult = OrderStatusStockData.parseOrderStatus(orderarray, 1);
                    // SEHK, MAMK, TWSE, US or SZMK having rows shows the header. The header is
                    // only hidden when there are no orders.
                    if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SEHK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.MAMK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.TWSE)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.US)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SZMK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    }

                    // Each reply builds a fresh adapter from parseResult, so spin state toggled on
                    // the previous adapter does not carry over.
                    statusAdapter = new OrderStatusAdapter(this, parseResult);
                    listView.setAdapter(statusAdapter);
                    // Sized to the row count with 31 columns; a row tap overwrites it with the
                    // adapter's export.
                    str_data = new String[listView.getCount()][31];
                    Log.v("thistttt", str_data.length + "");
                } else {
                    listView.setAdapter(null);
                    wlhead.setVisibility(View.INVISIBLE);
                }
                // Requires this activity to be embedded in an OrderStatusActivity, since getParent
                // supplies the host and is cast to that type.
                Activity parentActivity = super.getParent();
                ((OrderStatusActivity) parentActivity).lastupdate(_responseObject.getString("last_updated"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored; the list and header keep their last state.
     */
    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

    }

    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

    }

    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

    }

    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }


    @Override
    public void onBackPressed() {
        // Back opens MainScreenActivity without calling super, so back does not finish this
        // activity.
        Intent mIntent = new Intent();
        mIntent.setClass(TabStatusPending.this, MainScreenActivity.class);
        startActivity(mIntent);
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is cleared at once; the updated list comes later through
        // actionSucceeded.
        swipeLayout.setRefreshing(false);
        WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
    }
}
