/*
 * Runs the whole app inside one activity that rebuilds its content in code for each screen:
 * linking the device to a portal, logging in to a player_api.php endpoint or a locally parsed M3U
 * list, the home tiles, live TV, film and series catalogues, catch-up, settings and playback.
 * Background work runs on the io, catalogueIo and images pools and returns through runOnUiThread,
 * where the captured generation value (plus loadTicket or guideTicket) is compared so results for
 * a screen that has since been replaced are dropped. One ExoPlayer exists at a time, or playback
 * is handed to VLC; positions go to PlaybackStore on a five-second timer, on state changes and on
 * lifecycle events. While in the foreground a 30-second check re-syncs the device link and reopens
 * or leaves the portal when the link changes.
 */
package app.rio.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Callback through which posters() hands the grid item the user picked to the caller, which
   * opens either a series or a film.
   */
  interface Pick { void accept(JSONObject item); }

  /**
   * Two threads for category and poster catalogue loads, kept apart from io; their futures and
   * CatalogLoader requests are cancelled by cancelCatalogues and the pool is shut down in
   * onDestroy.
   */
  private final ExecutorService catalogueIo = Executors.newFixedThreadPool(2);

  /**
   * Parsed catalogue arrays keyed by the full API URL, so the same category of the same account is
   * fetched once; cleared when a playlist is chosen, when the link changes and by clearCache.
   */
  private final CatalogCache catalogCache = new CatalogCache();
  /**
   * General pool of three threads for device sync, login, guides, details and the task() helper.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(3);
  // LIFO queue: the most recent artwork request runs first.
  private final ExecutorService images = new ThreadPoolExecutor(4, 4, 0,
    TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>() {
      // ThreadPoolExecutor queues a task only when its four threads are all busy, and this
      // override puts that task at the head of the deque, which is where workers take from;
      // resetArtworkRequests clears whatever is still waiting here.
      @Override public boolean offer(Runnable task) { return offerFirst(task); }
    });
  /**
   * Sized in bytes through getByteCount, with a budget of 12,582,912 bytes (12 MiB); a 500x750
   * ARGB_8888 poster takes 1,500,000 bytes, so about eight such posters fit before the least
   * recently used is evicted.
   */
  private final LruCache<String, Bitmap> art = new LruCache<String, Bitmap>(12_582_912) {
    // Must measure in the same unit as the constructor budget, bytes here, or eviction would
    // happen at the wrong total.
    @Override protected int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  };

  /**
   * Artwork URL mapped to the views waiting for that download; the list object itself identifies
   * the request, and the weak references let a discarded view be collected while its download is
   * still running.
   */
  private final Map<String, List<WeakReference<ImageView>>> pendingArt =
    new ConcurrentHashMap<>();
  /**
   * Short guides keyed by stream id, paired with guideTimes (store time in milliseconds); an entry
   * younger than 60 seconds is shown without a new request, and both maps are cleared on login and
   * by clearCache.
   */
  private final Map<String, JSONArray> guideCache = new HashMap<>();
  private final Map<String, Long> guideTimes = new HashMap<>();
  /**
   * Portal time zone from server_info, used by Catchup to turn guide times into instants; stays
   * UTC until a login replaces it.
   */
  private TimeZone serverZone = TimeZone.getTimeZone("UTC");
  /**
   * Set just before catch-up playback; playbackUrl returns it as is for the "catchup" category.
   */
  private String archiveUrl = "";
  /**
   * Start time of the chosen catch-up programme, appended by mediaKey so each programme of a
   * channel keeps its own saved position.
   */
  private String archiveId = "";
  /**
   * True between onStart and onStop; the access check and live reconnect only act while it is
   * true.
   */
  private boolean deviceForeground = true;
  private final int ink = Color.BLACK;
  private final int card = Color.rgb(32, 32, 35);
  private final int accent = Color.rgb(237, 91, 102);
  private final int muted = Color.rgb(168, 185, 199);
  private final String[] codes = {"101", "102", "103", "201", "202", "203"};
  private final String[] names = {"ITA1", "ITA2", "ITA3", "NED1", "NED2", "NED3"};
  /**
   * Colors for menu buttons and list rows: pressed, focused or selected draws the accent, any
   * other state the light gray; ColorStateList takes the first matching row, so the empty default
   * state must stay last.
   */
  private final ColorStateList menuColors() {
    return new ColorStateList(
        new int[][] {
            new int[] { android.R.attr.state_pressed },
            new int[] { android.R.attr.state_focused },
            new int[] { android.R.attr.state_selected },
            new int[0]
        },
        new int[] { accent, accent, accent, 0xFFDBE4ED });
  }
  private int deviceBusyTicket = -1;
  private final Handler deviceHandler = new Handler(Looper.getMainLooper());
  private TextView deviceCodeView;
  private TextView deviceStatusView;
  /**
   * progressKey names the item whose position is saved and is empty when nothing should be saved;
   * completedEpisode holds the key of a series episode that just ended until
   * advanceCompletedEpisode consumes it.
   */
  private String progressKey = "", completedEpisode = "";
  /**
   * progressReady turns true at STATE_READY, so no position is stored before the player knows
   * where it is; progressEnded stops saving after the end so the cleared position is not written
   * back.
   */
  private boolean progressReady = false, progressEnded = false;
  private final Handler progressHandler = new Handler(Looper.getMainLooper());
  /**
   * Saves the position every five seconds; it reschedules itself only while a player exists and a
   * key is set, and release() also removes it, so the loop stops when playback stops.
   */
  private final Runnable progressTick = new Runnable() {
    @Override public void run() {
      saveProgress();
      if (player != null && !progressKey.isEmpty()) {
        progressHandler.postDelayed(this, 5_000);
      }
    }
  };

  /**
   * Credentials and endpoint of the connected portal; all are emptied by portals() and filled only
   * after a successful login in connectResolved.
   */
  private String base = "", user = "", pass = "", active = "", expiry = "";
  /**
   * Volatile because image worker threads read it; each resetArtworkRequests increments it, so
   * downloads started under an older value discard their bitmap.
   */
  private volatile int artworkEpoch = 0;
  private PortalStore accounts;
  private DeviceLink deviceLink;
  private Favorites favoritesStore;
  /**
   * A fresh store per call, scoped to the current portal code, endpoint and user, so remembered
   * categories and episodes never cross accounts.
   */
  private BrowseMemory browseMemory() {
    return new BrowseMemory(this, active, base, user);
  }
  private PlaybackStore progress;
  private LiveRecovery liveRecovery;
  private final Handler liveRecoveryHandler = new Handler(Looper.getMainLooper());
  private LinearLayout root, body;
  private PosterBrowserView posterBrowser;
  /**
   * Handles of the latest poster and category loads, kept only so cancelCatalogues and loadPosters
   * can stop them.
   */
  private CatalogLoader.Request posterFetch, categoryFetch;
  private Future<?> posterRequest;
  private LiveBrowserView liveBrowser;
  /**
   * Run by onBackPressed; when null, back asks whether to close the app instead.
   */
  private Runnable backAction;
  /**
   * generation changes with every screen(), playFrom and onDestroy; loadTicket with every category
   * load and guideTicket with every guide request. Async callbacks compare the values they
   * captured, so only the newest request for the current screen updates the views.
   */
  private int generation = 0, loadTicket = 0, guideTicket = 0;
  /**
   * Poster browsers kept per category ("vod", "series") after a title is opened, so returning
   * restores the same list and scroll position without reloading.
   */
  private final Map<String, PosterBrowserView> catalogViews = new HashMap<>();
  /**
   * resumePlayback records in onStop whether the player was playing, so onStart can resume it.
   */
  private boolean fullscreen = false, resumePlayback = false;

  /**
   * Set by screen(); selects the larger TV styling in button() and searchBox().
   */
  private boolean menuTv;
  /**
   * True while a login is in flight, so the periodic access check does not start a second
   * connection.
   */
  private boolean connecting;
  /**
   * Order matters: the theme is set before super.onCreate, settings are read before I18n is
   * chosen, and deviceLink needs accounts. FLAG_SECURE marks the window content as secure, which
   * blocks screenshots and display on non-secure outputs. The saved vlcKey is restored so a VLC
   * result that arrives after the activity was recreated can still be stored.
   */
  @Override public void onCreate(Bundle saved) {
    setTheme(R.style.TvAppTheme);
    super.onCreate(saved);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    updater = new AppUpdater(this);
    settings = new AppSettings(this);
    I18n.use(settings.language());
    accounts = new PortalStore(this);
    deviceLink = new DeviceLink(this, accounts);
    progress = new PlaybackStore(this);
    startHome();
    if (saved != null) vlcKey = saved.getString("vlcKey", "");
  }

  /**
   * Shows a waiting text, syncs the device link on io, then opens the linked portal on success or
   * the device-code screen on any exception; the captured generation drops the result if another
   * screen appeared meanwhile.
   */
  private void startHome() {
    screen("RIO");
    body.addView(text(I18n.t("Je eigen portal wordt opgehaald…"), 20));
    int session = generation;
    io.execute(() -> {
      try {
        deviceLink.sync();
        runOnUiThread(() -> { if (session == generation && !isDestroyed()) startLocalHome(); });
      } catch (Exception ignored) {
        runOnUiThread(() -> { if (session == generation && !isDestroyed()) portals(); });
      }
    });
  }

  /**
   * Opens the linked portal when the link is enabled and either offers no playlist list or already
   * has one selected; otherwise shows the playlist or device-code screen.
   */
  private void startLocalHome() {
    if (deviceLink.enabled() && (deviceLink.playlists() == null || deviceLink.selected() != null)) openPortal(deviceLink.portalCode()); else portals();
  }

  /**
   * Created lazily for the current account; portals() and a successful login set it to null so the
   * next call builds a store for the new account.
   */
  private Favorites favorites() {
    if (favoritesStore == null) favoritesStore = new Favorites(this, active, base, user);
    return favoritesStore;
  }
  /**
   * Converts dp to pixels and truncates; at density 2.625, 14 dp gives 36.75 and therefore 36 px.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
  /**
   * Width of 700 dp or more switches list screens to the side-by-side layout.
   */
  private boolean wide() { return getResources().getConfiguration().screenWidthDp >= 700; }
  private String portalName(String portalCode) { return deviceLink.portalName(); }

  private LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }

  private TextView text(String value, int size) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(Color.WHITE); view.setPadding(dp(8), dp(6), dp(8), dp(6)); return view;
  }
  private GradientDrawable shape(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(14)); return drawable; }
  /**
   * Treats the device as a TV when the UI mode is television, the leanback feature is present, or
   * there is no touchscreen, so a remote-only box also counts.
   */
  private boolean isTelevision() {
    final PackageManager packages = getPackageManager();
    final boolean tv = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    return tv || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
  }
  /**
   * Returns a new panel on each call so each view gets its own background instance.
   */
  private Drawable focusBackground() {
    return new GlassPanel(getResources().getDisplayMetrics().density);
  }

  /**
   * Full-width button with 4 dp margins; in TV menu mode the text uses the focus color list and is
   * larger, with a 54 dp minimum height for remote navigation.
   */
  private Button button(String label, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(15); button.setMinHeight(dp(48)); button.setBackground(focusBackground());
    if (menuTv) { button.setTextColor(menuColors()); button.setTextSize(18); button.setMinHeight(dp(54)); button.setPadding(dp(16), dp(8), dp(16), dp(8)); }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(dp(4), dp(4), dp(4), dp(4)); button.setLayoutParams(params); button.setOnClickListener(view -> action.run()); return button;
  }

  private void screen(String title) { screen(title, true); }

  /**
   * Central reset done before every screen: stops device callbacks, releases the player, cancels
   * catalogue loads and pending artwork, locks the adult gate of a live browser, and bumps
   * generation and both tickets so callbacks of the old screen are ignored. It then builds a new
   * root with a header of logo, weighted title and clock, and a weighted body that later code
   * fills.
   */
  private void screen(String title, boolean tv) {
    deviceHandler.removeCallbacksAndMessages(null); deviceCodeView = null; deviceStatusView = null;
    menuTv = tv;
    release(); cancelCatalogues();
    resetArtworkRequests();
    if (liveBrowser != null) liveBrowser.adultGate.lock();
    liveBrowser = null;
    posterBrowser = null;
    generation++;
    loadTicket++;
    guideTicket++;
    backAction = null;
    fullscreen = false;
    root = column(); root.setPadding(dp(16), dp(12), dp(16), dp(12)); root.setBackgroundColor(Color.BLACK);
    if (menuTv) root.setBackgroundColor(Color.BLACK);
    // Padding is recomputed from the base values on each insets dispatch, so repeated dispatches
    // do not add up.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(dp(16) + insets.getSystemWindowInsetLeft(), dp(12) + insets.getSystemWindowInsetTop(),
        dp(16) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    SpannableString brand = new SpannableString("RIO");
      int[] colors={0xFF009246,Color.WHITE,0xFFCE2B37};
      // One color per letter of the three-letter brand text; the span for index i covers the
      // single character i to i+1.
      for (int i=0;i<3;i++) brand.setSpan(new ForegroundColorSpan(colors[i]),i,i+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView logo = text("RIO", 26); logo.setText(brand); logo.setTypeface(null, Typeface.BOLD); logo.setTextColor(accent);
    header.addView(logo);
    TextView heading=text(title,17); header.addView(heading,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
    TextClock clock=new TextClock(this); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextColor(muted); clock.setTextSize(18); header.addView(clock);
    if (menuTv) { logo.setTextColor(accent); heading.setTextSize(isTelevision() ? 24 : 17); clock.setTextSize(isTelevision() ? 26f : 18f); }
    root.addView(header);
    body = column();
    if (menuTv) body.setPadding(dp(isTelevision() ? 12 : 4), dp(isTelevision() ? 16 : 8), dp(isTelevision() ? 12 : 4), dp(12));
    // -1 is MATCH_PARENT; height 0 with weight 1 lets the body take all space below the header.
    root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
  }

  /**
   * Moves the already created body into a ScrollView; it must run after screen() because it
   * detaches body from root, and fillViewport stretches short content to the full height.
   */
  private void scrollBody() {
    root.removeView(body); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
  }

  /**
   * Adds the field to body directly at 58 dp tall; password fields hide their text, other fields
   * disable suggestions.
   */
  private EditText input(String hint, boolean password) {
    EditText edit = new EditText(this); edit.setTextColor(Color.WHITE); edit.setHintTextColor(muted); edit.setHint(hint); edit.setSingleLine(true); edit.setTextSize(17); edit.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); edit.setPadding(dp(12), dp(10), dp(12), dp(10)); body.addView(edit, new LinearLayout.LayoutParams(-1, dp(58))); return edit;
  }

  /**
   * Skipped while the activity is finishing, where showing a dialog has no window to attach to.
   */
  private void notice(String message) {
    if (!isFinishing()) new RIODialogs.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
  }

  interface Work { Object run() throws Exception; }
  interface Done { void accept(Object value) throws Exception; }

  /**
   * Runs work on io with a spinner in body. On success the spinner is removed and done receives
   * the value; an exception from done shows a notice, while a failure of work replaces the spinner
   * with an error text. Both paths do nothing once generation has moved on or the activity is
   * destroyed.
   */
  private void task(Work work, Done done) {
    int session = generation; ProgressBar progress = new ProgressBar(this); body.addView(progress);
    io.execute(() -> {
      try { Object value = work.run(); runOnUiThread(() -> { if (isDestroyed() || session != generation) return; body.removeView(progress); try { done.accept(value); } catch (Exception error) { notice(I18n.t("De server gaf geen bruikbare inhoud terug.")); } }); }
      catch (Exception ignored) { runOnUiThread(() -> { if (!isDestroyed() && session == generation) { body.removeView(progress); body.addView(text(I18n.t("Laden niet gelukt. Ga terug en probeer opnieuw."), 16)); } }); }
    });
  }

  // Plain HTTP(S) only, no redirects, body capped at 24 MiB.
  private String get(String url) throws Exception {
    // URLs of the local M3U source are answered from the parsed list without any network request.
    if (LocalM3u.handles(url)) return LocalM3u.current.query(url);
    // Only http and https are accepted; any other scheme fails with a plain IOException.
    URL parsed = new URL(url); if (!parsed.getProtocol().equals("http") && !parsed.getProtocol().equals("https")) throw new IOException();
    // Redirects are not followed, so a 3xx reply reaches the status check below and fails as "HTTP
    // 301" or similar.
    HttpURLConnection connection = (HttpURLConnection) parsed.openConnection(); connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
    try {
      // Any status other than 200 throws "HTTP n", the message format connectionError matches for
      // 401, 403 and other codes.
      int status=connection.getResponseCode(); if(status!=200) throw new IOException("HTTP "+status);
      try (InputStream in=connection.getInputStream(); ByteArrayOutputStream output=new ByteArrayOutputStream()){
        // The limit is checked before each write: with 100 bytes left under 24 MiB and a full
        // 8192-byte read, the request fails instead of growing; the body is decoded as UTF-8.
        byte[] buffer=new byte[8192]; int read; while((read=in.read(buffer))!=-1){ if(output.size()+read>24*1024*1024) throw new IOException(); output.write(buffer,0,read); } return output.toString("UTF-8");
      }
    }finally{ connection.disconnect(); }
  }

  /**
   * Chooses the endpoint for the selected playlist: a direct portal connection uses its base and
   * switches the local M3U source off; otherwise the playlist is parsed locally and activated.
   * Without a selection the built-in server is used. If the screen changed while parsing, the
   * parsed list is closed and InterruptedIOException ends the login quietly, since its error
   * callback also fails the generation check.
   */
  private String resolveCode(String code, int session) throws Exception {
    JSONObject selected = deviceLink.selected();
    if (selected != null) {
      PortalConnection xtream = PortalConnection.from(selected);
      if (xtream != null) { LocalM3u.activate(null); return xtream.base; }
      LocalM3u parsed = LocalM3u.prepare(this, selected);
      if (session != generation) { parsed.close(); throw new InterruptedIOException(); }
      LocalM3u.activate(parsed); return parsed.base();
    }
    LocalM3u.activate(null);
    return BuildConfig.RIO_SERVER;
  }

  /**
   * Builds an authenticated API URL; action must start with "&", and user and password are
   * URL-encoded so special characters stay inside their query values.
   */
  private String api(String action) { return base + "/player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass) + action; }

  /**
   * Leaves any open portal: clears cached views, the favourites store and all credentials. With a
   * linked playlist list, each entry becomes a button that selects it, clears the catalogue cache
   * and opens it; otherwise the device code is shown large, or a placeholder with a connection
   * hint when the code is empty.
   */
  private void portals() {
    connecting = false;
    catalogViews.clear();
    favoritesStore = null;
    user = ""; pass = ""; base = ""; active = "";
    if (deviceLink.enabled() && deviceLink.playlists() != null && deviceLink.playlists().length() > 0) {
      screen(I18n.t("Mijn lijsten")); scrollBody();
      body.addView(text(I18n.t("Kies de lijst die je wilt openen."), 18));
      JSONArray playlists = deviceLink.playlists();
      for (int index = 0; index < playlists.length(); index++) {
        JSONObject playlist = playlists.optJSONObject(index);
        if (playlist != null) body.addView(button(playlist.optString("name", "RIO"),
          () -> { deviceLink.choose(playlist.optString("id")); catalogCache.clear(); openPortal(deviceLink.portalCode()); }));
      }
      body.addView(button(I18n.t("Vernieuwen"), this::startHome));
      body.addView(text(I18n.t("Apparaatcode")+": "+deviceLink.code(),16));
      return;
    }
    screen(I18n.t("Jouw RIO-apparaat")); scrollBody();
    TextView code = text(deviceLink.code().isEmpty() ? "RIO" : deviceLink.code(), 48);
    code.setTextColor(accent); code.setGravity(Gravity.CENTER); body.addView(code);
    body.addView(text(I18n.t("Geef deze apparaatcode aan je beheerder. Je account wordt automatisch opgehaald."), 18));
    body.addView(text(I18n.t("Je beheerder koppelt jouw M3U-bestand. Je hoeft hier niets in te vullen."), 16));
    if (deviceLink.code().isEmpty()) body.addView(text(I18n.t("Verbinding niet beschikbaar. Controleer internet of neem contact op met je beheerder."), 16));
    body.addView(button(I18n.t("Opnieuw proberen"), this::startHome));
  }

  /**
   * raw is Unix seconds multiplied by 1000 for Date; zero, negative or non-numeric values give an
   * empty string, so no expiry line appears.
   */
  private String expiryText(String raw) { try { long value = Long.parseLong(raw); if(value<=0) return ""; return I18n.t("Geldig t/m ")+new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault()).format(new Date(value*1000)); } catch(Exception ignored){return "";} }

  /**
   * Language comes from the device link, is stored in settings and applied to I18n before any text
   * of the portal screen is built.
   */
  private void applyPortalLanguage(String code) {
    String language = deviceLink.language();
    settings.language(language);
    I18n.use(language);
  }

  /**
   * Needs a stored account and an enabled link, otherwise falls back to portals(); the loading
   * text differs for a direct portal and a locally parsed list. Any exception, such as a stored
   * account without "user" or "pass", also falls back.
   */
  private void openPortal(String code){
    applyPortalLanguage(code);
    try {
      JSONObject account = accounts.read(code);
      if (account == null || !deviceLink.enabled()) { portals(); return; }
      screen(deviceLink.portalName()); body.addView(text(I18n.t(PortalConnection.from(deviceLink.selected()) == null ? "Lijst laden op dit apparaat…" : "Verbinden met portal…"), 18));
      connect(code, account.getString("user"), account.getString("pass"));
    } catch (Exception error) { portals(); }
  }

  private void login(String code) { portals(); }

  /**
   * Credentials from a direct portal connection in the selected playlist take precedence over the
   * stored account.
   */
  private void connect(final String code,final String user,final String password){
    PortalConnection xtream = PortalConnection.from(deviceLink.selected());
    connectResolved(code, xtream == null ? user : xtream.user, xtream == null ? password : xtream.password);
  }

  /**
   * Resolves the endpoint, calls player_api.php with the credentials and requires auth 1 and
   * status "Active". Only then, on the UI thread, are the account saved, session fields and time
   * zone set, guide caches cleared and home shown. A failed save still logs in but warns that the
   * next start needs a new login. Errors show a mapped message with retry and device-code buttons.
   */
  private void connectResolved(final String code,final String user,final String password){
    connecting=true; catalogViews.clear(); int session=generation; ProgressBar progress=new ProgressBar(this); body.addView(progress);
    io.execute(() -> {
      try {
        String endpoint = resolveCode(code, session);
        JSONObject root = new JSONObject(get(endpoint + "/player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(password))); JSONObject info = root.getJSONObject("user_info");
        // A missing server_info gives "UTC"; an unknown zone id makes TimeZone.getTimeZone return
        // GMT.
        String portalTimeZone = root.optJSONObject("server_info") == null ? "UTC"
            : root.optJSONObject("server_info").optString("timezone", "UTC");
        // Wrong credentials and inactive subscriptions share the PORTAL_AUTH message so
        // connectionError reports both as refused access.
        if (info.optInt("auth") != 1 || !"Active".equalsIgnoreCase(info.optString("status"))) throw new IOException("PORTAL_AUTH");
        String expires = info.optString("exp_date", "");
        runOnUiThread(() -> { if (isDestroyed() || session != generation) return;
          connecting=false;
          boolean saved = true;
          try { accounts.save(code,user,password,expires); } catch (Exception ignored) { saved = false; }
          favoritesStore = null;
          this.user = user; this.pass=password; base=endpoint; active=code; expiry=expires;
          serverZone = TimeZone.getTimeZone(portalTimeZone); if (saved) settings.portal(code);
          guideCache.clear(); guideTimes.clear(); home();
          if (!saved) notice(I18n.t("Je bent ingelogd, maar opslaan op dit apparaat is niet gelukt. Bij de volgende start moet je opnieuw inloggen."));
        });
      } catch (Exception error) {
        runOnUiThread(() -> { if (isDestroyed() || session != generation) return; connecting=false; body.removeView(progress); body.addView(text(connectionError(error),17));
          body.addView(button(I18n.t("Opnieuw proberen"),()->openPortal(code)));
          body.addView(button(I18n.t("Apparaatcode"),this::portals)); });
      }
    });
  }

  /**
   * Checks run in order: unknown host, timeout, refused access (PORTAL_AUTH, HTTP 401, HTTP 403),
   * TLS failure, invalid JSON, then any other "HTTP nnn", which returns the server-error text with
   * the status appended, e.g. "HTTP 500". The 401 and 403 cases must stay ahead of that generic
   * pattern.
   */
  private String connectionError(Exception error) { String message=error.getMessage(); String text; if(error instanceof UnknownHostException) text="Het portaladres is niet bereikbaar. Controleer het adres in het beheerpaneel."; else if(error instanceof SocketTimeoutException) text="De portal reageert niet op tijd. Probeer opnieuw."; else if("PORTAL_AUTH".equals(message)||"HTTP 401".equals(message)||"HTTP 403".equals(message)) text="De portal weigert toegang. Controleer gebruikersnaam, wachtwoord en abonnement in het beheerpaneel."; else if(error instanceof SSLException) text="De beveiligde verbinding met de portal is mislukt. Controleer het portaladres."; else if(error instanceof JSONException) text="De portal geeft geen geldig antwoord. Controleer of het adres een Xtream-portal is."; else if(message!=null&&message.matches("HTTP [0-9]{3}")) return I18n.t("De portal geeft een serverfout: ")+message; else text="Laden niet gelukt. Controleer de portalgegevens in het beheerpaneel en probeer opnieuw."; return I18n.t(text); }

  /**
   * Drops the kept series browser so the series list is rebuilt instead of restored.
   */
  private void openSeriesCatalog() { catalogViews.remove("series"); catalog("series"); }

  /**
   * Clearing runs only after confirmation; accounts, favourites and positions are not touched by
   * clearCache.
   */
  private void clearCacheDialog() { new RIODialogs.Builder(this).setTitle(I18n.t("Cache legen?")).setMessage(I18n.t("Afbeeldingen en tijdelijke lijsten worden opnieuw geladen. Accounts, favorieten en kijkposities blijven bewaard.")).setPositiveButton(I18n.t("Legen"),(d,w)->{ clearCache(); notice(I18n.t("Cache geleegd.")); }).setNegativeButton(I18n.t("Annuleren"),null).show(); }

  /**
   * Builds the welcome screen on a fresh screen(), then restyles the header that screen() created.
   * The cache button goes into the header before the clock on TV, or into its own row on touch
   * devices. Six round tiles in two rows of three open live TV, films, series, playlists or device
   * code, settings and catch-up; on TV the first tile takes focus.
   */
  private void home(){
    applyPortalLanguage(active);
    screen(portalName(active)+I18n.t(" · welkom"));
    PackageManager packages=getPackageManager();
    final boolean tv=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION||packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)||!packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    if(tv){
      root.setBackgroundColor(Color.BLACK);
      LinearLayout header=(LinearLayout)root.getChildAt(0);
      ((TextView)header.getChildAt(0)).setTextColor(0xFFFF2385);
      ((TextView)header.getChildAt(1)).setTextSize(24);
      ((TextView)header.getChildAt(2)).setTextSize(26);
    }
    // Relies on the header order from screen(): child 0 is the logo, 1 the title, 2 the clock.
    LinearLayout header=(LinearLayout)root.getChildAt(0);((TextView)header.getChildAt(0)).setTextColor(0xFFFF2385);TextView title=(TextView)header.getChildAt(1);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);
    if(!tv){title.setTextSize(16);header.getChildAt(2).setVisibility(View.GONE);}
    Button clear=button(I18n.t("Cache legen"),this::clearCacheDialog);clear.setMinWidth(0);clear.setMinimumWidth(0);
    clear.setTextSize(tv?18:13);clear.setMaxLines(2);clear.setPadding(dp(8),dp(6),dp(8),dp(6));clear.setCompoundDrawables(new HomeSymbol(7,dp(tv?22:18)),null,null,null);clear.setCompoundDrawablePadding(dp(6));
    if(tv){LinearLayout.LayoutParams clearParams=new LinearLayout.LayoutParams(dp(170),dp(54));clearParams.setMargins(dp(8),0,0,0);header.addView(clear,2,clearParams);}
    else{LinearLayout actionRow=new LinearLayout(this);actionRow.addView(clear,new LinearLayout.LayoutParams(0,dp(54),1));root.addView(actionRow);}
    scrollBody();if(tv){body.setPadding(dp(12),dp(20),dp(12),dp(12));}TextView status=text(expiryText(expiry),tv?18:15);if(tv)status.setTextColor(0xFFE9F2ED);body.addView(status);
    // labels and actions are parallel arrays; the same index picks a tile's text and its action.
    String[] labels={"TV",I18n.t("Films"),I18n.t("Series"),I18n.t(deviceLink.playlists()==null?"Apparaatcode":"Playlist"),I18n.t("Instellingen"),"Catch-up"};
    Runnable[] actions={()->catalog("live"),()->catalog("vod"),this::openSeriesCatalog,this::portals,this::settingsScreen,this::catchupScreen};
    Button firstTile=null;
    // The index is r*3+c, so r=1, c=2 gives 5, catch-up. Symbols follow the index except that 3
    // and 5 are swapped.
    for(int r=0;r<2;r++){boolean first=r==0;LinearLayout gridRow=new LinearLayout(this);gridRow.setOrientation(LinearLayout.HORIZONTAL);gridRow.setGravity(Gravity.CENTER);for(int c=0;c<3;c++){int i=r*3+c;LinearLayout cell=column();cell.setGravity(Gravity.CENTER_HORIZONTAL);CircleHomeButton option=new CircleHomeButton(this,first,tv);option.setText(labels[i]);option.setContentDescription(labels[i]);option.setOnClickListener(ignored->actions[i].run());if(i==0)firstTile=option;option.setTypeface(null,Typeface.BOLD);option.setTextSize(tv?25:18);option.setGravity(Gravity.CENTER);option.setMaxLines(1);option.setPadding(dp(10),dp(10),dp(10),dp(10));option.symbol(i==3?5:i==5?3:i);
      if(i==0&&!tv)option.setSelected(true);
      // When any tile gains focus, every tile in every row loses its selected state, which removes
      // the initial selection of the first tile on touch devices.
      option.setOnFocusChangeListener((v,hasFocus)->{if(hasFocus)for(int rr=0;rr<body.getChildCount();rr++){View rowView=body.getChildAt(rr);if(!(rowView instanceof LinearLayout))continue;LinearLayout rowLayout=(LinearLayout)rowView;for(int cc=0;cc<rowLayout.getChildCount();cc++){View cellView=rowLayout.getChildAt(cc);if(cellView instanceof LinearLayout){LinearLayout cellLayout=(LinearLayout)cellView;for(int k=0;k<cellLayout.getChildCount();k++)cellLayout.getChildAt(k).setSelected(false);}}}});
      cell.addView(option,new LinearLayout.LayoutParams(-1,-2));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMargins(dp(6),dp(first?16:20),dp(6),dp(8));gridRow.addView(cell,params);}
      body.addView(gridRow,new LinearLayout.LayoutParams(-1,-2));}
    // setFocusableInTouchMode lets requestFocus succeed even when the device is in touch mode.
    if(tv&&firstTile!=null){firstTile.setFocusableInTouchMode(true);firstTile.requestFocus();} backAction=null;}

  /**
   * Building settings can fail on some devices; runtime and linkage errors are caught and replaced
   * by a diagnostic screen instead of crashing the activity.
   */
  private void settingsScreen() {
    try {
      settingsContent();
    } catch (RuntimeException | LinkageError error) {
      settingsFailure(error);
    }
  }

  /**
   * Logs the error and shows the exception class plus the first stack frame in the app package, as
   * "method:line", together with app and Android versions. The fallback is set directly without
   * screen(), so players and counters are left as they were, and back returns home.
   */
  private void settingsFailure(Throwable error) {
    Log.e("VeloSettings", "Opening settings failed", error);
    String label = error.getClass().getSimpleName();
    for (StackTraceElement element : error.getStackTrace()) {
      if (element.getClassName().startsWith("app.rio.player")) {
        label += " · " + element.getMethodName() + ":" + element.getLineNumber();
        break;
      }
    }
    LinearLayout fallback = new LinearLayout(this);
    fallback.setOrientation(LinearLayout.VERTICAL);
    fallback.setPadding(dp(24), dp(24), dp(24), dp(24));
    fallback.setBackgroundColor(Color.BLACK);
    TextView message = new TextView(this);
    message.setText(I18n.t("Instellingen konden niet worden geopend. Stuur een foto van deze melding.") + "\nRIO " + BuildConfig.VERSION_NAME + " · Android " + Build.VERSION.RELEASE + "\n" + label);
    message.setTextColor(Color.WHITE);
    message.setTextSize(18);
    fallback.addView(message);
    Button update = new Button(this);
    update.setText(I18n.t("App bijwerken"));
    update.setOnClickListener(view -> updater.check());
    fallback.addView(update);
    Button back = new Button(this);
    back.setText(I18n.t("‹  Welkom"));
    back.setOnClickListener(view -> home());
    fallback.addView(back);
    setContentView(fallback);
    backAction = this::home;
  }

  /**
   * Each choice dialog saves the new value, dismisses itself and rebuilds the screen through
   * settingsScreen so the button labels show the new value.
   */
  private void settingsContent() {
    screen(I18n.t("Instellingen"),true); scrollBody(); backAction=this::home;
    body.addView(button(I18n.t("Standaardspeler: ")+(settings.vlc()?"VLC":I18n.t("RIO-speler (Hardware/Software)")),()->new RIODialogs.Builder(this).setTitle(I18n.t("Standaardspeler")).setSingleChoiceItems(new String[]{I18n.t("RIO-speler (Hardware/Software)"),"VLC"},settings.vlc()?1:0,(dialog,selected)->{settings.vlc(selected==1);dialog.dismiss();settingsScreen();}).setNegativeButton(I18n.t("Annuleren"),null).show()));
    String[] decoderValues={"auto","hardware","software"};
    String[] decoderLabels={I18n.t("Automatisch (Hardware/Software)"),I18n.t("Alleen hardware"),I18n.t("Alleen software")};
    // Maps the stored decoder to the choice index: "hardware" gives 1, "software" 2, and anything
    // else, including "auto", 0.
    int decoder="hardware".equals(settings.decoder())?1:"software".equals(settings.decoder())?2:0;
    body.addView(button(I18n.t("Videodecoder: ")+decoderLabels[decoder],
      ()->new RIODialogs.Builder(this).setTitle(I18n.t("Videodecoder"))
        .setSingleChoiceItems(decoderLabels,decoder,(dialog,selected)->{
          settings.decoder(decoderValues[selected]);dialog.dismiss();settingsScreen();})
        .setNegativeButton(I18n.t("Annuleren"),null).show()));
    body.addView(text(I18n.t("Automatisch gebruikt eerst hardware en probeert een andere decoder als het starten mislukt. Software hangt af van je toestel en kan trager zijn. Geldt voor de RIO-speler."),14));
    body.addView(button(I18n.t("Cache legen"),this::clearCacheDialog));
    body.addView(text(I18n.t("Taal: ")+(settings.language().equals("it")?"Italiano":"Nederlands"),16));
    body.addView(text("RIO "+BuildConfig.VERSION_NAME,14));
    // Reads the license notice from assets into memory and shows it; if the asset cannot be read,
    // a one-line summary is shown instead.
    body.addView(button("Open-source audio",()->{try{InputStream input=getAssets().open("audio-licenses/NOTICE.txt");ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int count;(count=input.read(buffer))!=-1;)output.write(buffer,0,count);input.close();new RIODialogs.Builder(this).setTitle("Open-source audio").setMessage(new String(output.toByteArray(),StandardCharsets.UTF_8)).setPositiveButton("OK",null).show();}catch(IOException error){notice("FFmpeg LGPL 2.1+ / Media3 Apache 2.0");}}));
    body.addView(button(I18n.t("‹  Welkom"),this::home));
  }

  /**
   * Clears every cache layer: the local M3U data, pending and in-memory artwork, catalogue
   * results, guides, kept browsers and the files in the cache directory.
   */
  private void clearCache(){
    LocalM3u.invalidate(this);
    resetArtworkRequests();
    catalogCache.clear();
    art.evictAll();
    guideCache.clear();
    guideTimes.clear();
    catalogViews.clear();
    clearCacheFiles(getCacheDir());
  }

  /**
   * Deletes recursively; a directory is emptied before its own delete because File.delete fails on
   * non-empty directories. Entries whose canonical path falls outside the cache directory, such as
   * links pointing elsewhere, are skipped, and an IOException skips only that entry.
   */
  private void clearCacheFiles(File directory){
    File[] files=directory.listFiles();
    if(files==null)return;
    for(File file:files){
      try{
        if(!file.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath()+File.separator))continue;
        if(file.isDirectory())clearCacheFiles(file);file.delete();
      }catch(IOException ignored){}
    }
  }

  /**
   * Any category other than "live" and "vod" is titled as series.
   */
  private String sectionName(final String category){return I18n.t(category.equals("live")?"Live tv & gids":category.equals("vod")?"Films":"Series");}

  /**
   * "live" goes to its own screen. For films and series, screen() resets state and then root is
   * emptied so the browser fills the whole window. A kept browser is detached from its old parent,
   * re-added, refreshed and scrolled back; otherwise a new one is built and its categories come
   * from catalogCache or from catalogueIo, with an empty list and a notice on failure.
   */
  private void catalog(final String category) {
    if (category.equals("live")) { liveScreen(); return; }
    screen(sectionName(category)); root.removeAllViews(); backAction=this::home;
    PosterBrowserView cached = catalogViews.get(category);
    if (cached != null) {
      if (cached.getParent() != null) ((ViewGroup) cached.getParent()).removeView(cached);
      posterBrowser = cached;
      root.addView(cached, new LinearLayout.LayoutParams(-1, -1));
      cached.refreshFavorites();
      cached.restorePosition();
      return;
    }
    posterBrowser = new PosterBrowserView(this, sectionName(category),
      new PosterBrowserView.Actions() {
        @Override public void back() { home(); }
        @Override public void category(String id) { loadPosters(category, id); }
        @Override public void image(ImageView view, String url) { loadImage(view, url); }
        @Override public void title(JSONObject movie) {
          // Opening a title keeps this browser and its position so catalog() can restore both
          // after the detail screen.
          posterBrowser.rememberPosition();
          catalogViews.put(category, posterBrowser);
          if (category.equals("series")) series(movie); else movie(movie);
        }
        @Override public void favorite(JSONObject movie) {
          favoriteToggle(category, movie);
        }
        @Override public boolean isFavorite(JSONObject movie) {
          return favorites().has(category, movie);
        }
      });
    posterBrowser.enableFavorites();
    root.addView(posterBrowser, new LinearLayout.LayoutParams(-1, -1));
    // The captured session and view make a late category result land only in this browser and only
    // while it is current.
    int session = generation; PosterBrowserView view = posterBrowser;
    String url = api("&action=get_" + category + "_categories");
    JSONArray cachedCategories = catalogCache.get(url);
    if (cachedCategories != null) { view.setCategories(cachedCategories); return; }
    CatalogLoader.Request request = categoryFetch = new CatalogLoader.Request();
    catalogueIo.execute(() -> {
      try { JSONArray value = request.load(url, null);
        runOnUiThread(() -> { if (session == generation && !isDestroyed()) { catalogCache.put(url, value); view.setCategories(value); } });
      } catch (Exception ignored) { runOnUiThread(() -> { if (session == generation && !isDestroyed()) { view.setCategories(new JSONArray()); notice(I18n.t("Categorieën konden niet worden geladen. Alle titels wordt geprobeerd.")); } }); }
    });
  }

  /**
   * Cancels the previous poster load and its artwork before starting, and takes a new ticket so an
   * older response cannot overwrite the newer category. The favourites category is answered
   * locally; otherwise partial results are shown as they arrive and the full array is cached by
   * URL.
   */
  private void loadPosters(String category, String id) {
    if (posterFetch != null) posterFetch.cancel(); if (posterRequest != null) posterRequest.cancel(true); resetArtworkRequests(); int ticket = ++loadTicket, session = generation; PosterBrowserView view = posterBrowser; view.loading();
    if (Favorites.CATEGORY.equals(id)) { view.setTitles(favorites().list(category)); return; }
    String action = category.equals("series") ? "get_series" : "get_vod_streams";
    // An empty id means all titles, so no category_id parameter is added.
    String url = api("&action=" + action + (id.isEmpty() ? "" : "&category_id=" + Uri.encode(id)));
    JSONArray cached = catalogCache.get(url); if (cached != null) { view.setTitles(cached); return; }
    CatalogLoader.Request request = new CatalogLoader.Request(); posterFetch = request;
    Future<?> submitted = catalogueIo.submit(() -> {
      try { JSONArray value = request.load(url, partial -> runOnUiThread(() -> { if (ticket == loadTicket && session == generation && !isDestroyed()) view.setPartialTitles(partial);})); runOnUiThread(() -> { if (ticket == loadTicket && session == generation && !isDestroyed()) { catalogCache.put(url, value); view.setTitles(value); } }); }
      catch (Exception ignored) { runOnUiThread(() -> { if (ticket == loadTicket && session == generation && !isDestroyed()) view.failed(); }); }
    });
    posterRequest = submitted;
  }

  /**
   * Loads all live streams and keeps only channels Catchup accepts. The filter rewrites visible in
   * place because the adapter holds that same list; a click opens the programme list of the chosen
   * channel.
   */
  private void catchupScreen() {
    screen("Catch-up", true);
    backAction = this::home;
    body.addView(text(I18n.t("Kies een zender om eerdere programma’s te bekijken."), 16));
    task(() -> new JSONArray(get(api("&action=get_live_streams"))), value -> {
      ArrayList<JSONObject> channels = new ArrayList<>();
      for (JSONObject channel : objects((JSONArray) value)) if (Catchup.supported(channel)) channels.add(channel);
      if (channels.isEmpty()) { body.addView(text(I18n.t("Deze server biedt geen zenders met catch-up aan."), 16)); return; }
      EditText filter = searchBox(body); ListView list = new ListView(this);
      body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
      ArrayList<JSONObject> visible = new ArrayList<>(channels);
      LabelAdapter adapter = new LabelAdapter(visible, "name"); list.setAdapter(adapter);
      // Case-insensitive substring match on the name; an empty filter shows every channel.
      watch(filter, () -> { visible.clear(); String needle = filter.getText().toString().toLowerCase(Locale.ROOT); for(JSONObject channel : channels) if(channel.optString("name").toLowerCase(Locale.ROOT).contains(needle)) visible.add(channel); adapter.notifyDataSetChanged(); });
      list.setOnItemClickListener((parent, selected, index, id) -> catchupPrograms(visible.get(index)));
    });
  }

  /**
   * Fetches the channel's full guide, keeps programmes still available for catch-up at the current
   * time, and lists them newest first with a "dd-MM HH:mm · title" label. A click builds the
   * archive URL, from the local M3U source with start and duration or through Catchup.url, then
   * asks whether to resume.
   */
  private void catchupPrograms(JSONObject channel) {
    screen("Catch-up · " + channel.optString("name"), true); backAction = this::catchupScreen;
    body.addView(button("‹  Catch-up", this::catchupScreen));
    task(() -> new JSONObject(get(api("&action=get_simple_data_table&stream_id=" + Uri.encode(channel.optString("stream_id"))))), value -> {
      JSONArray epg = ((JSONObject) value).optJSONArray("epg_listings");
      ArrayList<JSONObject> items = new ArrayList<>();
      long now = System.currentTimeMillis() / 1000;
      if (epg != null) for (JSONObject item : objects(epg)) if (Catchup.available(channel, item, now, serverZone)) items.add(item);
      // Compares b to a, so a programme starting at 20:00 is listed before one at 18:00.
      items.sort((a,b) -> Long.compare(Catchup.time(b, false, serverZone), Catchup.time(a, false, serverZone)));
      if (items.isEmpty()) { body.addView(text(I18n.t("Geen terugkijkprogramma’s beschikbaar in de gids van deze zender."), 16)); return; }
      SimpleDateFormat format = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
      for (JSONObject item : items) item.put("_catchupTitle", format.format(new Date(Catchup.time(item, false, serverZone) * 1000)) + " · " + decode(item.optString("title")));
      ListView list = new ListView(this); list.setAdapter(new LabelAdapter(items, "_catchupTitle"));
      body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
      list.setOnItemClickListener((parent, selected, index, id) -> {
        JSONObject item = items.get(index);
        try {
          // The local archive receives the start time and the length, end minus start; a programme
          // from 1200 to 3000 seconds gives 1800.
          archiveUrl = LocalM3u.handles(base + "/")
              ? LocalM3u.current.archive(channel, Catchup.time(item, false, serverZone),
                  Catchup.time(item, true, serverZone) - Catchup.time(item, false, serverZone))
              : Catchup.url(base, user, pass, channel, item, System.currentTimeMillis() / 1000, serverZone);
          archiveId = String.valueOf(Catchup.time(item, false, serverZone));
          choosePlayback("catchup", channel.optString("stream_id"), "ts", decode(item.optString("title")), () -> catchupPrograms(channel));
        } catch (Exception error) { notice(I18n.t("Dit programma valt buiten de terugkijkperiode.")); }
      });
    });
  }

  /**
   * The live browser replaces the whole root with slimmer padding and reopens the last category
   * and channel stored in BrowseMemory; categories load on io, and a failure gives an empty
   * category list and a notice.
   */
  private void liveScreen() {
    screen(I18n.t("Livezenders")); root.removeAllViews(); root.setPadding(dp(16), dp(8), dp(16), dp(8)); backAction = this::home;
    liveBrowser = new LiveBrowserView(this, new LiveBrowserView.Actions() {
      @Override public void category(String id) { loadLiveCategory(id); }
      @Override public void channel(JSONObject channel) { showLiveChannel(channel); }
      @Override public void fullscreen() { enterFullscreen(); }
      @Override public void image(ImageView view, String url) { loadImage(view, url); }
      @Override public void favorite(JSONObject channel) {
        favoriteToggle("live", channel);
      }
      @Override public boolean isFavorite(JSONObject channel) {
        return favorites().has("live", channel);
      }
    });
    liveBrowser.enableFavorites();
    liveBrowser.restoreLast(browseMemory().get("live.category"),
      browseMemory().get("live.channel"));
    root.addView(liveBrowser, new LinearLayout.LayoutParams(-1, -1));
    int session = generation; LiveBrowserView view = liveBrowser;
    String url = api("&action=get_live_categories");
    io.execute(() -> { try { JSONArray value = new JSONArray(get(url));
        runOnUiThread(() -> { if (session == generation && !isDestroyed()) view.setCategories(value); });
      } catch (Exception ignored) { runOnUiThread(() -> { if (session == generation && !isDestroyed()) { view.setCategories(new JSONArray()); notice(I18n.t("Categorieën konden niet worden geladen. Alle zenders wordt geprobeerd.")); } }); } });
  }

  /**
   * A new ticket per request means only the last selected category fills the list; the favourites
   * category is served from the local store.
   */
  private void loadLiveCategory(final String id) {
    int ticket = ++loadTicket, session = generation; LiveBrowserView view = liveBrowser; view.loading();
    if (Favorites.CATEGORY.equals(id)) { view.setChannels(favorites().list("live")); return; }
    String url = api("&action=get_live_streams" + (id.isEmpty() ? "" : "&category_id=" + Uri.encode(id)));
    io.execute(() -> {
      try {
        JSONArray value = new JSONArray(get(url));
        runOnUiThread(() -> { if (ticket == loadTicket && session == generation && !isDestroyed()) view.setChannels(value); });
      } catch (Exception ignored) { runOnUiThread(() -> { if (ticket == loadTicket && session == generation && !isDestroyed()) view.failed(); }); }
    });
  }


  /**
   * Remembers category and channel, then starts the channel. When live video is already fullscreen
   * (no VOD view), the fullscreen PlayerView is captured before release() clears it and is reused,
   * so zapping stays fullscreen. A guide younger than 60 seconds is reused, otherwise a 12-entry
   * short guide is fetched.
   */
  private void showLiveChannel(JSONObject channel) {
    browseMemory().put("live.category", liveBrowser.categoryId());
    browseMemory().put("live.channel", channel.optString("stream_id"));
    boolean retainExistingPlayer = fullscreen && vodView == null;
    PlayerView existingPlayer = retainExistingPlayer ? playerView : null;
    release();
    fullscreen = retainExistingPlayer; int ticket = ++guideTicket, session = generation; LiveBrowserView view = liveBrowser; String id=channel.optString("stream_id");
    view.guide.setText(I18n.t("Programmagids laden…")); startPlayer(retainExistingPlayer ? existingPlayer : view.video, "live", id, channel.optString("container_extension", "ts"));
    JSONArray cached = guideCache.get(id); Long time = guideTimes.get(id);
    // A missing store time counts as 0, which makes the entry look very old; one stored 45 seconds
    // ago is reused, one stored 61 seconds ago is fetched again.
    if(cached != null && System.currentTimeMillis() - (time == null ? 0 : time) < 60_000){view.guide.setText(compactGuide(cached));return;}
    String url=api("&action=get_short_epg&stream_id=" + Uri.encode(id) + "&limit=12");
    io.execute(() -> { try { JSONArray epg = new JSONObject(get(url)).optJSONArray("epg_listings"); if(epg==null)epg=new JSONArray();
        JSONArray guide=epg;
        runOnUiThread(() -> { if (session == generation && ticket == guideTicket && !isDestroyed()) { guideCache.put(id, guide); guideTimes.put(id, System.currentTimeMillis()); view.guide.setText(compactGuide(guide)); } }); }
      catch (Exception error) { runOnUiThread(() -> { if (session == generation && ticket == guideTicket && !isDestroyed()) view.guide.setText(I18n.t("Geen programmagids beschikbaar voor deze zender.")); }); } });
  }

  /**
   * One line per entry as "HH:mm   title"; trim removes the last newline, and an empty array gives
   * the no-guide text.
   */
  private String compactGuide(JSONArray epg) {
    if (epg.length() == 0) return I18n.t("Geen programmagids beschikbaar voor deze zender.");
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < epg.length(); index++) {
      JSONObject item = epg.optJSONObject(index);
      if (item != null) {
        builder.append(epgTime(item)).append("   ").append(decode(item.optString("title", I18n.t("Programma")))).append('\n');
      }
    }
    return builder.toString().trim();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // The live browser recalculates its layout for the new size instead of the activity rebuilding
    // the screen.
    if (liveBrowser != null) liveBrowser.reflow();
  }

  /**
   * Builds a category picker next to or above a content pane: on wide screens a list of 205 dp
   * with the first, "all categories" entry loaded at once, otherwise a spinner. The prepended
   * entry has an empty id, which loadCategory treats as no filter.
   */
  private void catalogLayout(String category, JSONArray categories) throws Exception {
    LinearLayout layout=new LinearLayout(this);layout.setOrientation(wide()?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);body.addView(layout,new LinearLayout.LayoutParams(-1,0,1));
    LinearLayout categoryPane=column(),movies=column();layout.addView(categoryPane,new LinearLayout.LayoutParams(wide()?dp(205):-1,wide()?-1:-2));layout.addView(movies,new LinearLayout.LayoutParams(wide()?0:-1,wide()?-1:0,1));
    ArrayList<JSONObject> all=new ArrayList<>();all.add(new JSONObject().put("category_id","").put("category_name",I18n.t("Alle categorieën")));for(int i=0;i<categories.length();i++){JSONObject item=categories.optJSONObject(i);if(item!=null)all.add(item);}
    if(wide()){ListView categoryList=new ListView(this);categoryList.setAdapter(new LabelAdapter(all,"category_name"));categoryPane.addView(categoryList,new LinearLayout.LayoutParams(-1,0,1));categoryList.setOnItemClickListener((p,v,position,id)->loadCategory(category,all.get(position).optString("category_id"),movies));loadCategory(category,"",movies);}
    else{Spinner spinner=new Spinner(this);ArrayList<String> labels=new ArrayList<>();for(JSONObject item:all)labels.add(item.optString("category_name"));spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));categoryPane.addView(spinner);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int position,long id){loadCategory(category,all.get(position).optString("category_id"),movies);}public void onNothingSelected(AdapterView<?> p){}});}
  }

  /**
   * Stops any preview, takes new load and guide tickets and shows a spinner. Live results become a
   * channel list and other categories a poster grid; a failure offers a reload of the same
   * category and id.
   */
  private void loadCategory(String category,String id,LinearLayout container) {
    release(); int ticket=++loadTicket, session=generation; guideTicket++; container.removeAllViews();container.addView(new ProgressBar(this));
    String action=category.equals("series")?"get_series":"get_"+category+"_streams"; String url=api("&action="+action+(id.isEmpty()?"":"&category_id="+Uri.encode(id)));
    io.execute(()->{try{JSONArray value=new JSONArray(get(url));runOnUiThread(()->{if(isDestroyed()||ticket!=loadTicket||session!=generation)return;container.removeAllViews();if(category.equals("live"))liveList(value,container);else posters(value,container,item->{if(category.equals("series"))series(item);else movie(item);});});}catch(Exception ignored){runOnUiThread(()->{if(isDestroyed()||ticket!=loadTicket||session!=generation)return;container.removeAllViews();container.addView(text(I18n.t("Inhoud niet beschikbaar."),16));container.addView(button(I18n.t("Opnieuw laden"),()->loadCategory(category,id,container)));});}});
  }

  /**
   * Non-object entries of the array are skipped, so indexes in the output do not match the input
   * when such entries exist.
   */
  private ArrayList<JSONObject> objects(JSONArray array){ArrayList<JSONObject> output=new ArrayList<>();for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item!=null)output.add(item);}return output;}
  /**
   * Adds a single-line search field of 48 dp to parent, with a framed background in TV menu mode.
   */
  private EditText searchBox(LinearLayout parent){EditText search=new EditText(this);search.setSingleLine(true);search.setHint(I18n.t("Zoeken op titel…"));search.setTextColor(Color.WHITE);search.setHintTextColor(muted);search.setTextSize(menuTv?18:16);if(menuTv){GradientDrawable background=shape(0x5510221E);background.setStroke(dp(2),0xFF567068);search.setBackground(background);search.setPadding(dp(16),0,dp(16),0);}parent.addView(search,new LinearLayout.LayoutParams(-1,dp(48)));return search;}
  /**
   * The action runs on every text change, before the edit is finished.
   */
  private void watch(EditText field,Runnable action){field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence t,int a,int c,int d){}public void onTextChanged(CharSequence t,int a,int b,int c){action.run();}public void afterTextChanged(Editable t){}});}

  /**
   * Auto-fitting grid of posters with a search field; the filter rebuilds visible by
   * case-insensitive name match and shows the empty text when nothing matches. Running the filter
   * once at the end sets the initial empty-text visibility.
   */
  private void posters(JSONArray array, LinearLayout container, Pick action) {
    EditText search=searchBox(container);GridView grid=new GridView(this);grid.setNumColumns(GridView.AUTO_FIT);grid.setColumnWidth(dp(wide()?135:125));grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setHorizontalSpacing(dp(10));grid.setVerticalSpacing(dp(10));container.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
    ArrayList<JSONObject> all=objects(array),visible=new ArrayList<>(all);BaseAdapter adapter=new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int position){return visible.get(position);}public long getItemId(int position){return position;}public View getView(int position,View reused,ViewGroup parent){JSONObject item=visible.get(position);LinearLayout cell=column();cell.setPadding(dp(4),dp(4),dp(4),dp(4));cell.setBackground(focusBackground());ImageView image=new ImageView(MainActivity.this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setContentDescription(item.optString("name"));cell.addView(image,new LinearLayout.LayoutParams(-1,dp(wide()?190:185)));loadImage(image,item.optString("cover",item.optString("stream_icon")));TextView label=text(item.optString("name"),14);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);cell.addView(label,new LinearLayout.LayoutParams(-1,dp(52)));return cell;}};grid.setAdapter(adapter);grid.setOnItemClickListener((parent,view,position,id)->action.accept(visible.get(position)));TextView empty=text(I18n.t("Geen titels gevonden."),16);container.addView(empty);Runnable filter=()->{visible.clear();String needle=search.getText().toString().toLowerCase(Locale.ROOT);for(JSONObject item:all)if(item.optString("name").toLowerCase(Locale.ROOT).contains(needle))visible.add(item);adapter.notifyDataSetChanged();empty.setVisibility(visible.isEmpty()?View.VISIBLE:View.GONE);};watch(search,filter);filter.run();
  }

  /**
   * Resolves relative artwork paths against the portal base, shows a placeholder and tags the view
   * with the final URL; the tag later tells whether the view still wants this image. Empty and
   * "null" values stop at the placeholder, and a memory-cache hit is shown at once.
   */
  private void loadImage(final ImageView view,String raw){
    String value=ArtworkFiles.normalize(raw);
    if(!value.isEmpty()&&!value.equals("null")&&!base.isEmpty()){try{value=new URL(new URL(base+"/"),value).toString();}catch(Exception ignored){}}
    view.setImageResource(android.R.drawable.ic_menu_gallery);view.setBackgroundColor(Color.rgb(30,48,63));view.setTag(value);
    if(value.isEmpty()||value.equals("null"))return;
    Bitmap cached=art.get(value);if(cached!=null){view.setImageBitmap(cached);return;}
    List<WeakReference<ImageView>> waiting;
    // One download per URL; later views for the same URL wait on the first request.
    synchronized(pendingArt){List<WeakReference<ImageView>> existing=pendingArt.get(value);if(existing!=null){existing.add(new WeakReference<>(view));return;}waiting=new ArrayList<>();waiting.add(new WeakReference<>(view));pendingArt.put(value,waiting);}
    // The epoch captured here lets the worker and the final UI step notice a reset that happened
    // after submission.
    int epoch=artworkEpoch; final String cacheKey=value;
    images.execute(()->{
      Bitmap bitmap=null;
      try{
        // Two attempts; only an I/O failure is retried.
        for(int attempt=0;attempt<2;attempt++){
          // Stops before a retry when the pool is shutting down or artwork requests were reset.
          if(Thread.currentThread().isInterrupted()||epoch!=artworkEpoch)break;
          try{
            byte[] data=ArtworkFiles.load(getCacheDir(),cacheKey);
            // A bounds-only decode reads the size without allocating pixels.
            BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);
            // Doubles the sample size until the image fits 500x750: a 2000x3000 image gives 2
            // (1000x1500) and then 4 (500x750), where the loop stops. Undecodable data has zero
            // size and leaves bitmap null.
            if(options.outWidth>0&&options.outHeight>0){options.inSampleSize=1;while(options.outWidth/options.inSampleSize>500||options.outHeight/options.inSampleSize>750)options.inSampleSize*=2;options.inJustDecodeBounds=false;bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options);}
            break;
          }catch(IOException error){if(attempt==0)Thread.sleep(250);}
        }
      }catch(Exception ignored){
        // the waiting views keep their placeholder
      }finally{
        // Copied to an effectively final local so the UI lambda can read it.
        Bitmap result=bitmap;
        // Proceeds only if its own list is still registered: after a reset, or when a newer
        // request for the same URL owns the entry, it returns. A failed load removes the entry so
        // a later request retries. The bitmap is cached and set only on views whose tag still
        // matches.
        runOnUiThread(()->{synchronized(pendingArt){if(pendingArt.get(cacheKey)!=waiting)return;pendingArt.remove(cacheKey);}if(result==null||epoch!=artworkEpoch)return;art.put(cacheKey,result);for(WeakReference<ImageView> reference:waiting){ImageView waitingView=reference.get();if(waitingView!=null&&cacheKey.equals(waitingView.getTag()))waitingView.setImageBitmap(result);}});
      }
    });
  }

  /**
   * Channel list with a preview pane: on wide screens side by side with weights 1 and 1.2,
   * otherwise a 235 dp preview above the list. Clicking a row previews the channel; the search
   * field filters rows by name.
   */
  private void liveList(JSONArray array, LinearLayout container) {
    LinearLayout split=new LinearLayout(this);split.setOrientation(wide()?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);container.addView(split,new LinearLayout.LayoutParams(-1,0,1));LinearLayout listPane=column(),preview=column();if(wide()){split.addView(listPane,new LinearLayout.LayoutParams(0,-1,1));split.addView(preview,new LinearLayout.LayoutParams(0,-1,1.2f));}else{split.addView(preview,new LinearLayout.LayoutParams(-1,dp(235)));split.addView(listPane,new LinearLayout.LayoutParams(-1,0,1));}preview.addView(text(I18n.t("Kies een zender voor beeld en programmagids"),16));
    EditText search=searchBox(listPane);ListView list=new ListView(this);listPane.addView(list,new LinearLayout.LayoutParams(-1,0,1));ArrayList<JSONObject> all=objects(array),visible=new ArrayList<>(all);BaseAdapter adapter=new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int position){return visible.get(position);}public long getItemId(int position){return position;}public View getView(int position,View reused,ViewGroup parent){JSONObject item=visible.get(position);LinearLayout row=new LinearLayout(MainActivity.this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(5),dp(5),dp(5),dp(5));row.setBackground(focusBackground());ImageView icon=new ImageView(MainActivity.this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40)));loadImage(icon,item.optString("stream_icon"));LinearLayout labels=column();labels.addView(text(item.optString("name"),15));TextView hint=text(I18n.t("Programmagids ›"),12);hint.setTextColor(muted);labels.addView(hint);row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));return row;}};list.setAdapter(adapter);list.setOnItemClickListener((parent,view,position,id)->previewChannel(visible.get(position),preview));watch(search,()->{visible.clear();String needle=search.getText().toString().toLowerCase(Locale.ROOT);for(JSONObject item:all)if(item.optString("name").toLowerCase(Locale.ROOT).contains(needle))visible.add(item);adapter.notifyDataSetChanged();});if(all.isEmpty())listPane.addView(text(I18n.t("Geen zenders beschikbaar."),16));
  }

  /**
   * Stops the current preview and takes a new guide ticket; a stream id that is not all digits
   * leaves the preview empty. Otherwise a small player without controls starts the m3u8 stream and
   * the guide shows the first entry's description too.
   */
  private void previewChannel(JSONObject channel, LinearLayout preview) {
    release(); int ticket=++guideTicket, session=generation; preview.removeAllViews(); String id=channel.optString("stream_id"); if(!id.matches("[0-9]+"))return;
    LinearLayout actions=new LinearLayout(this);actions.addView(text(channel.optString("name"),15),new LinearLayout.LayoutParams(0,-2,1));actions.addView(button("⛶",this::enterFullscreen),new LinearLayout.LayoutParams(dp(55),dp(44)));preview.addView(actions);PlayerView playerView=new PlayerView(this);playerView.setUseController(false);preview.addView(playerView,wide()?new LinearLayout.LayoutParams(-1,0,1):new LinearLayout.LayoutParams(-1,dp(115)));TextView guide=text(I18n.t("Programmagids laden…"),14);ScrollView scroller=new ScrollView(this);scroller.addView(guide);preview.addView(scroller,new LinearLayout.LayoutParams(-1,0,1));
    startPlayer(playerView,"live",id,"m3u8");JSONArray cached=guideCache.get(id);Long time=guideTimes.get(id);if(cached!=null&&System.currentTimeMillis()-(time==null?0:time)<60_000){guide.setText(formatGuide(cached));return;}String url=api("&action=get_short_epg&stream_id="+Uri.encode(id)+"&limit=12");io.execute(()->{try{JSONArray value=new JSONObject(get(url)).optJSONArray("epg_listings");if(value==null)value=new JSONArray();JSONArray epg=value;runOnUiThread(()->{if(session==generation&&ticket==guideTicket&&!isDestroyed()){guideCache.put(id,epg);guideTimes.put(id,System.currentTimeMillis());guide.setText(formatGuide(epg));}});}catch(Exception ignored){runOnUiThread(()->{if(session==generation&&ticket==guideTicket)guide.setText(I18n.t("Geen programmagids beschikbaar voor deze zender."));});}});
  }

  // Guide texts may arrive Base64-encoded; anything that does not decode to clean text is kept as is.
  private String decode(String value){ try{ if(value.isEmpty()||!value.matches("[A-Za-z0-9+/=\\r\\n]+")) return value; byte[] bytes=Base64.decode(value,Base64.DEFAULT); String decoded=new String(bytes,StandardCharsets.UTF_8); if(decoded.indexOf(0xFFFD)>=0) return value; for(int i=0;i<decoded.length();i++) if(Character.isISOControl(decoded.charAt(i))&&decoded.charAt(i)!='\n'&&decoded.charAt(i)!='\r'&&decoded.charAt(i)!='\t') return value; return decoded; }catch(Exception ignored){ return value; } }

  /**
   * Prefers start_timestamp in Unix seconds; otherwise takes characters 11 to 16 of "start", so
   * "yyyy-MM-dd HH:mm:ss" gives "HH:mm". A shorter string is returned unchanged.
   */
  private String epgTime(JSONObject item){long timestamp=item.optLong("start_timestamp",0);if(timestamp>0)return new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date(timestamp*1000));String raw=item.optString("start");return raw.length()>=16?raw.substring(11,16):raw;}

  /**
   * Each entry is "HH:mm  title" followed by a blank line, and only the first entry also shows its
   * description.
   */
  private String formatGuide(JSONArray epg){if(epg.length()==0)return I18n.t("Geen programmagids beschikbaar voor deze zender.");StringBuilder builder=new StringBuilder();for(int i=0;i<epg.length();i++){JSONObject item=epg.optJSONObject(i);if(item!=null){builder.append(epgTime(item)).append("  ").append(decode(item.optString("title",I18n.t("Programma")))).append('\n');String description=decode(item.optString("description"));if(i==0&&!description.isEmpty())builder.append(description).append('\n');builder.append('\n');}}return builder.toString();}

  /**
   * toggle returns true when the item was added, which selects the message.
   */
  private void favoriteToggle(String category, JSONObject item) {
    boolean added = favorites().toggle(category, item);
    Toast.makeText(this,
      I18n.t(added ? "Toegevoegd aan favorieten" :
      "Verwijderd uit favorieten"),
      Toast.LENGTH_SHORT).show();
  }

  /**
   * The label is read again from the store after each toggle, so it always matches the saved
   * state; the empty action passed to button() is replaced by the real listener right away.
   */
  private Button favoriteButton(String category, JSONObject item) {
    Button button = button(I18n.t(favorites().has(category, item)
      ? "★ Verwijderen uit favorieten" : "☆ Toevoegen aan favorieten"), () -> {});
    button.setOnClickListener(view -> {
      favoriteToggle(category, item);
      button.setText(I18n.t(favorites().has(category, item)
        ? "★ Verwijderen uit favorieten" : "☆ Toevoegen aan favorieten"));
    });
    return button;
  }

  /**
   * Shows the poster, a resume button when a saved position exists together with a restart button
   * at 0, the favourite toggle and the plot, which is fetched on io and falls back to
   * "description" when "plot" is missing. The session check keeps a late plot off a newer screen.
   */
  private void movie(final JSONObject movie){final String id=movie.optString("stream_id");screen(movie.optString("name"),true);scrollBody();backAction=()->catalog("vod");ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.FIT_CENTER);body.addView(poster,new LinearLayout.LayoutParams(-1,dp(230)));loadImage(poster,movie.optString("stream_icon"));if(menuTv)poster.setBackgroundColor(Color.TRANSPARENT);long saved=progress.position(mediaKey("movie",id));body.addView(button(saved>0?I18n.t("▶  Verder kijken vanaf ")+PlaybackStore.time(saved):I18n.t("▶  Film afspelen"),()->choosePlayer("movie",id,movie.optString("container_extension","mp4"),movie.optString("name"),saved,()->movie(movie))));if(saved>0)body.addView(button(I18n.t("↻  Opnieuw beginnen"),()->choosePlayer("movie",id,movie.optString("container_extension","mp4"),movie.optString("name"),0,()->movie(movie))));body.addView(favoriteButton("vod",movie));TextView info=text(I18n.t("Filminformatie laden…"),16);body.addView(info);int session=generation;
    String url=api("&action=get_vod_info&vod_id="+Uri.encode(id));io.execute(()->{try{JSONObject value=new JSONObject(get(url));JSONObject details=value.optJSONObject("info");String plot=details==null?"":details.optString("plot",details.optString("description"));runOnUiThread(()->{if(session==generation)info.setText(plot.isEmpty()?I18n.t("Geen extra filminformatie beschikbaar."):plot);});}catch(Exception ignored){runOnUiThread(()->{if(session==generation)info.setText(I18n.t("Geen extra filminformatie beschikbaar."));});}});}
  /**
   * Loads series info and sorts season keys numerically, falling back to string order for
   * non-numbers. Selecting a season rebuilds the episode list with resume and watched marks; the
   * strip is inserted at index 1, right after the favourite button, and opens on the remembered
   * season or the first.
   */
  private void series(final JSONObject movie){final String id=movie.optString("series_id");screen(movie.optString("name"),true);backAction=()->catalog("series");body.addView(favoriteButton("series",movie));
    task(()->new JSONObject(get(api("&action=get_series_info&series_id="+Uri.encode(id)))),value->{JSONObject data=(JSONObject)value;JSONObject episodes=data.optJSONObject("episodes");if(episodes==null||episodes.length()==0){body.addView(text(I18n.t("Geen afleveringen beschikbaar."),16));return;}JSONObject info=data.optJSONObject("info");if(info!=null){TextView plot=text(info.optString("plot"),14);plot.setMaxLines(3);body.addView(plot);}ArrayList<String> seasons=new ArrayList<>();Iterator<String> keys=episodes.keys();while(keys.hasNext())seasons.add(keys.next());Collections.sort(seasons,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}});
      // selectedBySystem is true only for the first season shown, so the remembered episode is
      // focused when the screen opens but not when the user switches seasons later.
      advanceCompletedEpisode(movie,episodes,seasons);LinearLayout listArea=column();body.addView(listArea,new LinearLayout.LayoutParams(-1,0,1));boolean[] selectedBySystem=new boolean[]{true};SeasonStrip headers=new SeasonStrip(this,seasons,seasonIndex->{browseMemory().put("season."+id,seasons.get(seasonIndex));listArea.removeAllViews();JSONArray values=episodes.optJSONArray(seasons.get(seasonIndex));if(values==null)return;ListView list=new ListView(this);ArrayList<JSONObject> output=objects(values);for(JSONObject episode:output){String episodeKey=mediaKey("series",episode.optString("id"));long saved=progress.position(episodeKey);try{episode.put("_veloTitle",episode.optString("title")+(saved>0?I18n.t(" · Verder vanaf ")+PlaybackStore.time(saved):"")+(progress.watched(episodeKey)?"  ✓":""));}catch(JSONException ignored){}}list.setAdapter(new LabelAdapter(output,"_veloTitle"));FocusMarqueeText.rows(list);listArea.addView(list,new LinearLayout.LayoutParams(-1,-1));String rememberedEpisode=browseMemory().get("episode."+id);if(selectedBySystem[0])for(int index=0;index<output.size();index++)if(rememberedEpisode.equals(output.get(index).optString("id"))){int position=index;list.post(()->{list.requestFocus();list.setSelection(position);});break;}selectedBySystem[0]=false;list.setOnItemClickListener((p,row,position,identifier)->{JSONObject episode=output.get(position);browseMemory().episode(movie,seasons.get(seasonIndex),episode.optString("id"));choosePlayback("series",episode.optString("id"),episode.optString("container_extension","mp4"),movie.optString("name")+" · "+episode.optString("title"),()->series(movie));});});
      body.addView(headers,1);int savedSeason=seasons.indexOf(browseMemory().get("season."+id));headers.select(savedSeason>=0?savedSeason:0);});
  }

  // After a finished episode, remembers the episode that follows it so the list opens there.
  private void advanceCompletedEpisode(JSONObject series,JSONObject episodes,List<String> seasons){if(completedEpisode.isEmpty())return;boolean next=false;for(String season:seasons){JSONArray values=episodes.optJSONArray(season);if(values==null)continue;for(int index=0;index<values.length();index++){JSONObject episode=values.optJSONObject(index);if(episode==null)continue;if(next){browseMemory().episode(series,season,episode.optString("id"));completedEpisode="";return;}if(completedEpisode.equals(mediaKey("series",episode.optString("id"))))next=true;}}if(next)completedEpisode="";}

  /**
   * Every second checks whether the live stream stalled and, if LiveRecovery asks for it, reloads
   * the same item from the live edge. The loop ends once the player or recovery object is
   * replaced, since it then returns without posting again.
   */
  private void monitorLive(final ExoPlayer expected, final MediaItem item) {
    final LiveRecovery recovery = new LiveRecovery(SystemClock.elapsedRealtime()); liveRecovery = recovery;
    liveRecoveryHandler.postDelayed(new Runnable() { public void run() {
      if (player != expected || liveRecovery != recovery || isDestroyed()) return;
      long now = SystemClock.elapsedRealtime();
      // Playing counts only while in the foreground and playWhenReady is set, so a paused or
      // backgrounded player is not restarted.
      if (recovery.shouldReconnect(now, deviceForeground && expected.getPlayWhenReady(), expected.getPlaybackState(), expected.getCurrentPosition())) {
        expected.stop(); expected.setMediaItem(item, true); expected.prepare(); expected.play();
      }
      liveRecoveryHandler.postDelayed(this, 1_000);
    }}, 1_000);
  }

  /**
   * The single active player; release() clears it and every listener compares against its captured
   * instance.
   */
  private ExoPlayer player;
  private PlayerView playerView;

  private VodPlayerView vodView;

  private void startPlayer(PlayerView view, String category, String id, String extension) {
    startPlayer(view, category, id, extension, 0);
  }

  /**
   * Builds a new ExoPlayer for a numeric id and alphanumeric extension, with HTTP redirects
   * allowed across http and https, language and audio defaults and subtitle styling. Listeners
   * ignore a player that has been replaced; live streams get the reconnect monitor. A negative
   * start position is clamped to 0.
   */
  private void startPlayer(PlayerView view, String category, String id, String extension, long startMs) {
    if (!id.matches("[0-9]+") || !extension.matches("[A-Za-z0-9]+")) { notice(I18n.t("Deze stream heeft geen geldig adres.")); return; }
    playerView=view;
    player=new ExoPlayer.Builder(this, PlaybackSupport.renderers(this))
      .setMediaSourceFactory(new DefaultMediaSourceFactory(
        new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)))
      .build();
    player.setTrackSelectionParameters(PlaybackSupport.languageDefaults(
      PlaybackSupport.audioParameters(player.getTrackSelectionParameters()), category, active));
    PlaybackSupport.subtitles(view);
    // The captured instance lets callbacks from an already released player be ignored once another
    // has started.
    final ExoPlayer expected = player; view.setPlayer(expected); view.setKeepScreenOn(true); view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
    player.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int state) { MainActivity.this.playbackState(expected, category, state); }
      @Override
      public void onIsPlayingChanged(boolean playing) {
        // Saves whenever playback starts or pauses, in addition to the five-second timer.
        if (player == expected) saveProgress();
      }
      @Override public void onPlayerError(PlaybackException error) {
        if (player != expected) return;
        saveProgress();
        // Live errors feed the reconnect logic instead of showing a dialog.
        if ("live".equals(category) && liveRecovery != null) liveRecovery.failed(SystemClock.elapsedRealtime());
        if (!"live".equals(category))
          notice(I18n.t("Afspelen niet gelukt. Controleer je verbinding of probeer een andere titel."));
      }
    });
    MediaItem item = MediaItem.fromUri(playbackUrl(category, id, extension));
    player.setMediaItem(item, Math.max(0L, startMs));
    player.prepare();
    player.play();
    if ("live".equals(category)) monitorLive(expected, item);
  }
  /**
   * READY marks the position as saveable and resets the end markers. ENDED clears the saved
   * position, and for series marks the episode watched and remembers it so the episode list
   * advances. For films and episodes with a return action, one return to the previous screen is
   * queued.
   */
  private void playbackState(ExoPlayer expected, String category, int state) {
    if (player != expected) return;
    if ("live".equals(category) && state == Player.STATE_ENDED && liveRecovery != null)
      liveRecovery.failed(SystemClock.elapsedRealtime());
    if (state == Player.STATE_READY) {
      progressReady = true; progressEnded = false; completionQueued = false; saveProgress();
    }
    if (state != Player.STATE_ENDED) return;
    if (!progressKey.isEmpty()) {
      progressEnded = true; progress.clear(progressKey);
      if ("series".equals(category)) {
        progress.completed(progressKey); completedEpisode = progressKey;
      }
    }
    if (("movie".equals(category) || "series".equals(category))
        && playbackReturn != null && !completionQueued) {
      // completionQueued stops a second queued return if ENDED is reported again before the first
      // one runs.
      completionQueued = true; final Runnable expectedReturn = playbackReturn;
      // The return runs on a later main-loop turn, so the player, its state and the activity are
      // checked again there before releasing and leaving.
      progressHandler.post(() -> {
        if (player != expected || !completionQueued) return;
        if (expected.getPlaybackState() != Player.STATE_ENDED || isDestroyed() || isFinishing()) return;
        if (exitDialog != null) { exitDialog.dismiss(); exitDialog = null; }
        release(); expectedReturn.run();
      });
    }
  }
  /**
   * Catch-up keys include the programme start, so stream "42" with archiveId "1200" is stored as
   * "42:1200".
   */
  private String mediaKey(String category, String id) {
    if (category.equals("catchup")) id += ":" + archiveId;
    return PlaybackStore.key(active, base, user, category, id);
  }

  /**
   * Saves only for a ready, unfinished item with a key; this makes the many calls from lifecycle
   * and release harmless when nothing plays.
   */
  private void saveProgress() {
    if (progress == null || player == null || !progressReady || progressEnded || progressKey.isEmpty()) return;
    progress.save(progressKey, player.getCurrentPosition(), player.getDuration());
  }
  /**
   * Without a saved position playback starts at 0; otherwise a dialog offers resume, restart or
   * cancel.
   */
  private void choosePlayback(final String category, final String id, final String extension, final String title, final Runnable returnAction) {
    final long saved = progress.position(mediaKey(category,id));
    if (saved == 0) { choosePlayer(category,id,extension,title,0,returnAction); return; }
    new RIODialogs.Builder(this).setTitle(title).setMessage(I18n.t("Verder kijken vanaf ")+PlaybackStore.time(saved)+"?").setPositiveButton(I18n.t("Verder kijken"),(d,w)->choosePlayer(category,id,extension,title,saved,returnAction)).setNeutralButton(I18n.t("Opnieuw beginnen"),(d,w)->choosePlayer(category,id,extension,title,0,returnAction)).setNegativeButton(I18n.t("Annuleren"),null).show();
  }
  /**
   * The player setting decides between VLC and the built-in player with the same arguments.
   */
  private void choosePlayer(String category,String id,String extension,String title,long startMs,Runnable returnAction) {
    if (settings.vlc()) playVlc(category,id,extension,title,startMs,returnAction);
    else playFrom(category,id,extension,title,startMs,returnAction);
  }
  /**
   * Catch-up uses the prepared archive URL, the local M3U source looks the id up, and a portal
   * gets base/category/user/password/id.extension, e.g. "movie", "42", "mp4" gives base plus
   * "/movie/<user>/<password>/42.mp4".
   */
  private String playbackUrl(String category, String id, String extension) {
    return category.equals("catchup") ? archiveUrl
      : LocalM3u.handles(base + "/") ? LocalM3u.current.stream(id)
      : base + "/" + category + "/" + Uri.encode(user) + "/" + Uri.encode(pass) + "/" + id + "." + extension;
  }
  /**
   * Checks the id and extension, then that VLC is installed, and tries the explicit intent first
   * and a generic one with the component removed second. The current player is released and the
   * key and return action are kept for onActivityResult; a failed start clears them and offers
   * installation.
   */
  private void playVlc(final String category,final String id,final String extension,final String title,final long startMs,final Runnable returnAction){
    if(!id.matches("[0-9]+")||!extension.matches("[A-Za-z0-9]+")){notice(I18n.t("Deze stream heeft geen geldig adres."));return;}
    try { getPackageManager().getPackageInfo("org.videolan.vlc", 0); }
    catch (PackageManager.NameNotFoundException missing) { offerVlc(); return; }
    Intent intent=ExternalVlc.intent(playbackUrl(category,id,extension),title,startMs);
    if(intent.resolveActivity(getPackageManager())==null){intent.setComponent(null);if(intent.resolveActivity(getPackageManager())==null){offerVlc();return;}}
    release();
    vlcKey=mediaKey(category,id);
    vlcReturn=returnAction;
    // ExternalVlc.REQUEST is matched in onActivityResult to store the position VLC returns.
    try{startActivityForResult(intent,ExternalVlc.REQUEST);}catch(ActivityNotFoundException|SecurityException ignored){vlcKey="";vlcReturn=null;offerVlc();}
  }
  /**
   * Tries the store app first, then the download web page, and finally a notice to search the
   * store by hand.
   */
  private void offerVlc(){new RIODialogs.Builder(this).setTitle(I18n.t("VLC installeren")).setMessage(I18n.t("Installeer VLC for Android van VideoLAN op dit toestel. Ga daarna terug naar RIO en kies opnieuw VLC.")).setPositiveButton(I18n.t("VLC installeren"),(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.videolan.vlc")));}catch(ActivityNotFoundException missingMarket){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.videolan.org/vlc/download-android.html")));}catch(ActivityNotFoundException ignored){notice(I18n.t("Zoek VLC for Android van VideoLAN in de appwinkel van je toestel."));}}}).setNegativeButton(I18n.t("Annuleren"),null).show();}
  private AppSettings settings;
  private AppUpdater updater;
  private String vlcKey = "";
  private Runnable vlcReturn;

  private Runnable playbackReturn;
  private boolean completionQueued;

  private Dialog exitDialog;
  /**
   * The updater gets the first chance at every result; a VLC result stores the returned position
   * under vlcKey and then runs and clears the return action.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (updater != null && updater.result(requestCode, resultCode)) return;
    if (requestCode == ExternalVlc.REQUEST) {
      ExternalVlc.saveResult(progress, vlcKey, resultCode, data);
      vlcKey = ""; Runnable action = vlcReturn; vlcReturn = null;
      if (action != null) action.run();
    }
  }
  /**
   * The key survives recreation while VLC is in front; the return action is not saved, so after
   * recreation none runs.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putString("vlcKey", vlcKey); super.onSaveInstanceState(outState);
  }
  /**
   * Pauses and saves before asking whether to stop; a second call while the dialog is open is
   * ignored. Resuming only restarts the same player and only if it was playing before. TVs get a
   * dedicated dialog, other devices a standard one where cancelling also resumes.
   */
  private void confirmStop(final Runnable exit) {
    if (exitDialog != null && exitDialog.isShowing()) return;
    final ExoPlayer active = player;
    final boolean shouldResume = active != null && active.getPlayWhenReady();
    if (active != null) active.pause();
    saveProgress();
    final Runnable resume = () -> {
      if (player == active && active != null && shouldResume) active.play();
    };
    if (isTelevision()) {
      exitDialog = new TvConfirmDialog(this, I18n.t("Stoppen met kijken?"),
          I18n.t("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken."),
          I18n.t("Ja, stoppen"), I18n.t("Nee, verder kijken"), () -> {
            release(); exit.run();
          }, resume);
    } else {
      exitDialog = new RIODialogs.Builder(this)
          .setTitle(I18n.t("Stoppen met kijken?"))
          .setMessage(I18n.t("Je kijkpositie wordt bewaard, zodat je later verder kunt kijken."))
          .setPositiveButton(I18n.t("Ja, stoppen"), (dialog, which) -> { release(); exit.run(); })
          .setNegativeButton(I18n.t("Nee, verder kijken"), (dialog, which) -> resume.run())
          .setOnCancelListener(ignored -> resume.run()).create();
    }
    // Clearing the field on dismiss lets the next confirmStop show a new dialog.
    exitDialog.setOnDismissListener(ignored -> exitDialog = null);
    exitDialog.show();
  }
  /**
   * Moves the running player's output into a new full-window view without restarting playback.
   * Back reverses the switch, restores the previous screen and back action, and on the live screen
   * focuses the current channel again.
   */
  private void enterFullscreen() {
    if (player == null || playerView == null || fullscreen) return;
    final PlayerView source = playerView;
    final PlayerView fullScreen = new PlayerView(this);
    PlaybackSupport.subtitles(fullScreen);
    fullScreen.setUseController(false); final Runnable previousBack = backAction;
    fullscreen = true; PlayerView.switchTargetView(player, source, fullScreen);
    playerView = fullScreen; setContentView(fullScreen); fullScreen.setKeepScreenOn(true); fullScreen.requestFocus();
    backAction=()->{PlayerView.switchTargetView(player, fullScreen, source);playerView=source;fullscreen=false;setContentView(root);backAction=previousBack; if(liveBrowser!=null)liveBrowser.focusCurrentChannel();};
  }
  /**
   * Uses a generic title for the resume dialog: episode for series, film otherwise.
   */
  private void play(String category,String id,String extension,Runnable returnAction){choosePlayback(category,id,extension,category.equals("series")?I18n.t("Aflevering"):"Film",returnAction);}

  private VodPlayerView.Actions playerActions(final Runnable exitAction) {
    return new VodPlayerView.Actions() {
      // Each menu checks that a view or player exists, so a late tap after release does nothing.
      public void aspect() { if (playerView != null) PlaybackMenus.aspect(MainActivity.this, playerView, progress); }
      public void audio() { if (player != null) PlaybackMenus.tracks(MainActivity.this, player, C.TRACK_TYPE_AUDIO); }
      public void subtitles() { if (player != null) PlaybackMenus.tracks(MainActivity.this, player, C.TRACK_TYPE_TEXT); }
      public void exit() { confirmStop(exitAction); }
    };
  }

  /**
   * Releases the old player, and bumps generation so pending callbacks of the browsing screen stop
   * touching it; the progress key is set before the player starts so its first READY can be saved.
   * Back asks for confirmation, and the save timer starts after five seconds.
   */
  private void playFrom(String category,String id,String extension,String title,long startMs,Runnable returnAction){
    release();
    playbackReturn=returnAction; generation++;
    progressKey=mediaKey(category,id); progressReady=false; progressEnded=false;
    setContentView(vodView=new VodPlayerView(this,title,playerActions(returnAction)));fullscreen=true;
    vodView.video.setResizeMode(progress.aspect());
    startPlayer(vodView.video,category,id,extension,startMs); vodView.video.requestFocus();backAction=()->confirmStop(returnAction);
    progressHandler.postDelayed(progressTick,5_000);
  }
  /**
   * Order matters: saveProgress runs before the key is cleared and the player released, because it
   * needs both. Afterwards timers and recovery are stopped, the view detached and the player
   * released.
   */
  private void release(){
    playbackReturn=null; completionQueued=false; liveRecoveryHandler.removeCallbacksAndMessages(null); liveRecovery=null; saveProgress(); progressHandler.removeCallbacks(progressTick);progressKey="";progressReady=false;progressEnded=false;vodView=null;if(playerView!=null){playerView.setPlayer(null);playerView.setKeepScreenOn(false);playerView=null;}if(player!=null){player.release();player=null;}fullscreen=false;}
  /**
   * VOD seek keys come first. In live fullscreen, channel down or D-pad up zaps -1 and channel up
   * or D-pad down +1, only on the first key-down, while repeats and key-ups are consumed. Other
   * keys go to the fullscreen view except BACK, which must reach onBackPressed.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (vodView != null && vodView.seekKey(event)) return true;
    if(vodView==null&&fullscreen&&liveBrowser!=null){int key=event.getKeyCode();int direction=key==KeyEvent.KEYCODE_CHANNEL_DOWN||key==KeyEvent.KEYCODE_DPAD_UP?-1:key==KeyEvent.KEYCODE_CHANNEL_UP||key==KeyEvent.KEYCODE_DPAD_DOWN?1:0;if(direction!=0){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)liveBrowser.zap(direction);return true;}}
    if(vodView==null&&fullscreen&&playerView!=null&&event.getKeyCode()!=KeyEvent.KEYCODE_BACK&&playerView.dispatchKeyEvent(event))return true;
    return super.dispatchKeyEvent(event);
  }
  /**
   * The VOD view may use back to hide its controls first; then the screen's back action runs, or
   * without one the user is asked whether to quit.
   */
  @Override public void onBackPressed() {
    if (vodView != null && vodView.hideControlsOnBack()) return;
    if(backAction!=null) backAction.run();else new RIODialogs.Builder(this).setTitle(I18n.t("RIO afsluiten?")).setPositiveButton(I18n.t("Ja, afsluiten"),(d,w)->finish()).setNegativeButton(I18n.t("Nee"),null).show();
  }
  // Every 30 seconds while in the foreground: re-sync the device link and follow changes to its portal.
  private final Runnable accessCheck = new Runnable() {
    // Runs only in the foreground; if the previous check is still busy it just schedules the next
    // one.
    @Override public void run() {
      if (!deviceForeground || isDestroyed()) return;
      if (accessBusy) { accessHandler.postDelayed(this, 30_000); return; }
      accessBusy = true;
      io.execute(() -> {
        boolean changed = false;
        // A failed sync keeps the last known link state, so a brief network or server failure
        // does not drop the portal.
        try { changed = deviceLink.sync(); } catch (Exception ignored) {}
        // Read on the worker right after sync so the UI step uses one consistent snapshot.
        boolean linkEnabled = deviceLink.enabled(), linkChanged = changed;
        runOnUiThread(() -> {
          accessBusy = false;
          if (isDestroyed() || !deviceForeground) return;
          // A disabled link leaves an open portal; an enabled one reopens home when nothing is
          // open and no login is running, or whenever the sync reported a change.
          if (!linkEnabled) { if (!active.isEmpty()) portals(); }
          else if (active.isEmpty() && !connecting || linkChanged) { catalogCache.clear(); startLocalHome(); }
          // The next check is scheduled only after this one finishes, so checks never overlap.
          accessHandler.postDelayed(accessCheck, 30_000);
        });
      });
    }
  };
  /**
   * Set while a check runs on io and cleared on the UI thread when it finishes.
   */
  private boolean accessBusy;
  /**
   * Pending checks are removed before scheduling so onStart never leaves two timers; playback
   * paused by onStop resumes here.
   */
  @Override public void onStart() {
    super.onStart();
    deviceForeground = true;
    accessHandler.removeCallbacksAndMessages(null);
    accessHandler.postDelayed(accessCheck, 30_000);
    if (deviceCodeView != null) refreshDeviceCode(deviceCodeView, deviceStatusView, generation);
    if(player!=null&&resumePlayback){player.play();resumePlayback=false;}
  }
  @Override
  public void onPause() {
    // Saves on pause as well, since the activity may be killed before onStop.
    saveProgress();
    super.onPause();
  }
  /**
   * playWhenReady is read before pause() because pausing clears it, and the saved value decides
   * whether onStart resumes.
   */
  @Override public void onStop() {
    deviceForeground = false;
    accessHandler.removeCallbacksAndMessages(null);
    deviceHandler.removeCallbacksAndMessages(null);
    saveProgress();super.onStop();resumePlayback=player!=null&&player.getPlayWhenReady();if(player!=null)player.pause();
  }
  /**
   * Bumping generation makes pending UI callbacks return early; pools are shut down after their
   * requests are cancelled, the player is released and the password cleared.
   */
  @Override public void onDestroy() {
    accessHandler.removeCallbacksAndMessages(null);
    deviceHandler.removeCallbacksAndMessages(null);
    if (updater != null) updater.close();
    generation++;
    cancelCatalogues();
    catalogueIo.shutdownNow();
    release(); io.shutdownNow(); images.shutdownNow(); art.evictAll(); pass="";super.onDestroy();}

  /**
   * Cancels the loader requests and interrupts the running poster future.
   */
  private void cancelCatalogues() { if (posterFetch != null) posterFetch.cancel(); if (categoryFetch != null) categoryFetch.cancel(); if (posterRequest != null) posterRequest.cancel(true); }

  /**
   * The epoch makes running downloads discard their results, the queue drops downloads not yet
   * started, and clearing pendingArt makes finishing downloads find no list and stop.
   */
  private void resetArtworkRequests() { artworkEpoch++; ((ThreadPoolExecutor) images).getQueue().clear(); synchronized(pendingArt){pendingArt.clear();} }
  private final Handler accessHandler = new Handler(Looper.getMainLooper());
  private void refreshDeviceCode(final TextView codeView, final TextView statusView, final int session) {}
  /**
   * List rows showing one field of each object; a row text ending in the check mark gets that mark
   * in the accent color.
   */
  private class LabelAdapter extends BaseAdapter {
    final ArrayList<JSONObject> data;
    final String key;
    LabelAdapter(ArrayList<JSONObject> data,String key){this.data=data;this.key=key;}
    public int getCount(){return data.size();}
    public Object getItem(int i){return data.get(i);}
    public long getItemId(int i){return i;}
    public View getView(int i,View reused,ViewGroup parent){
      TextView view=new FocusMarqueeText(MainActivity.this);
      String raw=data.get(i).optString(key);
      SpannableString styled=new SpannableString(raw);
      // The span covers only the last character, the check mark added for watched episodes.
      if(raw.endsWith("✓")) styled.setSpan(new ForegroundColorSpan(accent),raw.length()-1,raw.length(),0);
      view.setText(styled);
      view.setTextSize(16);
      // Rows are shorter on TV, 36 dp against 48 dp on touch devices.
      view.setHeight(dp(isTelevision()?36:48));
      view.setBackground(focusBackground());
      view.setTextColor(menuColors());
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setPadding(dp(12),0,dp(12),0);
      return view;
    }
  }
}
