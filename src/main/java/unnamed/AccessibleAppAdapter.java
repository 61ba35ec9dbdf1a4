package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.jallanor.anysupportMobile.R;

/**
 * Rows of allowed apps (package names): the app's icon and name.
 */
public class AccessibleAppAdapter extends BaseAdapter {

    public Context context;
    public int layout;
    public ArrayList items;

    public AccessibleAppAdapter(Context context, int layout, ArrayList items) {
        this.context = context;
        this.layout = layout;
        this.items = items;
    }

    public void clearItems() {
        items.clear();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        String packageName = (String) items.get(position);
        ImageView icon = row.findViewById(R.id.application_icon);
        TextView name = row.findViewById(R.id.application_name);
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            icon.setImageDrawable(appInfo.loadIcon(pm));
            name.setText(appInfo.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            icon.setImageDrawable(null);
            name.setText(packageName);
        }
        return row;
    }
}
