/*
 * Runs a first-launch walkthrough in a paging view whose page set, images and text size depend on
 * AppConfig.serverHost. A pageDone flag gates each page after the first. refreshDeviceStatus asks
 * HDKDeviceManager for the network, location or Bluetooth state, a status notification follows,
 * and onDeviceManagerStatusChangedNotification copies the result into pageDone and recolours the
 * Next button. On the last page the button starts authentication and shows a progress dialog
 * tagged c1. The result notification dismisses that dialog, then either starts app initialization
 * and informs an AuthListener activity, or shows an error dialog.
 */
package app.bridge;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import app.geo.NotificationCenter;
import jp.co.belsabex.hubea.devkit.CustomViewPager;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class WalkthroughFragment extends Fragment {
    /**
     * Set in onCreate from centerImages.length: 5, 3, 2 or 1 depending on the host. The adapter
     * and every last-page check rely on it.
     */
    public int pageCount;
    /**
     * Index of the visible page. Both goToNextPage and swipes (through the page change listener)
     * change it.
     */
    public int currentPage;
    /**
     * These request codes are passed to requestPermissions in onAttach, and
     * onRequestPermissionsResult handles both of them the same way.
     */
    public final int storagePermissionRequest = 1;
    public final int locationPermissionRequest = 2;
    public Button nextButton = null;
    public CustomViewPager pager;
    public View.OnClickListener clickListener;
    /**
     * Indexed by page. Page 0 is marked done in onCreate, pages 1 to 3 follow device status types
     * 0 to 2, and status type 3 sets page 4.
     */
    public final boolean pageDone[] = new boolean[5];

    /**
     * Static drawable ids per page, shared by all instances and read by PageFragment; 0 means that
     * page has no image.
     */
    public static int[] centerImages;
    public static int[] backgroundImages;

    /**
     * The adapter instantiates position n from entry n, so this order must match the index each
     * page passes to the image setters.
     */
    public final Class<?>[] pageClasses = new Class<?>[] { HubeaPage.class, NetworkPage.class, LocationPage.class, BluetoothPage.class, RemotePushPage.class };

    /**
     * Description text size in dip. It is static, so the 16 that onCreate sets for some hosts
     * persists for the rest of the process.
     */
    public static int descriptionTextSize = 20;

	public final String getStringResource(int id) {
        return this.getResources().getString(id);
	}

    public final void goToNextPage() {
    	// On the last page this proceeds only when authenticate(false) returns true; the c1 dialog
    	// then marks registration as pending until the result notification arrives. E.g. with the
    	// single-page default host, Next on page 0 comes straight here.
    	if (pageCount <= currentPage + 1) {
    		if (!HubeaAppManager.authenticate(false))
    			return;

			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    public void run(){
					nextButton.setEnabled(false);
				}
			});

    		String message = getString(R.string.wtpc_registering);
    		ProgressDialogFragment dialog = new ProgressDialogFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString("message", message);
    		dialog.setArguments(bundle);
    		dialog.show(getChildFragmentManager(), "c1");
    		this.updateNextButton();
    		return;
    	}
    	
    	// An unfinished page asks for fresh status and shows RequirementAlert 250 ms later,
    	// instead of moving on.
    	if (!pageDone[currentPage]) {
    		WalkthroughFragment.refreshDeviceStatus(currentPage);
    		new Handler(Looper.getMainLooper()).postDelayed(new RequirementAlert(this), 250);
    		return;
    	}

    	int nextPage = currentPage + 1;
    	if (nextPage != pageCount) {
    		currentPage = nextPage;
			pager.setCurrentItem(nextPage, true);
    	}
    }

    public final void updateNextButton() {
        // Returns early until onCreateView has found the button.
        if (nextButton == null)
            return;

        String buttonText = null;
        int buttonColor = UiResources.defaultColor;

        // Shows the registration label on the last page or on page 4. E.g. with three pages, page
        // 2 is last, so it shows this label instead of the location notice. The colour turns grey
        // (0xffcccccc) while the c1 dialog is attached.
        if (pageCount - 1 == currentPage || 4 == currentPage) {
                ProgressDialogFragment dialog = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("c1");
                if (dialog != null)
                    buttonColor = 0xffcccccc;
                buttonText = getStringResource(R.string.wtpc_start_registration);
        } else {
        	buttonText = getStringResource(R.string.wtpc_go_next_page);

    		// Pages 1 to 3 that are not done yet show a red notice naming the missing requirement;
    		// page 0 and finished pages keep the default colour.
    		switch (currentPage) {
    		case 1:
    			if (!pageDone[currentPage]) {
        			buttonText = getStringResource(R.string.wtpc_notice_network);
            		buttonColor = Color.RED;
    			}
    			break;
    		case 2:
    			if (!pageDone[currentPage]) {
        			buttonText = getStringResource(R.string.wtpc_notice_location);
            		buttonColor = Color.RED;
    			}
    			break;
    		case 3:
    			if (!pageDone[currentPage]) {
        			buttonText = getStringResource(R.string.wtpc_notice_bluetooth);
            		buttonColor = Color.RED;
    			}
    			break;
    		}
        }

        final String finalButtonText = buttonText;
        final int finalButtonColor = buttonColor;
        // Posted to the main looper, so callers on any thread can use this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
        	public void run() {
                nextButton.setBackgroundColor(finalButtonColor);
                nextButton.setText(finalButtonText);
        	}
        });
    }

	@Override
    public final void onAttach(Context activity) {
		super.onAttach(activity);

		// On API 31 and above, fine location plus Bluetooth connect and scan are requested every
		// time, under locationPermissionRequest. Below that, fine location alone is requested only
		// when missing, under storagePermissionRequest.
		if (activity instanceof Activity) {
			String[] permissionLocation;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissionLocation = new String[]{
					"android.permission.ACCESS_FINE_LOCATION",
					"android.permission.BLUETOOTH_CONNECT",
					"android.permission.BLUETOOTH_SCAN",
				};
				requestPermissions(permissionLocation, locationPermissionRequest);
			} else {
				if (!HDKDeviceManager.getInstance().hasLocationPermission()) {
					permissionLocation = new String[] {
						"android.permission.ACCESS_FINE_LOCATION"
					};
					requestPermissions(permissionLocation, storagePermissionRequest);
				}
			}
		}
	}

    /**
     * Pages 1 to 3 store a fresh check in the static HDKDeviceManager flag, then report it as
     * status type page minus one; e.g. page 2 stores isLocationEnabled and sends type 1. Page 4
     * refreshes registration instead, and any other page does nothing.
     */
    public static void refreshDeviceStatus(int page) {
    	switch (page) {
    		case 1:
    			HDKDeviceManager.getInstance().sendStatus(0, HDKDeviceManager.networkAvailable = HDKDeviceManager.isNetworkConnected());
    			break;
    		case 2:
    			HDKDeviceManager.getInstance().sendStatus(1, HDKDeviceManager.locationEnabled = HDKDeviceManager.isLocationEnabled());
    			break;
    		case 3:
    			HDKDeviceManager.getInstance().sendStatus(2, HDKDeviceManager.bluetoothEnabled = HDKDeviceManager.isBluetoothLeAvailable());
    			break;
    		case 4:
    			HDKDeviceManager.getInstance().refreshRegistration();
    			break;
    	}
    }

    /**
     * statusType must be a non-null Integer, which maps to page statusType + 1. The flags are
     * copied from the statics that refreshDeviceStatus fills, not from userInfo.
     */
    public void onDeviceManagerStatusChangedNotification(Object statusType, Object userInfo) {
    	// Unknown types change no flag but still refresh the button. Type 3 marks page 4 done
    	// without reading any flag.
    	int type = ((Integer) statusType).intValue();
    	switch (type) {
    		case 0:
    			pageDone[1] = HDKDeviceManager.networkAvailable;
    			break;
    		case 1:
    			pageDone[2] = HDKDeviceManager.locationEnabled;
    			break;
    		case 2:
    			pageDone[3] = HDKDeviceManager.bluetoothEnabled;
    			break;
    		case 3:
    			pageDone[4] = true;
    			break;
		}
		updateNextButton();
	}

	/**
	 * Implemented by the host activity to learn that authentication succeeded.
	 */
	public interface AuthListener {
		public void onAuthenticated();
	}

    private void onHubeaAuthenticationResultNotification(Object result, Object userInfo) {
        // Registered by name in onCreateView. Before handling the result, it dismisses the
        // pending-registration dialog and re-enables the button.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("c1");
        if (dialog != null)
            dialog.dismiss();

        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	nextButton.setEnabled(true);
            }
        });
        this.updateNextButton();

        // Throws if result is null or not an Integer.
        int resultCode = (int) result;
        
        // Codes 1 and 2 count as success: initialization starts first, and then the activity is
        // told, if it implements AuthListener.
        if ((resultCode == 2) || (resultCode == 1)) {
   			HubeaAppManager.getInstance().startInitialization();
   			Activity parentActivity = this.getActivity();
   			if (parentActivity instanceof AuthListener)
   				((AuthListener) parentActivity).onAuthenticated();

        } else {
            // On failure, userInfo must be a HashMap whose step and code entries are Integers.
            HashMap params = (HashMap) userInfo;
            int error_step = (int) params.get("jp.co.belsabex.hubea.auth.error.step");
            int error_code = (int) params.get("jp.co.belsabex.hubea.auth.error.code");
            // With a network, the message shows the step and code, e.g. step 3 and code 5 give
            // (3,5). Without one, it shows a string asking for a connection.
            String message = HDKDeviceManager.networkAvailable ? String.format("(%d,%d)", error_step, error_code) : getStringResource(R.string.wtpc_require_network);
            // Every way of closing the dialog except the negative button resets the button colour
            // to the default.
            BaseActivity.showConfirmDialog(new BaseActivity.AlertDialogFragment.DialogCallback() {
                @Override
                public void onPositiveClick() {
               		nextButton.setBackgroundColor(UiResources.defaultColor);
    			}
                @Override
                public void onNegativeClick() {
                }
                @Override
    			public void onCancel() {
               		nextButton.setBackgroundColor(UiResources.defaultColor);
    			}
                @Override
    			public void onDismiss() {
               		nextButton.setBackgroundColor(UiResources.defaultColor);
    			}
    		}, getStringResource(R.string.wtpc_registration_failed), message, getStringResource(R.string.aw_close), null);

        }
    }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Per-host setup. The hubea host gets five pages with centre images and one background.
        // oem4guardiantech gets three background-only pages at text size 16, oem4franke gets two,
        // and any other host gets one page with the logo.
        if ("hubea".equals(AppConfig.serverHost)) {
        	WalkthroughFragment.centerImages = new int[] { R.drawable.wt_logo, R.drawable.wt_page1, R.drawable.wt_page2, R.drawable.wt_page3, R.drawable.wt_page4 };
        	WalkthroughFragment.backgroundImages = new int[] { R.drawable.walkthrough_bg, 0, 0, 0, 0};
        	pageCount = centerImages.length;
        } else if("oem4guardiantech".equals(AppConfig.serverHost)) {
        	WalkthroughFragment.centerImages = new int[] {0, 0, 0 };
        	WalkthroughFragment.backgroundImages = new int[] { R.drawable.walkthrough_bg1, R.drawable.walkthrough_bg2, R.drawable.walkthrough_bg3 };
        	pageCount = centerImages.length;
            descriptionTextSize = 16;
        } else if("oem4franke".equals(AppConfig.serverHost)) {
        	WalkthroughFragment.centerImages = new int[] {0, 0 };
        	WalkthroughFragment.backgroundImages = new int[] { R.drawable.walkthrough_bg1, R.drawable.walkthrough_bg2 };
        	pageCount = centerImages.length;
        } else {
        	WalkthroughFragment.centerImages = new int[] { R.drawable.wt_logo };
        	WalkthroughFragment.backgroundImages = new int[] { R.drawable.walkthrough_bg };
        	pageCount = centerImages.length;
        	if ("harpsAqua.std.admin".equals(AppConfig.serverHost)) {
                descriptionTextSize = 16;
        	}
        }

		currentPage = 0;
        // Page 0 has no requirement, so it starts out done.
        pageDone[0] = true;

        // The status observer is registered here, before any view exists, and removed in
        // onDestroyView.
        NotificationCenter.defaultCenter.addObserver(this, "onDeviceManagerStatusChangedNotification", "jp.co.belsabex.hubea.device.status");
    	HDKDeviceManager manager = HDKDeviceManager.getInstance();
		manager.statusReportEnabled = true;

		// Network and Bluetooth are queried up front. Location (page 2) is queried after a
		// permission grant, or when Next is pressed on that page.
		refreshDeviceStatus(1);
		refreshDeviceStatus(3);

		// When enabled, a ScanTaskRunner runs 1500 ms later, and onPageSelected schedules another
		// one on every page change.
		if (AppConfig.sibgEnabled) {
            new Handler(AppConfig.context.getMainLooper()).postDelayed(new ScanTaskRunner(this), 1500);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		clickListener  = new View.OnClickListener() {
			public void onClick(View view) {
	        	goToNextPage();
			}
		};

        // Authentication results are observed only while a view exists; onDestroyView removes this
        // observer along with the status one.
        NotificationCenter.defaultCenter.addObserver(this, "onHubeaAuthenticationResultNotification", "jp.co.belsabex.hubea.auth.result");

		View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

		pager = (CustomViewPager) view.findViewById(R.id.viewpager);

		// Swiping is turned off when there is only one page.
		if (1 == pageCount) {
			pager.setPagingEnabled(false);
		}

		// Swap the pager's scroller for one with a fixed scroll duration
		try {
		    	// The private mScroller field is replaced by reflection with a PageScroller fixed
		    	// at 250 ms per page change. If reflection fails, the default scroller and its
		    	// timing stay.
		    	Field sScroller = ViewPager.class.getDeclaredField("mScroller");
		    	sScroller.setAccessible(true);
		    	
		    	AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
		    	PageScroller scroller = new PageScroller(pager.getContext(), sInterpolator);
		    	scroller.duration = 250;
		    	sScroller.set(pager, scroller);
		} catch (Exception e) {
	    }

		nextButton = (Button) view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(clickListener);
		updateNextButton();

		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
            	return pageCount;
            }

            @Override
            public Fragment getItem(int position) {
            	Fragment result = null;
            	// Positions at or past pageCount yield null, though getCount never reports them;
            	// if instantiation throws, null is returned too.
            	if (position < pageCount) {
            		Class <?> clazz = WalkthroughFragment.this.pageClasses[position];
                	try {
    					result = (Fragment) clazz.newInstance();
    				} catch (Exception e) {
    				}
            	}
                return result;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        	@Override
	        	public void onPageSelected(int n) {
		    		// Swipes update currentPage directly, without the pageDone check that
		    		// goToNextPage applies.
		    		currentPage = n;
		    		WalkthroughFragment.this.updateNextButton();

		    		if (AppConfig.sibgEnabled) {
                        new Handler(AppConfig.context.getMainLooper()).postDelayed(new ScanTaskRunner(WalkthroughFragment.this), 1500);
		    		}
                }
        });

        pager.setCurrentItem(0);

		return view;
	}

    @Override
	public final void onDestroyView() {
	    super.onDestroyView();
        NotificationCenter center = NotificationCenter.defaultCenter;
        synchronized (center) {
            center.removeObserver(this, null);
        }
	}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; an empty result, as for a cancelled request, is
        // ignored.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;

        if (requestCode == storagePermissionRequest || requestCode == locationPermissionRequest) {
            // Any grant re-queries location, which is the requirement for page 2.
            refreshDeviceStatus(2);
            // Waits until the device manager's lock is free
            synchronized (HDKDeviceManager.getInstance()) {
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        HDKDeviceManager.getInstance().checkPlayServices(this.getActivity());
    }

    public final class PageScroller extends Scroller {
        /**
         * Defaults to 1000 ms; onCreateView overrides it to 250.
         */
        public int duration = 1000;

        public PageScroller(Context context, AccelerateInterpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Both overloads discard the caller's duration and use the field, so every page change
            // takes the same time.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

	public static class PageFragment extends Fragment {
    	public View pageView;
    	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Subclasses call this first, then fill the inflated layout using their own page
            // index.
            pageView = inflater.inflate(R.layout.layout_wtpage, container, false);
            pageView.setBackgroundColor(UiResources.white);
            
            return pageView;
        }

        public final Bitmap loadBitmap(int resId) {
	        Bitmap bitmap = null;
        	try {
	    		BitmapFactory.Options option = new BitmapFactory.Options();
	    		// The first pass reads only the dimensions, so no pixels are allocated.
	    		option.inJustDecodeBounds = true;
	    		BitmapFactory.decodeResource(this.getResources(), resId, option);

	    		// Subsamples only when the image is larger than half the screen in both
	    		// directions, using the floor of the larger ratio. E.g. a 1200x1000 image on a
	    		// 1080x1920 screen gives ratios 2.22 and 1.04, so inSampleSize is 2. If only one
	    		// side is too big, the image loads at full size.
	    		if ((1f < (float) option.outWidth / (UiResources.screenSize.x / 2.0f)) &&
	    			(1f < (float) option.outHeight / (UiResources.screenSize.y / 2.0f))) {
		    		option.inSampleSize = (int) Math.floor(Math.max((float) option.outWidth / (UiResources.screenSize.x / 2.0f), (float) option.outHeight / (UiResources.screenSize.y / 2.0f)));
	    		}
				option.inJustDecodeBounds = false;
	    		// RGB_565 drops alpha and uses two bytes per pixel.
	    		option.inPreferredConfig = Bitmap.Config.RGB_565;
	    		bitmap = BitmapFactory.decodeResource(this.getResources(), resId, option);
        	} catch (Exception e) {
        	}
	        
	        // Null when decoding threw an exception.
	        return bitmap;
        }

        public final void setBackgroundImage(int page) {
    		// Skips pages beyond the array and entries of 0; e.g. for the hubea host only page 0
    		// has a background.
    		if ((page < WalkthroughFragment.backgroundImages.length) && (0 != WalkthroughFragment.backgroundImages[page])) {
        		try {

        			ImageView imageBack = (ImageView) pageView.findViewById(R.id.wt_background);
    				int resId = WalkthroughFragment.backgroundImages[page];
                    imageBack.setImageBitmap(loadBitmap(resId));

        		} catch (Exception e) {
        		}
        	}
        }

        public final void setCenterImage(int page) {
        	// Hosts other than hubea and the default set every entry to 0, so they show no centre
        	// image.
        	if ((page < WalkthroughFragment.centerImages.length) && (0 != WalkthroughFragment.centerImages[page])) {
            	try {
    				ImageView imageCenter = (ImageView) pageView.findViewById(R.id.wt_center);
	    			int resId = WalkthroughFragment.centerImages[page];
	    			imageCenter.setImageBitmap(loadBitmap(resId));
	            } catch (Exception e) {
	            }
        	}
        }

        public final void setDescription(String desc) {
        	TextView txtView = (TextView) pageView.findViewById(R.id.wt_description);
        	// The static size is read on each call, so a host-specific value set in onCreate
        	// applies.
        	txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, descriptionTextSize);
			txtView.setText(desc);
			txtView.setTextColor(UiResources.wtptColor);
        }
    }

    public static final class HubeaPage extends PageFragment {
    	
    	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Index 0 matches this class's slot in pageClasses, and every host shows this page
            // first.
            setBackgroundImage(0);

            setCenterImage(0);

            setDescription(this.getResources().getString(R.string.wtpc_desc_about_hubea));

            return pageView;
        }
    }

    public static final class NetworkPage extends PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Slot 1 is created for every host except the single-page default.
            setBackgroundImage(1);

            setCenterImage(1);

            setDescription(this.getResources().getString(R.string.wtpc_desc_for_network));

            return pageView;
        }
    }

    public static final class LocationPage extends PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Slot 2 is reached only with three or more pages, that is for hubea and
            // oem4guardiantech.
            setBackgroundImage(2);

            setCenterImage(2);

            setDescription(this.getResources().getString(R.string.wtpc_desc_for_location));

            return pageView;
        }
    }

    public static final class BluetoothPage extends PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Slot 3 needs four pages, so only the five-page hubea setup creates it.
            setBackgroundImage(3);

            setCenterImage(3);

            setDescription(this.getResources().getString(R.string.wtpc_desc_for_bluetooth));

            return pageView;
        }
    }

    public static final class RemotePushPage extends PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Slot 4 is the last hubea page, where the button shows the registration label.
            setBackgroundImage(4);

            setCenterImage(4);

            setDescription(this.getResources().getString(R.string.wtpc_desc_for_remote_push));

            return pageView;
        }
    }
}
