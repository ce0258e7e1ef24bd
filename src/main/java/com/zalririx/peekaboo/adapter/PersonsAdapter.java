/*
 * Binds a list of Person objects to grid cells showing a name, a photo or video thumbnail, and a
 * selection checkbox. getView inflates item_person only when no recycled view is given, keeps the
 * child views in a ViewHolder set as the view's tag, and rebinds that holder to the person at each
 * position. Toggling a checkbox writes the selected flag into the Person and then notifies the
 * listener passed to the constructor when it is not null.
 */
package com.zalririx.peekaboo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;

import java.util.List;

public class PersonsAdapter extends ArrayAdapter<Person> {

	private LayoutInflater inflater;

	private OnPersonCheckedChangeListener onPersonCheckedChangeListener;

	public PersonsAdapter(Context context, List<Person> items,
			OnPersonCheckedChangeListener onPersonCheckedChangeListener) {
		// The resource id -1 is never used, because getView inflates its own layout instead of
		// relying on ArrayAdapter's default view creation.
		super(context, -1, items);

		this.onPersonCheckedChangeListener = onPersonCheckedChangeListener;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_person, parent, false);
			convertView
					.setTag(new ViewHolder(convertView, onPersonCheckedChangeListener));
		}

		// A holder is reused for many positions, so populateData must set every view again for the
		// new person.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.populateData(getItem(position));

		return convertView;
	}

	static class ViewHolder {

		private TextView personNameTextView;
		private ImageView personImage;
		private CheckBox personSelectedCheckBox;

		OnPersonCheckedChangeListener onPersonCheckedChangeListener;

		public ViewHolder(View v,
				OnPersonCheckedChangeListener onPersonCheckedChangeListener) {

			this.onPersonCheckedChangeListener = onPersonCheckedChangeListener;

			personImage = (ImageView) v.findViewById(R.id.img_person);
			personSelectedCheckBox = (CheckBox) v
					.findViewById(R.id.chk_person_selected);
			personNameTextView = (TextView) v.findViewById(R.id.txt_person_name);
		}

		public void populateData(final Person person) {

			// Detaching first stops the listener left over from the person previously bound to
			// this recycled cell from firing on setChecked and flipping that person's flag and the
			// selected count.
			personSelectedCheckBox.setOnCheckedChangeListener(null);
			personSelectedCheckBox.setChecked(person.isSelected());
			personNameTextView.setText(person.getName());

			Media media = person.getMedia();
			if (media != null) {
				switch (media.getType()) {
				case PHOTO:
					personImage.setImageURI(Uri.parse(media.getUri()));
					break;
				case VIDEO:
					// createVideoThumbnail decodes a frame from the file each time the cell is
					// bound, on the calling thread, and may return null, which leaves the image
					// empty.
					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
							media.getUri(), Thumbnails.MINI_KIND);
					personImage.setImageBitmap(thumb);
					break;
				}
			}

			personSelectedCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// person is the one captured in this bind, and its flag is set before
							// the listener runs so the listener sees the updated model.
							person.setSelected(isChecked);

							if (onPersonCheckedChangeListener != null) {
								onPersonCheckedChangeListener
										.onPersonCheckedChanged(person, isChecked);
							}
						}

					});
		}
	}

	public interface OnPersonCheckedChangeListener {
		public void onPersonCheckedChanged(Person person, boolean isChecked);
	}
}
