/*
 * Shows added items as rows of an AlertDialog list and reports the id of the tapped row to an
 * optional listener. Callers use the Context constructor, then call addItem and
 * setItemClickListener before showing it. The adapter builds each row's styled TextView once and
 * rebinds title, icon and colors on every getView. The no-argument constructor leaves context and
 * the adapter null.
 */
package net.jallanor.anysupport.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;

import androidx.core.content.res.ResourcesCompat;

public class AnySupportCustomContextMenu extends DialogFragment implements DialogInterface.OnCancelListener
{
    public interface ItemClickListener {
        void onItemClick(int itemId);
    }

    public ItemAdapter itemAdapter = null;
    public ItemClickListener itemClickListener = null;
    /**
     * Set only by the Context constructor; the adapter, MenuItem icon loading and onCreateDialog
     * all read it.
     */
    public Context context = null;

    public class ItemAdapter extends BaseAdapter {
        /**
         * Rows appear in addItem order, and a list position is the index into this list.
         */
        public ArrayList items = new ArrayList();

        public void addItem(MenuItem it) { items.add(it); }

        @Override
        public int getCount() { return items.size(); }
        @Override
        public Object getItem(int position) { return items.get(position); }
        @Override
        public long getItemId(int position) { return ((MenuItem)getItem(position)).id; }

        public final float dpToPx(Resources res, int dp) {
            // Converts dp by screen density: 15 dp at density 2.0 gives 30.0, which callers cast
            // to 30 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        }

        @Override
        public View getView(int position, View v, ViewGroup p) {
            MenuItem item = (MenuItem)getItem(position);
            Resources res = context.getResources();

            // Styling is applied only when no recycled view is passed in; a recycled TextView
            // keeps its styling and is only rebound below.
            if(v == null){
                AbsListView.LayoutParams lp;

                TextView textView = new TextView(context);
                v = textView;
                lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(lp);


                // Horizontal padding is 15 dp converted to pixels, while the vertical 20 is raw
                // pixels.
                textView.setPadding((int)dpToPx(res, 15), 20, (int)dpToPx(res, 15), 20);

                textView.setGravity(Gravity.CENTER_VERTICAL);

                v.setBackgroundResource(R.color.main_blue);

                final Resources.Theme theme = context.getTheme();
                TypedValue value = new TypedValue();

                // The inverse large text appearance is applied only when the theme resolves that
                // attribute.
                if (theme.resolveAttribute(android.R.attr.textAppearanceLargeInverse, value, true))
                {
                    textView.setTextAppearance(context, value.resourceId);
                }

                textView.setMinHeight(65);

                textView.setCompoundDrawablePadding((int) dpToPx(res, 14));
            }


            TextView tv = (TextView)v;
            tv.setTag(item);
            tv.setText(item.title);
            // Color and size are set on every bind after the text appearance, so they override it;
            // 20 is in sp.
            tv.setTextColor(context.getResources().getColor(R.color.font_white));
            tv.setTextSize(20);

            tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

            return tv;
        }
    }

    public class MenuItem {
        public final CharSequence title;
        public final Drawable icon;
        public final int id;

        public MenuItem(CharSequence title, int drawId, int id) {
            this.title = title;
            // A drawId of -1 means no icon, which leaves the row without a left drawable.
            if (drawId != -1) {

                this.icon = ResourcesCompat.getDrawable(context.getResources(), drawId, null);

            } else {
                this.icon = null;
            }

            this.id = id;
        }
    }

    /** For the system, which recreates a shown dialog after a rotation or process restore. */
    public AnySupportCustomContextMenu() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.closeRecreatedDialog(this, savedInstanceState);
    }

    public AnySupportCustomContextMenu(Context context)
    {
        this.context = context;
        this.itemAdapter = new ItemAdapter();
    }

    public void addItem(CharSequence title, int drawId, int id) {
        itemAdapter.addItem(new MenuItem(title, drawId, id));
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the list position, so the item at that position supplies the id passed
                // to the listener.
                MenuItem item = (MenuItem)itemAdapter.getItem(which);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item.id);
                }
            }
        });
        builder.setInverseBackgroundForced(true);
        Dialog dialog = builder.create();
        // Outside taps do not close it; a back press still cancels, and onCancel then dismisses
        // the fragment.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        this.dismiss();
    }
}
