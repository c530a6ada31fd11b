/*
 * Builds a scenario detail screen in code for the setting found by the "settingId" argument: a
 * header with icon, title and period, a three-page ViewPager, and a three-segment control at the
 * bottom. The pager and the segment control drive each other: a selected page sets the segment
 * index, and a checked segment moves the pager. The inner adapter creates a description or landing
 * page, a history browser page and a notification setting page. The setting page reads the stored
 * mode from ScenarioPreferenceStore and sends changes to the server on a background thread,
 * updating the local copy only when the server returns 0.
 */
package app.bridge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.geo.SegmentedControl;

// シナリオ詳細フラグメント
public final class ScenarioDetailFragment extends Fragment
	implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Static, so the id is generated once per class load and every instance's pager gets the same
	 * id.
	 */
	public static final int pagerId = View.generateViewId();
	public ViewPager pager;
	public SegmentedControl segments;
	/**
	 * Holds the icon load so onDestroyView can cancel it; it stays null when the setting has no
	 * image URL.
	 */
	public AsyncTask loadTask;
	/**
	 * Kept as a field so the async callback can reach the image view after onCreateView has
	 * returned.
	 */
	public ImageView iconView;
	
	public ScenarioDetailFragment()
	{
		loadTask = null;	// 非同期タスクを保持
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments must be present and carry "settingId"; the setting's fields are read below
		// with no null check, so the manager must return an entry.
		final int settingId = getArguments().getInt("settingId");
		final Activity activity = getActivity();
		ScenarioManager2 manager = ScenarioManager2.getInstance();
		AnnounceEntry setting = manager.getSetting(settingId);
		
		float density = activity.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding, e.g. 8dp at density 2.0 gives 16.5, truncated to 16
		// px.
		int padding = (int)(8.0f * density + 0.5f);
		// At density 1.5 the icon is 60 × 1.5 + 0.5 = 90.5, so 90 px square.
		int iconSize = (int)(60.0f * density + 0.5f);
		
		RelativeLayout baseView = new RelativeLayout(activity);
		baseView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		baseView.setBackgroundColor(Color.WHITE);

		// ヘッダの追加
		RelativeLayout headerView = new RelativeLayout(activity);
		headerView.setPadding(padding, padding, padding, padding);
		// Needs an id because the pager is placed BELOW the header by id.
		headerView.setId(View.generateViewId());
		
		ImageView iconView = new ImageView(activity);
		// Needs an id because the title and period views are positioned RIGHT_OF it and the period
		// is aligned to its bottom.
		iconView.setId(View.generateViewId());
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconView.setLayoutParams(iconParams);
		headerView.addView(iconView);
		
		// タイトルの追加
		TextView titleView = new TextView(activity);
		titleView.setPadding(padding, 0, 0, 0);
		titleView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		titleView.setText(setting.titleText);
		titleView.setMaxLines(2);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
		titleView.setLayoutParams(titleParams);
		headerView.addView(titleView);
		
		// 期間の追加
		TextView periodView = new TextView(activity);
		periodView.setPadding(padding, 0, 0, 0);
		periodView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
		periodView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		periodView.setText(setting.periodText);
		RelativeLayout.LayoutParams periodParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		periodParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
		// With the title at the top and the period on the icon's bottom edge, both texts sit
		// beside the icon within its height.
		periodParams.addRule(RelativeLayout.ALIGN_BOTTOM, iconView.getId());
		periodView.setLayoutParams(periodParams);
		headerView.addView(periodView);

		// プロパティに保持しておく、ロード完了時に画像を再設定するため
		this.iconView = iconView;
		
		// ヘッダ以外をビューに設定する
		ScenarioPagerAdapter adapter = new ScenarioPagerAdapter(this.getChildFragmentManager(), setting);
		pager = new ViewPager(activity);
		// FragmentPagerAdapter tags its child fragments with the container's id, so the pager must
		// have one before the adapter is set.
		pager.setId(pagerId);
		// A limit of 2 keeps all three pages alive, since from any page the other two are within
		// two positions.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);		
		// ページ変更リスナーとして登録
		pager.addOnPageChangeListener(this);

		// セグメントコントロールの設定
		ArrayList<Integer> stringIds = new ArrayList<Integer>();
		// The segment order must match pager positions 0, 1 and 2, because onCheckedChanged passes
		// checkedId straight to setCurrentItem.
		stringIds.add(R.string.segment_title_detail);
		stringIds.add(R.string.segment_title_history);
		stringIds.add(R.string.segment_title_setting);
		segments = new SegmentedControl(activity);
		segments.setItems(stringIds);
		segments.setId(View.generateViewId());
		segments.setPadding(padding, padding, padding, padding * 2);
		segments.setOnCheckedChangeListener(this);
		
		// ヘッダの配置
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerView.setLayoutParams(headerParams);
		baseView.addView(headerView);
		
		// プレゼンターの配置
		RelativeLayout.LayoutParams presenterParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		presenterParams.addRule(RelativeLayout.BELOW, headerView.getId());
		// Puts the pager between the header and the segments; RelativeLayout resolves these rules
		// by id, so adding the segments later is fine.
		presenterParams.addRule(RelativeLayout.ABOVE, segments.getId());
		pager.setLayoutParams(presenterParams);
		baseView.addView(pager);

		// セグメントコントロールの配置
		RelativeLayout.LayoutParams segmentsParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		segmentsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		segments.setLayoutParams(segmentsParams);
		baseView.addView(segments);
		
		// アイコン画像の読み込み
		String imageUrl = setting.imageUrl;
		// A non-empty URL is loaded in the background; otherwise the app's own icon is shown.
		if (!TextUtils.isEmpty(imageUrl)) {
			loadTask = new AsyncTask() {
					@Override
					public Object doInBackground(Object... args) {
						// Returns the loaded File, or null when nothing could be loaded.
						return ResourceStore.getInstance().loadResource(1, (String)args[0]);
					}
					
					@Override
					public void onPostExecute(Object file) {
						if (file != null) {
							// Runs on the main thread; a cancelled task gets onCancelled instead
							// of this callback, so a destroyed view is not touched.
							ScenarioDetailFragment.this.iconView.setImageURI(Uri.fromFile((File)file));
						}
					}
				};
			// The URL becomes args[0] in doInBackground.
			loadTask.execute(new String[] { imageUrl });
		}
		else {
			// デフォルトのアイコンを設定
			try {
				// If the package cannot be found, the exception is swallowed and the icon stays
				// empty.
				Drawable defaultDrawable = AppConfig.context.getPackageManager().getApplicationIcon(AppConfig.context.getPackageName());
				if (defaultDrawable != null) {
					iconView.setImageDrawable(defaultDrawable);
				}
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		}
		return baseView;
	}
	
	@Override
	public void onDestroyView()
	{
		if (loadTask != null) {
			// Cancelling with interruption stops a pending load from setting an image after the
			// view is gone.
			loadTask.cancel(true);
		}
		// Unregisters so the pager does not keep this fragment after its view is gone.
		if (pager != null) {
			pager.removeOnPageChangeListener(this);
		}
		super.onDestroyView();
	}

	// ページ変更の通知
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	// ページ変更の通知
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// ページ変更の通知：選択中のセグメントを合わせる
	@Override
	public void onPageSelected(int position) {
		// The control then reports this position as checked, and onCheckedChanged ignores it
		// because it already equals the current item.
		segments.setSelectedSegmentIndex(position);
	}
	
	// RadioGroup.OnCheckedChangeListener
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A negative id (nothing checked) is ignored. Returning when the page already matches
		// stops pager and segments from calling each other endlessly.
		if (checkedId < 0 || checkedId == pager.getCurrentItem()) {
			return;
		}
		pager.setCurrentItem(checkedId);
	}
	
	// シナリオ説明ページアダプタ
	public final class ScenarioPagerAdapter extends FragmentPagerAdapter
	{
		public final AnnounceEntry scenario;
		
		public ScenarioPagerAdapter(FragmentManager fm, AnnounceEntry entry) {
			super(fm);
			scenario = entry;
		}
		
		// ページ数
		@Override
		public int getCount() {
			// Fixed at three pages, one for each segment.
			return 3;
		}
		
		// ページのフラグメントを生成する
		@Override
		public Fragment getItem(int position) {
			// Position 2 is settings and position 1 is history. Position 0 is a landing page when
			// linkUrl parses as a URL, and otherwise the plain description.
			Fragment f = null;
			Bundle arguments = new Bundle();
			AnnounceEntry setting = scenario;

			if (position == 2) {
				// 設定画面
				f = new NotificationSettingFragment();
				// The entry's startIndex becomes the "scenarioId" that NotificationSettingFragment
				// uses as its preference key.
				arguments.putInt("scenarioId", setting.startIndex);
			}
			else if (position == 1) {
				// 履歴画面
				f = new HistoryFragment();
				String baseUrl = BeaconWebApi.baseUrl;
				URL url = null;
				try {
					// If the history URL does not parse, url stays null and null is passed on as
					// the page URL.
					url = new URL(BeaconWebApi.serviceHistoryUrl);
				}
				catch (Exception e) {
				}
				// Returns early because buildArguments supplies the whole bundle; the shared
				// arguments bundle is left unused on this path.
				f.setArguments(BrowserFragment.buildArguments(2, url != null ? url.toString() : null, setting.startIndex, null, false));
				return f;
			}
			else if (!TextUtils.isEmpty(setting.linkUrl) && isValidUrl(setting.linkUrl)) {
				// 説明画面（ＬＰ）
				String linkUrl = setting.linkUrl;
				String finalUrl = null;
				String baseUrl = BeaconWebApi.baseUrl;
				try {
					URL url = new URL(linkUrl);
					String queryText = url.getQuery();
					String queryDelimiter = "&";
					// A link with no query gets "?body=..." appended, while one already carrying
					// "a=1" becomes "...a=1&body=...".
					if (TextUtils.isEmpty(queryText)) {
						queryDelimiter = "?";
					}
					// If the rebuilt URL fails to parse, finalUrl stays null and the
					// BrowserFragment receives null.
					url = new URL(linkUrl + queryDelimiter + "body=" + BeaconWebApi.encodedClientInfo());
					finalUrl = url.toString();
				}
				catch (Exception e) {
				}
				f = new BrowserFragment();
				f.setArguments(BrowserFragment.buildArguments(2, finalUrl, setting.startIndex, null, true));
				return f;
			}
			else {
				// 説明画面（定型）
				if (setting.subtitleText != null) {
					arguments.putString("descriptionText", setting.subtitleText);
				}
				f = new DescriptionFragment();
			}
			f.setArguments(arguments);
			return f;
		}
		
		/**
		 * Only checks that the URL constructor accepts the text; nothing is fetched.
		 */
		private boolean isValidUrl(String text) {
			try {
				new URL(text);
				return true;
			}
			catch (MalformedURLException e) {
				return false;
			}
		}
	}
	
	// 履歴画面
	public static final class HistoryFragment extends BrowserFragment
	{
		/**
		 * Puts a coloured heading above the view built by BrowserFragment.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			Activity activity = getActivity();
			float density = activity.getResources().getDisplayMetrics().density;
			int padding = (int)(8.0f * density + 0.5f);
			
			LinearLayout baseView = new LinearLayout(activity);
			baseView.setPadding(padding, padding, padding, padding);
			baseView.setOrientation(LinearLayout.VERTICAL);
			
			TextView textView = new TextView(activity);
			textView.setText(R.string.segment_title_history);
			textView.setBackgroundColor(Color.argb(255, 0, 153, 255));
			textView.setTextColor(Color.WHITE);
			baseView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// If the parent builds no view, only the heading is shown.
			View bodyView = super.onCreateView(inflater, container, savedInstanceState);
			if (bodyView != null) {
				baseView.addView(bodyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			return baseView;
		}
	}
	
	// 説明画面
	public static final class DescriptionFragment extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			Activity activity = getActivity();
			float density = activity.getResources().getDisplayMetrics().density;
			int padding = (int)(8.0f * density + 0.5f);
			
			ScrollView scrollView = new ScrollView(activity);
			scrollView.setPadding(padding, padding, padding, padding);
			
			TextView textView = new TextView(activity);
			// Makes web addresses and e-mail addresses in the description tappable.
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			scrollView.addView(textView, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));

			Bundle args = getArguments();
			if (args != null) {
				textView.setText(args.getString("descriptionText", ""));
			}
			return scrollView;
		}
	}
	
	// 通知セグメント
	public static final class NotificationSettingFragment extends Fragment
	{
		/**
		 * Static single-thread executor shared by all instances, so saves run one at a time in the
		 * order they were submitted.
		 */
		private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			Activity activity = getActivity();
			float density = activity.getResources().getDisplayMetrics().density;
			int padding = (int)(8.0f * density + 0.5f);
			
			LinearLayout baseView = new LinearLayout(activity);
			baseView.setPadding(padding, padding, padding, padding);
			baseView.setOrientation(LinearLayout.VERTICAL);
			
			TextView textView = new TextView(activity);
			textView.setText(R.string.segment_title_setting);
			textView.setBackgroundColor(Color.argb(255, 0, 153, 255));
			textView.setTextColor(Color.WHITE);
			baseView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			TextView settingTextView = new TextView(activity);
			settingTextView.setText(R.string.sdf_notification_setting_section_description);
			settingTextView.setPadding(padding, padding, padding, padding);
			baseView.addView(settingTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			ArrayList<Integer> stringIds = new ArrayList<Integer>();
			stringIds.add(R.string.sdf_segment_title_notification_all);
			stringIds.add(R.string.sdf_segment_title_notification_silent);
			stringIds.add(R.string.sdf_segment_title_notification_none);
			SegmentedControl segments = new SegmentedControl(activity);
			segments.setItems(stringIds);
			segments.setPadding(padding, padding, padding, padding);
			baseView.addView(segments, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// 通知情報（保存値がなければ 0）
			int scenarioId = getArguments().getInt("scenarioId");
			// Reads under the store's lock, because NotificationSaver and syncNotification write
			// the same JSONObject under that lock.
			ScenarioPreferenceStore store = ScenarioPreferenceStore.getInstance();
			int notificationMode;
			synchronized (store) {
				// A scenario with no saved entry reads as mode 0.
				notificationMode = ((JSONObject) store.data).optInt(Integer.toString(scenarioId), 0);
			}
			
			// 通知モード 0～2 をセグメント位置に対応させる
			int selectedIndex = -1;
			switch (notificationMode) {
			case 0:
				selectedIndex = 0;
				break;
			case 1:
				selectedIndex = 1;
				break;
			case 2:
				selectedIndex = 2;
				break;
			}
			// Selected before the listener is attached, so showing the stored value does not
			// trigger a save.
			segments.setSelectedSegmentIndex(selectedIndex);
			
			segments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int mode = -1;
						switch (checkedId) {
						case 0: mode = 0; break;
						case 1: mode = 1; break;
						case 2: mode = 2; break;
						}
						if (mode != -1) {
							// Read when the segment is tapped, the same key used to load the
							// stored mode.
							int scenarioId = getArguments().getInt("scenarioId");
							// スレッドで保存リクエストを投げる
							saveExecutor.execute(new NotificationSaver(scenarioId, mode));
						}
					}
				});
			return baseView;
		}
		
		/**
		 * Static and holding only two ints, so a pending save keeps no reference to the fragment.
		 */
		private static final class NotificationSaver implements Runnable
		{
			final int scenarioId;
			final int notificationMode;
			
			NotificationSaver(int scenarioId, int notificationMode) {
				this.scenarioId = scenarioId;
				this.notificationMode = notificationMode;
			}
			
			@Override
			public void run() {
				ScenarioPreferenceStore store = ScenarioPreferenceStore.getInstance();
				try {
					// リクエスト
					JSONObject entry = new JSONObject();
					entry.put("scenarioId", scenarioId);
					entry.put("notification", notificationMode);

					// The server call takes an array, here holding a single entry.
					JSONArray entries = new JSONArray().put(entry);
					
					// サーバに送信し、成功したらローカルの設定を更新
					if (BeaconWebApi.getInstance().setScenarioPreferences(entries) == 0) {
						synchronized (store) {
							// The -100 default makes a missing key always differ, so the first
							// save is written; an unchanged value skips the file write.
							if (((JSONObject) store.data).optInt(Integer.toString(scenarioId), -100) != notificationMode) {
								((JSONObject) store.data).put(Integer.toString(scenarioId), notificationMode);
								// Rewrites the whole JSON object to the store's file while still
								// holding the lock.
								HubeaAppManager.writeFileText(((JSONObject) store.data).toString(), (File) store.file);
							}
						}
					}
				} catch (JSONException ex) {
				}
			}
		}
	}
}
