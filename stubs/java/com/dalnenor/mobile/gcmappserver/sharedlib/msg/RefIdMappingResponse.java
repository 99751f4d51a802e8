/*
 * Stand-in for the push app-server's shared message class, written from its callers
 * (OrderStatusActivity, OrderDetailActivity). Gson fills it from the reply's JSON, e.g.
 * {"msgDatas":[{"id":3,"refNo":"R001"}]}: each order's reference number with the id of its latest
 * push message.
 */
package com.dalnenor.mobile.gcmappserver.sharedlib.msg;

import java.util.ArrayList;
import java.util.List;

public class RefIdMappingResponse {

    private List<MsgData> msgDatas = new ArrayList<MsgData>();

    public List<MsgData> getMsgDatas() {
        return msgDatas;
    }

    public static class MsgData {
        public int id;
        public String refNo;
    }
}
