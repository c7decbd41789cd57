/*
 * Puts a placeholder row in front of a spinner's items, so the spinner can show a prompt before
 * anything is chosen. Position p of 1 or more maps to item p-1 of the wrapped adapter for the item
 * and its views. The placeholder is inflated fresh on each call, from one layout for the closed
 * spinner and another for the drop-down, and filled with text.
 */
package tmn.convertvideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner adapter with one extra row at position 0 that shows text, from its own layouts
 * in the closed spinner and in the drop-down. Positions 1 and on are the adapter's items.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

	private final SpinnerAdapter adapter;

	private final int nothingSelectedLayout;

	private final int nothingSelectedDropdownLayout;

	private final String text;

	private final LayoutInflater inflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout,
			int nothingSelectedDropdownLayout, String text, Context context) {
		this.adapter = adapter;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
		this.text = text;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The extra one is the placeholder, so an empty wrapped adapter still gives a count of 1.
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? text : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions here, not the wrapped adapter's ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return nothingSelected(nothingSelectedLayout, parent);
		}
		// convertView is not passed on, so a recycled placeholder view never reaches the wrapped
		// adapter; it builds a fresh view each time.
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return nothingSelected(nothingSelectedDropdownLayout, parent);
		}
		return adapter.getDropDownView(position - 1, null, parent);
	}

	private View nothingSelected(int layout, ViewGroup parent) {
		// The layout's root must be a TextView, or this cast throws; attachToRoot is false, so the
		// parent only supplies layout params.
		TextView v = (TextView) inflater.inflate(layout, parent, false);
		v.setText(text);
		return v;
	}
}
