/*
 * Splits the signed-in user's saved watch-list codes into three markets and keeps a six-column
 * result grid for each market, which can be filled through the getters and setters and then merged
 * into one table. initData must run first: it reads the codes from WatchListManager, groups them,
 * sizes a grid for each market that has codes and pushes that market's tag onto a progress stack.
 * readyForDisplay reports true only once that stack is empty, and nothing in this class pops it.
 * getStockData then joins the rows in HK, SH, SZ order.
 */
package hk.com.dalnenor.imobility.manager;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class WatchListHandler {

	// class variables
	
	private int remainingQuoteHK = 0;
	/**
	 * These counters, and the allow-negative flags below, are only stored and returned here; no
	 * logic in this class reads them.
	 */
	private int remainingQuoteSH = 0;
	private int remainingQuoteSZ = 0;

	private boolean allowNegativeHK = false;
	private boolean allowNegativeSH = false;
	private boolean allowNegativeSZ = false;
	
	/**
	 * Maps a market tag (SEHK, MAMK or SZMK) to the codes grouped under it; a tag is absent when
	 * its market had no codes, so getSavedStocks returns null for it.
	 */
	private Map<String, ArrayList<String>> savedStocks = new HashMap<String, ArrayList<String>>(); 
	
	private Stack<String> progressTrace = new Stack<String>();
	private String[][] stocksDataHK = null;
	private String[][] stocksDataSH = null;
	private String[][] stocksDataSZ = null;
	private String[][] stockData = null;

	private boolean haveHK = false, haveSH = false, haveSZ = false;
	/**
	 * Row counts per market; getStockData uses them as offsets, so each must equal the row count
	 * of the matching grid.
	 */
	private int countHK = 0,countSH = 0,countSZ = 0;
	
	// constructor
	public WatchListHandler(boolean allowNegativeHK, boolean allowNegativeSH, boolean allowNegativeSZ){
		this.allowNegativeSZ = allowNegativeSZ;
		this.allowNegativeSH = allowNegativeSH;
		this.allowNegativeHK = allowNegativeHK;
	}

	public Stack<String> getProgressTrace() {
		return progressTrace;
	}

	public void setProgressTrace(Stack<String> progressTrace) {
		this.progressTrace = progressTrace;
	}

	public void setStocksDataHK(String[][] stocksDataHK) {
		this.stocksDataHK = stocksDataHK;
	}

	public void setStocksDataSH(String[][] stocksDataSH) {
		this.stocksDataSH = stocksDataSH;
	}

	public void setStocksDataSZ(String[][] stocksDataSZ) {
		this.stocksDataSZ = stocksDataSZ;
	}

	public boolean isHaveHK() {
		return haveHK;
	}

	public boolean isHaveSH() {
		return haveSH;
	}

	public boolean isHaveSZ() {
		return haveSZ;
	}

	public String[][] getStocksDataHK() {
		return stocksDataHK;
	}

	public String[][] getStocksDataSH() {
		return stocksDataSH;
	}

	public String[][] getStocksDataSZ() {
		return stocksDataSZ;
	}

	public void setRemainingQuoteHK(int remainingQuoteHK) {
		this.remainingQuoteHK = remainingQuoteHK;
	}

	public void setRemainingQuoteSH(int remainingQuoteSH) {
		this.remainingQuoteSH = remainingQuoteSH;
	}

	public void setRemainingQuoteSZ(int remainingQuoteSZ) {
		this.remainingQuoteSZ = remainingQuoteSZ;
	}
	
	public boolean isAllowNegativeHK() {
		return allowNegativeHK;
	}

	public void setAllowNegativeHK(boolean allowNegativeHK) {
		this.allowNegativeHK = allowNegativeHK;
	}

	public boolean isAllowNegativeSH() {
		return allowNegativeSH;
	}

	public void setAllowNegativeSH(boolean allowNegativeSH) {
		this.allowNegativeSH = allowNegativeSH;
	}

	public boolean isAllowNegativeSZ() {
		return allowNegativeSZ;
	}

	public void setAllowNegativeSZ(boolean allowNegativeSZ) {
		this.allowNegativeSZ = allowNegativeSZ;
	}

	public ArrayList<String> getSavedStocks(String key){
		return savedStocks.get(key);
	}

	public int getRemainingQuoteHK() {
		return remainingQuoteHK;
	}

	public int getRemainingQuoteSH() {
		return remainingQuoteSH;
	}

	public int getRemainingQuoteSZ() {
		return remainingQuoteSZ;
	}

	// methods

	public void initData(){

		// clear data
		savedStocks.clear();
		stocksDataHK = null;
		stocksDataSH = null;
		stocksDataSZ = null;

		haveSZ = false;
		haveSH = false;
		haveHK = false;

		countHK = 0;
		countSH = 0;
		countSZ = 0;

		progressTrace.clear();

		ArrayList<String> stock_list = WatchListManager.sharedManager().getStockCodeListArray();
		// split always returns at least one element, so this test holds even for an empty saved
		// string, whose single blank entry the trim check below skips.
		if(stock_list.size() != 0){

			ArrayList<String> stockHK = new ArrayList<String>();
			ArrayList<String> stockSH = new ArrayList<String>();
			ArrayList<String> stockSZ = new ArrayList<String>();

			String[] stock_num = new String[stock_list.size()];
			stock_list.toArray(stock_num);

			// codes up to 5 chars are HK, 6-char codes starting with "6" are SH, the rest SZ
			for(String stk : stock_list){

				if(!stk.trim().isEmpty()){
					// Example: 00700 has five characters and goes to HK; 600000 starts with 6 and
					// goes to SH; 000001 goes to SZ.
					if(stk.length()<=5)
						stockHK.add(stk);
					else{
						if(stk.indexOf("6")==0){
							stockSH.add(stk);
						}
						else
							stockSZ.add(stk);
					}
					Log.v("stocktt",stk);
				}
			}

			if(!stockHK.isEmpty()){
				savedStocks.put("SEHK", stockHK);

				stocksDataHK = new String[stockHK.size()][6];
				haveHK = true;
				// Tags are pushed in HK, SH, SZ order, so the last market that has codes ends up
				// on top of the stack.
				progressTrace.push("SEHK");
				countHK = stockHK.size();
			}
			if(!stockSH.isEmpty()){
				savedStocks.put("MAMK", stockSH);

				stocksDataSH = new String[stockSH.size()][6];
				haveSH = true;
				progressTrace.push("MAMK");
				countSH = stockSH.size();
			}
			if(!stockSZ.isEmpty()){
				savedStocks.put("SZMK", stockSZ);

				stocksDataSZ = new String[stockSZ.size()][6];
				progressTrace.push("SZMK");
				haveSZ = true;
				countSZ = stockSZ.size();
			}

			Log.v("count SH = ",String.valueOf(countSH));
			Log.v("count SZ = ",String.valueOf(countSZ));
			Log.v("count HK = ",String.valueOf(countHK));

		}
	}

	public boolean readyForDisplay(){

		boolean result = false;

		try {
			// When there are no codes, initData pushes nothing, so this returns true at once.
			result = progressTrace.isEmpty();
		} catch (Exception e){
			e.printStackTrace();
		}

		return result;
	}

	public String[][] getStockData(){
		
		String[][] output = null;

		// Rebuilt on every call; its rows are the same row arrays held in the market grids, so a
		// change made through one shows in the other.
		stockData = new String[countHK+countSH+countSZ][6];

		if(stockData.length==0){
			output = null;
		}
		else{

			int ind = 0;

			if(haveHK){
				for(ind=0; ind<countHK; ind++){
					stockData[ind] = stocksDataHK[ind];
				}
			}

			if(haveSH){
				// Example: countHK 2, countSH 1 and countSZ 3 give six rows; HK fills rows 0 and
				// 1, SH row 0 lands at row 2, and SZ rows 0 to 2 land at rows 3 to 5 through ind
				// minus 3.
				for(ind=countHK; ind < countHK+countSH; ind++){
					stockData[ind] = stocksDataSH[ind-countHK];
				}
			}
			
			if(haveSZ){
				for(ind=countHK+countSH; ind < (countHK+countSH+countSZ); ind++){
					stockData[ind] = stocksDataSZ[ind-countHK-countSH];
				}
			}
			output = stockData;
		}
		
		return output;
	}
}
