/*
 * Builds the row list for a client portfolio screen from a ParseResult and draws one row per
 * holding, with a coloured section header on the first holding of each exchange. Two kinds of
 * visibility state live here: a per-row detail flag, switched by the row's plus/minus icon, and a
 * per-exchange collapse flag, switched by tapping the section header. Each switch is followed by
 * notifyDataSetChanged so every visible row is redrawn from that state. The row's trade button
 * opens the order entry screen for its stock when the user has trading permission.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.manager.WebserviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Flattens the per-exchange maps into one row list, in the section order SEHK, MAMK, SZMK, US,
 * TWSE, OTHER. Each row has its own expand flag in mExpanded, and each exchange has a collapse
 * flag in spinMap.
 */
class ClientPortfolioAdapter extends BaseAdapter {
	/**
	 * Rows in display order; each element's pos is set to its index here, so position in the list
	 * and pos agree.
	 */
	private ArrayList<ClientPortfolioStockData> arrStock =new ArrayList<ClientPortfolioStockData>();
	private Activity mActivity;
    /**
     * Indexed by row position and sized once in the constructor, so it matches arrStock only while
     * no rows are added later.
     */
    private boolean[] mExpanded;
	private final Map<ExchangeIdEnum,TreeMap<String,ClientPortfolioStockData>> dataMap ;
	
	/**
	 * Holds 0 for an expanded exchange section and 1 for a collapsed one; toggleSpin flips between
	 * the two.
	 */
	private Map<ExchangeIdEnum,AtomicInteger> spinMap;
	
	public ClientPortfolioAdapter(Activity activity,ClientPortfolioStockData.ParseResult parseResult){
		this.dataMap = parseResult.getDataMap();

		
		// The order of these calls fixes the section order on screen; an exchange with no holdings
		// adds no rows and no header.
		initArrStock(ExchangeIdEnum.SEHK);
		initArrStock(ExchangeIdEnum.MAMK);
		initArrStock(ExchangeIdEnum.SZMK);
		initArrStock(ExchangeIdEnum.US);
		initArrStock(ExchangeIdEnum.TWSE);
		initArrStock(ExchangeIdEnum.OTHER);
		
	
		
		initSpinMap();
		
		mActivity = activity;
		// Must come after the initArrStock calls, because its length is taken from the finished
		// row list; every row starts with its details shown.
		mExpanded = new boolean[arrStock.size()];
		
        for (int i = 0; i < mExpanded.length; i++) {
            mExpanded[i] = true;
        }
	}
	
	private void initSpinMap(){
		spinMap = new HashMap<ExchangeIdEnum,AtomicInteger>();
		spinMap.put(ExchangeIdEnum.SEHK,new AtomicInteger(0));
		spinMap.put(ExchangeIdEnum.MAMK,new AtomicInteger(0));
		spinMap.put(ExchangeIdEnum.SZMK,new AtomicInteger(0));
		spinMap.put(ExchangeIdEnum.TWSE,new AtomicInteger(0));
		spinMap.put(ExchangeIdEnum.US,new AtomicInteger(0));
		spinMap.put(ExchangeIdEnum.OTHER,new AtomicInteger(0));
			
	}

	/**
	 * Appends one exchange's holdings in the TreeMap's key order and marks the first one as the
	 * section header, which changes the shared data objects from the ParseResult.
	 */
	private void initArrStock(ExchangeIdEnum exchgId) {
		TreeMap<String,ClientPortfolioStockData> stockMap = dataMap.get(exchgId);
		
		if(stockMap==null || stockMap.isEmpty())return;
		
		// the first stock of each exchange carries the section header
		stockMap.firstEntry().getValue().setTitle(true);
		
		for(ClientPortfolioStockData sd:stockMap.values()){
			sd.setPos(arrStock.size());
			arrStock.add(sd);
		}
	}

	
	@Override
	public int getCount() {
		return arrStock.size();
	}
	
	
	/**
	 * Returns 0 or 1 from spinMap; getView compares it with 1 to decide whether to hide a row.
	 */
	public int getspin(ExchangeIdEnum spinKey){
		return spinMap.get(spinKey).get();
	}
	
	/**
	 * Returns null for a position outside the list instead of throwing.
	 */
	public ClientPortfolioStockData getpos(int p){
		if(p>=0 && p<arrStock.size()){
			return arrStock.get(p);
		}else {
			return null;
		}
	}

