/*
 * Adapter for a printer list backed by the public items list. Each row shows a 1-based index,
 * name, MAC address and a paired marker, and tapping a row opens PrinterPairActivity with that
 * printer's "MacAddress". Both Add overloads merge by MacAddress: a printer already present only
 * gets its IsPair updated, and a new one is appended. Neither one calls notifyDataSetChanged.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

public class ListView_PrinterListAdapter extends BaseAdapter {
    private LayoutInflater _Inflater;
    public List<Printer> items;
    private Activity _Activity;
    public ListView_PrinterListAdapter(Activity context) {
        this._Activity=context;
        items=new ArrayList<Printer>();
        this._Inflater=context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the row view and its ViewHolder tag when one is passed in. The click listener is set
     * again on every bind, so a recycled row opens the printer now at this position. Any exception
     * makes it return null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final Printer printer = items.get(position);
            ViewHolder _ViewHolder;
            if (convertView == null) {
                _ViewHolder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.control_printer_list, null);

                _ViewHolder.labID=(TextView)convertView.findViewById(R.id.labID);
                _ViewHolder.labName2=(TextView)convertView.findViewById(R.id.labName2);
                _ViewHolder.labMac2=(TextView)convertView.findViewById(R.id.labMac2);
                _ViewHolder.labIsPair=(TextView)convertView.findViewById(R.id.labIsPair);

                convertView.setTag(_ViewHolder);
            }
            else{
                _ViewHolder = (ViewHolder) convertView.getTag();
            }
            _ViewHolder.labID.setText(""+(position+1));
            _ViewHolder.labName2.setText(printer.Name);
            _ViewHolder.labMac2.setText(printer.MacAddress);
            // A paired printer shows the lan_88 string; an unpaired one shows a single space,
            // which also clears text left from a recycled row.
            _ViewHolder.labIsPair.setText(printer.IsPair?_Activity.getString(R.string.lan_88):" ");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(_Activity, PrinterPairActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("MacAddress",printer.MacAddress);
                    intent.putExtras(bundle);
                    _Activity.startActivity(intent);
                }
            });
        }
        catch (Exception ex){
            return null;
        }
        return convertView;
    }

    public final class ViewHolder{

        public TextView labID;
        public TextView labName2;
        public TextView labMac2;
        public TextView labIsPair;
        public ViewHolder(){

        }
    }

    /**
     * Each incoming printer is compared with every existing entry. A match copies only IsPair, so
     * Name is not refreshed. If the incoming list repeats a MacAddress, the first copy is appended
     * and the second only updates its IsPair. A printer with a null MacAddress throws; the
     * exception is swallowed, and printers after it are not processed.
     */
    public void Add(List<Printer> printers){
        try{
            for(int i=0;i<printers.size();i++){
                Printer printer=printers.get(i);
                boolean IsExist=false;
                for(int j=0;j<items.size();j++){
                    if(printer.MacAddress.equals(items.get(j).MacAddress)){
                        items.get(j).IsPair=printer.IsPair;
                        IsExist=true;
                    }
                }
                if(!IsExist){
                    items.add(printer);
                }
            }
        }
        catch (Exception ex){
        }
    }

    /**
     * Merges one printer the same way as the list overload: update IsPair on a MacAddress match,
     * otherwise append.
     */
    public void Add(Printer printer){
        try{
            boolean IsExist=false;
            for(int j=0;j<items.size();j++){
                if(printer.MacAddress.equals(items.get(j).MacAddress)){
                    items.get(j).IsPair=printer.IsPair;
                    IsExist=true;
                }
            }
            if(!IsExist){
                items.add(printer);
            }
        }
        catch (Exception ex){
        }
    }
}
