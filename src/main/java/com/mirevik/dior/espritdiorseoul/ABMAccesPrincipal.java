/*
 * Runs a point-by-point guide screen: onCreate builds the menu, the four navigation panels (by
 * number, map, themes, mosaic), legend, detail, share popup and email prompt, scales their fonts
 * and buttons to the screen, then starts a timed server scan. Each scan round pings every entry of
 * dataServers on the thread pool; a reply reading OK stores ABMUtils.activeServerPath and a local
 * broadcast grants access and loads or downloads the language package. A package download runs
 * DownloadTask then UnzipPackage, and both report back through local broadcasts that drive one
 * shared progress dialog. Opening a panel first makes sure point data is loaded, may show a
 * one-time email prompt, and choosing a point rebuilds the horizontal strip of screens from files
 * under the app's files directory. Shared state sits in static fields here, in ABMUtils and in
 * ABMPointInformation.sharedInstance.
 */
package com.mirevik.dior.espritdiorseoul;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.dior.espritdiorseoul.musicplayer.MusicControlerHelper;
import com.mirevik.dior.espritdiorseoul.musicplayer.MusicService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ABMAccesPrincipal extends Activity {

	/**
	 * Callback to run once point data is available; downloadDataIfNeeded either runs it at once or
	 * parks it in dataLoadCompletionBlock until the finished broadcast arrives.
	 */
	interface completionFunction {
		void run();
	}

	/**
	 * These strings are used both as Intent actions posted through
	 * ABMUtils.postNotificationOnMainThread or LocalBroadcastManager and as the IntentFilter
	 * actions the receivers below are registered for.
	 */
	public static final String ABMNewActiveServerNotification = "ABMNewActiveServerNotification";
	public static final String ABMActiveServerLostNotification = "ABMActiveServerLostNotification";
	public static final String ABMLangPackageDownloadStartedNotification = "ABMLangPackageDownloadStartedNotification";
	public static final String ABMLangPackageDownloadFinishedNotification = "ABMLangPackageDownloadFinishedNotification";
	public static final String ABMLangPackageDownloadErrorNotification = "ABMLangPackageDownloadErrorNotification";
	public static final String ABMLangPackageDownloadProgressNotification = "ABMLangPackageDownloadProgressNotification";
	public static final String ABMGotoPointNotification = "ABMGotoPointNotification";

	final String TAG = "ABMAccesPrincipal";

	/**
	 * Seconds; ABMUtils.animate receives it as is, while switchFrame multiplies it by 1000 for its
	 * delayed hide, so 0.5 gives a 500 ms delay.
	 */
	public static double animDuration = 0.5;

	// Monitoring Drive de Server
	// ------- Server Scan properties --------------
	public static Integer CHECK_INTERVAL = 11;
	/**
	 * Ticks allowed before the scan timer stops itself: with the first tick at once and one every
	 * CHECK_INTERVAL (11) seconds, ticks 1 to 20 each start a round (the last at about 209 s) and
	 * tick 21 cancels the timer.
	 */
	public static Integer kServerScanCheckMaxCount = 20;
	/**
	 * Tick counter for the scan timer; reset to 0 whenever the timer starts, is cancelled, or a
	 * server is found.
	 */
	private Integer serverScanCount;
	/**
	 * Null means no scan is scheduled; scanForServer tests this so repeated calls never stack a
	 * second Timer.
	 */
	private Timer serverScanTimer = null;
	/**
	 * One ping per entry per round; the first and last entries hold the same base, so that base
	 * gets two pings each round and serverPingsInProgress grows by four.
	 */
	public static String[] dataServers = new String[] { "http://exhibit.example/app/",
			"http://mirror1.example/app/", "http://mirror2.example/app/",
			"http://exhibit.example/app/" };
	/**
	 * Pings of the current round not yet finished; raised by the array length before any task
	 * starts and lowered by each task under the class lock, and the task that brings it to zero
	 * ends the round.
	 */
	public static int serverPingsInProgress = 0;
	/**
	 * Static, so shared by all instances: blocks scanForServers from starting a new round until
	 * the last ping of the previous one finishes, and tells a finishing ping whether its OK reply
	 * still counts.
	 */
	public static boolean serverScanInProgress = false;

	// --------------------

	private DownloadTask langPackageDownloadOperation = null;

	/**
	 * Main area selected by showScreen: the intro image for the home screen, mainLayout for point
	 * information, and a single shared web view for both the expo page and the credits.
	 */
	public enum screenType {
		screenAccueil, screenPointInformation, screenInfoExpo, screenCredits
	}

	/**
	 * Remembers which panel askEmail must open once the prompt is dismissed.
	 */
	public enum byType {
		byNumero, byPlan, byThemes, byMosaique
	}

	// ---------------Music----------------------
	MusicControlerHelper mControler;
	/**
	 * Set to this in onCreate so listeners inside anonymous classes can use the activity as the
	 * Intent context.
	 */
	ABMAccesPrincipal mMainActivity;
	RelativeLayout mosaiqueView;
	ViewGroup viewLegende;

	// ------------------------

	private int screenWidth;
	private int screenHeight;
	/**
	 * Layout metrics with defaults for a 320x480 usable area; onCreate recomputes them from the
	 * real screen, and a 320x480 area gives back exactly space 20, imgY 66 and an image of
	 * 320x348.
	 */
	private int SCREENS_SPACE = 35;
	private int imgY = 66;

	private int imgWidth = 320;
	private int imgHeight = 348;

	/**
	 * Created in the constructor, registered with LocalBroadcastManager in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver handleNewActiveServerNotification;
	private BroadcastReceiver handleActiveServerLostNotification;
	private BroadcastReceiver handleLangPackageDownloadNotification;
	private BroadcastReceiver handleGotoPointNotification;

	/**
	 * The one progress dialog shared by the download receiver, DownloadTask and UnzipPackage; it
	 * is null whenever no download is shown.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set only when a panel request must wait for a package download; run on the finished
	 * broadcast and dropped on the error broadcast.
	 */
	private completionFunction dataLoadCompletionBlock;

	/**
	 * Overwritten from dimension resources in onCreate; invisiblePart is stored negated there, and
	 * both feed the menu height and its folded offset.
	 */
	private int visiblePart = 8;
	private int invisiblePart = 38;

	/**
	 * When true, askEmail wipes the stored flag first, so the prompt appears on every panel
	 * request.
	 */
	private boolean FORCE_ASK_EMAIL = false;



	/**
	 * Builds the four receivers as anonymous classes that capture this activity; they only begin
	 * receiving once onCreate registers them.
	 */
	public ABMAccesPrincipal() {
		handleNewActiveServerNotification = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				// The extra carries the base path of the server that answered OK.
				final String server = intent.getStringExtra("extra");
				System.out.println("receiver: Got message: " + server);
				// View changes and package loading are posted to the UI thread whatever thread
				// delivered the broadcast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ABMPointInformation points = ABMPointInformation.sharedInstance;
						String lang = getString(R.string.langExtension);
						File path = context.getFilesDir();
						// Data is fetched only if not yet loaded: downloaded when the package is
						// absent from the files directory, loaded from disk otherwise; access is
						// granted in both cases without waiting for the download.
						if (!ABMPointInformation.dataLoaded) {
							if (!points.isPackageDownloaded(path)) {
								downloadLangPackage(lang);
							} else {
								points.loadFromLangPackage(path);
							}
						}
						serverScanCount = 0;
						// accessGranted(true) also cancels the scan timer, so a found server ends
						// scanning.
						accessGranted(true);
					}

				});
			}
		};

		handleActiveServerLostNotification = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				accessGranted(false);
			}
		};

		handleLangPackageDownloadNotification = new BroadcastReceiver() {
			// One receiver serves all four download actions: started creates the dialog if
			// missing, progress moves it, finished loads the unzipped package and runs any pending
			// completion, error clears that completion and shows an alert.
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == ABMLangPackageDownloadStartedNotification) {
					createProgress(context);
				}

				if (action == ABMLangPackageDownloadProgressNotification) {
					// The extra is the decimal kilobyte count published by DownloadTask, matching
					// the dialog maximum it set from the content length.
					Integer progress = Integer.valueOf(intent.getStringExtra("extra"));
					mProgressDialog.setProgress(progress);
				}

				if (action == ABMLangPackageDownloadFinishedNotification) {
					// The finished broadcast comes from UnzipPackage after a successful unzip, so
					// the package files are in place before loadFromLangPackage reads them.
					mProgressDialog.dismiss();
					mProgressDialog = null;
					ABMPointInformation.sharedInstance.loadFromLangPackage(getFilesDir());
					if (dataLoadCompletionBlock != null)
						dataLoadCompletionBlock.run();
				}

				if (action == ABMLangPackageDownloadErrorNotification) {
					String error = intent.getStringExtra("extra");
					System.out.println(error);

					mProgressDialog.dismiss();
					mProgressDialog = null;
					// Dropping the pending completion means the panel asked for is not opened
					// after a failure; a new tap goes through downloadDataIfNeeded again and
					// retries.
					dataLoadCompletionBlock = null;
					new AlertDialog.Builder(context).setTitle(getString(R.string.downloadFailedTitle)).setMessage(getString(R.string.downloadFailedMessage))
							.setPositiveButton(android.R.string.yes, null).show();
				}
			}
		};

		handleGotoPointNotification = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The id arrives as a string from loadPointInformation; the map page loaded into
				// webViewPlans receives it through its setActivePoint script function.
				int pointId = Integer.valueOf(intent.getStringExtra("pointId"));
				System.out.println("handleGotoPointNotification " + pointId);
				WebView webViewPlans = (WebView) findViewById(R.id.webViewPlans);
				webViewPlans.loadUrl(String.format("javascript:setActivePoint(%d)", pointId));
			}
		};

	}

	@Override
	public void onBackPressed() {
		showScreen(screenType.screenAccueil);
		closeSubViews();
		openMenu(null);
	};

	@Override
	public void onResume() {
		super.onResume();

		// The scan restarts only while no server is known; scanForServer itself ignores the call
		// if its timer already exists.
		if (ABMUtils.activeServerPath == null) {
			scanForServer();
		}
		ABMUtils.removeStatusBar(ABMAccesPrincipal.this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = this;

		// Views are added in order: the menu and panels into mainWindow, the music player into
		// mainLayout, so later inflations stack above earlier ones.
		setContentView(R.layout.activity_accesprincipal);

		// ----------------- Menu ------------------------------------

		final RelativeLayout mainWindow = (RelativeLayout) findViewById(R.id.mainWindow);

		LayoutInflater factory = LayoutInflater.from(this);
		factory.inflate(R.layout.menu_view, mainWindow);

		// Find screen size
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int paddingX = getResources().getDimensionPixelSize(R.dimen.paddingX) + getResources().getDimensionPixelSize(R.dimen.paddingFrame);
		int paddingY = getResources().getDimensionPixelSize(R.dimen.paddingY) + getResources().getDimensionPixelSize(R.dimen.paddingFrame);

		// Usable area is the display size minus the padding dimension on both sides of each axis.
		screenWidth = size.x - (paddingX * 2);
		screenHeight = size.y - (paddingY * 2);

		// Scales the 320x480 reference layout: for a 720x1120 usable area, SCREENS_SPACE is 45,
		// imgY 154, imgWidth 720 and imgHeight 1120 - 308 = 812.
		SCREENS_SPACE = (screenWidth * 20) / 320;
		imgY = (screenHeight * 66) / 480;
		imgWidth = screenWidth;
		imgHeight = screenHeight - (imgY * 2);

		visiblePart = getResources().getDimensionPixelSize(R.dimen.visiblePart);
		invisiblePart = -getResources().getDimensionPixelSize(R.dimen.invisiblePart);

		// force Menu height
		ViewGroup menuView = (ViewGroup) findViewById(R.id.menuView);
		ViewGroup.LayoutParams layoutParamsMenu = menuView.getLayoutParams();
		// Menu height is screenHeight + invisiblePart - visiblePart; with dimensions of 8 and 38
		// px and screenHeight 800 that is 800 - 38 - 8 = 754.
		layoutParamsMenu.height = screenHeight + (invisiblePart - visiblePart);
		// The menu slides down from visiblePart - screenHeight to the top over two seconds, so the
		// activity starts with the menu open.
		Point source = new Point(0, visiblePart - screenHeight);
		Point destination = new Point(0, 0);
		ABMUtils.animate(this, menuView, source, destination, 2.0);

		View ligneBlanche = findViewById(R.id.viewLigneBlanche);
		ABMUtils.fade(this, ligneBlanche, false, 2.0);

		// ----------------- Music Player ------------------------------------

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		factory.inflate(R.layout.activity_musicplayer_main, mainLayout);

		mControler = new MusicControlerHelper(this);

		findViewById(R.id.buttonPlay).setVisibility(View.VISIBLE);
		// Play hides itself, scrolls the strip to the first screen after the cover, shows the
		// audio bar at imgY height and starts playback.
		findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnPlay) {
				btnPlay.setVisibility(View.GONE);
				HorizontalScrollView viewScrollCenter = (HorizontalScrollView) findViewById(R.id.viewScrollCenter);
				// The cover child is imgWidth wide with no margins and the next child has a left
				// margin of SCREENS_SPACE, so this offset is that child's left edge.
				viewScrollCenter.smoothScrollTo(imgWidth + SCREENS_SPACE, 0);

				((Button) findViewById(R.id.buttonStop)).setBackgroundResource(R.drawable.btt_hd_stop);
				RelativeLayout audioPlayer = (RelativeLayout) findViewById(R.id.audioPlayer);
				audioPlayer.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams viewFrame = (LinearLayout.LayoutParams) audioPlayer.getLayoutParams();
				viewFrame.height = imgY;
				viewFrame.bottomMargin = 0;

				mControler.play();
			}
		});

		// The audio bar stays hidden until Play is pressed; goToNumero hides it again when the
		// point changes.
		findViewById(R.id.audioPlayer).setVisibility(View.GONE);

		// ----------------- Numeros ------------------------------------

		{
			// Each panel is sized to the usable area and parked one screen height below the top
			// while hidden; switchFrame slides it between (0, screenHeight) and (0, 0).
			RelativeLayout.LayoutParams layoutParamsNumeros = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsNumeros.leftMargin = 0;
			layoutParamsNumeros.topMargin = screenHeight;

			factory.inflate(R.layout.numeros_view, mainWindow);

			ViewGroup numerosView = (ViewGroup) findViewById(R.id.numerosView);
			numerosView.setLayoutParams(layoutParamsNumeros);
			numerosView.setVisibility(View.GONE);
		}

		// ----------------- Plans --------------------------------------

		{
			RelativeLayout.LayoutParams layoutParamsPlans = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsPlans.leftMargin = 0;
			layoutParamsPlans.topMargin = screenHeight;

			factory.inflate(R.layout.plans_view, mainWindow);

			View plansView = findViewById(R.id.plansView);
			plansView.setLayoutParams(layoutParamsPlans);
			plansView.setVisibility(View.GONE);

			WebView webViewPlans = (WebView) findViewById(R.id.webViewPlans);

			// The map page comes from the assets folder named by the language resource; JavaScript
			// is enabled because the goto receiver calls a page function, and webClient catches
			// the point links in it.
			String url = String.format(Locale.ENGLISH, "file:///android_asset/ContenusHTML/%s/map.html", getString(R.string.templateLangClass));
			webViewPlans.loadUrl(url);
			webViewPlans.getSettings().setJavaScriptEnabled(true);
			webViewPlans.setWebViewClient(webClient);
			webViewPlans.setBackgroundColor(Color.TRANSPARENT);
			webViewPlans.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// ----------------- Themes ------------------------------------
		{
			RelativeLayout.LayoutParams layoutParamsThemes = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsThemes.leftMargin = 0;
			layoutParamsThemes.topMargin = screenHeight;

			factory.inflate(R.layout.themes_view, mainWindow);

			View themesView = findViewById(R.id.themesView);
			themesView.setLayoutParams(layoutParamsThemes);
			themesView.setVisibility(View.GONE);

			WebView webViewThemes = (WebView) findViewById(R.id.webViewThemes);

			// Same set-up as the map: per-language themes page, JavaScript on, and webClient
			// catching point links.
			String url = String.format(Locale.ENGLISH, "file:///android_asset/ContenusHTML/%s/themes.html", getString(R.string.templateLangClass));
			webViewThemes.loadUrl(url);
			webViewThemes.getSettings().setJavaScriptEnabled(true);
			webViewThemes.setWebViewClient(webClient);
			webViewThemes.setBackgroundColor(Color.TRANSPARENT);
			webViewThemes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// ----------------- Mosaique ------------------------------------

		{
			RelativeLayout.LayoutParams layoutParamsMosaique = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsMosaique.leftMargin = 0;
			layoutParamsMosaique.topMargin = screenHeight;

			factory.inflate(R.layout.mosaique_view, mainWindow);

			mosaiqueView = (RelativeLayout) findViewById(R.id.mosaiqueView);
			mosaiqueView.setLayoutParams(layoutParamsMosaique);
			mosaiqueView.setVisibility(View.GONE);
		}

		// ----------------- Legende ------------------------------------

		{

			// The legend stays visible at the top of the screen; showLegende fills it and brings
			// it to the front.
			viewLegende = (ViewGroup) findViewById(R.id.viewLegend);
			RelativeLayout.LayoutParams layoutParamsLegende = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsLegende.topMargin = 0;
			viewLegende.setLayoutParams(layoutParamsLegende);

			WebView webViewLegende = (WebView) findViewById(R.id.webViewLegend);
			webViewLegende.getSettings().setJavaScriptEnabled(true);
			webViewLegende.setBackgroundColor(Color.TRANSPARENT);
			webViewLegende.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}

		// ----------------- Detail ------------------------------------

		{
			RelativeLayout.LayoutParams layoutParamsDetail = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			layoutParamsDetail.leftMargin = 0;
			layoutParamsDetail.topMargin = screenHeight;

			View viewDetail = findViewById(R.id.viewDetail);
			viewDetail.setLayoutParams(layoutParamsDetail);
			viewDetail.setVisibility(View.GONE);

			WebView webViewDetail = (WebView) findViewById(R.id.webViewDetail);
			// The detail web view is inset by imgY top and bottom so its text lines up with the
			// image row of the strip.
			RelativeLayout.LayoutParams layoutParamsWebDetail = (RelativeLayout.LayoutParams) webViewDetail.getLayoutParams();
			layoutParamsWebDetail.topMargin = imgY;
			layoutParamsWebDetail.bottomMargin = imgY;

			webViewDetail.setLayoutParams(layoutParamsWebDetail);
			webViewDetail.setBackgroundColor(Color.TRANSPARENT);
			webViewDetail.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// ----------------- Share Popup ------------------------------------
		{
			// define listeners
			findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnShare) {
					final View view = findViewById(R.id.sharePopup);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					int width = getResources().getDimensionPixelSize(R.dimen.sharePopupWidth);
					// Centres the popup on the button: a button spanning 600 to 680 px with a 200
					// px popup gives 640 - 100 = 540.
					layoutParams.leftMargin = (btnShare.getLeft() + btnShare.getRight()) / 2 - width / 2;
					view.setVisibility(View.VISIBLE);

					// The popup hides itself three seconds after it is shown, whether or not a
					// network was picked.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							view.setVisibility(View.GONE);
						}
					}, 3000);
				}
			});

			// Captured so the anonymous listeners pass the activity, not the listener, to
			// sendImageToSocial.
			final Activity self = this;
			findViewById(R.id.btnFacebookSP).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnFacebook) {
					sendImageToSocial(self, "facebook");
				}
			});
			findViewById(R.id.btnTwitterSP).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnTwitter) {
					sendImageToSocial(self, "twitter");
				}
			});
			findViewById(R.id.btnInstagramSP).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnInstagram) {
					sendImageToSocial(self, "Instagram");
				}
			});

			final HorizontalScrollView viewScrollCenter = (HorizontalScrollView) findViewById(R.id.viewScrollCenter);

			// On every scroll, finds the screen under the middle of the viewport and shows Share
			// only if ABMPointInformation allows sharing that screen.
			viewScrollCenter.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {
					Integer scrollX = viewScrollCenter.getScrollX();

					Integer screenId = -1;
					boolean canShare = false;
					View btnShare = findViewById(R.id.btnShare);
					// Before half a screen has scrolled the full-width cover is still in view, so
					// sharing stays off there.
					if (scrollX > screenWidth / 2) {
						LinearLayout container = (LinearLayout) findViewById(R.id.scrollLayout);
						int viewCount = container.getChildCount();
						// Moves the probe from the left edge to the viewport centre: with
						// screenWidth 720 and scrollX 900, children are tested against 1260.
						scrollX += screenWidth / 2;
						for (int counter = 0; counter < viewCount; counter++) {
							ImageView imageView = (ImageView) container.getChildAt(counter);
							int startX = imageView.getLeft();
							int endX = startX + imageView.getWidth();

							if ((scrollX > startX) && (scrollX < endX)) {
								// Tags are screen ids set in loadScreens; the id is stored on
								// Share so sendImageToSocial knows which image to post.
								screenId = Integer.valueOf((String) imageView.getTag());
								canShare = ABMPointInformation.sharedInstance.canShare(screenId);
								if (canShare)
									btnShare.setTag(screenId.toString());
								break;
							}
						}
					}

					// Visibility is recomputed on every scroll; when Share is hidden its tag keeps
					// the last shareable id.
					btnShare.setVisibility(canShare ? View.VISIBLE : View.GONE);
				}
			});
		}

		// ----------------- Ask Email ------------------------------------
		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.askemail_view, mainWindow);

		ViewGroup askEmailView = (ViewGroup) findViewById(R.id.AskEmailLayout);
		askEmailView.setVisibility(View.GONE);

		// ----------------- Font management ------------------------------------
		{

			// All of mainWindow gets the Latin faces first; the menu and email prompt are then
			// restyled according to the language extension.
			Typeface font = Typeface.createFromAsset(getAssets(), "Fonts/Didot.ttf");
			Typeface fontBold = Typeface.createFromAsset(getAssets(), "Fonts/Didot-Bold.ttf");
			Typeface fontItalic = Typeface.createFromAsset(getAssets(), "Fonts/Didot-Italic.ttf");

			applyFontOnView(font, fontBold, fontItalic, mainWindow);

			// For Japanese and Korean only the regular and bold faces change; italic text keeps
			// the Latin italic face.
			if (getString(R.string.langExtension).equals("-ja")) {
				Typeface fontJ = Typeface.createFromAsset(getAssets(), "Fonts/HiraMinProN-W3.otf");
				Typeface fontBoldJ = Typeface.createFromAsset(getAssets(), "Fonts/HiraMinProN-W6.otf");

				applyFontOnView(fontJ, fontBoldJ, fontItalic, menuView);
				applyFontOnView(fontJ, fontBoldJ, fontItalic, askEmailView);

			} else if (getString(R.string.langExtension).equals("-ko")) {
				Typeface fontK = Typeface.createFromAsset(getAssets(), "Fonts/YoonVMyungjo120.ttf");
				Typeface fontBoldK = Typeface.createFromAsset(getAssets(), "Fonts/YoonVMyungjo140.ttf");

				applyFontOnView(fontK, fontBoldK, fontItalic, menuView);
				applyFontOnView(fontK, fontBoldK, fontItalic, askEmailView);
			} else {
				applyFontOnView(font, fontBold, fontItalic, menuView);
				applyFontOnView(font, fontBold, fontItalic, askEmailView);
			}

		}
		// ----------------- Menu Buttons ----------------------------------

		final View.OnClickListener openNumeros = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSubViews();
				actionOpenByNumeros();
			}
		};

		final View.OnClickListener openPlans = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSubViews();
				actionOpenByPlans();
			}
		};

		// Half the screen width, computed in integer division before the float conversion, so 721
		// gives 360.
		float menuWidth = screenWidth / 2;

		// ----------------- Buttons ----------------------------------

		float fontSize;
		if (getString(R.string.langExtension).equals("-ko"))
			fontSize = 20;
		else
			fontSize = 18;

		// Font sizes are given for a 160 px menu and scaled: with menuWidth 360, size 18 becomes
		// 18 x 360 / 160 = 40.5 px.
		float menuItemFontSize = (fontSize * menuWidth) / 160;

		Button buttonNumeros = (Button) mainWindow.findViewById(R.id.buttonNumeros);
		buttonNumeros.setOnClickListener(openNumeros);
		buttonNumeros.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuItemFontSize);

		Button pointBtnChoixNumero = (Button) mainWindow.findViewById(R.id.btnChoixNumero);
		pointBtnChoixNumero.setOnClickListener(openNumeros);
		// resizeButton makes a square one tenth of the screen width on a side, so 720 px gives 72
		// px.
		resizeButton(pointBtnChoixNumero, screenWidth);

		mainWindow.findViewById(R.id.btnCloseNumeros).setOnClickListener(openNumeros);

		if (getString(R.string.langExtension).equals("-ko"))
			fontSize = 18;
		else
			fontSize = 16;

		float expoFontSize = (fontSize * menuWidth) / 160;

		Button buttonExpoInfo = (Button) mainWindow.findViewById(R.id.buttonExpoInfo);
		buttonExpoInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, expoFontSize);
		buttonExpoInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accesExpo();
			}
		});

		if (getString(R.string.langExtension).equals("-ko"))
			fontSize = 17;
		else
			fontSize = 15;

		float accessDeniedFontSize = (fontSize* menuWidth) / 160;
		TextView lblAccessDenied = (TextView) findViewById(R.id.textAccessDenied);
		lblAccessDenied.setTextSize(TypedValue.COMPLEX_UNIT_PX, accessDeniedFontSize);

		if (getString(R.string.langExtension).equals("-ko"))
			fontSize = 13;
		else
			fontSize = 12;

		float creditsFontSize = (fontSize * menuWidth) / 160;
		Button btnCredits = (Button) mainWindow.findViewById(R.id.btnCredits);
		btnCredits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCredits();
			}
		});
		btnCredits.setTextSize(TypedValue.COMPLEX_UNIT_PX, creditsFontSize);

		Button buttonPlans = (Button) findViewById(R.id.buttonPlans);
		buttonPlans.setOnClickListener(openPlans);
		buttonPlans.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuItemFontSize);

		Button pointBtnChoixPlan = (Button) mainWindow.findViewById(R.id.btnChoixPlan);
		pointBtnChoixPlan.setOnClickListener(openPlans);
		resizeButton(pointBtnChoixPlan, screenWidth);

		Button pointBtnShare = (Button) mainWindow.findViewById(R.id.btnShare);
		resizeButton(pointBtnShare, screenWidth);

		Button buttonThemes = (Button) findViewById(R.id.buttonThemes);
		buttonThemes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionOpenByThemes();
			}
		});
		buttonThemes.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuItemFontSize);

		Button buttonMosaique = (Button) findViewById(R.id.buttonMosaique);
		buttonMosaique.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionOpenByMosaique();
			}
		});
		buttonMosaique.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuItemFontSize);

		// ----------------- Reception de notification ----------------------------------
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(handleNewActiveServerNotification, new IntentFilter(ABMNewActiveServerNotification));
		lbm.registerReceiver(handleActiveServerLostNotification, new IntentFilter(ABMActiveServerLostNotification));

		lbm.registerReceiver(handleLangPackageDownloadNotification, new IntentFilter(ABMLangPackageDownloadStartedNotification));
		lbm.registerReceiver(handleLangPackageDownloadNotification, new IntentFilter(ABMLangPackageDownloadFinishedNotification));
		lbm.registerReceiver(handleLangPackageDownloadNotification, new IntentFilter(ABMLangPackageDownloadErrorNotification));
		lbm.registerReceiver(handleLangPackageDownloadNotification, new IntentFilter(ABMLangPackageDownloadProgressNotification));

		lbm.registerReceiver(handleGotoPointNotification, new IntentFilter(ABMGotoPointNotification));

		// -----------------
		ImageButton btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
		resizeButton(btnFacebook, screenWidth);

		ImageButton btnTwitter = (ImageButton) findViewById(R.id.btnTwitter);
		resizeButton(btnTwitter, screenWidth);

		ImageButton btnInstagram = (ImageButton) findViewById(R.id.btnInstagram);
		resizeButton(btnInstagram, screenWidth);

		// -----------------

		Button mPlayButton = (Button) findViewById(R.id.buttonPlay);
		resizeButton(mPlayButton, screenWidth);

		Button mRewindButton = (Button) findViewById(R.id.buttonback);
		resizeButton(mRewindButton, screenWidth);

		Button mStopButton = (Button) findViewById(R.id.buttonStop);
		resizeButton(mStopButton, screenWidth);

		Button mTimeButton = (Button) findViewById(R.id.buttontime);
		resizeButton(mTimeButton, screenWidth);

		Button mElapsedButton = (Button) findViewById(R.id.buttonelapsed);
		resizeButton(mElapsedButton, screenWidth);

		// -----------------
		new ABMPointInformation(this);
		scanForServer();

		ABMUtils.removeStatusBar(ABMAccesPrincipal.this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy() ");
		// Only the scan timer is cancelled here; ping and download tasks already running go on to
		// their end.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(handleNewActiveServerNotification);
		lbm.unregisterReceiver(handleActiveServerLostNotification);

		lbm.unregisterReceiver(handleLangPackageDownloadNotification);
		lbm.unregisterReceiver(handleGotoPointNotification);
		cancelScanForServer();

		super.onDestroy();
	}

	/**
	 * Sets height and width to 16 x menuWidth / 160; every caller passes the full screen width, so
	 * buttons come out one tenth of it square.
	 */
	private void resizeButton(View button, float menuWidth) {

		int w, h;
		w = h = 16; // dp
		ViewGroup.LayoutParams params = button.getLayoutParams();
		params.height = (int) (w * menuWidth / 160);
		params.width = (int) (h * menuWidth / 160);
		button.setLayoutParams(params);

	}

	/**
	 * Walks the tree depth first: a TextView gets the bold, italic or regular face by its current
	 * style, with a null typeface or any other style such as bold-italic falling back to regular;
	 * nested groups are handled by recursion.
	 */
	private void applyFontOnView(Typeface font, Typeface fontBold, Typeface fontItalic, ViewGroup view) {

		for (int i = 0; i < view.getChildCount(); i++) {
			View subview = view.getChildAt(i);
			if (subview instanceof TextView) {
				TextView text = (TextView) subview;
				if (text.getTypeface() != null) {
					switch (text.getTypeface().getStyle()) {
					case Typeface.BOLD:
						text.setTypeface(fontBold);
						break;
					case Typeface.ITALIC:
						text.setTypeface(fontItalic);
						break;
					case Typeface.NORMAL:
						text.setTypeface(font);
						break;
					default:
						text.setTypeface(font);
						break;
					}

				} else {
					text.setTypeface(font);
				}

			} else if (subview instanceof Button) {
				Button button = (Button) subview;
				button.setTypeface(font);

			} else if (subview instanceof ViewGroup) {
				applyFontOnView(font, fontBold, fontItalic, (ViewGroup) subview);
			}
		}
	}

	// ----------------- Social network ----------------------------------

	private void sendImageToSocial(Activity parentActivity, String appName) {

		// Reads the screen id from Share's tag, builds the image path under the files directory
		// for the current point, appends a fixed hashtag to the screen's social text and hands all
		// to ABMUtils.share with the given app name.
		findViewById(R.id.sharePopup).setVisibility(View.GONE);

		Integer screenId = Integer.valueOf((String) findViewById(R.id.btnShare).getTag());

		String imageFile = getContentURL(ABMPointInformation.sharedInstance, screenId);
		String imagePath = getFilesDir() + "/" + imageFile;

		String text = ABMPointInformation.sharedInstance.detailSocial(screenId);
		text = String.format("%s#EspritDiorSeoul", text);

		ABMUtils.share(parentActivity, appName, text, null, imagePath);

	}

	// ----------------- Connection & LangPackage ----------------------------------
	private void downloadDataIfNeeded(completionFunction completion) {
		if (ABMPointInformation.dataLoaded)
			completion.run();
		else {
			ABMPointInformation points = ABMPointInformation.sharedInstance;
			String lang = getString(R.string.langExtension);
			File path = getFilesDir();
			if (!points.isPackageDownloaded(path)) {
				dataLoadCompletionBlock = completion;
				downloadLangPackage(lang);
			} else {
				points.loadFromLangPackage(path);
				completion.run();
			}
		}
	}

	/**
	 * One task per server URL; tasks of a round run side by side on AsyncTask.THREAD_POOL_EXECUTOR
	 * and share the static counters under the class lock.
	 */
	private class PingServers extends AsyncTask<String, Integer, Void> {

		public Activity parentActivity;

		public PingServers(final Activity activity) {
			parentActivity = activity;
		}

		@Override
		protected Void doInBackground(String... servers) {
			String serverPath = servers[0];
			pingServer(serverPath);
			return null;
		}

		protected void pingServer(String serverPath) {
			System.out.println("***** (" + serverPingsInProgress + ")" + serverPath);
			// Appends a fixed check-file name to the base path; the body is read as ISO-8859-1 and
			// its lines joined without separators, so a body of OK plus newline becomes OK.
			String pingURL = serverPath + "checkDiorAccessAndroid1.0.0.txt";
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(pingURL);
			String responseString = "";

			boolean connectionError;
			try {
				connectionError = false;
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				InputStream istream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(istream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				responseString = sb.toString();
				istream.close();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				connectionError = true;
			} catch (IOException e) {
				e.printStackTrace();
				connectionError = true;
			} finally {
				// closes the connection and its stream, also after a read that failed partway
				httpclient.getConnectionManager().shutdown();
			}

			int pingsLeft;
			// The decrement happens under the lock because several tasks finish concurrently; the
			// captured value decides which task ends the round.
			synchronized (ABMAccesPrincipal.class) {
				pingsLeft = --serverPingsInProgress;
			}
			System.out.println(serverPath + (connectionError ? ": error" : ": " + responseString + " (" + serverScanInProgress + ")"));

			// A reply counts only while the round is open and must equal OK ignoring case; if
			// several servers answer OK, each posts and activeServerPath keeps the last one
			// written.
			if (!connectionError && responseString != "" && serverScanInProgress) {
				if (responseString.toUpperCase(Locale.ENGLISH).equals("OK")) {
					ABMUtils.activeServerPath = serverPath;
					ABMUtils.postNotificationOnMainThread(parentActivity, ABMNewActiveServerNotification, serverPath);
				}
			}

			// The last ping of the round closes it; if no server has been found by then, the lost
			// broadcast makes the activity show the denied message.
			if (pingsLeft == 0) {
				serverScanInProgress = false;
				if (ABMUtils.activeServerPath == null)
					ABMUtils.postNotificationOnMainThread(parentActivity, ABMActiveServerLostNotification, null);
			}
		}
	}

	public void scanForServers() {
		// Does nothing while a round is open, so a timer tick during slow pings does not start
		// overlapping rounds.
		if (!serverScanInProgress) {
			serverScanInProgress = true;
			synchronized (ABMAccesPrincipal.class) {
				// every ping is counted before the first one can end
				serverPingsInProgress += dataServers.length;
			}
			for (String serverPath : dataServers) {
				new PingServers(ABMAccesPrincipal.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverPath);
			}
		}
	}

	public void scanForServer() {
		// With no known server the denied message is shown while scanning; the timer's first tick
		// fires at once, then every CHECK_INTERVAL seconds.
		if (ABMUtils.activeServerPath == null)
			accessGranted(false);
		if (serverScanTimer == null) {
			serverScanCount = 0;
			serverScanTimer = new Timer();
			serverScanTimer.schedule(new serverScanTimerTask(), 0, CHECK_INTERVAL * 1000);
		}
	}

	public void cancelScanForServer() {
		if (serverScanTimer != null) {
			serverScanTimer.cancel();
			serverScanCount = 0;
			serverScanTimer = null;
		}
	}

	class serverScanTimerTask extends TimerTask {
		public void run() {
			handleServerScanTimer();
		}
	}

	/**
	 * Runs on the Timer thread: with kServerScanCheckMaxCount 20, ticks 1 to 20 start rounds and
	 * tick 21 cancels the timer.
	 */
	protected void handleServerScanTimer() {
		serverScanCount++;
		if (serverScanCount > kServerScanCheckMaxCount)
			cancelScanForServer();
		else
			scanForServers();
	}

	/**
	 * Creates the dialog only once; it starts indeterminate until DownloadTask learns the length,
	 * and cancelling it cancels the running download.
	 */
	private void createProgress(Context context) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage(getString(R.string.Telechargement));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLangPackageDownload();
				}
			});
		}

	}

	/**
	 * At most one download at a time: the URL is the active server path plus pkg, the language
	 * extension and .zip, so -ko gives pkg-ko.zip; the dialog is created here but shown only once
	 * the length is known.
	 */
	public void downloadLangPackage(String lang) {

		if (langPackageDownloadOperation == null) {
			createProgress(this);

			String packageFileName = String.format("pkg%s.zip", lang);
			String urlString = String.format("%s%s", ABMUtils.activeServerPath, packageFileName);
			DownloadTask downloadTask = new DownloadTask(this);
			downloadTask.execute(urlString, packageFileName);
			langPackageDownloadOperation = downloadTask;
		} else
			System.out.println("lang package download already started");

	}

	public void cancelLangPackageDownload() {
		System.out.println("Cancel langPackage download");
		// cancel(true) may interrupt the worker; the task then ends in onCancelled, which releases
		// the wake lock.
		langPackageDownloadOperation.cancel(true);
		langPackageDownloadOperation = null;
	}

	/**
	 * Toggles the denied label and the granted group as opposites; granting also stops the scan
	 * timer.
	 */
	public void accessGranted(boolean allowAccess) {

		TextView lblAccessDenied = (TextView) findViewById(R.id.textAccessDenied);
		ViewGroup vAccesGranted = (ViewGroup) findViewById(R.id.accessGranted);
		lblAccessDenied.setVisibility(allowAccess ? View.GONE : View.VISIBLE);
		vAccesGranted.setVisibility(!allowAccess ? View.GONE : View.VISIBLE);
		if (allowAccess)
			cancelScanForServer();
	}

	/**
	 * Takes the URL and the file name; doInBackground returns null on success or an error text,
	 * which onPostExecute turns into an unzip run or an error broadcast.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Activity parentActivity;
		private PowerManager.WakeLock mWakeLock;
		private String outputTempFile;

		public DownloadTask(Activity activity) {
			parentActivity = activity;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			String urlPathFile = sUrl[0];
			String fileName = sUrl[1];

			try {
				// The file name is appended straight to the cache directory path, with no
				// separator added.
				outputTempFile = getCacheDir() + fileName;
				URL url = new URL(urlPathFile);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				final int fileLength = connection.getContentLength();
				// With a known length the dialog becomes determinate, counted in kilobytes:
				// 5,242,880 bytes gives a maximum of 5120.
				if (fileLength > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setIndeterminate(false);
							mProgressDialog.setMax(fileLength / 1024);
							mProgressDialog.setProgress(0);
							mProgressDialog.show();
						}
					});

				}

				// download the file
				input = connection.getInputStream();

				output = new FileOutputStream(outputTempFile);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				// Reads 4 KB chunks until end of stream; cancellation is checked once per chunk,
				// and a cancelled task returns null but ends in onCancelled instead of
				// onPostExecute.
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						input = null;
						return null;
					}

					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) total / 1024);
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				System.out.println("Error: " + e.toString());
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			// Null means success to onPostExecute.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			// obtain a wake lock
			PowerManager pm = (PowerManager) parentActivity.getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is released in
			// onCancelled or onPostExecute, and exceptions end in onPostExecute because they
			// return a string.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Progress goes out as a broadcast so the receiver updates the dialog.
			ABMUtils.postNotificationOnMainThread(parentActivity, ABMLangPackageDownloadProgressNotification, Integer.toString(progress[0]));

		}

		@Override
		protected void onCancelled(String result) {
			// a cancelled task ends here instead of in onPostExecute
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			// The download dialog is dismissed in both cases; on failure the error broadcast
			// reports it and the temporary file is removed.
			mProgressDialog.dismiss();
			langPackageDownloadOperation = null;

			if (result != null) {
				// download failed
				ABMUtils.postNotificationOnMainThread(parentActivity, ABMLangPackageDownloadErrorNotification, result);
				ABMUtils.deleteFile(outputTempFile);
			} else {
				// deploy file to resource folder
				mProgressDialog = new ProgressDialog(parentActivity);
				UnzipPackage unzipPackage = new UnzipPackage(parentActivity);
				unzipPackage.execute(outputTempFile);
			}
		}

	}

	/**
	 * Unzips on a background thread, posts finished or error, deletes the zip in both cases, then
	 * hides the status bar again on the UI thread.
	 */
	private class UnzipPackage extends AsyncTask<String, Integer, Void> {

		public Activity parentActivity;

		public UnzipPackage(final Activity activity) {
			parentActivity = activity;
		}

		@Override
		protected Void doInBackground(String... files) {
			String zipFile = files[0];
			boolean result = ABMUtils.unzip(parentActivity, zipFile, mProgressDialog);
			if (result)
				ABMUtils.postNotificationOnMainThread(parentActivity, ABMLangPackageDownloadFinishedNotification, null);
			else
				ABMUtils.postNotificationOnMainThread(parentActivity, ABMLangPackageDownloadErrorNotification, "unzip error");
			ABMUtils.deleteFile(zipFile);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// hide the status bar again
					ABMUtils.removeStatusBar(parentActivity);
				}
			});
			return null;
		}
	}

	// -------------------------- Email -------------------------------

	private boolean isValidEmail(String email) {
		// Init a RegEx for email validation
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	private boolean askEmail(final byType type) {

		// The flag lives in this activity's private preferences, so it survives restarts until
		// FORCE_ASK_EMAIL clears it.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

		if (FORCE_ASK_EMAIL) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove("email_asked");
			editor.commit();
		}
		boolean isEmailAsked = sharedPref.getBoolean("email_asked", false);

		// True lets the caller open the panel now; false means the prompt is shown and its button
		// opens the panel later.
		if (isEmailAsked) {
			return true;
		} else {

			final Button askEmailNext = (Button) findViewById(R.id.btnAskEmailNext);
			final EditText textEmail = (EditText) findViewById(R.id.editTextEmail);
			// The button reads ignore until a valid address is typed with yes selected.
			askEmailNext.setText(R.string.askEmail_ignore);

			final ImageButton askEmailYes = (ImageButton) findViewById(R.id.btnAskEmailYes);
			final ImageButton askEmailNo = (ImageButton) findViewById(R.id.btnAskEmailNo);

			final byType askedType = type;
			// Yes enables the field and sets the label from the current text; no disables the
			// field and forces ignore.
			View.OnClickListener toggleYesNo = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v == askEmailYes) {
						askEmailYes.setImageResource(R.drawable.checked);
						askEmailNo.setImageResource(R.drawable.notchecked);

						askEmailNext.setText(isValidEmail(textEmail.getText().toString()) ? R.string.askEmail_next : R.string.askEmail_ignore);
						textEmail.setEnabled(true);

					} else if (v == askEmailNo) {
						askEmailYes.setImageResource(R.drawable.notchecked);
						askEmailNo.setImageResource(R.drawable.checked);
						askEmailNext.setText(R.string.askEmail_ignore);
						textEmail.setEnabled(false);
					}
				}
			};

			// Whatever the choice, pressing the button marks the prompt as answered, hides it and
			// opens the panel that askedType names.
			View.OnClickListener askEmail = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// only a valid address with yes chosen (the button reads next) is sent
					if (v == askEmailNext && textEmail.isEnabled() && isValidEmail(textEmail.getText().toString())) {
						String emailAdresse = textEmail.getText().toString();

						AsyncTask<String, String, String> request = new AsyncTask<String, String, String>() {
							@Override
							protected String doInBackground(String... uri) {
								HttpClient httpclient = new DefaultHttpClient();
								HttpResponse response;
								String responseString = null;
								try {
									response = httpclient.execute(new HttpGet(uri[0]));
									StatusLine statusLine = response.getStatusLine();
									if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
										ByteArrayOutputStream out = new ByteArrayOutputStream();
										response.getEntity().writeTo(out);
										out.close();
										responseString = out.toString();
									} else {
										// Closes the connection.
										response.getEntity().getContent().close();
										throw new IOException(statusLine.getReasonPhrase());
									}
								} catch (ClientProtocolException e) {
									Log.e(TAG, "ClientProtocolException");
									e.printStackTrace();
								} catch (IOException e) {
									Log.e(TAG, "IOException");
									e.printStackTrace();
								} finally {
									// closes the connection and its stream, also after a read that failed partway
									httpclient.getConnectionManager().shutdown();
								}
								return responseString;
							}

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								Log.v(TAG, "http response");
								Log.v(TAG, String.valueOf(result));
							}
						};
						// The address is URL-encoded into the query; the reply is only logged in
						// onPostExecute.
						request.execute("http://newsletter.example/subscribe?email_address=" + Uri.encode(emailAdresse));
					}

					SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("email_asked", true);
					editor.commit();

					findViewById(R.id.AskEmailLayout).setVisibility(View.GONE);
					switch (askedType) {
					case byNumero:
						openByNumeros();
						break;
					case byPlan:
						openByPlans();
						break;
					case byThemes:
						openByThemes();
						break;
					case byMosaique:
						openByMosaique();
						break;
					}

				}
			};

			askEmailNext.setOnClickListener(askEmail);
			askEmailYes.setOnClickListener(toggleYesNo);
			askEmailNo.setOnClickListener(toggleYesNo);

			// Relabels the button on every edit so it reads next exactly while the text is a valid
			// address.
			textEmail.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String email = s.toString();
					askEmailNext.setText((isValidEmail(email)) ? R.string.askEmail_next : R.string.askEmail_ignore);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			findViewById(R.id.AskEmailLayout).setVisibility(View.VISIBLE);
			return false;
		}
	}

	// -------------------------- logo- menu+

	@SuppressLint("SetJavaScriptEnabled")
	public void showScreen(screenType screen) {
		// Each area is shown only for its own screen type; the expo and credits screens share one
		// web view and reload their page on each call.
		findViewById(R.id.imageViewIntro).setVisibility(screen == screenType.screenAccueil ? View.VISIBLE : View.GONE);
		findViewById(R.id.mainLayout).setVisibility(screen == screenType.screenPointInformation ? View.VISIBLE : View.GONE);

		WebView webView = ((WebView) findViewById(R.id.webView));
		webView.setVisibility((screen == screenType.screenInfoExpo || screen == screenType.screenCredits) ? View.VISIBLE : View.GONE);
		if (screen == screenType.screenInfoExpo) {
			String url = String.format(Locale.ENGLISH, "file:///android_asset/ContenusHTML/%s/presentation.html", getString(R.string.templateLangClass));
			webView.loadUrl(url);
			webView.getSettings().setJavaScriptEnabled(true);
		} else if (screen == screenType.screenCredits) {
			String url = String.format(Locale.ENGLISH, "file:///android_asset/ContenusHTML/%s/credits.html", getString(R.string.templateLangClass));
			webView.loadUrl(url);
			webView.getSettings().setJavaScriptEnabled(true);
		}

	}

	public void accesExpo() {
		// Folds the menu and stops any playing or paused audio before the expo page appears.
		closeMenu();
		stopAudio();
		showScreen(screenType.screenInfoExpo);
	}

	public void showCredits() {
		closeMenu();
		stopAudio();
		showScreen(screenType.screenCredits);
	}

	public void closeMenu(View v) {
		closeMenu();
	}

	private void switchMenu(boolean folded) {
		// True means the menu is folded and must open: it slides to (0, 0), the parent becomes
		// clickable and scanning restarts if no server is known; false slides it up and stops
		// scanning.
		final View menu = findViewById(R.id.menuView);
		int height = menu.getHeight();
		// Folded top offset is invisiblePart - visiblePart - height: with dimensions 38 and 8 and
		// a 754 px menu, -38 - 8 - 754 = -800.
		Point ferme = new Point(0, invisiblePart - visiblePart - height);
		Point ouvert = new Point(0, 0);
		ABMUtils.animate(this, menu, folded ? ferme : ouvert, folded ? ouvert : ferme, animDuration);
		View parent = findViewById(R.id.menuParentView);
		parent.setClickable(folded);

		if (folded && ABMUtils.activeServerPath == null)
			scanForServer();

		if (!folded)
			cancelScanForServer();

	}

	private void closeMenu() {
		// Acts only when the menu is open, so calling it on a folded menu does nothing.
		if (isMenuOpened()) {
			switchMenu(false);
			View ligneBlanche = findViewById(R.id.viewLigneBlanche);
			ABMUtils.fade(this, ligneBlanche, true, animDuration);
		}
	}

	public void openMenu(View btn) {
		ABMUtils.removeStatusBar(ABMAccesPrincipal.this);
		if (!isMenuOpened()) {
			// Opening the menu also hides the detail view and folds every panel.
			closeDetail(null);
			closeSubViews();
			switchMenu(true);
			View ligneBlanche = findViewById(R.id.viewLigneBlanche);
			ABMUtils.fade(this, ligneBlanche, false, animDuration);
		}
	}

	public boolean isMenuOpened() {
		final RelativeLayout view = (RelativeLayout) findViewById(R.id.menuView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Open means a top margin of zero or more, the value the opening animation ends at.
		int topMargin = layoutParams.topMargin;
		return (topMargin >= 0);
	}

	// -------------------------- Clic des Views + --------------------------

	public void switchFrame(final RelativeLayout view) {

		Point cache = new Point(0, screenHeight);
		Point visible = new Point(0, 0);
		boolean isDeployed;
		// Visibility decides the direction: a hidden panel is made visible, the menu folded, and
		// the panel slid up into place; a visible one slides down and is set GONE once
		// animDuration has passed.
		if (view.getVisibility() == View.VISIBLE)
			isDeployed = true;
		else
			isDeployed = false;

		if (!isDeployed) {
			view.setVisibility(View.VISIBLE);
			closeMenu();
		}

		ABMUtils.animate(this, view, isDeployed ? visible : cache, isDeployed ? cache : visible, animDuration);

		if (isDeployed) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			}, (long) (animDuration * 1000));
		}
	}

	// ------------------ Numeros ----------------------------

	public void actionOpenByNumeros() {
		// Every panel opens the same way: data first, then the email prompt, and the panel opens
		// here only if the prompt was already answered.
		downloadDataIfNeeded(new completionFunction() {
			@Override
			public void run() {
				if (askEmail(byType.byNumero)) {
					openByNumeros();
				}
			}
		});
	}

	private void openByNumeros() {
		final RelativeLayout numerosView = (RelativeLayout) findViewById(R.id.numerosView);
		switchFrame(numerosView);
	}

	public void closeNumeros(View view) {
		RelativeLayout numerosView = (RelativeLayout) findViewById(R.id.numerosView);
		// Toggling only when visible makes this a close; it is a no-op on a hidden panel.
		if (numerosView.getVisibility() == View.VISIBLE) {
			openByNumeros();
		}
	}

	// ----------------Plans ----------------------------------

	private void actionOpenByPlans() {
		downloadDataIfNeeded(new completionFunction() {
			@Override
			public void run() {
				if (askEmail(byType.byPlan)) {
					openByPlans();
				}
			}
		});
	}

	private void openByPlans() {
		final RelativeLayout plansView = (RelativeLayout) findViewById(R.id.plansView);
		switchFrame(plansView);
	}

	public void closePlans(View view) {
		RelativeLayout plansView = (RelativeLayout) findViewById(R.id.plansView);
		if (plansView.getVisibility() == View.VISIBLE) {
			openByPlans();
		}
	}

	// ---------------------Themes ----------------------------

	private void actionOpenByThemes() {
		downloadDataIfNeeded(new completionFunction() {
			@Override
			public void run() {
				if (askEmail(byType.byThemes)) {
					openByThemes();
				}
			}
		});
	}

	private void openByThemes() {
		final RelativeLayout themesView = (RelativeLayout) findViewById(R.id.themesView);
		switchFrame(themesView);
	}

	public void closeThemes(View view) {
		RelativeLayout themesView = (RelativeLayout) findViewById(R.id.themesView);
		if (themesView.getVisibility() == View.VISIBLE) {
			openByThemes();
		}
	}

	// ---------------------Mosaique ----------------------------
	private void actionOpenByMosaique() {
		downloadDataIfNeeded(new completionFunction() {
			@Override
			public void run() {
				if (askEmail(byType.byMosaique)) {
					openByMosaique();
				}
			}
		});
	}

	private ArrayList<ImageButton> getMosaiqueButtons(ViewGroup root) {
		// Depth-first collection of every ImageButton under root, in child order.
		ArrayList<ImageButton> result = new ArrayList<ImageButton>();
		int viewCount = root.getChildCount();
		for (int counter = 0; counter < viewCount; counter++) {
			View view = root.getChildAt(counter);
			if (view instanceof ViewGroup) {
				result.addAll(getMosaiqueButtons((ViewGroup) view));
			} else if (view instanceof ImageButton) {
				result.add((ImageButton) view);
			}

		}
		return result;
	}

	private void openByMosaique() {
		openByMosaique(0);
	}

	private void openByMosaique(int pointSource) {
		// Opening shows the view at (0, 0) without animation; closing goes through switchFrame. A
		// pointSource of 0 saves the current point id in the tag before switching to point 0, and
		// closeMosaique passes that id back: open at point 5 stores 5, close restores point 5.
		boolean opening = (mosaiqueView.getVisibility() == View.GONE);

		if (opening) {
			mosaiqueView.setVisibility(View.VISIBLE);
			closeMenu();
			ABMUtils.setPos(mosaiqueView, 0, 0);
		} else {
			switchFrame(mosaiqueView);
		}

		if (pointSource == 0) {
			int pointId = ABMPointInformation.sharedInstance.getCurrentPointId();
			mosaiqueView.setTag(String.valueOf(pointId));
		}
		ABMPointInformation.sharedInstance.setCurrentPoint(pointSource);
		reloadPointInformation(false);

		if (opening) {
			try {
				ArrayList<Integer> keys = new ArrayList<Integer>();
				// Keys 1 to 18 are drawn without repeats, one per button; past 18 buttons
				// nextInt(0) throws and the outer catch ends the loop.
				for (int i = 1; i <= 18; i++)
					keys.add(i);

				final ViewGroup internalMosaiqueView = (ViewGroup) findViewById(R.id.internalMosaique);
				for (ImageButton btn : getMosaiqueButtons(internalMosaiqueView)) {
					Random r = new Random();
					int index = r.nextInt(keys.size());
					Integer choix = keys.remove(index);
					btn.setTag(choix.toString());

					String thumbnail = ABMPointInformation.sharedInstance.getThumbnail(choix);
					// The thumbnail name without its extension is looked up as a drawable resource
					// of this package.
					String imgPath = thumbnail.substring(0, thumbnail.lastIndexOf('.'));
					int imageResource = getResources().getIdentifier(imgPath, "drawable", getPackageName());

					try {
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inJustDecodeBounds = true;
						// First pass reads only the bounds, so the sample size is chosen before
						// any pixels are decoded.
						BitmapFactory.decodeResource(getResources(), imageResource, o);

						int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

						o.inSampleSize = calculateInSampleSize(o, thumbnailSize, thumbnailSize);
						o.inPurgeable = true;
						o.inJustDecodeBounds = false;

						Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), imageResource, o);
						btn.setImageBitmap(bitmap1);
					} catch (Throwable e) {
						System.gc();
						e.printStackTrace();
					}
				}

			} catch (Throwable e) {
				Log.e(TAG, "Memory allocation Failled", e);
				System.gc();
			}

		}
	}

	public void closeMosaique(View view) {
		if (mosaiqueView.getVisibility() == View.VISIBLE) {
			int pointId = Integer.valueOf((String) mosaiqueView.getTag());
			openByMosaique(pointId);
		}
	}

	private void closeSubViews() {
		// Each close call toggles only a visible panel, so this folds whichever are open and
		// leaves the rest alone.
		closeNumeros(null);
		closePlans(null);
		closeThemes(null);
		closeMosaique(null);
	}

	// ------------------ Legende ---------------------------

	private String stringWithTemplate(String template, Map<String, String> map) {
		String retStr = template;
		String key;

		for (String mapKey : map.keySet()) {
			key = "$[" + mapKey + "]";
			retStr = retStr.replace(key, map.get(mapKey));
		}
		return retStr;
	}

	private String HTMLForString(String detail, String templateUrl) {
		// Loads a template from assets and fills in the text and the language class.
		String legendTemplate = ABMUtils.initWithContentsOfFile(this, templateUrl);
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("legend", detail);
		dict.put("langclass", getString(R.string.templateLangClass));
		String htmlLegende = stringWithTemplate(legendTemplate, dict);
		return htmlLegende;
	}

	private String legendHTMLForString(String legend) {
		return HTMLForString(legend, "ContenusHTML/legend-info.html");
	}

	private String detailHTMLForString(String detail) {
		return HTMLForString(detail, "ContenusHTML/legend-media.html");
	}

	private void showLegende() {
		// Acts only when a current point exists and its legend is not empty; it also shows Play
		// again.
		if (ABMPointInformation.sharedInstance.getCurrentPoint() != null) {
			String legende = ABMPointInformation.sharedInstance.getCurrentPointLegende();
			if (!legende.isEmpty()) {
				(findViewById(R.id.buttonPlay)).setVisibility(View.VISIBLE);
				WebView webViewLegende = (WebView) findViewById(R.id.webViewLegend);
				String htmlLegende = legendHTMLForString(legende);

				webViewLegende.loadDataWithBaseURL("file:///android_asset/ContenusHTML/", htmlLegende, "text/html", "UTF-8", null);
				viewLegende.bringToFront();
				viewLegende.invalidate();
			}
		}
	}

	// ------------------ Point Information ---------------------------

	void loadLegendInWebViewDetail(String detail) {
		String htmlDetail = detailHTMLForString(detail);

		WebView webViewDetail = (WebView) findViewById(R.id.webViewDetail);
		webViewDetail.loadDataWithBaseURL("file:///android_asset/ContenusHTML/", htmlDetail, "text/html", "UTF-8", null);
	}

	private void openDetail(View v, int screenId) {
		String detail = ABMPointInformation.sharedInstance.getScreenDetail(screenId);

		// Empty text and the two single-space placeholder paragraphs count as no detail, so
		// nothing opens.
		if (detail != null && detail.length() > 0 && !detail.equals("<p>&nbsp;</p>") && !detail.equals("<h2>&nbsp;</h2>")) {
			loadLegendInWebViewDetail(detail);

			ViewGroup viewDetail = (ViewGroup) findViewById(R.id.viewDetail);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewDetail.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			// Scrolls so the tapped image lines up with the left edge under the detail text.
			int pos = v.getLeft();
			((HorizontalScrollView) findViewById(R.id.viewScrollCenter)).smoothScrollTo(pos, 0);

			viewDetail.setVisibility(View.VISIBLE);
		}
	}

	public void closeDetail(View view) {
		findViewById(R.id.viewDetail).setVisibility(View.GONE);
	}

	// ------------------ Audio ---------------------------

	public void goToNumero(View btn) {
		closeSubViews();
		try {
			// A non-numeric tag is logged; ids of 0 or less are ignored.
			int pointId = Integer.valueOf((String) btn.getTag());
			if (pointId > 0)
				goToNumero(pointId);
		} catch (NumberFormatException e) {
			Log.e(TAG, "failed to decode pointID", e);
		}
	}

	public void goToNumero(int pointId) {
		showScreen(screenType.screenPointInformation);
		// The same point only scrolls back to the cover; a new point rebuilds the strip, stops
		// audio, queues the point's audio file when it exists on disk and hides the audio bar.
		if (ABMPointInformation.sharedInstance.getCurrentPointId() == pointId) {
			((HorizontalScrollView) findViewById(R.id.viewScrollCenter)).smoothScrollTo(0, 0);
		} else {
			ABMPointInformation.sharedInstance.setCurrentPoint(pointId);
			reloadPointInformation(false);
			stopAudio();
			if (!ABMPointInformation.sharedInstance.getCurrentPointAudio().isEmpty()) {
				String audioFile = getFilesDir() + "/" + ABMPointInformation.sharedInstance.getCurrentPointAudio();
				boolean exist = (new File(audioFile)).exists();
				if (exist) {
					Uri uri = Uri.parse(audioFile);
					mControler.setNextUri(uri);
				}
			}
			(findViewById(R.id.audioPlayer)).setVisibility(View.GONE);
		}
	}

	private void stopAudio() {
		MusicService.State currentState = mControler.getCurrentState();
		// Only Playing and Paused states are stopped.
		if (currentState == MusicService.State.Playing || currentState == MusicService.State.Paused) {
			mControler.stop();
		}
	}

	// ------------------ Loading Numero/Nombre d'image ---------------------------
	public void reloadPointInformation(boolean firstLoad) {

		// -----------------Clear Existing Image from memory---------------------
		if (!firstLoad) {
			// Old image views are dropped before new screens load, except on a first load when the
			// strip is still empty.
			LinearLayout container = (LinearLayout) findViewById(R.id.scrollLayout);
			container.removeAllViews();
			Log.d(TAG, "Explicit call to GC");
			System.gc();
		}

		loadPointInformation();
		showLegende();

	}

	public void loadPointInformation() {
		ABMPointInformation pointInformation = ABMPointInformation.sharedInstance;

		int pointId = pointInformation.getCurrentPointId();
		// Point 0, as set by the mosaic, loads nothing, leaving the strip empty.
		if (pointId > 0) {
			final HorizontalScrollView viewScrollCenter = (HorizontalScrollView) findViewById(R.id.viewScrollCenter);
			viewScrollCenter.setTag(Integer.valueOf(pointId));

			// One extra view because the cover reuses screen 0 in front of the regular screens.
			int nbScreens = pointInformation.numberOfScreens() + 1;
			viewScrollCenter.smoothScrollTo(0, 0);
			((Button) findViewById(R.id.btnChoixNumero)).setText(String.valueOf(pointId));
			findViewById(R.id.btnShare).setVisibility(View.GONE);

			loadScreens(nbScreens);

			Intent intent = new Intent(ABMGotoPointNotification);
			intent.putExtra("pointId", String.valueOf(pointId));
			// The map receiver picks this up and marks the point on the map page.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		}
	}

	// ------------------ Screen Loading ---------------------------

	private String getContentURL(ABMPointInformation pointInformation, int screenId) {
		String content = pointInformation.getContentInScreen(screenId);
		// Content lives in a per-point folder with a two-digit number: point 7 with a.jpg gives
		// point07/a.jpg.
		String contentPath = String.format(Locale.ENGLISH, "point%02d/%s", pointInformation.getCurrentPointId(), content);
		return contentPath;
	}

	WebViewClient webClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links whose first five characters form the custom scheme carry a point number after
			// it and are handled here; any other URL returns false and loads normally.
			boolean shouldGoNumero = url.substring(0, 5).equals("dior:");
			if (shouldGoNumero) {
				int pointId = Integer.valueOf(url.substring(5));
				closeSubViews();
				goToNumero(pointId);
			}
			return shouldGoNumero;
		}
	};

	private int calculateInSampleSize(

			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		Log.v(TAG, "reqWidth: " + reqWidth + ", reqHeight: " + reqHeight);
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		Log.v(TAG, "options.outWidth: " + options.outWidth + ", options.outHeight: " + options.outHeight);
		// Example: a 2000x1500 image for a 200 px target starts at 2; halves 1000 and 750 give 500
		// and 375, both over 200, so 4; then 250 and 187, and 187 stops the loop, returning 4 for
		// a 500x375 decode.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			inSampleSize = 2;

			int halfHeight = height / 2;
			int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		Log.v(TAG, "calculated inSampleSize: " + inSampleSize);
		return inSampleSize;
	}

	private void loadScreens(int nbScreens) {
		ABMPointInformation pointInformation = ABMPointInformation.sharedInstance;

		LinearLayout container = (LinearLayout) findViewById(R.id.scrollLayout);
		String screenType;
		// Child i shows screen 0 when i is 0 and screen i - 1 after that, so nbScreens 4 shows ids
		// 0, 0, 1, 2.
		for (int i = 0; i < nbScreens; i++) {

			int screenId;
			if (i == 0) {
				screenId = 0;
			} else {
				screenId = i - 1;
			}
			final String contentUrl = getContentURL(pointInformation, screenId);
			System.out.println(" --> (" + screenId + ") " + contentUrl);

			ABMPointInformation.Screen screen = pointInformation.getScreen(screenId);
			screenType = screen.type;

			if (screenType.equals("image")) {
				ImageView imageView = new ImageView(this);

				android.widget.LinearLayout.LayoutParams layout;
				// The cover fills the full usable height with no margins; the other images sit
				// between imgY margins with SCREENS_SPACE on their left.
				if (i == 0) {
					layout = new LinearLayout.LayoutParams(imgWidth, screenHeight);
					layout.setMargins(0, 0, 0, 0);

				} else {
					layout = new LinearLayout.LayoutParams(imgWidth, imgHeight);
					layout.setMargins(SCREENS_SPACE, imgY, 0, imgY);
				}

				try {
					File file = new File(getFilesDir() + "/" + contentUrl);
					FileInputStream inputStream = new FileInputStream(file);

					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inSampleSize = 1;
					o.inTempStorage = new byte[64 * 1024];
					o.inPurgeable = true;
					o.inJustDecodeBounds = false;
					Log.v(TAG, "inSampleSize: " + o.inSampleSize);

					try {
						Bitmap bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, o);
						imageView.setScaleType((i == 0) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
						imageView.setImageBitmap(bitmap);

						if (i > 0) {
							// Width follows the bitmap's aspect at imgHeight: 1000x800 at 348
							// gives 435; a narrower last image gets a right margin so it can be
							// scrolled to the left edge.
							int width = bitmap.getWidth() * imgHeight / bitmap.getHeight();
							layout.width = width;
							if (i == (nbScreens - 1)) {
								if (width < imgWidth) {
									layout.rightMargin = imgWidth - width;
								}
							}
						}
					} catch (Throwable e) {
						System.gc();
						e.printStackTrace();
					} finally {
						inputStream.close();
					}

				} catch (Throwable e) {
					System.gc();
					e.printStackTrace();
				}

				imageView.setLayoutParams(layout);
				imageView.setTag(String.valueOf(screenId));

				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						int screenId = Integer.valueOf((String) v.getTag());
						openDetail(v, screenId);
					}
				});
				container.addView(imageView);

			} else if (screenType.equals("video")) {
				ImageButton imageView = new ImageButton(this);

				android.widget.LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(imgWidth, imgHeight);
				layout.setMargins(SCREENS_SPACE, imgY, 0, imgY);

				imageView.setLayoutParams(layout);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.btt_hd_play);
				imageView.setTag(String.valueOf(screenId));
				imageView.setBackgroundColor(Color.TRANSPARENT);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The local copy is used when present, else the same relative path on the
						// active server.
						String videoUrl = getFilesDir() + "/" + contentUrl;
						// Si fichier non encore téléchargé on va chercher ailleurs
						if (!(new File(videoUrl)).exists())
							videoUrl = ABMUtils.activeServerPath + contentUrl;
						Intent videoPlaybackActivity = new Intent(mMainActivity, FullscreenPlaybackActivity.class);
						videoPlaybackActivity.putExtra("path", videoUrl);
						startActivity(videoPlaybackActivity);
						// --------------------------------

						MusicService.State currentState = mControler.getCurrentState();
						if (currentState == MusicService.State.Playing) {
							mControler.pause();
							((Button) findViewById(R.id.buttonStop)).setBackgroundResource(R.drawable.btt_hd_play);
						}
					}
				});

				container.addView(imageView);
			}

		}

	}

	// ----------------- Menu Action ----------------------------------
	public void sendFacebook(View btn) {
		// Exhibition-level shares: this one passes a fixed poster link, the next two pass
		// localized text, a title and the poster drawable.
		ABMUtils.share(this, "facebook", "http://exhibit.example/poster.jpeg", null, null);
	}

	public void sendTwitter(View btn) {
		ABMUtils.share(this, "twitter", getString(R.string.shareExhibitionText), getString(R.string.shareFBExhibitionTitle), R.drawable.poster);
	}

	public void sendInstagram(View btn) {
		ABMUtils.share(this, "Instagram", getString(R.string.shareExhibitionText), getString(R.string.shareFBExhibitionTitle), R.drawable.poster);
	}

}
