/*
 * Feeds a ListView of orders grouped by exchange. The constructor flattens the per-exchange order
 * maps from a parse result into one list, with each section sorted by descending key and its first
 * row flagged as the section title. getView builds a row per position, drawing a coloured exchange
 * header on title rows and the order's status, side, symbol, quantities, price and reference
 * below. Two separate collapse states drive visibility, both followed by a data-set refresh: a
 * per-row flag toggled by the row's +/- icon, and a per-exchange flag toggled by tapping the
 * header. The same list also fills a fixed-width string table for export.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.app.ExchangeIdEnum;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

class OrderStatusAdapter extends BaseAdapter {

    private String ccode = "SEHK";
    private String exchangeTagHK = "SEHK";
    private String exchangeTagCN = "MAMK";
    private String exchangeTagTW = "TWSE";
    private String exchangeTagUS = "US";
    private String groupTag = "group";

    private boolean containHKStock = false;
    private boolean containCNStock = false;
    private boolean containTWStock = false;
    private boolean containUSStock = false;

    /**
     * Flattened rows in display order. A row's index here is the position the list uses, it is
     * also stored into each order by setPos, and every per-position structure below is sized from
     * this list.
     */
    private ArrayList<OrderStatusStockData> arrStock = new ArrayList<OrderStatusStockData>();

    /**
     * Per-exchange section state: 0 means shown and 1 means collapsed. toggleSpin flips between
     * the two, and getView hides every row of a collapsed exchange.
     */
    private Map<ExchangeIdEnum, AtomicInteger> spinMap;

    private boolean showtitle;
    private List<Map<String, String>> groups;
    private List<Map<String, Map<String, String>>> childHK;
    private List<Map<String, Map<String, String>>> childCN;
    private List<Map<String, Map<String, String>>> childTW;
    private List<Map<String, Map<String, String>>> childUS;
    private Map<String, String> groupHK;
    private Map<String, String> groupCN;
    private Map<String, String> groupTW;
    private Map<String, String> groupUS;
    private Map<String, Map<String, String>> childDataHK;
    private Map<String, Map<String, String>> childDataCN;
    private Map<String, Map<String, String>> childDataTW;
    private Map<String, Map<String, String>> childDataUS;
    private Map<String, String> childSubData;
    private List<Boolean> mGroupExpanded;
    /**
     * Per-row detail flag indexed by list position. It is sized once in the constructor, so it
     * matches arrStock only while the list is not rebuilt.
     */
    private boolean[] mExpanded;
    private Activity mActivity;
    /**
     * Orders bucketed by exchange as built by OrderStatusStockData.parseOrderStatus; only read
     * during construction.
     */
    private final Map<ExchangeIdEnum, TreeMap<String, OrderStatusStockData>> dataMap;
    private ArrayList<List<Map<String, Map<String, String>>>> childs;
    private String[][] mstr;
    /* rows of order fields for exporting */
    private String[][] exportedArray;

    SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences("RefIdMapping",
            Context.MODE_PRIVATE);

    /**
     * Sections must be appended before the arrays below are allocated, because their sizes come
     * from arrStock. Sections land in call order, so Shenzhen orders follow US orders. Orders in
     * the OTHER bucket of the parse result are not listed.
     */
    public OrderStatusAdapter(Activity context, OrderStatusStockData.ParseResult parseResult) {
        this.dataMap = parseResult.getDataMap();

        initArrStock(ExchangeIdEnum.SEHK);
        initArrStock(ExchangeIdEnum.MAMK);
        initArrStock(ExchangeIdEnum.TWSE);
        initArrStock(ExchangeIdEnum.US);
        initArrStock(ExchangeIdEnum.SZMK);

        initSpinMap();

        mActivity = context;

        Log.d("TEST", "testing get datamap size = " + dataMap.size());

        // Every row starts expanded, showing its detail block.
        mExpanded = new boolean[arrStock.size()];

        for (int i = 0; i < mExpanded.length; i++) {
            mExpanded[i] = true;
        }

        // Each export row has 30 columns. Only the indexes assigned below are filled and the rest
        // stay null; the currency code is written to both 14 and 16.
        int[] dimensions = {arrStock.size(), 30};

        // init exportedArray
        exportedArray = (String[][]) Array.newInstance(String.class, dimensions);
        for (int i = 0; i < arrStock.size(); i++) {

            exportedArray[i][0] = arrStock.get(i).getStockName();
            exportedArray[i][1] = arrStock.get(i).getOrderTime();
            exportedArray[i][2] = arrStock.get(i).getorderReferenceNo();
            exportedArray[i][3] = arrStock.get(i).getStatusTypeShow();
            exportedArray[i][4] = arrStock.get(i).getOrderPrice();
            exportedArray[i][5] = arrStock.get(i).getOrderTypeId();
            exportedArray[i][6] = arrStock.get(i).getOrderQuantity();
            exportedArray[i][7] = arrStock.get(i).getOutstandingQuantity();
            exportedArray[i][8] = arrStock.get(i).getOrderSideShow();
            exportedArray[i][9] = arrStock.get(i).getFilledQuantity();
            exportedArray[i][10] = arrStock.get(i).getStockSymbol();
            exportedArray[i][11] = arrStock.get(i).getMarketId();
            exportedArray[i][12] = arrStock.get(i).getStatusType();
            exportedArray[i][13] = arrStock.get(i).getOrderSide();
            exportedArray[i][14] = arrStock.get(i).getCurrencyCode();
            exportedArray[i][16] = arrStock.get(i).getCurrencyCode();
            exportedArray[i][17] = arrStock.get(i).getExchangeId();
            exportedArray[i][18] = arrStock.get(i).getAllowCancel();
            exportedArray[i][19] = arrStock.get(i).getAllowModify();
            exportedArray[i][29] = arrStock.get(i).getAverage_filled_price();
        }
    }

    /**
     * Every exchange starts at 0, so all sections are shown initially.
     */
    private void initSpinMap() {
        spinMap = new HashMap<>();
        spinMap.put(ExchangeIdEnum.SEHK, new AtomicInteger(0)); // 香港股票
        spinMap.put(ExchangeIdEnum.MAMK, new AtomicInteger(0)); // 上海股票
        spinMap.put(ExchangeIdEnum.SZMK, new AtomicInteger(0)); // 深圳股票
        spinMap.put(ExchangeIdEnum.TWSE, new AtomicInteger(0)); // 台灣股票
        spinMap.put(ExchangeIdEnum.US, new AtomicInteger(0)); // 美國股票
    }

    /**
     * Copies one exchange bucket into a descending-key map and appends it to arrStock. Keys have
     * the form exchangeId_referenceNo and compare as strings, so SEHK_9 sorts before SEHK_10
     * because '9' is greater than '1'. Only the first entry of a non-empty bucket is flagged as
     * title, which makes getView draw a header above it. An empty bucket adds nothing and gets no
     * header.
     */
    private void initArrStock(ExchangeIdEnum exchgId) {

        // descending key order; never reports equal keys
        final TreeMap<String, OrderStatusStockData> stockMap = new TreeMap<String, OrderStatusStockData>(new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                int compare = lhs.compareTo(rhs);
                return (compare > 0) ? -1 : 1;
            }
        });

        stockMap.putAll(dataMap.get(exchgId));

        if (stockMap != null && !stockMap.isEmpty()) {

            stockMap.firstEntry().getValue().setTitle(true);

            for (OrderStatusStockData o : stockMap.values()) {
                // pos is read before the add, so it equals the row's list position.
                o.setPos(arrStock.size());
                arrStock.add(o);
            }
        }
    }

    /**
     * Returns the section flag for an exchange: 1 when collapsed, 0 when shown.
     */
    public int getspin(ExchangeIdEnum spinKey) {
        return spinMap.get(spinKey).get();
    }

    /**
     * Out-of-range positions yield null instead of throwing.
     */
    public OrderStatusStockData getpos(int pos) {
        return (pos >= 0 && pos < arrStock.size()) ? arrStock.get(pos) : null;
    }

    /**
     * 1 - v flips 0 to 1 and 1 to 0; the caller is responsible for refreshing the list.
     */
    public void toggleSpin(ExchangeIdEnum spinKey) {
        AtomicInteger v = spinMap.get(spinKey);
        v.set(1 - v.get());
    }

    /**
     * Flips one row's detail block and redraws, so getView re-reads mExpanded.
     */
    public void toggle(int position) {
        mExpanded[position] = !mExpanded[position];
        notifyDataSetChanged();
    }

    public String[][] getExportedArray() {
        return exportedArray;
    }

    @Override
    public int getCount() {
        return arrStock.size();
    }

    /**
     * Returns the position itself, not the order; getpos gives the data.
     */
    @Override
    public Object getItem(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getItemId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getView(int mPosition, View view, ViewGroup viewGroup) {

        final int position = mPosition;

        final OrderStatusStockData osd = getpos(position);

        // Each call inflates a new row and does not reuse the passed view. Every visibility, text
        // and listener below is therefore set on a fresh layout, and no earlier state has to be
        // reset.
        LayoutInflater inflater = mActivity.getLayoutInflater();
            View layoutItem = inflater.inflate(R.layout.order_status_list, null);
            RelativeLayout oshead = (RelativeLayout) layoutItem.findViewById(R.id.oshead);

            //head
            TextView addiconHead = (TextView) layoutItem.findViewById(R.id.addicon_head);
            TextView stock = (TextView) layoutItem.findViewById(R.id.stock);


            //each entry
            ImageView read = (ImageView) layoutItem.findViewById(R.id.read);
            TextView title = (TextView) layoutItem.findViewById(R.id.title);
            TextView bs = (TextView) layoutItem.findViewById(R.id.bs);
            TextView st = (TextView) layoutItem.findViewById(R.id.st);

            TextView code_value = (TextView) layoutItem.findViewById(R.id.code_value);
            TextView qty_value = (TextView) layoutItem.findViewById(R.id.qty_value);
            TextView price_value = (TextView) layoutItem.findViewById(R.id.price_value);
            TextView ref_value = (TextView) layoutItem.findViewById(R.id.ref_value);
            LinearLayout layout2 = (LinearLayout) layoutItem.findViewById(R.id.layout2);
            RelativeLayout layout1 = (RelativeLayout) layoutItem.findViewById(R.id.layout1);
            final TextView addicon_child = (TextView) layoutItem.findViewById(R.id.addicon);


            // The listener captures this row's position, which indexes mExpanded.
            addicon_child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }

            });


            // Row-level state is applied first. The section check after it can override it, hiding
            // both the summary and the detail even when the row itself is expanded.
            if (mExpanded[position]) {
                addicon_child.setText("-");
                layout2.setVisibility(View.VISIBLE);
            } else {
                addicon_child.setText("+");
                layout2.setVisibility(View.GONE);
            }
            // the whole exchange section is collapsed
            if (getspin(osd.getExchangeEnum()) == 1) {
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.GONE);
                addiconHead.setText("+");
            }


            // Only title rows make the header visible and attach the section toggle. The header is
            // not among the views hidden by the collapse check above.
            if (osd.isTitle()) {
                oshead.setVisibility(View.VISIBLE);

                final ExchangeIdEnum exchangeEnum = osd.getExchangeEnum();

                switch (exchangeEnum) {
                    case SEHK:
                        oshead.setBackgroundResource(R.color.hk_blue);
                        stock.setText(R.string.h_shares);
                        break;
                    case MAMK:
                        oshead.setBackgroundResource(R.color.sh_red);
                        stock.setText(R.string.sh_shares);
                        break;
                    case SZMK:
                        oshead.setBackgroundResource(R.color.sh_red);
                        stock.setText(R.string.sz_shares);
                        break;
                    case TWSE:
                        oshead.setBackgroundResource(R.color.tw_green);
                        stock.setText(R.string.tw_shares);
                        break;
                    case US:
                        oshead.setBackgroundResource(R.color.us_blue);
                        stock.setText(R.string.u_shares);
                        break;
                    default:
                        break;
                }

                // Flips the collapse flag for the whole exchange and redraws all rows, since every
                // row of that exchange reads it in getView.
                oshead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSpin(exchangeEnum);
                        notifyDataSetChanged();
                    }
                });

            }

            //set for every two rows
            if (position % 2 == 0) {
                layout2.setBackgroundResource(R.color.list_grey);
                layout1.setBackgroundResource(R.color.list_grey);
            } else {
                layout2.setBackgroundResource(R.color.black);
                layout1.setBackgroundResource(R.color.black);
            }

            String child_title = osd.getStatusTypeShow();
            String child_bs = osd.getOrderSideShow();
            String child_st = osd.getStockName();
            String child_code_value = osd.getStockSymbol();
            String child_qty_value_1 = osd.getFilledQuantity();
            String child_qty_value_2 = osd.getOrderQuantity();
            // Shown as filled/ordered, for example 200/1000.
            String child_qty_value = child_qty_value_1 + "/" + child_qty_value_2;
            // When the average filled price reads $0.000, AMO orders show N/A and other orders
            // fall back to their order price; otherwise the average filled price is shown. For
            // example, a non-AMO order with average $0.000 and order price $12.50 shows $12.50.
            String child_price_value = null;
            if (osd.getOrderTypeId().equals("AMO")) {
                if (osd.getAverage_filled_price().equals("$0.000")) {
                    child_price_value = "N/A";
                } else {
                    child_price_value = osd.getAverage_filled_price();
                }

            } else {
                if (osd.getAverage_filled_price().equals("$0.000")) {
                    child_price_value = osd.getOrderPrice();
                } else {
                    child_price_value = osd.getAverage_filled_price();
                }

            }
            String child_ref_value = osd.getorderReferenceNo();



            title.setText(child_title);
            bs.setText(child_bs);
            st.setText(child_st);
            bs.setTextSize(25);
            // Buy labels in English, traditional Chinese and simplified Chinese get the first
            // colour. Every other side label, including a buy label in any other language, gets
            // the second.
            if (child_bs.equals("Buy") || child_bs.equals("買") || child_bs.equals("买")) {
                bs.setTextColor(Color.rgb(78, 146, 242));
            } else {
                bs.setTextColor(Color.rgb(242, 78, 152));
            }

            code_value.setText(child_code_value);
            qty_value.setText(child_qty_value);
            price_value.setText(child_price_value);
            ref_value.setText(child_ref_value);

            //service not ready
            Log.v("Disable image ", "server does not ready");
            read.setVisibility(View.INVISIBLE);
        return layoutItem;
    }
}
