package hk.com.dalnenor.imobility.gcm.request;

/**
 * Asks the push app server for the id of one order (GET_ID_WITH_REF_NO: refNo and stockCode) or for
 * every trade of a user (GET_ALL_TRADE_BY_USERNAME: userId). All fields start null.
 */
public class RefIdMappingRequest extends AppServerRequest<AppServerRequestCommonProperty.RefIdMappingRequestOperation> {

	private static final long serialVersionUID = 6712034581239877610L;
	
	private String refNo;
	private String stockCode;
	private String userId;
	
	public RefIdMappingRequest(AppServerRequestCommonProperty.RefIdMappingRequestOperation operation) {
		super(operation);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tRefIdMappingRequest [");
		builder.append("\n\trefNo=");
		builder.append(refNo);
		builder.append(", \n\tstockCode=");
		builder.append(stockCode);
		builder.append(", \n\tuserId=");
		builder.append(userId);
		builder.append(", \n\tgetOperation()=");
		builder.append(getOperation());
		builder.append("\n\t]");
		return builder.toString();
	}

	public String getRefNo() {
		return refNo;
	}
	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getStockCode() {
		return stockCode;
	}
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
