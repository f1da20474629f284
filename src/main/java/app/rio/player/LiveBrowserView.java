/*
 * Builds a live-TV browser screen with three columns: a category list, a channel list, and a video
 * player above a scrollable program guide. Data enters through setCategories and setChannels. A
 * category choice is handed to Actions.category, and the caller is expected to answer with
 * loading, then setChannels or failed. A channel choice is passed to Actions.channel, and choosing
 * the same channel again calls Actions.fullscreen. Both choices go through adultGate first. The
 * search text filters the loaded channels into the visible list, which is the list that tapping,
 * zapping and restoring work on. reflow arranges the columns for the current orientation, and
 * onMeasure sizes the video to fit.
 */
package app.rio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Beide oriëntaties: portrait stapelt video bovenin; landscape zet de drie kolommen naast elkaar. */
final class LiveBrowserView extends LinearLayout {
    /**
     * Callbacks to the host. favorite and isFavorite default to doing nothing and returning false,
     * so the star markers stay empty unless the host overrides both.
     */
    interface Actions { void category(String id); void channel(JSONObject item); void fullscreen(); void image(ImageView target, String url); default void favorite(JSONObject item) {} default boolean isFavorite(JSONObject item) { return false; } }

    final PlayerView video; final TextView guide; final AdultGate adultGate = new AdultGate();
    private final Actions actions; private final boolean television; private final LinearLayout panels, left, middle, right;
    ListView categoryList, channelList;
    private final EditText search; private final BaseAdapter categoryAdapter, channelAdapter;
    /**
     * categories holds the rows of the left list, including the synthetic entries. channels holds
     * every channel loaded for the current category. visible is the subset of channels whose name
     * matches the search text, and it backs channelList.
     */
    private final ArrayList<JSONObject> categories = new ArrayList<>(), channels = new ArrayList<>(), visible = new ArrayList<>();
    private final TextView status, prompt; private final FrameLayout videoFrame; private JSONObject currentChannel;
    /**
     * chosenCategory uses an empty string for the "all channels" entry. chosenChannel holds the
     * stream_id of the channel last selected. restoreChannel is a stream_id waiting for the next
     * setChannels, and is cleared there or when a category is tapped.
     */
    private String chosenCategory = "", chosenChannel = "", restoreChannel = "";
    /**
     * horizontal is recomputed by reflow. favoritesEnabled only has an effect on the next
     * setCategories call.
     */
    private boolean horizontal, favoritesEnabled; private Button favoriteButton;

