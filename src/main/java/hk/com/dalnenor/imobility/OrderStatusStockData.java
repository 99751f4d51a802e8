/*
 * Holds one order's fields as read from a JSON object, and groups parsed orders by exchange.
 * parseOrderStatus builds a ParseResult, turns each array element into an instance, optionally
 * keeps it according to a status filter, and stores it in its exchange's bucket under the key
 * exchangeId_referenceNo. The adapter then reads these buckets, re-sorts them, and sets each
 * order's title flag and list position.
 */
package hk.com.dalnenor.imobility;

import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusStockData {

    /**
     * Set by the adapter on the first order of each exchange section; getView draws the section
     * header only for such orders.
     */
    private boolean title;
    /**
     * Global list position, assigned by the adapter.
     */
    private int pos;
    /**
     * Derived from exchange_id in the constructor. It picks the header colour, the label and the
     * collapse flag.
     */
    private final ExchangeIdEnum exchangeEnum;

    private String stock_name;
    private String order_time;
    private String order_reference_no;
    private String status_type_show;
    private String order_price;
    private String order_type_id;
    private String order_quantity;
    private String outstanding_quantity;
    private String order_side_show;
    private String filled_quantity;
    private String stock_symbol;
    private String market_id;
    private String status_type;
    private String order_side;
    private String currency_code;
    private String exchange_id;
    private String allow_cancel;
    private String allow_modify;
    private String average_filled_price;


    /**
     * Creates every exchange bucket in advance, so lookups for those exchanges always find a map.
     * The LinkedHashMap keeps insertion order, and each bucket is a TreeMap sorted ascending by
     * key; the adapter later copies the buckets into descending order.
     */
    public static class ParseResult {
        Map<ExchangeIdEnum, TreeMap<String, OrderStatusStockData>> dataMap;

        ParseResult() {
            dataMap = new LinkedHashMap<ExchangeIdEnum, TreeMap<String, OrderStatusStockData>>();
            dataMap.put(ExchangeIdEnum.SEHK, new TreeMap<String, OrderStatusStockData>());
            dataMap.put(ExchangeIdEnum.MAMK, new TreeMap<String, OrderStatusStockData>());
            dataMap.put(ExchangeIdEnum.SZMK, new TreeMap<String, OrderStatusStockData>());
            dataMap.put(ExchangeIdEnum.TWSE, new TreeMap<String, OrderStatusStockData>());
            dataMap.put(ExchangeIdEnum.US, new TreeMap<String, OrderStatusStockData>());

        // bucket for exchanges not listed above
            dataMap.put(ExchangeIdEnum.OTHER, new TreeMap<String, OrderStatusStockData>());

        }

        public Map<ExchangeIdEnum, TreeMap<String, OrderStatusStockData>> getDataMap() {
            return dataMap;
        }
    }
    /**
     * Fields come from two levels. Stock name, outstanding quantity, market, exchange, the
     * permission flags and the average price are read from the top-level object, and the rest from
     * its nested order object. getJSONObject throws JSONException when order is missing or not an
     * object, so one such element aborts the whole parse.
     */
    public OrderStatusStockData(JSONObject order)throws JSONException  {
        stock_name = StringHelper.jsonSafeGetString(order, "stock_name");
        order_time = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_time");
        order_reference_no = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_reference_no");
        status_type_show = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "status_type_show");
        order_price = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_price");
        order_type_id = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_type_id");
        order_quantity = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_quantity");
        outstanding_quantity = StringHelper.jsonSafeGetString(order, "outstanding_quantity");
        order_side_show = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_side_show");
        filled_quantity = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "filled_quantity");
        stock_symbol = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "stock_symbol");
        market_id = StringHelper.jsonSafeGetString(order, "market_id");
        status_type = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "status_type");
        order_side = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "order_side");
        currency_code = StringHelper.jsonSafeGetString(order.getJSONObject("order"), "currency_code");
        exchange_id = StringHelper.jsonSafeGetString(order, "exchange_id");
        allow_cancel = StringHelper.jsonSafeGetString(order, "allow_cancel");
        allow_modify = StringHelper.jsonSafeGetString(order, "allow_modify");
        average_filled_price = StringHelper.jsonSafeGetString(order, "average_filled_price");
        // Computed last, once exchange_id is known.
        exchangeEnum = ExchangeIdEnum.toExchangeEnum(exchange_id);
    }


    /**
     * filterStatus 0 keeps every order. 1 keeps statuses containing PE, UNF, PAR or EXC. 2 keeps
     * statuses containing FILL without any U, or containing REJ or CAN. Any other value keeps
     * nothing and returns empty buckets. The checks are substring matches, so a status UNFILL
     * passes filter 1 through UNF but fails the FILL clause of filter 2 because of its U. Two
     * orders with the same exchange and reference number share a key, and the later one replaces
     * the earlier.
     */
    public static ParseResult parseOrderStatus(JSONArray orderarray, int filterStatus) throws JSONException {
        ParseResult result = new ParseResult();
        OrderStatusStockData osd;

        for (int i = 0; i < orderarray.length(); i++) {
            osd = new OrderStatusStockData(orderarray.getJSONObject(i));
            if (filterStatus == 0) {
                Map<String, OrderStatusStockData> map = result.getDataMap().get(ExchangeIdEnum.toExchangeEnum(osd.getExchangeId()));
                map.put(osd.getExchangeId()+"_"+ osd.getorderReferenceNo(), osd);

            } else if (filterStatus == 1) {
                if ((osd.getStatusType().indexOf("PE") != -1)
                        || (osd.getStatusType().indexOf("UNF") != -1 ) || (osd.getStatusType().indexOf("PAR") != -1)
                        || (osd.getStatusType().indexOf("EXC") != -1)) {
                    Map<String, OrderStatusStockData> map = result.getDataMap().get(ExchangeIdEnum.toExchangeEnum(osd.getExchangeId()));
                    map.put(osd.getExchangeId()+"_"+ osd.getorderReferenceNo(), osd);
                }
            } else if (filterStatus == 2) {
                if (((osd.getStatusType().indexOf("FILL") != -1) && (osd.getStatusType()
                        .indexOf("U") == -1))
                        || (osd.getStatusType().indexOf("REJ") != -1)
                        || (osd.getStatusType().indexOf("CAN") != -1)) {
                    Map<String, OrderStatusStockData> map = result.getDataMap().get(ExchangeIdEnum.toExchangeEnum(osd.getExchangeId()));
                    map.put(osd.getExchangeId()+"_"+ osd.getorderReferenceNo(), osd);
                }
            }
        }

        return result;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public boolean isTitle() {
        return title;
    }

    public ExchangeIdEnum getExchangeEnum() {
        return exchangeEnum;
    }

    public String getStockName() {
        return stock_name;
    }

    public String getOrderTime() {
        return order_time;
    }

    public String getorderReferenceNo() {
        return order_reference_no;
    }

    public String getStatusTypeShow() {
        return status_type_show;
    }

    public String getOrderPrice() {
        return order_price;
    }

    public String getOrderQuantity() {
        return order_quantity;
    }

    public String getOrderTypeId() {
        return order_type_id;
    }

    public String getOutstandingQuantity() {
        return outstanding_quantity;
    }

    public String getOrderSideShow() {
        return order_side_show;
    }

    public String getFilledQuantity() {
        return filled_quantity;
    }

    public String getStockSymbol() {
        return stock_symbol;
    }

    public String getMarketId() {
        return market_id;
    }

    public String getStatusType() {
        return status_type;
    }

    public String getOrderSide() {
        return order_side;
    }

    public String getCurrencyCode() {
        return currency_code;
    }

    public String getExchangeId() {
        return exchange_id;
    }

    public String getAllowCancel() {
        return allow_cancel;
    }

    public String getAverage_filled_price() {
        return average_filled_price;
    }

    public String getAllowModify() {
        return allow_modify;
    }

}
