/*
 * Lists the account's order book, parsed with mode 2, in an OrderStatusAdapter whose rows carry an
 * exchange, under a header that names the exchange of the top visible row. onCreate wires the
 * views, registers this activity with the shared WebserviceManager and requests the book;
 * actionSucceeded then builds the adapter and passes last_updated to the parent
 * OrderStatusActivity. The scroll listener and the header click both read and write the title
 * field through title_refresh, so the header text, colour and "+"/"-" icon stay in step with the
 * list. Pull-to-refresh repeats the same request, and tapping a row hands every exported row to
 * OrderDetailActivity.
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

public class TabStatusCompleted extends ExtendedActivity implements WebserviceManagerInterface,
        SwipeRefreshLayout.OnRefreshListener {

    private TextView hcu, addicon_head;
    private RelativeLayout wlhead;
    private ListView listView;
    private OrderStatusAdapter statusAdapter;
    /**
     * Exchange the header currently shows; it starts as SEHK to match the first title_refresh
     * call, and scrolling only redraws the header when the top row's exchange differs from it.
     */
    private ExchangeIdEnum title = ExchangeIdEnum.SEHK;
    private String[] send_data;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Rows exported from the adapter, refreshed on every row tap; send_data holds the tapped row.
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
        // 50dp in pixels for this screen's density, truncated to int; at density 2.0 it is 100, so
        // the header switches to the next row once the first row's bottom edge is under 50px.
        headerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());

        // Tapping the header toggles the spin state of its exchange, then title_refresh reruns
        // with the same key only to update the "+"/"-" icon from the new state.
        wlhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinchange(title);
                title_refresh(title);
            }
        });
        // Runs before any adapter exists, so only the SEHK text and colour are set and the icon is
        // left alone; the header then stays hidden until an order book with rows arrives.
        title_refresh(ExchangeIdEnum.SEHK);
        wlhead.setVisibility(View.INVISIBLE);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark,
                android.R.color.background_light, android.R.color.background_dark);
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

                // Before the first reply the adapter is null, so the lookup is skipped and the
                // header stays hidden; a null from getpos hides it too.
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
                    // Comparing with title keeps title_refresh, which posts work to the UI thread,
                    // from running on every scroll frame while the exchange is unchanged.
                    if (targetEnum != title) {
                        title_refresh(targetEnum);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps are ignored unless quote_hk or quote_sh returns true; the empty branches
                // just let either case fall through to the export.
                if (WebserviceManager.sharedManager().quote_hk()) {

                } else {
                    if (WebserviceManager.sharedManager().quote_sh()) {

                    } else {
                        return;
                    }
                }

                // The bundle carries the tapped row as "data", its index as "order_pos", the row
                // count as "order_length", and every row under "order_data" plus its index; with
                // three rows and the second tapped, order_pos is 1 and keys order_data0 to
                // order_data2 are written.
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

                mIntent.setClass(TabStatusCompleted.this, OrderDetailActivity.class);

                mIntent.putExtras(bundle);

                startActivity(mIntent);
                TabStatusCompleted.super.finish();
            }
        });

        // This activity is set as the callback before the first order-book request, whose reply is
        // handled in actionSucceeded.
        WebserviceManager.sharedManager().setCallback(this, this);
        WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
    }

    /**
     * Toggles the adapter's spin state for one exchange and invalidates the list so visible rows
     * redraw from it; without an adapter it does nothing.
     */
    public void spinchange(ExchangeIdEnum spinKey) {
        if (listView.getAdapter() != null) {
            ((OrderStatusAdapter) listView.getAdapter()).toggleSpin(spinKey);
            listView.invalidateViews();
        }
    }

    /**
     * title is updated at once on the calling thread, while the view changes go through
     * runOnUiThread so the method can be called from any thread. MAMK and SZMK share the sh_red
     * colour; any other exchange leaves the text and colour as they were.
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

                // The icon shows "+" when getspin for the exchange is 1 and "-" for any other
                // value; it is untouched while no adapter is set.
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
        // Registers again each time the activity returns to the front, as onCreate does, so the
        // shared manager's callback points at this activity while it is shown.
        WebserviceManager.sharedManager().setCallback(this, this);
    }

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // Only order-book replies are handled; any other service tag is ignored.
        if (_tag_service == WebserviceConstant.TAG_WS_TRADE_GETORDERBOOK) {
            JSONArray orderarray;
            Log.v("caller_tag", "caller_tag : " + _caller_tag);
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            // The icon is reset to "-" before the list is rebuilt.
            addicon_head.setText("-");
            try {
                // The orders sit in order_books under the current account ID; if either key is
                // missing, a JSONException skips everything below, including the last-update call.
                orderarray = _responseObject.getJSONObject("order_books").getJSONArray(AccountManager.sharedManager().getAccountID());
                // An empty array keeps the current adapter and header, though last_updated is
                // still passed to the parent.
                if (orderarray.length() > 0) {
                    // Mode 2 is what this tab passes; TabStatusPending passes 1 for the same
                    // array.
                    OrderStatusStockData.ParseResult parseResult = OrderStatusStockData.parseOrderStatus(orderarray, 2);
                    // The header is shown when SEHK, MAMK, SZMK, TWSE or US has rows, and nothing
                    // here hides it again.
                    if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SEHK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.MAMK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SZMK)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.TWSE)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    } else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.US)).size() > 0) {
                        wlhead.setVisibility(View.VISIBLE);
                    }

                    // A new adapter replaces the old one on each reply, so spin states toggled on
                    // the old adapter are not carried over.
                    statusAdapter = new OrderStatusAdapter(this, parseResult);
                    listView.setAdapter(statusAdapter);
                    // Sized to the new row count with 31 columns per row; a row tap replaces it
                    // with the adapter's export.
                    str_data = new String[listView.getCount()][31];
                    Log.v("thistttt", str_data.length + "");
                }
                // getParent returns the hosting activity only when this one is embedded, and the
                // cast requires that host to be an OrderStatusActivity.
                Activity parentActivity = super.getParent();
                ((OrderStatusActivity) parentActivity).lastupdate(_responseObject.getString("last_updated"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failed requests are ignored, leaving the list and header as they were.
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
        // Back opens MainScreenActivity; super is not called, so back does not finish this
        // activity.
        Intent mIntent = new Intent();
        mIntent.setClass(TabStatusCompleted.this, MainScreenActivity.class);
        startActivity(mIntent);
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once rather than when the reply arrives; the new list appears
        // through actionSucceeded.
        swipeLayout.setRefreshing(false);
        WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
    }

}
