/*
 * Builds the list of album files once in onCreate and keeps it in mFiles. The Gallery's adapter
 * and its selection listener both read that list, so a gallery position is also an index into
 * mFiles. The gallery shows small decoded thumbnails. Selecting one hands that file's URI to the
 * ImageSwitcher, whose two image views come from makeView.
 */
package com.gl.intelag;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Album of the snapshots that live view saved: the .jpg files of the app's Pictures folder,
 * newest first.
 */
public class ImageActivity extends Activity implements ViewSwitcher.ViewFactory {
	private ImageSwitcher mSwitcher;
	private Gallery mGallery;
	/**
	 * Filled only in onCreate, before the adapter is set; after that its order must not change, or
	 * gallery positions would point at the wrong files.
	 */
	private List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		// getExternalFilesDir gives null when external storage is unavailable, and listFiles gives
		// null when the path is not a readable directory; either way the album stays empty.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// The suffix test is case-sensitive, so a file ending in .JPG is left out.
				if (files[i].getName().endsWith(".jpg")) {
					mFiles.add(files[i]);
				}
			}
		}
		// Names start with the time they were taken (yyyyMMddHHmmss), so the largest is the newest.
		Collections.sort(mFiles, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// The arguments are swapped (f2 before f1) to get descending order, so b.jpg comes
				// before a.jpg.
				return f2.getName().compareTo(f1.getName());
			}
		});

		mSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
		mSwitcher.setFactory(this);

		mGallery = (Gallery) findViewById(R.id.gallery1);
		mGallery.setAdapter(new ImageAdapter());
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				mSwitcher.setImageURI(Uri.fromFile(mFiles.get(position)));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// On an empty album the gallery has no items, so nothing is ever selected and the switcher
		// stays blank.
		if (mFiles.isEmpty()) {
			showInfo("相册中没有图片");
		}
	}

	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new ImageSwitcher.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return i;
	}

	private class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return mFiles.size();
		}

		public Object getItem(int position) {
			return mFiles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(ImageActivity.this);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes every fourth pixel in each direction, so a 1280x720 photo becomes a 320x180
			// thumbnail using a sixteenth of the memory.
			opts.inSampleSize = 4;
			i.setImageBitmap(BitmapFactory.decodeFile(mFiles.get(position).getPath(), opts));
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			return i;
		}
	}

	private void showInfo(String msg) {
		Toast t = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(0x11, 0, 0);
		t.show();
	}
}
