package jp.co.belsabex.hubea.devkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPagerのスワイプ操作制御サブクラス
 */
public class CustomViewPager extends ViewPager {
	/** スワイプの有効/無効を管理するフラグ */
	public boolean enabled;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            アトリビュートセット
	 */
	public CustomViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Swiping is enabled by default.
		this.enabled = true;
	}

	/**
	 * タッチイベント処理メソッド<br>
	 * スワイプ操作可否を判定<br>
	 * 操作可能時はスーパークラスのイベント処理結果を返し、不可時は false を返す
	 * 
	 * @param e
	 *            タッチイベント
	 * @return 操作可能時はスーパークラスのイベント処理結果、不可時は false
	 */
	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent e) {
		// Returning false never intercepts, so swipes go to child views and the pager does not
		// change page.
		if (this.enabled) {
			return super.onInterceptTouchEvent(e);
		}
		return false;
	}

	/**
	 * タッチイベント処理メソッド<br>
	 * スワイプ操作可否を判定<br>
	 * 操作可能時はスーパークラスのイベント処理結果を返し、不可時は false を返す
	 * 
	 * @param e
	 *            タッチイベント
	 * @return 操作可能時はスーパークラスのイベント処理結果、不可時は false
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent e) {
		// While disabled, the touch is not consumed.
		if (this.enabled) {
			return super.onTouchEvent(e);
		}
		return false;
	}

	/**
	 * スワイプ操作可否設定メソッド
	 * 
	 * @param enabled
	 *            操作可否. 無効時はfalseを設定
	 */
	public void setPagingEnabled(final boolean enabled) {
		// The flag is read on every touch event, so a change applies from the next event.
		this.enabled = enabled;
	}
}
