/*
 * Shows a cubic panorama whose camera settings and six face images come from the launching
 * intent's extras. Callers build those extras with createBundle from a PanoramaBlock, and onCreate
 * reads them back under the same key constants. The PLManager field is created in onCreate, and
 * the lifecycle and touch callbacks then forward to it, so onCreate must run before any of them.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;

public class PanoramaActivity extends FragmentActivity {
	
	/**
	 * Keys shared by createBundle and onCreate; a value must be read back with the same type it
	 * was stored with.
	 */
	static final String NUMASSETS = "num-assets";
	static final String INITFOV = "initfov";
	static final String MINFOV = "minfov";
	static final String MAXFOV = "maxfov";
	static final String ROTATEX = "rotatex";
	static final String ROTATEY = "rotatey";
	static final String LEFTLIMIT = "leftlimit";
	static final String RIGHTLIMIT = "rightlimit";
	static final String UPLIMIT = "uplimit";
	static final String DOWNLIMIT = "downlimit";
	static final String IMAGEPATHS = "imagepaths";
	static final String USEGYRO = "usegyro";
	
	/**
	 * Owns the panorama view, so every lifecycle method below depends on it being set in onCreate.
	 */
	PLManager plManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the intent carries extras built by createBundle.
		Bundle bundle = getIntent().getExtras(); 
    	
	    plManager = new PLManager(this);
		plManager.setContentView(R.layout.panorama_activity_fragment);
		// The manager gets its layout and onCreate call before any panorama is attached to it.
		plManager.onCreate();
		PLCubicPanorama panorama = new PLCubicPanorama();
		
		float initfov = bundle.getFloat(INITFOV);
		float minfov = bundle.getFloat(MINFOV);
		float maxfov = bundle.getFloat(MAXFOV);
		// createBundle stores the four limits and both rotations with putInt, so they are read
		// with getInt and widened to float; reading them with getFloat would give the default of
		// 0.
		float uplimit = bundle.getInt(UPLIMIT)*1.0f;
		float downlimit = bundle.getInt(DOWNLIMIT)*1.0f;
		float leftlimit = bundle.getInt(LEFTLIMIT)*1.0f;
		float rightlimit = bundle.getInt(RIGHTLIMIT)*1.0f;
		float rotatex = bundle.getInt(ROTATEX);
		float rotatey = bundle.getInt(ROTATEY);
	
	    panorama.getCamera().setFov(initfov);
	    panorama.getCamera().setFovMax(maxfov);
	    panorama.getCamera().setFovMin(minfov);
	    panorama.getCamera().setPitchMax(uplimit);
	    panorama.getCamera().setPitchMin(downlimit);
	    panorama.getCamera().setYawMax(rightlimit);
	    panorama.getCamera().setYawMin(leftlimit);
	    panorama.getCamera().setInitialLookAt(rotatey, rotatex);
	    
	    panorama.getCamera().lookAt(rotatey,rotatex);
		
		// cube faces are indexed 0..5; the image paths are stored in a different order
		if(bundle.getStringArrayList(IMAGEPATHS).size() > 5 && bundle.getStringArrayList(IMAGEPATHS).size() < 7){
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(0)), false), 0);
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(2)), false), 1);
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(3)), false), 2);
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(1)), false), 3);
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(4)), false), 4);
			panorama.setImage(new PLImage(PLUtils.getBitmap(this, bundle.getStringArrayList(IMAGEPATHS).get(5)), false), 5);
		}
	    
	    if(bundle.getBoolean(USEGYRO )) plManager.startSensorialRotation();
	    
	    plManager.setPanorama(panorama);
	    
		// The manager's view becomes the content only after the panorama is fully configured.
		this.setContentView(plManager.getView());
	}
	
	public static Bundle createBundle(PanoramaBlock pBlock) {
		Bundle bundle = new Bundle();
		
		bundle.putInt(NUMASSETS, pBlock.getNumOfAssets());
		bundle.putFloat(INITFOV, pBlock.getInitialFov());
		bundle.putFloat(MINFOV, pBlock.getMinimumFov());
		bundle.putFloat(MAXFOV, pBlock.getMaximumFov());
		bundle.putInt(ROTATEX, pBlock.getRotateX());
		bundle.putInt(ROTATEY, pBlock.getRotateY());
		bundle.putInt(DOWNLIMIT, pBlock.getDownLimit());
		bundle.putInt(UPLIMIT, pBlock.getUpLimit());
		bundle.putInt(LEFTLIMIT, pBlock.getLeftLimit());
		bundle.putInt(RIGHTLIMIT, pBlock.getRightLimit());
		// The cast requires getImagePaths to return an actual ArrayList at runtime, or it throws
		// ClassCastException.
		bundle.putStringArrayList(IMAGEPATHS, (ArrayList<String>) pBlock.getImagePaths());
		bundle.putBoolean(USEGYRO, pBlock.isUseGyro());
		
		return bundle;
	}	
	

	@Override
	protected void onResume(){
		super.onResume();
		this.plManager.onResume();
	}
	
	@Override
	protected void onPause(){
		// The manager is paused before the superclass, mirroring onResume, where it resumes after.
		this.plManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		this.plManager.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every touch goes to the manager, and its return value decides whether the event counts
		// as handled.
		return this.plManager.onTouchEvent(event);
	}

}
