/*
 * Shows one catalog item's description. onCreate looks the item up in ItemCatalog.itemsById by the
 * "item_id" argument and, if the host activity has the collapsing toolbar, puts the item's title
 * on it. onCreateView then inflates item_detail and fills its text view only when an item was
 * found.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.e.hds.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.catalog.ItemCatalog;

public class ItemDetailFragment extends Fragment {

    public ItemCatalog.Item selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here; without the "item_id" key selectedItem stays null
        // and the layout is shown empty.
        if (getArguments().containsKey("item_id")) {
            selectedItem = ItemCatalog.itemsById.get(getArguments().getString("item_id"));

            FragmentActivity activity = getActivity();
            CollapsingToolbarLayout ctl = activity.findViewById(R.id.toolbar_layout);
            if (ctl != null) {
                ctl.setTitle(selectedItem.title);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.item_detail, viewGroup, false);
        if (selectedItem != null) {
            ((TextView) root.findViewById(R.id.item_detail)).setText(selectedItem.description);
        }
        return root;
    }
}
