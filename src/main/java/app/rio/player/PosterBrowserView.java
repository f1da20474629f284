/*
 * Builds a full-screen poster browser with a header, a left rail for search and categories, and a
 * grid of title cards. The owner supplies categories with setCategories, which adds an all-titles
 * row (and a favorites row once enableFavorites has run) and then asks the owner via
 * Actions.category for the current category's titles. The owner reports progress through loading,
 * setPartialTitles, setTitles and failed. Titles land in the all list, and filter derives the
 * visible list from the search text and the hidden spinner's sort position. onMeasure sets the
 * rail width, column count and posterWidth that the card adapter reads.
 */
package app.rio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PosterBrowserView extends LinearLayout {
    interface Actions {
        void back();
        void title(JSONObject title);
        default void favorite(JSONObject title) {}
        default boolean isFavorite(JSONObject title) { return false; }
        void category(String category);
        void image(ImageView image, String url);
    }

    final EditText search; final Spinner sort; final ListView categoryList;
    private final boolean television; private final TextView heading; private final TextView status;
    final GridView grid; private final BaseAdapter categoryAdapter; private final BaseAdapter posterAdapter;
    private final LinearLayout rail; private final Actions actions;
    private final ArrayList<JSONObject> categories = new ArrayList<>();
    private final ArrayList<JSONObject> all = new ArrayList<>();
    private final ArrayList<JSONObject> visible = new ArrayList<>();
    private String category = ""; private int posterWidth = 120;
    private boolean favoritesEnabled;
    private Parcelable categoryPosition, gridPosition;

    PosterBrowserView(Context context, String title, Actions actions) {
        super(context); this.actions = actions;
        PackageManager packages = context.getPackageManager();
        // The layout counts as television when the UI mode is TV, the leanback feature is present,
        // or the device has no touchscreen; that flag picks sizes, fonts and control placement
        // throughout.
        television = ((getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        setOrientation(VERTICAL); setPadding(dp(television ? 24 : 8), dp(television ? 8 : 4), dp(television ? 24 : 8), dp(television ? 8 : 6));
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff000000, 0xff000000, 0xff000000}));
        LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = label(television ? "←" : "‹", 30); back.setGravity(Gravity.CENTER); back.setContentDescription(I18n.t("Terug naar hoofdmenu")); back.setFocusable(true);
        back.setBackground(background(false)); back.setOnClickListener(v -> actions.back());
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The title is upper-cased only in the touch layout; television keeps it as given.
        TextView titleLabel = label(television ? title : title.toUpperCase(Locale.ROOT), television ? 26 : 18); titleLabel.setPadding(dp(television ? 12 : 0), 0, 0, 0);
        top.addView(titleLabel, new LinearLayout.LayoutParams(0, dp(44), 1));
        // The spinner is never shown; it holds the chosen sort order for the sort dialogs.
        sort = new Spinner(context);
        // Filter reads these four positions by index: 0 keeps load order, 1 sorts A–Z, 2 sorts
        // Z–A, 3 sorts newest first, so reordering this array changes what each choice does.
        sort.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{I18n.t("Standaard"), I18n.t("Titel A–Z"), I18n.t("Titel Z–A"), I18n.t("Nieuwste eerst")}));
        sort.setBackgroundResource(R.drawable.tv_dialog_button);
        sort.setPopupBackgroundResource(R.drawable.tv_dialog_panel);
        sort.setContentDescription(I18n.t("Titels sorteren"));
        // Touch screens get a compact menu button that opens the sort choices.
        if (!television) {
            TextView sortButton = label("⋮", 30);
            sortButton.setGravity(Gravity.CENTER); sortButton.setContentDescription(I18n.t("Titels sorteren")); sortButton.setBackground(tvFocus());
            top.addView(sortButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
            // The dialog opens on the spinner's current position, writes the choice back into the
            // spinner and re-runs filter, so the spinner stays the one record of the sort mode.
            sortButton.setOnClickListener(v -> new RIODialogs.Builder(context)
                    .setTitle(I18n.t("Titels sorteren"))
                    .setSingleChoiceItems(new String[]{I18n.t("Standaard"), I18n.t("Titel A–Z"), I18n.t("Titel Z–A"), I18n.t("Nieuwste eerst")}, sort.getSelectedItemPosition(), (d, i) -> {
                        sort.setSelection(i); filter(); d.dismiss();
                    }).show());
        }
        TextClock clock = new TextClock(context); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextColor(0xffa8b0bb); clock.setTextSize(television ? 26 : 18);
        clock.setPadding(dp(10), 0, 0, 0); top.addView(clock);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, dp(television ? 52 : 48)));

        LinearLayout body = new LinearLayout(context); addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        rail = new LinearLayout(context); rail.setOrientation(VERTICAL);
        rail.setBackground(rounded(0xcc061411, 12));
        if (television) { rail.setBackground(rounded(0xcc061411, 12)); rail.setPadding(dp(4), dp(4), dp(4), dp(4)); }
        // The 190dp width is only a starting value; onMeasure overwrites the rail's width on every
        // measure pass.
        body.addView(rail, new LayoutParams(dp(190), LayoutParams.MATCH_PARENT));
        search = new EditText(context); search.setSingleLine(true); search.setTextSize(television ? 18 : 14); search.setHint(I18n.t("Zoek titel…")); search.setTextColor(0xffffffff); search.setHintTextColor(0xff9aaab9); search.setContentDescription(I18n.t("Zoek binnen gekozen categorie"));
        if (television) {
            GradientDrawable field = rounded(0x5510221e, 9); field.setStroke(dp(2), 0xff567068); search.setBackground(field); search.setPadding(dp(16), 0, dp(16), 0);
            LayoutParams searchParams = new LayoutParams(0, dp(46), 1.3f); searchParams.setMargins(dp(20), 0, dp(20), 0);
            // At this point the top bar holds back, title and clock, so index 2 places the search
            // field before the clock; the sort menu added next lands after the clock.
            top.addView(search, 2, searchParams);
            TextView sortMenu = label("⋮", 30); sortMenu.setGravity(Gravity.CENTER); sortMenu.setFocusable(true); sortMenu.setBackground(tvFocus()); sortMenu.setContentDescription(I18n.t("Titels sorteren"));
            sortMenu.setOnClickListener(v -> new RIODialogs.Builder(context).setTitle(I18n.t("Titels sorteren")).setSingleChoiceItems(new String[]{I18n.t("Standaard"), I18n.t("Titel A–Z"), I18n.t("Titel Z–A"), I18n.t("Nieuwste eerst")}, sort.getSelectedItemPosition(), (d, i) -> { sort.setSelection(i); filter(); d.dismiss(); }).show());
            LayoutParams sortParams = new LayoutParams(dp(44), dp(44)); sortParams.leftMargin = dp(12); top.addView(sortMenu, sortParams);
        }
        else rail.addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        categoryList = new ListView(context); categoryList.setDivider(null); categoryList.setSelector(background(false)); categoryList.setVerticalScrollBarEnabled(false);
        rail.addView(categoryList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Each row is built anew and the passed row is not reused. A row is highlighted when its
        // category_id equals the current category, so the all-titles row with id "" starts out
        // selected.
        categoryAdapter = new BaseAdapter() {
            @Override public int getCount() { return categories.size(); }
            @Override public Object getItem(int position) { return categories.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View row, ViewGroup parent) {
                JSONObject item = categories.get(position); TextView text = marqueeLabel(item.optString("category_name"), television ? 16 : 14); text.setPadding(dp(8), 0, dp(8), 0); text.setSingleLine(true);
                text.setHeight(dp(television ? 36 : 44)); if (television) text.setTypeface(null, android.graphics.Typeface.BOLD);
                boolean selected = category.equals(item.optString("category_id")); if (selected) text.setTextColor(0xffed5b66); text.setBackground(background(selected)); return text;
            }
        };
        categoryList.setAdapter(categoryAdapter);
        FocusMarqueeText.rows(categoryList);

        LinearLayout right = new LinearLayout(context); right.setOrientation(VERTICAL); right.setPadding(dp(television ? 22 : 10), 0, 0, 0);
        body.addView(right, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        heading = label(I18n.t("Alle categorieën"), 14); right.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, dp(32)));
        if (television) heading.setVisibility(GONE);
        status = label(I18n.t("Titels laden…"), 14); right.addView(status);
        grid = new GridView(context); grid.setHorizontalSpacing(dp(10)); grid.setVerticalSpacing(dp(television ? 10 : 12)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(background(false));
        right.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        posterAdapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View row, ViewGroup parent) {
                JSONObject item = visible.get(position); LinearLayout card = new LinearLayout(context); card.setOrientation(VERTICAL); card.setPadding(dp(3), dp(3), dp(3), dp(3));
                card.setBackground(background(false)); card.setContentDescription(item.optString("name"));
                ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription(item.optString("name"));
                // Image height is 1.5 times posterWidth, a 2:3 poster; for example a posterWidth
                // of 231px gives a 347px image.
                card.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(posterWidth * 1.5f)));
                // Fall back to the stream icon when there is no cover.
                String art = item.optString("cover"); actions.image(image, art.isEmpty() || art.equals("null") ? item.optString("stream_icon") : art);
                // The outline rounds the image corners by 9dp and, with clipping enabled below,
                // crops the loaded artwork to that shape.
                image.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(9)); }
                });
                image.setClipToOutline(true);
                // The star prefix is computed when the card is built, so a favorite change only
                // shows after the adapter redraws, which refreshFavorites triggers.
                TextView name = marqueeLabel((actions.isFavorite(item) ? "★ " : "") + item.optString("name"), 13);
                name.setGravity(Gravity.TOP); name.setPadding(dp(2), dp(5), dp(2), 0); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); if (television) { name.setTextSize(14); name.setTypeface(null, android.graphics.Typeface.BOLD); }
                card.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(television ? 30 : 36)));
                return card;
            }
        };
        grid.setAdapter(posterAdapter);
        FocusMarqueeText.rows(grid);
        // On television the grid's content description follows the focused card's name; the bounds
        // check guards against positions outside the visible list.
        if (television) grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                if (i >= 0 && i < visible.size()) grid.setContentDescription(visible.get(i).optString("name"));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // Positions index the filtered visible list, not all, so they match the cards on screen.
        grid.setOnItemClickListener((a, v, pos, id) -> actions.title(visible.get(pos)));
        // Returning true consumes the long press so no click follows, and refreshFavorites then
        // updates the stars or reloads the favorites view.
        grid.setOnItemLongClickListener((a, v, pos, id) -> { actions.favorite(visible.get(pos)); refreshFavorites(); return true; });
        // The rail is redrawn so the highlight moves to the tapped row before the owner is asked
        // to load that category's titles.
        categoryList.setOnItemClickListener((a, v, pos, id) -> { JSONObject item = categories.get(pos); category = item.optString("category_id"); heading.setText(item.optString("category_name")); categoryAdapter.notifyDataSetChanged(); actions.category(category); });
        // Each text change re-filters the titles already held in all; it never asks the owner for
        // new data.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence s,int a,int b,int c){filter();} public void afterTextChanged(Editable e){} });
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p,View v,int i,long id){filter();} public void onNothingSelected(AdapterView<?> p){} });
    }

    /**
     * The flag only takes effect in setCategories, so this must run before categories are set for
     * the favorites row to appear. Only touch layouts get the hint label, inserted at index 1 just
     * below the top bar.
     */
    void enableFavorites() {
        favoritesEnabled = true;
        if (television) return;
        addView(label(I18n.t("Houd een titel of OK ingedrukt voor favorieten."), 12), 1,
                new LayoutParams(LayoutParams.MATCH_PARENT, dp(26)));
    }
    /**
     * When the favorites list itself is open, the owner is asked to reload it so removed titles
     * disappear; otherwise a redraw is enough to update the star prefixes.
     */
    void refreshFavorites() {
        if (Favorites.CATEGORY.equals(category)) actions.category(category);
        else posterAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the scroll and selection state of both lists so restorePosition can return to them
     * after the view is rebuilt or refilled.
     */
    void rememberPosition() {
        gridPosition = grid.onSaveInstanceState(); categoryPosition = categoryList.onSaveInstanceState();
    }
    /**
     * Restoring is posted so it runs after the next layout, when the adapters have their rows.
     * Focus moves to the grid only when a grid state was saved.
     */
    void restorePosition() {
        post(() -> { if (categoryPosition != null) categoryList.onRestoreInstanceState(categoryPosition);
            if (gridPosition != null) { grid.onRestoreInstanceState(gridPosition); grid.requestFocus(); }});
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(44) is 88px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String value, int size) { TextView text = new TextView(getContext()); text.setText(value); text.setTextColor(0xffdbe4ed); text.setTextSize(size); text.setGravity(Gravity.CENTER_VERTICAL); return text; }
    private TextView marqueeLabel(String value, int size) { TextView text = new FocusMarqueeText(getContext()); text.setText(value); text.setTextColor(0xffdbe4ed); text.setTextSize(size); text.setGravity(Gravity.CENTER_VERTICAL); return text; }
    private GradientDrawable rounded(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
    /**
     * StateListDrawable uses the first state set that matches, so the catch-all empty set must
     * stay last; pressed, focused and selected all share the outlined shape.
     */
    private Drawable tvFocus() {
        StateListDrawable background = new StateListDrawable(); GradientDrawable focused = rounded(0xff193a33, 9);
        focused.setStroke(dp(2), 0xffed5b66); background.addState(new int[]{android.R.attr.state_pressed}, focused);
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{android.R.attr.state_selected}, focused);
        background.addState(new int[]{}, rounded(0x00000000, 9)); return background;
    }

    private Drawable background(boolean selected) { return tvFocus(); }

    /**
     * The all-titles row with id "" is always first, then the favorites row if enabled, then each
     * entry of values that is a JSON object; other entries are skipped. The current category is
     * kept, so the reload request re-fetches whatever was already chosen.
     */
    void setCategories(JSONArray values) { categories.clear(); try { categories.add(new JSONObject().put("category_id", "").put("category_name", I18n.t("Alle categorieën"))); } catch (JSONException ignored) {} if (favoritesEnabled) try { categories.add(new JSONObject().put("category_id", Favorites.CATEGORY).put("category_name", I18n.t("★ Favorieten"))); } catch (JSONException ignored) {} for (int i=0;i<values.length();i++) if (values.optJSONObject(i)!=null) categories.add(values.optJSONObject(i)); categoryAdapter.notifyDataSetChanged(); actions.category(category); }
    /**
     * Filtering the emptied list clears the grid and sets the no-titles text; the loading text is
     * written afterwards so it replaces that message.
     */
    void loading() { all.clear(); filter(); status.setText(I18n.t("Titels laden…")); status.setVisibility(VISIBLE); }
    /**
     * The titles already shown are left in place; only the status line changes.
     */
    void failed() { status.setText(I18n.t("Laden mislukt. Kies de categorie opnieuw.")); status.setVisibility(VISIBLE); }
    /**
     * setTitles hides the status when titles are visible, so the more-loading text is re-shown
     * after it.
     */
    void setPartialTitles(JSONArray values) { setTitles(values); status.setText(I18n.t("Meer titels laden…")); status.setVisibility(VISIBLE); }
    /**
     * The previous grid selection is kept only when titles were already loaded; an invalid
     * position of -1 becomes 0. It is clamped to the new list, so selection 12 with 5 visible
     * titles becomes 4, and an empty list gives 0.
     */
    void setTitles(JSONArray values) { int selected = all.isEmpty() ? 0 : Math.max(0, grid.getSelectedItemPosition()); all.clear(); for (int i=0;i<values.length();i++)if(values.optJSONObject(i)!=null)all.add(values.optJSONObject(i)); filter(); grid.setSelection(Math.min(selected, Math.max(0, visible.size() - 1))); }

    /**
     * Matching is a case-insensitive substring test on name, so an empty query keeps every title.
     * Mode 0 leaves the load order. Mode 2 negates the A–Z comparison. Mode 3 sorts descending by
     * added, then last_modified, then 0 when neither is present. Collections.sort is stable, so
     * ties keep load order.
     */
    private void filter() {
        visible.clear(); String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for(JSONObject item:all) if(item.optString("name").toLowerCase(Locale.ROOT).contains(q)) visible.add(item);
        int mode = sort.getSelectedItemPosition();
        if (mode == 1 || mode == 2) Collections.sort(visible, (a,b) -> (mode==2?-1:1) * a.optString("name").compareToIgnoreCase(b.optString("name")));
        else if (mode == 3) Collections.sort(visible, (a,b) -> Long.compare(
                b.optLong("added", b.optLong("last_modified", 0)),
                a.optLong("added", a.optLong("last_modified", 0))));
        // The no-titles message is always written but shown only when nothing matched.
        posterAdapter.notifyDataSetChanged(); status.setText(I18n.t("Geen titels gevonden.")); status.setVisibility(visible.isEmpty()?VISIBLE:GONE);
    }
    /**
     * Worked example for touch at density 2 with a 1080px width and 16px padding: inner width
     * 1048, rail max(220, min(450, 259)) = 259, gridWidth 1048 − 259 − 20 = 769, columns 789 / 260
     * = 3, tileWidth (769 − 40) / 3 − 12 = 231. Television at 1920px with 96px padding gives rail
     * 474, gridWidth 1306, columns min(7, 6) = 6, tileWidth 189. The touch rail scales from the
     * full size, while the television rail scales from the padded width.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int width = size - getPaddingLeft() - getPaddingRight();
        int railWidth = television ? Math.max(dp(150), Math.min(dp(300), Math.round(width * .26f)))
                : Math.max(dp(110), Math.min(dp(225), Math.round(size * .24f)));
        // The rail's width is changed before super.onMeasure so this same pass measures it at the
        // new size.
        rail.getLayoutParams().width = railWidth;
        int gap = dp(10), gridWidth = width - railWidth - dp(television ? 22 : 10);
        int columns = Math.max(1, television ? Math.min(7, (gridWidth + gap) / (dp(95) + gap))
                : (gridWidth + gap) / (dp(120) + gap));
        int tileWidth = Math.max(dp(60), (gridWidth - gap * (columns - 1)) / columns - dp(6));
        // The adapter is refreshed only when columns or tile width change, so measure passes that
        // leave the layout unchanged do not rebuild the cards; a refresh is needed for getView to
        // pick up the new posterWidth.
        if (grid.getNumColumns() != columns || posterWidth != tileWidth) {
            grid.setNumColumns(columns); posterWidth = tileWidth; posterAdapter.notifyDataSetChanged();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
