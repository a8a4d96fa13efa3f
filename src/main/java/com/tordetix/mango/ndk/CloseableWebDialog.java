/*
 * Shows a web page in a full-screen, non-cancelable dialog, with a loading overlay and a draggable
 * close button layered over it. The constructor stacks three children in one FrameLayout: the
 * WebView container, then the overlay, then the close-button layout. Later children draw on top.
 * The WebViewClient shows the overlay on each intercepted http(s) navigation and hides it when a
 * page finishes, and it routes "pipcb:" URLs either to closing or to NDKMain events. show()
 * registers the dialog with DialogRegistry, and closeDialog() unregisters it. A page's file
 * chooser is completed later in onHostActivityResult, and the close button's position is kept in
 * SharedPreferences across dialogs.
 */
package com.tordetix.mango.ndk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordetix.mango.ActivityCallbacks;
import com.tordetix.mango.DialogRegistry;
import com.tordetix.mango.Platform;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles touches on the close button itself and receives host activity events, of which only
 * activity results do any work.
 */
public class CloseableWebDialog extends Dialog implements View.OnTouchListener, ActivityCallbacks {

	private FrameLayout rootLayout;
	private LinearLayout webContainer;
	private LinearLayout loadingLayout;
	private LinearLayout closeLayout;
	private WebView webView;
	private String url;
	
	private ImageView closeButton;

	// 关闭按钮的文字提示
	private String closeLabel = "关闭";
	// 半透明的阴影颜色
	private int shadeColor = Color.BLACK;
	// 关闭按钮的文字颜色
	private int textColor = Color.WHITE;
	// WebView背景颜色
	private int backgroundColor = Color.BLACK;
	// Loading提示文字
	private String loadingText = "正在加载...";
	// Loading提示文字颜色
	private int loadingTextColor = Color.WHITE;
	// 关闭按钮距离边缘的最小像素
	private int edgeMargin = 0;

	// 记录按下时的位置
	private int downX;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN; ACTION_MOVE compares against them to decide
	 * whether the gesture has become a drag.
	 */
	private int downY;
	// 是否正在拖动关闭按钮
	private boolean dragging = false;
	
	/**
	 * Callback handed over by onShowFileChooser and held until onHostActivityResult answers it; it
	 * is cleared after answering so each callback gets exactly one value.
	 */
	private ValueCallback<Uri[]> filePathCallback = null;