    LiveBrowserView(Context context, Actions actions) {
        super(context); this.actions = actions; PackageManager packages = context.getPackageManager();
        boolean hasTouch=packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // The view is treated as a TV layout when the UI mode is television, when leanback is
        // present, or when there is no touchscreen, so D-pad-only devices get the TV layout too.
        television = (getResources().getConfiguration().uiMode&android.content.res.Configuration.UI_MODE_TYPE_MASK)==android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !hasTouch;
        setOrientation(VERTICAL); setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff000000,0xff000000,0xff000000})); setPadding(television?dp(24):dp(12),television?dp(8):dp(4),television?dp(24):dp(12),dp(8));
        LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(label(I18n.t("LIVEZENDERS"), television?26:18, television?0xffdbe4ed:0xffa8b0bb));
        ImageButton searchButton=new ImageButton(context); searchButton.setImageResource(android.R.drawable.ic_menu_search); searchButton.setColorFilter(Color.WHITE); searchButton.setPadding(dp(8),dp(8),dp(8),dp(8)); searchButton.setContentDescription(I18n.t("Zoek zender")); searchButton.setBackground(selected(false)); top.addView(searchButton,new LayoutParams(dp(50),dp(44)));
        // The star button stays hidden until enableFavorites is called. Without a current channel
        // it only shows a toast.
        favoriteButton=new Button(context); favoriteButton.setText("☆"); favoriteButton.setTextColor(Color.WHITE); favoriteButton.setBackground(selected(false)); favoriteButton.setVisibility(GONE); top.addView(favoriteButton,new LayoutParams(dp(50),dp(44))); favoriteButton.setOnClickListener(origin->{if(currentChannel!=null)toggleFavorite(currentChannel);else Toast.makeText(context,I18n.t("Kies eerst een zender."),Toast.LENGTH_SHORT).show();});
        View topSpacer=new View(context); top.addView(topSpacer,new LayoutParams(0,1,1));
        TextClock clock = new TextClock(context); clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm"); clock.setTextSize(television?26:22); clock.setTextColor(0xffa8b0bb); top.addView(clock); addView(top,new LayoutParams(LayoutParams.MATCH_PARENT,dp(television?52:46)));
        search = new EditText(context); search.setSingleLine(true); search.setTextColor(Color.WHITE); search.setHintTextColor(0xffa8b0bb); search.setHint(I18n.t("Zoek een zender…"));
        // On TV the search field is always shown inside the top bar. It replaces the spacer and is
        // inserted at childCount-1: after the spacer is removed the children are label, search
        // button, star and clock, so index 3 places the field just before the clock. On touch
        // devices the field sits below the bar, hidden until the search button shows it.
        if(television){ search.setTextSize(18); GradientDrawable bg=rounded(0xff18090b,9); bg.setStroke(dp(2),0xffa6212c); search.setBackground(bg); search.setPadding(dp(16),0,dp(16),0); top.removeView(topSpacer); searchButton.setVisibility(GONE); LayoutParams fillerLayout=new LayoutParams(0,dp(46),1); fillerLayout.setMargins(dp(24),0,dp(24),0); top.addView(search,top.getChildCount()-1,fillerLayout); } else { search.setVisibility(GONE); addView(search,new LayoutParams(LayoutParams.MATCH_PARENT,dp(44))); }
        // Hiding the field clears its text, and the text watcher then re-runs filter so every
        // channel shows again. It also closes the keyboard and returns focus to the channel list.
        searchButton.setOnClickListener(origin->{search.setVisibility(search.getVisibility()==VISIBLE?GONE:VISIBLE); if(search.getVisibility()==VISIBLE)search.requestFocus(); else {search.setText(""); ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0); channelList.requestFocus();}});
        // panels takes all the height left under the top bar. The three columns are only attached
        // to it by reflow.
        panels = new LinearLayout(context); addView(panels,new LayoutParams(LayoutParams.MATCH_PARENT,0,1)); left = col(); middle = col(); right = col();
        left.setBackground(rounded(0xcc061411,12)); middle.setBackground(rounded(0xff10090b,12)); if(television){left.setBackground(rounded(0xcc061411,12)); left.setPadding(dp(4),dp(4),dp(4),dp(4)); middle.setBackground(rounded(0xff10090b,12)); middle.setPadding(dp(4),dp(4),dp(4),dp(4));}
        categoryList = new ListView(context); channelList = new ListView(context); for(ListView listView : new ListView[]{categoryList,channelList}){ listView.setDivider(television ? new ColorDrawable(0x224f7065) : null); listView.setDividerHeight(television ? dp(1) : 0); listView.setCacheColorHint(0); listView.setSelector(selected(false)); listView.setVerticalScrollBarEnabled(false);}
        // A new row is built on every call and the recycled view is ignored. The row whose
        // category_id equals chosenCategory gets red text and the active background.
        categoryAdapter = new BaseAdapter(){ public int getCount(){return categories.size();} public Object getItem(int position){return categories.get(position);} public long getItemId(int position){return position;} public View getView(int position,View old,ViewGroup parent){JSONObject item=categories.get(position); TextView row=marqueeLabel(item.optString("category_name"),television?16:18,0xffffffff); row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END); row.setPadding(television?dp(14):dp(7),0,dp(10),0); if(television){ row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END); row.setHeight(dp(36)); row.setPadding(dp(8),0,dp(8),0); row.setContentDescription(item.optString("category_name")); row.setTypeface(null,Typeface.BOLD);} else row.setHeight(dp(38)); if(chosenCategory.equals(item.optString("category_id")))row.setTextColor(0xffef3340); row.setBackground(selected(chosenCategory.equals(item.optString("category_id")))); return row;}};
        // The label is an optional star, then num (or position+1 when num is missing), then the
        // name. For example, the first row with no num reads "1  Name". The row matching
        // chosenChannel is drawn in red.
        channelAdapter = new BaseAdapter(){ public int getCount(){return visible.size();} public Object getItem(int position){return visible.get(position);} public long getItemId(int position){return position;} public View getView(int position,View old,ViewGroup parent){JSONObject item=visible.get(position); LinearLayout rowView=new LinearLayout(context); rowView.setGravity(Gravity.CENTER_VERTICAL); rowView.setPadding(dp(5),0,dp(8),0); rowView.setMinimumHeight(dp(television?36:38)); rowView.setBackground(selected(chosenChannel.equals(item.optString("stream_id")))); ImageView logo=new ImageView(context); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); rowView.addView(logo,new LayoutParams(dp(television?26:25),dp(television?26:25))); actions.image(logo,item.optString("stream_icon")); logo.setBackgroundColor(0); TextView text=marqueeLabel((actions.isFavorite(item)?"★ ":"")+item.optString("num",String.valueOf(position+1))+"  "+item.optString("name"),television?16:17,chosenChannel.equals(item.optString("stream_id"))?0xffef3340:0xffffffff); text.setPadding(dp(6),0,0,0); text.setSingleLine(true); text.setEllipsize(TextUtils.TruncateAt.END); rowView.addView(text,new LayoutParams(0,dp(television?36:38),1)); return rowView;}};
        categoryList.setAdapter(categoryAdapter); channelList.setAdapter(channelAdapter); FocusMarqueeText.rows(categoryList); FocusMarqueeText.rows(channelList); left.addView(categoryList,new LayoutParams(-1,-1)); status=label(I18n.t("Zenders laden…"),14,0xff9daebb); middle.addView(status); middle.addView(channelList,new LayoutParams(-1,0,1));
        // Tapping a category drops any pending restore, so a remembered channel is never searched
        // for in a different category. The selection and the host callback only happen inside the
        // runnable handed to adultGate.
        categoryList.setOnItemClickListener((parent,view,position,identifier)->{ JSONObject item=categories.get(position); restoreChannel=""; adultGate.enter(getContext(),AdultGate.marked(item),()->{chosenCategory=item.optString("category_id"); categoryAdapter.notifyDataSetChanged(); this.actions.category(chosenCategory);});});
        channelList.setOnItemClickListener((parent,view,position,identifier)->activateChannel(position));
        // Every DPAD_RIGHT event is consumed, but only the first key-down acts. Holding the key
        // therefore moves focus to the top of the channel list once, without repeating.
        categoryList.setOnKeyListener((view,keyCode,event)->{if(keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT)return false; if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){channelList.requestFocus(); channelList.setSelectionFromTop(0,0);} return true;});
        // Right is swallowed so focus cannot leave toward the video column. Left returns focus to
        // the category list on key-down.
        channelList.setOnKeyListener((view,keyCode,event)->{if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)return true; if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){if(event.getAction()==KeyEvent.ACTION_DOWN)categoryList.requestFocus(); return true;} return false;});
        channelList.setOnItemLongClickListener((parent,view,position,identifier)->{toggleFavorite(visible.get(position)); return true;});
        // The player has no controller and cannot take focus, and the right column blocks focus
        // for its descendants, so D-pad navigation stays in the two lists. onDown returns true so
        // the detector receives the rest of the gesture and can report a double tap, which asks
        // for fullscreen. The prompt covers the video until a channel is selected. The 180dp
        // height is only a starting value that onMeasure replaces.
        videoFrame = new FrameLayout(context); videoFrame.setBackgroundColor(0xff030910); video = new PlayerView(context); video.setUseController(false); videoFrame.addView(video,new FrameLayout.LayoutParams(-1,-1)); video.setFocusable(false); video.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); right.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); GestureDetector gestures=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){public boolean onDown(MotionEvent event){return true;} public boolean onDoubleTap(MotionEvent event){LiveBrowserView.this.actions.fullscreen(); return true;}}); video.setOnTouchListener((viewObject,touchEvent)->gestures.onTouchEvent(touchEvent)); prompt=label(I18n.t("Kies een zender"),16,0xffa8b0bb); prompt.setGravity(Gravity.CENTER); videoFrame.addView(prompt,new FrameLayout.LayoutParams(-1,-1)); right.addView(videoFrame,new LayoutParams(-1,dp(180)));
        guide=label(I18n.t("De programmagids verschijnt hier."),17,0xff9ca6b2); if(television){guide.setTextColor(0xffdbe4ed); guide.setTextSize(18);} guide.setGravity(Gravity.TOP); guide.setLineSpacing(dp(8),1); guide.setPadding(dp(7),dp(22),dp(6),dp(6)); ScrollView guideScroll=new ScrollView(context); guideScroll.addView(guide); guideScroll.setBackground(rounded(0xff10090b,12)); right.addView(guideScroll,new LayoutParams(-1,0,1));
        // Each change to the search text re-filters the channel list immediately.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence charSequence,int start,int count,int after){} public void onTextChanged(CharSequence charSequence,int start,int before,int count){filter();} public void afterTextChanged(Editable edit){}});
        reflow();
    }
    /**
     * Call this before setCategories, because that method only adds the favorites entry when the
     * flag is already set.
     */
    void enableFavorites(){favoritesEnabled=true;favoriteButton.setVisibility(VISIBLE);}
    /**
     * When the favorites category is showing, it is requested again so the channel list matches
     * the new favorite state.
     */
    private void toggleFavorite(JSONObject item){actions.favorite(item);channelAdapter.notifyDataSetChanged();if(Favorites.CATEGORY.equals(chosenCategory))actions.category(chosenCategory);updateStar();}
    private void updateStar(){favoriteButton.setText(currentChannel!=null&&actions.isFavorite(currentChannel)?"★":"☆");favoriteButton.setContentDescription(I18n.t("Favoriet aan/uit"));}

    /**
     * The result is truncated, not rounded. For example, 12 at a density of 2.75 gives 33.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text,int size,int color){TextView view=new TextView(getContext());view.setText(text);view.setTextSize(size);view.setTextColor(color);view.setGravity(Gravity.CENTER_VERTICAL);return view;}
    private TextView marqueeLabel(String text,int size,int color){TextView view=new FocusMarqueeText(getContext());view.setText(text);view.setTextSize(size);view.setTextColor(color);view.setGravity(Gravity.CENTER_VERTICAL);return view;}
    private LinearLayout col(){LinearLayout layout=new LinearLayout(getContext());layout.setOrientation(VERTICAL);return layout;}
    private GradientDrawable rounded(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}
    /**
     * Pressed, focused and selected states share a dark fill with a 2dp red stroke. The empty
     * state set must be added last, because a StateListDrawable uses the first entry that matches,
     * and the empty set matches every state. An active item gets a tinted fill with a 1dp stroke,
     * and an inactive one is transparent.
     */
    private Drawable selected(boolean active){StateListDrawable states=new StateListDrawable();GradientDrawable focused=rounded(0xff401016,9);focused.setStroke(dp(2),0xffef3340);states.addState(new int[]{android.R.attr.state_pressed},focused);states.addState(new int[]{android.R.attr.state_focused},focused);states.addState(new int[]{android.R.attr.state_selected},focused);GradientDrawable plain=rounded(active?0x663d1016:0,9);if(active)plain.setStroke(dp(1),0xffef3340);states.addState(new int[]{},plain);return states;}
    /**
     * The category is checked by the next setCategories, which falls back to "all" if it is
     * missing. The channel is looked up by the next setChannels.
     */
    void restoreLast(String category,String channel){chosenCategory=category;restoreChannel=channel;} String categoryId(){return chosenCategory;}
    /**
     * Positions outside visible are ignored. Activating the channel that is already current asks
     * for fullscreen, and any other channel is selected. Both paths pass adultGate a flag that is
     * true when either the category or the channel is marked.
     */
    void activateChannel(int position){if(position<0||position>=visible.size())return;JSONObject item=visible.get(position);if(currentChannel!=null&&chosenChannel.equals(item.optString("stream_id")))adultGate.enter(getContext(),adultGate.categories.contains(chosenCategory)||adultGate.channel(item),actions::fullscreen);else selectChannel(position);}
    /**
     * All state changes happen inside the runnable passed to the gate: the current channel, the
     * star, the row highlight, hiding the prompt and the host callback.
     */
    private void selectChannel(int position){JSONObject item=visible.get(position);adultGate.enter(getContext(),adultGate.categories.contains(chosenCategory)||adultGate.channel(item),()->{currentChannel=item;chosenChannel=item.optString("stream_id");updateStar();channelAdapter.notifyDataSetChanged();prompt.setVisibility(GONE);actions.channel(item);});} 
    /**
     * zap steps through visible with wraparound. If the current channel is not in the list it
     * starts at row 0. For example, with 5 rows, current index 0 and direction -1, (0-1+5)%5 gives
     * row 4. It returns false only when the list is empty. focusCurrentChannel focuses the list
     * and selects the current row only if that row is visible.
     */
    boolean zap(int direction){if(visible.isEmpty())return false;int current=-1;for(int i=0;i<visible.size();i++)if(chosenChannel.equals(visible.get(i).optString("stream_id"))){current=i;break;}int next=current<0?0:(current+direction+visible.size())%visible.size();selectChannel(next);channelList.setSelection(next);return true;} void focusCurrentChannel(){channelList.requestFocus();for(int i=0;i<visible.size();i++)if(chosenChannel.equals(visible.get(i).optString("stream_id"))){channelList.setSelection(i);return;}}
    /**
     * The set of marked category ids is rebuilt from the raw source first. The list then gets "all
     * channels" (id "") first, favorites second when enabled, and then the non-null source items.
     * An unknown chosenCategory falls back to "". Channels for the resulting category are
     * requested through the gate, which is told whether that id is marked.
     */
    void setCategories(JSONArray source){adultGate.categories.clear();for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(AdultGate.marked(item))adultGate.categories.add(item.optString("category_id"));}categories.clear();try{categories.add(new JSONObject().put("category_name",I18n.t("Alle zenders")).put("category_id",""));}catch(JSONException ignored){}if(favoritesEnabled)try{categories.add(new JSONObject().put("category_name",I18n.t("★ Favorieten")).put("category_id",Favorites.CATEGORY));}catch(JSONException ignored){}for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item!=null)categories.add(item);}boolean exists=false;for(JSONObject item:categories)if(chosenCategory.equals(item.optString("category_id")))exists=true;if(!exists)chosenCategory="";categoryAdapter.notifyDataSetChanged();for(int i=0;i<categories.size();i++)if(chosenCategory.equals(categories.get(i).optString("category_id"))){categoryList.setSelection(i);break;}adultGate.enter(getContext(),adultGate.categories.contains(chosenCategory),()->actions.category(chosenCategory));}
    /**
     * filter sets the status to "none found", so loading must set its own text after calling it.
     * failed leaves the loaded channels in place and only changes the status.
     */
    void loading(){channels.clear();filter();status.setText(I18n.t("Zenders laden…"));status.setVisibility(VISIBLE);} void failed(){status.setText(I18n.t("Laden mislukt. Kies de categorie opnieuw."));status.setVisibility(VISIBLE);}
    /**
     * restoreChannel is used once and cleared even when it is not found. The search only covers
     * visible, so a channel hidden by the search text is not restored. Focus and selection are
     * posted so they run after the list has laid out its new rows.
     */
    void setChannels(JSONArray source){channels.clear();for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item!=null)channels.add(item);}filter();channelList.setSelectionFromTop(0,0);String last=restoreChannel;restoreChannel="";int found=-1;if(!last.isEmpty())for(int i=0;i<visible.size();i++)if(last.equals(visible.get(i).optString("stream_id"))){found=i;break;}if(found>=0){selectChannel(found);final int selected=found;channelList.post(()->{channelList.requestFocus();channelList.setSelection(selected);});}else channelList.post(()->channelList.setSelectionFromTop(0,0));}
    /**
     * The match is a case-insensitive substring test on the name using Locale.ROOT, and an empty
     * query keeps every channel. The status text is always reset, but it is only shown when
     * nothing matches.
     */
    private void filter(){String query=search.getText().toString().toLowerCase(Locale.ROOT);visible.clear();for(JSONObject item:channels)if(item.optString("name").toLowerCase(Locale.ROOT).contains(query))visible.add(item);channelAdapter.notifyDataSetChanged();status.setText(I18n.t("Geen zenders gevonden."));status.setVisibility(visible.isEmpty()?VISIBLE:GONE);}
    /**
     * The layout is horizontal in landscape or at 700dp width or more. Each column is detached
     * from its current parent first, because in portrait left and middle live inside an inner row
     * that removeAllViews on panels does not reach. Adding a view that still has a parent would
     * throw. Landscape weights are .26/.39/.35. Portrait puts the video column in the top 48% and
     * the two lists side by side (43/57) below it.
     */
    void reflow(){horizontal=getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE||getResources().getConfiguration().screenWidthDp>=700;for(View child:new View[]{left,middle,right}){if(child.getParent() instanceof ViewGroup)((ViewGroup)child.getParent()).removeView(child);}panels.removeAllViews();if(horizontal){panels.setOrientation(HORIZONTAL);panels.addView(left,new LayoutParams(0,-1,.26f));LayoutParams middleLayout=new LayoutParams(0,-1,.39f);if(television)middleLayout.leftMargin=dp(8);panels.addView(middle,middleLayout);LayoutParams videoLayout=new LayoutParams(0,-1,.35f);videoLayout.setMargins(dp(12),dp(4),dp(4),0);panels.addView(right,videoLayout);}else{panels.setOrientation(VERTICAL);panels.addView(right,new LayoutParams(-1,0,.48f));LinearLayout channels=new LinearLayout(getContext());channels.addView(left,new LayoutParams(0,-1,.43f));channels.addView(middle,new LayoutParams(0,-1,.57f));panels.addView(channels,new LayoutParams(-1,0,.52f));}requestLayout();}
    /**
     * The video height is the smaller of 16:9 of the column width and 62% of the column height,
     * with a floor of 70dp on the second value. For example, with width 540 and height 1000:
     * 540*9/16 gives 303 and 62% gives 620, so the height is 303. A second measure pass only runs
     * when the height changes, which keeps the pass from repeating. A column that has not been
     * measured yet is skipped.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){super.onMeasure(widthSpec,heightSpec);int availableHeight=right.getMeasuredHeight(),availableWidth=right.getMeasuredWidth();if(availableHeight<=0||availableWidth<=0)return;int autoHeight=(int)(availableWidth*9f/16f),maxHeight=Math.max(dp(70),(int)(availableHeight*.62f));int videoHeight=Math.min(autoHeight,maxHeight);if(videoFrame.getLayoutParams().height!=videoHeight){videoFrame.getLayoutParams().height=videoHeight;super.onMeasure(widthSpec,heightSpec);}}
    /**
     * Draws a diagonal gradient, then a faint grid of digits every 39 by 31 pixels, then 170 dots
     * in the right 65% between 15% and 93% of the height. The fixed seed 71 makes every redraw
     * produce the same pattern. Sizes are raw pixels, alpha and color filters are ignored, and the
     * drawable reports itself as opaque.
     */
    static class NightBackground extends Drawable{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);public void draw(Canvas canvas){Rect bounds=getBounds();paint.setShader(new LinearGradient(0,0,bounds.width(),bounds.height(),new int[]{0xff081320,0xff061725,0xff06101d},null,Shader.TileMode.CLAMP));canvas.drawRect(bounds,paint);paint.setShader(null);paint.setTypeface(Typeface.MONOSPACE);paint.setTextSize(19);paint.setColor(0x073785a2);Random random=new Random(71);for(int y=25;y<bounds.height();y+=31)for(int x=15;x<bounds.width();x+=39)canvas.drawText(Integer.toString(random.nextInt(10)),x,y,paint);paint.setColor(0x072a90b2);for(int i=0;i<170;i++)canvas.drawCircle(bounds.width()*(.35f+random.nextFloat()*.65f),bounds.height()*(.15f+random.nextFloat()*.78f),1.3f,paint);}public void setAlpha(int alpha){}public void setColorFilter(ColorFilter filter){}public int getOpacity(){return PixelFormat.OPAQUE;}}
}
