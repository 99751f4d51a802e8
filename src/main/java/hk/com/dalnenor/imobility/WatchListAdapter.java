/*
 * Builds a watch list from a table of quote rows, showing every HKD row first and then every CNY
 * row, each group under a header that can be tapped to collapse it. Column 5 of a row holds its
 * currency. Columns 0 to 4 fill the code, name, nominal price, change and percent change. getView
 * builds the position-to-row map lazily in listco, carrying listcount and ccode from one call to
 * the next, and records the first CNY position in listcny. change() swaps in new rows and resets
 * that map, while delete(), toggle() and the header clicks flip display flags and refresh the
 * list.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.WebserviceManager;

class WatchListAdapter extends BaseAdapter {
    /**
     * Rows of quote data; column 0 is the stock code passed to order entry and to delete, and
     * column 5 is the currency code that decides the section.
     */
    private String[][] mstr;
    private Button bs;
    private ImageView delete;
    private Activity mActivity;
    private boolean pressdelete, showtitle;
    /**
     * Maps each list position to its row index in mstr; -1 means the position has not been mapped
     * yet.
     */
    private int[] listco;
    /**
     * Scan cursor: the currency being placed and the last row index used, both carried over
     * between getView calls.
     */
    private String ccode = "HKD";
    private int listcount = 0;
    /**
     * List position where the CNY section and its header start, or -1 while none has been found.
     */
    private int listcny = -1;
    /**
     * Collapse flags for the HKD section (spin) and the CNY section (spincny); 1 hides that
     * section's rows.
     */
    private int spin = 0;
    private int spincny = 0;
    /**
     * Expanded state of each row's detail layout, indexed by list position rather than by row.
     */
    private boolean[] mExpanded;

    public WatchListAdapter(Activity activity, String[][] str) {
        mstr = str;
        mActivity = activity;
        pressdelete = false;
        showtitle = true;
        listco = new int[mstr.length];
        mExpanded = new boolean[mstr.length];
        for(int i=0;i<mExpanded.length;i++) {
            mExpanded[i] = false;
            listco[i] = -1;
        }
    }

    public int getCount() {
        return mstr.length;
    }

    /**
     * Returns -2 instead of -1 when no CNY section start has been recorded.
     */
    public int getlistcny() {
        return listcny != -1 ? listcny : -2;
    }

    /**
     * Unmapped positions report row 0.
     */
    public int getpos(int p){
        return listco[p] != -1 ? listco[p] : 0;
    }

    public void setspin(int sp, int sp2){
        spin = sp;
        spincny = sp2;
    }

    public int getspin(){
        return spin;
    }
    public int getspincny(){
        return spincny;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Toggles delete mode; while it is on, each row swaps its order button for the delete icon.
     */
    public void delete() {
        if (pressdelete) {
            pressdelete = false;
            notifyDataSetChanged();
        } else {
            pressdelete = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Mapping state returns to its initial values so the next getView pass rebuilds it from
     * position 0; expansion flags survive only when the row count is unchanged.
     */
    public void change(String[][] str) {
        mstr = str;
        listco = new int[mstr.length];
        for(int i=0;i<listco.length;i++) {
            listco[i] = -1;
        }
        if (mExpanded.length != mstr.length)
            mExpanded = new boolean[mstr.length];
        ccode = "HKD";
        listcount = 0;
        listcny = -1;
        showtitle = true;
        notifyDataSetChanged();
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        // showtitle is reset at position 0 so the CNY header position can be recorded again.
        if (position==0)
            showtitle = true;

        // Map list positions to HKD entries first, then to CNY entries
        if(listco[position] == -1){
            // Position 0 restarts the scan at row 0; any other position first steps past the row
            // used by the previous position, which relies on positions being mapped in ascending
            // order.
            if (position==0)
                listcount=0;
            else {
                if (listcount < getCount())
                    listcount++;
            }

            // The HKD pass ran off the end, so restart from row 0 looking for CNY rows.
            if (listcount==getCount()) {
                ccode = "CNY";
                listcount=0;
                showtitle = true;
            }
            // Example with rows [CNY, HKD, CNY]: position 0 skips row 0 and takes row 1; position
            // 1 starts at row 2, hits the end, switches to CNY and takes row 0; position 2 takes
            // row 2, giving listco {1, 0, 2} and listcny 1.
            while (!mstr[listcount][5].equals(ccode)) {
                if (listcount < getCount()-1)
                    listcount++;
                else {
                    ccode = "CNY";
                    listcount = 0;
                    showtitle = true;
                }
                Log.v("listcountlistcount", "" + listcount);
            }
            Log.v("listcountlistcount22", "" + listcount);

            listco[position] = listcount;
            // The first position mapped to a CNY row after a title reset becomes the CNY section
            // start.
            if(showtitle && mstr[listcount][5].equals("CNY")){
                listcny = position;
            }
        }
        final int pos = position;
        final int posco = listco[position];

        TextView title,stock_name,nominal,change,change_per;
        LinearLayout layout;

        LayoutInflater inflater = mActivity.getLayoutInflater();

        // A new row is inflated on each call instead of reusing convertView, so no visibility or
        // listener set for another row carries over.
        convertView = inflater.inflate(R.layout.list_watch_list2, null);

        title = (TextView) convertView.findViewById(R.id.title);
        stock_name = (TextView) convertView.findViewById(R.id.stock_name);
        nominal = (TextView) convertView.findViewById(R.id.nominal);
        change = (TextView) convertView.findViewById(R.id.change);
        change_per = (TextView) convertView.findViewById(R.id.change_per);
        layout = (LinearLayout) convertView.findViewById(R.id.layout2);
        bs = (Button) convertView.findViewById(R.id.bs);
        delete = (ImageView) convertView.findViewById(R.id.delete);
        RelativeLayout layout1 = (RelativeLayout) convertView.findViewById(R.id.layout1);
        RelativeLayout wlhead = (RelativeLayout) convertView.findViewById(R.id.wlhead);
        TextView hcu = (TextView) convertView.findViewById(R.id.hcu);

        // The header shows at the top and at the CNY start; clearing showtitle stops later CNY
        // rows from moving listcny.
        if(pos==listcny || pos==0){
            wlhead.setVisibility(View.VISIBLE);
            showtitle = false;
            if(mstr[posco][5].equals("HKD")){
                hcu.setText(R.string.h_shares);
                wlhead.setBackgroundResource(R.color.hk_blue);
                wlhead.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each header tap flips its section's collapse flag and refreshes the list
                        // so every row re-reads it.
                        if(spin==0) {
                            spin=1;
                        }
                        else{
                            spin=0;
                        }
                        notifyDataSetInvalidated();
                    }
                });
            }else if(mstr[posco][5].equals("CNY")){
                hcu.setText(R.string.sh_shares);
                wlhead.setBackgroundResource(R.color.sh_red);
                wlhead.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(spincny==0) {
                            spincny=1;
                        }
                        else{
                            spincny=0;
                        }
                        notifyDataSetInvalidated();
                    }
                });
            }
        }

        // Rows are striped grey and black by list position parity.
        if (pos%2==0){
            layout1.setBackgroundResource(R.color.list_grey);
            layout.setBackgroundResource(R.color.list_grey);
        }else{
            layout1.setBackgroundResource(R.color.black);
            layout.setBackgroundResource(R.color.black);
        }

        bs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Order entry opens only if HK or SH trading is allowed; it receives the row's
                // code as a one-element "entry" string array.
                if(!WebserviceManager.sharedManager().trading_hk() && !WebserviceManager.sharedManager().trading_sh()){
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog.show();
                }else{
                    Bundle bundle = new Bundle();
                    String[] str = { mstr[posco][0] };
                    bundle.putStringArray("entry", str);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(mActivity, OrderEntryActivity.class);
                    mActivity.startActivity(intent);
                }

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The hosting activity is either WatchListActivity or WatchListActivityV7.
                if (mActivity instanceof WatchListActivity) {
                    ((WatchListActivity) mActivity).ondelete(mstr[posco][0]);
                }else{
                    ((WatchListActivityV7) mActivity).ondelete(mstr[posco][0]);
                }
            }
        });


        TextView addicon = (TextView) convertView.findViewById(R.id.addicon);
        addicon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toggle(pos);
            }
        });
        // The expand sign and the detail layout follow mExpanded for this position.
        addicon.setText(mExpanded[position] ?  "-" : "+"  );
        layout.setVisibility(mExpanded[position] ? View.VISIBLE : View.GONE);
        title.setText(mstr[posco][0]);
        stock_name.setText(mstr[posco][1]);
        nominal.setText(mstr[posco][2]);
        change.setText(mstr[posco][3]);
        change_per.setText(mstr[posco][4]);

        // The first character of the percent change picks the colour: with REDGREEN 0 a fall is
        // red and a rise green, with 1 the reverse, and no sign gives white; any other REDGREEN
        // value leaves the layout's colours.
        String ch = mstr[posco][4];
        SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
        int redgreen = _pref.getInt("REDGREEN", 0);
        if(redgreen==0){
            if (ch.substring(0, 1).equals("-")) {
                nominal.setTextColor(mActivity.getResources().getColor(R.color.red));
                change.setTextColor(mActivity.getResources().getColor(R.color.red));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.red));
            } else if(ch.substring(0, 1).equals("+")){
                nominal.setTextColor(mActivity.getResources().getColor(R.color.green));
                change.setTextColor(mActivity.getResources().getColor(R.color.green));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.green));
            } else{
                nominal.setTextColor(mActivity.getResources().getColor(R.color.white));
                change.setTextColor(mActivity.getResources().getColor(R.color.white));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.white));
            }
        } else if(redgreen==1){
            if (ch.substring(0, 1).equals("-")) {
                nominal.setTextColor(mActivity.getResources().getColor(R.color.green));
                change.setTextColor(mActivity.getResources().getColor(R.color.green));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.green));
            } else if(ch.substring(0, 1).equals("+")){
                nominal.setTextColor(mActivity.getResources().getColor(R.color.red));
                change.setTextColor(mActivity.getResources().getColor(R.color.red));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.red));
            } else{
                nominal.setTextColor(mActivity.getResources().getColor(R.color.white));
                change.setTextColor(mActivity.getResources().getColor(R.color.white));
                change_per.setTextColor(mActivity.getResources().getColor(R.color.white));
            }
        }

        if (pressdelete) {
            bs.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.VISIBLE);
        } else {
            bs.setVisibility(View.VISIBLE);
            delete.setVisibility(View.INVISIBLE);
        }

        TextView addicon_head = (TextView) convertView.findViewById(R.id.addicon_head);
        // A collapsed CNY section hides every row from listcny on, or every non-HKD row while no
        // CNY start is known; the header view in the row stays visible.
        if(spincny==1){
            if(pos>=listcny && listcny != -1) {
                layout1.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                addicon_head.setText("+");
            }else if(listcny == -1 && !mstr[posco][5].equals("HKD")){
                layout1.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                addicon_head.setText("+");
            }
        }

        // A collapsed HKD section hides rows before listcny, or every non-CNY row while no CNY
        // start is known.
        if(spin==1){
            if(pos<listcny && listcny != -1) {
                layout1.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                addicon_head.setText("+");
            }else if(listcny == -1 && !mstr[posco][5].equals("CNY")){
                layout1.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                addicon_head.setText("+");
            }
        }

        return convertView;
    }

    /**
     * Flips the detail panel of one list position and redraws the list.
     */
    public void toggle(int position) {
        mExpanded[position] = !mExpanded[position];
        notifyDataSetChanged();
    }
}