	public CloseableWebDialog(Context context, String url) {
		super(context, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		this.url = url;
		
		Window window = getWindow(); 
		
		// The back key cannot cancel the dialog; within this class it closes only through
		// closeDialog, from a close-button tap or a pipcb:CLOSE URL.
		setCancelable(false); 
		
		// Set before the window is shown and cleared in show() after super.show(), so the window
		// is added without focus and becomes focusable afterwards.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// 处理特殊的全屏模式
		window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Puts back the same system UI visibility value whenever the system changes it;
				// show() and onWindowFocusChanged apply the same value.
				getWindow().getDecorView().setSystemUiVisibility(5894);
			}
			
		});
		
		// initRootLayout must run first because the other init methods add to rootLayout, and
		// their order sets the stacking with the close button topmost.
		initRootLayout();

		initWebView();
		
		initLoadingView();

		initCloseButton();
		
		addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 关闭按钮
	 */
	private void initCloseButton() {
		closeLayout = new LinearLayout(getContext());
		closeLayout.setOrientation(LinearLayout.VERTICAL);

		Bitmap bmp = null;
		try {
			// Any failure to open or decode the asset leaves bmp null, so the button shows no
			// image but still receives touches.
			InputStream is = Platform.mainActivity.getAssets().open("webview_closebtn.png");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (Exception e) {

		}
		closeButton = new ImageView(getContext());
		closeButton.setImageBitmap(bmp);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

		// The button is a square one ninth of the shorter display side, e.g. 1080x1920 gives 120
		// px.
		int closeDia = Math.min(Platform.displayWidth, Platform.displayHeight) / 9;
		
		// 构造关闭按钮的布局参数
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(closeDia, closeDia);
		
		// Fills margins and gravity from saved preferences before the params are attached to the
		// button.
		restoreClosePosition(para);
		
		// 设置关闭按钮
		closeButton.setLayoutParams(para);
		closeButton.setOnTouchListener(this);
		closeLayout.addView(closeButton);

		rootLayout.addView(closeLayout);

	}

	private void initRootLayout() {
		rootLayout = new FrameLayout(getContext());
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setBackgroundColor(backgroundColor);
	}
	
	private void initLoadingView() {
		
		loadingLayout = new LinearLayout(getContext());
		loadingLayout.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.setBackgroundColor(0x80000000);
		
		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Pushes the spinner down to about the vertical middle: half the display height minus half
		// the bar's minimum height.
		params.topMargin = Platform.displayHeight / 2 - progressBar.getMinimumHeight() / 2;
		progressBar.setLayoutParams(params);
		loadingLayout.addView(progressBar);
		
		rootLayout.addView(loadingLayout);
	}
	
	private void initWebView() {
		webContainer = new LinearLayout(getContext());
		webContainer.setOrientation(LinearLayout.VERTICAL);

		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient() {
			
			// Last http(s) URL loaded through this client; pages loaded directly with loadUrl do
			// not update it.
			private String lastUrl = null;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// 关闭加载界面
				loadingLayout.setVisibility(View.INVISIBLE);

			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// The exact CLOSE URL is tested before the general pipcb: prefix, otherwise it
				// would be sent as an event instead of closing.
				if (url.equals("pipcb:CLOSE")) {
					closeDialog();
					return true;
				} else if (url.startsWith("pipcb:")) {
					// Every other pipcb: URL is forwarded whole to NDKMain.sendEvent under id
					// 31000.
					NDKMain.sendEvent(31000, url);
					return true;
				} else if (url.startsWith("http://") || url.startsWith("https://")) {	
					// Shown here and hidden again in onPageFinished.
					loadingLayout.setVisibility(View.VISIBLE);
					
					Map<String, String> extraHeaders = new HashMap<String, String>();;
					if (lastUrl != null) {
						try {
							URL lastPage = new URL(lastUrl);
							// The Referer carries only the previous page's scheme and host, so its
							// port, path and query are dropped; if lastUrl cannot be parsed, the
							// header is omitted.
							extraHeaders.put("Referer", lastPage.getProtocol() + "://" + lastPage.getHost());
						}
						catch (Exception e) {
							
						}
					}
					
					// The view loads the page itself with the extra headers, and the true returned
					// below stops WebView from loading it a second time.
					view.loadUrl(url, extraHeaders);
					lastUrl = url;
				}
				else if (url.startsWith("javascript:")) {
					view.loadUrl(url);
				}
				else {
					try {
						// Any other scheme is handed to the system as ACTION_VIEW; failures such
						// as no matching activity are printed and then ignored.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						Platform.mainActivity.startActivity(intent);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Every branch returns true, so WebView never performs its own navigation.
				return true;
			}
			
		});

		
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// file select event have started
				
				try {
					// An earlier unanswered request is answered with null before being replaced,
					// so it does not stay pending.
					if (CloseableWebDialog.this.filePathCallback != null) {
			        	CloseableWebDialog.this.filePathCallback.onReceiveValue(null);
			        }
					CloseableWebDialog.this.filePathCallback = filePathCallback;
					
					Intent intent = fileChooserParams.createIntent();
					// The type is forced to images whatever the page asked for; the result returns
					// through onHostActivityResult under the same code 10201.
					intent.setType("image/*");
					Platform.mainActivity.startActivityForResult(intent, 10201);
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
		        	// No chooser was started, so the page is answered with no file at once.
		        	CloseableWebDialog.this.filePathCallback = null;
		        	// This uses the parameter, not the field, which the line above has just
		        	// cleared.
		        	filePathCallback.onReceiveValue(null);
		        }
	        
				// Returning true means this dialog owns the callback and must answer it, which
				// happens here on failure or later from the activity result.
				return true;
			}
			 
		});

		webView.setVisibility(View.VISIBLE);
		webView.setBackgroundColor(backgroundColor);
		
		webContainer.addView(webView);
		rootLayout.addView(webContainer);
	}

	/**
	 * 设置窗口大小和位置
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void placeWindow(int x, int y, int width, int height) {
		Window window = getWindow();
		WindowManager.LayoutParams wl = null;
		
		// The size is set first; gravity LEFT|TOP then makes x and y pixel offsets from the
		// top-left corner.
		window.setLayout(width, height);
		wl = window.getAttributes();
		wl.gravity = Gravity.LEFT | Gravity.TOP;
		wl.x = x;
		wl.y = y;
		
		window.setAttributes(wl);
	}

	/**
	 * 移动关闭按钮的位置<br/> 注意：不在拖动时，它会自动选择距离关闭按钮最近的屏幕边缘停靠。
	 * 
	 * @param x
	 *            新的X
	 * @param y
	 *            新的Y
	 */
	protected void moveCloseButton(int x, int y) {
		
		int gravity;
		int leftMargin;
		int rightMargin;
		int topMargin;
		
		// While dragging, the button is centred under the finger, e.g. with a 120 px button at
		// x=500 leftMargin becomes 440.
		if (dragging) {
			// 正在拖动关闭按钮，直接移动到对应位置
			gravity = Gravity.LEFT | Gravity.TOP;
			leftMargin = x - closeButton.getWidth() / 2;
			rightMargin = 0;
			topMargin = y - closeButton.getHeight() / 2;
			
		}
		else {
			// 比较到上下左右的距离，并在距离最近的位置吸附（可能有间隔）
			
			gravity = 0;
			
			int distFromLeft = x;
			int distFromRight = Platform.displayWidth - distFromLeft;

			// The side is picked by comparing x with half the display width; vertically, gravity
			// stays TOP and the bottom half is reached through topMargin.
			boolean atLeft = distFromLeft < Platform.displayWidth / 2;
			if (atLeft) {
				gravity |= Gravity.LEFT;
			}
			else {
				gravity |= Gravity.RIGHT;
			}

			int distFromTop = y;
			int distFromBottom = Platform.displayHeight - distFromTop;

			boolean atBottom = distFromTop >= Platform.displayHeight / 2;
			// 垂直方向始终按顶部对齐，靠下时由topMargin定位
			gravity |= Gravity.TOP;
			
			// These are the distances to the nearest vertical and horizontal screen edges, with
			// negatives clamped to 0. The smaller one chooses whether the button snaps to a side
			// or to the top/bottom.
			int xDist = Math.min(Math.max(0, distFromLeft), Math.max(0, distFromRight));
			int yDist = Math.min(Math.max(0, distFromTop), Math.max(0, distFromBottom));
			
			// x方向最近
			if (xDist < yDist) {
				
				if (atLeft) {
					leftMargin = edgeMargin;
					rightMargin = 0;
				}
				else {
					leftMargin = 0;
					rightMargin = edgeMargin;
				}
				
				if (atBottom) {
					// Measured from the bottom edge, then turned into a top margin. For 1080x1920,
					// a 120 px button, edgeMargin 0 and a release at (100,1500): xDist is 100 and
					// yDist is 420, giving topMargin 1920-360-120=1440, which keeps the centre at
					// 1500.
					topMargin = Platform.displayHeight - Math.max(yDist - closeButton.getHeight() / 2, edgeMargin) - closeButton.getHeight();
				}
				else {
					topMargin = Math.max(yDist - closeButton.getHeight() / 2, edgeMargin);
				}
				
				// 吸附在左、右
			}
			// y方向最近
			else {
				
				if (atLeft) {
					// E.g. releasing at (900,50) on a 1080-wide display gives xDist 180 and yDist
					// 50, so it snaps to the top. rightMargin is 180-60=120, which keeps the
					// centre at x=900.
					leftMargin = Math.max(xDist - closeButton.getWidth() / 2, edgeMargin);
					rightMargin = 0;
				}
				else {
					leftMargin = 0;
					rightMargin = Math.max(xDist - closeButton.getWidth() / 2, edgeMargin);
				}
				
				if (atBottom) {
					topMargin = Platform.displayHeight - edgeMargin - closeButton.getHeight();
				}
				else {
					topMargin = edgeMargin;
				}
				
				// 吸附在上、下
			}
			
		}
		
		// The button's existing params are changed in place, and the parent is asked to lay out
		// again.
		LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
		para.gravity = gravity;
		para.leftMargin = leftMargin;
		para.rightMargin = rightMargin;
		para.topMargin = topMargin;
		closeButton.setLayoutParams(para);
		
		closeLayout.requestLayout();
	}

	@Override
	public void onHostCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public void onHostStart() {
		
	}

	@Override
	public void onHostResume() {
		
	}

	@Override
	public void onHostPause() {
		
	}

	@Override
	public void onHostStop() {
		
	}

	@Override
	public boolean onHostBackPressed() {
		// do nothing
		return false;
	}

	@Override
	public void onHostDestroy() {
		
	}

	@Override
	public void onHostRestart() {
		
	}

	@Override
	public void onHostNewIntent() {
		
	}

	@Override
	public void onHostLowMemory() {
		
	}

	@Override
	public void onHostPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
	}

	@Override
	public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only results carrying the file-chooser code are handled, and only if a callback is
		 // still pending.
		 if (requestCode == 10201) {
		        if (null == filePathCallback) {
		            return;
		        }
		        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);;
		        filePathCallback.onReceiveValue(results);
		        filePathCallback = null;
		     }
	}

	
	@Override
	public void onHostUserLeave() {
		
	}
	
	@Override
	public void onHostConfigChanged(Configuration newConfig) {
	}
	
	@Override
	public void onHostSaveState(Bundle outState) {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == closeButton) {

			// Raw screen coordinates, which moveCloseButton compares against Platform.displayWidth
			// and displayHeight.
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				dragging = false;
			break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					moveCloseButton(x, y);
					// The position is saved only when a drag ends, after it has been snapped to an
					// edge.
					saveClosePosition();
				} else {
					// A touch that never passed the drag threshold counts as a tap and closes the
					// dialog.
					closeDialog();
				}
			break;
			case MotionEvent.ACTION_MOVE:
				if (dragging == false) {
					// 移动距离超出阈值时，视同为拖动
					int dragThreshold = Math.min(Platform.displayWidth, Platform.displayHeight) / 50;
					if (Math.abs(x - downX) > dragThreshold
						|| Math.abs(y - downY) > dragThreshold) {
						dragging = true;
					}
				}

				if (dragging) {
					moveCloseButton(x, y);
				}
			break;
			}

			// Consuming every event on the button keeps the following MOVE and UP events coming to
			// this listener.
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		getWindow().getDecorView().setSystemUiVisibility(5894);
	}

	public void closeDialog() {
		dismiss();
		// The WebView is destroyed after dismissing, and the registry entry added in show() is
		// removed.
		webView.destroy();
		DialogRegistry.instance.unregister(this);
	}

	@Override
	public void show() {
		// 刷新颜色等信息

		rootLayout.setBackgroundColor(backgroundColor);
		
		webContainer.setBackgroundColor(backgroundColor);
		webView.setBackgroundColor(backgroundColor);
		// An empty closeLabel hides the button, though it still takes up layout space.
		if (closeLabel.length() == 0) {
			closeButton.setVisibility(View.INVISIBLE);
		}
		else {
			closeButton.setVisibility(View.VISIBLE);
		}

		// Colours are refreshed before super.show() so the first frame uses the current values.
		super.show();
		
		getWindow().getDecorView().setSystemUiVisibility(5894);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// 保存对话框
		DialogRegistry.instance.register(this);
	}

	/**
	 * Loading directly does not go through shouldOverrideUrlLoading, so the overlay and the
	 * Referer tracking are left unchanged.
	 */
	public void loadUrl(String pageUrl) {
		webView.loadUrl(pageUrl);
	}
	
	protected void restoreClosePosition(LinearLayout.LayoutParams para) {
		
		SharedPreferences sharedPreferences = Platform.mainActivity.getSharedPreferences("webview_close_button_pos", Context.MODE_PRIVATE);
		
		// Missing keys fall back to edgeMargin, and saved values beyond the current display size
		// are reset to it.
		para.leftMargin = sharedPreferences.getInt("left", edgeMargin);
		para.rightMargin = sharedPreferences.getInt("right", edgeMargin);
		para.topMargin = sharedPreferences.getInt("top", edgeMargin);
		if (para.leftMargin > Platform.displayWidth) {
			para.leftMargin = edgeMargin;
		}
		if (para.rightMargin > Platform.displayWidth) {
			para.rightMargin = edgeMargin;
		}
		if (para.topMargin > Platform.displayHeight) {
			para.topMargin = edgeMargin;
		}
		// With no saved gravity, the button starts at the top-left.
		para.gravity = sharedPreferences.getInt("gravity", Gravity.LEFT | Gravity.TOP);
	}
	
	protected void saveClosePosition() {
		LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
		
		SharedPreferences sharedPreferences = Platform.mainActivity.getSharedPreferences("webview_close_button_pos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("left", para.leftMargin);
		editor.putInt("top", para.topMargin);
		editor.putInt("right", para.rightMargin);
		editor.putInt("gravity", para.gravity);
		// Uses the same preference file and keys that restoreClosePosition reads; commit writes
		// synchronously.
		editor.commit();
	}
}
