package com.jallafen.android.common.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.views.AdjustableImageView;
import com.fuzz.android.powerinflater.bundle.Bundler;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.menuitem.PowerMenu;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widgets.TypefacedEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is used to modify an existing photo that a user takes. It displays the photo and an onscreen
 * square mask. The user has the ability to move the frame around and zoom in or out.
 *
 */
public class AdjustPhotoActivity extends FragmentActivity {
	@PIView private TypefacedEditText captionInput;
	@PIView private FrameLayout useThisPhoto;
	@PIView private LinearLayout takePhotoFrame;
	@PIView private AdjustableImageView photo;
	@PIArg(argName = "photo") private String photoPath;
	@PIArg private boolean isProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundler.loadBundle(this,getIntent().getExtras());
		setContentView(PowerInflater.inflate(this, this, R.layout.activity_adjust_photo));
		getActionBar().setDisplayShowTitleEnabled(true);			
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.adjust_photo));
	}
	/**
	 * Sets up the photo view.
	 * @param photo The photo view to set up.
	 */
	@PIMethod
	private void setupPhoto(AdjustableImageView photo){
		photo.setMaxZoom(4f);
		photo.setMinScale(1.0f);
		if(StringUtils.stringNotNullOrEmpty(photoPath))
			photo.setImageBitmap(TakePhotoCache.getSharedInstance().getBitMap(photoPath));
	}

	/**
	 * Sets up the take photo frame.
	 * @param view The frame view to set up.
	 */
	@PIMethod(id=R.id.take_photo_container)
	private void setupTakePhotoFrame(LinearLayout view){
		view.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Sets up the visibility of the screen based on whether it will be used for progress.
	 * @param view The edit text that is hidden whenever this screen is used for progress
	 */
	@PIMethod
	private void setupCaptionInput(TypefacedEditText view){
		ViewUtils.setViewVisibilityWithCondition(!isProgress, view);
	}

	/**
	 * If the photo should be deleted, the cache is emptied and the caller is informed of
	 * the deletion.
	 */
	@PIMenuMethod
	private void onMenuItemClickDelete(){
		TakePhotoCache.getSharedInstance().setBitMap(null);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * If the photo has been changed, a new photo is created from the original, and the cache
	 * is made aware of it. The caller is notified of the change.
	 */
	@PIMenuMethod
	private void onMenuItemClickDone(){
		// creates the actual photo from the frame based on where the user moved the photo
		useThisPhoto.setDrawingCacheEnabled(true);
		useThisPhoto.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(useThisPhoto.getDrawingCache(),0,takePhotoFrame.getTop(),
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().widthPixels);
		// Sets a new photo
		File file = new File(photoPath);
		file.delete();
		try {
			file.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] photoData = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(photoData);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// adds the photo to the cache
		TakePhotoCache.getSharedInstance().setBitMap(bitmap);
		// notifies the caller
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.id.delete, 0, getString(R.string.delete_photo)).setIcon(R.drawable.ic_delete_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		PowerMenu.setOnMenuItemClicks(this,this,menu);
		return super.onCreateOptionsMenu(menu);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PowerInflater.nullOutViews(this);
	}
}
