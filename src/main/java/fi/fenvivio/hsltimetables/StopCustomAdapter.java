/*
 * Binds each DataModel to a row_item view for a ListView. getView fills the route, destination and
 * time text views from the item's getters; the destination and time texts carry embedded line
 * breaks, so each shows on two lines.
 */
package fi.fenvivio.hsltimetables;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row_item per departure: the route number, the headsign with its platform, and the time.
 */
public class StopCustomAdapter extends ArrayAdapter<DataModel> {

    public StopCustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row, so it is only refilled; inflating with
        // attachToRoot false leaves attaching the row to the ListView.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
        }
        DataModel dataModel = getItem(position);
        ((TextView) convertView.findViewById(R.id.route)).setText(dataModel.getRouteNumber());
        ((TextView) convertView.findViewById(R.id.destination)).setText(dataModel.getDestination());
        ((TextView) convertView.findViewById(R.id.time)).setText(dataModel.getTime());
        return convertView;
    }
}
