/*
 * A long press on a list row passes the stored DAO, both lists, the list view and the popup, with
 * the position, id, parent and row view, to DeviceDetailsActivity.confirmDeleteRouterWifi, the
 * same call DeviceDetailsItemLongClickListener makes.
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

public final class GroupDetailsItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final Context context;
    private final RouterWifiInfoDao wifiInfoDao;
    private final List wifiList;
    private final List selectedList;
    private final ListView listView;
    private final ListPopupWindow popupWindow;

    public GroupDetailsItemLongClickListener(Context context, RouterWifiInfoDao wifiInfoDao,
            List wifiList, List selectedList, ListView listView, ListPopupWindow popupWindow) {
        this.context = context;
        this.wifiInfoDao = wifiInfoDao;
        this.wifiList = wifiList;
        this.selectedList = selectedList;
        this.listView = listView;
        this.popupWindow = popupWindow;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        DeviceDetailsActivity.confirmDeleteRouterWifi(
                this.context, this.wifiInfoDao, this.wifiList, this.selectedList,
                this.listView, this.popupWindow, parent, view, position, id);
        // Returning true marks the long press as consumed, so no item click follows.
        return true;
    }
}
