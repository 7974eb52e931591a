package com.pk.ppbt;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;


/**
 * RecyclerView adapter over the list given to the constructor. The list is kept by reference, so
 * remove() also shrinks the caller's list.
 */
public class MyDeviceAdapter extends RecyclerView.Adapter<MyDeviceAdapter.ViewHolder> {
/**
 * 3000 ms, i.e. 3 seconds.
 */
private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3 sec
boolean undoOn;
int lastInsertedIndex;
private Handler handler = new Handler();
HashMap<Device, Runnable> pendingRunnables = new HashMap<>();
ArrayList<Device> itemsPendingRemoval;


// Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public TextView mac;
    public TextView status;
    public ImageButton switch_btn;
    /**
     * Row clicks go to the OnItemClickListener. The power button is wired separately in
     * onBindViewHolder to MyDeviceAdapterListener.
     */
    public ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.item_name);
            mac = itemView.findViewById(R.id.item_mac);
            status = itemView.findViewById(R.id.item_status);
            switch_btn = itemView.findViewById(R.id.button_on_off);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) { // Check if an item was deleted, but the user clicked it before the UI removed it
                            listener.onItemClick(itemView, position);
                        }
                    }
                }
            });
    }
}

    public MyDeviceAdapterListener onClickListener;
    public MyDeviceAdapter.OnItemClickListener listener;

    public interface OnItemClickListener { void onItemClick(View view, int position); }
    public void setOnItemClickListener(MyDeviceAdapter.OnItemClickListener listener) { this.listener = listener; }

    private ArrayList<Device> mDataset;
    // Constructor
    public MyDeviceAdapter(ArrayList<Device> myDataset, MyDeviceAdapterListener buttonListener) {
        mDataset = myDataset;
        onClickListener = buttonListener;
    }

// Create new views (invoked by the layout manager)
    @Override
    public MyDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // inflate the item layout
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_mydevice_item, parent, false);
    return new MyDeviceAdapter.ViewHolder(view);
}



// Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyDeviceAdapter.ViewHolder holder, final int position) {

        // get element from your dataset at this position - replace the contents of the view with that element
        Device dev = mDataset.get(position);

        holder.name.setText( dev.getName() );
        holder.mac.setText( dev.getMac() );
        holder.mac.setVisibility(View.GONE); // the mac is never shown

        holder.status.setText(dev.getRangeStatus());
        // Only in-range devices (range 1) get an enabled button with a click handler. A disabled
        // button fires no clicks, so a listener left on a recycled holder from an earlier bind
        // does nothing.
        if( dev.getRange() == 1) {
            holder.switch_btn.setEnabled(true);
            holder.switch_btn.setOnClickListener(new View.OnClickListener() {
                // The position is read at click time, so it reflects rows removed since binding.
                // It can be RecyclerView.NO_POSITION, and it is passed on unchecked.
                public void onClick(View v) { onClickListener.buttonOnClick(v, holder.getAdapterPosition()); }});
        } else { holder.switch_btn.setEnabled(false); } // the button will be "shown" always:  but disabled if device is now not in range

}

@Override
public int getItemCount() { return mDataset.size(); }


/**
 * position must be a valid index, otherwise get throws IndexOutOfBoundsException.
 * notifyItemRemoved updates only that row, so later rows shift up without a full rebind.
 */
public void remove(int position) {

        final Device item = mDataset.get(position);

        // check if the item is still in the dataset
        if (mDataset.contains(item)) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        }
        }

        /**
         * Receives power-button clicks together with the row's adapter position.
         */
        public interface MyDeviceAdapterListener { void buttonOnClick(View v, int position); }

        }
