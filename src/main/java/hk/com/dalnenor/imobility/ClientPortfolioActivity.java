/*
 * Shows the logged-in account's holdings grouped by exchange, with per-currency totals and a
 * sticky header naming the exchange of the topmost row. onCreate registers this activity as the
 * shared WebserviceManager callback and requests the portfolio. The reply arrives in
 * actionSucceeded, which builds a ClientPortfolioAdapter and fills the totals; the refresh button
 * and pull-to-refresh repeat the same request. The title field records the exchange shown in the
 * header, and title_refresh is the one place that changes it, so scrolling redraws the header only
 * when the exchange changes.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientPortfolioActivity extends ExtendedActivity implements WebserviceManagerInterface
                                                                        ,SwipeRefreshLayout.OnRefreshListener
{
 
    private ClientPortfolioAdapter portfolioAdapter;
    private ListView listView;
    private TextView addicon_head;
    private TextView last_updated;
    private TextView value;
    private TextView value2;
    private TextView value3;
    private TextView value4;
    private TextView prevclose_head;

    private TextView hcu;
    private RelativeLayout wlhead;
    /**
     * The exchange currently named in the sticky header; it starts as SEHK to match the
     * title_refresh call in onCreate.
     */
    private ExchangeIdEnum title = ExchangeIdEnum.SEHK;


    /**
     * The 50dp header height converted to pixels, for example 100 px at density 2.0; half of it is
     * the scroll threshold for switching the header to the next row.
     */
    private int headerPx;

    private SwipeRefreshLayout swipeLayout;

    private LinkedHashMap<String, TreeMap<String, ClientPortfolioStockData>> dataMap;

    public LinkedHashMap<String, TreeMap<String, ClientPortfolioStockData>> getDataMap() {
        return dataMap;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        headerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        setContentView( R.layout.ui_activity_client_portfolio );
        // The callback must be set before the request so the reply reaches actionSucceeded; caller
        // tag 0 is only logged there.
        WebserviceManager.sharedManager().setCallback( this, this );
        WebserviceManager.sharedManager().ws_trade_getAccountPortfolio(0);
        
        last_updated = (TextView) findViewById( R.id.last_updated );
        value = (TextView) findViewById( R.id.value );
        value2 = (TextView) findViewById( R.id.value2 );
        value3 = (TextView) findViewById( R.id.value3 );
        value4 = (TextView) findViewById( R.id.value4 );
        listView = (ListView) findViewById( R.id.listclient );
        prevclose_head = (TextView) findViewById(R.id.label_prev_close2);

        // The column label depends on whether HK streaming is enabled, and title_refresh repeats
        // this check for SEHK.
        if(WebserviceManager.sharedManager().stream_hk()) {
            prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.nominal));
        } else {
            prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
        }

        wlhead = (RelativeLayout) findViewById( R.id.cphead );
        hcu = (TextView) findViewById( R.id.hcu );
        addicon_head = (TextView) findViewById( R.id.addicon_head );

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);



            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark,
                    android.R.color.background_light, android.R.color.background_dark);


        // Tapping the header flips the adapter's toggle for the exchange it names, then redraws
        // the header so its +/- sign matches.
        wlhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinchange(title);
                title_refresh(title);
            }
        });


        title_refresh(ExchangeIdEnum.SEHK);
        
        // The header stays hidden until the reply shows SEHK holdings or the list scrolls onto a
        // row that getpos resolves.
        wlhead.setVisibility( View.INVISIBLE );
        

        listView.setOnScrollListener( new ListView.OnScrollListener()
        {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
          }

            @Override
            public void onScroll( AbsListView view , int firstVisibleItem , int visibleItemCount , int totalItemCount )
            {
                // Pull-to-refresh is enabled only while the first row's top is at or below the
                // list top, so dragging in mid-list scrolls instead of refreshing; an empty list
                // counts as being at the top.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView
                        .getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                ClientPortfolioAdapter adapter = (ClientPortfolioAdapter)listView.getAdapter();
                ClientPortfolioStockData sd = null;
                if( adapter != null )
                {
                    sd = adapter.getpos( firstVisibleItem );
                }

                if( sd == null )
                    wlhead.setVisibility( View.INVISIBLE );
                else
                {
                    wlhead.setVisibility( View.VISIBLE );
                	ExchangeIdEnum currentExchangeEnum = sd.getExchangeEnum();
                	ClientPortfolioStockData sd2 = sd;
                    // once the first row is mostly scrolled away, the header follows the next row
                    if( listView.getChildAt(0).getBottom() < headerPx / 2)
                    {
                        // For example, with headerPx 100, a first row whose bottom is at 40 px
                        // hands the header to the next row's exchange; if getpos returns null for
                        // that row, the first row's exchange stays.
                        sd2 = adapter.getpos(firstVisibleItem + 1);
                        if( sd2 != null )
                            currentExchangeEnum = sd2.getExchangeEnum();
                    }
                    
                    // onScroll fires on every scroll step, so the header is redrawn only when the
                    // exchange changes.
                    if(currentExchangeEnum != title){
                    	title_refresh(currentExchangeEnum);
                    }
                }
            }
        });

        
        footer();  
        
        
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            	ClientPortfolioAdapter adapter= (ClientPortfolioAdapter) listView.getAdapter();
                ClientPortfolioStockData sd = adapter.getpos(position);
                
                // Only SEHK and MAMK rows open a quote, and only when either quote permission is
                // held; taps on other rows, or on rows where getpos returns null, do nothing.
                if( sd != null && (sd.getExchangeEnum() ==ExchangeIdEnum.SEHK || sd.getExchangeEnum() == ExchangeIdEnum.MAMK)) {
                    if (WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh()) {
                    Log.v("click", "" + position);
                    Bundle bundle = new Bundle();
                    String[] str = new String[]{sd.getStock_symbol()};
                    bundle.putStringArray("quote", str);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // API 22 and lower use the older quote screen; both screens receive a
                    // one-element symbol array under the key "quote".
                    if (Build.VERSION.SDK_INT <= 22) {
                        intent.setClass(ClientPortfolioActivity.this, StockQuoteActivity.class);
                    } else {
                        intent.setClass(ClientPortfolioActivity.this, StockQuoteActivityV7.class);
                    }
                    startActivity(intent);
                } else
                    {
                        new AlertDialog.Builder( ClientPortfolioActivity.this ).setMessage( R.string.no_permission ).setPositiveButton(
                                android.R.string.ok , null ).create().show();
                    }
                }
            }
        });

       
       //acbalance
       Button acbalance_button = (Button) findViewById( R.id.button_ac_balance );
       acbalance_button.setOnClickListener( new View.OnClickListener()
       {
           @Override
           public void onClick( View v )
           {
        	   // Without the account-balance permission the user gets a dialog instead of the
        	   // balance screen.
        	   if( !WebserviceManager.sharedManager().accountbalance())
        	   {
        		   new AlertDialog.Builder(ClientPortfolioActivity.this).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, null).create().show();
        	   }
        	   else
               {
	               Intent intent = new Intent();
	               intent.setClass(ClientPortfolioActivity.this, AccountBalanceActivity.class);
	               startActivity( intent );
        	   }
           }
       } );

        ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
            refresh.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // This is the same request as onCreate; its reply builds a new adapter and
                    // totals through actionSucceeded.
                    WebserviceManager.sharedManager().ws_trade_getAccountPortfolio(0);
                }
            } );

        ImageButton home_button =  (ImageButton) findViewById(R.id.home);
        home_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ClientPortfolioActivity.this, MainScreenActivity.class);
                startActivity(intent);
            }
        } );

        TextView data_source_disclaimer_button = (TextView)findViewById(R.id.data_source_disclaimer_button);
        data_source_disclaimer_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                String html = "<!DOCTYPE html><html><body><h1>" + getString(R.string.title_disclaimer) + "</h1><p>" + getString(R.string.data_source_disclaimer_details) + "</p></body></html> ";
                PopupUIHelper.showPopupWebWindow(ClientPortfolioActivity.this, html, true);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on return so the shared manager's callback points at this activity.
        WebserviceManager.sharedManager().setCallback( this, this );
    }


    private int listcny = -2;
    
    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag)
    {
       // 6002: account portfolio service
       if( _tag_service == WebserviceConstant.TAG_WS_TRADE_GETACCOUNTPORTFOLIO )
       {
    	  Log.v("caller_tag", "caller_tag : "+_caller_tag);
    	  // The header sign is reset before parsing, and it stays "-" even when parsing later
    	  // throws.
    	  addicon_head.setText("-");
       	  WebserviceManager.jsonObjectPrettyPrint( _responseObject );
          try
          {
        	 // Holdings sit under "portfolios" keyed by the current account ID. A missing key
        	 // throws JSONException, which skips the rest and leaves the list and totals as they
        	 // were.
        	 JSONArray orderarray = _responseObject.getJSONObject( "portfolios" ).getJSONArray( AccountManager.sharedManager().getAccountID() );
             String time =_responseObject.getString("last_updated");
             // Expects a compact time after 'T'. For example "...T093015+0800" shows as
             // "09:30:15". The 'T' must be present for the substrings to be valid.
             last_updated.setText( getString( R.string.last_updated ) + " " +time.substring(time.indexOf("T")+1,time.indexOf("T")+3)+":"+time.substring(time.indexOf("T")+3,time.indexOf("T")+5)+":"+time.substring(time.indexOf("T")+5,time.indexOf("T")+7));
             
            // An empty holdings array leaves the previous adapter and totals on screen.
            if(orderarray.length() > 0)
            {
               ClientPortfolioStockData.ParseResult parseResult = ClientPortfolioStockData.parsePortfolio(orderarray);
               
               // get(SEHK) must return a map here. The header is made visible only when SEHK has
               // holdings; this path never hides it.
               if( (parseResult.getDataMap().get( ExchangeIdEnum.SEHK  )).size() > 0 )
                   wlhead.setVisibility( View.VISIBLE );
               
               portfolioAdapter = new ClientPortfolioAdapter( this, parseResult );
               
               listView.setAdapter( portfolioAdapter );


               
               // Each of the four total views is bound to one currency code, in the order HKD,
               // CNY, TWD, USD.
               ClientPortfolioStockData.setDisplayValue("HKD", parseResult, value);
               ClientPortfolioStockData.setDisplayValue("CNY", parseResult, value2);
               ClientPortfolioStockData.setDisplayValue( "TWD" , parseResult, value3);
               ClientPortfolioStockData.setDisplayValue( "USD", parseResult, value4 );
            }
          }
          catch( JSONException e )
          {
             e.printStackTrace();
          }
       }
    }
    
    
    
    

    @Override
    public void actionFailed( int _tag_service , String error_code , int _caller_tag , JSONObject _responseObject )
    {
    }
    
    
    @Override
    public void actionSucceededForReceiveJSONArray( int _tag_service , JSONArray _responseArray , int _caller_tag )
    {
    }


    @Override
    public void actionFailedForReceiveJSONArray( int _tag_service , String error_code , int _caller_tag , JSONArray _responseArray )
    {
    }

    @Override
    public void responseReceiveSucceeded( byte[] _response_bytes , int _caller_tag )
    {
    }

    @Override
    public void responseReceiveFailed( String error_code , int _caller_tag )
    {
    }


    private void footer()
    {
        // Runs the inherited footer setup with tab index 3, then draws the portfolio tab as
        // selected.
        footer(this, 3);
        ImageView portfolio = (ImageView) findViewById( R.id.tabbtnporfolio );
        TextView tab_portfolio = ( TextView) findViewById( R.id.tab_portfolio );
        tab_portfolio.setTextColor(getResources().getColor(R.color.orange));
        portfolio.setImageResource( R.drawable.tabbtnportfolioselected );
    }



    /**
     * Flips the adapter's toggle for one exchange and redraws the visible rows; before the first
     * reply there is no adapter, so nothing happens.
     */
    public void spinchange(ExchangeIdEnum spinKey)
    {
        if( listView.getAdapter() != null )
        {
            ((ClientPortfolioAdapter)listView.getAdapter()).toggleSpin(spinKey);
            listView.invalidateViews();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once rather than when the reply arrives; the refreshed data
        // still comes through actionSucceeded.
        swipeLayout.setRefreshing(false);
        WebserviceManager.sharedManager().ws_trade_getAccountPortfolio(0);
    }

    private void title_refresh(final ExchangeIdEnum titleKey) {
        // title changes before the posted block runs, so onScroll sees the new exchange at once
        // and does not trigger the same redraw again.
        title = titleKey;
        // runOnUiThread runs the block immediately when already on the UI thread, as it is in
        // scroll and click callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( titleKey == ExchangeIdEnum.SEHK)
                {
                    hcu.setText( R.string.h_shares );
                    ClientPortfolioActivity.this.wlhead.setBackgroundResource( R.color.hk_blue );
                    if(WebserviceManager.sharedManager().stream_hk()) {
                        prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.nominal));
                    } else {
                        prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));
                    }
                }
                else if( titleKey == ExchangeIdEnum.MAMK)
                {
                    hcu.setText( R.string.sh_shares );
                    ClientPortfolioActivity.this.wlhead.setBackgroundResource( R.color.sh_red );
                    prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));

                }
                else if( titleKey == ExchangeIdEnum.SZMK )
                {
                    // Shanghai and Shenzhen share the red background but have different labels; an
                    // exchange not listed keeps the previous label and colour.
                    hcu.setText( R.string.sz_shares );
                    ClientPortfolioActivity.this.wlhead.setBackgroundResource( R.color.sh_red );
                    prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));

                }
                else if( titleKey == ExchangeIdEnum.TWSE)
                {
                    hcu.setText( R.string.tw_shares );
                    ClientPortfolioActivity.this.wlhead.setBackgroundResource( R.color.tw_green );
                    prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));

                }
                else if( titleKey == ExchangeIdEnum.US )
                {
                    hcu.setText( R.string.u_shares );
                    ClientPortfolioActivity.this.wlhead.setBackgroundResource( R.color.us_blue );
                    prevclose_head.setText(CustomApplication.getAppContext().getResources().getString(R.string.label_prev_close));

                }

                // The sign shows "+" when getspin returns 1 for the named exchange and "-"
                // otherwise; with no adapter yet it is left unchanged.
                if( listView.getAdapter() != null )
                {
                    if( ((ClientPortfolioAdapter)listView.getAdapter()).getspin(titleKey) == 1 )
                        addicon_head.setText( "+" );
                    else
                        addicon_head.setText( "-" );
                }
            }
        });

    }
}
