/*
 * Inflates the navigation drawer's layout as this fragment's view and stores whatever DrawerLayout
 * it is handed.
 */
package layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.prirerix.preg14.R;

/**
 * The Today screen's navigation drawer. It only holds the drawer's views: MainActivity looks them
 * up and wires their clicks itself.
 */
public class Drawer extends Fragment {

    private DrawerLayout drawerLayout;

    public Drawer() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds the
        // returned view to the container itself and attaching here would add it twice.
        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