	/**
	 * Returns the position itself, not the holding; callers that need the data use getpos.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {



		// pos and sd are final so the click listeners created below can capture them.
		final ClientPortfolioStockData sd= getpos(position);
		final int pos=position;

		LayoutInflater inflater = mActivity.getLayoutInflater();

		// A new row view is inflated on every call, so the per-row state set below never carries
		// over from a recycled view.
		View view =inflater.inflate(R.layout.list_client_portfolio2, null);

        TextView title = (TextView)view.findViewById(R.id.title);
        TextView stock_name = (TextView)view.findViewById(R.id.stock_name);
        TextView st = (TextView)view.findViewById(R.id.st);
        TextView sale = (TextView)view.findViewById(R.id.sale);
        TextView value = (TextView)view.findViewById(R.id.value);
 		TextView label_value_hkd = (TextView)view.findViewById(R.id.label_value_hkd);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout2);
        RelativeLayout layout1 = (RelativeLayout)view.findViewById(R.id.layout1);
        
        RelativeLayout cphead= (RelativeLayout)view.findViewById(R.id.cphead);
        TextView hcu = (TextView) view.findViewById(R.id.hcu);
    	RelativeLayout layout2 = (RelativeLayout)view.findViewById(R.id.list_item);
    	
    	// Only header rows show cphead; for SEHK the price column label depends on stream_hk,
    	// matching the values the data class picked for streaming HK quotes.
    	if(sd.isTitle()){
    		cphead.setVisibility(View.VISIBLE);
    		final TextView prevclose_head=(TextView) view.findViewById(R.id.label_prev_close2);
    		final ExchangeIdEnum exchangeEnum = sd.getExchangeEnum();
    		switch(exchangeEnum){
    		case SEHK:
    			hcu.setText(R.string.h_shares);
    			if(WebserviceManager.sharedManager().stream_hk()){
    				 prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.nominal));
    			 }else {
    				 prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
    			 }
    			 
    			cphead.setBackgroundResource(R.color.hk_blue);
    			break;
    		case MAMK:
    			hcu.setText(R.string.sh_shares);
    			prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
    			cphead.setBackgroundResource(R.color.sh_red);
    			break;
    		case TWSE:
    			hcu.setText(R.string.tw_shares);
    			prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
    			cphead.setBackgroundResource(R.color.tw_green);
    			break;
    		case US:
    			hcu.setText(R.string.u_shares);
    			prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
    			cphead.setBackgroundResource(R.color.us_blue);
    			break;
    		default:
    			hcu.setText(R.string.o_shares);
    			prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
    			cphead.setBackgroundResource(R.color.o_color);
    			break;
    		}
    		// Tapping the header collapses or expands the whole exchange; the header row itself
    		// still draws its header when collapsed, so it stays tappable.
    		cphead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSpin(exchangeEnum);
					notifyDataSetChanged();
					
				}
			});
    		
    		
    	}
    	
	
    	// Even rows get grey, odd rows black, counted across the whole list rather than within
    	// each section.
    	if(pos%2==0){ 
    		       layout1.setBackgroundResource(R.color.list_grey);
    		       layout.setBackgroundResource(R.color.list_grey);
                 }else{
                       layout1.setBackgroundResource(R.color.black);
                       layout.setBackgroundResource(R.color.black);
                 }
    	
    	// The icon flips only this row's detail panel; toggle also redraws the list.
    	TextView addicon = (TextView)view.findViewById(R.id.addicon);
      	 addicon.setOnClickListener(new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					toggle(pos);
 					
 				}
 			});
    	
    	  Button bs= (Button)view.findViewById(R.id.bs);
      	 
      	 bs.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Trading is allowed if either HK or SH trading permission is on, whatever the
					// row's exchange.
					if(!WebserviceManager.sharedManager().trading_hk()&&!WebserviceManager.sharedManager().trading_sh()){
				   		  
				   		 AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
				         alertbox.setMessage(R.string.no_permission);
				         alertbox.setPositiveButton(android.R.string.ok,null);
				         alertbox.create().show();
				   		  
				     }else {
				    	
				    	 // OrderEntryActivity receives the symbol as a one-element array under
				    	 // "entry" and the raw exchange id under "exchange_id".
				    	 Bundle bundle = new Bundle();
							String[] entry = {sd.getStock_symbol()};
							String exchange_id=sd.getExchange_id();
							
							bundle.putStringArray("entry", entry);
							bundle.putString("exchange_id", exchange_id);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setClass(mActivity, OrderEntryActivity.class);
							mActivity.startActivity(intent);
					   }
					
					
				}	 
			});
    	
    	// The icon shows "-" while details are open and "+" while they are hidden.
    	addicon.setText(mExpanded[position] ? "-" : "+");
        layout.setVisibility(mExpanded[position]?View.VISIBLE:View.GONE);

			
		title.setText(sd.getStock_symbol());
		stock_name.setText(sd.getStock_name());
        st.setText(sd.getCurrentPx());
        sale.setText(sd.getAvailable_for_sell());
        // SEHK rows show mktValueCurPx, which the data class fills from real-time values when
        // streaming; other exchanges show the previous-close value.
        if(sd.getExchangeEnum()==ExchangeIdEnum.SEHK) {
        	value.setText(sd.getMktValueCurPx());
        }else {
              value.setText(sd.getMktValuePrvCloseCcy());
        }
        
        // The trade button is hidden for OTHER and for any exchange not listed, such as SZMK.
        switch(sd.getExchangeEnum()){
        case SEHK:
        case MAMK:
        case TWSE:
        case US:
        	bs.setVisibility(View.VISIBLE);
        	break;
        default:
        	bs.setVisibility(View.GONE);
           	break;
        }
		
        // For example, a row with currency code USD gets the label text followed by "(USD)".
        label_value_hkd.setText(mActivity.getString(R.string.label_value_hkd)+"("+sd.getOriginal_currency_code()+")");
        
        // Collapsing hides both the summary and detail parts of every row in the section,
        // overriding the per-row flag; only the header remains on the title row.
        TextView addicon_head=(TextView)view.findViewById(R.id.addicon_head);
        // the whole exchange section is collapsed
        if(getspin(sd.getExchangeEnum())==1){
        	layout1.setVisibility(View.GONE);
        	layout.setVisibility(View.GONE);
        	addicon_head.setText("+");
        } 
        return view;			
	}
	
	/**
	 * The flag survives collapsing the section, so a row comes back expanded or not as it was.
	 */
	public void toggle(int position) {
        mExpanded[position] = !mExpanded[position];
        notifyDataSetChanged();
    }
	
	/**
	 * 1 minus the value maps 0 to 1 and 1 to 0; the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void toggleSpin(ExchangeIdEnum spinKey) {
		AtomicInteger value = spinMap.get(spinKey);
        value.set(1-value.get());
    }
	

}
