/*
 * Adapts a list of devices, scenes or rooms into list rows that each show a name and an icon,
 * building every row from the device row layout.
 */
package pl.solrora.ysh2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;

import java.util.List;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.room.RoomIcon;

public class ListViewArrayAdapter<T> extends ArrayAdapter<T> {

    public ListViewArrayAdapter(Context context, List<T> list) {
        // Resource id 0 is passed because getView builds its rows itself instead of using
        // ArrayAdapter's default inflation.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a fresh RowLayout on every call without reusing convertView; device icons come
        // from the general device type, scenes share one play icon, and rooms get their icon from
        // RoomIcon.
        T item = getItem(position);
        if (item instanceof Device) {
            Device device = (Device) item;
            int drawableId = GeneralDeviceType.getForDevice(device).getImageResource();
            return new RowLayout(getContext(), device.getDeviceAlias(), getContext().getResources().getDrawable(drawableId));
        } else if (item instanceof Scene) {
            Scene scene = (Scene) item;
            return new RowLayout(getContext(), scene.getSceneName(), getContext().getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp));
        } else if (item instanceof Room) {
            Room room = (Room) item;
            return new RowLayout(getContext(), room.getName(), RoomIcon.getDrawable(getContext(), room));
        }
        // Items of any other type get no row.
        return null;
    }

    private class RowLayout extends RelativeLayout {

        public RowLayout(Context context, String title, Drawable drawable) {
            super(context);

            // An inflation failure is logged under the id_ui tag instead of being thrown, and
            // construction continues with the view lookups below.
            try {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.remote_control_app_widget_config_device_row, this);
            } catch (Exception e) {
                Log.e("id_ui", e.getMessage());
            }
            TextView textView = this.findViewById(R.id.device_group_view_name_textview);
            textView.setText(title);
            ImageView imageView = this.findViewById(R.id.device_group_view_icon_imageview);
            imageView.setImageDrawable(drawable);
        }
    }
}
