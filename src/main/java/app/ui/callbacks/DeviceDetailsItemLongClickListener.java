/*
 * A long press on a list row hands the stored DAO, both lists, the list view and the popup,
 * together with the click arguments, to DeviceDetailsActivity.confirmDeleteRouterWifi, which does
 * the work. The constructor keeps the caller's list objects themselves rather than copies.
 */
package app.ui.callbacks;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.dorvevex.missyou.activity.DeviceDetailsActivity;
import com.dorvevex.missyou.model.RouterWifiInfoDao;

import java.util.List;

public final class DeviceDetailsItemLongClickListener
        implements AdapterView.OnItemLongClickListener {
    /**
     * All six values are fixed at construction and passed unchanged with every long press.
     */
    private final Context context;
    private final RouterWifiInfoDao wifiInfoDao;
    private final List wifiList;
    private final List selectedList;
    private final ListView listView;
    private final ListPopupWindow popupWindow;

    public DeviceDetailsItemLongClickListener(
            final Context context,
            final RouterWifiInfoDao wifiInfoDao,
            final List wifiList,
            final List selectedList,
            final ListView listView,
            final ListPopupWindow popupWindow) {
        this.context = context;
        this.wifiInfoDao = wifiInfoDao;
        this.wifiList = wifiList;
        this.selectedList = selectedList;
        this.listView = listView;
        this.popupWindow = popupWindow;
    }

    @Override
    public final boolean onItemLongClick(
            final AdapterView parent,
            final View view,
            final int position,
            final long id) {
        DeviceDetailsActivity.confirmDeleteRouterWifi(
                this.context, this.wifiInfoDao, this.wifiList, this.selectedList, this.listView, this.popupWindow, parent, view, position, id);
        // Returning true consumes the long press, so the list does not also report a plain item
        // click for it.
        return true;
    }
}
